package com.elvanex.taxi2.android.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;

import java.util.Locale;

/**
 * Abstract activity holding all activity - related behavior regarding this application
 * 
 */
abstract class AbstractActivity extends ActionBarActivity {
	
	/** Locale code used with this activity */
	protected String locale;
	
	/** TextView to display the application title */
	private TextView titleView;

	/**
	 * Standard onCreate, updating application locale according to user preferences, as well as
	 * creating the custom action bar view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// switch to locale based on current user preferences. 
		updateLocale();

		// if this action bar is available, enabled custom view
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true); 
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			createActionBar();
		}
		
	}
	
	/** Switch current application locale based on user preferences */
	protected void updateLocale() {
		Taxi2App app = (Taxi2App) getApplication();
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		locale = app.getLocale();
		// The stored code is passed as a bare language tag, so any region part must already be
		// encoded in it; an unknown code still yields a Locale and falls back to default
		// resources.
		conf.locale = new Locale(locale);
		// Also sets the JVM default so date and number formatting outside resources follow the
		// same language.
		Locale.setDefault(conf.locale);
		res.updateConfiguration(conf, dm);
	}

	/** Standard onPostCreate method, sending infos to Google Analytics regarding "activity shown" */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		Tracker t = EasyTracker.getInstance(this);
		t.set("&cd", getTitle().toString());
		t.send(MapBuilder.createAppView().build());	
	}

	/** Creates custom action bar, both for layout and for "right margin" handling */
	protected void createActionBar() {	
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.FILL_PARENT,
				ActionBar.LayoutParams.FILL_PARENT);
		View customNav = getLayoutInflater().inflate(R.layout.l_actionbar, null); 

		titleView = (TextView) customNav.findViewById(R.id.title);   
		titleView.setText(getTitle());

		// The padding starts out reserved until the first onPrepareOptionsMenu call can tell
		// whether the menu shows items.
		addTitleRightMargin();

		// Fill-parent params let the custom view take the whole bar width, which is why the right
		// padding is needed to keep the title clear of the right edge.
		getSupportActionBar().setCustomView(customNav, layoutParams); 
	}

	/** 
	 * Removes the right margin of the title TextView when the menu has visible items,
	 * adds it otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Runs on every menu invalidation, so the padding follows items being shown or hidden at
		// runtime.
		if (menu.hasVisibleItems()) {
			removeTitleRightMargin();
		} else {
			addTitleRightMargin();
		}

		return true;
	}
	
	/** Adds a right margin to the action bar's title */
	private void addTitleRightMargin() {
		if (titleView != null) {
			titleView.setPadding(
					0, 
					0, 
					getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height), 
					0
					);
		}
	}

	/** Removes the right margin set to the action bar's title */
	private void removeTitleRightMargin() {
		if (titleView != null) {
			titleView.setPadding(0,0,0,0);	
		}
	}

	/** Updates the action bar's title along with application title */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		
		// titleView is null when the activity has no action bar or before createActionBar ran, so
		// the text is only mirrored when the view exists.
		if (titleView != null) {
			titleView.setText(title);
		}

	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);

		if (titleView != null) {
			titleView.setText(titleId);
		}

	}

	/**
	 * Standard onResume method, sending Flurry and Google Analytics data regarding this
	 * activity being resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Session start and end are paired with onResume and onPause so each visible period counts
		// once, even across configuration changes.
		FlurryAgent.onStartSession(this, getString(R.string.app_id_flurry));
		FlurryAgent.onPageView();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Standard onPause method, sending Flurry and Google Analytics data regarding this activity
	 * being paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	/** Home button behavior */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		if (item.getItemId() == android.R.id.home) {
			// Home acts exactly as back, so the caller's onActivityResult flow is kept rather than
			// restarting a parent activity.
			onBackPressed();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

}
