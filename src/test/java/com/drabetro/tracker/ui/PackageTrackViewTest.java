/*
 * Checks how PackageTrackView marks a package's progress. One Package is given a new status each
 * time and passed to setPackage again, and after every call the stage labels' text colours and the
 * markers' visibility are read back. The second test builds the view in code. It feeds the view a
 * package parsed with the app's Gson settings, then a bare one, to see the sent date appear and
 * go.
 */
package com.drabetro.tracker.ui;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.widget.PackageTrackView;
import com.drabetro.tracker.util.GsonConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Which stages of the track are active for each status, and where its marker stands.
 */
public class PackageTrackViewTest extends AppTestCase {

    /**
     * Exact ARGB values, alpha included, that the assertions compare with getCurrentTextColor, so
     * any change to the view's colours must be mirrored here.
     */
    private final int active = 0xFF009688;
    private final int inactive = 0xFFBDBDBD;

    private static int color(PackageTrackView view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    private static int visibility(PackageTrackView view, int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void stagesUpToCurrentStatusAreActiveWithOneMarker() {
        // The track view is taken from the inflated package screen layout, with AppTheme applied
        // through the wrapper, so it carries that layout's children and themed attributes.
        PackageTrackView view = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme))
                .inflate(R.layout.fragment_package, null).findViewById(R.id.package_track_view);
        Package aPackage = new Package(1, "20450000000101");

        aPackage.setStatus(Package.Status.RECEIVED);
        view.setPackage(aPackage);
        assertEquals(active, color(view, R.id.package_status_delivered_text));
        assertEquals(active, color(view, R.id.package_status_received_text));
        assertEquals(View.VISIBLE, visibility(view, R.id.ic_marker_received));

        // Going back from RECEIVED to DELIVERED must turn the received label inactive and move the
        // marker, so setPackage has to reset what an earlier call set, not only add to it.
        aPackage.setStatus(Package.Status.DELIVERED);
        view.setPackage(aPackage);
        assertEquals(active, color(view, R.id.package_status_delivered_text));
        assertEquals(inactive, color(view, R.id.package_status_received_text));
        assertEquals(View.GONE, visibility(view, R.id.ic_marker_received));
        assertEquals(View.VISIBLE, visibility(view, R.id.ic_marker_delivered));

        aPackage.setStatus(Package.Status.SENT);
        view.setPackage(aPackage);
        assertEquals(inactive, color(view, R.id.package_status_delivered_text));
        assertEquals(View.GONE, visibility(view, R.id.ic_marker_delivered));
        assertEquals(View.VISIBLE, visibility(view, R.id.ic_marker_sent));
        assertEquals(app.getString(R.string.package_status_from_simple),
                ((TextView) view.findViewById(R.id.package_status_sent_text)).getText().toString());
    }

    @Test
    public void viewMadeInCodeShowsOnlyTheDatesOfItsPackage() {
        PackageTrackView view = new PackageTrackView(new ContextThemeWrapper(app, R.style.AppTheme));
        view.setPackage(GsonConfig.getDefault().fromJson("{\"ttn\":\"20450000000102\",\"status\":\"sent\","
                + "\"history\":[{\"date\":\"2026-03-05 09:30:00\",\"status\":\"sent\"}]}", Package.class));
        assertEquals(View.VISIBLE, visibility(view, R.id.package_sent_date));

        // Reusing the view that showed a date checks that a package built from only a user id and
        // TTN hides the date again.
        view.setPackage(new Package(1, "20450000000103"));
        assertEquals(View.GONE, visibility(view, R.id.package_sent_date));
    }
}
