/*
 * Creates a chart insight either from a saved chart in a dataset's explore settings or from a new
 * chart definition that the caller supplies along with a context token. execute validates the
 * input, then reads the explore settings and the default theme in a read transaction. It builds
 * ChartInsightParams along one of two paths, names the insight, and may check reader
 * authorizations; if those are not granted, it returns an authorization decision instead of
 * saving. Otherwise it saves the insight in a write transaction. The lifecycle texts, the
 * updated-object list and the Wt1 event all branch on whether the Result holds an insight id.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.dao.DatasetChartExploreEntityMapper;
import com.daltetra.dip.charts.models.DatasetChartExploreEntity;
import com.daltetra.dip.charts.models.DatasetChartInsightEntity;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.chart.DatasetChartInsightEntityMapper;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildDashboardInsightAuthorizationService;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** Cobuild tool exposing dataset chart insight creation for runtime tool execution. */
public class CobuildCreateInsightChartTool
    extends CobuildTool<
        CobuildCreateInsightChartTool.Request, CobuildCreateInsightChartTool.Result> {
  /**
   * Returned by META.toolName(), so it is the name under which this handler is registered and
   * called.
   */
  public static final String TOOL_NAME = "create_insight_for_chart";

  /** Tool request payload for insight creation. */
  public record Request(
      @JsonSchemaDoc("Dataset containing the saved chart to publish as an insight.")
          @NotBlank
          String datasetName,
      @JsonSchemaDoc(
              "ID of the existing saved chart to publish as an insight. The chart must belong to datasetName. Mutually exclusive with chartDef.")
          @Nullable
          String chartId,
      @JsonSchemaDoc(
              "Dashboard ID. When the user asks to create this insight for a specific dashboard, set this field to that dashboard's ID. When the user asks to create an insight without mentioning a dashboard, set this field to null.")
          @Nullable
          String dashboardCreationId,
      @JsonSchemaDoc(
              "Complete chart definition for a new insight. Build it after get_chart_generation_context. Mutually exclusive with chartId.")
          @Nullable
          ObjectNode chartDef,
      @JsonSchemaDoc(
              "Context token returned by get_chart_generation_context. Required when chartDef is provided.")
          @Nullable
          String contextToken,
      @JsonSchemaDoc(
              "Use true by default. Never reuse false from conversation history. Set to false only when the immediately previous tool result explicitly told you to retry this same insight creation once without reader authorizations.")
          @Nullable
          Boolean askForReadAuthorizations) {
    /**
     * Blank counts as absent, so chartId "   " with a null chartDef fails this check just like two
     * nulls do.
     */
    @JsonIgnore
    @AssertTrue(message = "Either 'chartId' or 'chartDef' must be provided")
    private boolean hasAtLeastOneChartInput() {
      return !StringUtils.isBlank(chartId) || chartDef != null;
    }

    /**
     * Fails only when a non-blank chartId and a non-null chartDef arrive together; a blank chartId
     * with a chartDef passes.
     */
    @JsonIgnore
    @AssertTrue(message = "'chartId' and 'chartDef' are mutually exclusive")
    private boolean hasSingleChartInput() {
      return StringUtils.isBlank(chartId) || chartDef == null;
    }

    /**
     * The token matters only on the chartDef path; a saved-chart request may leave it null, but a
     * whitespace-only token alongside a chartDef fails.
     */
    @JsonIgnore
    @AssertTrue(message = "'contextToken' is required when 'chartDef' is provided")
    private boolean hasContextTokenForChartDef() {
      return chartDef == null || !StringUtils.isBlank(contextToken);
    }

    /**
     * Returns the component unchanged; the annotation puts the not-blank constraint on the
     * accessor as well as on the record component.
     */
    @NotBlank
    public String datasetName() {
      return datasetName;
    }
  }

  /** Serializable tool result. */
  public static final class Result {
    /**
     * Non-null only for results built by success(), which is what hasCreatedInsight tests.
     */
    @Nullable private final String insightId;
    /**
     * Marked transient, so serializers that honor the modifier leave it out while the message is
     * still written; inside the process it still drives shouldRetryWithoutReaderAuthorizations.
     */
    @Nullable
    private final transient CobuildDashboardInsightAuthorizationService.AuthorizationDecisionStatus
        authorizationDecisionStatus;
    @Nullable private final String authorizationDecisionMessage;

    /**
     * Private, so a Result can only take one of the two shapes from the factories: an id with no
     * decision, or a decision with a null id.
     */
    private Result(
        @Nullable String insightId,
        @Nullable
            CobuildDashboardInsightAuthorizationService.AuthorizationDecisionStatus
                authorizationDecisionStatus,
        @Nullable String authorizationDecisionMessage) {
      this.insightId = insightId;
      this.authorizationDecisionStatus = authorizationDecisionStatus;
      this.authorizationDecisionMessage = authorizationDecisionMessage;
    }

    /** Build a successful result for one created insight. */
    public static Result success(String insightId) {
      return new Result(insightId, null, null);
    }

    /** Build a result for an unresolved authorization decision. */
    public static Result authorizationDecision(
        CobuildDashboardInsightAuthorizationService.AuthorizationDecision decision) {
      // Copies the decision's status and message as given and leaves the insight id null, so
      // hasCreatedInsight is false for this result.
      return new Result(null, decision.status(), decision.message());
    }

    /**
     * True only for results from success(); every authorization outcome reports false.
     */
    public boolean hasCreatedInsight() {
      return insightId != null;
    }

    /**
     * Always false for success results because their status is null; true only when the decision
     * asked for a retry without reader authorizations.
     */
    public boolean shouldRetryWithoutReaderAuthorizations() {
      return authorizationDecisionStatus
          == CobuildDashboardInsightAuthorizationService.AuthorizationDecisionStatus
              .RETRY_WITHOUT_READER_AUTHORIZATIONS;
    }

    @Nullable
    public String insightId() {
      return insightId;
    }

    /** Safe user-facing authorization guidance for unresolved outcomes. */
    @Nullable
    public String authorizationDecisionMessage() {
      return authorizationDecisionMessage;
    }
  }

  /** Metadata describing the tool. */
  public static CobuildToolMeta<Request, Result> META =
      new CobuildToolMeta<>() {
        @Override
        public String toolName() {
          return TOOL_NAME;
        }

        @Override
        public String description() {
          return """
    Create a chart insight from an existing saved dataset chart or a new chart definition.
""";
        }

        @Override
        public Class<Request> requestClass() {
          return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
          // Both privileges are required together: reading project configuration covers the
          // dataset chart, and writing dashboards covers saving the insight.
          return List.of(
              Privileges.ProjectLevelPrivilegeType.READ_CONF,
              Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>>
            requiredUserProfileCapabilities() {
          // A single predicate that needs both licence flags; a profile with only one of them is
          // rejected.
          return List.of(profile -> profile.mayReadProjectContent && profile.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(
            @Nullable Request request) {
          // The same permission group applies to every request, so the request, which may be null,
          // is ignored.
          return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
          // Each call returns a new handler; its @Autowired fields below must be injected before
          // execute can run.
          return new CobuildCreateInsightChartTool();
        }
      };

  /**
   * Supplies the dataset and connection that execute uses to build engine compatibility for both
   * insight paths.
   */
  @Autowired private CobuildChartColumnsResolver chartColumnsResolver;

  @Autowired private TransactionService transactionService;

  @Autowired private InsightsService insightsService;

  @Autowired private DashboardsService dashboardsService;

  @Autowired private ExploresService exploresService;

  @Autowired private CobuildDashboardUtils cobuildDashboardUtils;

  @Autowired
  private CobuildDashboardInsightAuthorizationService cobuildDashboardInsightAuthorizationService;

  @Autowired private CobuildChartGenerationContextTokenService contextTokenService;

  @Autowired private ProjectsService projectsService;

  /**
   * Uses the same non-blank chartId test as execute, so the started and completed texts always
   * match the path that execution takes. Each translate call passes a key, an English fallback
   * that is already formatted, and name/value placeholder pairs.
   */
  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(
      ToolExecutionContext context, Request request) throws Exception {
    if (!StringUtils.isBlank(request.chartId())) {
      return createDescriptionLifecycle(
          translate(
              context,
              "COBUILD.ACTIVITY.CREATE_CHART_INSIGHT_FROM_CHART.STARTED",
              "**Creating** chart insight from chart %s in dataset [%s](DATASET:%s.%s)"
                  .formatted(
                      request.chartId(),
                      request.datasetName(),
                      context.projectKey(),
                      request.datasetName()),
              "chart",
              request.chartId(),
              "dataset",
              request.datasetName(),
              "projectKey",
              context.projectKey()),
          result -> buildChartLifecycleCompletedDescription(context, request, result));
    }

    // The chartDef path: the request has no chart id to show, so only the dataset is named.
    return createDescriptionLifecycle(
        translate(
            context,
            "COBUILD.ACTIVITY.CREATE_CHART_INSIGHT_FROM_QUERY.STARTED",
            "**Creating** chart insight from dataset [%s](DATASET:%s.%s)"
                .formatted(request.datasetName(), context.projectKey(), request.datasetName()),
            "dataset",
            request.datasetName(),
            "projectKey",
            context.projectKey()),
        result -> buildQueryLifecycleCompletedDescription(context, request, result));
  }

  /**
   * Picks one of three outcomes: the insight was created, a retry without reader authorizations
   * was requested, or anything else, which is reported as skipped.
   */
  private String buildChartLifecycleCompletedDescription(
      ToolExecutionContext context, Request request, Result result) {
    if (result.hasCreatedInsight()) {
      return translate(
          context,
          "COBUILD.ACTIVITY.CREATE_CHART_INSIGHT_FROM_CHART.COMPLETED",
          "**Created** chart insight [%s](INSIGHT:%s.%s) from chart %s in dataset [%s](DATASET:%s.%s)"
              .formatted(
                  result.insightId(),
                  context.projectKey(),
                  result.insightId(),
                  request.chartId(),
                  request.datasetName(),
                  context.projectKey(),
                  request.datasetName()),
          "insight",
          result.insightId(),
          "chart",
          request.chartId(),
          "dataset",
          request.datasetName(),
          "projectKey",
          context.projectKey());
    }

    // Checked only after the created case, because a success result never carries a status.
    if (result.shouldRetryWithoutReaderAuthorizations()) {
      return translate(
          context,
          "COBUILD.ACTIVITY.CREATE_CHART_INSIGHT_FROM_CHART.RETRY_WITHOUT_AUTHORIZATIONS",
          "**Retrying** chart insight creation from chart %s in dataset [%s](DATASET:%s.%s) without reader authorizations"
              .formatted(
                  request.chartId(),
                  request.datasetName(),
                  context.projectKey(),
                  request.datasetName()),
          "chart",
          request.chartId(),
          "dataset",
          request.datasetName(),
          "projectKey",
          context.projectKey());
    }

    // Covers every other unauthorized decision, whatever its status.
    return translate(
        context,
        "COBUILD.ACTIVITY.CREATE_CHART_INSIGHT_FROM_CHART.SKIPPED",
        "**Skipped** chart insight creation from chart %s in dataset [%s](DATASET:%s.%s)"
            .formatted(
                request.chartId(),
                request.datasetName(),
                context.projectKey(),
                request.datasetName()),
        "chart",
        request.chartId(),
        "dataset",
        request.datasetName(),
        "projectKey",
        context.projectKey());
  }

  /**
   * Mirrors the saved-chart description, but leaves out the chart id in each of the three
   * outcomes.
   */
  private String buildQueryLifecycleCompletedDescription(
      ToolExecutionContext context, Request request, Result result) {
    if (result.hasCreatedInsight()) {
      return translate(
          context,
          "COBUILD.ACTIVITY.CREATE_CHART_INSIGHT_FROM_QUERY.COMPLETED",
          "**Created** chart insight [%s](INSIGHT:%s.%s) from dataset [%s](DATASET:%s.%s)"
              .formatted(
                  result.insightId(),
                  context.projectKey(),
                  result.insightId(),
                  request.datasetName(),
                  context.projectKey(),
                  request.datasetName()),
          "insight",
          result.insightId(),
          "dataset",
          request.datasetName(),
          "projectKey",
          context.projectKey());
    }

    if (result.shouldRetryWithoutReaderAuthorizations()) {
      return translate(
          context,
          "COBUILD.ACTIVITY.CREATE_CHART_INSIGHT_FROM_QUERY.RETRY_WITHOUT_AUTHORIZATIONS",
          "**Retrying** chart insight creation from dataset [%s](DATASET:%s.%s) without reader authorizations"
              .formatted(request.datasetName(), context.projectKey(), request.datasetName()),
          "dataset",
          request.datasetName(),
          "projectKey",
          context.projectKey());
    }

    return translate(
        context,
        "COBUILD.ACTIVITY.CREATE_CHART_INSIGHT_FROM_QUERY.SKIPPED",
        "**Skipped** chart insight creation from dataset [%s](DATASET:%s.%s)"
            .formatted(request.datasetName(), context.projectKey(), request.datasetName()),
        "dataset",
        request.datasetName(),
        "projectKey",
        context.projectKey());
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    final String chartId = request.chartId();
    final String dashboardCreationId = request.dashboardCreationId();
    DatasetLocUtils.DatasetLoc datasetLoc =
        new DatasetLocUtils.DatasetLoc(context.projectKey(), request.datasetName());
    ChartDef newChartDef = null;
    // On the chartDef path the definition is parsed first so the token lease can check it against
    // the dataset and the chart. All of this happens before any transaction is opened.
    if (StringUtils.isBlank(chartId)) {
      newChartDef = CobuildChartDefParser.parseChartDef(request.chartDef());
      CobuildChartGenerationContextTokenService.Lease tokenLease =
          contextTokenService.acquire(
              context,
              request.contextToken(),
              CobuildGetChartGenerationContextTool.TargetAction.CREATE_CHART_INSIGHT);
      tokenLease.validateDataset(request.datasetName());
      tokenLease.validateChartDef(newChartDef);
    }
    final DatasetExploreSettings exploreSettings;
    final DSSVisualizationTheme defaultTheme;
    // The dataset access check runs before the explore settings are read, all within one read
    // transaction; the theme is fetched here because both paths may need it.
    try (var ignored = transactionService.beginRead()) {
      projectsService.failIfNoDatasetReadUseAccess(
          context.authCtx(),
          AnyLoc.resolveSmart(context.projectKey(), request.datasetName()),
          context.projectKey());
      exploreSettings = exploresService.get(context.projectKey(), request.datasetName());
      defaultTheme = cobuildDashboardUtils.getInstanceDefaultTheme();
    }

    // Only new definitions have their custom measures resolved against the dataset's explore
    // settings; saved charts are mapped as they are stored.
    if (newChartDef != null) {
      CobuildChartCustomMeasureResolver.resolve(
          newChartDef, exploreSettings.customMeasures);
    }

    CobuildChartColumnsResolver.DatasetExecutionContext executionContext =
        chartColumnsResolver.resolveDatasetExecutionContext(
            context.authCtx(), context.projectKey(), request.datasetName());
    // Built once from the resolved dataset and connection with the LINO charts engine, then passed
    // to whichever entity mapper builds the params.
    ConnectionEngineCompatibility connectionEngineCompatibility =
        new ConnectionEngineCompatibility(
            context.authCtx(),
            executionContext.dataset(),
            executionContext.connection(),
            SerializedShakerScript.ChartsEngine.LINO);

    ChartInsightParams params;
    if (!StringUtils.isBlank(chartId)) {
      // The id is trimmed before lookup, so " c1 " finds chart "c1", while the lifecycle texts
      // show the untrimmed value.
      DatasetExploreSettings.DatasetChart sourceChart =
          CobuildDatasetChartUtils.requireDatasetChartById(
              exploreSettings, request.datasetName(), chartId.trim());

      try (var ignored = transactionService.beginRead()) {
        DatasetChartExploreEntity exploreEntity =
            DatasetChartExploreEntityMapper.toEntity(
                datasetLoc, exploreSettings, sourceChart, connectionEngineCompatibility);
        // The saved-chart path keeps the chart's own theme rather than the instance default.
        params =
            DatasetChartInsightEntityMapper.toParams(
                new DatasetChartInsightEntity(exploreEntity), exploreSettings, sourceChart.theme);
      }
    } else {
      // Order matters: saved-chart defaults come first, then an id is ensured, then the default
      // theme's palette is applied. The same default theme is then passed into the params.
      CobuildChatChartDefaults.enforceSavedChartDefaults(newChartDef);
      CobuildDatasetChartUtils.ensureChartId(newChartDef);
      cobuildDashboardUtils.applyThemePaletteToChart(newChartDef, defaultTheme);

      DatasetChartInsightEntity insightEntity =
          DatasetChartInsightEntity.createForChartDef(
              datasetLoc, newChartDef, exploreSettings, connectionEngineCompatibility);
      params =
          DatasetChartInsightEntityMapper.toParams(
              insightEntity, exploreSettings, defaultTheme);
    }

    Insight insight = new Insight();
    insight.projectKey = context.projectKey();
    // Falls back to "Chart" when the chart name is blank: a chart named "Sales" on smart name
    // "P.orders" becomes "Sales on P.orders", and an unnamed one becomes "Chart on P.orders".
    insight.name =
        StringUtils.defaultIfBlank(params.getChartDef().name, "Chart")
            + " on "
            + params.datasetSmartName;
    insight.type = "chart";
    // New insights are created unlisted.
    insight.listed = false;
    insight.params = params;

    // A null flag is treated as true, so only an explicit false skips the reader-authorization
    // check.
    if (request.askForReadAuthorizations() == null || request.askForReadAuthorizations()) {
      List<SerializedProject.ReaderAuthorization> missingReaderAuthorizations;
      try (var ignored = transactionService.beginRead()) {
        // The missing authorizations are computed in a read transaction, before the insight has an
        // id or an owner.
        missingReaderAuthorizations = insightsService.getMissingReaderAuthorizations(insight);
      }
      CobuildDashboardInsightAuthorizationService.AuthorizationDecision authorizationDecision =
          cobuildDashboardInsightAuthorizationService.ensureReaderAuthorizations(
              context, insight, missingReaderAuthorizations);
      // Returns before the write transaction opens, so an unauthorized outcome saves nothing and
      // leaves the insight id null.
      if (!authorizationDecision.isAuthorized()) {
        return Result.authorizationDecision(authorizationDecision);
      }
    }

    // The write runs as the logged-in user. The id and owner are set inside it, so insight.id can
    // be read after the commit.
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
      insightsService.setIdAndOwnerOnNewInsight(insight, context.authCtx());
      // Only null skips linking; any other value must name an existing dashboard in the project,
      // which getMandatory checks before the link is set.
      if (dashboardCreationId != null) {
        dashboardsService.getMandatory(context.projectKey(), dashboardCreationId);
        insight.dashboardCreationId = dashboardCreationId;
      }
      insightsService.save(insight, true, null);

      t.commit("created chart insight from dataset %s".formatted(request.datasetName()));
    }

    // The id was assigned by setIdAndOwnerOnNewInsight inside the committed transaction.
    return Result.success(insight.id);
  }

  /**
   * Reports nothing for authorization outcomes; otherwise it reports exactly one created INSIGHT
   * reference in the current project.
   */
  @Override
  public List<CobuildTaggableObjectChange> getUpdatedObjects(
      ToolExecutionContext context, Result result) {
    if (!result.hasCreatedInsight()) {
      return List.of();
    }

    return List.of(
        CobuildTaggableObjectChange.created(
            new TaggableObjectsService.TaggableObjectRef(
                context.projectKey(), ITaggingService.TaggableType.INSIGHT, result.insightId())));
  }

  @Override
  public CobuildWt1Event getWt1Event(
      ToolExecutionContext context, Request request, Result result) {
    // No event is sent unless an insight was saved.
    if (!result.hasCreatedInsight()) {
      return CobuildWt1Event.NO_EVENT;
    }

    // Only a hash of the dataset name goes into the event under "dataseth", never the name itself.
    JsonObject params = new JsonObject();
    params.addProperty(
        "dataseth", Integer.valueOf(CobuildToolUtils.dkuHashCode(request.datasetName())));
    return new CobuildWt1Event("cobuild-chart-insights-create", params);
  }
}
