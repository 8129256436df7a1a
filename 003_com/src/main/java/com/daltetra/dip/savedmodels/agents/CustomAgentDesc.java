package com.daltetra.dip.savedmodels.agents;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc class for a python agent
 */
public class CustomAgentDesc {

    /** Id of the agent */
    @JSON.FileTransient
    public String id;

    /** Metadata such as label, desc, icon */
    public DkuComponentMetadataWithCategory meta;

    public String paramsTemplate;

    public String paramsModule;

    /** Name of the python setup file of the params */
    public String paramsPythonSetup;

    /** Whether this agent supports image inputs */
    public boolean supportsImageInputs;

    /**
     * Only id and meta are set here; params starts as an empty list and the other fields stay
     * unset.
     */
    public CustomAgentDesc(String id, DkuComponentMetadataWithCategory meta) {
        this.id = id;
        this.meta = meta;
    }

    /**
     * Defaults to empty, but validate still checks for null before validating params.
     */
    public List<ParamDesc> params = new ArrayList<>();
}
