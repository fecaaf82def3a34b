/*
 * Opens share screens for the app link: four web share pages built from URL templates, an SMS
 * composer, and a mail or plain-text send. The web-share methods fill their template with the app
 * URL and share texts, each URL-encoded through the private getters, then view the result as a
 * URI. SMS and mail use one unencoded line that embeds the app URL. No state is kept between
 * calls, and ShareModel is a separate value pairing an icon and a title resource.
 */
package com.elvanex.taxi2.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvanex.taxi2.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ShareUtil {

    /**
     * Placeholders are filled in order: app URL, title, description. The other templates keep the
     * same order, with as many slots as their method passes.
     */
    private static final String FORMAT_SHARE_VK = "http://m.vk.com/share.php?url=%s&title=%s&description=%s";

    private static final String FORMAT_SHARE_FB = "http://www.facebook.com/sharer.php?s=100&p[url]=%s&p[title]=%s&p[summary]=%s";

    private static final String FORMAT_SHARE_TWITTER = "http://twitter.com/share?url=%s&text=%s";

    private static final String FORMAT_SHARE_ODNOKLASSNIKI = "http://www.odnoklassniki.ru/dk?st.cmd=addShare&st.s=1&st._surl=%s&st.comments=%s";

    public static void shareOnVkontakte(Context context) {

        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag lets the view be started from a context that is not an activity, such
        // as the application context.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = String.format(FORMAT_SHARE_VK, getAppLinkUrl(context),
                getShareTitle(context), getShareMessage(context));
        shareIntent.setData(Uri.parse(url));
        context.startActivity(shareIntent);
    }

    public static void shareOnFacebook(Context context) {

        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = String.format(FORMAT_SHARE_FB, getAppLinkUrl(context),
                getShareTitle(context), getShareMessage(context));
        shareIntent.setData(Uri.parse(url));
        context.startActivity(shareIntent);
    }

    public static void shareOnTwitter(Context context) {

        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the link and the title are passed, so the title becomes the post text and the
        // longer message is not shared here.
        String url = String.format(FORMAT_SHARE_TWITTER, getAppLinkUrl(context),
                getShareTitle(context));
        shareIntent.setData(Uri.parse(url));
        context.startActivity(shareIntent);
    }

    public static void shareOnOdnoklassniki(Context context) {

        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The title fills the comments slot of this template.
        String url = String.format(FORMAT_SHARE_ODNOKLASSNIKI, getAppLinkUrl(context),
                getShareTitle(context));
        shareIntent.setData(Uri.parse(url));
        context.startActivity(shareIntent);
    }

    public static void shareOnSms(Context context) {

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // An empty sms: URI opens a messaging app with no recipient, and the text travels in the
        // sms_body extra.
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", getOneLineShareText(context));
        context.startActivity(sendIntent);
    }

    public static void shareOnEmail(Context context) {

        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        // The line is set twice, as the mailto body parameter and as EXTRA_TEXT, so a handler
        // reading either one receives it.
        emailIntent.setData(Uri.parse("mailto:?body=" + getOneLineShareText(context)));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getOneLineShareText(context));

        // Any failure to start the mail activity, including a missing handler, falls through to
        // a plain text send through the system chooser.
        try {
            context.startActivity(emailIntent);
        } catch (Throwable e) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getOneLineShareText(context));
            context.startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    private static String getOneLineShareText(Context context) {

        // txt_share is a format string whose argument is the raw, unencoded app URL.
        return context.getString(R.string.txt_share, context.getString(R.string.app_url));
    }

    private static String getAppLinkUrl(Context context) {

        String url;

        try {
            // URLEncoder turns spaces into + and reserved characters into %XX escapes, so a value
            // like a b&c becomes a+b%26c and cannot split the query string. The raw text is only
            // the fallback if the charset name were rejected.
            url = URLEncoder.encode(context.getString(R.string.app_url), "utf-8");
        } catch (UnsupportedEncodingException e) {
            url = context.getString(R.string.app_url);
        }

        return url;
    }

    /**
     * Same encoding and fallback as getAppLinkUrl, applied to the share title.
     */
    private static String getShareTitle(Context context) {

        String title;

        try {
            title = URLEncoder.encode(context.getString(R.string.txt_share_title), "utf-8");
        } catch (UnsupportedEncodingException e) {
            title = context.getString(R.string.txt_share_title);
        }

        return title;
    }

    private static String getShareMessage(Context context) {

        String message;

        try {
            message = URLEncoder.encode(context.getString(R.string.txt_share_message), "utf-8");
        } catch (UnsupportedEncodingException e) {
            message = context.getString(R.string.txt_share_message);
        }

        return message;
    }

    private ShareUtil() {

    }

    /**
     * Value object pairing an icon and a title resource. Two instances are equal only when both
     * ids match.
     */
    public static final class ShareModel {

        private final int iconResId;
        private final int titleResId;

        public ShareModel(int iconResId, int titleResId) {

            this.iconResId = iconResId;
            this.titleResId = titleResId;
        }

        public int getIconResId() {

            return iconResId;
        }

        public int getTitleResId() {

            return titleResId;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            ShareModel shareModel = (ShareModel) o;

            if (iconResId != shareModel.iconResId) return false;

            if (titleResId != shareModel.titleResId) return false;

            return true;
        }

        @Override
        public int hashCode() {

            // Hashing only the icon id stays consistent with equals, because equal models share
            // the icon id and so share the hash.
            return iconResId;
        }
    }

}
