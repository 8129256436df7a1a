package com.daltetra.gh.core.models.plugins.install;

/**
 * A plugin version is made of integer parts separated by dots (%d.%d.%d...), as the plugin
 * versions are compared.
 */
public class PluginVersionUtils {
    public static boolean isValid(String version) {
        return version.matches("\\d+(\\.\\d+)*");
    }
}
