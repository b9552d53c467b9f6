package com.telsario.jemmel.models;

import java.io.Serializable;
import java.util.Date;

/**
 * The pharmacy on duty for one day, for the whole day or only the afternoon.
 */
public class PharmacySchedule implements Serializable {

    /**
     * Only the date part counts, since the database keeps the day as yyyy-MM-dd.
     */
    private Date day;
    private boolean afternoon;
    private Pharmacy pharmacy;

    public PharmacySchedule(Date day, boolean afternoon, Pharmacy pharmacy) {
        this.day = day;
        this.afternoon = afternoon;
        this.pharmacy = pharmacy;
    }

    public Date getDay() {
        return day;
    }

    public boolean isAfternoon() {
        return afternoon;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }
}
