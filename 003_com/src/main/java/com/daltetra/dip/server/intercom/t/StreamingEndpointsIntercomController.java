/*
 * Serves internal HTTP calls that read and change streaming endpoints: their schema, their stored
 * config, their location info, and a live stream of their data. Each handler follows the same
 * order: open a transaction together with the caller's auth context, check a project-level
 * privilege, then load the endpoint through the DAO or write through the dataset writing service.
 * Reads combine a read transaction with a ticket-or-key auth context. The one write uses a write
 * transaction built from the request. Work that can be long, building location info or pushing
 * data, runs after those resources are closed, using values captured inside them.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.KernelStreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusher;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusherFactory;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class StreamingEndpointsIntercomController extends DIPInternalControllerBase {

    @Autowired private DatasetWritingService datasetWritingService;
    @Autowired private TransactionService transactionService;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private KernelStreamingEndpointService kernelStreamingEndpointService;
    @Autowired private MetaAuthService authService;
    @Autowired private ProjectsService projectsfService;
    @Autowired private FutureService futureService;

    /**
     * Audit hook for calls that log a full endpoint id. It splits that id with AnyLoc.resolveFull
     * and adds its project key and endpoint id to the audit record. Records without a
     * streamingEndpointFullId key pass through unchanged.
     */
    public static class FullIDTransformer implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
            if (obj.has("streamingEndpointFullId")) {
                AnyLoc loc = AnyLoc.resolveFull(obj.get().get("streamingEndpointFullId").getAsString());
                obj.with("projectKey", loc.getProjectKey());
                obj.with("streamingEndpointId", loc.getId());
            }
        }
    }

    @SuppressWarnings("unused")
    @AuditedCall(value={"msgType", "streaming-endpoint-set-schema", "streamingEndpointFullId", "${streamingEndpointFullId}"}, transformer = FullIDTransformer.class)
    @RequestMapping("/api/tintercom/streaming-endpoints/set-schema")
    public void setSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String streamingEndpointFullId, String schemaData) throws Exception {
        Schema schema = JSON.parse(schemaData, Schema.class);
        AnyLoc loc = AnyLoc.resolveFull(streamingEndpointFullId);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            projectsfService.checkPerm(t.getUser(), loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // A commit is issued only when the writing service returns true. On false the
            // transaction is closed by try-with-resources without a commit call.
            if (datasetWritingService.writeStreamingEndpointSchema(t.getUser(), loc, schema)) {
                t.commit("Updated streaming endpoint \"" + loc.getFullName() + "\" schema");
            }
        }
    }

    @SuppressWarnings("unused")
    @AuditedCall(value={"msgType", "streaming-endpoint-read-meta", "streamingEndpointFullId", "${streamingEndpointFullId}"}, transformer = FullIDTransformer.class)
    @RequestMapping("/api/tintercom/streaming-endpoints/get-schema")
    public void getSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String streamingEndpointFullId) throws Exception {
        AnyLoc loc = AnyLoc.resolveFull(streamingEndpointFullId);
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            projectsfService.checkPerm(authCtx, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The response is written while the read transaction and auth usage are still open, so
            // serialisation happens inside their scope.
            writeJSON(resp, streamingEndpointsDAO.getMandatory(loc).schema);
        }
    }

    @AuditedCall({"msgType", "streaming-endpoint-get-info", "projectKey", "${projectKey}", "folderId", "${lookup}"})
    @RequestMapping("/api/tintercom/streaming-endpoints/get-info")
    public @ResponseBody CodeBasedRecipeDatasetInfoHelper.LocationInfo getManagedFolderPath(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String id,
            @RequestParam(required = false) boolean sensitiveInfo) throws Exception {
        AuthCtx authCtx;
        StreamingEndpoint se;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsfService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The lookup runs only after the READ_CONF check passes, so an unauthorised caller
            // never reaches the DAO.
            se = streamingEndpointsDAO.getMandatoryUnsafe(projectKey, id);
        }
        return new CodeBasedRecipeDatasetInfoHelper().getStreamingEndpointLocationInfo_NT(authCtx, se, sensitiveInfo);
    }

    @SuppressWarnings("unused")
    @AuditedCall({"msgType", "streaming-endpoint-get-info", "projectKey", "${projectKey}", "folderId", "${lookup}"})
    @RequestMapping("/api/tintercom/streaming-endpoints/read-config")
    public void getStreamingEndpointConfig(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String name) throws Exception {
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            projectsfService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            StreamingEndpoint se = streamingEndpointsDAO.getMandatoryUnsafe(projectKey, name);
            writeJSON(resp, se);
        }
    }

    @SuppressWarnings("unused")
    @AuditedCall({"msgType", "streaming-endpoint-read-data", "projectKey", "${projectKey}", "datasetName", "${name}"})
    @RequestMapping("/api/tintercom/streaming-endpoints/read-data")
    public void streamData(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String name,
                           @RequestParam("settings") String settingsStr) throws Exception {
        KernelStreamingEndpointService.StreamingEndpointStreamingRequestSettings settings = new KernelStreamingEndpointService.StreamingEndpointStreamingRequestSettings();
        if (StringUtils.isNotBlank(settingsStr)) {
            settings = JSON.parse(settingsStr, KernelStreamingEndpointService.StreamingEndpointStreamingRequestSettings.class);
        }
        StreamingEndpoint se;
        StreamingEndpointSimplePusher driver;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            projectsfService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Both the endpoint and the pusher are obtained while the auth context is open,
            // because the factory needs authCtx to build the pusher.
            se = streamingEndpointsDAO.getMandatoryUnsafe(projectKey, name);
            driver = new StreamingEndpointSimplePusherFactory().build(authCtx, se, false);
        }
        // Streaming happens after the transaction and auth usage are closed, so a long-running
        // stream holds neither. It relies only on the captured endpoint and driver.
        kernelStreamingEndpointService.streamEndpointToHttp(resp, settings, se, driver);
    }

    /**
     * Logger for the dku.streaming category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.streaming");
}
