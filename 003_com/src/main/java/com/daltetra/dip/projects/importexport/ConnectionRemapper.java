/*
 * Checks and rewrites the connection names used by the objects of an imported project bundle
 * against the connections that exist on this instance. The checkRemap* methods collect each
 * object's connection names and pass them to the private checkRemap, which gathers InfoMessage
 * warnings and fatal messages; it throws only when the strategy is FAIL. The remap* methods
 * collect names the same way and call remap, which validates each name, throws on the first
 * problem, and returns a source-to-target map. Callers then rewrite the object through
 * DatasetConnectionUtils or a type-specific helper and report whether anything changed. Both paths
 * share the bundle's requiredConnections and allowedMissingConnections, the remapping settings and
 * the caller's AuthCtx.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.common.stereotype.MustOnlyBeCalledBy;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.SelectableConnectionContainer;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ConnectionRemapper {

	/**
	 * Decides what checkRemap does with a connection name absent from the bundle's
	 * requiredConnections. Names listed as allowed-missing are handled before this strategy is
	 * consulted, so it applies only to the remaining names.
	 */
	enum UnreferencedSourceConnectionStrategy {
		// Unreferenced source connections MUST be referenced (will throw if not referenced)
		FAIL,
		// Unreferenced source connection will be skipped
		IGNORE,
		// Unreferenced source connections are still checked, without failing
		BEST_EFFORT
	}
	
	/**
	 * These injected fields are filled by the SpringUtils autowire call at the end of the
	 * constructor, not by container construction, so they stay null until that call has run.
	 */
	@Autowired
	private ConnectionsDAO connectionsDAO;
	@Autowired
	private CodeEnvUsagesService codeEnvUsagesService;
	@Autowired
	private RecipesDAO recipesDAO;
	@Autowired
	protected AnalysisCRUDService analysisCRUDService;
	@Autowired
	protected TransactionService transactionService;

	/**
	 * Supplies the optional source-to-target remapping for each connection name. A null result
	 * means the source name is expected to exist on this instance as is.
	 */
	private final ProjectRemappingSettings settings;
	private final ApplicationContext appContext;
	/**
	 * Provides requiredConnections (name to UsedConnection carrying the exported type) and
	 * allowedMissingConnections, both read by the check and remap paths.
	 */
	private final ExportedProject exportedProject;
	/**
	 * Used both to look connections up and to test whether each one is freely usable by the
	 * importing user.
	 */
	private final AuthCtx authCtx;
	
	public ConnectionRemapper(AuthCtx authCtx, ApplicationContext appContext, ProjectRemappingSettings settings, ExportedProject ep) {
		this.authCtx = authCtx;
		this.appContext = appContext;
		this.settings = settings;
		this.exportedProject = ep;
		// Runs last so every injected DAO and service is set before any public method can use it.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Remap-path counterpart of missingRecipeConnectionCheckStrategy: NLP recipes give false
	 * (lenient), all others true (strict). The two methods should be kept consistent.
	 */
	private boolean shouldFailOnMissingRecipeConnection(RecipeMeta meta) {
		// check but do not fail if wrong connection if the recipe has an NLP connection selector
		if (meta.getCategoryFlags().isNlp) {
			return false;
		} else {
			// strict mode
			return true;
		}
	}
	
	/**
	 * Check-path counterpart of shouldFailOnMissingRecipeConnection: NLP recipes map to
	 * BEST_EFFORT, every other recipe to FAIL.
	 */
	private UnreferencedSourceConnectionStrategy missingRecipeConnectionCheckStrategy(RecipeMeta meta) {
		// check but do not fail if wrong connection if the recipe has an NLP connection selector
		if (meta.getCategoryFlags().isNlp) {
			return UnreferencedSourceConnectionStrategy.BEST_EFFORT;
		} else {
			// strict mode
			return UnreferencedSourceConnectionStrategy.FAIL;
		}
	}
	
	/**
	 * Consulted at two points: when a name is absent from requiredConnections, and when the local
	 * or target connection cannot be found.
	 */
	private boolean isAllowedMissing(String connectionName) {
		return exportedProject.allowedMissingConnections.contains(connectionName);
	}
	
	public List<InfoMessage> checkRemapNotebook(SQLNotebook input)  throws IOException, DKUSecurityException {
		// The set holds the notebook's single connection. IGNORE means a connection absent from
		// the bundle is logged and skipped rather than checked.
		Set<String> connection = Sets.newHashSet(input.connection);
		return checkRemap(connection, "sql notebook " + input.name, UnreferencedSourceConnectionStrategy.IGNORE);
	}
	
	public List<InfoMessage> checkRemapNotebook(SearchNotebook input)  throws IOException, DKUSecurityException {
		Set<String> connections = Sets.newHashSet(input.connection);
		return checkRemap(connections, "search notebook " + input.name, UnreferencedSourceConnectionStrategy.IGNORE);
	}

	/**
	 * The set is empty when params or the connection is null, in which case checkRemap returns an
	 * empty list. Because the strategy is FAIL, a dataset connection that is neither in the bundle
	 * nor allowed missing throws instead of producing a message.
	 */
	public List<InfoMessage> checkRemapDataset(SerializedDataset input)  throws IOException, DKUSecurityException {
		Set<String> datasetConnectionNames = new HashSet<>();

		if (input.getParams() != null) {
			String connectionName = input.getParams().getConnection();
			if (connectionName != null) {
				datasetConnectionNames.add(connectionName);
			}
		}

		return checkRemap(datasetConnectionNames, "dataset "+input.name, UnreferencedSourceConnectionStrategy.FAIL);
	}

	public List<InfoMessage> checkRemapStreamingEndpoint(StreamingEndpoint input) throws IOException, DKUSecurityException {
		Set<String> datasetConnectionNames = new HashSet<>();

		if (input.getParams() != null) {
			String connectionName = input.getParams().getConnection();
			if (connectionName != null) {
				datasetConnectionNames.add(connectionName);
			}
		}

		return checkRemap(datasetConnectionNames, "streaming endpoint "+input.id, UnreferencedSourceConnectionStrategy.FAIL);
	}

	@MustOnlyBeCalledBy({
			"com.daltetra.dip.projects.importexport.ProjectImporter",
			"com.daltetra.dip.projects.importexport.BundleActivator"
	})
	public List<InfoMessage> checkRemapSavedModel(File archiveDir, SavedModel sm) throws Exception {
		Set<String> connectionNames = new HashSet<>();

		// LLM-managed model
		if(sm.proxyModelConfiguration != null && StringUtils.isNotEmpty(sm.proxyModelConfiguration.connection)) {
			connectionNames.add(sm.proxyModelConfiguration.connection); // no need of FMI here, we know the connection name
		}

		// Slow-code marking is suppressed only while the versions are listed; try-with-resources
		// closes the marker even if listing throws.
		try (AutoCloseable ignored = PerfUtils.slowCodeMarkInhibited()) {
			for(FullModelId fmi: codeEnvUsagesService.listFmisInSavedModel(sm)) {
				connectionNames.addAll(fmi.getUsedConnections());
			}
		}

		String descriptionType;
		if (sm.savedModelType.isAgent()) {
			descriptionType = "agent ";
		} else if (sm.savedModelType.isRetrievalAugmentedLlm()) {
			descriptionType = "retrieval augmented llm ";
		} else {
			descriptionType = "saved model ";
		}
		return checkRemap(connectionNames, descriptionType + sm.id, UnreferencedSourceConnectionStrategy.BEST_EFFORT);
	}

	public List<InfoMessage> checkRemapManagedFolder(ManagedFolder input) throws IOException, DKUSecurityException {
		Set<String> datasetConnectionNames = new HashSet<>();

		if (input.getParams() != null) {
			String connectionName = input.getParams().getConnection();
			if (connectionName != null) {
				datasetConnectionNames.add(connectionName);
			}
		}

		return checkRemap(datasetConnectionNames, "folder "+input.name, UnreferencedSourceConnectionStrategy.FAIL);
	}

	/**
	 * The payload is fetched first because the recipe meta derives connection names from both the
	 * serialized recipe and its payload, which may be null. The strategy then depends on whether
	 * the recipe is NLP.
	 */
	public List<InfoMessage> checkRemapRecipe(SerializedRecipe input) throws IOException, DKUSecurityException {
		RecipeMeta meta = RecipeRegistry.getMeta(input);
		String payloadOrNull = recipesDAO.getPayloadOrNull(input.projectKey, input.name);
		Set<String> recipeConnectionNames = meta.underlyingConnectionNames(input, payloadOrNull);
		return checkRemap(recipeConnectionNames, "recipe " + input.name, missingRecipeConnectionCheckStrategy(meta));
	}

	public List<InfoMessage> checkRemapScenario(Scenario input) throws IOException, DKUSecurityException {
		return checkRemapConnectionContainer(input, input);
	}

	public List<InfoMessage> checkRemapLambdaService(LambdaService input) throws IOException, DKUSecurityException {
		return checkRemapConnectionContainer(input, input);
	}

	/**
	 * Checks each connection user separately with a one-element set and concatenates the messages.
	 * Users with no usage, a blank name, or a name that parses as a virtual connection are
	 * skipped, since those are not entries to match against the bundle.
	 */
	public List<InfoMessage> checkRemapConnectionContainer(SelectableConnectionContainer input, TaggableObjectsService.TaggableObject taggable) throws IOException, DKUSecurityException {
		List<InfoMessage> ret = new ArrayList<>();
		String objectDescription = taggable.getTaggableType().toHumanReadableString() + " " + taggable.getId();
		for (ParamsWithSelectableConnection connectionUser : input.collectConnectionUsers()) {
			DatasetConnectionUtils.UsedConnection usage = connectionUser.collectConnectionUsage(taggable);
			if (usage != null && !StringUtils.isBlank(usage.name) && ConnectionsDAO.parseVirtualConnection(usage.name) == null) {
				ret.addAll(checkRemap(Collections.singleton(usage.name), objectDescription, UnreferencedSourceConnectionStrategy.FAIL));
			}
		}
		return ret;
	}
	
	/**
	 * These object kinds use BEST_EFFORT: a connection missing from the bundle is still checked,
	 * but with an unknown source type.
	 */
	public List<InfoMessage> checkRetrievableKnowledge(RetrievableKnowledge rk) throws IOException, DKUSecurityException {
		return checkRemap(RetrievableKnowledgeConnectionsUtils.listConnectionNames(rk), "knowledge bank", UnreferencedSourceConnectionStrategy.BEST_EFFORT);
	}
		
	public List<InfoMessage> checkPromptStudio(PromptStudio ps) throws IOException, DKUSecurityException {
		return checkRemap(PromptStudioConnectionsUtils.listConnectionNames(ps), "prompt studio", UnreferencedSourceConnectionStrategy.BEST_EFFORT);
	}
	
	public List<InfoMessage> checkAgentReview(AgentReview ar) throws IOException, DKUSecurityException {
		return checkRemap(AgentReviewConnectionsUtils.listConnectionNames(ar), "agent review", UnreferencedSourceConnectionStrategy.BEST_EFFORT);
	}

	public List<InfoMessage> checkAgentTool(AgentTool at) throws IOException, DKUSecurityException {
		return checkRemap(AgentToolsConnectionUtils.listConnectionNames(at), "agent tool " + at.name, UnreferencedSourceConnectionStrategy.BEST_EFFORT);
	}

	public List<InfoMessage> checkRemapMLTask(MLTask mlTask) throws IOException, DKUSecurityException {
		return checkRemap(mlTask.getUsedConnections(), "Visual Analysis", UnreferencedSourceConnectionStrategy.BEST_EFFORT);
	}
	
	/**
	 * For each name: look it up in the bundle, then apply the allowed-missing rule and the
	 * strategy if it is absent. Next, check the local connection itself if no remapping is set,
	 * otherwise the remapping target. Each target must exist, match the exported type when that
	 * type is known, and be freely usable. Problems become fatal messages instead of exceptions.
	 * For example, a source "pg" exported with type PostgreSQL and remapped to "pg2" of type MySQL
	 * yields a BAD_CONNECTION_TYPE message saying "Found MySQL, expected PostgreSQL".
	 */
	private List<InfoMessage> checkRemap(Set<String> connectionNames, String objectDescription, UnreferencedSourceConnectionStrategy unreferencedStrategy) throws IOException, DKUSecurityException {
		List<InfoMessage> ret = new ArrayList<>();
		for(String sourceConnectionName: connectionNames) {
			DatasetConnectionUtils.UsedConnection sourceConnection = exportedProject.requiredConnections.get(sourceConnectionName);

			if(sourceConnection == null) {

				// An unreferenced but allowed-missing name yields only a warning message and is
				// not checked further, whatever the strategy.
				if (isAllowedMissing(sourceConnectionName)) {
					ret.add(InfoMessage.warningV(BundleCodes.ERR_BUNDLE_ACTIVATE_MISSING_CONNECTION, "connection %s is missing",  sourceConnectionName));
					continue;
				}

				if (unreferencedStrategy == UnreferencedSourceConnectionStrategy.IGNORE) {
					logger.infoV("Source connection %s is not referenced, skipping check", sourceConnectionName);
					continue;
				} else if (unreferencedStrategy == UnreferencedSourceConnectionStrategy.FAIL) {
					throw ErrorContext.iaef("Inconsistent bundle data: connection %s not referenced", sourceConnectionName);
				} else if (unreferencedStrategy == UnreferencedSourceConnectionStrategy.BEST_EFFORT) {
					logger.infoV("Source connection %s is not referenced, checking remapping anyways", sourceConnectionName);
				} else {
					throw new IllegalStateException("Unknown unreferenced strategy: " + unreferencedStrategy);
				}
			}
			// Null only on the BEST_EFFORT path; a null type makes both type comparisons below
			// skip, leaving only the existence and permission checks.
			String sourceConnectionType = sourceConnection != null ? sourceConnection.type : null;
			
			logger.infoV("%s uses source-connection %s (type: %s)", objectDescription, sourceConnectionName, sourceConnectionType);
			
			// Check if there is a mapping
			ProjectRemappingSettings.ConnectionRemapping remapping = settings.getRemappingForConnection(sourceConnectionName);
			if(remapping == null) {
				logger.infoV("source is not remapped, checking it");

				// No remapping : use source type
				DSSConnection unremapped = connectionsDAO.getConnection(authCtx, sourceConnectionName);
				// Unlike the unreferenced case above, an allowed-missing local connection only
				// logs and adds no message.
				if (unremapped == null) {
					if (isAllowedMissing(sourceConnectionName)) {
						logger.infoV(" connection %s is missing, but allowed to be missing", sourceConnectionName);
					} else {
						logger.warnV(" connection %s is missing", sourceConnectionName);
						// When the exported type is unknown, the message shows "unknown" instead
						// of a blank.
						ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_MISSING_CONNECTION, "Connection missing for %s (not remapped): %s (%s)", objectDescription, sourceConnectionName, StringUtils.defaultIfBlank(sourceConnectionType, "unknown")));
					}
				} else if(sourceConnectionType != null && !unremapped.getType().equals(sourceConnectionType)) {
					ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_BAD_CONNECTION_TYPE, "Invalid connection type for %s: %s. Found %s, expected %s.", objectDescription, sourceConnectionName, unremapped.getType(), sourceConnectionType));
				} else if(!unremapped.isFreelyUsableBy(authCtx)) {
					ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_BAD_CONNECTION_PERMISSIONS, "Invalid connection for %s : %s (%s) is not freely usable and needs to be remapped.", objectDescription, sourceConnectionName, unremapped.getType()));
				} else {
					logger.info("OK");
				}
				// Skips the remapped-target checks below, which apply only when a remapping
				// exists.
				continue;
			}

			logger.infoV("Remapped to %s", remapping.target);

			// Remapping: use target (remapped) type
			DSSConnection remapped = connectionsDAO.getConnection(authCtx, remapping.target);
			// The allowed-missing test uses the source name, not the target, so one
			// allowed-missing entry covers a remapped connection whose target is absent.
			if (remapped == null) {
				// No target connection
				if (isAllowedMissing(sourceConnectionName)) {
					logger.infoV(" connection %s is missing (remapped to %s), but allowed to be missing", sourceConnectionName, remapping.target);
				} else {
					logger.warnV(" connection %s is missing (remapped to %s)", sourceConnectionName, remapping.target);
					ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_MISSING_CONNECTION, "Connection missing for %s: %s (remapped from %s (%s))", objectDescription, remapping.target, sourceConnectionName, sourceConnectionType));
				}
			} else if(sourceConnectionType != null && !remapped.getType().equals(sourceConnectionType)) {
				// wrong connection type
				ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_BAD_CONNECTION_TYPE, "Invalid connection type for %s: %s (remapped from %s). Found %s, expected %s.", objectDescription, remapping.target, sourceConnectionName, remapped.getType(), sourceConnectionType));
			} else if(!remapped.isFreelyUsableBy(authCtx)) {
				// connection type is ok, but not freely usable
				ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_BAD_CONNECTION_PERMISSIONS, "Invalid connection for %s : %s (%s) is not freely usable, %s needs to be mapped to a usable connection.", objectDescription, remapping.target, remapped.getType(), sourceConnectionName));
			} else {
				// OK
				logger.info("OK");
			}
		}
		return ret;
	}

	/**
	 * remap runs leniently here (failIfNoSource false) and only returns entries for remapped
	 * names. A non-empty map therefore holds exactly one entry keyed by the notebook's connection,
	 * and its target replaces that field.
	 */
	public boolean remapNotebook(SearchNotebook input)  throws IOException, DKUSecurityException {
		Set<String> connections = Sets.newHashSet(input.connection);
		Map<String, String> replacements = remap(connections, "search notebook " + input.name, false);
		if(replacements.size() > 0){
			input.connection = replacements.get(input.connection);
			return true;
		}
		return false;
	}

	public boolean remapNotebook(SQLNotebook input)  throws IOException, DKUSecurityException {
		Set<String> connection = Sets.newHashSet(input.connection);
		Map<String, String> replacements = remap(connection, "sql notebook " + input.name, false);
		if(replacements.size() > 0){
			input.connection = replacements.get(input.connection);
			return true;
		}
		return false;
	}

	/**
	 * Returns false without any validation when params are null. Otherwise remap runs strictly, so
	 * an unreferenced connection that is not allowed missing throws before the dataset is touched.
	 */
	public boolean remapDataset(SerializedDataset input) throws IOException, DKUSecurityException {
		DatasetHandler.DatasetParams params = input.getParams();
		if (params == null) return false;

		Set<String> datasetConnectionNames = new HashSet<>();
		String connectionName = params.getConnection();
		if (connectionName != null) {
			datasetConnectionNames.add(connectionName);
		}

		Map<String, String> replacements = remap(datasetConnectionNames, "dataset " + input.name, true);
		if(replacements.size() > 0) {
			// replaceConnections rewrites the dataset in place using the source-to-target map, and
			// true signals the caller that it changed.
			DatasetConnectionUtils dcu = new DatasetConnectionUtils();
			dcu.replaceConnections(input, replacements);
			return true;
		}
		return false;
	}

	public boolean remapManagedFolder(ManagedFolder input) throws IOException, DKUSecurityException {
		AbstractFSDatasetHandler.AbstractFSConfig params = input.getParams();
		if (params == null) return false;

		Set<String> datasetConnectionNames = new HashSet<>();
		String connectionName = params.getConnection();
		if (connectionName != null) {
			datasetConnectionNames.add(connectionName);
		}

		Map<String, String> replacements = remap(datasetConnectionNames, "folder " + input.name, true);
		if(replacements.size() > 0) {
			DatasetConnectionUtils dcu = new DatasetConnectionUtils();
			dcu.replaceConnections(input, replacements);
			return true;
		}
		return false;
	}

	public boolean remapStreamingEndpoint(StreamingEndpoint input) throws IOException, DKUSecurityException {
		StreamingEndpoint.StreamingEndpointParams params = input.getParams();
		if (params == null) {
			return false;
		}

		Set<String> datasetConnectionNames = new HashSet<>();
		String connectionName = params.getConnection();
		if (connectionName != null) {
			datasetConnectionNames.add(connectionName);
		}

		Map<String, String> replacements = remap(datasetConnectionNames, "streaming endpoint " + input.id, true);
		if (replacements.size() > 0) {
			DatasetConnectionUtils dcu = new DatasetConnectionUtils();
			dcu.replaceConnections(input, replacements);
			return true;
		}
		return false;
	}

	/**
	 * External MLflow models with a proxy connection are remapped strictly and return from inside
	 * this branch. An external model without a proxy connection falls through to the managed-model
	 * path below.
	 */
	public boolean remapSavedModel(SavedModel sm) throws IOException, DKUSecurityException {
		if(sm.savedModelType.savedModelHandlingType == SavedModel.SavedModelHandlingType.EXTERNAL_MLFLOW) {
			// External MLflow model with a proxy connection: remap the saved model and each version's metadata
			if(sm.proxyModelConfiguration != null && !StringUtils.isEmpty(sm.proxyModelConfiguration.connection)) {
				DatasetConnectionUtils dcu = new DatasetConnectionUtils();

				Set<String> connectionNames = new HashSet<>();
				connectionNames.add(sm.proxyModelConfiguration.connection);
				Map<String, String> replacements = remap(connectionNames, "SM " + sm, true);

				if(!replacements.isEmpty()){
					// The saved model is rewritten first. Then every version whose imported
					// metadata is a proxy model with a non-empty connection gets the same
					// replacements, and its metadata is written back one version at a time.
					dcu.replaceConnections(sm, replacements);
					for(FullModelId fmi: codeEnvUsagesService.listFmisInSavedModel(sm)) {
						MLFlowModelVersionInfo mim = fmi.getMLflowImportedModelMetadata();
						if (mim.isProxyModel() && StringUtils.isNotEmpty(mim.getProxyModelConnection())) {
							dcu.replaceConnections(mim.proxyModelVersionConfiguration.proxyModelConfiguration, replacements, fmi.toString());
							fmi.writeMLflowImportedModelMetadata(mim);
						}
					}
					return true;
				}
				return false;
			}
		}

		// managed model
		Set<String> connectionNames = new HashSet<>();

		// The version list is fetched once and reused: the same versions whose connections were
		// collected are the ones rewritten and saved.
		List<FullModelId> fullModelIdsInSavedModels = codeEnvUsagesService.listFmisInSavedModel(sm);
		for(FullModelId fmi: fullModelIdsInSavedModels) {
			connectionNames.addAll(fmi.getUsedConnections());
		}

		Map<String, String> replacements = remap(connectionNames, "SM " + sm, false);
		if(!replacements.isEmpty()){
			for(FullModelId fmi: fullModelIdsInSavedModels) {
				fmi.remapAndSaveConnections(replacements);
			}

			// Agents and retrieval-augmented LLMs also hold LLM connection references on the saved
			// model itself, so those are remapped in addition to the per-version data.
			if (sm.savedModelType.isAgent() || sm.savedModelType.isRetrievalAugmentedLlm()) {
				sm.remapLLmConnections(replacements);
			}
			return true;
		}
		return false;
	}

	/**
	 * Pairs the remapping flag with the payload params returned by replaceConnections.
	 * withoutRemapping carries null params, so callers should read the params only when
	 * wasRemapped is true.
	 */
	public static class RecipeRemappingResult {
		RecipePayloadParams payloadParams;
		boolean wasRemapped;

		private RecipeRemappingResult(boolean wasRemapped, RecipePayloadParams payloadParams) {
			this.wasRemapped = wasRemapped;
			this.payloadParams = payloadParams;
		}

		public static RecipeRemappingResult withRemapping(RecipePayloadParams payloadParams) {
			return new RecipeRemappingResult(true, payloadParams);
		}

		public static RecipeRemappingResult withoutRemapping() {
			return new RecipeRemappingResult(false, null);
		}
	}

	/**
	 * The same payload string is used to list connection names and to rewrite them, keeping the
	 * two steps consistent. Strictness follows the NLP flag of the recipe meta.
	 */
	public RecipeRemappingResult remapRecipe(SerializedRecipe input) throws IOException, DKUSecurityException {
		DatasetConnectionUtils dcu = new DatasetConnectionUtils();

		RecipeMeta meta = RecipeRegistry.getMeta(input);
		String payloadOrNull = recipesDAO.getPayloadOrNull(input.projectKey, input.name);
		Set<String> recipeConnectionNames = meta.underlyingConnectionNames(input, payloadOrNull);

		Map<String, String> replacements = remap(recipeConnectionNames, "recipe "+input.name, shouldFailOnMissingRecipeConnection(meta));
		if(!replacements.isEmpty()) {
			return RecipeRemappingResult.withRemapping(dcu.replaceConnections(input, payloadOrNull, replacements));
		} else {
			return RecipeRemappingResult.withoutRemapping();
		}
	}

	public boolean remapScenario(Scenario input) throws IOException, DKUSecurityException {
		return remapSelectableConnectionContainer(input, input);
	}

	public boolean remapLambdaService(LambdaService input) throws IOException, DKUSecurityException {
		return remapSelectableConnectionContainer(input, input);
	}
	
	/**
	 * Each of these methods follows the same pattern: list names with the type-specific helper,
	 * remap leniently, apply the helper's rewrite only when the map is non-empty, and report
	 * whether a rewrite happened.
	 */
	public boolean remapRetrievableKnowledge(RetrievableKnowledge retrievableKnowledge) throws IOException, DKUSecurityException {
		Set<String> connectionNames = RetrievableKnowledgeConnectionsUtils.listConnectionNames(retrievableKnowledge);
		Map<String, String> replacements = remap(connectionNames, "retrievable knowledge "+retrievableKnowledge.id, false);
		if (!replacements.isEmpty()) {
			RetrievableKnowledgeConnectionsUtils.remapConnections(retrievableKnowledge, replacements);
			return true;
		}
		return false;
	}
	
	public boolean remapPromptStudio(PromptStudio promptStudio) throws IOException, DKUSecurityException {
		Set<String> connectionNames = PromptStudioConnectionsUtils.listConnectionNames(promptStudio);
		Map<String, String> replacements = remap(connectionNames, "prompt studio "+promptStudio.id, false);
		if (!replacements.isEmpty()) {
			PromptStudioConnectionsUtils.remapConnections(promptStudio, replacements);
			return true;
		}
		return false;
	}
	
	public boolean remapAgentReview(AgentReview agentReview) throws IOException, DKUSecurityException {
		Set<String> connectionNames = AgentReviewConnectionsUtils.listConnectionNames(agentReview);
		Map<String, String> replacements = remap(connectionNames, "agent review "+agentReview.id, false);
		if (!replacements.isEmpty()) {
			AgentReviewConnectionsUtils.remapConnections(agentReview, replacements);
			return true;
		}
		return false;
	}

	public boolean remapAgentTool(AgentTool agentTool) throws IOException, DKUSecurityException {
		Set<String> connectionNames = AgentToolsConnectionUtils.listConnectionNames(agentTool);
		Map<String, String> replacements = remap(connectionNames, "agent tool "+agentTool.id, false);
		if (!replacements.isEmpty()) {
			// Returns the helper's own result rather than true, so a non-empty map can still
			// report false.
			return AgentToolsConnectionUtils.remapConnections(agentTool, replacements);
		}
		return false;
	}
	
   	/**
   	 * Collects connections across every completed model of the analysis and remaps them in one
   	 * pass. When nothing is remapped it returns without saving any model.
   	 */
   	public void remapAndSaveCompletedVisualAnalysisData(AnalysisCoreParams analysisCoreParams) throws IOException, DKUSecurityException {
   		Set<String> connectionsToRemap = new HashSet<>();
		List<FullModelId> fullModelIds = analysisCRUDService.listAnalysisCompletedFMI(analysisCoreParams.projectKey, analysisCoreParams.id);
		
		for (FullModelId fmi : fullModelIds) {
			connectionsToRemap.addAll(fmi.getUsedConnections());
		}

		Map<String, String> replacements = remap(connectionsToRemap, "Analysis "+ analysisCoreParams.id, false);
		
		if (replacements.isEmpty()) {
			return;
		}
		
		// Each completed model is rewritten and persisted with the same full map, including
		// entries for connections that particular model does not use.
		for (FullModelId fmi : fullModelIds) {
			fmi.remapAndSaveConnections(replacements);
		}
   	}

	public boolean remapMLTask(MLTask mlTask) throws IOException, DKUSecurityException {
   		Set<String> connectionsToRemap = mlTask.getUsedConnections();
		Map<String, String> replacements = remap(connectionsToRemap, "ML Task "+ mlTask.id, false);
		if (replacements.isEmpty()) {
			return false;
		}

		mlTask.replaceConnections(replacements);
		return true;
   	}

	public void remapAndSaveModelEvaluation(FullModelEvaluationId fme) throws IOException, DKUSecurityException {
   		Set<String> connectionsToRemap = fme.getUsedConnections();
		Map<String, String> replacements = remap(connectionsToRemap, "Model evaluation  "+ fme.getId(), false); // `false`: don't fail on connections not referenced in the bundle
		// Saves with the resulting map even when it is empty, unlike the other remap methods,
		// which stop on an empty map.
		fme.remapAndSaveConnections(replacements);
	}

	/**
	 * Remaps each qualifying connection user strictly and merges the results into one map, so
	 * users sharing a connection add one entry. The container is then rewritten in a single call.
	 */
	private boolean remapSelectableConnectionContainer(SelectableConnectionContainer input, TaggableObjectsService.TaggableObject taggable) throws IOException, DKUSecurityException {
		DatasetConnectionUtils dcu = new DatasetConnectionUtils();
		Map<String,String> replacements = new HashMap<>();
		String objectDescription = taggable.getTaggableType().toHumanReadableString() + " " + taggable.getId();
		for (ParamsWithSelectableConnection connectionUser : input.collectConnectionUsers()) {
			DatasetConnectionUtils.UsedConnection usage = connectionUser.collectConnectionUsage(taggable);
			if (usage != null && !StringUtils.isBlank(usage.name) && ConnectionsDAO.parseVirtualConnection(usage.name) == null) {
				replacements.putAll(remap(Collections.singleton(usage.name), objectDescription,true));
			}
		}
		if (!replacements.isEmpty()) {			
			dcu.replaceConnections(input, taggable , replacements);
			return true;
		}
		return false;
	}
	
	/* Returns a map of connection replacements to be performed (sourceConnection->targetConnecton).
	 */
	public Map<String, String> remap(Set<String> connectionNames, String objectDescription, boolean failIfNoSource) throws IOException, DKUSecurityException {
		Map<String, String> replacements = new HashMap<String, String>();
		for(String sourceConnectionName: connectionNames) {
			DatasetConnectionUtils.UsedConnection sourceConnection = exportedProject.requiredConnections.get(sourceConnectionName);
			// An allowed-missing name is skipped silently here. An unreferenced name is tolerated
			// only when failIfNoSource is false, and is then validated without a known type.
			if(sourceConnection == null) {
				if (isAllowedMissing(sourceConnectionName)) {
					// ignore missing allowed
					continue;
				} else if (failIfNoSource) {
					throw ErrorContext.iaef("Inconsistent bundle data: connection %s not referenced", sourceConnectionName);
				}
			}

			logger.infoV("%s uses source-connection %s", objectDescription, sourceConnectionName);

			// Check if there is a mapping
			ProjectRemappingSettings.ConnectionRemapping remapping = settings.getRemappingForConnection(sourceConnectionName);
			if(remapping == null) {
				logger.infoV("source is not remapped, checking it");
				// No remapping : use source type

				DSSConnection unremapped = connectionsDAO.getConnection(authCtx, sourceConnectionName);
				if(unremapped == null) {
					if (isAllowedMissing(sourceConnectionName)) {
						// missing connections allowed
						logger.infoV(" connection %s is missing, but allowed to be missing", sourceConnectionName);
						continue;
					}  else {
						// connection unknown
						logger.warnV(" connection %s is missing", sourceConnectionName);
						throw ErrorContext.iaef("Missing connection %s for %s", sourceConnectionName, objectDescription);
					}
				} else if (sourceConnection == null) {
					logger.infoV("source connection type unknown, using %s of type %s", unremapped.name, unremapped.type);
				} else if(!unremapped.getType().equals(sourceConnection.type)) {
					throw ErrorContext.iaef("Invalid connection type for %s: found %s, expected %s", sourceConnection.name, unremapped.getType(), sourceConnection.type);
				} else if (!unremapped.isFreelyUsableBy(authCtx)) {
					throw ErrorContext.iaef("Invalid connection for %s : %s (%s) is not freely usable and needs to be remapped.", objectDescription, sourceConnection.name, unremapped.getType());
				} else {
					logger.infoV("connection type %s is correct", sourceConnection.type);
				}
			} else {
				// Remapping: use target (remapped) type
				DSSConnection remapped = connectionsDAO.getConnection(authCtx, remapping.target);
				if(remapped == null) {
					if (isAllowedMissing(sourceConnectionName)) {
						// missing connections allowed in bundles
						logger.infoV(" connection %s is missing (remapped to %s), but allowed to be missing", sourceConnectionName, remapping.target);
						continue;
					} else {
						// No target connection
						logger.warnV(" connection %s is missing (remapped to %s)", sourceConnectionName, remapping.target);
						throw ErrorContext.iaef("Missing connection %s (remapped to %s)", sourceConnectionName, remapping.target);
					}
				} else if (sourceConnection == null) {
					logger.infoV("source connection type unknown, using %s of type %s", remapped.name, remapped.type);
				} else if (!remapped.getType().equals(sourceConnection.type)) {
					// wrong connection type
					throw ErrorContext.iaef("Invalid connection type for %s: found %s, expected %s", sourceConnection.name, remapped.getType(), sourceConnection.type);
				} else if (!remapped.isFreelyUsableBy(authCtx)) {
					// connection type is ok, but not freely usable
					throw ErrorContext.iaef("Invalid connection for %s : %s (%s) is not freely usable and needs to be mapped to an usable connection.", objectDescription, sourceConnection.name, remapped.getType());
				} else {
					// OK
					logger.infoV("connection type %s is correct", sourceConnection.type);
				}
				// Keyed by the remapping's own source field, as returned by
				// getRemappingForConnection for this name. An allowed-missing target that is
				// absent never reaches this line because of the continue above.
				replacements.put(remapping.source, remapping.target);
			}
		}
		return replacements;
	}
	
	/**
	 * Static, so it is initialized when the class loads, before any instance method logs through
	 * it, even though it is declared last.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.bundles.connections");
}
