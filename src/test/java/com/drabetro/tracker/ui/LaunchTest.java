/*
 * Checks which first screen MainActivity shows and how the intro waits for device registration.
 * isLinksPageEnabled reads the intro's state, and waitFor lets the background registration store a
 * user id. The tests cover a first launch online, a recreation while the intro is waiting, a first
 * launch offline, and later launches whose start screen depends on stored packages and on whether
 * the user is confirmed.
 */
package com.drabetro.tracker.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.manager.FragmentMediator;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.fragment.IntroFragment;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestCase {

    private MainActivity firstLaunch() {
        // The launcher intent is the one a tap on the home-screen icon sends.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The intro counts as enabled only when the phone registration button is visible and its
     * progress view is gone, meaning it no longer waits for registration.
     */
    private static boolean isLinksPageEnabled(MainActivity activity) {
        View intro = screen(activity).getView();
        return intro.findViewById(R.id.button_reg_phone).getVisibility() == View.VISIBLE
                && intro.findViewById(R.id.progress).getVisibility() == View.GONE;
    }

    @Test
    public void firstLaunchShowsIntroRegistersDeviceAndEnablesLinks() {
        MainActivity activity = firstLaunch();
        assertTrue(screen(activity) instanceof IntroFragment);
        assertTrue("the links page waits for the registration", !isLinksPageEnabled(activity));

        // Registration is done once a positive user id is stored; the short idle lets the intro
        // react before the install flag and the enabled state are checked.
        waitFor(() -> prefs.getCurrentUserId() > 0);
        idle(100);
        assertTrue(prefs.isInstallHandled());
        assertTrue(screen(activity) instanceof IntroFragment);
        assertTrue(isLinksPageEnabled(activity));
    }

    @Test
    public void introTurnedWhileWaitingKeepsItsNextButtonAndIsEnabledByTheRegistration() {
        ActivityController<MainActivity> controller = launchControlled(new Intent(Intent.ACTION_MAIN));
        // Recreating before registration ends must still leave the new intro's next button able to
        // move the pager to page 1, and the new instance must be enabled once registration
        // completes.
        controller.recreate();
        View intro = screen(controller.get()).getView();
        intro.findViewById(R.id.button_next).performClick();
        assertEquals(1, ((ViewPager) intro.findViewById(R.id.view_pager)).getCurrentItem());
        waitFor(() -> prefs.getCurrentUserId() > 0);
        idle(100);
        assertTrue(isLinksPageEnabled(controller.get()));
    }

    @Test
    public void firstLaunchOfflineShowsToastAndEnablesIntro() {
        // Offline, registration shows the no-internet toast, the intro is enabled anyway, and the
        // user id stays 0.
        setOnline(false);
        MainActivity activity = firstLaunch();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity) instanceof IntroFragment);
        assertTrue(isLinksPageEnabled(activity));
        assertEquals(0, prefs.getCurrentUserId());
    }

    @Test
    public void laterLaunchOpensListWhenPackagesExistOrUserIsConfirmed() {
        prefs.setCurrentUserId(7);
        // A stored user id alone is not enough: with no packages and no confirmation, the intro
        // shows.
        assertTrue(screen(launch()) instanceof IntroFragment);

        // One stored package for the same user makes the list the start screen, titled with the
        // packages title.
        app.getDatabaseManager().savePackage(new Package(7, "20450000000001"));
        MainActivity activity = launch();
        assertTrue(screen(activity) instanceof PackagesListFragment);
        Toolbar toolbar = screen(activity).getView().findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.title_packages), toolbar.getTitle());

        // With only a deleted package left, the list still opens because the user is now
        // confirmed.
        app.getDatabaseManager().setPackageDeleted("20450000000001", true);
        prefs.setIsConfirmed(true);
        activity = launch();
        assertTrue(screen(activity) instanceof PackagesListFragment);
        // A confirmed user's start page offers no registration.
        FragmentMediator.getInstance().showIntroFragment();
        idle(500);
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.button_reg_phone).getVisibility());
    }
}
