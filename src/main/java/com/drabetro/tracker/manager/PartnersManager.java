/*
 * Caches partner descriptions keyed by partner id, loaded once from preferences at construction
 * and written back as a whole map on every store. The image getters take a partner's image by URL
 * or fall back to a generated image, and checkPartner asks the network manager for any id not yet
 * cached.
 */
package com.drabetro.tracker.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.model.Partner;
import com.drabetro.tracker.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

public class PartnersManager {

    private Map<Integer, Partner> partners;

    /**
     * When preferences return null the cache starts empty, so every image lookup falls to the
     * generated images.
     */
    public PartnersManager() {
        partners = TrackerApplication.getInstance().getPreferenceManager().getPartners();
        if (partners == null) {
            partners = new HashMap<>();
        }
    }

    /**
     * Returns the live cache; changes made through it are not persisted until the next
     * storePartner.
     */
    public Map<Integer, Partner> getPartners() {
        return partners;
    }

    public void storePartner(int partnerID, Partner partner) {
        partners.put(partnerID, partner);
        TrackerApplication.getInstance().getPreferenceManager().storePartners(partners);
    }

    public Bitmap getDefaultImageForPartner(Context context, int partnerID) {
        Partner partner = getPartners().get(partnerID);
        return partner == null ? ImageUtils.createDefaultActiveImage(context) :
                ImageUtils.getImageForUrl(context, partner.getActiveImage());
    }

    public Bitmap getNormalImageForPartner(Context context, int partnerID) {
        Partner partner = getPartners().get(partnerID);
        return partner == null ? ImageUtils.createDefaultNormalImage(context) :
                ImageUtils.getImageForUrl(context, partner.getNormalImage());
    }

    public Bitmap getActiveImageForPartner(Context context, int partnerID) {
        Partner partner = getPartners().get(partnerID);
        return partner == null ? ImageUtils.createDefaultActiveImage(context) :
                ImageUtils.getImageForUrl(context, partner.getActiveImage());
    }

    public void checkPartner(int partnerID) {
        // Ids of zero or below are never requested, and ids already cached are not requested
        // again.
        if (partnerID > 0 && partners.get(partnerID) == null) {
            TrackerApplication.getInstance().getNetworkManager().requestPartners(partnerID);
        }
    }
}
