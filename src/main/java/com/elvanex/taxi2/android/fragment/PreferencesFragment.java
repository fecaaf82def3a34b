/*
 * Shows the settings screen and keeps each row in step with the values held by the application
 * object: phone number, favourite services, time delay, city, language and the start-up location
 * check. Clicks open child dialogs, each shown after removing any earlier dialog with the same
 * tag. The dialogs call back through the listener interfaces this fragment implements, and those
 * callbacks save the choice and refresh the row. Entering a phone number starts a check through
 * PhoneNumberCheckService and brings up a PIN dialog, which onResume and a local broadcast keep in
 * step with the check state.
 */
package com.elvanex.taxi2.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.service.PhoneNumberCheckService;

import java.util.ArrayList;

public final class PreferencesFragment extends Fragment
        implements View.OnClickListener, PhoneDialogFragment.OnPhoneEnteredListener,
        TimeDelayDialogFragment.OnTimeDelaySetListener, SelectCityDialogFragment.OnCitySelectedListener,
        PinEnterDialogFragment.OnPinEnteredListener, SelectLanguageDialogFragment.OnLanguageSelectedListener {

    /**
     * Static flag, shared by every instance and readable from outside. It is set to true just
     * before the services preference is handed to the activity, and reset to false each time this
     * view is created.
     */
    public static boolean isChangeServices = false;

    private Taxi2App taxi2App;

    private TextView textPhone;
    private TextView textServices;
    private TextView textTime;
    private TextView textCity;
    private TextView textLanguage;
    private TextView textAutogeoState;
    private LinearLayout layoutServiceIcons;
    /**
     * Dialling code shown before the stored number. The stored number never includes it, so it is
     * added for display and stripped again before editing.
     */
    private String phonePrefix;
    /**
     * Receives the local broadcast only between onResume and onPause. Any other action is ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (PhoneNumberCheckService.ACTION_HIDE_PIN_DIALOG.equals(intent.getAction())) {
                hidePinEnterDialog();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_preferences, container, false);

        // Read before any phone text is built, since the display here and showPhoneDialog both
        // depend on it.
        phonePrefix = getString(R.string.phone_code);
        textPhone = (TextView) v.findViewById(R.id.edit_phone);
        textPhone.setOnClickListener(this);
        textServices = (TextView) v.findViewById(R.id.title_services);
        textTime = (TextView) v.findViewById(R.id.title_time);
        textCity = (TextView) v.findViewById(R.id.title_city);
        textLanguage = (TextView) v.findViewById(R.id.title_language);
        textAutogeoState = (TextView) v.findViewById(R.id.state_autogeo);
        layoutServiceIcons = (LinearLayout) v.findViewById(R.id.icons);

        v.findViewById(R.id.btn_erase).setOnClickListener(this);
        v.findViewById(R.id.pref_time).setOnClickListener(this);
        v.findViewById(R.id.pref_city).setOnClickListener(this);
        v.findViewById(R.id.pref_services).setOnClickListener(this);
        v.findViewById(R.id.pref_language).setOnClickListener(this);
        v.findViewById(R.id.pref_autogeo).setOnClickListener(this);
        v.findViewById(R.id.pref_rate_app).setOnClickListener(this);
        v.findViewById(R.id.pref_share_app).setOnClickListener(this);
        v.findViewById(R.id.pref_version_history).setOnClickListener(this);

        taxi2App = (Taxi2App) getActivity().getApplication();
        // The label shows the current flag. onClick later flips the label and the flag together.
        if (taxi2App.shouldCheckLocationOnStart()) {
            textAutogeoState.setText(R.string.state_on);
            textAutogeoState.setTextColor(getResources().getColor(R.color.text_autogeo_state_on));
        } else {
            textAutogeoState.setText(R.string.state_off);
            textAutogeoState.setTextColor(getResources().getColor(R.color.text_autogeo_state_off));
        }
        textLanguage.setText(getString(R.string.title_language, getString(taxi2App.getLocaleResId())));
        textCity.setText(getString(R.string.title_city, getString(taxi2App.getCity().getTitleResId())));
        // Fills the services text and icons from the stored favourites. The list must not be null,
        // because onServices calls isEmpty on it.
        onServices(taxi2App.getFavoriteServices());

        // The stored number has no prefix. An empty one leaves the field blank rather than showing
        // the bare prefix.
        if (!TextUtils.isEmpty(taxi2App.getPhoneNumber())) {
            String phone = String.format("%s%s", phonePrefix, taxi2App.getPhoneNumber());
            textPhone.setText(phone);
        } else {
            textPhone.setText("");
        }
        // The stored delay is used directly as an index into time_titles, so it must lie within
        // that array's bounds.
        textTime.setText(getResources().getStringArray(R.array.time_titles)[taxi2App.getFavoriteTimeDelay()]);

        isChangeServices = false;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so that a check that finished while paused, when broadcasts were
        // not received, still hides or shows the PIN dialog.
        checkPhoneNumber();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(broadcastReceiver,
                        new IntentFilter(PhoneNumberCheckService.ACTION_HIDE_PIN_DIALOG));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Hide broadcasts sent while paused are missed,
        // and checkPhoneNumber catches up on the next resume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_erase:
                // Clears both the display and the stored number. No check state is touched.
                textPhone.setText("");
                taxi2App.savePhoneNumber("");
                break;
            case R.id.edit_phone:
                showPhoneDialog();
                break;
            case R.id.pref_time:
                showTimeDialog();
                break;
            case R.id.pref_city:
                showCityChooser(v);
                break;
            case R.id.pref_services:
                if (getActivity() instanceof OnPreferencesListener) {
                    // Set only when the activity will handle the request, so the flag is raised
                    // only when the services screen is actually requested.
                    isChangeServices = true;
                    ((OnPreferencesListener) getActivity()).onServicesPreferenceRequested(v);
                }
                break;
            case R.id.pref_autogeo:
                // The label is set to the opposite of the current flag before the flag is flipped,
                // so label and flag agree afterwards: a flag of true shows off and then becomes
                // false.
                if (taxi2App.shouldCheckLocationOnStart()) {
                    textAutogeoState.setText(R.string.state_off);
                    textAutogeoState.setTextColor(getResources().getColor(R.color.text_autogeo_state_off));
                } else {
                    textAutogeoState.setText(R.string.state_on);
                    textAutogeoState.setTextColor(getResources().getColor(R.color.text_autogeo_state_on));
                }
                taxi2App.setCheckLocationOnStart(!taxi2App.shouldCheckLocationOnStart());
                break;
            case R.id.pref_language:
                showLanguageChooser(v);
                break;
            case R.id.pref_rate_app:
                onRateApp();
                break;
            case R.id.pref_version_history:
                requestVersionHistory();
                break;
            case R.id.pref_share_app:
                onShareApp();
                break;
        }
    }

    public void requestVersionHistory() {
        // Removing any previous dialog with this tag in the same transaction that shows the new
        // one keeps at most one version history dialog.
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag("version_history");
        if (prev != null) {
            ft.remove(prev);
        }
        new VersionHistoryDialogFragment().show(ft, "version_history");
    }

    protected void showCityChooser(View v) {
        final FragmentManager fm = getChildFragmentManager();// not getFragmentManager()
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag("city_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        final SelectCityDialogFragment df = SelectCityDialogFragment.newInstance(taxi2App.getCity());
        // On tablets the dialog is anchored to the clicked row. Elsewhere it is shown without an
        // anchor.
        if (taxi2App.isTablet()) {
            df.setAnchor(v);
        }
        df.show(ft, "city_dialog");
    }

    @Override
    public void onCitySelected(City city) {
        // Reached from SelectCityDialogFragment through getParentFragment, when the activity does
        // not implement the listener itself.
        taxi2App.setCity(city);
        textCity.setText(getString(R.string.title_city, getString(city.getTitleResId())));
    }

    protected void showLanguageChooser(View v) {
        final FragmentManager fm = getChildFragmentManager();// not getFragmentManager()
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag("lang_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        final SelectLanguageDialogFragment df =
                SelectLanguageDialogFragment.newInstance(taxi2App.getLocaleResId());
        if (taxi2App.isTablet()) {
            df.setAnchor(v);
        }
        df.show(ft, "lang_dialog");
    }

    @Override
    public void onLanguageSelected(int langResId) {
        // Maps the chosen title resource to a locale code. Any id other than Ukrainian or English
        // falls back to ru.
        if (langResId == R.string.lang_ua) {
            taxi2App.setLocale("uk");
        } else if (langResId == R.string.lang_en) {
            taxi2App.setLocale("en");
        } else {
            taxi2App.setLocale("ru");
        }
        // The label is read back from the application rather than from langResId, so it shows the
        // locale that setLocale stored.
        textLanguage.setText(getString(R.string.title_language, getString(taxi2App.getLocaleResId())));

        // The activity is told only after the label is updated, and only if it implements
        // OnPreferencesListener.
        if (getActivity() instanceof OnPreferencesListener) {
            ((OnPreferencesListener) getActivity()).onLocaleChanged();
        }
    }

    protected void onRateApp() {
        final String packageName = getActivity().getPackageName();
        // The market scheme targets a store app. If no activity resolves it, the same package is
        // opened as a web page instead.
        final Uri uri = Uri.parse("market://details?id=" + packageName);
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        if (goToMarket.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(goToMarket);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    protected void onShareApp() {
        // Unlike the other choosers, the share dialog goes through the parent's fragment manager,
        // not the child manager.
        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag("share_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        new ShareDialogFragment().show(ft, "share_dialog");
    }

    public void onServices(ArrayList<Service> services) {
        // An empty list clears the icons and shows the empty text.
        if (services.isEmpty()) {
            layoutServiceIcons.removeAllViews();
            textServices.setText(R.string.service_empty);
        } else {
            // Titles are joined with a bare comma, so two services titled A and B show as A,B. One
            // icon is added for each service, in the same order.
            final StringBuilder builder = new StringBuilder();
            layoutServiceIcons.removeAllViewsInLayout();
            for (Service s : services) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(getString(s.getTitleResId()));
                final ImageView iv = new ImageView(getActivity());
                iv.setImageResource(s.getIconResId());
                layoutServiceIcons.addView(iv);
            }
            textServices.setText(builder.toString());
        }
    }

    protected void showPhoneDialog() {
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag("phone_dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        // The dialog edits the number without the prefix. The prefix is cut only when the text
        // starts with it, so an empty field passes an empty string.
        String phone = textPhone.getText().toString();
        if (phone.startsWith(phonePrefix)) {
            phone = phone.substring(phonePrefix.length());
        }

        PhoneDialogFragment dialog = PhoneDialogFragment.newInstance(phone, true);
        dialog.show(ft, "phone_dialog");
    }

    protected void showTimeDialog() {
        final FragmentManager fm = getChildFragmentManager();// not getFragmentManager()
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag("time_dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        final DialogFragment df = new TimeDelayDialogFragment();
        final Bundle args = new Bundle(1);
        // Passes the stored delay under the key index so the dialog can open with it selected.
        args.putInt("index", taxi2App.getFavoriteTimeDelay());
        df.setArguments(args);

        df.show(ft, "time_dialog");
    }

    @Override
    public void onPhoneEntered(String phoneNumber) {
        // Only the display carries the prefix; the application stores the bare number.
        String phone = String.format("%s%s", phonePrefix, phoneNumber);
        textPhone.setText(phone);
        taxi2App.savePhoneNumber(phoneNumber);

        // A number that is not ready starts a new check and shows the PIN dialog. A ready number
        // needs neither.
        if (!PhoneNumberCheckService.isPhoneReady(getActivity(), phoneNumber)) {
            PhoneNumberCheckService.requestPhoneNumberCheck(getActivity(), phoneNumber);
            showPinEnterDialog();
        }
    }

    protected void checkPhoneNumber() {
        final String phoneNumber = taxi2App.getPhoneNumber();
        // With no stored number nothing changes. Otherwise the PIN dialog is shown only while the
        // check is waiting and hidden in every other state.
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (PhoneNumberCheckService.isPhoneChecked(getActivity(), phoneNumber)) {
                hidePinEnterDialog();
            } else if (PhoneNumberCheckService.isPhoneWait(getActivity(), phoneNumber)) {
                showPinEnterDialog();
            } else {
                hidePinEnterDialog();
            }
        }
    }

    protected void hidePinEnterDialog() {
        final FragmentManager fm = getChildFragmentManager();// not getFragmentManager()
        final Fragment prev = fm.findFragmentByTag("pin_dialog");
        if (prev != null) {
            // A transaction is begun and committed only when a PIN dialog exists, so calling this
            // when none is showing does nothing.
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(prev);
            ft.commit();
        }
    }

    protected void showPinEnterDialog() {
        final FragmentManager fm = getChildFragmentManager();// not getFragmentManager()
        final FragmentTransaction ft = fm.beginTransaction();

        final Fragment prev = fm.findFragmentByTag("pin_dialog");
        DialogFragment df;
        // The existing dialog is removed and a new one shown in the same transaction, so it ends
        // up on top; the removed instance, shown again, would be dismissed at once by the late
        // dismiss message of its old dialog.
        if (prev != null) {
            ft.remove(prev);
        }
        df = PinEnterDialogFragment.newInstance();
        // show can throw IllegalArgumentException; it is caught so a failed show does not crash
        // the screen.
        try {
            df.show(ft, "pin_dialog");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeDelaySet(int index) {
        // The index comes from the dialog and must be valid for time_titles. The label is set
        // before the index is saved.
        textTime.setText(getResources().getStringArray(R.array.time_titles)[index]);
        taxi2App.saveFavoriteTimeDelay(index);
    }

    @Override
    public void onPinEntered(String value) {
        // A correct PIN closes the dialog. A wrong one shows a fresh PIN dialog in place of the
        // old one so the user can try again.
        if (PhoneNumberCheckService.checkPin(getActivity(), value)) {
            Toast.makeText(getActivity(), R.string.sms_check_notif_success, Toast.LENGTH_SHORT).show();
            hidePinEnterDialog();
        } else {
            Toast.makeText(getActivity(), R.string.toast_sms_check_wrong_pin, Toast.LENGTH_SHORT).show();
            showPinEnterDialog();
        }
    }

    @Override
    public void onPinResendRequest() {
        // Requests the check again for the stored number, then shows a fresh PIN dialog.
        PhoneNumberCheckService.requestPhoneNumberCheck(getActivity(), taxi2App.getPhoneNumber());
        showPinEnterDialog();
    }

    /**
     * Implemented by the host activity. Every use first checks instanceof, so an activity without
     * it simply receives no callbacks.
     */
    public interface OnPreferencesListener {
        void onServicesPreferenceRequested(View anchor);
        void onLocaleChanged();
    }
}
