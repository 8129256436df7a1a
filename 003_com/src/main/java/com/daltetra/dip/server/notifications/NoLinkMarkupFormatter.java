/*
 * Renders every reference as its plain label through Markup.text, so the output contains no URLs.
 * Project keys, ids, object types, workspace keys and discussion ids are accepted only to fit the
 * MarkupFormatter signatures, then ignored. Inherited dispatch such as dssObject therefore ends in
 * text for every type. The user rendering repeats the linking formatter's name fallback, using the
 * login map built by the superclass.
 */
package com.daltetra.dip.server.notifications;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.ITaggingService;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * A formatter that does not generate links
 */
public class NoLinkMarkupFormatter extends MarkupFormatter {

    public NoLinkMarkupFormatter(Markup markup, List<UsersDAO.User> users) {
        super(markup, users);
    }

    @Override
    public String root(String label) {
        // Only the label is rendered; nothing from the root context is needed.
        return text(label);
    }

    @Override
    public String project(String projectKey, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String workspace(String workspaceKey, String displayName) {
        return text(displayName);
    }

    @Override
    public String workspaceObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String dataset(String projectKey, String datasetName, String discussionId) {
        // Dataset and recipe names serve as their labels, as in the linking formatter.
        return text(datasetName);
    }

    @Override
    public String recipe(String projectKey, String recipeName, String discussionId) {
        return text(recipeName);
    }

    @Override
    public String analysis(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String savedModel(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String modelEvaluationStore(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String folder(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }
    
    @Override
    public String streamingEndpoint(String projectKey, String id, String displayName, String discussionId){
        return text(displayName);
    }

    @Override
    public String scenario(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String scenarioRuns(String projectKey, String id, String displayName) {
        return text(displayName);
    }

    @Override
    public String insight(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String jupyterNotebook(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String sqlNotebook(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String lambdaService(String projectKey, String id, String discussionId) {
        // The id is the only label this method receives.
        return text(id);
    }

    @Override
    public String webapp(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }
    
    @Override
    public String report(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String article(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }
    
    @Override
    public String dashboard(String projectKey, String id, String displayName, String discussionId) {
        return text(displayName);
    }

    @Override
    public String user(String login, String displayName) {
        String ret = displayName;
        if(StringUtils.isBlank(ret)) {
            ret = userDisplayNames.get(login);
        }
        if(StringUtils.isBlank(ret)) {
            ret = login;
        }
        return text(ret);
    }

    @Override
    public String job(String projectKey, String id, String displayName) {
        return text(displayName);
    }

    @Override
    public String continuousActivity(String projectKey, String id, String displayName) {
        return text(displayName);
    }

    @Override
    public String mlTask(String projectKey, String analysisId, MLTask.MLTaskType taskType, String id, String displayName) {
        return text(displayName);
    }

    @Override
    public String udm(String id, String displayName) {
        return text(displayName);
    }

    @Override
    public String plugin(String id, String displayName) {
        return text(displayName);
    }

    @Override
    public String connection(String id, String displayName) {
        return text(displayName);
    }

    /**
     * Renders raw text
     */
    @Override
    public String text(Object txt) {
        // Objects.toString maps null to the string "null", so a null label from any method above
        // renders as that string.
        return markup.text(Objects.toString(txt));
    }

    @Override
    public String lineBreak() {
        // Line breaks and non-breaking spaces come straight from the Markup, so they match the
        // linking formatter's output.
        return markup.lineBreak();
    }

    @Override
    public String nbspace() {
        return markup.nbspace();
    }
}
