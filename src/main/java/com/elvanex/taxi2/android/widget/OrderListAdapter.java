/*
 * Lists orders through EntityListAdapter, one row per order from list_item_order, each bound by an
 * OrderHolder. The remove listener is stored in the holder creator, which calls update() and hands
 * the listener to holders through updateEntity. Each row's remove button carries its order as its
 * tag, so one shared listener can tell which order was tapped.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class OrderListAdapter extends EntityListAdapter<Order> {
	
	public OrderListAdapter(Context context) {
		super(context, R.layout.list_item_order, new HolderCreator());
	}
	
	/**
	 * The cast holds because the constructor always passes this class's HolderCreator.
	 */
	public void setOnRemoveClickListener(View.OnClickListener listener) {
		((HolderCreator) getCreator()).setOnRemoveClickListener(listener);
	}
	
	private static final class HolderCreator extends EntityListAdapter.ConfigurableHolderCreator<Order> {
		
		private View.OnClickListener onRemoveClickListener;
		
		/**
		 * Keeping the listener here lets updateEntity give it to holders created after this call.
		 */
		public void setOnRemoveClickListener(View.OnClickListener listener) {
			onRemoveClickListener = listener;
			update();
		}
		
		@Override
		protected EntityHolder<Order> createHolderInner(View convertView) {
			return new OrderHolder(convertView);
		}

		/**
		 * The cast holds because createHolderInner makes only OrderHolder instances.
		 */
		@Override
		protected void updateEntity(EntityHolder<Order> holder) {
			((OrderHolder) holder).setOnRemoveClickListener(onRemoveClickListener);
		}
		
	}

	private static final class OrderHolder implements EntityHolder<Order> {

		private final TextView textTime;
		private final TextView textCost;
		private final TextView textFrom;
		private final TextView textTo;
		private final View buttonRemove;
		private final SimpleDateFormat dateFormat;

		public OrderHolder(View container) {
			textTime = (TextView) container.findViewById(R.id.time);
			textCost = (TextView) container.findViewById(R.id.cost);
			textFrom = (TextView) container.findViewById(R.id.from);
			textTo = (TextView) container.findViewById(R.id.to);
			buttonRemove = container.findViewById(R.id.btn_delete);
			
			// Uses the last available locale whose language starts with "ru", and the default
			// locale when none does. The pattern prints an unpadded day, short month name, year,
			// 24-hour hour and two-digit minutes.
			Locale[] locales = Locale.getAvailableLocales();
			Locale dateLocale = Locale.getDefault();
			for (Locale locale : locales) {
				if (locale.getLanguage().startsWith("ru")) {
					dateLocale = locale;
				}
			}
			dateFormat = new SimpleDateFormat("d MMM yyyy, H:mm", dateLocale);
		}
		
		public void setOnRemoveClickListener(View.OnClickListener listener) {
			buttonRemove.setOnClickListener(listener);
		}

		@Override
		public void update(Order entity) {
			// The tag lets the shared remove listener get the order through v.getTag().
			buttonRemove.setTag(entity);
			// Active orders cannot be removed from the list, so their remove button is hidden.
			if (entity.isActive()) {
				buttonRemove.setVisibility(View.GONE);
			} else {
				buttonRemove.setVisibility(View.VISIBLE);
			}
			textCost.setText(entity.getCost());
			textTime.setText(dateFormat.format(entity.getDateTime()));
			
			if (entity.getPlaces().isEmpty()) {
				textFrom.setText("");
			    textTo.setText("");
		    } else {
		    	ArrayList<Place> places = entity.getPlaces();
		    	Place from = places.get(0);
		    	String fromStr = textFrom.getResources().getString(R.string.lbl_from, from.getFormattedTitle());
				
				StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		        // Bolds the text before the first space, which is the label word. The formatted
		        // strings are expected to contain a space, because the span end comes from
		        // indexOf.
		        int index = fromStr.indexOf(' ');
		        SpannableString fromSpanStr = new SpannableString(fromStr);
		        fromSpanStr.setSpan(boldSpan, 0, index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		        
			    textFrom.setText(fromSpanStr);
			    
			    // A single place means no destination. Otherwise the last place is the
			    // destination, and intermediate places are not shown.
			    if (places.size() == 1) {
			    	textTo.setText(R.string.route_undefined);
			    } else {
			    	Place to = places.get(places.size() - 1);
			    	String toStr = textFrom.getResources().getString(R.string.lbl_to, to.getFormattedTitle());
			    	
			        index = toStr.indexOf(' ');
			        SpannableString toSpanStr = new SpannableString(toStr);
			        toSpanStr.setSpan(boldSpan, 0, index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			        
				    textTo.setText(toSpanStr);
			    }
		    }
		}
		
	}

}
