package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the wheel picker's adapter of whole numbers from a minimum to a maximum value.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private static final int DEFAULT_MAX_VALUE = 9;
    private static final int DEFAULT_MIN_VALUE = 0;

    private int minValue;
    private int maxValue;
    /**
     * String.format pattern for the value, e.g. "%02d"; null shows the plain number.
     */
    private String format;

    public NumericWheelAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    /**
     * The number at this index, e.g. index 15 of -10..50 is 5.
     */
    public int getItemValue(int index) {
        return minValue + index;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = getItemValue(index);
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }
}
