package com.drabetro.tracker;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.drabetro.tracker.manager.AnalyticsManager;
import com.drabetro.tracker.manager.FragmentMediator;
import com.drabetro.tracker.manager.NetworkManager;
import com.drabetro.tracker.manager.PackageManager;
import com.drabetro.tracker.manager.PreferenceManager;
import com.drabetro.tracker.ui.MainActivity;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import trackingserver.TrackingServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh tracking server replacement and a fresh app. The app's
 * process-wide singletons would outlive one test's application, so they are cleared after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String CAMPAIGN_CODE = "SPRING25";

    protected TrackingServer server;
    protected TrackerApplication app;
    protected PreferenceManager prefs;

    @Before
    public void startServer() throws Exception {
        server = new TrackingServer(CAMPAIGN_CODE);
        System.setProperty(NetworkManager.PROPERTY_SERVER_URL, server.start());
        app = TrackerApplication.getInstance();
        prefs = app.getPreferenceManager();
    }

    /**
     * The next test's application is made before its @Before runs, so the shared state goes here.
     */
    @After
    public void stopServer() throws Exception {
        server.stop();
        for (Class<?> singleton : new Class<?>[]{PackageManager.class, FragmentMediator.class, AnalyticsManager.class}) {
            setStatic(singleton, "instance", null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * A launch after the first: the install referrer was handled before.
     */
    protected MainActivity launch() {
        prefs.storeInstallHandled();
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity launch(Intent intent) {
        return launchControlled(intent).get();
    }

    /**
     * Launches as launch(Intent) does, and hands back the controller that pauses or turns it.
     */
    protected ActivityController<MainActivity> launchControlled(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(300);
        return controller;
    }

    /**
     * Registers the device with the server the way the app does, as a user without a phone.
     */
    protected MainActivity launchRegistered() {
        MainActivity activity = launch();
        waitFor(() -> prefs.getCurrentUserId() > 0);
        return activity;
    }

    /**
     * Adds the packages as typed by hand and waits until the server has answered for each.
     */
    protected void addOnServer(String... ttns) {
        for (String ttn : ttns) {
            PackageManager.getInstance().addPackage(ttn, PackageManager.ACTION_ADD_MANUAL, false);
            waitFor(() -> !app.getDatabaseManager().getPackage(ttn).isPending());
        }
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Runs the main looper for that many milliseconds of its clock.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, as replies of the server arrive on it, until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper's tasks one at a time, without moving its clock further, until the
     * condition holds, so a test can act in the middle of an animation.
     */
    protected static void runTasksUntil(BooleanSupplier condition) {
        for (int task = 0; !condition.getAsBoolean(); task++) {
            assertTrue(task < 1000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * Whether the analytics stand-in logged a hit holding that text.
     */
    protected static boolean analyticsLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T screen(MainActivity activity) {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
