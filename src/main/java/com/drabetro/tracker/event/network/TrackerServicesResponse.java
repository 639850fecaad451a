/*
 * Gson reads the JSON object under "services" into a map whose keys are that object's member names
 * and whose values are TrackerService objects.
 */
package com.drabetro.tracker.event.network;

import com.google.gson.annotations.Expose;
import com.drabetro.tracker.model.TrackerService;

import java.util.Map;

public class TrackerServicesResponse extends NetworkResponse {

    @Expose
    private Map<String, TrackerService> services;

    public Map<String, TrackerService> getServices() {
        return services;
    }

}
