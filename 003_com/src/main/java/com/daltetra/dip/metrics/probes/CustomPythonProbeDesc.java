/*
 * Plain descriptor of a plugin Python probe, filled by parsing its JSON file; handlesManagedFolder
 * decides whether the probe's computer also accepts managed-folder targets.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class CustomPythonProbeDesc {
	@JSON.FileTransient
	public String id;
	
	public DkuComponentMetadata meta;

	public String paramsTemplate;
	public String paramsModule;
	public String paramsPythonSetup;
	public boolean handlesDataset;
	public boolean handlesManagedFolder;
	public List<ParamDesc> params = new ArrayList<>();
}
