/*
 * Shows a single-choice list of delay options from the time_titles array and reports the chosen
 * position to the parent fragment or host activity, whichever implements OnTimeDelaySetListener.
 * The row that starts out checked comes from saved state, otherwise from the arguments under
 * "index", otherwise 0. That row is saved again when the fragment is re-created.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvanex.taxi2.android.R;

public final class TimeDelayDialogFragment extends DialogFragment {

    // Extras
    public static final String EXTRA_INDEX = "index";

    /**
     * Position of the checked row in time_titles; this is also the value onSaveInstanceState
     * stores.
     */
    private int indexSelected = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes priority over the arguments, so a restored dialog shows the last
        // chosen row rather than the one it was opened with.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        indexSelected = savedInstanceState == null ? 0 : savedInstanceState.getInt(EXTRA_INDEX);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(R.array.time_titles, indexSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        // Picking a row records it, reports it and closes the dialog straight
                        // away; there is no confirm button.
                        indexSelected = index;
                        onTimeDelaySet(index);
                        dialogInterface.dismiss();
                    }
                })
                .setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        //do nothing
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_INDEX, indexSelected);
    }

    public void onTimeDelaySet(int index) {
        // The parent fragment is checked before the activity, so a hosting fragment gets the
        // result even if the activity also listens; if neither implements the interface, the
        // choice is dropped.
        if (getParentFragment() instanceof OnTimeDelaySetListener) {
            ((OnTimeDelaySetListener) getParentFragment()).onTimeDelaySet(index);
        } else if (getActivity() instanceof OnTimeDelaySetListener) {
            ((OnTimeDelaySetListener) getActivity()).onTimeDelaySet(index);
        }
    }

    public interface OnTimeDelaySetListener {
        void onTimeDelaySet(int index);
    }
}
