/*
 * Defines every kind of reference a notification can mention and routes a tagged object to the
 * right kind. Subclasses decide how each kind is rendered through the shared Markup. The base
 * class supplies dispatch by TaggableType, the choice between a workspace view and a project view,
 * and overloads that pass a null discussion id. A login-to-display-name map is built once from the
 * supplied users, for subclasses to read when rendering users.
 */
package com.daltetra.dip.server.notifications;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.ITaggingService;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class MarkupFormatter {
    /**
     * Shared renderer for links and text; subclasses send every piece of output through it.
     */
    protected final Markup markup;

    /**
     * Package-visible lookup from login to display name, filled once by the constructor and read
     * by the subclasses' user methods.
     */
    final Map<String,String> userDisplayNames;
    
    public MarkupFormatter(Markup markup, List<UsersDAO.User> users) {
        this.markup = markup;
        userDisplayNames = Maps.newHashMap();
        // The users list must be non-null because it is iterated directly. If a login appears
        // twice, the later user's display name wins, since put replaces the earlier entry. Null
        // display names are stored as they are.
        for(UsersDAO.User user : users) {
            userDisplayNames.put(user.login, user.displayName);
        }
    }

    public abstract String root(String label);
    public abstract String project(String projectKey, String displayName, String discussionId);
    public String project(String projectKey, String displayName) {
        // A null discussion id means the link-building subclass adds no discussion suffix.
        return project(projectKey, displayName, null);
    }
    public abstract String dataset(String projectKey, String datasetName, String discussionId);
    public abstract String streamingEndpoint(String projectKey, String id, String displayName, String discussionId);
    public abstract String recipe(String projectKey, String recipeName, String discussionId);
    public abstract String analysis(String projectKey, String id, String displayName, String discussionId);
    public abstract String savedModel(String projectKey, String id, String displayName, String discussionId);
    public abstract String modelEvaluationStore(String projectKey, String id, String displayName, String discussionId);
    public abstract String folder(String projectKey, String id, String displayName, String discussionId);
    public abstract String scenario(String projectKey, String id, String displayName, String discussionId);
    public String scenario(String projectKey, String id, String displayName) {
        return scenario(projectKey, id, displayName, null);
    }
    public abstract String scenarioRuns(String projectKey, String id, String displayName);
    public abstract String insight(String projectKey, String id, String displayName, String discussionId);
    public abstract String jupyterNotebook(String projectKey, String id, String displayName, String discussionId);
    public abstract String sqlNotebook(String projectKey, String id, String displayName, String discussionId);
    public abstract String lambdaService(String projectKey, String id, String discussionId);
    public abstract String webapp(String projectKey, String id, String displayName, String discussionId);
    public abstract String report(String projectKey, String id, String displayName, String discussionId);
    public abstract String article(String projectKey, String id, String displayName, String discussionId);
    public abstract String dashboard(String projectKey, String id, String displayName, String discussionId);
    
    public String dssObject(ITaggingService.TaggableType objectType, String projectKey, String objectId, String displayName, String discussionId) {
        // Only a null display name is replaced by objectId here. An empty or blank one passes
        // through to the typed methods and is replaced again only on the plain-text paths below.
        displayName = displayName != null ? displayName : objectId;
        // Runs before any rendering, so its check applies to every type, including those that end
        // as plain text.
        objectType.assertNotFakeType();
        switch (objectType) {
            // For a project, objectId serves as the project key, and the projectKey argument is
            // ignored.
            case PROJECT: return project(objectId, displayName, discussionId);
            // Datasets and recipes take objectId as their name, so displayName does not reach
            // these two methods.
            case DATASET: return dataset(projectKey, objectId, discussionId);
            case RECIPE: return recipe(projectKey, objectId, discussionId);
            case ANALYSIS: return analysis(projectKey, objectId, displayName, discussionId);
            case SAVED_MODEL: return savedModel(projectKey, objectId, displayName, discussionId);
            case MODEL_EVALUATION_STORE: return modelEvaluationStore(projectKey, objectId, displayName, discussionId);
            case SCENARIO: return scenario(projectKey, objectId, displayName, discussionId);
            case MANAGED_FOLDER: return folder(projectKey, objectId, displayName, discussionId);
            case JUPYTER_NOTEBOOK: return jupyterNotebook(projectKey, objectId, displayName, discussionId);
            case SQL_NOTEBOOK: return sqlNotebook(projectKey, objectId, displayName, discussionId);
            // The lambda service method has no display-name parameter, so displayName is dropped
            // for this type.
            case LAMBDA_SERVICE: return lambdaService(projectKey, objectId, discussionId);
            case DASHBOARD: return dashboard(projectKey, objectId, displayName, discussionId);
            case INSIGHT: return insight(projectKey, objectId, displayName, discussionId);
            case WEB_APP: return webapp(projectKey, objectId, displayName, discussionId);
            case REPORT: return report(projectKey, objectId, displayName, discussionId);
            case ARTICLE: return article(projectKey, objectId, displayName, discussionId);
            case STREAMING_ENDPOINT: return streamingEndpoint(projectKey, objectId, displayName, discussionId);
            // Flow zones have no page to link to. The label is returned as plain text, through
            // text().
            case FLOW_ZONE: return text(StringUtils.isNotBlank(displayName) ? displayName : objectId);
        }
        // Any type without a case above lands here and is shown as text rather than a link.
        // Example: displayName "" with objectId "zone_a" becomes text("zone_a"); a null
        // displayName was already replaced by objectId on entry.
        return text(StringUtils.isNotBlank(displayName) ? displayName : objectId);
    }
    
    public String dssObject(ITaggingService.TaggableType objectType, String projectKey, String objectId, String displayName) {
        // Same dispatch, without a discussion id.
        return dssObject(objectType, projectKey, objectId, displayName, null);
    }

    /**
     * An object seen in a workspace when workspaceKey is set, else the object in its project.
     */
    public String dssOrWorkspaceObject(ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey, String displayName, String discussionId) {
        // A workspace key with content wins: the object is rendered in its workspace and dssObject
        // is bypassed, so no type dispatch happens here. A blank or null key falls back to the
        // project-level reference.
        if (StringUtils.isNotBlank(workspaceKey)) {
            // A null display name falls back to objectId here too, mirroring the first step of
            // dssObject.
            return workspaceObject(workspaceKey, objectType, projectKey, objectId, displayName != null ? displayName : objectId, discussionId);
        }
        return dssObject(objectType, projectKey, objectId, displayName, discussionId);
    }

    public String dssOrWorkspaceObject(ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey, String displayName) {
        // Convenience form that passes a null discussion id.
        return dssOrWorkspaceObject(objectType, projectKey, objectId, workspaceKey, displayName, null);
    }

    public abstract String workspace(String workspaceKey, String displayName);

    public abstract String workspaceObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId, String displayName, String discussionId);
    
    public abstract String user(String login, String displayName);
    
    public abstract String job(String projectKey, String id, String displayName);
    public abstract String continuousActivity(String projectKey, String id, String displayName);
    public abstract String mlTask(String projectKey, String analysisId, MLTask.MLTaskType taskType, String id, String displayName);
    
    public abstract String udm(String id, String displayName);
    public abstract String plugin(String id, String displayName);
    public abstract String connection(String id, String displayName);
    
    /* Text functions */
    public abstract String text(Object text);
    public abstract String lineBreak();
    public abstract String nbspace();
}
