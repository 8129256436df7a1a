/*
 * Maps a file-system type name to the FSProvider for that storage, or to a tester for its
 * settings. It also answers whether a type has folders and whether a provider exists for it.
 * Built-in names are matched by string switches, and names not handled there fall through to the
 * plugin registry. Most built-in branches cast the dataset config, and often the connection, to
 * the class for that type, so the objects passed in must belong to the same type.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderBuildersRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.recipes.download.DownloadRecipeSource;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FSProviderFactory {
    private FSProviderFactory() {}

    /**
     * True only for Filesystem, FTP, SFTP, SCP and HDFS; every other name, plugin types included,
     * gives false. A null type throws NullPointerException at the switch.
     */
    public static boolean isDirectoryAware(String type) {
        switch(type) {
        case "Filesystem":
        case "FTP":
        case "SFTP":
        case "SCP":
        case "HDFS":
              return true;

        case "S3":
        case "GCS":
        case "Azure":
        case "DatabricksVolume":
        case "SharePointOnline":
        default:
              return false;
        }
    }

    /**
     * The set is rebuilt on each call and holds eight built-in names. HTTP, DatabricksVolume and
     * SharePointOnline are not in it, so for them the answer depends on the plugin registry alone.
     */
    public static boolean hasProvider(String type) {
        Set<String> types = Sets.newHashSet();
        types.add("Filesystem");
        types.add("FTP");
        types.add("SFTP");
        types.add("SCP");
        types.add("HDFS");
        types.add("S3");
        types.add("GCS");
        types.add("Azure");
        return types.contains(type) || CustomFSProviderBuildersRegistry.has(type);
    }

    /**
     * The HTTP branch and the plugin fallback never touch connection, so it may be null there;
     * every other built-in branch dereferences it.
     */
    public static FSProvider getProvider(String type, AuthCtx authCtx, String projectKey, AbstractFSDatasetHandler.AbstractFSConfig params,
                                         String path, DSSConnection connection) throws IOException, CodedException, DKUSecurityException {
        switch (type) {
        case "Filesystem":
            // Virtual connections always get a local provider. For other connections the process
            // context decides: a remote provider under CDE, a local one otherwise.
            if (connection.name != null && connection.name.startsWith("@virtual(")) {
                return new LocalFSProvider(connection, path);
            } else {
                if (ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CDE) {
                    return new RemoteFSProvider(connection, path);
                }
                return new LocalFSProvider(connection, path);
            }
        case "HTTP":
            // HTTP options come from the URL config and the proxy from application-wide settings.
            // GCS, Azure and SharePointOnline below use the connection's proxy settings instead.
            return new HTTPFSProvider(authCtx, path, ((DownloadRecipeSource.URLConfig) params).consider404AsEmpty,
              ((DownloadRecipeSource.URLConfig) params).fallbackHeadToGet, ((DownloadRecipeSource.URLConfig) params).trustAnySSLCertificate, getProxySettings());
        case "FTP":
            // FTP, SFTP and SCP each read their timeout from their own config class, so params
            // must be an instance of that class.
            return new FTPFSProvider(authCtx, connection, path, ((BuiltinFSDatasets.FTPDatasetConfig) params).timeout);
        case "SFTP":
            return new SFTPFSProvider(authCtx, connection, path, ((BuiltinFSDatasets.SFTPDatasetConfig) params).timeout);
        case "SCP":
            return new SCPFSProvider(authCtx, connection, path, ((BuiltinFSDatasets.SCPDatasetConfig) params).timeout);
        case "HDFS":
            return new HDFSProvider(authCtx, connection, path, projectKey);
        case "S3":
        {
            // A non-blank bucket on the connection wins over the dataset's bucket. With chbucket
            // set to shared and the config bucket set to mine, the provider uses shared; a blank
            // chbucket falls back to mine. GCS and Azure apply the same rule to their bucket and
            // container.
            EC2Connection.Params s3Params = ((EC2Connection) connection).params;
            String chbucket = s3Params.chbucket;
            String bucket = StringUtils.isNotBlank(chbucket) ? chbucket
                                                             : ((BuiltinFSDatasets.S3DatasetConfig) params).bucket;
            return new S3FSProvider(authCtx, connection, path, bucket);
        }

        case "GCS":
        {
            String chbucket = ((GCSConnection) connection).params.chbucket;
            String bucket = StringUtils.isNotBlank(chbucket) ? chbucket
                                                             : ((BuiltinFSDatasets.GCSDatasetConfig) params).bucket;
            return new GoogleCloudStorageFSProvider(authCtx, connection, path, bucket, connection.getProxySettings());
        }

        case "Azure":
        {
            String chcontainer = ((AzureConnection) connection).params.chcontainer;
            String container = StringUtils.isNotBlank(chcontainer) ? chcontainer
                                                                   : ((BuiltinFSDatasets.AzureBlobDatasetConfig) params).container;
            return new AzureBlobStorageFSProvider(authCtx, connection, path, container, connection.getProxySettings());
        }
        case "DatabricksVolume":

            // A general Databricks connection is first converted to a volume connection, so the
            // cast on the next line also accepts it. The volume then follows the same
            // connection-over-dataset rule as buckets.
            if (connection instanceof DatabricksConnection) {
                connection = ((DatabricksConnection) connection).asDatabricksVolumeConnection();
            }
            DatabricksVolumeConnection.Params dbParams = ((DatabricksVolumeConnection) connection).params;
            String chvolume = dbParams.chvolume;
            String volume = StringUtils.isNotBlank(chvolume) ? chvolume
                                                             : ((BuiltinFSDatasets.DatabricksVolumeDatasetConfig) params).volume;
            return new DatabricksVolumeFSProvider(authCtx, connection, path, volume);
        case "SharePointOnline":
            BuiltinFSDatasets.SharePointOnlineDatasetConfig config = (BuiltinFSDatasets.SharePointOnlineDatasetConfig) params;
            return new SharePointOnlineFSProvider(authCtx, connection, path, connection.getProxySettings(),
                                                  config.siteId, config.site, config.driveId, config.drive);
        default:
            // Any unmatched name is handed to the plugin registry's builder for that type.
            return getPluginProvider(type, authCtx, projectKey, params, path);
        }
    }

    private static FSProvider getPluginProvider(String type, AuthCtx authCtx, String projectKey, AbstractFSDatasetHandler.AbstractFSConfig params,
                                                String path) {
        return CustomFSProviderBuildersRegistry.get(type).build(authCtx, projectKey, params, path);
    }

    /**
     * Only Azure, S3, GCS, DatabricksVolume and SharePointOnline have built-in testers.
     * Filesystem, FTP, SFTP, SCP, HDFS, HTTP and any other name go to the plugin registry.
     */
    public static FSTestProvider getTestProvider(AuthCtx authCtx, String type, AbstractFSDatasetHandler.AbstractFSConfig params, DSSConnection connection) {
        switch(type) {
        case "Azure":
            return new AzureBlobStorageFSTestProvider(authCtx, connection, params);
        case "S3":
            return new S3FSTestProvider(authCtx, connection, params);
        case "GCS":
            return new GoogleCloudStorageFSTestProvider(authCtx, connection, params);
        case "DatabricksVolume":
            if (connection instanceof DatabricksConnection) {
                connection = ((DatabricksConnection) connection).asDatabricksVolumeConnection();
            }
            return new DatabricksVolumeFSTestProvider(authCtx, connection, params);
        case "SharePointOnline":
            return new SharePointOnlineFSTestProvider(authCtx, connection, params);
        case "Filesystem":
        case "FTP":
        case "SFTP":
        case "SCP":
        case "HDFS":
        case "HTTP":
        default:
            return getPluginTestProvider(type, params);
        }
    }

    /**
     * Throws IllegalArgumentException for any type the registry lacks. That includes the built-in
     * names routed here, unless a plugin registers them.
     */
    private static FSTestProvider getPluginTestProvider(String type, AbstractFSDatasetHandler.AbstractFSConfig params) {
        if (CustomFSProviderBuildersRegistry.has(type)) {
            return CustomFSProviderBuildersRegistry.get(type).buildTester(params);
        } else {
            throw new IllegalArgumentException("Unhandled FS type '" + type + "'");
        }
    }

    private static ProxySettings getProxySettings() {
        return ApplicationConfigurator.getProxySettings();
    }
}
