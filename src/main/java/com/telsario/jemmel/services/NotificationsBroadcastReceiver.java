/*
 * Handles three kinds of broadcasts: the mute action from its own notification, prayer alarms that
 * carry KEY_ID and KEY_ADHAN_TIME, and midnight or boot broadcasts that trigger rescheduling.
 * Nothing happens unless the saved settings enable vibration, sound or adhan. A prayer alarm that
 * arrives within a minute of its time posts a notification and may start the adhan in a static
 * MediaPlayer, which a later mute broadcast can stop. Rescheduling computes today's and tomorrow's
 * prayer times for fixed coordinates and sets one alarm per prayer through SettingsFragment.
 */
package com.telsario.jemmel.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.prayer.SettingsFragment;
import com.telsario.jemmel.models.AdhanSettings;
import com.telsario.jemmel.utils.Helper;
import com.telsario.jemmel.utils.PrayTime;

import java.util.Calendar;
import java.util.Date;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Action set on the notification's mute PendingIntent; onReceive compares it
     * case-insensitively.
     */
    private static final String MUTE_ACTION = "com.telsario.jemmel.utils.MUTE";
    /**
     * One id used for notify, cancel and the mute PendingIntent's request code, so each new prayer
     * notification replaces the previous one.
     */
    private static final int uniqueID = 34243;

    /**
     * Reloaded at the start of every onReceive; generateNotification reads it, so it must be
     * loaded before that call.
     */
    private AdhanSettings settings;

    /**
     * Static so the player outlives this receiver instance: the mute broadcast arrives at a new
     * instance and still has to reach the player that the alarm started.
     */
    private static MediaPlayer mediaPlayer;

    @Override
    public void onReceive(Context context, Intent intent) {

        settings = Helper.loadAdhanSettings(context);

        // Fills SettingsFragment's shared static alarm manager if nothing has set it yet.
        if (SettingsFragment.alarmManager == null)
            SettingsFragment.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // With all three options off, every broadcast is ignored, including rescheduling and mute.
        if (settings != null && (settings.isVibration() || settings.isSound() || settings.isAdhan())) {

            if (MUTE_ACTION.equalsIgnoreCase(intent.getAction())) {
                // Mute Button Pressed
                Log.i("Jemmel", "Mute");

                // Stops the player without releasing it. The instance stays in the static field
                // and is released before the next adhan in generateNotification.
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                    mediaPlayer.stop();

                NotificationManager notifManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                notifManager.cancel(uniqueID);
            } else {
                // The midnight alarm and boot broadcasts mean reschedule; anything else is a prayer
                // alarm.
                if (intent.getIntExtra(SettingsFragment.KEY_ID, -1) != SettingsFragment.ID_MIDNIGHT && !Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
                    // A missing extra gives -1, which always falls outside the acceptance window
                    // below.
                    long alarmTime = intent.getLongExtra(SettingsFragment.KEY_ADHAN_TIME, -1);
                    long currentTime = new Date().getTime();
                    // Accepts alarms delivered up to 60,000 ms early or late. Example: an alarm
                    // set for 12:30:00 and delivered at 12:30:45 is shown, but one delivered at
                    // 12:32:00 is only logged.
                    if (alarmTime >= currentTime - 60 * 1000 && alarmTime <= currentTime + 60 * 1000) {
                        Log.i("Jemmel", "Alarm");
                        generateNotification(context, intent);
                    } else {
                        Log.i("Jemmel", "Alarm passed");
                    }
                } else {
                    Date d = new Date();
                    PrayTime todayTimes = new PrayTime(35.61832955, 10.76012737, d);
                    String fajr = todayTimes.getFajr();
                    String dhuhr = todayTimes.getDhuhr();
                    String asr = todayTimes.getAsr();
                    String maghrib = todayTimes.getMaghrib();
                    String isha = todayTimes.getIsha();
                    String now = Helper.getStringFromDate(d, "HH:mm");

                    // Dropping the colon from "HH:mm" gives integers in clock order, so 05:12
                    // becomes 512 and 13:05 becomes 1305. parseInt needs each PrayTime string to
                    // be digits around a single colon.
                    int nowTime = Integer.parseInt(now.replace(":", ""));
                    int fajrTime = Integer.parseInt(fajr.replace(":", ""));
                    int dhuhrTime = Integer.parseInt(dhuhr.replace(":", ""));
                    int asrTime = Integer.parseInt(asr.replace(":", ""));
                    int maghribTime = Integer.parseInt(maghrib.replace(":", ""));
                    int ishaTime = Integer.parseInt(isha.replace(":", ""));

                    // A single intent is used both to cancel and to set all five alarms.
                    Intent i = new Intent(context,
                            NotificationsBroadcastReceiver.class);
                    Calendar today = Calendar.getInstance();
                    today.setTimeInMillis(System.currentTimeMillis());
                    // Tomorrow is now plus one day at the same clock time; it gives tomorrow's
                    // prayer times and is the calendar passed with them.
                    Calendar tomorrow = Calendar.getInstance();
                    tomorrow.setTimeInMillis(System.currentTimeMillis());
                    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                    PrayTime tomorrowTimes = new PrayTime(35.61832955, 10.76012737, tomorrow.getTime());

                    SettingsFragment.cancelAllAlarms(context, i);
                    // A prayer still ahead today is scheduled for today; otherwise tomorrow's time
                    // is taken from tomorrowTimes with the next day's calendar.
                    if (nowTime < fajrTime)
                        SettingsFragment.setAlarm(context, fajr, today, SettingsFragment.ID_FAJR,
                                i);
                    else
                        SettingsFragment.setAlarm(context, tomorrowTimes.getFajr(), tomorrow, SettingsFragment.ID_FAJR,
                                i);

                    // The comparisons are strict, so a prayer at the current minute moves to
                    // tomorrow: with nowTime 1305 and a dhuhr of 1305, tomorrow's dhuhr is
                    // scheduled.
                    if (nowTime < dhuhrTime)
                        SettingsFragment.setAlarm(context, dhuhr, today, SettingsFragment.ID_DHUHR,
                                i);
                    else
                        SettingsFragment.setAlarm(context, tomorrowTimes.getDhuhr(), tomorrow, SettingsFragment.ID_DHUHR,
                                i);

                    if (nowTime < asrTime)
                        SettingsFragment.setAlarm(context, asr, today, SettingsFragment.ID_ASR,
                                i);
                    else
                        SettingsFragment.setAlarm(context, tomorrowTimes.getAsr(), tomorrow, SettingsFragment.ID_ASR,
                                i);

                    if (nowTime < maghribTime)
                        SettingsFragment.setAlarm(context, maghrib, today, SettingsFragment.ID_MAGHRIB,
                                i);
                    else
                        SettingsFragment.setAlarm(context, tomorrowTimes.getMaghrib(), tomorrow, SettingsFragment.ID_MAGHRIB,
                                i);

                    if (nowTime < ishaTime)
                        SettingsFragment.setAlarm(context, isha, today, SettingsFragment.ID_ISHA,
                                i);
                    else
                        SettingsFragment.setAlarm(context, tomorrowTimes.getIsha(), tomorrow, SettingsFragment.ID_ISHA,
                                i);
                }
            }
        }
    }

    /**
     * Shows the notification for the prayer given by the intent's "id" extra
     * and plays the configured sound or adhan
     */
    public void generateNotification(Context context, Intent intent) {
        // A missing or unknown id leaves adhan empty, so the notification has a blank title and
        // ticker.
        int id = intent.getIntExtra(SettingsFragment.KEY_ID, -1);
        String adhan = "";

        switch (id) {
            case SettingsFragment.ID_FAJR:
                adhan = context.getString(R.string.adhan_fajr);
                break;
            case SettingsFragment.ID_DHUHR:
                adhan = context.getString(R.string.adhan_dhuhr);
                break;
            case SettingsFragment.ID_ASR:
                adhan = context.getString(R.string.adhan_asr);
                break;
            case SettingsFragment.ID_MAGHRIB:
                adhan = context.getString(R.string.adhan_maghrib);
                break;
            case SettingsFragment.ID_ISHA:
                adhan = context.getString(R.string.adhan_isha);
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (settings.isVibration()) {
            // NotificationCompat reads this as wait 1000 ms, then vibrate 1000 ms.
            long[] v = new long[]{1000, 1000};
            builder.setVibrate(v);
        }

        // A notification sound is attached to the notification itself. The adhan is played
        // separately by the static MediaPlayer, and sound wins if both flags are set.
        if (settings.isSound()) {
            if (settings.getNotificationSound() != null) {
                builder.setSound(Uri.parse(settings.getNotificationSound()));
            } else {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        } else if (settings.isAdhan()) {
            int resId = context.getResources().getIdentifier(
                    "adhan_" + settings.getAdhanSound(),
                    "raw", context.getPackageName());

            // Any earlier adhan is stopped and released before the static player is replaced, so
            // only one recording plays at a time.
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.stop();
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(context.getApplicationContext(), resId);
            mediaPlayer.start();
        }

        // The mute intent targets this receiver class. With request code uniqueID and
        // FLAG_UPDATE_CURRENT, the same PendingIntent is reused for every notification.
        Intent in = new Intent(context, getClass());
        in.setAction(MUTE_ACTION);
        PendingIntent piMute = PendingIntent.getBroadcast(context, uniqueID, in, PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the notification and pressing its close action both send the mute broadcast.
        builder.setSmallIcon(R.mipmap.ic_prayer).setTicker(adhan)
                .setWhen(System.currentTimeMillis()).setContentTitle(adhan)
                .setContentIntent(piMute)
                .addAction(R.drawable.ic_close, context.getString(R.string.btn_close), piMute);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);


        // Posting with the fixed id replaces any prayer notification that is still shown.
        notificationManager.notify(uniqueID, builder.build());
    }
}
