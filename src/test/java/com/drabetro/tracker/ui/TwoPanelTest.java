/*
 * Checks the two-pane list on a large landscape screen. The activity is built through an
 * ActivityController so it can be recreated under other qualifiers. A row click must put a
 * PackageFragment into the list fragment's child container, and the selection must survive
 * rotation both ways. The second test drives FragmentMediator only through EventBus events.
 */
package com.drabetro.tracker.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.event.ListPackageActionEvent;
import com.drabetro.tracker.manager.FragmentMediator;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.fragment.PackageFragment;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 16: on a large landscape screen the list shows the selected package beside it.
 */
@Config(qualifiers = "large-land")
public class TwoPanelTest extends AppTestCase {

    private static PackageFragment detail(MainActivity activity) {
        // Returns null until a package is shown, since it looks only in the list fragment's child
        // container.
        return (PackageFragment) screen(activity).getChildFragmentManager().findFragmentById(R.id.package_frame_container);
    }

    @Test
    public void rowClickShowsPackageBesideHighlightedRowAndKeepsItOnRotation() {
        prefs.setCurrentUserId(6);
        app.getDatabaseManager().savePackage(new Package(6, "20450000000061"));
        app.getDatabaseManager().savePackage(new Package(6, "20450000000062"));
        prefs.storeInstallHandled();
        // The controller is kept so the same activity can be recreated below under other
        // qualifiers.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        MainActivity activity = controller.get();
        View list = screen(activity).getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_package).getVisibility());
        assertNull(detail(activity));

        ListView rows = list.findViewById(android.R.id.list);
        // Position and id 1 pick the second row, which the test expects to hold the package saved
        // first.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        idle(1000);
        assertEquals("20450000000061", detail(activity).getPackageTTN());
        assertEquals(View.GONE, list.findViewById(R.id.empty_package).getVisibility());
        // The row's front view being selected is the highlight of the chosen package.
        assertTrue(rows.getChildAt(1).findViewById(R.id.front_view).isSelected());
        assertEquals("20450000000061", ((TextView) detail(activity).getView().findViewById(R.id.package_ttn)).getText().toString());

        // Turned to portrait, the list opens the package selected last.
        RuntimeEnvironment.setQualifiers("large-port");
        // Changing qualifiers and then recreating acts as a rotation; in portrait, the selected
        // package itself becomes the screen.
        controller.recreate();
        idle(1000);
        activity = controller.get();
        assertTrue(screen(activity) instanceof PackageFragment);
        assertEquals("20450000000061", ((PackageFragment) screen(activity)).getPackageTTN());

        // And back to landscape, the package screen becomes the list with that package.
        RuntimeEnvironment.setQualifiers("large-land");
        controller.recreate();
        idle(1000);
        activity = controller.get();
        assertTrue(screen(activity) instanceof PackagesListFragment);
        assertEquals("20450000000061", detail(activity).getPackageTTN());
    }

    @Test
    public void selectionIsRememberedUntilThatPackageIsDeleted() {
        FragmentMediator mediator = FragmentMediator.getInstance();
        // The assertions right after each post rely on the mediator receiving events before post
        // returns; deleting another TTN leaves the selection alone.
        EventBus.getDefault().post(new ListPackageActionEvent("A1", ListPackageActionEvent.Action.SELECTED));
        EventBus.getDefault().post(new ListPackageActionEvent("B2", ListPackageActionEvent.Action.DELETED));
        assertEquals("A1", mediator.getLastSelectedPackageTTN());
        EventBus.getDefault().post(new ListPackageActionEvent("A1", ListPackageActionEvent.Action.DELETED));
        assertNull(mediator.getLastSelectedPackageTTN());
    }
}
