/*
 * Shows a start page with a link to add a package and a button to begin phone registration, plus a
 * progress view shown while the page is disabled. setEnabled may be called before or after init,
 * and updateVisibility applies the stored flag once the views exist. The add-package link reports
 * its first use to analytics, guarded by a preference flag.
 */
package com.drabetro.tracker.ui.fragment;

import android.view.View;

import com.drabetro.tracker.R;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.manager.AnalyticsManager;
import com.drabetro.tracker.manager.FragmentMediator;

public class PagerLinksFragment extends BaseFragment{

    private View linkAddPackage;
    private View buttonReg;
    /**
     * Starts enabled; setEnabled can change the flag before the views exist, and init then applies
     * it.
     */
    private boolean isEnabled = true;
    private View progress;
    private View titleView;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_start_links;
    }

    @Override
    protected void init() {

        linkAddPackage = getView().findViewById(R.id.link_add_package);
        linkAddPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent only while the preference flag is unset, and the
                // flag is set right after.
                if (!TrackerApplication.getInstance().getPreferenceManager().isStartWithAddPackageTracked()) {
                    AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_WITHOUT_REGISTRATION, "succeed", "succeed");
                    TrackerApplication.getInstance().getPreferenceManager().setStartWithAddPackageTracked(true);
                }
                FragmentMediator.getInstance().showAddPackageFragment(linkAddPackage);

            }
        });

        buttonReg = getView().findViewById(R.id.button_reg_phone);
        buttonReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentMediator.getInstance().showRegistrationFragment();
            }
        });
        // Confirmed users lose the button here, and updateVisibility applies the same rule again.
        if (TrackerApplication.getInstance().getPreferenceManager().isConfirmed())
            buttonReg.setVisibility(View.GONE);

        titleView = getView().findViewById(R.id.title);
        progress = getView().findViewById(R.id.progress);

        updateVisibility();
    }

    @Override
    public boolean useParentToolBar() {
        return false;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        updateVisibility();
    }

    private void updateVisibility() {
        // buttonReg is null until init has run, so the views are not touched before then. A
        // confirmed user never gets the registration button.
        if (buttonReg != null) {
            buttonReg.setVisibility(isEnabled && !TrackerApplication.getInstance().getPreferenceManager().isConfirmed()
                    ? View.VISIBLE : View.GONE);
            linkAddPackage.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            titleView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            // Progress is the inverse of the other views and shows only while the page is
            // disabled.
            progress.setVisibility(!isEnabled ? View.VISIBLE : View.GONE);
        }

    }

}
