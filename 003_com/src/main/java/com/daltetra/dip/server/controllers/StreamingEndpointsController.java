/*
 * Serves the HTTP API for a project's streaming endpoints: listing, reading, creating and saving
 * them, collecting samples, testing Kafka, SQS and HTTP SSE connectivity, fetching a Kafka schema
 * and synchronizing a KSQL table or stream. Handlers generally resolve the caller and check a
 * project privilege inside a short read transaction. Stored data is read inside that transaction,
 * while slow or external work (the _NT service calls, sampling, KSQL) runs after it has closed,
 * using the AuthCtx captured inside it. Saving is the exception: the check, the service save and
 * the commit all run in one write transaction opened for the UI request. Every handler writes its
 * result through writeJSON instead of returning a value.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient;
import com.daltetra.dip.recipes.streaming.ksql.KsqlSynchronizer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class StreamingEndpointsController extends DIPInternalControllerBase {
    /**
     * Audit transformer that adds location fields to an audit record. It acts only when the record
     * holds both smartId and contextProjectKey: it resolves the smart id against that project and
     * writes the resolved project key as projectKey and the resolved id as folderId. A record
     * missing either key is left unchanged.
     */
    public static class SmartIdDecoder implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
            if (obj.get().has("smartId")  && obj.get().has("contextProjectKey")) {
                AnyLoc loc = AnyLoc.resolveSmart(obj.get().get("contextProjectKey").getAsString(), obj.get().get("smartId").getAsString());
                obj.with("projectKey", loc.getProjectKey());
                obj.with("folderId", loc.getId());
            }
        }
    }

    /**
     * Collaborators injected by Spring; apart from these and the static logger, the controller
     * keeps no state, so handlers share nothing between requests.
     */
    private @Autowired StreamingEndpointsDAO dao;
    private @Autowired TransactionService transactionService;
    private @Autowired ProjectsService projectsService;
    private @Autowired PermissionsService permissionsService;
    private @Autowired UIAuthService authService;
    private @Autowired StreamingEndpointService streamingEndpointService;
    private @Autowired NavigatorService navigatorService;
    private @Autowired AuditTrailService auditTrailService;
    private @Autowired TaggableObjectsService taggableObjectsService;
    private @Autowired InterestsService interestsService;

    /**
     * One row of the endpoint list: the taggable base fields built from the endpoint plus its type
     * string. It reports STREAMING_ENDPOINT as its taggable type, which is what tag and interest
     * enrichment use to classify the row.
     */
    public static class StreamingEndpointListItem extends TaggableObjectsService.TaggableListItem {
        public final String type;
        public StreamingEndpointListItem(StreamingEndpoint sr) {
            super(sr);
            this.type = sr.type;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.STREAMING_ENDPOINT;
        }

    }


    /**
     * Lists the project's endpoints, with edition info from tags and the caller's interests, after
     * a READ_CONF check. An endpoint whose list item cannot be built or tagged is logged and
     * skipped, so one broken endpoint does not fail the whole listing; an empty project yields an
     * empty list.
     */
    @AuditedCall({"msgType", "streamingendpoint-list", "projectKey", "${projectKey}", "streamingEdnpointId", "${id}"})
    @RequestMapping("/api/streaming-endpoints/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        List<StreamingEndpointListItem> heads;
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            heads = new ArrayList<>();
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // listUnsafe is reached only after checkPerm has returned, so the privilege check
            // above must stay before this loop.
            for(StreamingEndpoint sr : dao.listUnsafe(projectKey)) {
                try {
                    StreamingEndpointListItem head = new StreamingEndpointListItem(sr);
                    taggableObjectsService.setEditionInfoFromTags(sr, head);
                    heads.add(head);
                } catch (Exception e) {
                    logger.error("Failed to read streaming endpoint " + sr, e);
                }
            }
        }
            // Interest enrichment runs after the read transaction has closed, using the user
            // resolved inside it.
            interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        writeJSON(resp, heads);
    }


    /**
     * Returns only the names already used by endpoints of the project, as a JSON list of strings;
     * this check passes the request itself to checkPerm instead of a resolved AuthCtx.
     */
    @AuditedCall({"msgType", "streamingendpoint-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/streaming-endpoints/list-names")
    public void listNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {

        List<String> steamingEndpointsNames;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            steamingEndpointsNames = dao.listUsedNames(projectKey);
        }
        writeJSON(resp, steamingEndpointsNames);
    }

    /**
     * Returns one stored endpoint after a READ_CONF check. The lookup and the check share the read
     * transaction, and the endpoint is serialized only after that transaction has closed.
     */
    @AuditedCall({"msgType", "streamingendpoint-get", "projectKey", "${projectKey}", "streamingEdnpointId", "${id}"})
    @RequestMapping("/api/streaming-endpoints/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        StreamingEndpoint si;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            si = dao.getMandatory(projectKey, id);
        }
        writeJSON(resp, si);
    }

    /**
     * Creates an endpoint from a JSON prototype. The prototype is parsed before any
     * authentication, so malformed JSON fails before the privilege check. WRITE_CONF is checked
     * through permissionsService inside a read transaction, and create_NT runs only after that
     * transaction has closed.
     */
    @RequestMapping("/api/streaming-endpoints/create")
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String streamingEndpoint) throws Exception {
        StreamingEndpointService.StreamingEndpointProto proto = JSON.parse(streamingEndpoint, StreamingEndpointService.StreamingEndpointProto.class);
        // If user resolution or the privilege check throws, the method exits before create_NT, so
        // create_NT never receives the initial null.
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        StreamingEndpoint se = streamingEndpointService.create_NT(authCtx, projectKey, proto);
        writeJSON(resp, se);
    }
    @RequestMapping("/api/streaming-endpoints/save")
    public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String streamingEndpoint,
    		@RequestParam(required=false) String saveInfo) throws Exception {
		// Both inputs are parsed before the write transaction opens; saveInfo is optional and
		// TaggableObjectSaveInfo.parse is given null when it is absent.
		StreamingEndpoint si = JSON.parse(streamingEndpoint, StreamingEndpoint.class);
		TaggableObjectsService.TaggableObjectSaveInfo info = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);

    	// The WRITE_CONF check, the save and the commit share this write transaction; commit is
    	// reached only when the check and the save both succeed.
    	try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
    	    permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    	    StreamingEndpoint saved = streamingEndpointService.save(rwt, projectKey, si);
    		// Summary-only edits commit with an extra 60000 argument and the IF_NOT_ALL_EXPLICIT
    		// git commit policy, while full edits use the default commit. The message names the
    		// endpoint as projectKey.id, e.g. project PROJ and id ep1 give "Updated settings of
    		// streaming endpoint PROJ.ep1".
    		if (info.summaryOnly) {
                rwt.commit("Updated summary of streaming endpoint "+projectKey+"."+saved.id, 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    		} else {
                rwt.commit("Updated settings of streaming endpoint "+projectKey+"."+saved.id);
    		}
            // Only the version tag of the object returned by the service is sent back, not the
            // whole endpoint.
            writeJSON(resp, saved.versionTag);
    	}
    }

    /**
     * Returns navigator full info for an endpoint. The id is resolved as a smart id against
     * projectKey, while READ_CONF is checked on projectKey itself. The info is built inside the
     * read transaction and then completed by addInfo_NT after it has closed, for the same user.
     */
    @AuditedCall({"msgType", "streamingendpoint-get", "projectKey", "${projectKey}", "streamingEdnpointId", "${id}"})
    @RequestMapping("/api/streaming-endpoints/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        AuthCtx u;
        NavigatorService.StreamingEndpointFullInfo info;
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            info = navigatorService.getStreamingEndpointFullInfo(loc, projectKey, u);
        }
        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);
    }

    /**
     * Collects sample records from an endpoint definition submitted as JSON, so it does not have
     * to be saved. limit defaults to 100. timeout is taken in seconds and passed on in
     * milliseconds: the default 60 becomes 60000.
     */
    @AuditedCall({"msgType", "streamingendpoint-get", "projectKey", "${projectKey}", "streamingEdnpointId", "${id}"})
    @RequestMapping("/api/streaming-endpoints/collect-sample")
    public void collectSample(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                              @RequestParam("streamingEndpoint") String streamingEndpointStr,
                              @RequestParam(required = false, defaultValue = "100") int limit,
                              @RequestParam(required = false, defaultValue = "60") int timeout,
                              @RequestParam(required = false, defaultValue = "false") boolean inferStorageTypes) throws Exception {
        StreamingEndpoint streamingEndpoint = JSON.parse(streamingEndpointStr, StreamingEndpoint.class);
        AuthCtx authCtx;
        // A definition that names another project is rejected. A blank projectKey is accepted and
        // then overwritten with the request's key, so sampling always runs in the project whose
        // READ_CONF was checked.
        if (StringUtils.isNotBlank(streamingEndpoint.projectKey) && !streamingEndpoint.projectKey.equals(projectKey)) {
            throw new IllegalArgumentException("Cannot test endpoint in another project");
        }
        streamingEndpoint.projectKey = projectKey;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, streamingEndpointService.collectSample(authCtx, streamingEndpoint, limit, timeout * 1000, inferStorageTypes));
    }

    /**
     * Tests Kafka connectivity for a submitted endpoint definition, with the same project pinning
     * and READ_CONF check as collectSample. The audit event is emitted by hand after the result is
     * written, so a test that throws produces no streamingendpoint-test event.
     */
    @AuditInline
    @RequestMapping("/api/streaming-endpoints/test-kafka")
    public void testKafka(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam("streamingEndpoint") String streamingEndpointStr) throws Exception {
        StreamingEndpoint streamingEndpoint = JSON.parse(streamingEndpointStr, StreamingEndpoint.class);
        AuthCtx authCtx;
        if (StringUtils.isNotBlank(streamingEndpoint.projectKey) && !streamingEndpoint.projectKey.equals(projectKey)) {
            throw new IllegalArgumentException("Cannot test endpoint in another project");
        }
        streamingEndpoint.projectKey = projectKey;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, streamingEndpointService.testKafka_NT(authCtx, streamingEndpoint));
        auditTrailService.generic("streamingendpoint-test").with("projectKey",projectKey).with("streamingEndpointId", streamingEndpoint.id).emit();
    }
    
    /**
     * Same flow as testKafka, delegating to testSQS_NT and emitting the same
     * streamingendpoint-test event type.
     */
    @AuditInline
    @RequestMapping("/api/streaming-endpoints/test-sqs")
    public void testSQS(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam("streamingEndpoint") String streamingEndpointStr) throws Exception {
        StreamingEndpoint streamingEndpoint = JSON.parse(streamingEndpointStr, StreamingEndpoint.class);
        AuthCtx authCtx;
        if (StringUtils.isNotBlank(streamingEndpoint.projectKey) && !streamingEndpoint.projectKey.equals(projectKey)) {
            throw new IllegalArgumentException("Cannot test endpoint in another project");
        }
        streamingEndpoint.projectKey = projectKey;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, streamingEndpointService.testSQS_NT(authCtx, streamingEndpoint));
        auditTrailService.generic("streamingendpoint-test").with("projectKey",projectKey).with("streamingEndpointId", streamingEndpoint.id).emit();
    }

    /**
     * Same flow as testKafka, delegating to testHttpSSE_NT and emitting the same
     * streamingendpoint-test event type.
     */
    @AuditInline
    @RequestMapping("/api/streaming-endpoints/test-httpsse")
    public void testHttpSSE(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam("streamingEndpoint") String streamingEndpointStr) throws Exception {
        StreamingEndpoint streamingEndpoint = JSON.parse(streamingEndpointStr, StreamingEndpoint.class);
        AuthCtx authCtx;
        if (StringUtils.isNotBlank(streamingEndpoint.projectKey) && !streamingEndpoint.projectKey.equals(projectKey)) {
            throw new IllegalArgumentException("Cannot test endpoint in another project");
        }
        streamingEndpoint.projectKey = projectKey;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, streamingEndpointService.testHttpSSE_NT(authCtx, streamingEndpoint));
        auditTrailService.generic("streamingendpoint-test").with("projectKey",projectKey).with("streamingEndpointId", streamingEndpoint.id).emit();
    }

    /**
     * Outcome of syncKsql. done is true only once createTableOrStream has returned. reason is set
     * only when the sync is skipped because queries are running. failure holds the exception
     * message and its causes when any step inside the KSQL client block threw.
     */
    public static class KsqlSyncResult {
        public boolean done;
        public String reason, failure;
    }

    /**
     * Recreates the KSQL table or stream of a stored Kafka endpoint; requires WRITE_CONF. A
     * missing endpoint, a non-kafka type or a connection without a KSQL server URL is thrown as
     * IllegalArgumentException. Errors while talking to KSQL are caught and reported in the result
     * instead, so a JSON response is still written.
     */
    @AuditedCall({"msgType", "streamingendpoint-sync-ksql", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping("/api/streaming-endpoints/sync-ksql")
    public void syncKsql(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String streamingEndpointId,
                         @RequestParam boolean terminateQueries) throws Exception {

        AuthCtx authCtx;
        StreamingEndpoint se;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            se = streamingEndpointService.getOrNull(new AnyLoc(projectKey, streamingEndpointId));
            if (se == null) {
                throw new IllegalArgumentException("No streaming endpoint " + streamingEndpointId);
            }
        }
        if (! "kafka".equals(se.type)) {
            throw new IllegalArgumentException("Streaming endpoint " + streamingEndpointId + " is not a kafka endpoint");
        }
        // The params are expanded for the caller and set back on the endpoint, so the synchronizer
        // works with the expanded values. The connection they name is fetched as the caller and
        // must be a KafkaConnection.
        KafkaStreamingEndpointParams params = StreamingEndpointsRegistry.getMeta(se).getExpandedParams(authCtx, projectKey, se, KafkaStreamingEndpointParams.class);
        se.setParams(params);
        KafkaConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, params.connection, KafkaConnection.class);
        if(StringUtils.isBlank(connection.params.ksqlConnectionParams.serverUrl)) {
            throw new IllegalArgumentException("No KSQL url set on connection " + connection.name + " used by streaming endpoint " + streamingEndpointId);
        }
        KsqlSyncResult ret = new KsqlSyncResult();

        // The client is closed by try-with-resources whether the sync succeeds or fails.
        try (KsqlRESTClient client = new KsqlRESTClient(connection.getKSqlParameters())) {
            KsqlSynchronizer synchronizer = new KsqlSynchronizer(client);

            boolean doDrop, doSync;
            // If no KSQL object exists, it is created without a drop. If one exists and no queries
            // use it, it is dropped and recreated. If queries are running, it is dropped and
            // recreated only when terminateQueries is true; otherwise nothing changes. For
            // example, 2 running queries with terminateQueries false give done=false and reason
            // "There are 2 running queries using the streaming endpoint".
            if (synchronizer.getTypeIfExists(se) != null) {
                doDrop = true;

                List<String> queries = synchronizer.listQueries(se, false);
                if (!queries.isEmpty()) {
                    if (terminateQueries) {
                        doSync = true;
                    } else {
                        doSync = false;
                        ret.reason = "There are " + queries.size() + " running queries using the streaming endpoint";
                    }
                } else {
                    doSync = true;
                }
            } else {
                doDrop = false;
                doSync = true;
            }

            if (doSync) {
                if (doDrop) {
                    // terminateQueries is forwarded to the drop; when it is false, this branch is
                    // reached only when the query listing was empty.
                    synchronizer.dropTableOrStream(se, false, terminateQueries);
                }
                synchronizer.createTableOrStream(se);
                ret.done = true;
            } else {
                ret.done = false;
            }
        } catch (Exception e) {
            // When this runs, done is still false, because the only assignment to true comes after
            // createTableOrStream has returned.
            ret.failure = ExceptionUtils.getMessageWithCauses(e);
        }

        writeJSON(resp, ret);
    }

    /**
     * Fetches the Kafka schema for a submitted endpoint definition after the same project pinning
     * and READ_CONF check as the test handlers. It is audited under the streamingendpoint-test
     * event type, and only when the fetch did not throw.
     */
    @AuditInline
    @RequestMapping("/api/streaming-endpoints/fetch-kafka-schema")
    public void fetchKafkaSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam("streamingEndpoint") String streamingEndpointStr) throws Exception {
        StreamingEndpoint streamingEndpoint = JSON.parse(streamingEndpointStr, StreamingEndpoint.class);
        AuthCtx authCtx;
        if (StringUtils.isNotBlank(streamingEndpoint.projectKey) && !streamingEndpoint.projectKey.equals(projectKey)) {
            throw new IllegalArgumentException("Cannot test endpoint in another project");
        }
        streamingEndpoint.projectKey = projectKey;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, streamingEndpointService.fetchKafkaSchema_NT(authCtx, streamingEndpoint));
        auditTrailService.generic("streamingendpoint-test").with("projectKey",projectKey).with("streamingEndpointId", streamingEndpoint.id).emit();
    }

    /**
     * Used by list to log endpoints that could not be turned into list items.
     */
    private static Logger logger = Logger.getLogger("dku.streamingendpoints.controller");
}
