/*
 * Form for saving a place as a favourite. The hosting activity supplies the address through
 * onPlacesSelectRequested and setPlace. The entrance comes from a child
 * EntranceSelectDialogFragment, and the title is typed. Field texts and the Place are kept in the
 * saved-state bundle. A Place passed in the arguments fills the form on first creation only. On
 * add, the fields are validated, and the current Place gets the title and entrance before it is
 * handed to the activity's onPlaceAdded.
 */
package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Place;

public final class AddFavoriteFragment extends Fragment implements View.OnClickListener, EntranceSelectDialogFragment.OnEntranceSelectedListener {

	private static final String TAG = "com.elvanex.taxi2.android.fragment.AddFavoriteListener";
	
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_ADDRESS = "address";
	private static final String EXTRA_PLACE = "place";
	private static final String EXTRA_ENTRANCE = "entrance";

	private EditText editTitle;
	private TextView editAddress;
	private TextView editEntrance;
	private Button buttonAdd;
	
	/**
	 * The place being edited; it is null until setPlace runs or state is restored, and while null
	 * a valid add does nothing.
	 */
	private Place place;
	private String entrance;
	
	public interface AddFavoriteListener {
		void onPlaceAdded(Place place);
		void onPlacesSelectRequested(Place place);
	}
	
	@Override
	public void onEntranceSelected(String entrance) {
		// The entrance dialog sends null for its "no entrance" item, which leaves this field
		// empty.
		editEntrance.setText(entrance);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fr_add_fav, container, false);
    	editTitle = (EditText)v.findViewById(R.id.edit_title);
    	editEntrance = (TextView)v.findViewById(R.id.edit_entrance);
    	editAddress = (TextView)v.findViewById(R.id.edit_address);
    	if (savedInstanceState != null) {
    		editTitle.setText(savedInstanceState.getString(EXTRA_TITLE));
    		editAddress.setText(savedInstanceState.getString(EXTRA_ADDRESS));
    		editEntrance.setText(savedInstanceState.getString(EXTRA_ENTRANCE));
    		// Restored directly rather than through setPlace, so the restored title and entrance
    		// texts are not overwritten.
    		place = savedInstanceState.getParcelable(EXTRA_PLACE);
    	}
		editAddress.setOnClickListener(this);
		editEntrance.setOnClickListener(this);
    	buttonAdd = (Button)v.findViewById(R.id.btn_add);
		buttonAdd.setOnClickListener(this);
    	v.findViewById(R.id.btn_erase).setOnClickListener(this);
    	v.findViewById(R.id.btn_address).setOnClickListener(this);
    	v.findViewById(R.id.btn_entrance).setOnClickListener(this);
		return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// Arguments apply only on first creation, because on recreation onCreateView has already
    	// restored the fields. This runs after onCreateView because setPlace writes to the views
    	// found there.
    	if (savedInstanceState == null) {
			if (getArguments() != null) {
				Place place = getArguments().getParcelable(EXTRA_PLACE);
				if (place != null) {
					setPlace(place);
				}
			}
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_TITLE, editTitle.getText().toString());
		outState.putString(EXTRA_ADDRESS, editAddress.getText().toString());
		outState.putString(EXTRA_ENTRANCE, editEntrance.getText().toString());
		outState.putParcelable(EXTRA_PLACE, place);
	}

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.edit_address:
		case R.id.btn_address:
			// Address choice is delegated to the activity, which receives the current place,
			// possibly null.
			if (getActivity() instanceof AddFavoriteListener) {
				((AddFavoriteListener)getActivity()).onPlacesSelectRequested(place);
			}
			break;
		case R.id.edit_entrance:
		case R.id.btn_entrance:
			showEntranceDialog();
			break;

		case R.id.btn_add:
			onAddRequested();
			break;
			
		case R.id.btn_erase:
			editTitle.setText("");
			break;
		}
    }
    
    /**
     * Resets the place, address and title and restores the add label; the entrance text is left as
     * it is.
     */
    public void clear() {
    	place = null;
    	editAddress.setText("");
    	editTitle.setText("");
    	buttonAdd.setText(R.string.btn_add);
    }
    
    public void setPlace(Place place) {
    	this.place = place;
    	// When a number is present it is appended after a space, for example "Main St" and "12"
    	// show "Main St 12".
    	if (TextUtils.isEmpty(place.getNumber())) {
    		editAddress.setText(place.getAddress());
    	} else {
    		editAddress.setText(String.format("%s %s", place.getAddress(), place.getNumber()));
    	}
    	editEntrance.setText(place.getEntrance());
    	String currentTitle = editTitle.getText().toString();
    	// In effect a non-empty place title replaces the typed title, while an empty place title
    	// keeps what was typed.
    	if (TextUtils.isEmpty(currentTitle) || !TextUtils.equals(currentTitle, place.getTitle())) {
    		if (!TextUtils.isEmpty(place.getTitle())) {
    			editTitle.setText(place.getTitle());
    		}
    	}
    	// Once a place is set, the button is labelled as a save action.
    	buttonAdd.setText(R.string.btn_save);
    }
    
    protected void onAddRequested() {
    	String title = editTitle.getText().toString();
    	String address = editAddress.getText().toString();
    	String entrance = editEntrance.getText().toString();
    	boolean valid = true;
    	// Every check runs before the result is used, so all invalid fields show their errors at
    	// once.
    	if (TextUtils.isEmpty(title)) {
    		valid = false;
			editTitle.setError(getString(R.string.error_empty));
    	}
    	
    	if (TextUtils.isEmpty(address)) {
    		valid = false;
			editAddress.setError(getString(R.string.error_empty));
    	}
    	
    	if (!TextUtils.isEmpty(entrance)) {
    		// The entrance text is read as a number, as the wheel dialog supplies it (1 to 20);
    		// values above 20 are rejected.
    		int number = Integer.valueOf(entrance);
    		if (number > 20) {
    			valid = false;
    			editEntrance.setError(getString(R.string.error_max_entrance));
    		}
    	}
    			
    	if (valid) {
    		String newEntrance = editEntrance.getText().toString();
	    	if (place != null) {
	    		place.setTitle(title);
	    		place.setEntrance(newEntrance);
	    	    if (getActivity() instanceof AddFavoriteListener) {
					((AddFavoriteListener)getActivity()).onPlaceAdded(place);
				}
	    	}
    	}
    }
    
    protected void showEntranceDialog() {
    	entrance = editEntrance.getText().toString();
    	Log.d(TAG, "showEntranceDialog");
        // The child fragment manager makes this fragment the dialog's parent fragment, which is
        // how the dialog's requestApply reaches onEntranceSelected.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        EntranceSelectDialogFragment entranceDialog = EntranceSelectDialogFragment.newInstance(entrance);
        entranceDialog.show(ft, "entrance_dialog");
    }
}
