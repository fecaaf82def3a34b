/*
 * Shows a PIN field with OK and resend buttons and passes either the typed PIN or a resend request
 * to a listener.
 */
package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvanex.taxi2.android.R;

/**
 * Asks for the PIN of the phone check SMS. The listener, the parent fragment or else the
 * activity, checks it through PhoneNumberCheckService or asks for a new SMS.
 */
public final class PinEnterDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Implemented by the parent fragment or by the hosting activity, which is the one chosen in
	 * onClick.
	 */
	public interface OnPinEnteredListener {
		void onPinEntered(String pin);

		void onPinResendRequest();
	}

	private EditText editPin;

	public static PinEnterDialogFragment newInstance() {
		return new PinEnterDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog is only non-null when the fragment is shown as a dialog, so it must not be
		// embedded in a layout.
		getDialog().setTitle(R.string.title_pin_enter);
		final View v = inflater.inflate(R.layout.fr_dlg_pin, container, false);
		editPin = (EditText) v.findViewById(R.id.edit_pin);
		v.findViewById(R.id.btn_ok).setOnClickListener(this);
		v.findViewById(R.id.btn_resend).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The parent fragment is used when it implements the listener. Otherwise the activity is
		// cast, which throws ClassCastException if it does not implement it.
		final OnPinEnteredListener listener = getParentFragment() instanceof OnPinEnteredListener
				? (OnPinEnteredListener) getParentFragment() : (OnPinEnteredListener) getActivity();
		if (v.getId() == R.id.btn_resend) {
			listener.onPinResendRequest();
		} else {
			listener.onPinEntered(editPin.getText().toString());
		}
	}
}
