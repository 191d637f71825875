/*
 * Stand-in for the host app's plug-in API, which is not to be had: its helpers for plug-ins.
 */
package com.lt.plugin;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the message as a short Toast.
 */
public final class PluginUtils {

    private PluginUtils() {}

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
