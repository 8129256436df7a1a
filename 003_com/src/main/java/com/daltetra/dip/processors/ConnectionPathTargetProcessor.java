/*
 * Writes incoming JSON messages as text lines into time-partitioned folders on a file-like
 * connection: local filesystem, S3 ("EC2"), Azure or GCS. The constructor builds a time
 * partitioning scheme, may start a one-thread timer that calls flush, and then autowires the DAO
 * and transaction service. init resolves the auth context and builds the connection's provider
 * once, closing it straight away and keeping only its class. Each row given to process_internal
 * gets a partition id and is written through a cached OpenOutputPartition, whose writer owns a
 * provider built for it alone. Cache entries leave through a size-triggered close, through flush
 * or through shutdown, and the cache's removal listener closes each writer as it goes.
 */
package com.daltetra.dip.processors;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider;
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
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.cache.RemovalNotification;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConnectionPathTargetProcessor<T> implements AbstractProcessor<T> {

    private ConnectionPathTargetProcessorSettings settings;

    /**
     * When false, init uses DSSAuthCtx.newNone(). When true, settings.runAs must name a user that
     * resolves to an auth context, or the target is disabled.
     */
    private final boolean useRunAs;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Time scheme built from settings.partitioningPeriod. It is shared by the partition computer,
     * by parsing ids back into partitions and by building folder paths, so all three agree on the
     * layout.
     */
    private PartitioningScheme partitioningScheme;

    /**
     * Class of the provider seen in init. getOrOpenPartition uses it to choose the writer type. It
     * stays null when init found no connection.
     */
    private Class<? extends FSProvider> fsProviderType;

    /**
     * One open writer for one cache key, together with its parsed partition and the logger its
     * close method uses.
     */
    static class OpenOutputPartition implements Closeable {
        String lookupKey;
        Partition partition;
        OutputWriter writer;
        DKULogger logger;
        /**
         * close can be reached twice, once from closePartition or flush and again from the cache
         * removal listener when the entry is invalidated. This flag makes the second call a no-op,
         * so lastRowEmitted runs only once per writer.
         */
        boolean alreadyClosed = false;

        public void close() {
            if (!alreadyClosed) {
                alreadyClosed = true;
                try {
                    logger.info("Closing open partition: " + partition + " (lookup:" + lookupKey + ")");
                    // A failure while finishing the writer is logged and not rethrown, so flush
                    // still goes on to close the remaining partitions.
                    writer.lastRowEmitted();
                } catch (Exception e1) {
                    logger.warn("Failed to close writer for " + partition, e1);
                }
            }
        }
    }

    /**
     * The cache has no size or time bound, so entries leave only through invalidate or
     * invalidateAll. Each removal runs OpenOutputPartition.close through the listener.
     */
    private Cache<String, OpenOutputPartition> openPartitions = CacheBuilder.newBuilder()
        .recordStats()
        .removalListener((RemovalNotification<String, OpenOutputPartition> partition) -> partition.getValue().close())
        .build();

    /**
     * Turns a row into a partition id using the scheme above and the LOCAL timezone.
     */
    private final TargetPartitionComputer targetPartitionComputer;

    private final CurrentTimestampTargetPartitionComputer.ComputationTimezone computationTimezone = CurrentTimestampTargetPartitionComputer.ComputationTimezone.LOCAL;

    private WarningsContext wc;

    protected AuthCtx authCtx;

    private final ColumnFactory cf = new StreamColumnFactory();

    private final RowFactory rf = new StreamRowFactory();

    /**
     * Assigned in init. process_internal therefore needs init to have run first.
     */
    private Column lineColumn;

    /**
     * Created only when flushEveryS is above zero. Otherwise both fields stay null and shutdown
     * skips cancelling.
     */
    private ScheduledExecutorService ses;
    private ScheduledFuture<?> scheduledFuture;


    protected ConnectionPathTargetProcessor(ConnectionPathTargetProcessorSettings settings, boolean useRunAs) {
        this.settings = settings;
        this.useRunAs = useRunAs;
        this.partitioningScheme = PartitioningScheme.createTimePartitioningScheme(settings.partitioningPeriod);
        this.targetPartitionComputer = new CurrentTimestampTargetPartitionComputer(partitioningScheme, computationTimezone);
        // The initial delay equals the period. With the default of 900 s, the first flush runs 900
        // s after construction and then every 900 s.
        if (settings.flushEveryS > 0) {
            ses = Executors.newScheduledThreadPool(1);
            this.scheduledFuture = ses.scheduleAtFixedRate(new Runnable() {
                @Override public void run() {
                    try {
                        getLogger().info("Performing periodic flush");
                        // Runs on the timer thread, but flush is synchronized, so it waits for any
                        // row being written.
                        flush();
                    } catch (IOException e) {
                        // The IOException is caught so that the fixed-rate task is not cancelled.
                        // An exception escaping run would stop every later execution.
                        getLogger().error("Periodic flush failed");
                    }
                }
            }, settings.flushEveryS, settings.flushEveryS, TimeUnit.SECONDS);
        }
        getLogger().info("Finished setup with settings " + JSON.log(settings));
        // Fills connectionsDAO and transactionService. Both are null until this line, so nothing
        // earlier in the constructor may use them.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Set true when there is no auth context, no connection name, or no connection of that name.
     * Nothing here resets it.
     */
    protected boolean invalidConfiguration = false;

    @Override
    public void init() throws IOException, DKUSecurityException, CodedException {
        lineColumn = cf.column("line");
        authCtx = createAuthCtx();
        if (authCtx == null) {
            invalidConfiguration = true;
            // If no auth ctx we can just stop there, nothing to init
            return;
        }
        // The provider is built inside the remote-credentials scope of authCtx and closed at once.
        // Only its class is kept for choosing writers later.
        try (CredentialsRemoteFetchConfigurationProvider.FetchAsAuthCtx authCtxForRemote = CredentialsRemoteFetchConfigurationProvider.fetchAs(authCtx)) {
            try (FSProvider fsProvider = createFSProvider()) {
                // A null provider means the configuration was invalid. It leaves fsProviderType
                // null.
                fsProviderType = fsProvider != null ? (Class<? extends FSProvider>) fsProvider.getClass() : null;
            }
        }
    }

    /**
     * Returns null, after logging, when run-as is required but runAs is empty or names no known
     * user. init treats null as a disabled target.
     */
    private @Nullable AuthCtx createAuthCtx() {
        if (!useRunAs) {
            return DSSAuthCtx.newNone();
        }
        if (StringUtils.isEmpty(this.settings.runAs)) {
            this.getLogger().errorV("No user name defined for this %s, the target is disabled.", getProcessorName());
            return null;
        }
        // The user lookup runs inside a read transaction, which is closed when the block exits.
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtxCreationService authCtxCreationService = SpringUtils.getBean(AuthCtxCreationService.class);
            AuthCtx ctx = authCtxCreationService.createOrNull(this.settings.runAs);
            if (ctx == null) this.getLogger().errorV("Invalid user name '%s' defined for this %s, the target is disabled.", this.settings.runAs, getProcessorName());
            return ctx;
        }
    }

    /**
     * Called once by init and again each time a partition is opened, so every partition writer
     * owns a separate provider. Returns null, setting invalidConfiguration, when the connection
     * name is empty or unknown.
     */
    private FSProvider createFSProvider() throws IOException, DKUSecurityException, CodedException {
        if (StringUtils.isEmpty(this.settings.fileLikeConnectionName)) {
            invalidConfiguration = true;
            getLogger().errorV("No connection defined for this %s, the target is disabled.", this.getProcessorName());
            return null;
        }
        DSSConnection connection;
        try (Transaction t = this.transactionService.beginRead()) {
            connection = this.connectionsDAO.getConnection(authCtx, this.settings.fileLikeConnectionName);
        }
        if (connection == null) {
            invalidConfiguration = true;
            getLogger().errorV("Invalid connection '%s' defined for this %s, the target is disabled.", this.settings.fileLikeConnectionName, getProcessorName());
            return null;
        }
        // The connection is prepared for the provider type and auth context before any provider is
        // built from it.
        new FSProviderConnectionFactory().prepareConnectionForProvider(connection.getType(), authCtx, connection);

        switch(connection.type) {
            case "Filesystem":
                return new LocalFSProvider(connection, this.settings.fileLikePathWithinConnection);
            // The bucket set on the connection wins over settings.bucket. For example, a blank
            // connection bucket with settings.bucket "b" gives "b", and both blank throws.
            case "EC2": {
                EC2Connection.Params s3Params = ((EC2Connection) connection).params;
                String chbucket;
                if (StringUtils.isNotBlank(s3Params.chbucket)) {
                    chbucket = s3Params.chbucket;
                    getLogger().infoV("Using bucket '%s' from connection", chbucket);
                } else if (StringUtils.isNotBlank(this.settings.bucket)) {
                    chbucket = this.settings.bucket;
                    getLogger().infoV("Using bucket '%s' from target settings", chbucket);
                } else {
                    throw new IllegalArgumentException("Cannot use a S3 connection without bucket");
                }
                return new S3FSProvider(authCtx, connection, this.settings.fileLikePathWithinConnection, chbucket);
            } case "Azure": {
                // Same precedence as for S3: the container on the connection first, then
                // settings.bucket, else an exception.
                AzureConnection.AzureParam azParams = ((AzureConnection) connection).params;

                String chcontainer;
                if (StringUtils.isNotBlank(azParams.chcontainer)) {
                    chcontainer = azParams.chcontainer;
                    getLogger().infoV("Using container '%s' from connection", chcontainer);
                } else if (StringUtils.isNotBlank(this.settings.bucket)) {
                    chcontainer = this.settings.bucket;
                    getLogger().infoV("Using container '%s' from target settings", chcontainer);
                } else {
                    throw new IllegalArgumentException("Cannot use a Azure connection without container");
                }

                return new AzureBlobStorageFSProvider(authCtx, connection, this.settings.fileLikePathWithinConnection, chcontainer, ApplicationConfigurator.getProxySettings(), false);
            } case "GCS": {
                // Same precedence: the connection's bucket first, then settings.bucket, else an
                // exception.
                GCSConnection.Params gcsParams = ((GCSConnection) connection).params;

                String chbucket;
                if (StringUtils.isNotBlank(gcsParams.chbucket)) {
                    chbucket = gcsParams.chbucket;
                    getLogger().infoV("Using bucket '%s' from connection.", chbucket);
                } else if (StringUtils.isNotBlank(this.settings.bucket)) {
                    chbucket = this.settings.bucket;
                    getLogger().infoV("Using bucket '%s' from target settings.", chbucket);
                } else {
                    throw new IllegalArgumentException("Cannot use a GCS connection without bucket");
                }

                return new GoogleCloudStorageFSProvider(authCtx, connection, this.settings.fileLikePathWithinConnection, chbucket, ApplicationConfigurator.getProxySettings());
            }
            default:
                throw new IllegalArgumentException("Cannot use connection type " + connection.type);
        }
    }

    /**
     * Stops a topic, routing key or node name from adding or escaping path levels. For example,
     * "a/b.c" becomes "a_b_c".
     */
    private String sanitizePathElement(String pathElement) {
        return pathElement.replace('/', '_').replace('.', '_');
    }

    /**
     * The lookup key joins the enabled parts as the path does: topic "t", routing key "r" and
     * partition P give "t/r/P". A null routing key is left out of both the key and the path.
     */
    private OpenOutputPartition getOrOpenPartition(String topic, String routingKey, String partitionId) throws Exception {
        String lookupKey = "";
        if (settings.folderByTopic) {
            lookupKey += sanitizePathElement(topic) + "/";
        }
        if (settings.folderByRoutingKey && routingKey != null) {
            lookupKey += sanitizePathElement(routingKey) + "/";
        }
        lookupKey += partitionId;

        // A cached writer for the same key is reused, so rows for one topic, routing key and
        // period append to the same open file.
        OpenOutputPartition oop = openPartitions.getIfPresent(lookupKey);
        if (oop != null) {
            return oop;
        }

        getLogger().info("Opening partition " + partitionId + " (lookup: " + lookupKey + ")");

        oop = new OpenOutputPartition();

        // The partition is parsed back from its id so that its relative folder can be computed.
        oop.partition = PartitionFactory.fromIdentifier(partitioningScheme, partitionId);

        // Levels are prepended in reverse, so the final path is topic, routing key, node folder,
        // then the partition folder. With topic "t", routing key "r" and nodeFolder "n", the
        // prefix becomes "/t/r/n" followed by the partition folder.
        String prefix = FilePartitioner.computePartitionRelPathAsFolder(oop.partition, partitioningScheme);


        if (StringUtils.isNotBlank(settings.nodeFolder)) {
            prefix = "/" + sanitizePathElement(settings.nodeFolder) + prefix;
        }

        if (settings.folderByRoutingKey && routingKey != null) {
            prefix = "/" + sanitizePathElement(routingKey) + prefix;
        }

        if (settings.folderByTopic) {
            prefix = "/" + sanitizePathElement(topic) + prefix;
        }

        // Each row is one UTF-8 line holding the JSON text.
        String formatType = "line";
        LineFormatExtractor.Config formatParams = new LineFormatExtractor.Config();
        formatParams.charset = "utf8";

        FSProvider partitionFSProvider = null;
        // Blob-like providers get BlobLikeResplitOutputWriter and local ones get
        // ResplittableExtensibleFileOutputWriter. Both are built with the same arguments, APPEND
        // mode, timestamp file naming and transactional mode.
        if (BlobLikeFSProvider.class.isAssignableFrom(fsProviderType)) {
            partitionFSProvider = this.createFSProvider();
            final BlobLikeResplitOutputWriter eow = new BlobLikeResplitOutputWriter(authCtx, "NO_PROJECT_KEY", (BlobLikeFSProvider) partitionFSProvider, prefix, 0, 1, formatType, formatParams, new Schema(), new WarningsContext(), Output.WriteMode.APPEND, "gz", new SerializedDataset.ReadWriteOptions());
            oop.writer = eow;
            eow.setFileNamingMode(FileNamingAbleOutputWriter.FileNamingMode.TIMESTAMP, null);
            eow.withTransactionalMode();
        } else if (LocalFSProvider.class.isAssignableFrom(fsProviderType)) {
            partitionFSProvider = this.createFSProvider();
            final ResplittableExtensibleFileOutputWriter<FSProvider> eow = new ResplittableExtensibleFileOutputWriter<>(authCtx, "NO_PROJECT_KEY", partitionFSProvider, prefix, 0, 1, formatType, formatParams, new Schema(), new WarningsContext(), Output.WriteMode.APPEND, "gz", new SerializedDataset.ReadWriteOptions());
            oop.writer = eow;
            eow.setFileNamingMode(FileNamingAbleOutputWriter.FileNamingMode.TIMESTAMP, null);
            eow.withTransactionalMode();
        } else {
            throw new IllegalArgumentException("Can't use FS Provider class " + fsProviderType);
        }
        // The partition is cached only after init succeeds, so a failing open leaves no entry and
        // the next row for that key tries again. The provider built for it is closed first.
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

        // These fields are set only after a successful init, just before the partition enters the
        // cache. close needs the logger.
        oop.lookupKey = lookupKey;
        oop.logger = getLogger();
        openPartitions.put(lookupKey, oop);
        return oop;
    }

    /**
     * The writer is closed before the entry is invalidated. The listener's second close is then
     * skipped by alreadyClosed.
     */
    private void closePartition(OpenOutputPartition oop) {
        getLogger().info("Closing partition " + oop.lookupKey);
        oop.close();
        openPartitions.invalidate(oop.lookupKey);
    }

    /**
     * Synchronized with flush and shutdown, so the timer never closes a writer while a row is
     * being written to it. A failure while opening the partition propagates to the caller. A
     * failure while emitting is logged and the row is dropped.
     */
    synchronized
    protected void process_internal(JsonObject jo, String topic, String routingKey) throws Exception {
        Row row = rf.row();
        row.put(lineColumn, jo.toString());
        // The partition id is computed from the row through the shared scheme, so rows of the same
        // period map to the same id.
        String partitionId = targetPartitionComputer.compute(row);
        if (getLogger().isTraceEnabled())getLogger().trace("Will write row to " + partitionId);

        OpenOutputPartition oop = getOrOpenPartition(topic, routingKey, partitionId);

        try {
            if (getLogger().isTraceEnabled()) getLogger().trace("[p=" + oop.lookupKey + "] Emitting row (writtenBefore=" + oop.writer.writtenBytes() + ")");
            oop.writer.emitRow(row);
            if (getLogger().isTraceEnabled()) getLogger().trace("[p=" + oop.lookupKey + "] Emitted row (writtenAfter=" + oop.writer.writtenBytes() + ")");

            // The check is strictly greater than, after the row is written. With the default of
            // 10,000,000, the row that takes the writer past that size is kept, the writer is
            // closed, and the next row for that key opens a new timestamp-named file.
            if (settings.flushEveryBytes > 0 && oop.writer.writtenBytes() > settings.flushEveryBytes) {
                getLogger().info("Closing partition " + partitionId + " (flushEveryBytes reached)");
                closePartition(oop);
            }
        } catch (Exception e1) {
            getLogger().error("Failed to emit row", e1);
        }
    }


    @Override
    synchronized
    public void shutdown() throws IOException, InterruptedException {
        // The timer task is interrupted and given up to one second to stop before the final flush,
        // so it cannot run a flush while shutdown is flushing.
        if (this.scheduledFuture != null) {
            getLogger().info("Canceling the refresh future");
            this.scheduledFuture.cancel(true);
            this.ses.shutdown();
            this.ses.awaitTermination(1, TimeUnit.SECONDS);
        }

        getLogger().info("Flushing open partitions");
        flush();
        // With the cache gone, this instance cannot process or flush again after shutdown.
        openPartitions = null;
    }

    /**
     * flush, shutdown and process_internal are serialized on this instance. Writers are closed
     * inside the authCtx remote-credentials scope, the same scope init uses to open the provider.
     */
    @Override
    synchronized
    public void flush() throws IOException {
        try (CredentialsRemoteFetchConfigurationProvider.FetchAsAuthCtx authCtxForRemote = CredentialsRemoteFetchConfigurationProvider.fetchAs(authCtx)) {
            // Each writer is closed here, and invalidateAll then runs the listener, whose second
            // close does nothing.
            for (OpenOutputPartition oop : openPartitions.asMap().values()) {
                oop.close();

            }
            openPartitions.invalidateAll();
            getLogger().info("Flush complete");
        }
    }



    /**
     * Called from the constructor before any subclass field initializer has run, so an
     * implementation must not rely on its own instance fields.
     */
    protected abstract DKULogger getLogger();
}
