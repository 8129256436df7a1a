/*
 * Single no-op callback for a plugin description, for implementers to override.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.plugins.PluginDesc;

public interface IPluginDescVisitor {
    default void visit(PluginDesc pluginDesc) {}
}
