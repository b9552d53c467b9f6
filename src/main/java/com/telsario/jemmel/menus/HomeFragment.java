/*
 * Shows a home screen with a rotating image slider and a weather panel for one fixed pair of
 * coordinates. Each load or refresh sends three forecast requests, one per language code, and
 * caches each successful response under "weather_" plus that code. Only the response whose
 * language matches Helper.getLocale is parsed into mForecast and used to update the views. Two
 * view groups take turns on screen: the temperature panel when data is shown, and the refresh
 * panel with its spinner and network text otherwise; a smaller refresh control updates data
 * without hiding the panel. When offline, the cached JSON for the locale is shown, and a
 * one-second background task keeps the spinner visible briefly.
 */
package com.telsario.jemmel.menus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.weather.DailyForecastActivity;
import com.telsario.jemmel.menus.weather.HourlyForecastActivity;
import com.telsario.jemmel.models.weather.Current;
import com.telsario.jemmel.models.weather.Day;
import com.telsario.jemmel.models.weather.Forecast;
import com.telsario.jemmel.models.weather.Hour;
import com.telsario.jemmel.utils.Helper;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {
    /**
     * These fixed coordinates go into every forecast URL as "lat,lon", and every getForecast call
     * in this class passes these same constants.
     */
    private static final double latitude = 35.626192;
    private static final double longitude = 10.761304;
    /**
     * Sits in the forecast URL path between the service prefix and the coordinates.
     */
    public static final String WEATHER_API_KEY = "YOUR_FORECAST_API_KEY";

    /**
     * These views are set in onCreateView and then read by the click handlers, the network
     * callbacks and the progress task, so none of those may run before the view exists.
     */
    RelativeLayout relativeLayoutTemperature;
    TextView tvCityName, tvTemperature, tvDateToday, tvHumidity, tvNetwork;
    ImageView ivIcon;
    RelativeLayout relativeLayoutRefresh;
    ImageView ivRefresh, ivRefreshMini;
    ProgressBar progressBar, progressBarMini;
    RelativeLayout relativeLayoutRefreshMini;
    Button hourlyButton, dailyButton;
    /**
     * Holds the last parsed forecast for the app locale. It is written on the network callback
     * thread or in the offline cache branch, then read by updateDisplay and both buttons. It stays
     * null until one parse succeeds.
     */
    private Forecast mForecast;

    /**
     * These are Intent extra keys for the forecast activities; the daily extra is always sent
     * together with the day-offset extra.
     */
    public static final String KEY_HOURLY_FORECAST = "HOURLY_FORECAST";
    public static final String KEY_DAILY_FORECAST = "DAILY_FORECAST";
    public static final String KEY_DIFFERENCE_DAYS = "DIFFERENCE_DAYS";
    private SliderLayout mSlider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_home,
                container, false);
        // The three containers are looked up on the root view, and each child is then looked up
        // inside its own container. Every id must therefore exist in the container it is searched
        // in.
        relativeLayoutTemperature = rootView.findViewById(R.id.relative_layout_temperature);
        relativeLayoutRefresh = rootView.findViewById(R.id.relative_layout_refresh);
        relativeLayoutRefreshMini = rootView.findViewById(R.id.relative_layout_refresh_mini);

        tvCityName = relativeLayoutTemperature.findViewById(R.id.tv_city_name);
        tvTemperature = relativeLayoutTemperature.findViewById(R.id.tv_temperature);
        tvDateToday = relativeLayoutTemperature.findViewById(R.id.tv_date_today);
        tvHumidity = relativeLayoutTemperature.findViewById(R.id.tv_humidity);
        ivIcon = relativeLayoutTemperature.findViewById(R.id.iv_icon);

        hourlyButton = relativeLayoutTemperature.findViewById(R.id.hourlyButton);
        dailyButton = relativeLayoutTemperature.findViewById(R.id.dailyButton);

        ivRefreshMini = relativeLayoutRefreshMini.findViewById(R.id.iv_refresh_mini);
        progressBarMini = relativeLayoutRefreshMini.findViewById(R.id.progressBar_mini);

        ivRefresh = relativeLayoutRefresh.findViewById(R.id.iv_refresh);
        progressBar = relativeLayoutRefresh.findViewById(R.id.progressBar);
        tvNetwork = relativeLayoutRefresh.findViewById(R.id.tv_network);

        mSlider = rootView.findViewById(R.id.slider);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.menu_home));

        // Descriptions and images are paired by index. The loop runs over desList, so imagesList
        // needs at least as many entries or get(i) throws IndexOutOfBoundsException. A repeated
        // description simply captions two different images.
        List<String> desList = new ArrayList<String>();
        desList.add("النافورة");
        desList.add("النافورة");
        desList.add("وسط المدينة");
        desList.add("مدخل المدينة");
        desList.add("مدخل المدينة");
        desList.add("الجامع الكبير");
        desList.add("محطة القطار");

        List<Integer> imagesList = new ArrayList<Integer>();
        imagesList.add(R.drawable.jemmel_1);
        imagesList.add(R.drawable.jemmel_2);
        imagesList.add(R.drawable.jemmel_3);
        imagesList.add(R.drawable.jemmel_4);
        imagesList.add(R.drawable.jemmel_5);
        imagesList.add(R.drawable.jemmel_6);
        imagesList.add(R.drawable.jemmel_7);

        for(int i = 0; i < desList.size(); i++){
            TextSliderView textSliderView = new TextSliderView(getContext());
            String description = desList.get(i);
            int image = imagesList.get(i);
            textSliderView
                    .description(description)
                    .image(image)
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);

            //add your extra information
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("extra", description);

            mSlider.addSlider(textSliderView);
        }

        // Accordion is only the starting transition; onPageSelected replaces it with a random
        // transformer on every page change.
        mSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mSlider.setCustomAnimation(new DescriptionAnimation());
        mSlider.setDuration(4000);
        // Registers this fragment so that onPageSelected runs whenever the page changes.
        mSlider.addOnPageChangeListener(this);

        // The full refresh hides the temperature panel while loading. The mini refresh keeps the
        // panel visible and only swaps its small icon for a spinner. Both request all three
        // languages, so every language's cache entry is refreshed.
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getForecast(latitude, longitude, false, "en");
                getForecast(latitude, longitude, false, "fr");
                getForecast(latitude, longitude, false, "ar");
            }
        });
        ivRefreshMini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getForecast(latitude, longitude, true, "en");
                getForecast(latitude, longitude, true, "fr");
                getForecast(latitude, longitude, true, "ar");
            }
        });
        hourlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent hourlyIntent = new Intent(getContext(), HourlyForecastActivity.class);
                // Passes the hourly array from the latest locale response, so mForecast must
                // already be set when this click runs.
                hourlyIntent.putExtra(KEY_HOURLY_FORECAST, mForecast.getHourlyForecast());
                startActivity(hourlyIntent);
            }
        });
        dailyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forecast time is in seconds, so it is multiplied by 1000 to get Date
                // milliseconds. The resulting day offset is sent alongside the daily array.
                int differenceInDays = Helper.differenceDays(new Date(mForecast.getCurrent().getTime() * 1000));
                Intent dailyForecastIntent = new Intent(getContext(), DailyForecastActivity.class);
                dailyForecastIntent.putExtra(KEY_DAILY_FORECAST, mForecast.getDailyForecast());
                dailyForecastIntent.putExtra(KEY_DIFFERENCE_DAYS, differenceInDays);
                startActivity(dailyForecastIntent);
            }
        });

        // The first load uses the same three requests as the full refresh button.
        getForecast(latitude, longitude, false, "en");
        getForecast(latitude, longitude, false, "fr");
        getForecast(latitude, longitude, false, "ar");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Waits a fixed second off the UI thread and loads nothing itself. The spinner shown in
     * onPreExecute therefore stays visible briefly before onPostExecute passes the same flag to
     * stopProgress.
     */
    private class ProgressTask extends AsyncTask<Void, Void, Void> {

        private boolean mini;

        public ProgressTask(boolean mini){
            this.mini = mini;
        }
        @Override
        protected void onPreExecute() {
            if(mini){
                progressBarMini.setVisibility(View.VISIBLE);
                ivRefreshMini.setVisibility(View.INVISIBLE);
            }else{
                progressBar.setVisibility(View.VISIBLE);
                ivRefresh.setVisibility(View.INVISIBLE);
                tvNetwork.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If the sleep is interrupted, only the stack trace is printed and onPostExecute
                // still runs.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            stopProgress(mini);
        }
    }

    /**
     * Hides the spinner of the pair the flag picks and shows its refresh icon again; the full pair
     * also shows the network text.
     */
    private void stopProgress(boolean mini) {
        if(mini){
            progressBarMini.setVisibility(View.GONE);
            ivRefreshMini.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);
            ivRefresh.setVisibility(View.VISIBLE);
            tvNetwork.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A new Random picks an index from 0 to count minus 1 over the Transformer enum, which the
        // int overload of setPresetTransformer then applies. For example, an enum with 16 values
        // would give 0 to 15.
        Random r = new Random();
        int n = r.nextInt(SliderLayout.Transformer.values().length);
        mSlider.setPresetTransformer(n);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Fetches the forecast for one language. Only the call whose local matches Helper.getLocale
     * changes the display; the other calls only refresh their own cache entry. The mini flag
     * chooses which refresh control shows progress.
     */
    private void getForecast(double latitude, double longitude, final boolean mini, final String local) {
        // For example, local "fr" gives a URL ending in "?units=si&lang=fr", after the key and the
        // "lat,lon" segment.
        String forecastURL = "https://api.forecast.io/forecast/" + WEATHER_API_KEY + "/" + latitude + "," + longitude + "?units=si&lang=" + local;
        // For the displayed language on a full refresh, the data panel is hidden first so the
        // refresh panel and its spinner replace it until a result arrives.
        if(!mini && local.equalsIgnoreCase(Helper.getLocale(getContext()))) {
            relativeLayoutTemperature.setVisibility(View.GONE);
            relativeLayoutRefresh.setVisibility(View.VISIBLE);
        }
        // The spinner is shown for each of the three calls, but only a callback for the matching
        // language puts the controls back.
        if(isNetworkAvailable()) {
            if(mini){
                ivRefreshMini.setVisibility(View.INVISIBLE);
                progressBarMini.setVisibility(View.VISIBLE);
            }else{
                ivRefresh.setVisibility(View.INVISIBLE);
                tvNetwork.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }


            // A new client is built for each call. enqueue runs the request off the UI thread and
            // calls back on a background thread, which is why every view change inside the
            // callback is posted through runOnUiThread.
            Request request = new Request.Builder().url(forecastURL).build();
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // A NullPointerException is logged instead of escaping the network thread, for
                    // example when getContext() or getActivity() returns null because the fragment
                    // is detached.
                    try {
                        if(local.equalsIgnoreCase(Helper.getLocale(getContext()))) {
                            // views may only be touched on the UI thread
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A mini failure only restores the small refresh icon and
                                    // keeps the old data on screen. A full failure leaves the
                                    // refresh panel visible with its icon and network text.
                                    if(mini){
                                        progressBarMini.setVisibility(View.GONE);
                                        ivRefreshMini.setVisibility(View.VISIBLE);
                                    }else {
                                        alertUserAboutError();
                                        relativeLayoutTemperature.setVisibility(View.GONE);
                                        relativeLayoutRefresh.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        ivRefresh.setVisibility(View.VISIBLE);
                                        tvNetwork.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    } catch (NullPointerException e1) {
                        Log.e("jemmel", "Exception caught: ", e1);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        // The body is read before the status check. Every language's JSON is
                        // cached, but only when the response is successful.
                        String jsonData = response.body().string();
                        if (response.isSuccessful()) {
                            // The cache key is "weather_" plus the language code, which is the
                            // same key the offline branch loads with.
                            Helper.saveWeather(getContext(), "weather_" + local, jsonData);
                            if(local.equalsIgnoreCase(Helper.getLocale(getContext()))) {
                                // Parsing runs on the callback thread, and only updateDisplay
                                // moves to the UI thread. A JSONException here skips the display
                                // update and is logged.
                                mForecast = parseForecastDetails(jsonData);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDisplay(mini);
                                    }
                                });
                            }
                        } else {
                            // A non-success status for the displayed language shows the refresh
                            // panel and stops whichever spinner the flag selects.
                            if(local.equalsIgnoreCase(Helper.getLocale(getContext()))) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertUserAboutError();
                                        stopProgress(mini);
                                    }
                                });
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.e("jemmel", "Exception caught: ", e);
                    } catch (IOException e) {
                        Log.e("jemmel", "Exception caught: ", e);
                    } catch (JSONException e) {
                        Log.e("jemmel", "Exception caught: ", e);
                    }
                }
            });
        }else{
            // When offline, only the call for the displayed language does anything; the other two
            // do nothing.
            if(local.equalsIgnoreCase(Helper.getLocale(getContext()))) {
                // The cache is read only for a full refresh. A mini refresh while offline just
                // runs the progress task and leaves the current display alone.
                if(!mini) {
                    String jsonData = Helper.loadWeather(getContext(), "weather_" + local);
                    if (jsonData != null) {
                        try {
                            mForecast = parseForecastDetails(jsonData);
                            // Example traces: offset 3 copies daily[3]'s maximum temperature and
                            // humidity into current; offset 9 is over the limit of 7, so the
                            // refresh panel stays and nothing is displayed; offset 0 keeps the
                            // cached current values.
                            int differenceInDays = Helper.differenceDays(new Date(mForecast.getCurrent().getTime() * 1000));
                            if (differenceInDays > 7) {
                                relativeLayoutTemperature.setVisibility(View.GONE);
                                relativeLayoutRefresh.setVisibility(View.VISIBLE);
                            } else if (differenceInDays > 0) {
                                // Needs the daily array to hold more than differenceInDays
                                // entries; for example, offset 7 needs at least 8 days.
                                mForecast.getCurrent().setTemperature(mForecast.getDailyForecast()[differenceInDays].getTemperatureMax());
                                // Both models hold humidity as the same fraction.
                                mForecast.getCurrent().setHumidity(mForecast.getDailyForecast()[differenceInDays].getHumidity());
                            }
                            if (differenceInDays <= 7) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDisplay(false);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With no cache for this language, the refresh panel stays on screen so
                        // the user can retry.
                        relativeLayoutTemperature.setVisibility(View.GONE);
                        relativeLayoutRefresh.setVisibility(View.VISIBLE);
                    }
                }
                // Runs for both mini and full offline calls of the displayed language. It gives
                // one second of spinner before stopProgress restores the icon, plus the network
                // text for the full pair.
                new ProgressTask(mini).execute();
            }
        }
    }

    /**
     * Must run on the UI thread with mForecast set. It swaps the refresh panel for the data panel;
     * the full spinner needs no separate reset because it sits inside the refresh panel hidden
     * here.
     */
    private void updateDisplay(boolean mini) {
        if(mini){
            progressBarMini.setVisibility(View.GONE);
            ivRefreshMini.setVisibility(View.VISIBLE);
        }
        relativeLayoutRefresh.setVisibility(View.GONE);
        relativeLayoutTemperature.setVisibility(View.VISIBLE);
        Current current = mForecast.getCurrent();
        // Offset 0 means the reading falls on today. In that case the label shows the today string
        // with the reading's HH:mm, and the hourly button is enabled. Any other offset disables
        // the hourly button and shows the device's current day name and "dd/MM/yyyy" date instead.
        int differenceInDays = Helper.differenceDays(new Date(current.getTime() * 1000));
        if(differenceInDays == 0){
            tvDateToday.setText(getString(R.string.today) + " " + current.getFormattedTime("HH:mm"));
            hourlyButton.setEnabled(true);
        }else {
            hourlyButton.setEnabled(false);
            tvDateToday.setText(Helper.getDayName(getContext(), new Date()) + " " + Helper.getStringFromDate(new Date(), "dd/MM/yyyy"));
        }
        tvTemperature.setText(current.getTemperature());
        tvHumidity.setText(current.getHumidity());
        // Uses the drawable id that Current gives for its icon.
        Drawable drawable = getResources().getDrawable(current.getIconId());
        ivIcon.setImageDrawable(drawable);
    }

    /**
     * Each of the three helpers parses the whole JSON string again. Any missing or mistyped field
     * throws JSONException, and no Forecast is returned.
     */
    private Forecast parseForecastDetails(String jsonData) throws JSONException {
        Forecast forecast = new Forecast();
        forecast.setCurrent(getCurrentDetails(jsonData));
        forecast.setHourlyForecast(getHourlyForecast(jsonData));
        forecast.setDailyForecast(getDailyForecast(jsonData));
        return forecast;
    }

    /**
     * Builds one Day per entry of daily.data, in response order, each tagged with the top-level
     * timezone. An empty data array gives an empty result.
     */
    private Day[] getDailyForecast(String jsonData) throws JSONException {
        JSONObject forecast = new JSONObject(jsonData);
        String timeZone = forecast.getString("timezone");
        JSONObject daily = forecast.getJSONObject("daily");
        JSONArray dayData = daily.getJSONArray("data");
        Day[] days = new Day[dayData.length()];
        for (int i = 0; i < dayData.length(); i++) {
            JSONObject data = dayData.getJSONObject(i);
            Day day = new Day();
            day.setTimeZone(timeZone);
            day.setTime(data.getLong("time"));
            day.setIcon(data.getString("icon"));
            day.setSummary(data.getString("summary"));
            day.setTemperatureMax(data.getDouble("temperatureMax"));
            day.setHumidity(data.getDouble("humidity"));
            days[i] = day;
        }
        return days;
    }

    private Hour[] getHourlyForecast(String jsonData) throws JSONException {
        JSONObject forecast = new JSONObject(jsonData);
        String timeZone = forecast.getString("timezone");
        JSONObject hourly = forecast.getJSONObject("hourly");
        JSONArray hourlyData = hourly.getJSONArray("data");
        // Keeps at most the first 24 hourly entries: a response with 48 entries gives 24 Hour
        // objects, and one with 10 gives 10.
        int desiredHours = 24;
        int maxHours = Math.min(hourlyData.length(), desiredHours);
        Hour[] hours = new Hour[maxHours];
        for (int i = 0; i < maxHours; i++) {
            JSONObject jsonHour = hourlyData.getJSONObject(i);
            Hour hour = new Hour();
            hour.setTime(jsonHour.getLong("time"));
            hour.setSummary(jsonHour.getString("summary"));
            hour.setIcon(jsonHour.getString("icon"));
            hour.setTemperature(jsonHour.getDouble("temperature"));
            hour.setTimeZone(timeZone);
            hours[i] = hour;
        }
        return hours;
    }

    /**
     * Every key read here is required, because the org.json get methods throw JSONException when a
     * key is absent. precipProbability is stored as the precip chance.
     */
    private Current getCurrentDetails(String jsonData) throws JSONException {
        JSONObject forecast = new JSONObject(jsonData);
        String timeZone = forecast.getString("timezone");
        JSONObject currently = forecast.getJSONObject("currently");
        Current current = new Current();
        current.setIcon(currently.getString("icon"));
        current.setTime(currently.getLong("time"));
        current.setTemperature(currently.getDouble("temperature"));
        current.setHumidity(currently.getDouble("humidity"));
        current.setPrecipChance(currently.getDouble("precipProbability"));
        current.setSummary(currently.getString("summary"));
        current.setTimeZone(timeZone);
        return current;
    }

    /**
     * Returns true only when an active network exists and reports that it is connected; a null
     * NetworkInfo counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Hides the data panel with INVISIBLE, so it still takes up layout space, unlike the GONE used
     * elsewhere; the refresh panel is shown so the user can retry.
     */
    private void alertUserAboutError() {
        relativeLayoutRefresh.setVisibility(View.VISIBLE);
        relativeLayoutTemperature.setVisibility(View.INVISIBLE);
    }
}
