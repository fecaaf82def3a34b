/*
 * Shows the status of one order in OrderStatusFragment. It reads the order from saved state or
 * from the launch intent under EXTRA_ORDER, and saves it again for recreation. The home button and
 * Back both start MainActivity and finish this one. Repeating an order sends it, with the app's
 * phone number, to MainActivity through EXTRA_ORDER.
 */
package com.elvanex.taxi2.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.fragment.OrderStatusFragment;

public final class OrderStatusActivity extends AbstractActivity
		implements OrderStatusFragment.OrderStatusActionListener {
	public static final String EXTRA_ORDER = "order_status";
	private Order order;
	private OrderStatusFragment orderStatusFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_status);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		// The fragment gets an order only when a bundle exists; with neither state nor extras, the
		// order stays null.
		if (savedInstanceState != null) {
			order = savedInstanceState.getParcelable(EXTRA_ORDER);
			orderStatusFragment = (OrderStatusFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fr_order);
			orderStatusFragment.setOrder(order);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_ORDER, order);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		if (menuItem.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	public void onBackPressed() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * Stamps the order with the stored phone number before handing it to MainActivity; this
	 * activity is not finished here.
	 */
	public void onOrderRepeat(Order order_) {
		Intent intent = new Intent(this, MainActivity.class);
		Taxi2App taxi2App = (Taxi2App) getApplication();
		order_.setUserPhone(taxi2App.getPhoneNumber());
		intent.putExtra(MainActivity.EXTRA_ORDER, order_);
		startActivity(intent);
	}
}
