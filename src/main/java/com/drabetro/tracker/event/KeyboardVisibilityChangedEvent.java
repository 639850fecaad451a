/*
 * Mutable event made with the no-argument constructor; the visibility flag reads false until
 * setKeyboardVisible is called.
 */
package com.drabetro.tracker.event;

public class KeyboardVisibilityChangedEvent {

    private boolean isKeyboardVisible;

    public KeyboardVisibilityChangedEvent() {
    }

    public void setKeyboardVisible(boolean isKeyboardVisible) {
        this.isKeyboardVisible = isKeyboardVisible;
    }

    public boolean isKeyboardVisible() {
        return isKeyboardVisible;
    }
}
