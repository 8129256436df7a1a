/*
 * Stages files and jars for a Spark job run in YARN cluster mode on a remote filesystem reached
 * through a connection the user may freely use, and removes them afterwards. The constructor
 * checks the settings and builds an FSProvider rooted at a folder named after objectId under the
 * configured location. It then loads the cached-file list if that list's settings still match,
 * grants HDFS ACLs when impersonation is on, and gets an SSH tunnel from the registry. Upload
 * methods write through the provider and return normalised relative paths, which
 * getURIForUploadedPath turns into fully-qualified URIs. uploadData only buffers bytes in datas
 * until buildDatasJar packs them into one uploaded jar. close deletes the folder unless keepFiles
 * is set, closes the provider and gives the tunnel back.
 */
package com.daltetra.dip.spark.yarnaware;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FSProviderConnectionFactory;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.datasets.fs.hdfs.ACLUtils;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.fs.DirectoryAware;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.AclStatus;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkYarnClusterHelper implements AutoCloseable {
	@Autowired
	private ConnectionsDAO connectionsDAO;
	@Autowired
	private YarnClusterCacheDAO cacheDAO;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private IImpersonationResolverService impersonationResolverService;
	
	private final String objectId;
	private final RemoteRunEnvDef.ExchangeBox exchangeBox;
	private final YarnClusterCache cache;
	private YarnClusterSSHTunnel tunnel;
	private String tunnelRemoteHost;
	
	private FSProvider fsProvider;
	private boolean keepFiles;

	/**
	 * Bytes registered by uploadData, keyed by normalised path; nothing here is written remotely
	 * until buildDatasJar packs every entry into a single jar.
	 */
	public Map<String, byte[]> datas = Maps.newHashMap();
	
	public SparkYarnClusterHelper(AuthCtx authCtx, String objectType, SparkSettings.YarnClusterSettings yarnClusterSettings, List<SimpleKeyValue> sparkConf)
			throws IOException, DKUSecurityException, CodedException, InstantiationException, IllegalAccessException, JSchException {
		// Both settings checks run before any connection lookup, so incomplete settings fail
		// before anything is opened.
		if(StringUtils.isBlank(yarnClusterSettings.connectionName)) {
			throw new CodedException(SparkCodes.ERR_SPARK_YARN_CLUSTER_SETTING_INCOMPLETE, "No connection defined to upload files/jars");
		}
		if(StringUtils.isBlank(yarnClusterSettings.location)) {
			throw new CodedException(SparkCodes.ERR_SPARK_YARN_CLUSTER_SETTING_INCOMPLETE, "No location defined to upload files/jars");
		}
		// Appending a generated key to the object type gives each helper its own folder name.
		this.objectId = objectType + "-" + SecretKeyGenerator.generate(16);

		// The provider is rooted at location/objectId, so every relative path used later,
		// including the "/" deleted in close, stays inside this helper's own folder.
		String fullBatchFilesLocation = PathUtils.slashes(yarnClusterSettings.location + "/" + this.objectId, true, false, true, "/");
		
		// Fields marked @Autowired stay null until this call, and connectionsDAO is used on the
		// very next line.
		SpringUtils.getInstance().autowire(this);
		DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, yarnClusterSettings.connectionName);
		if(!connection.isFreelyUsableBy(authCtx)) {
			throw new CodedException(SparkCodes.ERR_SPARK_YARN_CLUSTER_SETTING_INCOMPLETE, "Can only use connections that the user can freely use to upload files/jars");
		}

		// SSH connections are written through the SCP provider, other FS-capable connections use
		// their first provider type, and any other connection keeps its own type.
		String providerType = connection.getType();
		if(connection instanceof SSHConnection) {
			providerType = "SCP";
		} else if(connection instanceof FSProviderizableConnection) {
			providerType = ((FSProviderizableConnection)connection).getProviderTypes().get(0);
		}
		(new FSProviderConnectionFactory()).prepareConnectionForProvider(providerType, authCtx, connection);
		
		DatasetHandler.DatasetMeta<?,?> datasetMeta = DatasetHandlerFactory.getMeta(providerType);
		// The params class is instantiated reflectively and cast, so a provider whose params do
		// not extend AbstractFSConfig fails here with a ClassCastException.
		AbstractFSDatasetHandler.AbstractFSConfig params = (AbstractFSDatasetHandler.AbstractFSConfig) datasetMeta.paramsClass().newInstance();
		params.connection = connection.name;
		// Object stores also need a bucket or container, taken from the connection's default
		// managed one.
		if(connection instanceof EC2Connection) {
			((BuiltinFSDatasets.S3DatasetConfig) params).bucket = ((EC2Connection) connection).params.defaultManagedBucket;
		} else if(connection instanceof GCSConnection) {
			((BuiltinFSDatasets.GCSDatasetConfig) params).bucket = ((GCSConnection) connection).params.defaultManagedBucket;
		} else if(connection instanceof AzureConnection) {
			((BuiltinFSDatasets.AzureBlobDatasetConfig) params).container = ((AzureConnection) connection).params.defaultManagedContainer;
		}
		this.fsProvider = FSProviderFactory.getProvider(providerType, authCtx, null, params, fullBatchFilesLocation, connection);
		// From here the provider is open, so any failure, including the checks below, goes through
		// the outer catch that calls close() before rethrowing.
		try {
		// getURIForUploadedPath casts the provider to PathToURIConverter, and this check
		// guarantees that cast later succeeds.
		if(!(this.fsProvider instanceof PathToURIConverter)) {
			throw new CodedException(SparkCodes.ERR_SPARK_YARN_CLUSTER_SETTING_INCOMPLETE, "Can only use connections that can produce fully-qualified URIs");
		}
		
		// If the key appears several times the last value wins; parseBoolean turns anything other
		// than "true", in any case, into false.
		for(SimpleKeyValue kv: sparkConf) {
			if("dku.keep.yarn.cluster.temp.files".equals(kv.key)) {
				try {
					keepFiles = Boolean.parseBoolean(kv.value);
				} catch(Exception e) {
					logger.warn("Invalid value for 'dku.keep.yarn.cluster.temp.files' : " + kv.value);
				}
			}
		}
		
		this.exchangeBox = new RemoteRunEnvDef.ExchangeBox();
		this.exchangeBox.connection = connection;
		this.exchangeBox.location = fullBatchFilesLocation;
		this.exchangeBox.providerType = providerType;
		// The cache lookup needs a transaction, which getCacheIfUpToDate supplies when none is
		// attached.
		this.cache = getCacheIfUpToDate(yarnClusterSettings);
		
		// Providers that track directories get the helper's root folder created up front, before
		// any write.
		if(this.fsProvider instanceof DirectoryAware) {
			((DirectoryAware) this.fsProvider).ensureDirectory("/");
		}
		
		// ACLs are changed through the impersonated filesystem so that the DSS login user keeps
		// full access to every folder from the connection root down to the helper root; any
		// failure is only logged.
		if(this.fsProvider instanceof HDFSProvider && impersonationResolverService.isEnabled()) {
			HDFSProvider hdfsProvider = (HDFSProvider) this.fsProvider;
			try {
				FileSystem fs =  hdfsProvider.getImpersonatedFS();
				// let's set up ACLs so that the DSS user can always access the files it needs to access 
				String dssUserHadoopName = UserGroupInformation.getLoginUser().getShortUserName();
				List<Path> paths = HDFSPermissionsHandler.buildHDFSPathsBetweenConnectionRootAndDatasetConfiguredRoot(
						((HDFSProvider) this.fsProvider).getConnectionRootWithinURIAuthority(), 
						((HDFSProvider) this.fsProvider).getRoot());
				// The helper root itself is not among the intermediate paths, so it is added here.
				paths.add(new Path(((HDFSProvider) this.fsProvider).getRoot()));
				for(Path path : paths) {
					AclStatus aclStatus = fs.getAclStatus(path);
					// An owner already has access, so the ACL list is left unchanged.
					if (aclStatus.getOwner().equals(dssUserHadoopName)) {
						logger.info("Setting ACLs on: " + path + " to give access to " + dssUserHadoopName
								+ " : not needed, already owner");
					} else {
						logger.info("Setting ACLs on: " + path + " to give access to " + dssUserHadoopName
								+ " : adding entry");
						// Existing entries are kept; the base user, group and other entries are
						// re-added as rwx, r-x and none, alongside the named entries for the DSS
						// user, and dedupACLs is applied before setAcl replaces the whole list.
						List<AclEntry> acls = Lists.newArrayList(aclStatus.getEntries());
						acls.add(ACLUtils.acl(AclEntryScope.ACCESS, AclEntryType.USER, null, FsAction.ALL));
						acls.add(ACLUtils.acl(AclEntryScope.ACCESS, AclEntryType.GROUP, null,
								FsAction.READ_EXECUTE));
						acls.add(ACLUtils.acl(AclEntryScope.ACCESS, AclEntryType.OTHER, null, FsAction.NONE));
						acls.add(ACLUtils.acl(AclEntryScope.ACCESS, AclEntryType.USER, dssUserHadoopName, FsAction.ALL));
						// The DEFAULT-scope entry makes files and folders created later under this
						// path inherit the DSS user's full access.
						acls.add(ACLUtils.acl(AclEntryScope.DEFAULT, AclEntryType.USER, dssUserHadoopName, FsAction.ALL));
						ACLUtils.dedupACLs(acls);
						fs.setAcl(path, acls);
					}
				}
			} catch(Exception e) {
				logger.warn("Failed to set acls for dssUser on "+hdfsProvider.getRootPathUri()+", may not be able to cleanup.", e);
			}
		}
		// The tunnel is optional; when no remote host is configured, the tunnel's own host name is
		// used instead.
		if(StringUtils.isNotBlank(yarnClusterSettings.tunnelConnectionName)) {
			this.tunnel = YarnClusterSSHTunnelRegistry.getOrCreate(authCtx, yarnClusterSettings.tunnelConnectionName, yarnClusterSettings.tunnelRemoteHost);
			this.tunnelRemoteHost = yarnClusterSettings.tunnelRemoteHost;
			if(StringUtils.isBlank(this.tunnelRemoteHost)) {
				this.tunnelRemoteHost = this.tunnel.getHostName();
			}
		}
		} catch(Throwable t) {
			// Catching Throwable also covers JSchException and runtime errors; close releases
			// whatever was acquired, and a failure in close is attached as suppressed so the
			// original error is the one rethrown.
			try {
				close();
			} catch(Exception e) {
				t.addSuppressed(e);
			}
			throw t;
		}
	} 

	/**
	 * The caller's transaction is reused when one is attached; otherwise a read transaction is
	 * opened just for this lookup and closed afterwards.
	 */
	private YarnClusterCache getCacheIfUpToDate(SparkSettings.YarnClusterSettings yarnClusterSettings) throws IOException {
		if(TransactionContext.hasAttachedTransaction()) {
			return getCacheIfUpToDate_T(yarnClusterSettings);
		} else {
			try(Transaction t = transactionService.beginRead()) {
				return getCacheIfUpToDate_T(yarnClusterSettings);
			}
		}
	}	
	/**
	 * Cached entries are only valid for identical settings, compared by their JSON form; on
	 * mismatch an empty cache is returned, so every file is uploaded again, and the stored cache
	 * is not changed here.
	 */
	private YarnClusterCache getCacheIfUpToDate_T(SparkSettings.YarnClusterSettings yarnClusterSettings) throws IOException {
		YarnClusterCache cachedFiles = cacheDAO.get();
		if(!JSON.jsonEquals(yarnClusterSettings, cachedFiles.yarnClusterSettings)) {
			cachedFiles = new YarnClusterCache();
		}
		return cachedFiles;
	}

	/**
	 * This can also run from the constructor's failure path with only some fields set. A failed
	 * delete is logged rather than thrown, and the provider is still closed in finally. The tunnel
	 * is set to null after being given back, so a second close does not give it back twice.
	 */
	@Override
	public void close() throws Exception {
		if(fsProvider != null) {
			try {
				if(!keepFiles) {
					fsProvider.deleteRecursive("/");
				}
			} catch(Exception e) {
				logger.warn("Unable to cleanup temp files", e);
			} finally {
				fsProvider.close();
			}
		}
		if(tunnel != null) {
			YarnClusterSSHTunnelRegistry.give(tunnel);
			tunnel = null;
		}
	}
	
	public String getObjectId() {
		return objectId;
	}

	public RemoteRunEnvDef.ExchangeBox getExchangeBox() {
		return exchangeBox;
	}
	
	public void setupEnvVarsForReachingDSS(EnvironmentStash stash) {
		if(tunnel != null) {
			stash.env.put("DKU_TUNNEL_HOST", StringUtils.defaultIfBlank(this.tunnelRemoteHost, "127.0.0.1"));
			stash.env.put("DKU_TUNNEL_PORT", Integer.toString(this.tunnel.getRemotePort()));
		}
	}

	/**
	 * Expects a path as returned by the upload methods, which is relative to the helper's root
	 * folder.
	 */
	public String getURIForUploadedPath(String uploadedPath) {
		return ((PathToURIConverter)this.fsProvider).convertPathToURI(uploadedPath);
	}
	
	/**
	 * Inside a job the jar is written to the job's file area; otherwise it goes into a temporary
	 * folder that is deleted in finally after the upload. The jar stream is closed before
	 * uploading so the file is complete. An empty datas map still produces a jar holding only the
	 * manifest, uploaded as dku-spark-datas.jar.
	 */
	protected void buildDatasJar() throws IOException, CodedException, DKUSecurityException {
		File jarFile;
		AutoDelete tempFolder = null;
		if(JobContext.getCurrentJobContext() != null) {
			jarFile = FlowJobUtils.getJobFile("spark-recipe", "dku-spark-datas.jar");
		} else {
			tempFolder = FlowJobUtils.getTmpFolder("dku-yarn-cluster", "datas");
			jarFile = new File(tempFolder, "dku-spark-datas.jar");
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try {
		try (JarOutputStream target = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
			for(Map.Entry<String, byte[]> data : this.datas.entrySet()) {
				this.add(data.getKey(), data.getValue(), target);
			}
		}
		this.uploadKeepName(jarFile);
		} finally {
		if(tempFolder != null) {
			tempFolder.close();
		}
		}
	}

	/**
	 * Writes one byte array as a jar entry; closeEntry must run before the next putNextEntry.
	 */
	private void add(String name, byte[] data, JarOutputStream target) throws IOException {
	  JarEntry entry = new JarEntry(name);
	  target.putNextEntry(entry);
	  try (InputStream is = new ByteArrayInputStream(data)) {
		  IOUtils.copy(is, target);
	  }
	  target.closeEntry();
	}

	// dedup + don't upload files already included in jar
	public List<String> dedup(List<String> files, String file) {
		// Example: files [a, b, a, c] with file b gives [a, c]; first occurrences keep their
		// order, and a blank file excludes nothing.
		Set<String> jars = Sets.newHashSet();
		if(StringUtils.isNotBlank(file)) {
			jars.add(file);
		}
		List<String> dedupedFiles = Lists.newArrayList();
		for(String f: files) {
			if(jars.contains(f)) {
				continue;
			}
			jars.add(f);
			dedupedFiles.add(f);
		}
		return dedupedFiles;
	}
	
	/**
	 * A cache hit returns the stored remote URI without uploading. A miss uploads the file under
	 * its own name at the helper root, but the new upload is not recorded in the cache.
	 */
	public String uploadKeepNameToUriUseCache(File file) throws IOException, CodedException, DKUSecurityException {
		YarnClusterCache.YarnClusterFile existing = cache.find(file);
		if(existing != null) {
			return existing.remoteUri;
		}
		String uploaded = this.upload(file.getName(), file);
		return getURIForUploadedPath(uploaded);
	}
	
	public String uploadKeepName(File file) throws IOException, CodedException, DKUSecurityException {
		return this.upload(file.getName(), file);
	}

	public String uploadToSubpathKeepName(String subPath, File file) throws IOException, CodedException, DKUSecurityException {
		return this.upload(subPath + "/" + file.getName(), file);
	}
	
	/**
	 * The extension is kept after the generated name; for "lib.tar.gz" getExtension returns "gz",
	 * so the upload is the key plus ".gz", and a file without an extension gets no dot.
	 */
	public String uploadUnicize(File file) throws IOException, CodedException, DKUSecurityException {
		String extension = FilenameUtils.getExtension(file.getName());
		String uploadedName = SecretKeyGenerator.generate(16) + (StringUtils.isNotBlank(extension) ?  "." + extension : "");
		return this.upload(uploadedName, file);
	}

	public String uploadToSubpathUnicize(String subPath, File file) throws IOException, CodedException, DKUSecurityException {
		String extension = FilenameUtils.getExtension(file.getName());
		String uploadedName = SecretKeyGenerator.generate(16) + (StringUtils.isNotBlank(extension) ?  "." + extension : "");
		return this.upload(subPath + "/" + uploadedName, file);
	}
	
	public String upload(String targetPath, File file) throws IOException, CodedException, DKUSecurityException {
		try(InputStream is = new FileInputStream(file)) {
			return this.upload(targetPath, is);
		}
	}
	
	/**
	 * The output stream is closed before returning so that the write is finished; closing the
	 * input is left to the caller, which the File overload does.
	 */
	private String upload(String uploadedPath, InputStream is) throws IOException, CodedException, DKUSecurityException {
		uploadedPath = PathUtils.slashes(uploadedPath, true, false, true, "");
		try(OutputStream os = this.fsProvider.write(uploadedPath)) {
			IOUtils.copy(is, os);
		}
		return uploadedPath;
	}
	
	public String zipAndUpload(File folder) throws IOException, CodedException, DKUSecurityException {
		return this.zipAndUpload(folder.getName(), folder);
	}
	
	/**
	 * The folder is zipped straight into the remote stream, so no local zip file is created.
	 */
	public String zipAndUpload(String uploadedPath, File folder) throws IOException, CodedException, DKUSecurityException {
		uploadedPath = PathUtils.slashes(uploadedPath, true, false, true, "");
		try(OutputStream os = this.fsProvider.write(uploadedPath)) {
			ZipUnzipDir.zipDirectoryToStream(folder, os);
		}
		return uploadedPath;
	}
	
	/**
	 * Nothing is written here; the returned path names an entry inside the jar that buildDatasJar
	 * uploads later, not a separate remote file.
	 */
	public String uploadData(String uploadedPath, byte[] data) throws IOException, CodedException, DKUSecurityException {
		uploadedPath = PathUtils.slashes(uploadedPath, true, false, true, "");
		this.datas.put(uploadedPath, data);
		return uploadedPath;
	}

	/**
	 * Returns false without creating localFile when the remote path is missing; otherwise
	 * localFile is overwritten with the remote contents.
	 */
	public boolean download(String downloadedPath, File localFile) throws Exception {
		downloadedPath = PathUtils.slashes(downloadedPath, true, false, true, "");
		if(this.fsProvider.stat(downloadedPath) != null) {
			EnrichedInputStream eis = this.fsProvider.read(downloadedPath);
			try(InputStream is = eis.rawStream();
					OutputStream os = new FileOutputStream(localFile)
							) {
				IOUtils.copy(is, os);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A path that is already gone only logs a warning, so clearing the same path twice does not
	 * throw.
	 */
	public void clear(String remotePath) throws IOException, CodedException, DKUSecurityException {
		if(this.fsProvider.stat(remotePath) != null) {
			this.fsProvider.deleteRecursive(remotePath);
		} else {
			logger.warn("File was alread cleared");
		}
	}
	
	private static Logger logger = Logger.getLogger("dku.spark.yarn-cluster.helper");
}
