/*
 * Gson fills userId from the JSON key "user_id"; when that key is absent the int keeps its default
 * of 0.
 */
package com.drabetro.tracker.event.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceRegistrationResponse extends NetworkResponse {

    @Expose
    @SerializedName("user_id")
    private int userId;

    public int getUserId() {
        return userId;
    }
}
