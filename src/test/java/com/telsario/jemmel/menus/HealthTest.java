/*
 * Exercises the health menu, drawer entry 3, whose buttons open all pharmacies, the pharmacies on
 * duty and the hospital. Pharmacies come from the first-launch import. Duty schedules and hospital
 * specialities come from database trees written with TestSupport.firebase; they are fetched with
 * the network on and read back from storage on later offline visits. Each firebase call points the
 * directory property at a new directory, so only the latest JSON can be read. After each action
 * the helpers idle the main looper, so posted work is done before the asserts.
 */
package com.telsario.jemmel.menus;

import static com.telsario.jemmel.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.TestSupport;
import com.telsario.jemmel.menus.pharmacy.PharmacyDetailsFragment;
import com.telsario.jemmel.utils.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The health menu: all pharmacies, their details and map, the pharmacies on duty, the hospital.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity started offline, on the screen of the health menu's button. */
    private static MainActivity open(int button) {
        // `startMain` turns the network off, so each screen first shows what is saved locally.
        MainActivity main = TestSupport.startMain();
        TestSupport.clickMenu(main, 3);
        main.findViewById(button).performClick();
        idle();
        return main;
    }

    private static String day(int offset, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        // The date is formatted with Locale.US in the default zone; for example, `day(-1,
        // "yyyy-MM-dd")` is yesterday as a tree key.
        return new SimpleDateFormat(pattern, Locale.US).format(cal.getTime());
    }

    private static String duty(int offset, int pharmacy, String afternoon) {
        // For example, `duty(0, 1, "1")` gives an entry keyed by today with pharmacy_id 1 and
        // afternoon_only "1". The flag is a quoted string, while the id is a bare number.
        return "\"" + day(offset, "yyyy-MM-dd") + "\": {\"pharmacy_id\": " + pharmacy + ", \"afternoon_only\": \"" + afternoon + "\"}";
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down/up pair at (1,1) goes through `dispatchTouchEvent`, so any touch listener on the
        // view sees the tap, which `performClick` would not reach.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static MainActivity openDetails(int row) {
        TestSupport.firstLaunch();
        MainActivity main = open(R.id.btn_all_pharmacies);
        RecyclerView list = main.findViewById(R.id.list_pharmacies);
        // The import gives five pharmacies; the names of the first three pin their order, so the
        // row indexes below pick known pharmacies.
        assertEquals(5, list.getAdapter().getItemCount());
        String[] names = {"Town Centre Pharmacy", "Station Pharmacy", "Great Mosque Pharmacy"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(list.findViewHolderForAdapterPosition(i).itemView, R.id.tv_pharmacy_name));
        }
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        return main;
    }

    @Test
    public void allPharmaciesListTheImportedOnesAndARowOpensItsDetails() {
        MainActivity main = openDetails(2);
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(details instanceof PharmacyDetailsFragment);
        View view = details.getView();
        assertEquals("Great Mosque Pharmacy", text(view, R.id.tv_pharmacy_name));
        assertEquals("Great Mosque Square, Jemmel", text(view, R.id.tv_address));
        assertEquals("73481203", text(view, R.id.tv_tel));
        // The date row is hidden when details are opened from the full list, unlike on the duty
        // pages.
        assertEquals(View.GONE, view.findViewById(R.id.tv_date).getVisibility());
        ImageView photo = view.findViewById(R.id.iv_photo);
        // The shadow records which drawable resource the photo was created from; row 2 must use
        // pharmacy_2.
        assertEquals(R.drawable.pharmacy_2, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mapAsksForTheNetworkThenTheGpsThenShowsThePharmacy() {
        MainActivity main = openDetails(0);
        View mapButton = main.findViewById(R.id.iv_map_button);
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off before the tap, so the flow must also ask for it once the network is back.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        tap(mapButton);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult network = shadowOf(main).getNextStartedActivityForResult();
        // The test started offline, so the first choice must open the wireless settings for a
        // result.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, network.intent.getAction());
        // the fragment's index is above the low 16 bits
        assertEquals(0, network.requestCode & 0xffff);

        // back from the settings: the GPS is asked for, then the map shows
        TestSupport.setNetwork(true);
        // The network is turned on before the result comes back, so the fragment finds a
        // connection and moves on to the GPS step.
        shadowOf(main).receiveResult(network.intent, 0, null);
        idle();
        ShadowActivity.IntentForResult gps = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gps.intent.getAction());
        // The GPS request uses 1 in the low bits, after 0 for the network, so each result can be
        // told apart.
        assertEquals(1, gps.requestCode & 0xffff);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(gps.intent, 0, null);
        idle();
        // The map is the custom view of the newest dialog, and its first overlay is the pharmacy's
        // marker.
        MapView map = (MapView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        Marker marker = (Marker) map.getOverlays().get(0);
        assertEquals("Town Centre Pharmacy", marker.getTitle());
        for (IGeoPoint point : new IGeoPoint[]{marker.getPosition(), map.getMapCenter()}) {
            // A 1e-4 degree tolerance is used, and both the marker and the map centre must sit on
            // the pharmacy.
            assertEquals(35.6259, point.getLatitude(), 1e-4);
            assertEquals(10.7602, point.getLongitude(), 1e-4);
        }

        tap(mapButton);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent google = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, google.getAction());
        assertEquals("com.google.android.apps.maps", google.getPackage());
        // The second choice hands the trip to the maps package, with the pharmacy as destination
        // written to five decimals.
        assertTrue(google.getDataString().contains("daddr=35.62590,10.76020"));
    }

    @Test
    public void dutySchedulesFromFirebaseReplaceTheTableAndThePagerShowsTheNextDays() throws Exception {
        TestSupport.firstLaunch();
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication(), null);
        // a stale schedule, gone once the tree replaces the table
        db.getWritableDatabase().execSQL("INSERT INTO pharmacy_schedules VALUES (?, 0, 2)", new Object[]{"2000-01-01"});
        MainActivity main = open(R.id.btn_duty_pharmacy);
        // Offline with only the stale row stored, the error panel shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_error).getVisibility());

        // Six entries, from yesterday to four days ahead, are written out of date order. Pharmacy
        // ids map to names as 0 Town Centre, 1 Station, 2 Great Mosque, 3 Fountain and 4 Hospital.
        TestSupport.firebase("YOUR_PROJECT_ID-default-rtdb.firebaseio.com", "{" + duty(-1, 0, "0") + ", " + duty(3, 3, "0")
                + ", " + duty(0, 1, "1") + ", " + duty(4, 0, "0") + ", " + duty(1, 4, "0") + ", " + duty(2, 2, "0") + "}");
        TestSupport.setNetwork(true);
        main.findViewById(R.id.iv_refresh).performClick();
        idle();
        Cursor rows = db.getReadableDatabase().rawQuery("SELECT MIN(day), COUNT(*) FROM pharmacy_schedules", null);
        rows.moveToFirst();
        assertEquals(day(-1, "yyyy-MM-dd") + " 6", rows.getString(0) + " " + rows.getInt(1));
        rows.close();

        ViewPager pager = main.findViewById(R.id.viewPager);
        // Only today through day 3 get pages: yesterday and day 4 are stored but not paged. So
        // page i shows the pharmacy of day i: ids 1, 4, 2, 3.
        assertEquals(4, pager.getAdapter().getCount());
        String[] names = {"Station", "Hospital", "Great Mosque", "Fountain"};
        String[] phones = {"73481102", "73481405", "73481203", "73481304"};
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i, false);
            idle();
            // After `setCurrentItem` and idling, `instantiateItem` returns the fragment the
            // adapter already made for page i, so its view is there to read.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(names[i] + " Pharmacy", text(page, R.id.tv_pharmacy_name));
            assertEquals(phones[i], text(page, R.id.tv_tel));
            assertTrue(text(page, R.id.tv_date).contains(day(i, "dd/MM/yyyy")));
            // Only today's entry has afternoon_only "1", so only page 0 mentions the afternoon.
            assertEquals(i == 0, text(page, R.id.tv_date).contains("afternoon"));
        }

        // Reopening offline reads the saved table: four pages, and no error panel.
        main = open(R.id.btn_duty_pharmacy);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.rl_error).getVisibility());

        // online again, a shorter answer replaces the saved pages
        TestSupport.firebase("YOUR_PROJECT_ID-default-rtdb.firebaseio.com", "{" + duty(0, 4, "0") + ", " + duty(1, 2, "0") + "}");
        TestSupport.setNetwork(true);
        // Going back through the drawer with the network on fetches the new answer. Two pages
        // replace the four: Hospital (id 4) today and Great Mosque (id 2) tomorrow.
        TestSupport.clickMenu(main, 3);
        main.findViewById(R.id.btn_duty_pharmacy).performClick();
        idle();
        pager = main.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            pager.setCurrentItem(i, false);
            idle();
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(names[1 + i] + " Pharmacy", text(page, R.id.tv_pharmacy_name));
        }
    }

    @Test
    public void hospitalListsTheSpecialitiesFromFirebaseThenTheSavedOnesOffline() throws Exception {
        MainActivity main = open(R.id.btn_hospital);
        // Offline with nothing saved for the hospital, the error panel shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_error).getVisibility());

        // The keys are written as 3, 0, 5, and the rows must come out in key order: 0, 3, 5.
        TestSupport.firebase("your-project-id-default-rtdb.firebaseio.com", "{\"3\": \"lun, ven\", \"0\": \"tjr\", \"5\": \"mar,sam\"}");
        TestSupport.setNetwork(true);
        main.findViewById(R.id.iv_refresh).performClick();
        idle();
        assertHospitalRows(main);

        // The second visit is offline and must show the rows saved by the first.
        main = open(R.id.btn_hospital);
        assertEquals(View.GONE, main.findViewById(R.id.rl_error).getVisibility());
        assertHospitalRows(main);
    }

    @Test
    public void screensLeftBeforeTheDatabaseAnswersIgnoreTheAnswer() throws Exception {
        TestSupport.firebase("your-project-id-default-rtdb.firebaseio.com", "{\"0\": \"tjr\"}");
        leaveBeforeTheAnswer(R.id.btn_hospital);
        // This call points the property at a new directory, so the hospital tree is no longer
        // readable; its check has already run by then.
        TestSupport.firebase("YOUR_PROJECT_ID-default-rtdb.firebaseio.com", "{" + duty(0, 1, "0") + "}");
        leaveBeforeTheAnswer(R.id.btn_duty_pharmacy);
    }

    /** Opens the screen online and goes back before the database answers. */
    private static void leaveBeforeTheAnswer(int button) {
        MainActivity main = TestSupport.startMain();
        TestSupport.clickMenu(main, 3);
        TestSupport.setNetwork(true);
        main.findViewById(button).performClick();
        // Committing at once creates the screen's fragment and starts its request; `onBackPressed`
        // then leaves before `idle` lets the answer be delivered.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        idle();
        // The content frame must be back on the menu fragment, so the late answer did not switch
        // screens.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PharmacieFragment);
    }

    private static void assertHospitalRows(MainActivity main) {
        // The tree's values "tjr", "lun, ven" and "mar,sam" must show as these texts, joined with
        // ", " whether or not the source had a space.
        String[][] expected = {{"General medicine", "Every day"}, {"Cardiology", "Monday, Friday"}, {"Dentistry", "Tuesday, Saturday"}};
        RecyclerView list = main.findViewById(R.id.list_hospital);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected[i][0], text(row, R.id.tv_speciality));
            assertEquals(expected[i][1], text(row, R.id.tv_days));
        }
    }
}
