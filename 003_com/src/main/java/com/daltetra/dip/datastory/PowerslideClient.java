/*
 * HTTP client for the Stories server's REST API, built on ProxyUserAPIClient. Story operations
 * turn a workspace story into a DatastoryDTO body, send it to paths under v2/api/dashboards and
 * read back an id or the stored fields; the status check uses the older api/datastory path.
 * Requests carry the API key as a bearer token, and timeouts come from application params. JSON
 * responses go through handleJSONResp, which passes handlePowerslideError to the superclass so
 * that server error bodies become APIErrorException.
 */
package com.daltetra.dip.datastory;

import com.daltetra.common.rpc.ProxyUserAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.com.google.common.io.ByteStreams;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class PowerslideClient extends ProxyUserAPIClient {
    private static final String BASE_URL = "api/datastory";
    private static final String BASE_URL_V2 = "v2/api/dashboards";

    /**
     * One dataset entry in a create body: datasetName receives the workspace object's reference
     * id, and id receives the workspace object id.
     */
    private static class DatasetRef {
        public final String projectKey;
        public final String datasetName;
        public final String id;

        public DatasetRef(String projectKey, String datasetName, String id) {
            this.projectKey = projectKey;
            this.datasetName = datasetName;
            this.id = id;
        }
    }

    /**
     * Shared request body for create, duplicate and update; each call fills only the fields it
     * needs and leaves the rest null. datasets starts empty, so a story without references is sent
     * with an empty list.
     */
    private static class DatastoryDTO {
        public String title;
        public String description;
        public String workspaceKey;
        public String workspaceName;
        public List<DatasetRef> datasets = new ArrayList<>();
    }

    private static class DatastoryCreationResponse {
        public String datastoryId;
    }

    /**
     * Only dashboardId is used, as the id of the new copy.
     */
    private static class DatastoryDuplicationResponse {
        public String dashboardId;
        public String status;
    }

    /**
     * title and description are copied back onto the caller's story.
     */
    private static class DatastoryUpdateResponse {
        public String title;
        public String description;
        public String status;
    }

    private static class DatastoryStatus {
        public String status;
    }

    /**
     * code is typed as Object because it may arrive as a JSON object, whose "key" entry
     * handlePowerslideError can use as the reason.
     */
    private static class PowerslideAPIError {
        public String status;
        public Object code;
        public String title;
        public String message;
    }

    /**
     * The apiKey given here is the value that setAuth reads back when it builds the Authorization
     * header.
     */
    public PowerslideClient(AuthCtx authCtx, String baseURI, String apiKey) {
        super(authCtx, baseURI, apiKey, true);
    }

    @Override
    protected void setAuth(HttpRequest method) {
        // use bearer authentication instead of basic authentication
        method.setHeader("Authorization", "Bearer " + apiKey);
    }


    @Override
    protected int getConnectTimeout() {
        // Uses the param when it is set, else 20000.
        return ApplicationConfigurator.getParams().getIntParam("dku.powerslide.connectTimeout", 20000);
    }

    @Override
    protected int getSocketTimeout() {
        // Uses the param when it is set, else 0.
        return ApplicationConfigurator.getParams().getIntParam("dku.powerslide.socketTimeout", 0);
    }

    public String createStory(Workspace workspace, Workspace.Story data) throws IOException {
        DatastoryDTO datastoryDTO = new DatastoryDTO();
        Function<String, Workspace.WorkspaceObject> findObjectInWorkspace = id -> WorkspacesService.findDatasetWithId(workspace, id);
        // References that findDatasetWithId cannot resolve in the workspace are dropped by the
        // nonNull filter. Example: references [a, b] where only a exists give one DatasetRef. Null
        // references keep the empty default list.
        if(data.references != null) {
            datastoryDTO.datasets = data.references.stream()
                .map(findObjectInWorkspace)
                .filter(Objects::nonNull)
                .map(wo -> new DatasetRef(wo.reference.projectKey, wo.reference.id, wo.id))
                .collect(Collectors.toList());
        }
        datastoryDTO.title = data.title;
        datastoryDTO.description = data.description;
        datastoryDTO.workspaceKey = workspace.workspaceKey;
        datastoryDTO.workspaceName = workspace.getDisplayName();

        // A POST to the v2 base path creates the story.
        DatastoryCreationResponse resp = postObject(BASE_URL_V2, DatastoryCreationResponse.class, datastoryDTO);
        return resp.datastoryId;
    }

    public String duplicateStory(Workspace workspace, String dataStoryId, @Nullable String newTitle) throws IOException {
        DatastoryDTO datastoryDTO = new DatastoryDTO();
        // A null newTitle stays null in the body.
        datastoryDTO.title = newTitle;
        datastoryDTO.workspaceKey = workspace.workspaceKey;
        // Example: id abc posts to v2/api/dashboards/abc/duplicate; only workspaceKey and title
        // are set.
        DatastoryDuplicationResponse resp = postObject(buildDatastoryPathV2(dataStoryId, "duplicate"), DatastoryDuplicationResponse.class, datastoryDTO);
        return resp.dashboardId;
    }

    public void updateStory(Workspace workspace, Workspace.Story data) throws IOException {
        DatastoryDTO datastoryDTO = new DatastoryDTO();
        datastoryDTO.title = data.title;
        datastoryDTO.description = data.description;

        // A PUT to v2/api/dashboards/{id}, so data.id must identify an existing story; only title
        // and description are sent.
        DatastoryUpdateResponse resp = putObject(buildDatastoryPathV2(data.id), DatastoryUpdateResponse.class, datastoryDTO);
        // The caller's story is overwritten with the values from the response.
        data.title = resp.title;
        data.description = resp.description;
    }

    public void deleteStory(String dataStoryId) throws IOException {
        // Void.class because no response body is used.
        delete(buildDatastoryPathV2(dataStoryId), Void.class);
    }

    public byte[] getThumbnail(String dataStoryId) throws IOException {
        // The response stream is read fully and then closed by try-with-resources.
        try(InputStream thumbnail = getFormToInputStream(buildDatastoryPathV2(dataStoryId, "thumbnail"))) {
            return ByteStreams.toByteArray(thumbnail);
        }
    }

    public void getStoryStatus() throws IOException {
        get(BASE_URL, DatastoryStatus.class);
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        // Same handling as the superclass, except that error responses are converted by
        // handlePowerslideError.
        return super.handleJSONResp(resp, ofClazz, this::handlePowerslideError);
    }

    public IOException handlePowerslideError(HttpResponse resp) {
        PowerslideAPIError powerslideAPIError;
        try {
            // If the error body is not parseable JSON, the parse exception itself is returned as
            // the error.
            powerslideAPIError = JSON.parse(resp.getEntity().getContent(), PowerslideAPIError.class);
        } catch (IOException e) {
            return e;
        }
        // The title is used first. If it is blank and code is a JSON object, its "key" entry is
        // used instead. Example: a blank title with code {"key":"NOT_FOUND"} gives "NOT_FOUND",
        // and a missing key gives "".
        String reason = powerslideAPIError.title;
        if(StringUtils.isBlank(reason) && powerslideAPIError.code instanceof Map) {
            Map<String, Object> values = (Map<String, Object>) powerslideAPIError.code;
            reason = values.getOrDefault("key", "").toString();
        }
        // The HTTP status code is attached along with the server's own status string.
        APIError apiError = new APIError(powerslideAPIError.status, reason, resp.getStatusLine().getStatusCode());
        return new APIError.APIErrorException(apiError);
    }

    private String buildDatastoryPathV2(String datastoryId) {
        return BASE_URL_V2 + "/" + datastoryId;
    }

    /**
     * Example: id abc and path thumbnail give v2/api/dashboards/abc/thumbnail.
     */
    private String buildDatastoryPathV2(String datastoryId, String path) {
        return BASE_URL_V2 + "/" + datastoryId + "/" + path;
    }
}
