/*
 * Exercises the prayer screens of MainActivity, the broadcast receiver behind the prayer alarms,
 * and the MyDialog alert, all under Robolectric with the main looper idled after each action.
 * Expected times come from PrayTime at fixed coordinates, and each test compares them with the
 * screen text or the scheduled alarms. Every MediaPlayer created is recorded so tests can check
 * playback. Adhan settings are written and read through Helper, which acts as the shared state
 * between the screens, the receiver and the dialog.
 */
package com.telsario.jemmel.menus.prayer;

import static com.telsario.jemmel.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ToggleButton;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.TestSupport;
import com.telsario.jemmel.models.AdhanSettings;
import com.telsario.jemmel.services.MyDialog;
import com.telsario.jemmel.utils.Helper;
import com.telsario.jemmel.utils.PrayTime;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The prayer screens (times, qibla, alarm settings), the alarms' receiver and the alert dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerTest {

    /**
     * Expected times are computed with these coordinates, so they must match the ones the prayer
     * screens use.
     */
    private static final double LATITUDE = 35.61832955, LONGITUDE = 10.76012737;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every MediaPlayer created during a test, in creation order, so players.get(0) is the
     * first one made. JUnit builds a new instance for each test, which gives each test an empty
     * list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    @Rule
    public final TestSupport.JemmelTimeZone zone = new TestSupport.JemmelTimeZone();

    @Before
    public void setUp() {
        // Each data source reports a 1000 ms duration and no preparation delay, so players prepare
        // and start without a real media file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the scheduling helpers keep the alarm manager in a static field
        SettingsFragment.alarmManager = null;
    }

    /**
     * Menu entry 4 opens a ViewPager whose pages are used as 0 for times, 1 for qibla and 2 for
     * alarm settings. Passing false switches the page at once, and idling lets its views attach
     * before findViewById.
     */
    private MainActivity openPrayerTab(int tab) {
        MainActivity main = TestSupport.startMain();
        TestSupport.clickMenu(main, 4);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void timesScreenShowsTheFiveTimesAndTheNextPrayer() {
        MainActivity main = openPrayerTab(0);
        assertEquals("Prayer", main.getSupportActionBar().getTitle().toString());
        PrayTime today = new PrayTime(LATITUDE, LONGITUDE, new Date());
        String[] times = {today.getFajr(), today.getDhuhr(), today.getAsr(), today.getMaghrib(), today.getIsha()};
        int[] ids = {R.id.tv_fajr_time, R.id.tv_dhuhr_time, R.id.tv_asr_time, R.id.tv_maghrib_time, R.id.tv_isha_time};
        int[] names = {R.string.fajr, R.string.dhuhr, R.string.asr, R.string.maghrib, R.string.isha};
        for (int i = 0; i < times.length; i++) {
            assertEquals(times[i], text(main, ids[i]));
        }
        // Both strings are zero-padded "HH:mm", so string order matches time order.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        int next = 0;
        // next becomes the first prayer not earlier than now. For example, at "13:05" with Dhuhr
        // "12:19" and Asr "16:08", the loop stops at 2, which is Asr. A time equal to now counts
        // as next.
        while (next < times.length && now.compareTo(times[next]) > 0) {
            next++;
        }
        // After Isha, next is 5 and wraps to index 0, so Fajr's name is expected.
        assertEquals(main.getString(names[next % times.length]), text(main, R.id.tv_next_adhan));
        if (next < times.length) {
            assertEquals(times[next], text(main, R.id.tv_adhan_time));
        } else {
            // The shown time is then tomorrow's Fajr, computed for now plus 24 hours.
            PrayTime tomorrow = new PrayTime(LATITUDE, LONGITUDE, new Date(System.currentTimeMillis() + 24 * 3600 * 1000));
            assertEquals(tomorrow.getFajr(), text(main, R.id.tv_adhan_time));
        }
    }

    @Test
    public void qiblaDialTurnsAgainstTheHeading() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is registered before the qibla tab opens, so the screen finds it
        // when it starts listening.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        MainActivity main = openPrayerTab(1);
        // a turn of -90 degrees: cos 0, sin -1
        float[] m = turn(main, sensors, orientation, 90f, 1f);
        assertEquals(0f, m[0], 1e-3);
        assertEquals(1f, m[1], 1e-3);
        // across north the dial turns two degrees, and not back through south
        turn(main, sensors, orientation, 359f, 1f);
        m = turn(main, sensors, orientation, 1f, 0.5f);
        assertEquals(1f, m[0], 1e-3);
    }

    /** The dial's rotation matrix at that fraction of its turn to the heading. */
    private static float[] turn(MainActivity main, SensorManager sensors, Sensor orientation, float heading, float fraction) {
        // Delivering the heading as values[0] makes the listener set a new animation on
        // iv_compass, which is then read back.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{heading, 0f, 0f}).build());
        Animation turn = main.findViewById(R.id.iv_compass).getAnimation();
        // A 100 by 100 size for both view and parent gives the animation the sizes it needs to
        // resolve its pivot.
        turn.initialize(100, 100, 100, 100);
        Transformation at = new Transformation();
        // With a start time of 0, the time passed is the elapsed milliseconds, so fraction is a
        // fraction of the duration. It equals a fraction of the angle only if the animation's
        // interpolator is linear.
        turn.setStartTime(0);
        turn.getTransformation((long) (turn.getDuration() * fraction), at);
        float[] m = new float[9];
        // getValues fills a row-major 3x3 matrix, where m[0] is cos and m[1] is minus sin of the
        // rotation.
        at.getMatrix().getValues(m);
        return m;
    }

    @Test
    public void togglesSaveTheSettingsAndScheduleOrCancelTheAlarms() throws Exception {
        MainActivity main = openPrayerTab(2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Turning vibration on saves it and schedules the alarms.
        main.findViewById(R.id.rl_vibration).performClick();
        assertTrue(Helper.loadAdhanSettings(app).isVibration());
        PrayTime today = new PrayTime(LATITUDE, LONGITUDE, new Date());
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // Only prayers strictly later than now are counted. For example, at "13:05" with Asr at
        // "16:08", three remain (Asr, Maghrib, Isha), so four alarms are expected.
        int ahead = 0;
        for (String time : new String[]{today.getFajr(), today.getDhuhr(), today.getAsr(), today.getMaghrib(), today.getIsha()}) {
            ahead += now.compareTo(time) < 0 ? 1 : 0;
        }
        // the prayers still ahead today, and the refresh at midnight repeating every day
        assertEquals(ahead + 1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.interval == AlarmManager.INTERVAL_DAY));

        main.findViewById(R.id.rl_sound).performClick();
        main.findViewById(R.id.rl_adhan).performClick();
        // Turning the adhan on after sound leaves sound unchecked, and the saved settings must
        // show the same.
        assertTrue(!((ToggleButton) main.findViewById(R.id.tb_sound)).isChecked());
        AdhanSettings saved = Helper.loadAdhanSettings(app);
        assertTrue(saved.isAdhan() && !saved.isSound());

        main.findViewById(R.id.rl_vibration).performClick();
        // With vibration off and adhan still on, the alarms stay scheduled. Only when all three
        // options are off does the list become empty.
        assertEquals(ahead + 1, alarms.getScheduledAlarms().size());
        main.findViewById(R.id.rl_adhan).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // the midnight alarm stays valid after its broadcast, which schedules the prayers again
        main.findViewById(R.id.rl_vibration).performClick();
        PendingIntent midnight = alarms.getScheduledAlarms().stream().filter(a -> a.interval == AlarmManager.INTERVAL_DAY)
                .findFirst().get().operation;
        // Sending the PendingIntent delivers the midnight broadcast, and idling runs the receiver.
        midnight.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!shadowOf(midnight).isCanceled());
    }

    @Test
    public void soundAndAdhanChoicesAreSaved() {
        MainActivity main = openPrayerTab(2);
        main.findViewById(R.id.rl_choose_sound).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picked URI from the ringtone picker's result is saved as its string form.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/tone/7")));
        assertEquals("content://media/tone/7", Helper.loadAdhanSettings(app).getNotificationSound());

        main.findViewById(R.id.rl_choose_adhan).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        // Clicking a row starts a preview in the first player created.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        assertTrue(players.get(0).isPlaying());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is saved as 2, so the stored adhan choice is the row index plus one.
        assertEquals(2, Helper.loadAdhanSettings(app).getAdhanSound());
    }

    @Test
    public void receiverReschedulesOnBootNotifiesOnTimeAndDropsStaleAlarms() throws Exception {
        Helper.saveAdhanSettings(app, new AdhanSettings(true, true, false, null, 1));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A boot schedules exactly five alarms at any time of day, unlike the settings screen,
        // which counts the prayers still ahead plus the midnight alarm.
        assertEquals(5, alarms.getScheduledAlarms().size());
        // a second boot cancels the alarms it finds before it schedules them again
        List<PendingIntent> first = alarms.getScheduledAlarms().stream().map(a -> a.operation).collect(Collectors.toList());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.stream().allMatch(p -> shadowOf(p).isCanceled()));
        assertEquals(5, alarms.getScheduledAlarms().size());

        // the alarm's own broadcast, delivered at its time
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertNull(alarm.getAction());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An alarm stamped with the current time in KEY_ADHAN_TIME posts exactly one notification.
        app.sendBroadcast(new Intent(alarm).putExtra(SettingsFragment.KEY_ADHAN_TIME, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // its close button mutes it
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The same alarm stamped five minutes earlier is treated as stale and posts nothing.
        app.sendBroadcast(new Intent(alarm).putExtra(SettingsFragment.KEY_ADHAN_TIME, System.currentTimeMillis() - 5 * 60 * 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void alertDialogPlaysTheAdhanUntilClosed() {
        Helper.saveAdhanSettings(app, new AdhanSettings(false, false, true, null, 2));
        // The "id" extra picks the prayer: 2 gives the Dhuhr message here, and 1 gives Fajr below.
        MyDialog activity = Robolectric.buildActivity(MyDialog.class, new Intent(app, MyDialog.class).putExtra("id", 2)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("It is time for the Dhuhr prayer.", shadowOf(dialog).getMessage().toString());
        assertTrue(players.get(0).isPlaying());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The END state means the positive button released the player, and the activity then
        // finishes.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(activity.isFinishing());

        // a saved sound that cannot be opened: the alert shows without it
        Uri gone = Uri.parse("content://media/tone/404");
        // Setting this URI as a data source now throws IOException, so the dialog has to be built
        // without sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("gone"));
        Helper.saveAdhanSettings(app, new AdhanSettings(false, true, false, gone.toString(), 1));
        Robolectric.buildActivity(MyDialog.class, new Intent(app, MyDialog.class).putExtra("id", 1)).setup();
        assertEquals("It is time for the Fajr prayer.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
