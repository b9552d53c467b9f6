/*
 * Shows one pharmacy's details and offers two ways to map it. onCreateView reads a serialized
 * Pharmacy and an optional PharmacySchedule from the fragment arguments, binds the views and loads
 * a blurred background. onActivityCreated then fills in the photo, the duty date, the name, the
 * address and the phone, and wires the map button. Pressing that button darkens it, and releasing
 * it opens a chooser: one choice goes to the in-app map through PharmacieFragment.openMap, the
 * other sends an Intent to the Google Maps app. onActivityResult retries openMap after the network
 * or GPS check passes.
 */
package com.telsario.jemmel.menus.pharmacy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.PharmacieFragment;
import com.telsario.jemmel.models.Pharmacy;
import com.telsario.jemmel.models.PharmacySchedule;
import com.telsario.jemmel.utils.BlurTransformation;
import com.telsario.jemmel.utils.Helper;
import com.telsario.jemmel.utils.adapters.ArrayAdapterWithIcon;

import java.text.SimpleDateFormat;

public class PharmacyDetailsFragment extends Fragment {

    /**
     * Argument keys. A Pharmacy must be stored under KEY_PHARMACY, because it is dereferenced with
     * no null check. The schedule is optional, and when it is absent the date row is hidden.
     */
    public static final String KEY_PHARMACY = "pharmacy";
    public static final String KEY_SCHEDULE = "schedule";

    private ImageView ivPhoto;
    private ImageView mapButton;
    private TextView tvName;
    private TextView tvDate;
    private TextView tvAddress;
    private TextView tvPhone;
    private Pharmacy pharmacy;
    private PharmacySchedule schedule;
    /**
     * Filled from string-array resources in onActivityCreated and passed to Pharmacy.getName and
     * getAddress.
     */
    String[] pharmaciesAdresses;
    String[] pharmaciesNames;

    public PharmacyDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacy_details, container, false);
        // getArguments() must not be null, since both reads here call it directly.
        pharmacy = (Pharmacy) getArguments().getSerializable(KEY_PHARMACY);
        schedule = (PharmacySchedule) getArguments().getSerializable(KEY_SCHEDULE);

        ImageView ivBackground = view.findViewById(R.id.iv_background);
        ivPhoto = view.findViewById(R.id.iv_photo);
        tvName = view.findViewById(R.id.tv_pharmacy_name);
        tvDate = view.findViewById(R.id.tv_date);
        tvAddress = view.findViewById(R.id.tv_address);
        tvPhone = view.findViewById(R.id.tv_tel);
        mapButton = view.findViewById(R.id.iv_map_button);

        Glide.with(this).load(R.drawable.background_pharmacy)
                .fitCenter().bitmapTransform(new BlurTransformation(getContext(), 3)) // can change the value of radius for more blur
                .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(ivBackground);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pharmaciesNames = getResources().getStringArray(R.array.pharmacies_names);
        pharmaciesAdresses = getResources().getStringArray(R.array.pharmacies_addresses);
        try {
            // The photo is found by resource name: pharmacy number 5 looks up drawable
            // "pharmacy_5". getIdentifier returns 0 when no such drawable exists. An
            // OutOfMemoryError while decoding falls through to the Glide load below.
            ivPhoto.setImageResource(getResources().getIdentifier("pharmacy_"+pharmacy.getNumber(), "drawable", getContext().getPackageName()));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // handle the error with glide
            Glide.with(this).load(getResources().getIdentifier("pharmacy_" + pharmacy.getNumber(), "drawable", getContext().getPackageName())).fitCenter().
                    diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(ivPhoto);
        }

        if(schedule != null) {
            tvDate.setVisibility(View.VISIBLE);
            // The pattern "EEEE" gives the full weekday name in the device locale, for example
            // "Monday". The date from Helper follows it, and " (afternoon )" text is appended when
            // isAfternoon() is true.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", getResources().getConfiguration().locale);
            String currentDayOfTheWeek = sdf.format(schedule.getDay().getTime());
            tvDate.setText(currentDayOfTheWeek + " " + Helper.getStringFromDate(schedule.getDay(), getString(R.string.date_format)) + (schedule.isAfternoon() ? " (" + getString(R.string.afternoon) + " )" : ""));
        } else {
            tvDate.setVisibility(View.GONE);
        }
        tvName.setText(pharmacy.getName(pharmaciesNames));
        tvAddress.setText(pharmacy.getAddress(pharmaciesAdresses));
        // Concatenating with "" forces the String overload of setText, whatever type getPhone
        // returns, so a numeric phone is never read as a string resource id.
        tvPhone.setText("" + pharmacy.getPhone());

        // The listener handles the press feedback itself. Returning true for every event,
        // ACTION_DOWN included, keeps the later events of the same gesture coming here, so the UP
        // case can open the dialog.
        mapButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        ImageView view = (ImageView) v;
                        //overlay is black with transparency of 0x77 (119)
                        view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        ImageView view = (ImageView) v;
                        //clear the overlay
                        view.getDrawable().clearColorFilter();
                        view.invalidate();

                        // Labels and icons are paired by index. The index the dialog reports
                        // selects the case below: 0 is the in-app map and 1 is Google Maps.
                        final String items[] = { "Jemmal App", "Google maps" };
                        Drawable[] icons = { getResources().getDrawable(R.drawable.small_logo_app), getResources().getDrawable(R.drawable.google_maps) };
                        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getActivity(), items, icons);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.open_with);
                        builder.setCancelable(true);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        PharmacieFragment.openMap(PharmacyDetailsFragment.this, pharmacy);
                                        break;
                                    case 1:
                                        // The destination query takes the form "daddr=lat,lng
                                        // (name)". With latitude 1.5 and longitude 2.5 the URI
                                        // ends in "daddr=1.5,2.5 (Name)".
                                        String strUri = "http://maps.google.com/maps?daddr="
                                                + pharmacy.getLatitude() + "," + pharmacy.getLongitude()
                                                + " (" + pharmacy.getName(getResources().getStringArray(R.array.pharmacies_names))+")";
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse(strUri));
                                        // Restricting the Intent to the Maps package means
                                        // startActivity throws ActivityNotFoundException when that
                                        // app is not installed.
                                        intent.setPackage("com.google.android.apps.maps");
                                        startActivity(intent );
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        builder.show();
                        break;
                    }

                    // A cancelled gesture only removes the dark overlay and never opens the
                    // chooser.
                    case MotionEvent.ACTION_CANCEL: {
                        ImageView view = (ImageView) v;
                        //clear the overlay
                        view.getDrawable().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 re-checks the network and code 1 re-checks GPS. openMap is retried only
        // when that check passes, and otherwise nothing happens. resultCode and data are not read.
        if (requestCode == 0) {
            if(Helper.isNetworkAvailable(getContext())) {
                PharmacieFragment.openMap(this, pharmacy);
            }
        } else
        if (requestCode == 1) {
            if(Helper.isGPSTurnOn(getContext())) {
                PharmacieFragment.openMap(this, pharmacy);
            }
        }
    }

}
