package com.elvanex.taxi2.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's picker dialogs. The picked value is applied when the dialog is closed by
 * back or a touch outside it; on a tablet the dialog opens next to the view that asked for it.
 */
public abstract class AppDialogFragment extends DialogFragment {

	private int[] anchorLocation;
	private int anchorHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog theme.
		setStyle(STYLE_NO_TITLE, 0);
	}

	/** The dialog opens below the given view instead of in the middle of the screen. */
	public void setAnchor(View anchor) {
		anchorLocation = new int[2];
		// Screen coordinates taken at this call, so the anchor must already be laid out. Later
		// moves of the anchor are not followed, and the values are not kept if the fragment is
		// recreated.
		anchor.getLocationOnScreen(anchorLocation);
		anchorHeight = anchor.getHeight();
	}

	/** Sets the dialog's width, and its place below the anchor when one was set. */
	protected void updatePositioning() {
		final Dialog dialog = getDialog();
		// Does nothing before the dialog exists.
		if (dialog == null) {
			return;
		}
		final Window window = dialog.getWindow();
		final WindowManager.LayoutParams params = window.getAttributes();
		params.width = getWidth();
		if (anchorLocation != null) {
			// TOP|LEFT makes x and y offsets from the top-left corner. For example, an anchor at y
			// 200 and 48 px high puts the dialog's top at 248.
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.x = anchorLocation[0];
			params.y = anchorLocation[1] + anchorHeight;
		}
		window.setAttributes(params);
	}

	/** The dialog's width in pixels, or a WindowManager.LayoutParams size constant. */
	protected int getWidth() {
		return WindowManager.LayoutParams.WRAP_CONTENT;
	}

	/** Hands the picked value to the listener. */
	protected void requestApply() {
	}

	/**
	 * Back or a touch outside applies the value. A dismiss() from code does not come here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		requestApply();
	}
}
