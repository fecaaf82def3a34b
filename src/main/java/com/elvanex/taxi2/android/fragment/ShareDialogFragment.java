/*
 * Builds a list dialog of share targets from two parallel typed-array resources and sends a tapped
 * row to the matching ShareUtil call. onCreateDialog fills the models list. The adapter shows that
 * list, and onClick later looks up the tapped position in it, so both depend on the same order.
 * Each row's title string resource, not its position, decides which share channel runs.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.util.ShareUtil;
import com.elvanex.taxi2.android.widget.ShareListAdapter;

import java.util.ArrayList;

public final class ShareDialogFragment extends AppDialogFragment implements
        DialogInterface.OnClickListener {

    /**
     * Rebuilt on every onCreateDialog call; its positions match the adapter rows, so onClick can
     * find the tapped entry by index.
     */
    private ArrayList<ShareUtil.ShareModel> models = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cleared first so that re-creating the dialog, for example after rotation, doesn't append
        // a second copy of every entry.
        models.clear();

        final Resources resources = getResources();
        final TypedArray titles = resources.obtainTypedArray(R.array.share_titles);
        final TypedArray icons = resources.obtainTypedArray(R.array.share_icons);
        // The row count comes from the icons array, so the titles array is read at the same
        // indexes; an entry that isn't a resource falls back to the launcher icon or the app name.
        final int count = icons.length();
        for (int counter = 0; counter < count; counter++) {
            models.add(new ShareUtil.ShareModel(icons.getResourceId(counter, R.drawable.ic_launcher),
                    titles.getResourceId(counter, R.string.app_name)));
        }
        // TypedArray objects are recycled once both have been read, because they must not be used
        // after recycle.
        icons.recycle();
        titles.recycle();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_share_app)
                .setAdapter(new ShareListAdapter(getActivity(), models), this)
                .setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissed before the range check, so the dialog closes even when the position is
        // ignored.
        dialog.dismiss();
        // Negative values are DialogInterface button constants, not rows, and any position outside
        // the list is skipped.
        if (which < 0 || which >= models.size()) {
            return;
        }

        // Choosing by title ID means reordering the resource arrays doesn't change which action a
        // title triggers; a title with no case does nothing.
        switch (models.get(which).getTitleResId()) {
            case R.string.share_on_email:
                ShareUtil.shareOnEmail(getActivity());
                break;
            case R.string.share_on_sms:
                ShareUtil.shareOnSms(getActivity());
                break;
            case R.string.share_on_twitter:
                ShareUtil.shareOnTwitter(getActivity());
                break;
            case R.string.share_on_fb:
                ShareUtil.shareOnFacebook(getActivity());
                break;
            case R.string.share_on_vk:
                ShareUtil.shareOnVkontakte(getActivity());
                break;
            case R.string.share_on_ok:
                ShareUtil.shareOnOdnoklassniki(getActivity());
                break;
        }
    }
}
