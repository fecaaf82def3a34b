/*
 * Shows a title and a message with a single OK button.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with a title and an OK button.
 */
public final class AlertDialogFragment extends DialogFragment {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_MESSAGE = "message";

	/**
	 * The texts are kept in the arguments because those are restored when the system recreates the
	 * fragment, while constructor fields would be lost.
	 */
	public static AlertDialogFragment newInstance(String title, String message) {
		final Bundle args = new Bundle(2);
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, message);
		final AlertDialogFragment result = new AlertDialogFragment();
		result.setArguments(args);
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener, so pressing it only closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(EXTRA_TITLE))
				.setMessage(getArguments().getString(EXTRA_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
