/*
 * Answers screen-class questions from the current resource configuration, and opens the app's
 * store page while recording in preferences that the app was rated.
 */
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.drabetro.tracker.TrackerApplication;

/**
 * The app's screen classes and its market page.
 */
public class DisplayUtils {

    public static boolean isLargeLand(Context context) {
        return isLarge(context) && getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargePort(Context context) {
        return isLarge(context) && getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }

    private static boolean isLarge(Context context) {
        // The masked size is compared with >=, so extra-large screens also count as large.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static int getOrientation(Context context) {
        // The configuration is read on every call, so the answer follows rotation.
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Opens the app's page in the market app, and from then on counts
     * the app as rated.
     */
    public static void showMarketPage(Context context) {
        // If no app handles the market: link, startActivity throws and the rated flag is not set.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
        TrackerApplication.getInstance().getPreferenceManager().setAppRated(true);
    }
}
