/*
 * Read-only description of a tracking service parsed from JSON: three image URLs under snake_case
 * names plus a timestamp kept as an unparsed string. TrackerServiceManager keys these by service
 * name and picks the normal or active URL for icons.
 */
package com.drabetro.tracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackerService {

    @Expose @SerializedName("image_normal") private String normalImage;
    @Expose @SerializedName("image_active") private String activeImage;
    @Expose @SerializedName("image_default") private String defaultImage;
    @Expose private String timestamp;

    public String getNormalImage() {
        return normalImage;
    }

    public String getActiveImage() {
        return activeImage;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
