/*
 * Runs scanning and catalog indexing of SQL connections as background futures. It records which
 * connections a job is working on in an in-memory map guarded by this service's monitor.
 * startIndex and startScanAndIndex reduce the requested names to SQL connections that no job has
 * claimed, create any missing metadata entries and launch a thread. That thread claims each
 * connection under the lock, does the work and releases its own claims in a finally block through
 * clearState. Metadata readers lay the job id and step from the map over the persisted metadata,
 * and the listing methods compare every connection against the scanned set.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadata;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadataWithState;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionProcessingStep;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ConnectionMetadataService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionsIndexingService {

    /**
     * Filled by getIndexableConnections_NT. When listing Hive databases fails, messages holds a
     * fatal entry and no virtual Hive names are added to either set.
     */
    public static class ListIndexableConnectionsResponse {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        public Set<String> scannableConnections = new HashSet<>();       // Connections on which a scan is possible (SQL connection)
        public Set<String> indexableConnections = new HashSet<>();  // SQL connections that have been scanned already
    }

    /**
     * Built by countIndexedAndUnindexed_NT. indexedConnections is the size of the whole scanned
     * set, which may include virtual Hive names, while the unindexed count covers only SQL
     * connections missing from that set. possiblyUnscannedHive only reflects whether Hadoop is
     * enabled.
     */
    public static class IndexedAndUnindexed {
        public int indexedConnections;
        public int unindexedButIndexableConnections;
        public boolean possiblyUnscannedHive;
    }

    /**
     * Claim record kept in volatileState. A non-null currentJobId means a job owns the connection.
     * Entries are only ever cleared, never removed, so a connection keeps its entry once it has
     * been processed.
     */
    private static class ConnectionMetadataState {
        public transient ConnectionProcessingStep processingStep;
        public transient String currentJobId;
    }

    /**
     * For a connection that is currently being processed (scan or indexing), this tells what the processing step is
     */
    private Map<String, ConnectionMetadataState> volatileState = new HashMap<>();

    /**
     * Returns null when the connection has no persisted metadata. The metadata is read outside the
     * lock, and only the overlay of job id and step runs inside it.
     */
    public ConnectionMetadataWithState getMetadataWithState(String connectionName) throws IOException {
        ConnectionMetadata cm = connectionMetadataService.getConnectionMetadata(connectionName);
        if (cm == null) return null;
        // Serializing and parsing converts the metadata into a new ConnectionMetadataWithState, so
        // fields with matching names carry over and the state fields are written to that copy, not
        // to cm.
        ConnectionMetadataWithState ret = JSON.parse(JSON.json(cm), ConnectionMetadataWithState.class);

        // volatileState is a plain HashMap that worker threads modify, so every access goes
        // through this monitor.
        synchronized (this) {
            ConnectionMetadataState state = volatileState.get(connectionName);
            if (state != null) {
                ret.currentJobId = state.currentJobId;
                ret.processingStep = state.processingStep;
            }
        }
        return ret;
    }

    /**
     * Iterates over the persisted metadata, so a connection that is claimed but has no metadata
     * entry does not appear in the result. The whole loop holds the lock, so every overlay
     * reflects the same moment.
     */
    public Map<String, ConnectionMetadataWithState> getAllMetadataWithState() throws IOException {
        Map<String, ConnectionMetadataWithState> ret = new HashMap<>();
        Map<String, ConnectionMetadata> allCM = connectionMetadataService.getAllConnectionsMetadata();
        synchronized (this) {
            for (Map.Entry<String, ConnectionMetadata> e : allCM.entrySet()) {
                ConnectionMetadataWithState cmws = JSON.parse(JSON.json(e.getValue()), ConnectionMetadataWithState.class);
                ConnectionMetadataState state = volatileState.get(e.getKey());
                if (state != null) {
                    cmws.currentJobId = state.currentJobId;
                    cmws.processingStep = state.processingStep;
                }
                ret.put(e.getKey(), cmws);
            }
        }
        return ret;
    }


    /**
     * Synchronized so that filtering and metadata creation cannot interleave with another start
     * call. Only connections that pass the filter and are already scanned get indexed. For
     * example, with a request of {a, b, c} where a is not SQL, b is scanned and c is not, only b
     * is indexed.
     */
    public synchronized FutureResponse<InfoMessages> startIndex(Set<String> connections, AuthCtx user) throws Exception {
        if (!externalCatalogService.isInitialized()) {
            throw new IllegalStateException("Initial indexing not complete yet, please wait");
        }

        // New connections don't have a metadata entry yet, we need to create it

        Set<String> validConnections = filterProcessableConnections(user, connections);

        // Sets.intersection returns a live view, not a copy. The thread builds its name from it
        // here, and it reads the scanned set again when compute iterates it.
        Sets.SetView<String> scannedNotCurrentlyProcessedConnections =
                Sets.intersection(validConnections, dumpService.getScannedConnections());

        // A connection without an entry would be missing from getAllMetadataWithState and return
        // null from getMetadataWithState, so an empty entry is saved for each new one.
        Map<String,ConnectionMetadata> map = connectionMetadataService.getAllConnectionsMetadata();
        for (String c : scannedNotCurrentlyProcessedConnections) {
            if (!map.containsKey(c)) {
                ConnectionMetadata mc = new ConnectionMetadata();
                mc.dssConnectionName = c;
                connectionMetadataService.save(mc);
            }
        }

        // The job is created with the view, so its claims are made later inside compute, not here.
        IndexConnectionsThread ft =
                new IndexConnectionsThread(user, scannedNotCurrentlyProcessedConnections);
        // The work itself happens in the thread's compute method; the caller gets the
        // FutureResponse produced by futureService.
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessages>>() { });
    }

    /**
     * Unlike startIndex, every valid connection gets a metadata entry and is scanned and then
     * indexed, whether or not it was scanned before.
     */
    public synchronized FutureResponse<InfoMessages> startScanAndIndex(Set<String> connections, AuthCtx user) throws Exception {
        if (!externalCatalogService.isInitialized()) {
            throw new IllegalStateException("Initial indexing not complete yet, please wait");
        }

        Set<String> validConnections = filterProcessableConnections(user, connections);

        Map<String,ConnectionMetadata> map = connectionMetadataService.getAllConnectionsMetadata();
        for (String c : validConnections) {
            if (!map.containsKey(c)) {
                ConnectionMetadata mc = new ConnectionMetadata();
                mc.dssConnectionName = c;
                connectionMetadataService.save(mc);
            }
        }

        ScanConnectionsThread ft =
                new ScanConnectionsThread(user, validConnections);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessages>>() { });
    }


    /**
     * Keeps names that resolve to an AbstractSQLConnection and are not claimed by a job. An
     * IOException while reading a connection is logged and that name is dropped, but a
     * DKUSecurityException propagates and fails the whole request. The threads check claims again,
     * because another job can claim a connection between this filter and their start.
     */
    private Set<String> filterProcessableConnections(AuthCtx authCtx, Set<String> connections) throws DKUSecurityException {
        Set<String> result = new HashSet<>();
        for (String connection : connections) {
            try {
                DSSConnection conn = connectionsDAO.getConnection(authCtx, connection);
                if (!(conn instanceof AbstractSQLConnection)) {
                    continue;
                }
                // Reentrant: the start methods already hold this monitor when they call here.
                synchronized (this) {
                    ConnectionMetadataState cs = volatileState.get(connection);
                    if (cs != null && cs.currentJobId != null) {
                        logger.info("Skipping connection " + connection + ": already processing");
                        continue;
                    }
                }
                result.add(connection);
            } catch (IOException e) {
                logger.errorV("Couldn't read connection %s", connection);
            }
        }
        return result;
    }

    /**
     * Job ids are collected under the lock and aborted after it is released, so the monitor is not
     * held during futureService.abort. A job that claimed several connections is aborted once,
     * because ids go into a set. The claim records are not cleared here.
     */
    public void abortAllIndexation(AuthCtx user) throws IOException {
        Set<String> indexingJobsToAbort = new HashSet<>();
        synchronized (this) {
            for (Map.Entry<String, ConnectionMetadataState> e : volatileState.entrySet()) {
                if (e.getValue().currentJobId != null) {
                    indexingJobsToAbort.add(e.getValue().currentJobId);
                }
            }
        }
        logger.info("Abort all indexing: will abort jobs: " + JSON.json(indexingJobsToAbort));
        for (String s : indexingJobsToAbort) {
            futureService.abort(s, user);
        }
    }

    /**
     * Background job that indexes connections without scanning them first.
     */
    private class IndexConnectionsThread extends SimpleFutureThread<InfoMessages> {

        private final Collection<String> connections;

        IndexConnectionsThread(AuthCtx owner, Collection<String> connections) {
            // The future name joins all the connection names, for example {a, b} gives
            // "INDEX_CONNECTIONS_a|b", in the set's iteration order.
            super(owner, String.format("INDEX_CONNECTIONS_%s", Joiner.on("|").join(connections)));
            this.connections = connections;
        }

        @Override
        protected InfoMessages compute() throws Exception {
            InfoMessages ret = new InfoMessages();
            // Holds only the connections this job took, so the finally block releases this job's
            // claims and never another job's.
            Set<String> claimed = new HashSet<>();
            // A single progress unit, moved from 0.0 to 1.0 around the indexing call.
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Indexing connections", 1, StateUnit.NONE)) {
                FutureProgress.updateState(0.0);

                // The connections are claimed for this job before any work starts. Connections
                // already claimed by another job are left out of this job.
                synchronized (ConnectionsIndexingService.this) {
                    for (String connection : connections) {
                        ConnectionMetadataState state = volatileState.get(connection);
                        if (state == null) {
                            state = new ConnectionMetadataState();
                            volatileState.put(connection, state);
                        }
                        if (state.currentJobId != null) {
                            logger.info("Skipping connection " + connection + ": already processing");
                            continue;
                        }
                        state.currentJobId = jobId;
                        state.processingStep = ConnectionProcessingStep.INDEX;
                        claimed.add(connection);
                    }
                }
                // Passes an empty per-connection message map, because this job has no scan
                // messages to hand on.
                ret.mergeFrom(externalCatalogService.indexConnections(claimed, new HashMap<>()));
                FutureProgress.updateState(1.0);
            } finally {
                // Runs even when indexing throws, so a failed job does not leave its connections
                // marked as processing.
                clearState(claimed);
            }
            return ret;
        }

        /**
         * The display name is fixed and, unlike the scan job's, does not list the connections.
         */
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.displayName = "Index connections";
            return fp;
        }
    }
    
    /**
     * Clears the fields rather than removing the entry. Names with no entry are ignored. It uses
     * the same monitor as the claim blocks in both threads.
     */
    private synchronized void clearState(Collection<String> connections) {
        for (String connection : connections) {
            ConnectionMetadataState cs = volatileState.get(connection);
            if (cs != null) {
                cs.processingStep = null;
                cs.currentJobId = null;
            }
        }
    }
    
    /**
     * Background job that scans the claimed connections and then indexes those the scan added to
     * the scanned set.
     */
    private class ScanConnectionsThread extends SimpleFutureThread<InfoMessages> {

        private final Collection<String> connections;
        private final AuthCtx user;

        ScanConnectionsThread(AuthCtx owner, Collection<String> connections) {
            super(owner, String.format("SCAN_CONNECTIONS_%s", Joiner.on("|").join(connections)));
            this.connections = connections;
            // The owner is kept as user, because the scan call needs the auth context.
            this.user = owner;
        }

        @Override
        protected InfoMessages compute() throws Exception {
            InfoMessages result = new InfoMessages();
            Set<String> claimed = new HashSet<>();
            // Declared with two units, under the same label as the index-only job.
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Indexing connections", 2, StateUnit.NONE)) {
                FutureProgress.updateState(0.0);

                // Same claiming rule as the index job, but the step recorded is SCAN.
                synchronized (ConnectionsIndexingService.this) {
                    for (String connection : connections) {
                        ConnectionMetadataState state = volatileState.get(connection);
                        if (state == null) {
                            state = new ConnectionMetadataState();
                            volatileState.put(connection, state);
                        }
                        if (state.currentJobId != null) {
                            logger.info("Skipping connection " + connection + ": already processing");
                            continue;
                        }
                        state.currentJobId = jobId;
                        state.processingStep = ConnectionProcessingStep.SCAN;
                        claimed.add(connection);
                    }
                }

                // Scan
                Map<String, InfoMessages> messagesPerConnection = dumpService.scanConnectionsByName(claimed, user);
                // Per-connection scan messages are saved, then passed on to indexing. Indexing
                // covers only claimed connections that are in the scanned set after the scan, so
                // any claimed connection missing from it is not indexed.
                connectionMetadataService.saveMessages(messagesPerConnection);
                FutureProgress.updateState(1.0);

                // Switches the step to INDEX, so metadata readers see that scanning is over. The
                // assert holds because each claimed connection got an entry during claiming, and
                // entries are never removed.
                synchronized (ConnectionsIndexingService.this) {
                    for (String connection : claimed) {
                        ConnectionMetadataState cs = volatileState.get(connection);
                        assert(cs != null);
                        cs.processingStep = ConnectionProcessingStep.INDEX;
                    }
                }

                // Index
                result.mergeFrom(externalCatalogService.indexConnections(Sets.intersection(new HashSet<>(claimed), dumpService.getScannedConnections()), messagesPerConnection));
            } finally {
                // Releases only this job's claims, whether scanning or indexing ended normally or
                // threw.
                clearState(claimed);
            }
            return result;
        }

        /**
         * The display name lists the connections as JSON, for example ["a","b"].
         */
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.displayName = "Scan and index connections : " + JSON.json(connections);
            return fp;
        }
    }


    /**
     * Used to open read transactions around connectionsDAO.listUnsafe in the counting and listing
     * methods.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private ExternalDataCatalogService externalCatalogService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private ConnectionsDumpService dumpService;
    /**
     * Supplies the set of scanned connection names, which decides what counts as indexed and what
     * may be indexed.
     */
    @Autowired
    private MetastoreInspectionService metastoreInspectionService;
    @Autowired
    private ConnectionMetadataService connectionMetadataService;


    public IndexedAndUnindexed countIndexedAndUnindexed_NT(AuthCtx authCtx) throws Exception {
        IndexedAndUnindexed ret = new IndexedAndUnindexed();
        ret.possiblyUnscannedHive = HadoopLoader.hadoopEnabled();
        try (Transaction t = transactionService.beginRead()) {
            Map<String, DSSConnection> allConnections = connectionsDAO.listUnsafe();
            Set<String> scanned = dumpService.getScannedConnections();
            ret.indexedConnections = scanned.size();
            for (Map.Entry<String, DSSConnection> entry : allConnections.entrySet()) {
                if (!(entry.getValue() instanceof AbstractSQLConnection)) continue;
                if (!scanned.contains(entry.getKey())) {
                    ret.unindexedButIndexableConnections++;
                }
            }
        }
        return ret;
    }

    /**
     * A Hive listing failure, including any Throwable, is caught and recorded as a fatal message,
     * and the SQL connections are still listed. In that case hiveDatabases stays null and the Hive
     * loop is skipped.
     */
    public ListIndexableConnectionsResponse getIndexableConnections_NT(AuthCtx authCtx) throws Exception {
        ListIndexableConnectionsResponse ret = new ListIndexableConnectionsResponse();

        Set<String> hiveDatabases = null;
        try {
            hiveDatabases = getHiveDatabases_NT(authCtx);
        } catch (Throwable t) {
            logger.errorV(t, "Failed to list indexable Hive connections");
            ret.messages.withFatal(ConnectionCodes.ERR_CONNECTION_LIST_HIVE_FAILED, ExceptionUtils.getMessageWithCauses(t));
        }

        try (Transaction t = transactionService.beginRead()) {
            Map<String, DSSConnection> allConnections = connectionsDAO.listUnsafe();

            Set<String> scanned = dumpService.getScannedConnections();

            // For each connections
            for (Map.Entry<String, DSSConnection> entry : allConnections.entrySet()) {

                // Check that the connection is "scannable" in the first place, and add it to the "scannable connections" set
                if (!(entry.getValue() instanceof AbstractSQLConnection)) continue;
                // A connection becomes scannable only when it is an AbstractSQLConnection; every
                // other type is skipped before either set is touched.
                ret.scannableConnections.add(entry.getKey());

                // If we've already scanned this connection, add it to indexableConnections
                if (scanned.contains(entry.getKey())) {
                    ret.indexableConnections.add(entry.getKey());
                }
            }

            // For each Hive connection (virtual)
            if (hiveDatabases != null) {
                for (String hiveDB : hiveDatabases) {
                    // Hive databases are listed under a virtual name, for example the database
                    // sales becomes "@virtual(hive-jdbc):sales", and they are matched against the
                    // scanned set by that name.
                    String connName = "@virtual(hive-jdbc):" + hiveDB;

                    // Add it to scannable. Arguably, hive connections aren't really "scannable".
                    ret.scannableConnections.add(connName);

                    // If we've already scanned this connection, add it to indexableConnections
                    if (scanned.contains(connName)) {
                        ret.indexableConnections.add(connName);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns an empty set unless the user can freely use at least one HDFS connection and a
     * metastore kind is found. The read transaction is closed before the metastore is queried.
     */
    public Set<String> getHiveDatabases_NT(AuthCtx authCtx) throws Exception {
        Set<String> hiveConnections = new HashSet<>();
        boolean usableHDFSConnectionsExists = false;
        try (Transaction t = transactionService.beginRead()) {
            for (DSSConnection connection : connectionsDAO.listUnsafe().values()) {
                // Stops at the first matching connection, since one is enough to allow the Hive
                // listing.
                if (connection.isFreelyUsableBy(authCtx) && connection instanceof HDFSConnection) {
                    usableHDFSConnectionsExists = true;
                    break;
                }
            }
        }

        // Add the virtual connections for the Hive databases that the user can see
        MetastoreInspectionService.MetastoreKind metastoreKind = metastoreInspectionService.getMetastoreKind(authCtx, null);
        // Both conditions must hold. A null metastore kind or no usable HDFS connection leaves the
        // set empty.
        if (metastoreKind != null && usableHDFSConnectionsExists) {
            hiveConnections.addAll(metastoreInspectionService.newInspector(metastoreKind).listHiveDatabase(null, "default", authCtx, "__DKU_ANY_PROJECT__"));
        }
        return hiveConnections;
    }
    /**
     * Shared by the service and its job threads for skip, abort and error messages.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections");
}
