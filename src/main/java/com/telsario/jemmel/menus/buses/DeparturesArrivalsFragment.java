/*
 * Shows a bus timetable for one destination as two lists: trips from city 0 to the target and
 * trips back. onCreate reads the target index from the intent and queries DBHandler once per
 * direction. showTrips then fills a header and a ListView for each direction, with one row per
 * trip showing its times and its stops named through citiesNames.
 */
package com.telsario.jemmel.menus.buses;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.BusesFragment;
import com.telsario.jemmel.models.Bus;
import com.telsario.jemmel.utils.DBHandler;
import com.telsario.jemmel.utils.Helper;

import java.util.List;

/**
 * The timetable of one traject (extra "target", a city index): the trips from Jemmel to the target
 * and those back, each with its departure and arrival times and its stops. BusesFragment starts
 * it with an Intent, so it is an Activity despite its name.
 */
public class DeparturesArrivalsFragment extends Activity {

    /**
     * City names indexed by city number, shared by the title, both headers and every row.
     */
    private String[] citiesNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departures_arrivals);
        citiesNames = getResources().getStringArray(R.array.cities_names);
        // With no extra the target is 0, so both lists show trips from city 0 to itself.
        int target = getIntent().getIntExtra(BusesFragment.KEY_TARGET, 0);
        setTitle(citiesNames[target]);

        DBHandler dbHandler = new DBHandler(this, null);
        showTrips(R.id.tv_going, R.id.lv_going, dbHandler.getBuses(0, target), 0, target);
        showTrips(R.id.tv_return, R.id.lv_return, dbHandler.getBuses(target, 0), target, 0);
    }

    private void showTrips(int titleId, int listId, List<Bus> buses, int from, int to) {
        ((TextView) findViewById(titleId)).setText(citiesNames[from] + " → " + citiesNames[to]);
        ((ListView) findViewById(listId)).setAdapter(new ArrayAdapter<Bus>(this, R.layout.row_bus, buses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row already has row_bus's views and is refilled rather than inflated
                // again.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.row_bus, parent, false);
                Bus bus = getItem(position);
                ((TextView) row.findViewById(R.id.tv_departure_time)).setText(Helper.getStringFromDate(bus.getDepartureTime(), "HH:mm"));
                ((TextView) row.findViewById(R.id.tv_arrival_time)).setText(Helper.getStringFromDate(bus.getArrivalTime(), "HH:mm"));
                ((TextView) row.findViewById(R.id.tv_circuit)).setText(bus.getCircuit(citiesNames));
                return row;
            }
        });
    }
}
