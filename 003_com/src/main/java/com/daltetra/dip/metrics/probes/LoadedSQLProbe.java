/*
 * Pairs a parsed SQL probe descriptor with its element name, plugin id and probe type.
 * getPythonSetupFileName and getParams read straight from the descriptor, and getType returns the
 * type string the SQL probe type is built from.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.util.List;

public class LoadedSQLProbe extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {
    public final CustomSQLProbeDesc desc;
    public final String probeType;

    public LoadedSQLProbe(String probeName, String pluginId, String probeType, CustomSQLProbeDesc desc) {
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
