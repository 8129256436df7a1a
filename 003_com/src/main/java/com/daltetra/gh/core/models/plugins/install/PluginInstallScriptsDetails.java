/*
 * Pairs a plugin's most recent install script run, which may be null, with a version warning flag.
 */
package com.daltetra.gh.core.models.plugins.install;

import org.jspecify.annotations.Nullable;

public class PluginInstallScriptsDetails {
    public @Nullable PluginInstallScriptRun latestInstallScriptRun;
    public boolean versionWarning;

    public PluginInstallScriptsDetails() {
        versionWarning = false;
    }

    /**
     * Leaves versionWarning false; callers set it afterwards if needed.
     */
    public static PluginInstallScriptsDetails build(final PluginInstallScriptRun latestInstallScriptRun) {
        final PluginInstallScriptsDetails details = new PluginInstallScriptsDetails();
        details.latestInstallScriptRun = latestInstallScriptRun;
        return details;
    }
}
