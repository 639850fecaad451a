/*
 * Shows one tracked package, found by the tracking number passed in the arguments. `init` binds
 * the views. `onStart` and any matching `TTNUpdatedEvent` reload the package from the database,
 * but the screen is rebuilt and re-animated only on the first load or when the status changes. The
 * alias field is saved when editing ends and again in `onStop`, and the fragment listens to the
 * event bus only between `onStart` and `onStop`. Sharing opens a dialog with a copy-number entry
 * followed by every activity that accepts a plain-text send intent.
 */
package com.drabetro.tracker.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetro.tracker.R;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.event.IconUpdatedEvent;
import com.drabetro.tracker.event.ShowSnackbarMessage;
import com.drabetro.tracker.event.TTNUpdatedEvent;
import com.drabetro.tracker.manager.AnalyticsManager;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.widget.MaterialEditWithPreImeDispatcher;
import com.drabetro.tracker.ui.widget.PackageTrackView;
import com.drabetro.tracker.util.UIUtils;
import com.drabetro.tracker.util.Utils;

import java.util.LinkedList;
import java.util.List;

import me.dm7.barcodescanner.core.DisplayUtils;

public class PackageFragment extends BaseFragment {

    /**
     * Argument key holding the tracking number; `init` reads it with `getArguments()`, so the
     * fragment must be created with arguments carrying it.
     */
    public static final String ARGUMENT_TTN = "argument_ttn";

    /**
     * Length in milliseconds of every enter animation started in `startUIAnimation`, all sharing
     * the same decelerate interpolator.
     */
    private static final long DURATION = 300;
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Key for the database lookup in `refreshTTNInfo` and the filter for incoming
     * `TTNUpdatedEvent`s.
     */
    private String ttn;
    /**
     * Last package snapshot shown on screen; null until the first `refreshTTNInfo`. `storeAlias`,
     * `shareLink` and `setServiceImages` read it, so they depend on that first refresh having run.
     */
    private Package mPackage;

    private TextView packageTTN;
    private TextView packageService;
    private ImageView packageImage;
    private View packageBG;
    private MaterialEditWithPreImeDispatcher packageAliasEdit;
    private TextView packageAddress;
    private TextView packageDeliveryTime;
    private View unregisteredContainer;
    private PackageTrackView packageTrackView;
    private View packageContainer;
    private View ratingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls `onCreateOptionsMenu`, which adds the share item on
        // layouts that are not large landscape.
        setHasOptionsMenu(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_package;
    }

    @Override
    protected void init() {
        // Pans the window rather than resizing it while the keyboard is open for the alias field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        packageContainer = getView().findViewById(R.id.package_container);
        packageBG = getView().findViewById(R.id.package_bg);
        ratingView = getView().findViewById(R.id.btn_rate);

        ttn = getArguments().getString(ARGUMENT_TTN);
        packageImage = (ImageView) getView().findViewById(R.id.package_image);
        packageService = (TextView) getView().findViewById(R.id.package_service_name);
        packageTTN = (TextView) getView().findViewById(R.id.package_ttn);
        packageAliasEdit = (MaterialEditWithPreImeDispatcher) getView().findViewById(R.id.edit_alias);
        // Both the back key and the done key end alias editing the same way, which also saves the
        // alias.
        packageAliasEdit.setOnBackPressListener(new MaterialEditWithPreImeDispatcher.OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                clearEditFocus();
            }
        });
        packageAliasEdit.setOnDonePressListener(new MaterialEditWithPreImeDispatcher.OnDonePressedListener() {
            @Override
            public void onDonePressed() {
                clearEditFocus();
            }
        });

        packageTrackView = (PackageTrackView) getView().findViewById(R.id.package_track_view);

        unregisteredContainer = getView().findViewById(R.id.unregistered_container);
        packageAddress = (TextView) getView().findViewById(R.id.package_address);
        packageDeliveryTime = (TextView) getView().findViewById(R.id.package_delivery_time);

        initToolBar((Toolbar) getView().findViewById(R.id.toolbar));
    }

    /**
     * Moves focus to the container so the alias field loses it, hides the keyboard, then writes
     * the alias to the database if it changed.
     */
    private void clearEditFocus() {
        packageContainer.requestFocus();
        UIUtils.hideKeyboard(getActivity());
        storeAlias();
    }

    /**
     * The rate button stays hidden once the preferences record the app as rated; otherwise a click
     * opens the store page. `onResume` calls this again so the button updates after the user comes
     * back.
     */
    private void refreshRateAppButtonVisibility() {
        if (TrackerApplication.getInstance().getPreferenceManager().isAppRated()) {
            ratingView.setVisibility(View.GONE);
        } else {
            ratingView.setVisibility(View.VISIBLE);
            ratingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DisplayUtils.showMarketPage(getActivity());
                }
            });
        }
    }

    private void refreshTTNInfo() {
        // Runs on every refresh, not only on a rebuild, so the keyboard is kept hidden whenever
        // the package data is reloaded.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final Package updatedPackage = TrackerApplication.getInstance().getDatabaseManager().getPackage(ttn);

        // Only rebuild the UI on first load or when the package status has changed
        boolean needToRefresh = false;
        // If the stored status equals the fresh one, `mPackage` keeps the older object and nothing
        // below runs. For example, a status going from PROCESSING to PROCESSING skips the rebuild,
        // while PROCESSING to EXPIRED rebuilds.
        if (mPackage == null || mPackage.getStatus() != updatedPackage.getStatus()) {
            mPackage = updatedPackage;
            needToRefresh = true;
        }

        if (needToRefresh) {
            setServiceImages();
            packageTTN.setText(mPackage.getTTN());
            packageTrackView.setPackage(mPackage);
            packageAliasEdit.setText(mPackage.getAlias());

            // Opening the package marks it read and writes that back at once, so the unread flag
            // clears outside this screen too.
            if (mPackage.isUnread()) {
                mPackage.setUnread(false);
                TrackerApplication.getInstance().getDatabaseManager().updatePackage(mPackage);
            }

            // Tapping the number copies the tracking number, with its own analytics label that
            // tells it apart from the copy entry in the share dialog.
            packageTTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipboard("\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0441\u0441\u044b\u043b\u043a\u0438 \u043f\u043e \u043a\u043b\u0438\u043a\u0443 \u043d\u0430 \u043d\u043e\u043c\u0435\u0440");
                }
            });

            refreshRateAppButtonVisibility();

            // On large landscape screens the fragment's own toolbar holds the menu instead of the
            // options menu, which `onCreateOptionsMenu` skips there. It is cleared first so a
            // rebuild does not add a second share item.
            if (DisplayUtils.isLargeLand(getActivity())) {
                toolbar.getMenu().clear();
                toolbar.setNavigationIcon(null);

                // Share appears only when the status is neither expired nor processing and a link
                // exists; `onCreateOptionsMenu` applies the same rule.
                if (!isPackageExpiredOrProcessing()
                        && !TextUtils.isEmpty(mPackage.getLink())) {
                    toolbar.inflateMenu(R.menu.share);
                    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            shareLink();
                            return true;
                        }
                    });
                }
            }
            toolbar.setBackgroundResource(getToolBarBg());
            // Each rebuild replays the enter animation from the start offsets.
            startUIAnimation();
        }
    }

    /**
     * Always copies the tracking number, whatever label is passed; the label only tells analytics
     * which control was used. The confirmation snackbar is posted on the event bus.
     */
    private void copyToClipboard(String analyticLabel) {
        Utils.copyToClipboard(getActivity(), mPackage.getTTN());
        eventBus.post(new ShowSnackbarMessage(R.string.text_copy_to_clipboard));
        AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_USER_ACTION,
                AnalyticsManager.ACTION_SHARE,
                analyticLabel);
    }

    /**
     * A partner id above zero selects the partner's image; otherwise the tracking service's image
     * is used. `IconUpdatedEvent` calls this again when images change.
     */
    private void setServiceImages() {
        final Bitmap image;
        if (mPackage.getPartnerID() > 0) {
            image = TrackerApplication.getInstance().getPartnersManager().getDefaultImageForPartner(getActivity(), mPackage.getPartnerID());
        } else {
            image = TrackerApplication.getInstance().getTrackerServicesManager().getDefaultImageForService(getActivity(), mPackage.getService());
        }
        packageImage.setImageBitmap(image);
    }

    /**
     * Each view first has its running animation cancelled and is moved to its start state, so a
     * rebuild during an animation restarts cleanly. The toolbar starts above by its height, the
     * content starts one container width to the right, the info views start fully transparent, and
     * the rate button starts below by its height.
     */
    @Override
    public void startUIAnimation() {
        toolbar.animate().cancel();
        toolbar.setTranslationY(-toolbar.getHeight());

        packageImage.animate().cancel();
        packageImage.setTranslationX(packageContainer.getWidth());

        packageService.animate().cancel();
        packageService.setTranslationX(packageContainer.getWidth());

        packageTTN.animate().cancel();
        packageTTN.setTranslationX(packageContainer.getWidth());

        packageAliasEdit.animate().cancel();
        packageAliasEdit.setTranslationX(packageContainer.getWidth());

        packageTrackView.animate().cancel();
        packageTrackView.setTranslationX(packageContainer.getWidth());

        unregisteredContainer.animate().cancel();
        unregisteredContainer.setAlpha(0f);

        packageAddress.animate().cancel();
        packageAddress.setAlpha(0f);

        packageDeliveryTime.animate().cancel();
        packageDeliveryTime.setAlpha(0f);

        packageBG.animate().cancel();
        packageBG.setAlpha(0f);

        ratingView.animate().cancel();
        ratingView.setTranslationY(ratingView.getHeight());

        packageBG.animate().alpha(1f).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();
        packageImage.animate().translationX(0f).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();
        packageService.animate().translationX(0f).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();
        packageTTN.animate().translationX(0f).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();
        packageAliasEdit.animate().translationX(0f).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();

        // Expired or processing packages fade in the unregistered block, while the track view and
        // rate button stay off-screen. Other statuses slide those two in and leave the block
        // transparent.
        if (isPackageExpiredOrProcessing()) {
            unregisteredContainer.animate().alpha(1f).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();
        } else {
            packageTrackView.animate().translationX(0f).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();
            ratingView.animate().translationY(0).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();
        }

        toolbar.animate().translationY(0).setDuration(DURATION).setInterpolator(INTERPOLATOR).start();
    }

    /**
     * A package not yet loaded, or one with a null status, counts as expired or processing, so no
     * share action appears before the first load.
     */
    private boolean isPackageExpiredOrProcessing() {
        return mPackage == null
                || mPackage.getStatus() == null
                || mPackage.getStatus() == Package.Status.EXPIRED
                || mPackage.getStatus() == Package.Status.PROCESSING;
    }

    @Override
    public int getToolBarBg() {
        return android.R.color.transparent;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers before the refresh so updates posted from now on reach `onEvent`.
        eventBus.register(this);

        refreshTTNInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the alias before unregistering, so an edit left unfinished when the screen stops
        // is still stored.
        storeAlias();
        eventBus.unregister(this);
    }

    private void storeAlias() {
        String alias = packageAliasEdit.getText().toString();
        // Writes to the database only when the text differs from the stored alias, so an unchanged
        // stop costs no update.
        if (!Utils.isStringEquals(alias, mPackage.getAlias())) {
            mPackage.setAlias(alias);
            TrackerApplication.getInstance().getDatabaseManager().updatePackage(mPackage);
        }
    }

    public void onEvent(TTNUpdatedEvent event) {
        // Events for other tracking numbers are ignored; this assumes the event always carries a
        // tracking number.
        if (event.getTtn().equals(ttn)) {
            refreshTTNInfo();
        }
    }

    @Override
    public int getTitle() {
        // Large landscape uses an empty title, because that layout shows the package beside other
        // content with its own toolbar.
        return DisplayUtils.isLargeLand(getActivity()) ? R.string.empty : R.string.title_package;
    }

    @Override
    public boolean useParentToolBar() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRateAppButtonVisibility();
    }

    public String getPackageTTN() {
        return ttn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Handles the share item from the options menu; the large-landscape toolbar routes its
        // click to `shareLink` directly.
        if (item.getItemId() == R.id.share) {
            shareLink();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * The subject is the package label plus the number; the body is the info label, the number and
     * the tracking link.
     */
    private void shareLink() {
        shareText(getString(R.string.mpackage) + " " + mPackage.getTTN(),
                getString(R.string.package_info) + " " + mPackage.getTTN() + " " + mPackage.getLink());
        AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_USER_ACTION,
                AnalyticsManager.ACTION_SHARE,
                "click");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips menu changes while the activity is finishing, and on large landscape, where
        // `refreshTTNInfo` fills the fragment's toolbar instead.
        if (!getActivity().isFinishing()
                && !DisplayUtils.isLargeLand(getActivity())) {
            menu.clear();
            if (!isPackageExpiredOrProcessing()
                    && !TextUtils.isEmpty(mPackage.getLink())) {
                inflater.inflate(R.menu.share, menu);
            }
        }
    }

    /**
     * One row of the share dialog: either the local copy entry, with a drawable and label and a
     * null `ResolveInfo`, or an app resolved for the send intent.
     */
    private class ShareItem {
        private int icon;
        private String label;
        private ResolveInfo info;

        public ShareItem(int icon, String label) {
            this.icon = icon;
            this.label = label;
        }

        public ShareItem(ResolveInfo rInfo) {
            info = rInfo;
        }

        public ResolveInfo getInfo() {
            return info;
        }

        public int getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }

    private class ShareListAdapter extends BaseAdapter {

        private LinkedList<ShareItem> items;

        /**
         * The copy entry is added first so it is always at position 0, which the dialog click
         * handler relies on. Resolved apps follow in the order the package manager returns them.
         */
        public ShareListAdapter(Intent sharingIntent) {
            final List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(sharingIntent, 0);
            items = new LinkedList<>();
            items.add(new ShareItem(R.drawable.ic_link, getString(R.string.copy_link)));

            for (ResolveInfo rInfo : activities) {
                items.add(new ShareItem(rInfo));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ShareItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reuses recycled rows through the holder in the tag, so views are looked up only when
            // a row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_share, null);
                viewHolder = new ViewHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(android.R.id.icon);
                viewHolder.labelView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ShareItem item = getItem(position);
            // A null `ResolveInfo` marks the local entry, whose icon and label come from
            // resources; app rows load theirs from the package manager.
            if (item.getInfo() == null) {
                viewHolder.labelView.setText(item.getLabel());
                viewHolder.iconView.setImageResource(item.getIcon());
            } else {
                viewHolder.iconView.setImageDrawable(item.getInfo().activityInfo.loadIcon(getActivity().getPackageManager()));
                viewHolder.labelView.setText(item.getInfo().activityInfo.loadLabel(getActivity().getPackageManager()));
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView iconView;
            TextView labelView;
        }
    }

    /**
     * Builds a plain-text send intent and shows it in a custom dialog instead of the system
     * chooser, so a copy entry can sit above the apps.
     */
    public void shareText(String subject, String text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

        final ShareListAdapter listAdapter = new ShareListAdapter(sharingIntent);
        new AlertDialog.Builder(getActivity())
                .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            // Position 0 is always the copy entry added first by
                            // `ShareListAdapter`.
                            case 0:
                                copyToClipboard("\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0441\u0441\u044b\u043b\u043a\u0438 \u0438\u0437 \u043c\u0435\u043d\u044e");
                                break;
                            default:
                                ResolveInfo info = listAdapter.getItem(which).getInfo();
                                // Limits the intent to the chosen app's package, so
                                // `startActivity` goes straight to that app and skips the system
                                // chooser.
                                sharingIntent.setPackage(info.activityInfo.packageName);

                                PackageManager pm = TrackerApplication.getInstance().getPackageManager();
                                // Logs both the app's visible label and its package name as
                                // separate analytics events.
                                AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_USER_ACTION,
                                        "Share: \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 (name)",
                                        info.loadLabel(pm).toString());

                                AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_USER_ACTION,
                                        "Share: \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 (packageName)",
                                        info.activityInfo.packageName);

                                startActivity(sharingIntent);
                                break;
                        }

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true)
                .setTitle(R.string.share_using)
                .show();
    }

    @Override
    public boolean setToolbarAsActionBar() {
        // The fragment's toolbar acts as the action bar everywhere except large landscape, where
        // its menu is handled directly.
        return !DisplayUtils.isLargeLand(getActivity());
    }

    /**
     * Reloads the service or partner image for any icon update, whichever package it concerns; it
     * uses `mPackage`, which `refreshTTNInfo` in `onStart` has already loaded.
     */
    public void onEvent(IconUpdatedEvent event) {
        setServiceImages();
    }
}
