/*
 * Wheel adapter for a cost adjustment that renders each value through a price format string. At
 * the wheel's current position it uses a second format that adds a label for the value's range.
 * init reads both formats from resources and keeps the Resources for label lookups, so getItemText
 * depends on init having run.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.content.res.Resources;

import com.elvanex.taxi2.android.R;

public final class CostWheelAdapter extends StyledNumberWheelAdapter {

    private Resources resources;
    private String format;
    private String formatCurrent;

    public CostWheelAdapter(Context context) {

        super(context);
    }

    public CostWheelAdapter(Context context, int minValue, int maxValue) {

        super(context, minValue, maxValue);
    }

    public CostWheelAdapter(Context context, int minValue, int maxValue, String format) {

        super(context, minValue, maxValue, format);
    }

    @Override
    protected void init(Context context) {

        super.init(context);
        this.resources = context.getResources();
        this.format = resources.getString(R.string.format_price);
        this.formatCurrent = resources.getString(R.string.format_price_active);
    }

    @Override
    public CharSequence getItemText(int index) {

        String text = String.valueOf(super.getItemText(index));

        // Single-digit values are padded with a leading space: 5 becomes " 5" and -5 becomes "
        // -5". Longer values such as 15 or -15 are left as they are.
        if (text.length() == 1) {

            text = " " + text;

        } else if (text.length() == 2 && text.startsWith("-")) {

            text = " " + text;
        }

        return index == getPositionCurrent() ? String.format(formatCurrent, text,
                getText(getItemValue(index)))
                : String.format(format, text);
    }

    /**
     * Maps a value to a label by range: below -5 student, -5 to -1 econom, 0 to 5 tips, 6 to 10
     * fast, 11 to 20 fast2x, 21 to 30 urgent, and 31 and up urgent2x. For example, 7 gives
     * cost_fast.
     */
    private String getText(int rate) {

        return rate < -5 ? resources.getString(R.string.cost_student)
                : (rate < 0 ? resources.getString(R.string.cost_econom)
                : (rate < 6 ? resources.getString(R.string.cost_tips)
                : (rate < 11 ? resources.getString(R.string.cost_fast)
                : (rate < 21 ? resources.getString(R.string.cost_fast2x)
                : (rate < 31 ? resources.getString(R.string.cost_urgent)
                : resources.getString(R.string.cost_urgent2x))))));
    }
}
