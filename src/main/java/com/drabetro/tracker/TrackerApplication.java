/*
 * Builds the app's five shared managers once per process in onCreate and exposes them through the
 * static instance that getInstance returns. A connectivity receiver registered there rechecks the
 * network on each change, posts the result on the default EventBus and, only when connected, asks
 * NetworkManager to run its pending requests. getInstance returns null until onCreate has run, so
 * callers must not use it earlier.
 */
package com.drabetro.tracker;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.drabetro.tracker.database.DatabaseManager;
import com.drabetro.tracker.event.NetworkStateChangedEvent;
import com.drabetro.tracker.manager.NetworkManager;
import com.drabetro.tracker.manager.PartnersManager;
import com.drabetro.tracker.manager.PreferenceManager;
import com.drabetro.tracker.manager.TrackerServiceManager;
import com.drabetro.tracker.util.NetworkUtils;

import de.greenrobot.event.EventBus;

/**
 * Holds the app-wide managers. A connectivity change is posted as NetworkStateChangedEvent, and
 * once the network is back the packages added or deleted offline are sent.
 */
public class TrackerApplication extends Application {

    /**
     * Private and set only in onCreate. Android makes one Application per process, so every
     * getInstance caller sees this object.
     */
    private static TrackerApplication instance;

    private PreferenceManager preferenceManager;
    private DatabaseManager databaseManager;
    private NetworkManager networkManager;
    private PartnersManager partnersManager;
    private TrackerServiceManager trackerServiceManager;

    public static TrackerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the managers are built, so getInstance already returns this application
        // while their constructors run.
        instance = this;
        preferenceManager = new PreferenceManager(this);
        databaseManager = new DatabaseManager(this);
        networkManager = new NetworkManager(this);
        partnersManager = new PartnersManager();
        trackerServiceManager = new TrackerServiceManager();

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's extras are not read. The active network at delivery time decides
                // the answer.
                boolean isConnected = NetworkUtils.isNetworkConnected(context);
                EventBus.getDefault().post(new NetworkStateChangedEvent(isConnected));
                if (isConnected) {
                    networkManager.executePendingRequests();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public PartnersManager getPartnersManager() {
        return partnersManager;
    }

    public TrackerServiceManager getTrackerServicesManager() {
        return trackerServiceManager;
    }
}
