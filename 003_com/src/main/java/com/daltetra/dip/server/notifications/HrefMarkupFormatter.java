/*
 * Renders references to platform objects as links. Each override asks the HrefContext for the
 * object's URL, then passes that URL and a label to anchor, which may append a discussion query
 * before the Markup builds the link. Labels come from the display name, except that dataset and
 * recipe show their names and lambdaService shows its id. Plain-text pieces (text, line breaks,
 * non-breaking spaces) go straight to the Markup without a URL. Only user reads the login-to-name
 * map built by MarkupFormatter.
 */
package com.daltetra.dip.server.notifications;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.ITaggingService;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class HrefMarkupFormatter extends MarkupFormatter{

    /**
     * Source of every URL this formatter emits. It is final, so one instance always builds links
     * against the same context.
     */
    private final HrefContext href;
    /**
     * The user list goes to the superclass, which copies logins and display names into
     * userDisplayNames before href is stored.
     */
    public HrefMarkupFormatter(HrefContext href, Markup markup, List<UsersDAO.User> users) {
        super(markup, users);
        this.href = href;
    }

    @Override
    public String root(String label) {
        // Root links carry no discussion id, so the two-argument anchor is used and the bare URL
        // is kept.
        return anchor(href.root(), label);
    }

    @Override
    public String project(String projectKey, String displayName, String discussionId) {
        return anchor(href.project(projectKey), displayName, discussionId);
    }

    @Override
    public String workspace(String workspaceKey, String displayName) {
        return anchor(href.workspace(workspaceKey), displayName);
    }

    @Override
    public String workspaceObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId, String displayName, String discussionId) {
        return anchor(href.workspaceObject(workspaceKey, objectType, projectKey, objectId), displayName, discussionId);
    }

    @Override
    public String dataset(String projectKey, String datasetName, String discussionId) {
        // The dataset name doubles as the label, since this method has no separate display-name
        // parameter; recipe below works the same way.
        return anchor(href.dataset(projectKey, datasetName), datasetName, discussionId);
    }

    @Override
    public String recipe(String projectKey, String recipeName, String discussionId) {
        return anchor(href.recipe(projectKey, recipeName), recipeName, discussionId);
    }

    @Override
    public String analysis(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.analysis(projectKey, id), displayName, discussionId);
    }

    @Override
    public String savedModel(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.savedModel(projectKey, id), displayName, discussionId);
    }

    @Override
    public String modelEvaluationStore(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.modelEvaluationStore(projectKey, id), displayName, discussionId);
    }

    @Override
    public String folder(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.folder(projectKey, id), displayName, discussionId);
    }
    
    @Override
    public String streamingEndpoint(String projectKey, String id, String displayName, String discussionId){
        return anchor(href.streamingEndpoint(projectKey, id), displayName, discussionId);
    }

    @Override
    public String scenario(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.scenario(projectKey, id), displayName, discussionId);
    }

    @Override
    public String scenarioRuns(String projectKey, String id, String displayName) {
        return anchor(href.scenarioRuns(projectKey, id), displayName);
    }

    @Override
    public String insight(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.insight(projectKey, id), displayName, discussionId);
    }

    @Override
    public String jupyterNotebook(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.jupyterNotebook(projectKey, id), displayName, discussionId);
    }

    @Override
    public String sqlNotebook(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.sqlNotebook(projectKey, id), displayName, discussionId);
    }

    @Override
    public String lambdaService(String projectKey, String id, String discussionId) {
        // The id is the only label this method receives, so it becomes the link text.
        return anchor(href.lambdaService(projectKey, id), id, discussionId);
    }
    
    @Override
    public String webapp(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.webapp(projectKey, id), displayName, discussionId);
    }

    @Override
    public String report(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.report(projectKey, id), displayName, discussionId);
    }

    @Override
    public String article(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.article(projectKey, id), displayName, discussionId);
    }

    @Override
    public String dashboard(String projectKey, String id, String displayName, String discussionId) {
        return anchor(href.dashboard(projectKey, id), displayName, discussionId);
    }

    @Override
    public String user(String login, String displayName) {
        // The label falls back in three steps: the given display name, then the name stored for
        // this login in userDisplayNames, then the login itself. For example, user("u1", " ") with
        // a map entry u1 -> "Ops Admin" yields a link labelled "Ops Admin"; with no entry, or a
        // blank one, the label is "u1". Blank means null, empty or whitespace only, as
        // StringUtils.isBlank defines it.
        String ret = displayName;
        if(StringUtils.isBlank(ret)) {
            ret = userDisplayNames.get(login);
        }
        if(StringUtils.isBlank(ret)) {
            ret = login;
        }
        return anchor(href.user(login), ret);
    }

    @Override
    public String job(String projectKey, String id, String displayName) {
        return anchor(href.job(projectKey, id), displayName);
    }

    @Override
    public String continuousActivity(String projectKey, String id, String displayName) {
        return anchor(href.continuousActivity(projectKey, id), displayName);
    }

    @Override
    public String mlTask(String projectKey, String analysisId, MLTask.MLTaskType taskType, String id, String displayName) {
        return anchor(href.mlTask(projectKey, analysisId, taskType, id), displayName);
    }

    @Override
    public String udm(String id, String displayName) {
        return anchor(href.udm(id), displayName);
    }

    @Override
    public String plugin(String id, String displayName) {
        return anchor(href.plugin(id), displayName);
    }

    @Override
    public String connection(String id, String displayName) {
        return anchor(href.connection(id), displayName);
    }

    @Override
    public String text(Object text) {
        // Objects.toString turns a null argument into the string "null", so the Markup never
        // receives null from this method.
        return markup.text(Objects.toString(text));
    }

    @Override
    public String lineBreak() {
        return markup.lineBreak();
    }

    @Override
    public String nbspace() {
        return markup.nbspace();
    }

    
    /* Link Builders */
    private String anchor(String url, String innerText, String discussionId) {
        // The discussion id is added as a query string only when it has non-whitespace content.
        // URL U with discussionId "d7" becomes U?discussionId=d7, while null, "" or " " leave U
        // unchanged. The id is concatenated as given, and the label goes to markup.link untouched.
        String discussionSuffix = StringUtils.isNotBlank(discussionId) ? "?discussionId=" + discussionId : "";
        return markup.link(url + discussionSuffix, innerText);
    }

    private String anchor(String url, String innerText) {
        // Passing null as the discussion id makes the three-argument form skip the suffix, so
        // references without a discussion get the bare URL.
        return anchor(url, innerText, null);
    }
}
