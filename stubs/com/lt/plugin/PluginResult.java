/*
 * Stand-in for the host app's plug-in API, which is not to be had: the calls a plug-in makes to
 * reply to the page. A null callback is skipped.
 */
package com.lt.plugin;

/**
 * All overloads end in reply; those without a code argument send code 0, and those without a keep
 * argument send false.
 */
public final class PluginResult {

    private PluginResult() {}

    public static void send(int value, PluginCallback callback) {
        reply(0, value, callback, false);
    }

    public static void send(boolean value, PluginCallback callback) {
        reply(0, value, callback, false);
    }

    public static void send(String value, PluginCallback callback) {
        reply(0, value, callback, false);
    }

    public static void send(int code, String value, PluginCallback callback) {
        reply(code, value, callback, false);
    }

    public static void send(int code, String value, PluginCallback callback, boolean keep) {
        reply(code, value, callback, keep);
    }

    public static void sendBoolean(boolean value, PluginCallback callback) {
        reply(0, value, callback, false);
    }

    public static void sendResult(int code, String value, PluginCallback callback) {
        reply(code, value, callback, false);
    }

    public static void sendUpdate(int code, String value, PluginCallback callback, boolean keep) {
        reply(code, value, callback, keep);
    }

    private static void reply(int code, Object value, PluginCallback callback, boolean keep) {
        if (callback != null) {
            callback.onResult(code, value, keep);
        }
    }
}
