/*
 * Lists selectable services and keeps, outside the rows, the sets of checked and disabled
 * services. getView lets the base adapter build and bind a row, then reads both sets to switch the
 * row's check mark, title colour and icon, and to dim disabled rows. fillChecked and changeCheck
 * refresh the list themselves. disable, enable and removeCheck only change the sets, so the caller
 * must trigger a redraw.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ServicesListAdapter extends EntityListAdapter<Service> {

    /**
     * Row state lives here rather than in the views, because rows are recycled; getView reapplies
     * it on every call.
     */
    private final HashSet<Service> checked = new HashSet<Service>();
    private final HashSet<Service> disabled = new HashSet<Service>();

    public void fillChecked(List<Service> services)
    {
        // Replaces the whole checked set, dropping any service that is not in the given list.
        checked.clear();
        checked.addAll(services);

        notifyDataSetChanged();
    }

    public boolean isDisabled(Service service)
    {
        return disabled.contains(service);
    }

    /**
     * There is no notifyDataSetChanged here, nor in enable or removeCheck; rows on screen change
     * only on the next getView.
     */
    public void disable(Service service)
    {
        disabled.add(service);
    }

    public void enable(Service service)
    {
        disabled.remove(service);
    }

    public ArrayList<Service> getChecked()
    {
        // Returns a new list, so callers may change it without touching the set; its order follows
        // the HashSet, not the adapter.
        return new ArrayList<Service>(checked);
    }

    public boolean isChecked(Service service)
    {
        return checked.contains(service);
    }

    public void removeCheck(Service service)
    {
        if(checked.contains(service)) {
            checked.remove(service);
        }
    }

    /**
     * Toggles membership and redraws: tapping an unchecked service adds it, and its row turns
     * checked when it is rebound.
     */
    public void changeCheck(final Service service)
    {
        if(checked.contains(service))
        {
            checked.remove(service);
        }
        else
        {
            checked.add(service);
        }

        notifyDataSetChanged();
    }

    public ServicesListAdapter(final Context context) {
        super(context, R.layout.list_item_service, new EntityHolderCreator<Service>() {
            @Override
            public EntityHolder<Service> createHolder(View view) {
                return new Holder(view);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View v = super.getView(position, convertView, parent);

        if(v.getTag() instanceof Holder)
        {
            final Holder holder = (Holder) v.getTag();
            final Service service = getItem(position);

            if(checked.contains(service))
            {
                holder.updateOnChecked();
            }
            else
            {
                holder.updateOnUnhecked();
            }

            if(disabled.contains(service))
            {
                // Alpha is set both ways because a recycled view may carry the other state.
                ViewHelper.setAlpha(v, 0.5f);
            }
            else
            {
                ViewHelper.setAlpha(v, 1.0f);
            }
        }

        return v;
    }

    /**
     * Tracks checked state through the check mark's visibility, which is GONE at first and then
     * VISIBLE or INVISIBLE.
     */
    private static final class Holder implements EntityHolder<Service> {

        private static final String TAG = "com.example.TAXI2.Holder";

        private final ImageView icon;
        private final ImageView check;
        private final TextView title;
        private final int colorDefault;
        private final int colorChecked;

        public Holder(View v) {

            icon = (ImageView)v.findViewById(R.id.icon);
            check = (ImageView)v.findViewById(R.id.check);
            check.setVisibility(View.GONE);
            title = (TextView)v.findViewById(R.id.title);

            colorDefault = title.getResources().getColor(R.color.text_default);
            colorChecked = title.getResources().getColor(R.color.text_yellow);
        }

        @Override
        public void update(Service service) {

            // Kept on the icon so that updateOnChecked and updateOnUnhecked can swap icons without
            // the service being passed again.
            this.icon.setTag(service);

            final int price = service.getPrice();
            final Resources res = title.getResources();
            String titleText;

            final String serviceTitle = res.getString(service.getTitleResId());

            // A negative price is a percentage: -15 shows as "15%" in the percent format, while 0
            // or above goes through the price format.
            if (price < 0) {
                titleText = res.getString(R.string.format_service_percent, serviceTitle, String.valueOf(-service.getPrice()) + "%");
            } else {
                titleText = res.getString(R.string.format_service_price, serviceTitle, String.valueOf(service.getPrice()));
            }

            title.setText(titleText);

            // Picks the active icon when the row is currently shown as checked, so rebinding keeps
            // the icon in step with the check mark.
            if(check.getVisibility() == View.VISIBLE)
            {
                icon.setImageResource(service.getIconActResId());
            }
            else
            {
                icon.setImageResource(service.getIconResId());
            }
        }

        public void updateOnChecked() {

            // Acts only when the state changes, so repeated calls from getView don't reset the
            // icon or colour.
            if(check.getVisibility() != View.VISIBLE){
                check.setVisibility(View.VISIBLE);
                title.setTextColor(colorChecked);

                if(icon.getTag()!=null)
                {
                    Service s = (Service) icon.getTag();
                    icon.setImageResource(s.getIconActResId());
                }
            }

        }

        public void updateOnUnhecked() {
            // Compares with INVISIBLE, so the first call after construction, while check is still
            // GONE, still applies the default colour and plain icon.
            if(check.getVisibility() != View.INVISIBLE){
                check.setVisibility(View.INVISIBLE);
                title.setTextColor(colorDefault);

                if(icon.getTag()!=null)
                {
                    Service s = (Service) icon.getTag();
                    icon.setImageResource(s.getIconResId());
                    Log.d(TAG, "Id: " +s.getIconResId());
                }
            }
        }
    }
}
