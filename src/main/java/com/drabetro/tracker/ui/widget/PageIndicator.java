/*
 * Shows which of two pages is current by filling one of two indicator views and leaving the other
 * empty. The children come from widget_page_indicator and are found in init. The code-only
 * constructor calls init directly, while inflation from XML reaches it through onFinishInflate.
 */
package com.drabetro.tracker.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.drabetro.tracker.R;

/**
 * Indicator of the current one of two pages
 */
public class PageIndicator extends RelativeLayout {

    private View indicator_0;
    private View indicator_1;

    /**
     * Made in code, the view gets no onFinishInflate, so it finds its children here.
     */
    public PageIndicator(Context context) {
        super(context);
        inflate();
        init();
    }

    /**
     * The attribute-taking constructors leave init to onFinishInflate.
     */
    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate();
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate();
    }

    private void inflate() {
        inflate(getContext(), R.layout.widget_page_indicator, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        indicator_0 = this.findViewById(R.id.indicator_0);
        indicator_1 = this.findViewById(R.id.indicator_1);
    }

    /**
     * Position 0 fills the first dot and position 1 the second; any other value leaves both empty.
     */
    public void setCurrentIndicator(int pos) {
        indicator_0.setBackgroundResource(pos == 0 ? R.drawable.indicator_fill : R.drawable.indicator_empty);
        indicator_1.setBackgroundResource(pos == 1 ? R.drawable.indicator_fill : R.drawable.indicator_empty);
    }

}
