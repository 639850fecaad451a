/*
 * Collects a code across four edit fields and reports the joined text to a listener once all are
 * filled. A shared text watcher moves focus to the first empty field after each entry. When no
 * field is empty, the edits are disabled and the listener is called. The key listener makes delete
 * clear the previous field, and touching a field clears it. setError shows a message, re-enables
 * the fields and clears them, so entry starts again at the first field.
 */
package com.drabetro.tracker.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabetro.tracker.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Widget with set of 4 edits fields and one textView for errors
 */
public class PinCodeEdit extends RelativeLayout {

    private TextView errorText;

    /**
     * The order of this list is the order of the fields: focus moves and text is joined in this
     * order.
     */
    private List<EditText> pinEdits = new LinkedList<>();
    private OnEditFinishListener editFinishListener;
    private InputMethodManager imm;
    /**
     * Field initializers run after the super constructor and before inflate, so these listeners
     * exist by the time init attaches them.
     */
    private View.OnKeyListener editOnKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = true;
            // KeyEvent's ACTION_DOWN and ACTION_UP share their values with the MotionEvent
            // constants used here. Pressing delete clears the previous field and focuses it: with
            // focus on the third field, it empties the second. On the first field nothing changes,
            // but the key is still consumed. Key releases are consumed; other presses go to the
            // edit.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == MotionEvent.ACTION_DOWN) {
                clearPreviousEdit((EditText) v);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                consumed = true;
            } else {
                consumed = false;
            }
            return consumed;
        }
    };
    private View.OnTouchListener editTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Touching a filled field empties it, and that empty text fires the watcher
                    // with no effect. Focus then goes to the first empty field, which may be a
                    // different one.
                    if (v instanceof EditText) {
                        EditText editText = (EditText) v;
                        if (editText.getText().length() > 0) {
                            editText.setText("");
                        } else {
                            setFocusToFirstEmptyEdit();
                        }
                    }
                    setFocusToFirstEmptyEdit();
                }
                break;
            }
            // Returning false lets the edit handle the touch as well.
            return false;
        }
    };
    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only non-empty text acts, so fields emptied by code do not move focus or finish
            // entry.
            if (s.length() > 0) {
                clearError();
                setFocusToFirstEmptyEdit();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Made in code, the view gets no onFinishInflate, so it finds its children here.
     */
    public PinCodeEdit(Context context) {
        super(context);
        inflate();
        init();
    }

    public PinCodeEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate();
    }

    public PinCodeEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate();
    }

    private void inflate() {
        inflate(getContext(), R.layout.widget_pin_edit, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        pinEdits.add((EditText) this.findViewById(R.id.pin_edit_1));
        pinEdits.add((EditText) this.findViewById(R.id.pin_edit_2));
        pinEdits.add((EditText) this.findViewById(R.id.pin_edit_3));
        pinEdits.add((EditText) this.findViewById(R.id.pin_edit_4));

        for (EditText pinEdit : pinEdits) {
            pinEdit.setOnTouchListener(editTouchListener);
            pinEdit.addTextChangedListener(editTextWatcher);
            pinEdit.setOnKeyListener(editOnKeyListener);
        }
        errorText = (TextView) this.findViewById(R.id.pin_error_text);

    }

    private void clearPreviousEdit(EditText currentActiveEdit) {
        EditText prevEdit = null;
        for (EditText pinEdit : pinEdits) {
            // Walks the list keeping the field before each one; the first field has no
            // predecessor, so it clears nothing.
            if (pinEdit.equals(currentActiveEdit) && prevEdit != null) {
                currentActiveEdit.clearFocus();
                prevEdit.setText("");
                prevEdit.requestFocus();
                break;
            }
            prevEdit = pinEdit;
        }
    }

    public void setFocusToFirstEmptyEdit() {
        for (EditText pinEdit : pinEdits) {
            if (pinEdit.getText().length() == 0) {
                pinEdit.requestFocus();
                showKeyboard(pinEdit);
                return;
            }
        }
        // Reached only when all four fields hold text.
        onEditFinish();
    }

    private void showKeyboard(EditText pinEdit) {
        imm.showSoftInput(pinEdit, 0);
    }

    private void onEditFinish() {
        // The fields stay disabled until setError re-enables them.
        setEnabled(false);
        // Without a listener, the fields are still disabled, but nothing is reported.
        if (editFinishListener != null) {
            StringBuilder finalStr = new StringBuilder();
            for (EditText pinEdit : pinEdits) {
                finalStr.append(pinEdit.getText());
            }
            editFinishListener.onEditFinish(finalStr.toString());
        }
    }

    public void setError(String text) {
        errorText.setText(text);
        errorText.setVisibility(VISIBLE);
        setEnabled(true);
        // clear leaves every field empty, so focus and the keyboard go to the first field.
        clear();
    }

    public void clearError() {
        errorText.setVisibility(INVISIBLE);
    }

    public void clear() {
        for (EditText pinEdit : pinEdits) {
            pinEdit.setText("");
        }
        setFocusToFirstEmptyEdit();
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (EditText pinEdit : pinEdits) {
            pinEdit.setEnabled(enabled);
        }
    }

    public void setOnEditFinishListener(OnEditFinishListener editFinishListener) {
        this.editFinishListener = editFinishListener;
    }

    public interface OnEditFinishListener {
        void onEditFinish(String pinCode);
    }

}
