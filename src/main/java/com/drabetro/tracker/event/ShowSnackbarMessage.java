/*
 * Immutable event holding a single integer message id set at construction.
 */
package com.drabetro.tracker.event;

public class ShowSnackbarMessage {

    private int messageId;

    public ShowSnackbarMessage(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }
}
