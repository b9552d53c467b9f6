/*
 * Robolectric tests that drive the activities and then idle the main looper, so that posted and
 * delayed work runs before views, the next started activity and DBHandler's stored version are
 * checked. The import is made to fail in two ways: by a folder standing where the database file
 * goes, and by a FirstUseActivity subclass that serves the system's assets. The drawer tests click
 * every entry, walk back through the screens, and open the drawer with the selected entry scrolled
 * out of view.
 */
package com.telsario.jemmel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telsario.jemmel.menus.PharmacieFragment;
import com.telsario.jemmel.menus.pharmacy.AllPharmaciesFragment;
import com.telsario.jemmel.utils.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/**
 * First launch (import, splash, main screen), the failing import, and the drawer with back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallImportsTheAssetsThenSplashOpensMain() {
        // firstLaunch returns the intent that FirstUseActivity started once the import had ended.
        Intent next = TestSupport.firstLaunch();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication(), null);
        // These counts come from the bundled data: version 7, five pharmacies and four trajects
        // starting from 0.
        assertEquals(7, DBHandler.oldVersion);
        assertEquals(5, db.getAllPharmacies().size());
        assertEquals(4, db.getTrajectsStartingFrom(0).size());

        // A second start finds the import done, finishes at once and goes straight to the splash.
        FirstUseActivity again = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Four seconds of looper time let the splash's delayed steps and its animation run to the
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(splash.isFinishing());
        assertEquals(View.GONE, splash.findViewById(R.id.iv_logo).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failingImportShowsTheClearDataPanel() {
        // a folder where the database file goes cannot be opened as a database
        File dbFile = RuntimeEnvironment.getApplication().getDatabasePath("jemmel.db");
        // Making jemmel.db/x turns jemmel.db into a directory.
        assertTrue(new File(dbFile, "x").mkdirs());
        // Async tasks run at once, so the import's failure reaches the views during the idle
        // below.
        TestSupport.runAsyncTasksAtOnce();
        FirstUseActivity activity = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    /** The assets lack every file, or only pharmacies.txt when the buses are already read. */
    public static class MissingAssets extends FirstUseActivity {
        /**
         * Static, so the test can set it before Robolectric builds the activity.
         */
        static boolean busesRead;

        @Override
        public AssetManager getAssets() {
            // With busesRead set, the real assets are served until the buses table has rows, so
            // the failure falls on a later file.
            boolean missing = !busesRead || !new DBHandler(this, null).isTableBusesEmpty();
            return missing ? Resources.getSystem().getAssets() : super.getAssets();
        }
    }

    @Test
    public void missingAssetShowsTheClearDataPanelAndRecordsNoVersion() {
        TestSupport.runAsyncTasksAtOnce();
        for (boolean busesRead : new boolean[]{false, true}) {
            MissingAssets.busesRead = busesRead;
            FirstUseActivity activity = Robolectric.buildActivity(MissingAssets.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout).getVisibility());
            // A new DBHandler is built before oldVersion is read, as in the first test.
            new DBHandler(activity, null);
            // Zero shows that no version was saved after the broken import.
            assertEquals(0, DBHandler.oldVersion);
        }
    }

    /** The drawer slides as it is drawn: one frame a second later finds it at its end. */
    private static void slide(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensEachScreenAndBackReturnsHomeBeforeLeaving() {
        TestSupport.firstLaunch();
        MainActivity main = TestSupport.startMain();
        ExpandableListView menu = main.findViewById(R.id.navigation_menu);
        // Seven headers and none expanded, so the count equals the number of groups.
        assertEquals(7, menu.getCount());
        String[] titles = {"Home", "Covid-19", "Buses", "Pharmacies", "Prayer", "Settings", "About"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) menu.getChildAt(i).findViewById(R.id.tv_menu_name)).getText().toString());
        }
        // Clicked from the last entry back to the first; (i + 1) % 7 is the entry clicked just
        // before, and for i = 6 it is Home, so each check shows the earlier mark was cleared.
        for (int i = titles.length - 1; i >= 0; i--) {
            TestSupport.clickMenu(main, i);
            assertEquals(titles[i], main.getSupportActionBar().getTitle().toString());
            assertTrue(menu.getChildAt(i).isActivated() && !menu.getChildAt((i + 1) % 7).isActivated());
        }

        // Pharmacies is entry 3; its button replaces the content with AllPharmaciesFragment.
        TestSupport.clickMenu(main, 3);
        main.findViewById(R.id.btn_all_pharmacies).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AllPharmaciesFragment);

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so it is open at once, and the next back must close it rather
        // than navigate.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        slide(main);
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer closed, back returns from the list of all pharmacies to
        // PharmacieFragment.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PharmacieFragment);
        // From a drawer screen, back goes Home first instead of leaving the app.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
        assertTrue(!main.isFinishing() && !shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        // the app leaves: a task's root activity goes to the back instead of finishing
        assertTrue(main.isFinishing() || shadowOf(main).isTaskMovedToBack());
    }

    @Test
    @Config(qualifiers = "h160dp")
    public void drawerOpensWhenTheSelectedEntryIsScrolledAway() {
        MainActivity main = TestSupport.startMain();
        ExpandableListView menu = main.findViewById(R.id.navigation_menu);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        menu.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Child views are indexed from the first visible row, so position 6 is offset by
        // getFirstVisiblePosition.
        View about = menu.getChildAt(6 - menu.getFirstVisiblePosition());
        menu.performItemClick(about, 6, menu.getItemIdAtPosition(6));
        slide(main);
        assertEquals("About", main.getSupportActionBar().getTitle().toString());
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
        // Scrolling back to the top puts the selected About row out of view before the drawer
        // opens again.
        menu.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getLastVisiblePosition() < 6);

        // Opened with animation this time, so slide lets the opening finish before it is checked.
        drawer.openDrawer(GravityCompat.START);
        slide(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void settingsItemOfTheToolbarOpensSettings() {
        MainActivity main = TestSupport.startMain();
        // Clicks the toolbar's settings item directly, without the overflow menu.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", main.getSupportActionBar().getTitle().toString());
    }
}
