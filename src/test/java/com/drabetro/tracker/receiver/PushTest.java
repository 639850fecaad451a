/*
 * Checks how the app handles a push broadcast that carries a JSON payload under "com.parse.Data".
 * The first test registers itself on the default EventBus so that onEvent collects updated TTNs.
 * It sends a push through push, then inspects the stored package, the posted notification and the
 * screen that the notification's intent opens. The second test sends a push for an unknown TTN and
 * one with no TTN at all, and expects no notification, no stored row and a single receiver log
 * line.
 */
package com.drabetro.tracker.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.event.TTNUpdatedEvent;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.MainActivity;
import com.drabetro.tracker.ui.fragment.PackageFragment;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: a push update for a stored package.
 */
public class PushTest extends AppTestCase {

    /**
     * Filled by onEvent only after the test registers with EventBus, in arrival order, so index 0
     * holds the first update.
     */
    private final List<String> updated = new ArrayList<>();

    /**
     * EventBus finds this handler by its name onEvent and routes TTNUpdatedEvent instances to it.
     */
    public void onEvent(TTNUpdatedEvent event) {
        updated.add(event.getTtn());
    }

    private void push(String data) {
        // The broadcast uses the action that Parse pushes arrive with; the short idle lets the
        // receiver's queued work finish before the caller asserts.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data));
        idle(10);
    }

    /**
     * Robolectric's shadow NotificationManager keeps every posted notification, so tests can read
     * them without a status bar.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushUpdatesPackageNotifiesAndItsNotificationShowsThePackage() {
        prefs.setCurrentUserId(9);
        Package stored = new Package(9, "20450000000091");
        stored.setSenderCity("Київ");
        stored.setService("express");
        app.getDatabaseManager().savePackage(stored);
        EventBus.getDefault().register(this);

        // The payload carries a status, a receiver city and a link, but no sender city and no
        // service.
        push("{\"ttn\":\"20450000000091\",\"status\":\"received\",\"receiver_city\":\"Львів\",\"link\":\"https://service.example/track?pkgttn=20450000000091\"}");
        Package pushed = app.getDatabaseManager().getPackage("20450000000091");
        assertEquals(Package.Status.RECEIVED, pushed.getStatus());
        // The stored sender city is kept although the push lacks it, whereas the service stored
        // before as "express" must be null after the push.
        assertEquals("Київ", pushed.getSenderCity());
        assertEquals("Львів", pushed.getReceiverCity());
        assertNull(pushed.getService());
        assertTrue(pushed.isUnread());
        assertEquals("20450000000091", updated.get(0));

        // The notification's title is the TTN and its text is the localized string for the pushed
        // status.
        Notification notification = notifications().get(0);
        assertEquals("20450000000091", shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.status_received), shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The install is marked handled before the saved content intent launches MainActivity,
        // which must then show PackageFragment for the pushed TTN.
        prefs.storeInstallHandled();
        ActivityController<MainActivity> controller = launchControlled(open);
        MainActivity activity = controller.get();
        assertTrue(screen(activity) instanceof PackageFragment);
        assertEquals("20450000000091", ((PackageFragment) screen(activity)).getPackageTTN());

        // Back on the list, a turn of the screen keeps the list.
        activity.onBackPressed();
        // Back press and recreate each get an idle so their fragment transactions settle before
        // the next step.
        idle(500);
        controller.recreate();
        idle(500);
        assertTrue(screen(controller.get()) instanceof PackagesListFragment);
    }

    @Test
    public void pushForUnknownPackageOrWithoutOneChangesNothing() {
        push("{\"ttn\":\"20450000000099\",\"status\":\"received\"}");
        // This payload has only an alert and no ttn field.
        push("{\"alert\":\"Скидки недели\"}");
        assertTrue(notifications().isEmpty());
        assertNull(app.getDatabaseManager().getPackage("20450000000099"));
        // Across both pushes, exactly one line starting with this text is logged under the Parse
        // tag.
        assertEquals(1, ShadowLog.getLogsForTag("Parse").stream()
                .filter(item -> item.msg.startsWith("push service receiver got")).count());
    }
}
