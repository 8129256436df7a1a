/*
 * Writes each incoming event as one JSON text line into gzip files on a configured connection (a
 * local filesystem, an "EC2" bucket, an Azure container or a GCS bucket), with files grouped into
 * time-partition folders. The constructor fixes the partitioning and may start a periodic flush,
 * and init then resolves the run-as user and the connection, so process only works after init has
 * succeeded. Each write goes through a cache of open writers keyed by topic, routing key and
 * partition id. Writers are finished when they reach the byte limit, when the cache entry expires,
 * on flush, or on shutdown. Calls that touch the cache are synchronized on the instance.
 */
package com.daltetra.dip.eventserver.targets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.fs.AzureBlobStorageFSProvider;
import com.daltetra.dip.datasets.fs.BlobLikeFSProvider;
import com.daltetra.dip.datasets.fs.BlobLikeResplitOutputWriter;
import com.daltetra.dip.datasets.fs.FSProviderConnectionFactory;
import com.daltetra.dip.datasets.fs.GoogleCloudStorageFSProvider;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.datasets.fs.S3FSProvider;
import com.daltetra.dip.datasets.streamwrite.CurrentTimestampTargetPartitionComputer;
import com.daltetra.dip.datasets.streamwrite.TargetPartitionComputer;
import com.daltetra.dip.eventserver.Event;
import com.daltetra.dip.eventserver.EventRequestTargetProcessor;
import com.daltetra.dip.eventserver.dssmodel.EventServerTargetSettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.formats.LineFormatExtractor;
import com.daltetra.dip.output.FileNamingAbleOutputWriter;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.output.ResplittableExtensibleFileOutputWriter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ConnectionPathTarget implements EventRequestTargetProcessor {
    /**
     * Minutes a cached writer may live, counted from when it was put in the cache; entries are put
     * only once, so later reads do not extend this.
     */
    public static final int CACHE_EXPIRATION_TIME_IN_MINS = 50;

    /**
     * Read by every method: user, connection, path, partitioning period, folder options and flush
     * limits.
     */
    private EventServerTargetSettings settings;

    /**
     * Injected by the autowire call at the end of the constructor, so this field and the two below
     * are still null inside the constructor body and are first usable in init.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    /**
     * Time-based scheme used both to compute a row's partition id and to rebuild the Partition and
     * its folder path from that id.
     */
    private PartitioningScheme partitioningScheme;
    /**
     * Class of a probe provider built once in init; getOrOpenPartition uses it to choose the
     * writer type without opening a connection first, and it is null when the connection could not
     * be resolved.
     */
    private Class<? extends FSProvider> fsProviderType;

    /**
     * One cache entry: the writer for a single topic, routing key and partition combination, plus
     * the key needed to remove it from the cache again.
     */
    static class OpenOutputPartition implements Closeable {
        String lookupKey;
        Partition partition;
        OutputWriter writer;
        long autoCloseTimestamp;

        /**
         * Finishes the writer through lastRowEmitted. Failures are only logged, so a loop that
         * closes many partitions keeps going after one fails.
         */
        public void close() {
            try {
                logger.info("Closing open partition: " + partition + " (lookup:" + lookupKey + ")");
                writer.lastRowEmitted();
            } catch (Exception e) {
                logger.warn("Failed to close writer for " + partition, e);
            }
        }
    }

    /**
     * Cache of open writers. A removal listener closes a writer only when Guava evicts it on
     * expiry. Explicit invalidation does not close it, so closePartition and flush call close
     * themselves and each writer is finished once. Guava expires entries lazily during later cache
     * calls or cleanUp, not exactly on time.
     */
    private Cache<String, OpenOutputPartition> openPartitions = CacheBuilder.newBuilder().expireAfterWrite(CACHE_EXPIRATION_TIME_IN_MINS, TimeUnit.MINUTES).recordStats()
            .removalListener(new RemovalListener<String, OpenOutputPartition>() {
                public void onRemoval(RemovalNotification<String, OpenOutputPartition> notification) {
                    // The value is checked for null because Guava can pass a null value for
                    // collected entries.
                    if (notification.wasEvicted() && notification.getValue() != null)
                        notification.getValue().close();
                }
            }).build();

    /**
     * Computes the partition id of each row; it runs on the LOCAL timezone set on the next field.
     */
    private final TargetPartitionComputer targetPartitionComputer;
    private final CurrentTimestampTargetPartitionComputer.ComputationTimezone computationTimezone = CurrentTimestampTargetPartitionComputer.ComputationTimezone.LOCAL;

    private WarningsContext wc;
    private AuthCtx authCtx;

    private final ColumnFactory cf = new StreamColumnFactory();
    private final RowFactory rf = new StreamRowFactory();

    /**
     * Single column holding the JSON text of an event; set in init, so it exists only once the
     * run-as check has passed.
     */
    private Column lineColumn;

    /**
     * Builds the partitioning objects, starts the optional flush timer and then autowires the DAO
     * and services. The timer can fire before init has run; flush on an empty cache then only
     * logs.
     */
    public ConnectionPathTarget(EventServerTargetSettings settings) {
        this.settings = settings;
        this.partitioningScheme = PartitioningScheme.createTimePartitioningScheme(settings.partitioningPeriod);
        this.targetPartitionComputer = new CurrentTimestampTargetPartitionComputer(partitioningScheme, computationTimezone);

        // With flushEveryS at 0 or below there is no timer, and files are finished only by the
        // byte limit, expiry or shutdown.
        if (settings.flushEveryS > 0) {
            ses = Executors.newScheduledThreadPool(1);

            // The first run and every later run come flushEveryS seconds apart; for example, 60
            // gives flushes at 60 s, 120 s, and so on. flush is synchronized, so it never overlaps
            // a process call.
            scheduledFuture = ses.scheduleAtFixedRate(
                    new Runnable() {
                        public void run() {
                            try {
                                logger.info("Performing periodic flush");
                                flush();
                            } catch (IOException e) {
                                logger.error("Periodic flush failed");
                            }
                        }
                    }, settings.flushEveryS, settings.flushEveryS, TimeUnit.SECONDS);
        }
        logger.info("Finished setup with settings " + JSON.json(settings));
        SpringUtils.getInstance().autowire(this);
    }

    private ScheduledExecutorService ses;
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Set by init or createFSProvider when the user or connection cannot be resolved; process then
     * drops every event without writing it.
     */
    private boolean invalidConfiguration = false;

    /**
     * Order matters: the user context must exist before the connection lookup, because
     * createFSProvider reads the connection as that user.
     */
    @Override
    public void init() throws IOException, DKUSecurityException, CodedException {
        if (StringUtils.isEmpty(settings.runAs)) {
            invalidConfiguration = true;
            logger.error("No user name defined for this event server target, the target is disabled.");
            return;
        }
        lineColumn = cf.column("line");

        // Creates the auth context from the runAs name inside a read transaction. A null result
        // marks the target disabled instead of throwing an exception.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authCtxCreationService.createOrNull(settings.runAs);
            if (authCtx == null) {
                invalidConfiguration = true;
                logger.errorV("Invalid user name '%s' defined for this event server target, the target is disabled.", settings.runAs);
                return;
            }
        }

        // Builds a provider only to record its class and closes it at once. try-with-resources
        // skips close when the provider is null, as it is for a missing or unknown connection
        // name.
        try (FSProvider p = createFSProvider()) {
            fsProviderType = p != null ? p.getClass() :  null;
        }
    }

    /**
     * Returns a new provider each call, and the caller owns and must close it. It returns null and
     * disables the target when the connection name is empty or unknown. It throws
     * IllegalArgumentException for an unsupported type, or for a cloud connection without a bucket
     * or container.
     */
    private FSProvider createFSProvider() throws IOException, DKUSecurityException, CodedException {
        if (StringUtils.isEmpty(settings.fileLikeConnectionName)) {
            invalidConfiguration = true;
            logger.error("No connection defined for this event server target, the target is disabled.");
            return null;
        }
        DSSConnection connection;
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getConnection(authCtx, settings.fileLikeConnectionName);
        }
        if (connection == null) {
            invalidConfiguration = true;
            logger.errorV("Invalid connection '%s' defined for this event server target, the target is disabled.",settings.fileLikeConnectionName);
            return null;
        }
        (new FSProviderConnectionFactory()).prepareConnectionForProvider(connection.getType(), authCtx, connection);

        FSProvider fsp;
        // The type string picks the provider. The bucket or container comes from the connection's
        // own params, while the path inside it comes from the target settings.
        switch (connection.type) {
            case "Filesystem":
                fsp = new LocalFSProvider(connection, settings.fileLikePathWithinConnection);
                break;
            case "EC2":
                EC2Connection.Params s3Params = ((EC2Connection) connection).params;
                String chbucket = s3Params.chbucket;
                if (StringUtils.isBlank(chbucket)) {
                    throw new IllegalArgumentException("Cannot use a S3 connection without bucket");
                } else {
                    fsp = new S3FSProvider(authCtx, connection, settings.fileLikePathWithinConnection, chbucket);
                }
                break;
            case "Azure":
                AzureConnection.AzureParam azParams =   ((AzureConnection) connection).params;
                String chcontainer = azParams.chcontainer;
                if (StringUtils.isBlank(chcontainer))
                    throw new IllegalArgumentException("Cannot use a Azure connection without container");
                else
                    fsp = new AzureBlobStorageFSProvider(authCtx,connection, settings.fileLikePathWithinConnection,chcontainer, ApplicationConfigurator.getProxySettings(),false);
                break;
            case "GCS":
                GCSConnection.Params gcsParams = ((GCSConnection) connection).params;
                String gcsbucket = gcsParams.chbucket;
                if (StringUtils.isBlank(gcsbucket))
                    throw new IllegalArgumentException("Cannot use a GCS connection without bucket");
                else
                    fsp = new GoogleCloudStorageFSProvider(authCtx, connection, settings.fileLikePathWithinConnection, gcsbucket, ApplicationConfigurator.getProxySettings());
                break;
            default:
                throw new IllegalArgumentException("Cannot use connection type " + connection.type);
        }
        return fsp;
    }

    /**
     * Replaces slashes and dots with underscores, so "a/b.c" becomes "a_b_c" and stays one folder
     * level that cannot climb up the tree.
     */
    private String sanitizePathElement(String pathElement) {
        return pathElement.replace('/', '_').replace('.', '_');
    }

    private OpenOutputPartition getOrOpenPartition(String topic, String routingKey, String partitionId) throws Exception {
        // Example: topic "t", routing key "r", partition "P" gives "t/r/P". A null routing key is
        // left out of both the key and the path, so the two stay consistent.
        String lookupKey = "";
        if (settings.folderByTopic)
            lookupKey += (sanitizePathElement(topic) + "/");
        if (settings.folderByRoutingKey && routingKey != null)
            lookupKey += (sanitizePathElement(routingKey) + "/");
        lookupKey += partitionId;

        // A cache hit reuses the writer. Because expiry counts from the first put, a busy
        // partition still gets a new writer and file once its 50 minutes have passed.
        OpenOutputPartition oop = openPartitions.getIfPresent(lookupKey);
        if (oop != null)
            return oop;

        logger.info("Opening partition " + partitionId + " (lookup: " + lookupKey + ")");

        oop = new OpenOutputPartition();
        oop.partition = PartitionFactory.fromIdentifier(partitioningScheme, partitionId);

        // The folder path starts as the partition folder. The routing key is then put in front of
        // it, and the topic in front of that, so the topic ends up as the outermost folder.
        String prefix = FilePartitioner.computePartitionRelPathAsFolder(oop.partition, partitioningScheme);
        if (settings.folderByRoutingKey && routingKey != null)
            prefix = "/" + sanitizePathElement(routingKey) + prefix;
        if (settings.folderByTopic)
            prefix = "/" + sanitizePathElement(topic) + prefix;

        // Every writer uses UTF-8 line format, gzip, append mode and timestamp-based file names,
        // so each newly opened writer starts its own file.
        String formatType = "line";
        LineFormatExtractor.Config formatParams = new LineFormatExtractor.Config();
        formatParams.charset = "utf8";

        // Each opened partition gets its own provider instance, separate from the probe provider
        // built in init.
        FSProvider partitionFSProvider = null;
        // The blob check comes first. Any provider class that matches neither case, including a
        // null class, reaches the throw below.
        if (BlobLikeFSProvider.class.isAssignableFrom(fsProviderType)) {
            partitionFSProvider = createFSProvider();
            BlobLikeResplitOutputWriter eow = new BlobLikeResplitOutputWriter(authCtx, "NO_PROJECT_KEY", (BlobLikeFSProvider) partitionFSProvider,
                    prefix, 0, 1, formatType, formatParams, new Schema(), new WarningsContext(), Output.WriteMode.APPEND, "gz", new SerializedDataset.ReadWriteOptions()
            );
            oop.writer = eow;
            eow.setFileNamingMode(FileNamingAbleOutputWriter.FileNamingMode.TIMESTAMP, null);
            eow.withTransactionalMode();

        } else if (LocalFSProvider.class.isAssignableFrom(fsProviderType)) {
            partitionFSProvider = createFSProvider();
            ResplittableExtensibleFileOutputWriter<FSProvider> eow = new ResplittableExtensibleFileOutputWriter<>(authCtx, "NO_PROJECT_KEY",  partitionFSProvider,
                    prefix, 0, 1, formatType , formatParams,  new Schema(), new WarningsContext(), Output.WriteMode.APPEND, "gz", new SerializedDataset.ReadWriteOptions()
            );
            oop.writer = eow;
            eow.setFileNamingMode(FileNamingAbleOutputWriter.FileNamingMode.TIMESTAMP, null);
            eow.withTransactionalMode();

        } else {
            throw new IllegalArgumentException("Can't use FS Provider class " + fsProviderType);
        }
        // The writer goes into the cache only after init succeeds, so a failed open is retried by
        // the next event. The provider built for it is closed first.
        try {
            oop.writer.init(cf);
        } catch (Exception e) {
            if (partitionFSProvider != null) {
                try {
                    partitionFSProvider.close();
                } catch (IOException e2) {
                    e.addSuppressed(e2);
                }
            }
            throw e;
        }

        oop.lookupKey = lookupKey;
        openPartitions.put(lookupKey, oop);
        return oop;
    }

    /**
     * Finishes the writer first and then removes the entry. Removal by invalidate does not trigger
     * the listener, so the writer is closed once.
     */
    private void closePartition(OpenOutputPartition oop) {
        logger.info("Closing partition " + oop.lookupKey);
        oop.close();
        openPartitions.invalidate(oop.lookupKey);
    }

    /**
     * Synchronized with flush and shutdown, so rows are never written while the timer is closing
     * writers.
     */
    @Override
    synchronized public void process(Event req) throws Exception {
        if (invalidConfiguration)
            return;
        if (logger.isTraceEnabled())
            logger.trace("Processing: " + JSON.json(req));

        // Line content: the client payload, the sender address, the referer only when present, and
        // the server receive time in ISO local format.
        JsonObject jo = new JsonObject();
        jo.add("clientEvent", req.clientEvent);
        jo.addProperty("origAddress", req.origAddress);
        if (req.referer != null)
            jo.addProperty("referer", req.referer);
        jo.addProperty("serverTimestamp", DKUDateUtils.isoFormatLocal(req.serverTS));

        Row row = rf.row();
        row.put(lineColumn, jo.toString());
        // The row's partition id is also the last part of the cache key, so all events in the same
        // period, topic and routing key share one writer.
        String partitionId = targetPartitionComputer.compute(row);

        if (logger.isTraceEnabled())
            logger.trace("Will write row to " + partitionId);

        // Errors while opening a partition reach the caller, while errors while emitting are
        // logged below and the event is dropped.
        OpenOutputPartition oop = getOrOpenPartition(req.topic, req.routingKey, partitionId);
        try {
            if (logger.isTraceEnabled())
                logger.trace("[p=" + oop.lookupKey + "] Emitting row (writtenBefore=" + oop.writer.writtenBytes() + ")");
            oop.writer.emitRow(row);

            if (logger.isTraceEnabled())
                logger.trace("[p=" + oop.lookupKey + "] Emitted row (writtenAfter=" + oop.writer.writtenBytes() + ")");
            // The byte limit counts bytes already written by this writer; for example, with a
            // limit of 1000000 the row that pushes the count past it is still written, and then
            // the writer is closed, so the next event opens a new file.
            if (settings.flushEveryBytes > 0 && oop.writer.writtenBytes() > settings.flushEveryBytes) {
                logger.info("Closing partition " + partitionId + " (flushEveryBytes reached)");
                closePartition(oop);
            }
        } catch (Exception e) {
            logger.error("Failed to emit row", e);
        }
    }

    @Override
    synchronized public void shutdown() throws IOException, InterruptedException {
        if (scheduledFuture != null) {
            logger.info("Canceling the refresh future");
            // Cancels with interrupt and then waits up to one second for a running flush to end
            // before the final flush below.
            scheduledFuture.cancel(true);
            ses.shutdown();
            ses.awaitTermination(1, TimeUnit.SECONDS);
        }

        logger.info("Flushing open partitions");
        flush();
        openPartitions = null;
    }

    @Override
    synchronized public void flush() throws IOException {
        openPartitions.cleanUp();
        for (OpenOutputPartition oop : openPartitions.asMap().values()) {
            oop.close();
        }
        openPartitions.invalidateAll();
        logger.info("Flush complete");
    }

    /**
     * Static so the nested entry class can log from its close method.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.event");
}
