/*
 * Lets the user pick an hour and a minute on two wheel views and passes them on through
 * TimePickerDialog.OnTimeSetListener. newInstance stores an optional starting time in the
 * arguments. onCreateView takes the time from saved state, otherwise from those arguments,
 * otherwise from the current clock, and keeps hourOfDay and minute in step with the wheels as they
 * turn. requestApply sends both fields to the host activity or parent fragment, and
 * onSaveInstanceState keeps them across re-creation.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.widget.StyledNumberWheelAdapter;

import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public final class TimeDialogFragment extends AppDialogFragment {

    // Extras
    private static final String EXTRA_HOUR = "hour";
    private static final String EXTRA_MINUTE = "minute";

    /**
     * Hour from 0 to 23; the hour wheel listener writes it, and requestApply and
     * onSaveInstanceState read it.
     */
    private int hourOfDay;
    private int minute;

    /**
     * Custom dialog constructor
     *
     * @param selectedTime - selected time
     */
    public static final TimeDialogFragment newInstance(Date selectedTime) {
        TimeDialogFragment fragment = new TimeDialogFragment();
        // With a null time no arguments are set, so onCreateView uses the current clock instead; a
        // time of 14:05 is stored as hour 14 and minute 5.
        if (selectedTime != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedTime);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            Bundle bundle = new Bundle(2);
            bundle.putInt(EXTRA_HOUR, hour);
            bundle.putInt(EXTRA_MINUTE, minute);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The current time is the default for any key missing from the bundle.
        Calendar calendar = Calendar.getInstance();
        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        // Saved state takes priority over the arguments, so a re-created dialog keeps the wheel
        // positions the user had moved to.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            hourOfDay = savedInstanceState.getInt(EXTRA_HOUR, hourOfDay);
            minute = savedInstanceState.getInt(EXTRA_MINUTE, minute);
        }

        View view = inflater.inflate(R.layout.fr_dlg_time, container, false);

        // init hour wheel
        WheelView wheelHour = (WheelView) view.findViewById(R.id.wheel_hour);
        // The items run from 0 to 23 and are formatted "%02d", so each position equals its hour;
        // item 7, for example, shows "07". That is why newValue can be stored directly as
        // hourOfDay.
        StyledNumberWheelAdapter styledHourAdapter = new StyledNumberWheelAdapter(inflater.getContext(),
                0, 23, "%02d");
        wheelHour.setViewAdapter(styledHourAdapter);
        wheelHour.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                hourOfDay = newValue;
                // The adapter is also given the new item so that its own record of the current
                // item follows the wheel.
                StyledNumberWheelAdapter adapter = (StyledNumberWheelAdapter) wheel.getViewAdapter();
                adapter.setCurrentItem(newValue);
            }
        });
        wheelHour.setCurrentItem(hourOfDay);

        // init minute wheel
        WheelView wheelMinute = (WheelView) view.findViewById(R.id.wheel_minute);
        // Items run from 0 to 59, so, as with hours, each wheel position is the minute value
        // itself.
        StyledNumberWheelAdapter styledMinuteAdapter = new StyledNumberWheelAdapter(
                inflater.getContext(), 0, 59, "%02d");
        wheelMinute.setViewAdapter(styledMinuteAdapter);
        wheelMinute.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                minute = newValue;
                StyledNumberWheelAdapter adapter = (StyledNumberWheelAdapter) wheel.getViewAdapter();
                adapter.setCurrentItem(newValue);
            }
        });
        wheelMinute.setCurrentItem(minute);

        updatePositioning();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_HOUR, hourOfDay);
        outState.putInt(EXTRA_MINUTE, minute);
    }

    @Override
    protected int getWidth() {
        Resources resources = getResources();
        // The width is the double-wheel width plus the default padding on both sides; for example,
        // 200 + 2 × 16 = 232 px.
        int width = resources.getDimensionPixelOffset(R.dimen.wheel_double_width);
        int padding = resources.getDimensionPixelOffset(R.dimen.padding_default);
        return width + padding * 2;
    }

    @Override
    protected void requestApply() {
        super.requestApply();
        // The activity is checked before the parent fragment here. The TimePicker argument is null
        // because the time comes from the two wheels rather than a TimePicker view.
        if (getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
            ((TimePickerDialog.OnTimeSetListener) getActivity()).onTimeSet(null, hourOfDay, minute);
        } else if (getParentFragment() instanceof TimePickerDialog.OnTimeSetListener) {
            ((TimePickerDialog.OnTimeSetListener) getParentFragment()).onTimeSet(null, hourOfDay, minute);
        }
    }
}
