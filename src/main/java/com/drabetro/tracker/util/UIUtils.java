/*
 * Small helpers for short toasts, hiding the keyboard and setting a view's height.
 */
package com.drabetro.tracker.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class UIUtils {

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the keyboard of whichever view has the focus; without one there is nothing to hide.
     */
    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token of the focused view tells the input method which input to close.
            // Flag 0 asks for no special hide behaviour.
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void setViewHeight(View view, int height) {
        // The view must already have layout parameters, as it does once it has been added to a
        // parent. setLayoutParams then requests a new layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
