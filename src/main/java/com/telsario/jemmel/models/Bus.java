/*
 * A serializable bus trip made of integer departure and arrival values, their times, and up to
 * four stop indexes. getCircuit turns those indexes into a comma-separated list of names taken
 * from an array the caller supplies, and stores the text in circuit. setArrets replaces the stops
 * and clears that text.
 */
package com.telsario.jemmel.models;

import java.io.Serializable;
import java.sql.Time;

public class Bus implements Serializable {

    private int id, departure, arrival;
    private Time departureTime, arrivalTime;
    private String circuit;
    /**
     * Indexes into the citiesNames array passed to getCircuit, where -1 marks an unused slot.
     * Constructors that do not take them leave them at 0.
     */
    private int arret1, arret2, arret3, arret4;


    public Bus() {
    }

    public Bus(int departure, int arrival, Time departureTime, Time arrivalTime, int arret1, int arret2, int arret3, int arret4) {
        this.departure = departure;
        this.arrival = arrival;
        this.departureTime = departureTime;
        this.arrivalTime = arrivalTime;
        this.arret1 = arret1;
        this.arret2 = arret2;
        this.arret3 = arret3;
        this.arret4 = arret4;
    }

    public Bus(int id, int departure, int arrival, Time departureTime, Time arrivalTime, int arret1, int arret2, int arret3, int arret4) {
        this(departure, arrival, departureTime, arrivalTime, arret1, arret2, arret3, arret4);
        this.id = id;
    }

    /**
     * The four stops stay at 0 here; call setArrets to define them.
     */
    public Bus(int departure, int arrival, Time departureTime, Time arrivalTime) {
        this.departure = departure;
        this.arrival = arrival;
        this.departureTime = departureTime;
        this.arrivalTime = arrivalTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDeparture() {
        return departure;
    }

    public void setDeparture(int departure) {
        this.departure = departure;
    }

    public int getArrival() {
        return arrival;
    }

    public void setArrival(int arrival) {
        this.arrival = arrival;
    }

    public Time getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Time departureTime) {
        this.departureTime = departureTime;
    }

    public Time getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Time arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    /**
     * Each stop other than -1 is appended, and ", " is added only once the text is non-empty, so
     * the list never starts with a separator. Example: stops 2, -1, 0, -1 with names {"A","B","C"}
     * give "C, A". Every stop that is not -1 must be a valid index into citiesNames.
     */
    public String getCircuit(String[] citiesNames) {
        // Reset on each call so repeated calls do not build on the earlier text.
        circuit = "";
        if (arret1 != -1)
            circuit = citiesNames[arret1];
        if (arret2 != -1)
            circuit = circuit + (circuit.equals("") ? "" : ", ") + citiesNames[arret2];
        if (arret3 != -1)
            circuit = circuit + (circuit.equals("") ? "" : ", ") + citiesNames[arret3];
        if (arret4 != -1)
            circuit = circuit + (circuit.equals("") ? "" : ", ") + citiesNames[arret4];

        return circuit;
    }

    public void setArrets(int arret1, int arret2, int arret3, int arret4) {
        circuit = "";
        this.arret1 = arret1;
        this.arret2 = arret2;
        this.arret3 = arret3;
        this.arret4 = arret4;
    }

    public int getArret1() {
        return arret1;
    }

    public int getArret2() {
        return arret2;
    }

    public int getArret3() {
        return arret3;
    }

    public int getArret4() {
        return arret4;
    }

    @Override
    public String toString() {
        // Prints the raw stop indexes rather than names, and leaves out id.
        return "Bus [departure=" + departure + ", arrival=" + arrival + ", departureTime="
                + departureTime + ", arrivalTime=" + arrivalTime + ", circuit=" + "[" + arret1 + ", " + arret2 + ", " + arret3 + ", " + arret4 + "]";
    }


}
