/*
 * Reports whether the soft keyboard appears to be shown by comparing the height this layout is
 * offered against the app area worked out at construction. Detection is off until a
 * ChangeKeyboardVisibilityDetectionState event switches it on. While it is on, each measure pass
 * posts the same KeyboardVisibilityChangedEvent instance on the default EventBus. The layout is
 * registered on the bus only while it is attached to a window.
 */
package com.drabetro.tracker.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.drabetro.tracker.event.ChangeKeyboardVisibilityDetectionState;
import com.drabetro.tracker.event.KeyboardVisibilityChangedEvent;

import de.greenrobot.event.EventBus;

public class KeyboardDetectFrameLayout extends FrameLayout {
	
	/**
	 * One instance is reused and posted again on every measure pass, so a receiver sees the
	 * current flag only at the time the event is delivered.
	 */
	private KeyboardVisibilityChangedEvent keyboardVisibilityChangedEvent;
    private int appScreenSize;
    Rect rect = new Rect();
    TypedValue tv = new TypedValue();
    private boolean detectKeyboardVisibilityChange;
    
    private EventBus eventBus;

	public KeyboardDetectFrameLayout(Context context) {
		super(context);
		init();
	}

	public KeyboardDetectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KeyboardDetectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		// The context must be an Activity, or this cast fails.
		Activity activity = (Activity) getContext();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int actionBarHeight = 0;
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		// The top of the visible frame is taken as the status bar height.
		int statusBarHeight = rect.top;
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		// For example, a 1920 px screen minus a 60 px status bar and a 160 px action bar gives
		// 1700.
		appScreenSize = screenHeight - statusBarHeight - actionBarHeight;
		keyboardVisibilityChangedEvent = new KeyboardVisibilityChangedEvent();
		eventBus = EventBus.getDefault();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (detectKeyboardVisibilityChange) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
	        int diff = appScreenSize - height;
	        // A shortfall over 128 px counts as the keyboard being shown. For example, 1700 minus
	        // an offered height of 1000 is 700, so the flag is visible.
	        keyboardVisibilityChangedEvent.setKeyboardVisible(diff > 128);
	        eventBus.post(keyboardVisibilityChangedEvent);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onAttachedToWindow() {
		eventBus.register(this);
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		eventBus.unregister(this);
	}
	
	public void onEvent(ChangeKeyboardVisibilityDetectionState event) {
		this.detectKeyboardVisibilityChange = event.isDetectKeyboardVisibility();
	}
	
}
