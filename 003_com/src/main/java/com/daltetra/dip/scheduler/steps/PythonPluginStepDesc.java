/*
 * Plain data holder describing a Python plugin step through its metadata, parameter template,
 * module, setup settings and parameter descriptors.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class PythonPluginStepDesc {

    @JSON.FileTransient
    public String id;

    public DkuComponentMetadata meta;

    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;

    /**
     * Starts as an empty list, so it is non-null until reassigned.
     */
    public List<ParamDesc> params = new ArrayList<>();
    
}
