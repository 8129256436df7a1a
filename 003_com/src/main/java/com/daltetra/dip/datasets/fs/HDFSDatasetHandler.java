/*
 * Backs a dataset stored on HDFS. The constructor expands the config's variables, loads the HDFS
 * connection, its credentials and extra Hadoop settings, and splits the connection root URI into
 * scheme-plus-authority and path, from which it derives the configured and effective dataset
 * roots. File operations (enumerate, read, browse, create, clear, write) go through an FS provider
 * rooted at the effective dataset path. Hadoop configurations and the impersonated FileSystem
 * reuse the same extra settings and scheme-plus-authority. Clearing and creating set HDFS ACLs
 * first and invalidate the root enumeration cache afterwards.
 */
package com.daltetra.dip.datasets.fs;

import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.HiveableDatasetHandler;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileOutput;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileOutput;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatConfig;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatMeta;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileOutput;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.input.formats.parquet.ParquetOutput;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.output.HDFSOutput;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * If the following properties are set:
 *   - FS connection: Root: hdfs://127.0.0.1:8020/tmp/work/
 *   - Dataset path: /mydataset
      
 * Then the following properties apply:
 *   - dataset configured root path within authority (ie written in resolved config) = /tmp/work/mydataset
 *   - dataset effective root path within authority (ie where dataset is actually stored) = /tmp/work/mydataset, or
 *     /tmp/work/mydataset/data/ for managed datasets with subdirectory ACL synchronization and impersonation
 *   - FS provider path: the effective dataset path within the connection root is passed to the provider
 */

public class HDFSDatasetHandler extends AbstractHDFSableDatasetHandler implements FSDatasetBrowseService.BrowsableHandler, HiveableDatasetHandler {
	/**
	 * Config as stored on the dataset, with variables unexpanded; getUnresolvedHiveTableRef reads
	 * its Hive names.
	 */
	private final Config rawConfig;
	/**
	 * Deep copy of rawConfig whose path, hiveDatabase and hiveTableName have had project variables
	 * expanded; every path and Hive computation except the unresolved table ref uses this copy.
	 */
	private final Config resolvedConfig;
	
	private final HDFSConnection conn;
	/**
	 * Path part of the connection root URI. It is an empty string when the root is empty or null,
	 * because the constructor parses "" in that case.
	 */
	private final String connectionRootWithinURIAuthority;
	private final String configuredDatasetRootWithinAuthority;
	private final String configuredDatasetInConnectionRoot;
	private final String effectiveDatasetRootWithinAuthority;
	/**
	 * Path given to the FS provider when no explicit path is requested; it equals
	 * configuredDatasetInConnectionRoot unless the managed "data" subfolder rule applies.
	 */
	private final String effectiveDatasetPathWithinConnectionRoot;
	private final String connectionRootSchemeAndAuthority;
	/**
	 * Cluster-level extra Hadoop settings followed by connection-level ones. It is null when the
	 * handler was built only for Hive metadata.
	 */
	private final List<SimpleKeyValue> fsExtraConf;
	/**
	 * Cached result of extraConfHasDefaultFS, read by addExtraConf when the connection root has no
	 * scheme and authority.
	 */
	private final boolean extraConfDefinesDefaultFS;

	@Autowired private IImpersonationResolverService impersonationService;
	@Autowired private PasswordEncryptionService cryptoService;
	
	/**
	 * Volatile so that a true value written by one thread is seen by others, letting
	 * printLocationInfo log at most once per handler in the normal case.
	 */
	private volatile boolean locationInfoPrinted;

	public HDFSDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, boolean onlyForHiveMetadata) {
		super(authCtx, dataset);
		// Must run before the impersonationService check further down in this constructor; the
		// injected services are otherwise still null.
		SpringUtils.getInstance().autowire(this);
		
		rawConfig = Preconditions.checkNotNull(dataset.getParamsAs(Config.class), "Dataset has no params");
		Preconditions.checkArgument(isNotBlank(rawConfig.connection), "Dataset " + dataset.getFullName() + " has no connection");
		
		// A deep copy keeps variable expansion from writing into rawConfig, so the raw Hive names
		// stay available.
		resolvedConfig = JSON.deepCopy(rawConfig);
		
		resolvedConfig.path = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.path);
		resolvedConfig.hiveDatabase = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.hiveDatabase);
		resolvedConfig.hiveTableName = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.hiveTableName);
		
		try {
			conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, resolvedConfig.connection, HDFSConnection.class);
		} catch (Exception e){
			throw new IllegalArgumentException("Failed to get HDFS connection:", e);
		}
		
		HDFSConnection.RootAndExtraConf rec = null;
		
		// Credential resolution and Hadoop settings are only needed for file access;
		// Hive-metadata-only handlers take the unresolved root and leave fsExtraConf null.
		if (!onlyForHiveMetadata) {
			try {
				rec = conn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, dataset.getProjectKey()), HDFSConnection.RootAndExtraConf.class);
			} catch (DKUSecurityException | IOException e) {
				throw new IllegalArgumentException("Failed to get HDFS credentials", e);
			}
			fsExtraConf = Lists.newArrayList();
			try {
				HadoopSettings hadoopSettings = new ClusterSelector().selectForProject(authCtx, dataset.getProjectKey()).getHadoopSettings();
				// Cluster settings are added before the connection's own extra conf, so when both
				// set the same key the connection value is applied last in addExtraConf and wins.
				fsExtraConf.addAll(hadoopSettings.extraConf.getAsSimpleKeyValueList());
			} catch (Exception e){
				throw new IllegalArgumentException("Failed to get Hadoop settings:", e);
			}
			fsExtraConf.addAll(rec.getExtraConfAsSimpleKeyValue());
			extraConfDefinesDefaultFS = extraConfHasDefaultFS(fsExtraConf);
		} else {
			rec = conn.getUnresolvedRootAndExtraConf(authCtx, dataset.getProjectKey());
			fsExtraConf = null;
			extraConfDefinesDefaultFS = false;
		}
		
		try {
			// The configured root URI can contain the scheme and authority (hostname/port) in addition to the path
			URI connectionRootURI = new URI(StringUtils.defaultIfEmpty(rec.root, ""));
			if (connectionRootURI.getScheme() != null && connectionRootURI.getAuthority() != null) {
				connectionRootSchemeAndAuthority = connectionRootURI.getScheme() + "://" + connectionRootURI.getAuthority();
			} else {
				connectionRootSchemeAndAuthority = null;
			}
			connectionRootWithinURIAuthority = connectionRootURI.getPath();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Cannot resolve connection root URI", e);
		}

		configuredDatasetInConnectionRoot = PathUtils.slashes(resolvedConfig.path, true, false, true, "/");
		// All three conditions are required: a managed dataset, SUBDIRECTORY ACL synchronization
		// on the connection, and impersonation enabled.
		if (dataset.isManaged() && 
				conn.getParams().aclSynchronizationMode == HDFSConnection.ACLSynchronizationMode.SUBDIRECTORY
				&& impersonationService.isEnabled()) {
			// Managed data is stored in a "data" subfolder of the configured dataset path
			effectiveDatasetPathWithinConnectionRoot = PathUtils.slashes(configuredDatasetInConnectionRoot + "/data/", true, false, true, "/");
		} else {
			effectiveDatasetPathWithinConnectionRoot = configuredDatasetInConnectionRoot;
		}
		// Both roots are joined onto the connection root path; they differ only when the "data"
		// subfolder was appended above.
		configuredDatasetRootWithinAuthority = PathUtils.concatLNT(connectionRootWithinURIAuthority, configuredDatasetInConnectionRoot);
		effectiveDatasetRootWithinAuthority = PathUtils.concatLNT(connectionRootWithinURIAuthority, effectiveDatasetPathWithinConnectionRoot);
	}
	
	@Override
	protected void printLocationInfo() {
		// Only the first call per handler logs; later calls skip the formatting cost.
		if (!locationInfoPrinted) {
			logger.debugV("HDFS dataset handler dataset=%s connection=%s cpr=%s resolvedPath=%s connRootSA=%s" +
					"connRootWithinSA=%s configuredRootPathWithinSA=%s effectiveRootPathWithinSA=%s", dataset.getFullName(), resolvedConfig.connection,
					conn.getUnresolvedRootForDisplayOnly(), resolvedConfig.path,
					connectionRootSchemeAndAuthority,
					connectionRootWithinURIAuthority, configuredDatasetRootWithinAuthority, effectiveDatasetRootWithinAuthority);
			locationInfoPrinted = true;
		}
	}

	/**
	 * Returns true as soon as any entry's key is exactly "fs.defaultFS"; an empty list gives
	 * false.
	 */
	private boolean extraConfHasDefaultFS(List<SimpleKeyValue> extraConf) {
		for (SimpleKeyValue p : extraConf) {
			if ("fs.defaultFS".equals(p.key)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public FSProviderAndPath getProviderInternal(String path) throws IOException, DKUSecurityException, CodedException{
		printLocationInfo();
		
		String providerPath;
		// A null path means the dataset's own effective folder, relative to the connection root;
		// any other path is passed through unchanged.
		if (path == null) {
			providerPath = effectiveDatasetPathWithinConnectionRoot; // Path relative to the connection root
		} else {
			providerPath = path;
		}
		FSProvider provider = FSProviderFactory.getProvider("HDFS", authCtx, dataset.getProjectKey(), resolvedConfig, providerPath, getConnection());
		return new FSProviderAndPath(provider, providerPath);
	}

	/**
	 * The cast relies on getProvider returning an HDFSProvider for this handler.
	 */
	public HDFSProvider getTypedProvider() throws IOException, DKUSecurityException, CodedException{
		return (HDFSProvider) getProvider();
	}

	@Override
	public String getDSSConnectionForHive() {
		return resolvedConfig.connection;
	}

	@Override
	public SQLUtils.SQLTable getResolvedHiveTableRef(boolean databaseIsMandatory) {
		String database = null;
		if (!isBlank(resolvedConfig.hiveDatabase)) {
			database = resolvedConfig.hiveDatabase;
		} else {
			database = getConnection().params.defaultDatabase;
		}
		// Only callers that pass databaseIsMandatory get an error for a blank database; others
		// receive a null or blank schema.
		if (databaseIsMandatory && isBlank(database)) {
			throw ErrorContext.iae("Could not determine Hive database for dataset " + dataset.getFullName() + ", please check config");
		}
		String table = null;
		if (!isBlank(resolvedConfig.hiveTableName)) {
			table = resolvedConfig.hiveTableName;
		} else {
			table = dataset.getName();
		}
		
		String schema = database == null ? null : database.toLowerCase(Locale.ENGLISH);
		String lowerTable = table == null ? null : table.toLowerCase(Locale.ENGLISH);
		return new SQLUtils.SQLTable(null, schema, lowerTable, true);
	}
	
	@Override
	public SQLUtils.SQLTable getUnresolvedHiveTableRef() {
		String database = null;
		if (!isBlank(rawConfig.hiveDatabase)) {
			database = rawConfig.hiveDatabase;
		} else {
			database = getConnection().params.defaultDatabase;
		}
		String table = null;
		if (!isBlank(rawConfig.hiveTableName)) {
			table = rawConfig.hiveTableName;
		} else {
			table = dataset.getName();
		}
		
		return new SQLUtils.SQLTable(null, database, table, true);
	}
	
	public UserGroupInformation makeUGI() throws DKUSecurityException, IOException {
		UserGroupInformation ret = null;
		
		// Impersonation applies only when the service is enabled and the context has a real auth
		// source. The target Hadoop user then becomes a proxy user on top of the process login
		// user. Otherwise the current user is used as is.
		if (impersonationService.isEnabled() && authCtx.getAuthSource() != AuthCtx.AuthSource.NONE) {
			String hadoopUserToImpersonate = impersonationService.getTargetUser(dataset.getProjectKey(), authCtx).hadoopUser;
			ret = UserGroupInformation.createProxyUser(hadoopUserToImpersonate, UserGroupInformation.getLoginUser());
		} else {
			ret = UserGroupInformation.getCurrentUser();
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Built impersonated Hadoop UGI for " + dataset.getFullName() + ": " + ret);
		}
		return ret;
	}

	public HDFSConnection getConnection() {
		return conn;
	}
	
	@Override
	public DSSConnection getHDFSAbleConnection() {
		return getConnection();
	}

	public String getConfiguredDatasetRootPathWithinAuthority() {
		return configuredDatasetRootWithinAuthority;
	}
	
	public String getConnectionRootPathWithinAuthority() {
		// Normalized here on each call; the stored field keeps the raw URI path.
		return PathUtils.slashes(connectionRootWithinURIAuthority, true, false, true, "/");
	}

	public boolean overridePreCreateManagedDatasetFolderBeforeMetastoreSyncForRecipes() {
		return conn.params.overridePreCreateManagedDatasetFolderBeforeMetastoreSyncForRecipes;
	}
	
	@Override
	protected List<FSPath> enumerateFilesystem(final String prefix, FSEnumerationSettings enumerationSettings) throws IOException, InterruptedException, DKUSecurityException, CodedException {
		printLocationInfo();
		logger.info("Enumerating Filesystem dataset prefix=" + prefix);

		if(isSingleFile()){
			FSPathOrDirectory file = getProvider().stat(getSingleFile());
			return file == null ? null : newArrayList((FSPath) (file));
		}
		
		FSEnumerationResult enumerationResult = getProvider().enumerateRecursive(prefix, enumerationSettings);
        if (!enumerationResult.isSuccessful()) {
            throw new DataStoreIOException("Failed to list files", enumerationResult.getError());
        }
        // A missing prefix is an error rather than an empty result. A blank prefix gets the
        // root-missing code and any other prefix gets the path-missing code, so callers can tell
        // the two apart.
        if (!enumerationResult.enumerationPrefixExists()) {
            if (isBlank(prefix)) {
                throw new DataStoreIOException("Root path of the dataset does not exist")
                    .withCode(FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST);
            } else {
                throw new DataStoreIOException("Path does not exist in the dataset: '" + prefix + "'")
                    .withCode(FSProviderCodes.ERR_FSPROVIDER_PATH_DOES_NOT_EXIST);
            }
        }
		List<FSPath> paths = newArrayList(enumerationResult.getPaths());
		// For readiness computation, an existing but empty folder can optionally be treated as ready
		// by adding a fake success marker
		if (enumerationSettings.forReadinessComputation &&
			paths.size() == 0 &&
			DKUApp.getParams().getBoolParam("dku.datasets.hdfs.considerFolderExistenceAsImplicitSuccessForReadiness", false)) {
			logger.debug("Readiness computation, folder exists but no path found. Patching HDFS enumeration to add fake success marker");
			paths.add(new FSPath("/_fake_success"));
		}
		return paths;

	}

	@Override
	public FSEnumerationSettings getEnumerationSettings() {
		FSEnumerationSettings enumerationSettings = new FSEnumerationSettings();
		enumerationSettings.selectionRules = JSON.deepCopy(resolvedConfig.filesSelectionRules);
		return enumerationSettings;
	}

	@Override
	public FSPath getFirstNonEmptyPath() throws IOException, DKUSecurityException, CodedException {
		printLocationInfo();
		logger.info("Finding first non empty path in dataset");
		
		// For a single file, only an existing file with a size above zero counts as non-empty.
		if(isSingleFile()){
			FSPathOrDirectory status = getProvider().stat("/" + getSingleFile());
			return status != null  && status.getSize() > 0 ? status : null;
		}

		FSEnumerationSettings enumerationSettings = getEnumerationSettings();
		// The firstNonEmpty flag is passed to the provider, and only the first returned path is
		// used.
		enumerationSettings.firstNonEmpty = true;

		FSEnumerationResult enumerationResult = getProvider().enumerateRecursive("/", enumerationSettings);
		// Unlike enumerateFilesystem, a failed enumeration or a missing root yields null here
		// instead of an exception.
		if (enumerationResult.isSuccessful() && enumerationResult.enumerationPrefixExists()) {
	        Iterator<FSPath> paths = enumerationResult.getPaths().iterator();
	
	        return paths.hasNext() ? paths.next() : null;
		}
		return null;
	}

	@Override
	public void createManaged() throws IOException, InterruptedException, DKUSecurityException, CodedException  {
		printLocationInfo();
		// ACLs are set before the folder is created; a single-file dataset is then rejected
		// because it has no root folder to create.
		new HDFSPermissionsHandler(this).setGatewayACLCreate(authCtx);
		if(isSingleFile()){
			throw new IOException("Could not create root folder on HDFS : " + effectiveDatasetRootWithinAuthority);
		}
		// "/" is the provider root, which is the effective dataset path, so this creates the
		// dataset folder itself.
		getTypedProvider().mkdirs("/");
		// Drops cached root listings so later enumerations see the new folder.
		invalidateRootEnumerationCache();
	}

	@Override
	public EnrichedInputStream getStream(FSPath path, FilePartition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
		printLocationInfo();
		EnrichedInputStream ret;
		// A single-file dataset always reads its configured file, whatever path was passed in.
		if (isSingleFile()) {
			ret =  getProvider().read(getSingleFile());
		} else {
			ret = getProvider().read(path.path());
		}
		// The partition is only attached when the provider returned a stream.
		if (ret != null) {
			ret.setPartition(partition);
		}
		return ret;
	}

	@Override
	public String getInformationalRootPath() {
		return effectiveDatasetRootWithinAuthority;
	}
	
	@Override
	public String getEffectiveDatasetRootWithinAuthority() {
		return effectiveDatasetRootWithinAuthority;
	}
	
	public String getConnectionRootSchemeAndAuthority() {
		return connectionRootSchemeAndAuthority;
	}
	
	@Override
	public List<SimpleKeyValue> getFSExtraConf() {
		return fsExtraConf;
	}

	public Configuration setupHadoopConf(boolean keepDefaultFS) {
		Configuration conf = new Configuration();
		addExtraConf(conf, keepDefaultFS);
		return conf;
	}

	public JobConf setupHadoopJobConf(boolean keepDefaultFS) {
		JobConf conf = new JobConf();
		addExtraConf(conf, keepDefaultFS);
		return conf;
	}

	/**
	 * Sets in a Hadoop configuration object the extra Hadoop configuration declared at connection level or project level.
	 * If the connection has a defined URI (scheme:\\authority) (as opposed to an empty URI or an URI which is just a path), and
	 * keepDefaultFS is false, sets fs.defaultFS in the hadoop configuration
	 */
	@Override
	public void addExtraConf(Configuration conf, boolean keepDefaultFS) {
		if (isNotBlank(connectionRootSchemeAndAuthority) && !"/".equals(connectionRootSchemeAndAuthority)) {
			for (SimpleKeyValue extra : fsExtraConf) {
				conf.set(extra.key, extra.value);
			}
			if (!keepDefaultFS) {
				conf.set("fs.defaultFS", connectionRootSchemeAndAuthority);
			}
		} else if (extraConfDefinesDefaultFS) {
			for (SimpleKeyValue extra : fsExtraConf) {
				conf.set(extra.key, extra.value);
			}
		}
	}
	
	public String getFullyQualifiedHDFSPath(String path) throws IOException, InterruptedException, DKUSecurityException {
		printLocationInfo();
		FileSystem fs = getImpersonatedFS();
		Path p = new Path(path);
		// Checked only when Java assertions are enabled; the path must be absolute and carry no
		// scheme or authority.
		assert p.isAbsoluteAndSchemeAuthorityNull();
		return new Path(fs.getUri().resolve(p.toUri())).toString();
	}
	
	@Override
	public String getFullyQualifiedPartitionPath(Partition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
		return getFullyQualifiedHDFSPath(getPartitionPath(partition));
	}

	@Override
	public String getFullyQualifiedRootPath() throws IOException, InterruptedException, DKUSecurityException {
		printLocationInfo();
		// Uses the effective root, so under the "data" subfolder rule the result ends with that
		// subfolder.
		return getFullyQualifiedHDFSPath(effectiveDatasetRootWithinAuthority);
	}
	
	public boolean rootExists() throws IOException, InterruptedException, DKUSecurityException, CodedException {
		// "/" is the provider root, the effective dataset folder.
		return getProvider().stat("/") != null;
	}
	
	/**
	 * Lazily built by getImpersonatedFS and reused for the handler's lifetime.
	 */
	private FileSystem iFS = null;
	
	public FileSystem getImpersonatedFS() throws IOException, InterruptedException {
		printLocationInfo();
		if (iFS == null) {
			try {
				// The FileSystem is obtained inside doAs so that it is bound to the user from
				// makeUGI. A DKUSecurityException from makeUGI is rethrown as an IOException.
				iFS = makeUGI().doAs(new PrivilegedExceptionAction<FileSystem>() {
					@Override
					public FileSystem run() throws IOException {
						return HadoopLoader.getFS(connectionRootSchemeAndAuthority, fsExtraConf);
					}
				});
			} catch (DKUSecurityException e) {
				throw new IOException("Could not get impersonated FS", e);
			}
		}
		return iFS;
	}

	@Override
	public void clearPartitions(final List<Partition> partitions) throws Exception {
		printLocationInfo();
		logger.info("Clear partitions");
		
		// The writability check comes before any ACL change or deletion.
		ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
		HDFSProvider provider = getTypedProvider();
		for (Partition p : partitions) {
			new HDFSPermissionsHandler(this).setDataUsabilityAndDeletabilityACL(authCtx, p);			
		}
		PartitioningScheme scheme = dataset.getPartitioningSchema();
		// Unpartitioned datasets, and schemes whose partitions map to folders, are cleared folder
		// by folder. A null scheme or a non-folder scheme falls back to enumerating each
		// partition's files.
		if(scheme != null && (!scheme.isPartitioned() || FilePartitioner.isSchemeRepresentableAsFolder(scheme))){
			for (Partition p : partitions) {
				logger.info("Clearing partition as folder : dataset=" + dataset.getFullName() + " partition=" + p.id());
				String partitionPath = FilePartitioner.computePartitionRelPathAsFolder(p, dataset.getPartitioningSchema());
				logger.infoV("datasetRootPathWithinAuthority=%s partitionPath=%s", effectiveDatasetRootWithinAuthority, partitionPath);
				clearPartitionPath(provider, partitionPath);
				logger.info("Cleared partition '" + p.id() + "': path= " + partitionPath);
			}
		} else {
			for (Partition p : partitions) {
				logger.info("Clearing partition as set of paths : dataset=" + dataset.getFullName() + " partition=" + p.id());
				List<FSPath> paths = enumeratePartition(p, getEnumerationSettings());
				clearPartitionPaths(provider, paths);
				logger.info("Cleared partition '" + p.id() + "'");
			}
		}
		invalidateRootEnumerationCache();
	}
	
	private void clearPartitionPath(HDFSProvider provider, String partitionPath) throws IOException, DKUSecurityException {
		printLocationInfo();
		// A managed dataset's partition folder is deleted recursively, and only if it exists.
		// External datasets have the path emptied through the provider instead.
		checkClearIsNotDangerous();
		if(isManaged()){
			if (provider.stat(partitionPath) != null) {
				provider.deleteRecursive(partitionPath);
			}
		} else {
			provider.makeEmpty(partitionPath);
		}
	}

	private void clearPartitionPaths(HDFSProvider provider, List<FSPath> paths) throws IOException, DKUSecurityException {
		printLocationInfo();
		checkClearIsNotDangerous();
		// A null list from enumeratePartition means nothing to clear.
		if (paths != null) {
			if (isManaged()) {
				for (FSPath path : paths) {
					provider.deleteRecursive(path.path());
				}
			} else {
				for (FSPath path : paths) {
					provider.makeEmpty(path.path());
				}
			}
		}
	}

	@Override
	public void clearAllData() throws Exception {
		printLocationInfo();
		HDFSProvider provider = getTypedProvider();
		new HDFSPermissionsHandler(this).setDataUsabilityAndDeletabilityACL(authCtx);
		ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
		checkClearIsNotDangerous();
		if(isManaged()){
			if (provider.stat("/") != null) {
				getProvider().deleteRecursive("/");
			}
		} else if(isSingleFile()){
			provider.makeEmpty(getSingleFile());
		} else {
			provider.makeEmpty("/");
		}
		invalidateRootEnumerationCache();
	}

	@Override
	public DatasetHandler.DatasetMeta<?, ?> getMeta() {
		return BuiltinFSDatasets.HDFS_META;
	}

	@Override
	public void checkConfiguration() throws IllegalArgumentException, IOException {
		// For HDFS there is nothing to test upfront
	}

	@Override
	public DatasetTestHandler buildTestHandler() throws IOException {
		printLocationInfo();
		return new HDFSDatasetTestHandler(authCtx, this, this, dataset);
	}

	@Override
	public Output buildOutput(Partition targetPartition, int targetSplit,
			int resplitFactor, WarningsContext warningsContext) throws Exception {
		printLocationInfo();
		
		ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
		
		if (dataset.getFormatType().equals(DeltaFormat.META.getType())) {
			throw new UnsupportedOperationException("Delta format can only be written with the Spark engine");
		}
		if(dataset.getFormatType().equals(ParquetFormatMeta.META.getType())){
			return new ParquetOutput(getTypedProvider(), getDataset(), targetPartition, targetSplit, warningsContext, dataset.getFormatParamsAs(ParquetFormatConfig.class));
		} else if (dataset.getFormatType().equals(SequenceFileFormatMeta.META.getType())) {
			return new SequenceFileOutput(getTypedProvider(), getDataset(), targetPartition, targetSplit, dataset.getFormatParamsAs(SequenceFileFormatConfig.class), warningsContext);
		} else if (dataset.getFormatType().equals(RCFileFormatMeta.META.getType())) {
			return new RCFileOutput(getTypedProvider(), getDataset(), targetPartition, targetSplit, dataset.getFormatParamsAs(RCFileFormatConfig.class), warningsContext);
		} else if (dataset.getFormatType().equals(ORCFileFormatMeta.META.getType())) {
			return new ORCFileOutput(getTypedProvider(), getDataset(), targetPartition, targetSplit, dataset.getFormatParamsAs(ORCFileFormatConfig.class), warningsContext);
		} else if (!isSingleFile()) {
			return new HDFSOutput(this.authCtx, dataset.getProjectKey(), getTypedProvider(), "/", targetPartition, dataset.getPartitioningSchema(),
					targetSplit, resplitFactor, dataset.getFormatType(), dataset.getFormatParams(), dataset.getSchema(), warningsContext, dataset.getModel().readWriteOptions);
		} else {
			// The formatter is built once per Output, but each getWriter call reopens the single
			// file for writing.
			final OutputFormatter formatter = FormatFactory.buildFormatter(this.authCtx, dataset.getProjectKey(), dataset.getFormatType(), dataset.getFormatParams());
			formatter.setOutputSchema(dataset.getSchema());
			if (warningsContext != null) {
				formatter.setWarningsContext(warningsContext);
			}
			return new Output() {
				@Override
				public OutputWriter getWriter(WriteMode mode) throws IOException, DKUSecurityException, CodedException, InterruptedException {
					return new StreamOutputWriter(getTypedProvider().write(getSingleFile()), formatter);
				}
			};
		}
	}

	@Override
	public boolean executeFastPostCreateOperations() {
		return false;
	}

	@Override
	public void executePreRenameOperations() {
		// nothing
	}

	@Override
	public FSBrowsePath browse(final String prefix) throws IOException, InterruptedException, DKUSecurityException, CodedException {
		printLocationInfo();
		// For a single-file dataset the given prefix is ignored and the file itself is browsed.
		if(isSingleFile()){
			return getProvider().browse("/" + getSingleFile(), FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
		}
		return getProvider().browse(prefix, FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
	}

	public static class Config extends AbstractFSConfig {
		private static final long serialVersionUID = -1;
		/**
		 * Defaults to true for new configs.
		 */
		public boolean metastoreSynchronizationEnabled = true;
		public String hiveDatabase;
		public String hiveTableName;
		
		public Config() {
			
		}
		
		public Config(String path) {
			this.path = path;
		}

	}

	public Config getResolvedConfig() {
		return resolvedConfig;
	}
    
    /**
     * Static and shared by all handlers, logging under the "dku.datasets.hdfs" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.hdfs");
}
