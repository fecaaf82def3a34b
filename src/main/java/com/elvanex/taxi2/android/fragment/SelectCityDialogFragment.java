/*
 * Shows every City from City.all() as a single-choice list with the stored city checked. On apply
 * it passes the checked city to the activity if the activity implements OnCitySelectedListener,
 * otherwise to the parent fragment. The selection is carried between instances by city port, not
 * by list position.
 */
package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.City;

public final class SelectCityDialogFragment extends AppDialogFragment {

    /**
     * Key for the port of the city to check, used both in the arguments and in saved state.
     */
    public static final String EXTRA_SELECTED_PORT = "selected";

    private ListView listView;

    public static final SelectCityDialogFragment newInstance() {
        return new SelectCityDialogFragment();
    }

    public static final SelectCityDialogFragment newInstance(City city) {
        final SelectCityDialogFragment df = new SelectCityDialogFragment();
        // A null city leaves the fragment without arguments, so the list checks its first row.
        if (city != null) {
            final Bundle args = new Bundle(1);
            args.putInt(EXTRA_SELECTED_PORT, city.getPort());
            df.setArguments(args);
        }
        return df;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fr_dlg_city_select, container, false);

        // Saved state wins over arguments. With neither, oldSelected is -1 and the first row is
        // checked unless some city has port -1.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        final int oldSelected = args == null ? -1 : args.getInt(EXTRA_SELECTED_PORT);
        final City[] cities = City.all();
        final int size = cities.length;
        final String[] titles = new String[size];
        int currentPos = 0;
        for (int i=0; i<size; i++) {
            final City city = cities[i];
            titles[i] = getString(city.getTitleResId());
            // Matches by port. If no port matches, currentPos stays 0.
            if (oldSelected == city.getPort()) {
                currentPos = i;
            }
        }

        listView = (ListView) v.findViewById(R.id.list);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), R.layout.list_item_city, R.id.text_city, titles);
        listView.setAdapter(adapter);
        listView.setSelection(currentPos);
        listView.setItemChecked(currentPos, true);

        updatePositioning();
        return v;
    }

    @Override
    protected void requestApply() {
        // The checked row indexes City.all() directly, so this relies on the list having been
        // built in City.all() order in onCreateView.
        int selected = listView.getCheckedItemPosition();

        if (getActivity() instanceof OnCitySelectedListener) {
            ((OnCitySelectedListener) getActivity()).onCitySelected(City.all()[selected]);
        } else if (getParentFragment() instanceof OnCitySelectedListener) {
            ((OnCitySelectedListener) getParentFragment())
                    .onCitySelected(City.all()[selected]);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the city the application currently holds, not the row checked in the list, so
        // after recreation the list shows the stored city again.
        final Taxi2App app = (Taxi2App) getActivity().getApplication();
        final int port = app.getCity().getPort();
        outState.putInt(EXTRA_SELECTED_PORT, port);
    }

    public interface OnCitySelectedListener {
        void onCitySelected(City city);
    }

}
