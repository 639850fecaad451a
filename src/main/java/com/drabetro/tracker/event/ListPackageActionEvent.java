/*
 * Pairs a package TTN with a SELECTED or DELETED action, both final; FragmentMediator.onEvent
 * reads them to keep or clear its last selected TTN.
 */
package com.drabetro.tracker.event;

public class ListPackageActionEvent {

    private final String packageTTN;
    private final Action action;

    public ListPackageActionEvent(final String packageTTN, final Action action) {
        super();
        this.packageTTN = packageTTN;
        this.action = action;
    }

    public String getItemTTN() {
        return packageTTN;
    }

    public Action getAction() {
        return action;
    }

    public enum Action {
        SELECTED, DELETED
    }
}
