package com.elvanex.taxi2.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.service.UpdateGeoDataService;

/**
 * The launcher: makes the city databases ready, starts the geo data sync and opens the main
 * screen.
 */
public final class SplashActivity extends Activity {

	/**
	 * False only on the app's first launch, until DatabaseManager.copyDbFromAssets has replaced
	 * every city's stored database by the bundled one.
	 */
	public static boolean isNotFirstLaunch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Taxi2App app = (Taxi2App) getApplication();
		// The flag only ever turns true here. Once set in this process, a later splash does not
		// reset it.
		isNotFirstLaunch |= app.isExistedUser();
		DatabaseManager.getInstance().copyDbFromAssets(this);
		startService(new Intent(this, UpdateGeoDataService.class));
		startActivity(new Intent(this, Taxi2App.isTablet(this) ? MainTabletActivity.class : MainActivity.class));
		// Finished so that back from the main screen does not return to the splash.
		finish();
	}
}
