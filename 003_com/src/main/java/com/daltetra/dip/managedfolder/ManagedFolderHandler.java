/*
 * Wraps one managed folder so that callers can list, read, write, delete, unpack, zip, download
 * and transfer its files through a single FSProvider built over the folder's variable-expanded
 * path. Partition-aware operations follow the folder's partitioning scheme. When the scheme maps
 * to folders, a partition becomes a path prefix. Otherwise the whole tree is enumerated and
 * FilePartitioner groups files into partitions that are matched by id. The provider is the shared
 * state: getProvider creates it on first use and close releases it, so the next call after a close
 * builds a fresh one. HDFS folders get ACLs set before data is created or deleted.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.datasets.fs.ACLAware;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FSLikeFSProvider;
import com.daltetra.dip.datasets.fs.FSProviderConnectionFactory;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.datasets.fs.FsProviderToReadWriteFSTransferer;
import com.daltetra.dip.datasets.fs.FsToFsProviderTransferer;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.fs.DirectoryAware;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.managedfolder.hooks.ReadManagedFolderFilePreprocessingHookHandler;
import com.daltetra.dip.partitioning.FileBucket;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CloseShieldInputStream;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance is bound to one AuthCtx and one folder, and resolvedConfig is fixed once in the
 * constructor from the folder params, so later edits to those params are not seen by an existing
 * handler.
 */
public class ManagedFolderHandler implements PartitionableHandler {

	/**
	 * These fields are filled by the explicit autowire call in the constructor, because handlers
	 * are created with new rather than by Spring.
	 */
	@Autowired private VariablesService variablesService;
	@Autowired private ConnectionsDAO connectionsDAO;

	private final ManagedFolder managedFolder;
	private final AbstractFSDatasetHandler.AbstractFSConfig resolvedConfig;
	private final AuthCtx authCtx;
	/**
	 * Created lazily by getProvider and reset to null by close; never assign it directly or the
	 * old provider will not be closed.
	 */
	private FSProvider provider;

	/**
	 * One file entry of a listing. Its path is either the provider path or, in listAndEnumerateFS,
	 * the path with the partition prefix removed.
	 */
	public static class ManagedFolderListingItem {
		public String path;
		public long size;
		public long lastModified;

		public FSPath toPath() {
			return new FSPath(path, size, lastModified);
		}
	}

	/**
	 * Delegates every read to the wrapped stream. Its close closes that stream and then the
	 * handler, which closes and drops the provider, so the provider lives only as long as this
	 * stream. A handler that other callers still use loses its provider until the next getProvider
	 * call rebuilds it.
	 */
	public static class WrappedInputStream extends InputStream implements Closeable {

		private final ManagedFolderHandler handler;
		private final InputStream is;

		public WrappedInputStream(ManagedFolderHandler handler, InputStream is) {
			this.handler = handler;
			this.is = is;
		}

		@Override
		public int read() throws IOException {
			return is.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			return is.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return is.read(b, off, len);
		}

		@Override
		public void close() throws IOException {
			is.close();
			handler.close();
		}
	}

	/**
	 * folderPath is the provider root only for FSLike providers and is null otherwise.
	 * partitionPrefix is set only when a specific partition maps to a folder.
	 */
	public static class ManagedFolderListing{
		public String folderPath;
		public boolean partitioningSchemeRepresentableAsFolder;
		public String partitionPrefix;
		public List<ManagedFolderListingItem> items = new ArrayList<>();
	}

	/**
	 * Autowiring must run first because variablesService is used a few lines below. The variables
	 * context gets projectKey and odbId in addition to the project and user variables, and
	 * expansion is applied to the deep copy rather than to managedFolder.getParams().
	 */
	public ManagedFolderHandler(AuthCtx authCtx, ManagedFolder managedFolder) {
		SpringUtils.getInstance().autowire(this);
		this.authCtx = authCtx;
		this.managedFolder = managedFolder;
		this.resolvedConfig = (AbstractFSDatasetHandler.AbstractFSConfig) JSON.deepCopy(managedFolder.getParams());

		VariablesContext vc = variablesService.getForProjectAndUserLogin(managedFolder.projectKey, authCtx);
		vc.add("projectKey", managedFolder.projectKey);
		vc.add("odbId", managedFolder.id);
		resolvedConfig.expandVariables(vc);
	}

	public AbstractFSDatasetHandler.AbstractFSConfig getResolvedConfig() {
		return resolvedConfig;
	}

	public ManagedFolder getFolder() {
		return managedFolder;
	}

	/**
	 * Setting the field to null makes a second close a no-op and lets getProvider build a new
	 * provider afterwards.
	 */
	@Override
	public void close() throws IOException {
		if (provider != null) {
			provider.close();
			provider = null;
		}
	}

	/**
	 * Synchronized on the handler, so two threads making the first call concurrently build only
	 * one provider.
	 */
	public synchronized FSProvider getProvider() throws IOException, DKUSecurityException, CodedException {
		if (provider == null) {
			provider = buildOneProvider();
		}
		return provider;
	}

	/**
	 * True only when the folder root exists and is not a directory. Any exception raised by stat
	 * is logged and counts as not single-file, but a failure inside getProvider propagates because
	 * it happens before the try.
	 */
	private boolean isSingleFile() throws CodedException, IOException, DKUSecurityException {
		FSProvider provider = getProvider();
		try {
			logger.debug("Checking single-file status: stating root");
			FSPathOrDirectory rootStatus = provider.stat("");
			return rootStatus != null && !rootStatus.isDirectory;
		} catch (Exception e) {
			logger.warn("Failed to check folder root: " + ExceptionUtils.getMessageWithCauses(e));
			return false;
		}
	}

	/**
	 * Builds a new provider on every call and does not cache it, so a caller of this public method
	 * owns the result and must close it. A blank resolved path is rejected before any connection
	 * lookup. The connection is looked up from the raw folder params, while the provider receives
	 * the resolved config and path.
	 */
	public FSProvider buildOneProvider() throws IOException, DKUSecurityException, CodedException {
		if (StringUtils.isBlank(resolvedConfig.path)) {
			throw new IllegalArgumentException("No path set for folder " + managedFolder.getFullName());
		}
		FSProviderConnectionFactory connectionFactory = new FSProviderConnectionFactory();
		DSSConnection connection = connectionFactory.getConnectionForProvider(managedFolder.getType(), authCtx, managedFolder.params, "folder " + managedFolder.getFullName());
		logger.info("Create provider for " + managedFolder.getFullName() + " with path " + resolvedConfig.path);
		return FSProviderFactory.getProvider(managedFolder.getType(), authCtx, managedFolder.getProjectKey(), resolvedConfig, resolvedConfig.path, connection);
	}

	/**
	 * Works only for local filesystem providers; every other provider type raises
	 * UnsupportedOperationException.
	 */
	public String getResolvedPath() throws IOException, DKUSecurityException, CodedException {
		if (getProvider() instanceof LocalFSProvider) {
			return ((LocalFSProvider) getProvider()).getRoot();
		}
		throw new UnsupportedOperationException();
	}


	/* ************************************* Partitioning Handling ******************************** */

	@Override
	public List<Partition> listPartitions() throws IOException, DKUSecurityException, CodedException{
		// Enumerates the whole tree from "/". A failed enumeration yields an empty list rather
		// than an error, but a successful one whose prefix does not exist throws.
		PartitioningScheme scheme = managedFolder.getPartitioningSchema();
		FSEnumerationResult enumerationResult = getProvider().enumerateRecursive("/", new FSEnumerationSettings());
		if (!enumerationResult.isSuccessful()) {
			return Lists.newArrayList();
		}
		if (!enumerationResult.enumerationPrefixExists()) {
			throw new DataStoreIOException("Folder doesn't exist");
		}
		List<FSPath> paths = Lists.newArrayList(enumerationResult.getPaths());
		FilePartitioner partitioner = new FilePartitioner(scheme);
		List<Partition> partitions = Lists.newArrayList();
		partitions.addAll(partitioner.getPartitionsFromFiles(paths));
		return partitions;
	}

	@Override
	public boolean partitionExists(Partition p) throws IOException, DKUSecurityException, CodedException {
		// Re-enumerates the whole folder on every call and compares partition ids one by one.
		for (Partition _p: listPartitions()) {
			if (_p.id().equals(p.id())) return true;
		}

		return false;
	}

	/**
	 * The readiness token is an MD5 of one "path=size@lastModified" fragment per file, appended in
	 * enumeration order. For example, a single file a.csv of 10 bytes modified at 1000 gives
	 * "a.csv=10@1000", so any added or removed file or any size or mtime change alters the hash.
	 * With a marker file, only paths under the marker prefix count, whatever the partition. Any
	 * exception becomes an error readiness instead of being thrown.
	 */
	public DatasetReadiness getReadiness(Partition partition) {
		try {
			StringBuilder identifier = new StringBuilder();
			String markerFile = managedFolder.getParams().markerFile;
			if (StringUtils.isBlank(markerFile)) {
				List<FSPath> paths = enumeratePartition(partition);
				// null means the partition could not be enumerated; the hash is then taken over an
				// empty string and the folder is still reported ready.
				if (paths == null) {
					logger.warn("No path returned for folder " + managedFolder.getFullName() + " (empty or error) - still considering as ready");
				} else {
					for (FSPath p: paths) {
						identifier.append(p.path() + "=" + p.getSize() + "@" + p.getLastModified());
					}
				}
			} else {
				for (FSPath p: enumerateFilesystem(markerFile)) {
					identifier.append(p.path() + "=" + p.getSize() + "@" + p.getLastModified());
				}
			}
			return DatasetReadiness.ready(DKUtils.md5Base64(identifier.toString()));
		} catch (Exception e) {
			return DatasetReadiness.error(e);
		}
	}

	private List<FSPath> enumerateFilesystem(String prefix) throws IOException, DKUSecurityException, CodedException {
		return enumerateFilesystem(prefix, null);
	}

	/**
	 * maxPaths is applied only when it is positive, so null or 0 means no limit. On a failed
	 * enumeration only the too-many-files error is rethrown; any other failure gives an empty
	 * list, which callers cannot tell apart from an empty folder. A successful enumeration with a
	 * missing prefix throws instead.
	 */
	private List<FSPath> enumerateFilesystem(String prefix, Integer maxPaths) throws IOException, DKUSecurityException, CodedException {
		logger.info("Enumerating managed folder prefix=" +  prefix);
		FSEnumerationSettings enumerationSettings = new FSEnumerationSettings();
		if (maxPaths != null && maxPaths > 0) {
			enumerationSettings.maxPaths = maxPaths;
		}
		FSEnumerationResult enumerationResult = getProvider().enumerateRecursive(prefix, enumerationSettings);
		if (!enumerationResult.isSuccessful()) {
			if (enumerationResult.getError() instanceof CodedIOException && ((CodedIOException)enumerationResult.getError()).getCode() == FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES) {
				throw (CodedIOException)enumerationResult.getError();
			}
			return Lists.newArrayList();
		}
		if (!enumerationResult.enumerationPrefixExists()) {
			throw new DataStoreIOException("Nothing at path " + prefix);
		}
		return Lists.newArrayList(enumerationResult.getPaths());
	}

	/**
	 * Returns null when the partition does not exist, an empty list when it is missing but the
	 * scheme says to treat missing partitions as empty, and otherwise the partition's files.
	 * Folder-mapped schemes enumerate only the partition's prefix. Other schemes enumerate the
	 * whole tree from "" and then keep the files that FilePartitioner assigns to a partition with
	 * the same id. Too-many-files errors always propagate.
	 */
	private List<FSPath> enumeratePartition(Partition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
		List<FSPath> paths = null;
		try {
			String prefix;
			if (managedFolder.getPartitioningSchema() != null && FilePartitioner.isSchemeRepresentableAsFolder(managedFolder.getPartitioningSchema())) {
				prefix = FilePartitioner.computePartitionRelPathAsFolder(partition, managedFolder.getPartitioningSchema());
			} else {
				prefix = "";
			}
			paths = enumerateFilesystem(prefix);
		} catch (CodedIOException e) {
			if (e.getCode() == FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES) {
				throw e;
			} else {
				logger.warn("Could not enumerate partition " + partition + ", it does not exist", e);
				return null;
			}
		} catch (IOException e) {
			logger.warn("Could not enumerate partition " + partition + ", it does not exist", e);
			return null;
		}

		// An empty list is treated like a missing partition, because enumerateFilesystem also
		// returns an empty list when enumeration fails.
		if (paths == null || paths.isEmpty()) {
			if (managedFolder.getPartitioningSchema().isPartitioned() && managedFolder.getPartitioningSchema().considerMissingRequestedPartitionsAsEmpty) {
				logger.warn("Considering missing partition " + partition + " as empty");
				return new ArrayList<FSPath>();
			}
			return null;
		}

		List<FSPath> partitionPaths = new ArrayList<FSPath>();
		// With a folder-mapped scheme, the enumeration was already scoped to the partition's
		// prefix, so every file found belongs to it without further matching.
		if (managedFolder.getPartitioningSchema() != null && FilePartitioner.isSchemeRepresentableAsFolder(managedFolder.getPartitioningSchema())) {
			partitionPaths.addAll(paths);
		} else {
			FilePartitioner partitioner = new FilePartitioner(managedFolder.getPartitioningSchema());
			List<FilePartition> partitions = partitioner.getPartitionsFromFiles(paths);
			for (FilePartition candidate : partitions) {
				if (candidate.id().equals(partition.id())){
					for (FileBucket fb : candidate.buckets) {
						partitionPaths.addAll(fb.paths);
					}
				}
			}
		}
		return partitionPaths;
	}

	/**
	 * Passes a null maxItems, which means no limit on the enumeration.
	 */
	public ManagedFolderListing listFS(Partition partition, boolean alwaysListFiles, boolean relativeToPartition) throws IOException, DKUSecurityException, CodedException {
		return listFS(partition, alwaysListFiles, relativeToPartition, null);
	}

	/**
	 * A prefix is computed only for a partitioned scheme, a specific partition (not ALL or NP) and
	 * a folder-mapped scheme. Files are listed only when that prefix is a directory and either
	 * alwaysListFiles is set or the scheme is not folder-mapped. A folder-mapped partition without
	 * alwaysListFiles therefore returns only folderPath and partitionPrefix with no items. A root
	 * that is a file rather than a directory also returns no items.
	 */
	public ManagedFolderListing listFS(Partition partition, boolean alwaysListFiles, boolean relativeToPartition, Integer maxItems) throws IOException, DKUSecurityException, CodedException {
		ManagedFolderListing ret = new ManagedFolderListing();

		String basePath = getProvider() instanceof FSLikeFSProvider ? ((FSLikeFSProvider)getProvider()).getRoot() : null;
		ret.folderPath = basePath;

		String prefix = "";
		PartitioningScheme scheme = managedFolder.getPartitioningSchema();
		if (scheme.isPartitioned() && partition != null && !"ALL".equals(partition.id()) && !"NP".equals(partition.id())) {
			if (FilePartitioner.isSchemeRepresentableAsFolder(scheme)) {
				prefix = FilePartitioner.computePartitionRelPathAsFolder(partition, managedFolder.getPartitioningSchema());
				ret.partitioningSchemeRepresentableAsFolder = true;
				ret.partitionPrefix = prefix;
			}
		}

		FSPathOrDirectory stat = getProvider().stat(prefix);
		if (stat != null && stat.isDirectory // stat prefix
				&& (alwaysListFiles || !ret.partitioningSchemeRepresentableAsFolder) // list files
				) {
			return listAndEnumerateFS(partition, relativeToPartition, ret, prefix, scheme, maxItems);
		} else {
			return ret;
		}
	}

	/**
	 * Enumeration failures other than too-many-files are logged and return the listing with
	 * whatever items it already had, which is none. pathByAbsolutePath starts with the files kept
	 * by filterPathsForPartition. Each file that FilePartitioner places in an accepted partition
	 * becomes an item and is removed from the map. For null, ALL or NP requests, the files left
	 * over, which no partition claimed, are appended afterwards with their full paths.
	 */
	private ManagedFolderListing listAndEnumerateFS(Partition partition, boolean relativeToPartition, ManagedFolderListing ret, String prefix, PartitioningScheme scheme, Integer maxItems) throws CodedIOException {
		List<FSPath> paths = null;
		try {
			String partitionPrefix = FilePartitioner.isSchemeRepresentableAsFolder(scheme) ? FilePartitioner.computePartitionRelPathAsFolder(partition, managedFolder.getPartitioningSchema()) : "";
			logger.info("Enumerate folder contents from " + partitionPrefix);
			paths = enumerateFilesystem(partitionPrefix, maxItems);
		} catch (CodedIOException e) {
			if (e.getCode() == FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES) {
				throw e;
			} else {
				logger.warn("Could not enumerate partition " + partition + ", it does not exist", e);
				return ret;
			}
		} catch (Exception e) {
			logger.warn("Could not enumerate partition " + partition + ", it does not exist", e);
			return ret;
		}

		List<FSPath> partitionPaths = new ArrayList<FSPath>();
		if (paths != null) {
			filterPathsForPartition(partition, scheme, paths, partitionPaths);
		}

		// The slow path: list
		// We list all files, and we match / filter them as few as possible
		Map<String,FSPath> pathByAbsolutePath = Maps.newHashMap();
		for (FSPath p: partitionPaths) {
			pathByAbsolutePath.put(p.path(), p);
		}

		FilePartitioner partitioner = new FilePartitioner(scheme);
		List<FilePartition> partitions = partitioner.getPartitionsFromFiles(paths);
		for (FilePartition candidate : partitions) {
			if (partition == null || partition.isAll() || partition.isNP() || partition.id().equals(candidate.id())) {
				for (FSPath p : candidate.getAllPaths()){
					ManagedFolderListingItem item = new ManagedFolderListingItem();
					item.lastModified = p.getLastModified();
					item.size = p.getSize();
					// The partition flag is set only for a specific folder-mapped partition, and
					// replaceOnce strips only the first occurrence of the prefix. For example,
					// with prefix "/p1" the path "/p1/a.csv" becomes "/a.csv".
					if (relativeToPartition && ret.partitioningSchemeRepresentableAsFolder) {
						item.path = StringUtils.replaceOnce(p.path(), prefix, "");
					} else {
						item.path = p.path();
					}
					ret.items.add(item);

					// Removing the file here leaves only the unclaimed files in the map, so none
					// is listed twice.
					pathByAbsolutePath.remove(p.path());
				}
			}
		}
		// Leftover files are appended only for unfiltered requests, so a specific partition never
		// shows files outside it.
		if (partition == null || partition.isAll() || partition.isNP()) {
			for (FSPath p: pathByAbsolutePath.values()) {
				ManagedFolderListingItem item = new ManagedFolderListingItem();
				item.lastModified = p.getLastModified();
				item.size = p.getSize();
				item.path = p.path();
				ret.items.add(item);
			}
		}
		return ret;
	}

	/**
	 * Appends into partitionPaths. Folder-mapped schemes and null, NP or ALL requests keep every
	 * enumerated file; any other request is filtered by partition id.
	 */
	private void filterPathsForPartition(Partition partition, PartitioningScheme scheme, List<FSPath> paths, List<FSPath> partitionPaths) {
		if (FilePartitioner.isSchemeRepresentableAsFolder(scheme)) {
			partitionPaths.addAll(paths);
		} else if (partition == null || "NP".equals(partition.id()) || "ALL".equals(partition.id())) {
			partitionPaths.addAll(paths);
		} else {
			filterPartitionPathUsingScheme(partition, scheme, paths, partitionPaths);
		}
	}

	/**
	 * Adds the files of every bucket of each partition whose id equals the requested one; files in
	 * other partitions are dropped.
	 */
	private void filterPartitionPathUsingScheme(Partition partition, PartitioningScheme scheme, List<FSPath> paths, List<FSPath> partitionPaths) {
		// The slow path: list
		// We list all files, and we match / filter them as few as possible
		FilePartitioner partitioner = new FilePartitioner(scheme);
		List<FilePartition> partitions = partitioner.getPartitionsFromFiles(paths);
		for (FilePartition candidate : partitions) {
			if (candidate.id().equals(partition.id())){
				for (FileBucket fb : candidate.buckets) {
					partitionPaths.addAll(fb.paths);
				}
			}
		}
	}

	/**
	 * The root guard runs before anything else, then HDFS ACLs are set, then the connection is
	 * checked as writable, and only then is data removed. Providers that know about directories
	 * empty "/" with makeEmpty; other providers call deleteRecursive on "/".
	 */
	public void clear() throws InterruptedException, IOException, DKUSecurityException, CodedException {
		logger.info("Clear all");
		checkFolderAtRoot();
		if ("HDFS".equals(getFolder().getType())) {
			new HDFSPermissionsHandler(this).setDataUsabilityAndDeletabilityACL(authCtx);
		}
		ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);

		if (getProvider() instanceof DirectoryAware) {
			((DirectoryAware) getProvider()).makeEmpty("/");
		} else {
			getProvider().deleteRecursive("/");
		}
	}

	@Override
	public void clearPartitions(List<Partition> partitions) throws Exception {
		logger.info("Clear partitions");
		checkFolderAtRoot();
		if ("HDFS".equals(getFolder().getType())) {
			for (Partition p: partitions){
				new HDFSPermissionsHandler(this).setDataUsabilityAndDeletabilityACL(authCtx, p);
			}
		}
		ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);

		PartitioningScheme scheme = managedFolder.getPartitioningSchema();
		if (scheme == null || !scheme.isPartitioned() || !FilePartitioner.isSchemeRepresentableAsFolder(scheme)){
			for (Partition p: partitions) {
				logger.info("Clearing partition \"" + p.id() + "\"");
				List<FSPath> paths = enumeratePartition(p);
				// null means the partition does not exist: nothing to delete
				if (paths != null) {
					for (FSPath path: paths) {
						getProvider().deleteRecursive(path.path());
					}
				}
				logger.info("Done clearing partition \"" + p.id() + "\"");
			}
		} else {
			for (Partition p: partitions) {
				logger.info("Clearing partition \"" + p.id() + "\"");
				String partitionPath = FilePartitioner.computePartitionRelPathAsFolder(p, managedFolder.getPartitioningSchema());
				getProvider().deleteRecursive(partitionPath);
				logger.info("Done clearing partition \"" + p.id() + "\"");
			}
		}
	}

	/**
	 * A blank path or "/" is refused unless the boolean property
	 * "dku.datasets.managed.<connection>.allowClearRoot" is true, and it defaults to false. For
	 * example, connection fs1 reads "dku.datasets.managed.fs1.allowClearRoot", and a folder with
	 * no connection reads the key built with "no_connection".
	 */
	private void checkFolderAtRoot() throws CodedIOException {
		// disabling deletion on root for managed folder on a connection
		if (StringUtils.isBlank(resolvedConfig.path) || "/".equals(resolvedConfig.path)) {
			String connectionName = StringUtils.defaultIfBlank(resolvedConfig.connection, "no_connection");
			boolean allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.managed." + connectionName + ".allowClearRoot", false);
			if (!allowed) {
				throw new CodedIOException(ManagedFolderCodes.ERR_FOLDER_INVALID_CONFIG, "Placing a managed folder at the root of a connection is not permitted");
			}
		}
	}

	/* ********************************* Data Handling ***************************************** */

	public EnrichedInputStream getInputStream(String itemPath) throws Exception {
		EnrichedInputStream stream = getProvider().read(itemPath);
		return ReadManagedFolderFilePreprocessingHookHandler.onBeforeManagedFolderReadFile(
			itemPath, getResolvedConfig(), getFolder().getType(), getConnectionType(), stream);
	}

	/**
	 * Returns null when no connection is set or when the lookup throws anything at all; the
	 * Throwable is only logged, so a failed lookup never stops a read.
	 */
	@Nullable
	private String getConnectionType() {
		if (getResolvedConfig().connection == null) {
			return null;
		}

		try {
			return connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, getResolvedConfig().connection).getType();
		} catch (Throwable e) {
			logger.warn("Unable to read connection type for ReadManagedFolderFilePreprocessingHookHandler", e);
		}
		return null;
	}

	/**
	 * For HDFS folders, the gateway create ACL is set before the provider opens the write.
	 */
	public OutputStream getOutputStream(String itemPath) throws IOException, DKUSecurityException, CodedException, InterruptedException {
		if ("HDFS".equals(getFolder().getType())) {
			new HDFSPermissionsHandler(this).setGatewayACLCreate(authCtx);
		}
		return getProvider().write(itemPath);
	}

	public FSPathOrDirectory getFile(String itemPath) throws IOException, DKUSecurityException, CodedException {
		return getProvider().stat(itemPath);
	}

	/**
	 * A missing item raises DataStoreIOException; for a directory, whatever size stat reports is
	 * returned.
	 */
	public long getFileSize(String itemPath) throws IOException, DKUSecurityException, CodedException {
		FSPathOrDirectory path = getProvider().stat(itemPath);
		if (path == null) {
			throw new DataStoreIOException("No file at path " + itemPath);
		}
		return path.getSize();
	}

	/**
	 * Guesses the type from the basename's extension only, without touching the provider.
	 */
	public String getFileContentType(String itemPath) throws IOException {
		return DKUtils.guessMimeTypeFromExtension(PathUtils.splitBasename(itemPath).second);
	}

	/* ********************************* Archive extraction ***************************************** */

	public void decompress(String itemPath) throws Exception {
		if ("HDFS".equals(getFolder().getType())) {
			new HDFSPermissionsHandler(this).setGatewayACLCreate(authCtx);
		}

		Pair<String, String> splitItemPath = PathUtils.splitBasename(itemPath);
		String fileName = splitItemPath.second;
		String itemPathParent = splitItemPath.first;

		FSPathOrDirectory path = getProvider().stat(itemPath);
		if (path == null) {
			throw new DataStoreIOException("No file at path " + itemPath);
		}
		if (path.isDirectory) {
			throw new IllegalArgumentException("File " + itemPath + " is a folder");
		}

		ArchiveInputStream ais = null;
		InputStream is = null;
		// This try-with-resources closes the raw stream before the finally block below closes the
		// archive or decompressor wrapper.
		try (InputStream itemInputStream = this.getInputStream(itemPath).rawStream()) {
			String suffix = null;
			String fileNameLowerCase = fileName.toLowerCase(Locale.ROOT);
			if (fileNameLowerCase.endsWith(".zip")) {
				suffix = ".zip";
				ais = new ZipArchiveInputStream(itemInputStream);
			} else if (fileNameLowerCase.endsWith(".tar")) {
				suffix = ".tar";
				ais = new TarArchiveInputStream(itemInputStream);
			} else if (fileNameLowerCase.endsWith(".tar.gz")) {
				suffix = ".tar.gz";
				ais = new TarArchiveInputStream(new GzipCompressorInputStream(itemInputStream));
			} else if (fileNameLowerCase.endsWith(".tgz")) {
				suffix = ".tgz";
				ais = new TarArchiveInputStream(new GzipCompressorInputStream(itemInputStream));
			} else if (fileNameLowerCase.endsWith(".tar.bz2")) {
				suffix = ".tar.bz2";
				ais = new TarArchiveInputStream(new BZip2CompressorInputStream(itemInputStream));
			} else if (fileNameLowerCase.endsWith(".gz")) {
				// Exactly one of ais and is gets set: is marks single-file compression, ais marks
				// a multi-file archive.
				suffix = ".gz";
				is = new GzipCompressorInputStream(itemInputStream);
			} else if (fileNameLowerCase.endsWith(".bz2")) {
				suffix = ".bz2";
				is = new BZip2CompressorInputStream(itemInputStream);
			} else {
				throw new IllegalArgumentException("Doesn't know how to decompress " + fileName);
			}

			String decompressedFile = PathUtils.concatLNT(itemPathParent, fileName.substring(0, fileName.length()-suffix.length()));
			decompressedFile = PathUtils.canonical(decompressedFile);

			// A single-file destination must not exist at all. An archive destination may exist
			// only as a directory with no files, and a failed enumeration of that directory is not
			// treated as a conflict.
			FSPathOrDirectory existing = getProvider().stat(decompressedFile);
			if (existing != null){
				if (is != null) {
					throw new IOException("Destination " + decompressedFile + " already exist");
				} else if (!existing.isDirectory) {
					throw new IOException("Destination " + decompressedFile + " already exist and is a file");
				} else {
					FSEnumerationResult decompressedFileContents = getProvider().enumerateRecursive(decompressedFile, new FSEnumerationSettings());
					if (decompressedFileContents.isSuccessful() && decompressedFileContents.getPaths() != null) {
						ArrayList<FSPath> contents = Lists.newArrayList(decompressedFileContents.getPaths());
						if (contents.size() > 0) {
							throw new IOException("Destination " + decompressedFile + " already exist and contains files");
						}
					}
				}
			}

			if (is != null) {
				logger.info("Decompress single-file archive to " + decompressedFile);
				try (OutputStream out = getProvider().write(decompressedFile)) {
					IOUtils.copy(is, out);
				}
			} else {
				logger.info("Decompress multi-file archive to " + decompressedFile);
				// The empty existing directory is removed first, and the archive entries are then
				// written under that path.
				if (existing != null){
					// clear the whole directory
					getProvider().deleteRecursive(decompressedFile);
				}
				decompressArchive(ais, decompressedFile);
			}
		} finally {
			if (ais != null) {
				ais.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Directory entries are skipped; only file entries are written. Each entry path is the
	 * destination joined with the entry name and then canonicalized. An entry that already exists
	 * raises IllegalArgumentException, and one whose canonical path does not start with the
	 * destination raises IOException.
	 */
	private void decompressArchive(ArchiveInputStream<?> ais, String decompressedFile) throws IOException, DKUSecurityException, CodedException {
		for (ArchiveEntry entry = ais.getNextEntry(); entry != null; entry = ais.getNextEntry()) {
			if (!entry.isDirectory()) {
				String entryFile = PathUtils.concatLNT(decompressedFile, entry.getName());
				logger.info("Process enty " + entryFile);
				entryFile = PathUtils.canonical(entryFile);

				if (getProvider().stat(entryFile) != null) {
					throw new IllegalArgumentException("File " + entryFile + " exists");
				}

				// Ugly and as good as it could ever be ? Let's try to avoid cheating :)
				if (!entryFile.startsWith(decompressedFile)) {
					throw new IOException("No cheating and trying to get a file outside the folder...");
				}

				// CloseShieldInputStream keeps the end of this try from closing the archive
				// stream, so getNextEntry can still move to the next entry.
				try (InputStream in = new CloseShieldInputStream(ais);
						OutputStream out = getProvider().write(entryFile)) {
					IOUtils.copy(in, out);
				}
			}
		}
	}

	/* ********************************* MISC ********************************* */

	public String ensurePartitionFolder(Partition p) throws InterruptedException, IOException, DKUSecurityException, CodedException {
		if ("HDFS".equals(getFolder().getType())) {
			new HDFSPermissionsHandler(this).setGatewayACLCreate(authCtx);
		}

		String partitionPath;
		PartitioningScheme scheme = managedFolder.getPartitioningSchema();
		if (scheme != null && scheme.isPartitioned() && p != null) {
			if (StringUtils.isBlank(scheme.getFilePathPattern())) {
				throw new CodedException(ManagedFolderCodes.ERR_FOLDER_INVALID_PARTITIONING_CONFIG, "Pattern not set in partitioning scheme");
			}
			if (!FilePartitioner.isSchemeRepresentableAsFolder(scheme)) {
				throw new CodedException(ManagedFolderCodes.ERR_FOLDER_INVALID_PARTITIONING_CONFIG, "Partitioning scheme is not representable as folders");
			}
			partitionPath = FilePartitioner.computePartitionRelPathAsFolder(p, managedFolder.getPartitioningSchema());
		} else {
			partitionPath = "/";
		}

		if (getProvider() instanceof DirectoryAware) {
			((DirectoryAware) getProvider()).ensureDirectory(partitionPath);

			if (partitionPath.isEmpty() || "/".equals(partitionPath)) {
				logger.info("Ensured folder for root of managed folder");
				if ("Filesystem".equals(managedFolder.getType())) {
					FsConnection fsConn = (FsConnection) ConnectionsDAO.get().getConnection(authCtx, managedFolder.getParams().connection);
					if (fsConn != null && fsConn.params.manageLocalACLsForManagedFolders && getProvider() instanceof ACLAware) {
						((ACLAware)getProvider()).tightenAccess(authCtx);
					}
				}
			}
		}

		return partitionPath;
	}

	/**
	 * Does nothing when the provider does not support ACLs.
	 */
	public void grantFullACLs() throws IOException, InterruptedException, DKUSecurityException, CodedException {
		if (getProvider() instanceof ACLAware) {
			((ACLAware)getProvider()).grantFullACLs(authCtx, managedFolder.getProjectKey());
		}
	}

	/**
	 * Does nothing when the provider does not support ACLs.
	 */
	public void grantReadACLs() throws IOException, InterruptedException, DKUSecurityException, CodedException {
		if (getProvider() instanceof ACLAware) {
			((ACLAware)getProvider()).grantReadACLs(authCtx, managedFolder.getProjectKey());
		}
	}

	/**
	 * Adds the local root under "path" directly into the map returned by the provider.
	 */
	public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException, CodedException {
		Map<String, String> info = getProvider().getAccessInfo(withSensitiveInfo);
		if (getProvider() instanceof LocalFSProvider) {
			info.put("path", ((LocalFSProvider) getProvider()).getRoot());
		}
		return info;
	}

	/**
	 * A null path resolves to the root itself, and the result is resolved within the root by
	 * getWithinOrSame. Non-local providers return null.
	 */
	public String getAbsolutePath(String path) throws IOException, DKUSecurityException, CodedException {
		if (getProvider() instanceof LocalFSProvider) {
			return DKUFileUtils.getWithinOrSame(new File(((LocalFSProvider) getProvider()).getRoot()), path == null ? "" : path).getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * The three errors distinguish a failed enumeration, a missing prefix and a null path list.
	 * Each file becomes one zip entry named from its provider path through PathUtils.slashes and
	 * is copied in 4096-byte chunks until read returns no more bytes. Closing the ZipOutputStream
	 * also closes out.
	 */
	public void zipToStream(String itemPath, OutputStream out) throws Exception {
		FSEnumerationResult toZip = getProvider().enumerateRecursive(itemPath, new FSEnumerationSettings());
		if (!toZip.isSuccessful()) {
			throw new IOException("No file or folder at '" + itemPath + "'");
		} else if (!toZip.enumerationPrefixExists()) {
			throw new IOException("No folder at '" + itemPath + "'");
		} else if (toZip.getPaths() == null) {
			throw new IOException("Nothing to zip in '" + itemPath + "'");
		}

		try (ZipOutputStream zout = new ZipOutputStream(out)) {
			for (FSPath path : toZip.getPaths()) {
				zout.putNextEntry(new ZipEntry(PathUtils.slashes(path.path(), false, null, true, "")));

				try (InputStream in = getInputStream(path.path()).rawStream()) {
					byte[] buffer = new byte[4096];
					int length = in.read(buffer);
					while (length > 0) {
						zout.write(buffer, 0, length);
						length = in.read(buffer);
					}

					zout.closeEntry();
				}
			}
		}
	}

	/**
	 * Each provider path is made relative to basePath through URI.relativize. When an entry is not
	 * under the base, relativize returns it unchanged, its path stays absolute and the method
	 * fails for a non-blank basePath. Output files go under targetDirectory through getWithin,
	 * parent directories are created first, and existing local files are overwritten by
	 * FileOutputStream.
	 */
	public void recursiveDownload(String basePath, File targetDirectory) throws Exception {
		FSEnumerationResult items = getProvider().enumerateRecursive(basePath, new FSEnumerationSettings());

		if (!items.isSuccessful() || items.getPaths() == null) {
			throw new IOException("No files to download at '" + basePath + "'");
		}

		URI baseURI = toCleanURI(basePath);

		for (FSPath path : items.getPaths()) {
			URI entryURI = toCleanURI(path.path());
			String entryPath = baseURI.relativize(entryURI).getPath();

			if (entryPath.startsWith("/") && !StringUtils.isBlank(basePath)) {
				throw new IllegalArgumentException(
						"Error while computing local path for managed folder entry \"" + path.path() + "\". " +
						"\"" + path.path() + "\" was found to be an absolute path, " +
						"while it was expected to be relative to: \"" + basePath + "\".");
			}

			File outputFile = DKUFileUtils.getWithin(targetDirectory, entryPath);
			DKUFileUtils.mkdirsParent(outputFile);

			try (FileOutputStream outputStream = new FileOutputStream(outputFile);
					InputStream inputStream = getInputStream(path.path()).rawStream()) {
				IOUtils.copyLarge(inputStream, outputStream);
			}
		}
	}

	/**
	 * File.toURI always yields an absolute file URI, so the base and entry URIs are compared in
	 * the same form.
	 */
	private URI toCleanURI(String path) {
		return new File(PathUtils.slashes(path, true, null, true, "")).toURI();
	}

	/**
	 * delete removes recursively, while deleteDirectory and deleteFile pass the single-kind delete
	 * calls of the provider through unchanged.
	 */
	public void delete(String itemPath) throws IOException, DKUSecurityException, CodedException {
		getProvider().deleteRecursive(itemPath);
	}

	public void deleteDirectory(String itemPath) throws IOException, DKUSecurityException, CodedException {
		getProvider().deleteDirectory(itemPath);
	}

	public void deleteFile(String itemPath) throws IOException, DKUSecurityException, CodedException {
		getProvider().deleteFile(itemPath);
	}

	/**
	 * Copies each field of the raw node and wraps every child recursively, so the whole tree
	 * carries MIME types. A MIME type is guessed only for files with a non-null fullPath, and a
	 * null fullPath is only logged.
	 */
	public class FSBrowsePathWithMime extends FSBrowsePath {
		public String mimeType;

		public FSBrowsePathWithMime(FSBrowsePath raw) {
			this.directory = raw.directory;
			this.exists = raw.exists;
			this.truncated = raw.truncated;
			this.fullPath = raw.fullPath;
			this.pathElts = raw.pathElts;
			this.size = raw.size;
			this.lastModified = raw.lastModified;
			this.name = raw.name;

			for (FSBrowsePath child : raw.children) {
				children.add(new FSBrowsePathWithMime(child));
			}

			if (this.fullPath == null) {
				logger.warn("Null fullPath: " + JSON.log(raw));
			}

			if (!this.directory && this.fullPath != null) {
				mimeType = DKUtils.guessMimeTypeFromExtension(this.fullPath);
			}
		}
	}

	/**
	 * A null result from the provider is passed through as null instead of being wrapped.
	 */
	public FSBrowsePath browse(String path, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException, CodedException {
		FSBrowsePath browsed = getProvider().browse(path, strategy);
		return browsed == null ? null : new FSBrowsePathWithMime(browsed);
	}

	public FSBrowsePath browse(String path) throws IOException, DKUSecurityException, CodedException {
		return browse(path, FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
	}

	public FSBrowsePath browseDirectory(String path) throws IOException, DKUSecurityException, CodedException {
		return browse(path, FSProvider.FSBrowseStrategy.DIRECTORY);
	}

	/**
	 * A folder whose root is a single file cannot be exported. Under the test parameter
	 * "test.ignore.exportSingleFileFolder" it logs and returns 0; otherwise it throws. Otherwise
	 * the whole provider tree from "" is copied to the target path, and the transferer's count is
	 * returned.
	 */
	public long transferToReadWriteFS(ReadWriteFS baseFS, RelFile to) throws IOException, DKUSecurityException, CodedException {
		if (isSingleFile()) {
			if (DKUApp.getParams().getBoolParam("test.ignore.exportSingleFileFolder", false)) {
				logger.warn("Not trying to export managed folder pointing to a single file : " + managedFolder.name + " (" + managedFolder.getFullName() + ")");
				return 0L;
			} else {
				throw new IOException("Cannot export managed folder pointing to a single file : " + managedFolder.name + " (" + managedFolder.getFullName() + ")");
			}
		}
		return new FsProviderToReadWriteFSTransferer(getProvider(), baseFS).transfer("", to.toString());
	}

	/**
	 * A temporary local provider is rooted at the source directory and closed after copying its
	 * root into this folder's root; single-file folders are refused first.
	 */
	public long transferFrom(File from) throws IOException, DKUSecurityException, CodedException {
		if (isSingleFile()) {
			throw new IOException("Cannot import into managed folder pointing to a single file : " + managedFolder.name + " (" + managedFolder.getFullName() + ")");
		}
		try (LocalFSProvider fromProvider = LocalFSProvider.makeFSProviderOnRoot(from.getAbsolutePath())) {
			return new FsToFsProviderTransferer(fromProvider, getProvider()).transfer("", "");
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.managedfolders.handler");
}
