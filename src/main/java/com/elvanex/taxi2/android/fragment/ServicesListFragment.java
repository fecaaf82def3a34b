/*
 * Shows the order's optional services as a checkable list and keeps services that cannot be
 * combined switched off. onCreateView builds the list and the OK button. onActivityCreated loads
 * every service from the application, picks out the ones the rules refer to by title resource,
 * restores checks from saved state or arguments, and applies the exclusions to them. Each click on
 * an enabled row runs the rules for the clicked service, then toggles its check and reports the
 * checked list to the host activity if it implements OnServicesUpdatedListener. Checked services
 * are saved under one bundle key, which arguments can also use to preselect services.
 */
package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.widget.ServicesListAdapter;

import java.util.ArrayList;

public final class ServicesListFragment extends Fragment {

    /**
     * One key serves both the saved instance state and the fragment arguments, so a caller can
     * preselect services by putting a parcelable list of Service under it in the arguments.
     */
    private static final String EXTRA_CHECKED = "checked";

    private ListView listView;
    /**
     * Created in onCreateView, so getChecked, setChecked and the click rules need the view to
     * exist first; before that this field is null and any of them would throw a
     * NullPointerException.
     */
    private ServicesListAdapter listAdapter;
    private Taxi2App taxi2App;

    /**
     * These Service fields are set in onActivityCreated by matching each service's title resource.
     * Each stays null if the application lists no service with that title, and if several services
     * share a title the last one in the list wins.
     */
    public Service servicePremium; // Класс
    public Service serviceWagon; // Универсал

    public Service serviceDriver; // Трезвый водитель
    /**
     * These boolean flags start false and are only ever flipped with ! in the click listener: once
     * when their own row is clicked, and once when a rule is about to uncheck that service.
     * Nothing in the class assigns them outright, and onActivityCreated does not reset them, so
     * each one records how many times it has been flipped, odd or even.
     */
    public boolean driver = false;
    public Service serviceJumpStart; // Прикурить
    public boolean jumpStart = false;

    public Service serviceCheque;
    public boolean cheque = false;
    public Service serviceConditioner;
    public Service serviceMinibus;


    public Service serviceWoman;
    public boolean woman = false;
    public Service serviceSmoking;
    public boolean smoking = false;
    public Service serviceNonSmoking;

    public Service serviceGreet;
    public boolean greet = false;

    private Button okButton;
    /**
     * Holds the same object as this, so the anonymous OK listener can reach the fragment's
     * activity.
     */
    private ServicesListFragment servicesListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fr_services_list, container, false);

        listView = (ListView) v.findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);

        // A new adapter is made for each view, so its checks and disabled states are empty until
        // onActivityCreated fills them.
        listAdapter = new ServicesListAdapter(inflater.getContext());

        listView.setAdapter(listAdapter);

        okButton = (Button) v.findViewById(R.id.btn_ok);
        servicesListFragment = ServicesListFragment.this;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button leaves the screen the same way the back key does. The checked list
                // has already been reported on every click, so nothing is sent from here.
                servicesListFragment.getActivity().onBackPressed();
            }
        });

        return v;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // With no saved state, the arguments serve instead, so a first show can start from the
        // caller's preselection stored under the same key.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            // A missing key gives a null list, and then the checks the adapter already holds are
            // left as they are.
            final ArrayList<Service> checked = savedInstanceState.getParcelableArrayList(EXTRA_CHECKED);
            if (checked != null) {
                listAdapter.fillChecked(checked);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the adapter's checked list under the key that onViewStateRestored and
        // onActivityCreated read back.
        outState.putParcelableArrayList(EXTRA_CHECKED, listAdapter.getChecked());
    }

    /**
     * This runs after onCreateView, so listAdapter already exists, but before onViewStateRestored.
     * The checks are therefore filled here too, so that the rules below apply to the restored
     * state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast only works when the application object is a Taxi2App; any other application
        // class throws ClassCastException here.
        taxi2App = (Taxi2App) getActivity().getApplication();

        // This is a copy, so removing the undefined-route service below leaves the application's
        // own list untouched. The click listener builds fresh copies from the application, and
        // those copies still contain that service.
        final ArrayList<Service> allServices = new ArrayList<Service>(taxi2App.getAllServices());
        Service undefinedService = null;

        // Every service is matched against each known title in turn; titles that no branch lists,
        // such as baggage or card, are only ever handled inside the rule loops below.
        for (Service service : allServices) {
            final int titleResId = service.getTitleResId();
            if (titleResId == R.string.service_premium) {
                servicePremium = service;
            } else if (titleResId == R.string.service_wagon) {
                serviceWagon = service;
            } else if (titleResId == R.string.service_route_undefined) {
                undefinedService = service;
            } else if (titleResId == R.string.service_conditioner) {
                serviceConditioner = service;
            } else if (titleResId == R.string.service_driver) {
                serviceDriver = service;
            } else if (titleResId == R.string.service_jumpstart) {
                serviceJumpStart = service;
            } else if (titleResId == R.string.service_greet) {
                serviceGreet = service;
            } else if (titleResId == R.string.service_smoking) {
                serviceSmoking = service;
            } else if (titleResId == R.string.service_nonsmoking) {
                serviceNonSmoking = service;
            } else if (titleResId == R.string.service_cheque) {
                serviceCheque = service;
            } else if (titleResId == R.string.service_woman) {
                serviceWoman = service;
            } else if (titleResId == R.string.service_minibus) {
                serviceMinibus = service;
            }
        }

        // The undefined-route service is kept out of the displayed list. remove drops only its
        // first occurrence.
        if (undefinedService != null)
            allServices.remove(undefinedService);
        // All services are loaded before any checks are restored, so fillChecked and the rule pass
        // below see every row.
        listAdapter.fillAll(allServices);
        // Uses the same fallback as onViewStateRestored: saved state first, then the arguments.
        final Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        final ArrayList<Service> checked = state != null ? state.<Service>getParcelableArrayList(EXTRA_CHECKED) : null;
        if (checked != null) {
            listAdapter.fillChecked(checked);
        }

        // This is the rule pass for restored checks. Each checked service disables and unchecks
        // every service outside its allowed list, so whichever conflicting service comes first in
        // allServices wins. For example, with premium before driver and both checked, premium's
        // pass disables and unchecks driver. Driver then fails isChecked and applies no rules of
        // its own. If driver came first instead, it would disable premium.
        for (Service service : allServices) {
            if (listAdapter.isChecked(service)) {
                if (service.getTitleResId() == R.string.service_premium) {
                    Log.d("services list", "service_premium");
                    for (Service otherService : allServices) {
                        // These titles stay combinable with premium. The trailing test looks at
                        // the checked service itself, so a checked service that an earlier pass
                        // disabled applies no rules.
                        if (otherService.getTitleResId() != R.string.service_baggage &&
                                otherService.getTitleResId() != R.string.service_premium &&
                                otherService.getTitleResId() != R.string.service_animal &&
                                otherService.getTitleResId() != R.string.service_woman &&
                                otherService.getTitleResId() != R.string.service_smoking &&
                                otherService.getTitleResId() != R.string.service_nonsmoking &&
                                otherService.getTitleResId() != R.string.service_cheque &&
                                otherService.getTitleResId() != R.string.service_card &&
                                otherService.getTitleResId() != R.string.service_greet


                                && !listAdapter.isDisabled(service)) {
                            listAdapter.disable(otherService);
                            listAdapter.removeCheck(otherService);
                        }
                    }
                } else if (service.getTitleResId() == R.string.service_wagon) {
                    // Wagon allows the same set as premium except baggage, so checking wagon also
                    // disables baggage.
                    Log.d("services list", "service_wagon");
                    for (Service otherService : allServices) {
                        if (otherService.getTitleResId() != R.string.service_wagon &&
                                otherService.getTitleResId() != R.string.service_animal &&
                                otherService.getTitleResId() != R.string.service_woman &&
                                otherService.getTitleResId() != R.string.service_smoking &&
                                otherService.getTitleResId() != R.string.service_nonsmoking &&
                                otherService.getTitleResId() != R.string.service_cheque &&
                                otherService.getTitleResId() != R.string.service_card &&
                                otherService.getTitleResId() != R.string.service_greet


                                && !listAdapter.isDisabled(service)) {
                            listAdapter.disable(otherService);
                            listAdapter.removeCheck(otherService);
                        }
                    }
                } else if (service.getTitleResId() == R.string.service_driver) {
                    // Driver and jump start share one allowed list, and each of them keeps the
                    // other enabled.
                    Log.d("services list", "service_driver");
                    for (Service otherService : allServices) {
                        if (otherService.getTitleResId() != R.string.service_driver &&
                                otherService.getTitleResId() != R.string.service_woman &&
                                otherService.getTitleResId() != R.string.service_smoking &&
                                otherService.getTitleResId() != R.string.service_nonsmoking &&
                                otherService.getTitleResId() != R.string.service_cheque &&
                                otherService.getTitleResId() != R.string.service_card &&
                                otherService.getTitleResId() != R.string.service_jumpstart


                                && !listAdapter.isDisabled(service)) {
                            listAdapter.disable(otherService);
                            listAdapter.removeCheck(otherService);
                        }
                    }
                } else if (service.getTitleResId() == R.string.service_jumpstart) {
                    for (Service otherService : allServices) {
                        if (otherService.getTitleResId() != R.string.service_driver &&
                                otherService.getTitleResId() != R.string.service_woman &&
                                otherService.getTitleResId() != R.string.service_smoking &&
                                otherService.getTitleResId() != R.string.service_nonsmoking &&
                                otherService.getTitleResId() != R.string.service_cheque &&
                                otherService.getTitleResId() != R.string.service_card &&
                                otherService.getTitleResId() != R.string.service_jumpstart


                                && !listAdapter.isDisabled(service)) {
                            listAdapter.disable(otherService);
                            listAdapter.removeCheck(otherService);
                        }
                    }
                } else if (service.getTitleResId() == R.string.service_greet) {
                    // Greet touches only driver and jump start, and disables both of them while it
                    // is checked.
                    for (Service otherService : allServices) {
                        if ((otherService.getTitleResId() == R.string.service_driver ||
                                otherService.getTitleResId() == R.string.service_jumpstart)
                                && !listAdapter.isDisabled(service)) {
                            listAdapter.disable(otherService);
                            listAdapter.removeCheck(otherService);
                        }
                    }
                } else if (service.getTitleResId() == R.string.service_minibus) {
                    // Minibus keeps courier and conditioner, but unlike premium and wagon it
                    // disables woman and animal.
                    for (Service otherService : allServices) {
                        if (otherService.getTitleResId() != R.string.service_minibus &&
                                otherService.getTitleResId() != R.string.service_courier &&
                                otherService.getTitleResId() != R.string.service_conditioner &&
                                otherService.getTitleResId() != R.string.service_smoking &&
                                otherService.getTitleResId() != R.string.service_nonsmoking &&
                                otherService.getTitleResId() != R.string.service_cheque &&
                                otherService.getTitleResId() != R.string.service_card &&
                                otherService.getTitleResId() != R.string.service_greet


                                && !listAdapter.isDisabled(service)) {
                            listAdapter.disable(otherService);
                            listAdapter.removeCheck(otherService);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the adapter's checked list, which is the same value that is saved in
     * onSaveInstanceState and passed to the listener.
     */
    public ArrayList<Service> getChecked() {
        return listAdapter.getChecked();
    }

    /**
     * This only forwards to the adapter's fillChecked. The exclusion rules in this class are not
     * run here, so disabled states stay as the last rule pass left them.
     */
    public void setChecked(ArrayList<Service> checked) {
        listAdapter.fillChecked(checked);
    }

    /**
     * True for driver and jump start while greet is checked, which keeps them off.
     */
    private boolean isExcludedByGreet(Service service) {
        return listAdapter.isChecked(serviceGreet) && (service.getTitleResId() == R.string.service_driver ||
                service.getTitleResId() == R.string.service_jumpstart);
    }

    /**
     * Every rule block below reads the check state from before this click, because changeCheck for
     * the clicked row runs only at the end. So isChecked(x) being true on a click of x means the
     * click is turning x off. For example, clicking a checked premium re-enables the other
     * services, and clicking an unchecked premium disables them.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items that are not Service objects are ignored, and no listener call is made for
            // them.
            final Object item = parent.getItemAtPosition(position);
            if (item instanceof Service) {
                final Service service = (Service) item;

                // A disabled row ignores the click completely: no rule runs, no check changes and
                // the host is not notified.
                if (!listAdapter.isDisabled(service)) {

                    // Premium is combinable only with the services named in this exclusion list.
                    // Everything else is switched off while premium is on and switched back on
                    // when it is turned off, but driver and jump start stay off while greet is
                    // checked. Either way those services lose their check mark.
                    if (service.getTitleResId() == R.string.service_premium) {
                        final ArrayList<Service> allServices = new ArrayList<Service>(taxi2App.getAllServices());
                        // If premium is checked, this click is turning it off. isExcludedByGreet
                        // then keeps driver and jump start disabled while greet is still checked.
                        if (listAdapter.isChecked(servicePremium))
                        {
                            for (Service otherService : allServices) {
                                if (otherService.getTitleResId() != R.string.service_baggage &&
                                        otherService.getTitleResId() != R.string.service_premium &&
                                        otherService.getTitleResId() != R.string.service_animal &&
                                        otherService.getTitleResId() != R.string.service_woman &&
                                        otherService.getTitleResId() != R.string.service_smoking &&
                                        otherService.getTitleResId() != R.string.service_nonsmoking &&
                                        otherService.getTitleResId() != R.string.service_cheque &&
                                        otherService.getTitleResId() != R.string.service_card &&
                                        otherService.getTitleResId() != R.string.service_greet
                                        && !isExcludedByGreet(otherService)

                                        ) {
                                    listAdapter.enable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }

                        }
                        else
                        {
                            // Driver and jump start are about to be unchecked by the loop below,
                            // so their flags are flipped to match.
                            if (listAdapter.isChecked(serviceDriver)) {
                                Log.d("driver3", String.valueOf(driver));
                                driver = !driver;

                            }
                            if (listAdapter.isChecked(serviceJumpStart)) {
                                Log.d("jumpStart3", String.valueOf(jumpStart));
                                jumpStart = !jumpStart;
                            }
                            for (Service otherService : allServices) {
                                if (otherService.getTitleResId() != R.string.service_baggage &&
                                        otherService.getTitleResId() != R.string.service_premium &&
                                        otherService.getTitleResId() != R.string.service_animal &&
                                        otherService.getTitleResId() != R.string.service_woman &&
                                        otherService.getTitleResId() != R.string.service_smoking &&
                                        otherService.getTitleResId() != R.string.service_nonsmoking &&
                                        otherService.getTitleResId() != R.string.service_cheque &&
                                        otherService.getTitleResId() != R.string.service_card &&
                                        otherService.getTitleResId() != R.string.service_greet

                                        ) {
                                    listAdapter.disable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }
                        }
                    }

                    // The wagon block follows the same pattern as the premium block, using wagon's
                    // allowed list, which also leaves out baggage.
                    if (service.getTitleResId() == R.string.service_wagon) {
                        final ArrayList<Service> allServices = new ArrayList<Service>(taxi2App.getAllServices());
                        if (listAdapter.isChecked(serviceWagon))
                        {
                            for (Service otherService : allServices) {
                                if (otherService.getTitleResId() != R.string.service_wagon &&
                                        otherService.getTitleResId() != R.string.service_animal &&
                                        otherService.getTitleResId() != R.string.service_woman &&
                                        otherService.getTitleResId() != R.string.service_smoking &&
                                        otherService.getTitleResId() != R.string.service_nonsmoking &&
                                        otherService.getTitleResId() != R.string.service_cheque &&
                                        otherService.getTitleResId() != R.string.service_card &&
                                        otherService.getTitleResId() != R.string.service_greet
                                        && !isExcludedByGreet(otherService)
                                        ) {
                                    listAdapter.enable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }

                        }
                        else
                        {
                            if (listAdapter.isChecked(serviceDriver)) {
                                Log.d("driver3", String.valueOf(driver));
                                driver = !driver;

                            }
                            if (listAdapter.isChecked(serviceJumpStart)) {
                                Log.d("jumpStart3", String.valueOf(jumpStart));
                                jumpStart = !jumpStart;
                            }
                            for (Service otherService : allServices) {
                                if (otherService.getTitleResId() != R.string.service_wagon &&
                                        otherService.getTitleResId() != R.string.service_animal &&
                                        otherService.getTitleResId() != R.string.service_woman &&
                                        otherService.getTitleResId() != R.string.service_smoking &&
                                        otherService.getTitleResId() != R.string.service_nonsmoking &&
                                        otherService.getTitleResId() != R.string.service_cheque &&
                                        otherService.getTitleResId() != R.string.service_card &&
                                        otherService.getTitleResId() != R.string.service_greet
                                        ) {
                                    listAdapter.disable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }
                        }
                    }

                    if (service.getTitleResId() == R.string.service_driver) {
                        // The driver flag is flipped on every click that reaches here, before the
                        // rule decides which way the check is going.
                        driver = !driver;
                        final ArrayList<Service> allServices = new ArrayList<Service>(taxi2App.getAllServices());
                        if (listAdapter.isChecked(serviceDriver))
                        {
                            // Driver is being turned off. Rows are re-enabled only when jump start
                            // is not checked, because jump start disables the same rows. For
                            // example, with driver and jump start both checked, unchecking driver
                            // leaves the other services disabled.
                            if (!listAdapter.isChecked(serviceJumpStart))
                            {
                                // Only disabled rows are touched, so rows that stayed enabled keep
                                // their checks.
                                for (Service otherService : allServices) {
                                    if (listAdapter.isDisabled(otherService) &&
                                            otherService.getTitleResId() != R.string.service_driver &&
                                            otherService.getTitleResId() != R.string.service_woman &&
                                            otherService.getTitleResId() != R.string.service_smoking &&
                                            otherService.getTitleResId() != R.string.service_nonsmoking &&
                                            otherService.getTitleResId() != R.string.service_cheque &&
                                            otherService.getTitleResId() != R.string.service_card &&
                                            otherService.getTitleResId() != R.string.service_jumpstart

                                            ) {
                                        listAdapter.enable(otherService);
                                        listAdapter.removeCheck(otherService);
                                    }
                                }

                            }
                        }
                        else
                        {
                            // Driver is being turned on. Greet is outside driver's allowed list,
                            // so the loop unchecks it and its flag is flipped first.
                            if (listAdapter.isChecked(serviceGreet)) {
                                Log.d("great1", String.valueOf(greet));
                                greet = !greet;

                            }
                            // The trailing test looks at driver itself, which passed the disabled
                            // check above, so each service outside the list is disabled and
                            // unchecked.
                            for (Service otherService : allServices) {
                                if (otherService.getTitleResId() != R.string.service_driver &&
                                        otherService.getTitleResId() != R.string.service_woman &&
                                        otherService.getTitleResId() != R.string.service_smoking &&
                                        otherService.getTitleResId() != R.string.service_nonsmoking &&
                                        otherService.getTitleResId() != R.string.service_cheque &&
                                        otherService.getTitleResId() != R.string.service_card &&
                                        otherService.getTitleResId() != R.string.service_jumpstart
                                        && !listAdapter.isDisabled(service)
                                        ) {
                                    listAdapter.disable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }
                        }
                    }

                    if (service.getTitleResId() == R.string.service_jumpstart) {
                        // The jump start flag is flipped on every click that reaches here, before
                        // its rule runs.
                        jumpStart = !jumpStart;
                        final ArrayList<Service> allServices = new ArrayList<Service>(taxi2App.getAllServices());
                        if (listAdapter.isChecked(serviceJumpStart))
                        {
                            // Jump start is being turned off. When driver is not checked, every
                            // disabled row except jump start, cheque and card is enabled again,
                            // which is a wider set than driver's own re-enable list.
                            if (!listAdapter.isChecked(serviceDriver))
                            {
                                for (Service otherService : allServices) {
                                    if (listAdapter.isDisabled(otherService) &&
                                            otherService.getTitleResId() != R.string.service_jumpstart &&
                                            otherService.getTitleResId() != R.string.service_cheque &&
                                            otherService.getTitleResId() != R.string.service_card
                                            ) {
                                        listAdapter.enable(otherService);
                                        listAdapter.removeCheck(otherService);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Jump start is being turned on and the loop keeps only jump start,
                            // cheque and card. Greet, woman, driver and smoking would lose their
                            // checks, so their flags are flipped first.
                            if (listAdapter.isChecked(serviceGreet)) {
                                Log.d("great3", String.valueOf(greet));
                                greet = !greet;
                            }
                            if (listAdapter.isChecked(serviceWoman)) {
                                woman = !woman;
                            }
                            if (listAdapter.isChecked(serviceDriver)) {
                                driver = !driver;
                            }
                            if (listAdapter.isChecked(serviceSmoking)) {
                                smoking = !smoking;
                            }

                            // Only rows that are still enabled are disabled and unchecked, so rows
                            // that are already disabled are not touched again.
                            for (Service otherService : allServices) {
                                if (otherService.getTitleResId() != R.string.service_jumpstart &&
                                        otherService.getTitleResId() != R.string.service_cheque &&
                                        otherService.getTitleResId() != R.string.service_card
                                        && !listAdapter.isDisabled(otherService)
                                        ) {
                                    listAdapter.disable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }
                        }
                    }

                    // Cheque, woman and smoking have no exclusions of their own here beyond the
                    // smoking pair below; their flags only follow their clicks.
                    if (service.getTitleResId() == R.string.service_cheque) {
                        cheque = !cheque;
                    }

                    if (service.getTitleResId() == R.string.service_woman) {
                        woman = !woman;
                    }

                    if (service.getTitleResId() == R.string.service_smoking) {
                        smoking = !smoking;
                    }

                    // Greet and the driver or jump start services exclude each other. Turning
                    // greet on disables both, and turning it off enables them again unless
                    // premium, wagon or minibus still excludes them.
                    if (service.getTitleResId() == R.string.service_greet) {
                        // The greet flag flips before the rule reads greet's check state, which is
                        // still the state from before the click.
                        if (!listAdapter.isDisabled(serviceGreet)) {
                            Log.d("great2", String.valueOf(greet));
                            greet = !greet;



                        }
                        final ArrayList<Service> allServices = new ArrayList<Service>(taxi2App.getAllServices());
                        // Greet is being turned off. Driver and jump start come back only while
                        // premium, wagon and minibus are all unchecked. For example, with wagon
                        // checked they stay disabled.
                        if (listAdapter.isChecked(serviceGreet))
                        {
                            for (Service otherService : allServices) {
                                if (listAdapter.isDisabled(otherService) && (otherService.getTitleResId() == R.string.service_jumpstart || otherService.getTitleResId() == R.string.service_driver)
                                        && !listAdapter.isChecked(servicePremium) && !listAdapter.isChecked(serviceWagon)
                                        && !listAdapter.isChecked(serviceMinibus)
                                        ) {
                                    listAdapter.enable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }
                        }
                        else
                        {
                            // Greet is being turned on, so driver and jump start are about to be
                            // unchecked; their flags are flipped first.
                            if (listAdapter.isChecked(serviceDriver)) {
                                Log.d("driver3", String.valueOf(driver));
                                driver = !driver;

                            }
                            if (listAdapter.isChecked(serviceJumpStart)) {
                                Log.d("jumpStart3", String.valueOf(jumpStart));
                                jumpStart = !jumpStart;
                            }
                            for (Service otherService : allServices) {
                                if ((otherService.getTitleResId() == R.string.service_jumpstart ||
                                        otherService.getTitleResId() == R.string.service_driver)
                                        && !listAdapter.isDisabled(otherService)
                                        ) {
                                    listAdapter.disable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }
                        }
                    }

                    // The minibus block follows the same pattern as the premium block, using
                    // minibus's allowed list.
                    if (service.getTitleResId() == R.string.service_minibus) {
                        final ArrayList<Service> allServices = new ArrayList<Service>(taxi2App.getAllServices());
                        if (listAdapter.isChecked(serviceMinibus))
                        {
                            for (Service otherService : allServices) {
                                if (otherService.getTitleResId() != R.string.service_minibus &&
                                        otherService.getTitleResId() != R.string.service_courier &&
                                        otherService.getTitleResId() != R.string.service_conditioner &&
                                        otherService.getTitleResId() != R.string.service_smoking &&
                                        otherService.getTitleResId() != R.string.service_nonsmoking &&
                                        otherService.getTitleResId() != R.string.service_cheque &&
                                        otherService.getTitleResId() != R.string.service_card &&
                                        otherService.getTitleResId() != R.string.service_greet
                                        && !isExcludedByGreet(otherService)

                                        ) {
                                    listAdapter.enable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }

                        }
                        else
                        {
                            if (listAdapter.isChecked(serviceDriver)) {
                                Log.d("driver3", String.valueOf(driver));
                                driver = !driver;

                            }
                            if (listAdapter.isChecked(serviceJumpStart)) {
                                Log.d("jumpStart3", String.valueOf(jumpStart));
                                jumpStart = !jumpStart;
                            }
                            // Woman is outside minibus's allowed list, so turning minibus on also
                            // unchecks woman, and its flag is flipped to match.
                            if (listAdapter.isChecked(serviceWoman)) {
                                woman = !woman;
                            }
                            for (Service otherService : allServices) {
                                if (otherService.getTitleResId() != R.string.service_minibus &&
                                        otherService.getTitleResId() != R.string.service_courier &&
                                        otherService.getTitleResId() != R.string.service_conditioner &&
                                        otherService.getTitleResId() != R.string.service_smoking &&
                                        otherService.getTitleResId() != R.string.service_nonsmoking &&
                                        otherService.getTitleResId() != R.string.service_cheque &&
                                        otherService.getTitleResId() != R.string.service_card &&
                                        otherService.getTitleResId() != R.string.service_greet

                                        ) {
                                    listAdapter.disable(otherService);
                                    listAdapter.removeCheck(otherService);
                                }
                            }

                        }
                    }

                    // Smoking and non-smoking exclude each other: a click on one toggles whether
                    // the other is enabled. For example, with both enabled, clicking smoking
                    // checks smoking and disables non-smoking. Clicking smoking again unchecks it
                    // and enables non-smoking.
                    if (service.getTitleResId() == R.string.service_smoking) {
                        if (!listAdapter.isDisabled(serviceSmoking))
                        {
                            if (listAdapter.isDisabled(serviceNonSmoking)) {
                                listAdapter.enable(serviceNonSmoking);
                                listAdapter.removeCheck(serviceNonSmoking);
                            }
                            else
                            {
                                listAdapter.disable(serviceNonSmoking);
                                listAdapter.removeCheck(serviceNonSmoking);
                            }
                        }
                    }

                    // This mirrors the smoking block with the two services swapped.
                    if (service.getTitleResId() == R.string.service_nonsmoking) {
                        if (!listAdapter.isDisabled(serviceNonSmoking))
                        {
                            if (listAdapter.isDisabled(serviceSmoking)) {
                                listAdapter.enable(serviceSmoking);
                                listAdapter.removeCheck(serviceSmoking);
                            }
                            else
                            {
                                listAdapter.disable(serviceSmoking);
                                listAdapter.removeCheck(serviceSmoking);
                            }
                        }
                    }

                    // The clicked row's own check is toggled last. None of the blocks above
                    // disables the clicked service, because each of their loops leaves it out, so
                    // every click that gets here changes the check.
                    if (!listAdapter.isDisabled(service)) {
                        listAdapter.changeCheck(service);
                    }

                    // The host is notified after every click on an enabled row, and only when the
                    // activity implements the interface.
                    if (getActivity() instanceof OnServicesUpdatedListener)
                        ((OnServicesUpdatedListener) getActivity()).onServicesUpdated(listAdapter.getChecked());
                }
            }
        }

    };

    /**
     * Implemented by the host activity to receive the adapter's checked list after each accepted
     * click.
     */
    public interface OnServicesUpdatedListener {
        void onServicesUpdated(ArrayList<Service> checkedServices);
    }

}
