/*
 * Describes a Python plugin trigger as parsed from its JSON file: component metadata, parameter
 * template, module, Python setup file and parameter descriptions.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class PythonPluginTriggerDesc {
	
	@JSON.FileTransient
	public String id;
	
    public DkuComponentMetadata meta;
    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
    
    /**
     * Starts as an empty list, though validation still checks for null.
     */
    public List<ParamDesc> params = new ArrayList<>();

}
