/*
 * Returns the data quality rules of one dataset as a small document built from its rule set,
 * rather than the whole dataset settings. The dataset name is resolved to a project key and id by
 * resolveSmartItem, once for the progress messages and again in execute. The helper then loads the
 * dataset with a READ_CONF check and converts its rule set. META declares the read privilege and
 * the licensed-profile check, and getWt1Event reports only a hash of the requested name.
 */
package com.daltetra.dip.server.cobuild.tools.dataquality;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetDatasetDataQualityRulesTool extends CobuildTool<CobuildGetDatasetDataQualityRulesTool.Request, CobuildGetDatasetDataQualityRulesTool.Result> {

    public static final String TOOL_NAME = "get_dataset_data_quality_rules";

    /**
     * datasetName must not be blank, and it is passed to resolveSmartItem rather than used
     * directly as an id.
     */
    public record Request(
        @JsonSchemaDoc("Name of the dataset in DSS.")
        @NotBlank String datasetName
    ) {}

    /**
     * Wraps the helper's document; its checks list is what the completion message counts.
     */
    public record Result(
        DataQualityRulesToolsHelper.DataQualityRulesDocument value
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the data quality rules configured on a dataset. The payload focuses on the `checks` list so it is safer to inspect and patch than full dataset settings.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // READ_CONF is also passed to the loader in execute, so the same privilege is checked
            // again when the dataset is loaded.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetDatasetDataQualityRulesTool();
        }
    };

    @Autowired
    private DataQualityRulesToolsHelper dataQualityRulesToolsHelper;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Resolution is done here as well as in execute, so the links in both messages use the
        // resolved project key and id, not the raw request name.
        var datasetLoc = resolveSmartItem(context, request.datasetName());
        String datasetProjectKey = datasetLoc.getProjectKey();
        String datasetId = datasetLoc.getId();
        // The completion message is built from the result, so its total is the size of checks. For
        // example, three configured rules give "(total: 3)".
        return createDescriptionLifecycle(
            translate(
                context,
                "COBUILD.ACTIVITY.GET_DATASET_DATA_QUALITY_RULES.STARTED",
                "**Reading** data quality rules for dataset [%s](DATASET:%s.%s)".formatted(datasetId, datasetProjectKey, datasetId),
                "dataset", datasetId,
                "projectKey", datasetProjectKey
            ),
            result -> translate(
                context,
                "COBUILD.ACTIVITY.GET_DATASET_DATA_QUALITY_RULES.COMPLETED",
                "**Read** data quality rules for dataset [%s](DATASET:%s.%s) (total: %d)".formatted(datasetId, datasetProjectKey, datasetId, result.value().checks.size()),
                "dataset", datasetId,
                "projectKey", datasetProjectKey,
                "count", result.value().checks.size()
            )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Only a hash of the requested name is sent, under objecth, not the name itself.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        return new CobuildWt1Event("cobuild-dataset-data-quality-rules-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Loads the dataset the request name resolves to, possibly in another project, and passes
        // READ_CONF for the privilege check. Only the rule set is returned, not the full dataset settings.
        var datasetLoc = resolveSmartItem(context, request.datasetName());
        var dataset = dataQualityRulesToolsHelper.loadDatasetUnsafeMand(datasetLoc.getProjectKey(), datasetLoc.getId(), context.authCtx(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        return new Result(dataQualityRulesToolsHelper.toDocument(dataset.getDataQualityRuleSet()));
    }
}
