/*
 * Plain holder for what a bundle uses and contains: connections, container execution
 * configurations and code environments it uses, project variables as JSON, and scenarios. Every
 * field starts null.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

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

    public JsonObject projectVariables;

    public List<Scenario> scenarios;
}
