package com.drabetro.tracker.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson for the server's JSON: only @Expose fields, dates as "yyyy-MM-dd HH:mm:ss".
 */
public class GsonConfig {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static Gson instance;

    public static Gson getDefault() {
        if (instance == null) {
            instance = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .setDateFormat(DATE_FORMAT)
                    .create();
        }
        return instance;
    }
}
