/*
 * Shows ServicesListFragment for the services passed in and sends the fragment's checked list back
 * as the activity result.
 */
package com.elvanex.taxi2.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.fragment.ServicesListFragment;

import java.util.ArrayList;

/**
 * Hosts ServicesListFragment. The services checked on start come under the extra "services";
 * the checked list goes back as the result under the same extra.
 */
public final class ServicesActivity extends AbstractActivity implements ServicesListFragment.OnServicesUpdatedListener {
	private static final String EXTRA_SERVICES = "services";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_services);
		// After a recreation the fragment manager restores the fragment it already has, so adding
		// it again would stack a second list.
		if (savedInstanceState == null) {
			final Bundle args = new Bundle(1);
			// The fragment reads this list under the "checked" key.
			final ArrayList<Service> checked = getIntent().getParcelableArrayListExtra(EXTRA_SERVICES);
			args.putParcelableArrayList("checked", checked);
			final ServicesListFragment fragment = new ServicesListFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onServicesUpdated(ArrayList<Service> checkedServices) {
		// Runs on every change, so the latest list is what the caller gets when the activity
		// finishes. With no change, the result stays RESULT_CANCELED.
		final Intent data = new Intent();
		data.putParcelableArrayListExtra(EXTRA_SERVICES, checkedServices);
		setResult(RESULT_OK, data);
	}
}
