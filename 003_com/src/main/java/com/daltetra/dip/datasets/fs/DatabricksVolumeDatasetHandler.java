/*
 * Connects a dataset stored in a Databricks volume to the generic blob-like file handling. It
 * resolves the Databricks connection, builds a file-system provider for the volume path, reports
 * the dbfs:/Volumes root path, names the metastore table and creates output writers. Many methods
 * call getConnection, which looks the connection up again on each call. It accepts either a
 * Databricks connection converted to its volume form or a volume connection as is. Output goes
 * through a single-file writer when the dataset points at one file, and otherwise through a
 * resplitting writer under a partition folder.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.CompressibleFormatParams;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatMeta;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatabricksVolumeDatasetHandler extends BlobLikeDatasetHandler<BuiltinFSDatasets.DatabricksVolumeDatasetConfig> implements FSDatasetBrowseService.BrowsableHandler, MetastoreAwareDatasetHandler {

    private static DKULogger logger = DKULogger.getLogger("dku.datasets.databricksVolume");

    public DatabricksVolumeDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
    }


    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return BuiltinFSDatasets.DATABRICKS_VOLUME_META;
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException {
        // The handler passes itself both as the handler that reads the data and as the one that
        // supplies the dataset name.
        return new DatabricksVolumeDatasetTestHandler(authCtx, this, this, dataset);
    }

    @Override
    public String getDSSConnectionForHive() {
        // This always throws an IllegalArgumentException, so this handler never supplies a Hive
        // connection name.
        throw new IllegalArgumentException("unreachable");
    }

    @Override
    public SQLUtils.SQLTable getResolvedHiveTableRef(boolean databaseIsMandatory) {
        // Falls back on the connection's default metastore database
        String database = null;
        // This uses the resolved config, unlike getUnresolvedHiveTableRef. A blank database name
        // falls back to the connection default before the mandatory check runs.
        if (!StringUtils.isBlank(resolvedConfig.metastoreDatabaseName)) {
            database = resolvedConfig.metastoreDatabaseName;
        } else {
            database = getConnection().params.defaultMetastoreDatabase;
        }
        // The check only applies when the caller requires a database; otherwise the schema in the
        // returned table may be null.
        if (databaseIsMandatory && StringUtils.isBlank(database)) {
            throw ErrorContext.iae("Could not determine metastore database for dataset " + dataset.getFullName() + ", please check config");
        }
        String table = null;
        if (!StringUtils.isBlank(resolvedConfig.metastoreTableName)) {
            table = resolvedConfig.metastoreTableName;
        } else {
            table = dataset.getName();
        }
        // Lowercasing with Locale.ENGLISH keeps the result independent of the JVM default locale,
        // which for Turkish would map "I" to a dotless i.
        String schema = database == null ? null : database.toLowerCase(Locale.ENGLISH);
        String table1 = table == null ? null : table.toLowerCase(Locale.ENGLISH);
        return new SQLUtils.SQLTable(null, schema, table1, true);
    }

    @Override
    public SQLUtils.SQLTable getUnresolvedHiveTableRef() {
        // Falls back on the connection's default metastore database
        String database = null;
        // This reads the raw config rather than resolvedConfig and keeps the names' original case,
        // so the reference shows the names as the user typed them.
        BuiltinFSDatasets.DatabricksVolumeDatasetConfig rawConfig = config;
        if (!StringUtils.isBlank(rawConfig.metastoreDatabaseName)) {
            database = rawConfig.metastoreDatabaseName;
        } else {
            database = getConnection().params.defaultMetastoreDatabase;
        }
        String table = null;
        if (!StringUtils.isBlank(rawConfig.metastoreTableName)) {
            table = rawConfig.metastoreTableName;
        } else {
            table = dataset.getName();
        }
        return new SQLUtils.SQLTable(null, database, table, true);
    }

    @Override
    public AbstractFSDatasetHandler.FSProviderAndPath getProviderInternal(@Nullable String path) throws IOException, CodedException, DKUSecurityException {
        // A null path means the dataset's own root path from the resolved config.
        String providerPath = path == null ? resolvedConfig.path : path;
        FSProvider provider = FSProviderFactory.getProvider("DatabricksVolume", authCtx, dataset.getProjectKey(), resolvedConfig, providerPath, getConnection());
        return new AbstractFSDatasetHandler.FSProviderAndPath(provider, providerPath);
    }

    @Override
    public String getInformationalRootPath() throws IOException, DKUSecurityException, CodedException {
        // The root is built as catalog, schema and volume under dbfs:/Volumes, followed by the
        // provider's root within the volume as normalised by PathUtils.makeLeadingNoTrailing.
        String providerRoot = "dbfs:/Volumes/" + getConnection().params.catalog +"/" + getConnection().params.schema +"/" + getVolume() + PathUtils.makeLeadingNoTrailing(getTypedProvider().getRootWithinBucket());
        if (isSingleFile()) {
            String singleFile = getSingleFile();
            // The join uses exactly one slash. For example, the root "dbfs:/Volumes/main/raw/v1/"
            // and the file "/a.csv" become "dbfs:/Volumes/main/raw/v1/a.csv".
            providerRoot = providerRoot.endsWith("/") ? providerRoot.substring(0, providerRoot.length() - 1) : providerRoot;
            singleFile = singleFile.startsWith("/") ? singleFile.substring(1) : singleFile;
            return providerRoot + "/" + singleFile;
        } else {
            return providerRoot;
        }
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getHDFSExtraConf() throws IOException, DKUSecurityException {
        // A fresh empty list is returned, so no extra Hadoop properties are added for volume
        // datasets.
        List<AbstractSQLConnection.CustomDatabaseProperty> ret = Lists.newArrayList();
        return ret;
    }

    @Override
    public DatabricksVolumeConnection getConnection() {
        try {
            // The lookup happens on every call. Security and IO failures, including the wrong
            // connection type, are wrapped in a RuntimeException, so callers need not declare
            // them.
            DSSConnection connection = ConnectionsDAO.get().getMandatoryConnection(authCtx, resolvedConfig.connection);
            if (connection instanceof DatabricksConnection) {
                return (((DatabricksConnection) connection).asDatabricksVolumeConnection());
            } else if (connection instanceof DatabricksVolumeConnection) {
                return (DatabricksVolumeConnection) connection;
            } else {
                throw new IOException("Unexpected connection type " + connection.type);
            }

        } catch (DKUSecurityException | IOException e) {
            throw new RuntimeException("Failed to get connection", e);
        }
    }

    /**
     * For example, a connection volume "shared" with a config volume "v1" yields "shared". The
     * config volume is used only when the connection's value is blank.
     */
    public String getVolume() {
        // A volume set on the connection takes precedence over the one in the dataset config
        if (StringUtils.isNotBlank(getConnection().params.chvolume)) {
            return getConnection().params.chvolume;
        }
        return resolvedConfig.volume;
    }

    @Override
    public String getFullyQualifiedRootPath() throws IOException, DKUSecurityException, CodedException, InterruptedException {
        String providerRoot = "dbfs:/Volumes/" + getConnection().params.catalog +"/" + getConnection().params.schema +"/" + getVolume() + PathUtils.makeLeadingNoTrailing(getTypedProvider().getRootWithinBucket());
        if (isSingleFile()) {
            // Unlike getInformationalRootPath, the single file is appended after a plain slash
            // without trimming slashes from either side.
            return providerRoot + "/" + getSingleFile();
        } else {
            return providerRoot;
        }
    }

    @Override
    public DSSConnection getHDFSAbleConnection() {
        return getConnection();
    }

    @Override
    public Output buildOutput(Partition targetPartition, final int targetSplit, final int resplitFactor, final WarningsContext warningsContext) throws Exception {
        // Write permission on the connection is checked before any format check, so a read-only
        // connection fails first.
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
        if (dataset.getFormatType().equals(DeltaFormat.META.getType()))
            throw new UnsupportedOperationException("Delta format can only be written with the Spark engine");
        // Parquet, SequenceFile, RCFile and ORC outputs are rejected here, so only the remaining
        // non-Delta formats reach the writers below.
        if (dataset.getFormatType().equals(ParquetFormatMeta.META.getType()) || dataset.getFormatType().equals(SequenceFileFormatMeta.META.getType())
                || dataset.getFormatType().equals(RCFileFormatMeta.META.getType()) || dataset.getFormatType().equals(ORCFileFormatMeta.META.getType())) {
            // Some formats are not supported if writing in a Databricks volume
            throw new UnsupportedOperationException(dataset.getFormatType() + " format can only be written to databricks volumes");
        }
        // The compression setting is taken only from compressible format params; for any other
        // format it is an empty string.
        final String compress = dataset.getFormatParams() instanceof CompressibleFormatParams
                ? ((CompressibleFormatParams)dataset.getFormatParams()).compress : "";
        if (isSingleFile()) {
            final String path = getSingleFile();
            // A new single-file writer is created on each getWriter call, using the write mode
            // given at that time.
            return new Output() {
                @Override
                public OutputWriter getWriter(WriteMode mode) throws IOException, CodedException, DKUSecurityException {
                    return new BlobLikeSingleFileOutputWriter(authCtx,
                            dataset.getProjectKey(), getTypedProvider(), path,
                            dataset.getFormatType(), dataset.getFormatParams(), dataset.getSchema(),
                            warningsContext, mode, compress);
                }
            };
        } else {
            // An unpartitioned write goes under "/". A partitioned one goes under the folder path
            // computed from the partition and the dataset's partitioning schema.
            String prefix = targetPartition == null ? "/" : FilePartitioner.computePartitionRelPathAsFolder(targetPartition, dataset.getPartitioningSchema());
            BlobLikeResplitOutput output = new BlobLikeResplitOutput(authCtx, dataset.getProjectKey(), getTypedProvider(),
                    prefix, targetSplit,
                    resplitFactor, dataset.getFormatType(),
                    dataset.getFormatParams(), dataset.getSchema(),
                    warningsContext, compress, dataset.getModel().readWriteOptions);
            // Restrict split chunks to 4GB
            output.setMaxSplitChunkSize(4000000000L);
            return output;
        }
    }
}
