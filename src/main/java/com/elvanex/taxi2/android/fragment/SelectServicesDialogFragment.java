/*
 * Presents the application's services as a checkable list through ServicesListAdapter, leaving out
 * the one titled service_route_undefined and pre-checking those passed in or saved. Premium and
 * wagon cannot both be checked. On apply, the checked list goes to the activity when it implements
 * ServicesListFragment.OnServicesUpdatedListener. onCreateView creates the adapter and fills the
 * checked set; onActivityCreated runs after it, fills the full list and finds the premium and
 * wagon services that the click listener needs.
 */
package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.widget.ServicesListAdapter;

import java.util.ArrayList;

public final class SelectServicesDialogFragment extends AppDialogFragment {

    private static final String EXTRA_CHECKED = "checked";

    private ListView listView;

    private ServicesListAdapter listAdapter;
    private Service servicePremium;
    private Service serviceWagon;

    /**
     * Always replaces the arguments. A null list leaves the bundle without the key, so nothing is
     * pre-checked.
     */
    public void setCheckedArguments(ArrayList<Service> checked) {
        Bundle args = new Bundle();
        if (checked != null) {
            args.putParcelableArrayList(EXTRA_CHECKED, checked);
        }
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_dlg_service_select, container, false);

        listView = (ListView) v.findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);

        listAdapter = new ServicesListAdapter(inflater.getContext());
        listView.setAdapter(listAdapter);

        // Saved state takes priority over arguments. The checked set is filled here, before the
        // full list arrives in onActivityCreated.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        if (args != null) {
            final ArrayList<Service> checked = args.getParcelableArrayList(EXTRA_CHECKED);
            if (checked != null) {
                listAdapter.fillChecked(checked);
            }
        }

        updatePositioning();
        return v;
    }

    @Override
    protected void requestApply() {
        if (getActivity() instanceof ServicesListFragment.OnServicesUpdatedListener) {
            ((ServicesListFragment.OnServicesUpdatedListener) getActivity())
                    .onServicesUpdated(listAdapter.getChecked());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current checks so a recreated dialog restores them through onCreateView.
        outState.putParcelableArrayList(EXTRA_CHECKED, listAdapter.getChecked());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Taxi2App taxi2App = (Taxi2App) getActivity().getApplication();
        // Copied so that removing the route-undefined service leaves the application's own list
        // untouched.
        final ArrayList<Service> allServices = new ArrayList<>(taxi2App.getAllServices());
        Service serviceRouteUndefined = null;
        // If several services share a title id, the last one found is kept.
        for (final Service service : allServices) {
            final int resId = service.getTitleResId();
            if (resId == R.string.service_premium) {
                servicePremium = service;
            } else if (resId == R.string.service_wagon) {
                serviceWagon = service;
            } else if (resId == R.string.service_route_undefined) {
                serviceRouteUndefined = service;
            }
        }
        if (serviceRouteUndefined != null) {
            allServices.remove(serviceRouteUndefined);
        }
        listAdapter.fillAll(allServices);
    }

    private final AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    final Object selected = parent.getItemAtPosition(position);
                    if (selected instanceof Service) {
                        final Service s = (Service) selected;
                        // Checking premium first clears wagon, and checking wagon first clears
                        // premium; then the clicked service is toggled. Both fields are set in
                        // onActivityCreated.
                        if (s.getTitleResId() == R.string.service_premium) {
                            listAdapter.removeCheck(serviceWagon);
                        } else if (s.getTitleResId() == R.string.service_wagon) {
                            listAdapter.removeCheck(servicePremium);
                        }
                        listAdapter.changeCheck(s);
                    }
                }
            };
}
