/*
 * Wraps a custom Python prediction algorithm descriptor together with the loaded element's id,
 * owning plugin id and element type. It answers the loaded-descriptor and plugin interfaces by
 * reading from the wrapped descriptor, and it returns itself as its own loaded descriptor.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;

import java.util.ArrayList;
import java.util.List;

public class LoadedCustomPythonPredictionAlgoDesc extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc, IPluginifiedMeta {

    public CustomPythonPredictionAlgoDesc desc;
    public String pyPredAlgoType;

    LoadedCustomPythonPredictionAlgoDesc(String elementType, String id, String ownPluginId, CustomPythonPredictionAlgoDesc desc) {
        super(id, ownPluginId);
        this.desc = desc;
        this.pyPredAlgoType = elementType;
    }

    @Override
    public String getType() {
        return pyPredAlgoType;
    }

    @Override
    public List<ParamDesc> getParams() {
        // Returns a new list holding the descriptor's params, so adding or removing entries does
        // not change desc.params, although the ParamDesc objects themselves are shared.
        List<ParamDesc> params = new ArrayList<ParamDesc>(desc.params.size());
        params.addAll(desc.params);
        return params;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return this;
    }
}
