/*
 * Shows a list of hospital specialities and their days, first from a copy loaded through Helper
 * and then from the live database when the network is up. onActivityCreated loads the saved list;
 * if it is absent an error view is raised, otherwise an adapter shows it at once. When online, a
 * value listener rebuilds hospitalList from each snapshot, saves it back through Helper and swaps
 * in a new adapter, and onDestroyView removes that listener. Each Hospital turns a snapshot child
 * into a speciality name, a readable day string and a drawable id, which HospitalAdapter binds to
 * rows.
 */
package com.telsario.jemmel.menus;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.utils.Helper;
import com.telsario.jemmel.utils.widgets.AutoResizeTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HospitalFragment extends Fragment {

    private RecyclerView recyclerView;
    private RelativeLayout rlError;
    private ImageView ivRefresh, iv_wallpaper;
    private HospitalAdapter adapter;
    private ProgressBar pbLoading;
    /**
     * Filled by the database listener and reused across callbacks; it is cleared before each
     * refill so it never holds two snapshots at once.
     */
    private ArrayList<Hospital> hospitalList = null;
    private View viewError;
    /**
     * Both stay null unless the network was available in onActivityCreated, which is what
     * onDestroyView checks before removing the listener.
     */
    private DatabaseReference ref;
    private ValueEventListener listener;



    public HospitalFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_hospital, container, false);
        iv_wallpaper = view.findViewById(R.id.iv_background);
        recyclerView = view.findViewById(R.id.list_hospital);
        viewError = view.findViewById(R.id.check_connection_layout);
        pbLoading = view.findViewById(R.id.progressBar);
        ivRefresh = view.findViewById(R.id.iv_refresh);
        rlError = view.findViewById(R.id.rl_error);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.sub_menu_hospital));
        Glide.with(this)
                .load(R.drawable.background_hospital)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(iv_wallpaper);

        hospitalList = new ArrayList<>();
        // A null result means nothing was saved before; data_missing keeps that fact for the
        // offline branch below.
        final ArrayList<Hospital> hospitals = Helper.loadHospitalList(getContext(), "hospital");
        final boolean data_missing = hospitals == null;
        if (data_missing) {
            hospitalList = new ArrayList<>();
            viewError.setVisibility(View.VISIBLE);
            viewError.bringToFront();
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new HospitalAdapter(hospitals, R.layout.row_hospital);
            recyclerView.setAdapter(adapter);
        }

        // Without a network the saved list, if any, stays on screen; only when nothing was saved
        // does the refresh control appear.
        if (Helper.isNetworkAvailable(getContext())) {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com/");
            ref = database.getReference();
            listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // A snapshot with no children leaves hospitalList as it was, yet the views
                    // below are still reset, so the error view is hidden on any callback.
                    if (snapshot.exists() && snapshot.hasChildren()) {
                        // Each snapshot holds the full list, so start from an empty one
                        hospitalList.clear();
                        for (DataSnapshot data : snapshot.getChildren()) {
                            hospitalList.add(new Hospital(data));
                        }
                        Helper.saveHospitalList(getContext(), "hospital", hospitalList);

                    }
                    viewError.setVisibility(View.GONE);
                    // A fresh adapter over hospitalList replaces the one built from the saved
                    // copy.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    adapter = new HospitalAdapter(hospitalList, R.layout.row_hospital);
                    recyclerView.setAdapter(adapter);
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            };
            // Registered on the root reference, so every top-level child becomes one Hospital; the
            // listener fires once with current data and again on each change until removed.
            ref.addValueEventListener(listener);
        } else {
            if(data_missing) {
                pbLoading.setVisibility(View.GONE);
                rlError.setVisibility(View.VISIBLE);
                // Detaching and re-attaching runs onCreateView and onActivityCreated again, which
                // repeats the network check and the load.
                ivRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reload the fragment by detaching and re-attaching it
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ft.setReorderingAllowed(false);
                        }
                        ft.detach(HospitalFragment.this).attach(HospitalFragment.this).commit();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only an online start added the listener.
        if (ref != null)
            ref.removeEventListener(listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the private child fragment manager so it is recreated on the next attach
        try {
            // Reflection on the support Fragment's private field; if the library has no field by
            // this name, getDeclaredField throws and detach ends in a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inner so that Glide can be bound to the enclosing fragment's lifecycle.
     */
    public class HospitalAdapter extends RecyclerView.Adapter<HospitalAdapter.ViewHolder> {
        private List<Hospital> listHospital;
        private int rowLayout;

        public HospitalAdapter(List<Hospital> hospitals, int rowLayout) {
            this.listHospital = hospitals;
            this.rowLayout = rowLayout;
        }

        @Override
        public HospitalAdapter.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout,
                    viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int i) {
            Hospital hospital = listHospital.get(i);
            viewHolder.speciality.setText(hospital.getSpeciality());
            viewHolder.days.setText(hospital.getDays());
            Glide.with(HospitalFragment.this)
                    .load(hospital.getIcon())
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(viewHolder.image);
        }

        @Override
        public int getItemCount() {
            // A null list shows as zero rows instead of throwing.
            return listHospital == null ? 0 : listHospital.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView speciality, days;
            public ImageView image;

            public ViewHolder(View view) {
                super(view);
                // The cast requires these row views to be AutoResizeTextView in the layout, else
                // building the ViewHolder throws ClassCastException.
                speciality = (AutoResizeTextView) view.findViewById(R.id.tv_speciality);
                days = (AutoResizeTextView) view.findViewById(R.id.tv_days);
                image = view.findViewById(R.id.iv_icon);
            }
        }
    }

    /**
     * Inner because its constructors and setId read the fragment's resources, so it can only be
     * built while the fragment is attached.
     */
    public class Hospital {
        private int id, icon;
        private String speciality, days;

        public Hospital(int id, String speciality, String days) {
            setId(id);
            setSpeciality(speciality);
            setDays(days);
        }

        // The key is the speciality index, the value a comma-separated list of day codes
        public Hospital(DataSnapshot data) {
            // Positions in this list line up with entries of R.array.days, so a code's index picks
            // its display name.
            List<String> shortDays = Arrays.asList("lun", "mar", "mer", "jeu", "ven", "sam", "dim", "tjr");
            String[] specialities = getResources().getStringArray(R.array.hospital_specialities);
            String[] days = getResources().getStringArray(R.array.days);
            // The key must parse as an int and be a valid index into hospital_specialities.
            int hospital_id = Integer.parseInt(data.getKey());
            setId(hospital_id);
            setSpeciality(specialities[hospital_id]);
            // Example: value "lun, ven" splits to "lun" and " ven"; trimmed they map to indexes 0
            // and 4, giving days[0] + ", " + days[4] + ", ", and the substring below cuts the
            // final ", ".
            String[] hospital_days = data.getValue().toString().split(",");
            String customDays = "";
            for(String item:hospital_days) {
                customDays += days[shortDays.indexOf(item.trim())] + ", ";
            }
            customDays = customDays.substring(0, customDays.length() - 2);
            setDays(customDays);
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
            // getIdentifier looks up a drawable named hospital_ plus the id, e.g. hospital_2 for
            // id 2, and returns 0 if no such drawable exists.
            icon = getResources().getIdentifier("hospital_" + id, "drawable", HospitalFragment.this.getContext().getPackageName());
        }

        public String getSpeciality() {
            return speciality;
        }

        public void setSpeciality(String speciality) {
            this.speciality = speciality;
        }

        public String getDays() {
            return days;
        }

        public void setDays(String days) {
            this.days = days;
        }

        public int getIcon() {
            return icon;
        }
    }
}
