/*
 * Builds absolute links into the web interface by appending fixed route paths to a root URL given
 * once at construction. Each public method except root() returns rootUrl followed by a path that
 * begins with "/". Every caller-supplied string name or id placed in the path goes through
 * escapePathSegment, and values placed in a query string go through escapeQueryStringSegment. The
 * ML task and model report links share a private base path, and they build composite model ids
 * from their parts before escaping each id as one segment. Instances hold only a final string, so
 * one can be shared across callers.
 */
package com.daltetra.dip.server.notifications;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dss.shadelib.com.google.common.net.UrlEscapers;

import org.apache.commons.lang.StringUtils;

public class HrefContext {
    /**
     * Used verbatim as the prefix of every link and never normalized, so a value ending in "/"
     * yields a double slash after it, and a null value appears as the text "null".
     */
    private final String rootUrl;

    public HrefContext(final String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public String root() {
        return rootUrl;
    }

    public String project(final String projectKey) {
        // For projectKey "my proj" this yields rootUrl + "/projects/my%20proj/", because the path
        // escaper percent-encodes the space; a "/" inside a key becomes %2F, so it cannot add path
        // levels.
        return rootUrl + "/projects/" + escapePathSegment(projectKey) +"/";
    }

    public String codeEnvRequest(final String requestId) {
        // Produces the same link as request(id) for the same id.
        return rootUrl + "/inbox/requests/" + escapePathSegment(requestId);
    }

    public String designCodeEnv(final CodeEnvModel.EnvLang envLanguage, final String envName) {
        // Shorthand for codeEnv with the design node type, so the node-type check there always
        // passes.
        return codeEnv(ApplicationConfigurator.DSSNodeType.DESIGN, envLanguage, envName);
    }

    public String dataset(final String projectKey, final String datasetName) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) +"/datasets/" + escapePathSegment(datasetName) + "/explore/";
    }

    public String recipe(final String projectKey, final String recipeName) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/recipes/" + escapePathSegment(recipeName) + "/";
    }

    public String analysis(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/analysis/" + escapePathSegment(id) + "/script/";
    }

    public String retrievableKnowledge(final String projectKey, final String id)	{
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/knowledge-bank/" + escapePathSegment(id) + "/settings/";
    }

    public String savedModel(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/savedmodels/" + escapePathSegment(id) + "/versions/";
    }

    public String modelEvaluationStore(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/modelevaluationstores/" + escapePathSegment(id) + "/evaluations/";
    }

    public String folder(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/managedfolder/" + escapePathSegment(id) + "/view/";
    }

    public String streamingEndpoint(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/streaming-endpoints/" + escapePathSegment(id) + "/";
    }

    public String scenario(final String projectKey, final String id) {
        // Ends in "/steps" with no trailing slash, whereas scenarioRuns below ends with one.
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/scenarios/" + escapePathSegment(id) + "/steps";
    }

    public String scenarioRuns(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/scenarios/" + escapePathSegment(id) + "/runs/list/";
    }

    public String insight(final String projectKey, final String id) {
        // The "_" after the escaped id is part of the route, so for id "42" the link ends
        // "/dashboards/insights/42_/view"; webapp and codeStudio follow the same pattern.
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/dashboards/insights/" + escapePathSegment(id) + "_/view";
    }

    public String jupyterNotebook(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/notebooks/jupyter/" + escapePathSegment(id) + "/";
    }

    public String sqlNotebook(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/notebooks/sql/" + escapePathSegment(id) + "/";
    }

    public String searchNotebook(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/notebooks/search/" + escapePathSegment(id) + "/";
    }

    public String lambdaService(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/api-designer/" + escapePathSegment(id) + "/endpoints/";
    }

    public String webapp(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/webapps/" + escapePathSegment(id) + "_/view";
    }

    public String codeStudio(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/code_studios/" + escapePathSegment(id) + "_/view";
    }

    public String report(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/report/" + escapePathSegment(id) + "/view";
    }

    public String article(final String projectKey, final String id) {
        return article(projectKey, id, false);
    }

    public String article(final String projectKey, final String id, final boolean fullScreen) {
        // The full-screen flag is added as a bare "?fullScreen" with no value, unlike dashboard,
        // which writes "?fullScreen=true".
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/wiki/" + escapePathSegment(id) + (fullScreen ? "?fullScreen" : "");
    }

    public String dashboard(final String projectKey, final String id)	{
        return dashboard(projectKey, id, false);
    }

    public String dashboard(final String projectKey, final String id, final boolean fullScreen) {
        return dashboard(projectKey, id, fullScreen, null);
    }

    /**
     * Query parameters are joined by hand: fullScreen adds "?fullScreen=true", and a non-blank
     * exportId then starts with "&" or "?" depending on whether a query string has already begun.
     * For id "d1", fullScreen true and exportId "a b", the link ends
     * "/dashboards/d1_/view/?fullScreen=true&exportId=a+b"; with fullScreen false it ends
     * "_/view/?exportId=a+b". A null, empty or whitespace-only exportId adds nothing.
     */
    public String dashboard(final String projectKey, final String id, final boolean fullScreen, final String exportId) {
        String url = rootUrl + "/projects/" + escapePathSegment(projectKey) + "/dashboards/" + escapePathSegment(id) + "_/view/";
        if (fullScreen) {
            url += "?fullScreen=true";
        }
        if (StringUtils.isNotBlank(exportId)) {
            final String character = fullScreen ? "&" : "?";
            url += character + "exportId=" + escapeQueryStringSegment(exportId);
        }
        return url;
    }

    public String workspace(final String workspaceKey) {
        return rootUrl + "/workspaces/" + escapePathSegment(workspaceKey);
    }

    public String workspaceObject(final String workspaceKey, final ITaggingService.TaggableType objectType, final String projectKey, final String objectId) {
        // Built on workspace(), then the escaped project key, the object type's toString() left
        // unescaped, and the escaped object id, with no trailing slash.
        return workspace(workspaceKey) + "/" + escapePathSegment(projectKey) + "/" + objectType.toString()+ "/" + escapePathSegment(objectId) ;
    }

    public String flow(final String projectKey) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/flow/";
    }

    public String dataLineage(final String projectKey, final String datasetName, final String columnName) {
        // Each of the three parts is escaped separately, so a column name containing "/" stays a
        // single segment.
        return rootUrl + "/data-catalog/data-lineage/export/" + escapePathSegment(projectKey) + "/" + escapePathSegment(datasetName) + "/" + escapePathSegment(columnName);
    }

    public String user(final String login) {
        return rootUrl + "/profile/" + escapePathSegment(login) +"/";
    }

    public String usersSettings() {
        return rootUrl + "/admin/security/users/";
    }

    public String userEditSettings(final String login) {
        return rootUrl + "/admin/security/users/edit/" + escapePathSegment(login) +"/";
    }

    public String job(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/jobs/" + escapePathSegment(id) + "/";
    }

    public String continuousActivity(final String projectKey, final String id) {
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/continuous-activities/" + escapePathSegment(id) + "/runs";
    }

    private String mlTaskBase(final String projectKey, final String analysisId, final MLTask.MLTaskType taskType, final String id) {
        // Only CLUSTERING selects "c". Every other task type selects "p", and so does a null
        // taskType, because the == comparison raises no exception. savedModelReport repeats the
        // same rule.
        final String type = taskType == MLTask.MLTaskType.CLUSTERING ? "c" : "p";
        return rootUrl + "/projects/" + escapePathSegment(projectKey) + "/analysis/" + escapePathSegment(analysisId) + "/ml/" + type + "/" + escapePathSegment(id);
    }

    public String mlTaskDesign(final String projectKey, final String analysisId, final MLTask.MLTaskType taskType, final String id) {
        final String base = mlTaskBase(projectKey, analysisId, taskType, id);
        return base + "/list/design";
    }

    public String mlTask(final String projectKey, final String analysisId, final MLTask.MLTaskType taskType, final String id) {
        final String base = mlTaskBase(projectKey, analysisId, taskType, id);
        return base + "/list/results";
    }

    private String getModelId(final String projectKey, final String analysisId, final String mlTaskId, final String sessionId, final String analysisPps, final String modelId) {
        // Joins the raw parts with "-" after an "A-" prefix. For example, project "P", analysis
        // "a1", task "t1", session "s1", pps "pp1" and model "m1" give "A-P-a1-t1-s1-pp1-m1".
        // Callers escape the whole id once, so the parts are not escaped here.
        return "A-" + projectKey + "-" + analysisId + "-" + mlTaskId + "-" + sessionId + "-" + analysisPps + "-" + modelId;
    }

    private String getSavedModelId(final String smProjectKey, final String smId, String smVersionId) {
        // Same scheme with an "S-" prefix: project "P", model "sm1" and version "v2" give
        // "S-P-sm1-v2".
        return "S-" + smProjectKey + "-" + smId + "-" + smVersionId;
    }

    /**
     * @return URL to the SavedModel report page of a specific MLTask of this SavedModel.
     * @param routeSuffix : if not blank, will navigate to a specific sub-page
     */
    public String savedModelReport(final String smProjectKey, final String smId, final String smVersionId, final MLTask.MLTaskType taskType,final String routeSuffix) {
        return savedModelReport(smProjectKey, smId, smVersionId, taskType,routeSuffix,false);
    }

    /**
     * The path is the project, the saved model id, the "c"/"p" type letter, the escaped composite
     * "S-" id, then "/report". A non-blank routeSuffix is escaped as one extra segment, so "a/b"
     * becomes "a%2Fb" rather than two levels. exportMode appends "?exportMode=true" as the only
     * query parameter.
     */
    public String savedModelReport(final String smProjectKey, final String smId, final String smVersionId, final MLTask.MLTaskType taskType, String routeSuffix, boolean exportMode) {
        final String type = taskType == MLTask.MLTaskType.CLUSTERING ? "c" : "p";
        return rootUrl + "/projects/" + escapePathSegment(smProjectKey) + "/savedmodels/" + escapePathSegment(smId) + "/" + type + "/" + escapePathSegment(getSavedModelId(smProjectKey, smId,smVersionId)) + "/report"
                + (StringUtils.isNotBlank(routeSuffix) ? "/" + escapePathSegment(routeSuffix) : "")+(exportMode ? "?exportMode=true" : "");

    }

    /**
     * @return URL to the analysis report page of a specific ML Task.
     * @param routeSuffix : if not blank, will navigate to a specific sub-page
     */
    public String analysisReport(final String projectKey, final String analysisId, final MLTask.MLTaskType taskType, final String mlTaskId, final String sessionId, final String analysisPps, final String modelId, final String routeSuffix) {
        return analysisReport(projectKey,analysisId,taskType,mlTaskId,sessionId,analysisPps,modelId,routeSuffix,false);
    }

    public String analysisReport(final String projectKey, final String analysisId, final MLTask.MLTaskType taskType, final String mlTaskId, final String sessionId, final String analysisPps, final String modelId, String routeSuffix, boolean exportMode) {
        // Extends the ML task base path with the escaped "A-" model id and "/report", then applies
        // the same optional routeSuffix and exportMode handling as savedModelReport.
        return mlTaskBase(projectKey, analysisId, taskType, mlTaskId) + "/" + escapePathSegment(getModelId(projectKey, analysisId, mlTaskId, sessionId, analysisPps, modelId)) + "/report"
                + (StringUtils.isNotBlank(routeSuffix) ? "/" + escapePathSegment(routeSuffix) : "")+(exportMode ? "?exportMode=true" : "");
    }

    public String analysisResults(final String projectKey, final String analysisId, final MLTask.MLTaskType taskType, final String mlTaskId) {
        // Yields the same link as mlTask for the same arguments.
        return mlTaskBase(projectKey, analysisId, taskType, mlTaskId) + "/list/results";
    }

    public String analysisDesign(final String projectKey, final String analysisId, final MLTask.MLTaskType taskType, final String mlTaskId, final String routeSuffix) {
        // Unlike the report methods, routeSuffix is always appended after a "/" with no blank
        // check, so an empty suffix leaves a trailing slash and a null one fails inside the
        // escaper.
        return mlTaskDesign(projectKey, analysisId, taskType, mlTaskId) + "/" + escapePathSegment(routeSuffix);
    }

    public String logPage(final String projectKey, final String analysisId, final String mlTaskId, final String sessionId, final String analysisPps, final String modelId) {
        // Points at an API endpoint rather than a page. The composite "A-" model id goes in the
        // fullModelId query parameter and is escaped with the form escaper, so spaces become "+".
        return rootUrl + "/dip/api/analysis/mlcommon/cat-activity-log?fullModelId=" + escapeQueryStringSegment(getModelId(projectKey, analysisId, mlTaskId, sessionId, analysisPps, modelId));
    }

    public String application(final String id) {
        return rootUrl + "/apps/" + escapePathSegment(id);
    }

    public String pluginSummary(final String id) {
        return rootUrl + "/plugins/" + escapePathSegment(id) + "/summary/";
    }

    public String pluginStore(final String id) {
        return rootUrl + "/plugins-explore/store/" + escapePathSegment(id);
    }

    public String udm(final String id) {
        return rootUrl + "/catalog/meanings/";
    }

    public String plugin(final String id) {
        return rootUrl + "/plugins/development/" + escapePathSegment(id) + "/definition/";
    }

    public String connection(final String id) {
        return rootUrl + "/admin/connections/" + escapePathSegment(id) + "/";
    }

    public String request(final String id) {
        return rootUrl + "/inbox/requests/" + escapePathSegment(id) ;
    }

    public String dataCollection(final String id) {
        return rootUrl + "/data-catalog/data-collections/" + escapePathSegment(id);
    }

    public String codeEnv(final ApplicationConfigurator.DSSNodeType nodeType, final CodeEnvModel.EnvLang envLanguage, final String envName) {
        final String nodeTypeLabel;
        // Only DESIGN and AUTOMATION map to a route label. Any other node type throws
        // IllegalArgumentException, and a null nodeType throws NullPointerException from the enum
        // switch.
        switch (nodeType) {
            case DESIGN:
                nodeTypeLabel = "design";
                break;
            case AUTOMATION:
                nodeTypeLabel = "automation";
                break;
            default:
                throw new IllegalArgumentException("Node type " + nodeType + " does not support code env feature");
        }

        // The language segment is the language info lowercased with the default locale and is not
        // escaped; only the env name is.
        return rootUrl + "/admin/code-envs/" + nodeTypeLabel + "/" + envLanguage.getLanguageInfo().toLowerCase() + "/" + escapePathSegment(envName) + "/";
    }

    private static String escapePathSegment(final String urlPart) {
        // Guava's path-segment escaper percent-encodes anything not allowed inside a single path
        // segment, including "/" and "?", and rejects null with a NullPointerException.
        return UrlEscapers.urlPathSegmentEscaper().escape(urlPart);
    }

    private static String escapeQueryStringSegment(final String urlPart) {
        // The form-parameter escaper writes a space as "+" and encodes "&" and "=", which keeps a
        // value inside its own query parameter.
        return UrlEscapers.urlFormParameterEscaper().escape(urlPart);
    }

}
