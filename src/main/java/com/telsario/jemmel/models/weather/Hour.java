/*
 * Holds one hour of the forecast, filled in through setters and serializable so the hours can be
 * passed to HourlyForecastActivity; icon and time go through Forecast.
 */
package com.telsario.jemmel.models.weather;

import java.io.Serializable;

/**
 * One hour of the forecast.
 */
public class Hour implements Serializable {
    private long mTime;
    private String mSummary;
    private double mTemperature;
    private String mIcon;
    private String mTimeZone;

    public void setTime(long time) {
        mTime = time;
    }

    public String getFormattedTime(String pattern) {
        // mTime is seconds since the epoch, formatted in mTimeZone.
        return Forecast.getFormattedTime(mTime, mTimeZone, pattern);
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getTemperature() {
        // Rounded to the nearest degree with the sign added, e.g. 14.5 gives 15°.
        return Math.round(mTemperature) + "°";
    }

    public void setTemperature(double temperature) {
        mTemperature = temperature;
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
