/*
 * Handles push broadcasts by parsing the JSON under the Parse data key into a Package. If it has a
 * TTN, its fields are merged into the stored, non-deleted package with that TTN, which is then
 * saved, announced with a TTNUpdatedEvent and shown as a notification that opens MainActivity. The
 * services and partners managers then check the package's service and partner IDs. A payload that
 * doesn't parse or has no TTN goes to Parse's own receiver instead. A TTN whose stored package is
 * missing or deleted is dropped with no notification.
 */
package com.drabetro.tracker.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.drabetro.tracker.R;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.event.TTNUpdatedEvent;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.MainActivity;
import com.drabetro.tracker.util.GsonConfig;
import com.parse.ParseBroadcastReceiver;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class PushBroadcastReceiver extends BroadcastReceiver{

    private static final String KEY_PARSE_DATA = "com.parse.Data";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null && intent.getExtras() != null){

            String jsonData = intent.getExtras().getString(KEY_PARSE_DATA);
            Package pushPackage = null;
            try{
                // Gson returns null for a null string, and malformed JSON is caught and leaves
                // null. Either way the push falls through to the Parse receiver in the else
                // branch.
                pushPackage = GsonConfig.getDefault().fromJson(jsonData, Package.class);
            }catch (JsonSyntaxException exc){

            }

            if(pushPackage != null && !TextUtils.isEmpty(pushPackage.getTTN())){
                Package aPackage = TrackerApplication.getInstance().getDatabaseManager().getPackage(pushPackage.getTTN());
                // A known TTN with no stored package, or a deleted one, is ignored here and is not
                // passed on to Parse.
                if(aPackage != null && !aPackage.isDeleted()){

                    // City and status are overwritten only when the push provides a non-empty
                    // value, so a partial push keeps the stored ones.
                    if(!TextUtils.isEmpty(pushPackage.getSenderCity())){
                        aPackage.setSenderCity(pushPackage.getSenderCity());
                    }

                    if(!TextUtils.isEmpty(pushPackage.getReceiverCity())){
                        aPackage.setReceiverCity(pushPackage.getReceiverCity());
                    }

                    if(pushPackage.getStatus() != null){
                        aPackage.setStatus(pushPackage.getStatus());
                    }

                    // The date is the time of receipt, not a time taken from the payload.
                    aPackage.setUnread(true);
                    aPackage.setDate(new Date());
                    // Link, service and partner ID are copied as they are, even when the push
                    // lacks them, so a missing value replaces the stored one.
                    aPackage.setLink(pushPackage.getLink());
                    aPackage.setService(pushPackage.getService());
                    aPackage.setPartnerID(pushPackage.getPartnerID());

                    // The package is saved before the event is posted, so subscribers that reload
                    // from the database see the new data.
                    TrackerApplication.getInstance().getDatabaseManager().updatePackage(aPackage);

                    EventBus.getDefault().post(new TTNUpdatedEvent(aPackage.getTTN()));

                    String title;
                    // An empty alias falls back to the raw TTN as the notification title.
                    if(TextUtils.isEmpty(aPackage.getAlias())){
                        title = aPackage.getTTN();
                    }else{
                        title = aPackage.getAlias();
                    }

                    //send notification
                    //set up notification intent
                    Intent resultIntent = new Intent(context, MainActivity.class);
                    resultIntent.putExtra(MainActivity.ARGUMENT_UPDATED_PACKAGE, aPackage.getTTN());
                    resultIntent.putExtra(KEY_PARSE_DATA, jsonData);
                    // The payload's hash is the request code, so different payloads get separate
                    // PendingIntents, each keeping its own extras. A repeat of the same payload
                    // reuses one, and FLAG_UPDATE_CURRENT refreshes its extras.
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(context, jsonData.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    int statusTextId = Package.getStringResByStatus(aPackage.getStatus());

                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // The vibration pattern waits 300 ms, vibrates for 300 ms, then pauses 300 ms.
                    // Auto-cancel removes the notification once it is tapped.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle(title)
                                    .setContentText(context.getString(statusTextId))
                                    .setAutoCancel(true)
                                    .setVibrate(new long[] { 300, 300, 300 })
                                    .setSound(soundUri)
                                    .setContentIntent(resultPendingIntent);
                    NotificationManager mNotifyMgr =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Build the notification and issues it with notification manager.
                    mNotifyMgr.notify(NotificationID.getID(), mBuilder.build());

                    TrackerApplication.getInstance().getTrackerServicesManager().checkService(aPackage.getService());
                    TrackerApplication.getInstance().getPartnersManager().checkPartner(aPackage.getPartnerID());
                }
            }else{
                // Anything that isn't a usable package update is handed to Parse's standard
                // receiver, so its default push handling still runs.
                ParseBroadcastReceiver parseReceiver = new ParseBroadcastReceiver();
                parseReceiver.onReceive(context, intent);
            }
        }
    }
}
