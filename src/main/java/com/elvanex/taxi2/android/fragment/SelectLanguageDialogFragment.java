/*
 * Offers Ukrainian, English and Russian as a three-item single-choice dialog, checking the
 * language passed in and defaulting to Russian. Tapping an item tells the parent fragment at once
 * and dismisses the dialog. The neutral button closes it without a callback.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elvanex.taxi2.android.R;

public final class SelectLanguageDialogFragment extends AppDialogFragment {

    public static final String EXTRA_SELECTED = "selected";

    /**
     * Holds the language passed in or restored, and this is what onSaveInstanceState writes back.
     * A tap on an item does not change it.
     */
    private int langResId = R.string.lang_ru;

    public static final SelectLanguageDialogFragment newInstance(int langResId) {
        final SelectLanguageDialogFragment df = new SelectLanguageDialogFragment();
        final Bundle args = new Bundle(1);
        args.putInt(EXTRA_SELECTED, langResId);
        df.setArguments(args);

        return df;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        if (args != null) {
            langResId = args.getInt(EXTRA_SELECTED, R.string.lang_ru);
        }
        // Positions follow the langs array: 0 Ukrainian, 1 English, 2 Russian. Any id other than
        // English or Ukrainian checks 2, and lang_en checks 1.
        int checked = 2;
        if (langResId == R.string.lang_en) {
            checked = 1;
        } else if (langResId == R.string.lang_ua) {
            checked = 0;
        }

        final String[] langs = new String[]{getString(R.string.lang_ua),
                getString(R.string.lang_en), getString(R.string.lang_ru)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_language_select)
                .setSingleChoiceItems(langs, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reverses the same position mapping. Only the parent fragment is
                        // notified, not the activity.
                        int lang = R.string.lang_ua;
                        if (which == 1) {
                            lang = R.string.lang_en;
                        } else if (which == 2) {
                            lang = R.string.lang_ru;
                        }

                        if (getParentFragment() instanceof OnLanguageSelectedListener) {
                            ((OnLanguageSelectedListener) getParentFragment())
                                    .onLanguageSelected(lang);
                        }

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SELECTED, langResId);
    }

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(int langResId);
    }
}
