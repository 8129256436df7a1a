/*
 * Holds a loaded custom Jython processor: its id, owning plugin, element type and descriptor.
 * getParams and getPythonSetupFileName read their values straight from that descriptor.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.io.Serializable;
import java.util.List;

public class LoadedJythonProcessor extends AbstractElementLoadedDesc implements Serializable, ICustomPythonElementLoadedDesc {

	/**
	 * A fixed serialVersionUID lets serialized instances match this class across builds with the
	 * same fields.
	 */
	private static final long serialVersionUID = 1L;

	public final CustomJythonProcessorDesc desc;
	private final String elementType;

	/**
	 * No-argument constructor. With desc left null, getPythonSetupFileName and getParams throw
	 * NullPointerException on such an instance.
	 */
	public LoadedJythonProcessor() {
		this.desc = null;
		this.elementType = null;
	}

	public LoadedJythonProcessor(String id, String ownerPluginId, String elementType, CustomJythonProcessorDesc desc) {
		super(id, ownerPluginId);
		this.desc = desc;
		this.elementType = elementType;
	}

	@Override
	public String getType() {
		return elementType;
	}

	@Override
	public String getPythonSetupFileName() {
		return desc.paramsPythonSetup;
	}
	
	@Override
	public List<ParamDesc> getParams() {
		return desc.params;
	}
}
