package com.daltetra.gh.core.services.plugins;

/**
 * A plugin folder that could not be loaded.
 */
public class PluginLoadException extends Exception {
    public PluginLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
