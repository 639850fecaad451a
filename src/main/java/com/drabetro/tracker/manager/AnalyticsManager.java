/*
 * Sends screen views and events to a Google Analytics tracker through one shared instance. The
 * first getInstance call builds it with the application context, creates the tracker and fills a
 * map from fragment classes to the screen names reported for them. sendScreenViewEvent looks up
 * that map, sets the name on the tracker and sends a view hit; sendEvent sends a hit with a
 * category, action and label.
 */
package com.drabetro.tracker.manager;

import android.content.Context;
import android.support.annotation.StringDef;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.ui.fragment.AddPackageFragment;
import com.drabetro.tracker.ui.fragment.IntroFragment;
import com.drabetro.tracker.ui.fragment.PackageFragment;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;
import com.drabetro.tracker.ui.fragment.RegistrationConfirmFragment;
import com.drabetro.tracker.ui.fragment.RegistrationFragment;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {

    public static final String CATEGORY_USER_ACTION = "User Action";
    public static final String CATEGORY_PARCEL = "Посылки";
    public static final String CATEGORY_WITHOUT_REGISTRATION = "Без регистрации";
    public static final String CATEGORY_BY_SMS = "По СМС";
    public static final String CATEGORY_ADD_STATUS = "Статус добавления";
    public static final String ACTION_SHARE = "Share";

    private static AnalyticsManager instance;

    private final Tracker tracker;
    private Map<Class, String> screenNames;

    /**
     * Lint-level check that sendEvent receives one of the five category constants; ACTION_SHARE is
     * an action value, so it is not listed here.
     */
    @StringDef({CATEGORY_USER_ACTION,
            CATEGORY_PARCEL,
            CATEGORY_WITHOUT_REGISTRATION,
            CATEGORY_BY_SMS,
            CATEGORY_ADD_STATUS})
    public @interface Category {}

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager(TrackerApplication.getInstance());
        }
        return instance;
    }

    /**
     * screenNames has to exist before createScreenNames runs, which is why the map is created
     * first.
     */
    private AnalyticsManager(Context context) {
        screenNames = new HashMap<>();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker("UA-00000000-0");
        createScreenNames();
    }

    private void createScreenNames() {
        screenNames.put(AddPackageFragment.class, "Добавление посылки");
        screenNames.put(PackageFragment.class, "Посылка");
        screenNames.put(PackagesListFragment.class, "Список посылок");
        screenNames.put(IntroFragment.class, "Приветствие");
        screenNames.put(RegistrationFragment.class, "Регистрация");
        screenNames.put(RegistrationConfirmFragment.class, "Ввод пина");
    }

    /**
     * A class missing from the map, such as any fragment not listed in createScreenNames, yields
     * null, and that null is what setScreenName receives.
     */
    public void sendScreenViewEvent(Class clazz) {
        tracker.setScreenName(screenNames.get(clazz));
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void sendEvent(@Category String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction(action)
                                    .setLabel(label).build());
    }
}
