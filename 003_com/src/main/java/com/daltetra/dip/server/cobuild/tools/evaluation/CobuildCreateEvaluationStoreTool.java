/*
 * Creates a model evaluation store in the current project and reports it back. META registers the
 * tool under the AIML category with WRITE_CONF and the edit_project permission group. execute
 * picks the flavor, defaulting to TABULAR, and runs the license checks for GenAI flavors. It
 * resolves the optional zone in a read transaction, then creates the store inside a write
 * transaction opened as the logged-in user and commits it. The returned id drives the completion
 * link, the created-object change record and the hashed analytics property.
 */
package com.daltetra.dip.server.cobuild.tools.evaluation;

import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateEvaluationStoreTool extends CobuildTool<CobuildCreateEvaluationStoreTool.Request, CobuildCreateEvaluationStoreTool.Result> {

    public static final String TOOL_NAME = "create_evaluation_store";

    /**
     * Only the name is required; a null flavor or zone falls back to TABULAR or to no explicit
     * zone.
     */
    public record Request(
            @JsonSchemaDoc("Name of the model evaluation store to create in the current project.")
            @NotBlank String evaluationStoreName,
            @JsonSchemaDoc("Optional model evaluation store flavor. Defaults to TABULAR.")
            @Nullable ModelEvaluationStore.ModelEvaluationStoreFlavor modelEvaluationStoreFlavor,
            @JsonSchemaDoc("Optional flow zone for the evaluation store.")
            @Nullable String zone) {

        /**
         * Only this accessor is overridden, keeping NotBlank on the required name.
         */
        @NotBlank
        @Override
        public String evaluationStoreName() {
            return evaluationStoreName;
        }
    }

    public record Result(String evaluationStoreId) {
    }

    public static CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Create an evaluation store object in the current project, with an optional flavor and flow zone.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        // The same edit_project group is returned for every request, including a null one.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateEvaluationStoreTool();
        }
    };

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The started text uses only the request; the completed text is built later from the
        // Result so it can link to the created store.
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.CREATE_EVALUATION_STORE.STARTED",
                        "**Creating** evaluation store %s".formatted(request.evaluationStoreName()),
                        "name", request.evaluationStoreName()),
                result -> {
                    // For project P and id abc the link target is MODEL_EVALUATION_STORE:P.abc,
                    // labelled with the requested store name.
                    String evaluationStoreLinkMarkdown = CobuildMarkdown.markdownLink(
                            request.evaluationStoreName(),
                            "MODEL_EVALUATION_STORE:%s.%s".formatted(context.projectKey(), result.evaluationStoreId()));
                    return translate(context,
                            "COBUILD.ACTIVITY.CREATE_EVALUATION_STORE.COMPLETED",
                            "**Created** evaluation store %s".formatted(evaluationStoreLinkMarkdown),
                            "evaluationStoreLinkMarkdown", evaluationStoreLinkMarkdown);
                });
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ModelEvaluationStore.ModelEvaluationStoreFlavor flavor = request.modelEvaluationStoreFlavor() != null
                ? request.modelEvaluationStoreFlavor()
                : ModelEvaluationStore.ModelEvaluationStoreFlavor.TABULAR;
        // GenAI flavors pass two checks in order: the license feature flag for Advanced LLM Mesh,
        // which throws LicenseRestrictionException when off, then checkFullLLMMeshAllowed for the
        // calling user. Non-GenAI flavors skip both.
        if (flavor.isGenAi()) {
            if (!licenseEnforcementService.getFeaturesStatus().advancedLLMMeshAllowed) {
                throw new LicenseRestrictionException(
                        "Creating a GenAI evaluation store requires Advanced LLM Mesh, which is not enabled in your license.");
            }
            licenseEnforcementService.checkFullLLMMeshAllowed(context.authCtx());
        }
        // Settings are built before any transaction; settings.zone stays unset when the request
        // has no zone.
        var settings = new ModelEvaluationStoresCRUDService.ModelEvaluationStoreCreationSettings(flavor);
        // The zone lookup runs in its own read transaction, which is closed before the write
        // transaction opens.
        try (Transaction ignored = transactionService.beginRead()) {
            if (request.zone() != null) {
                // Stores the resolved zone's id, not the raw string from the request.
                settings.zone = CobuildToolUtils.resolveZoneByIdUnsafe(context.projectKey(), request.zone(), taggableObjectsReadService).getId();
            }
        }

        // The write runs under the caller's identity, and nothing is committed unless create
        // returns normally.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            ModelEvaluationStore createdEvaluationStore = modelEvaluationStoresCRUDService.create(
                    context.projectKey(),
                    request.evaluationStoreName,
                    settings);

            // The commit happens before returning. The Result holds the id of the created object
            // rather than the requested name.
            t.commit("created evaluation store %s".formatted(request.evaluationStoreName()));
            return new Result(createdEvaluationStore.id);
        }
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports exactly one created object of type MODEL_EVALUATION_STORE, keyed by project and
        // the new id.
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.MODEL_EVALUATION_STORE, result.evaluationStoreId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the store id is sent with the event, not the id itself.
        params.addProperty("evaluationstoreh", CobuildToolUtils.dkuHashCode(result.evaluationStoreId()));
        return new CobuildWt1Event("cobuild-evaluationstore-create", params);
    }
}
