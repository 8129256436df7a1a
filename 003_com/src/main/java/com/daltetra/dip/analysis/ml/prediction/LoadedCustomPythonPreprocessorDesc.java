/*
 * Describes a custom Python preprocessor loaded from a plugin, exposing its element type,
 * parameter definitions and Python setup file through the loaded-element interfaces, with the
 * parsed descriptor kept public.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;

import java.util.List;

public class LoadedCustomPythonPreprocessorDesc extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc, IPluginifiedMeta {
    public CustomPythonPreprocessorDesc desc;

    /**
     * The element type given here is what getType later returns.
     */
    LoadedCustomPythonPreprocessorDesc(String elementType, String id, String ownPluginId, CustomPythonPreprocessorDesc desc) {
        super(id, ownPluginId);
        this.desc = desc;
        this.pyPreprocessorType = elementType;
    }

    @Override
    public String getType() {
        return pyPreprocessorType;
    }

    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        // The object serves as its own loaded description.
        return this;
    }

    public String pyPreprocessorType;
    public String ownerPluginVersion;
}
