/*
 * Holds extra bundle details: the connections and code environments it uses, its project variables
 * as raw JSON, and its scenarios. Every field stays null until a caller fills it.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.google.gson.JsonObject;

import java.util.List;

public class BundleDetailsExtended {

    public List<DatasetConnectionUtils.UsedConnection> usedConnections;
    public List<CodeEnvModel.UsedCodeEnvRef> usedCodeEnvs;
    public JsonObject projectVariables;
    public List<Scenario> scenarios;
}
