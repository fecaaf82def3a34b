/*
 * Shows the version history text in a dialog with an OK button.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvanex.taxi2.android.R;

/**
 * Shows what changed in each version of the app.
 */
public final class VersionHistoryDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The history comes from a single string resource, so it follows the app's language
		// resources.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.label_version_history)
				.setMessage(R.string.version_history)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
