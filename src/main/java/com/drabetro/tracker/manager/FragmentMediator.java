/*
 * Turns navigation requests into ShowFragmentEvent objects posted on the default EventBus, and
 * remembers which package was last selected. One shared instance registers itself on the bus when
 * first created; after that, ListPackageActionEvent posts reach onEvent and update
 * lastSelectedPackageTTN. The packages-list overloads all funnel into one method that falls back
 * to that remembered TTN, so callers that pass no selection still restore the last one. The other
 * show methods only choose the fragment class, arguments, clicked view or reveal colour.
 */
package com.drabetro.tracker.manager;

import android.os.Bundle;
import android.view.View;

import com.drabetro.tracker.event.ListPackageActionEvent;
import com.drabetro.tracker.event.ShowFragmentEvent;
import com.drabetro.tracker.ui.fragment.AddPackageFragment;
import com.drabetro.tracker.ui.fragment.IntroFragment;
import com.drabetro.tracker.ui.fragment.PackageFragment;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;
import com.drabetro.tracker.ui.fragment.RegistrationConfirmFragment;
import com.drabetro.tracker.ui.fragment.RegistrationFragment;

import de.greenrobot.event.EventBus;

public class FragmentMediator {

    private static FragmentMediator instance;
    private final EventBus eventBus;
    private String lastSelectedPackageTTN;

    public static FragmentMediator getInstance() {
        if (instance == null) {
            instance = new FragmentMediator();
        }
        return instance;
    }

    /**
     * Because registration happens here, selections posted before the first getInstance call are
     * not seen; the bus then keeps a reference to this instance.
     */
    private FragmentMediator() {
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    public void showIntroFragment() {
        showIntroFragment(false);
    }

    /**
     * When inProgress is false no Bundle is set, so the event's arguments stay null rather than
     * holding a false flag.
     */
    public void showIntroFragment(boolean inProgress) {
        ShowFragmentEvent.Builder eventBuilder = new ShowFragmentEvent.Builder(IntroFragment.class);
        if (inProgress) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(IntroFragment.ARGUMENT_START_WITH_PROGRESS, true);
            eventBuilder.setArguments(arguments);
        }
        eventBus.post(eventBuilder.build());
    }

    public void showPackagesListFragment() {
        showPackagesListFragment(false, null);
    }

    public void showPackagesListFragment(boolean requestHistory) {
        showPackagesListFragment(requestHistory, null);
    }

    public void showPackagesListFragment(String selectedPackageTTN) {
        showPackagesListFragment(false, selectedPackageTTN);
    }

    /**
     * Example: with a remembered TTN "B", passing "A" stores "A" and passing null stores "B"; if
     * both are null, the key is stored with a null value. The history flag is put only when true,
     * so false leaves that key absent.
     */
    public void showPackagesListFragment(boolean requestHistory, String selectedPackageTTN) {
        ShowFragmentEvent.Builder eventBuilder = new ShowFragmentEvent.Builder(PackagesListFragment.class);
        Bundle arguments = new Bundle();
        arguments.putString(PackagesListFragment.ARGUMENT_SELECTED_ITEM, selectedPackageTTN == null ? lastSelectedPackageTTN : selectedPackageTTN);
        if (requestHistory)
            arguments.putBoolean(PackagesListFragment.ARGUMENT_REQUEST_HISTORY, true);
        eventBuilder.setArguments(arguments);
        eventBus.post(eventBuilder.build());
    }

    public void showPackageFragment(String packageTTN) {
        showPackageFragment(packageTTN, null);
    }

    public void showPackageFragment(String packageTTN, View clickedView) {
        Bundle arguments = new Bundle();
        arguments.putString(PackageFragment.ARGUMENT_TTN, packageTTN);
        ShowFragmentEvent event = new ShowFragmentEvent.Builder(PackageFragment.class)
                .setArguments(arguments)
                .setClickedView(clickedView)
                .build();
        eventBus.post(event);
    }

    public void showAddPackageFragment() {
        showAddPackageFragment(null);
    }

    public void showAddPackageFragment(View clickedView) {
        ShowFragmentEvent event = new ShowFragmentEvent.Builder(AddPackageFragment.class)
                .setClickedView(clickedView)
                .setRevealColor("#009688")
                .build();
        eventBus.post(event);
    }

    public void showRegistrationFragment() {
        ShowFragmentEvent event = new ShowFragmentEvent.Builder(RegistrationFragment.class).build();
        eventBus.post(event);
    }

    public void showRegistrationConfirmFragment() {
        ShowFragmentEvent event = new ShowFragmentEvent.Builder(RegistrationConfirmFragment.class).build();
        eventBus.post(event);
    }

    /**
     * EventBus 2 delivers events to methods named onEvent by parameter type. A DELETED event
     * clears the memory only when its TTN matches, so deleting another package keeps the
     * selection; a SELECTED event with a null TTN clears it.
     */
    public void onEvent(ListPackageActionEvent event) {
        switch(event.getAction()) {
            case SELECTED:
                lastSelectedPackageTTN = event.getItemTTN();
                break;
            case DELETED:
                if (lastSelectedPackageTTN != null && lastSelectedPackageTTN.equals(event.getItemTTN())) {
                    lastSelectedPackageTTN = null;
                }
                break;
        }
    }

    public String getLastSelectedPackageTTN() {
        return lastSelectedPackageTTN;
    }
}
