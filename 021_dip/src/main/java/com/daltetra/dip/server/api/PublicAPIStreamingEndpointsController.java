/*
 * Spring controller that serves the public REST routes for a project's streaming endpoints: list,
 * read, create (from a raw definition or from a connection), modify, delete, read and replace the
 * schema, and sample kafka or HTTP SSE endpoints. Every handler resolves the caller's AuthCtx from
 * the request and checks a project privilege inside a transaction, READ_CONF for plain reads and
 * WRITE_CONF for changes and sampling, then hands off to the DAO or StreamingEndpointService and
 * writes JSON to the response. Changes run in a write transaction opened as the caller and
 * committed with a message that is also returned to the client. The two create handlers emit their
 * audit event themselves after the commit, while the other handlers are audited through
 * @AuditedCall.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.StreamingConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * API to manage streaming endpoints
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/streamingendpoints")
public class PublicAPIStreamingEndpointsController extends PublicAPIControllerBase {

	static DKULogger logger = DKULogger.getLogger("dip.api.streamingendpoints");
	
	/**
	 * Supplies plain read transactions and write transactions bound to the caller; each write
	 * handler here commits its transaction explicitly with a message.
	 */
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private MetaAuthService authService;
	@Autowired
	private IPermissionsService permissionsService;
	@Autowired
	private StreamingEndpointService streamingEndpointService;
	@Autowired
	private StreamingEndpointsDAO streamingEndpointsDAO;
	@Autowired
	private ConnectionsDAO connectionsDAO;
	@Autowired
	private FlowGraphService flowGraphService;
	@Autowired
	private AuditTrailService auditTrailService;
	
	/**
	 * Returns every endpoint of the project as one JSON array, under READ_CONF.
	 */
	@AuditedCall({"msgType", "streamingendpoint-list", "projectKey", "${projectKey}"})
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public void listJobs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		// Read handlers resolve auth inside the read transaction, while write handlers resolve it
		// first because beginWriteAsLoggedInUser needs the AuthCtx to open.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.READ_CONF});
			List<StreamingEndpoint> ret = streamingEndpointsDAO.list(projectKey);
			writeJSON(resp, ret);
		}
	}

	/**
	 * The ".+" pattern keeps an id containing dots whole, since Spring's default matching would
	 * otherwise treat the text after the last dot as a file extension.
	 */
	@AuditedCall({"msgType", "streamingendpoint-get", "projectKey", "${projectKey}", "streamingEndpointId",
			"${streamingEndpointId}"})
	@RequestMapping(value = "/{streamingEndpointId:.+}", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
			@PathVariable String streamingEndpointId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.READ_CONF});
			writeJSON(resp, streamingEndpointsDAO.getMandatoryUnsafe(projectKey, streamingEndpointId));
		}
	}

	@AuditedCall({"msgType", "streamingendpoint-delete", "projectKey", "${projectKey}", "streamingEndpointId",
			"${streamingEndpointId}"})
	@RequestMapping(value = "/{streamingEndpointId:.+}", method = RequestMethod.DELETE)
	public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
			@PathVariable String streamingEndpointId) throws Exception {
		// Built once, before the transaction, so the commit and the response carry the same text,
		// for example "Deleted streaming endpoint P1.ep1".
		String commitMessage = "Deleted streaming endpoint " + projectKey + "." + streamingEndpointId;
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
			streamingEndpointService.performDeletion(authCtx, projectKey, streamingEndpointId, null);
			// Drops the project's cached flow graph as part of the deletion, before the commit.
			flowGraphService.invalidateCache(projectKey);
			t.commit(commitMessage);
		}
		// Written after the try block closes, so the client only gets the message once the commit
		// succeeded.
		writeMessage(resp, commitMessage);
	}

	@AuditedCall({"msgType", "streamingendpoint-read-schema", "projectKey", "${projectKey}", "streamingEndpointId",
			"${streamingEndpointId}"})
	@RequestMapping(value = "/{streamingEndpointId}/schema", method = RequestMethod.GET)
	public void getSchema(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
			@PathVariable String streamingEndpointId) throws Exception {
		// Declared outside the try so the read transaction is closed before the schema is
		// serialized to the response.
		StreamingEndpoint se;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.READ_CONF});
			se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
		}
		writeJSON(resp, se.schema);
	}

	@AuditedCall({"msgType", "streamingendpoint-save-schema", "projectKey", "${projectKey}", "streamingEndpointId",
			"${streamingEndpointId}"})
	@RequestMapping(value = "/{streamingEndpointId}/schema", method = RequestMethod.PUT)
	public void setSchema(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
			@PathVariable String streamingEndpointId) throws Exception {
		// The body is validated before auth and privileges, so a malformed schema is rejected
		// without touching the store; an empty columns array passes, but each listed column needs
		// both a name and a type.
		Schema schema = getRequestBodyAs(req, Schema.class);
		require(schema.getColumns() != null, "The columns[] array is mandatory");
		for (SchemaColumn col : schema.getColumns()) {
			require(col.getName() != null, "column name is missing");
			require(col.getType() != null, "column type is missing or invalid");
		}

		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		String message;
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
			StreamingEndpoint se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
			// Marks the stored schema as set by the user before it replaces the endpoint's current
			// schema wholesale.
			schema.userModified = true;
			se.schema = schema;
			streamingEndpointService.save(t, projectKey, se, false);

			message = "Saved streaming endpoint schema for " + se.getFullId();
			t.commit(message);
		}
		// The message goes out as a JSON string, unlike delete and modify, which use writeMessage.
		writeJSON(resp, message);
	}

	/**
	 * Response for the create routes that also carries the new endpoint's id, so the client can
	 * address it in later calls.
	 */
	public static class ResponseMessageWithId extends ResponseMessage {
		public String id;

		public ResponseMessageWithId(String id, String msg) {
			super(msg);
			this.id = id;
		}
	}


	@AuditInline
	@RequestMapping(value = "/", method = RequestMethod.POST)
	public void add(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey)
			throws Exception
	{
		// Read as a raw JsonObject so required fields can be checked and projectKey filled in
		// before binding to StreamingEndpoint.
		JsonObject seObject = getRequestBodyAs(req, JsonObject.class);
		require(seObject.has("id") && StringUtils.isNotBlank(seObject.get("id").getAsString()),
            "Required field 'id' is missing.");
		require(seObject.has("type") && StringUtils.isNotBlank(seObject.get("type").getAsString()),
			"Required field 'type' is missing.");
		// A non-empty projectKey in the body must equal the URL key; a missing, null or empty one
		// is replaced by it, so {"projectKey":""} for URL key P1 ends up as "P1".
		if (seObject.has("projectKey") && !seObject.get("projectKey").isJsonNull() && seObject.get("projectKey").getAsString().length() > 0) {
			require(seObject.get("projectKey").getAsString().equals(projectKey),
				"Streaming endpoint projectKey does not match the requested URL");
		} else {
			seObject.addProperty("projectKey", projectKey);
		}
		require(seObject.has("params") && !seObject.get("params").isJsonNull(),
			"Required field 'params' is missing.");

		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		// Parsed only after projectKey was filled in, so se.projectKey is never empty in the
		// commit message or audit event.
		StreamingEndpoint se = JSON.parse(seObject, StreamingEndpoint.class);
		String commitMessage = "Created streaming endpoint " + se.id + " in " + se.projectKey;
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.WRITE_CONF});

			streamingEndpointService.create_T(authCtx, projectKey, se);

			t.commit(commitMessage);
		}

		// Emitted after the write try block, so a creation that throws (privilege, service or
		// commit) produces no create audit event.
		auditTrailService.generic("streamingendpoint-create")
				.with("projectKey", se.projectKey)
				.with("streamingEndpointId", se.id)
				.with("type", se.type)
				.emit();

		writeJSON(resp, new ResponseMessageWithId(se.id, commitMessage));
	}

	/**
	 * Request body for creation from a connection; creationSettings starts non-null, so the
	 * connectionId check below can read it even when the body omits the object and the
	 * deserializer keeps the initializer.
	 */
	private static class ManagedStreamingEndpointCreation {
		public String id;
		public StreamingEndpointService.StreamingEndpointCreationSettings creationSettings = new StreamingEndpointService.StreamingEndpointCreationSettings();
	}

	@AuditInline
	@RequestMapping(value = "/managed", method = RequestMethod.POST)
	public void addManaged(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey)
			throws Exception
	{
		ManagedStreamingEndpointCreation creation = getRequestBodyAs(req, ManagedStreamingEndpointCreation.class);
		require(StringUtils.isNotBlank(creation.id), "Required field 'id' is missing.");
		require(StringUtils.isNotBlank(creation.creationSettings.connectionId), "Required field 'creationSettings.connectionId' is missing.");

		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		// The connection is looked up for this caller in its own read transaction before any
		// privilege check or write, and anything that is not a StreamingConnection is rejected
		// with its type in the error.
		try (Transaction t = transactionService.beginRead()) {
			DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, creation.creationSettings.connectionId);
			if (!(c instanceof StreamingConnection))
				throw new IllegalArgumentException("Invalid connection type for streaming endpoints : " + c.getType());
		}

		String commitMessage = "Created streaming endpoint " + creation.id + " in " + projectKey;
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
			// Unlike add, the service builds the endpoint from the id and creation settings rather
			// than from a full definition.
			streamingEndpointService.create_T(authCtx, projectKey, creation.id, creation.creationSettings);
			t.commit(commitMessage);
		}

		// Same event name as add, but without a type field, since no endpoint object is built
		// here.
		auditTrailService.generic("streamingendpoint-create")
				.with("projectKey", projectKey)
				.with("streamingEndpointId", creation.id)
				.emit();

		writeJSON(resp, new ResponseMessageWithId(creation.id, commitMessage));
	}


	@AuditedCall({"msgType", "streamingendpoint-modify", "projectKey", "${projectKey}", "streamingEndpointId",
			"${streamingEndpointId}"})
	@RequestMapping(value = "/{streamingEndpointId:.+}", method = RequestMethod.PUT)
	public void modify(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
			@PathVariable String streamingEndpointId) throws Exception {
		// The body may leave out id and projectKey, but if present they must match the URL; the
		// URL values are then written into the object so the save always targets the addressed
		// endpoint.
		StreamingEndpoint se = getRequestBodyAs(req, StreamingEndpoint.class);
		require(se.id == null || se.id.equals(streamingEndpointId),
			"Streaming endpoint id does not match the requested URL");
		require(StringUtils.isEmpty(se.projectKey) || se.projectKey.equals(projectKey),
			"Streaming endpoint projectKey does not match the requested URL");
		se.id = streamingEndpointId;
		se.projectKey = projectKey;

		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		String commitMessage = "Modify streaming endpoint " + projectKey + "." + streamingEndpointId;
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.WRITE_CONF});

			// The stored endpoint must exist; it is loaded only to recover params.
			StreamingEndpoint oldSe = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
			// A body without params keeps the stored ones, so a partial update does not wipe them;
			// every other field comes from the body as sent.
			if (se.getParams() == null) {
				se.setParams(oldSe.getParams());
			}
			streamingEndpointService.save(t, projectKey, se, false);

			t.commit(commitMessage);
		}

		writeMessage(resp, commitMessage);
	}



	/**
	 * Body for the sample routes: limit is the number of records to collect (default 10), and
	 * timeout is in seconds (default 60), converted to milliseconds before the call.
	 */
	public static class StreamingEndpointTestSettings {
		public boolean inferStorageTypes;
		public int limit = 10;
		public int timeout = 60;
	}

	/**
	 * Needs WRITE_CONF even though nothing is saved, and works only on an endpoint whose stored
	 * type is exactly "kafka".
	 */
	@AuditedCall({"msgType", "streamingendpoint-test", "projectKey", "${projectKey}", "streamingEndpointId",
			"${streamingEndpointId}"})
	@RequestMapping(value = "/{streamingEndpointId}/actions/testAndDetectSettings/kafka", method = RequestMethod.POST)
	public void testKafka(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String streamingEndpointId) throws Exception {
		StreamingEndpointTestSettings settings = getRequestBodyAs(req, StreamingEndpointTestSettings.class);
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		try(Transaction t = transactionService.beginRead()) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
			StreamingEndpoint se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
			if (!"kafka".equals(se.type)) {
				throw new IllegalArgumentException("Streaming endpoint is not a kafka endpoint ("+se.type+")");
			}
			// Runs inside the read transaction; timeout 60 becomes 60000 ms, and the collected
			// sample, with storage types inferred only when the flag is set, is the response body.
			writeJSON(resp, streamingEndpointService.collectSample(authCtx, se, settings.limit, settings.timeout * 1000,
					settings.inferStorageTypes));
		}
	}

	/**
	 * Same flow as testKafka, but accepts only endpoints of type "httpsse".
	 */
	@AuditedCall({"msgType", "streamingendpoint-test", "projectKey", "${projectKey}", "streamingEndpointId",
			"${streamingEndpointId}"})
	@RequestMapping(value = "/{streamingEndpointId}/actions/testAndDetectSettings/httpsse", method = RequestMethod.POST)
	public void testHttpSSE(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
							@PathVariable String streamingEndpointId) throws Exception {
		StreamingEndpointTestSettings settings = getRequestBodyAs(req, StreamingEndpointTestSettings.class);
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		try(Transaction t = transactionService.beginRead()) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey,
					new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
			StreamingEndpoint se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
			if (!"httpsse".equals(se.type)) {
				throw new IllegalArgumentException("Streaming endpoint is not a HTTP SSE endpoint ("+se.type+")");
			}
			writeJSON(resp, streamingEndpointService.collectSample(authCtx, se, settings.limit, settings.timeout * 1000,
					settings.inferStorageTypes));
		}
	}

}
