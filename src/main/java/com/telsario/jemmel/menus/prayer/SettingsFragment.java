/*
 * Prayer-alert settings screen: three toggles choose vibration, notification sound and adhan
 * playback, two rows open pickers for the notification ringtone and the adhan recording, and each
 * change is written back through Helper.saveAdhanSettings. When a first mode is switched on,
 * confirm computes today's prayer times for fixed coordinates and schedules one alarm per prayer
 * still ahead plus a daily midnight alarm, all broadcast to NotificationsBroadcastReceiver. When
 * the last mode goes off, cancelAllAlarms is called. The static alarmManager field, assigned in
 * onActivityCreated, is used by the static setAlarm and cancelAlarm, so those depend on a fragment
 * having reached that point.
 */
package com.telsario.jemmel.menus.prayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telsario.jemmel.R;
import com.telsario.jemmel.models.AdhanSettings;
import com.telsario.jemmel.services.NotificationsBroadcastReceiver;
import com.telsario.jemmel.utils.Helper;
import com.telsario.jemmel.utils.PrayTime;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    /**
     * Extra names put on the receiver intent: the scheduled time in epoch milliseconds, and which
     * alarm fired.
     */
    public static final String KEY_ADHAN_TIME = "adhan_time";
    public static final String KEY_ID = "id";

    /**
     * Each id is both the KEY_ID extra and the PendingIntent request code, so the six alarms get
     * distinct PendingIntents and can be cancelled one by one.
     */
    public static final int ID_FAJR = 1;
    public static final int ID_DHUHR = 2;
    public static final int ID_ASR = 3;
    public static final int ID_MAGHRIB = 4;
    public static final int ID_ISHA = 5;
    public static final int ID_MIDNIGHT = 6;

    /**
     * Static, so it outlives this instance and stays null until some fragment has run
     * onActivityCreated; setAlarm and cancelAlarm read it directly.
     */
    public static AlarmManager alarmManager;

    //UI elements:
    ToggleButton tbVibration, tbSound, tbAdhan;
    RelativeLayout rlVibration, rlSound, rlAdhan, rlNotificationSound, rlAdhanSound;
    TextView tvSoundBrowse, tvAdhanBrowse;

    /**
     * Display names for the adhan picker; position i maps to the raw resource adhan_(i+1).
     */
    CharSequence[] adhans;

    /**
     * Never null after onActivityCreated: loaded settings, or a fresh AdhanSettings when none were
     * saved.
     */
    AdhanSettings settings;

    /**
     * Preview player for the adhan picker; replaced on each tap in the list.
     */
    MediaPlayer mediaPlayer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_adhan_settings, null);
        tbVibration = view.findViewById(R.id.tb_vibration);
        tbSound = view.findViewById(R.id.tb_sound);
        tbAdhan = view.findViewById(R.id.tb_adhan);

        rlVibration = view.findViewById(R.id.rl_vibration);
        rlSound = view.findViewById(R.id.rl_sound);
        rlAdhan = view.findViewById(R.id.rl_adhan);
        rlNotificationSound = view.findViewById(R.id.rl_choose_sound);
        rlAdhanSound = view.findViewById(R.id.rl_choose_adhan);

        tvSoundBrowse = view.findViewById(R.id.tv_sound_browse);
        tvAdhanBrowse = view.findViewById(R.id.tv_adhan_browse);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Settings and alarmManager must be set here before any listener below can fire, since
        // every handler uses them.
        settings = Helper.loadAdhanSettings(getContext());
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        // With no saved settings the toggles keep their layout defaults and the new AdhanSettings
        // keeps its own defaults.
        if (settings != null) {
            tbVibration.setChecked(settings.isVibration());
            tbSound.setChecked(settings.isSound());
            tbAdhan.setChecked(settings.isAdhan());
        } else settings = new AdhanSettings();

        // Listeners are attached only after the saved states are applied, so restoring the toggles
        // does not schedule alarms or save again.
        tbVibration.setOnCheckedChangeListener(this);
        tbSound.setOnCheckedChangeListener(this);
        tbAdhan.setOnCheckedChangeListener(this);

        rlNotificationSound.setOnClickListener(this);
        rlAdhanSound.setOnClickListener(this);
        rlVibration.setOnClickListener(this);
        rlSound.setOnClickListener(this);
        rlAdhan.setOnClickListener(this);

        adhans = getResources().getStringArray(R.array.mouadhen);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child manager by field name; if that field is
            // absent, detaching throws a RuntimeException.
            Field child = Fragment.class.getDeclaredField("mChildFragmentManager");
            child.setAccessible(true);
            child.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Sound and adhan are mutually exclusive: checking one calls setChecked(false) on the
        // other, which re-enters this method for it, saves that change and then returns here.
        switch (buttonView.getId()) {
            case R.id.tb_vibration: {
                settings.setVibration(isChecked);
                if (isChecked) {
                    // Alarms are scheduled only when this is the first mode turned on; with
                    // another mode already on they are assumed to be set already.
                    if (!tbSound.isChecked() && !tbAdhan.isChecked()) {
                        confirm();
                        Toast.makeText(getContext(), getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case R.id.tb_sound: {
                settings.setSound(isChecked);
                if (isChecked) {
                    if (!tbVibration.isChecked() && !tbAdhan.isChecked()) {
                        confirm();
                        Toast.makeText(getContext(), getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
                    }
                    // The nested call for the adhan toggle sees sound already checked, so it does
                    // not reach the cancel branch.
                    tbAdhan.setChecked(false);
                }
                break;
            }
            case R.id.tb_adhan: {
                settings.setAdhan(isChecked);
                if (isChecked) {
                    if (!tbVibration.isChecked() && !tbSound.isChecked()) {
                        confirm();
                        Toast.makeText(getContext(), getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
                    }
                    tbSound.setChecked(false);
                }
                break;
            }
        }
        // Saved on every toggle change, including the nested ones caused by the exclusivity rule.
        Helper.saveAdhanSettings(getContext(), settings);
        // Once every mode is off, the five prayer alarms are cancelled; the midnight one stays and
        // then finds every mode off.
        if (!tbVibration.isChecked() && !tbSound.isChecked() && !tbAdhan.isChecked() && alarmManager != null) {
            cancelAllAlarms(getActivity().getApplicationContext(), new Intent(getActivity(), NotificationsBroadcastReceiver.class));
            Toast.makeText(getContext(), getString(R.string.alarm_cancelled), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_choose_sound: {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_notification_sound));
                // Passing the current URI lets the picker preselect the stored ringtone; with none
                // stored, nothing is preselected.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, settings.getNotificationSound() != null ? Uri.parse(settings.getNotificationSound()) : null);
                // Request code 5 is matched in onActivityResult.
                startActivityForResult(intent, 5);
                break;
            }
            case R.id.rl_choose_adhan: {
                AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                adb.setTitle(getString(R.string.select_adhan));
                // Stored adhanSound is 1-based; subtracting one gives the list index, so a stored
                // 3 highlights the third entry.
                adb.setSingleChoiceItems(adhans, settings.getAdhanSound() - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Resolves the raw sound by name: tapping index 2 plays adhan_3.
                        int resourceId = getResources().getIdentifier("adhan_" + (item + 1), "raw", getContext().getPackageName());
                        // The previous preview is stopped and released before the next is created
                        // so only one plays at a time.
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                        mediaPlayer = MediaPlayer.create(getContext(), resourceId);
                        mediaPlayer.start();
                    }
                });
                adb.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only stops the preview; the stored choice is unchanged.
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                        }
                        dialog.dismiss();
                    }
                });
                adb.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                        }
                        // Converts back to 1-based: checked position 2 is saved as 3. With no item
                        // checked the position is -1, so 0 would be saved.
                        settings.setAdhanSound(((AlertDialog) dialog).getListView().getCheckedItemPosition() + 1);
                        Helper.saveAdhanSettings(getContext(), settings);
                    }
                });
                AlertDialog dialog = adb.create();
                dialog.show();
                break;
            }
            case R.id.rl_adhan: {
                tbAdhan.setChecked(!tbAdhan.isChecked());
                break;
            }
            case R.id.rl_sound: {
                tbSound.setChecked(!tbSound.isChecked());
                break;
            }
            case R.id.rl_vibration: {
                tbVibration.setChecked(!tbVibration.isChecked());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // Only the ringtone picker's result is read; any other OK result only triggers the
            // save below.
            if (requestCode == 5) {
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI, as returned when "silent" is chosen, leaves the previous
                // sound in place.
                if (uri != null)
                    settings.setNotificationSound(uri.toString());
            }
            Helper.saveAdhanSettings(getContext(), settings);
        }
    }

    public void confirm() {

        Date date = new Date();

        // Prayer times are always computed for these fixed coordinates and today's date.
        double latitude = 35.61832955, longitude = 10.76012737;
        PrayTime times = new PrayTime(latitude, longitude, date);

        String fajr = times.getFajr(), dhuhr = times.getDhuhr(), asr = times.getAsr(), maghrib = times.getMaghrib(), isha = times.getIsha();

        Intent intent = new Intent(getActivity(), NotificationsBroadcastReceiver.class);
        // Times become HHmm integers so they compare numerically: at 14:30 the current value is
        // 1430, an asr of "15:45" gives 1545, so asr, maghrib and isha are scheduled while fajr
        // and dhuhr are skipped. Each PrayTime string must be digits once ':' is removed, or
        // parseInt throws.
        int currentTime = Integer.parseInt(Helper.getStringFromDate(date, "HH:mm").replace(":", ""))
                , fajrTime = Integer.parseInt(fajr.replace(":", ""))
                , dhuhrTime = Integer.parseInt(dhuhr.replace(":", ""))
                , asrTime = Integer.parseInt(asr.replace(":", ""))
                , maghribTime = Integer.parseInt(maghrib.replace(":", ""))
                , ishaTime = Integer.parseInt(isha.replace(":", ""));
        // One Calendar and one Intent are shared by all setAlarm calls; each call overwrites the
        // hour, minute and extras, while the date stays today.
        Calendar updateTime = Calendar.getInstance();
        updateTime.setTimeInMillis(System.currentTimeMillis());
        if (currentTime < fajrTime)
            setAlarm(getActivity().getApplicationContext(), fajr, updateTime, ID_FAJR, intent);
        if (currentTime < dhuhrTime)
            setAlarm(getActivity().getApplicationContext(), dhuhr, updateTime, ID_DHUHR, intent);
        if (currentTime < asrTime)
            setAlarm(getActivity().getApplicationContext(), asr, updateTime, ID_ASR, intent);
        if (currentTime < maghribTime)
            setAlarm(getActivity().getApplicationContext(), maghrib, updateTime, ID_MAGHRIB, intent);
        if (currentTime < ishaTime)
            setAlarm(getActivity().getApplicationContext(), isha, updateTime, ID_ISHA, intent);

        Calendar dailyTime = Calendar.getInstance();
        dailyTime.setTimeInMillis(System.currentTimeMillis());

        // Resetting to 12 AM today and adding a day gives the next midnight: from 14:30 on one day
        // it becomes 00:00 the following day; milliseconds are not cleared.
        dailyTime.set(Calendar.SECOND, 0);
        dailyTime.set(Calendar.MINUTE, 0);
        dailyTime.set(Calendar.HOUR, 0);
        dailyTime.set(Calendar.AM_PM, Calendar.AM);
        dailyTime.add(Calendar.DATE, 1);

        // Overwrites the id extra on the shared intent; any adhan time left by the last setAlarm
        // call stays on it.
        intent.putExtra(KEY_ID, ID_MIDNIGHT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), ID_MIDNIGHT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This local shadows the static field, so the midnight alarm works even before
        // alarmManager is assigned.
        AlarmManager alarmManager = (AlarmManager) getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Repeats every day from that midnight.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dailyTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Sets hour, minute and second on updateTime in place, so callers see the mutated Calendar; a
     * time already past today is still scheduled for today.
     */
    public static void setAlarm(Context context, String adhan, Calendar updateTime, int id, Intent intent) {

        updateTime.set(Calendar.HOUR_OF_DAY, Helper.HourFromString(adhan));

        updateTime.set(Calendar.MINUTE, Helper.MinuteFromString(adhan));

        updateTime.set(Calendar.SECOND, 0);

        intent.putExtra(KEY_ADHAN_TIME, updateTime.getTime().getTime());
        intent.putExtra(KEY_ID, id);

        // The request code is the prayer id, so scheduling the same prayer again produces a
        // PendingIntent for the same slot.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT);

        // Depending on SDK version, the AlarmManager call used to schedule the alarm changes:

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The same PendingIntent doubles as the alarm clock's show intent.
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(updateTime.getTimeInMillis(), pendingIntent);

            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            alarmManager.setExact(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), pendingIntent);

        } else {

            alarmManager.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), pendingIntent);
        }

        // Example: 3725 seconds remaining logs "1 Hrs + 2 Mins + 5 Secs"; a past time yields
        // negative parts.
        long secondsLeft = (updateTime.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        Log.i("JFIC", id + " : " + (secondsLeft / 3600) + " Hrs" + " + " + ((secondsLeft % 3600) / 60) + " Mins" + " + " + (secondsLeft % 60) + " Secs");
    }

    /**
     * Goes through all six ids, including the midnight one, with the same intent for each.
     */
    public static void cancelAllAlarms(Context context, Intent intent) {
        cancelAlarm(context, ID_FAJR, intent);
        cancelAlarm(context, ID_DHUHR, intent);
        cancelAlarm(context, ID_ASR, intent);
        cancelAlarm(context, ID_MAGHRIB, intent);
        cancelAlarm(context, ID_ISHA, intent);
        cancelAlarm(context, ID_MIDNIGHT, intent);
    }

    private static void cancelAlarm(Context context, int id, Intent intent) {

        // Must match the broadcast PendingIntent the alarm was scheduled with: setAlarm's one-shot
        // prayer alarms match; the repeating midnight alarm does not, so the receiver's rescheduling
        // at midnight keeps it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
        // The PendingIntent itself is cancelled as well as the alarm using it.
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
        Log.i("JFIC", id + " Cancelled !");
    }
}
