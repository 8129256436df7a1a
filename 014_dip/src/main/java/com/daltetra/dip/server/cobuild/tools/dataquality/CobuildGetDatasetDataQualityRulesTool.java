/*
 * Tool that returns the data quality checks configured on a dataset as a focused document instead
 * of full dataset settings. execute resolves the dataset name against the conversation's project
 * key, loads the dataset through DataQualityRulesToolsHelper and converts only its rule set. META
 * requires the READ_CONF project privilege and a profile that may read project content. The
 * lifecycle resolves the same name to build dataset links and reports the number of checks when
 * done. The Wt1 event carries only a hash of the dataset name.
 */
package com.daltetra.dip.server.cobuild.tools.dataquality;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

/** Returns the data quality rules/checks configured on a dataset. */
public class CobuildGetDatasetDataQualityRulesTool
        extends CobuildTool<CobuildGetDatasetDataQualityRulesTool.Request, CobuildGetDatasetDataQualityRulesTool.Result> {
    /**
     * Returned by META.toolName().
     */
    public static final String TOOL_NAME = "get_dataset_data_quality_rules";

    /**
     * The name is validated as not blank and may be qualified with another project key, because it
     * is resolved with resolveSmart.
     */
    public record Request(
            @JsonSchemaDoc("Name of the dataset in DSS.")
            @NotBlank String datasetName
    ) {
    }

    /**
     * Wraps the helper's document; the completion message reads its checks list size.
     */
    public record Result(DataQualityRulesToolsHelper.DataQualityRulesDocument value) {
    }

    /**
     * Static descriptor giving the tool's name, description, request type, required privileges and
     * profile capability.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the data quality rules configured on a dataset. "
                    + "The payload focuses on the `checks` list so it is safer to inspect and patch than full dataset settings.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Reading the rules needs only configuration read access on the project.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must allow reading project content.
            return List.of(profile -> profile.mayReadProjectContent);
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
        // The name is resolved into a location so that the messages link to the dataset's actual
        // project and id, not just the raw name.
        AnyLoc datasetLoc = resolveSmartItem(context, request.datasetName());
        String datasetProjectKey = datasetLoc.getProjectKey();
        String datasetId = datasetLoc.getId();
        // The started message is fixed, and the completed message is built from the result with
        // the count of checks, so a dataset with three checks reports total: 3.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_DATASET_DATA_QUALITY_RULES.STARTED",
                        "**Reading** data quality rules for dataset [%s](DATASET:%s.%s)".formatted(datasetId, datasetProjectKey, datasetId),
                        "dataset", datasetId,
                        "projectKey", datasetProjectKey),
                r -> translate(context, "COBUILD.ACTIVITY.GET_DATASET_DATA_QUALITY_RULES.COMPLETED",
                        "**Read** data quality rules for dataset [%s](DATASET:%s.%s) (total: %d)".formatted(datasetId, datasetProjectKey, datasetId, r.value().checks.size()),
                        "dataset", datasetId,
                        "projectKey", datasetProjectKey,
                        "count", r.value().checks.size())
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only the hashed dataset name is sent under objecth, never the raw name.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        return new CobuildWt1Event("cobuild-dataset-data-quality-rules-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String contextualProjectKey = context.projectKey();
        // The dataset name is resolved relative to the contextual project key, the same key used
        // in the lifecycle messages.
        AnyLoc anyLoc = AnyLoc.resolveSmart(contextualProjectKey, request.datasetName());
        // The contextual project key is also passed to the loader alongside the resolved location.
        SerializedDataset dataset = dataQualityRulesToolsHelper.loadDatasetUnsafeMand(context.authCtx(), anyLoc, contextualProjectKey);
        // Only the data quality rule set is converted into the returned document; other dataset
        // settings are left out.
        return new Result(dataQualityRulesToolsHelper.toDocument(dataset.getDataQualityRuleSet()));
    }
}
