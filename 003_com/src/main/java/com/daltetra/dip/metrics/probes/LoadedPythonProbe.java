/*
 * Pairs a parsed Python probe descriptor with its element name, plugin id and probe type. It
 * exposes the descriptor's setup file name and params through the loaded-element interfaces, and
 * getType returns the type the matching CustomPythonProbeType takes as its own.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.util.List;

public class LoadedPythonProbe extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {
	public final CustomPythonProbeDesc desc;
	public final String probeType;

	public LoadedPythonProbe(String probeName, String pluginId, String probeType, CustomPythonProbeDesc desc) {
		super(probeName, pluginId);
		this.probeType = probeType;
		this.desc = desc;
	}

	@Override
	public String getType() {
		return probeType;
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
