/*
 * Stand-in for the host app's plug-in API, which is not to be had: the host hands one of these in
 * with each call and passes each reply on to the page.
 */
package com.lt.plugin;

/**
 * Receives each reply a plug-in sends.
 */
public interface PluginCallback {

    /**
     * code 0 is success, any other a failure; keep true leaves the page's callback registered for
     * further replies.
     */
    void onResult(int code, Object value, boolean keep);
}
