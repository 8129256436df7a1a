/*
 * Edits saved chart insights in a project by merging a partial chart-definition patch into each
 * stored definition, in two phases. execute acquires a context-token lease, rejects non-unique
 * IDs, and loads the insights in a read transaction. It then checks each dataset and merged
 * definition against the lease and rebuilds the insight params through a dataset chart entity, so
 * engine incompatibilities surface as validation errors. Only when every update passes does
 * patchInsights save all insights in one write transaction, commit, and notify chart mutations
 * grouped by dataset. execute pairs the i-th loaded insight with the i-th update, so loading keeps
 * the order of the normalized ID list.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.models.DatasetChartInsightEntity;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.chart.DatasetChartInsightEntityMapper;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.util.DatasetLocUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildEditChartInsightsTool extends CobuildTool<CobuildEditChartInsightsTool.Request, CobuildEditChartInsightsTool.Result> {

	public static final String TOOL_NAME = "edit_chart_insights";

	public record Request(
			@JsonSchemaDoc("Context token returned by get_chart_generation_context")
            @NotBlank String contextToken,
			@JsonSchemaDoc("Chart insight updates; each definition is validated and bound to its insightId")
            @NotNull @Size(min = 1, max = 8) List<@Valid InsightUpdate> updates
    ) {}

    public record InsightUpdate(
			@JsonSchemaDoc("Chart insight ID")
            @NotBlank String insightId,
			@JsonSchemaDoc("Changed chart-definition fields built after get_chart_generation_context; unspecified fields are preserved")
            @NotNull ObjectNode chartDef
    ) {}

    /**
     * Edited IDs come back in the order the insights were loaded and saved.
     */
    public record Result(List<String> editedInsightIds) {}

	/**
	 * The tool needs both dashboard read and write project privileges and maps to the
	 * "edit_project" permission group; buildHandler returns a new handler on each call.
	 */
	public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
				@Override
				public String toolName() {
					return TOOL_NAME;
				}

				@Override
				public String description() {
					return "Edit saved insights (charts) by insight ID, including charts shown inside dashboard tiles.";
				}

				@Override
				public Class<Request> requestClass() {
					return Request.class;
				}

				@Override
				public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
					return List.of(
							Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS,
							Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS
					);
				}

				@Override
				public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
					// Both profile flags must be true; a profile that can read content but not
					// write dashboards is refused.
					return List.of(profile -> profile.mayReadProjectContent && profile.mayWriteDashboards);
				}

				@Override
				public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
					return CobuildPermissionGroups.definitionForGroup("edit_project");
				}

				@Override
				public CobuildTool<Request, Result> buildHandler() {
					return new CobuildEditChartInsightsTool();
				}
			};

	@Autowired private TransactionService transactionService;
	@Autowired private InsightsService insightsService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private CobuildRunStateUpdateNotifier runStateUpdateNotifier;
	@Autowired private CobuildChartColumnsResolver chartColumnsResolver;
	@Autowired private CobuildChartGenerationContextTokenService contextTokenService;

	/**
	 * The start message is chosen from the number of requested updates, e.g. 3 updates give
	 * "**Editing** 3 chart insights", while the completion message is chosen from the number
	 * actually edited.
	 */
	@Override
	public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
		var count = request.updates().size();
		var activityStartedDescription = (count == 1)
				? translate(context, "COBUILD.ACTIVITY.EDIT_CHART_INSIGHTS_SINGLE.STARTED", "**Editing** chart insight")
				: translate(context, "COBUILD.ACTIVITY.EDIT_CHART_INSIGHTS_MULTI.STARTED", "**Editing** %s chart insights".formatted(count), "count", count);
		return createDescriptionLifecycle(activityStartedDescription, result -> {
			var editedCount = result.editedInsightIds().size();
			// With exactly one edited insight the message names its ID, so get(0) is only reached
			// when the list has one element.
			return (editedCount == 1)
					? translate(context, "COBUILD.ACTIVITY.EDIT_CHART_INSIGHTS_SINGLE.COMPLETED", "**Edited** chart insight %s".formatted(result.editedInsightIds().get(0)), "insight", result.editedInsightIds().get(0))
					: translate(context, "COBUILD.ACTIVITY.EDIT_CHART_INSIGHTS_MULTI.COMPLETED", "**Edited** %s chart insights".formatted(editedCount), "count", editedCount);
		});
	}

	@Override
	public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
		// Each edited ID is reported as an updated INSIGHT object in the context's project, for
		// tagging.
		return result.editedInsightIds().stream()
				.map(insightId -> CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.INSIGHT, insightId)))
				.toList();
	}

	@Override
	public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
		var params = new JsonObject();
		// Records the number of requested updates, not a count taken from the result.
		params.addProperty("items", request.updates().size());
		return new CobuildWt1Event("cobuild-chart-insights-save", params);
	}

	@Override
	public Result execute(ToolExecutionContext context, Request request) throws Exception {
		// Phase 1: validate the configured-insight edits without saving.
		var tokenLease = contextTokenService.acquire(context, request.contextToken(), CobuildGetChartGenerationContextTool.TargetAction.EDIT_CHART_INSIGHTS);
		// Any difference between the normalized ID count and the update count is reported as
		// non-unique IDs, e.g. two updates for "a" and one for "b" (3 updates) are rejected
		// whenever normalizing yields 2 IDs.
		var insightIds = CobuildDatasetChartUtils.normalizeChartIds(request.updates().stream().map(InsightUpdate::insightId).toList());
		if (insightIds.size() != request.updates().size()) {
			throw new CobuildToolValidationException("Invalid 'updates': insight IDs must be unique");
		}
		var insightsToEdit = loadChartInsights(context, insightIds);
		// Every insight's dataset is checked against the lease before any definition is merged, so
		// one dataset outside the lease rejects the whole request.
		for (var insight : insightsToEdit) {
			tokenLease.validateDataset(((ChartInsightParams) insight.params).datasetSmartName);
		}
		for (int i = 0; i < insightsToEdit.size(); i++) {
			var insight = insightsToEdit.get(i);
			var chartParams = (ChartInsightParams) insight.params;
			// The patch is merged over the stored definition, then identity is restored from the
			// stored definition so a patch cannot replace it.
			var editedChartDef = CobuildDatasetChartUtils.preserveIdentity(
					CobuildChartDefParser.mergeChartDefPatch(chartParams.getChartDef(), request.updates().get(i).chartDef()),
					chartParams.getChartDef());
			tokenLease.validateChartDef(editedChartDef);
			// Saved-chart defaults are applied after lease validation, so the lease checks the
			// definition as merged, before defaults.
			CobuildChatChartDefaults.enforceSavedChartDefaults(editedChartDef);
			// Validate against the target dataset before changing any saved object.
			try {
				// This writes the rebuilt params into insight.params in memory only; nothing is
				// persisted until patchInsights, so a failure on a later update leaves no saved
				// change.
				var chartEntity = toEntity(context, chartParams);
				chartEntity.syncChartDef(editedChartDef);
				DatasetChartInsightEntityMapper.updateParams(chartParams, chartEntity);
			} catch (ChartEngineCompatibilityException e) {
				// Keeps the engine's message but turns it into a validation error for the caller.
				throw new CobuildToolValidationException(e.getMessage());
			}
		}
		// Phase 2: all definitions are valid, update the insights.
		return patchInsights(context, insightsToEdit);
	}

	/**
	 * Loads all insights under one read transaction after checking write-dashboard privilege,
	 * sorting IDs into missing and non-chart lists. Both lists are reported only after the
	 * transaction closes, missing IDs first, so the method either returns every requested insight
	 * or throws.
	 */
	private List<Insight> loadChartInsights(ToolExecutionContext context, List<String> insightIds) throws Exception {
		var insightsToEdit = new ArrayList<Insight>(insightIds.size());
		var missingInsightIds = new ArrayList<String>();
		var nonChartInsightIds = new ArrayList<String>();
		try (var ignored = transactionService.beginRead()) {
			permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
			for (String insightId : insightIds) {
				var insight = insightsService.getOrNull(context.projectKey(), insightId);
				if (insight == null) {
					missingInsightIds.add(insightId);
				} else if (!"chart".equals(insight.type) || !(insight.params instanceof ChartInsightParams chartParams)) {
					nonChartInsightIds.add(insightId);
				} else {
					insightsToEdit.add(insight);
				}
			}
		}
		if (!missingInsightIds.isEmpty()) {
			throw new CobuildToolValidationException("Insight IDs not found in project '" + context.projectKey() + "': " + String.join(", ", missingInsightIds));
		}
		if (!nonChartInsightIds.isEmpty()) {
			throw new CobuildToolValidationException("Insight IDs are not chart insights: " + String.join(", ", nonChartInsightIds));
		}
		return insightsToEdit;
	}

	/**
	 * Saves every insight in one write transaction as the logged-in user, rechecking the privilege
	 * since it was last checked in a separate read transaction. Notifications are sent only after
	 * commit, one per dataset in first-seen order, e.g. a and b on X then c on Y give X:[a, b]
	 * then Y:[c].
	 */
	private Result patchInsights(ToolExecutionContext context, List<Insight> editedInsights) throws Exception {
		Map<String, List<String>> insightIdsByDataset = new LinkedHashMap<>();
		try (var t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
			permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
			for (var insight : editedInsights) {
				insightsService.save(insight, false, null);
				var datasetName = ((ChartInsightParams) insight.params).datasetSmartName;
				insightIdsByDataset.computeIfAbsent(datasetName, ignored -> new ArrayList<>()).add(insight.id);
			}
			t.commit("edited " + editedInsights.size() + " chart insight(s)");
			for (var entry : insightIdsByDataset.entrySet()) {
				runStateUpdateNotifier.notifyChartMutation(context, TOOL_NAME, entry.getKey(), List.of(), entry.getValue());
			}
		}
		return new Result(editedInsights.stream().map(insight -> insight.id).toList());
	}

	/**
	 * Builds the dataset chart entity for validation: resolves the dataset's execution context,
	 * wraps it in engine compatibility for the LINO charts engine, and resolves the smart dataset
	 * name against the context's project.
	 */
	private DatasetChartInsightEntity toEntity(ToolExecutionContext context, ChartInsightParams params) throws Exception {
		var executionContext = chartColumnsResolver.resolveDatasetExecutionContext(context.authCtx(), context.projectKey(), params.datasetSmartName);
		var connectionEngineCompatibility = new ConnectionEngineCompatibility(
				context.authCtx(),
				executionContext.dataset(),
				executionContext.connection(),
				SerializedShakerScript.ChartsEngine.LINO);
		return DatasetChartInsightEntityMapper.toEntity(
				DatasetLocUtils.resolveSmart(context.projectKey(), params.datasetSmartName),
				params,
				executionContext.exploreSettings(),
				connectionEngineCompatibility);
	}
}
