/*
 * Groups what a bundle uses: connections, container execution configs and code environments, plus
 * its project variables and scenarios.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.UsedContainerExec;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.google.gson.JsonObject;

import java.util.List;

public class BundleDetailsExtended {
    public List<DatasetConnectionUtils.UsedConnection> usedConnections;
    public List<UsedContainerExec> usedContainerExecConfs;
    public List<CodeEnvModel.UsedCodeEnvRef> usedCodeEnvs;
    /**
     * Kept as a raw Gson JsonObject rather than a typed model.
     */
    public JsonObject projectVariables;
    public List<Scenario> scenarios;
}
