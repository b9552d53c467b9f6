/*
 * Activity that alerts the user at a prayer time. It loads the saved AdhanSettings, vibrates,
 * plays either a notification sound or the chosen adhan recording, and then shows a dialog that
 * names the prayer given by the intent's SettingsFragment.KEY_ID extra. Closing the dialog, by its
 * button or by cancelling it, stops and releases the player and finishes the activity, so the
 * mediaPlayer field lives from onCreate until cancel.
 */
package com.telsario.jemmel.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;

import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.prayer.SettingsFragment;
import com.telsario.jemmel.models.AdhanSettings;
import com.telsario.jemmel.utils.Helper;

public class MyDialog extends Activity {
    private AdhanSettings settings;
    private Vibrator vib;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        settings = Helper.loadAdhanSettings(this);
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // A missing or unknown id (default -1) matches no case, so adhan stays empty and the
        // message shows no prayer name.
        int id = getIntent().getIntExtra(SettingsFragment.KEY_ID, -1);
        String adhan = "";

        switch (id) {
            case SettingsFragment.ID_FAJR:
                adhan = getString(R.string.adhan_fajr);
                break;
            case SettingsFragment.ID_DHUHR:
                adhan = getString(R.string.adhan_dhuhr);
                break;
            case SettingsFragment.ID_ASR:
                adhan = getString(R.string.adhan_asr);
                break;
            case SettingsFragment.ID_MAGHRIB:
                adhan = getString(R.string.adhan_maghrib);
                break;
            case SettingsFragment.ID_ISHA:
                adhan = getString(R.string.adhan_isha);
                break;
        }

        // A single one-second vibration, separate from the sound choice.
        if (settings.isVibration()) {
            vib.vibrate(1000);
        }

        // Sound takes precedence over adhan: when both flags are set, only the notification sound
        // plays.
        if (settings.isSound()) {
            if (settings.getNotificationSound() != null) {

                mediaPlayer = MediaPlayer.create(getApplicationContext(),
                        Uri.parse(settings.getNotificationSound()));
                // null when the saved sound no longer exists or cannot be opened
                if (mediaPlayer != null)
                    mediaPlayer.start();
            } else {
                // With no saved custom sound, the system's default notification sound is played.
                mediaPlayer = MediaPlayer.create(getApplicationContext(),
                        RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mediaPlayer.start();
            }
        } else if (settings.isAdhan()) {
            // Builds the resource name from adhanSound, so 3 looks up raw/adhan_3. getIdentifier
            // returns 0 when no such resource exists.
            int resId = getResources().getIdentifier(
                    "adhan_" + settings.getAdhanSound(),
                    "raw", getPackageName());

            mediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
            mediaPlayer.start();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prayer name is substituted into the adhan_time format string.
        String msg = String.format(getString(R.string.adhan_time), adhan);
        // A cancellable dialog sends back presses and outside touches through onCancel to
        // cancel(), so they get the same cleanup as the OK button.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancel();
            }
        });

        builder.setMessage(msg)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * mediaPlayer stays null when neither sound nor adhan is enabled. It is stopped only while
     * playing, then released, and the activity is finished after either path.
     */
    private void cancel() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
        if (mediaPlayer != null)
            mediaPlayer.release();

        finish();

    }
}
