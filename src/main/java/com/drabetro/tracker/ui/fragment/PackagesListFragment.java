/*
 * Shows the user's stored, not-deleted packages in a list backed by the database. When the layout
 * has a detail container, the chosen package opens beside the list as a child fragment. init wires
 * the views, adapter, pull-to-refresh and the first selection from arguments. onStart registers
 * with the default EventBus and reloads the list, and onStop unregisters, so TTN, store, icon and
 * history events refresh the list only while the fragment is started. The adapter binds rows from
 * the shared listItems field, which both updateList and swipe-delete change, and selectedItemTTN
 * is shared by clicks, deletion and row highlighting.
 */
package com.drabetro.tracker.ui.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.tracker.R;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.event.IconUpdatedEvent;
import com.drabetro.tracker.event.ItemStoredEvent;
import com.drabetro.tracker.event.ListPackageActionEvent;
import com.drabetro.tracker.event.TTNUpdatedEvent;
import com.drabetro.tracker.event.network.HistoryResponse;
import com.drabetro.tracker.manager.AnalyticsManager;
import com.drabetro.tracker.manager.FragmentMediator;
import com.drabetro.tracker.manager.PartnersManager;
import com.drabetro.tracker.manager.TrackerServiceManager;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.ui.widget.OnListTouchListener;
import com.drabetro.tracker.ui.widget.RevealBackgroundView;
import com.drabetro.tracker.util.DateUtils;
import com.drabetro.tracker.util.SimpleAnimatorListener;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.core.DisplayUtils;

public class PackagesListFragment extends BaseFragment {

    /**
     * Bundle key; when true, init asks for a forced history refresh and shows the progress view
     * until a HistoryResponse arrives.
     */
    public final static String ARGUMENT_REQUEST_HISTORY = "argument_request_history";
    /**
     * Bundle key holding a TTN to preselect; it is kept only if a loaded not-deleted package has
     * that TTN.
     */
    public final static String ARGUMENT_SELECTED_ITEM = "argument_selected_item";

    /**
     * Row date pattern for packages not dated today; kk prints the hour in the 1 to 24 range, so
     * midnight appears as 24.
     */
    private static final String FORMAT_DATE_TIME = "dd MMM kk:mm";
    /**
     * Used instead when the package date is today, so only the time is shown.
     */
    private static final String FORMAT_TIME = "kk:mm";

    private View emptyPackageView;
    private ListView list;
    /**
     * Backing list for the adapter; updateList replaces it wholesale and swipe-delete shrinks it
     * in place.
     */
    private List<Package> listItems;
    private PackagesAdapter adapter;
    /**
     * TTN of the selected package, or null; it drives the row highlight and whether a two-panel
     * click rebuilds the detail.
     */
    private String selectedItemTTN;
    /**
     * True when the inflated layout includes the detail container, so packages open beside the
     * list instead of through FragmentMediator.
     */
    private boolean isTwoPanelLayout;
    private PackageFragment currentPackageFragment;
    private View packageFrame;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View progress;
    private RevealBackgroundView revealBackgroundView;
    /**
     * Blank, non-selectable list footer, sized after the first layout to the rate bar's height so
     * the list ends with that much empty space.
     */
    private View footerSpace;
    private View btnRate;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_packages_list;
    }

    @Override
    protected void init() {
        packageFrame = getView().findViewById(R.id.package_frame_container);
        // The detail container exists only in some layouts; its presence fixes two-panel mode for
        // the rest of the fragment's life.
        isTwoPanelLayout = packageFrame != null;
        emptyPackageView = getView().findViewById(R.id.empty_package);
        list = (ListView) getView().findViewById(android.R.id.list);
        list.setEmptyView(getView().findViewById(android.R.id.empty));
        progress = getView().findViewById(R.id.progress);

        // Loaded here so the argument lookup below can match the preselected TTN; onStart reloads
        // again through updateList.
        listItems = TrackerApplication.getInstance().getDatabaseManager().getNotDeletedPackages();
        list.setOnItemClickListener(itemClickListener);

        btnRate = getView().findViewById(R.id.btn_rate);

        // Starts at zero height because btnRate has not been measured yet; the global layout
        // listener below sets the real height.
        footerSpace = new View(getActivity());
        footerSpace.setMinimumHeight(0);

        // A tap on the footer or the rate bar opens the market page only while rating is still
        // offered.
        View.OnClickListener rateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRateAvailable()) {
                    DisplayUtils.showMarketPage(getActivity());
                }
            }
        };
        footerSpace.setOnClickListener(rateClickListener);
        btnRate.setOnClickListener(rateClickListener);

        // Added before setAdapter, which older platform versions require for footers; false keeps
        // the footer out of item clicks, while its own click listener still works.
        list.addFooterView(footerSpace, null, false);
        adapter = new PackagesAdapter();
        list.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual pull forces a history request; the spinner is stopped in
                // onEvent(HistoryResponse).
                TrackerApplication.getInstance().getNetworkManager().requestHistory(true);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.toolbar_bg);

        OnListTouchListener listener = new OnListTouchListener(list);

        list.setOnTouchListener(listener);
        list.setOnScrollListener(listener.makeScrollListener());
        listener.setAdditionalTouchViews(swipeRefreshLayout);

        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.getBoolean(ARGUMENT_REQUEST_HISTORY)) {
                TrackerApplication.getInstance().getNetworkManager().requestHistory(true);
                setInProgress(true);
            }
            // getTTN() is the receiver of equals, so a missing argument matches nothing and
            // selectedItemTTN stays null.
            String bundleSelectedItem = arguments.getString(ARGUMENT_SELECTED_ITEM);
            for (Package mPackage : listItems) {
                if (mPackage.getTTN().equals(bundleSelectedItem))
                    selectedItemTTN = bundleSelectedItem;
            }
        }

        // In two-panel mode the detail side always shows something at start: the preselected
        // package, committed at once with no reveal, or the empty placeholder.
        if (isTwoPanelLayout) {
            if (selectedItemTTN == null) {
                showEmptyPackageSelected();
            } else {
                showPackage(selectedItemTTN);
            }
        }

        revealBackgroundView = (RevealBackgroundView) getView().findViewById(R.id.revealBackground);

        // The listener removes itself on its first call, so the footer is sized once from
        // btnRate's first measured height; the API 16 check picks the newer name of the removal
        // method.
        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    footerSpace.setMinimumHeight(btnRate.getHeight());
                }
            });
        }
    }

    /**
     * Rating is offered only while the app is not marked rated and getAllPackages returns at least
     * five packages, a count taken from that call rather than from the not-deleted list shown
     * here.
     */
    private boolean isRateAvailable() {
        return !TrackerApplication.getInstance().getPreferenceManager().isAppRated()
                && TrackerApplication.getInstance().getDatabaseManager().getAllPackages().size() >= 5;
    }

    /**
     * Commits at once without a reveal animation; init uses this for the first selection.
     */
    private void showPackage(String ttn) {
        showPackage(ttn, null);
    }

    /**
     * Does nothing outside two-panel mode. Without a clicked view the detail fragment is committed
     * at once. Otherwise a reveal animation starts from the row, and the commit waits until the
     * reveal view reports STATE_FINISHED.
     */
    private void showPackage(String ttn, View clickedView) {
        if (isTwoPanelLayout) {
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // A new detail fragment is built on every call, even for the same TTN; the click
            // handler skips the call when the TTN is already selected.
            currentPackageFragment = new PackageFragment();
            Bundle arguments = new Bundle();
            arguments.putString(PackageFragment.ARGUMENT_TTN, ttn);
            currentPackageFragment.setArguments(arguments);
            // replace drops any earlier detail fragment from the container, and the new one is
            // tagged with its class name.
            ft.replace(R.id.package_frame_container, currentPackageFragment, currentPackageFragment.getClass().getName());
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            if(clickedView == null) {
                finishTransaction(ft);
            } else {
                int[] startingLocation = new int[2];
                clickedView.getLocationOnScreen(startingLocation);
                // The reveal starts from the row's screen position moved up by half the row's
                // height, with x unchanged. Example: a row at y=400 with height 120 starts the
                // reveal at y=340.
                startingLocation[1] -= clickedView.getHeight() / 2;
                revealBackgroundView.setVisibility(View.VISIBLE);
                revealBackgroundView.startFromLocation(startingLocation);

                // Once the new fragment reports its load finished, the reveal overlay is hidden
                // again.
                currentPackageFragment.setOnLoadFinishListener(onFragmentLoadFinishListener);
                revealBackgroundView.setOnStateChangeListener(new RevealBackgroundView.OnStateChangeListener() {
                    @Override
                    public void onStateChange(int state) {
                        if (state == RevealBackgroundView.STATE_FINISHED) {
                            finishTransaction(ft);
                        }
                    }
                });
            }
            // Rebinds the rows so the selected highlight is redrawn.
            adapter.notifyDataSetChanged();
        }
    }

    private void finishTransaction(FragmentTransaction ft) {
        // Nothing happens once the activity is finishing. commitAllowingStateLoss is used because
        // this can run from an animation callback after state is saved, where commit would throw.
        if (!getActivity().isFinishing()) {
            packageFrame.setVisibility(View.VISIBLE);
            emptyPackageView.setVisibility(View.GONE);

            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Public so other components can clear the detail side; it does nothing in single-panel
     * layouts.
     */
    public void showEmptyPackageSelected() {
        if (isTwoPanelLayout) {
            packageFrame.setVisibility(View.GONE);
            emptyPackageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attached only when a reveal was started; hiding the overlay uncovers the loaded detail
     * fragment.
     */
    private BaseFragment.OnLoadFinishListener onFragmentLoadFinishListener = new BaseFragment.OnLoadFinishListener() {
        @Override
        public void onLoadFinished() {
            revealBackgroundView.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onFloatingActionButtonClicked(View v) {
        FragmentMediator.getInstance().showAddPackageFragment(v);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes listItems directly; the only extra row is the non-selectable
            // footer after all items, so real rows map straight to list indexes.
            String ttn = listItems.get(position).getTTN();

            // In two-panel mode a click on the already selected package opens nothing new; in
            // single-panel mode FragmentMediator navigates on every click.
            if (isTwoPanelLayout) {
                if (!ttn.equals(selectedItemTTN)) {
                    showPackage(ttn, view);
                }
            } else {
                FragmentMediator.getInstance().showPackageFragment(ttn, view);
            }

            selectedItemTTN = ttn;

            // The selection event is posted on every click, a repeated one included.
            eventBus.post(new ListPackageActionEvent(ttn, ListPackageActionEvent.Action.SELECTED));
        }
    };

    private void setInProgress(boolean isProgress) {
        progress.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }

    public String getSelectedPackageTTN() {
        return selectedItemTTN;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop limit event delivery to the started state;
        // updateList picks up changes made while stopped.
        EventBus.getDefault().register(this);
        updateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on each resume because the rated flag and the package count can change
        // while the fragment is paused.
        updateFooter();
    }

    private void updateFooter() {
        if(isRateAvailable()) {
            btnRate.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            btnRate.setVisibility(View.INVISIBLE);
        }
    }

    private void updateList() {
        // EventBus onEvent methods run on the posting thread, which may not be the main thread, so
        // the reload and adapter swap are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Package> items = TrackerApplication.getInstance().getDatabaseManager().getNotDeletedPackages();

                adapter.updateList(items);
                updateFooter();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(TTNUpdatedEvent event) {
        updateList();
    }

    public void onEvent(ItemStoredEvent event) {
        updateList();
    }

    /**
     * Both the pull spinner and the progress view stop on every response, success or not; the list
     * reloads only when the response reports success and changed data.
     */
    public void onEvent(HistoryResponse event) {
        swipeRefreshLayout.setRefreshing(false);
        setInProgress(false);

        if (event.isSuccess() && event.isUpdated()) {
            updateList();
        }
    }

    public void onEvent(IconUpdatedEvent event) {
        updateList();
    }

    /**
     * Reads the outer listItems field; item IDs are simply positions.
     */
    private class PackagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Package getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Row views are recycled, and the ViewHolder in the tag saves repeated findViewById
            // calls. Every field below is reset on each bind because a recycled row still carries
            // the last package's state.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.list_item_package, null);

                viewHolder = new ViewHolder();

                viewHolder.image = (ImageView) convertView.findViewById(R.id.package_image);
                viewHolder.title = (TextView) convertView.findViewById(R.id.package_title);
                viewHolder.route = (TextView) convertView.findViewById(R.id.package_route);
                viewHolder.status = (TextView) convertView.findViewById(R.id.package_status);
                viewHolder.date = (TextView) convertView.findViewById(R.id.package_date);
                viewHolder.deleteButton = convertView.findViewById(R.id.button_delete);
                viewHolder.frontView = convertView.findViewById(R.id.front_view);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Package mPackage = getItem(position);

            // Shows the alias when one is set, otherwise the TTN.
            viewHolder.title.setText(TextUtils.isEmpty(mPackage.getAlias()) ? mPackage.getTTN() : mPackage.getAlias());

            // The route line appears only when both cities are known, joined by a right-pointing
            // angle quote; cities A and B give "A › B".
            if (TextUtils.isEmpty(mPackage.getSenderCity()) || TextUtils.isEmpty(mPackage.getReceiverCity())) {
                viewHolder.route.setVisibility(View.GONE);
            } else {
                viewHolder.route.setText(mPackage.getSenderCity() + " \u203a " + mPackage.getReceiverCity());
                viewHolder.route.setVisibility(View.VISIBLE);
            }

            viewHolder.status.setText(Package.getStringResByStatus(mPackage.getStatus()));

            // A new SimpleDateFormat is built per bind with the default locale.
            String date = new SimpleDateFormat(DateUtils.isToday(mPackage.getDate()) ? FORMAT_TIME : FORMAT_DATE_TIME).format(mPackage.getDate());
            viewHolder.date.setText(date);

            final View finalConvertView = convertView;

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shrinks the row from its current height to 0 over 300 ms by writing its
                    // layout height on each frame. The database and server removal run when the
                    // animation starts; the list removal runs when it ends.
                    ValueAnimator resizeAnimator = ValueAnimator.ofInt(finalConvertView.getHeight(), 0);
                    resizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();

                            setViewHeight(finalConvertView, value);
                        }
                    });
                    resizeAnimator.setDuration(300);
                    resizeAnimator.addListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                            // Marks the package deleted locally, then asks the server to remove
                            // it.
                            TrackerApplication.getInstance().getDatabaseManager().setPackageDeleted(
                                    mPackage.getTTN(), true);
                            TrackerApplication.getInstance().getNetworkManager().requestRemovePackages(Arrays.asList(mPackage.getTTN()));
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The list may have been reloaded since this row was bound, so the
                            // package itself is removed, not the bound position.
                            String deletedItemTTN = mPackage.getTTN();

                            // If the deleted package was selected, the selection is cleared and
                            // the detail side shows the placeholder.
                            if (deletedItemTTN.equals(selectedItemTTN)) {
                                selectedItemTTN = null;
                                showEmptyPackageSelected();
                            }
                            eventBus.post(new ListPackageActionEvent(deletedItemTTN, ListPackageActionEvent.Action.DELETED));

                            listItems.remove(mPackage);
                            // An unconfirmed user who deletes the last package is sent to the
                            // intro screen; in every other case the list just redraws.
                            if (!TrackerApplication.getInstance().getPreferenceManager().isConfirmed()
                                    && listItems.size() == 0) {
                                FragmentMediator.getInstance().showIntroFragment();
                            } else {
                                notifyDataSetChanged();
                            }
                        }
                    });
                    resizeAnimator.start();

                    AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_USER_ACTION, "Package delete", "click");
                }
            });

            Bitmap packageImageBitmap;
            TrackerServiceManager serviceManager = TrackerApplication.getInstance().getTrackerServicesManager();
            PartnersManager partnersManager = TrackerApplication.getInstance().getPartnersManager();

            // A package with a partner ID above 0 takes its icon from PartnersManager; any other
            // package uses the icon of its tracking service. Unread packages get the active
            // variant in both cases.
            if (mPackage.getPartnerID() > 0) {
                if (mPackage.isUnread())
                    packageImageBitmap = partnersManager.getActiveImageForPartner(getActivity(), mPackage.getPartnerID());
                else
                    packageImageBitmap = partnersManager.getNormalImageForPartner(getActivity(), mPackage.getPartnerID());
            } else {
                if (mPackage.isUnread())
                    packageImageBitmap = serviceManager.getActiveImageForService(getActivity(), mPackage.getService());
                else
                    packageImageBitmap = serviceManager.getNormalImageForService(getActivity(), mPackage.getService());
            }

            // Unread rows get their own background, a bold title and date, and unread colours; the
            // else branch resets each of these, which recycled rows need.
            if (mPackage.isUnread()) {
                viewHolder.frontView.setBackgroundResource(R.color.list_bg_unread);
                viewHolder.title.setTextColor(getResources().getColor(R.color.list_alias_unread));
                viewHolder.title.setTypeface(null, Typeface.BOLD);
                viewHolder.date.setTextColor(getResources().getColor(R.color.list_date_unread));
                viewHolder.date.setTypeface(null, Typeface.BOLD);
                viewHolder.route.setTextColor(getResources().getColor(R.color.list_status_unread));
                viewHolder.status.setTextColor(getResources().getColor(R.color.list_status_unread));
            } else {
                viewHolder.frontView.setBackgroundResource(R.drawable.selector_list_bg);
                viewHolder.title.setTextColor(getResources().getColor(R.color.list_alias));
                viewHolder.title.setTypeface(null, Typeface.NORMAL);
                viewHolder.date.setTextColor(getResources().getColor(R.color.list_date));
                viewHolder.date.setTypeface(null, Typeface.NORMAL);
                viewHolder.route.setTextColor(getResources().getColor(R.color.list_status));
                viewHolder.status.setTextColor(getResources().getColor(R.color.list_status));
            }

            viewHolder.image.setImageBitmap(packageImageBitmap);

            // Rows are highlighted only in two-panel mode, where the selected package is shown
            // beside the list.
            if (mPackage.getTTN().equals(selectedItemTTN) && isTwoPanelLayout) {
                viewHolder.frontView.setSelected(true);
            } else
                viewHolder.frontView.setSelected(false);

            return convertView;
        }

        private void setViewHeight(View view, int height) {
            // The width is pinned to the current width while the height changes, so the collapse
            // changes only the height.
            ViewGroup.LayoutParams param = view.getLayoutParams();
            param.height = height;
            param.width = view.getWidth();
            view.setLayoutParams(param);
        }

        public void updateList(List<Package> items) {
            // Swaps in the freshly loaded list by reference, then redraws.
            listItems = items;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            ImageView image;
            TextView title;
            TextView route;
            TextView status;
            TextView date;
            View frontView;
            View deleteButton;
        }
    }

    @Override
    public int getTitle() {
        return R.string.title_packages;
    }

    @Override
    protected void initToolBar(Toolbar toolbar) {
        super.initToolBar(toolbar);

        // After the base setup, the navigation icon is removed for confirmed users.
        if (TrackerApplication.getInstance().getPreferenceManager().isConfirmed()) {
            toolbar.setNavigationIcon(null);
        }
    }

    @Override
    public int getNavigationIcon() {
        return R.drawable.ic_ham;
    }

    @Override
    public boolean isFloatingButtonVisible() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No options menu is inflated; the toolbar's menu is set to null instead.
        toolbar.setMenu(null, null);
    }
}
