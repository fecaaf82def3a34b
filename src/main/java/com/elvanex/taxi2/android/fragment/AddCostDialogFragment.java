/*
 * Shows a number wheel for choosing a cost adjustment and reports the chosen value when the base
 * dialog calls requestApply. The parent fragment is notified if it implements OnCostAddedListener;
 * otherwise the activity is notified. Wheel item index and value are linked by value = min +
 * index. Both pickerValue and min are written to the saved state, so a recreated dialog reopens on
 * the same value.
 */
package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.widget.CostWheelAdapter;
import com.elvanex.taxi2.android.widget.StyledNumberWheelAdapter;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public final class AddCostDialogFragment extends AppDialogFragment {

	private static final String VALUE = "value";
	private static final String MIN = "min";
	
	public interface OnCostAddedListener {
		void onCostAdded(int value);
	}
	
	/**
	 * The value of wheel item 0; the default -10 applies when neither the saved state nor the
	 * arguments carry MIN.
	 */
	private int min = -10;
	/**
	 * Changed only by the wheel listener; this is the value delivered by requestApply and saved in
	 * onSaveInstanceState.
	 */
	private int pickerValue = 0;
	
	public static final AddCostDialogFragment newInstance(int value, int min) {
		Bundle args = new Bundle(2);
		args.putInt(VALUE, value);
		args.putInt(MIN, min);
		AddCostDialogFragment result = new AddCostDialogFragment();
		result.setArguments(args);
		return result;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int value = 0;
		// Saved state takes priority over the arguments, and both use the same keys, so a single
		// read path serves first creation and recreation.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			value = savedInstanceState.getInt(VALUE, 0);
			min = savedInstanceState.getInt(MIN, -10);
		}
		
		View v = inflater.inflate(R.layout.fr_dlg_cost, container, false);
		
		WheelView costWheel = (WheelView)v.findViewById(R.id.wheel);
        StyledNumberWheelAdapter costAdapter = new CostWheelAdapter(inflater.getContext(), min, 50);
        costWheel.setViewAdapter(costAdapter);
        costWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Turns the item index back into a value, for example index 15 with min -10 gives
				// 5.
				pickerValue = min + newValue;
                StyledNumberWheelAdapter adapter = (StyledNumberWheelAdapter)wheel.getViewAdapter();
                adapter.setCurrentItem(newValue);
			}
		});
		
		// Example: value 5 with min -10 selects item 15.
		int currentItem = value - min;
		costWheel.setCurrentItem(currentItem);
		
        updatePositioning();
		return v;
	}

	@Override
	protected void requestApply() {
		// The parent fragment is checked first, so a dialog shown from a child fragment manager
		// reports to that fragment rather than to the activity.
		if (getParentFragment() instanceof OnCostAddedListener) {
			((OnCostAddedListener)getParentFragment()).onCostAdded(pickerValue);
		} else if (getActivity() instanceof OnCostAddedListener) {
			((OnCostAddedListener)getActivity()).onCostAdded(pickerValue);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(VALUE, pickerValue);
		outState.putInt(MIN, min);
	}
}
