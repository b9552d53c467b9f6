/*
 * Shows the health menu and opens the pharmacy screens. onCreateView inflates the menu and wires
 * three buttons through open, each bound to a fragment created once per view. A click swaps that
 * fragment into content_frame and pushes the change on the back stack. The static openMap checks
 * the network and then the GPS. It either sends the user to the matching settings screen or shows
 * the pharmacy on an osmdroid map inside a dialog.
 */
package com.telsario.jemmel.menus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.pharmacy.AllPharmaciesFragment;
import com.telsario.jemmel.menus.pharmacy.DutyPharmacyFragment;
import com.telsario.jemmel.models.Pharmacy;
import com.telsario.jemmel.utils.Helper;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The health menu: all pharmacies, the pharmacies on duty and the hospital, each opened in
 * content_frame over this menu.
 */
public class PharmacieFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_pharmacy, container, false);
        // Each target fragment is built here, once, so repeated clicks on the same button reuse
        // the same instance.
        open(view.findViewById(R.id.btn_all_pharmacies), new AllPharmaciesFragment());
        open(view.findViewById(R.id.btn_duty_pharmacy), new DutyPharmacyFragment());
        open(view.findViewById(R.id.btn_hospital), new HospitalFragment());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.sub_menu_pharmacy));
    }

    private void open(View button, final Fragment fragment) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addToBackStack lets the back button bring this menu back instead of leaving the
                // screen.
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    /**
     * Shows the pharmacy on the app's map. Without network the network settings are opened
     * (request code 0), with the GPS off the location settings (request code 1); the fragment's
     * onActivityResult opens the map once they are on.
     */
    public static void openMap(Fragment fragment, Pharmacy pharmacy) {
        Context context = fragment.getContext();
        // Network is checked first, so with both network and GPS off only the network settings
        // open; the GPS check comes on a later call.
        if (!Helper.isNetworkAvailable(context)) {
            fragment.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
        } else if (!Helper.isGPSTurnOn(context)) {
            fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
        } else {
            // The osmdroid configuration is loaded from the default preferences and given a user
            // agent before the MapView is built, because the map reads it while it sets up and
            // fetches tiles.
            Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
            Configuration.getInstance().setUserAgentValue(context.getPackageName());
            // Latitude and longitude are stored as text; parseDouble throws if either is null or
            // not a number.
            GeoPoint point = new GeoPoint(Double.parseDouble(pharmacy.getLatitude()), Double.parseDouble(pharmacy.getLongitude()));
            MapView map = new MapView(context);
            map.setMultiTouchControls(true);
            map.getController().setZoom(17.0);
            map.getController().setCenter(point);
            Marker marker = new Marker(map);
            marker.setPosition(point);
            // The marker's title is the pharmacy's name, looked up by its number in
            // pharmacies_names.
            marker.setTitle(pharmacy.getName(context.getResources().getStringArray(R.array.pharmacies_names)));
            map.getOverlays().add(marker);
            new AlertDialog.Builder(context).setView(map).setPositiveButton(R.string.btn_close, null).show();
        }
    }
}
