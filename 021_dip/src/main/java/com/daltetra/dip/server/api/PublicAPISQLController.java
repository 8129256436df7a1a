/*
 * Exposes an HTTP API that runs SQL, Hive, Impala or Spark queries as streaming sessions. A POST
 * to /queries/ validates the request, turns it into one connection name, checks privileges and
 * starts the query. It then returns session info that includes a queryId. GET
 * /queries/{queryId}/stream checks privileges again against that query's connection and streams
 * the rows. GET /queries/{queryId}/finish-streaming verifies the query. Authentication and
 * permission checks run inside short read transactions, while starting, streaming and verifying
 * the query happen after those transactions close.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.server.services.SQLQueryStreamService;
import com.daltetra.dip.server.services.SQLQueryStreamService.SQLQueryRequest;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.server.services.SQLQueryStreamService.SQLStreamingSessionInfo;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/sql")
public class PublicAPISQLController extends PublicAPIControllerBase {

	@Autowired private TransactionService transactionService;
	@Autowired private MetaAuthService authService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private SQLQueryStreamService service;
	@Autowired private AuditTrailService auditTrailService;


	static DKULogger logger = DKULogger.getLogger("dip.api.sql");

	/**
	 * Validates and rewrites sqlQueryRequest in place: its connection field, and for Hive datasets
	 * its database field, are overwritten with the resolved values. It then starts the query and
	 * writes the session info as JSON. Any failed check throws before a query is started or
	 * audited.
	 */
	private void start_(HttpServletRequest req, HttpServletResponse resp, SQLQueryRequest sqlQueryRequest) throws Exception {
		AuthCtx auth;
		AbstractSQLConnection conn;
		try (Transaction tx = transactionService.beginRead()) {
			/* Access control */
			auth = authService.getTicketOrKey(req);

			// isBlank counts null, empty and whitespace-only values as not set, so a connection of
			// "  " behaves like no connection.
			final boolean sqlConnectionSet = !StringUtils.isBlank(sqlQueryRequest.connection);
			final boolean sqlSchemaSet     = !StringUtils.isBlank(sqlQueryRequest.database);
			final boolean sqlDataset       = !StringUtils.isBlank(sqlQueryRequest.datasetFullName);

			final String connTypeExpected;

			// The type is compared ignoring case, so "SQL" and "Hive" are accepted. Each branch
			// fixes the connection type that becomes part of the virtual connection name below.
			if (sqlQueryRequest.type.equalsIgnoreCase("sql")) {
				connTypeExpected = "sql";
				// Plain sql rejects a database outright and needs exactly one of connection or
				// dataset.
				if (sqlSchemaSet) {throw new Exception("Specify dataset or connection for sql queries");}

				if (sqlConnectionSet && sqlDataset) {
					throw new Exception("Only one of connection or dataset can be specified");
				}
				if (!(sqlConnectionSet || sqlDataset)) {
					throw new Exception("At least one of connection or dataset must be specified");
				}
			} else if (sqlQueryRequest.type.equalsIgnoreCase("hive")) {
				connTypeExpected = "hive-jdbc";
				// Each of the hive, impala and spark branches requires exactly one of connection,
				// dataset or database. Any pair being set is rejected here, and none being set is
				// rejected just below.
				if ((sqlConnectionSet&&sqlDataset) || (sqlConnectionSet&&sqlSchemaSet) || (sqlSchemaSet&&sqlDataset)) {
					throw new Exception("Only one of connection or dataset or database can be specified");
				}
				if (!(sqlConnectionSet || sqlDataset|| sqlSchemaSet)) {
					throw new Exception("At least one of connection or dataset or database must be specified");
				}
			} else if (sqlQueryRequest.type.equalsIgnoreCase("impala")) {
				connTypeExpected = "impala-jdbc";

				if ((sqlConnectionSet&&sqlDataset) || (sqlConnectionSet&&sqlSchemaSet) || (sqlSchemaSet&&sqlDataset)) {
					throw new Exception("Only one of connection or dataset or database can be specified");
				}
				if (!(sqlConnectionSet || sqlDataset|| sqlSchemaSet)) {
					throw new Exception("At least one of connection or dataset or database must be specified");
				}
			} else if (sqlQueryRequest.type.equalsIgnoreCase("spark")) {
				connTypeExpected = "spark-livy";

				if ((sqlConnectionSet&&sqlDataset) || (sqlConnectionSet&&sqlSchemaSet) || (sqlSchemaSet&&sqlDataset)) {
					throw new Exception("Only one of connection or dataset or database can be specified");
				}
				if (!(sqlConnectionSet || sqlDataset|| sqlSchemaSet)) {
					throw new Exception("At least one of connection or dataset or database must be specified");
				}
			} else {
				throw new Exception("Unknown sql type '" + sqlQueryRequest.type + "', should be among " + "{sql, hive, impala, spark}");
			}

			// Resolves the request to a single connection name. For sql, the name is used
			// unchanged. For other types it is wrapped, so type hive with connection "c1" becomes
			// "@virtual(hive-jdbc):connection:c1".
			if (sqlConnectionSet) {
				String prefix = "@virtual(" + connTypeExpected + "):";
				if (!connTypeExpected.equals("sql")) {
					sqlQueryRequest.connection = prefix + "connection:" + sqlQueryRequest.connection;
				}
			} else if (sqlDataset) {
				// The dataset must exist (getMandatory). A dataset usable as a Hive table is
				// queried through a virtual connection built from its Hive database, with that
				// database written back into the request. An SQL dataset uses its own connection.
				// Any other dataset is rejected.
				DatasetLoc dl = DatasetLocUtils.resolveFull(sqlQueryRequest.datasetFullName);
				SerializedDataset serializedDataset = datasetsDAO.getMandatory(dl);
				if (DatasetInspector.canHiveTable(serializedDataset)) {
					sqlQueryRequest.database = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerialized(serializedDataset)).getSchemaNullIfBlank();
					if (sqlQueryRequest.database == null) {
						throw new Exception("The hive database is not configured on the connection of dataset " + serializedDataset.name);
					}
					sqlQueryRequest.connection = "@virtual(" + connTypeExpected + "):" + sqlQueryRequest.database;
				} else if (serializedDataset.getParams() instanceof AbstractSQLConfig) {
					AbstractSQLConfig sp = serializedDataset.getParamsAs(AbstractSQLConfig.class);
					sqlQueryRequest.connection = sp.connection;
				} else {
					throw new Exception("Dataset " + sqlQueryRequest.datasetFullName + " is neither of SQL nor HDFS type.");
				}
			} else {
				// This branch is reached only when a database was given, so impala with database
				// "db1" becomes "@virtual(impala-jdbc):db1".
				String prefix = "@virtual(" + connTypeExpected + "):";
				sqlQueryRequest.connection = prefix + sqlQueryRequest.database;
			}

			// The connection must exist, be visible to this caller and be an
			// AbstractSQLConnection. checkSQLikePrivilege must then pass before any query is
			// started.
			conn = ConnectionsDAO.get().getMandatoryConnectionAs(auth, sqlQueryRequest.connection, AbstractSQLConnection.class);
			permissionsService.checkSQLikePrivilege(auth, conn);
		}

		// auth and conn were captured inside the transaction, so the query starts only after the
		// read transaction is closed.
		// The legacy flags, when given, override the read modes: true reads as string, false as date.
		ReadTemporalMode datetimenotzReadMode = sqlQueryRequest.readTimestampWithoutTimezoneAsString == null ? sqlQueryRequest.datetimenotzReadMode
				: sqlQueryRequest.readTimestampWithoutTimezoneAsString ? ReadTemporalMode.AS_STRING : ReadTemporalMode.AS_DATE;
		ReadTemporalMode dateonlyReadMode = sqlQueryRequest.readDateAsString == null ? sqlQueryRequest.dateonlyReadMode
				: sqlQueryRequest.readDateAsString ? ReadTemporalMode.AS_STRING : ReadTemporalMode.AS_DATE;
		// Starts the query with the resolved connection and the caller's auth context. The
		// returned session carries the queryId that the stream and finish-streaming endpoints
		// take.
		SQLStreamingSessionInfo ss = service.startStreamingSQLQuery(conn, sqlQueryRequest.query, sqlQueryRequest.preQueries, sqlQueryRequest.postQueries, sqlQueryRequest.extraConf,
				sqlQueryRequest.scriptSteps, sqlQueryRequest.scriptInputSchema, sqlQueryRequest.scriptOutputSchema,
				sqlQueryRequest.scriptReportLocation, auth, datetimenotzReadMode,
				dateonlyReadMode, sqlQueryRequest.projectKey);
		// Audited only after a successful start, so the event includes the queryId and can be
		// matched with later sql-query-fetch events.
		auditTrailService.generic("sql-query-started").with("connection", conn.name).with("query", sqlQueryRequest.query).with("queryId", ss.queryId).emit();

		writeJSON(resp, ss);
	}

	@AuditInline
	@RequestMapping(value="/queries/", method=RequestMethod.POST)
	public void startStreaming(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The JSON body maps onto SQLQueryRequest, and all validation happens in start_.
		SQLQueryRequest sqlQueryRequest = getRequestBodyAs(req, SQLQueryRequest.class);
		start_(req, resp, sqlQueryRequest);
	}


	@AuditInline
	@RequestMapping(value="/queries/{queryId}/stream", method=RequestMethod.GET)
	public void stream(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String queryId,
			@RequestParam(value="format", defaultValue="json") String format,
			@RequestParam(value="formatParams", defaultValue="") String formatParams
			) throws Exception {
		AuthCtx auth;
		// Looks up the connection that the queryId was started on, so the privilege check below
		// applies to that connection rather than to anything in this request.
		DSSConnection connInfo = service.getConnection(queryId);
		try (Transaction tx = transactionService.beginRead()) {
			/* Access control */
			auth = authService.getTicketOrKey(req);
			permissionsService.checkSQLikePrivilege(auth, connInfo);
		}
		auditTrailService.generic("sql-query-fetch").with("queryId", queryId).emit();
		// format defaults to json and formatParams to an empty string. The two are combined into
		// the format definition used to write the rows to the response.
		service.streamSQLQuery(resp, auth, queryId, DatasetReadAPIUtils.getFormatDef(format, DatasetReadAPIUtils.formatParamsFromString(formatParams)));
	}


	@AuditNotNeeded
	@RequestMapping(value="/queries/{queryId}/finish-streaming",  method=RequestMethod.GET)
	public void finishStreaming(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String queryId
			) throws Exception {
		// Only requires a valid ticket or key; no connection privilege is checked here. If
		// verifySQLQuery throws, the exception propagates and the 200 status is not set.
		try (Transaction tx = transactionService.beginRead()) {
			/* Access control */
			authService.getTicketOrKey(req);
		}
		service.verifySQLQuery(queryId);
		resp.setStatus(200);
	}
}
