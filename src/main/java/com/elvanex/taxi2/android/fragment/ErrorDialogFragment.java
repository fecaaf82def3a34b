package com.elvanex.taxi2.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Wraps a prebuilt Dialog so it can be shown and kept by a DialogFragment.
 */
public class ErrorDialogFragment extends DialogFragment {
	private Dialog mDialog = null;

	/**
	 * Sets the dialog to be shown by the onCreateDialog method.
	 */
	public void setDialog(final Dialog dialog) {
		mDialog = dialog;
	}

	/**
	 * Creates the dialog displayed by this DialogFragment.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Returns null if setDialog was never called, or after recreation since the dialog is not
		// saved.
		return mDialog;
	}
}
