/*
 * Prepares everything a later chart action needs: usable dataset columns, allowed variants per
 * chart type, a chart-definition JSON schema, and a context token. Request.validate checks whether
 * a dataset name is present or absent, depending on the target action. Without a dataset, it also
 * limits the types to those the explicit-values builder supports. execute resolves columns only
 * when a dataset is named and issues a token bound to the dataset, action and types. It returns
 * one type context per distinct type. The token is meant for the tool named by the target action,
 * which acquires it back from the same token service.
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

public class CobuildGetChartGenerationContextTool
        extends CobuildTool<CobuildGetChartGenerationContextTool.Request, CobuildGetChartGenerationContextTool.Result> {

    public static final String TOOL_NAME = "get_chart_generation_context";

    /**
     * Each action names the tool that consumes the token; both display-in-chat actions map to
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
            @JsonSchemaDoc("Distinct chart types the planned action will actually create or edit, in output order. These are required output types, not candidates. For one chart, provide exactly one type. ")
            @NotNull @Size(min = 1, max = 8) List<AIChartGenerationModels.@NotNull SupportedChartType> types,
            @JsonSchemaDoc("Chart action to perform immediately after receiving this context")
            @NotNull TargetAction targetAction
    ) {

        /**
         * EDIT_CHAT_CHART accepts a dataset or none, DISPLAY_CHART_FROM_VALUES_IN_CHAT requires
         * the name to be blank, and every other action requires a non-blank name.
         */
        @JsonIgnore
        @AssertTrue(message = "datasetName is required unless targetAction is DISPLAY_CHART_FROM_VALUES_IN_CHAT or EDIT_CHAT_CHART")
        private boolean hasValidDataset() {
            if (targetAction == TargetAction.EDIT_CHAT_CHART) return true;
            return targetAction == TargetAction.DISPLAY_CHART_FROM_VALUES_IN_CHAT
                    ? StringUtils.isBlank(datasetName) : StringUtils.isNotBlank(datasetName);
        }

        /**
         * Called at the start of execute, this repeats the dataset check as a tool validation
         * error. Then, with no dataset, it rejects chart types the explicit-values builder cannot
         * draw.
         */
        void validate() {
            if (!hasValidDataset()) {
                throw new CobuildToolValidationException("datasetName is required unless targetAction is DISPLAY_CHART_FROM_VALUES_IN_CHAT or EDIT_CHAT_CHART");
            }
            // Reached only for the values action or EDIT_CHAT_CHART without a dataset. Unsupported
            // types are de-duplicated and listed, so one bad type reads "X is not supported…" and
            // two read "X, Y are not supported…".
            if (StringUtils.isBlank(datasetName)) {
                var unsupportedTypes = types.stream()
                        .filter(type -> !CobuildExplicitValuesChartBuilder.supports(type.toChartType()))
                        .map(Enum::name)
                        .distinct()
                        .toList();
                if (!unsupportedTypes.isEmpty()) {
                    throw new CobuildToolValidationException("%s %s not supported for explicit-value chat charts".formatted(
                            String.join(", ", unsupportedTypes), unsupportedTypes.size() == 1 ? "is" : "are"));
                }
            }
        }
    }

    /**
     * Marked as customer data because columns are resolved from the dataset's contents.
     */
    @ContainsCustomerData
    public record Result(
            String contextToken,
            @Nullable String datasetName,
            List<ChartColumnDescriptor> columns,
            List<ChartTypeContext> chartTypes
    ) {}

    public record ChartTypeContext(AIChartGenerationModels.SupportedChartType type, List<ChartVariant> allowedVariants, JsonObject chartDefSchema) {}

    /**
     * Only READ_CONF and a profile allowed to read project content are needed, since the tool
     * writes nothing.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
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

    @Autowired
    private CobuildChartColumnsResolver chartColumnsResolver;
    @Autowired
    private CobuildChartGenerationContextTokenService contextTokenService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // A null dataset is shown as "explicit values" in the progress text.
        var typeNames = request.types().stream().map(Enum::name).collect(Collectors.joining(", "));
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GET_CHART_GENERATION_CONTEXT.STARTED",
                "**Preparing** %s chart settings for %s".formatted(typeNames, request.datasetName() == null ? "explicit values" : request.datasetName()),
                "type", typeNames, "dataset", request.datasetName()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // No analytics event is sent for this tool.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        request.validate();
        // A null or blank dataset has no columns to resolve, so an empty list is returned.
        var columns = StringUtils.isBlank(request.datasetName())
                ? List.<ChartColumnDescriptor>of()
                : chartColumnsResolver.resolveChartColumns(context.authCtx(), context.projectKey(), request.datasetName());
        // The token is issued with the request's raw type list, while chartTypes is de-duplicated,
        // e.g. [scatter, scatter, pivot_table] yields two type contexts. Each type context's
        // schema is partial for the three edit actions and complete otherwise, and is narrowed
        // when there is no dataset.
        return new Result(
                contextTokenService.issue(context, request.datasetName(), request.targetAction(), request.types()),
                request.datasetName(),
                columns,
                request.types().stream()
                        .distinct()
                        .map(type -> new ChartTypeContext(type, AIChartGenerationModels.allowedVariants(type.toChartType()),
                                chartDefSchema(type, request.targetAction(), StringUtils.isBlank(request.datasetName()))))
                        .toList()
        );
    }

    /**
     * Charts with no dataset behind them (DISPLAY_CHART_FROM_VALUES_IN_CHAT, or EDIT_CHAT_CHART
     * without a dataset) get a narrowed schema.
     */
    private static JsonObject chartDefSchema(AIChartGenerationModels.SupportedChartType type, TargetAction targetAction, boolean withoutDataset) {
        // Edit actions take partial definitions; create actions need complete ones
        var schema = targetAction == TargetAction.EDIT_CHAT_CHART
                || targetAction == TargetAction.EDIT_DATASET_CHARTS
                || targetAction == TargetAction.EDIT_CHART_INSIGHTS
                ? CobuildChartDefParser.partialSchema(type)
                : CobuildChartDefParser.completeSchema(type);
        // With a dataset the schema is returned as built. Without one, dataset-bound properties
        // are removed: filters, animationDimension, non-constant reference lines, scatter's
        // uaColor/uaSize/uaShape and pivot_table's colorMeasure.
        if (!withoutDataset) return schema;

        // Changes are made in place on the "properties" object of the schema just obtained.
        var properties = schema.getAsJsonObject("properties");
        properties.remove("filters");
        properties.remove("animationDimension");
        restrictReferenceLinesToConstants(properties);
        if (type == AIChartGenerationModels.SupportedChartType.scatter) {
            properties.remove("uaColor");
            properties.remove("uaSize");
            properties.remove("uaShape");
        }
        if (type == AIChartGenerationModels.SupportedChartType.pivot_table) properties.remove("colorMeasure");
        return schema;
    }

    /**
     * Does nothing when the schema has no referenceLines. Otherwise it strips the column and
     * aggregation sources from each reference-line item and allows only constant lines.
     */
    private static void restrictReferenceLinesToConstants(JsonObject properties) {
        if (!properties.has("referenceLines")) return;
        var referenceLineProperties = properties.getAsJsonObject("referenceLines")
                .getAsJsonObject("items").getAsJsonObject("properties");
        referenceLineProperties.remove("aggregatedColumn");
        referenceLineProperties.remove("datasetColumn");
        referenceLineProperties.remove("customAggregation");
        referenceLineProperties.remove("aggregation");

        var sourceTypes = new JsonArray();
        sourceTypes.add("Constant");
        // JsonObject.add replaces any existing "enum", leaving "Constant" as the only accepted
        // source type.
        referenceLineProperties.getAsJsonObject("sourceType").add("enum", sourceTypes);

        var required = properties.getAsJsonObject("referenceLines").getAsJsonObject("items")
                .getAsJsonArray("required");
        // constantValue becomes mandatory, since a constant line has no other value source left.
        required.add("constantValue");
    }
}
