/*
 * Draws a package's three-stage route (sent, delivered, received) from a Package model. setPackage
 * first returns every stage to its inactive look and hides markers and dates. It then shows the
 * date for each stage found in the history, fills the sender and receiver city labels, activates
 * the styling up to the current status, and shows a marker on the current stage. The child views
 * are looked up in init, which must have run before setPackage: views made in code run it in the
 * constructor, and views inflated from XML run it in onFinishInflate.
 */
package com.drabetro.tracker.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drabetro.tracker.R;
import com.drabetro.tracker.model.Package;

import java.text.SimpleDateFormat;

public class PackageTrackView extends FrameLayout {
    /**
     * Day, abbreviated month name in the default locale, and hour from 1 to 24 with minutes.
     */
    private static final String FORMAT_DATE_TIME = "dd MMM kk:mm";

    private TextView dateSent;
    private TextView dateDelivered;
    private TextView dateReceived;
    private TextView sentText;
    private TextView deliveredText;
    private TextView receivedText;
    private View deliveredStatus;
    private View receivedStatus;
    private View sentBottomPath;
    private View deliveredTopPath;
    private View deliveredBottomPath;
    private View receivedTopPath;
    private View markerSent;
    private View markerDelivered;
    private View markerReceived;

    /**
     * Made in code, the view gets no onFinishInflate, so it finds its children here.
     */
    public PackageTrackView(Context context) {
        super(context);
        inflate();
        init();
    }

    public PackageTrackView(Context context, AttributeSet attrs) {
        // When built from XML, init waits for onFinishInflate, which runs once the children exist.
        super(context, attrs);
        inflate();
    }

    private void inflate() {
        inflate(getContext(), R.layout.widget_package_tracker, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        dateSent = (TextView) this.findViewById(R.id.package_sent_date);
        dateDelivered = (TextView) this.findViewById(R.id.package_delivered_date);
        dateReceived = (TextView) this.findViewById(R.id.package_received_date);
        sentText = (TextView) this.findViewById(R.id.package_status_sent_text);
        deliveredText = (TextView) this.findViewById(R.id.package_status_delivered_text);
        receivedText = (TextView) this.findViewById(R.id.package_status_received_text);

        deliveredStatus = this.findViewById(R.id.status_icon_delivered);
        receivedStatus = this.findViewById(R.id.status_icon_received);

        sentBottomPath = this.findViewById(R.id.package_sent_path);
        deliveredTopPath = this.findViewById(R.id.package_delivered_path_top);
        deliveredBottomPath = this.findViewById(R.id.package_delivered_path_bottom);
        receivedTopPath = this.findViewById(R.id.package_received_path);

        markerSent = findViewById(R.id.ic_marker_sent);
        markerDelivered = findViewById(R.id.ic_marker_delivered);
        markerReceived = findViewById(R.id.ic_marker_received);

    }

    public void setPackage(Package mPackage) {
        resetPath();
        // A null or empty history leaves the date views hidden by resetPath.
        if (mPackage.getHistory() != null && mPackage.getHistory().size() > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_DATE_TIME);
            TextView dateView;
            // Each entry with both a status and a date shows its date under the matching stage. A
            // later entry with the same status overwrites the earlier date.
            for (Package.History item : mPackage.getHistory()) {
                if (item.getStatus() != null && item.getDate() != null) {
                    switch (item.getStatus()) {
                        case SENT:
                            dateView = dateSent;
                            break;
                        case DELIVERED:
                            dateView = dateDelivered;
                            break;
                        case RECEIVED:
                            dateView = dateReceived;
                            break;
                        default:
                            // Any other status skips to the next history entry; continue applies
                            // to the loop, not the switch.
                            continue;
                    }
                    dateView.setText(dateFormat.format(item.getDate()));
                    dateView.setVisibility(VISIBLE);
                }
            }
        }

        String sentTextString;

        // With no sender city the plain label is used; otherwise the city is put into the
        // formatted label. The receiver text below follows the same rule.
        if (TextUtils.isEmpty(mPackage.getSenderCity())) {
            sentTextString = getContext().getString(R.string.package_status_from_simple);
        } else {
            String from = getContext().getString(R.string.package_status_from);
            sentTextString = String.format(from, mPackage.getSenderCity());
        }

        String deliveredTextString;

        if (TextUtils.isEmpty(mPackage.getReceiverCity())) {
            deliveredTextString = getContext().getString(R.string.package_status_to_simple);
        } else {
            String to = getContext().getString(R.string.package_status_to);
            deliveredTextString = String.format(to, mPackage.getReceiverCity());
        }

        sentText.setText(sentTextString);
        deliveredText.setText(deliveredTextString);

        // RECEIVED falls through into DELIVERED. A received package therefore activates both later
        // stages and all four path segments, while a delivered one activates only its own stage
        // and the two segments leading to it. SENT leaves everything inactive.
        switch (mPackage.getStatus()) {
            case RECEIVED:
                setActiveText(receivedText);
                setActiveIcon(receivedStatus);
                setActivePath(deliveredBottomPath, receivedTopPath);
            case DELIVERED:
                setActiveText(deliveredText);
                setActiveIcon(deliveredStatus);
                setActivePath(deliveredTopPath, sentBottomPath);
            default:
                break;
        }
        // At most one marker is shown, on the current stage.
        switch (mPackage.getStatus()) {
            case SENT:
                markerSent.setVisibility(VISIBLE);
                break;
            case DELIVERED:
                markerDelivered.setVisibility(VISIBLE);
                break;
            case RECEIVED:
                markerReceived.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Only the stages after sent have inactive styling to restore. Sent text and its path segment
     * are handled through the path list. The marker and dates of an earlier package are hidden.
     */
    private void resetPath() {
        setUnactiveText(deliveredText, receivedText);
        setUnactivePath(sentBottomPath, deliveredTopPath, deliveredBottomPath, receivedTopPath);
        setUnactiveIcon(deliveredStatus, receivedStatus);
        markerSent.setVisibility(GONE);
        markerDelivered.setVisibility(GONE);
        markerReceived.setVisibility(GONE);
        dateSent.setVisibility(GONE);
        dateDelivered.setVisibility(GONE);
        dateReceived.setVisibility(GONE);
    }

    /**
     * These six helpers restyle each given view in turn: text by appearance style, paths by
     * background color, icons by background drawable.
     */
    private void setUnactiveText(TextView... views) {
        for (TextView view : views) {
            view.setTextAppearance(getContext(), R.style.unactive_text);
        }
    }

    private void setActiveText(TextView... views) {
        for (TextView view : views) {
            view.setTextAppearance(getContext(), R.style.active_text);
        }
    }

    private void setUnactivePath(View... views) {
        for (View view : views) {
            view.setBackgroundColor(getResources().getColor(R.color.path_unactive));
        }
    }

    private void setActivePath(View... views) {
        for (View view : views) {
            view.setBackgroundColor(getResources().getColor(R.color.path_active));
        }
    }

    private void setUnactiveIcon(View... views) {
        for (View view : views) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_status_unactive));
        }
    }

    private void setActiveIcon(View... views) {
        for (View view : views) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_status_active));
        }
    }

}
