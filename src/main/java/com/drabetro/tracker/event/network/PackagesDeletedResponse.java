/*
 * Declares no fields beyond NetworkResponse, so its type is all it adds.
 */
package com.drabetro.tracker.event.network;

public class PackagesDeletedResponse extends NetworkResponse {

    public PackagesDeletedResponse() {

    }

}
