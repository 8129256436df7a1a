/*
 * Wraps a custom-fields descriptor as a plugin-owned loaded element, reporting the type string
 * given at construction, the descriptor's Python setup file name and no parameters.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedCustomFieldsDesc extends AbstractElementLoadedDesc {
    public final CustomFieldsDesc desc;
    public final String customFieldsType;

    public LoadedCustomFieldsDesc(String id, String ownerPluginId, String customFieldsType, CustomFieldsDesc desc) {
        super(id, ownerPluginId);
        this.desc = desc;
        this.customFieldsType = customFieldsType;
    }

    @Override
    public String getType() {
        return customFieldsType;
    }

    @Override
    public String getPythonSetupFileName() {
        // Reads from the descriptor passed to the constructor, so that descriptor must be non-null
        // for this call.
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        // Each call builds a new empty mutable list, so callers may change it without affecting
        // this object.
        return Lists.newArrayList();
    }
}
