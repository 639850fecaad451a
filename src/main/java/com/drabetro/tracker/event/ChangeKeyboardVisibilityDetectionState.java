/*
 * Holds one boolean, fixed at construction, that states whether keyboard visibility detection
 * should be on; the class has no setter.
 */
package com.drabetro.tracker.event;

public class ChangeKeyboardVisibilityDetectionState {

    private boolean isDetectKeyboardVisibility;

    public ChangeKeyboardVisibilityDetectionState(boolean isDetectKeyboardVisibility) {
        this.isDetectKeyboardVisibility = isDetectKeyboardVisibility;
    }

    public boolean isDetectKeyboardVisibility() {
        return isDetectKeyboardVisibility;
    }
}
