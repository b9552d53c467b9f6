package com.telsario.jemmel.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Computes the five daily prayer times for a place and a day from the sun's position, using the
 * standard solar equations (declination and equation of time from the Julian day). Fajr and Isha
 * are when the sun is 18 degrees below the horizon, Dhuhr is solar noon, Asr is when a shadow
 * equals its object's length plus its noon shadow, and Maghrib is sunset (sun's centre 0.833
 * degrees below the horizon). Times are returned as zero-padded 24-hour "HH:mm" strings in the
 * device's default time zone.
 */
public class PrayTime {
    private static final double TWILIGHT_ANGLE = 18.0;
    private static final double SUNSET_ANGLE = 0.833;
    private static final double ASR_SHADOW_FACTOR = 1.0;
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final double latitude;
    private final double longitude;
    /** Julian day of 00:00 UT on the local calendar day of the given date. */
    private final double julianMidnight;

    public PrayTime(double latitude, double longitude, Date date) {
        this.latitude = latitude;
        this.longitude = longitude;

        // The day is the calendar day of the date in the device's time zone.
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        // 2440587.5 is the Julian day of 1970-01-01 00:00 UT, so adding days since the epoch gives
        // the Julian day; utc.clear() zeroes the time so this is exactly midnight UT.
        this.julianMidnight = utc.getTimeInMillis() / (double) MILLIS_PER_DAY + 2440587.5;
    }

    public String getFajr() {
        return format(sunBelowHorizon(TWILIGHT_ANGLE, false));
    }

    public String getDhuhr() {
        // The second pass takes the equation of time at the noon the first pass found, not at
        // 12:00 UT.
        return format(noon(noon(12)));
    }

    public String getAsr() {
        // Three hours after noon is only a first guess; each pass recomputes declination at the
        // latest estimate.
        double t = noon(12) + 3;
        for (int i = 0; i < 3; i++) {
            double decl = declination(t);
            // Altitude at which shadow = factor * length + noon shadow.
            double altitude = Math.toDegrees(Math.atan(
                    1 / (ASR_SHADOW_FACTOR + Math.tan(Math.toRadians(Math.abs(latitude - decl))))));
            t = noon(t) + hourAngle(altitude, decl);
        }
        return format(t);
    }

    public String getMaghrib() {
        return format(sunBelowHorizon(SUNSET_ANGLE, true));
    }

    public String getIsha() {
        return format(sunBelowHorizon(TWILIGHT_ANGLE, true));
    }

    /**
     * UT hour, on the day, at which the sun's centre is the given angle below the horizon, in the
     * evening or the morning. Refines a few times so the sun's position matches the moment found.
     */
    private double sunBelowHorizon(double angle, boolean evening) {
        // Six hours from noon is the starting guess for either side.
        double t = noon(12) + (evening ? 6 : -6);
        for (int i = 0; i < 3; i++) {
            double h = hourAngle(-angle, declination(t));
            t = noon(t) + (evening ? h : -h);
        }
        return t;
    }

    /** Hours from noon until the sun reaches the given altitude (degrees), for a declination. */
    private double hourAngle(double altitude, double decl) {
        double lat = Math.toRadians(latitude), d = Math.toRadians(decl);
        double cos = (Math.sin(Math.toRadians(altitude)) - Math.sin(lat) * Math.sin(d))
                / (Math.cos(lat) * Math.cos(d));
        // Clamped so a place where the sun never reaches the angle still gets a time.
        cos = Math.max(-1, Math.min(1, cos));
        // The sun moves 15 degrees of hour angle per hour.
        return Math.toDegrees(Math.acos(cos)) / 15;
    }

    /** UT hour of solar noon, using the equation of time at UT hour t. */
    private double noon(double t) {
        // Each 15 degrees of east longitude moves noon one hour earlier in UT, e.g. longitude 15
        // gives 11:00 before the equation of time.
        return 12 - longitude / 15 - sun(t)[1];
    }

    private double declination(double t) {
        return sun(t)[0];
    }

    /** Sun's declination (degrees) and equation of time (hours) at UT hour t of the day. */
    private double[] sun(double t) {
        // Days since 2000-01-01 12:00 UT (Julian day 2451545.0), which these series are measured
        // from.
        double d = julianMidnight + t / 24 - 2451545.0;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);

        double decl = Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l)));
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        double eqt = q / 15 - ra;
        // Wraps the equation of time into [-12, 12) hours, since q/15 and ra can differ by whole
        // days.
        eqt -= 24 * Math.floor(eqt / 24 + 0.5);
        return new double[]{decl, eqt};
    }

    /** Formats a UT hour of the day as "HH:mm" in the default time zone, rounded to the minute. */
    private String format(double t) {
        long millis = Math.round((julianMidnight - 2440587.5) * MILLIS_PER_DAY + t * 3600000);
        millis = Math.round(millis / 60000.0) * 60000;
        // Locale.US keeps the digits ASCII whatever default locale setLocale has applied.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date(millis));
    }
}
