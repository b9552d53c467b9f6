/*
 * Holds how a prayer alarm should alert the user: vibration, a notification sound, or a bundled
 * adhan recording chosen by number. The no-argument constructor turns everything off, leaves no
 * custom sound and selects recording 1. MyDialog and NotificationsBroadcastReceiver read it
 * through Helper.loadAdhanSettings.
 */
package com.telsario.jemmel.models;

public class AdhanSettings {
    private boolean vibration, sound, adhan;
    /**
     * A URI string that is given to Uri.parse; null means the system default notification sound is
     * used instead.
     */
    private String notificationSound;
    /**
     * Suffix of the raw resource name "adhan_" + n, so 1 selects adhan_1.
     */
    private int adhanSound;

    public AdhanSettings() {
        this.vibration = false;
        this.sound = false;
        this.adhan = false;
        this.notificationSound = null;
        this.adhanSound = 1;
    }

    public AdhanSettings(boolean vibration, boolean sound, boolean adhan, String notificationSound, int adhanSound) {
        this.vibration = vibration;
        this.sound = sound;
        this.adhan = adhan;
        this.notificationSound = notificationSound;
        this.adhanSound = adhanSound;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isAdhan() {
        return adhan;
    }

    public void setAdhan(boolean adhan) {
        this.adhan = adhan;
    }

    public String getNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(String notificationSound) {
        this.notificationSound = notificationSound;
    }

    public int getAdhanSound() {
        return adhanSound;
    }

    public void setAdhanSound(int adhanSound) {
        this.adhanSound = adhanSound;
    }
}
