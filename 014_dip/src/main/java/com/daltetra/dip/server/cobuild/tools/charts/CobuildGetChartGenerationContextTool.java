/*
 * Prepares what a chart action needs just before it runs. It validates the request, resolves
 * usable columns when a dataset is named, and issues a context token bound to the dataset, target
 * action and chart types. For each distinct type it returns the allowed variants and a
 * chart-definition JSON schema: the three edit actions get a partial schema, and every other
 * action gets a complete one. When no dataset is involved, properties that read dataset columns
 * are removed and reference lines are limited to constants. Chart action tools such as the
 * dataset-chart editor later acquire this token for their TargetAction.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.AIChartGenerationModels;
import com.daltetra.dip.charts.ai.ChartColumnDescriptor;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetChartGenerationContextTool extends CobuildTool<CobuildGetChartGenerationContextTool.Request, CobuildGetChartGenerationContextTool.Result> {

    public static final String TOOL_NAME = "get_chart_generation_context";

    /**
     * Maps each action to the tool that consumes its token; both display actions map to
     * create_chat_chart.
     */
    public enum TargetAction {
        DISPLAY_CHART_FROM_DATASET_IN_CHAT("create_chat_chart"),
        DISPLAY_CHART_FROM_VALUES_IN_CHAT("create_chat_chart"),
        EDIT_CHAT_CHART("edit_chat_chart"),
        CREATE_DATASET_CHARTS("create_dataset_charts"),
        CREATE_CHART_INSIGHT("create_insight_for_chart"),
        EDIT_DATASET_CHARTS("edit_dataset_charts"),
        EDIT_CHART_INSIGHTS("edit_chart_insights");

        private final String toolName;

        TargetAction(String toolName) {
            this.toolName = toolName;
        }

        public String toolName() {
            return toolName;
        }
    }

    public record Request(
            @JsonSchemaDoc("Dataset name. Omit for explicit values; EDIT_CHAT_CHART supports either source.")
            @Nullable String datasetName,
            @JsonSchemaDoc("Project key of the Dataset name.")
            @Nullable String projectKey,
            @JsonSchemaDoc("Distinct chart types the planned action will actually create or edit, in output order. These are required output types, not candidates. For one chart, provide exactly one type. ")
            @NotNull @Size(min = 1, max = 8) List<AIChartGenerationModels.@NotNull SupportedChartType> types,
            @JsonSchemaDoc("Chart action to perform immediately after receiving this context")
            @NotNull TargetAction targetAction
    ) {
        /**
         * EDIT_CHAT_CHART accepts either source, DISPLAY_CHART_FROM_VALUES_IN_CHAT requires a
         * blank datasetName, and every other action requires a non-blank one; for example, a
         * values-in-chat request naming "orders" fails.
         */
        @JsonIgnore
        @AssertTrue(message = "datasetName is required unless targetAction is DISPLAY_CHART_FROM_VALUES_IN_CHAT or EDIT_CHAT_CHART")
        private boolean hasValidDataset() {
            if (targetAction == TargetAction.EDIT_CHAT_CHART) {
                return true;
            }
            return targetAction == TargetAction.DISPLAY_CHART_FROM_VALUES_IN_CHAT
                    ? StringUtils.isBlank(datasetName)
                    : StringUtils.isNotBlank(datasetName);
        }

        /**
         * execute calls this directly so that the same dataset rule is raised as a tool validation
         * error. Without a dataset, every requested type must also be supported by the
         * explicit-values builder.
         */
        void validate() {
            if (!hasValidDataset()) {
                throw new CobuildToolValidationException(
                        "datasetName is required unless targetAction is DISPLAY_CHART_FROM_VALUES_IN_CHAT or EDIT_CHAT_CHART"
                );
            }
            if (StringUtils.isBlank(datasetName)) {
                // distinct keeps a repeated unsupported type out of the message; for example, two
                // unsupported types produce "X, Y are not supported for explicit-value chat
                // charts".
                List<String> unsupportedTypes = types.stream()
                        .filter(type -> !CobuildExplicitValuesChartBuilder.supports(type.toChartType()))
                        .map(Enum::name)
                        .distinct()
                        .toList();
                if (!unsupportedTypes.isEmpty()) {
                    throw new CobuildToolValidationException("%s %s not supported for explicit-value chat charts"
                            .formatted(String.join(", ", unsupportedTypes), unsupportedTypes.size() == 1 ? "is" : "are"));
                }
            }
        }
    }

    /**
     * columns is empty when no dataset was given, and chartTypes has one entry per distinct
     * requested type, in request order.
     */
    @ContainsCustomerData
    public record Result(
            String contextToken,
            @Nullable String datasetName,
            List<ChartColumnDescriptor> columns,
            List<ChartTypeContext> chartTypes
    ) {}

    public record ChartTypeContext(
            AIChartGenerationModels.SupportedChartType type,
            List<ChartVariant> allowedVariants,
            JsonObject chartDefSchema
    ) {}

    /**
     * The tool is not project-scoped; when a dataset is named, the project comes from the
     * request's projectKey through datasetContext.
     */
    public static final CobuildToolMeta<Request, Result>
            META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return usable dataset columns when applicable, allowed variants, and exact chart-definition schemas needed by a planned chart action. Call this after completing prerequisite reads and immediately before a chart action. Its result includes the token required by the selected action.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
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
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetChartGenerationContextTool();
        }
    };

    @Autowired private CobuildChartColumnsResolver chartColumnsResolver;
    @Autowired private CobuildChartGenerationContextTokenService contextTokenService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Type names are joined with commas, for example "bar, line". Only a null datasetName
        // shows "explicit values" in the fallback text, while a blank one is printed as given.
        String typeNames = request.types().stream().map(Enum::name).collect(Collectors.joining(", "));
        return createTransientLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.GET_CHART_GENERATION_CONTEXT.STARTED",
                        "**Preparing** %s chart settings for %s".formatted(
                                typeNames,
                                request.datasetName() == null ? "explicit values" : request.datasetName()
                        ),
                        "type", typeNames,
                        "dataset", request.datasetName()
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Validation runs before columns are resolved or a token is issued, so a rejected request
        // never receives a token.
        request.validate();
        List<ChartColumnDescriptor> columns = List.of();
        if (StringUtils.isNotBlank(request.datasetName())) {
            // The context is replaced with one built for the request's projectKey, so column
            // resolution and token issuance both use that project; without a dataset, the original
            // context issues the token.
            context = CobuildDatasetChartUtils.datasetContext(context, request.projectKey());
            columns = chartColumnsResolver.resolveChartColumns(
                    context.authCtx(), context.projectKey(), request.datasetName());
        }
        // The token records the types list as sent, while chartTypes removes repeats with
        // distinct.
        return new Result(
                contextTokenService.issue(context, request.datasetName(), request.targetAction(), request.types()),
                request.datasetName(),
                columns,
                request.types().stream()
                        .distinct()
                        .map(type -> new ChartTypeContext(
                                type,
                                AIChartGenerationModels.allowedVariants(type.toChartType()),
                                chartDefSchema(type, request.targetAction(), StringUtils.isBlank(request.datasetName()))
                        )).toList()
        );
    }

    /**
     * withoutDataset is true when datasetName is blank, which covers values-in-chat requests and
     * chat-chart edits that have no dataset.
     */
    private static JsonObject chartDefSchema(
            AIChartGenerationModels.SupportedChartType type,
            TargetAction targetAction,
            boolean withoutDataset
    ) {
        JsonObject schema = targetAction == TargetAction.EDIT_CHAT_CHART
                || targetAction == TargetAction.EDIT_DATASET_CHARTS
                || targetAction == TargetAction.EDIT_CHART_INSIGHTS
                ? CobuildChartDefParser.partialSchema(type)
                : CobuildChartDefParser.completeSchema(type);
        // Charts with no dataset behind them (values-in-chat, or chat edits without a dataset)
        // have the properties that read dataset columns stripped.
        if (!withoutDataset) {
            return schema;
        }
        // The schema object is modified in place by removing properties that would refer to
        // dataset columns: filters, animation, scatter colour, size and shape by column, and the
        // pivot table's colour measure.
        JsonObject properties = schema.getAsJsonObject("properties");
        properties.remove("filters");
        properties.remove("animationDimension");
        restrictReferenceLinesToConstants(properties);
        if (type == AIChartGenerationModels.SupportedChartType.scatter) {
            properties.remove("uaColor");
            properties.remove("uaSize");
            properties.remove("uaShape");
        }
        if (type == AIChartGenerationModels.SupportedChartType.pivot_table) {
            properties.remove("colorMeasure");
        }
        return schema;
    }

    /**
     * Leaves reference lines with only constant values: the column and aggregation fields are
     * removed, sourceType's enum becomes just "Constant", and constantValue is added to the item's
     * required list. Schemas without referenceLines are returned unchanged.
     */
    private static void restrictReferenceLinesToConstants(JsonObject properties) {
        if (!properties.has("referenceLines")) {
            return;
        }
        JsonObject referenceLineProperties = properties.getAsJsonObject("referenceLines")
                .getAsJsonObject("items")
                .getAsJsonObject("properties");
        referenceLineProperties.remove("aggregatedColumn");
        referenceLineProperties.remove("datasetColumn");
        referenceLineProperties.remove("customAggregation");
        referenceLineProperties.remove("aggregation");
        JsonArray sourceTypes = new JsonArray();
        sourceTypes.add("Constant");
        referenceLineProperties.getAsJsonObject("sourceType").add("enum", sourceTypes);
        JsonArray required = properties.getAsJsonObject("referenceLines")
                .getAsJsonObject("items")
                .getAsJsonArray("required");
        required.add("constantValue");
    }
}
