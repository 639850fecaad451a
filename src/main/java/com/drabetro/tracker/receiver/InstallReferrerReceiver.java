package com.drabetro.tracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.manager.PreferenceManager;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Receives the install referrer, stores partner and campaign data in preferences, then forwards
 * the same intent to the Google Analytics receiver.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    // Google recommended parameters
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_CONTENT = "utm_content";

    public static final String URL_KEY_REFERRER = "referrer";

    // Extra parameters
    public static final String MEDIUM_PARTNER = "partner";

    @Override
    public void onReceive(Context context, Intent intent) {

        HashMap<String, String> installValues = parseInstallValues(intent);

        //get all parameters
        String utmMedium = installValues.get(UTM_MEDIUM);
        String campaign = installValues.get(UTM_CAMPAIGN);
        String campaignCode = installValues.get(UTM_CONTENT);

        PreferenceManager prefManager = TrackerApplication.getInstance().getPreferenceManager();

        // Constant first, so a missing utm_medium (null) simply fails the check.
        if (MEDIUM_PARTNER.equals(utmMedium)) {
            // Store the fact that the app was installed from a partner's site
            prefManager.setInstallFromPartner(true);
        }

        // Store the campaign and its code
        if (!TextUtils.isEmpty(campaign)) {
            // Empty or missing values skip the store call entirely.
            prefManager.storeCampaign(campaign);
        }
        if(!TextUtils.isEmpty(campaignCode)){
            prefManager.storeCampaignCode(campaignCode);
        }

        // Mark this install handled
        prefManager.storeInstallHandled();

        // Call to Google service's receiver
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    /**
     * Parses the key/value pairs of the "referrer" extra of the intent
     */
    private HashMap<String, String> parseInstallValues(Intent intent) {

        HashMap<String, String> values = new HashMap<>();

        if (intent != null && intent.hasExtra(URL_KEY_REFERRER)) {

            // The whole referrer is decoded before splitting, so an encoded '&' or '=' inside a
            // value also acts as a separator. One with a broken escape is read as it came.
            String referrer = intent.getStringExtra(URL_KEY_REFERRER);
            try {
                referrer = URLDecoder.decode(referrer);
            } catch (IllegalArgumentException e) { }

            for (String pair : referrer.split("&")) {
                String[] fields = pair.split("=");

                // Pairs with no '=' or more than one are dropped: "a=b=c" splits into 3 fields,
                // and "a=" into 1 because split drops trailing empty strings.
                if (fields.length == 2) {
                    values.put(fields[0], fields[1]);
                }
            }
        }

        // Empty when the intent is null or has no referrer, so every lookup in onReceive returns
        // null.
        return values;
    }
}
