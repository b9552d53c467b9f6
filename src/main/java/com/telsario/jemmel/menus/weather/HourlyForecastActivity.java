/*
 * Shows the hourly forecast passed in the intent as a list. The adapter turns each Hour into a row
 * through forecastRow, which DailyForecastActivity also uses, so both lists share the row_forecast
 * layout and the same four fields.
 */
package com.telsario.jemmel.menus.weather;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.HomeFragment;
import com.telsario.jemmel.models.weather.Hour;

/**
 * Lists the coming hours of the forecast that HomeFragment hands over: time, icon, temperature
 * and summary.
 */
public class HourlyForecastActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.hourly_forecast);
        // The extra is a Serializable array and must be an Hour[] for the cast to succeed.
        Hour[] hours = (Hour[]) getIntent().getSerializableExtra(HomeFragment.KEY_HOURLY_FORECAST);
        setListAdapter(new ArrayAdapter<Hour>(this, R.layout.row_forecast, hours) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Hour hour = getItem(position);
                // getTemperature already returns rounded text with the degree sign, so it goes
                // straight into the row.
                return forecastRow(getContext(), convertView, parent, hour.getFormattedTime("HH:mm"),
                        hour.getIconId(), hour.getTemperature(), hour.getSummary());
            }
        });
    }

    /**
     * A row of a forecast list, made from row_forecast unless a recycled one is given.
     */
    static View forecastRow(Context context, View convertView, ViewGroup parent, String label, int iconId,
                            String temperature, String summary) {
        // A recycled row comes from a list built on the same layout, so its label, icon,
        // temperature and summary views can be refilled directly.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_forecast, parent, false);
        ((TextView) row.findViewById(R.id.tv_label)).setText(label);
        ((ImageView) row.findViewById(R.id.iv_icon)).setImageResource(iconId);
        ((TextView) row.findViewById(R.id.tv_temperature)).setText(temperature);
        ((TextView) row.findViewById(R.id.tv_summary)).setText(summary);
        return row;
    }
}
