/*
 * Serves a POST endpoint that lets an admin start catalog indexing of connections and returns the
 * stored metadata of the connections it handled. The handler reads the JSON body and checks that
 * it names either all connections or a set of them. It then resolves the caller and checks admin
 * rights inside a read transaction, and dispatches on the mode: FULL runs scan-and-index, LIGHT
 * runs index only. Both paths narrow the request to what the indexing service reports as eligible,
 * start the job and wait on its job id when no result came back at once. The narrowed names are
 * then mapped to connection metadata and written as JSON.
 */
package com.daltetra.dip.server.api.catalog;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.connections.ConnectionsIndexingService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/catalog")
public class PublicAPIExternalCatalogController extends PublicAPIControllerBase {

    /**
     * Selects which indexing service call the handler makes: FULL goes through startScanAndIndex,
     * LIGHT through startIndex.
     */
    enum IndexingMode {
        FULL, LIGHT
    }

    /**
     * JSON body of the index request; indexingMode starts as FULL, and when indexAllConnections is
     * true connectionNames is ignored.
     */
    public static class IndexRequest {
        public IndexingMode indexingMode = IndexingMode.FULL;
        public Set<String> connectionNames;
        public boolean indexAllConnections;
    }

    @AuditedCall({"msgType", "index"})
    @RequestMapping(value = "/index", method = RequestMethod.POST)
    public void indexConnections(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        IndexRequest request = getRequestBodyAs(req, IndexRequest.class);

        // An empty connectionNames set passes this check, leads to an empty intersection, starts a
        // job with zero connections and returns an empty list.
        if (!request.indexAllConnections && request.connectionNames == null) {
            throw new IllegalArgumentException(
                "Either indexAllConnections should be true or connectionNames parameter should be specified"
            );
        }

        AuthCtx user;

        // Only the caller lookup and admin check run in the read transaction, which closes before
        // the possibly long indexing job is started and waited on.
        try (Transaction transaction = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);

            permissionsService.checkAdmin(user);
        }

        // If indexingMode is null neither branch runs, conns stays null and no response body is
        // written.
        Set<String> conns = null;

        if (request.indexingMode == IndexingMode.FULL) {
            // Passing null tells the helper to take every eligible connection instead of
            // intersecting with requested names.
            conns = scanConnections(user, request.indexAllConnections ? null : request.connectionNames);
        }
        else if (request.indexingMode == IndexingMode.LIGHT) {
            conns = indexConnections(user, request.indexAllConnections ? null : request.connectionNames);
        }

        if(conns != null) {
            writeJSON(resp, getConnectionMetadata(conns));
        }

    }

    /**
     * Passing null uses every indexable connection; otherwise requested names missing from the
     * indexable set are dropped without error, e.g. asking for {a, b} when {b, c} are indexable
     * indexes only {b}.
     */
    private Set<String> indexConnections(AuthCtx user, Set<String> connections) throws Exception {
        ConnectionsIndexingService.ListIndexableConnectionsResponse listResponse =
            indexingService.getIndexableConnections_NT(user);

        Set<String> conns = connections == null ? listResponse.indexableConnections :
            Sets.intersection(connections, listResponse.indexableConnections);

        logger.info(String.format("Starting to index %d connections: %s", conns.size(), StringUtils.join(conns, ", ")));

        FutureResponse<InfoMessage.InfoMessages> futureResponse = indexingService.startIndex(conns, user);

        // The awaited result is not read; the call only holds the request until the job's final
        // response is available, so the metadata is written after the job has run.
        if (!futureResponse.hasResult) {
            futureResponse = futureService.waitForFinalResponse(futureResponse.jobId);
        }

        return conns;
    }



    /**
     * Same flow as the LIGHT path, but the eligible set is the scannable connections and the job
     * is started with startScanAndIndex.
     */
    private Set<String> scanConnections(AuthCtx user, Set<String> connections) throws Exception {
        ConnectionsIndexingService.ListIndexableConnectionsResponse listResponse =
            indexingService.getIndexableConnections_NT(user);

        Set<String> conns = connections == null ? listResponse.scannableConnections :
            Sets.intersection(connections, listResponse.scannableConnections);

        logger.info(String.format("Starting to scan %d connections: %s", conns.size(), StringUtils.join(conns, ", ")));

        FutureResponse<InfoMessage.InfoMessages> futureResponse = indexingService.startScanAndIndex(conns, user);

        if (!futureResponse.hasResult) {
            futureResponse = futureService.waitForFinalResponse(futureResponse.jobId);
        }

        return conns;
    }

    /**
     * Loads all connection metadata once, then keeps entries in the iteration order of conns;
     * names without stored metadata are skipped, so the list can be shorter than conns.
     */
    private List<ConnectionMetadataDAO.ConnectionMetadata> getConnectionMetadata(Set<String> conns) throws IOException {
        Map<String, ConnectionMetadataDAO.ConnectionMetadata> allConnectionsMetadata = connectionMetadataDAO.getAll();

        List<ConnectionMetadataDAO.ConnectionMetadata> result = new ArrayList<>();

        for(String indexableConnection: conns) {
            if(allConnectionsMetadata.containsKey(indexableConnection)) {
                result.add(allConnectionsMetadata.get(indexableConnection));
            }
        }

        return result;
    }

    @Autowired private TransactionService transactionService;

    @Autowired private MetaAuthService authService;

    @Autowired private IPermissionsService permissionsService;

    @Autowired private ConnectionsIndexingService indexingService;

    @Autowired private FutureService futureService;

    @Autowired private ConnectionMetadataDAO connectionMetadataDAO;

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.metrics.api");
}
