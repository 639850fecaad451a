/*
 * Handles an alarm broadcast that carries a tracking number (TTN). It looks the package up in the
 * database and sorts its state into an analytics action string. It sends that action as an event,
 * labelled with the current user ID and the TTN, and logs the same category, action and label. For
 * a package that is still processing, it also asks the network manager for fresh info. Intents
 * without the TTN extra are ignored.
 */
package com.drabetro.tracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.manager.AnalyticsManager;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String EXTRA_TTN = "extra_ttn";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_TTN)) {

            String ttn = intent.getStringExtra(EXTRA_TTN);
            Package aPackage = TrackerApplication.getInstance().getDatabaseManager().getPackage(ttn);

            // The action stays "Success" unless one of the checks below matches. That covers any
            // non-null status other than EXPIRED and PROCESSING.
            String status = "Success";
            boolean isNeedToRequestInfo = false;

            // Only the first matching branch sets the action. A null package is tested before any
            // field is read, and a deleted package is reported as deleted whatever its status is.
            if (aPackage == null) {
                status = "Error[Package not exist]";
            } else if (aPackage.isDeleted()) {
                status = "Error[Package deleted]";
            } else if (aPackage.getStatus() == null) {
                status = "Error[Status NULL]";
            } else if (aPackage.getStatus() == Package.Status.EXPIRED) {
                status = "Error[Status Expired]";
            } else if (aPackage.getStatus() == Package.Status.PROCESSING) {
                status = "Error[Status Processing]";
                // This is the only case that triggers a network request, even though the action
                // reported is still an error.
                isNeedToRequestInfo = true;
            }

            // The same category string is used for the analytics event and for the debug log
            // below.
            String categoryStr = "\u0421\u0442\u0430\u0442\u0443\u0441 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u044f";
            String labelStr = "UserID[" + TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId() + "] TTN[" + ttn + "]";

            AnalyticsManager.getInstance().sendEvent(categoryStr, status, labelStr);

            String analyticStr = "\n" +
                    "Category: " + categoryStr + "\n" +
                    "Action: " + status + "\n" +
                    "Label: " + labelStr;

            Logger.logD(AlarmReceiver.class.getSimpleName(), analyticStr);

            if (isNeedToRequestInfo) {
                TrackerApplication.getInstance().getNetworkManager().requestTTNInfo(ttn, 1);
            }
        }
    }
}
