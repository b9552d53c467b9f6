package com.telsario.jemmel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telsario.jemmel.menus.HospitalFragment;
import com.telsario.jemmel.models.AdhanSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens: language, dates and times, the state of the device and what
 * the app keeps in its default shared preferences.
 */
public class Helper {

    /**
     * Key of the saved database version, read by DBHandler.
     */
    public static final String KEY_DB_VERSION = "db_version";
    /**
     * Key under which the alarm settings are kept as one Gson JSON string.
     */
    private static final String KEY_ADHAN_SETTINGS = "adhan_settings";

    /**
     * Applies the language to the default locale and to the resources of the context and of the
     * application, so that strings read afterwards are in that language.
     */
    public static void setLocale(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        // Both are updated because the context's and the application's resources can be separate
        // objects, and updating only one would leave the other returning strings in the old
        // language.
        for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * The language the strings are shown in: "fr", "ar", or "en" for any other.
     */
    public static String getLocale(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        // Any other language, and also a region such as "fr_CA" reduced to "fr", maps as the
        // language code alone, so callers only ever see these three values.
        return lang.equals("fr") || lang.equals("ar") ? lang : "en";
    }

    public static boolean isEmpty(String s) {
        // Null, "" and whitespace-only strings all count as empty.
        return s == null || s.trim().isEmpty();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token is used so the keyboard can still be
        // closed.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveDbVersion(Context context, int version) {
        // commit writes synchronously, so the version is stored when this returns; the weather,
        // list and settings saves below do the same.
        prefs(context).edit().putInt(KEY_DB_VERSION, version).commit();
    }

    public static void saveWeather(Context context, String key, String json) {
        prefs(context).edit().putString(key, json).commit();
    }

    /**
     * The forecast JSON saved under the key, or null when none was saved.
     */
    public static String loadWeather(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveHospitalList(Context context, String key, ArrayList<HospitalFragment.Hospital> list) {
        prefs(context).edit().putString(key, new Gson().toJson(list)).commit();
    }

    /**
     * The list saved under the key, or null when none was saved.
     */
    public static ArrayList<HospitalFragment.Hospital> loadHospitalList(Context context, String key) {
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        // The TypeToken keeps the element type, which erasure would lose; without it Gson would
        // build maps instead of Hospital objects.
        return new Gson().fromJson(json, new TypeToken<ArrayList<HospitalFragment.Hospital>>() {
        }.getType());
    }

    public static void saveAdhanSettings(Context context, AdhanSettings settings) {
        prefs(context).edit().putString(KEY_ADHAN_SETTINGS, new Gson().toJson(settings)).commit();
    }

    /**
     * The saved alarm settings, or null when they were never saved.
     */
    public static AdhanSettings loadAdhanSettings(Context context) {
        String json = prefs(context).getString(KEY_ADHAN_SETTINGS, null);
        return json == null ? null : new Gson().fromJson(json, AdhanSettings.class);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isGPSTurnOn(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Whole calendar days from the date's day to today: 0 for today, 1 for yesterday.
     */
    public static int differenceDays(Date date) {
        // A date in the future gives a negative count, e.g. tomorrow gives -1.
        Calendar then = startOfDay(date);
        Calendar today = startOfDay(new Date());
        // rounded, so a day of 23 or 25 hours still counts as one
        return (int) Math.round((today.getTimeInMillis() - then.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
    }

    /**
     * Midnight in the default time zone, so both ends of the difference fall on local day
     * boundaries.
     */
    private static Calendar startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * The weekday of the date in the language of the context's resources.
     */
    public static String getDayName(Context context, Date date) {
        return new SimpleDateFormat("EEEE", context.getResources().getConfiguration().locale).format(date);
    }

    public static String getStringFromDate(Date date, String pattern) {
        // Uses the default locale, so month and day names follow whatever setLocale last set.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Hours and minutes from the first "HH:mm" to the second, e.g. "10:50" to "12:05" gives
     * {1, 15}.
     */
    public static int[] differenceTwoDates(String from, String to) {
        // No wrap past midnight: "12:05" to "10:50" gives -75 minutes and so {-1, -15}, since Java
        // division and remainder truncate toward zero.
        int minutes = HourFromString(to) * 60 + MinuteFromString(to) - HourFromString(from) * 60 - MinuteFromString(from);
        return new int[]{minutes / 60, minutes % 60};
    }

    public static int HourFromString(String time) {
        // Throws when there is no ':', because indexOf then gives -1 and substring(0, -1) fails.
        return Integer.parseInt(time.substring(0, time.indexOf(':')));
    }

    public static int MinuteFromString(String time) {
        return Integer.parseInt(time.substring(time.indexOf(':') + 1));
    }
}
