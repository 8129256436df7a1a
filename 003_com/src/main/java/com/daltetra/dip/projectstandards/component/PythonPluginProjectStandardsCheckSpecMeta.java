/*
 * Adapts one loaded plugin check spec to ProjectStandardsCheckSpecMeta; the service builds and
 * registers this adapter while loading each spec. getSpecInfo builds a fresh
 * ProjectStandardsCheckSpecInfo on every call from four sources: the descriptor's metadata, its
 * tags, its params and the owning plugin id.
 */
package com.daltetra.dip.projectstandards.component;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.projectstandards.ProjectStandardsCheckSpecInfo;
import com.daltetra.dip.projectstandards.ProjectStandardsCheckSpecMeta;

import org.apache.commons.lang3.StringUtils;

public class PythonPluginProjectStandardsCheckSpecMeta implements ProjectStandardsCheckSpecMeta, IPluginifiedMeta {

    private final LoadedPythonPluginProjectStandardsCheckSpec loadedDesc;

    public PythonPluginProjectStandardsCheckSpecMeta(LoadedPythonPluginProjectStandardsCheckSpec loadedDesc) {
        this.loadedDesc = loadedDesc;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return loadedDesc;
    }

    @Override
    public String getElementType() {
        return loadedDesc.elementType;
    }

    @Override
    public ProjectStandardsCheckSpecInfo getSpecInfo() {
        ProjectStandardsCheckSpecInfo projectStandardsCheckSpecInfo = new ProjectStandardsCheckSpecInfo();
        projectStandardsCheckSpecInfo.elementType = loadedDesc.elementType;
        // A blank or missing label falls back to the element type. For example, an empty label for
        // type project_standards_check_spec_p_c gives that type string as the label.
        projectStandardsCheckSpecInfo.label = StringUtils.defaultIfBlank(loadedDesc.desc.meta.label, loadedDesc.elementType);
        projectStandardsCheckSpecInfo.description = loadedDesc.desc.meta.description;
        // Tags and parameters are assigned by reference, so the returned info shares the
        // descriptor's lists rather than holding copies.
        projectStandardsCheckSpecInfo.tags = loadedDesc.desc.tags;
        projectStandardsCheckSpecInfo.parameters = loadedDesc.desc.params;
        projectStandardsCheckSpecInfo.ownerPluginId = loadedDesc.getOwnerPluginId();
        return projectStandardsCheckSpecInfo;
    }
}
