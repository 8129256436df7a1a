/*
 * Sends the job kernel's HTTP calls to the backend on the loopback address, at the port given by
 * the DKU_BACKEND_PORT environment variable. Each request is built by newGet, newPost, newPut or
 * newDelete, which append the path to baseURI and set an API ticket header taken from
 * APITicketService plus the additional headers from InternalAPIClient. The public methods post
 * form fields through postFormToJSON, turning complex values into JSON strings and mapping the
 * reply to the given type. The build-permit calls form a sequence: askBuildPermit returns an
 * identifier that waitBuildPermit and releaseBuildPermit then pass back.
 */
package com.daltetra.dip.dataflow.kernel.slave;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.jobrunner.JobRunner;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.kernel.master.locking.PermitStatus;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.intercom.t.JobsIntercomController;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.google.gson.JsonObject;

import java.io.IOException;

public class JobKernelAPIClient extends InternalAPIClient {

    /**
     * Supplies the secret that every request built by this client carries.
     */
    private final APITicketService apiTicketService;

    public JobKernelAPIClient(APITicketService apiTicketService) {
        // If DKU_BACKEND_PORT is unset or not a number, Integer.parseInt throws
        // NumberFormatException and no client is built.
        super("http://127.0.0.1:" + Integer.parseInt(System.getenv("DKU_BACKEND_PORT")), null, false);
        this.apiTicketService = apiTicketService;
    }

    private void addHeader(HttpRequest req) throws Exception {
        // A ticket is requested from the service for every request built.
        req.setHeader("X-DKU-APITicket", apiTicketService.getSingleTicket().getSecret());
    }

    protected HttpGet newGet(String u) throws Exception {
        // The path is joined to baseURI with a single "/" between them.
        HttpGet get = new HttpGet(baseURI + "/" + u);
        addHeader(get);
        // The ticket header is set first, then the headers from InternalAPIClient.
        setAdditionalHeadersInRequest(get);
        return get;
    }

    protected HttpPost newPost(String u) throws Exception {
        HttpPost post = new HttpPost(baseURI + "/" + u);
        addHeader(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    protected HttpPut newPut(String u) throws Exception {
        HttpPut put = new HttpPut(baseURI + "/" + u);
        addHeader(put);
        setAdditionalHeadersInRequest(put);
        return put;
    }

    protected HttpDelete newDelete(String u) throws Exception {
        HttpDelete delete = new HttpDelete(baseURI + "/" + u);
        addHeader(delete);
        setAdditionalHeadersInRequest(delete);
        return delete;
    }

    /**
     * The activity travels as a JSON string; the returned string is the permit identifier that the
     * wait and release calls expect.
     */
    public String askBuildPermit(Job job, SerializedJobActivity activity) throws IOException {
        return postFormToJSON("/dip/api/tintercom/jobs/ask-build-permit", String.class, "jobProjectKey", job.def.projectKey, "jobId", job.def.id, "activity", JSON.json(activity));
    }

    /**
     * timeoutMs is sent as a form field, and the reply is read as a PermitStatus.
     */
    public PermitStatus waitBuildPermit(Job job, SerializedJobActivity activity, String permitIdentifier, long timeoutMs) throws IOException {
        return postFormToJSON("/dip/api/tintercom/jobs/wait-build-permit", PermitStatus.class, "jobProjectKey", job.def.projectKey, "jobId", job.def.id, "permitIdentifier", permitIdentifier, "timeoutMs", timeoutMs);
    }

    /**
     * Takes the identifier from askBuildPermit; the reply body is read as Void.
     */
    public void releaseBuildPermit(Job job, String permitId) throws IOException {
        postFormToJSON("/dip/api/tintercom/jobs/release-build-permit", Void.class, "jobProjectKey", job.def.projectKey, "jobId", job.def.id, "permitIdentifier", permitId);
    }

    /**
     * The whole job definition and the activity status are sent as JSON strings.
     */
    public void onActivityStarted(JobDef jobDef, SerializedJobActivityStatus activity) throws APIError.APIErrorException, IOException {
        postFormToJSON("/dip/api/tintercom/jobs/activity-started", Void.class, "jobDef", JSON.json(jobDef), "activity", JSON.json(activity));
    }

    /**
     * Besides the job definition and activity, the ActivityDoneContext is sent as JSON under the
     * field "scenarioCtx".
     */
    public void onActivityDone(JobDef jobDef, SerializedJobActivityStatus activity, JobRunner.ActivityDoneContext adsc) throws APIError.APIErrorException, IOException {
        postFormToJSON("/dip/api/tintercom/jobs/activity-done", Void.class, "jobDef", JSON.json(jobDef), "activity", JSON.json(activity), "scenarioCtx", JSON.json(adsc));
    }

    /**
     * The reply is mapped to JobsIntercomController.ActivityChecksResults.
     */
    public JobsIntercomController.ActivityChecksResults runChecksForActivity(JobDef jobDef, SerializedJobActivityStatus activity) throws APIError.APIErrorException, IOException {
        return postFormToJSON("/dip/api/tintercom/jobs/run-checks-for-activity", JobsIntercomController.ActivityChecksResults.class, "jobDef", JSON.json(jobDef), "activity", JSON.json(activity));
    }

    /**
     * Identifies the job by project key and id instead of a full JobDef.
     */
    public void statusUpdate(String jobProjectKey, String jobId, CoreJobStatus status) throws APIError.APIErrorException, IOException {
        postFormToJSON("/dip/api/tintercom/jobs/status-update", Void.class, "jobProjectKey", jobProjectKey, "jobId", jobId, "status", JSON.json(status));
    }

    /**
     * The audit object is sent as its JSON string under the field "obj".
     */
    public void emitUserAudit(String jobProjectKey, String jobId, JsonObject obj) throws APIError.APIErrorException, IOException {
        postFormToJSON("/dip/api/tintercom/jobs/emit-audit", Void.class, "jobProjectKey", jobProjectKey, "jobId", jobId, "obj", JSON.json(obj));
    }

    /**
     * Uses the recipes endpoint and identifies the recipe by project key and recipe name instead
     * of a job.
     */
    public void emitRecipeWt1Event(String projectKey, String recipeName, String eventName, JsonObject payload) throws IOException {
        postFormToJSON("/dip/api/tintercom/recipes/emit-wt1", Void.class, "projectKey", projectKey, "recipeName", recipeName, "eventName", eventName, "payload", JSON.json(payload));
    }
}
