/*
 * Checks the buses screen from a fresh install: the third drawer entry lists the trajects, and
 * tapping one starts a timetable activity whose going and return lists are compared with expected
 * rows. `rows` turns each shown row into a "text|text" string. `open` taps a row, checks the
 * intent MainActivity asked to start, then builds that activity with it. The JemmelTimeZone rule
 * fixes the zone in which the asset's times are read and shown.
 */
package com.telsario.jemmel.menus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.TestSupport;
import com.telsario.jemmel.menus.buses.DeparturesArrivalsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The buses screen: the trajects from Jemmel and, for a tapped one, its timetable both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class BusesTest {

    /** The asset holds the times as java.sql.Time instants written in Jemmel's time zone. */
    @Rule
    public final TestSupport.JemmelTimeZone zone = new TestSupport.JemmelTimeZone();

    /** The rows of a list as "text|text|...", from the shown views. */
    private static List<String> rows(Activity activity, int listId, int... textIds) {
        // Only children the ListView has laid out are read, so every expected list here must fit
        // on the screen; a traject row becomes, for example, "Jemmel|Sousse".
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : textIds) {
                // The separator is added before every text but the first, because the builder is
                // still empty when the first id is read.
                row.append(row.length() > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Taps a traject row and opens the timetable it starts. */
    private static DeparturesArrivalsFragment open(MainActivity main, int position, int target) {
        ListView trajects = main.findViewById(R.id.lv_trajects);
        // The tap does not open the timetable in the test; it only asks MainActivity to start it,
        // and that request is taken from the shadow below.
        trajects.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeparturesArrivalsFragment.class.getName(), intent.getComponent().getClassName());
        // A missing extra reads as -1 and fails the check; for example, row 1 (Monastir) must
        // carry 2 and row 3 (Mahdia) must carry 6.
        assertEquals(target, intent.getIntExtra(BusesFragment.KEY_TARGET, -1));
        // Building the activity from the captured intent gives it the same extras the app passed.
        return Robolectric.buildActivity(DeparturesArrivalsFragment.class, intent).setup().get();
    }

    private static List<String> trips(Activity timetable, int listId) {
        // Each trip is "departure|arrival|circuit"; an empty circuit leaves a trailing bar, as in
        // "17:15|18:05|".
        return rows(timetable, listId, R.id.tv_departure_time, R.id.tv_arrival_time, R.id.tv_circuit);
    }

    @Test
    public void trajectsFromJemmelOpenTheirTimetablesBothWaysInTimeOrder() {
        // The first launch runs before MainActivity so the install-time work is done when the
        // screen opens.
        TestSupport.firstLaunch();
        MainActivity main = TestSupport.startMain();
        TestSupport.clickMenu(main, 2);
        assertEquals("Buses", main.getSupportActionBar().getTitle().toString());
        // Rows must appear in this order, with Jemmel as the departure of each.
        assertEquals(Arrays.asList("Jemmel|Sousse", "Jemmel|Monastir", "Jemmel|Zeramdine", "Jemmel|Mahdia"),
                rows(main, R.id.lv_trajects, R.id.tv_departure, R.id.tv_arrival));

        // the asset lists the 15:00 trip to Monastir before the 07:00 one
        DeparturesArrivalsFragment monastir = open(main, 1, 2);
        TestSupport.assertTitleBar(monastir, "Monastir");
        // The 07:00 trip is expected first even though the asset lists it second, so the screen
        // must sort by time.
        assertEquals(Arrays.asList("07:00|07:40|Sahline", "15:00|15:40|Sahline"), trips(monastir, R.id.lv_going));
        assertEquals(Arrays.asList("08:00|08:40|Sahline", "16:00|16:40|Sahline"), trips(monastir, R.id.lv_return));

        // stops are joined in their order; a trip without stops shows none
        DeparturesArrivalsFragment mahdia = open(main, 3, 6);
        assertEquals(Arrays.asList("06:45|08:00|Moknine, Ksar Hellal"), trips(mahdia, R.id.lv_going));
        // The return trip lists the same stops as the going trip, in reverse order.
        assertEquals(Arrays.asList("14:00|15:15|Ksar Hellal, Moknine"), trips(mahdia, R.id.lv_return));
        DeparturesArrivalsFragment sousse = open(main, 0, 1);
        // Sousse also shows that trips stay in time order when there are three.
        assertEquals(Arrays.asList("06:30|07:20|Sahline", "12:00|12:50|Sahline", "17:15|18:05|"), trips(sousse, R.id.lv_going));
        assertEquals(Arrays.asList("07:45|08:35|Sahline", "13:30|14:20|Sahline", "18:30|19:20|"), trips(sousse, R.id.lv_return));
    }
}
