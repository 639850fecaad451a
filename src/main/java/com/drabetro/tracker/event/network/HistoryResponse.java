/*
 * Gson fills packages from the JSON key "list". isUpdated has no @Expose, so under an expose-only
 * Gson it is never read from JSON; it starts false and changes only through setIsUpdated.
 */
package com.drabetro.tracker.event.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.drabetro.tracker.model.Package;

import java.util.List;

public class HistoryResponse extends NetworkResponse {

    @Expose
    @SerializedName("list")
    private List<Package> packages;

    private boolean isUpdated;

    public List<Package> getPackages() {
        return packages;
    }

    public void setIsUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public boolean isUpdated() {
        return isUpdated;
    }
}
