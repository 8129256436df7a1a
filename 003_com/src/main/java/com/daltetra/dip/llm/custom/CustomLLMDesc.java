/*
 * Abstract base for custom LLM descriptors parsed from JSON, holding metadata, parameter
 * definitions, empty by default, and params-related strings.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomLLMDesc {
    @JSON.FileTransient
    public String id;

    public DkuComponentMetadata meta;
    public List<ParamDesc> params = new ArrayList<>();
    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
}
