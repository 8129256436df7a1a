package com.daltetra.gh.core.services.plugins;

/**
 * The step of a plugin's installation that an install script runs at.
 */
public enum PluginInstallScriptStep {
    PRE_INSTALL,
    INSTALL,
    POST_INSTALL,
    UNINSTALL
}
