/*
 * Uploads local jar and run files so a Databricks job can read them, and reports the DBFS paths
 * where they will appear. Files go either straight to DBFS through the REST client or into a
 * bucket or container through an FSProvider that getFSProvider builds from a named connection. In
 * the bucket route, the files are written under mountedPathWithinBucket plus a sub-path, and the
 * reported DBFS path is dbfsMountPoint joined with that same sub-path. uploadJars returns one path
 * per jar. uploadFiles only records the run directory in filesDBFSPath, so it must be called
 * before getFilesDBFSPath.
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
     * Filled in by the autowire call in the constructor, not passed in as an argument;
     * getFSProvider depends on it.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    private final AuthCtx authCtx;
    private final DatabricksJarsUploadSettings settings;
    private final DatabricksRESTClient restClient;
    private final String executionId;

    /**
     * Stays null until uploadFiles runs. Both branches of uploadFiles set it, even for an empty
     * file list.
     */
    private String filesDBFSPath;

    /**
     * Describes where uploads go: connectionName names the connection to use, bucket holds the S3
     * bucket or Azure container, mountedPathWithinBucket is the bucket prefix, and dbfsMountPoint
     * is where that prefix appears in DBFS.
     */
    public static class DatabricksJarsUploadSettings {
        /**
         * When true, both upload methods write through the REST client to /dku-dbfs paths and
         * never read the other four fields.
         */
        public boolean unsafeDirectUploadToDBFS;

        String connectionName;

        String bucket;

        String mountedPathWithinBucket;

        String dbfsMountPoint;

        public DatabricksJarsUploadSettings() {}

        /**
         * All fields are Strings or a boolean, so the copy shares no mutable state with the
         * source.
         */
        public DatabricksJarsUploadSettings(DatabricksJarsUploadSettings other) {
            this.unsafeDirectUploadToDBFS = other.unsafeDirectUploadToDBFS;
            this.connectionName = other.connectionName;
            this.bucket = other.bucket;
            this.mountedPathWithinBucket = other.mountedPathWithinBucket;
            this.dbfsMountPoint = other.dbfsMountPoint;
        }

        public DatabricksJarsUploadSettings deepCopy() {
            return new DatabricksJarsUploadSettings(this);
        }
    }

    public SparkDatabricksFilesUploader(AuthCtx authCtx, DatabricksJarsUploadSettings settings, DatabricksRESTClient restClient, String executionId) throws IOException, DKUSecurityException, SQLException {
        // Must run before any call to getFSProvider; otherwise connectionsDAO is null.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.settings = settings;
        this.restClient = restClient;
        this.executionId = executionId;
    }

    public String getFilesDBFSPath() {
        // The assert only fires when assertions are enabled; otherwise this returns null if
        // uploadFiles has not run.
        assert(filesDBFSPath != null);
        return filesDBFSPath;
    }

    /**
     * Returns the DBFS paths in the same order as the input jars, except in hashed mode with the
     * marker present, where the input order is also kept. An unrecognised jarsUploadMode uploads
     * nothing and returns an empty list.
     */
    public List<String> uploadJars(List<String> jars) throws IOException, CodedException, DKUSecurityException, InstantiationException, IllegalAccessException {
        logger.info("Upload " + jars + " JARS");
        List<String> resolvedDBFSPaths = new ArrayList<>();
        if (settings.unsafeDirectUploadToDBFS) {
            // One directory per install, shared by every run and keyed only by file name, so jars
            // with the same base name land on the same DBFS path.
            String dbfsUploadPath = "/dku-dbfs/dss-" + ApplicationConfigurator.getInstallId() + "/jars/";

            for (String jar : jars) {
                String dbfsPath = dbfsUploadPath + new File(jar).getName();
                logger.info("Uploading " + jar + " to " + dbfsPath);
                // A jar is skipped only when its DBFS path already exists and its full local path
                // contains none of the listed substrings. For example, an existing
                // commons-lang.jar is skipped, while dss-spark-main.jar is uploaded on every call.
                if (!restClient.dbfsPathExists(dbfsPath) ||
                        jar.contains("json") || jar.contains(".zip") || jar.contains(".py") ||
                        jar.contains("databricks") || jar.contains("dss-spark") || jar.contains("daltetra-dip")) {
                    restClient.uploadFileToDBFS(new File(jar), dbfsPath);
                }
                resolvedDBFSPaths.add(dbfsPath);
            }
        } else {
            String jarsUploadMode = ApplicationConfigurator.getParams().getParam("dku.spark.databricks.jarsUploadMode", "hashed");
            // The directory includes the install id and the product version, so a new version
            // never reuses jars uploaded by an older one.
            String pathWithinMountpoint = "/dss-databricks-jars/" + ApplicationConfigurator.getInstallId() + "-" + ApplicationConfigurator.getDSSVersion().product_version + "/";

            // The hash covers each sorted path with its size and modification time, so input order
            // does not matter but any rebuilt jar yields a new directory. For example, [b.jar,
            // a.jar] hashes the text "a.jar___<size>___<mtime>b.jar___<size>___<mtime>".
            if ("hashed".equals(jarsUploadMode)) {
                List<String> sortedJars = Lists.newArrayList(jars);
                Collections.sort(sortedJars);
                StringBuilder sb = new StringBuilder();
                for (String jar : sortedJars) {
                    sb.append(jar);
                    sb.append("___");
                    sb.append(new File(jar).length());
                    sb.append("___");
                    sb.append(new File(jar).lastModified());
                }
                String hash = DigestUtils.md5Hex(sb.toString());
                logger.info("Hashed jars to " + hash);

                // The 32-character md5 hex becomes its own sub-directory under the versioned path.
                pathWithinMountpoint += hash + "/";
                Pair<FSProvider, String> providerAndPath = getFSProvider(pathWithinMountpoint);
                FSProvider fsProvider = providerAndPath.first;
                String fullPathWithinBucket = providerAndPath.second;

                // The marker file is written once all jars of this hashed set have been uploaded
                FSPathOrDirectory stat = fsProvider.stat("ready.txt");
                // The stat is relative to the provider root, which is the hashed directory. A null
                // result means no complete upload of this set exists, so every jar is written
                // again.
                if (stat == null) {
                    logger.info("Marker file does not exist, need to upload all jars");
                    for (String jarPath : jars) {
                        File f = new File(jarPath);
                        try (InputStream is = new FileInputStream(f); OutputStream os = fsProvider.write(f.getName())) {
                            logger.info("Uploading JAR " + f.getName() + " to " + fullPathWithinBucket);
                            IOUtils.copyLarge(is, os);
                        }
                        resolvedDBFSPaths.add(PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint, f.getName()));
                    }

                    logger.info("Writing marker file");
                    // The marker is written only after every copy has succeeded. An exception
                    // partway through leaves no marker, so the next call re-uploads the whole set.
                    try (OutputStream os = fsProvider.write("ready.txt")) {
                        os.write(new byte[0]);
                    }
                } else {
                    // The jars themselves are not checked here; the marker alone decides that
                    // their paths are returned without uploading.
                    logger.info("Marker file exists, jars are already good");
                    for (String jarPath : jars) {
                        File f = new File(jarPath);
                        resolvedDBFSPaths.add(PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint, f.getName()));
                    }
                }
            } else if ("raw".equals(jarsUploadMode)) {
                // There is no hash sub-directory, so every call overwrites the same files for this
                // install and version.
                Pair<FSProvider, String> providerAndPath = getFSProvider(pathWithinMountpoint);
                FSProvider fsProvider = providerAndPath.first;
                String fullPathWithinBucket = providerAndPath.second;

                for (String jarPath : jars) {
                    File f = new File(jarPath);
                    try (InputStream is = new FileInputStream(f); OutputStream os = fsProvider.write(f.getName())) {
                        logger.info("Uploading JAR " + f.getName() + " to " + fullPathWithinBucket);
                        IOUtils.copyLarge(is, os);
                    }
                    resolvedDBFSPaths.add(PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint, f.getName()));
                }
            } else if ("dev".equals(jarsUploadMode)) {
                // Only jars whose path matches one of the listed substrings are copied. The others
                // are expected to be in place already, and their paths are still returned.
                Pair<FSProvider, String> providerAndPath = getFSProvider(pathWithinMountpoint);
                FSProvider fsProvider = providerAndPath.first;
                String fullPathWithinBucket = providerAndPath.second;

                for (String jarPath : jars) {
                    File f = new File(jarPath);
                    if (jarPath.contains("databricks") || jarPath.contains("dss-spark") || jarPath.contains("daltetra-dip") || jarPath.contains("plugin")) {
                        try (InputStream is = new FileInputStream(f); OutputStream os = fsProvider.write(f.getName())) {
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

    /**
     * Run files go into a directory keyed by executionId, so separate executions do not overwrite
     * each other.
     */
    public void uploadFiles(List<String> files) throws IOException, CodedException, DKUSecurityException, InstantiationException, IllegalAccessException {
        logger.info("Upload " + files + " files");

        if (settings.unsafeDirectUploadToDBFS) {
            filesDBFSPath = "/dku-dbfs/dss-" + ApplicationConfigurator.getInstallId() + "/runs/" + executionId + "/";
            for (String file : files) {
                String dbfsPath = filesDBFSPath + new File(file).getName();
                logger.info("Uploading " + file + " to " + dbfsPath);
                restClient.uploadFileToDBFS(new File(file), dbfsPath);
            }
        } else {
            String pathWithinMountpoint = "/dss-databricks-runs/" + ApplicationConfigurator.getInstallId() + "-" + ApplicationConfigurator.getDSSVersion().product_version + "/" + executionId + "/";
            Pair<FSProvider, String> providerAndPath = getFSProvider(pathWithinMountpoint);
            FSProvider fsProvider = providerAndPath.first;
            String fullPathWithinBucket = providerAndPath.second;
            // Mirrors pathWithinMountpoint under dbfsMountPoint, matching where fsProvider writes
            // under mountedPathWithinBucket.
            filesDBFSPath = PathUtils.concatLNT(settings.dbfsMountPoint, pathWithinMountpoint);
            for (String file : files) {
                File f = new File(file);
                try (InputStream is = new FileInputStream(f); OutputStream os = fsProvider.write(f.getName())) {
                    logger.info("Uploading JAR " + f.getName() + " to " + fullPathWithinBucket);
                    IOUtils.copyLarge(is, os);
                }
            }
        }
    }

    /**
     * Resolves the configured connection and returns a provider rooted at the bucket path for
     * pathWithinMountpoint, together with that full bucket path for logging.
     */
    private Pair<FSProvider, String> getFSProvider(String pathWithinMountpoint) throws CodedException, IOException, DKUSecurityException, InstantiationException, IllegalAccessException {
        DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, settings.connectionName);
        // Rejects connections the caller cannot freely use, before any provider is created.
        if (!connection.isFreelyUsableBy(authCtx)) {
            throw new CodedException(SparkCodes.ERR_SPARK_YARN_CLUSTER_SETTING_INCOMPLETE,
                    "Can only use connections that the user can freely use to upload files/jars");
        }

        String providerType = connection.getType();
        // EC2 connections are served by the S3 provider type, for both the dataset metadata lookup
        // and the provider lookup.
        if (providerType.equals("EC2")) {
            providerType = "S3";
        }

        // The provider root is the mounted bucket prefix joined with the sub-path, matching the
        // DBFS path that callers build under dbfsMountPoint.
        String fullPathWithinBucket = PathUtils.concatLNT(settings.mountedPathWithinBucket, pathWithinMountpoint);

        new FSProviderConnectionFactory().prepareConnectionForProvider(providerType, authCtx, connection);

        DatasetHandler.DatasetMeta<?, ?> datasetMeta = DatasetHandlerFactory.getMeta(providerType);
        // The config class is instantiated reflectively from the provider type's metadata. The
        // cast requires that type to use a filesystem config.
        AbstractFSDatasetHandler.AbstractFSConfig params = (AbstractFSDatasetHandler.AbstractFSConfig) datasetMeta.paramsClass().newInstance();
        params.connection = connection.name;

        // Only S3 and Azure connections get a bucket or container and a path. GCS throws
        // NotImplementedException, and any other type keeps the new instance's values apart from
        // the connection name.
        if (connection instanceof EC2Connection) {
            BuiltinFSDatasets.S3DatasetConfig s3Params = (BuiltinFSDatasets.S3DatasetConfig) params;
            s3Params.bucket = settings.bucket;
            s3Params.path = fullPathWithinBucket;
        } else if (connection instanceof GCSConnection) {
            throw new NotImplementedException();
        } else if (connection instanceof AzureConnection) {
            BuiltinFSDatasets.AzureBlobDatasetConfig azureParams = (BuiltinFSDatasets.AzureBlobDatasetConfig) params;
            azureParams.container = settings.bucket;
            azureParams.path = fullPathWithinBucket;
        }

        // Because the provider is rooted at fullPathWithinBucket, the names passed to write and
        // stat, such as ready.txt, are relative to that directory.
        FSProvider fsProvider = FSProviderFactory.getProvider(providerType, authCtx, null, params, fullPathWithinBucket, connection);
        return new Pair<>(fsProvider, fullPathWithinBucket);
    }

    /**
     * Shared by every instance and used for all upload progress messages.
     */
    private static Logger logger = Logger.getLogger("dku.spark.livy.helper");
}
