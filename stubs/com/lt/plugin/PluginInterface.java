/*
 * Stand-in for the host app's plug-in API, which is not to be had: the host loads a class that
 * implements this and calls its public methods by name.
 */
package com.lt.plugin;

/**
 * Declares no methods.
 */
public interface PluginInterface {
}
