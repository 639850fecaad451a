/*
 * Common base for the app's fragments. onCreateView inflates the subclass layout either inside a
 * shared layout with a toolbar or on its own. onActivityCreated takes the default EventBus, runs
 * the subclass's init and tells an optional load listener. After the first layout pass it runs
 * startUIAnimation once. The other public methods are hooks with defaults that subclasses override
 * to shape the toolbar and behaviour.
 */
package com.drabetro.tracker.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.drabetro.tracker.R;

import de.greenrobot.event.EventBus;

public abstract class BaseFragment extends Fragment {

    private OnLoadFinishListener onLoadFinishListener;
    protected Toolbar toolbar;
    protected EventBus eventBus;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        if (useParentToolBar()) {
            view = inflater.inflate(R.layout.fragment_base, container, false);
            ViewGroup nestedContainer = (ViewGroup) view.findViewById(R.id.fragment_content);
            // Inflating with attachToRoot true places the subclass content inside the shared
            // fragment_content container.
            inflater.inflate(getLayoutId(), nestedContainer, true);
            initToolBar((Toolbar) view.findViewById(R.id.toolbar));
        } else {
            // Without the parent toolbar, the subclass layout is the whole view, and a subclass
            // with its own toolbar must call initToolBar itself.
            view = inflater.inflate(getLayoutId(), container, false);
        }
        return view;
    }

    protected void initToolBar(Toolbar toolbar) {
        this.toolbar = toolbar;
        toolbar.setTitle(getTitle());

        // The cast requires the host activity to be an ActionBarActivity whenever this hook
        // returns true.
        if (setToolbarAsActionBar()) {
            ((ActionBarActivity)getActivity()).setSupportActionBar(toolbar);
        }

        toolbar.setNavigationIcon(getNavigationIcon());
        toolbar.setBackgroundResource(getToolBarBg());
        toolbar.setTitleTextAppearance(getActivity(), R.style.toolbarTitleDefaultAppearance);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigned before init, and onStart comes after onActivityCreated, so subclasses can use
        // eventBus in either.
        eventBus = EventBus.getDefault();
        init();
        // The listener is notified only if it was set before this point; one set later misses the
        // call.
        if (onLoadFinishListener != null) {
            onLoadFinishListener.onLoadFinished();
        }

        if (getView() != null) {
            // The listener removes itself on its first callback, so startUIAnimation runs once per
            // view, after the views have measured sizes that the animations can read.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // API 16 renamed the removal method; the older name is kept for earlier
                    // releases.
                    if (Build.VERSION.SDK_INT >= 16) {
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    startUIAnimation();
                }
            });
        }
    }

    public int getTitle() {
        return R.string.app_title;
    }

    public abstract int getLayoutId();

    public boolean isBackButtonVisible() {
        return false;
    }

    public void setEnabled (boolean isEnable) {
        //do nothing
    };

    public void startUIAnimation() {

    };

    public boolean onBackPressed() {
        return false;
    }

    public boolean useParentToolBar() {
        return true;
    }

    public int getToolBarBg() {
        return  R.color.toolbar_bg;
    }

    public int getNavigationIcon() {
        return  R.drawable.ic_back;
    }

    public boolean isFloatingButtonVisible() {
        return false;
    }

    public void onFloatingActionButtonClicked(View view) {

    }

    public boolean setToolbarAsActionBar() {
        return true;
    }

    protected abstract void init();

    public void setOnLoadFinishListener(OnLoadFinishListener onLoadFinishListener) {
        this.onLoadFinishListener = onLoadFinishListener;
    }

    public interface OnLoadFinishListener {

        void onLoadFinished();
    }
}
