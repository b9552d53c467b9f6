/*
 * Lists bus routes read from the local DBHandler database over a wallpaper image loaded with
 * Glide. onCreateView inflates the layout and keeps the list and image views, and
 * onActivityCreated, which runs after it, sets the title, loads the wallpaper, queries the routes
 * and attaches a TrajectsAdapter. The adapter recycles rows through BusHolder tags and turns each
 * Bus's departure and arrival numbers into names from the cities_names string array. Tapping a row
 * starts an intent that carries the arrival number under KEY_TARGET.
 */
package com.telsario.jemmel.menus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.buses.DeparturesArrivalsFragment;
import com.telsario.jemmel.models.Bus;
import com.telsario.jemmel.utils.DBHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class BusesFragment extends Fragment {

    /**
     * Extra key under which a tapped row passes its bus's arrival index.
     */
    public static final String KEY_TARGET = "target";
    private ListView lv_trajects;
    private ImageView iv_wallpaper;
    private ArrayList<Bus> trajectsList = null;
    private TrajectsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_menu_buses, null);

        lv_trajects = view.findViewById(R.id.lv_trajects);
        iv_wallpaper = view.findViewById(R.id.iv_background);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.menu_bus));

        DBHandler dbHandler = new DBHandler(getContext(), null);

        Glide.with(this)
                .load(R.drawable.bus_wallpaper)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(iv_wallpaper);

        // The same list object is handed to the adapter, which reads rows through its own data
        // field.
        trajectsList = dbHandler.getTrajectsStartingFrom(0);
        mAdapter = new BusesFragment.TrajectsAdapter(getActivity(), R.layout.row_traject, trajectsList);
        lv_trajects.setAdapter(mAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears, by reflection, the private mChildFragmentManager field declared on the support
        // Fragment class after detaching; if that field is absent or cannot be written, detaching
        // fails with a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public class TrajectsAdapter extends ArrayAdapter<Bus> {

        int layoutResourceId;
        Context context;
        ArrayList<Bus> data = null;
        /**
         * Resolved when the adapter is built, from the enclosing fragment's resources, so the
         * adapter must be created while the fragment is attached.
         */
        String[] citiesNames = getResources().getStringArray(R.array.cities_names);

        public TrajectsAdapter(Context context, int layoutResourceId, ArrayList<Bus> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            BusHolder holder = null;

            // Kept final so the click listener below captures this position's bus.
            final Bus bus = data.get(position);

            // A null convertView means a new row: it is inflated, its two text views are found
            // once and the holder is stored as the tag; reused rows read the holder back from the
            // tag.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                // attachToRoot is false because the ListView adds the returned row itself.
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new BusHolder();
                holder.origine = row.findViewById(R.id.tv_departure);
                holder.destination = row.findViewById(R.id.tv_arrival);

                row.setTag(holder);
            } else {
                holder = (BusHolder) row.getTag();
            }

            // Bound on every call so recycled rows open the bus they now show
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), DeparturesArrivalsFragment.class);
                    Bundle bundle = new Bundle();
                    // The arrival number, not the departure, is what the next screen receives.
                    bundle.putInt(KEY_TARGET, bus.getArrival());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            // Departure and arrival are indices into citiesNames: departure 2 shows the third
            // name. Any value outside the array's length throws ArrayIndexOutOfBoundsException.
            holder.origine.setText(citiesNames[bus.getDeparture()]);
            holder.destination.setText(citiesNames[bus.getArrival()]);

            return row;
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it caches the two text views of one row.
     */
    static class BusHolder {
        TextView origine;
        TextView destination;
    }
}
