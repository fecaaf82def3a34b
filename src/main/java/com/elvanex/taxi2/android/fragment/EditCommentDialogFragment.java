/*
 * Dialog for editing a comment. The starting text comes from saved state or the arguments and is
 * shown in an EditText. The keyboard is opened once the view is attached. The OK button and
 * requestApply both read the field, pass the text to a parent fragment or the activity that
 * implements OnCommentEditedListener, and dismiss. The dialog window resizes to make room for the
 * soft keyboard.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elvanex.taxi2.android.R;

public final class EditCommentDialogFragment extends AppDialogFragment {
	
	static private String TAG = "com.elvanex.taxi2.android.fragment.EditCommentDialogFragment";
	
	public interface OnCommentEditedListener {
		void onCommentEdited(String msg);
	}
	
	private final static String EXTRA_MESSAGE = "msg";
	
	private EditText editText;
	/**
	 * Refreshed from the field only on OK or apply, so it holds the initial or last committed
	 * text; that is what onSaveInstanceState stores.
	 */
	private String message;
	
	public static EditCommentDialogFragment newInstance(String comment) {
		EditCommentDialogFragment f = new EditCommentDialogFragment();
		Bundle args = new Bundle(1);
		args.putString(EXTRA_MESSAGE, comment);
	    f.setArguments(args);
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Saved state first, otherwise the arguments, which newInstance always sets.
		if (savedInstanceState != null)
			message = savedInstanceState.getString(EXTRA_MESSAGE);
		else
			message = getArguments().getString(EXTRA_MESSAGE);
		
		View v = inflater.inflate(R.layout.fr_dlg_edit_comment, null);
		editText = (EditText)v.findViewById(R.id.edit_comment);
		editText.setText(message);
		v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				message = editText.getText().toString();
				// Like requestApply, the OK button notifies a parent fragment, else the activity.
				if (getParentFragment() instanceof OnCommentEditedListener) {
					((OnCommentEditedListener)getParentFragment()).onCommentEdited(message);
				} else if (getActivity() instanceof OnCommentEditedListener) {
					((OnCommentEditedListener)getActivity()).onCommentEdited(message);
				}
				dismiss();
			}
		});
		
		updatePositioning();
		
		// Posting defers focusing and showing the keyboard until the view is attached to the
		// dialog window.
		editText.post(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "run");
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) EditCommentDialogFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		Log.d(TAG, "requestFocus");
		return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		// ADJUST_RESIZE makes the dialog shrink when the keyboard appears instead of being covered
		// by it.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_MESSAGE, message);
	}

	@Override
	protected void requestApply() {
		message = editText.getText().toString();
		if (getParentFragment() instanceof OnCommentEditedListener) {
			((OnCommentEditedListener)getParentFragment()).onCommentEdited(message);
		} else if (getActivity() instanceof OnCommentEditedListener) {
			((OnCommentEditedListener)getActivity()).onCommentEdited(message);
		}
		dismiss();
	}
}
