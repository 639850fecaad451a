/*
 * Tests the package screen, copying and sharing a package, and the rate button on the package
 * screen and on the list. store parses a package from JSON through GsonConfig with fixed cities,
 * link and a given status and history, and saves it for user 8. openPackage launches and opens the
 * first list row. view and text read the current screen's views, and tapRateBar sends a raw touch
 * through the window.
 */
package com.drabetro.tracker.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;
import com.drabetro.tracker.util.GsonConfig;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9, 10 and 11: a package's screen, copying and sharing it, and rating the app.
 */
public class PackageDetailsTest extends AppTestCase {

    private static final String TTN = "20450000000081";
    /**
     * The link ends with the TTN, and the share test expects the sent text to end with the TTN, a
     * space and this link.
     */
    private static final String LINK = "https://service.example/track?pkgttn=" + TTN;

    /**
     * The JSON is joined as plain strings, so history must be the inner text of a JSON array; an
     * empty string gives an empty history.
     */
    private void store(String status, String history) {
        prefs.setCurrentUserId(8);
        Package stored = GsonConfig.getDefault().fromJson("{\"ttn\":\"" + TTN + "\",\"status\":\"" + status
                + "\",\"sender_city\":\"Київ\",\"receiver_city\":\"Одеса\",\"link\":\"" + LINK
                + "\",\"history\":[" + history + "]}", Package.class);
        // The user id must match the current user set above for the stored package to belong to
        // that user.
        stored.setUserId(8);
        stored.setDate(new java.util.Date());
        app.getDatabaseManager().savePackage(stored, true);
    }

    private MainActivity openPackage() {
        // Assumes the launch lands on the list and the stored package is its first row.
        MainActivity activity = launch();
        ListView list = screen(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(1000);
        return activity;
    }

    private static View view(MainActivity activity, int id) {
        // Lookups go through the current screen's view, so ids missing from that screen give null.
        return screen(activity).getView().findViewById(id);
    }

    /**
     * A finger's tap on the screen at the left end of the rate bar, clear of the floating button.
     */
    private static void tapRateBar(MainActivity activity) {
        // The tap lands one bar height in from the bar's left edge, at its vertical middle. For
        // example, a 48-pixel bar at window position (0, 600) is tapped at (48, 624). Because the
        // events go through the decor view, whichever view is on top at that point receives them.
        View bar = view(activity, R.id.btn_rate);
        int[] location = new int[2];
        bar.getLocationInWindow(location);
        long time = SystemClock.uptimeMillis();
        // Down and up share one timestamp and carry no meta state.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                    location[0] + bar.getHeight(), location[1] + bar.getHeight() / 2f, 0));
        }
        idle(100);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    @Test
    public void detailsShowTrackMarkReadAndSaveAlias() {
        // The two history entries give sent and delivered dates whose day numbers start the shown
        // date texts; with no received entry, its date view is hidden.
        store("delivered", "{\"date\":\"2026-03-05 10:00:00\",\"status\":\"sent\"},"
                + "{\"date\":\"2026-03-07 18:30:00\",\"status\":\"delivered\"}");
        MainActivity activity = openPackage();
        assertEquals(TTN, text(activity, R.id.package_ttn));
        // Opening the screen marks the package read.
        assertFalse(app.getDatabaseManager().getPackage(TTN).isUnread());
        assertTrue(text(activity, R.id.package_sent_date).startsWith("05 "));
        assertTrue(text(activity, R.id.package_delivered_date).startsWith("07 "));
        assertEquals(View.GONE, view(activity, R.id.package_received_date).getVisibility());
        assertEquals(String.format(activity.getString(R.string.package_status_to), "Одеса"),
                text(activity, R.id.package_status_delivered_text));
        // Only the marker of the last stage reached is shown, and the track stays unshifted at
        // translation 0.
        assertEquals(View.VISIBLE, view(activity, R.id.ic_marker_delivered).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.ic_marker_sent).getVisibility());
        assertEquals(0f, view(activity, R.id.package_track_view).getTranslationX(), 0f);

        EditText alias = (EditText) view(activity, R.id.edit_alias);
        alias.setText("Подарок");
        // The done action on the keyboard saves the alias.
        alias.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Подарок", app.getDatabaseManager().getPackage(TTN).getAlias());

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Pasting the clip into the alias field leaves only the TTN-like word from the text,
        // "RA123456789UA".
        clipboard.setPrimaryClip(ClipData.newPlainText("sms", "Посылка RA123456789UA отправлена"));
        alias.setText("");
        alias.onTextContextMenuItem(android.R.id.paste);
        assertEquals("RA123456789UA", alias.getText().toString());

        // Text typed but not confirmed is still saved when back leaves the screen.
        alias.setText("Книги");
        activity.onBackPressed();
        idle(500);
        assertTrue(screen(activity) instanceof PackagesListFragment);
        assertEquals("Книги", app.getDatabaseManager().getPackage(TTN).getAlias());
    }

    @Test
    public void processingPackageShowsUnregisteredNoticeInsteadOfTrack() {
        // A processing package shows the notice fully opaque, slides the track aside and offers no
        // share item.
        store("processing", "");
        MainActivity activity = openPackage();
        assertEquals(1f, view(activity, R.id.unregistered_container).getAlpha(), 0f);
        assertTrue(view(activity, R.id.package_track_view).getTranslationX() > 0);
        assertNull(((Toolbar) view(activity, R.id.toolbar)).getMenu().findItem(R.id.share));
    }

    @Test
    public void ttnTapCopiesItAndShareSendsLinkToChosenApp() {
        store("sent", "");
        MainActivity activity = openPackage();
        // Tapping the TTN copies it to the clipboard and shows a snackbar confirming the copy.
        view(activity, R.id.package_ttn).performClick();
        idle(100);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TTN, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(SnackbarManager.getCurrentSnackbar());
        assertEquals(activity.getString(R.string.text_copy_to_clipboard), SnackbarManager.getCurrentSnackbar().getText().toString());

        // A fake app that answers ACTION_SEND with text/plain, so the share list has an entry for
        // it.
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Send";
        messenger.activityInfo.applicationInfo = new ApplicationInfo();
        messenger.activityInfo.applicationInfo.packageName = "org.example.messenger";
        messenger.nonLocalizedLabel = "Messenger";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);

        assertNotNull(((Toolbar) view(activity, R.id.toolbar)).getMenu().findItem(R.id.share));
        screen(activity).onOptionsItemSelected(new RoboMenuItem(R.id.share));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists two entries and the messenger is the one at index 1; the started intent
        // is aimed at its package.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.messenger", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(TTN + " " + LINK));
    }

    @Test
    public void rateButtonOpensMarketAndIsHiddenFromThenOn() throws Exception {
        store("sent", "");
        MainActivity activity = openPackage();
        View rate = view(activity, R.id.btn_rate);
        assertEquals(View.VISIBLE, rate.getVisibility());
        // Clicking opens the market page for the app's id and records the app as rated, so the bar
        // is hidden once the screen resumes again.
        rate.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.drabetro.tracker", market.getDataString());
        assertTrue(prefs.isAppRated());
        screen(activity).onResume();
        assertEquals(View.GONE, rate.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void listRateBarOffersRatingOnceFivePackagesExist() throws Exception {
        store("sent", "");
        // Adds three packages ending 82 to 84, four in all with the stored one; the bar is then
        // invisible and a tap starts nothing.
        for (int i = 2; i <= 4; i++) {
            app.getDatabaseManager().savePackage(new Package(8, "2045000000008" + i));
        }
        MainActivity activity = launch();
        assertEquals(View.INVISIBLE, view(activity, R.id.btn_rate).getVisibility());
        tapRateBar(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The fifth package makes the bar visible, a tap opens the market, and once the app is
        // rated the bar becomes invisible on resume.
        app.getDatabaseManager().savePackage(new Package(8, "20450000000085"));
        activity = launch();
        assertEquals(View.VISIBLE, view(activity, R.id.btn_rate).getVisibility());
        tapRateBar(activity);
        assertEquals("market://details?id=com.drabetro.tracker", shadowOf(activity).getNextStartedActivity().getDataString());
        screen(activity).onResume();
        assertEquals(View.INVISIBLE, view(activity, R.id.btn_rate).getVisibility());
    }
}
