package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps support fragment: a plain empty view and a GoogleMap that keeps
 * what is set on it.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * The map, once the fragment has its view; null before.
     */
    public final GoogleMap getMap() {
        if (getView() == null) {
            return null;
        }
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
