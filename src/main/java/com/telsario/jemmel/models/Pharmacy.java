/*
 * Holds one pharmacy's phone, number, night flag and coordinates; names and addresses are not
 * stored but looked up by number in arrays the caller passes.
 */
package com.telsario.jemmel.models;

import java.io.Serializable;

/**
 * A pharmacy of the town. Its number indexes the pharmacies_names and pharmacies_addresses arrays
 * and names its photo, drawable "pharmacy_" + number.
 */
public class Pharmacy implements Serializable {

    private int phone, number;
    private boolean night;
    /**
     * Coordinates are kept as text and parsed to doubles only when the map is shown.
     */
    private String latitude, longitude;

    public Pharmacy(int phone, int number, boolean night, String latitude, String longitude) {
        this.phone = phone;
        this.number = number;
        this.night = night;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getNumber() {
        return number;
    }

    public String getName(String[] names) {
        // number must be a valid index of the array, or the lookup throws.
        return names[number];
    }

    public String getAddress(String[] addresses) {
        return addresses[number];
    }

    public int getPhone() {
        return phone;
    }

    public boolean isNight() {
        return night;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
