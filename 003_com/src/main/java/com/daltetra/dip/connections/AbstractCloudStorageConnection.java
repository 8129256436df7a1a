/*
 * Base for cloud storage connections used through a Hadoop file system scheme chosen by each
 * subclass. Its helpers append Hadoop configuration entries built from the connection's dku
 * properties: one that disables the file system cache for the scheme, and prefixed
 * extra-configuration entries passed on with the prefix removed. A static helper fetches fully
 * resolved credentials from a remote process chosen by the credentials provider.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public abstract class AbstractCloudStorageConnection extends DSSConnection implements HDFSAbleConnection, FSProviderizableConnection {

	/**
	 * If this property is present, a Hadoop/Spark configuration with the substring (everything after the prefix) is set.
	 */
	public static final String DKU_EXTRA_HADOOP_CONF_PREFIX = "dku.extraHadoopConf.";

	public static final String DKU_EXTRA_SPARK_HADOOP_CONF_PREFIX = "dku.extraSparkHadoopConf.";

    public abstract String getHDFSScheme();

    /** Disables the HDFS cache unless dku.no.disable.hdfs.cache is set to true */
    protected void addDisableCacheIfNeeded(List<AbstractSQLConnection.CustomDatabaseProperty> ret, List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties) {
        // With scheme "s3a" this adds fs.s3a.impl.disable.cache=true, unless the opt-out property
        // equals "true" in any letter case.
        AbstractSQLConnection.CustomDatabaseProperty disableCache = DkuConnectionParams.getDkuProperty("dku.no.disable.hdfs.cache", dkuProperties);
        if (disableCache == null || !"true".equalsIgnoreCase(disableCache.value)) {
            ret.add(new AbstractSQLConnection.CustomDatabaseProperty("fs." + getHDFSScheme() + ".impl.disable.cache", "true", false));
        }
    }

	/** Forward dku.extraHadoopConf. or dku.extraSparkHadoopConf. properties, depending on the process type, to the Hadoop configuration */
	protected void addExtraHadoopConf(List<AbstractSQLConnection.CustomDatabaseProperty> ret, List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties) {
		String prefix;
		// Listed server processes use the plain prefix, UNKNOWN uses the Spark variant, and any
		// other process type adds nothing.
		switch (ApplicationConfigurator.getProcessType()) {
			case BACKEND:
			case JEK:
			case FEK:
			case CAK:
			case CDE:
			case EVENTSERVER:
				prefix = DKU_EXTRA_HADOOP_CONF_PREFIX;
				break;
			case UNKNOWN:
				prefix = DKU_EXTRA_SPARK_HADOOP_CONF_PREFIX;
				break;
			default:
				return;
		}
		for (AbstractSQLConnection.CustomDatabaseProperty p: dkuProperties) {
			// A null name is treated as empty and skipped; a match such as
			// "dku.extraHadoopConf.fs.a.b"=v becomes "fs.a.b"=v and keeps its secret flag.
			if (StringUtils.defaultIfEmpty(p.name, "").startsWith(prefix)) {
				ret.add(new AbstractSQLConnection.CustomDatabaseProperty(p.name.substring(prefix.length()), p.value, p.secret));
			}
		}
	}

	/** URI in the file system service to the prediction results root */
    public String getPredictionLogsRoot() {
        // The base class returns an empty string.
        return "";
    }
    
    /** Fetches the fully resolved credentials of the connection from the remote credentials provider */
    public static JsonObject refreshCredentials(String connectionName, String projectKey, boolean mustResolveOnDSSHost, boolean mustResolveOnBackend) throws IOException {
    	// The fetcher never forces local resolution and passes both flags through, so the provider
    	// chooses the target process from them.
    	MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetcher() {
    		@Override
    		public boolean forceLocalResolution() {
    			return false;
    		}
    		@Override
			public boolean mustResolveOnDSSHost() {
				return mustResolveOnDSSHost;
			}
			@Override
			public boolean mustResolveOnBackend() {
				return mustResolveOnBackend;
			}
		});
    	CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo(rmiTo);
    	// The request sends the project key and connection name with useTokenCache set to true and
    	// parses the reply as JSON.
    	return CredentialsRemoteFetchConfigurationProvider.getFromRemote(fetchInfo, "/connections/get-fully-resolved-credentials",
        		JsonObject.class, "projectKey", projectKey, "useTokenCache", true, "name", connectionName);
    }
}
