/*
 * Extends MaterialEditText with three hooks. The Back key is caught before the IME sees it and
 * handed to a listener. A listener is notified when the IME Done action fires. Pasted text is run
 * through TextUtils.parseTTN. Each listener is optional, and when it is null the default behaviour
 * is left unchanged.
 */
package com.drabetro.tracker.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.drabetro.tracker.util.TextUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class MaterialEditWithPreImeDispatcher extends MaterialEditText {
	
	private OnBackPressedListener backPressListener;
	private OnDonePressedListener donePressListener;

	public MaterialEditWithPreImeDispatcher(Context context) {
		super(context);
	}

	public MaterialEditWithPreImeDispatcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaterialEditWithPreImeDispatcher(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean skipBacking = false;
		// The initial Back press only starts tracking. The listener runs on the matching release,
		// and only if that release was tracked and not cancelled.
		if (backPressListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			KeyEvent.DispatcherState state = getKeyDispatcherState();
			if (state != null) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					state.startTracking(event, this);
	            } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && state.isTracking(event)) {
	            	backPressListener.onBackPressed();
	            	// Consumes the tracked release so the IME does not also act on it; every other
	            	// key goes to the default dispatch.
	            	skipBacking = true;
	            }
			}
		}
		return skipBacking ? true: super.dispatchKeyEventPreIme(event);
	}
	
	public void setOnBackPressListener(OnBackPressedListener backPressListener) {
		this.backPressListener = backPressListener;
	}
	
	public void setOnDonePressListener(OnDonePressedListener donePressListener) {
		this.donePressListener = donePressListener;
	}
	
	@Override
	public void onEditorAction(int actionCode) {
		// The default editor action runs first. The listener is then called for Done only.
		super.onEditorAction(actionCode);
		if (donePressListener != null) {
			if (actionCode == EditorInfo.IME_ACTION_DONE) {
				donePressListener.onDonePressed();
			}
		}
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		// The paste happens in super; the whole resulting text is then parsed.
		boolean consumed = super.onTextContextMenuItem(id);
		switch (id) {
			case android.R.id.paste:
				onTextPaste();
				break;
		}
		return consumed;
	}
	
	private void onTextPaste() {
		String ttn = TextUtils.parseTTN(getText().toString());
		// The text is replaced only when the parse returns something non-empty, and the cursor is
		// then moved to its end; otherwise the pasted text is left as it is.
		if (!android.text.TextUtils.isEmpty(ttn)) {
			setText(ttn);
			setSelection(getText().length());
		}
	}

	public interface OnBackPressedListener {
		public void onBackPressed();
	}
	
	public interface OnDonePressedListener {
		public void onDonePressed();
	}

}
