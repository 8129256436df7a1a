/*
 * Adds a no-op callback for installed plugin descriptions on top of the plugin-description
 * visitor.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.plugins.InstalledPluginDesc;

public interface IInstalledPluginDescVisitor extends IPluginDescVisitor {
    default void visit(InstalledPluginDesc installedPluginDesc) {}
}
