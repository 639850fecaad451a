/*
 * Shows a two-page intro in a ViewPager, a text page and a links page. A page indicator follows
 * the selected page, and the text page's next button moves to the links page. init reuses pages
 * that the child fragment manager already holds. It can start with the links page disabled when
 * the arguments ask for it, and setEnabled passes through to that page.
 */
package com.drabetro.tracker.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabetro.tracker.R;
import com.drabetro.tracker.ui.widget.PageIndicator;

public class IntroFragment extends BaseFragment {

    /**
     * Bundle key read as a boolean in init; true disables a new links page at start.
     */
    public static final String ARGUMENT_START_WITH_PROGRESS = "argument_disable_ui";
    private ViewPager viewPager;
    private PagerLinksFragment pagerLinksFragment;
    private PagerTextFragment pagerTextFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment instance survives activity recreation, but init still runs again for each
        // new view.
        setRetainInstance(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_intro;
    }

    @Override
    protected void init() {
        viewPager = (ViewPager) getView().findViewById(R.id.view_pager);

        final PageIndicator pageIndicator = (PageIndicator) getView().findViewById(R.id.page_indicator);

        // After a turn or a restore the pager shows the pages its fragment manager kept, not the
        // ones getItem would give, so those are used when they exist.
        Fragment keptTextPage = getChildFragmentManager().findFragmentByTag(getPageTag(0));
        pagerTextFragment = keptTextPage != null ? (PagerTextFragment) keptTextPage : new PagerTextFragment();

        pagerTextFragment.setOnNextButtonClickListener(new PagerTextFragment.OnNextButtonClickListener() {
            @Override
            public void onNextButtonClicked() {
                // Moves to the links page with a smooth scroll.
                viewPager.setCurrentItem(1, true);
            }
        });

        Fragment keptLinksPage = getChildFragmentManager().findFragmentByTag(getPageTag(1));
        pagerLinksFragment = keptLinksPage != null ? (PagerLinksFragment) keptLinksPage : new PagerLinksFragment();

        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                BaseFragment baseFragment;
                switch (position) {
                    case 0:
                        baseFragment = pagerTextFragment;
                        break;
                    case 1:
                        baseFragment = pagerLinksFragment;
                        break;
                    default:
                        // getCount returns 2, so the pager requests only positions 0 and 1.
                        throw new RuntimeException("Unknown position");
                }
                return baseFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step whether the page changes by a swipe or by the next
                // button.
                pageIndicator.setCurrentIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Only a new links page takes its start state from the arguments; a kept one was shown
        // already and is enabled through setEnabled.
        Bundle arguments = getArguments();
        if (arguments != null && keptLinksPage == null) {
            boolean disableUI = arguments.getBoolean(ARGUMENT_START_WITH_PROGRESS);

            if (disableUI) {
                setEnabled(false);
            }
        }
    }

    /**
     * FragmentPagerAdapter tags each page with the pager's id and the page's position.
     */
    private static String getPageTag(int position) {
        // For position 1 this gives "android:switcher:" followed by the pager id, ":" and 1.
        return "android:switcher:" + R.id.view_pager + ":" + position;
    }

    @Override
    public boolean useParentToolBar() {
        return false;
    }

    @Override
    public void setEnabled(boolean isEnable) {
        // Must be called only after init has assigned pagerLinksFragment.
        pagerLinksFragment.setEnabled(isEnable);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
