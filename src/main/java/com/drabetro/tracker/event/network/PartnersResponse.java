/*
 * With no @SerializedName, Gson reads partners from the JSON key of the same name, "partners".
 */
package com.drabetro.tracker.event.network;

import com.google.gson.annotations.Expose;
import com.drabetro.tracker.model.Partner;

import java.util.List;

public class PartnersResponse extends NetworkResponse {

    @Expose
    private List<Partner> partners;

    public List<Partner> getPartners() {
        return partners;
    }

}
