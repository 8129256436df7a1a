/*
 * Resolves an S3-backed dataset into the pieces other subsystems need: the connection, the bucket,
 * the filesystem provider, metastore table references, display and Hadoop-style root paths, and
 * the Hadoop configuration for the chosen HDFS interface. The constructor expands project
 * variables in the resolved config and reads the connection's HDFS interface, which later picks
 * the URI scheme and the set of config keys. Most accessors call getConnection() again rather than
 * caching it, so connection changes show up on the next call. getBucket() is the single rule for
 * which bucket is used, and the path, check and config methods all go through it.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.sync.FastpathUtils;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.S3Object;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class S3DatasetHandler extends BlobLikeDatasetHandler<BuiltinFSDatasets.S3DatasetConfig> implements FSDatasetBrowseService.BrowsableHandler, MetastoreAwareDatasetHandler {

    /**
     * Fixed at construction from the connection params; the switches in getFullyQualifiedRootPath
     * and getHDFSExtraConf branch on it.
     */
    private final HDFSInterface hdfsInterface;
    private final PasswordEncryptionService symetricCryptoService;

    public static enum HDFSInterface {
        S3A,
        EMRFS,
        S3A_DATABRICKS,
        NONE,
    }

    /**
     * Pairs each mode with the SDK server-side encryption algorithm (null for NONE) and a
     * sparkDirectWrite flag that is false only for SSE_KMS.
     */
    public static enum EncryptionMode {
        NONE(null, true),
        SSE_S3(ServerSideEncryption.AES256, true),
        SSE_KMS(ServerSideEncryption.AWS_KMS, false);
        public final ServerSideEncryption sseAlgorithm;
        public final boolean sparkDirectWrite;
        EncryptionMode(ServerSideEncryption sseAlgorithm, boolean sparkDirectWrite) {
            this.sseAlgorithm = sseAlgorithm;
            this.sparkDirectWrite = sparkDirectWrite;
        }
    }

    public S3DatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);

        // The variable expansions below read the project key from the dataset, so a null dataset
        // must fail here first.
        Preconditions.checkNotNull(this.dataset);
        resolvedConfig.bucket = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.bucket);
        resolvedConfig.metastoreDatabaseName = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.metastoreDatabaseName);
        resolvedConfig.metastoreTableName = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.metastoreTableName);

        symetricCryptoService = SpringUtils.getBean(PasswordEncryptionService.class);

        EC2Connection conn;
        try {
            // Any failure while looking up the connection is rethrown as an invalid-config coded
            // error, so a dataset pointing at a missing or inaccessible connection cannot be
            // built.
            conn = getConnection();
        } catch (Exception e) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Failed to get S3 connection", e);
        }
        this.hdfsInterface = conn.params.hdfsInterface;
        if (this.hdfsInterface == null) {
            throw ErrorContext.iae("Invalid HDFS interface for S3 connection");
        }

        // brokenPithosS3 is already set here, because field initializers run after super() returns
        // and before the rest of the constructor body.
        if (brokenPithosS3) {
            logger.info("Using Pithos S3 implementation");
        }
    }

    @Override
    public void checkConfiguration() throws IOException, DKUSecurityException, CodedException {
        // getBucket() is used rather than the dataset config, so a bucket fixed on the connection
        // (chbucket) passes this check even when the dataset's own bucket is blank.
        if (StringUtils.isBlank(getBucket()))
            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Invalid S3 dataset configuration: no bucket specified");
        super.checkConfiguration();
    }

    @Override
    public String getDSSConnectionForHive() {
        throw new IllegalArgumentException("unreachable");
    }

    @Override
    public SQLUtils.SQLTable getResolvedHiveTableRef(boolean databaseIsMandatory) {
        // The database comes from the dataset's expanded metastoreDatabaseName, or else from the
        // connection's defaultMetastoreDatabase; it may still be blank, which is an error only
        // when databaseIsMandatory.
        String database = null;
        if (!StringUtils.isBlank(resolvedConfig.metastoreDatabaseName)) {
            database = resolvedConfig.metastoreDatabaseName;
        } else {
            database = getConnection().params.defaultMetastoreDatabase;
        }

        if (databaseIsMandatory
                && StringUtils.isBlank(database)) {
            throw ErrorContext.iae("Could not determine metastore database for dataset " + dataset.getFullName() +", please check config");
        }

        // The table falls back to the dataset name. Both parts are lowercased with Locale.ENGLISH
        // so the result does not depend on the JVM locale, e.g. a dataset named "Orders" with no
        // overrides gives table "orders".
        String table = null;
        if (!StringUtils.isBlank(resolvedConfig.metastoreTableName)) {
            table = resolvedConfig.metastoreTableName;
        } else {
            table = dataset.getName();
        }

        String schema = (database == null) ? null : database.toLowerCase(Locale.ENGLISH);
        String table1 = (table == null) ? null : table.toLowerCase(Locale.ENGLISH);
        return new SQLUtils.SQLTable(null, schema, table1, true);
    }

    @Override
    public SQLUtils.SQLTable getUnresolvedHiveTableRef() {

        String database = null;
        // Reads the raw config, not resolvedConfig, so project variables stay unexpanded and no
        // lowercasing is applied, unlike getResolvedHiveTableRef.
        BuiltinFSDatasets.S3DatasetConfig rawConfig = config;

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
    public FSProviderAndPath getProviderInternal(String path) throws IOException, DKUSecurityException, CodedException {
        /* Get the FS provider for the dataset root */
        String providerPath = (path == null) ? resolvedConfig.path : path;
        FSProvider provider = FSProviderFactory.getProvider("S3", authCtx, dataset.getProjectKey(), resolvedConfig, providerPath, getConnection());
        return new FSProviderAndPath(provider, providerPath);
    }

    @Override
    public EC2Connection getConnection() {
        try {

            // Looked up on every call under the caller's auth context; the checked security and IO
            // failures are wrapped so the many unchecked callers (getBucket, the Hive refs) can
            // use it directly.
            EC2Connection connection =  ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, resolvedConfig.connection, EC2Connection.class);
            return connection;
        } catch (DKUSecurityException | IOException e) {
            throw new RuntimeException("Failed to get connection",e);
        }
    }

    @Override
    public DSSConnection getHDFSAbleConnection() {
        return getConnection();
    }

    @Override
    public String getInformationalRootPath() throws IOException, DKUSecurityException, CodedException {
        String providerRoot = "s3://" + getBucket() + PathUtils.makeLeadingNoTrailing((getTypedProvider().getRootWithinBucket()));
        if(isSingleFile()) {
            String singleFile = getSingleFile();
            // (hopefully) remove (of redundant) ending and leading slash, we want to generate something like root + '/' + singlefile
            providerRoot = providerRoot.endsWith("/") ? providerRoot.substring(0, providerRoot.length() - 1) : providerRoot;
            singleFile = singleFile.startsWith("/") ? singleFile.substring(1) : singleFile;
            return providerRoot + "/" + singleFile;
        }
        return providerRoot;
    }

    public String getRootPathForSnowflakeFastPath() throws CodedException, IOException, DKUSecurityException {
        String rootPath = getInformationalRootPath();
        EC2Connection connection = getConnection();
        EC2Connection.Params params = connection.params;
        if(StringUtils.isNotBlank(params.snowflakeExternalStageName) && StringUtils.isNotBlank(params.snowflakeExternalStagePath)) {
            String pathToReplace = PathUtils.makeNotLeadingNoTrailing(params.snowflakeExternalStagePath);
            if(!pathToReplace.startsWith("s3://")) {
                pathToReplace = String.format("s3://%s", pathToReplace);
            }
            rootPath = FastpathUtils.placeSnowflakeStageInRootPath(rootPath, pathToReplace, params.snowflakeExternalStageName, connection.name);
        }
        return rootPath;
    }

    public String getBucketLocation() throws IOException, DKUSecurityException, CodedException {
        // The cast assumes getProvider() returns an S3FSProvider; any other provider type throws
        // ClassCastException.
        return ((S3FSProvider) this.getProvider()).getBucketLocation();
    }

    public String getRootWithinBucket() throws IOException, DKUSecurityException, CodedException {
        return PathUtils.makeLeadingNoTrailing((getTypedProvider().getRootWithinBucket()));
    }

    @Override
    public DatasetMeta<?,?> getMeta() {
        return BuiltinFSDatasets.S3_META;
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new S3DatasetTestHandler(authCtx, this, this, dataset);
    }

    @Override
    public String getFullyQualifiedRootPath() throws IOException, DKUSecurityException, CodedException {
        // Unlike getInformationalRootPath, the single-file case appends "/" and the file name
        // without stripping slashes, so a file name with a leading slash yields a double slash.
        switch(hdfsInterface) {
            case NONE:
                return null;
            case S3A:
            case S3A_DATABRICKS:
                String providerRoot = "s3a://" + getBucket() + PathUtils.makeLeadingNoTrailing((getTypedProvider().getRootWithinBucket()));
                if(isSingleFile()) {
                    return providerRoot + "/" + getSingleFile();
                }
                return providerRoot;
            case EMRFS:
                providerRoot = "s3://" + getBucket() + PathUtils.makeLeadingNoTrailing((getTypedProvider().getRootWithinBucket()));
                if(isSingleFile()) {
                    return providerRoot + "/" + getSingleFile();
                }
                return providerRoot;
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    protected List<CustomDatabaseProperty> getHDFSExtraConf() throws IOException, DKUSecurityException {

        // Starts from the connection's Hadoop settings for this bucket, then adds
        // interface-specific endpoint, proxy and encryption properties on top.
        List<CustomDatabaseProperty> ret = Lists.newArrayList();

        String bucket = getBucket();
        EC2Connection conn = getConnection();
        ret.addAll(conn.getHadoopConfigForS3Access(authCtx, bucket));

        switch (hdfsInterface) {
            case S3A:
                // Fallthrough
            case S3A_DATABRICKS:
                String s3aPropertyPrefix = conn.getS3APropertyPrefix(bucket);
                String endpoint = null;
                try {
                    // Endpoint rule: a null location falls back to the connection's own endpoint,
                    // "US" sets no endpoint property, and any other value is turned into the
                    // regional S3 host by the SDK metadata. A failure is only logged and leaves
                    // the endpoint property out.
                    String location = getBucketLocation();
                    if (location == null) {
                        endpoint = conn.getEndpoint();
                    } else if ("US".equals(location)) {
                        endpoint = null;
                    } else {
                        endpoint = S3Client.serviceMetadata()
                                            .endpointFor(Region.of(location))
                                            .getHost();
                    }
                } catch (Exception e) {
                    logger.warn("could not determine S3 service endpoint", e);
                }
                if (endpoint != null) {
                    logger.info("using S3 endpoint " + endpoint);
                    ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "endpoint", endpoint, false));
                }
                // Proxy properties are added only outside the Spark driver; the password is the
                // only property built with true as its third argument.
                if (!ApplicationConfigurator.isInSparkDriver()) {
                    ProxySettings proxySettings = conn.getProxySettings();
                    if (proxySettings.hasProxy()) {
                        ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "proxy.host", proxySettings.host, false));
                        ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "proxy.port", String.valueOf(proxySettings.port), false));
                        if (proxySettings.hasAuthentication()) {
                            ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "proxy.username", proxySettings.username, false));
                            ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "proxy.password", proxySettings.password, true));
                        }
                    }
                }
                if (conn.params.encryptionMode == EncryptionMode.SSE_S3) {
                    ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "server-side-encryption-algorithm", EncryptionMode.SSE_S3.sseAlgorithm.toString(), false));
                }
                // The KMS algorithm property is added only on Hadoop flavors at least 2.9, and the
                // key id only if set; on older flavors SSE_KMS adds no encryption properties.
                if (conn.params.encryptionMode == EncryptionMode.SSE_KMS && HadoopFlavorUtils.isAtLeast(2, 9)) {
                    ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "server-side-encryption-algorithm", "SSE-KMS", false));
                    if (StringUtils.isNotBlank(conn.params.encryptionKeyId)) {
                        ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "server-side-encryption.key", conn.params.encryptionKeyId, false));
                    }
                }
                break;
            case EMRFS:
                // Same endpoint rule as the S3A branch, but the result goes under the
                // fs.s3n.endpoint key, and no proxy or encryption properties are added.
                endpoint = null;
                try {
                    String location = getBucketLocation();
                    if (location == null) {
                        endpoint = conn.getEndpoint();
                    } else if ("US".equals(location)) {
                        endpoint = null;
                    } else {
                        endpoint = S3Client.serviceMetadata()
                                .endpointFor(Region.of(location))
                                .getHost();
                    }
                } catch (Exception e) {
                    logger.warn("could not determine S3 service endpoint", e);
                }
                if (endpoint != null) {
                    logger.info("using S3 endpoint " + endpoint);
                    ret.add(new CustomDatabaseProperty("fs.s3n.endpoint", endpoint, false));
                }
                break;
            case NONE:
                // With assertions disabled this case returns only the connection's base settings.
                assert false;
                break;
        }

        return ret;
    }

    protected FSPath filePath(String relPath, S3Object summary) {
        // Objects without a last-modified time get an FSPath with size only.
        return summary.lastModified() == null ? new FSPath(relPath, summary.size()) :
                new FSPath(relPath, summary.size(), summary.lastModified().toEpochMilli());
    }

    public String getBucket() {
        // A nonblank chbucket on the connection always overrides the dataset's own bucket; the
        // connection is looked up twice here.
        if(StringUtils.isNotBlank(getConnection().params.chbucket)) {
            return getConnection().params.chbucket;
        }
        return resolvedConfig.bucket;
    }

    /**
     * True only outside the Spark driver and when the s3.provider property equals "pithos"; the
     * empty default makes it false when unset.
     */
    private boolean brokenPithosS3 = !ApplicationConfigurator.isInSparkDriver() && ApplicationConfigurator.getProperty("s3.provider", "").equals("pithos");

    private static DKULogger logger = DKULogger.getLogger("dku.datasets.s3");
}
