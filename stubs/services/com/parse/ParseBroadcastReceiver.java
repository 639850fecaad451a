// Stand-in for the push service's (Parse) own receiver, which gets the pushes that are not the
// app's: it only logs them.
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ParseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Parse", "push service receiver got " + intent);
    }
}
