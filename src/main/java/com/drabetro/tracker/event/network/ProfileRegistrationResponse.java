/*
 * Declares no fields beyond NetworkResponse; only its type sets it apart.
 */
package com.drabetro.tracker.event.network;

public class ProfileRegistrationResponse extends NetworkResponse {

    public ProfileRegistrationResponse() {
    }

}
