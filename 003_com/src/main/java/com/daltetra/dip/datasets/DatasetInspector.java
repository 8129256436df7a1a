/*
 * Classifies datasets and checks their configuration through static methods. Most checks read the
 * dataset type string or the class of its params object, or ask DatasetHandlerFactory for the
 * type's meta. checkDataset runs validation in a fixed order: type lookup, the handler's own
 * configuration check, then a format extractor build. Routing helpers decide whether a dataset can
 * be queried in SQL and which connection answers the query: the SQL config's own connection for
 * SQL and Hive, and the linked Athena or Trino connection for S3 and Iceberg. The remaining
 * methods check connection permissions, make unique dataset names and copy descriptive metadata.
 */
package com.daltetra.dip.datasets;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.cassandra.AbstractCassandraDatasetHandler;
import com.daltetra.dip.datasets.custompython.CustomDatasetDesc;
import com.daltetra.dip.datasets.custompython.CustomJavaDatasetMeta;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetDesc;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetMeta;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderDatasetMeta;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderDesc;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetMeta;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetParams;
import com.daltetra.dip.datasets.mongodb.MongoDBDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.datasets.sql.GenericSQLDatasetMeta;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.avro.AvroFormatMeta;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Static helpers to inspect datasets and their configuration
 */
public class DatasetInspector {

    /**
     * Transfer type information of a dataset, with additional information that are only relevant in client
     */
    public static class SerializedDatasetType {
        String name;
        boolean fsLike;
        boolean sql;
        boolean customDataset;
        CustomDatasetDesc customDatasetDesc;
        boolean customFSProvider;
        CustomFSProviderDesc customFSProviderDesc;
        ParamDesc[] params;
        boolean hasCaseInsensitiveColumnNames;

        /**
         * Fills every flag from the meta alone, with no dataset instance. sql comes from isSQL on
         * the type string, so a Hive meta gives false even though its params class is SQL.
         * customDataset is true for both Python and Java custom metas and takes the desc of
         * whichever one matched. The FS provider desc is set only when the meta is that provider
         * type and is otherwise left null.
         */
        public SerializedDatasetType(DatasetHandler.DatasetMeta<?,?> t) {
            this.name = t.getType();
            this.sql = DatasetInspector.isSQL(t.getType());
            this.fsLike = t.isFSLike();
            if(t instanceof CustomPythonDatasetMeta) {
                this.customDataset = true;
                this.customDatasetDesc = ((CustomPythonDatasetMeta)t).getDesc().desc;
            } else if(t instanceof CustomJavaDatasetMeta) {
                this.customDataset = true;
                this.customDatasetDesc = ((CustomJavaDatasetMeta)t).getDesc().desc;
            } else {
                this.customDataset = false;
            }
            this.customFSProvider = t instanceof CustomFSProviderDatasetMeta;
            if(this.customFSProvider) {
                this.customFSProviderDesc = ((CustomFSProviderDatasetMeta)t).getDesc().desc;
            }
            // Case sensitivity is read only for generic SQL metas that also passed the sql check;
            // every other type keeps the default false.
            if (sql && t instanceof GenericSQLDatasetMeta) {
                this.hasCaseInsensitiveColumnNames = ((GenericSQLDatasetMeta) t).hasCaseInsensitiveColumns();
            }
            // Params are sent as an empty array here, whatever the meta declares.
            this.params = new ParamDesc[0];
        }
    }

    /**
     * Called only for its side effect: resolving the meta is how an unknown type is rejected, and
     * the returned meta is discarded.
     */
    public static void checkType(String type) {
        DatasetHandlerFactory.getMeta(type);
    }

    /**
     * Builds the handler for the dataset and lets it validate its own params; try-with-resources
     * closes the handler even when checkConfiguration throws.
     */
    public static void checkDatasetParams(AuthCtx authCtx, Dataset dataset) throws CodedException, DKUSecurityException, IOException {
        try(DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            dh.checkConfiguration();
        }
    }

    /**
     * Check that the dataset has the a valid/supported format associated
     * 
     * @param authCtx Security context
     * @param dataset Dataset to check
     * @throws CodedException If the dataset configuration is invalid
     */
    public static void checkDatasetFormat(AuthCtx authCtx, @Unmodified Dataset dataset) throws CodedException {
        // Only FS-like types carry a file format, so every other type passes without a check.
        if (DatasetHandlerFactory.getMeta(dataset).isFSLike()) {
            if (dataset.getFormatType() == null) {
                // A missing format on an FS-like type is rejected before any extractor is built.
                throw new IllegalArgumentException("This dataset type (" + dataset.getType() + ") requires a format");
            }
            // The extractor is built only to validate the format type and params against the
            // project; the result is not kept.
            FormatFactory.buildExtractor(dataset.getFormatType(), dataset.getFormatParams(), authCtx, dataset.getProjectKey());
        }
    }

    /**
     * Check that the dataset configuration is valid
     * 
     * @param authCtx Security context
     * @param dataset Dataset to check
     * @throws CodedException If the dataset configuration is invalid
     */
    public static void checkDataset(AuthCtx authCtx, Dataset dataset) throws CodedException, DKUSecurityException, IOException {
        // The pushed context is labelled with the dataset location and stays active across all
        // three checks, then is popped on exit, so any failure below is reported against this
        // dataset.
        try(ErrorContext.ACNDC ac = ErrorContext.pushWithNDC("dataset:"+dataset.getLoc())) {
            // Type is checked first, so an unknown type fails before checkDatasetParams tries to
            // build a handler.
            checkType(dataset.getType());
            checkDatasetParams(authCtx, dataset);
            checkDatasetFormat(authCtx, dataset);
        }
    }

    /**
     * Returns the single dataset that drives variable expansion, or an empty list. FS types are
     * tested with the no-throw variant, so an unresolved type falls through to the SQL branch and
     * then to the empty result. Example: an FS dataset in project P with the loop enabled and
     * datasetRef other yields a one-element list from AnyLoc.resolveSmart(P, other).
     */
    public static List<AnyLoc> getDependentDatasetsForVariablesExpansionLoop(Dataset dataset) {
        if(isFSNoThrow(dataset)){
            AbstractFSDatasetHandler.AbstractFSConfig afc = dataset.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class);
            // The loop must be enabled and the ref non-blank; a blank ref gives the empty list
            // even when the loop is enabled.
            if(afc != null && afc.variablesExpansionLoopConfig.isEnabled() && StringUtils.isNotBlank(afc.variablesExpansionLoopConfig.datasetRef)){
                return Lists.newArrayList(AnyLoc.resolveSmart(dataset.getProjectKey(),afc.variablesExpansionLoopConfig.datasetRef));
            }
        } else if (isSQL(dataset)){
            AbstractSQLDatasetHandler.AbstractSQLConfig asc = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
            if(asc != null && asc.variablesExpansionLoopConfig.isEnabled() && StringUtils.isNotBlank(asc.variablesExpansionLoopConfig.datasetRef)){
                return Lists.newArrayList(AnyLoc.resolveSmart(dataset.getProjectKey(),asc.variablesExpansionLoopConfig.datasetRef));
            }
         }
        // Returns a mutable list, so callers may add to it.
        return new ArrayList<>();
    }

    private static Logger logger = Logger.getLogger("dku.dataset.inspector");

    /**
     * isMetastoreAssociatedType matches these type strings exactly and case-sensitively.
     */
    private static final Set<String> METASTORE_AWARE_DATASET_TYPES = Sets.newHashSet("HDFS", "S3", "Azure", "GCS");

    /**
     * How a SQL-able dataset is queried: through its own SQL connection, or through an Athena or
     * Trino engine.
     */
    public enum SQLAbleFlavor {
        REAL_SQL, ATHENA, TRINO
    }

    /**
     * Non-SQL types that become SQL-able only when their connection points to an associated query
     * engine; isSQLAble and isSQLAbleAndSQLTable consult this set.
     */
    private static final Set<String> POSSIBLY_SQLABLE_NON_SQL_DATASET_TYPES = Sets.newHashSet("S3", "iceberg");

    /**
     * Resolving the Hive table ref is the test itself. Any exception from it, not only a missing
     * table, makes the result false.
     */
    public static boolean isHDFSDatasetWithAssociatedHiveTableOrIsHiveTableDataset(Dataset dataset) {
        if (isHDFSDatasetOrHiveTableDataset(dataset)) {
            try {
                HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Uses the same resolution test as the method above, but gates it on the metastore-aware types
     * instead of on HDFS or Hive table datasets.
     */
    public static boolean hasAssociatedMetastoreTable(Dataset dataset) {
        if (isMetastoreAssociatedType(dataset)) {
            try {
                HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only UploadedFiles datasets are examined. Their params are read as the uploaded files config
     * and passed to the config overload; every other type gives false.
     */
    public static boolean isHDFSInsideUploaded(AuthCtx authCtx, Dataset dataset, ConnectionsDAO connectionsDAO) throws DKUSecurityException {
        if ("UploadedFiles".equals(dataset.getType())) {
            return isHDFSInsideUploaded(authCtx, dataset.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class), connectionsDAO);
        } else {
            return false;
        }
    }

    public static boolean isHDFSInsideUploaded(AuthCtx authCtx, SerializedDataset dataset, ConnectionsDAO connectionsDAO) throws DKUSecurityException {
        if ("UploadedFiles".equals(dataset.type)) {
            return isHDFSInsideUploaded(authCtx, dataset.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class), connectionsDAO);
        } else {
            return false;
        }
    }

    /**
     * Looks up the named connection and returns true only when it exists and its type is exactly
     * HDFS. A blank connection name or an IOException gives false, while a DKUSecurityException
     * from the lookup propagates.
     */
    public static boolean isHDFSInsideUploaded(AuthCtx authCtx, BuiltinFSDatasets.UploadedFilesConfig params, ConnectionsDAO connectionsDAO) throws DKUSecurityException {
        if (StringUtils.isNotBlank(params.connection)) {
            try {
                DSSConnection conn = connectionsDAO.getConnection(authCtx, params.connection);
                return conn != null && "HDFS".equals(conn.getType());
            } catch (IOException e) {
                // Connection can't be read: treat it as not HDFS
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Tests the params class rather than the type string, so any dataset whose params are HDFS
     * config counts.
     */
    public static boolean canHDFS(@Unmodified Dataset dataset) {
        return dataset.getParams() instanceof HDFSDatasetHandler.Config;
    }

    /**
     * ORC and Parquet support are decided by the same four file-system configs: HDFS, Azure Blob,
     * S3 and GCS.
     */
    public static boolean supportsORC(@Unmodified Dataset dataset) {
        return dataset.getParams() instanceof HDFSDatasetHandler.Config || dataset.getParams() instanceof BuiltinFSDatasets.AzureBlobDatasetConfig
                || dataset.getParams() instanceof BuiltinFSDatasets.S3DatasetConfig || dataset.getParams() instanceof BuiltinFSDatasets.GCSDatasetConfig;
    }

    public static boolean supportsParquet(@Unmodified Dataset dataset) {
        return dataset.getParams() instanceof HDFSDatasetHandler.Config || dataset.getParams() instanceof BuiltinFSDatasets.AzureBlobDatasetConfig
                || dataset.getParams() instanceof BuiltinFSDatasets.S3DatasetConfig || dataset.getParams() instanceof BuiltinFSDatasets.GCSDatasetConfig;
    }

    /**
     * Result of isAppendableDataset. datasetFormat is set only when the format is the cause, and
     * customPythonDataset only when the plugin refuses appends.
     */
    public static class NotAppendableReason {
        public boolean noAppend = false;
        @Nullable
        public String datasetFormat;
        public boolean customPythonDataset = false;
    }

    /**
     * @return the reason why the dataset can't be appended to; noAppend is false if appending is possible
     */
    public static NotAppendableReason isAppendableDataset(Dataset dataset) {
        // The checks run in sequence without stopping early, so a custom Python dataset can add
        // its flag on top of a format reason. Example: an S3 dataset in Parquet format gets
        // noAppend true and datasetFormat equal to the Parquet type, while an ORC dataset on HDFS
        // gets the ORC type instead.
        NotAppendableReason nar = new NotAppendableReason();
        if (supportsParquet(dataset) && ParquetFormatMeta.META.getType().equals(dataset.getFormatType())) {
            nar.noAppend = true;
            nar.datasetFormat = dataset.getFormatType();
        }
        if (supportsORC(dataset) && ORCFileFormatMeta.META.getType().equals(dataset.getFormatType())) {
            nar.noAppend = true;
            nar.datasetFormat = dataset.getFormatType();
        }
        // The no-throw variant keeps an uninstalled custom type from failing this check. The desc
        // is fetched only after the meta is confirmed, which getCustomPythonDatasetDesc requires.
        if (isCustomPythonDatasetNoThrow(dataset)) {
            CustomPythonDatasetDesc desc = getCustomPythonDatasetDesc(dataset);
            if (!desc.supportAppend) {
                nar.noAppend = true;
                nar.customPythonDataset = true;
            }
        }
        return nar;
    }

    public static boolean isMetastoreAssociatedType(Dataset dataset) {
        return METASTORE_AWARE_DATASET_TYPES.contains(dataset.getType());
    }

    /**
     * True for HDFS params or for the Hive type, whatever the Hive mode.
     */
    public static boolean canHive(Dataset dataset) {
        return dataset.getParams() instanceof HDFSDatasetHandler.Config || isHive(dataset);
    }
    
    public static boolean isHDFSDatasetOrHiveTableDataset(Dataset dataset) {
        return isHDFSDataset(dataset) || isHiveTable(dataset);
    }

    public static boolean isHDFSDataset(Dataset dataset) {
        return dataset.getParams() instanceof HDFSDatasetHandler.Config;
    }

    /**
     * An HDFS dataset syncs only when its metastore synchronization flag is on. A Hive dataset
     * syncs only in table mode, as isHiveTable decides.
     */
    public static boolean syncsHiveTable(Dataset dataset) {
        return (dataset.getParams() instanceof HDFSDatasetHandler.Config && dataset.getParamsAs(HDFSDatasetHandler.Config.class).metastoreSynchronizationEnabled)
                || isHiveTable(dataset);
    }

    /**
     * Widens syncsHiveTable to any metastore-aware FS config whose synchronization flag is on, and
     * falls back to syncsHiveTable for the HDFS and Hive table cases.
     */
    public static boolean syncsMetastoreTable(Dataset dataset) {
        return (dataset.getParams() instanceof AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig
                && dataset.getParamsAs(AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig.class).metastoreSynchronizationEnabled) || syncsHiveTable(dataset);
    }

    public static boolean canHDFS(SerializedDataset dataset) {
        return dataset.getParams() instanceof HDFSDatasetHandler.Config;
    }

    public static boolean canHive(SerializedDataset dataset) {
        return dataset.getParams() instanceof HDFSDatasetHandler.Config || isHive(dataset);
    }

    /**
     * Unlike canHive, a Hive dataset qualifies here only in table mode.
     */
    public static boolean canHiveTable(SerializedDataset dataset) {
        return dataset.getParams() instanceof HDFSDatasetHandler.Config || isHiveTable(dataset);
    }

    public static boolean isFSLike(@Unmodified Dataset dataset) {
        return DatasetHandlerFactory.getMeta(dataset).isFSLike();
    }

    /**
     * Wraps the serialized form into a Dataset so that both overloads share the meta lookup.
     */
    public static boolean isFSLike(SerializedDataset dataset) {
        return isFSLike(Dataset.fromSerializedUnsafe("X.X", dataset));
    }

    public static boolean isFS(Dataset dataset) {
        return DatasetHandlerFactory.getMeta(dataset).isFS();
    }

    public static boolean isFS(SerializedDataset dataset) {
        return isFS(Dataset.fromSerializedUnsafe("X.X", dataset));
    }

    public static boolean isFSNoThrow(Dataset dataset) {
        return isFSNoThrow(dataset.getModel());
    }

    /**
     * hasParamsClass short-circuits first, so isFS and its meta lookup run only for types the
     * factory has a params class for.
     */
    public static boolean isFSNoThrow(SerializedDataset sd) {
        return DatasetHandlerFactory.hasParamsClass(sd.type) && isFS(sd);
    }

    /**
     * Only the Inline type is editable.
     */
    public static boolean isEditable(@Unmodified Dataset dataset) {
        return "Inline".equals(dataset.getType());
    }

    public static boolean isCustomPythonDataset(@Unmodified Dataset dataset) {
        return DatasetHandlerFactory.getMeta(dataset) instanceof CustomPythonDatasetMeta;
    }

    /**
     * Same as isCustomPythonDataset, but returns false instead of failing when the dataset type can't be resolved.
     */
    public static boolean isCustomPythonDatasetNoThrow(@Unmodified Dataset dataset) {
        // An uninstalled custom type is logged with its own message, and any other failure is
        // logged with its stack trace; both cases give false.
        try {
            return DatasetHandlerFactory.getMeta(dataset) instanceof CustomPythonDatasetMeta;
        } catch (UnavailableDSSObjectException e) {
            logger.warn("Could not find type " + dataset.getType() + " for dataset " + dataset.getName()
                    + ". This is a custom dataset that has been uninstalled.");
        } catch (Exception e) {
            logger.warn("Could not verify if dataset " + dataset.getName() + " is not a custom python dataset : unknown type, default to false. ", e);
        }
        return false;
    }

    /**
     * Throws through ErrorContext when the meta is not a custom Python one, then casts that meta
     * to read its descriptor.
     */
    public static CustomPythonDatasetDesc getCustomPythonDatasetDesc(@Unmodified Dataset dataset) {
        if (!isCustomPythonDataset(dataset)) {
            throw ErrorContext.iaef("dataset %s is not a custom python dataset", dataset.getName());
        }
        CustomPythonDatasetMeta datasetMeta = (CustomPythonDatasetMeta) DatasetHandlerFactory.getMeta(dataset);
        return datasetMeta.getDesc().desc;

    }

    /**
     * SQL and Hive, MongoDB, Cassandra and Iceberg datasets keep partitioning columns in the
     * schema. The test uses isSQLOrHive, so Hive in query mode is included too.
     */
    public static boolean arePartitioningColumnsMandatoryInSchema(Dataset dataset) {
        return isSQLOrHive(dataset)
                || MongoDBDatasetHandler.META.getType().equals(dataset.getType())
                || AbstractCassandraDatasetHandler.META.getType().equals(dataset.getType())
                || IcebergDatasetMeta.INSTANCE.getType().equals(dataset.getType());
    }

    /**
     * Only the HDFS type string forbids them. Other FS types are neither forbidden nor mandatory
     * under these two checks.
     */
    public static boolean arePartitioningColumnsForbiddenInSchema(Dataset dataset) {
        return "HDFS".equals(dataset.getType());
    }

    /**
     * Requires SQL params and excludes the Hive type; the Dataset and String overloads apply the
     * same rule.
     */
    public static boolean isSQL(SerializedDataset dataset) {
        return dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig && !isHive(dataset);
    }

    /**
     * For SQL tables the flavor is chosen by exact type string, so any SQL type other than Athena
     * or Trino is REAL_SQL. A Hive table is not a SQL table here and falls to the last branch. S3
     * gives ATHENA once an Athena link exists. Iceberg needs a Trino link, and its isAthena flag
     * picks ATHENA over TRINO. Example: an Iceberg connection with a Trino link and isAthena false
     * gives TRINO.
     */
    public static SQLAbleFlavor getSQLAbleFlavorForSQLAbleDataset(AuthCtx authCtx, @Unmodified Dataset dataset) throws IOException {
        if (isSQLTable(dataset)) {
            if ("Athena".equals(dataset.getType())) {
                return SQLAbleFlavor.ATHENA;
            } else if ("Trino".equals(dataset.getType())) {
                return SQLAbleFlavor.TRINO;
            } else {
                return SQLAbleFlavor.REAL_SQL;
            }
        } else if ("S3".equals(dataset.getType())) {
            Dataset ds = dataset;
            // The handler is opened only to read its EC2 connection and is closed when the block
            // exits.
            try (S3DatasetHandler dh = (S3DatasetHandler) DatasetHandlerFactory.build(authCtx, ds)) {
                EC2Connection ec2Connection = dh.getConnection();
                // The negated isNotBlank makes a null or blank Athena link throw.
                if (!StringUtils.isNotBlank(ec2Connection.params.associatedAthenaConnection)) {
                    throw ErrorContext.iaef("S3 dataset %s is not associated to an Athena connection", dataset.getName());
                }
                return SQLAbleFlavor.ATHENA;
            }
        } else if ("iceberg".equals(dataset.getType())) {
            try {
                // Reads the connection unexpanded, by the name in the dataset params; the cast
                // requires it to be an Iceberg connection.
                IcebergConnection icebergConnection = (IcebergConnection) ConnectionsDAO.get()
                        .getMandatoryConnectionUnsafeUnexpanded(authCtx, dataset.getParams().getConnection());
                if (!StringUtils.isNotBlank(icebergConnection.params.associatedTrinoConnection)) {
                    throw ErrorContext.iaef("Iceberg dataset %s is not associated to a Trino connection", dataset.getName());
                }
                return icebergConnection.params.isAthena ? SQLAbleFlavor.ATHENA : SQLAbleFlavor.TRINO;
            } catch (DKUSecurityException e) {
                // Security failures are rethrown as IOException, so the method declares only
                // IOException.
                throw new IOException("Failed to get connection", e);
            }
        } else {
            throw ErrorContext.iaef("Input dataset %s is not a SQL table", dataset.getName());
        }
    }

    /**
     * Name of the SQL connection used to query the dataset: its own connection for SQL and Hive datasets,
     * the associated Athena or Trino connection for S3 and Iceberg datasets
     * 
     * @param authCtx Security context
     * @param dataset Dataset to inspect
     */
    public static String getSQLConnectionNameForSQLAbleDatasetOrHive(AuthCtx authCtx, SerializedDataset dataset) {
        // Rebuilds a Dataset from the serialized form, then applies the same routing as the
        // Dataset overload.
        return getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, Dataset.fromSerialized(dataset));
    }

    /**
     * SQL and Hive datasets report their handler's connection name. S3 returns the associated
     * Athena connection and Iceberg the associated Trino connection; each throws through
     * ErrorContext when its link is blank. An IOException in either branch, or a security failure
     * for Iceberg, returns null instead. Any other type throws, and the isSQLAble methods treat
     * null as not SQL-able.
     */
    public static String getSQLConnectionNameForSQLAbleDatasetOrHive(AuthCtx authCtx, @Unmodified Dataset dataset) {
        Dataset ds = dataset;
        if (isSQLOrHive(dataset)) {
            try (AbstractSQLDatasetHandler sourceDH = (AbstractSQLDatasetHandler) DatasetHandlerFactory.build(authCtx, ds)) {
                return sourceDH.getConnectionName();
            }
        } else if ("S3".equals(dataset.getType())) {
            try {
                try (S3DatasetHandler dh = (S3DatasetHandler) DatasetHandlerFactory.build(authCtx, ds)) {
                    EC2Connection ec2Connection = dh.getConnection();
                    if (!StringUtils.isNotBlank(ec2Connection.params.associatedAthenaConnection)) {
                        throw ErrorContext.iaef("S3 dataset %s is not associated to an Athena connection", dataset.getName());
                    }
                    return ec2Connection.params.associatedAthenaConnection;
                }
            } catch (IOException e) {
                // Null tells the caller that the S3 connection couldn't be read.
                return null;
            }
        } else if ("iceberg".equals(dataset.getType())) {
            try {
                IcebergConnection icebergConnection = (IcebergConnection) ConnectionsDAO.get()
                        .getMandatoryConnectionUnsafeUnexpanded(authCtx, dataset.getParams().getConnection());
                if (!StringUtils.isNotBlank(icebergConnection.params.associatedTrinoConnection)) {
                    throw ErrorContext.iaef("Iceberg dataset %s is not associated to a Trino connection", dataset.getName());
                }
                return icebergConnection.params.associatedTrinoConnection;
            } catch (IOException | DKUSecurityException e) {
                // Logged with its cause chain, then reported as null like the S3 branch.
                logger.warn("Failed to get connection: " + ExceptionUtils.getMessageWithCauses(e));
                return null;
            }
        } else {
            throw ErrorContext.iaef("Input dataset %s is not a SQL table", dataset.getName());
        }
    }

    public static boolean isSQL(@Unmodified Dataset dataset) {
        return dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig && !isHive(dataset);
    }

    /**
     * Resolves the meta from the type string, so this overload looks at the declared params class
     * rather than at a loaded params object.
     */
    public static boolean isSQL(String datasetType) {
        return AbstractSQLDatasetHandler.AbstractSQLConfig.class.isAssignableFrom(DatasetHandlerFactory.getMeta(datasetType).paramsClass()) && !isHive(datasetType);
    }

    public static boolean isSQLOrHive(SerializedDataset dataset) {
        return isSQLOrHive(dataset.getParams());
    }

    public static boolean isSQLOrHive(@Unmodified Dataset dataset) {
        return isSQLOrHive(dataset.getParams());
    }

    public static boolean isFSBasedTabular(Dataset dataset) {
        return isFSBasedTabular(dataset.getParams());
    }

    public static boolean isFSBasedTabular(SerializedDataset dataset) {
        return isFSBasedTabular(dataset.getParams());
    }

    /**
     * Hive is included because Hive params are also SQL config; only isSQL and its overloads
     * exclude Hive.
     */
    public static boolean isSQLOrHive(@Unmodified DatasetHandler.DatasetParams datasetParams) {
        return datasetParams instanceof AbstractSQLDatasetHandler.AbstractSQLConfig;
    }

    /**
     * Only Iceberg params count as tabular data kept on file storage.
     */
    public static boolean isFSBasedTabular(DatasetHandler.DatasetParams datasetParams) {
        return datasetParams instanceof IcebergDatasetParams;
    }

    public static boolean isSQLOrHive(String datasetType) {
        return AbstractSQLDatasetHandler.AbstractSQLConfig.class.isAssignableFrom(DatasetHandlerFactory.getMeta(datasetType).paramsClass());
    }

    public static boolean isBigQuery(String datasetType) {
        return BuiltinSQLDatasets.BIGQUERY_META.getType().equals(datasetType);
    }

    public static boolean isTreasureData(String datasetType) {
        return BuiltinSQLDatasets.TREASUREDATA_META.getType().equals(datasetType);
    }

    public static boolean isHive(@Unmodified SerializedDataset dataset) {
        return BuiltinSQLDatasets.HIVE_META.getType().equals(dataset.type);
    }

    public static boolean isHive(@Unmodified Dataset dataset) {
        return BuiltinSQLDatasets.HIVE_META.getType().equals(dataset.getType());
    }

    public static boolean isHive(String datasetType) {
        return BuiltinSQLDatasets.HIVE_META.getType().equals(datasetType);
    }

    /**
     * A SQL table is a SQL config in table mode whose type is not Hive; isHiveTable covers the
     * same config for the Hive type.
     */
    public static boolean isSQLTable(@Unmodified Dataset dataset) {
        return isSQLTableConfig(dataset.getModel()) && !BuiltinSQLDatasets.HIVE_META.getType().equals(dataset.getType());
    }

    public static boolean isElasticSearch(SerializedDataset dataset) {
        return ElasticSearchDatasetHandler.META.getType().equals(dataset.type);
    }

    public static boolean isHiveTable(Dataset dataset) {
        return isSQLTableConfig(dataset.getModel()) && BuiltinSQLDatasets.HIVE_META.getType().equals(dataset.getType());
    }

    public static boolean isHiveQuery(Dataset dataset) {
        return isSQLQuery(dataset.getModel()) && BuiltinSQLDatasets.HIVE_META.getType().equals(dataset.getType());
    }

    public static boolean isSQLOrHiveTable(Dataset dataset) {
        return isSQLTableConfig(dataset.getModel());
    }

    public static boolean isSQLTable(SerializedDataset dataset) {
        return isSQLTableConfig(dataset) && !BuiltinSQLDatasets.HIVE_META.getType().equals(dataset.type);
    }

    /**
     * The query mode is read from the SQL config; non-SQL params are never queries.
     */
    public static boolean isSQLQuery(SerializedDataset dataset) {
        if (dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
            AbstractSQLDatasetHandler.AbstractSQLConfig params = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
            return "query".equals(params.mode);
        } else {
            return false;
        }
    }

    public static boolean isHiveTable(SerializedDataset dataset) {
        return isSQLTableConfig(dataset) && BuiltinSQLDatasets.HIVE_META.getType().equals(dataset.type);
    }

    /**
     * SQL tables qualify directly. S3 and Iceberg qualify when the routing resolves a non-null
     * connection name. An IllegalArgumentException from that lookup is treated as false.
     */
    public static boolean isSQLAbleAndSQLTable(AuthCtx authCtx, @Unmodified Dataset dataset) {
        if (isSQLTableConfig(dataset.getModel()) && !BuiltinSQLDatasets.HIVE_META.getType().equals(dataset.getType())) {
            return true;
        } else if (POSSIBLY_SQLABLE_NON_SQL_DATASET_TYPES.contains(dataset.getType())) {
            try {
                return getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, dataset) != null;
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Differs from isSQLAbleAndSQLTable only in accepting SQL datasets in any mode, not just table
     * mode.
     */
    public static boolean isSQLAble(AuthCtx authCtx, Dataset dataset) {
        if (isSQL(dataset.getModel())) {
            return true;
        } else if (POSSIBLY_SQLABLE_NON_SQL_DATASET_TYPES.contains(dataset.getType())) {
            try {
                return getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, dataset) != null;
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isSQLAble(AuthCtx authCtx, SerializedDataset dataset) {
        if (isSQL(dataset)) {
            return true;
        } else if (POSSIBLY_SQLABLE_NON_SQL_DATASET_TYPES.contains(dataset.type)) {
            try {
                return getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, dataset) != null;
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A null schema and a schema with no columns both count as invalid.
     */
    public static boolean hasValidSchema(Dataset dataset) {
        return dataset.getSchema() != null && !dataset.getSchema().columns.isEmpty();
    }

    public static boolean isSQLOrHiveTable(@Unmodified SerializedDataset dataset) {
        return isSQLTableConfig(dataset);
    }

    /**
     * Table mode is the string table in the SQL config; Hive datasets pass this check too.
     */
    public static boolean isSQLTableConfig(@Unmodified SerializedDataset dataset) {
        if (dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
            AbstractSQLDatasetHandler.AbstractSQLConfig params = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
            return "table".equals(params.mode);
        } else {
            return false;
        }
    }

    /**
     * The name comes from the SQL-able routing, so S3 and Iceberg datasets are served as well. The
     * connection data is then fetched for the dataset's project.
     */
    public static SQLConnectionProvider.SQLConnectionData getSQLConnectionForSQLAbleDatasetOrHive(AuthCtx authCtx, Dataset dataset) throws IOException, SQLException, DKUSecurityException {
        String connection = getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, dataset);
        return SQLConnectionProvider.getConnectionData_NT(authCtx, dataset.getProjectKey(), connection);
    }

    public static AbstractSQLConnection getDSSConnectionForSQLAbleDatasetOrHive(AuthCtx authCtx, @Unmodified Dataset dataset) throws IOException, SQLException, DKUSecurityException {
        String connection = getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, dataset);
        return SQLConnectionProvider.getDSSConnection(authCtx, connection);
    }

    /**
     * Get the connection used by the input dataset
     */
    public static AbstractSQLConnection getDSSConnectionUnsafeForSQLAbleDatasetOrHive(AuthCtx authCtx, @Unmodified Dataset dataset) throws IOException, SQLException, DKUSecurityException {
        // Same lookup as getDSSConnectionForSQLAbleDatasetOrHive, but through the provider's
        // unsafe accessor.
        String connection = getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, dataset);
        return SQLConnectionProvider.getDSSConnectionUnsafe(authCtx, connection);
    }

    public static SQLConnectionProvider.SQLConnectionData getSQLConnectionForSQLOrHiveDataset(AuthCtx authCtx, Dataset dataset) throws IOException, SQLException, DKUSecurityException {
        // The precondition is checked only when assertions are enabled. This method and the three
        // below read the connection name straight from the SQL config and skip the handler build
        // and the S3 and Iceberg routing.
        assert (isSQLOrHive(dataset));
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        return SQLConnectionProvider.getConnectionData_NT(authCtx, dataset.getProjectKey(), config.connection);
    }

    public static AbstractSQLConnection getDSSConnectionForSQLOrHiveDataset(AuthCtx authCtx, Dataset dataset) throws IOException, SQLException, DKUSecurityException {
        assert (isSQLOrHive(dataset));
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        return SQLConnectionProvider.getDSSConnection(authCtx, config.connection);
    }

    public static SQLConnectionProvider.SQLConnectionData getSQLConnectionForPureSQL(AuthCtx authCtx, SerializedDataset dataset) throws IOException, SQLException, DKUSecurityException {
        // Same as the SQL or Hive variant, except that its precondition excludes Hive.
        assert (isSQL(dataset));
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        return SQLConnectionProvider.getConnectionData_NT(authCtx, dataset.getProjectKey(), config.connection);
    }

    public static AbstractSQLConnection getDSSConnectionForPureSQL(AuthCtx authCtx, SerializedDataset dataset) throws IOException, SQLException, DKUSecurityException {
        assert (isSQL(dataset));
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        return SQLConnectionProvider.getDSSConnection(authCtx, config.connection);
    }
    
    /**
     * Checks from most to least specific. SQL or Hive params, Iceberg params, and FS-like datasets
     * in Parquet, ORC or Avro are typed. After that, any managed dataset is typed, and an
     * unmanaged one is typed only if some column is not a string. Example: an unmanaged CSV
     * dataset whose columns are all strings returns false.
     */
    public static boolean shouldBeConsideredAsStronglyTypedForPrepareTypeInference(Dataset dataset) {
        if (isSQLOrHive(dataset)) {
            return true;
        }
        if (isFSBasedTabular(dataset)){
            return true;
        }
        if (isFSLike(dataset)) {
            String formatType = dataset.getFormatType();
            if (ParquetFormatMeta.META.getType().equals(formatType)) {
                return true;
            }
            if (ORCFileFormatMeta.META.getType().equals(formatType)) {
                return true;
            }
            if (AvroFormatMeta.META.getType().equals(formatType)) {
                return true;
            }
        }
        // A non-managed dataset counts as typed as soon as one column is not a string
        if (!dataset.isManaged()) {
            // Reads the schema directly, so an unmanaged dataset that reaches this loop needs a
            // schema.
            for (SchemaColumn column : dataset.getSchema().getColumns()) {
                if (!column.getType().equals(Type.STRING)) {
                    return true;
                }
            }
        }
        if (dataset.isManaged()) {
            // A managed dataset counts as typed whatever its columns are.
            return true;
        }
        return false;
    }

    /**
     * @return true if we should drop table / rebuild / ... on storage type change
     *         (eg. from nvarchar to varchar).
     */
    public static boolean shouldDropOnStorageTypeChange(Dataset dataset) {
        // Any SQL config, Hive included, drops on a storage type change. Among file datasets only
        // HDFS in Parquet, ORC or Avro does, so the same formats on S3 return false.
        if (dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
            return true;
        }
        if (dataset.getParams() instanceof HDFSDatasetHandler.Config) {
            String formatType = dataset.getFormatType();
            if (ParquetFormatMeta.META.getType().equals(formatType)) {
                return true;
            }
            if (ORCFileFormatMeta.META.getType().equals(formatType)) {
                return true;
            }
            if (AvroFormatMeta.META.getType().equals(formatType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the name valid, then appends _1, _2 and so on until no dataset in the project matches
     * it case-insensitively. Example: if makeValidName leaves sales unchanged and sales and
     * SALES_1 already exist, the result is sales_2. A null name returns null before any lookup.
     */
    public static String slufigyAndUnicize(String projectKey, String name, DatasetsDAO dao, TransactionService transactionService) throws IOException {
        logger.info("Make valid and unicize dataset name '" + name + "' for project " + projectKey);
        assert (projectKey != null);
        if (name == null) {
            return null;
        }
        String valid = DatasetUtils.makeValidName(name, "unnamed_dataset");
        String cur = valid;
        int i = 0;
        assert (dao != null);
        // When a transaction is attached, the lookups run inside it. Otherwise a read transaction
        // is opened for the loop and closed after it, so transactionService is needed only in that
        // case.
        if (TransactionContext.hasAttachedTransaction()) {
            // Each pass tests the current candidate, so the first free suffix is returned even
            // when higher suffixes are taken.
            while (dao.datasetExistsCaseInsensitive(projectKey, cur)) {
                cur = valid + "_" + (++i);
            }
        } else {
            assert (transactionService != null);
            try (Transaction t = transactionService.beginRead()) {
                while (dao.datasetExistsCaseInsensitive(projectKey, cur)) {
                    cur = valid + "_" + (++i);
                }
            }
        }
        return cur;
    }

    /**
     * True only when every dataset names the same non-null connection. Example: a, a gives true;
     * a, b or a, null gives false; no arguments logs a warning and gives false.
     */
    public static boolean sameConnection(SerializedDataset... sds) {
        if (sds.length == 0) {
            logger.warn("Tested same connection with an empty set of datasets");
            return false;
        }

        String connection = null;
        for (SerializedDataset sd : sds) {
            // Each dataset's params must be non-null, because getConnection is called on them
            // directly.
            String c = sd.getParams().getConnection();
            if (c == null)
                return false;
            if (connection != null && !connection.equals(c))
                return false;
            connection = c;
        }

        return true;
    }

    public static void checkDatasetConnectionPermission(SerializedDataset sds, AuthCtx liu, String deniedAction)
            throws IOException, DKUSecurityException {
        checkDatasetConnectionPermission(sds.getParamsAs(DatasetHandler.DatasetParams.class), liu, deniedAction);
    }

    /**
     * A null auth context skips the check, and so do params with no connection. Otherwise the
     * connection is loaded unexpanded and must be freely usable by the user, or a
     * SecurityException naming the denied action is thrown.
     */
    public static void checkDatasetConnectionPermission(DatasetHandler.DatasetParams sds, AuthCtx liu, String deniedAction)
            throws IOException, DKUSecurityException {
        if (liu == null)
            return;
        String connection = sds.getConnection();
        if (connection != null) {
            DSSConnection c = ConnectionsDAO.get().getMandatoryConnectionUnsafeUnexpanded(liu, connection);
            if (!c.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not " + deniedAction + " connection " + connection);
            }
        }
    }

    /**
     * Null params or no connection count as writable. A name that matches the virtual connection
     * pattern is never writable. A name missing from the given map is logged and treated as not
     * writable; otherwise the connection's allowWrite flag decides.
     */
    public static boolean checkDatasetConnectionWritePermission(SerializedDataset sds, Map<String, DSSConnection> connections) {
        String connectionName = sds.getParams() == null ? null : sds.getParams().getConnection();

        if (connectionName != null) {
            Matcher matcher = ConnectionsDAO.virtualConnectionPattern.matcher(connectionName);
            if (matcher.matches()) {
                return false;
            } else {
                DSSConnection c = connections.get(connectionName);
                if (c != null)
                    return c.allowWrite;
                logger.warn("Connection can't be found but datasets still use it: " + connectionName);
                return false;
            }
        }
        return true;
    }

    /**
     * Tags are copied into a new set, while checklists and custom metadata are assigned by
     * reference.
     */
    public static ObjectCompleteMetadata getMetadata(Dataset dataset) {
        ObjectCompleteMetadata ocm = new ObjectCompleteMetadata();
        ocm.checklists = dataset.getModel().checklists;
        ocm.description = dataset.getDescription();
        ocm.tags = Sets.newHashSet(dataset.getModel().tags);
        ocm.custom = dataset.getModel().customMeta;

        return ocm;
    }

    /**
     * Writes into the serialized form returned by dataset.serialize().
     */
    public static void setMetadata(Dataset dataset, ObjectCompleteMetadata ocm) {
        setMetadata(dataset.serialize(), ocm);
    }

    /**
     * Tags become a new list in the order the source collection iterates; the other fields are
     * assigned by reference.
     */
    public static void setMetadata(SerializedDataset sd, ObjectCompleteMetadata ocm) {
        sd.checklists = ocm.checklists;
        sd.description = ocm.description;
        sd.tags = Lists.newArrayList(ocm.tags);
        sd.customMeta = ocm.custom;
    }

}
