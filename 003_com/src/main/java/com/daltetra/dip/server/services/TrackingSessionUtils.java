/*
 * Answers questions about which page a tracking session is on, using the session's state name and
 * state parameters. State names are matched either exactly or by prefix. A static table maps most
 * taggable types to a state prefix: getObjectType picks the type from it, and getObjectId reads
 * the state parameter that holds that type's id. getTaggableObjectDesc combines both into an
 * ObjectDesc, which isOnObjectPage compares with an expected object, while job and ML task pages
 * go through getNonTaggableObjectIdOrNull instead.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.server.services.TrackingService.TrackingSession;
import com.daltetra.dip.utils.DKULogger;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TrackingSessionUtils {
	private TrackingSessionUtils() {
		// no instance. only static stuff
	}

	public static boolean isOnProject(TrackingSession session, String projectKey) {
		String currentProjectKey = session.getStateParamAsString("projectKey");
		// A missing projectKey parameter gives false, and so does a null projectKey argument,
		// since a non-null key never equals null.
		return currentProjectKey != null && currentProjectKey.equals(projectKey);
	}

	public static boolean isOnModelsListPage(TrackingSession session, String projectKey, String mlTaskId) {
		String stateName = session.getState();
		if (stateName == null) {
			return false;
		}
		// Only the exact list states of prediction and clustering ML tasks count; deeper states
		// under those tasks do not.
		if (!"projects.project.analyses.analysis.ml.predmltask.list".equals(stateName)
				&& !"projects.project.analyses.analysis.ml.clustmltask.list".equals(stateName)) {
			return false;
		}
		String currentProjectKey = session.getStateParamAsString("projectKey");
		if (currentProjectKey == null || !currentProjectKey.equals(projectKey)) {
			return false;
		}
		String currentTaskId = session.getStateParamAsString("mlTaskId");
		// The project key and the ML task id must both match the arguments, and a null argument
		// never matches.
		return currentTaskId != null && currentTaskId.equals(mlTaskId);
	}

	/**
	 * Filled by getTaggableObjectDesc; projectKey and workspaceKey are copied from the state
	 * parameters and may be null, while objectId is never null in a returned instance.
	 */
	public static class ObjectDesc {
		public ITaggingService.TaggableType objectType;
		public String projectKey;
		public String objectId;
		public String workspaceKey;
	}

	/**
	 * Return {@code null} when the session is not on a taggable object page
	 */
	public static ObjectDesc getTaggableObjectDesc(TrackingSession session) {
		if (session == null || session.getStateParams() == null) {
			return null;
		}
		ObjectDesc desc = new ObjectDesc();
		desc.projectKey = session.getStateParamAsString("projectKey");
		// The type is stored before the id lookup because getObjectId needs it to pick the
		// parameter, and a null type yields a null id. For example, state
		// "projects.project.datasets.dataset.explore" with datasetName "orders" gives DATASET and
		// id "orders", while state "projects.project.flow" gives PROJECT with the projectKey as
		// id.
		ITaggingService.TaggableType objectType = desc.objectType = getObjectType(session);
		desc.objectId = getObjectId(session, objectType);
		desc.workspaceKey = session.getStateParamAsString("workspaceKey");
		// Unknown states, FLOW_ZONE pages and pages whose id parameter is absent all end here, so
		// callers never receive a description without an id.
		if (desc.objectId == null) {
			return null;
		}
		return desc;
	}

	public static boolean isOnObjectPage(TrackingSession session, ITaggingService.TaggableType objectType, String projectKey,
			String objectId) {
		ObjectDesc desc = getTaggableObjectDesc(session);
		if (desc == null) {
			return false;
		}
		// Enum constants are compared by identity. StringUtils.equals treats two nulls as equal,
		// so a null projectKey argument matches a page that has no projectKey parameter.
		return objectType == desc.objectType && StringUtils.equals(projectKey, desc.projectKey)
				&& StringUtils.equals(objectId, desc.objectId);
	}

	public static boolean isOnFQObjectPage(TrackingSession session, String fullyQualifiedObjectId) {
		String desc = getNonTaggableObjectIdOrNull(session);
		if (desc == null) {
			return false;
		}
		// Compares against the raw parameter value: a job id on job pages, an ML task id on ML
		// task pages.
		return StringUtils.equals(fullyQualifiedObjectId, desc);
	}

	/**
	 * Return {@code null} when the session is not on a job or ML task page
	 */
	public static String getNonTaggableObjectIdOrNull(TrackingSession session) {
		if (session == null || session.getStateParams() == null) {
			return null;
		}
		String stateName = session.getState();
		if (stateName == null) {
			return null;
		}
		// The checks are prefix-based, so any sub-state of a job or ML task page also yields the
		// id; clustering and prediction ML tasks both read mlTaskId.
		if (stateName.startsWith("projects.project.jobs.job")) {
			return session.getStateParamAsString("jobId");
		}
		if (stateName.startsWith("projects.project.analyses.analysis.ml.clustmltask")) {
			return session.getStateParamAsString("mlTaskId");
		}
		if (stateName.startsWith("projects.project.analyses.analysis.ml.predmltask")) {
			return session.getStateParamAsString("mlTaskId");
		}
		return null;
	}


	private static ITaggingService.TaggableType getObjectType(TrackingSession session) {
		String stateName = session.getState();
		if (stateName == null) {
			return null;
		}
		// EnumMap iterates in the enum's declaration order, so when a state starts with two table
		// prefixes, the earlier constant wins. ML task states start with the ANALYSIS prefix and
		// so resolve to ANALYSIS, with analysisId as their id.
		for (Map.Entry<ITaggingService.TaggableType, String> e : statePrefixes.entrySet()) {
			if (stateName.startsWith(e.getValue())) {
				return e.getKey();
			}
		}
		// Checked after the table; these generative AI comparison states map to the same
		// MODEL_COMPARISON type as the table's model comparison prefix.
		if (stateName.startsWith("projects.project.genaicomparisons.genaicomparison")) {
			return ITaggingService.TaggableType.MODEL_COMPARISON;
		}
		// Any other state under a project falls back to the project itself; states outside
		// projects, other than data collection ones, give null.
		if (stateName.startsWith("projects.project")) {
			return ITaggingService.TaggableType.PROJECT;
		}
		return null;
	}

	private static String getObjectId(TrackingSession session, ITaggingService.TaggableType objectType) {
		if (objectType == null) {
			return null;
		}
		// Runs before the switch, so every non-null type passes through assertNotFakeType first.
		objectType.assertNotFakeType();
		switch (objectType) {
			case DATASET:
				return session.getStateParamAsString("datasetName");
			case STREAMING_ENDPOINT:
				return session.getStateParamAsString("streamingEndpointId");
			case RECIPE:
				return session.getStateParamAsString("recipeName");
			case LABELING_TASK:
				return session.getStateParamAsString("labelingTaskId");
			case ANALYSIS:
				return session.getStateParamAsString("analysisId");
			case STATISTICS_WORKSHEET:
				return session.getStateParamAsString("worksheetId");
			case SAVED_MODEL:
				return session.getStateParamAsString("smId");
			case MODEL_EVALUATION_STORE:
				return session.getStateParamAsString("mesId");
			case MANAGED_FOLDER:
				return session.getStateParamAsString("odbId");
			// The three notebook types share one notebookId parameter; the type chosen by prefix
			// decides which kind of notebook the id belongs to.
			case SQL_NOTEBOOK:
				return session.getStateParamAsString("notebookId");
			case SEARCH_NOTEBOOK:
				return session.getStateParamAsString("notebookId");
			case JUPYTER_NOTEBOOK:
				return session.getStateParamAsString("notebookId");
			case DASHBOARD:
				return session.getStateParamAsString("dashboardId");
			case INSIGHT:
				return session.getStateParamAsString("insightId");
			case LAMBDA_SERVICE:
				return session.getStateParamAsString("serviceId");
			case PROJECT:
				return session.getStateParamAsString("projectKey");
			case SCENARIO:
				return session.getStateParamAsString("scenarioId");
			case WEB_APP:
				return session.getStateParamAsString("webAppId");
			case CODE_STUDIO:
				return session.getStateParamAsString("codeStudioObjectId");
			case REPORT:
				return session.getStateParamAsString("reportId");
			case ARTICLE:
				return session.getStateParamAsString("articleId");
			case DATA_COLLECTION:
				return session.getStateParamAsString("dataCollectionId");
			case MODEL_COMPARISON:
				return session.getStateParamAsString("modelComparisonId");
			// FLOW_ZONE and any type not listed have no id parameter, so getTaggableObjectDesc
			// returns null for them.
			case FLOW_ZONE:
				return null;
			default:
				return null;
		}
	}

	/**
	 * Declared before the static block, so the map already exists when the block fills it; static
	 * initializers run in textual order, and declaring it below the block would leave it null
	 * there.
	 */
	private static Map<ITaggingService.TaggableType, String> statePrefixes = new EnumMap<>(ITaggingService.TaggableType.class);
	static DKULogger logger;

	static {
		// PROJECT, FLOW_ZONE and any type without a case here get no entry; PROJECT is instead
		// reached through the generic "projects.project" fallback in getObjectType.
		for (ITaggingService.TaggableType t : ITaggingService.TaggableType.values()) {
			String prefix = null;
			switch (t) {
				case DATASET:
					prefix = "projects.project.datasets.dataset";
					break;
				case STREAMING_ENDPOINT:
					prefix = "projects.project.streaming-endpoints.streaming-endpoint";
					break;
				case RECIPE:
					prefix = "projects.project.recipes.recipe";
					break;
				case LABELING_TASK:
					prefix = "projects.project.labelingtasks.labelingtask";
					break;
				case ANALYSIS:
					prefix = "projects.project.analyses.analysis";
					break;
				case STATISTICS_WORKSHEET:
					prefix = "projects.project.worksheets.worksheet";
					break;
				case SAVED_MODEL:
					prefix = "projects.project.savedmodels.savedmodel";
					break;
				case MODEL_EVALUATION_STORE:
					prefix = "projects.project.modelevaluationstores.modelevaluationstore";
					break;
				case MANAGED_FOLDER:
					prefix = "projects.project.managedfolders.managedfolder";
					break;
				case SQL_NOTEBOOK:
					prefix = "projects.project.notebooks.sql_notebook";
					break;
				case SEARCH_NOTEBOOK:
					prefix = "projects.project.notebooks.search_notebook";
					break;
				case JUPYTER_NOTEBOOK:
					prefix = "projects.project.notebooks.jupyter_notebook";
					break;
				case DASHBOARD:
					prefix = "projects.project.dashboards.dashboard";
					break;
				case INSIGHT:
					prefix = "projects.project.dashboards.insights.insight";
					break;
				case LAMBDA_SERVICE:
					prefix = "projects.project.lambdaservices.service";
					break;
				case PROJECT:
				case FLOW_ZONE:
					prefix = null;
					break;
				case SCENARIO:
					prefix = "projects.project.scenarios.scenario";
					break;
				case WEB_APP:
					prefix = "projects.project.webapps.webapp";
					break;
				case CODE_STUDIO:
					prefix = "projects.project.code-studios.code-studio";
					break;
				case REPORT:
					prefix = "projects.project.reports.report";
					break;
				case ARTICLE:
					prefix = "projects.project.wiki.article";
					break;
				case DATA_COLLECTION:
					// Unlike the others, this prefix does not sit under a project, so data
					// collection pages are recognized without a project in the state.
					prefix = "datacatalog.datacollections.datacollection";
					break;
				case MODEL_COMPARISON:
					prefix = "projects.project.modelcomparisons.modelcomparison";
					break;
			}
			if (prefix != null) {
				statePrefixes.put(t, prefix);
			}
		}
		logger = DKULogger.getLogger("dku.tracking");
	}
}
