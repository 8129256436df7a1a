/*
 * UI view of one plugin's state: its id, installed capabilities and optional install script
 * details.
 */
package com.daltetra.gh.core.models.plugins;

import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptsDetails;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import org.jspecify.annotations.Nullable;

@UIModel
public class PluginStateInfo {

    public final String id;
    public final InstalledPluginDesc capabilities;
    public @Nullable PluginInstallScriptsDetails installScriptsDetails;

    public PluginStateInfo(String id, InstalledPluginDesc capabilities) {
        // Rejects a null id or capabilities with a NullPointerException, so requiresInstallSetup
        // can delegate without a null check.
        this.id = Preconditions.checkNotNull(id);
        this.capabilities = Preconditions.checkNotNull(capabilities);
    }

    public boolean requiresInstallSetup() {
        return this.capabilities.requireInstallSetup();
    }
}
