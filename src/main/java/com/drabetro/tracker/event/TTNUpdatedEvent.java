/*
 * Immutable event carrying one TTN string fixed at construction.
 */
package com.drabetro.tracker.event;

public class TTNUpdatedEvent {

    private String ttn;

    public TTNUpdatedEvent(String ttn) {
        this.ttn = ttn;
    }

    public String getTtn() {
        return ttn;
    }

}
