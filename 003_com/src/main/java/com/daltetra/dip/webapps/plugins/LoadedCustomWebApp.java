/*
 * Wraps a custom webapp descriptor loaded from a plugin, reporting the type given at construction
 * and taking the Python setup file and parameters from the descriptor.
 */
package com.daltetra.dip.webapps.plugins;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedCustomWebApp extends AbstractElementLoadedDesc {

	public LoadedCustomWebApp(String webappType, String ownerPluginId, String id, CustomWebAppDesc desc) {
		super(id, ownerPluginId);
		this.webappType = webappType;
		this.desc = desc;
	}

	public final CustomWebAppDesc desc;
	public final String webappType;

	public CustomWebAppDesc getDesc() {
		return desc;
	}

	@Override
	public String getType() {
	    return webappType;
	}

	@Override
	public String getPythonSetupFileName() {
		return desc.paramsPythonSetup;
	}

	@Override
	public List<ParamDesc> getParams() {
	    // With a chart, top-bar params come first, then left-bar params, and the descriptor's
	    // plain params are ignored.
	    if (desc.chart != null) {
            List<ParamDesc> params = Lists.newArrayList();
            params.addAll(desc.chart.topBarParams);
            params.addAll(desc.chart.leftBarParams);
            return params;
	    } else {
	        // A fresh list is returned on each branch, empty when params is null.
	        return desc.params == null ? Lists.<ParamDesc>newArrayList() : Lists.newArrayList(desc.params);
	    }
	}

}
