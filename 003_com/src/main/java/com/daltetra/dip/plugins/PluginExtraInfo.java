/*
 * Computes one flag, usefulForCDE, from an installed plugin's descriptor. It becomes true when any
 * of eight component lists is non-empty or when the descriptor declares a non-empty entry point.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PluginExtraInfo implements Serializable {
    public boolean usefulForCDE = false;

    @SuppressWarnings("unused")
    private PluginExtraInfo() {
    }
    public PluginExtraInfo(InstalledPluginDesc pluginDesc) {
        for (List<?> l: Lists.newArrayList(pluginDesc.customFSProviders, pluginDesc.customFormats, pluginDesc.customDatasets, pluginDesc.customJythonProcessors, pluginDesc.desc.javaFormulaFunctions, pluginDesc.desc.javaPreparationProcessors, pluginDesc.customExporters, pluginDesc.customSampleDatasets)) {
            // A null list counts as empty. pluginDesc.desc must be non-null, since it is
            // dereferenced.
            usefulForCDE |= l!= null && !l.isEmpty();
        }

        usefulForCDE |= StringUtils.isNotEmpty(pluginDesc.desc.entryPoint);

    }
}
