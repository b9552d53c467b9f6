package com.telsario.jemmel.models.weather;

import com.telsario.jemmel.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A forecast as the forecast service answers it: the current conditions, the coming hours and the
 * coming days. Also holds what the three models share: the icon and the time in the forecast's
 * own time zone.
 */
public class Forecast {
    private Current mCurrent;
    private Hour[] mHourlyForecast;
    private Day[] mDailyForecast;

    public Current getCurrent() {
        return mCurrent;
    }

    public void setCurrent(Current current) {
        mCurrent = current;
    }

    public Hour[] getHourlyForecast() {
        return mHourlyForecast;
    }

    public void setHourlyForecast(Hour[] hourlyForecast) {
        mHourlyForecast = hourlyForecast;
    }

    public Day[] getDailyForecast() {
        return mDailyForecast;
    }

    public void setDailyForecast(Day[] dailyForecast) {
        mDailyForecast = dailyForecast;
    }

    /**
     * The drawable for an icon name of the forecast service, e.g. "partly-cloudy-day"; an unknown
     * name shows the clear day.
     */
    public static int getIconId(String iconString) {
        // An unknown name falls to the clear day. A null name throws NullPointerException in the
        // switch.
        switch (iconString) {
            case "clear-night":
                return R.drawable.clear_night;
            case "rain":
                return R.drawable.rain;
            case "snow":
                return R.drawable.snow;
            case "sleet":
                return R.drawable.sleet;
            case "wind":
                return R.drawable.wind;
            case "fog":
                return R.drawable.fog;
            case "cloudy":
                return R.drawable.cloudy;
            case "partly-cloudy-day":
                return R.drawable.partly_cloudy;
            case "partly-cloudy-night":
                return R.drawable.cloudy_night;
            default:
                return R.drawable.clear_day;
        }
    }

    /**
     * Formats a time in seconds since the epoch in the given time zone, in the default locale.
     */
    public static String getFormattedTime(long time, String timeZone, String pattern) {
        // A new formatter on every call, so no SimpleDateFormat is shared between calls or
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone gives GMT for an id it does not know.
        formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        // Seconds to milliseconds: 1600000000 becomes 1600000000000. time is long, so the product
        // does not overflow.
        return formatter.format(new Date(time * 1000));
    }
}
