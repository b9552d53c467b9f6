package com.telsario.jemmel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in Robolectric as a user does on a fresh install (README: the start command):
 * FirstUseActivity imports the data, SplashActivity plays, and MainActivity's title and drawer
 * entries are printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // Starts with no network, as on a fresh device offline.
        TestSupport.setNetwork(false);
        Intent splashIntent = TestSupport.firstLaunch();
        System.out.println("FirstUseActivity started " + splashIntent.getComponent().getShortClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // Four seconds of main-looper time lets the splash animation end and start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity started " + mainIntent.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity title: " + main.getSupportActionBar().getTitle());
        ExpandableListView menu = main.findViewById(R.id.navigation_menu);
        // Only rows that are laid out are children, so entries scrolled out of the drawer are not
        // printed.
        for (int i = 0; i < menu.getChildCount(); i++) {
            System.out.println("  drawer entry " + (i + 1) + ": " + ((TextView) menu.getChildAt(i).findViewById(R.id.tv_menu_name)).getText());
        }
    }
}
