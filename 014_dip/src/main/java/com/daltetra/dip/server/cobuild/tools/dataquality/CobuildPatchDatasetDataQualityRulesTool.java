/*
 * Tool that edits a dataset's data quality rules by applying an RFC 6902 JSON Patch to the same
 * checks document that the get tool returns. execute loads the dataset with a WRITE_CONF check and
 * converts the patch from Jackson to Gson. It applies the patch to the document form of the
 * current rule set and writes the patched checks back into that rule set. Each rule is normalized
 * and monitoring is switched on. The dataset is saved in a write transaction that checks
 * WRITE_CONF again before saving. Patch failures become validation errors, save messages come back
 * as warnings, and getUpdatedObjects reports the dataset as changed.
 */
package com.daltetra.dip.server.cobuild.tools.dataquality;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/** Applies an RFC 6902 patch to dataset data quality rules. */
public class CobuildPatchDatasetDataQualityRulesTool
        extends CobuildTool<CobuildPatchDatasetDataQualityRulesTool.Request, CobuildPatchDatasetDataQualityRulesTool.Result> {
    /**
     * Returned by META.toolName().
     */
    public static final String TOOL_NAME = "patch_dataset_data_quality_rules";

    /**
     * The dataset name must not be blank, and the patch must be present and validated as a JSON
     * array node.
     */
    public record Request(
            @JsonSchemaDoc("Name of the dataset in DSS.")
            @NotBlank String datasetName,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
            @NotNull @JsonArrayNode ArrayNode patch
    ) {
    }

    /**
     * success is true whenever a Result is returned, since failures leave by exception;
     * editionWarnings holds the save messages.
     */
    public record Result(boolean success, String datasetName, List<String> editionWarnings) {
    }

    /**
     * Static descriptor giving the tool's name, description, request type, privileges, profile
     * capability and permission group.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to the data quality rules of a dataset. "
                    + "Use get_dataset_data_quality_rules first to inspect the current `checks` payload before patching.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Writing the rules needs configuration write access on the project, the same
            // privilege checked again at save time.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must allow writing project content.
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The permission group is edit_project regardless of the request, which may be null
            // and is ignored.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPatchDatasetDataQualityRulesTool();
        }
    };

    @Autowired
    private DataQualityRulesToolsHelper dataQualityRulesToolsHelper;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetSaveService datasetSaveService;
    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Unlike the get tool, these messages use the dataset name as given together with the
        // context project key, without resolving a location.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PATCH_DATASET_DATA_QUALITY_RULES.STARTED",
                        "**Changing** data quality rules for dataset [%s](DATASET:%s.%s)".formatted(request.datasetName(), context.projectKey(), request.datasetName()),
                        "dataset", request.datasetName(),
                        "projectKey", context.projectKey()),
                r -> translate(context, "COBUILD.ACTIVITY.PATCH_DATASET_DATA_QUALITY_RULES.COMPLETED",
                        "**Changed** data quality rules for dataset [%s](DATASET:%s.%s)".formatted(r.datasetName(), context.projectKey(), r.datasetName()),
                        "dataset", r.datasetName(),
                        "projectKey", context.projectKey())
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // WRITE_CONF is checked when loading, before any patch work, and checked again in
        // saveDataset inside the write transaction.
        SerializedDataset dataset = dataQualityRulesToolsHelper.loadDatasetMand(
                context.projectKey(),
                request.datasetName(),
                context.authCtx(),
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
        );

        // The Jackson ArrayNode is serialized and reparsed into a Gson JsonArray, which is the
        // form passed to applyJsonPatch.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        // The patch targets this document form, so paths refer to it: for example
        // {"op":"remove","path":"/checks/0"} removes the first check.
        DataQualityRulesToolsHelper.DataQualityRulesDocument document = dataQualityRulesToolsHelper.toDocument(dataset.getDataQualityRuleSet());
        DataQualityRulesToolsHelper.DataQualityRulesDocument patchedDocument;
        try {
            patchedDocument = JSONPatchUtils.applyJsonPatch(
                    document,
                    patch,
                    DataQualityRulesToolsHelper.DataQualityRulesDocument.class
            );
        } catch (RuntimeException e) {
            // Any runtime failure while patching, such as a failing test op or a bad path, is
            // reported as a validation error, with double quotes in the message replaced by single
            // quotes.
            throw new CobuildToolValidationException(e.getMessage().replace("\"", "'"));
        }

        // applyDocument mutates the existing rule set in place and returns it, so the setter
        // receives the same object it already held.
        dataset.setDataQualityRuleSet(applyDocument(dataset.getDataQualityRuleSet(), patchedDocument));
        // Monitoring is forced on after every patch, even one that only removes checks.
        dataset.getDataQualityRuleSet().monitor = true;

        // Saving happens only after the patch has applied successfully, so a rejected patch leaves
        // the stored dataset untouched.
        WithMessages<SerializedDataset> saveResult = saveDataset(context, request.datasetName(), dataset);

        // Warnings come from the save result's messages, an empty list when there are none.
        return new Result(true, request.datasetName(), toMessages(saveResult));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports the dataset under the context project key and the returned dataset name, so
        // callers can refresh it.
        return List.of(CobuildTaggableObjectChange.updated(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.datasetName())
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only the hashed dataset name is sent under dataseth.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName()));
        return new CobuildWt1Event("cobuild-dataset-data-quality-rules-save", params);
    }

    private DataQualityRuleSet applyDocument(DataQualityRuleSet ruleSet, DataQualityRulesToolsHelper.DataQualityRulesDocument document) {
        // If the patch removes or nulls the checks list, the rules are replaced with an empty list
        // rather than null.
        ruleSet.withRules(document.checks != null ? document.checks : List.of());
        // Every rule, including ones added by the patch, goes through normalizeRule before saving.
        ruleSet.getRules().forEach(this::normalizeRule);
        return ruleSet;
    }

    private void normalizeRule(DataQualityRule rule) {
        // The id is ensured first, so a check added without an id gets one, and the display name
        // is then refreshed from the rule's content.
        rule.ensureId();
        rule.updateDisplayName();
    }

    private WithMessages<SerializedDataset> saveDataset(ToolExecutionContext context, String datasetName, SerializedDataset dataset) throws Exception {
        AuthCtx authCtx = context.authCtx();
        // The write transaction runs as the logged-in user, and the privilege is checked inside it
        // before saving; if the check or the save throws, the transaction closes without a commit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            WithMessages<SerializedDataset> result = datasetSaveService.save(context.projectKey(), datasetName, dataset, authCtx);
            // The commit happens only after the save returns, and its message names the dataset.
            t.commit("patched data quality rules for dataset %s".formatted(datasetName));
            return result;
        }
    }

    private List<String> toMessages(WithMessages<?> saveResult) {
        // A null messages holder yields an empty warning list rather than null.
        if (saveResult.messages == null) {
            return List.of();
        }
        // Each warning uses the message text, falling back to its title when the text is null.
        return saveResult.getMessages().messages.stream()
                .map(m -> m.message != null ? m.message : m.title)
                .toList();
    }
}
