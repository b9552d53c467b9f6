/*
 * Shows the about screen: onCreateView inflates fragment_about with attachToRoot false, since the
 * fragment manager adds the view to its container itself, and onActivityCreated, run once the host
 * activity exists, sets the MainActivity title to the about menu string.
 */
package com.telsario.jemmel.menus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;

/**
 * About the app, from the strings.
 */
public class AbouUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.menu_about));
    }
}
