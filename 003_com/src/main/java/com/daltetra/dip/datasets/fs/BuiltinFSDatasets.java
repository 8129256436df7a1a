/*
 * Registers thirteen file-based dataset types, each described by a meta object that gives the type
 * string, the params class, the handler to build and flags for reading, writing and filesystem
 * likeness. For types that can hold managed data, filling a dataset or folder runs in two stages.
 * The shared base step builds a fresh config of the type's params class by reflection, optionally
 * carries over the old params, and stamps the connection name and, for datasets, the format. The
 * type-specific step then derives the path, bucket, container or volume, and metastore or Hive
 * names from the connection's settings and naming rule. Upload params use the same naming but put
 * an "uploads" segment in the path.
 */
package com.daltetra.dip.datasets.fs;

import static com.daltetra.dip.exceptions.ConfValidators.checkNotBlank;
import static com.daltetra.dip.server.connections.ConnectionCodes.ERR_CONNECTION_AZURE_INVALID_CONFIG;
import static com.daltetra.dip.server.connections.ConnectionCodes.ERR_CONNECTION_GCS_INVALID_CONFIG;
import static com.daltetra.dip.server.connections.ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG;
import static com.daltetra.dip.server.connections.ConnectionCodes.ERR_CONNECTION_S3_INVALID_CONFIG;
import static com.daltetra.dip.server.connections.ConnectionCodes.ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.PluginEntryPoint;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.connections.FTPConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetHandler.DatasetMeta;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.DatasetHandler.SoftLinkGeneratingDatasetParams;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.FormatOptionId;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Plugin entry point whose only override, load(), puts each meta defined below into
 * DatasetHandlerFactory. The base fill step looks a meta up again by its type string, so it
 * depends on that registration.
 */
public class BuiltinFSDatasets extends PluginEntryPoint {

    /**
     * Builds a relative object path from a naming rule. If both prefix and suffix are blank it
     * returns "${projectKey}/" + name, so "sales" gives "${projectKey}/sales". Otherwise it
     * concatenates the non-blank prefix, the name and the non-blank suffix and passes the result
     * through PathUtils.canonical. For example, prefix "data/${projectKey}/" with no suffix gives
     * canonical("data/${projectKey}/sales"). Placeholders such as ${projectKey} and ${odbId} stay
     * in the string as literal text.
     */
    private static String makePathFromNamingRule(FSProviderizableConnection.FilesBasedDatasetNamingRule namingRule, String objectName) {
        // The default "${projectKey}/" applies only when both parts are blank. A rule with just a
        // suffix set gives name + suffix with no project folder at all.
        if (StringUtils.isBlank(namingRule.pathDatasetNamePrefix) && StringUtils.isBlank(namingRule.pathDatasetNameSuffix)) {
            return "${projectKey}/" + objectName;
        }

        // Starts from an empty string so that a blank prefix adds nothing, rather than the text
        // "null".
        String ret = "";

        if (StringUtils.isNotBlank(namingRule.pathDatasetNamePrefix)) {
            ret += namingRule.pathDatasetNamePrefix;
        }

        ret += objectName;

        if (StringUtils.isNotBlank(namingRule.pathDatasetNameSuffix)) {
            ret += namingRule.pathDatasetNameSuffix;
        }

        // Only this branch is canonicalized. The default branch above returns its concatenation
        // unchanged.
        return PathUtils.canonical(ret);
    }


    /**
     * Base for metas whose managed objects are stored through a file-based connection. It adds the
     * upload-params factory and the two shared fill helpers that subclasses call before they set
     * their own location fields.
     */
    public static abstract class FSDatasetMeta<TDataset extends DatasetHandler, TDatasetParams extends DatasetParams> extends DatasetMeta<TDataset, TDatasetParams> implements IPluginifiedHolderMeta {
        /**
         * Builds params for a dataset created from uploaded files on the target connection. The
         * implementations here cast the connection to their own connection class, so a connection
         * of another kind fails with a ClassCastException.
         */
        public abstract AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) throws CodedException;
        /**
         * Order matters here. The managed flag and type are set first, because prepareFSLikeConfig
         * resolves the params class from dataset.getType(). The new config then replaces the
         * dataset's params. The returned config is the same object the dataset now holds, so
         * subclass edits to its path land on the dataset. The cast to TDatasetParams is unchecked
         * and relies on the registered params class matching this meta's type parameter.
         */
        protected TDatasetParams baseFillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, FormatOptionId formatOptionId, boolean useExistingParams) {
            dataset.setManaged(true);
            dataset.setType(this.getType());
            TDatasetParams config = (TDatasetParams) prepareFSLikeConfig(dataset.getType(), dataset.getName(), dataset.getParams(), targetConnection, useExistingParams);
            dataset.setParams(config);
            // The format is kept only when old params are reused and a format is already set. In
            // every other case it is set from the given option, or from the connection default
            // when the option is null.
            if (!useExistingParams || dataset.getFormatType() == null) {
                ManagedDatasetsHelper.setFormat(dataset, getFormatOptionIdOrDefault(formatOptionId, targetConnection));
            }
            return config;
        }
        /**
         * Folder variant of the base fill with no format step. folder.type is assigned before
         * folder.getType() is read, so the params class is resolved from this meta's type rather
         * than from any earlier one.
         */
        protected TDatasetParams baseFillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
            folder.type = this.getType();
            folder.params = prepareFSLikeConfig(folder.getType(), folder.getName(), folder.getParams(), targetConnection, useExistingParams);
            return (TDatasetParams) folder.params;
        }

        /**
         * Returns a new config for the given type, bound to the target connection. Precondition:
         * the registered params class must extend AbstractFSConfig and have an accessible no-arg
         * constructor. Otherwise the cast or newInstance fails, and a reflection failure surfaces
         * as an Error rather than a checked exception.
         */
        private AbstractFSConfig prepareFSLikeConfig(String objectSubType, String objectName, DatasetParams existingConfig, DSSConnection targetConnection, boolean useExistingParams) {
            DatasetMeta<?, ?> realMeta = DatasetHandlerFactory.getMeta(objectSubType);
            AbstractFSConfig config;
            try {
                config = (AbstractFSConfig) realMeta.paramsClass().newInstance();
            } catch (InstantiationException | IllegalAccessException e1) {
                throw new Error("Failed to instantiate config", e1);
            }

            // Copy some params if needed
            if (useExistingParams && (existingConfig instanceof AbstractFSConfig)) {
                AbstractFSConfig currentParams = (AbstractFSConfig) existingConfig;
                if (existingConfig.getClass().equals(realMeta.paramsClass())) {
                    config = JSON.deepCopy(currentParams);
                }
                else if (AbstractFSConfig.class.isAssignableFrom(realMeta.paramsClass())) {
                    config.markerFile = currentParams.markerFile;
                    config.previewFile = currentParams.previewFile;
                    config.filesSelectionRules = currentParams.filesSelectionRules;
                }
            }

            // This is assigned last, so even a fully copied config points at the target connection
            // rather than at the one it came from.
            config.connection = targetConnection.name;
            return config;
        }

        /**
         * Extends the parent's list of plugin-provided parts. For a SerializedDataset it adds a
         * "format" entry built from the dataset's format type and format params. Any other object
         * gets the parent's list unchanged.
         */
        @Override
        public List<Pluginifiable> getPluginifiables(Object object, String payload) {
            List<IPluginifiedHolderMeta.Pluginifiable> components = super.getPluginifiables(object, payload);
            if (object instanceof SerializedDataset) {
                SerializedDataset dataset = (SerializedDataset) object;
                components.add(new Pluginifiable("format", dataset.formatType, dataset.getFormatParams()));
            }
            return components;
        }


    }

    /**
     * Resolves the format option string for a new managed dataset. An explicit option wins. A null
     * option falls back to the connection default from ManagedDatasetsCreationService, and if that
     * default is also null the result is null, which is passed to ManagedDatasetsHelper.setFormat
     * as is.
     */
    private static String getFormatOptionIdOrDefault(FormatOptionId formatOptionId, DSSConnection targetConnection) {
        if (formatOptionId == null){
            // The service is fetched from the Spring context on each call, so this path works only
            // once that context is available.
            ManagedDatasetsCreationService cs = SpringUtils.getBean(ManagedDatasetsCreationService.class);
            FormatOptionId ret = cs.getDefaultFormatOption(targetConnection);
            if (ret == null){
                return null;
            }else{
                return ret.toString();
            }
        }
        return formatOptionId.toString();
    }

    /**
     * The string below is the key this type is registered and looked up under.
     */
    public static final String FS_TYPE = "Filesystem";
    /**
     * Local filesystem connection type. It is readable, writable and parallel-writable, and its
     * paths come straight from the FsConnection naming rule with no base folder.
     */
    public static final FSDatasetMeta<FilesystemDatasetHandler, FilesystemDatasetConfig> FS_META = new FSDatasetMeta<FilesystemDatasetHandler, FilesystemDatasetConfig>() {
        @Override public String getType() {  return FS_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return FilesystemDatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new FilesystemDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return true; }

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) {
            FilesystemDatasetConfig config = new FilesystemDatasetConfig();
            config.connection = targetConnection.name;

            // An upload path is "uploads" joined through PathUtils.concatLNT with the naming-rule
            // path. With a blank rule and dataset "sales", the parts are "uploads" and
            // "${projectKey}/sales".
            config.path = PathUtils.concatLNT("uploads", makePathFromNamingRule(((FsConnection)targetConnection).params.namingRule, datasetName));
            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            FilesystemDatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            // This runs after the base fill, so the path is always recomputed from the naming
            // rule, even when the old params were deep-copied with reuse on.
            config.path = makePathFromNamingRule(((FsConnection)targetConnection).params.namingRule, dataset.getName());
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
            FilesystemDatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            // Folders use the literal "${odbId}" placeholder as their object name, so a blank rule
            // gives "${projectKey}/${odbId}".
            config.path = makePathFromNamingRule(((FsConnection)targetConnection).params.namingRule, "${odbId}");
        }
    };

    public static final String HDFS_TYPE = "HDFS";
    /**
     * HDFS type. Besides a path, it fills a Hive database and table name from the HDFSConnection
     * naming rule, which has its own HDFS-path and table-name prefix and suffix fields.
     */
    public static final FSDatasetMeta<HDFSDatasetHandler, HDFSDatasetHandler.Config> HDFS_META = new FSDatasetMeta<HDFSDatasetHandler, HDFSDatasetHandler.Config>() {
        @Override public String getType() {  return HDFS_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return HDFSDatasetHandler.Config.class;  }
        // The handler is built with false as its third argument, matching the two-argument pattern
        // of the other metas.
        @Override public HDFSDatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new HDFSDatasetHandler(authCtx, dataset, false);  }
        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return true; }

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) {
            HDFSDatasetHandler.Config config = new HDFSDatasetHandler.Config();
            HDFSConnection hdfsConnection = (HDFSConnection)targetConnection;
            config.connection = targetConnection.name;

            // The upload path joins the rule's uploads prefix with the absolute path from
            // createPath. The Hive names are derived from the dataset name exactly as for a
            // managed dataset.
            config.path = PathUtils.concatLNT(hdfsConnection.params.namingRule.uploadsPathPrefix, createPath(hdfsConnection, datasetName));
            config.hiveDatabase =  hdfsConnection.params.namingRule.hiveDatabaseName;
            config.hiveTableName = createHiveTableName(datasetName,(HDFSConnection)targetConnection);

            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            HDFSDatasetHandler.Config config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            // Managed paths here use createPath, not makePathFromNamingRule, so no default
            // "${projectKey}/" is added when the prefix and suffix are blank.
            config.path = createPath((HDFSConnection)targetConnection, dataset.getName());
            config.hiveDatabase = ((HDFSConnection)targetConnection).params.namingRule.hiveDatabaseName;
            config.hiveTableName = createHiveTableName(dataset.getName(), (HDFSConnection)targetConnection);
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
            HDFSDatasetHandler.Config config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            // Folders get only a path. Their Hive fields keep whatever the base step left, either
            // copied from old params or the config's defaults.
            config.path = createPath((HDFSConnection)targetConnection, "${odbId}");
        }

        // Builds the HDFS path as prefix + name + suffix, skipping blank parts, then forces a
        // leading slash. For example, prefix "/user/${projectKey}/" with name "sales" gives
        // "/user/${projectKey}/sales", while blank parts give "/sales". The result is not
        // canonicalized.
        private String createPath(HDFSConnection hdfsConn, String objectName) {
            String path = "";
            if (StringUtils.isNotBlank(hdfsConn.params.namingRule.hdfsPathDatasetNamePrefix)) {
                path = path + hdfsConn.params.namingRule.hdfsPathDatasetNamePrefix;
            }

            path = path + objectName;

            if (StringUtils.isNotBlank(hdfsConn.params.namingRule.hdfsPathDatasetNameSuffix)) {
                path = path + hdfsConn.params.namingRule.hdfsPathDatasetNameSuffix;
            }

            // Makes the path absolute even when the prefix is blank or relative.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            return path;
        }

        // Hive table name is prefix + name + suffix with blank parts skipped. Prefix
        // "${projectKey}_" with "sales" gives "${projectKey}_sales", and with no prefix or suffix
        // it is just the name.
        private String createHiveTableName(String objectName, HDFSConnection hdfsConn) {
            String hiveTableName = "";
            if (StringUtils.isNotBlank(hdfsConn.params.namingRule.tableNameDatasetNamePrefix)) {
                hiveTableName = hiveTableName + hdfsConn.params.namingRule.tableNameDatasetNamePrefix;
            }

            hiveTableName = hiveTableName + objectName;

            if (StringUtils.isNotBlank(hdfsConn.params.namingRule.tableNameDatasetNameSuffix)) {
                hiveTableName = hiveTableName + hdfsConn.params.namingRule.tableNameDatasetNameSuffix;
            }

            return hiveTableName;
        }
    };

    public static final String S3_TYPE = "S3";
    /**
     * S3 params add a bucket to the cloud base config.
     */
    public static class S3DatasetConfig extends AbstractCloudConfig {
        private static final long serialVersionUID = -1L;
        public String bucket;

        @Override
        public void expandVariables(VariablesContext vc) {
            super.expandVariables(vc);
            // The bucket is expanded after the inherited fields in the same variables context, so
            // a bucket written as a variable resolves like the path does.
            bucket = vc.expandAllowUnresolved(bucket);
        }
    }
    /**
     * S3 type. All three fill paths funnel into setBucketAndPath, with isUpload true only for
     * uploads.
     */
    public static final FSDatasetMeta<S3DatasetHandler, S3DatasetConfig> S3_META = new FSDatasetMeta<S3DatasetHandler, S3DatasetConfig>() {
        @Override public String getType() {  return S3_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return S3DatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new S3DatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return true; }

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) throws CodedException {
            S3DatasetConfig config = new S3DatasetConfig();
            config.connection = targetConnection.name;
            setBucketAndPath(config, datasetName, targetConnection, true);
            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) throws CodedException {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            S3DatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            setBucketAndPath(config, dataset.getName(), targetConnection, false);
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) throws CodedException {
            S3DatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            setBucketAndPath(config, "${odbId}", targetConnection, false);
        }

        // Fills the bucket, path and metastore names from the EC2Connection. Both checks run
        // before any field is set, so a blank default bucket or path fails before this method
        // touches the config. The base fill step has already replaced the dataset's params by
        // then, though. The path is the default managed path, then "uploads" for uploads, then the
        // naming-rule path.
        private void setBucketAndPath(S3DatasetConfig config, String objectName, DSSConnection targetConnection, boolean isUpload) throws CodedException {
            EC2Connection connection = (EC2Connection) targetConnection;

            String defaultManagedBucket = connection.params.getDefaultManagedBucket();
            // Each check receives the S3 invalid-config code and a label naming the missing
            // setting, so an error points at "default bucket" or "default path".
            checkNotBlank(defaultManagedBucket, ERR_CONNECTION_S3_INVALID_CONFIG, "default bucket");
            checkNotBlank(connection.params.defaultManagedPath, ERR_CONNECTION_S3_INVALID_CONFIG, "default path");

            config.bucket = defaultManagedBucket;

            if (isUpload) {
                config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, "uploads", makePathFromNamingRule(connection.params.namingRule, objectName));
            } else {
                config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, makePathFromNamingRule(connection.params.namingRule, objectName));
            }

            EC2Connection ec2Conn = (EC2Connection) targetConnection;
            // The database name is copied from the rule as is, with no blank check, unlike the
            // table name parts below.
            config.metastoreDatabaseName = ec2Conn.params.namingRule.metastoreDatabaseName;

            // Resetting to an empty string stops the += steps from appending to a table name
            // carried over from reused params. A blank prefix and suffix then yield just the
            // object name.
            config.metastoreTableName = "";
            if (StringUtils.isNotBlank(ec2Conn.params.namingRule.metastoreTableNameDatasetNamePrefix)) {
                config.metastoreTableName += ec2Conn.params.namingRule.metastoreTableNameDatasetNamePrefix;
            }

            config.metastoreTableName += objectName;

            if (StringUtils.isNotBlank(ec2Conn.params.namingRule.metastoreTableNameDatasetNameSuffix)) {
                config.metastoreTableName += ec2Conn.params.namingRule.metastoreTableNameDatasetNameSuffix;
            }
        }


    };

    public static final String GCS_TYPE = "GCS";
    /**
     * GCS params mirror the S3 ones: a bucket added to the cloud base config and expanded after
     * the inherited fields.
     */
    public static class GCSDatasetConfig extends AbstractCloudConfig {
        private static final long serialVersionUID = -1L;
        public String bucket;

        @Override
        public void expandVariables(VariablesContext vc) {
            super.expandVariables(vc);
            bucket = vc.expandAllowUnresolved(bucket);
        }
    }
    /**
     * GCS type, laid out like S3. The connection is cast to GCSConnection at each call site,
     * before setBucketAndPath runs.
     */
    public static final FSDatasetMeta<GCSDatasetHandler, GCSDatasetConfig> GCS_META = new FSDatasetMeta<GCSDatasetHandler, GCSDatasetConfig>() {
        @Override public String getType() {  return GCS_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return GCSDatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new GCSDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return true; }

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) throws CodedException {
            GCSDatasetConfig config = new GCSDatasetConfig();
            config.connection = targetConnection.name;
            setBucketAndPath(config, (GCSConnection) targetConnection, datasetName, true);
            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) throws CodedException {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            GCSDatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            setBucketAndPath(config, (GCSConnection) targetConnection, dataset.getName(), false);
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) throws CodedException {
            GCSDatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            setBucketAndPath(config, (GCSConnection) targetConnection, "${odbId}", false);
        }

        // Same layout as the S3 version. It checks the default bucket and path first, then sets
        // the bucket, the path (with "uploads" only for uploads) and the metastore names from
        // prefix + name + suffix. getDefaultManagedBucket() is called once for the check and again
        // for the assignment.
        private void setBucketAndPath(GCSDatasetConfig config, GCSConnection connection, String objectName, boolean isUpload) throws CodedException {
            checkNotBlank(connection.params.getDefaultManagedBucket(), ERR_CONNECTION_GCS_INVALID_CONFIG, "default bucket");
            checkNotBlank(connection.params.defaultManagedPath, ERR_CONNECTION_GCS_INVALID_CONFIG, "default path");

            config.bucket = connection.params.getDefaultManagedBucket();
            if (isUpload) {
                config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, "uploads", makePathFromNamingRule(connection.params.namingRule, objectName));
            } else {
                config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, makePathFromNamingRule(connection.params.namingRule, objectName));
            }

            config.metastoreDatabaseName = connection.params.namingRule.metastoreDatabaseName;
            // Cleared before appending so a reused table name is replaced, not extended.
            config.metastoreTableName = "";
            if (StringUtils.isNotBlank(connection.params.namingRule.metastoreTableNameDatasetNamePrefix)) {
                config.metastoreTableName += connection.params.namingRule.metastoreTableNameDatasetNamePrefix;
            }

            config.metastoreTableName += objectName;

            if (StringUtils.isNotBlank(connection.params.namingRule.metastoreTableNameDatasetNameSuffix)) {
                config.metastoreTableName += connection.params.namingRule.metastoreTableNameDatasetNameSuffix;
            }
        }
    };


    public static final String FTP_TYPE = "FTP";
    /**
     * FTP params. The initializers give a timeout of 30000 and urlMode off, and
     * urlModeUseGlobalProxy starts false by Java default.
     */
    public static class FTPDatasetConfig extends AbstractFSConfig {
        private static final long serialVersionUID = -1L;
        public int  timeout = 30000;
        public boolean urlMode = false;
        public boolean urlModeUseGlobalProxy;
    }
    /**
     * FTP type. It is readable and writable but not parallel-writable, and paths come from the
     * FTPConnection naming rule with no base folder.
     */
    public static final FSDatasetMeta<FTPDatasetHandler, FTPDatasetConfig> FTP_META = new FSDatasetMeta<FTPDatasetHandler, FTPDatasetConfig>() {
        @Override public String getType() {  return FTP_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return FTPDatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new FTPDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return false; }

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) {
            FTPDatasetConfig config = new FTPDatasetConfig();
            config.connection = targetConnection.name;

            // Same upload shape as the local filesystem: "uploads" joined with the naming-rule
            // path.
            config.path = PathUtils.concatLNT("uploads", makePathFromNamingRule(((FTPConnection)targetConnection).params.namingRule, datasetName));
            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            FTPDatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            // This is recomputed after the base fill, so a reused path never survives.
            config.path = makePathFromNamingRule(((FTPConnection)targetConnection).params.namingRule, dataset.getName());
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
            FTPDatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            config.path = makePathFromNamingRule(((FTPConnection)targetConnection).params.namingRule, "${odbId}");
        }
    };


    public static final String SFTP_TYPE = "SFTP";
    /**
     * SFTP params, with a timeout initialized to 10000.
     */
    public static class SFTPDatasetConfig extends AbstractFSConfig {
        private static final long serialVersionUID = -1L;
        public int timeout = 10000;
    }
    /**
     * SFTP type. It takes its naming rule from an SSHConnection, shares that connection class with
     * SCP, and is not parallel-writable.
     */
    public static final FSDatasetMeta<SFTPDatasetHandler, SFTPDatasetConfig> SFTP_META = new FSDatasetMeta<SFTPDatasetHandler, SFTPDatasetConfig>() {
        @Override public String getType() {  return SFTP_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return SFTPDatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new SFTPDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return false; }

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) {
            SFTPDatasetConfig config = new SFTPDatasetConfig();
            config.connection = targetConnection.name;
            // Cast to SSHConnection. A connection of another kind fails here with a
            // ClassCastException.
            config.path = PathUtils.concatLNT("uploads", makePathFromNamingRule(((SSHConnection)targetConnection).params.namingRule, datasetName));
            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            SFTPDatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            config.path = makePathFromNamingRule(((SSHConnection)targetConnection).params.namingRule, dataset.getName());
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
            SFTPDatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            config.path = makePathFromNamingRule(((SSHConnection)targetConnection).params.namingRule, "${odbId}");
        }
    };

    public static final String SCP_TYPE = "SCP";
    /**
     * SCP params, with the same 10000 timeout initializer as SFTP.
     */
    public static class SCPDatasetConfig extends AbstractFSConfig {
        private static final long serialVersionUID = -1L;
        public int timeout = 10000;
    }
    /**
     * SCP type. It is identical to SFTP apart from its type string, params class and handler.
     */
    public static final FSDatasetMeta<SCPDatasetHandler, SCPDatasetConfig> SCP_META = new FSDatasetMeta<SCPDatasetHandler, SCPDatasetConfig>() {
        @Override public String getType() {  return SCP_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return SCPDatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new SCPDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return false; }

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) {
            SCPDatasetConfig config = new SCPDatasetConfig();
            config.connection = targetConnection.name;

            config.path = PathUtils.concatLNT("uploads", makePathFromNamingRule(((SSHConnection)targetConnection).params.namingRule, datasetName));
            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            SCPDatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            // Uses the same SSHConnection naming rule as SFTP, so both types lay out managed paths
            // the same way.
            config.path = makePathFromNamingRule(((SSHConnection)targetConnection).params.namingRule, dataset.getName());
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
            SCPDatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            config.path = makePathFromNamingRule(((SSHConnection)targetConnection).params.namingRule, "${odbId}");
        }
    };

    public static final String HTTP_TYPE = "HTTP";
    /**
     * One HTTP source, identified by its URL.
     */
    public static class HTTPSource {
        public String url;
    }
    /**
     * HTTP params implement DatasetParams directly rather than AbstractFSConfig, so this type
     * cannot go through prepareFSLikeConfig. Its defaults treat a 404 as empty, fall back from
     * HEAD to GET and use the global proxy, and any certificate is trusted only if
     * trustAnySSLCertificate is set.
     */
    public static class HTTPDatasetConfig implements DatasetParams {
        private static final long serialVersionUID = -1L;
        public List<HTTPSource> sources = new ArrayList<>();
        public boolean consider404AsEmpty = true;
        public boolean fallbackHeadToGet = true;
        public boolean notReadyIfEmpty;
        public boolean useGlobalProxy = true;
        public boolean trustAnySSLCertificate = false;
        public String previewPartition;
        public List<String> partitions = new LinkedList<>();

        /**
         * Always null, so these params are tied to no connection.
         */
        @Override public String getConnection() {  return null;  }
        @Override public boolean isNotReadyIfEmpty() {  return notReadyIfEmpty;  }
    }
    /**
     * A plain DatasetMeta rather than an FSDatasetMeta, so it offers no upload params. It counts
     * as FS-like but not FS, is read-only and reports no support for order preservation.
     */
    public static final DatasetMeta<HTTPDatasetHandler, HTTPDatasetConfig> HTTP_META = new DatasetMeta<HTTPDatasetHandler, HTTPDatasetConfig>() {
        @Override public String getType() {  return HTTP_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return HTTPDatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new HTTPDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return false; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return false; }
        @Override public boolean isParallelWritable() { return false; }
        @Override public boolean supportsOrderPreservation() {  return false; }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            // Managed creation deliberately does nothing here, leaving the dataset's params and
            // format as they were.
            return;
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
            return;
        }

    };


    public static final String UPLOADED_FILES_TYPE = "UploadedFiles";
    /**
     * Params for uploaded-files datasets. They record the upload box, the file names and the
     * connection and provider type the files went to, plus the uploaded config as raw JSON. The
     * upload box id is exposed through UploadableDatasetConfig.
     */
    public static class UploadedFilesConfig extends AbstractFSConfig implements UploadableDatasetConfig {
        private static final long serialVersionUID = -1L;
        public String uploadBoxId;
        public List<String> files;
        public String uploadConnection;
        public String uploadFSProviderType;
        public JsonObject uploadedConfig;

        @Override public String getUploadBoxId() {   return uploadBoxId;   }
    }
    /**
     * Uploaded files are read-only and cannot be managed, so both fill methods throw.
     */
    public static final DatasetMeta<UploadedFilesDatasetHandler, UploadedFilesConfig> UPLOADED_FILES_META = new DatasetMeta<UploadedFilesDatasetHandler, UploadedFilesConfig>() {
        @Override public String getType() {  return UPLOADED_FILES_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return UploadedFilesConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new UploadedFilesDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return false; }
        @Override public boolean isParallelWritable() { return false; }

        // This throws an Error, not a CodedException, so callers that handle only coded failures
        // will not catch it if managed creation is ever routed to this type.
        @Override public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {  throw new Error("unreachable"); }
        @Override public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {  throw new Error("unreachable"); }
    };

    public static final String SHAREPOINTONLINE_TYPE = "SharePointOnline";
    /**
     * SharePoint Online params. They locate the data by site and drive, each held as a name and an
     * id, with container and site-search fields as well. The fill methods here set only site and
     * drive.
     */
    public static class SharePointOnlineDatasetConfig extends AbstractFSConfig {
        private static final long serialVersionUID = -1L;
        public String container;
        public  String site;
        public String siteId;
        public String siteSearch;
        public String drive;
        public String driveId;
    }
    /**
     * SharePoint Online type. It requires default site, drive and path on the connection for
     * uploads, datasets and folders.
     */
    public static final FSDatasetMeta<SharePointOnlineDatasetHandler, SharePointOnlineDatasetConfig> SHAREPOINTONLINE_META = new FSDatasetMeta<SharePointOnlineDatasetHandler, SharePointOnlineDatasetConfig>() {

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) throws CodedException {
            SharePointOnlineDatasetConfig config = new SharePointOnlineDatasetConfig();
            config.connection = targetConnection.name;

            SharePointOnlineConnection connection = (SharePointOnlineConnection) targetConnection;
            // Uploads check site, drive, then path. The managed fills check path first, so when
            // several settings are blank the reported one depends on the call.
            checkNotBlank(connection.params.defaultManagedSite,  ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default site");
            checkNotBlank(connection.params.defaultManagedDrive, ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default drive");
            checkNotBlank(connection.params.defaultManagedPath, ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default path");

            // Only the upload path goes through the naming rule. The managed paths below ignore
            // it.
            config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, "uploads", makePathFromNamingRule(connection.params.namingRule, datasetName));
            config.site = connection.params.defaultManagedSite;
            config.drive = connection.params.defaultManagedDrive;
            return config;
        }

        @Override public String getType() {  return SHAREPOINTONLINE_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return SharePointOnlineDatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new SharePointOnlineDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return true; }



        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) throws CodedException {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            SharePointOnlineDatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);

            SharePointOnlineConnection connection = (SharePointOnlineConnection) targetConnection;
            checkNotBlank(connection.params.defaultManagedPath, ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default path");
            checkNotBlank(connection.params.defaultManagedSite, ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default site");
            checkNotBlank(connection.params.defaultManagedDrive, ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default drive");

            // The managed path ignores the naming rule. For example, default path "dss" with
            // dataset "sales" gives the parts "dss", "${projectKey}/" and "sales" joined by
            // PathUtils.concatLNT.
            config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, "${projectKey}/", dataset.getName());
            config.site = connection.params.defaultManagedSite;
            config.drive = connection.params.defaultManagedDrive;
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) throws CodedException {
            SharePointOnlineDatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);

            SharePointOnlineConnection connection = (SharePointOnlineConnection) targetConnection;
            checkNotBlank(connection.params.defaultManagedPath, ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default path");
            checkNotBlank(connection.params.defaultManagedSite, ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default site");
            checkNotBlank(connection.params.defaultManagedDrive,  ERR_CONNECTION_SHAREPOINT_INVALID_CONFIG,"default drive");

            // The folder path is likewise fixed at "${projectKey}/${odbId}" under the default
            // path.
            config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, "${projectKey}/${odbId}");
            config.site = connection.params.defaultManagedSite;
            config.drive = connection.params.defaultManagedDrive;
        }
    };

    public static final String AZURE_TYPE = "Azure";
    /**
     * Azure Blob params add a container and a long baseBlockID, which starts at 0 by Java default.
     * Only the container takes part in variable expansion.
     */
    public static class AzureBlobDatasetConfig extends AbstractCloudConfig {
        private static final long serialVersionUID = -1L;
        public String container;
        public long baseBlockID;

        @Override
        public void expandVariables(VariablesContext vc) {
            super.expandVariables(vc);
            container = vc.expandAllowUnresolved(container);
        }
    }
    /**
     * Azure Blob type. It is laid out like S3 but with a container instead of a bucket, and its
     * build override sits after the helper.
     */
    public static final FSDatasetMeta<AzureBlobDatasetHandler, AzureBlobDatasetConfig> AZURE_META = new FSDatasetMeta<AzureBlobDatasetHandler, AzureBlobDatasetConfig>() {
        @Override public String getType() {  return AZURE_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return AzureBlobDatasetConfig.class;  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return true; }

        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) throws CodedException {
            AzureBlobDatasetConfig config = new AzureBlobDatasetConfig();
            config.connection = targetConnection.name;
            setContainerAndPath(config, datasetName, targetConnection, true);
            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) throws CodedException {
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            AzureBlobDatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            setContainerAndPath(config, dataset.getName(), targetConnection, false);
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) throws CodedException {
            AzureBlobDatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            setContainerAndPath(config, "${odbId}", targetConnection, false);
        }

        // Reads the container through getDefaultManagedContainer() and checks it and the default
        // path before writing anything. It then builds the path as default path, "uploads" for
        // uploads, and naming-rule path, and the metastore table as prefix + name + suffix.
        private void setContainerAndPath(AzureBlobDatasetConfig config, String objectName, DSSConnection targetConnection, boolean isUpload) throws CodedException {
            AzureConnection connection = (AzureConnection) targetConnection;

            String container = connection.params.getDefaultManagedContainer();
            // The label here is "container", where S3 and GCS use "default bucket".
            checkNotBlank(container, ERR_CONNECTION_AZURE_INVALID_CONFIG, "container");
            checkNotBlank(connection.params.defaultManagedPath, ERR_CONNECTION_AZURE_INVALID_CONFIG, "default path");

            config.container = container;

            String defaultManagedPath = connection.params.defaultManagedPath;
            if (isUpload) {
                config.path = PathUtils.concatLNT(defaultManagedPath, "uploads", makePathFromNamingRule(connection.params.namingRule, objectName));
            } else {
                config.path = PathUtils.concatLNT(defaultManagedPath, makePathFromNamingRule(connection.params.namingRule, objectName));
            }

            config.metastoreDatabaseName = connection.params.namingRule.metastoreDatabaseName;
            // Cleared so a reused table name is rebuilt rather than appended to.
            config.metastoreTableName = "";
            if (StringUtils.isNotBlank(connection.params.namingRule.metastoreTableNameDatasetNamePrefix)) {
                config.metastoreTableName += connection.params.namingRule.metastoreTableNameDatasetNamePrefix;
            }

            config.metastoreTableName += objectName;

            if (StringUtils.isNotBlank(connection.params.namingRule.metastoreTableNameDatasetNameSuffix)) {
                config.metastoreTableName += connection.params.namingRule.metastoreTableNameDatasetNameSuffix;
            }
        }

        // The handler receives the dataset as given. The @Unmodified marker matches the other
        // build methods.
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new AzureBlobDatasetHandler(authCtx, dataset);  }
    };

    public static final String FILES_IN_FOLDER_TYPE = "FilesInFolder";
    /**
     * Files-in-folder params extend the local filesystem config with the id of the folder that
     * supplies the files. Changing that id is what counts as a link change.
     */
    public static class FilesInFolderConfig extends FilesystemDatasetConfig implements FolderProvidedFilesConfig, SoftLinkGeneratingDatasetParams {
        private static final long serialVersionUID = -1L;
        public String folderSmartId;

        @Override public String getFolderSmartId() {  return folderSmartId;  }

        @Override
        public boolean linksChanged(SerializedDataset preExisting) {
            // Reads the stored params as this same runtime class, so the stored dataset must be of
            // this type.
            FilesInFolderConfig preExistingParams = preExisting.getParamsAs(getClass());
            return !StringUtils.equals(folderSmartId, preExistingParams.folderSmartId);
        }
    }
    /**
     * Files-in-folder type. It is read-only and not managed, so both fill methods throw like the
     * uploaded-files ones.
     */
    public static final DatasetMeta<FilesInFolderDatasetHandler, FilesInFolderConfig> FILES_IN_FOLDER_META = new DatasetMeta<FilesInFolderDatasetHandler, FilesInFolderConfig>() {
        @Override public String getType() {  return FILES_IN_FOLDER_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return FilesInFolderConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new FilesInFolderDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return false; }
        @Override public boolean isParallelWritable() { return false; }

        @Override public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {  throw new Error("unreachable"); }
        @Override public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {  throw new Error("unreachable"); }
    };

    public static final String DATABRICKS_VOLUME_TYPE = "DatabricksVolume";
    /**
     * Databricks volume params extend the metastore-aware file config with a volume name, which is
     * expanded after the inherited fields.
     */
    public static class DatabricksVolumeDatasetConfig extends AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig {
        private static final long serialVersionUID = -1L;
        public String volume;

        @Override
        public void expandVariables(VariablesContext vc) {
            super.expandVariables(vc);
            volume = vc.expandAllowUnresolved(volume);
        }
    }

    /**
     * Databricks volume type. A plain DatabricksConnection is first turned into its
     * volume-connection view before any cast to DatabricksVolumeConnection.
     */
    public static final FSDatasetMeta<DatabricksVolumeDatasetHandler, DatabricksVolumeDatasetConfig> DATABRICKS_VOLUME_META = new FSDatasetMeta<DatabricksVolumeDatasetHandler, DatabricksVolumeDatasetConfig>() {
        @Override public String getType() {  return DATABRICKS_VOLUME_TYPE;  }
        @Override public Class<? extends DatasetParams> paramsClass() {  return DatabricksVolumeDatasetConfig.class;  }
        @Override public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {  return new DatabricksVolumeDatasetHandler(authCtx, dataset);  }

        @Override public boolean isFSLike() { return true;  }
        @Override public boolean isFS() { return true; }
        @Override public boolean isReadable() { return true; }
        @Override public boolean isWritable() { return true; }
        @Override public boolean isParallelWritable() { return true; }


        @Override
        public AbstractFSConfig createUploadedDatasetParams(String projectKey, String datasetName, DSSConnection targetConnection) throws CodedException {
            DatabricksVolumeDatasetConfig config = new DatabricksVolumeDatasetConfig();
            config.connection = targetConnection.name;
            // No conversion happens here. setBucketAndPath performs it, so an upload on a plain
            // Databricks connection still works.
            setBucketAndPath(config, datasetName, targetConnection, true);
            return config;
        }

        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) throws CodedException {
            // The conversion comes before the base fill, so config.connection is set from the
            // converted connection's name.
            if (targetConnection instanceof DatabricksConnection) {
                targetConnection = ((DatabricksConnection)targetConnection).asDatabricksVolumeConnection();
            }
            FormatOptionId formatOptionId = (specificSettings == null) ? null : specificSettings.formatOptionId;
            DatabricksVolumeDatasetConfig config = baseFillManagedDatasetParams(dataset, targetConnection, formatOptionId, useExistingParams);
            setBucketAndPath(config, dataset.getName(), targetConnection, false);
        }

        @Override
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) throws CodedException {
            // Same conversion before the folder base fill, for the same reason.
            if (targetConnection instanceof DatabricksConnection) {
                targetConnection = ((DatabricksConnection)targetConnection).asDatabricksVolumeConnection();
            }
            DatabricksVolumeDatasetConfig config = baseFillManagedFolderParams(folder, targetConnection, useExistingParams);
            setBucketAndPath(config, "${odbId}", targetConnection, false);
        }

        private void setBucketAndPath(DatabricksVolumeDatasetConfig config, String objectName, DSSConnection targetConnection, boolean isUpload) throws CodedException {
            // This conversion covers callers that pass the connection unconverted, such as
            // createUploadedDatasetParams. Without it, the cast below would fail for a plain
            // DatabricksConnection.
            if (targetConnection instanceof DatabricksConnection) {
                targetConnection = ((DatabricksConnection)targetConnection).asDatabricksVolumeConnection();
            }
            DatabricksVolumeConnection connection = (DatabricksVolumeConnection) targetConnection;

            String defaultManagedVolume = connection.params.getDefaultManagedVolume();
            // Uses the generic invalid-config code, unlike the type-specific codes of the other
            // cloud types.
            checkNotBlank(defaultManagedVolume, ERR_CONNECTION_INVALID_CONFIG, "default volume");
            checkNotBlank(connection.params.defaultManagedPath, ERR_CONNECTION_INVALID_CONFIG, "default path");

            // The volume is set only after both checks pass, following the same order as the
            // bucket and container helpers.
            config.volume = defaultManagedVolume;

            if (isUpload) {
                config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, "uploads", makePathFromNamingRule(connection.params.namingRule, objectName));
            } else {
                config.path = PathUtils.concatLNT(connection.params.defaultManagedPath, makePathFromNamingRule(connection.params.namingRule, objectName));
            }

            config.metastoreDatabaseName = connection.params.namingRule.metastoreDatabaseName;
            // Cleared before appending so a reused table name is replaced, then prefix + name +
            // suffix is built with blank parts skipped.
            config.metastoreTableName = "";
            if (StringUtils.isNotBlank(connection.params.namingRule.metastoreTableNameDatasetNamePrefix)) {
                config.metastoreTableName += connection.params.namingRule.metastoreTableNameDatasetNamePrefix;
            }

            config.metastoreTableName += objectName;

            if (StringUtils.isNotBlank(connection.params.namingRule.metastoreTableNameDatasetNameSuffix)) {
                config.metastoreTableName += connection.params.namingRule.metastoreTableNameDatasetNameSuffix;
            }
        }
    };


    /**
     * Registers each of the thirteen metas defined in this class. After this,
     * DatasetHandlerFactory.getMeta can resolve their type strings, which the base fill step
     * requires.
     */
    @Override
    public void load() {
        DatasetHandlerFactory.registerDatasetType(FS_META);
        DatasetHandlerFactory.registerDatasetType(HDFS_META);
        DatasetHandlerFactory.registerDatasetType(S3_META);
        DatasetHandlerFactory.registerDatasetType(FTP_META);
        DatasetHandlerFactory.registerDatasetType(SFTP_META);
        DatasetHandlerFactory.registerDatasetType(SCP_META);
        DatasetHandlerFactory.registerDatasetType(HTTP_META);
        DatasetHandlerFactory.registerDatasetType(UPLOADED_FILES_META);
        DatasetHandlerFactory.registerDatasetType(FILES_IN_FOLDER_META);
        DatasetHandlerFactory.registerDatasetType(AZURE_META);
        DatasetHandlerFactory.registerDatasetType(SHAREPOINTONLINE_META);
        DatasetHandlerFactory.registerDatasetType(GCS_META);
        DatasetHandlerFactory.registerDatasetType(DATABRICKS_VOLUME_META);
    }
}
