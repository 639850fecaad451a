/*
 * Drives MainActivity's package list. Packages are put in the local database or on the test
 * server, the activity is launched, and the rows, the adapter count and the database flags are
 * checked after refreshes, deletions and connectivity changes. Helpers pull to refresh through the
 * layout's private listener and open a row's delete button with a raw long press. Several tests
 * point the server URL property at port 1 on the loopback address so that network calls fail, and
 * then check what the app keeps pending.
 */
package com.drabetro.tracker.ui;

import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.database.DatabaseManager;
import com.drabetro.tracker.event.IconUpdatedEvent;
import com.drabetro.tracker.manager.NetworkManager;
import com.drabetro.tracker.manager.PackageManager;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.fragment.IntroFragment;

import de.greenrobot.event.EventBus;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 7, 8 and 14: the list, its sync with the server, deleting, and sending what waited for the
 * network.
 */
public class PackagesListTest extends AppTestCase {

    private DatabaseManager db;

    private static ListView list(MainActivity activity) {
        return screen(activity).getView().findViewById(android.R.id.list);
    }

    private static TextView rowText(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * Pulls the list down: the layout shows its progress and calls its listener.
     */
    private void refresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = screen(activity).getView().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field, and setRefreshing(true) only
        // shows the spinner without notifying that listener. So the listener is fetched by
        // reflection and called directly, as a real pull would do, and getDeclaredField throws if
        // the field has another name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The app turning the spinner off marks the end of the refresh, whether it succeeded or
        // failed; the short idle then lets the list show the result.
        waitFor(() -> !swipe.isRefreshing());
        idle(100);
    }

    @Test
    public void rowsShowAliasRouteStatusDateAndUnreadInBold() throws Exception {
        prefs.setCurrentUserId(5);
        db = app.getDatabaseManager();
        Package read = new Package(5, "20450000000021");
        read.setAlias("Книги");
        read.setSenderCity("Київ");
        read.setReceiverCity("Львів");
        read.setStatus(Package.Status.SENT);
        Calendar march = Calendar.getInstance();
        march.set(2026, Calendar.MARCH, 5, 9, 30);
        read.setDate(march.getTime());
        db.savePackage(read);
        Package unread = new Package(5, "20450000000022");
        unread.setSenderCity("Київ");
        unread.setUnread(true);
        db.savePackage(unread);

        MainActivity activity = launch();
        // Row 0 is the package saved second: the unread one with no alias, receiver city or date
        // set.
        View first = list(activity).getChildAt(0);
        View second = list(activity).getChildAt(1);
        assertEquals("20450000000022", rowText(first, R.id.package_title).getText().toString());
        // With only a sender city known, the route line is hidden, the title falls back to the TTN
        // and the status text to processing.
        assertEquals(View.GONE, rowText(first, R.id.package_route).getVisibility());
        assertEquals(activity.getString(R.string.status_processing), rowText(first, R.id.package_status).getText().toString());
        // A package with no date set shows a time of day in HH:mm form, while the dated one below
        // shows its day of month first.
        assertTrue(rowText(first, R.id.package_date).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(Typeface.BOLD, rowText(first, R.id.package_title).getTypeface().getStyle());

        assertEquals("Книги", rowText(second, R.id.package_title).getText().toString());
        assertEquals("Київ \u203a Львів", rowText(second, R.id.package_route).getText().toString());
        assertEquals(activity.getString(R.string.status_sent), rowText(second, R.id.package_status).getText().toString());
        assertTrue(rowText(second, R.id.package_date).getText().toString().startsWith("05 "));
        // A null typeface counts as not bold, hence the null check before isBold.
        assertFalse(rowText(second, R.id.package_title).getTypeface() != null
                && rowText(second, R.id.package_title).getTypeface().isBold());
    }

    @Test
    public void refreshSavesNewUpdatesChangedAndRemovesGonePackages() throws Exception {
        launchRegistered();
        db = app.getDatabaseManager();
        addOnServer("20450000000031", "20450000000032", "20450000000033");
        MainActivity activity = launch();
        // Here and below the adapter is taken to hold one item beyond the packages, hence the
        // minus one.
        assertEquals(3, list(activity).getAdapter().getCount() - 1);

        // One package saved under this user elsewhere, one changed by its carrier, and one the
        // server no longer has.
        new URL(System.getProperty(NetworkManager.PROPERTY_SERVER_URL) + "number/save?user_id="
                + prefs.getCurrentUserId() + "&ttn=20450000000034").openStream().close();
        server.report("20450000000032", "delivered", "Київ", "Одеса");
        // Removes the third package on the server through the app without touching its local row.
        // Waiting for that delete call means the server no longer has the package when the refresh
        // runs.
        app.getNetworkManager().requestRemovePackages(Arrays.asList("20450000000033"));
        waitFor(() -> server.callCount("number/delete") == 1);

        refresh(activity);
        assertTrue(db.getPackage("20450000000034").isUnread());
        Package changed = db.getPackage("20450000000032");
        assertEquals(Package.Status.DELIVERED, changed.getStatus());
        assertEquals("Одеса", changed.getReceiverCity());
        assertTrue(changed.isUnread());
        assertFalse(db.getPackage("20450000000031").isUnread());
        // The package the server dropped is kept locally but flagged deleted, so the count stays
        // at three: the newly saved one takes its place.
        assertTrue(db.getPackage("20450000000033").isDeleted());
        assertEquals(3, list(activity).getAdapter().getCount() - 1);
        // The refresh sends its own delete for the dropped package, the second such call, after
        // which its row is no longer pending.
        waitFor(() -> server.callCount("number/delete") == 2 && !db.getPackage("20450000000033").isPending());
    }

    @Test
    public void failedRefreshEndsProgress() throws Exception {
        prefs.setCurrentUserId(5);
        app.getDatabaseManager().savePackage(new Package(5, "20450000000035"));
        MainActivity activity = launch();
        // The test relies on nothing listening on port 1, so the refresh fails; the progress view
        // must still be hidden and the stored package kept.
        System.setProperty(NetworkManager.PROPERTY_SERVER_URL, "http://127.0.0.1:1/api/");
        refresh(activity);
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.progress).getVisibility());
        assertEquals(1, list(activity).getAdapter().getCount() - 1);
    }

    /**
     * Holds a finger on the row until the long press reveals its delete button.
     */
    private static View deleteButton(MainActivity activity, int position) {
        // Only ACTION_DOWN is sent, at the row's centre; with no up event, the press is still held
        // when the idle runs past the long-press delay.
        ListView list = list(activity);
        View row = list.getChildAt(position);
        int[] location = new int[2];
        row.getLocationOnScreen(location);
        long downTime = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
                location[0] + row.getWidth() / 2f, location[1] + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(down);
        idle(1000);
        View delete = row.findViewById(R.id.button_delete);
        assertTrue(delete.isShown());
        return delete;
    }

    private static void deleteRow(MainActivity activity, int position) {
        deleteButton(activity, position).performClick();
        // Gives the row's collapse time to finish before the caller reads the list.
        idle(500);
    }

    @Test
    public void deletedRowCollapsesAndPackageIsDeletedHereAndOnServer() {
        launchRegistered();
        db = app.getDatabaseManager();
        addOnServer("20450000000041", "20450000000042", "20450000000043");
        MainActivity activity = launch();

        // The list reloaded while the row collapses still loses only that package.
        View row = list(activity).getChildAt(0);
        deleteButton(activity, 0).performClick();
        // Stops as soon as the collapsing row has an explicit positive height, so the event below
        // arrives mid-collapse; the test relies on that event reloading the list.
        runTasksUntil(() -> row.getLayoutParams().height > 0);
        EventBus.getDefault().post(new IconUpdatedEvent());
        idle(500);
        assertTrue(db.getPackage("20450000000043").isDeleted());
        assertEquals(2, list(activity).getAdapter().getCount() - 1);

        deleteRow(activity, 0);
        assertTrue(db.getPackage("20450000000042").isDeleted());
        waitFor(() -> !db.getPackage("20450000000042").isPending());
        assertEquals(2, server.callCount("number/delete"));
        assertEquals(1, list(activity).getAdapter().getCount() - 1);
        assertTrue("the row shown next has its height back", list(activity).getChildAt(0).getHeight() > 0);

        // Unconfirmed, the last package deleted leads back to the intro; the failed delete waits.
        System.setProperty(NetworkManager.PROPERTY_SERVER_URL, "http://127.0.0.1:1/api/");
        deleteRow(activity, 0);
        waitFor(() -> screen(activity) instanceof IntroFragment);
        idle(500);
        // The delete that could not reach port 1 leaves the package deleted locally and still
        // pending.
        assertTrue(db.getPackage("20450000000041").isPending());
        assertTrue(db.getPackage("20450000000041").isDeleted());
    }

    @Test
    public void backOnlineSendsWhatWaitedAndRetriesRegistration() throws Exception {
        setOnline(false);
        MainActivity activity = launch();
        db = app.getDatabaseManager();
        assertEquals(0, prefs.getCurrentUserId());
        // Added while offline and before any user id exists, so the package has to wait until
        // registration and a connection are possible.
        PackageManager.getInstance().addPackage("20450000000051", PackageManager.ACTION_ADD_MANUAL, false);

        setOnline(true);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The test expects the first connectivity broadcast to be taken as the starting state and
        // ignored; only the second starts registration and sends the waiting package.
        app.sendBroadcast(change);
        idle(500);
        assertEquals("the first change is the state at start", 0, prefs.getCurrentUserId());
        app.sendBroadcast(change);
        waitFor(() -> prefs.getCurrentUserId() > 0 && !db.getPackage("20450000000051").isPending());

        // Registered, a package deleted while the server can't be reached goes once it can.
        String url = System.getProperty(NetworkManager.PROPERTY_SERVER_URL);
        System.setProperty(NetworkManager.PROPERTY_SERVER_URL, "http://127.0.0.1:1/api/");
        db.setPackageDeleted("20450000000051", true);
        app.getNetworkManager().requestRemovePackages(Arrays.asList("20450000000051"));
        idle(500);
        System.setProperty(NetworkManager.PROPERTY_SERVER_URL, url);
        assertTrue(db.getPackage("20450000000051").isPending());
        app.sendBroadcast(change);
        waitFor(() -> !db.getPackage("20450000000051").isPending());
        // Only one delete is counted, because the earlier attempt went to port 1 and never reached
        // this server.
        assertEquals(1, server.callCount("number/delete"));
    }
}
