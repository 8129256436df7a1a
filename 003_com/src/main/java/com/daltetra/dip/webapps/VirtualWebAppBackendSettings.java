/*
 * Holds one level of webapp backend settings and merges a global level with a project level into
 * one effective copy; the project's values are used only when it does not inherit and the global
 * level allows override.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.backend.WebAppBackendInfra;

import java.io.Serializable;

public class VirtualWebAppBackendSettings {

    public enum SettingsMode implements Serializable {
        USE_DEFAULT,
        INHERIT,
        EXPLICIT
    }

    public VirtualWebAppBackendSettings() {
        this(false);
    }

    public VirtualWebAppBackendSettings(boolean global) {
        mode = global ? SettingsMode.USE_DEFAULT : SettingsMode.INHERIT;
    }

    public SettingsMode mode = SettingsMode.USE_DEFAULT;
    public boolean preventOverride = false;
    public WebAppBackendInfra infra = new WebAppBackendInfra();

    public static VirtualWebAppBackendSettings getEffectiveSettings(VirtualWebAppBackendSettings global, VirtualWebAppBackendSettings project) {
        // A global lock beats the project's own mode, so a project set to EXPLICIT still gets the
        // global settings when preventOverride is true.
        if (global.preventOverride || project.mode == SettingsMode.INHERIT) {
            return JSON.deepCopy(global);
        }
        return JSON.deepCopy(project);
    }
}
