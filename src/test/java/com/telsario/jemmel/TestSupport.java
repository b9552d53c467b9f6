package com.telsario.jemmel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TimeZone;

/**
 * What the tests share: the app's first launch, the main screen, the drawer, the network and the
 * database files of the Firebase stand-in.
 */
public class TestSupport {

    /** Runs each test in Jemmel's time zone and gives the default back after it. */
    public static class JemmelTimeZone extends ExternalResource {
        /**
         * The JVM-wide default zone before the test, so after() can put it back and later tests in
         * the same JVM are not left on Tunis time.
         */
        private TimeZone saved;

        @Override
        protected void before() {
            saved = TimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone("Africa/Tunis"));
        }

        @Override
        protected void after() {
            TimeZone.setDefault(saved);
        }
    }

    /** Background work of AsyncTasks runs at once on the calling thread. */
    public static void runAsyncTasksAtOnce() {
        // With a direct executor, doInBackground runs on the caller. One idle of the main looper
        // then also delivers the result, so tests can check the screen right after idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs FirstUseActivity on a fresh install and gives the activity it starts. */
    public static Intent firstLaunch() {
        runAsyncTasksAtOnce();
        FirstUseActivity activity = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        // Idling runs the work the launch posted, so the activity has finished and started the
        // next one before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // FirstUseActivity finishes itself after starting the next screen. If it has not finished,
        // the intent below is not the hand-off.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** MainActivity started offline, on its first screen. */
    public static MainActivity startMain() {
        // Offline before the launch, so the main screen starts from cached or local data and no
        // request goes out during setup.
        setNetwork(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The text of the TextView with the id in the view, or on the activity's screen. */
    public static String text(View parent, int id) {
        // An id missing from the view gives a NullPointerException, and a view of another type
        // gives a ClassCastException. Either one fails the test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The activity shows this title in its action bar, and its content starts below the bar. */
    public static void assertTitleBar(Activity activity, String title) {
        ActionBar bar = activity.getActionBar();
        // A height above zero shows the bar was laid out, not only created.
        assertTrue(bar != null && bar.isShowing() && bar.getHeight() > 0);
        assertEquals(title, bar.getTitle().toString());
        int[] content = new int[2];
        activity.findViewById(android.R.id.content).getLocationInWindow(content);
        // The content's top edge at or below the bar's height shows the content is not drawn under
        // the bar.
        assertTrue(content[1] >= bar.getHeight());
    }

    /**
     * The position is a child index of the drawer's list, so it only reaches rows that are laid
     * out.
     */
    public static void clickMenu(MainActivity main, int position) {
        ExpandableListView menu = main.findViewById(R.id.navigation_menu);
        menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
        // Idling runs the fragment change the click queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setNetwork(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            // A connected Wi-Fi network. The null below means there is no active network, which
            // reads as offline.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
    }

    /** Makes the Firebase stand-in read this JSON for the database at the host. */
    public static void firebase(String host, String json) throws IOException {
        // A new directory on every call. The property then points at a directory holding only this
        // host's file, so a tree written earlier for another host is no longer read.
        File dir = Files.createTempDirectory("firebase").toFile();
        try (FileWriter out = new FileWriter(new File(dir, host + ".json"))) {
            out.write(json);
        }
        // The property stays set until it is cleared. CovidTest clears it after each test.
        System.setProperty("jemmel.firebase.dir", dir.getPath());
    }
}
