// Stand-in for the push service's (Parse) installation: this device's record with a random id,
// kept for the process. Saving always succeeds, and the callback comes on the main thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseInstallation {

    private static ParseInstallation current;

    private final String installationId = UUID.randomUUID().toString();
    private final Map<String, Object> values = new HashMap<>();

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        Log.i("Parse", "installation " + installationId + " saved " + values);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null);
                }
            });
        }
    }
}
