/*
 * Hosts the app's main screen: one container whose fragment is swapped in response to
 * ShowFragmentEvent, plus a shared floating action button and a reveal-background view. At
 * creation it handles the launch intent, then runs a start-up decision that, depending on install
 * state, stored user id, network, campaign code and saved packages, shows the intro, registration
 * or packages list screen. Device registration goes through a Parse installation save and the
 * app's network manager, and the registration response event stores the user id and picks the next
 * screen. The currentFragment field, which each shown screen replaces, drives the button's
 * visibility, click and back handling; EventBus registration lives from onCreate to onDestroy.
 */
package com.drabetro.tracker.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.drabetro.tracker.R;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.event.NetworkStateChangedEvent;
import com.drabetro.tracker.event.ShowFragmentEvent;
import com.drabetro.tracker.event.ShowSnackbarMessage;
import com.drabetro.tracker.event.network.DeviceRegistrationResponse;
import com.drabetro.tracker.manager.AnalyticsManager;
import com.drabetro.tracker.manager.FragmentMediator;
import com.drabetro.tracker.manager.PackageManager;
import com.drabetro.tracker.manager.PreferenceManager;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.fragment.AddPackageFragment;
import com.drabetro.tracker.ui.fragment.BaseFragment;
import com.drabetro.tracker.ui.fragment.PackageFragment;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;
import com.drabetro.tracker.ui.fragment.RegistrationConfirmFragment;
import com.drabetro.tracker.ui.fragment.RegistrationFragment;
import com.drabetro.tracker.ui.widget.RevealBackgroundView;
import com.drabetro.tracker.util.NetworkUtils;
import com.drabetro.tracker.util.UIUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import de.greenrobot.event.EventBus;

import me.dm7.barcodescanner.core.DisplayUtils;

public class MainActivity extends ActionBarActivity {

    /**
     * Intent extra key holding the TTN of a package to open at once, read in onNewIntent.
     */
    public static final String ARGUMENT_UPDATED_PACKAGE = "argument_updated_package";

    private FragmentManager fragmentManager;
    private ImageButton floatingActionButton;
    /**
     * Only the first button animation gets the 300 ms start delay; resetFloatingActionButton
     * clears this after its first run.
     */
    private boolean isFloatingActionButtonFirstTimeAppear = true;
    private BaseFragment currentFragment;
    /**
     * Set from the intent extra in onNewIntent; while non-empty, start() clears it and skips the
     * rest of its start-up logic.
     */
    private String updatedPackageTTN;
    /**
     * Downward offset that pushes the button out of view, derived in initCommonUI.
     */
    private int floatingActionButtonInvisibleTranslation;
    private FragmentMediator fragmentMediator;
    private PreferenceManager prefManager;
    private TrackerApplication application;
    /**
     * Lets the first network event after creation pass without a registration request, since
     * start() already sent one.
     */
    private boolean isFirstNetworkStateChange = true;
    /**
     * While true, a new screen's transaction is committed only when the reveal animation ends, and
     * the fade transition is dropped.
     */
    private boolean isRevealBackgroundViewAnimationRunning;

    private RevealBackgroundView revealBackgroundView;

    /**
     * Given to each new fragment so the reveal overlay stays over the content until that fragment
     * reports its load is done.
     */
    private BaseFragment.OnLoadFinishListener onFragmentLoadFinishListener
            = new BaseFragment.OnLoadFinishListener() {
        @Override
        public void onLoadFinished() {
            revealBackgroundView.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resource boolean decides whether the screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();
        fragmentMediator = FragmentMediator.getInstance();
        prefManager = TrackerApplication.getInstance().getPreferenceManager();
        application = TrackerApplication.getInstance();

        // Subscribes the onEvent handlers below; undone in onDestroy.
        EventBus.getDefault().register(this);

        initCommonUI();

        // Must run after fragmentMediator is assigned and the common UI is found, because a screen
        // it shows reads both. It handles the launch intent the same way as later ones. An
        // updated-package extra stored here makes start() clear it and skip the registration and
        // intro flow, since the package screen is already being shown. On recreation the intent
        // was handled already, and the restored screen stays.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }

        // Also runs on every available-network event, so a failed subscription is tried again
        // later.
        subscribeForChannelIfNeed();

        if (savedInstanceState == null) {
            // Before the install flag is set, the intro is shown at once and the start is delayed
            // until the flag appears or the wait times out; start(true) then knows the intro is
            // already on screen.
            if (!prefManager.isInstallHandled()) {
                fragmentMediator.showIntroFragment(true);
                waitForBroadcastInstall();
            } else {
                start(false);
            }
        } else {
            // On recreation no start-up logic runs; only the current screen and the
            // layout-dependent pairing are restored.
            onRestore();
        }
    }

    /**
     * Picks up the fragment the system restored, so the button and back handling work on it, then
     * adapts to the new orientation: a package screen on a large landscape display becomes the
     * list with that TTN, and the list on a large portrait display opens the last selected package
     * if there is one.
     */
    private void onRestore() {
        currentFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.container);
        resetFloatingActionButton();

        if (DisplayUtils.isLargeLand(getApplication())
                && currentFragment instanceof PackageFragment) {
            String ttn = ((PackageFragment) currentFragment).getPackageTTN();
            fragmentMediator.showPackagesListFragment(ttn);
        } else if (DisplayUtils.isLargePort(this)
                && currentFragment instanceof PackagesListFragment) {
            String ttn = FragmentMediator.getInstance().getLastSelectedPackageTTN();
            if (!TextUtils.isEmpty(ttn)) {
                fragmentMediator.showPackageFragment(ttn);
            }
        }
    }

    // Polls for the install flag for up to two seconds, then starts anyway
    private void waitForBroadcastInstall() {
        // Runs off the main thread because it sleeps; start is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is checked before each of the four 500 ms sleeps, so the last check
                    // is at about 1.5 s; after the final sleep the flag is stored without checking
                    // again and start runs anyway.
                    for (int i = 0; i < 4; i++) {
                        if (prefManager.isInstallHandled()) {
                            startOnMainThread();
                            return;
                        }
                        Thread.sleep(500);
                    }
                    prefManager.storeInstallHandled();
                    startOnMainThread();
                } catch (Exception ignore) {
                }

            }
        }).start();
    }

    private void startOnMainThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                start(true);
            }
        });
    }

    /**
     * Chooses the first screen. A pending updated package wins, since onNewIntent already showed
     * it. A user id of 0 means no registration yet: with network a registration is requested and
     * the campaign-code, partner or plain intro path is taken; without network a toast is shown
     * and the intro is re-enabled or shown with false. A registered user goes to the list when a
     * link package was added, saved packages exist or the user is confirmed, otherwise to the
     * intro.
     */
    private void start(boolean isWelcomeFragmentAlreadyShowed) {
        if (!TextUtils.isEmpty(updatedPackageTTN)) {
            updatedPackageTTN = null;
        } else if (application.getPreferenceManager().getCurrentUserId() == 0) {
            if (NetworkUtils.isNetworkConnected(this)) {
                requestRegistration();
                if (!TextUtils.isEmpty(prefManager.getCampaignCode())) {
                    // With a campaign code the list is opened later by the registration response,
                    // so only the intro is shown meanwhile.
                    if (!isWelcomeFragmentAlreadyShowed) {
                        fragmentMediator.showIntroFragment(true);
                    }
                } else if (prefManager.isInstallFromPartner()) {
                    fragmentMediator.showRegistrationFragment();
                } else if (!isWelcomeFragmentAlreadyShowed) {
                    fragmentMediator.showIntroFragment(true);
                }
            } else {
                UIUtils.showToast(this, R.string.no_internet_connection);
                if (isWelcomeFragmentAlreadyShowed) {
                    // Here the intro shown in onCreate is expected to be currentFragment; it is
                    // enabled again so the user can act without a connection.
                    currentFragment.setEnabled(true);
                } else {
                    fragmentMediator.showIntroFragment(false);
                }
            }
        } else {
            if (currentFragment != null) {
                currentFragment.setEnabled(true);
            }
            // Short-circuit order matters: the link is checked first, so a package from the link
            // is added before the other checks are skipped.
            if (addPackageFromLink() || isAddedPackagesExists() || isUserConfirmed()) {
                fragmentMediator.showPackagesListFragment();
            } else {
                fragmentMediator.showIntroFragment();
            }
        }
    }

    /**
     * A tracking link (its query holds the TTN) that opened the app adds that package.
     */
    private boolean addPackageFromLink() {
        // Reads whatever intent is current, so after onNewIntent it looks at the newer intent.
        Uri link = getIntent().getData();
        String ttn = link == null ? null : link.getQueryParameter(Package.LINK_PARAM_TTN);
        if (TextUtils.isEmpty(ttn)) {
            return false;
        }
        // Returns true after asking PackageManager to add the TTN with the link action; the list
        // is then shown by the caller.
        PackageManager.getInstance().addPackage(ttn, PackageManager.ACTION_ADD_LINK, false);
        return true;
    }

    private void initCommonUI() {
        floatingActionButton = (ImageButton) findViewById(R.id.floating_action_button);
        // Twice the material_56 dimension below its resting place, applied before any screen
        // decides whether the button shows.
        floatingActionButtonInvisibleTranslation =
                getResources().getDimensionPixelOffset(R.dimen.material_56) * 2;
        floatingActionButton.setTranslationY(floatingActionButtonInvisibleTranslation);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are passed to the current screen only while the button has no view
                // Animation attached.
                if (v.getAnimation() == null) {
                    currentFragment.onFloatingActionButtonClicked(v);
                }
            }
        });

        revealBackgroundView = (RevealBackgroundView) findViewById(R.id.revealBackground);
    }

    /**
     * Saves the Parse installation first so it has an installation id, then sends that id with the
     * stored campaign code through the network manager. On a save error the current screen is
     * re-enabled so the user can act again.
     */
    private void requestRegistration() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    String installationId = installation.getInstallationId();
                    application.getNetworkManager().registerInstallation(installationId,
                            prefManager.getCampaignCode());
                } else {
                    if (currentFragment != null) {
                        currentFragment.setEnabled(true);
                    }
                }
            }
        });
    }

    public void onEvent(NetworkStateChangedEvent event) {
        if (event.isNetworkAvailable()) {
            subscribeForChannelIfNeed();
            // Only later network returns trigger a retry, and only while no user id is stored.
            if (!isFirstNetworkStateChange
                    && application.getPreferenceManager().getCurrentUserId() == 0) {
                requestRegistration();
            }
        }

        // Cleared on any first event, available or not.
        isFirstNetworkStateChange = false;
    }

    /**
     * The current screen is re-enabled in every case. On success the user id is stored, attached
     * to the Parse installation and Crashlytics as a string, the next screen is picked and queued
     * network requests are run. On failure with a campaign code the code is cleared, registration
     * is requested again without it and the registration screen is shown; without a code nothing
     * else happens.
     */
    public void onEvent(DeviceRegistrationResponse event) {
        if (currentFragment != null) {
            currentFragment.setEnabled(true);
        }

        if (event.isSuccess()) {
            application.getPreferenceManager().setCurrentUserId(event.getUserId());

            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("user_id", String.valueOf(event.getUserId()));
            installation.saveInBackground();

            Crashlytics.setString("user_id", String.valueOf(event.getUserId()));

            if (!TextUtils.isEmpty(prefManager.getCampaignCode())) {
                prefManager.setIsConfirmed(true);
                // A campaign code marks the user confirmed and goes straight to the list.
                fragmentMediator.showPackagesListFragment(true);
                AnalyticsManager.getInstance()
                        .sendEvent(AnalyticsManager.CATEGORY_WITHOUT_REGISTRATION, "Партнер", "Succeed");
            } else if (addPackageFromLink()) {
                fragmentMediator.showPackagesListFragment(false);
            }

            application.getNetworkManager().executePendingRequests();
        } else {
            if (!TextUtils.isEmpty(prefManager.getCampaignCode())) {
                prefManager.storeCampaignCode("");
                AnalyticsManager.getInstance()
                        .sendEvent(AnalyticsManager.CATEGORY_WITHOUT_REGISTRATION, "Партнер", "Expired");
                requestRegistration();
                fragmentMediator.showRegistrationFragment();
            }
        }

    }

    private void subscribeForChannelIfNeed() {
        // The subscribed flag is set only on a successful save, so each call until then tries
        // again.
        if (!application.getPreferenceManager().isSubscribed()) {
            ParsePush.subscribeInBackground("", new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        application.getPreferenceManager().setIsSubscribed(true);
                    }
                }
            });
        }
    }

    /**
     * Saves five packages for the current user with TTNs built from the loop index, marking even
     * indexes unread.
     */
    private void addTestPackages() {
        for (int i = 0; i < 5; i++) {
            Package myPackage = new Package(TrackerApplication.getInstance()
                    .getPreferenceManager().getCurrentUserId(), i + " +|+ " + i);
            myPackage.setUnread(i % 2 == 0);
            myPackage.setPending(false);
            myPackage.setDeleted(false);

            TrackerApplication.getInstance().getDatabaseManager().savePackage(myPackage);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent is what lets addPackageFromLink and start see this intent's
        // data.
        setIntent(intent);
        ParseAnalytics.trackAppOpenedInBackground(intent);

        updatedPackageTTN = intent.getStringExtra(ARGUMENT_UPDATED_PACKAGE);

        if (!TextUtils.isEmpty(updatedPackageTTN)) {
            // On a large landscape display the list is shown with the package selected; otherwise
            // the package screen itself.
            if (DisplayUtils.isLargeLand(getApplication())) {
                fragmentMediator.showPackagesListFragment(updatedPackageTTN);
            } else {
                fragmentMediator.showPackageFragment(updatedPackageTTN);
            }
        }

        // At creation no screen is shown yet: start() or the registration opens the list, so it
        // is not shown twice.
        if (addPackageFromLink() && currentFragment != null) {
            fragmentMediator.showPackagesListFragment(false);
        }

    }

    /**
     * Screens are keyed by fragment class name; if one with that tag is already in the manager,
     * the event is ignored. With a clicked view the reveal starts from it, the new fragment is
     * built by reflection and placed in the container, and the commit waits for the reveal to
     * finish. Any failure, such as a class without a public no-argument constructor, is rethrown
     * as a RuntimeException.
     */
    public void onEvent(ShowFragmentEvent event) {
        String fragmentTag = event.getClazz().getName();
        try {
            BaseFragment fragment =
                    (BaseFragment) fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                if (event.getClickedView() != null) {
                    int[] startingLocation = new int[2];
                    event.getClickedView().getLocationOnScreen(startingLocation);
                    // Moves the start to the horizontal centre of the clicked view; the vertical
                    // position stays at its top edge.
                    startingLocation[0] += event.getClickedView().getWidth() / 2;
                    revealBackgroundView.setRevealColor(event.getRevealColor());
                    revealBackgroundView.setVisibility(View.VISIBLE);
                    revealBackgroundView.startFromLocation(startingLocation);
                    isRevealBackgroundViewAnimationRunning = true;
                }

                final BaseFragment newFragment = event.getClazz().newInstance();
                if (event.getArguments() != null) {
                    newFragment.setArguments(event.getArguments());
                }
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.container, newFragment, fragmentTag);
                // The reveal already covers the change, so the fade runs only without it.
                ft.setTransition(isRevealBackgroundViewAnimationRunning
                        ? FragmentTransaction.TRANSIT_NONE
                        : FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                if (event.isAddToBackStack()) {
                    ft.addToBackStack(fragmentTag);
                }

                // With a running reveal animation the transaction is committed once it is finished
                if (isRevealBackgroundViewAnimationRunning) {
                    // A view of 100 px at x = 40 starts the reveal at x = 90, and the transaction
                    // waits here until STATE_FINISHED.
                    revealBackgroundView.setOnStateChangeListener(
                            new RevealBackgroundView.OnStateChangeListener() {
                                @Override
                                public void onStateChange(int state) {
                                    if (state == RevealBackgroundView.STATE_FINISHED) {
                                        isRevealBackgroundViewAnimationRunning = false;
                                        finishTransaction(ft);
                                    }
                                }
                            });
                } else {
                    finishTransaction(ft);
                }

                newFragment.setOnLoadFinishListener(onFragmentLoadFinishListener);
                UIUtils.hideKeyboard(this);
                // currentFragment changes right away, even if the commit is still waiting for the
                // reveal, so the button and back handling already follow the new screen.
                currentFragment = newFragment;
                resetFloatingActionButton();
                // The snackbar is dismissed whenever the new screen shows the button.
                if (currentFragment.isFloatingButtonVisible()) {
                    SnackbarManager.dismiss();
                }
                AnalyticsManager.getInstance().sendScreenViewEvent(event.getClazz());
            }
        } catch (Exception e) {
            throw new RuntimeException("Problems: " + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void finishTransaction(FragmentTransaction ft) {
        // A commit that waits for an animation can land after the activity is finishing or
        // destroyed, so it is dropped then; isDestroyed exists only from API 17, hence the version
        // check.
        if (!isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                !isDestroyed())) {
            // Allowing state loss keeps a late commit after onSaveInstanceState from throwing.
            ft.commitAllowingStateLoss();
        }
    }

    private void resetFloatingActionButton() {
        // Cancelling first lets the latest screen's target win over an animation still in flight.
        floatingActionButton.animate().cancel();
        // Visible slides to 0 with an overshoot, hidden slides to the off-screen offset with an
        // anticipate, over 400 ms; needs currentFragment to be set.
        floatingActionButton.animate()
                .translationY(currentFragment.isFloatingButtonVisible()
                        ? 0
                        : floatingActionButtonInvisibleTranslation)
                .setInterpolator(currentFragment.isFloatingButtonVisible()
                        ? new OvershootInterpolator(1f)
                        : new AnticipateInterpolator(1f))
                .setStartDelay(isFloatingActionButtonFirstTimeAppear ? 300 : 0)
                .setDuration(400).start();
        isFloatingActionButtonFirstTimeAppear = false;
    }

    @Override
    public void onBackPressed() {
        // The screen gets the first chance; a true result means it handled back itself.
        if (!currentFragment.onBackPressed()) {
            if (currentFragment instanceof AddPackageFragment) {
                if (isAddedPackagesExists() || isUserConfirmed()) {
                    fragmentMediator.showPackagesListFragment();
                } else {
                    fragmentMediator.showIntroFragment();
                }
            } else if (currentFragment instanceof PackageFragment) {
                fragmentMediator.showPackagesListFragment();
            } else if (currentFragment instanceof RegistrationFragment) {
                if (isAddedPackagesExists() || isUserConfirmed()) {
                    fragmentMediator.showPackagesListFragment();
                } else {
                    fragmentMediator.showIntroFragment();
                }
            } else if (currentFragment instanceof RegistrationConfirmFragment) {
                fragmentMediator.showRegistrationFragment();
            } else if (fragmentManager.getBackStackEntryCount() == 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Counts only packages not marked deleted.
     */
    private boolean isAddedPackagesExists() {
        return TrackerApplication.getInstance().getDatabaseManager()
                .getNotDeletedPackages().size() > 0;
    }

    private boolean isUserConfirmed() {
        return TrackerApplication.getInstance().getPreferenceManager().isConfirmed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up button on the list opens registration; on any other screen it acts like back.
            case android.R.id.home:
                if (currentFragment instanceof PackagesListFragment) {
                    fragmentMediator.showRegistrationFragment();
                } else {
                    onBackPressed();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onEvent(ShowSnackbarMessage event) {
        showSnackbarMessage(event.getMessageId());
    }

    private void showSnackbarMessage(int messageId) {
        SnackbarManager.show(
                Snackbar.with(this)
                        .text(messageId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

}
