/*
 * Runs one read-only SELECT over a list of named SQL datasets and returns a row-limited table in
 * the conversation. The static META describes the tool's name, description, request class,
 * privileges and availability, and builds a new handler on each buildHandler call. execute checks
 * the sample-sharing admin setting, resolves the row limit, passes the query to
 * CobuildSqlDatasetQueryService, turns the rows into TSV, and packs column metadata, counts and
 * truncation flags into Result. getLifecycleActivities and getWt1Event build the progress text and
 * the analytics event from the request only.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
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
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildQuerySqlDatasetsTool extends CobuildTool<CobuildQuerySqlDatasetsTool.Request, CobuildQuerySqlDatasetsTool.Result> {

    public static final String TOOL_NAME = "query_sql_datasets";

    /**
     * Fallback row count handed to resolveSampleLimits when the request leaves limit null; the
     * resolved value may still be lowered by admin settings.
     */
    private static final int DEFAULT_ROWS = 20;

    public record Request(
            @JsonSchemaDoc("SQL datasets to make available to the query. All datasets must use the same SQL connection.")
            @NotEmpty List<@NotBlank String> datasets,
            @JsonSchemaDoc("A single read-only SELECT statement that references provided datasets with ${tbl:<dataset name>} in FROM/JOIN clauses. Do not include WITH, DDL, DML, or multiple statements.")
            @NotBlank String sqlQuery,
            @JsonSchemaDoc("Maximum rows to return. Defaults to 20 and is capped by Cobuild sample-sharing admin settings.")
            @Min(1) @Nullable Integer limit) {

        /**
         * The explicit accessors carry the same constraints as their components and return the
         * stored values unchanged.
         */
        @NotEmpty
        @Override
        public List<@NotBlank String> datasets() {
            return datasets;
        }

        @NotBlank
        @Override
        public String sqlQuery() {
            return sqlQuery;
        }

        @Min(1)
        @Override
        public @Nullable Integer limit() {
            return limit;
        }
    }

    public record Column(String name, String type, String dssType) {
    }

    /**
     * Marked with ContainsCustomerData because tsvRows holds actual values read from the datasets,
     * not just metadata.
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
            boolean excessivelyLargeOutputTruncated) {
    }

    @Autowired
    private CobuildSqlDatasetQueryService sqlDatasetQueryService;

    /**
     * Non-final static descriptor; buildHandler returns a fresh CobuildQuerySqlDatasetsTool on
     * every call, so handlers are not shared.
     */
    public static CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Run a single read-only SELECT query over explicitly provided SQL datasets and return a limited result table in the conversation. "
                    + "Use this for answering analytical questions without creating or modifying Flow objects.";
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
        // Availability follows the same sample-sharing setting that execute checks again at run
        // time, so the tool is offered only while sharing sample values is enabled.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildQuerySqlDatasetsTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // For datasets ["a", "b"] the fallback text is "**Querying** SQL datasets a, b"; a single
        // dataset uses the singular "dataset". The count and joined names are also passed as
        // translation parameters.
        String datasets = String.join(", ", request.datasets());
        int count = request.datasets().size();
        return createTransientLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.QUERY_SQL_DATASETS.STARTED",
                        "**Querying** SQL %s %s".formatted(count == 1 ? "dataset" : "datasets", datasets),
                        "count", count,
                        "datasets", datasets));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only the number of datasets is sent, never their names, and a null list counts as 0.
        params.addProperty("items", request.datasets == null ? 0 : request.datasets.size());
        return new CobuildWt1Event("cobuild-datasets-sql-query", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Rejects the call with a validation error rather than running the query when sharing
        // sample values is disabled.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }

        // limitResolution supplies both the effective row count and whether admin settings lowered
        // it below what was asked for.
        var limitResolution = CobuildAdminSettingsUtils.resolveSampleLimits(request.limit(), DEFAULT_ROWS);
        // The same effectiveRows value limits the query here and the TSV conversion below, so both
        // agree on how many rows are kept.
        var executionResult = sqlDatasetQueryService.executeQuery(
                context.authCtx(),
                context.projectKey(),
                request.datasets(),
                request.sqlQuery(),
                limitResolution.effectiveRows());
        QueryRunResult queryResult = executionResult.queryResult();
        var toTsvResult = CobuildFormattingUtils.toTsv(
                limitResolution.effectiveRows(),
                queryResult);
        // Column types are copied as-is; dssType becomes its enum name, or null when the query
        // result gave none.
        return new Result(
                queryResult.columns.stream()
                        .map(column -> new Column(
                                column.name,
                                column.type,
                                column.dssType != null ? column.dssType.name() : null))
                        .toList(),
                toTsvResult.tsv(),
                queryResult.totalRows,
                queryResult.totalRowsClipped || executionResult.outputLimitedByRequestedLimit(),
                queryResult.warningMessages,
                queryResult.successMessage,
                limitResolution.outputLimitedByAdminSettings(),
                toTsvResult.columnsWithTruncatedValues(),
                toTsvResult.finalOutputTruncated());
    }
}
