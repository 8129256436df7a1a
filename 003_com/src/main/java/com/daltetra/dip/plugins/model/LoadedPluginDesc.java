/*
 * Wraps a plugin description as a loaded element: the ids go to the base class, the Python setup
 * file name comes from the description, the type is null and the params are empty.
 */
package com.daltetra.dip.plugins.model;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedPluginDesc extends AbstractElementLoadedDesc {
    public final PluginDesc desc;

    public LoadedPluginDesc(PluginDesc desc) {
        // The description's id serves as both the element id and the plugin id.
        this(desc.id, desc.id, desc);
    }
    public LoadedPluginDesc(String id, String pluginId, PluginDesc desc) {
        super(id, pluginId);
        this.desc = desc;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        return Lists.newArrayList();
    }

}
