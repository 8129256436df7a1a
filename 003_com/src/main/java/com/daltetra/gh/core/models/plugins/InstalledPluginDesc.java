/*
 * Describes an installed plugin: its descriptor, optional install scripts, and the elements it
 * provides, with visitor traversal and a check for whether installation needs setup work.
 */
package com.daltetra.gh.core.models.plugins;

import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScripts;
import com.daltetra.gh.core.visitors.IInstalledPluginDescVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public class InstalledPluginDesc {
    public PluginDesc desc;
    public @Nullable PluginInstallScripts installScripts;
    public List<PluginComponent<MultiExportContainer>> providedElements = new ArrayList<>();

    public void accept(IInstalledPluginDescVisitor visitor) {
        visitor.visit(this);
        // The visitor sees this object first, then the descriptor when one is set.
        if (desc != null) desc.accept(visitor);
    }

    public boolean requireInstallSetup() {
        // Because && binds tighter than ||, provided elements alone require setup even with no
        // scripts; for example, null scripts with one provided element returns true.
        return installScripts != null && (
                CollectionUtils.isNotEmpty(installScripts.preinstall)
                        || CollectionUtils.isNotEmpty(installScripts.install)
                        || CollectionUtils.isNotEmpty(installScripts.postinstall)
        ) || CollectionUtils.isNotEmpty(providedElements);
    }
}
