/*
 * Typed getters and setters over the key-value storage inherited from PreferenceHelper, with one
 * private key per setting. Simple values go straight to storeValue and the get*Value helpers. The
 * tracker-service and partner maps are turned into JSON strings with Gson and parsed back with a
 * TypeToken, so their generic key and value types survive. PartnersManager and
 * TrackerServiceManager read these maps once on construction and rewrite them whole on every
 * change.
 */
package com.drabetro.tracker.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabetro.tracker.model.Partner;
import com.drabetro.tracker.model.TrackerService;

import java.lang.reflect.Type;
import java.util.Map;

public class PreferenceManager extends PreferenceHelper {

    /**
     * Each key names exactly one stored value; renaming a key leaves data saved under the old name
     * unreachable.
     */
    private static final String KEY_USER_ID = "key_user_id";
    private static final String KEY_IS_SUBSCRIBED = "key_is_subscribed";
    private static final String KEY_TRACKER_SERVICES = "key_tracker_services";
    private static final String KEY_PARTNERS = "key_partners";
    private static final String KEY_VERSION_CODE = "key_version_code";
    private static final String KEY_PHONE = "key_phone";
    private static final String KEY_IS_CONFIRMED = "key_is_confirmed";
    private static final String KEY_IS_INSTALL_FROM_PARTNER = "key_is_install_from_partner";
    private static final String KEY_CAMPAIGN = "key_campaign";
    private static final String KEY_CAMPAIGN_CODE = "key_campaign_code";
    private static final String KEY_IS_START_WITH_ADD_PACKAGE_TRACKED = "key_is_start_with_add_package_tracked";
    private static final String KEY_IS_INSTALL_HANDLED = "key_is_install_handled";
    private static final String KEY_IS_APP_RATED = "key_is_app_rated";

    private final Gson gson = new Gson();

    public PreferenceManager(Context context) {
        super(context);
    }

    public void setCurrentUserId(int userID) {
        storeValue(KEY_USER_ID, userID);
    }

    public int getCurrentUserId() {
        return getIntValue(KEY_USER_ID);
    }

    public void setIsSubscribed(boolean isSubscribed) {
        storeValue(KEY_IS_SUBSCRIBED, isSubscribed);
    }

    public boolean isSubscribed() {
        return getBooleanValue(KEY_IS_SUBSCRIBED);
    }

    /**
     * The anonymous TypeToken subclass keeps the full Map<String, TrackerService> type, which
     * erasure would otherwise drop, so values come back as TrackerService objects rather than
     * generic maps.
     */
    public Map<String, TrackerService> getTrackingServices() {
        final Type mapType = new TypeToken<Map<String, TrackerService>>() {}.getType();

        // Gson returns null for a null string, and the managers replace that result with an empty
        // map.
        return gson.fromJson(getStringValue(KEY_TRACKER_SERVICES), mapType);
    }

    public void storeTrackingServices(Map<String, TrackerService> services) {
        storeValue(KEY_TRACKER_SERVICES, gson.toJson(services));
    }

    /**
     * Gson writes Integer keys as JSON strings, so partner 5 is stored under "5", and the
     * TypeToken turns that back into Integer 5 on read.
     */
    public Map<Integer, Partner> getPartners() {
        final Type type = new TypeToken<Map<Integer, Partner>>() {}.getType();

        return gson.fromJson(getStringValue(KEY_PARTNERS), type);
    }

    public void storePartners(Map<Integer, Partner> partners) {
        storeValue(KEY_PARTNERS, gson.toJson(partners));
    }

    public void storeVersionCode(int versionCode) {
        storeValue(KEY_VERSION_CODE, versionCode);
    }

    public int getStoredVersionCode() {
        return getIntValue(KEY_VERSION_CODE);
    }

    public void storePhone(String phone) {
        storeValue(KEY_PHONE, phone);
    }

    public String getStoredPhone() {
        return getStringValue(KEY_PHONE);
    }

    public void setIsConfirmed(boolean isConfirmed) {
        storeValue(KEY_IS_CONFIRMED, isConfirmed);
    }

    public boolean isConfirmed() {
        return getBooleanValue(KEY_IS_CONFIRMED);
    }

    public void setInstallFromPartner(boolean isFromPartner) {
        storeValue(KEY_IS_INSTALL_FROM_PARTNER, isFromPartner);
    }

    public boolean isInstallFromPartner() {
        return getBooleanValue(KEY_IS_INSTALL_FROM_PARTNER);
    }

    public void storeCampaign(String campaign) {
        storeValue(KEY_CAMPAIGN, campaign);
    }

    public String getCampaign() {
        return getStringValue(KEY_CAMPAIGN);
    }

    public void storeCampaignCode(String campaignCode) {
        storeValue(KEY_CAMPAIGN_CODE, campaignCode);
    }

    public String getCampaignCode() {
        return getStringValue(KEY_CAMPAIGN_CODE);
    }

    public boolean isStartWithAddPackageTracked() {
        return getBooleanValue(KEY_IS_START_WITH_ADD_PACKAGE_TRACKED);
    }

    public void setStartWithAddPackageTracked(boolean is) {
        storeValue(KEY_IS_START_WITH_ADD_PACKAGE_TRACKED, is);
    }

    /**
     * Only ever records true; no method here clears the flag.
     */
    public void storeInstallHandled() {
        storeValue(KEY_IS_INSTALL_HANDLED, true);
    }

    public boolean isInstallHandled() {
        return getBooleanValue(KEY_IS_INSTALL_HANDLED);
    }

    public void setAppRated(boolean value) {
        storeValue(KEY_IS_APP_RATED, value);
    }

    public boolean isAppRated() {
        return getBooleanValue(KEY_IS_APP_RATED);
    }
}
