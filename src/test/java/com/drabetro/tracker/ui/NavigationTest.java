/*
 * Walks MainActivity between its screens and asserts the fragment shown after each move. It uses
 * the floating button, a list row click, the home menu item and back presses. back presses back
 * and waits for the transition, and screenViewLogged checks the analytics record of each screen
 * view by its screen name. The second test checks two cases: back without stored packages returns
 * to the intro, and back from the code confirmation returns to phone entry.
 */
package com.drabetro.tracker.ui;

import android.widget.EditText;
import android.widget.ListView;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.fragment.AddPackageFragment;
import com.drabetro.tracker.ui.fragment.IntroFragment;
import com.drabetro.tracker.ui.fragment.PackageFragment;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;
import com.drabetro.tracker.ui.fragment.RegistrationConfirmFragment;
import com.drabetro.tracker.ui.fragment.RegistrationFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertTrue;

/**
 * Jobs 17 and 18: moving between the screens, and the screen views reaching analytics.
 */
public class NavigationTest extends AppTestCase {

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        // The idle lets the back transition finish, so the caller's screen check sees the new
        // fragment.
        idle(500);
    }

    private static boolean screenViewLogged(String screenName) {
        // Builds the expected text of a screen-view record, e.g. "screen=Посылка
        // {type=screenview}" for the package screen.
        return analyticsLogged("screen=" + screenName + " {type=screenview}");
    }

    @Test
    public void floatingButtonBackAndHomeMoveBetweenScreens() {
        prefs.setCurrentUserId(3);
        // One stored package for the current user makes the launch open the list, with a row to
        // click.
        app.getDatabaseManager().savePackage(new Package(3, "20450000000003"));
        MainActivity activity = launch();
        assertTrue(screen(activity) instanceof PackagesListFragment);

        activity.findViewById(R.id.floating_action_button).performClick();
        idle(1000);
        assertTrue(screen(activity) instanceof AddPackageFragment);
        back(activity);
        assertTrue(screen(activity) instanceof PackagesListFragment);

        ListView list = screen(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(1000);
        assertTrue(screen(activity) instanceof PackageFragment);
        back(activity);
        assertTrue(screen(activity) instanceof PackagesListFragment);

        // The home item on the list opens the registration screen, and back returns to the list.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle(500);
        assertTrue(screen(activity) instanceof RegistrationFragment);
        back(activity);
        assertTrue(screen(activity) instanceof PackagesListFragment);

        // Each of the four screens visited above must have logged its screen view.
        assertTrue(screenViewLogged("Список посылок"));
        assertTrue(screenViewLogged("Добавление посылки"));
        assertTrue(screenViewLogged("Посылка"));
        assertTrue(screenViewLogged("Регистрация"));
    }

    @Test
    public void backGoesToIntroWithoutPackagesAndFromPinToPhone() {
        prefs.setCurrentUserId(4);
        // A user id with no stored packages starts on the intro, so back from the add screen
        // returns to the intro rather than the list.
        MainActivity activity = launch();
        assertTrue(screen(activity) instanceof IntroFragment);
        screen(activity).getView().findViewById(R.id.link_add_package).performClick();
        idle(1000);
        assertTrue(screen(activity) instanceof AddPackageFragment);
        back(activity);
        assertTrue(screen(activity) instanceof IntroFragment);

        // Opening phone registration from the intro and pressing back returns to the intro.
        screen(activity).getView().findViewById(R.id.button_reg_phone).performClick();
        idle(500);
        back(activity);
        assertTrue(screen(activity) instanceof IntroFragment);

        screen(activity).getView().findViewById(R.id.button_reg_phone).performClick();
        idle(500);
        ((EditText) screen(activity).getView().findViewById(R.id.edit_phone)).setText("0501112233");
        screen(activity).getView().findViewById(R.id.button_continue).performClick();
        // The confirmation screen appears only after the continue action completes, hence waitFor;
        // back from it returns to phone entry.
        waitFor(() -> screen(activity) instanceof RegistrationConfirmFragment);
        back(activity);
        assertTrue(screen(activity) instanceof RegistrationFragment);
    }
}
