/*
 * Uploads JARs and per-run files to a place Databricks can read and reports their DBFS paths.
 * Files go either straight to DBFS through the REST client or into an S3 or Azure bucket that is
 * mounted in DBFS, using a filesystem provider built by getFSProvider. A path inside the mount
 * maps to the bucket path (mountedPathWithinBucket + path) and to the DBFS path (dbfsMountPoint +
 * path). uploadFiles records the run directory that getFilesDBFSPath returns, so it must run
 * first.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FSProviderConnectionFactory;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkDatabricksFilesUploader {

    /**
     * Set by the autowire call in the constructor, not by whoever creates the uploader; only
     * getFSProvider uses it.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Where to upload the JARs: a managed S3/Azure FS, or directly to DBFS, depending on configuration settings
     */
    public static class DatabricksJarsUploadSettings {
        /**
         * When true, the fields below are not read and every upload goes through the REST client.
         */
        public boolean unsafeDirectUploadToDBFS;
        String connectionName;
        String bucket;
        String mountedPathWithinBucket;
        String dbfsMountPoint;

        /**
         * Every field is a String or a boolean, so the copy shares nothing mutable with the
         * original.
         */
        public DatabricksJarsUploadSettings deepCopy() {
            return new DatabricksJarsUploadSettings(this);
        }

        public DatabricksJarsUploadSettings() {
        }

        public DatabricksJarsUploadSettings(DatabricksJarsUploadSettings databricksJarsUploadSettings) {
            this.unsafeDirectUploadToDBFS = databricksJarsUploadSettings.unsafeDirectUploadToDBFS;
            this.connectionName = databricksJarsUploadSettings.connectionName;
            this.bucket = databricksJarsUploadSettings.bucket;
            this.mountedPathWithinBucket = databricksJarsUploadSettings.mountedPathWithinBucket;
            this.dbfsMountPoint = databricksJarsUploadSettings.dbfsMountPoint;
        }
    }

    private final DatabricksJarsUploadSettings settings;
    private final DatabricksRESTClient restClient;
    private final String executionId;
    /**
     * Null until uploadFiles sets it.
     */
    private String filesDBFSPath;
    private final AuthCtx authCtx;

    public SparkDatabricksFilesUploader(AuthCtx authCtx, DatabricksJarsUploadSettings settings,
                                        DatabricksRESTClient restClient, String executionId) throws IOException, DKUSecurityException, SQLException {
        // Autowiring happens first so connectionsDAO is set before any upload method runs.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.settings = settings;
        this.restClient = restClient;
        this.executionId = executionId;
    }

    public String getFilesDBFSPath() {
        // Only checked with assertions enabled; otherwise this returns null if uploadFiles has not
        // run.
        assert (this.filesDBFSPath != null);
        return this.filesDBFSPath;
    }

    /**
     * Each branch adds one path per input jar in input order, even for jars it skips uploading. An
     * unknown upload mode returns an empty list.
     */
    public List<String> uploadJars(List<String> jars) throws IOException, CodedException, DKUSecurityException, InstantiationException, IllegalAccessException {
        logger.info("Upload " + jars + " JARS");
        List<String> resolvedDBFSPaths = new ArrayList<>();
        if (settings.unsafeDirectUploadToDBFS) {
            // One directory per install, shared by all runs, keyed only by file name.
            String dbfsUploadPath = "/dku-dbfs/dss-" + ApplicationConfigurator.getInstallId() + "/jars/";
            for (String jar : jars) {
                String dbfsPath = dbfsUploadPath + new File(jar).getName();
                logger.info("Uploading " + jar + " to " + dbfsPath);
                // An existing DBFS file is reused unless the full local path contains one of these
                // substrings, e.g. ".../commons-lang.jar" is skipped if present, while
                // ".../dss-spark-main.jar" is always re-sent.
                if (!restClient.dbfsPathExists(dbfsPath) || jar.contains("json") || jar.contains(".zip") || jar.contains(".py")
                        || jar.contains("databricks") || jar.contains("dss-spark") || jar.contains("daltetra-dip")) {
                    restClient.uploadFileToDBFS(new File(jar), dbfsPath);
                }
                resolvedDBFSPaths.add(dbfsPath);
            }
        } else {

            // Defaults to "hashed"; only "hashed", "raw" and "dev" upload anything.
            String jarsUploadMode = ApplicationConfigurator.getParams().getParam("dku.spark.databricks.jarsUploadMode", "hashed");
            // Separate per install and product version, so versions never share jars.
            String pathWithinMountpoint = "/dss-databricks-jars/" + ApplicationConfigurator.getInstallId() + "-" + ApplicationConfigurator.getDSSVersion().product_version + "/";

            // Sorting makes the hash independent of list order. Each jar adds
            // "path___size___mtime" with no separator between jars, so any change in the jar set,
            // a size or a modification time gives a new directory.
            if ("hashed".equals(jarsUploadMode)) {
                List<String> jars2 = Lists.newArrayList(jars);
                Collections.sort(jars2);
                StringBuilder sb = new StringBuilder();
                for (String jar : jars2) {
                    sb.append(jar);
                    sb.append("___");
                    sb.append(new File(jar).length());
                    sb.append("___");
                    sb.append(new File(jar).lastModified());
                }
                String hash = DigestUtils.md5Hex(sb.toString());
                logger.info("Hashed jars to " + hash);
                pathWithinMountpoint += hash + "/";

                Pair<FSProvider, String> p = getFSProvider(pathWithinMountpoint);
                FSProvider fsProvider = p.first;
                String fullPathWithinBucket = p.second;


                // The marker is relative to the hashed directory and is written only after every
                // jar copied. An upload that failed midway leaves no marker, so the next call
                // uploads everything again.
                FSPathOrDirectory stat = fsProvider.stat("ready.txt");
                if (stat == null) {
                    logger.info("Marker file does not exist, need to upload all jars");
                    for (String jarPath : jars) {
                        File f = new File(jarPath);
                        try (
                                InputStream is = new FileInputStream(f);
                                OutputStream os = fsProvider.write(f.getName())
                        ) {
                            logger.info("Uploading JAR " + f.getName() + " to " + fullPathWithinBucket);
                            IOUtils.copyLarge(is, os);
                        }
                        // Returns the DBFS-side path through the mount, not the bucket path.
                        resolvedDBFSPaths.add(PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint, f.getName()));
                    }
                    logger.info("Writing marker file");
                    try (OutputStream os = fsProvider.write("ready.txt")) {
                        os.write(new byte[0]);
                    }
                } else {
                    logger.info("Marker file exists, jars are already good");
                    for (String jarPath : jars) {
                        File f = new File(jarPath);
                        resolvedDBFSPaths.add(PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint, f.getName()));
                    }
                }
            } else if ("raw".equals(jarsUploadMode)) {
                // Raw mode overwrites every jar each time in the shared directory without a hash.
                Pair<FSProvider, String> p = getFSProvider(pathWithinMountpoint);
                FSProvider fsProvider = p.first;
                String fullPathWithinBucket = p.second;
                for (String jarPath : jars) {
                    File f = new File(jarPath);
                    try (
                            InputStream is = new FileInputStream(f);
                            OutputStream os = fsProvider.write(f.getName())
                    ) {
                        logger.info("Uploading JAR " + f.getName() + " to " + fullPathWithinBucket);
                        IOUtils.copyLarge(is, os);
                    }
                    resolvedDBFSPaths.add(PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint, f.getName()));
                }
            } else if ("dev".equals(jarsUploadMode)) {
                Pair<FSProvider, String> p = getFSProvider(pathWithinMountpoint);
                FSProvider fsProvider = p.first;
                String fullPathWithinBucket = p.second;
                for (String jarPath : jars) {
                    File f = new File(jarPath);
                    // Dev mode re-sends only jars whose paths contain these substrings. The others
                    // are expected to be there already but are still listed in the result.
                    if (jarPath.contains("databricks") || jarPath.contains("dss-spark") || jarPath.contains("daltetra-dip") || jarPath.contains("plugin")) {
                        try (
                                InputStream is = new FileInputStream(f);
                                OutputStream os = fsProvider.write(f.getName())
                        ) {
                            logger.info("Uploading JAR " + f.getName() + " to " + fullPathWithinBucket);
                            IOUtils.copyLarge(is, os);
                        }
                    } else {
                        logger.warn("Not uploading " + jarPath);
                    }
                    resolvedDBFSPaths.add(PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint, f.getName()));
                }
            }
        }
        return resolvedDBFSPaths;
    }

    public void uploadFiles(List<String> files) throws IOException, CodedException, DKUSecurityException, InstantiationException, IllegalAccessException {
        logger.info("Upload " + files + " files");

        if (settings.unsafeDirectUploadToDBFS) {

            // A directory per execution, e.g. executionId "r1" gives ".../runs/r1/".
            String dbfsUploadPath = "/dku-dbfs/dss-" + ApplicationConfigurator.getInstallId() + "/runs/" + executionId + "/";
            filesDBFSPath = dbfsUploadPath;
            for (String file : files) {
                String dbfsPath = dbfsUploadPath + new File(file).getName();
                logger.info("Uploading " + file + " to " + dbfsPath);
                restClient.uploadFileToDBFS(new File(file), dbfsPath);
            }
        } else {
            String pathWithinMountpoint = "/dss-databricks-runs/" + ApplicationConfigurator.getInstallId() + "-" + ApplicationConfigurator.getDSSVersion().product_version + "/" + executionId + "/";

            Pair<FSProvider, String> p = getFSProvider(pathWithinMountpoint);
            FSProvider fsProvider = p.first;
            String fullPathWithinBucket = p.second;

            // The DBFS view of the run directory, set before uploading, so it is already assigned
            // if an upload fails midway.
            filesDBFSPath = PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint);
            for (String file : files) {
                File f = new File(file);
                try (
                        InputStream is = new FileInputStream(f);
                        OutputStream os = fsProvider.write(f.getName())
                ) {
                    logger.info("Uploading JAR " + f.getName() + " to " + fullPathWithinBucket);
                    IOUtils.copyLarge(is, os);
                }
            }
        }
    }

    /**
     * Returns a provider rooted at the bucket path for the given path within the mount, together
     * with that bucket path, which callers use only for logging.
     */
    @SuppressWarnings("rawtypes")
    private Pair<FSProvider, String> getFSProvider(String pathWithinMountpoint)
            throws CodedException, IOException, DKUSecurityException, InstantiationException, IllegalAccessException {


        DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, settings.connectionName);

        // Refuses connections the user cannot freely use.
        if (!connection.isFreelyUsableBy(authCtx)) {
            throw new CodedException(SparkCodes.ERR_SPARK_YARN_CLUSTER_SETTING_INCOMPLETE,
                    "Can only use connections that the user can freely use to upload files/jars");
        }
        String providerType = connection.getType();
        // Connection type "EC2" is mapped to the provider type "S3".
        if (providerType.equals("EC2")) { // TODO hack, need to migrate
            providerType = "S3";
        }

        String fullPathWithinBucket = PathUtils.concatLNT(settings.mountedPathWithinBucket, pathWithinMountpoint);

        // Prepares the connection before the provider is built from it.
        new FSProviderConnectionFactory().prepareConnectionForProvider(providerType, authCtx, connection);

        @SuppressWarnings("unchecked")
        DatasetHandler.DatasetMeta<?, ?> datasetMeta = DatasetHandlerFactory.getMeta(providerType);
        // Creates the dataset config class for the provider type by reflection; the cast assumes
        // it is a filesystem config.
        AbstractFSDatasetHandler.AbstractFSConfig params = (AbstractFSDatasetHandler.AbstractFSConfig) datasetMeta.paramsClass().newInstance();
        params.connection = connection.name;

        // Only S3 and Azure get a bucket and path; GCS is rejected, and any other type keeps just
        // the connection name.
        if (connection instanceof EC2Connection) {
            ((BuiltinFSDatasets.S3DatasetConfig) params).bucket = settings.bucket;
            ((BuiltinFSDatasets.S3DatasetConfig) params).path = fullPathWithinBucket;
        } else if (connection instanceof GCSConnection) {
            throw new NotImplementedException();
        } else if (connection instanceof AzureConnection) {
            ((BuiltinFSDatasets.AzureBlobDatasetConfig) params).container = settings.bucket;
            ((BuiltinFSDatasets.AzureBlobDatasetConfig) params).path = fullPathWithinBucket;
        }

        //noinspection unchecked,deprecation
        FSProvider fsProvider = FSProviderFactory.getProvider(providerType, authCtx, null, params, fullPathWithinBucket,
                connection);
        return new Pair<>(fsProvider, fullPathWithinBucket);
    }

    private static Logger logger = Logger.getLogger("dku.spark.livy.helper");
}
