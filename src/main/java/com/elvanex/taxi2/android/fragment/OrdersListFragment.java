package com.elvanex.taxi2.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.util.SwipeDismissListViewTouchListener;
import com.elvanex.taxi2.android.widget.OrderListAdapter;

import java.util.List;

/**
 * Lists all stored orders under two fixed, non-selectable headers; the first asks the host
 * activity to create an order. The list reloads on each resume, and also while resumed when a
 * local broadcast with the update action arrives. Orders are removed through onRemove, which
 * deletes from the database and the adapter and then tells the host. Swiping allows this only for
 * orders that are not active; the remove button slides the row out first. Host callbacks fire only
 * if the activity implements OnOrderSelectedListener.
 */
public final class OrdersListFragment extends Fragment implements AdapterView.OnItemClickListener {
	public interface OnOrderSelectedListener {
		void onCreateOrderRequested();
		void onOrderSelected(Order order);
		void onOrderRemoved(Order order);
	}

	private OrderListAdapter listAdapter;
	private ListView listView;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reload the list only while
     * the fragment is resumed.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };
	private final View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof Order) {
				v.setOnClickListener(null);
				// The remove button sits two levels inside its row, so the grandparent is the row
				// view to animate.
				View view = (View)(v.getParent().getParent());
				requestRemoveViewAnimation((Order)tag, view);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_orders_list, container, false);
		listView = (ListView)rootView.findViewById(R.id.list);
		listView.setOnItemClickListener(this);

		listAdapter = new OrderListAdapter(inflater.getContext());
		View headerView = inflater.inflate(R.layout.list_header_add_order, listView, false);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnOrderSelectedListener) {
					((OnOrderSelectedListener)getActivity()).onCreateOrderRequested();
				}
			}
		});
		// Both headers are added before setAdapter, which older platform versions require. List
		// positions are therefore adapter positions plus 2, and getItemAtPosition accounts for
		// that.
		listView.addHeaderView(headerView, null, false);
		headerView = inflater.inflate(R.layout.list_header_history, listView, false);
		listView.addHeaderView(headerView, null, false);
		listView.setAdapter(listAdapter);

		new SwipeDismissListViewTouchListener(listView,
			new SwipeDismissListViewTouchListener.DismissCallbacks() {
				@Override
				public boolean canDismiss(int position) {
					// Headers return no Order, so they cannot be dismissed. Active orders cannot
					// be swiped away.
					Object object = listView.getItemAtPosition(position);
					if (object instanceof Order) {
						Order order = (Order)object;
						return !order.isActive();
					}
					return false;
				}

				@Override
				public void onDismiss(ListView listView, int[] reverseSortedPositions) {
					// Positions come in descending order, so removing later items first keeps the
					// earlier positions valid.
					for (int position : reverseSortedPositions) {
						Object object = listView.getItemAtPosition(position);
						if (object instanceof Order) {
							Order order = (Order)object;
							onRemove(order);
						}
					}
				}
			}
		);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads before the remove listener and the receiver are attached.
		refresh();
		listAdapter.setOnRemoveClickListener(onRemoveClickListener);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter("com.elvanex.taxi2.android.UPDATE_ORDERS_LIST"));
    }

	@Override
	public void onPause() {
		super.onPause();
		listAdapter.setOnRemoveClickListener(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

	public void onRemove(final Order order) {
        // The database delete runs first, then the adapter removal, then the host is notified with
        // the removed order.
        DatabaseManager.getInstance().deleteOrder(order);

        listAdapter.remove(order);
        if (getActivity() instanceof OnOrderSelectedListener) {
            ((OnOrderSelectedListener)getActivity()).onOrderRemoved(order);
        }
	}

	public void refresh() {
        // Reads on the calling thread, which is the main thread here, and replaces all adapter
        // contents.
        List<Order> orders = DatabaseManager.getInstance().getOrders();
        listAdapter.fillAll(orders);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header positions yield no Order and are ignored.
        Object object = parent.getItemAtPosition(position);
        if (object instanceof Order) {
            Order order = (Order)object;
            if (getActivity() instanceof OnOrderSelectedListener) {
                ((OnOrderSelectedListener)getActivity()).onOrderSelected(order);
            }
        }
    }

	protected void requestRemoveViewAnimation(final Order order, final View view) {
		ViewPropertyAnimator.animate(view)
			.translationX(-view.getWidth()).alpha(0f)
			.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime))
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The order is deleted only once the slide-and-fade animation has finished.
					onRemove(order);
				}
			});
	}
}
