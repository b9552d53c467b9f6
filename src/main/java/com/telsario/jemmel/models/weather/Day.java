/*
 * Holds one day of the forecast, filled in through setters and serializable so the days can travel
 * in an Intent to DailyForecastActivity. The icon and time getters delegate to Forecast.
 * Temperature and humidity are returned raw, leaving rounding to the caller.
 */
package com.telsario.jemmel.models.weather;

import java.io.Serializable;

/**
 * One day of the forecast; humidity is a fraction, as in Current.
 */
public class Day implements Serializable {
    private long mTime;
    private String mSummary;
    private double mTemperatureMax;
    private double mHumidity;
    private String mIcon;
    private String mTimeZone;

    public void setTime(long time) {
        mTime = time;
    }

    public String getFormattedTime(String pattern) {
        // mTime is seconds since the epoch; with the pattern EEEE this gives the weekday name in
        // the default locale.
        return Forecast.getFormattedTime(mTime, mTimeZone, pattern);
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public double getTemperatureMax() {
        return mTemperatureMax;
    }

    public void setTemperatureMax(double temperatureMax) {
        mTemperatureMax = temperatureMax;
    }

    public double getHumidity() {
        return mHumidity;
    }

    public void setHumidity(double humidity) {
        mHumidity = humidity;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public int getIconId() {
        return Forecast.getIconId(mIcon);
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }
}
