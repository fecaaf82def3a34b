/*
 * Tells the user that location is turned off, and offers a button that opens the system location
 * settings or a button that closes the dialog.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.elvanex.taxi2.android.R;

/**
 * Tells that location is turned off and offers the location settings.
 */
public final class LocationDisabledDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.dlg_location_disabled_message)
				.setPositiveButton(R.string.btn_location_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system screen where location sources are turned on; the dialog
						// closes as the button is pressed.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.create();
	}
}
