/*
 * Carries no fields, so only the event's type conveys anything.
 */
package com.drabetro.tracker.event;

public class IconUpdatedEvent {
    public IconUpdatedEvent() {

    }
}
