/*
 * Builds PrayTime at fixed coordinates for a summer and a winter solstice date and compares its
 * five "HH:mm" results with expected values. check validates each string's format and its distance
 * in minutes, which minutes computes from the string. The time zone rule sets the local clock in
 * which the date is built.
 */
package com.telsario.jemmel.utils;

import static org.junit.Assert.assertTrue;

import com.telsario.jemmel.TestSupport;

import org.junit.Rule;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/**
 * Checks PrayTime for Jemmel against the reference sun times (within 2 minutes).
 */
public class PrayTimeTest {
    private static final double LAT = 35.61832955, LON = 10.76012737;

    @Rule
    public final TestSupport.JemmelTimeZone zone = new TestSupport.JemmelTimeZone();

    @Test
    public void summerSolstice() {
        check(2025, Calendar.JUNE, 21, "03:13", "12:19", "16:08", "19:36", "21:25");
    }

    @Test
    public void winterSolstice() {
        check(2025, Calendar.DECEMBER, 21, "05:51", "12:15", "14:50", "17:08", "18:39");
    }

    private static void check(int year, int month, int day, String... expected) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field, so seconds and milliseconds are 0 and only the date and
        // 10:00 remain. The month is the zero-based Calendar constant.
        cal.clear();
        cal.set(year, month, day, 10, 0);
        PrayTime p = new PrayTime(LAT, LON, cal.getTime());
        String[] actual = {p.getFajr(), p.getDhuhr(), p.getAsr(), p.getMaghrib(), p.getIsha()};
        for (int i = 0; i < expected.length; i++) {
            // Each result must be a valid 24-hour "HH:mm" string, from 00:00 to 23:59, and lie
            // within 2 minutes of the expected value. The failure message shows both values.
            assertTrue(expected[i] + " vs " + actual[i],
                    actual[i].matches("([01]\\d|2[0-3]):[0-5]\\d")
                            && Math.abs(minutes(actual[i]) - minutes(expected[i])) <= 2);
        }
    }

    /** Minutes since midnight of an "HH:mm" string. */
    private static int minutes(String hhmm) {
        // Assumes the colon is at index 2. For example, "03:13" gives 3 * 60 + 13 = 193.
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }
}
