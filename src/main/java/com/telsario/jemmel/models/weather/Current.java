/*
 * Holds the current weather conditions, filled in through its setters. The icon and time getters
 * go through Forecast, which maps the icon name to a drawable and formats the time in this
 * object's time zone. Temperature and humidity come back as display text.
 */
package com.telsario.jemmel.models.weather;

/**
 * The conditions now. Humidity is a fraction (0.65 for 65 %); the getters of temperature and
 * humidity give the text to show.
 */
public class Current {
    private String mIcon;
    private long mTime;
    private double mTemperature;
    private double mHumidity;
    private double mPrecipChance;
    private String mSummary;
    private String mTimeZone;

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public int getIconId() {
        return Forecast.getIconId(mIcon);
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public String getFormattedTime(String pattern) {
        // mTime is seconds since the epoch, formatted in mTimeZone.
        return Forecast.getFormattedTime(mTime, mTimeZone, pattern);
    }

    public String getTemperature() {
        // Rounds to the nearest whole degree, e.g. 21.6 gives 22°.
        return Math.round(mTemperature) + "°";
    }

    public void setTemperature(double temperature) {
        mTemperature = temperature;
    }

    public String getHumidity() {
        // Scaled to percent before rounding: 0.654 becomes 65.4, then 65%.
        return Math.round(mHumidity * 100) + "%";
    }

    public void setHumidity(double humidity) {
        mHumidity = humidity;
    }

    public void setPrecipChance(double precipChance) {
        mPrecipChance = precipChance;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }
}
