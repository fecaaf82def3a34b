/*
 * Wheel picker for an entrance number, built on the cost layout with items 0 to 20, where item 0
 * means no entrance. The current choice is kept as pickerValue: a decimal string, or null for item
 * 0. It is saved across recreation and sent to the parent fragment or activity when the base
 * dialog calls requestApply.
 */
package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.widget.StyledNumberWheelAdapter;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public final class EntranceSelectDialogFragment extends AppDialogFragment {

	private static final String VALUE = "value";
	
	public interface OnEntranceSelectedListener {
		void onEntranceSelected(String entrance);
	}
	
	/**
	 * Null or empty means no entrance; otherwise it holds the item number as text.
	 */
	private String pickerValue = "";
	
	public static final EntranceSelectDialogFragment newInstance(String entrance) {
		Bundle args = new Bundle(2);
		args.putString(VALUE, entrance);
		EntranceSelectDialogFragment result = new EntranceSelectDialogFragment();
		result.setArguments(args);
		return result;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			// The key may be absent, giving null, which the isEmpty check below treats as no
			// entrance.
			pickerValue = savedInstanceState.getString(VALUE);
		}
		
		View v = inflater.inflate(R.layout.fr_dlg_cost, container, false);
		
		WheelView entranceWheel = (WheelView)v.findViewById(R.id.wheel);
        StyledNumberWheelAdapter entranceAdapter = new StyledNumberWheelAdapter(inflater.getContext(), 0, 20) {
        	@Override
        	public CharSequence getItemText(int index) {
        		// Item 0 shows the "no entrance" label instead of the number 0.
        		if (index == 0) {
        			return getString(R.string.entrance_no);
        		}
        		return super.getItemText(index);
        	}
        };
        entranceWheel.setViewAdapter(entranceAdapter);
        entranceWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (newValue == 0) {
					// Null rather than "0", so the receiver gets no entrance value;
					// AddFavoriteFragment shows it as empty text.
					pickerValue = null;
				} else {
					pickerValue = String.valueOf(newValue);
				}
                StyledNumberWheelAdapter adapter = (StyledNumberWheelAdapter)wheel.getViewAdapter();
                adapter.setCurrentItem(newValue);
			}
		});
        int itemIndex = 0;
        if (!TextUtils.isEmpty(pickerValue)) {
        	try {
        		// Example: "7" selects item 7; text that does not parse leaves item 0.
        		itemIndex = Integer.parseInt(pickerValue);
        	} catch (NumberFormatException e) {}
        }
        // Initial positions are capped at 20, the last item of the wheel.
        if (itemIndex > 20) {
        	itemIndex = 20;
        }
		entranceWheel.setCurrentItem(itemIndex);
        updatePositioning();
		return v;
	}
	
	@Override
	protected int getWidth() {
		// Overrides the base dialog width with the phone dialog width dimension.
		return getResources().getDimensionPixelSize(R.dimen.dlg_phone_width);
	}
	
	@Override
	protected void requestApply() {
		if (getParentFragment() instanceof OnEntranceSelectedListener) {
			((OnEntranceSelectedListener)getParentFragment()).onEntranceSelected(pickerValue);
		} else if (getActivity() instanceof OnEntranceSelectedListener) {
			((OnEntranceSelectedListener)getActivity()).onEntranceSelected(pickerValue);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(VALUE, pickerValue);
	}
}
