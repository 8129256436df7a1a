/*
 * Runs one read-only SQL SELECT over named SQL datasets for a Cobuild conversation and returns a
 * capped result table as TSV text plus column metadata. META exposes the tool only while admin
 * sample-value sharing is on. execute checks that setting again, resolves the row limit from the
 * request and the admin settings, and hands the query to the injected query service. It then
 * formats the rows with the same limit and publishes an activity-ended event that carries the SQL.
 * In a co-ask conversation, it also registers a warning attachment when an admin cap clipped the
 * rows.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildToolActivityPublisher;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.SemanticModelQueryPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildSqlDatasetQueryService;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildFormattingUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildQuerySqlDatasetsTool extends CobuildTool<CobuildQuerySqlDatasetsTool.Request, CobuildQuerySqlDatasetsTool.Result> {
    public static final String TOOL_NAME = "query_sql_datasets";
    /**
     * Row count used when the request gives no limit; resolveSampleLimits may still lower it
     * according to the admin settings.
     */
    private static final int DEFAULT_ROWS = 20;

    /**
     * Injected by Spring; execute uses the query service to run the SQL and the publisher to emit
     * the ending activity.
     */
    @Autowired
    private CobuildSqlDatasetQueryService sqlDatasetQueryService;

    @Autowired
    private CobuildToolActivityPublisher activityPublisher;

    /**
     * Validation requires at least one non-blank dataset name and a non-blank query; limit may be
     * null, meaning the default of 20, and otherwise must be at least 1.
     */
    public record Request(
            @JsonSchemaDoc("SQL datasets to make available to the query. All datasets must use the same SQL connection.")
            @NotEmpty List<@NotBlank String> datasets,
            @JsonSchemaDoc("A single read-only SELECT statement that references provided datasets with ${tbl:<dataset name>} in FROM/JOIN clauses. Do not include WITH, DDL, DML, or multiple statements.")
            @NotBlank String sqlQuery,
            @JsonSchemaDoc("Maximum rows to return. Defaults to 20 and is capped by Cobuild sample-sharing admin settings.")
            @Min(1) @Nullable Integer limit
    ) {
    }

    /**
     * dssType holds the name of the column's DSS type enum, or null when the query result has no
     * DSS type for that column.
     */
    public record Column(String name, String type, String dssType) {
    }

    /**
     * Holds sample row values in tsvRows, which is why it is marked as containing customer data;
     * the truncation flags come from TSV formatting, and the limit flags come from the limit
     * resolution and the query service.
     */
    @ContainsCustomerData
    public record Result(
            List<Column> columns,
            String tsvRows,
            long totalRows,
            boolean totalRowsClipped,
            List<String> warningMessages,
            @Nullable String successMessage,
            boolean outputLimitedByAdminSettings,
            Set<String> columnsWithLargeTruncatedValues,
            boolean excessivelyLargeOutputTruncated
    ) {
    }

    /**
     * Registers the tool with the READ_CONF project privilege, a profile that may read project
     * content, and the SQL permission category.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Run a single read-only SELECT query over explicitly provided SQL datasets and return a limited result table in the conversation. Use this for answering analytical questions without creating or modifying Flow objects.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.SQL);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            // authCtx is ignored, so availability depends only on the global sample-sharing
            // setting.
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildQuerySqlDatasetsTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // For example, datasets ["orders", "customers"] yields the default text "**Querying** SQL
        // datasets orders, customers"; with a single dataset the noun stays singular.
        var datasets = String.join(", ", request.datasets());
        var count = request.datasets().size();
        var description = translate(
            context,
            "COBUILD.ACTIVITY.QUERY_SQL_DATASETS.STARTED",
            "**Querying** SQL %s %s".formatted(count == 1 ? "dataset" : "datasets", datasets),
            "count", count,
            "datasets", datasets
        );
        // The same text is shown when the activity starts and when it ends; the result does not
        // change it.
        return createDescriptionLifecycle(description, ignored -> description);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Telemetry records only how many datasets were used, never their names or the SQL; the
        // null guard yields 0.
        params.addProperty("items", request.datasets == null ? 0 : request.datasets.size());
        return new CobuildWt1Event("cobuild-datasets-sql-query", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The same setting gates isAvailable; checking it again here makes execution fail whenever
        // sharing is off at call time.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }

        // effectiveRows comes from request.limit or DEFAULT_ROWS, capped by the admin settings,
        // which also set the outputLimitedByAdminSettings flag.
        var limitResolution = CobuildAdminSettingsUtils.resolveSampleLimits(context, request.limit(), DEFAULT_ROWS);
        var contextualProjectKey = context.projectKey();
        var executionResult = sqlDatasetQueryService.executeQuery(
            context.authCtx(),
            contextualProjectKey,
            request.datasets(),
            request.sqlQuery(),
            limitResolution.effectiveRows()
        );
        var queryResult = executionResult.queryResult();
        // The formatter gets the same effectiveRows as the query, so the TSV and the query agree
        // on how many rows may appear.
        var toTsvResult = CobuildFormattingUtils.toTsv(limitResolution.effectiveRows(), queryResult);
        var result = new Result(
            queryResult.columns.stream().map(column -> new Column(column.name, column.type, column.dssType != null ? column.dssType.name() : null)).toList(),
            toTsvResult.tsv(),
            queryResult.totalRows,
            queryResult.totalRowsClipped || executionResult.outputLimitedByRequestedLimit(),
            queryResult.warningMessages,
            queryResult.successMessage,
            limitResolution.outputLimitedByAdminSettings(),
            toTsvResult.columnsWithTruncatedValues(),

            toTsvResult.finalOutputTruncated()
        );

        // A warning is attached only in a co-ask scope and only when the admin cap applied and
        // rows were actually clipped; for example, with an admin cap of 10, a requested limit of
        // 50 and 30 matching rows, all three conditions hold.
        if (CobuildConversationScope.isCoaskProjectKey(context.conversationScopeKey()) && result.outputLimitedByAdminSettings() && result.totalRowsClipped()) {
            final var attachment = CobuildConversationRecord.Attachment.warning(
                translate(context, "COBUILD.QUERY.ADMIN_LIMIT_WARNING", "Some query results were limited by the administrator-configured row limit."),
                translate(context, "COBUILD.QUERY.ADMIN_LIMIT_TITLE", "Results limited by administrator setting")
            );
            CobuildRuntimeService.registerAttachment(attachment);
        }

        // The ending activity gets a fresh random id, is tied to this request id, and carries only
        // the SQL text; the other payload fields are left null.
        activityPublisher.publish(
            new ActivityEnded(
                UUID.randomUUID().toString(),
                context.requestId(),
                new SemanticModelQueryPayload(null, null, null, request.sqlQuery(), Boolean.TRUE, null)
            ),
            context
        );

        return result;
    }
}
