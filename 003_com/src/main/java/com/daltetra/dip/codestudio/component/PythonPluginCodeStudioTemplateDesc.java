/*
 * Descriptor for a Python plugin code studio template, holding its metadata, its parameter
 * definitions and the sources that set those parameters up.
 */
package com.daltetra.dip.codestudio.component;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class PythonPluginCodeStudioTemplateDesc {

	public static enum TemplateMode {
		SPEC_COMPUTER, BLOCK_LIST_PROVIDER
    }
	
	@JSON.FileTransient
	public String id;
	
	public DkuComponentMetadata meta;
	public String longDescription;
	public String paramsTemplate;
	public String paramsModule;
	public String paramsPythonSetup;
	/**
	 * Starts as an empty list, not null, and the mode defaults to BLOCK_LIST_PROVIDER.
	 */
	public List<ParamDesc> params = new ArrayList<>();
	public TemplateMode mode = TemplateMode.BLOCK_LIST_PROVIDER;
}
