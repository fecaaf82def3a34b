package com.elvanex.taxi2.android.util;

import android.content.Context;

import com.elvanex.taxi2.android.R;

import java.text.NumberFormat;
import java.text.ParsePosition;

public final class Utils {

    // True if a number can be parsed from str starting at the given index
    public static boolean isNumeric(String str, int index) {

        // Uses the default locale, so what counts as numeric follows its separators.
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(index);
        formatter.parse(str, pos);
        // The parse position moves past the index only when at least one character was consumed.
        return pos.getIndex() > index;
    }

    /**
     * Folds spelling variants into one form: separators become spaces, Latin "c" becomes "k",
     * several Cyrillic vowels collapse to "и", "д" to "т" and "о" to "а". Queries and the search
     * names of streets and places are folded alike, so that they match.
     */
    public static String fold(String queryNew) {
        return
               queryNew.replace(";", " ").replace("'", " ").replace("/", " ").replace("\\\\", " ")
                       .replace("-", " ").replace("_", " ").replace("c", "k").replace("ы", "и")
                       .replace("э", "и").replace("е", "и").replace("ё", "и").replace("д", "т")
                       .replace("о", "а");
    }

    /**
     * The map title for count found places, in the plural form the count takes: 1 and 21 take the
     * "one" form; 2, 4, 23 and 24 the "pair" form; 5, 11, 12 and 15 the "notpair" form.
     */
    public static String getPlacesFoundTitle(Context context, int count) {
        if (count % 10 == 1 && count % 100 != 11) {
            return context.getString(R.string.map_toast_one);
        } else if (count % 10 >= 2 && count % 10 <= 4 && (count % 100 < 10 || count % 100 >= 20)) {
            return context.getString(R.string.map_toast_pair, String.valueOf(count));
        } else {
            return context.getString(R.string.map_toast_notpair, String.valueOf(count));
        }
    }

    private Utils() {

    }
}
