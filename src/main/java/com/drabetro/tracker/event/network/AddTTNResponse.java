/*
 * Gson maps the JSON key "package" onto mPackage, because package is a Java keyword and cannot be
 * a field name; the setter can replace it afterwards.
 */
package com.drabetro.tracker.event.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.drabetro.tracker.model.Package;

public class AddTTNResponse extends NetworkResponse {

    @Expose
    @SerializedName("package")
    private Package mPackage;

    public Package getPackage() {
        return mPackage;
    }

    public void setPackage(Package mPackage) {
        this.mPackage = mPackage;
    }
}
