package com.telsario.jemmel.menus.weather;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.HomeFragment;
import com.telsario.jemmel.models.weather.Day;

import java.util.Arrays;

/**
 * Lists the days of the forecast that HomeFragment hands over, from today on: a forecast saved
 * some days ago starts that many days later. Each row has the day's name, icon, maximum and
 * summary.
 */
public class DailyForecastActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.daily_forecast);
        Day[] days = (Day[]) getIntent().getSerializableExtra(HomeFragment.KEY_DAILY_FORECAST);
        int differenceInDays = getIntent().getIntExtra(HomeFragment.KEY_DIFFERENCE_DAYS, 0);
        // Skips the days already past, and Math.min keeps the start inside the array. E.g. 8 days
        // saved 2 days ago show days 2 to 7. A forecast older than its length gives an empty list.
        days = Arrays.copyOfRange(days, Math.min(differenceInDays, days.length), days.length);
        setListAdapter(new ArrayAdapter<Day>(this, R.layout.row_forecast, days) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Day day = getItem(position);
                // The day name uses the pattern EEEE in the default locale. The maximum is rounded
                // to whole degrees here, since Day gives a raw number.
                return HourlyForecastActivity.forecastRow(getContext(), convertView, parent, day.getFormattedTime("EEEE"),
                        day.getIconId(), Math.round(day.getTemperatureMax()) + "°", day.getSummary());
            }
        });
    }
}
