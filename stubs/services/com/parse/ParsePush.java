// Stand-in for the push service's (Parse) channel subscription: it always succeeds, on the main
// thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ParsePush {

    public static void subscribeInBackground(final String channel, final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("Parse", "subscribed to channel '" + channel + "'");
                callback.done(null);
            }
        });
    }
}
