// Stand-in for the push service's (Parse) app-open tracking: it only logs the intent.
package com.parse;

import android.content.Intent;
import android.util.Log;

public class ParseAnalytics {

    public static void trackAppOpenedInBackground(Intent intent) {
        Log.i("Parse", "app opened with " + intent);
    }
}
