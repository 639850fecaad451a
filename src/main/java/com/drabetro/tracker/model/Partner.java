/*
 * Describes one partner as parsed from JSON: a numeric id, a name and three image URLs named
 * image_normal, image_active and image_default. PartnersManager keys these by id, reads the normal
 * and active URLs for icons, and persists them through PreferenceManager's plain Gson, where
 * @Expose does not filter fields.
 */
package com.drabetro.tracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Partner {

    @Expose private int id;
    @Expose private String name;
    @Expose @SerializedName("image_normal") private String normalImage;
    @Expose @SerializedName("image_active") private String activeImage;
    /**
     * Not read by PartnersManager, which generates its own image for an unknown partner.
     */
    @Expose @SerializedName("image_default") private String defaultImage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNormalImage() {
        return normalImage;
    }

    public void setNormalImage(String normalImage) {
        this.normalImage = normalImage;
    }

    public String getActiveImage() {
        return activeImage;
    }

    public void setActiveImage(String activeImage) {
        this.activeImage = activeImage;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
    }
}
