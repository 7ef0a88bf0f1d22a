/*
 * Declares one no-argument callback, onNewMessage, for implementers to be notified through.
 */
package com.weldevan.tonapista;

public interface OnMessageListener{
    void onNewMessage();
}
