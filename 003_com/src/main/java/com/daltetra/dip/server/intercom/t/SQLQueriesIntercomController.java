/*
 * Runs SQL over a connection in three calls: start-streaming, stream and verify. start-streaming
 * resolves and authorizes a connection, runs the custom-policy hook for direct connection use,
 * settles the temporal read modes and writes the streaming service's result as JSON. stream writes
 * the results for a query id in the requested format. verify checks a query id and answers 200 if
 * no exception is raised. Any state linking the three calls lives in SQLQueryStreamService, which
 * the later calls reach through the query id.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.cuspol.ICustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.server.services.SQLQueryStreamService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class SQLQueriesIntercomController extends DIPInternalControllerBase {
    
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private SQLQueryStreamService service;

    /**
     * The audit record includes the full query text and the pre- and post-queries.
     */
    @AuditedCall({"msgType", "sql-query-start", "connection" ,"${connection}", "dbType","${dbType}", "query" ,"${query}","preQueries","${preQueries}","postQueries" ,"${postQueries}"})
    @RequestMapping("/api/tintercom/sql-queries/start-streaming")
    public void startStreamingSQLQuery(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam("connection") String connectionOrDatasetName,
                                       @RequestParam(required=false) boolean findConnectionFromDataset,
                                       @RequestParam String dbType,
                                       @RequestParam String query,
                                       @RequestParam(required = false) String preQueries,
                                       @RequestParam(required = false) String postQueries,
                                       // for scripts only
                                       @RequestParam(required = false) String scriptSteps,
                                       @RequestParam(required = false) String scriptInputSchema,
                                       @RequestParam(required = false) String scriptOutputSchema,
                                       @RequestParam(required = false) String scriptReportLocation,
                                       @RequestParam(required = false) String extraConf,
                                       // legacy - use datetimenotzReadMode and dateonlyReadMode instead
                                       @RequestParam(required = false) String readTimestampWithoutTimezoneAsString,
                                       @RequestParam(required = false) String readDateAsString,
                                       // overridden by the legacy parameters when those are set
                                       @RequestParam(required=false, defaultValue="AS_IS") String datetimenotzReadModeStr,
                                       @RequestParam(required=false, defaultValue="AS_IS") String dateonlyReadModeStr,
                                       @RequestParam(required=false) String projectKey
            ) throws Exception {
        // Declared outside the try so that both remain usable after the transaction and the
        // auth-context usage have closed.
        final AuthCtx authCtx;
        final AbstractSQLConnection connection;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
             ) {
            authCtx = authCtxUsage.getAuthCtx();

            // The service resolves the parameter either as a connection name or, when
            // findConnectionFromDataset is true, through a dataset lookup using datasetsDAO. It
            // then applies its own authorization.
            connection = service.getConnectionForStreaming(authCtx, connectionOrDatasetName, findConnectionFromDataset, dbType, datasetsDAO);
        }
        // Documents that this runs in the backend process. It is checked only when assertions are
        // enabled.
        assert (ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.BACKEND);
        final ICustomPolicyHooksRegistry cuspolRegistry = SpringUtils.getBean(ICustomPolicyHooksRegistry.class);
        try (Transaction t = transactionService.beginRead()) {
            // The policy hook runs in its own read transaction, after the connection is known and
            // before any query starts, so a throwing hook stops the request. projectKey may be
            // null because it is optional.
            cuspolRegistry.onPreSQLConnectionDirectUse(authCtx, projectKey, connection.name);
        }

        // valueOf throws IllegalArgumentException for any name that is not a ReadTemporalMode
        // constant. Both modes default to AS_IS.
        AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.valueOf(datetimenotzReadModeStr);
        AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.valueOf(dateonlyReadModeStr);

        // A non-blank legacy flag overrides the mode parameter. "true" in any letter case gives
        // AS_STRING, and any other non-blank value gives AS_DATE. For example, readDateAsString
        // "TRUE" turns dateonlyReadMode AS_IS into AS_STRING, "no" turns it into AS_DATE, and a
        // blank or absent value leaves AS_IS.
        if (StringUtils.isNotBlank(readTimestampWithoutTimezoneAsString)) {
            if ("true".equalsIgnoreCase(readTimestampWithoutTimezoneAsString)) {
                datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING;
            } else {
                datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE;
            }
        }
        if (StringUtils.isNotBlank(readDateAsString)) {
            if ("true".equalsIgnoreCase(readDateAsString)) {
                dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING;
            } else {
                dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE;
            }
        }

        // Whatever the service returns is serialized as the JSON response body.
        writeJSON(resp, service.startStreamingSQLQuery(
                connection,
                query,
                preQueries,
                postQueries,
                extraConf,
                scriptSteps,
                scriptInputSchema,
                scriptOutputSchema,
                scriptReportLocation,
                authCtx,
                datetimenotzReadMode,
                dateonlyReadMode,
                projectKey));
    }

    /**
     * This endpoint is not audited and opens no transaction. Format defaults to tsv-excel-header
     * with empty format parameters, and the service writes the rows directly to resp.
     */
    @AuditNotNeeded
    @RequestMapping("/api/tintercom/sql-queries/stream")
    public void streamSQLQuery(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String queryId,
            @RequestParam(value="format", defaultValue="tsv-excel-header") String format,
            @RequestParam(value="formatParams", defaultValue="") String formatParams) throws Exception {
        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            service.streamSQLQuery(resp, authCtxUsage.getAuthCtx(), queryId,
                    DatasetReadAPIUtils.getFormatDef(format, DatasetReadAPIUtils.formatParamsFromString(formatParams)));
        }
    }

    @AuditedCall({"msgType", "sql-query-verify" ,"queryId", "${queryId}"})
    @RequestMapping("/api/tintercom/sql-queries/verify")
    public void verifySQLQuery(HttpServletRequest req, HttpServletResponse resp, @RequestParam String queryId) throws Exception {
        // The caller's context is held for the call, but only the query id is passed to the
        // service.
        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            service.verifySQLQuery(queryId);
            // no exception means OK
            resp.setStatus(200);
        }
    }

    private static Logger logger = Logger.getLogger("dku.intercom.sql");

}
