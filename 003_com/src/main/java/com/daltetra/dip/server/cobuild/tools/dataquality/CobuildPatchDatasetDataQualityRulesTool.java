/*
 * Applies an RFC 6902 JSON Patch to a dataset's data quality rules and saves the dataset. execute
 * loads the dataset with a WRITE_CONF check and turns its rule set into the same document the get
 * tool returns. It applies the patch to that document, copies the patched checks back into the
 * rule set, normalizes each rule, turns monitoring on and saves inside a write transaction. Patch
 * failures surface as validation errors, while save messages are passed back in the result. The
 * dataset is reported as one updated object, and its name is sent only as a hash in the analytics
 * event.
 */
package com.daltetra.dip.server.cobuild.tools.dataquality;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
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

public class CobuildPatchDatasetDataQualityRulesTool extends CobuildTool<CobuildPatchDatasetDataQualityRulesTool.Request, CobuildPatchDatasetDataQualityRulesTool.Result> {

    public static final String TOOL_NAME = "patch_dataset_data_quality_rules";

    /**
     * patch must be a JSON array whose paths address the document's fields, such as /checks/0, not
     * the full dataset settings.
     */
    public record Request(
        @JsonSchemaDoc("Name of the dataset in DSS.")
        @NotBlank String datasetName,

        @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
        @NotNull @JsonArrayNode ArrayNode patch
    ) {}

    /**
     * success is true on every returned result, because failures surface as exceptions instead.
     * messages is null when the save produced none.
     */
    public record Result(boolean success, String dataset, List<String> messages) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to the data quality rules of a dataset. Use get_dataset_data_quality_rules first to inspect the current `checks` payload before patching.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Writing also needs a licensed profile that may write project content.
            return List.of(p -> p.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // Places this tool under the edit_project permission group whatever the request holds;
            // the request may be null here.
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
        // Unlike the get tool, these messages use the current project key and the raw request
        // name, with no smart-item resolution.
        return createDescriptionLifecycle(
            translate(
                context,
                "COBUILD.ACTIVITY.PATCH_DATASET_DATA_QUALITY_RULES.STARTED",
                "**Changing** data quality rules for dataset [%s](DATASET:%s.%s)".formatted(request.datasetName(), context.projectKey(), request.datasetName()),
                "dataset", request.datasetName(),
                "projectKey", context.projectKey()
            ),
            result -> translate(
                context,
                "COBUILD.ACTIVITY.PATCH_DATASET_DATA_QUALITY_RULES.COMPLETED",
                "**Changed** data quality rules for dataset [%s](DATASET:%s.%s)".formatted(result.dataset(), context.projectKey(), result.dataset()),
                "dataset", result.dataset(),
                "projectKey", context.projectKey()
            )
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The dataset is looked up by name in the current project only, and WRITE_CONF is
        // required.
        var dataset = dataQualityRulesToolsHelper.loadDatasetMand(context.projectKey(), request.datasetName(), context.authCtx(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

        // The Jackson ArrayNode is serialized and reparsed as a Gson JsonArray, the type
        // applyJsonPatch takes.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        var document = dataQualityRulesToolsHelper.toDocument(dataset.getDataQualityRuleSet());
        DataQualityRulesToolsHelper.DataQualityRulesDocument patchedDocument;
        // Any RuntimeException from applying the patch becomes a validation error. Double quotes
        // in its message turn into single quotes, so a message of a "b" reads a 'b'.
        try {
            patchedDocument = JSONPatchUtils.applyJsonPatch(document, patch, DataQualityRulesToolsHelper.DataQualityRulesDocument.class);
        } catch (RuntimeException e) {
            throw new CobuildToolValidationException(e.getMessage().replace("\"", "'"));
        }

        // The dataset changes only in memory here; nothing is stored until saveDataset, and a
        // patch error above leaves the dataset unchanged.
        dataset.setDataQualityRuleSet(applyDocument(dataset.getDataQualityRuleSet(), patchedDocument));
        // Monitoring is switched on after every successful patch, even if the rule set had it off
        // before.
        dataset.getDataQualityRuleSet().monitor = true;

        // Saved under the request name in the current project, the same key the dataset was loaded
        // with.
        var saveResult = saveDataset(context, request.datasetName(), dataset);
        return new Result(true, request.datasetName(), toMessages(saveResult));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports the patched dataset as one updated DATASET object, keyed by the current project
        // and the name echoed in the result.
        return List.of(CobuildTaggableObjectChange.updated(
            new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.dataset())
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Only a hash of the dataset name goes into the event, under dataseth.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.dataset()));
        return new CobuildWt1Event("cobuild-dataset-data-quality-rules-save", params);
    }

    /**
     * Changes the given rule set in place and returns that same object. A null checks list clears
     * every rule; for example, a patched document whose checks is null saves a rule set with zero
     * rules.
     */
    private DataQualityRuleSet applyDocument(DataQualityRuleSet ruleSet, DataQualityRulesToolsHelper.DataQualityRulesDocument document) {
        ruleSet.withRules(document.checks != null ? document.checks : List.of());
        ruleSet.getRules().forEach(this::normalizeRule);
        return ruleSet;
    }

    /**
     * Applied to every rule after replacement, including rules the patch did not touch: ensureId
     * runs first, then updateDisplayName.
     */
    private void normalizeRule(DataQualityRule rule) {
        rule.ensureId();
        rule.updateDisplayName();
    }

    /**
     * Opens a write transaction as the logged-in user, checks WRITE_CONF again inside it, saves,
     * then commits with a message naming the dataset. If the check or the save throws, commit is
     * skipped and try-with-resources still closes the transaction.
     */
    private WithMessages<SerializedDataset> saveDataset(ToolExecutionContext context, String datasetName, SerializedDataset dataset) throws Exception {
        var authCtx = context.authCtx();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            var result = datasetSaveService.save(context.projectKey(), datasetName, dataset, authCtx);
            t.commit("patched data quality rules for dataset %s".formatted(datasetName));
            return result;
        }
    }

    /**
     * Returns null, not an empty list, when there are no messages. Otherwise each entry is the
     * message text, or the title when the text is null.
     */
    private List<String> toMessages(WithMessages<?> saveResult) {
        if (saveResult.messages == null || saveResult.messages.isEmpty()) {
            return null;
        }
        return saveResult.messages.messages.stream()
            .map(m -> m.message != null ? m.message : m.title)
            .toList();
    }
}
