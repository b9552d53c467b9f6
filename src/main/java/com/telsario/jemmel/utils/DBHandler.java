/*
 * Keeps the bus timetable, the pharmacies and the pharmacy duty schedule in one SQLite database.
 * The constructor reads the last saved data version into the static oldVersion. onCreate makes the
 * three tables on first open, and both onUpgrade and upgrade drop and recreate them empty. The add
 * methods insert one model at a time, and the get methods rebuild models from rows. Schedules
 * point at pharmacies by number rather than by row id, and getTopSchedules looks each one up with
 * a separate query.
 */
package com.telsario.jemmel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v7.preference.PreferenceManager;

import com.telsario.jemmel.models.Bus;
import com.telsario.jemmel.models.Pharmacy;
import com.telsario.jemmel.models.PharmacySchedule;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The local database: buses, pharmacies and the pharmacies' duty schedules.
 */
public class DBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "jemmel.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops all stored
     * data.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_BUSES = "buses";
    private static final String TABLE_PHARMACIES = "pharmacies";
    private static final String TABLE_SCHEDULES = "pharmacy_schedules";
    /**
     * The pharmacies with the columns that readPharmacy reads, in its order.
     */
    private static final String SELECT_PHARMACIES = "SELECT phone, number, night, latitude, longitude FROM " + TABLE_PHARMACIES;

    /**
     * The version the data was last built for, as saved with Helper.saveDbVersion; 0 on a new
     * install.
     */
    public static int oldVersion = 0;

    /**
     * Schedule days are stored as yyyy-MM-dd, so that text order is date order.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public DBHandler(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        // oldVersion is static, so every new DBHandler overwrites it with the saved preference
        // value, or 0 if none was saved.
        oldVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt(Helper.KEY_DB_VERSION, 0);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Times are stored as text written by addBus and read back by getBuses; arret1 to arret4
        // hold the trip's stops as integers.
        db.execSQL("CREATE TABLE " + TABLE_BUSES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, departure INTEGER, arrival INTEGER,"
                + " departure_time TEXT, arrival_time TEXT, arret1 INTEGER, arret2 INTEGER, arret3 INTEGER, arret4 INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_PHARMACIES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, number INTEGER, phone INTEGER,"
                + " night INTEGER, latitude TEXT, longitude TEXT)");
        // The schedule table has no key, so the same day can be inserted twice; pharmacy_number
        // refers to pharmacies.number, not to the id column.
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULES + " (day TEXT, afternoon INTEGER, pharmacy_number INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are ignored: every table is dropped and rebuilt empty, so the caller
        // must add the data again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUSES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMACIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULES);
        onCreate(db);
    }

    /**
     * Drops every table and creates them again, empty.
     */
    public void upgrade() {
        onUpgrade(getWritableDatabase(), oldVersion, DATABASE_VERSION);
    }

    public boolean isTableBusesEmpty() {
        // queryNumEntries counts the rows, so true means no bus has been added since the last
        // create or upgrade.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_BUSES) == 0;
    }

    public void addBus(Bus bus) {
        ContentValues values = new ContentValues();
        values.put("departure", bus.getDeparture());
        values.put("arrival", bus.getArrival());
        // getBuses reads this text back with Time.valueOf, so it must be in hh:mm:ss form, which
        // also lets ORDER BY departure_time sort the text as time.
        values.put("departure_time", bus.getDepartureTime().toString());
        values.put("arrival_time", bus.getArrivalTime().toString());
        values.put("arret1", bus.getArret1());
        values.put("arret2", bus.getArret2());
        values.put("arret3", bus.getArret3());
        values.put("arret4", bus.getArret4());
        getWritableDatabase().insert(TABLE_BUSES, null, values);
    }

    /**
     * One traject per city reached from the given city, without times.
     */
    public ArrayList<Bus> getTrajectsStartingFrom(int city) {
        ArrayList<Bus> trajects = new ArrayList<>();
        // DISTINCT yields each destination once: rows to 3, 3 and 5 from the city give two
        // trajects, to 3 and then to 5.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT arrival FROM " + TABLE_BUSES
                + " WHERE departure = ? ORDER BY arrival", new String[]{String.valueOf(city)});
        while (cursor.moveToNext()) {
            trajects.add(new Bus(city, cursor.getInt(0), null, null));
        }
        cursor.close();
        return trajects;
    }

    /**
     * Every trip from departure to arrival, by departure time.
     */
    public ArrayList<Bus> getBuses(int departure, int arrival) {
        ArrayList<Bus> buses = new ArrayList<>();
        // The numbers are bound as text; the INTEGER affinity of the columns makes SQLite compare
        // them as numbers.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, departure_time, arrival_time, arret1, arret2, arret3, arret4 FROM "
                        + TABLE_BUSES + " WHERE departure = ? AND arrival = ? ORDER BY departure_time",
                new String[]{String.valueOf(departure), String.valueOf(arrival)});
        while (cursor.moveToNext()) {
            // Time.valueOf throws IllegalArgumentException if a stored time is not in hh:mm:ss
            // form.
            buses.add(new Bus(cursor.getInt(0), departure, arrival, Time.valueOf(cursor.getString(1)), Time.valueOf(cursor.getString(2)),
                    cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6)));
        }
        cursor.close();
        return buses;
    }

    public void addPharmacy(Pharmacy pharmacy) {
        ContentValues values = new ContentValues();
        values.put("number", pharmacy.getNumber());
        values.put("phone", pharmacy.getPhone());
        // Booleans are stored as 1 or 0; readPharmacy turns 1 back into true.
        values.put("night", pharmacy.isNight() ? 1 : 0);
        values.put("latitude", pharmacy.getLatitude());
        values.put("longitude", pharmacy.getLongitude());
        getWritableDatabase().insert(TABLE_PHARMACIES, null, values);
    }

    public ArrayList<Pharmacy> getAllPharmacies() {
        ArrayList<Pharmacy> pharmacies = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(SELECT_PHARMACIES + " ORDER BY number", null);
        while (cursor.moveToNext()) {
            pharmacies.add(readPharmacy(cursor));
        }
        cursor.close();
        return pharmacies;
    }

    private Pharmacy readPharmacy(Cursor cursor) {
        // Column indexes follow SELECT_PHARMACIES, which lists phone, number, night, latitude and
        // longitude in the constructor's order; any night value other than 1 reads as false.
        return new Pharmacy(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2) == 1, cursor.getString(3), cursor.getString(4));
    }

    public void clearTablePharmacySchedule() {
        // A null where clause deletes every row but keeps the table.
        getWritableDatabase().delete(TABLE_SCHEDULES, null, null);
    }

    public void addPharmacySchedule(PharmacySchedule schedule) {
        ContentValues values = new ContentValues();
        // The day is formatted in the default time zone, so it is the local calendar day.
        values.put("day", dayFormat.format(schedule.getDay()));
        values.put("afternoon", schedule.isAfternoon() ? 1 : 0);
        values.put("pharmacy_number", schedule.getPharmacy().getNumber());
        getWritableDatabase().insert(TABLE_SCHEDULES, null, values);
    }

    /**
     * The first count schedules from today on, by date, each with its pharmacy as the pharmacies
     * table holds it.
     */
    public ArrayList<PharmacySchedule> getTopSchedules(int count) {
        ArrayList<PharmacySchedule> schedules = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Because the days are fixed-width yyyy-MM-dd text, day >= today keeps today and later and
        // ORDER BY day sorts by date; a count of 0 gives an empty list.
        Cursor cursor = db.rawQuery("SELECT day, afternoon, pharmacy_number FROM " + TABLE_SCHEDULES
                        + " WHERE day >= ? ORDER BY day LIMIT ?",
                new String[]{dayFormat.format(new Date()), String.valueOf(count)});
        while (cursor.moveToNext()) {
            // One query per schedule row; if several pharmacies share the number, LIMIT 1 takes
            // whichever row SQLite returns first.
            Cursor pharmacyCursor = db.rawQuery(SELECT_PHARMACIES + " WHERE number = ? LIMIT 1",
                    new String[]{cursor.getString(2)});
            // When no pharmacy has that number, a Pharmacy is built with only the number, phone 0,
            // not night and null coordinates, so its name can still be looked up.
            Pharmacy pharmacy = pharmacyCursor.moveToFirst() ? readPharmacy(pharmacyCursor)
                    : new Pharmacy(0, cursor.getInt(2), false, null, null);
            pharmacyCursor.close();
            try {
                // Parsing gives midnight of that local day; a row whose text does not parse is
                // logged and left out.
                schedules.add(new PharmacySchedule(dayFormat.parse(cursor.getString(0)), cursor.getInt(1) == 1, pharmacy));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return schedules;
    }
}
