/*
 * Tests the home screen: its photo slider, and the weather part fed from a forecast that
 * `cache(time)` saves under "weather_en" through Helper.saveWeather. The forecast's time decides
 * what is shown. A forecast made now shows its current values and enables the hourly list. One
 * from two days ago shows today's daily entry and only the days from today. One with no entry for
 * today shows the refresh panel. One test instead makes every forecast request answer status 500
 * and checks the spinners. Expected times are formatted in ZONE, which the cache also declares.
 */
package com.telsario.jemmel.menus;

import static com.telsario.jemmel.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.TestSupport;
import com.telsario.jemmel.menus.weather.DailyForecastActivity;
import com.telsario.jemmel.menus.weather.HourlyForecastActivity;
import com.telsario.jemmel.utils.Helper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Home: the photo slider, and the weather shown offline from a cached forecast made here (of today,
 * two days old, more than a week old) with its hourly and daily lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWeatherTest {

    /**
     * ZONE is read once, when the class loads, and is used both as the forecast's timezone and in
     * `format`, so expected and shown times agree.
     */
    private static final String ZONE = TimeZone.getDefault().getID();
    /**
     * Hourly entry i takes `ICONS[i % 8]` and daily entry i takes `ICONS[i]`; for example, hour 23
     * gets "clear-night".
     */
    private static final String[] ICONS = {"rain", "fog", "clear-day", "wind", "snow", "cloudy", "sleet", "clear-night"};

    /** The forecast server answers every request with status 500. */
    @Implements(Call.class)
    public static class ShadowFailingServer {
        @RealObject
        private Call call;

        /** The answer comes later, as from the network. */
        @Implementation
        protected void enqueue(Callback callback) {
            // The private originalRequest field is read by reflection so the built response
            // carries the request that was enqueued.
            Request request = ReflectionHelpers.getField(call, "originalRequest");
            // The answer is posted to the main looper, so the callback runs only when a test idles
            // the looper, and no real request is sent.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    callback.onResponse(new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(500)
                            .message("Server Error").body(ResponseBody.create(MediaType.parse("text/plain"), "down")).build());
                } catch (IOException e) {
                    // The Runnable cannot throw a checked exception, so an IOException from the
                    // callback fails the test as an AssertionError.
                    throw new AssertionError(e);
                }
            });
        }
    }

    /** Noon of the day that many days from today, in seconds. */
    private static long noon(int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.DAY_OF_MONTH, days);
        // The hour is set to 12:00 today before moving by days, while seconds and milliseconds
        // keep their current values; dividing by 1000 gives the seconds the forecast uses.
        return cal.getTimeInMillis() / 1000;
    }

    /** Caches a forecast made at the time: 30 hours, 8 days; day i has max 20.6 + i, humidity 0.4i. */
    private static void cache(long time) throws Exception {
        JSONArray hours = new JSONArray();
        JSONArray days = new JSONArray();
        for (int i = 0; i < 30; i++) {
            // Hour i is time + 3600·i at 10.4 + i degrees; for example, hour 23 reads 33.4, shown
            // as "33°".
            hours.put(new JSONObject().put("time", time + i * 3600L).put("icon", ICONS[i % 8])
                    .put("summary", "hour " + i).put("temperature", 10.4 + i));
        }
        for (int i = 0; i < 8; i++) {
            // Day i is time + 86400·i, with a maximum of 20.6 + i and humidity 0.4 + i/100; for
            // example, day 7 has 27.6 and 0.47.
            days.put(new JSONObject().put("time", time + i * 86400L).put("icon", ICONS[i])
                    .put("summary", "day " + i).put("temperatureMax", 20.6 + i).put("humidity", 0.4 + i / 100.0));
        }
        JSONObject currently = new JSONObject().put("time", time).put("icon", "rain").put("temperature", 17.3)
                .put("humidity", 0.81).put("precipProbability", 0.7).put("summary", "Showers");
        JSONObject forecast = new JSONObject().put("timezone", ZONE).put("currently", currently)
                .put("hourly", new JSONObject().put("data", hours)).put("daily", new JSONObject().put("data", days));
        Helper.saveWeather(RuntimeEnvironment.getApplication(), "weather_en", forecast.toString());
    }

    private static int icon(View parent, int id) {
        // The shadow gives the resource id the drawable was created from, so icons compare with
        // R.drawable ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The list screen the button starts, from the intent of the click. */
    private static ListActivity open(MainActivity main, int button, Class<? extends ListActivity> screen) {
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The list activity is built from the click's intent, so it gets the extras MainActivity
        // passed.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View row(ListActivity list, int position) {
        // With a null convertView, `getView` inflates a fresh row, so any position can be read,
        // not only the rows on screen.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private static String format(long seconds, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Times are formatted in the forecast's zone, with the default locale.
        format.setTimeZone(TimeZone.getTimeZone(ZONE));
        return format.format(new Date(seconds * 1000));
    }

    @Test
    public void sliderShowsTheSevenPhotosWithCaptionsAndTurnsByItself() throws Exception {
        SliderLayout slider = TestSupport.startMain().findViewById(R.id.slider);
        String[] captions = {"النافورة", "النافورة", "وسط المدينة", "مدخل المدينة", "مدخل المدينة", "الجامع الكبير", "محطة القطار"};
        // it turns on a timer thread, which posts to the main looper
        int start = slider.getCurrentPosition();
        // The loop waits at most 60 × 100 ms, about 6 s, for the position to change. Each idle
        // runs whatever the timer thread posted.
        for (int i = 0; i < 60 && slider.getCurrentPosition() == start; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The slider moves one photo forward and wraps from the seventh back to the first.
        assertEquals((start + 1) % 7, slider.getCurrentPosition());
        // Auto-cycling is stopped so the timer cannot move the slider during the caption checks.
        slider.stopAutoCycle();
        for (int i = 0; i < 7; i++) {
            slider.setCurrentPosition(i, false);
            assertEquals(captions[i], slider.getCurrentSlider().getDescription());
        }
    }

    @Test
    public void cacheOfTodayShowsItsCurrentValuesAndHourlyAndDailyLists() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        cache(now);
        MainActivity main = TestSupport.startMain();
        View home = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_layout_temperature).getVisibility());
        // The current values 17.3 and 0.81 show rounded as "17°" and "81%".
        assertEquals("17°", text(home, R.id.tv_temperature));
        assertEquals("81%", text(home, R.id.tv_humidity));
        assertEquals("Today " + format(now, "HH:mm"), text(home, R.id.tv_date_today));
        assertEquals(R.drawable.rain, icon(home, R.id.iv_icon));
        assertTrue(main.findViewById(R.id.hourlyButton).isEnabled());

        ListActivity hourly = open(main, R.id.hourlyButton, HourlyForecastActivity.class);
        TestSupport.assertTitleBar(hourly, "Next hours");
        // Only 24 of the 30 hourly entries are listed, so the last row is hour 23.
        assertEquals(24, hourly.getListAdapter().getCount());
        View last = row(hourly, 23);
        assertEquals(format(now + 23 * 3600L, "HH:mm"), text(last, R.id.tv_label));
        assertEquals("33°", text(last, R.id.tv_temperature));
        assertEquals("hour 23", text(last, R.id.tv_summary));
        // Hour 23 takes `ICONS[23 % 8]`, which is clear-night.
        assertEquals(R.drawable.clear_night, icon(last, R.id.iv_icon));

        ListActivity daily = open(main, R.id.dailyButton, DailyForecastActivity.class);
        TestSupport.assertTitleBar(daily, "Next days");
        assertEquals(8, daily.getListAdapter().getCount());
        View first = row(daily, 0);
        assertEquals(format(now, "EEEE"), text(first, R.id.tv_label));
        // Day 0's maximum of 20.6 rounds to "21°".
        assertEquals("21°", text(first, R.id.tv_temperature));
        assertEquals("day 0", text(first, R.id.tv_summary));
    }

    @Test
    public void cacheTwoDaysOldShowsTodaysDailyEntryAndTheDaysFromToday() throws Exception {
        // Noon two days ago plus 29 hours ends the hourly data the day before today, and the
        // hourly button is expected to be disabled.
        cache(noon(-2));
        MainActivity main = TestSupport.startMain();
        View home = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_layout_temperature).getVisibility());
        // day 2 of the forecast is today: max 22.6, humidity 0.42
        assertEquals("23°", text(home, R.id.tv_temperature));
        assertEquals("42%", text(home, R.id.tv_humidity));
        Date today = new Date();
        assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(today) + " "
                + new SimpleDateFormat("dd/MM/yyyy").format(today), text(home, R.id.tv_date_today));
        assertTrue(!main.findViewById(R.id.hourlyButton).isEnabled());

        ListActivity daily = open(main, R.id.dailyButton, DailyForecastActivity.class);
        // Six rows remain: forecast days 2 to 7, which are today to five days ahead; row 0 shows
        // day 2, 22.6 rounded to "23°".
        assertEquals(6, daily.getListAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            View row = row(daily, i);
            assertEquals(format(noon(i), "EEEE"), text(row, R.id.tv_label));
            assertEquals(Math.round(22.6 + i) + "°", text(row, R.id.tv_temperature));
            assertEquals("day " + (i + 2), text(row, R.id.tv_summary));
        }
    }

    @Test
    public void cacheOlderThanAWeekShowsTheRefreshPanelAndRefreshLoadsTheNewCache() throws Exception {
        // Noon eight days ago covers days -8 to -1, so no entry falls on today.
        cache(noon(-8));
        // AsyncTasks run at once so the load started by the refresh click ends inside
        // `performClick`.
        TestSupport.runAsyncTasksAtOnce();
        MainActivity main = TestSupport.startMain();
        View home = main.getWindow().getDecorView();
        View temperature = main.findViewById(R.id.relative_layout_temperature);
        View refresh = main.findViewById(R.id.relative_layout_refresh);
        assertEquals(View.GONE, temperature.getVisibility());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // The newer forecast, whose day 7 is today, is saved before the click, so the refresh
        // finds it.
        cache(noon(-7));
        main.findViewById(R.id.iv_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, temperature.getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());
        // day 7 of the forecast: max 27.6, humidity 0.47
        assertEquals("28°", text(home, R.id.tv_temperature));
        assertEquals("47%", text(home, R.id.tv_humidity));

        // offline the small refresh only turns its spinner
        main.findViewById(R.id.iv_refresh_mini).performClick();
        // The spinner shows right after the click, before the looper runs; after idling it is
        // hidden and the button is back.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar_mini).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.progressBar_mini).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_refresh_mini).getVisibility());
    }

    /**
     * The shadow replaces the OkHttp Call's enqueue; listing the package as instrumented lets
     * Robolectric apply it to that class.
     */
    @Test
    @Config(shadows = ShadowFailingServer.class, instrumentedPackages = "com.squareup.okhttp")
    public void serverErrorStopsTheSpinnersAndOffersTheRefreshAgain() {
        // MainActivity is built directly instead of through `startMain`, which would turn the
        // network off; online, it requests the forecast on start.
        TestSupport.setNetwork(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the 500 answer, the refresh panel is offered again with its spinner hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_layout_refresh).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_refresh).getVisibility());

        // The small refresh also fails through the shadow and must end with its spinner hidden and
        // its button shown.
        main.findViewById(R.id.iv_refresh_mini).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.progressBar_mini).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_refresh_mini).getVisibility());
    }
}
