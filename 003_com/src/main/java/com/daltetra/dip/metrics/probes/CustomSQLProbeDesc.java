/*
 * JSON descriptor of a plugin SQL probe. By default Hive, Impala and Spark are all allowed,
 * singleAggregate is off and perColumn is off, so the probe covers all columns; a descriptor that
 * omits these fields keeps those defaults.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class CustomSQLProbeDesc {
    @JSON.FileTransient
    public String id;

    public DkuComponentMetadata meta;

    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;

    public String restrictToDatasetType;
    public boolean canHive = true;
    public boolean canImpala = true;
    public boolean canSpark = true;
    public boolean singleAggregate = false;

    public boolean perColumn = false; // default to all-column probe
    public String aggregateName;

    public List<ParamDesc> params = new ArrayList<>();
}
