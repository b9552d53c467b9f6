/*
 * Opens the settings screen of MainActivity under Robolectric, picks entries from the "language"
 * list preference, and checks the action bar title, the first navigation menu label and the
 * window's layout direction after each pick. choose drives the preference dialog, and firstEntry
 * reads the menu label. The test switches language twice on one controller. It then destroys that
 * activity and starts a new one, so the last assertions pass only if the choice outlives the
 * activity.
 */
package com.telsario.jemmel.menus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The language setting: applied at once on the settings screen, and kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Requires the settings fragment to be the one in R.id.content_frame, so the settings menu
     * entry must already be open; any other fragment there fails the cast.
     */
    private static void choose(MainActivity main, int position) {
        ConfigurationsFragment settings = (ConfigurationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((ListPreference) settings.findPreference("language")).performClick();
        // Idling lets the preference dialog show before its list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // When the latest dialog has no view with android.R.id.list, its list is taken from the
        // support AlertDialog instead; any other kind of dialog fails this cast.
        if (languages == null) {
            languages = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        }
        // getChildAt returns only rows already laid out, so position must be a visible row; the
        // same index is passed as both position and id.
        languages.performItemClick(languages.getChildAt(position), position, position);
        // Idling again lets the new language take effect before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Child 0 of the navigation ExpandableListView is its first attached row; the label is read
     * from that row's tv_menu_name view.
     */
    private static String firstEntry(MainActivity main) {
        ExpandableListView menu = main.findViewById(R.id.navigation_menu);
        return ((TextView) menu.getChildAt(0).findViewById(R.id.tv_menu_name)).getText().toString();
    }

    @Test
    public void choosingALanguageAppliesItAtOnceAndKeepsIt() {
        TestSupport.setNetwork(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu entry 5 must open the ConfigurationsFragment that choose casts.
        TestSupport.clickMenu(controller.get(), 5);

        choose(controller.get(), 1);
        // The activity is read from the controller again, so the checks use whatever instance it
        // holds after the language change.
        MainActivity main = controller.get();
        assertEquals("Paramètres", main.getSupportActionBar().getTitle().toString());
        assertEquals("Accueil", firstEntry(main));
        // The entry at position 1 keeps a left-to-right layout, while position 2 below must switch
        // the window to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_LTR, main.getWindow().getDecorView().getLayoutDirection());

        choose(main, 2);
        main = controller.get();
        assertEquals("الرئيسية", firstEntry(main));
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());

        // A full teardown followed by TestSupport.startMain makes a fresh activity, which must
        // come up with the last choice's text and direction.
        controller.pause().stop().destroy();
        MainActivity restarted = TestSupport.startMain();
        assertEquals("الرئيسية", firstEntry(restarted));
        assertEquals("الرئيسية", restarted.getSupportActionBar().getTitle().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, restarted.getWindow().getDecorView().getLayoutDirection());
    }
}
