/*
 * Shares a dataset owned by another project into the current project and reports it as a new
 * dataset there. META tells the tool framework the tool's name, its request type, the WRITE_CONF
 * privilege and write-content profile it needs, its "edit_project" permission group, and how to
 * build a handler. execute trims the request, runs validateImportRights in a read transaction,
 * then records the exposure through exposedObjectsService in a write transaction run as the
 * logged-in user. Failures in both phases reach the caller as CobuildToolValidationException. The
 * lifecycle, updated-object and event methods build their output from the request or the Result.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.IExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool to import (share) a dataset from another project into the current project.
 * Requirements:
 * - User must have MANAGE_EXPOSED_ELEMENTS on the source project, or
 * - User must be able to read the source dataset, quick sharing must be enabled on it,
 *   and user must have WRITE_CONF on the current project
 * <p>
 * Example usage:
 * { "sourceProjectKey": "SOURCE_PROJECT", "datasetName": "customers" }
 */
public class CobuildImportDatasetTool extends CobuildTool<CobuildImportDatasetTool.Request, CobuildImportDatasetTool.Result> {

    /**
     * Name under which META registers the tool; the lifecycle translation keys do not reuse it.
     */
    private static final String TOOL_NAME = "import_dataset_from_project";

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private IExposedObjectsService exposedObjectsService;
    @Autowired
    private IPermissionsService permissionsService;

    public record Request(
            @JsonSchemaDoc("Key of the project that owns the dataset to import.")
            @NotBlank String sourceProjectKey,
            @JsonSchemaDoc("Name of the dataset in the source project.")
            @NotBlank String datasetName
    ) {
        @NotBlank
        public String sourceProjectKey() {return sourceProjectKey;}

        @NotBlank
        public String datasetName() {return datasetName;}
    }

    /**
     * status holds the title of the InfoMessage returned by addExposedObject, or a fixed success
     * text when that message is null.
     */
    public record Result(String datasetName, String sourceProjectKey, String status) {}

    /**
     * Static descriptor the framework reads; buildHandler creates a new handler instance on each
     * call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Imports (shares) a dataset from another project into the current project. " +
                    "The dataset becomes available in the current project's flow.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Only the current project's privilege is declared here; rights on the source project
            // are checked at run time in validateImportRights.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The request is ignored, so every import falls in the "edit_project" group, including
            // when the request is null.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildImportDatasetTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) throws Exception {
        // The started text uses the raw request values, but the completed text uses the Result,
        // which holds trimmed names; a datasetName of " customers " shows padded at start and as
        // "customers" on completion.
        return createDescriptionLifecycle(
                translate(ctx,
                        "COBUILD.ACTIVITY.IMPORT_DATASET.STARTED",
                        "**Importing** dataset [%s](DATASET:%s.%s) from project %s".formatted(
                                request.datasetName(), request.sourceProjectKey(), request.datasetName(), request.sourceProjectKey()),
                        "dataset", request.datasetName(),
                        "project", request.sourceProjectKey(),
                        "projectKey", request.sourceProjectKey()),
                result -> translate(ctx,
                        "COBUILD.ACTIVITY.IMPORT_DATASET.COMPLETED",
                        "**Imported** dataset [%s](DATASET:%s.%s) from project %s".formatted(
                                result.datasetName(), result.sourceProjectKey(), result.datasetName(), result.sourceProjectKey()),
                        "dataset", result.datasetName(),
                        "project", result.sourceProjectKey(),
                        "projectKey", result.sourceProjectKey())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext ctx, Result result) {
        // The change is keyed on the target project from the context, because the import makes the
        // dataset appear there and not in the source.
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(ctx.projectKey(), ITaggingService.TaggableType.DATASET, result.datasetName())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result result) {
        var params = new com.google.gson.JsonObject();
        // Only a hash of the dataset name is sent, under the key "dataseth"; the source project
        // key is not included.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName()));
        return new CobuildWt1Event("cobuild-dataset-import", params);
    }

    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        // Trimming happens before validation and writing, so both phases see the same keys;
        // StringUtils.trim turns null into null.
        String sourceProjectKey = StringUtils.trim(request.sourceProjectKey());
        String datasetName = StringUtils.trim(request.datasetName());
        String targetProjectKey = ctx.projectKey();

        // Validation runs in its own read transaction and completes before the write transaction
        // opens, so a rejected request writes nothing.
        validateImportRights(ctx, sourceProjectKey, datasetName, targetProjectKey);
        InfoMessage info;
        // If addExposedObject throws, commit is skipped and the error is rethrown as a validation
        // exception carrying the same message.
        try (var t = transactionService.beginWriteAsLoggedInUser(ctx.authCtx())) {
            info = exposedObjectsService.addExposedObject(sourceProjectKey, ITaggingService.TaggableType.DATASET, datasetName, targetProjectKey);
            t.commit("imported dataset %s from project %s".formatted(datasetName, sourceProjectKey));
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
        String status = (info != null) ? info.title : "Dataset imported successfully";
        return new Result(datasetName, sourceProjectKey, status);
    }

    /**
     * Checks run in a fixed order: the source project exists, then the dataset exists, then the
     * privileges. Any other exception is wrapped, so callers only see
     * CobuildToolValidationException.
     */
    private void validateImportRights(ToolExecutionContext ctx, String sourceProjectKey, String datasetName, String targetProjectKey) throws Exception {
        try {
            try (var ignored = transactionService.beginRead()) {
                // User must have either MANAGE_EXPOSED_ELEMENTS on the source project,
                // or read access to the dataset with quick sharing enabled and WRITE_CONF on the target project
                if (projectsDAO.getOrNullUnsafe(sourceProjectKey) == null) {
                    // Existence is checked before privileges so that a missing project yields this
                    // specific message rather than a permission error.
                    throw new CobuildToolValidationException("Project '" + sourceProjectKey + "' does not exist");
                }

                if (datasetsDAO.getOrNullUnsafe(new AnyLoc(sourceProjectKey, datasetName)) == null) {
                    throw new CobuildToolValidationException("Dataset '" + datasetName + "' does not exist in project '" + sourceProjectKey + "'");
                }

                boolean canManageExposedElements = permissionsService.hasProjectPrivilege(
                        ctx.authCtx(), sourceProjectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
                // Stays false when the manage privilege already grants access, so the quick-share
                // lookups are skipped in that case.
                boolean canQuickShare = false;
                if (!canManageExposedElements) {
                    var auth = exposedObjectsService.getObjectAuthorizations(sourceProjectKey, datasetName, ITaggingService.TaggableType.DATASET, ctx.authCtx());
                    // The && chain short-circuits: quick-sharing status is not read unless the
                    // user can read the object, and WRITE_CONF on the target is checked last.
                    canQuickShare = auth.canReadObject
                            && exposedObjectsService.isQuickSharingEnabled(sourceProjectKey, ITaggingService.TaggableType.DATASET, datasetName)
                            && permissionsService.hasProjectPrivilege(ctx.authCtx(), targetProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                }
                // Example: a user lacking MANAGE_EXPOSED_ELEMENTS who can read the dataset and has
                // quick sharing enabled, but has no WRITE_CONF on the target, is rejected here.
                if (!(canManageExposedElements || canQuickShare)) {
                    throw new CobuildToolValidationException(
                            "You don't have permission to share dataset '" + datasetName + "' from project '" + sourceProjectKey + "'");
                }
            }
        } catch (CobuildToolValidationException e) {
            // Rethrown unchanged so the specific existence or permission message above is not
            // replaced by the generic wrapping below.
            throw e;
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }
}
