/*
 * Shows the schedules returned by DBHandler.getTopSchedules(4) as swipeable pages, each a
 * PharmacyDetailsFragment, first from the local database and then, when online, from a Firebase
 * Realtime Database listener. onActivityCreated builds the pager from the cached schedules, then
 * registers a ValueEventListener whose callback clears and refills the local schedule table,
 * reloads the schedules and installs a new pager adapter. The inner ViewPagerAdapterPharmacies
 * reads the fragment's schedules field when built, for titles and count, and again in getItem.
 * Offline with nothing cached, an error panel's refresh icon reattaches the fragment to rerun this
 * setup, and onDestroyView removes the listener.
 */
package com.telsario.jemmel.menus.pharmacy;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.models.Pharmacy;
import com.telsario.jemmel.models.PharmacySchedule;
import com.telsario.jemmel.utils.DBHandler;
import com.telsario.jemmel.utils.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DutyPharmacyFragment extends Fragment {

    private ViewPager pager;
    private View viewError;
    private ProgressBar pbLoading;
    private RelativeLayout rlError;
    private ImageView ivRefresh;
    private ArrayList<PharmacySchedule> schedules;
    private DatabaseReference myRef;
    private ValueEventListener listener;
    /**
     * Firebase child keys must be in year-month-day form with dashes; any other key makes parsing
     * fail.
     */
    private SimpleDateFormat dateFormatFirebase = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_pager, container, false);

        pager = v.findViewById(R.id.viewPager);
        viewError = v.findViewById(R.id.check_connection_layout);
        pbLoading = v.findViewById(R.id.progressBar);
        ivRefresh = v.findViewById(R.id.iv_refresh);
        rlError = v.findViewById(R.id.rl_error);

        return v;
    }

    /**
     * Returns null when the key is not a valid date, so the caller skips that child.
     * afternoon_only is true only when its value is the text "1", and pharmacy_id must be an
     * integer, or parseInt throws NumberFormatException.
     */
    private PharmacySchedule snapshotToSchedule(DataSnapshot snapshot){
        PharmacySchedule s = null;
        Date date;

        try {
            date = dateFormatFirebase.parse(snapshot.getKey());
            boolean afternoonOnly = "1".equals(snapshot.child("afternoon_only").getValue().toString());

            int pharmacyId = Integer.parseInt(snapshot.child("pharmacy_id").getValue().toString());
            // Only pharmacyId carries data here; the other constructor arguments are left as zero,
            // false and null.
            Pharmacy pharmacy = new Pharmacy(0, pharmacyId, false, null, null);
            s = new PharmacySchedule(date, afternoonOnly, pharmacy);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return s;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        activity.setTitle(getString(R.string.fragment_duty_pharmacy));

        final DBHandler dbHandler = new DBHandler(getContext(), null);
        schedules = dbHandler.getTopSchedules(4);
        // Captured before the network load: no saved schedule yet.
        final boolean empty = schedules.isEmpty();

        if(empty) {
            viewError.setVisibility(View.VISIBLE);
        } else{
            // With cached schedules the pages appear at once, before any network result arrives.
            pager.setAdapter(new ViewPagerAdapterPharmacies(getChildFragmentManager()));
        }

        if(Helper.isNetworkAvailable(getContext())){
            // load new schedules and update them locally

            FirebaseDatabase database = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/");

            // The listener watches the database root, so each direct child of the snapshot is
            // treated as one dated schedule.
            myRef = database.getReference();

            // This listener stays registered until the view is destroyed and fires again on every
            // remote change, rebuilding the local table each time.
            listener = myRef.addValueEventListener(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    // An empty or missing root leaves the local table and schedules untouched, but
                    // the progress bar is still hidden and the pager rebuilt.
                    if(snapshot.exists() && snapshot.hasChildren()){

                        // clear the table
                        dbHandler.clearTablePharmacySchedule();

                        // fill the table
                        for(DataSnapshot child : snapshot.getChildren()){

                            PharmacySchedule schedule = snapshotToSchedule(child);

                            if(schedule != null)
                                dbHandler.addPharmacySchedule(schedule);
                        }

                        // load the new fetched schedules
                        schedules = dbHandler.getTopSchedules( 4);
                    }

                    pbLoading.setVisibility(View.GONE);

                    // A new adapter takes the page count and titles of the schedules just loaded.
                    pager.setAdapter(new ViewPagerAdapterPharmacies(getChildFragmentManager())); // initialize the pager adapter
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                }
            });
        }
        else if(schedules.isEmpty()){  // no network connection and no schedules saved locally => error
            pbLoading.setVisibility(View.GONE);
            rlError.setVisibility(View.VISIBLE);

            ivRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Detaching and attaching in one transaction recreates the view and reruns
                    // onActivityCreated, which checks the network again.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // With reordering allowed the detach and attach pair could be merged into
                        // nothing; disabling it makes both steps run.
                        ft.setReorderingAllowed(false);
                    }

                    ft.detach(DutyPharmacyFragment.this).attach(DutyPharmacyFragment.this).commit();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only an online start added the listener.
        if (myRef != null)
            myRef.removeEventListener(listener);
    }

    /**
     * Takes titles and count from schedules at construction, while getItem indexes the live field,
     * so schedules must only be replaced together with a new adapter.
     */
    public class ViewPagerAdapterPharmacies extends FragmentStatePagerAdapter {
        /**
         * The initial 2 is always replaced by the schedule count in the constructor.
         */
        private int pageCount = 2;
        private String[] titles;

        public ViewPagerAdapterPharmacies(FragmentManager fm) {
            super(fm);

            List<String> items = new ArrayList<>();

            // With three schedules this yields three titles in day/month/year form and pageCount
            // 3.
            for (PharmacySchedule schedule: schedules) {
                items.add(Helper.getStringFromDate(schedule.getDay(), "dd/MM/yyyy"));
            }

            titles = items.toArray(new String[]{});
            pageCount = items.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putSerializable(PharmacyDetailsFragment.KEY_SCHEDULE, schedules.get(position));
            // The details page gets both the schedule and its pharmacy, which carries only the id
            // set when the schedule was read.
            args.putSerializable(PharmacyDetailsFragment.KEY_PHARMACY, schedules.get(position).getPharmacy());

            PharmacyDetailsFragment fragment = new PharmacyDetailsFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position ranges over 0 to pageCount minus 1, which matches the titles array length.
            return titles[position];
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
