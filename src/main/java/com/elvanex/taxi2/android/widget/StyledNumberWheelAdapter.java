/*
 * Numeric wheel adapter that draws the current item in yellow and every other item in the default
 * text color. Every constructor calls init, which sets the item layout and loads both colors.
 * setCurrentItem stores the position and raises a data-invalidated event, so item views are
 * requested again and get the new colors.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class StyledNumberWheelAdapter extends NumericWheelAdapter {
    /**
     * -1 matches no index, so no item is highlighted until setCurrentItem is called.
     */
    private int positionCurrent = -1;
    private int colorDefault;
    private int colorSelected;

    public StyledNumberWheelAdapter(Context context) {
        super(context);
        init(context);
    }

    public StyledNumberWheelAdapter(Context context, int minValue, int maxValue) {
        super(context, minValue, maxValue);
        init(context);
    }

    public StyledNumberWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context, minValue, maxValue, format);
        init(context);
    }

    protected void init(Context context) {
        // Text resource 0 together with wheel_item_text as the item layout; getItem colors the
        // returned view only when it is a TextView.
        setItemTextResource(0);
        setItemResource(R.layout.wheel_item_text);
        colorDefault = context.getResources().getColor(R.color.text_default); 
        colorSelected = context.getResources().getColor(R.color.text_yellow);
    }

    protected int getPositionCurrent() {
        return positionCurrent;
    }

    public void setCurrentItem(int position) {
        positionCurrent = position;
        notifyDataInvalidatedEvent();
    }

    /**
     * Left empty so the base class applies no text styling; the layout and getItem decide the
     * look.
     */
    @Override
    protected void configureTextView(TextView view) {
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);
        if (view instanceof TextView) {
            // After setCurrentItem(3), index 3 gets colorSelected and every other index gets
            // colorDefault. Both branches set a color because a reused cachedView may still carry
            // the color from another index.
            if (index == positionCurrent) {
                ((TextView) view).setTextColor(colorSelected);
            } else {
                ((TextView) view).setTextColor(colorDefault);
            }
        }
        return view;
    }

}
