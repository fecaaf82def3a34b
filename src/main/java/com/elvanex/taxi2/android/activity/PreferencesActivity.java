/*
 * Hosts the preferences fragment and opens the services screen for a result so the user can edit
 * favorite services. The returned list is saved in the application and passed to the fragment.
 * When the locale changes, the fragment is replaced with a new one, and a backup runs when the
 * user leaves with back.
 */
package com.elvanex.taxi2.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.elvanex.taxi2.android.BackupHelper;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.fragment.PreferencesFragment;

import java.util.ArrayList;

public final class PreferencesActivity extends AbstractActivity
        implements PreferencesFragment.OnPreferencesListener
{
    private PreferencesFragment preferencesFragment;

    private static final int REQ_SERVICES = 100;
    private Taxi2App taxi2App;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.act_preferences);

        taxi2App = (Taxi2App) getApplication();
        preferencesFragment = (PreferencesFragment) getSupportFragmentManager().
            findFragmentById(R.id.fr_preferences);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The backup runs after super.onBackPressed has started finishing the activity.
        BackupHelper.backup(PreferencesActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Data that is null is ignored. The result code is not checked.
        if ((requestCode == REQ_SERVICES) && (data != null))
        {
            ArrayList<Service> services = data.getParcelableArrayListExtra("services");
            taxi2App.saveFavoriteServices(services);
            preferencesFragment.onServices(services);
        }
    }

    @Override
    public void onServicesPreferenceRequested(View v)
    {
        openServicesActivity();
    }

    @Override
    public void onLocaleChanged()
    {
        updateLocale();

        // A new fragment is created so its views are rebuilt for the updated locale. It replaces
        // the old one in layout_top under the tag "prefs".
        final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.remove(preferencesFragment);
        preferencesFragment = new PreferencesFragment();
        fragTransaction.replace(R.id.layout_top, preferencesFragment, "prefs");
        fragTransaction.commit();

        setTitle(R.string.title_preferences);
    }

    protected void openServicesActivity()
    {
        final Intent intent = new Intent(PreferencesActivity.this, ServicesActivity.class);
        // The "services" key matches the one read back in onActivityResult.
        intent.putExtra("services", taxi2App.getFavoriteServices());
        startActivityForResult(intent, REQ_SERVICES);
    }
}
