/*
 * Fills a caller-supplied JSON details object with display information about a referenced object,
 * writing into it in place rather than returning anything. Both public entry points reduce their
 * input to project key, object type, object id, optional workspace key and user login, then call
 * the private enrich. That method looks up the object, or for apps the app's project or template
 * manifest, and adds its description, tags, display name and a type-specific field. Tags and name
 * are replaced by workspace-level values when a matching workspace object is found. It then adds
 * the user's display name and the workspace's appearance. Lookup failures are logged and recorded
 * as flags in the details instead of being thrown.
 */
package com.daltetra.dip.timelines;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.apps.AppsService.AppImageInfo;
import com.daltetra.dip.projects.apps.AppsService.AppOrigin;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.Workspace.WorkspaceObject;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

@Service
public class EnrichmentService {
    @Autowired private UsersService usersService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private AppsService appsService;

    /**
     * No workspace key is passed on this path, so workspace fields are never added here.
     */
    public void enrich(EnrichableSmartId en, String contextProjectKey) {
        if (en.getTaggableType() == TaggableType.PROJECT) {
            // For projects, the smart id is used as-is as project key and id
            enrich(en.getObjectSmartId(), en.getTaggableType(), en.getObjectSmartId(), null, en.getUserLogin(), en.getDetails());
        } else {
            // The resolved location, not contextProjectKey, supplies the project key that is
            // passed on, together with the bare object id.
            AnyLoc loc = AnyLoc.resolveSmart(contextProjectKey, en.getObjectSmartId()).resolved();
            enrich(loc.getProjectKey(), en.getTaggableType(), loc.getId(), null, en.getUserLogin(), en.getDetails());
        }
    }
    
    public void enrich(Enrichable en) {
        enrich(en.getProjectKey(), en.getTaggableType(), en.getObjectId(), en.getWorkspaceKey(), en.getUserLogin(), en.getDetails());
    }

    private void enrich(String projectKey, TaggableType taggableType, String id, String workspaceKey, String userLogin, JsonObject details) {
        // Stays null when no workspace key is given or when the lookup fails. The later steps
        // accept a null workspace.
        Workspace workspace = null;

        // If we don't have a workspace we do nothing
        if (StringUtils.isNotBlank(workspaceKey)) {
            try {
                // A failure here is only logged; the object is still enriched, just without
                // workspace data.
                workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
            } catch (Exception e) {
                logger.error("Failed to enrich item with workspace details: " + getMessageWithCauses(e));
            }
        }

        try {
            if (taggableType == null) {
                // This return leaves the whole method, so the user display name and workspace
                // fields below are skipped as well.
                return; // Without a taggable type there is nothing to enrich
            }
            if (taggableType == TaggableType.APP) {
                enrichApp(projectKey, id, details);
                // Like the null-type case, returning here skips the user and workspace steps for
                // apps.
                return;
            }
            // Runs before the lookup. If it throws, the generic handler below marks the item
            // failedToEnrichItem.
            taggableType.assertNotFakeType();
            TaggableObject obj = taggableObjectsReadService.getMandatoryUnsafe(projectKey, taggableType, id);
            details.addProperty("description", obj.getDescription());
            details.addProperty("shortDesc", obj.getShortDesc());
            List<String> tags = obj.getTags();
            String objectDisplayName = obj.getDisplayName();

            WorkspaceObject workspaceObject = workspacesService.findWorkspaceObjectByReference(workspace, projectKey, taggableType, id);
            if (workspaceObject != null) {
                // Workspace tags replace the object's tags whenever they are non-null, even if
                // empty, while the custom name replaces the display name only when it is
                // non-empty. For example, workspaceTags [] with customName "" gives tags [] and
                // keeps the object's own name.
                tags = workspaceObject.workspaceTags != null ? workspaceObject.workspaceTags : tags;
                objectDisplayName = workspaceObject.customName != null && !workspaceObject.customName.isEmpty() ? workspaceObject.customName : objectDisplayName;
            }
            details.add("tags", JSON.gson().toJsonTree(tags));
            details.addProperty("objectDisplayName", objectDisplayName);
            // Trivially enrichable subtypes
            switch(taggableType) {
            case DATASET:
                details.addProperty("datasetType", ((SerializedDataset) obj).type);
                break;
            case STREAMING_ENDPOINT:
                details.addProperty("streamingType", ((StreamingEndpoint) obj).type);
                break;
            case RECIPE:
                details.addProperty("recipeType", ((SerializedRecipe) obj).type);
                break;
            case INSIGHT:
                details.addProperty("insightType", ((Insight) obj).type);
                break;
            case WEB_APP:
                details.addProperty("webappType", ((WebApp) obj).type);
                break;
            case CODE_STUDIO:
                details.addProperty("codeStudioTemplateId", ((CodeStudioObject) obj).templateId);
                break;
            case SAVED_MODEL:
                // Saved models are the only case that adds three fields: model type, ML category
                // and subtype.
                details.addProperty("savedModelType", ((SavedModel) obj).savedModelType.name());
                details.addProperty("savedModelMLCategory", ((SavedModel) obj).getMLCategory());
                details.addProperty("subType", obj.getSubtype());
                break;
            case REPORT:
            case MANAGED_FOLDER:
            case PROJECT:
            case ANALYSIS:
            case STATISTICS_WORKSHEET:
            case MODEL_COMPARISON:
            case SQL_NOTEBOOK:
            case SEARCH_NOTEBOOK:
            case MODEL_EVALUATION_STORE:
                details.addProperty("subType", obj.getSubtype());
                break;
            default: break;
            }
        } catch (NotFoundException e) {
            // A missing object, including an app that is not a template or has no manifest, sets
            // both itemNotFound and failedToEnrichItem. Fields already written stay in place, and
            // the user and workspace steps still run.
            logger.traceV("Failed to enrich item (object not found): %s <%s.%s> %s", taggableType, projectKey, id, getMessageWithCauses(e));
            if (details != null) {
                details.addProperty("itemNotFound", true);
                details.addProperty("failedToEnrichItem", true);
            }
        } catch (Exception e) {
            // Any other failure sets only failedToEnrichItem and logs at info level, unlike the
            // trace level used for missing objects.
            logger.infoV("Failed to enrich item <%s.%s> %s", projectKey, id, getMessageWithCauses(e));

            if (details != null) {
                details.addProperty("failedToEnrichItem", true);
            }
        }

        // Kept in its own try so a failed user lookup cannot remove the object fields already
        // added. A blank login skips the lookup entirely.
        try {
            String user = userLogin;
            if (StringUtils.isNotBlank(user)) {
                PublicUser pu = usersService.getPublicUser(user);
                if (pu != null) {
                    details.addProperty("userDisplayName", pu.displayName);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to enrich item with user details: " + getMessageWithCauses(e));
        }

        // Uses the workspace fetched at the start, whether or not the object was found in it.
        if (workspace != null) {
            details.addProperty("workspaceDisplayName", workspace.displayName);
            details.addProperty("workspaceColor", workspace.color);
        }

    }

    private void enrichApp(String projectKey, String appId, JsonObject details) throws IOException{
        // For project-origin apps, the project key falls back to one derived from the app id when
        // the given key is blank.
        if (AppOrigin.fromAppId(appId) == AppOrigin.PROJECT) {
            String originProjectKey = StringUtils.isNotBlank(projectKey) ? projectKey : AppsService.getProjectKey(appId);
            SerializedProject project = (SerializedProject) taggableObjectsReadService.getMandatoryUnsafe(originProjectKey, TaggableType.PROJECT, originProjectKey);
            // A project counts as an app only when its app type is APP_TEMPLATE; any other type is
            // reported as a missing application.
            if (project.projectAppType != SerializedProject.ProjectAppType.APP_TEMPLATE) {
                throw new NotFoundException("Application does not exist anymore: " + appId);
            }
            details.addProperty("description", project.getDescription());
            details.addProperty("shortDesc", project.getShortDesc());
            details.add("tags", JSON.gson().toJsonTree(project.getTags()));
            details.addProperty("objectDisplayName", project.getDisplayName());
            details.addProperty("showInitials", project.showInitials);
            details.addProperty("imgColor", project.imgColor);
            details.addProperty("imgPattern", project.imgPattern);
        } else {
            // Every other origin is read from the template manifest, and a null manifest is
            // likewise reported as a missing application.
            AppManifest manifest = appsService.getAppTemplateManifest_T(appId);
            if (manifest == null) {
                throw new NotFoundException("Application does not exist anymore: " + appId);
            }
            AppImageInfo imageInfo = appsService.getAppImageInfo(manifest);
            details.addProperty("description", manifest.description);
            details.addProperty("shortDesc", manifest.shortDesc);
            details.add("tags", JSON.gson().toJsonTree(manifest.tags));
            details.addProperty("objectDisplayName", manifest.label);
            details.addProperty("showInitials", imageInfo.showInitials);
            details.addProperty("imgColor", imageInfo.imgColor);
            details.addProperty("imgPattern", imageInfo.imgPattern);
        }
    }

    /**
     * Shared by every enrich call. Missing objects are logged at trace level, other object
     * failures at info level, and workspace or user failures at error level.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.enrichement");

    /**
     * Input that identifies the object by a smart id, resolved against a context project, instead
     * of by a separate project key and id.
     */
    public interface EnrichableSmartId {
        TaggableType getTaggableType();
        String getObjectSmartId();
        String getUserLogin();
        JsonObject getDetails();
    }

    /**
     * Input with an explicit project key and object id. A blank workspace key means no workspace
     * lookup and no workspace fields.
     */
    public interface Enrichable {
        TaggableType getTaggableType();
        String getProjectKey();
        String getObjectId();
        String getUserLogin();
        String getWorkspaceKey();
        JsonObject getDetails();
    }
}
