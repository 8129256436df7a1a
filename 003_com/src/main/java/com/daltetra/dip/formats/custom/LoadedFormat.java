/*
 * Wraps a loaded custom format: keeps its description and formatter type, passes id and owner
 * plugin id up, and reads parameters from the description.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;

import java.util.List;

public abstract class LoadedFormat<Desc extends CustomFormatDesc> extends AbstractElementLoadedDesc {
	public final Desc desc;
	public final String formatterType;
	
	/**
	 * Package-private, so only classes in this package can create loaded formats.
	 */
	LoadedFormat(String formatterType, String ownerPluginId, String id, Desc desc) {
		super(id, ownerPluginId);
		this.formatterType = formatterType;
		this.desc = desc;
	}
	
	public Desc getDesc() {
		return desc;
	}
	
	public String getType() {
		return formatterType;
	}
	
	public List<ParamDesc> getParams() {
		return desc.params;
	}
}
