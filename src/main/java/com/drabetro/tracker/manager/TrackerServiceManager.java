/*
 * Caches tracker-service descriptions keyed by service name, loaded once from preferences and
 * saved back as a whole map after each storeService. The image getters use a service's image URLs
 * when it is cached and generated images when it is not. checkService asks the network manager for
 * services missing from the cache.
 */
package com.drabetro.tracker.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.model.TrackerService;
import com.drabetro.tracker.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

public class TrackerServiceManager {

    private Map<String, TrackerService> services;

    public TrackerServiceManager() {
        // A null result from preferences leaves an empty cache, so every image lookup then falls
        // to the generated images.
        services = TrackerApplication.getInstance().getPreferenceManager().getTrackingServices();
        if (services == null) {
            services = new HashMap<>();
        }
    }

    /**
     * The live map is returned; edits made through it stay in memory until storeService next
     * writes the map.
     */
    public Map<String, TrackerService> getServices() {
        return services;
    }

    public void storeService(String service, TrackerService trackerService) {
        services.put(service, trackerService);
        TrackerApplication.getInstance().getPreferenceManager().storeTrackingServices(services);
    }

    public Bitmap getDefaultImageForService(Context context, String service) {
        final TrackerService trackerService = getServices().get(service);
        return trackerService == null ? ImageUtils.createDefaultActiveImage(context) :
                ImageUtils.getImageForUrl(context, trackerService.getActiveImage());
    }

    public Bitmap getNormalImageForService(Context context, String service) {
        final TrackerService trackerService = getServices().get(service);
        return trackerService == null ? ImageUtils.createDefaultNormalImage(context) :
                ImageUtils.getImageForUrl(context, trackerService.getNormalImage());
    }

    public Bitmap getActiveImageForService(Context context, String service) {
        final TrackerService trackerService = getServices().get(service);
        return trackerService == null ? ImageUtils.createDefaultActiveImage(context) :
                ImageUtils.getImageForUrl(context, trackerService.getActiveImage());
    }

    public void checkService(String service) {
        // Null and empty names are skipped, and a name already cached triggers no request.
        if (!TextUtils.isEmpty(service) && services.get(service) == null) {
            TrackerApplication.getInstance().getNetworkManager().requestTrackerServices(service);
        }
    }
}
