/*
 * Shows places grouped into sections, keeping its own copy of each section's list so that a text
 * filter can narrow the items and later restore them. addSection records each list in map and
 * forwards it to the base adapter, either as a new section or as an update of an existing one. The
 * filter reads map, builds the matches for each section off the UI thread, and pushes them back
 * through the two-argument updateSection. Before a child row is bound, the adapter hands its
 * DistanceMeter to that row's holder, whose update then fills in title, address and distance and
 * picks which part of the layout to show.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.util.DistanceMeter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class PlacesListAdapter extends GroupedEntitiesListAdapter<Integer, Place> {

    /**
     * Holds the full list for each section as last given to addSection. Filtering narrows copies
     * of these lists, and an empty constraint republishes them unchanged.
     */
    private final HashMap<Integer, ArrayList<Place>> map = new HashMap<>();

    /**
     * Read by onBeforeChildUpdate for every bound row; when it is null, rows show a blank
     * distance.
     */
    private DistanceMeter distanceMeter;

    public void setDistanceMeter(DistanceMeter distanceMeter) {
        this.distanceMeter = distanceMeter;
    }

    private final static String TAG = PlacesListAdapter.class.getName();

    public PlacesListAdapter(final Context context) {
        super(context, R.layout.list_item_header, R.layout.list_item_place, new HolderCreator<Integer, Place>() {
            @Override
            public Holder<Void, Integer> createHeaderHolder(View view) {
                return new HeaderHolder(view);
            }

            @Override
            public Holder<Integer, Place> createChildHolder(View view) {
                Log.d(TAG, "Create Child Holder");
                return new ChildHolder(view);
            }
        });
    }

    /**
     * Copies the list into an ArrayList so that the ArrayList overload below can take it.
     */
    public void addSection(Integer section, List<Place> items) {
        addSection(section, new ArrayList<Place>(items));
    }

    /**
     * A section that already exists is replaced through updateSection rather than added twice.
     * Either way, map keeps this same list object as the filter's source.
     */
    @Override
    public void addSection(Integer section, ArrayList<Place> items) {

        if (getSection(section) == null) {
            super.addSection(section, items);
        } else {
            updateSection(section, items);
        }

        map.put(section, items);
    }

    /**
     * Goes straight to the base three-argument version with the section expanded, bypassing this
     * class's empty override of it; filter results take this path too.
     */
    protected void updateSection(Integer header, ArrayList<Place> childs) {
        super.updateSection(header, childs, true);
    }

    /**
     * Does nothing, as do the two overrides below, so outside calls to these overloads leave the
     * sections as they are.
     */
    @Override
    public void updateSection(Integer section, Place child) {

    }

    @Override
    public void updateSection(Integer section, ArrayList<Place> childs, boolean isExpanded) {

    }

    @Override
    public void updateSectionWithNew(Integer section, ArrayList<Place> childs, boolean isExpanded) {
    }

    /**
     * Empties the base adapter but keeps map, so a later filter with a looser constraint can bring
     * the places back.
     */
    protected void innerClear() {
        super.clear();
    }

    /**
     * Unlike innerClear, this also drops the lists the filter works from.
     */
    @Override
    public void clear() {
        super.clear();
        map.clear();
    }

    @Override
    public void clearSection(Integer section) {
        super.clearSection(section);
        map.remove(section);
    }

    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                final HashMap<Integer, ArrayList<Place>> filtered = new HashMap<Integer, ArrayList<Place>>(map.size());

                if (TextUtils.isEmpty(constraint)) {
                    // These are the same list objects as in map, not copies.
                    filtered.putAll(map);
                } else {

                    for (Integer key : map.keySet()) {

                        final ArrayList<Place> list = new ArrayList<Place>(map.get(key));

                        for (Iterator<Place> iterator = list.iterator(); iterator.hasNext(); ) {
                            Place place = iterator.next();
                            // A place is dropped when neither its title nor its address contains
                            // the text; an empty title is only checked by address. Matching is
                            // case-sensitive.
                            if ((TextUtils.isEmpty(place.getTitle()) || TextUtils.indexOf(place.getTitle(), constraint) < 0) &&
                                    TextUtils.indexOf(place.getAddress(), constraint) < 0) {
                                iterator.remove();
                            }
                        }

                        filtered.put(key, list);
                    }
                }

                final FilterResults filterResults = new FilterResults();
                // This counts sections, not places. With sections {1:[A,B]} and no match, filtered
                // is {1:[]} and count is 1, so publishResults empties section 1 rather than
                // clearing everything.
                filterResults.count = filtered.size();
                filterResults.values = filtered;



                Log.d(TAG, "performFiltering");

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // count is 0 only when map holds no sections.
                if (results.count > 0) {

                    HashMap<Integer, ArrayList<Place>> filtered = (HashMap<Integer, ArrayList<Place>>) results.values;

                    for (Integer key : filtered.keySet()) {

                        // Resolves to the outer protected two-argument updateSection, which
                        // replaces the section's rows and marks the section expanded.
                        updateSection(key, filtered.get(key));
                    }

                } else {
                    innerClear();
                }

                Log.d(TAG, "publishResults");

            }
        };
    }

    /**
     * ChildHolder is static and cannot read the adapter's field, so the current meter is pushed
     * into the row's holder each time before the row is bound.
     */
    @Override
    protected void onBeforeChildUpdate(Holder<Integer, Place> holder, View v) {
        if (v.getTag() instanceof ChildHolder) {

            ((ChildHolder) v.getTag()).setDistanceMeter(distanceMeter);
        }
    }

    /**
     * Binds one place row, which has a full-info block and a single address-only line; update
     * shows exactly one of the two.
     */
    private static final class ChildHolder implements Holder<Integer, Place> {

        private final TextView title;
        private final TextView address;
        private final TextView distance;
        private final TextView onlyAddress;
        private final View favorite;
        private final View layoutInfo;
        private DistanceMeter distanceMeter;

        public ChildHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            address = (TextView) view.findViewById(R.id.address);
            onlyAddress = (TextView) view.findViewById(R.id.only_address);
            distance = (TextView) view.findViewById(R.id.distance);
            favorite = view.findViewById(R.id.favorite);
            layoutInfo = view.findViewById(R.id.layout_fullinfo);
        }

        public void setDistanceMeter(DistanceMeter distanceMeter) {
            this.distanceMeter = distanceMeter;
        }

        @Override
        public void update(Integer section, Place place) {

            Log.d(TAG, "update");

            title.setText(place.getTitle());

            // A number is appended after a space: address "Main St" with number 12 gives "Main St
            // 12".
            if (place.getNumber() != null) {
                address.setText(String.format("%s %s", place.getAddress(), place.getNumber()));
            } else {
                address.setText(place.getAddress());
            }

            // The address-only line mirrors the final address text, number included.
            onlyAddress.setText(address.getText().toString());

            if(distanceMeter == null){
                distance.setText("");
            }else{
                distance.setText(distanceMeter.getDistance(place));
            }

            // A titled or favourite place gets the full block. The address-only line is then
            // hidden with INVISIBLE, so it still takes up its space. An untitled place that isn't
            // a favourite shows only the address line.
            if (place.isFavorite() || !TextUtils.isEmpty(place.getTitle())) {

                if (place.isFavorite()) {
                    favorite.setVisibility(View.VISIBLE);
                } else {
                    favorite.setVisibility(View.GONE);
                }

                layoutInfo.setVisibility(View.VISIBLE);
                onlyAddress.setVisibility(View.INVISIBLE);

            } else {
                favorite.setVisibility(View.GONE);
                layoutInfo.setVisibility(View.INVISIBLE);
                onlyAddress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Header row whose whole view is a TextView.
     */
    private static final class HeaderHolder implements Holder<Void, Integer> {

        private final TextView title;

        public HeaderHolder(View view) {
            title = (TextView) view;
        }

        @Override
        public void update(Void aVoid, Integer section) {

            Log.d(TAG, String.valueOf(section.intValue()));
            // section unboxes to an int, so setText treats it as a string resource id; section
            // keys must therefore be string resource ids.
            title.setText(section);
        }
    }
}
