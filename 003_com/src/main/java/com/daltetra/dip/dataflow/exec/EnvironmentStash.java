/*
 * Gathers everything a recipe's code process needs: the environment map, a single-use API ticket,
 * the project key, flow and custom variables, library paths and a flow spec. It then exports them
 * as one map of environment variables. A caller creates an instance and chains fill methods:
 * default or remote environment, communication variables, then one recipe-specific filler, which
 * sets projectKey before anything that needs it. It then calls getAsEnvVariables or
 * copyToRemoteRunEnvDef. The flow spec lists each input and output with its role, index in role,
 * labels and partitions. It is built from a job activity's runnable subgraph or from a continuous
 * activity's stored recipe. Two static settings, a fake writer root and a forced schema map, are
 * shared by every instance and go into every exported map.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner.FlowSpec;
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner.FlowSpec.SpecInput;
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner.FlowSpec.SpecOutput;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.kernel.slave.DSSJobKernelMain;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.dataflow.streaming.slave.DSSCAKernelMain;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipeParams;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The public fields are written by the fill methods and read only when exporting, so each fill
 * must run before getAsEnvVariables or copyToRemoteRunEnvDef for its values to appear.
 */
public class EnvironmentStash {
	/**
	 * Static and shared by all instances. While it is non-null, every exported map gets
	 * FLOW_FAKE_WRITER and FLOW_FAKE_WRITER_ROOT. Passing null to setUseFakeWriter turns this off
	 * again.
	 */
	private static String fakeWriterBasePath;
	/**
	 * Static, keyed by full name, and shared by all instances; a second put for the same name
	 * replaces the earlier schema. Every exported map carries it as FLOW_FORCED_SCHEMAS, even when
	 * it is empty.
	 */
	private static Map<String, Schema> forcedSchemaMap = new HashMap<>();
	public static void setUseFakeWriter(String basePath) {
		fakeWriterBasePath = basePath;
	}

    public static void setForcedDatasetSchema(String fullName, Schema schema) {
        forcedSchemaMap.put(fullName, schema);
    }
	
	/**
	 * Raw variables gathered by the fill methods. The key exclusion list is applied only when
	 * exporting, so excluded keys may still sit here.
	 */
	public Map<String, String> env = Maps.newHashMap();
	public String apiTicket;
	public String projectKey;
	/**
	 * Entries are joined with File.pathSeparator at export, and only when the caller asks for
	 * them; both lists only grow, so repeated library fills append duplicates.
	 */
	public List<String> pythonPath = Lists.newArrayList();
	public List<String> rsrcPath = Lists.newArrayList();
	
	/**
	 * Null until fillForUserCodeRecipe or fillForContinuousRecipe runs; while null, the
	 * DKUFLOW_VARIABLES entry is left out of the export.
	 */
	public Map<String, String> flowVariables;
	public Map<String, Object> customVariables;

	public FlowSpec flowSpec;

	/**
	 * Builds a fresh map on each call, without changing the stash. Later puts override earlier
	 * ones with the same key. For example, an env entry named PYTHONPATH is replaced when
	 * addPythonPathForLocalExecution is true, and the fixed variables below also win over env
	 * entries.
	 */
	public Map<String, String> getAsEnvVariables(boolean addPythonPathForLocalExecution,
												boolean addDkuRPathForLocalExecution,
												boolean addFlowVariablesInEnv) {
		Map<String, String> ret = Maps.newHashMap();

		// Uses the non-remote list, so with the default setting, HOME, PATH and the other listed
		// keys are dropped even if fillDefault copied them in.
		Set<String> excludedKeys = getExcludedEnvKeys(false);
		for( Entry<String, String> e : env.entrySet() ) {
			if (!excludedKeys.contains(e.getKey())) {
				ret.put(e.getKey(), e.getValue());
			}
		}
		// A null or blank ticket or project key leaves the variable out rather than exporting an
		// empty value.
		if( StringUtils.isNotBlank(apiTicket) ) {
			ret.put("DKU_API_TICKET", apiTicket);
		}
		if( StringUtils.isNotBlank(projectKey) ) {
			ret.put("DKU_CURRENT_PROJECT_KEY", projectKey);
		}
		// Variables, custom variables and the spec are JSON-encoded and added only when the caller
		// asks for them. copyToRemoteRunEnvDef also passes them on as objects.
		if (flowVariables != null && addFlowVariablesInEnv) {
			ret.put("DKUFLOW_VARIABLES", JSON.pretty(flowVariables));
		}
		if (customVariables != null && addFlowVariablesInEnv) {
			ret.put("DKU_CUSTOM_VARIABLES", JSON.jsonWithUnicodeEscaped(customVariables));
		}
		if (addPythonPathForLocalExecution) {
			// Copies the list so the field is not changed. The process's own PYTHONPATH is
			// appended last, so stash entries take priority; for example, pythonPath [a, b] and a
			// system value "c:d" give "a:b:c:d" on Unix.
			List<String> finalPythonPath = Lists.newArrayList(pythonPath);
			String sysPythonPath = System.getenv("PYTHONPATH");
			if (StringUtils.isNotBlank(sysPythonPath)) {
				finalPythonPath.add(sysPythonPath);
			}
			ret.put("PYTHONPATH", Joiner.on(File.pathSeparator).join(finalPythonPath));
		}
		if (addDkuRPathForLocalExecution) {
			// Set even when rsrcPath is empty, in which case the value is an empty string.
			ret.put("DKU_SOURCE_LIB_R_PATH", Joiner.on(File.pathSeparator).join(rsrcPath));
		}
		
		if (fakeWriterBasePath != null) {
			ret.put("FLOW_FAKE_WRITER", "true");
			ret.put("FLOW_FAKE_WRITER_ROOT", fakeWriterBasePath);
		}

        ret.put("FLOW_FORCED_SCHEMAS", JSON.pretty(forcedSchemaMap));
		if (flowSpec != null && addFlowVariablesInEnv) {
			ret.put("DKUFLOW_SPEC", JSON.pretty(flowSpec));
		}

		// Both asyncio settings are read from the application params on every call and are
		// exported only when set to a non-blank value.
		String asyncioEventLoop = DKUApp.getParams().getParam("dku.asyncio.event_loop");
		if (StringUtils.isNotBlank(asyncioEventLoop)) {
			ret.put("DKU_ASYNCIO_EVENT_LOOP", asyncioEventLoop);
		}
		String asyncioDebug = DKUApp.getParams().getParam("dku.asyncio.debug");
		if (StringUtils.isNotBlank(asyncioDebug)) {
			ret.put("DKU_ASYNCIO_DEBUG", asyncioDebug);
		}

		return ret;
	}

	/**
	 * The env map follows the three flags, but the variable maps and spec are always handed over
	 * as objects, even when addFlowVariablesInEnv is false.
	 */
	public void copyToRemoteRunEnvDef(RemoteRunEnvDef envResource, boolean addPythonPathForLocalExecution, boolean addDkuRPathForLocalExecution, boolean addFlowVariablesInEnv) {
		envResource.env = getAsEnvVariables(addPythonPathForLocalExecution, addDkuRPathForLocalExecution, addFlowVariablesInEnv);
		envResource.flowVariables = flowVariables;
		envResource.customVariables = customVariables;
		envResource.flowSpec = flowSpec;
	}
	
	/**
	 * Copies the whole process environment, and returns this for chaining. Filtering happens
	 * later, in getAsEnvVariables.
	 */
	public EnvironmentStash fillDefault() {
		env.putAll(DKUtils.getEnvironment());
		return this;
	}
	
	/**
	 * DKU_BASE_PORT is set only when a base port is known; the protocol is always set.
	 */
	public EnvironmentStash fillDefaultForLocalExec() {
		String basePort = RemoteRunNetworkingUtils.getBasePort();
		if (basePort != null) {
			env.put("DKU_BASE_PORT", basePort);
		}
		env.put("DKU_BASE_PROTOCOL", RemoteRunNetworkingUtils.getBaseProtocol());
		return this;
	}
	/**
	 * Unlike fillDefault, filters while copying: an entry is skipped if its key is on the remote
	 * exclusion list or its value contains any of the configured excluded substrings.
	 */
	public EnvironmentStash fillDefaultForRemote() {

		Set<String> excludedKeys = getExcludedEnvKeys(true);

		Set<String> excludedValues = Sets.newHashSet();
		// The value exclusion setting is a JSON list of strings; its default, an empty list,
		// excludes nothing.
		String excludedValuesStr = ApplicationConfigurator.getParams().getParam("dku.remote.env.value.exclusion", "[]");
		excludedValues.addAll(JSON.parse(excludedValuesStr, new TypeToken<List<String>>() {}));

		for (Map.Entry<String, String> e : DKUtils.getEnvironment().entrySet()) {
			if (excludedKeys.contains(e.getKey())) {
				continue;
			}
			// A null value is turned into an empty string only for matching; the value actually
			// stored is the original one.
			String v = StringUtils.defaultIfEmpty(e.getValue(), "");
			// A substring match anywhere in the value: the pattern "secret" drops an entry whose
			// value is "my-secret-token".
			if (excludedValues.stream().anyMatch(s -> v.contains(s))) {
				continue;
			}
			env.put(e.getKey(), e.getValue());
		}
		return this;
	}

	/**
	 * For remote use, the remote key setting overrides the general one. When the remote setting is
	 * not set, the general list is used (configured or default). A value that does not parse as a
	 * JSON list of strings raises IllegalArgumentException.
	 */
	private static Set<String> getExcludedEnvKeys(boolean remote) {
		Set<String> excludedKeys = Sets.newHashSet();
		String excludedKeysStr = ApplicationConfigurator.getParams().getParam("dku.any.env.key.exclusion", "[\"HOME\",\"USER\",\"PATH\",\"TMPDIR\",\"LD_LIBRARY_PATH\",\"XLA_FLAGS\"]");
		if (remote) {
			excludedKeysStr = ApplicationConfigurator.getParams().getParam("dku.remote.env.key.exclusion", excludedKeysStr);
		}
		try {
			excludedKeys.addAll(JSON.parse(excludedKeysStr, new TypeToken<List<String>>() {
			}));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid value for the dku.remote.env.key.exclusion property, it needs to be a list of strings in JSON", e);
		}
		return excludedKeys;
	}

	/**
	 * For a pipeline subgraph, the recipe comes from the root activity's subgraph; any other
	 * subgraph must be a RecipeRunnableSubgraph. Only the project key, communication variables and
	 * ticket are set: no flow variables, custom variables, spec or library paths.
	 */
	public void fillForVisualRecipe(JobActivity activity) {
		RunnableSubgraph subgraph = activity.getSubgraph();
		FlowRecipe recipe;
		if (subgraph instanceof AbstractPipelineRunnableSubgraph){
			AbstractPipelineRunnableSubgraph pipelineRunnableSubgraph = (AbstractPipelineRunnableSubgraph) subgraph;
			recipe = ((RecipeRunnableSubgraph)pipelineRunnableSubgraph.getRoot().getSubgraph()).getRecipe();
		} else {
			recipe = ((RecipeRunnableSubgraph)subgraph).getRecipe();
		}
		fillForRecipe(recipe);
	}

	/**
	 * fillForRecipe must run first because projectKey is needed afterwards by the custom
	 * variables, by buildSpec for smart names and by the library paths.
	 */
	public void fillForUserCodeRecipe(AuthCtx authCtx, JobActivity activity, File tmpDir, AppendModeGetter appendModeGetter) throws IOException, SQLException, CodedException, DKUSecurityException {
		RunnableSubgraph subgraph = activity.getSubgraph();
		FlowRecipe recipe = ((RecipeRunnableSubgraph)subgraph).getRecipe();

		fillForRecipe(recipe);
		
		// Replaces any earlier flow variables. Partitioning variables go in first, and SQL table
		// variables with the same key then overwrite them.
		flowVariables = new HashMap<>();
		DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
		FlowVariables.addPartitioningVariables(authCtx, flowVariables, subgraph, datasetsDAO);
		
		flowVariables.putAll(FlowVariables.getSQLTableVariables(authCtx, recipe.getModel()));
		
		customVariables = getCustomVariablesFromProject(projectKey);

		// The job folder is exported only when a current job folder exists.
		if (FlowJobUtils.getCurrentJobFolder() != null) {
			env.put("DKUFLOW_CONTEXT_FOLDER", FlowJobUtils.getCurrentJobFolder().getAbsolutePath());
		}

		flowSpec = buildSpec(activity, tmpDir, datasetsDAO, appendModeGetter);
		
		fillProjectLibsForJob(tmpDir);
	}

	/**
	 * Each call takes a new ticket from APITicketService and keeps only its secret.
	 */
	private void fillForRecipe(FlowRecipe recipe) {
		projectKey = recipe.getProjectKey();
		fillCommunicationVars();
		
		APITicketService.TicketUsage tu = SpringUtils.getBean(APITicketService.class).getAndUseSingleTicket();
		assert(tu != null);
		apiTicket = tu.getTicket().getSecret();
	}

	/**
	 * Takes the project key straight from the activity. The spec comes from the stored recipe
	 * rather than a subgraph, and the library paths go through privilege checks for foreign
	 * projects.
	 */
	public void fillForContinuousRecipe(AuthCtx authCtx, ContinuousActivity activity, File tmpDir) throws IOException, SQLException, CodedException, DKUSecurityException {
		projectKey = activity.projectKey;

		flowVariables = new HashMap<>();

		RecipesDAO recipesDAO = SpringUtils.getBean(RecipesDAO.class);
		SerializedRecipe sr = recipesDAO.getMandatory(activity.projectKey, activity.recipeId);
		// Only SQL table variables are added here; this path adds no partitioning variables.
		flowVariables.putAll(FlowVariables.getSQLTableVariables(authCtx, sr));


		customVariables = getCustomVariablesFromProject(projectKey);

		if (FlowJobUtils.getCurrentJobFolder() != null) {
			env.put("DKUFLOW_CONTEXT_FOLDER", FlowJobUtils.getCurrentJobFolder().getAbsolutePath());
		}
		flowSpec = buildNoAppendFlowSpec(activity);

		fillCommunicationVars();
		fillProjectLibsForNonJob(authCtx, tmpDir);

		APITicketService.TicketUsage tu = SpringUtils.getBean(APITicketService.class).getAndUseSingleTicket();
		assert(tu != null);
		apiTicket = tu.getTicket().getSecret();
	}

	/**
	 * Returns a new map holding all of the project's variables, so later puts into customVariables
	 * do not touch the map returned by the service.
	 */
	private Map<String, Object> getCustomVariablesFromProject(String projectKey) {
		HashMap<String, Object> vars = Maps.newHashMap();
		vars.putAll(SpringUtils.getBean(VariablesService.class).getForProject(projectKey).getAllVariables());
		return vars;
	}

	/**
	 * Prepares the project's own libraries first, then each project listed in its
	 * external-libraries.json. All paths build up in one ProjectLibsPaths and are appended to the
	 * existing lists only at the end.
	 */
	public void fillProjectLibsForJob(File tmpDir) throws IOException {
		ProjectLibPathHelper.ProjectLibsPaths outputAbsolutePaths = new ProjectLibPathHelper.ProjectLibsPaths();
		outputAbsolutePaths.projectKey = projectKey;
		ProjectLibPathHelper.preparePathsFromProjectCopyIfNeeded(projectKey, tmpDir, outputAbsolutePaths);

		DSSGitModel.ExternalLibraries externalLibraries;
		// The read transaction is closed by try-with-resources before the copying loop starts.
		try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
			RelFile externalLibrariesFile = new RelFile("projects", projectKey, "lib", "external-libraries.json");
			externalLibraries = t.readObjectDefault(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);
		}

		for (String foreignProjectKey : externalLibraries.getNonNullLibrariesFromProjects()) {
			logger.info("Fetching foreign libs from project " + foreignProjectKey);
			ProjectLibPathHelper.preparePathsFromProjectCopyIfNeeded(foreignProjectKey, tmpDir, outputAbsolutePaths);
		}
		pythonPath.addAll(outputAbsolutePaths.pythonPath);
		rsrcPath.addAll(outputAbsolutePaths.rsrcPath);
	}
	
	/**
	 * Same as fillProjectLibsForJob, except that READ_CONF on each foreign project is checked
	 * before its libraries are copied. The first failure stops the loop, and because paths are
	 * appended only at the end, pythonPath and rsrcPath are then left unchanged.
	 */
	public void fillProjectLibsForNonJob(AuthCtx authCtx, File tmpDir) throws IOException, DKUSecurityException {
		ProjectLibPathHelper.ProjectLibsPaths outputAbsolutePaths = new ProjectLibPathHelper.ProjectLibsPaths();
		outputAbsolutePaths.projectKey = projectKey;
		ProjectLibPathHelper.preparePathsFromProjectCopyIfNeeded(projectKey, tmpDir, outputAbsolutePaths);

		DSSGitModel.ExternalLibraries externalLibraries;
		try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
			RelFile externalLibrariesFile = new RelFile("projects", projectKey, "lib", "external-libraries.json");
			externalLibraries = t.readObjectDefault(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);
		}

		for (String foreignProjectKey : externalLibraries.getNonNullLibrariesFromProjects()) {
			// In a CAK process, the check is a form POST to the backend on the loopback address,
			// authenticated with a fresh ticket. Any failure is wrapped in DKUSecurityException,
			// including a missing or non-numeric DKU_BACKEND_PORT.
			if( ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.CAK ) {
				// in CAK, the permission check goes through the backend
				APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
				try (APITicketService.TicketUsage tu = apiTicketService.getAndUseSingleTicket()) {
					int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
					try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient("http://127.0.0.1:" + backendPort, null, tu.getTicket().getSecret())) {
						apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-project-privilege", Void.class, "projectKey", foreignProjectKey, "privilege", Privileges.ProjectLevelPrivilegeType.READ_CONF.toString());
					}
				} catch (Exception e) {
					throw new DKUSecurityException("Unable to check permission to use " + foreignProjectKey, e);
				}
			} else {
				// Outside CAK, the permissions service checks the privilege directly inside a read
				// transaction.
				try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
					SpringUtils.getBean(IPermissionsService.class).checkProjectPrivileges(authCtx, foreignProjectKey, ProjectLevelPrivilegeType.READ_CONF);
				}
			}
			ProjectLibPathHelper.preparePathsFromProjectCopyIfNeeded(foreignProjectKey, tmpDir, outputAbsolutePaths);
		}
		pythonPath.addAll(outputAbsolutePaths.pythonPath);
		rsrcPath.addAll(outputAbsolutePaths.rsrcPath);
	}

	/**
	 * Overwrites any earlier communication values and returns this for chaining. DKU_SERVER_HOST
	 * takes the same backend host as DKU_BACKEND_HOST.
	 */
	public EnvironmentStash fillCommunicationVars() {
		env.put("DKU_BACKEND_PORT", RemoteRunNetworkingUtils.getBackendRPCPort());
		env.put("DKU_BACKEND_HOST", RemoteRunNetworkingUtils.getBackendHost());
		env.put("DKU_BACKEND_PROTOCOL", EncryptedRPC.enabled() ? "https" : "http");
		String basePort = RemoteRunNetworkingUtils.getBasePort();
		if (basePort != null) {
			env.put("DKU_BASE_PORT", basePort);
		}
		env.put("DKU_BASE_PROTOCOL", RemoteRunNetworkingUtils.getBaseProtocol());
		env.put("DKU_SERVER_KIND", String.valueOf(RemoteRunNetworkingUtils.getServerKind()));
		env.put("DKU_SERVER_PORT", String.valueOf(RemoteRunNetworkingUtils.getServerPort()));
		env.put("DKU_SERVER_HOST", RemoteRunNetworkingUtils.getBackendHost());
		env.put("DKU_SERVER_PROTOCOL", EncryptedRPC.enabled() ? "https" : "http");
        // The PEM certificate is exported only when encrypted RPC is on, matching the https
        // protocol values above.
        if (EncryptedRPC.enabled()) {
			env.put("DKU_SERVER_CERT", EncryptedRPC.getPEMCertificateText());
		}
		return this;
	}


	/**
	 * Renames the two host variables so a local process does not see them under their usual names;
	 * for example, DKU_BACKEND_HOST=h becomes DKU_BACKEND_HOST_FOR_REMOTE=h. Keys that are absent
	 * are left alone.
	 */
	public void setCommunicationVarsForLocalOnlyExecution() {
		for (String key : Sets.newHashSet("DKU_BACKEND_HOST", "DKU_SERVER_HOST")) {
			if (env.containsKey(key)) {
				env.put(key + "_FOR_REMOTE", env.get(key));
				env.remove(key);
			}
		}
	}


	/**
	 * The settings are expanded by the service before being stored as JSON. Whether
	 * containerConfig is null is passed on when the resource folder variable is set.
	 */
	public void fillForPlugin(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, CustomCodeRecipeParams params, LoadedCustomCodeRecipeDesc desc, CustomCodeRecipesService service) throws IOException, DKUSecurityException {
		PluginSettingsResolver.ResolvedSettings expandedPluginSettings = service.getExpandedPluginSettings(desc.recipeType, authCtx, projectKey, params.customConfig);
		env.put("DKU_CUSTOM_RECIPE_PLUGIN_ID", desc.getOwnerPluginId());
		env.put("DKU_CUSTOM_RECIPE_CONFIG", JSON.json(expandedPluginSettings.config));
		
		env.put("DKU_CUSTOM_RECIPE_PLUGIN_CONFIG", JSON.json(expandedPluginSettings.pluginConfig));

		service.putResourceFolderEnvironmentVariable(env, desc.getType(), containerConfig == null, "DKU_CUSTOM_RECIPE_RESOURCE_FOLDER");

	}

	/**
	 * Adds the lib folder only when the service returns a non-empty path.
	 */
	public void fillForCustomPythonRecipe(LoadedCustomCodeRecipeDesc desc, CustomCodeRecipesService service) {
		String pythonlibFolder = service.getLibFolder(desc.getType());
		if (pythonlibFolder != null && pythonlibFolder.length() > 0) {
			pythonPath.add(pythonlibFolder);
		}
		
	}
	
	/**
	 * Callback queried by buildSpec once per output, using the output's smart name.
	 */
	public interface AppendModeGetter {
		public boolean isAppendMode(String datasetSmartName);
	}
	
	/**
	 * Adds the temporary directory and the per-output append flags to the spec built by
	 * buildNoAppendFlowSpec; projectKey must already be set, because it drives smart-name
	 * resolution.
	 */
	protected FlowSpec buildSpec(JobActivity activity, File tempDir, DatasetsDAO datasetsDAO, AppendModeGetter getter) throws IOException, SQLException {
		FlowSpec spec = buildNoAppendFlowSpec(activity, projectKey, datasetsDAO);
		spec.tmpDir = tempDir.getAbsolutePath();
		for (SpecOutput out : spec.out) {
			out.appendMode = getter.isAppendMode(out.smartName);
		}
		
		return spec;	
	}

	/**
	 * A spec with only the kernel host, port, API base and current activity id, and no inputs or
	 * outputs. The CAK kernel is used when the cluster context is CAK, otherwise the job kernel.
	 */
	public static FlowSpec buildBareFlowSpec() {

		FlowSpec spec = new FlowSpec();
		spec.tintercomAPIBase = "kernel/tintercom";
		spec.jekHost = ((ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CAK) ? DSSCAKernelMain.getKernelHost() : DSSJobKernelMain.getKernelHost());
		spec.jekPort = (((ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CAK) ? DSSCAKernelMain.getKernelPort() : DSSJobKernelMain.getKernelPort()));
		spec.currentActivityId = JobContext.getCurrentActivity();
		return spec;
	}
	
	/**
	 * Builds one SpecInput per subgraph source and one SpecOutput per target, filling role, index,
	 * labels and partitions, and then sorts both lists once every entry is complete.
	 */
	public static FlowSpec buildNoAppendFlowSpec(JobActivity activity, String projectKey, DatasetsDAO datasetsDAO) throws IOException, SQLException {
		RunnableSubgraph subgraph = activity.getSubgraph();
		
		FlowSpec spec = new FlowSpec();
		spec.tintercomAPIBase = "kernel/tintercom";
		spec.jekHost = ((ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CAK) ? DSSCAKernelMain.getKernelHost() : DSSJobKernelMain.getKernelHost());
		spec.jekPort = (((ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CAK) ? DSSCAKernelMain.getKernelPort() : DSSJobKernelMain.getKernelPort()));
		spec.currentActivityId = JobContext.getCurrentActivity();
		for (FlowComputable _source : subgraph.getSources()) {
			SpecInput in = new SpecInput();
			// The smart name is relative to projectKey and is the key that is matched against the
			// recipe's input refs below.
			in.smartName = AnyLoc.resolveFull(_source.getFullId()).getSmartName(projectKey);
			in.fullName = _source.getFullId();
			
			// The break leaves only the current role's item loop, so the outer loop keeps going:
			// if the same ref appears in two roles, the one visited last wins. When no ref
			// matches, role and indexInRole keep their defaults.
			if(subgraph instanceof RecipeRunnableSubgraph) {
				RecipeRunnableSubgraph rrs = (RecipeRunnableSubgraph) subgraph; 
				for (Entry<String, InputRole> irole : rrs.getRecipe().getModel().getInputsUnsafe().entrySet()) {
					List<RecipeInput> roleItems = irole.getValue().items;
					for (int i = 0; i < roleItems.size(); i++) {
						RecipeInput ri = roleItems.get(i);
						if (ri.ref.equals(in.smartName)) {
							in.role = irole.getKey();
							in.indexInRole = i;
							break;
						}
					}
				}
			}
			
			in.type = _source.getType();
			
			// Datasets, managed folders and model evaluation stores record partition ids only when
			// partitioned, and saved models record their label. Any other type keeps just its name
			// and type.
			switch (_source.getType()) {
			case DATASET:
				FlowDataset source = (FlowDataset) _source;
				Dataset sourceDS = source.getMandatory(datasetsDAO);
				if (sourceDS.getPartitioningSchema().isPartitioned()) {
					in.partitions = new ArrayList<>();
					// Inputs take every source partition the subgraph reads; an input that is not
					// partitioned leaves partitions null rather than empty.
					for (Partition p : subgraph.getSourcePartitions(source)) {
						in.partitions.add(p.id());
					}
				}
				break;
			case SAVED_MODEL:
				in.modelLabel = ((FlowSavedModel)_source).getSavedModel().name;
				break;
			case MANAGED_FOLDER:
				FlowManagedFolder sourceMF = (FlowManagedFolder) _source;
				ManagedFolder sourceMFModel = sourceMF.getManagedFolder();
				in.boxLabel = sourceMFModel.name;
				if (sourceMFModel.getPartitioningSchema().isPartitioned()) {
					in.partitions = new ArrayList<>();
					for (Partition p : subgraph.getSourcePartitions(sourceMF)) {
						in.partitions.add(p.id());
					}
				}
				break;
			case MODEL_EVALUATION_STORE:
				FlowModelEvaluationStore sourceMES = (FlowModelEvaluationStore) _source;
				ModelEvaluationStore sourceMESModel = sourceMES.getModelEvaluationStore();
				in.boxLabel = sourceMESModel.name;
				if (sourceMESModel.getPartitioningSchema().isPartitioned()) {
					in.partitions = new ArrayList<>();
					for (Partition p : subgraph.getSourcePartitions(sourceMES)) {
						in.partitions.add(p.id());
					}
				}
				break;
			default:
			}
			spec.in.add(in);
		}
		
		for (FlowComputable _target : subgraph.getTargets()) {
			SpecOutput out = new SpecOutput();
			
			// Outputs are resolved through DatasetLocUtils, whereas inputs use AnyLoc.
			out.smartName = DatasetLocUtils.resolveFull(_target.getFullId()).getSmartName(projectKey);
			out.fullName = _target.getFullId();
			
			if(subgraph instanceof RecipeRunnableSubgraph) {
				RecipeRunnableSubgraph rrs = (RecipeRunnableSubgraph) subgraph; 
				for (Entry<String, OutputRole> orole : rrs.getRecipe().getModel().getOutputsUnsafe().entrySet()) {
					List<RecipeOutput> roleItems = orole.getValue().items;
					for (int i = 0; i < roleItems.size(); i++) {
						RecipeOutput ro = roleItems.get(i);
						// Same matching as for inputs: when a ref appears in several roles, the
						// last role visited wins.
						if (ro.ref.equals(out.smartName)) {
							out.role = orole.getKey();
							out.indexInRole = i;
							break;
						}
					}
				}
			}
			
			out.type = _target.getType();
			switch (_target.getType()) {
				case DATASET:
					FlowDataset target = (FlowDataset) _target;
					Dataset targetDS = target.getMandatory(datasetsDAO);
					if (targetDS.getPartitioningSchema().isPartitioned()) {
						// An output records a single target partition id, whereas inputs hold a
						// list.
						out.partition = subgraph.getTargetPartition(target).id();
					}
					break;
				case MANAGED_FOLDER:
					FlowManagedFolder targetMF = (FlowManagedFolder) _target;
					ManagedFolder targetMFModel = targetMF.getManagedFolder();
					out.boxLabel = targetMFModel.name;
					if (targetMFModel.getPartitioningSchema().isPartitioned()) {
						out.partition = subgraph.getTargetPartition(targetMF).id();
					}
					break;
				case MODEL_EVALUATION_STORE:
					FlowModelEvaluationStore targetMES = (FlowModelEvaluationStore) _target;
					ModelEvaluationStore targetMESModel = targetMES.getModelEvaluationStore();
					if (targetMESModel.getPartitioningSchema().isPartitioned()) {
						out.partition = subgraph.getTargetPartition(targetMES).id();
					}
					break;
				default:
					break;
			}
			spec.out.add(out);
		}
		
		// Runs only after every input and output carries its role and index.
		spec.sortIOAccordingToRoles();
		
		return spec;
	}


	/**
	 * Driven by the stored recipe's roles instead of a subgraph, so role and index come straight
	 * from the loop. It sets only the CAK kernel port and the cak API base, with no host, activity
	 * id or partitions.
	 */
	public static FlowSpec buildNoAppendFlowSpec(ContinuousActivity activity) throws IOException, SQLException {
		RecipesDAO recipesDAO = SpringUtils.getBean(RecipesDAO.class);
		DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
		ComputableFromRefService cfrService = SpringUtils.getBean(ComputableFromRefService.class);
		SerializedRecipe sr = recipesDAO.getMandatory(activity.projectKey, activity.recipeId);

		FlowSpec spec = new FlowSpec();
		spec.jekPort = DSSCAKernelMain.getKernelPort();
		spec.tintercomAPIBase = "cak/tintercom";
		
		for (Entry<String, InputRole> inputRole : sr.getInputsUnsafe().entrySet()) {
			List<RecipeInput> roleItems = inputRole.getValue().items;
			for (int i = 0; i < roleItems.size(); i++) {
				RecipeInput ri = roleItems.get(i);
				// Each recipe ref is resolved to a computable in the activity's project. The input
				// smart name is the ref as written, while the output smart name below is
				// re-derived from the full id.
				FlowComputable _source = cfrService.get(activity.projectKey, ri.ref);
				SpecInput in = new SpecInput();
				in.smartName = ri.ref;
				in.fullName = _source.getFullId();
				in.type = _source.getType();
				in.role = inputRole.getKey();
				in.indexInRole = i;
				switch (_source.getType()) {
					case DATASET:
						FlowDataset source = (FlowDataset) _source;
						Dataset sourceDS = source.getMandatory(datasetsDAO);
						if (sourceDS.getPartitioningSchema().isPartitioned()) {
						}
						break;
					case SAVED_MODEL:
						in.modelLabel = ((FlowSavedModel)_source).getSavedModel().name;
						break;
					case MANAGED_FOLDER:
						FlowManagedFolder sourceMF = (FlowManagedFolder) _source;
						ManagedFolder sourceMFModel = sourceMF.getManagedFolder();
						in.boxLabel = sourceMFModel.name;
						if (sourceMFModel.getPartitioningSchema().isPartitioned()) {
						}
						break;
					case MODEL_EVALUATION_STORE:
						FlowModelEvaluationStore sourceMES = (FlowModelEvaluationStore) _source;
						ModelEvaluationStore sourceMESModel = sourceMES.getModelEvaluationStore();
						in.boxLabel = sourceMESModel.name;
						if (sourceMESModel.getPartitioningSchema().isPartitioned()) {
						}
						break;
					default:
				}
				spec.in.add(in);
			}
		}
		
		for (Entry<String, OutputRole> outputRole : sr.getOutputsUnsafe().entrySet()) {
			List<RecipeOutput> roleItems = outputRole.getValue().items;
			for (int i = 0; i < roleItems.size(); i++) {
				RecipeOutput ro = roleItems.get(i);
				
				FlowComputable _target = cfrService.get(activity.projectKey, ro.ref);
				
				SpecOutput out = new SpecOutput();
				out.smartName = DatasetLocUtils.resolveFull(_target.getFullId()).getSmartName(activity.projectKey);
				out.fullName = _target.getFullId();
				out.type = _target.getType();
				out.role = outputRole.getKey();
				out.indexInRole = i;
				
				// Only managed-folder outputs get a label here; other output types keep just their
				// name, type, role and index.
				switch (_target.getType()) {
					case MANAGED_FOLDER:
						FlowManagedFolder targetMF = (FlowManagedFolder) _target;
						ManagedFolder targetMFModel = targetMF.getManagedFolder();
						out.boxLabel = targetMFModel.name;
						break;
					default:
						break;
				}
				spec.out.add(out);
			}
		}
		spec.sortIOAccordingToRoles();
		
		return spec;
	}

	/**
	 * Used to log each foreign project whose libraries fillProjectLibsForJob fetches.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.remoterun.env");
}
