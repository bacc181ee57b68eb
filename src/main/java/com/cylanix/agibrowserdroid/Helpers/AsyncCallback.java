package com.cylanix.agibrowserdroid.Helpers;

/**
 * An interface for async responses
 */
public interface AsyncCallback {
    /**
     * Will have the async response and original sender for disambiguation
     */
    public void OnAsyncCallback(Object sender, Object response);
}
