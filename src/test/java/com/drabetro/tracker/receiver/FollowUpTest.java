/*
 * Exercises the follow-up alarm for a processing package. Each test stores one through addPackage,
 * then either broadcasts to AlarmReceiver by hand or waits while the app polls the fake server's
 * "number/history" endpoint. The tests count those calls to check three things: an alarm rechecks
 * a processing package, polling of a package that stays processing ends at five calls, and polling
 * ends after the first call once the server reports another status.
 */
package com.drabetro.tracker.receiver;

import android.content.Intent;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.model.Package;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: the follow-up alarm and the poll of a processing package.
 */
public class FollowUpTest extends AppTestCase {

    private void addPackage(String ttn) {
        launchRegistered();
        addOnServer(ttn);
    }

    @Test
    public void alarmReportsStateAndRechecksProcessingPackage() {
        addPackage("20450000000011");
        // The count is read before the alarm, so the later assertion checks for exactly one extra
        // poll whatever was polled while the package was added.
        int polls = server.callCount("number/history");
        server.report("20450000000011", "sent", "Kyiv", "Lviv");

        // At this alarm the stored package is still processing, so an error naming that status,
        // the user id and the TTN is logged; the poll then picks up the queued "sent" report.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.EXTRA_TTN, "20450000000011"));
        idle(10);
        assertTrue(analyticsLogged("action=Error[Status Processing], label=UserID[" + prefs.getCurrentUserId() + "] TTN[20450000000011]"));
        waitFor(() -> app.getDatabaseManager().getPackage("20450000000011").getStatus() == Package.Status.SENT);
        assertEquals(polls + 1, server.callCount("number/history"));

        Package sent = app.getDatabaseManager().getPackage("20450000000011");
        assertEquals("Kyiv", sent.getSenderCity());
        // A status change brought in by the poll marks the package unread.
        assertTrue(sent.isUnread());

        // The package is now SENT, so this alarm logs Success, while the TTN that is not in the
        // database logs the not-exist error.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.EXTRA_TTN, "20450000000011"));
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.EXTRA_TTN, "20450000000099"));
        idle(10);
        assertTrue(analyticsLogged("action=Success, label="));
        assertTrue(analyticsLogged("action=Error[Package not exist]"));
    }

    @Test
    public void processingPackageIsPolledFiveTimesAtMost() {
        addPackage("20450000000012");
        waitFor(() -> server.callCount("number/history") == 5);
        // After the fifth call, three rounds of idling plus a short real sleep give any further
        // poll time to run; the count must still be five afterwards.
        for (int i = 0; i < 3; i++) {
            idle(2500);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(5, server.callCount("number/history"));
    }

    @Test
    public void pollStopsOnceTheServerReportsAnotherStatus() {
        addPackage("20450000000013");
        // The report is queued before the first poll, so that poll already sees DELIVERED, and the
        // long idle that follows must add no call.
        server.report("20450000000013", "delivered", null, "Odesa");
        waitFor(() -> app.getDatabaseManager().getPackage("20450000000013").getStatus() == Package.Status.DELIVERED);
        idle(10000);
        assertEquals(1, server.callCount("number/history"));
        assertEquals("Odesa", app.getDatabaseManager().getPackage("20450000000013").getReceiverCity());
    }
}
