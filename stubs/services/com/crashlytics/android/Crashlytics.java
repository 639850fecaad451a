// Stand-in for the crash reporting service (Crashlytics): keys for crash reports are only logged.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setString(String key, String value) {
        Log.i("Crashlytics", key + "=" + value);
    }
}
