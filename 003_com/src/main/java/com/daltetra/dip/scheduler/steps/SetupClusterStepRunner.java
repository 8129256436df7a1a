/*
 * Scenario step that creates a cluster of a plugin cluster type, starts it and waits for the start
 * to finish. It then publishes the cluster id under a variable name, either in the scenario's
 * project variables.json or in the scenario run's own variables. The cluster name is taken from
 * the parameters or generated, then adjusted by the type's description. Creation, project-variable
 * writing and the start request each run in their own transaction. The start is recorded as a
 * report item registered as a flow-object event whether it succeeds or fails. SetupClusterStepMeta
 * also exposes the cluster type as a plugin component, so steps whose type is gone can be flagged.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterMeta;
import com.daltetra.dip.cluster.ClusterRegistry;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.cluster.PythonPluginClusterDesc;
import com.daltetra.dip.cluster.PythonPluginClusterHandler;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.custom.UnavailablePluginItemInfo;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SetupClusterStepRunner implements StepRunner {

	/**
	 * Parameters of one step. clusterType selects the plugin cluster meta, and clusterParams are
	 * copied onto the created cluster as is.
	 */
	public static class SetupClusterStepParams implements StepParams {
		public String clusterName; // can be blank to auto-generate a name

		// The following can be blank to use the default, __current_cluster__
		public String variableName;
		/**
		 * When false, the created cluster's origin is marked with true (the negated flag) by
		 * makeScenarioRun.
		 */
		public boolean surviveScenarioRun;
		/**
		 * Chooses where the cluster id is published: the project's variables.json when true, the
		 * scenario run's variables when false.
		 */
		public boolean storeAsProjectVariable;

		public String clusterId;

		public String clusterType;
		public PythonPluginClusterHandler.PythonPluginClusterParams clusterParams = new PythonPluginClusterHandler.PythonPluginClusterParams();
	}

	public static final StepMeta META = new SetupClusterStepMeta();

	public static class SetupClusterStepMeta extends StepMetaWithPluginifiedHolder {

		@Override
		public Class<? extends StepParams> paramsClass() {
			return SetupClusterStepParams.class;
		}

		@Override
		public String getType() {
			return "set_up_cluster";
		}

		@Override
		public StepRunner buildRunner(Scenario scenario, Step step) {
			return new SetupClusterStepRunner(step.getParamsAs(SetupClusterStepParams.class));
		}

		@Override
		public String buildName(Step step) {
			return "setup cluster";
		}

		/**
		 * Appends type and name as they are; StringBuilder writes null as "null", so type "foo"
		 * with no name gives "set_up_cluster_foo_null".
		 */
		@Override
		public String buildId(Step step) {
			SetupClusterStepParams stepParams = step.getParamsAs(SetupClusterStepParams.class);
			StringBuilder sb = new StringBuilder();
			sb.append("set_up_cluster");
			if (stepParams != null) {
				sb.append("_");
				sb.append(stepParams.clusterType);
				sb.append("_");
				sb.append(stepParams.clusterName);
			}
			return sb.toString();
		}

		@Override
		public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
			// Reads step.params directly with a cast rather than getParamsAs.
			SetupClusterStepParams stepParams = (SetupClusterStepParams) step.params;
			if (null != stepParams && null != stepParams.clusterParams && stepParams.clusterParams instanceof PythonPluginClusterHandler.PythonPluginClusterParams) {
				try {
					// Used only for its exception: if the type's meta is unavailable the step is
					// reported with the missing cluster type; otherwise null means nothing is
					// missing.
					ClusterRegistry.getMeta(stepParams.clusterType);
				} catch (UnavailableDSSObjectException ue) {
					logger.error("Unavailable DSS object", ue);
					return new UnavailableStepInfo(step, UnavailablePluginItemInfo.fromObjectTypeAndType(null, stepParams.clusterType));
				}
			}
			return null;
		}

		@Override
		public List<IPluginifiedHolderMeta.Pluginifiable> getPluginifiables(Object object, String payload) {
			// Returns one "cluster" component holding the step's type and params when the object
			// is a Pluginifiable wrapping a Step, and an empty list otherwise.
			ArrayList<IPluginifiedHolderMeta.Pluginifiable> components = Lists.newArrayList();
			if (object instanceof IPluginifiedHolderMeta.Pluginifiable) {
				Step step = (Step) ((IPluginifiedHolderMeta.Pluginifiable) object).object;
				SetupClusterStepParams stepParams = step.getParamsAs(SetupClusterStepParams.class);
				components.add(new IPluginifiedHolderMeta.Pluginifiable("cluster", stepParams.clusterType, stepParams.clusterParams));
			}
			return components;
		}
	}

	@Autowired
	private ClustersService clustersService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private FutureService futureService;
	@Autowired
	private ReadWriteJobsInternalDB jobsDatabaseService;
	@Autowired
	private ProjectsService projectsService;

	/**
	 * Shared with run, which writes a default into variableName.
	 */
	private final SetupClusterStepParams params;

	public SetupClusterStepRunner(SetupClusterStepParams params){
		this.params = params;
	}

	@Override
	public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
		// Cast to the Python plugin meta, so a cluster type backed by any other meta class fails
		// here with ClassCastException.
		ClusterMeta clusterMeta = ClusterRegistry.getMeta(params.clusterType);
		PythonPluginClusterDesc clusterDesc = ((PythonPluginClusterHandler.PythonPluginClusterMeta)clusterMeta).getDesc().desc;

		// Later steps read the cluster id under this name, so a blank name falls back to
		// "__current_cluster__".
		if (StringUtils.isBlank(params.variableName)) {
			params.variableName = "__current_cluster__";
		}

		String clusterName = params.clusterName;

		// Auto-naming prefers the description's prefix, e.g. prefix "dev-" gives "dev-" plus
		// SecretKeyGenerator.generate(8); without a prefix it is the cluster type, "_" and the
		// generated part.
		if (StringUtils.isBlank(clusterName)) {
			if (StringUtils.isNotBlank(clusterDesc.autoClusterNamePrefix)) {
				clusterName = clusterDesc.autoClusterNamePrefix + SecretKeyGenerator.generate(8);
			} else {
				clusterName = params.clusterType + "_" + SecretKeyGenerator.generate(8);
			}
		}

		// String.replaceAll treats the configured text as a regular expression. It applies to
		// given names and to generated ones alike, and runs before any lowercasing.
		if (StringUtils.isNotBlank(clusterDesc.clusterNamePreparationReplaced) && (clusterDesc.clusterNamePreparationReplacement != null)) {
			clusterName = clusterName.replaceAll(clusterDesc.clusterNamePreparationReplaced,
					clusterDesc.clusterNamePreparationReplacement);
		}
		if (clusterDesc.clusterNamePreparationLowercasing) {
			clusterName = clusterName.toLowerCase();
		}

		DSSAuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
		String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();

		if (StringUtils.isBlank(params.clusterType)) {
			throw new Exception("Missing cluster type");
		}
		Cluster cluster = new Cluster();
		cluster.type = params.clusterType;
		cluster.name = clusterName;
		cluster.params = params.clusterParams;
		cluster.state = Cluster.ClusterState.NONE;

		// Checked before any transaction, so a refused user gets no cluster record.
		if (!authCtx.getPermissions().mayCreateClusters()) {
			throw new SecurityException("You may not create clusters");
		}

		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			// Origin links the cluster to this scenario run and is set inside the write
			// transaction that creates it. create returns the stored cluster, whose id is used
			// from here on.
			cluster.origin = Cluster.ClusterOrigin.makeScenarioRun(stepRun.getScenarioRun(), !params.surviveScenarioRun);
			cluster = clustersService.create(authCtx, cluster);
			t.commit("Created cluster " + cluster.id + " for scenario " + stepRun.getScenarioRun().getScenario().getFullId());
		}

		logger.info("Start the cluster");
		ReportTargetItem clusterItem = new ReportTargetItem.ClusterItem(cluster.id);
		AnyLoc clusterLoc = new AnyLoc("__DKU_INSTANCE_CLUSTERS__", cluster.id);
		ReportItem.SetUpCluster reportItem = (ReportItem.SetUpCluster) new ReportItem.SetUpCluster(clusterItem).withStart(DateTime.now().getMillis());
		try {
            FutureResponse<Cluster> fr;
            // The start request is issued within a read transaction; waiting for its future
            // happens after that transaction is closed.
            try (Transaction t = transactionService.beginRead()) {
				fr = clustersService.start(authCtx, stepRun.getScenarioRun().getScenario().getProjectKey(), cluster);
			}
			fr = futureService.waitForFinalResponse(fr);
			logger.info("Cluster started, use it for scenario");

			reportItem.withEnd(DateTime.now().getMillis())
			.withOutcome(ReportItem.Outcome.SUCCESS);
		} catch (InterruptedException iex) {
			throw iex;
		} catch (Throwable ex) {
			// Any other failure records the error, end time and FAILED outcome, then propagates,
			// so the cluster is not attached or published.
			reportItem.withThrown(ex)
			.withEnd(DateTime.now().getMillis())
			.withOutcome(ReportItem.Outcome.FAILED);
			throw ex;
		} finally {
			// Runs on every exit path, so each start attempt leaves a flow-object event for the
			// cluster location.
			jobsDatabaseService.tryRegisterFlowObjectEvent(clusterLoc, null, null, stepRun.getScenarioRun(),
					stepRun, reportItem);
		}

		// Reached only after a successful start.
		attachOneClusterToScenarioRun(stepRun.getScenarioRun(), cluster.id, params.variableName);

		if (params.storeAsProjectVariable) {
		    // Writes to the scenario's own project, not any other, after a WRITE_CONF check; the
		    // id overwrites any value already stored under the same name.
		    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
		        projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

		        RelFile variablesFile = new RelFile("projects", projectKey, "variables.json");
		        JsonObject standard = t.readObjectDefault(variablesFile, JsonObject.class);
		        standard.addProperty(params.variableName, cluster.id);
		        t.writeStringUTF8(variablesFile, JSON.prettyUnescapeHtml(standard));
		        t.commit("Save cluster " + cluster.id + " as project variable " + params.variableName);
		    }
		} else {
            // Scenario-run variables are kept on the run object, with no transaction or permission
            // check.
            stepRun.getScenarioRun().getVariables().addProperty(params.variableName, cluster.id);
        }


		// Set only once the cluster is started, attached and published.
		stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
	}

	/**
	 * 
	 * Update the scenario run to reference the new cluster
	 * Any cluster already stored under the same variable name is removed, and the new one is added
	 * 
	 */
	public static void attachOneClusterToScenarioRun(ScenarioRun scenarioRun, String clusterId, String variableName) {
		// Matches are gathered first and removed afterwards, so the list being iterated is not
		// changed inside the loop. StringUtils.equals is null-safe: a null name matches only null
		// keys. If usages ("v","c1") and ("w","c2") exist, attaching c3 under "v" leaves
		// ("w","c2") and ("v","c3").
		logger.infoV("Store cluster %s in variable %s", clusterId, variableName);

		List<SimpleKeyValue> usagesToRemove = Lists.newArrayList();
		for (SimpleKeyValue clusterUsed: scenarioRun.getClustersUsed()) {
			if (StringUtils.equals(variableName, clusterUsed.key)) {
				logger.infoV("Variable %s already used to store cluster %s", clusterUsed.key, clusterUsed.value);
				usagesToRemove.add(clusterUsed);
			}
		}

		scenarioRun.removeClustersUsed(usagesToRemove);
		scenarioRun.addClusterUsed(new SimpleKeyValue(variableName, clusterId));
	}

	private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.setupcluster");
}
