/*
 * Writes a database tree of daily figures through TestSupport.firebase, opens the covid screen
 * from drawer entry 1 and checks what it shows. Every expected number comes from `value(k, d)`, so
 * the figure texts, the free-beds percent and the chart columns are all derived from one formula.
 * The arrays FIELDS, BOXES and TITLES share the index k: tree field k feeds box k, whose chart
 * carries TITLES[k]. `noFirebaseTree` clears the directory property after each test so no tree
 * carries into the next one.
 */
package com.telsario.jemmel.menus;

import static com.telsario.jemmel.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.TestSupport;
import com.telsario.jemmel.menus.covid.PreviewColumnChartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * The covid screen: one day's figures with previous/next day, the history charts and the sign-up
 * popup.
 */
@RunWith(RobolectricTestRunner.class)
public class CovidTest {

    private static final String HOST = "stats-project.firebaseio.example";
    private static final String[] FIELDS = {"nb_recuperations", "nb_nouveaux_cas", "nb_deces", "nb_cas_actifs",
            "nb_lits_libres", "nb_premiere_dose", "nb_deuxieme_dose"};
    private static final int[] BOXES = {R.id.ll_topleft, R.id.ll_topright, R.id.ll_bottomleft, R.id.ll_bottomright,
            R.id.ll_bottom, R.id.ll_bottombottomleft, R.id.ll_bottombottomright};
    private static final String[] TITLES = {"Recoveries", "New cases", "Deaths", "Active cases", "Free beds",
            "First doses", "Second doses"};

    /** Figure k of the day d days from today: 100, 200, ... plus 10 a day; free beds of 120. */
    private static int value(int k, int d) {
        // For example, `value(0, -1)` = 100 + 20 = 120 recoveries, and `value(4, -1)` = 10 + 20 =
        // 30 free beds; the +3 keeps day -3 at the base values, such as 10 free beds.
        return (k == 4 ? 10 : 100 * (k + 1)) + 10 * (d + 3);
    }

    /** The covid screen on a tree of the days d days from today, written in this order. */
    private static MainActivity covid(int... days) throws Exception {
        tree(days);
        MainActivity main = TestSupport.startMain();
        TestSupport.clickMenu(main, 1);
        return main;
    }

    private static void tree(int... days) throws Exception {
        StringBuilder json = new StringBuilder("{");
        for (int d : days) {
            // Each key is the ISO date from `LocalDate.toString`, such as yesterday's yyyy-MM-dd.
            // The comma goes before every day but the first, since the length passes 1 only after
            // the first entry.
            json.append(json.length() > 1 ? "," : "").append('"').append(LocalDate.now().plusDays(d)).append("\":{");
            for (int k = 0; k < FIELDS.length; k++) {
                json.append('"').append(FIELDS[k]).append("\":").append(value(k, d)).append(',');
            }
            // Each day ends with a total of 120 beds, which the screen shows as the "/120" after
            // the free beds.
            json.append("\"nb_total_lits\":120}");
        }
        TestSupport.firebase(HOST, json.append('}').toString());
    }

    /** Day d's figures, free beds also as a truncated percent (8, 16, 25, 33, 41). */
    private static void assertDay(MainActivity main, int d, int prev, int next) {
        int[] ids = {R.id.tv_nb_rec, R.id.tv_nb_nv, R.id.tv_nb_dc, R.id.tv_nb_ac, R.id.tv_nb_bed, R.id.tv_nb_first, R.id.tv_nb_second};
        for (int k = 0; k < ids.length; k++) {
            assertEquals(value(k, d) + (k == 4 ? "/120" : ""), text(main, ids[k]));
        }
        // Integer division truncates: day -1 gives 30*100/120 = 25, and day -3 gives 10*100/120 =
        // 8. The progress bar must hold the same number as the text.
        assertEquals(value(4, d) * 100 / 120 + "%", text(main, R.id.percent_tv));
        assertEquals(value(4, d) * 100 / 120, ((ProgressBar) main.findViewById(R.id.percent_pb)).getProgress());
        LocalDate day = LocalDate.now().plusDays(d);
        // The date line is the English full weekday name, a space, and the date as dd/MM/yyyy.
        assertEquals(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " "
                + day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(main, R.id.tv_date));
        // The prev and next buttons are GONE, not INVISIBLE, at the ends of the stored days.
        assertEquals(prev, main.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(next, main.findViewById(R.id.btn_next).getVisibility());
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void noFirebaseTree() {
        System.clearProperty("jemmel.firebase.dir");
    }

    @Test
    public void latestDayIsShownAndPreviousNextMoveBetweenDays() throws Exception {
        // Days are written as -2, -1, -3, so the screen must show the latest day (-1), not the
        // last one written.
        MainActivity main = covid(-2, -1, -3);
        assertEquals(View.GONE, main.findViewById(R.id.progressBar_mini).getVisibility());
        assertDay(main, -1, View.VISIBLE, View.GONE);
        click(main, R.id.btn_prev);
        assertDay(main, -2, View.VISIBLE, View.VISIBLE);
        click(main, R.id.btn_prev);
        // Day -3 is the oldest, so only next remains.
        assertDay(main, -3, View.GONE, View.VISIBLE);
        click(main, R.id.btn_next);
        assertDay(main, -2, View.VISIBLE, View.VISIBLE);
        click(main, R.id.btn_next);
        assertDay(main, -1, View.VISIBLE, View.GONE);
    }

    @Test
    public void eachFigureOpensItsChartInDateOrder() throws Exception {
        MainActivity main = covid(-2, -1, -3);
        for (int k = 0; k < BOXES.length; k++) {
            click(main, BOXES[k]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(PreviewColumnChartActivity.class.getName(), intent.getComponent().getClassName());
            // The chart activity is built from the captured intent, so it sees the figure the
            // click chose.
            PreviewColumnChartActivity chart = Robolectric.buildActivity(PreviewColumnChartActivity.class, intent).setup().get();
            TestSupport.assertTitleBar(chart, TITLES[k]);
            List<Float> values = new ArrayList<>();
            for (Column column : ((ColumnChartView) chart.findViewById(R.id.chart)).getChartData().getColumns()) {
                values.add(column.getValues().get(0).getValue());
            }
            // Columns come in date order (-3, -2, -1) whatever the write order, and each column's
            // first value is the day's figure.
            assertEquals(Arrays.asList((float) value(k, -3), (float) value(k, -2), (float) value(k, -1)), values);
        }
    }

    @Test
    public void signUpPopupOpensAndCloses() throws Exception {
        MainActivity main = covid(-2, -1, -3);
        click(main, R.id.btn_signup_vaccine);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The popup is shown as a fragment tagged "Signup"; closing it must both hide the dialog
        // and remove the fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Signup") != null);
        dialog.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Signup") == null);
    }

    @Test
    public void emptyTreeShowsNoFiguresAndTodayIsPreferredToLaterDays() throws Exception {
        // With no days, the tree is just "{}".
        MainActivity main = covid();
        assertEquals(View.GONE, main.findViewById(R.id.progressBar_mini).getVisibility());
        assertEquals("", text(main, R.id.tv_nb_rec));
        assertEquals("", text(main, R.id.tv_date));
        assertEquals(View.GONE, main.findViewById(R.id.btn_next).getVisibility());

        // With today and tomorrow stored, today comes first and tomorrow is reached only through
        // next, so a later day is not taken as the latest.
        main = covid(0, 1);
        assertDay(main, 0, View.GONE, View.VISIBLE);
        click(main, R.id.btn_next);
        assertDay(main, 1, View.VISIBLE, View.GONE);
    }

    @Test
    public void screenLeftBeforeTheDatabaseAnswersIgnoresTheAnswer() throws Exception {
        tree(-1);
        MainActivity main = TestSupport.startMain();
        ExpandableListView menu = main.findViewById(R.id.navigation_menu);
        // The covid entry and then the home entry are committed at once with
        // `executePendingTransactions` while the looper is not idled. The database answer can
        // therefore only arrive after Home is showing, and the title staying "Home" shows the late
        // answer is dropped.
        for (int position : new int[]{1, 0}) {
            menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
            main.getSupportFragmentManager().executePendingTransactions();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
    }
}
