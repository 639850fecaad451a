/*
 * Drives adding a package through the add screen, a scanned barcode result, a shared link and
 * PackageManager directly, then checks the stored fields. openAddScreen and type go through the
 * UI, and waitFor lets the app's background server answers land in the database. The tests also
 * cover the follow-up alarm set after a save, fetching the icon of an unknown service, when the
 * camera runs, TTN validation, and reviving a deleted package.
 */
package com.drabetro.tracker.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.manager.PackageManager;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.receiver.AlarmReceiver;
import com.drabetro.tracker.ui.fragment.AddPackageFragment;
import com.drabetro.tracker.ui.fragment.IntroFragment;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;

import me.dm7.barcodescanner.zbar.Result;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4, 5, 6 and 15: adding a package typed, scanned or from a link, and the icons of its
 * service.
 */
public class AddPackageTest extends AppTestCase {

    /**
     * Launches with a registered user and taps the add link on the first screen; the idle lets the
     * screen change finish, so screen then returns AddPackageFragment.
     */
    private MainActivity openAddScreen() {
        MainActivity activity = launchRegistered();
        idle(100);
        screen(activity).getView().findViewById(R.id.link_add_package).performClick();
        idle(1000);
        return activity;
    }

    /**
     * The add screen must already be showing, because both views are looked up on the current
     * screen's view.
     */
    private static void type(MainActivity activity, String ttn) {
        View view = screen(activity).getView();
        ((EditText) view.findViewById(R.id.edit_ttn)).setText(ttn);
        view.findViewById(R.id.button_add_ttn).performClick();
    }

    @Test
    public void typedTtnIsSavedPendingSentAndShownWithServerAnswer() throws IOException {
        MainActivity activity = openAddScreen();
        // The spaces typed are dropped from the stored TTN: "2045 0000 0000 01" is saved as
        // "20450000000001".
        type(activity, "2045 0000 0000 01");
        Package saved = app.getDatabaseManager().getPackage("20450000000001");
        assertEquals(PackageManager.ACTION_ADD_MANUAL, saved.getAddingMethod());
        idle(500);
        // After saving, the app returns to the list and passes the new TTN as the selected item
        // argument.
        assertTrue(screen(activity) instanceof PackagesListFragment);
        assertEquals("20450000000001", screen(activity).getArguments().getString(PackagesListFragment.ARGUMENT_SELECTED_ITEM));

        // The package is saved pending first; only the server's answer clears the pending flag and
        // fills in the service, status and link.
        waitFor(() -> !app.getDatabaseManager().getPackage("20450000000001").isPending());
        Package answered = app.getDatabaseManager().getPackage("20450000000001");
        assertEquals("express", answered.getService());
        assertEquals(Package.Status.PROCESSING, answered.getStatus());
        assertTrue(answered.getLink().endsWith("pkgttn=20450000000001"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The next alarm must fire about ten minutes from now: trigger time minus now minus 600000
        // ms must lie within one minute either way.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 10 * 60 * 1000) < 60 * 1000);
        // The alarm's PendingIntent targets AlarmReceiver with the TTN in EXTRA_TTN, the same
        // extra the follow-up tests broadcast by hand.
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), check.getComponent().getClassName());
        assertEquals("20450000000001", check.getStringExtra(AlarmReceiver.EXTRA_TTN));

        // Job 15: the unknown service is fetched, its images saved, and the row redrawn with them.
        waitFor(() -> new File(app.getFilesDir(), "service_express_normal.png").exists()
                && app.getTrackerServicesManager().getServices().containsKey("express"));
        // The row is checked through the first child of the list, which is the only stored package
        // here.
        waitFor(() -> {
            ListView list = screen(activity).getView().findViewById(android.R.id.list);
            ImageView image = list.getChildAt(0).findViewById(R.id.package_image);
            return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16;
        });
        // No descriptor may still point at the image file, which shows that the stream used to
        // read it was closed.
        assertEquals("the read image file is closed", 0, openDescriptors(new File(app.getFilesDir(), "service_express_normal.png")));
    }

    /**
     * Counts this process's open descriptors that point to the file by reading each symbolic link
     * under /proc/self/fd, so it needs a system that exposes /proc. The target is resolved with
     * toRealPath so that it compares equal to the resolved links. Descriptors that close or cannot
     * be read during the scan count as not matching.
     */
    private static long openDescriptors(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Returns the newest message under the ZBar tag, or null when none has been logged; the camera
     * test uses it to see whether the scanner started.
     */
    private static String lastCameraLog() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("ZBar");
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    @Test
    public void cameraRunsOnlyWhileAddScreenIsResumedAndKeyboardStillResizesIt() {
        prefs.setCurrentUserId(5);
        prefs.storeInstallHandled();
        // Launched with a plain MAIN intent and a registered user, so the first screen carries the
        // add link.
        ActivityController<MainActivity> controller = launchControlled(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        screen(activity).getView().findViewById(R.id.link_add_package).performClick();
        // Paused and resumed while the screen slides in, before the scanner exists.
        runTasksUntil(() -> screen(activity) instanceof AddPackageFragment
                && screen(activity).getView().findViewById(R.id.edit_ttn).getTranslationX() > 0);
        // Pausing, resuming and pausing again during the slide must not start the camera; after
        // the idle there is still no ZBar log at all.
        controller.pause().resume().pause();
        idle(1000);
        assertNull(lastCameraLog());
        // Only this last resume, with the add screen in place and the activity resumed, logs
        // "camera started".
        controller.resume();
        assertEquals("camera started", lastCameraLog());
        // The soft-input mode is masked to its adjust bits, so the check holds whatever state bits
        // are also set.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

    @Test
    public void emptyOrInvalidTtnIsRefused() {
        MainActivity activity = openAddScreen();
        // Blank input gives the empty toast and a hyphenated number gives the invalid toast;
        // neither stores a package or leaves the add screen.
        type(activity, "  ");
        assertEquals(activity.getString(R.string.ttn_is_empty), ShadowToast.getTextOfLatestToast());
        type(activity, "2045-0000");
        assertEquals(activity.getString(R.string.ttn_is_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getDatabaseManager().getAllPackages().isEmpty());
        assertTrue(screen(activity) instanceof AddPackageFragment);
    }

    @Test
    public void scannedTtnIsAddedHalfASecondLater() {
        MainActivity activity = openAddScreen();
        AddPackageFragment fragment = screen(activity);
        Result result = new Result();
        result.setContents("RA123456789UA");
        // A scan result fills the TTN field at once, but the package is saved only after a 500 ms
        // delay.
        fragment.handleResult(result);
        assertEquals("RA123456789UA", ((EditText) fragment.getView().findViewById(R.id.edit_ttn)).getText().toString());
        assertNull(app.getDatabaseManager().getPackage("RA123456789UA"));

        idle(500);
        assertEquals(PackageManager.ACTION_ADD_SCAN, app.getDatabaseManager().getPackage("RA123456789UA").getAddingMethod());
        // For this letter TTN the answer sets the service to "post", not the "express" seen for
        // the digit TTNs.
        waitFor(() -> "post".equals(app.getDatabaseManager().getPackage("RA123456789UA").getService()));
    }

    private static Intent linkTo(String ttn) {
        // The TTN travels in the pkgttn query parameter of a VIEW link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/track?pkgttn=" + ttn));
    }

    @Test
    public void sharedLinkAddsItsPackageAndOpensList() {
        // Registering first makes the link launch land straight on the list.
        launchRegistered();
        MainActivity activity = launch(linkTo("20450000000002"));
        assertTrue(screen(activity) instanceof PackagesListFragment);
        assertEquals(PackageManager.ACTION_ADD_LINK, app.getDatabaseManager().getPackage("20450000000002").getAddingMethod());
        waitFor(() -> !app.getDatabaseManager().getPackage("20450000000002").isPending());
    }

    @Test
    public void linkBeforeRegistrationWaitsPendingUntilRegistered() {
        // Without a registered user the intro shows and the linked package waits pending. Once
        // registration completes, the list opens and the package is sent, with exactly one save
        // call.
        MainActivity activity = launch(linkTo("20450000000003"));
        assertTrue(screen(activity) instanceof IntroFragment);
        assertTrue(app.getDatabaseManager().getPackage("20450000000003").isPending());

        waitFor(() -> screen(activity) instanceof PackagesListFragment);
        waitFor(() -> !app.getDatabaseManager().getPackage("20450000000003").isPending());
        assertEquals(1, server.callCount("number/save"));
    }

    @Test
    public void deletedPackageAddedAgainIsRevivedAndSentAgain() {
        launchRegistered();
        addOnServer("20450000000004");
        PackageManager packageManager = PackageManager.getInstance();

        // Adding a deleted TTN again revives it with the new adding method, marks it pending and
        // unread, and sends it again, which is the server's second save call.
        app.getDatabaseManager().setPackageDeleted("20450000000004", true);
        packageManager.addPackage("20450000000004", PackageManager.ACTION_ADD_SCAN, true);
        Package revived = app.getDatabaseManager().getPackage("20450000000004");
        assertFalse(revived.isDeleted());
        assertTrue(revived.isPending());
        assertTrue(revived.isUnread());
        assertEquals(PackageManager.ACTION_ADD_SCAN, revived.getAddingMethod());
        waitFor(() -> server.callCount("number/save") == 2);

        // A TTN stored already and not deleted is left as it is, whatever its case.
        packageManager.addPackage("ra000000001ua", PackageManager.ACTION_ADD_MANUAL, false);
        // The upper-case lookup finds the package added in lower case, and the second add leaves
        // its manual adding method in place.
        packageManager.addPackage("RA000000001UA", PackageManager.ACTION_ADD_SCAN, false);
        assertEquals(PackageManager.ACTION_ADD_MANUAL, app.getDatabaseManager().getPackage("RA000000001UA").getAddingMethod());
    }

    @Test
    public void ttnOfLettersDigitsAndUnderscoreIsValid() {
        PackageManager packageManager = PackageManager.getInstance();
        // Letters of either case, digits and underscore pass; a space, a hyphen or a Cyrillic
        // letter each make the TTN invalid.
        assertTrue(packageManager.isTTNValid("RA_123456789ua"));
        assertFalse(packageManager.isTTNValid("2045 0000"));
        assertFalse(packageManager.isTTNValid("2045-0000"));
        assertFalse(packageManager.isTTNValid("204500ї"));
    }
}
