package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.sync.FastpathUtils;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/** GCS is a blobLike, but it also implements {@code MetastoreAwareDatasetHandler}*/
public class GCSDatasetHandler extends BlobLikeDatasetHandler<BuiltinFSDatasets.GCSDatasetConfig> implements FSDatasetBrowseService.BrowsableHandler, MetastoreAwareDatasetHandler {

	public GCSDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
		super(authCtx, dataset);
		// Expanded once here, so later reads of resolvedConfig see expanded names.
		// getUnresolvedHiveTableRef reads the raw config instead.
		resolvedConfig.bucket = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.bucket);
		resolvedConfig.metastoreDatabaseName = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.metastoreDatabaseName);
		resolvedConfig.metastoreTableName = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.metastoreTableName);
		logger.info("Building GCS handler config: " + JSON.log(resolvedConfig));
	}

	/*
	 * Metastore aware methods
	 */

	@Override
	public String getDSSConnectionForHive() {
		// Every call throws, whatever the state.
		throw new IllegalArgumentException("unreachable"); // we're going to a table, no DSS connection
	}

	@Override
	public SQLUtils.SQLTable getResolvedHiveTableRef(boolean databaseIsMandatory) {
		String database = null;
		// A blank metastore database in the dataset falls back to the connection's default, which
		// may itself be blank or null.
		if(!StringUtils.isBlank(resolvedConfig.metastoreDatabaseName)) {
			database = resolvedConfig.metastoreDatabaseName;
		} else {
			database = ((GCSConnection) getConnection()).params.defaultMetastoreDatabase;
		}
		// A missing database is an error only when the caller asks for one. Otherwise the
		// reference is built with a null schema.
		if(databaseIsMandatory && StringUtils.isBlank(database)) {
			throw ErrorContext.iae("Could not determine metastore database for dataset " + dataset.getFullName() + ", please check config");
		}

		String table = null;
		// A blank table name falls back to the dataset name, so the table always has a name.
		if(!StringUtils.isBlank(resolvedConfig.metastoreTableName)) {
			table = resolvedConfig.metastoreTableName;
		} else {
			table = dataset.getName();
		}

		// Hive makes no case distinction and persists names in lowercase, so we lowercase them
		String schema = database == null ? null : database.toLowerCase(Locale.ENGLISH);
		// Locale.ENGLISH keeps the lowercasing independent of the JVM locale. For example,
		// "MyTable" becomes "mytable" everywhere.
		String lowerTable = table == null ? null : table.toLowerCase(Locale.ENGLISH);
		return new SQLUtils.SQLTable(null, schema, lowerTable, true);
	}

	@Override
	public SQLUtils.SQLTable getUnresolvedHiveTableRef() {
		// Reads config rather than resolvedConfig, so names keep their variable references and
		// original case. Neither the database nor the table is lowercased here.
		BuiltinFSDatasets.GCSDatasetConfig rawConfig =  config;

		String database = null;
		if(!StringUtils.isBlank(rawConfig.metastoreDatabaseName)) {
			database = rawConfig.metastoreDatabaseName;
		} else {
			database = ((GCSConnection) getConnection()).params.defaultMetastoreDatabase;
		}
		String table = null;
		if(!StringUtils.isBlank(rawConfig.metastoreTableName)) {
			table = rawConfig.metastoreTableName;
		} else {
			table = dataset.getName();
		}

		return new SQLUtils.SQLTable(null, database, table, true);
	}

	/*
	 * File system provider and what depends on it
	 */

	@Override
	public FSProviderAndPath getProviderInternal(String path) throws IOException, DKUSecurityException, CodedException  {
		// An explicit path wins. Otherwise the provider is pointed at the configured dataset path.
		String providerPath = (path != null) ? path : resolvedConfig.path;
		FSProvider provider = FSProviderFactory.getProvider("GCS", authCtx, dataset.getProjectKey(), resolvedConfig, providerPath, getConnection());
		return new FSProviderAndPath(provider, providerPath);
	}

	@Override
	public DSSConnection getConnection() {
		try {
			// The connection must exist and be a GCSConnection, or the lookup fails.
			return ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, resolvedConfig.connection, GCSConnection.class);
		} catch (DKUSecurityException | IOException e) {
			// Checked lookup failures are rethrown unchecked, which lets this override declare no
			// checked exceptions.
			throw new RuntimeException("Failed to get connection", e);
		}
	}

	/** @return a HDFS-able connection override */
	@Override
	public DSSConnection getHDFSAbleConnection() {
		return (GCSConnection) getConnection();
	}

	@Override
	public DatasetMeta<?, ?> getMeta() {
		return BuiltinFSDatasets.GCS_META;
	}

	@Override
	public void checkConfiguration() throws IOException, DKUSecurityException, CodedException {
		// The bucket is checked before the base class checks, so a dataset without a bucket gets
		// this specific configuration error.
		if(StringUtils.isBlank(getBucket())) {
			throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Invalid GCS dataset configuration: no bucket specified");
		}
		super.checkConfiguration();
	}

	@Override
	public DatasetTestHandler buildTestHandler() throws IOException {
		return new GCSDatasetTestHandler(authCtx, this, this, dataset);
	}

	@Override	
	public String getInformationalRootPath() throws IOException, DKUSecurityException, CodedException {
		String providerRoot = getProviderRootPath();
		if(isSingleFile()) {
			// At most one trailing slash is removed from the root before the single-file path, as
			// normalised by PathUtils, is appended.
			if(providerRoot.endsWith("/"))
				providerRoot = providerRoot.substring(0, providerRoot.length()-1);
			return providerRoot + PathUtils.makeLeadingNoTrailing(getSingleFile());
		} else {
			return providerRoot;
		}
	}

	/**
	 * @return path to be given to the FSProvider that points to the root of the dataset
	 */
	public String getProviderRootPath() throws IOException, DKUSecurityException, CodedException  {
		// Combines the effective bucket from getBucket with the typed provider's root within that
		// bucket.
		return "gs://" + getBucket() + PathUtils.makeLeadingNoTrailing(getTypedProvider().getRootWithinBucket());
	}

	public String getRootPathForSnowflakeFastPath() throws CodedException, IOException, DKUSecurityException {
        String rootPath = getInformationalRootPath().replaceFirst("gs://", "gcs://");
        GCSConnection connection = (GCSConnection) getConnection();
        GCSConnection.Params params = connection.params;
        // The stage is placed in the path only when both the stage name and the stage path are set
        // on the connection.
        if (StringUtils.isNotBlank(params.snowflakeExternalStageName) && StringUtils.isNotBlank(params.snowflakeExternalStagePath)) {
            String pathToReplace = PathUtils.makeNotLeadingNoTrailing(params.snowflakeExternalStagePath);
            if(!pathToReplace.startsWith("gcs://")) {
                pathToReplace = String.format("gcs://%s", pathToReplace);
            }
            rootPath = FastpathUtils.placeSnowflakeStageInRootPath(rootPath, pathToReplace, params.snowflakeExternalStageName, connection.name);
        }
        return rootPath;
	}

	private String getBucket() throws IOException, DKUSecurityException {
		// A non-blank chbucket on the connection overrides the dataset's own bucket.
		if (StringUtils.isNotBlank(((GCSConnection) getConnection()).params.chbucket)) {
			return ((GCSConnection) getConnection()).params.chbucket;
		} else {
			return resolvedConfig.bucket;
		}
	}

	@Override
	public String getFullyQualifiedRootPath() throws IOException, DKUSecurityException, CodedException {
		GCSConnection conn = (GCSConnection) getConnection();
		// Without an HDFS interface there is no fully qualified root, and callers receive null.
		if(conn.params.hdfsInterface == GCSConnection.HDFSInterface.NONE)
			return null;

		String providerRoot = "gs://" + getBucket() + PathUtils.makeLeadingNoTrailing(getTypedProvider().getRootWithinBucket());
		if(this.isSingleFile()) {
			// The file name is joined with a plain "/", with none of the slash trimming that
			// getInformationalRootPath does.
			return providerRoot + "/" + getSingleFile();
		} else
			return providerRoot;
	}

	@Override
	protected List<AbstractSQLConnection.CustomDatabaseProperty> getHDFSExtraConf() throws IOException, DKUSecurityException {
		List<AbstractSQLConnection.CustomDatabaseProperty> ret = Lists.newArrayList();
		GCSConnection conn = (GCSConnection) getConnection();
		// The list starts with the connection's Hadoop settings for GCS access in this auth
		// context.
		ret.addAll(conn.getHadoopConfigForGCSAccess(authCtx));

		// Proxy settings are only added outside the Spark driver
		if(!ApplicationConfigurator.isInSparkDriver()) {
			ProxySettings proxySettings = conn.getProxySettings();
			if(proxySettings.hasProxy()) {
				// The proxy address is written as host:port. For example, host "proxy" and port
				// 3128 give "proxy:3128".
				ret.add(new AbstractSQLConnection.CustomDatabaseProperty("fs.gs.proxy.address", String.format("%s:%s", proxySettings.host, proxySettings.port), false));
				if(proxySettings.hasAuthentication()) {
					ret.add(new AbstractSQLConnection.CustomDatabaseProperty("fs.gs.proxy.username", proxySettings.username, false));
					// The password is the only proxy property added with the last flag set to
					// true.
					ret.add(new AbstractSQLConnection.CustomDatabaseProperty("fs.gs.proxy.password", proxySettings.password, true));
				}
			}
		}

		return ret;
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.datasets.gcs");
}
