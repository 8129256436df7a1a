/*
 * Implements a Cobuild tool that changes which version of a Flow saved model is active. The
 * request may name the version through a fullModelId, through a savedModelId and versionId pair,
 * or through both if they agree. execute first reduces these inputs to one savedModelId and one
 * versionId and rejects any that are missing or inconsistent. It then opens a write transaction,
 * rechecks WRITE_CONF and loads the saved model. It hands the activation to the prediction or
 * clustering management service according to the model's task type, then commits. The returned
 * Result feeds the completion message and the updated-object report.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLSetSavedModelActiveVersionTool extends CobuildTool<CobuildMLSetSavedModelActiveVersionTool.Request, CobuildMLSetSavedModelActiveVersionTool.Result> {

    public static final String TOOL_NAME = "set_saved_model_active_version";

    /**
     * All three fields are optional because blanks are treated as absent. A valid request has
     * either a fullModelId or a versionId, and a versionId without fullModelId also needs a
     * savedModelId.
     */
    public record Request(
            @Nullable @JsonSchemaDoc("Flow saved model id. Required when using versionId directly.") String savedModelId,
            @Nullable @JsonSchemaDoc("Saved model version id to activate.") String versionId,
            @Nullable @JsonSchemaDoc("Saved model fullModelId to activate. When provided, savedModelId and versionId are inferred from it.") String fullModelId
    ) {
    }

    /**
     * activatedFullModelId is rebuilt from the context project key and the resolved ids, not
     * echoed from the request. schemaChanged is whatever the task-type service's setActive
     * returned.
     */
    public record Result(
            String savedModelId,
            String activeVersionId,
            String activatedFullModelId,
            boolean schemaChanged
    ) {
    }

    /**
     * The tool needs WRITE_CONF on the project and a licensed profile with mayVisualML. It maps to
     * the "edit_project" group for every request, including a null one.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Sets the active version of a Flow saved model. Accepts either a saved model fullModelId or a savedModelId/versionId pair.";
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
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) profile -> profile.mayVisualML);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLSetSavedModelActiveVersionTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;

    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The completion text links to the saved model as SAVED_MODEL:projectKey.savedModelId and
        // passes savedModel, version and projectKey as named arguments for translation.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.ML_SET_SAVED_MODEL_ACTIVE_VERSION.STARTED", "**Setting** active version for saved model"),
                result -> translate(
                        context,
                        "COBUILD.ACTIVITY.ML_SET_SAVED_MODEL_ACTIVE_VERSION.COMPLETED",
                        "**Set** active version of saved model [%s](SAVED_MODEL:%s.%s) to %s".formatted(result.savedModelId(), context.projectKey(), result.savedModelId(), result.activeVersionId()),
                        "savedModel", result.savedModelId(),
                        "version", result.activeVersionId(),
                        "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Only the saved model is reported as changed, keyed by the context project and the
        // resolved savedModelId.
        return List.of(
                CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.SAVED_MODEL, result.savedModelId()))
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-model-active-version-save");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // trimToNull turns empty or whitespace-only strings into null, so "  " counts the same as
        // an omitted field.
        String requestedSavedModelId = StringUtils.trimToNull(request.savedModelId());
        String requestedVersionId = StringUtils.trimToNull(request.versionId());
        String requestedFullModelId = StringUtils.trimToNull(request.fullModelId());

        // A savedModelId on its own cannot pick a version, so at least one version-bearing field
        // is required.
        if (requestedFullModelId == null && requestedVersionId == null) {
            throw new IllegalArgumentException("Either fullModelId or versionId must be provided");
        }

        String savedModelId = requestedSavedModelId;
        String versionId = requestedVersionId;

        // When fullModelId is present it is authoritative. It must parse to a SAVED type in the
        // same project as the Cobuild context, and any explicit savedModelId or versionId must
        // equal the parsed value. For example, savedModelId "a" with a fullModelId naming saved
        // model "b" is rejected.
        if (requestedFullModelId != null) {
            FullModelId fullModelId = FullModelId.parse(requestedFullModelId);
            if (fullModelId.getType() != FullModelId.Type.SAVED) {
                throw new IllegalArgumentException("fullModelId must point to a saved model version");
            }
            if (!StringUtils.equals(context.projectKey(), fullModelId.getProjectKey())) {
                throw new IllegalArgumentException("fullModelId project does not match Cobuild project context");
            }
            if (savedModelId != null && !StringUtils.equals(savedModelId, fullModelId.getSavedModelID())) {
                throw new IllegalArgumentException("savedModelId does not match fullModelId");
            }
            if (versionId != null && !StringUtils.equals(versionId, fullModelId.getSavedModelVersionID())) {
                throw new IllegalArgumentException("versionId does not match fullModelId");
            }
            savedModelId = fullModelId.getSavedModelID();
            versionId = fullModelId.getSavedModelVersionID();
        }

        // On the versionId-only path this is the only source of the saved model id.
        if (savedModelId == null) {
            throw new IllegalArgumentException("savedModelId is required when activating by versionId");
        }
        // On the direct path, versionId is already non-null because of the first check, so this
        // only guards against the parsed fullModelId yielding no version.
        if (versionId == null) {
            throw new IllegalArgumentException("versionId could not be determined");
        }

        boolean schemaChanged;
        // If any step throws before commit, the try-with-resources block closes the transaction
        // without committing.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The permission is checked again inside the transaction with the caller's auth
            // context.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SavedModel savedModel = savedModelsDAO.getMandatory(context.projectKey(), savedModelId);
            // The task type stored on the saved model chooses the service. Only the prediction
            // service receives the auth context. Any other task type throws before commit, so
            // nothing is committed.
            schemaChanged = switch (savedModel.miniTask.taskType) {
                case PREDICTION -> predictionSMMgmtService.setActive(context.authCtx(), savedModel, versionId);
                case CLUSTERING -> clusteringSMMgmtService.setActive(savedModel, versionId);
                default -> throw new IllegalArgumentException("Unsupported ML task type for saved model versions: " + savedModel.miniTask.taskType);
            };

            // The commit message records both the version and the saved model.
            transaction.commit("set active version %s for saved model %s".formatted(versionId, savedModelId));
        }

        return new Result(
                savedModelId,
                versionId,
                new FullModelId(context.projectKey(), savedModelId, versionId).toString(),
                schemaChanged
        );
    }
}
