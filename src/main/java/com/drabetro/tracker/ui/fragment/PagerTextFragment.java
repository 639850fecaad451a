/*
 * Shows a page of text with a next button whose clicks go to a listener set by the owner.
 */
package com.drabetro.tracker.ui.fragment;

import android.view.View;

import com.drabetro.tracker.R;

public class PagerTextFragment extends BaseFragment {

    private OnNextButtonClickListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_start_text;
    }

    @Override
    protected void init() {
        getView().findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are ignored.
                if(listener != null) {
                    listener.onNextButtonClicked();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null stops clicks from being passed on.
     */
    public void setOnNextButtonClickListener(OnNextButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnNextButtonClickListener {
        void onNextButtonClicked();
    }

    @Override
    public boolean useParentToolBar() {
        return false;
    }
}
