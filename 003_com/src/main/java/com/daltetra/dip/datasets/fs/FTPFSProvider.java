/*
 * Exposes a directory tree on an FTP server as a filesystem provider whose paths are relative to a
 * root, combining the connection's base path with a dataset-level root. Most operations resolve
 * the caller's path with getPathInsideRoot, check that it stays under the root, then run commands
 * on one FTP client that is shared, created lazily and held until close(). Each read or write
 * stream instead opens its own FTP client and closes it when the stream is closed, so several
 * transfers can run alongside the shared client's commands. Listings are capped by
 * enumerationLimit and directory walks by MAX_RECURSION_DEPTH.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FTPConnection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.remote.FTPRemote;
import com.daltetra.dip.input.remote.RemoteFileUtils;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.io.OutputStreamWrapper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FTPFSProvider extends FSLikeFSProvider {
	public static final int MAX_RECURSION_DEPTH = 20;

	private final FTPConnection connection;
	private final String root;
	private final int timeout;
	private final AuthCtx authCtx;
	private final boolean useRelativePaths;

	/**
	 * Result type for enumerateRecursive: it carries a path list, an error, or nothing when the
	 * prefix does not exist.
	 */
	static class FTPFSEnumerationResult extends AbstractFSEnumerationResult {
		public FTPFSEnumerationResult() {
			super();
		}

		public FTPFSEnumerationResult(List<FSPath> paths) {
			super(paths);
		}

		public FTPFSEnumerationResult(Throwable error) {
			super(error);
		}

		private static FTPFSEnumerationResult fromError(Throwable error)  {
			return new FTPFSEnumerationResult(error);
		}

		private static FTPFSEnumerationResult fromPaths(List<FSPath> paths) {
			return new FTPFSEnumerationResult(paths);
		}

		private static FTPFSEnumerationResult fromNonExistingPrefix() {
			return new FTPFSEnumerationResult();
		}
	}

	/**
	 * Input stream over one remote file that gets its size, name and modification time from the
	 * RemoteFile, and opens its FTP connection only when the data is read.
	 */
	public static class RemoteFileEnrichedInputStream extends AutoEnrichedInputStream {
		private final RemoteFileUtils.RemoteFile file;
		private final FTPFSProvider provider;

		public RemoteFileEnrichedInputStream(FTPFSProvider provider, RemoteFileUtils.RemoteFile file, String desc) {
			super(file.size(), file.basename(), file.basename(), desc, file::mtime);
			this.provider = provider;
			this.file = file;
		}

		/**
		 * Each call opens a new FTP client, so the shared client stays free for other commands. If
		 * opening the transfer fails, the client is closed before the error is rethrown. Otherwise
		 * the returned wrapper owns the client and closes it after the data stream, even if
		 * closing the data stream throws.
		 */
		protected InputStream getBasicInputStream() throws IOException, DKUSecurityException {
			FTPRemote remote = provider.createRemote();
			InputStream in;
			try {
				in = remote.getInputStream(file.path());
			} catch (Throwable t) {
				remote.close();
				throw t;
			}
			return new FilterInputStream(in) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						remote.close();
					}
				}
			};
		}

		protected InputStream getBasicHeadInputStream(long size) throws IOException, DKUSecurityException {
			// Reads the whole file, there is no partial head stream
			return getBasicInputStream();
		}
	}

	/**
	 * Shared client for non-streaming commands; created on first use by getRemote and closed by
	 * close().
	 */
	private FTPRemote ftpRemote = null;

	/**
	 * Upper bound on the entries that browse and enumerateFilesystem will return before they abort
	 * with ERR_FSPROVIDER_TOO_MANY_FILES; read from a parameter, with a default of 1,000,000.
	 */
	private final int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1_000_000);

	public FTPFSProvider(AuthCtx authCtx, DSSConnection connection, String root, int timeout) throws DKUSecurityException {
		this.authCtx = authCtx;

		this.connection = (FTPConnection) connection;
		// The effective root is the dataset root chrooted under the connection path, then
		// canonicalised.
		this.root = PathUtils.canonical(ChrootUtils.getChrootedPath(this.connection.params.path, root, true));
		// A root that is blank or has no leading slash makes every resolved path relative to the
		// FTP login directory; otherwise resolved paths are absolute.
		this.useRelativePaths = StringUtils.isBlank(this.root) || this.root.charAt(0) != '/'; 
		// Rejects a requested root that canonicalises to something starting with "..", which would
		// leave the connection directory.
		if (PathUtils.makeNotLeadingNoTrailing(PathUtils.canonical(root)).startsWith("..")) {
			throw new DKUSecurityException("Cannot access '" + this.root + "' outside the connection root directory");
		}
		this.timeout = timeout;

		logger.info("Effective root : '" + this.root + "' from '" + this.connection.params.path +  "' / '" + root + "' useRelativePaths=" + this.useRelativePaths);
	}

	/**
	 * Synchronized so that concurrent callers share a single lazily created client rather than
	 * racing to create two.
	 */
	private synchronized FTPRemote getRemote() throws IOException, DKUSecurityException {
		if (ftpRemote == null) {
			ftpRemote = createRemote();
		}
		return ftpRemote;
	}

	private FTPRemote createRemote() throws IOException, DKUSecurityException {
		// Credentials are resolved for the provider's AuthCtx every time a client is built, so
		// each new connection uses the currently resolved user and password.
		ICredentialsService.BasicCredential creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);
		return new FTPRemote(connection.params.host, connection.params.port, creds.user, creds.password, connection.params.passive, connection.getProxySettings(), timeout);
	}

	/**
	 * Joins rawPath under root and makes the result match the root's style. For example, with root
	 * "/data" and rawPath "a/b", the result is "/data/a/b". With a blank root, rawPath "/x"
	 * becomes "x", and an empty result becomes "", or "/" for an absolute root.
	 */
	private String getPathInsideRoot(String rawPath) {
		String path = StringUtils.isBlank(root) ? rawPath : PathUtils.canonical(root + "/" + rawPath);
		if (StringUtils.isBlank(path)) {
			if (useRelativePaths) {
				return "";
			} else {
				return "/";
			}
		}
		if (path.charAt(0) != '/') {
			if (useRelativePaths) {
				return path;
			} else {
				return "/" + path;
			}
		}
		if (useRelativePaths) {
			return path.length() == 1 ? "" : path.substring(1);
		} else {
			return path;
		}
	}

	/**
	 * A plain string prefix test against root, applied after getPathInsideRoot.
	 */
	private void checkPathStaysInsideRoot(String path) {
		if (!path.startsWith(root))
			throw ErrorContext.iae("Cannot reach outside " + path);
	}

	@Override
	public synchronized void close() throws IOException {
		if (ftpRemote != null) {
			ftpRemote.close();
		}
	}

	@Override
	public String getConnectionRootWithinURIAuthority() {
		return StringUtils.defaultIfEmpty(this.connection.params.path, "");
	}

	@Override
	public String getRoot() {
		return root;
	}

	@Override
	public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws DKUSecurityException, IOException {
		Map<String, String> ret = Maps.newHashMap();

		ret.put("root", root);
		ret.put("host", connection.params.host);
		ret.put("port", Integer.toString(connection.params.port));
		ret.put("passive", Boolean.toString(connection.params.passive));
		if (withSensitiveInfo && connection.detailsReadableBy(authCtx)) {
			ICredentialsService.BasicCredential creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);
			ret.put("user", creds.user);
			ret.put("password", creds.password);
			ProxyUtils.applyProxySettings(connection.getProxySettings(), ret);
		}
		return ret;
	}

	@Override
	public void makeEmpty(String prefix) throws IOException, DKUSecurityException {
		// An existing file is truncated by opening a write stream and closing it at once. A
		// directory, or a path that does not exist, is deleted recursively and then created again
		// as an empty directory.
		FSPathOrDirectory status = stat(prefix);
		if (status != null && !status.isDirectory) {
			write(prefix).close();
		} else {
			deleteRecursive(prefix);
			FTPRemote remote = getRemote();
			String path = getPathInsideRoot(prefix);
			if (!remote.mkdirs(path)) {
				throw new IOException("Cannot create directory at " + path);
			}
		}
	}

	@Override
	public void ensureDirectory(String prefix) throws IOException, DKUSecurityException {
		// Fails if the path is an existing file. A missing path or an existing directory goes on
		// to mkdirs, and a false result from mkdirs is turned into an IOException.
		FSPathOrDirectory status = stat(prefix);
		if (status != null && !status.isDirectory) {
			throw new IOException("Cannot make directory, '" + prefix + "' is a file");
		}
		FTPRemote remote = getRemote();
		String path = getPathInsideRoot(prefix);
		if (!remote.mkdirs(path)) {
			throw new IOException("Cannot create directory at " + path);
		}
	}

	@Override
	public FSBrowsePath browse(String prefix, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException {
		PathUtils.ensurePathStaysWithinRoot(prefix);
		FTPRemote remote = getRemote();
		String path = getPathInsideRoot(prefix);
		checkPathStaysInsideRoot(path);

		// The strategy decides which kinds of entry count. A file found under the DIRECTORY
		// strategy, or a directory found under FILE, falls through to the empty FSBrowsePath
		// returned at the end, as does a missing path.
		FSBrowsePath ret = FSBrowsePath.makeRoot(prefix, false);
		RemoteFileUtils.RemoteFile remoteFile = remote.get(path);
		if (remoteFile != null) {
			if (!remoteFile.isDirectory() && (strategy == FSProvider.FSBrowseStrategy.FILE ||  strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY)) {
				ret.exists = true;
				ret.directory = false;
				ret.size = remoteFile.size();
				ret.lastModified = remoteFile.mtime();
				return ret;
			}
			if (remoteFile.isDirectory() && (strategy == FSProvider.FSBrowseStrategy.DIRECTORY || strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY)) {
				ret.exists = true;
				ret.directory = true;
				List<RemoteFileUtils.RemoteFile> remoteFiles = remote.list(path);
				// children is still empty here, so this compares the size of the one-level listing
				// with enumerationLimit before any child is built.
				if (ret.children.size() + remoteFiles.size() > enumerationLimit) {
					throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this FTP location (> %d). Enumeration aborted.", enumerationLimit));
				}
				for (RemoteFileUtils.RemoteFile r : remoteFiles) {
					ret.children.add(FSBrowsePath.makeChild(ret, r.basename(), r.isDirectory(), r.size(), r.mtime()));
				}
				return ret;
			}
		}
		return new FSBrowsePath();
	}

	@Override
	public FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings enumerationSettings) {
		try {
			PathUtils.ensurePathStaysWithinRoot(prefix);
			List<FSPath> paths = enumerateFilesystem(prefix, enumerationSettings);
			if (paths == null) {
				return FTPFSEnumerationResult.fromNonExistingPrefix();
			}
			return FTPFSEnumerationResult.fromPaths(enumerationSettings.filter(paths));
		} catch (Exception e) {
			return FTPFSEnumerationResult.fromError(e);
		}
	}


	public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings settings) throws IOException, DKUSecurityException {
		FTPRemote remote = getRemote();
		String path = getPathInsideRoot(prefix);
		checkPathStaysInsideRoot(path);

		logger.info("Enumerate FTP: " + path);

		/* If pointing to a file */
		String rootLNT = PathUtils.makeLeadingNoTrailing(root);
		// Number of characters cut from each remote path to make it relative to the root. For root
		// "/data", prefixLength is 5 and "/data/a.csv" becomes "/a.csv". For root "/", it is 0 and
		// paths are kept as they are.
		int prefixLength = "/".equals(rootLNT) ? 0 : rootLNT.length();
		RemoteFileUtils.RemoteFile prefixF = remote.get(path);
		if (prefixF != null && !prefixF.isDirectory()) {
			String relativePath = PathUtils.makeLeadingNoTrailing(prefixF.path()).substring(prefixLength);
			// When the prefix is the root itself and the root is a file, the relative path is
			// empty and is reported as "/".
			if (StringUtils.isBlank(relativePath)) {
				relativePath = "/";
			}
			return Lists.newArrayList(new FSPath(relativePath, prefixF.size(), prefixF.mtime()));
		}

		/* then enumerate */
		try {
			List<FSPath> ret = new ArrayList<>();
			for (RemoteFileUtils.RemoteFile f: remote.enumerate(path, MAX_RECURSION_DEPTH, settings, prefixLength)) {
				String relPath = PathUtils.makeLeadingNoTrailing(f.path()).substring(prefixLength);
				// Bad file names (hidden files, unless settings allow them) and bad paths are
				// skipped before the limit check, so they do not count toward enumerationLimit.
				if (FSDatasetUtils.isBadFile(f.basename(), settings.showHiddenFiles) || FSDatasetUtils.isBadPath(relPath))
					continue;

				if (ret.size() + 1 > enumerationLimit) {
					throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this FTP location (> %d). Enumeration aborted.", enumerationLimit));
				}
				ret.add(new FSPath(relPath, f.size(), f.mtime()));
			}
			return ret;
		} catch (FileNotFoundException e) {
			return null;
		}

	}

	@Override
	public FSPathOrDirectory stat(String prefix) throws IOException, DKUSecurityException {

		PathUtils.ensurePathStaysWithinRoot(prefix);
		FTPRemote remote = getRemote();
		String path = getPathInsideRoot(prefix);
		checkPathStaysInsideRoot(path);

		String datasetRootPath;
		try {
			// The root's own server-side path is looked up first, because the path returned for
			// the target is made relative by stripping that prefix. If the root is missing, the
			// method logs an error and returns null.
			RemoteFileUtils.RemoteFile datasetRoot = remote.get(root);
			if (datasetRoot == null)
				throw new FileNotFoundException();
			datasetRootPath = datasetRoot.path();
			if (datasetRootPath == null)
				throw new FileNotFoundException();
		} catch (FileNotFoundException e) {
			logger.error("Dataset root path does not exist : " + root, e);
			return null;
		}

		RemoteFileUtils.RemoteFile status = null;
		try {
			status = remote.get(path);
		} catch (FileNotFoundException e) {
			return null;
		}

		if (status == null)
			return null;

		// For example, a root path "/data" and a status path "/data/x/y.csv" give "/x/y.csv". A
		// status path outside the root prefix is kept whole, and a leading slash is added if it is
		// missing.
		String filePathInDataset = status.path().startsWith(datasetRootPath) ? status.path().substring(datasetRootPath.length()) : status.path();
		if (!filePathInDataset.startsWith("/"))
			filePathInDataset = "/" + filePathInDataset;

		return new FSPathOrDirectory(filePathInDataset, status.size(), status.mtime(), status.isDirectory());
	}

	@Override
	public void deleteRecursive(String prefix) throws IOException, DKUSecurityException {
		checkConnectionWritability();
		PathUtils.ensurePathStaysWithinRoot(prefix);
		FTPRemote remote = getRemote();
		String path = getPathInsideRoot(prefix);
		checkPathStaysInsideRoot(path);
		remote.forceRemove(path, true);
	}

	/**
	 * Shared by moveFile and moveDirectory. It fails if the destination already exists, creates
	 * the destination's parent directory, and then does a single server-side rename, turning a
	 * false result into an IOException.
	 */
	private void rename(String from, String to) throws IOException, DKUSecurityException {
		checkConnectionWritability();
		PathUtils.ensurePathStaysWithinRoot(from);
		PathUtils.ensurePathStaysWithinRoot(to);
		FTPRemote remote = getRemote();
		String fromPath = getPathInsideRoot(from);
		checkPathStaysInsideRoot(fromPath);
		String toPath = getPathInsideRoot(to);
		checkPathStaysInsideRoot(toPath);
		FSDatasetUtils.checkDestPathDoesNotExist(to, stat(to));
		ensureDirectory(PathUtils.getParent(to));
		if (!remote.rename(fromPath, toPath)) {
			throw new IOException("Failed to rename '" + from + "' to '" + to + "'");
		}
	}

	@Override
	public void moveDirectory(String from, String to) throws IOException, DKUSecurityException {
		rename(from, to);
	}

	@Override
	public void moveFile(String from, String to) throws IOException, DKUSecurityException {
		rename(from, to);
	}

	@Override
	public EnrichedInputStream read(String prefix) throws IOException, DKUSecurityException {
		PathUtils.ensurePathStaysWithinRoot(prefix);
		FTPRemote remote = getRemote();
		String path = getPathInsideRoot(prefix);
		checkPathStaysInsideRoot(path);
		RemoteFileUtils.RemoteFile remoteFile = remote.get(path);
		if (remoteFile != null) {
			return new RemoteFileEnrichedInputStream(this, remoteFile, path);
		}
		throw new IOException("File '" + prefix + "' doesn't exist");
	}

	/**
	 * Write stream that owns its own FTP client. The closed flag makes close idempotent, so a
	 * second close neither reaches the wrapped stream nor closes the client again.
	 */
	class SeparateClientFTPRemoteOutputStream extends OutputStreamWrapper {
		protected boolean closed = false;
		private final FTPRemote streamRemote;

		SeparateClientFTPRemoteOutputStream(FTPRemote streamRemote, OutputStream out) {
			super(out);
			this.streamRemote = streamRemote;
		}

		@Override
		public void close() throws IOException {
			if (closed)
				return;
			closed = true;
			try {
				super.close();
			} finally {
				streamRemote.close();
			}
		}
	}

	@Override
	public OutputStream write(String prefix) throws IOException, DKUSecurityException {
		checkConnectionWritability();
		PathUtils.ensurePathStaysWithinRoot(prefix);
		FTPRemote remote = getRemote();
		String path = getPathInsideRoot(prefix);
		checkPathStaysInsideRoot(path);
		// Parent directories are created through the shared client before the transfer starts. The
		// result of mkdirs is ignored here, so any failure surfaces when the upload opens.
		remote.mkdirs(PathUtils.getParent(path));
		// The upload runs on a separate client that the returned stream owns, leaving the shared
		// client free. If the upload cannot be opened, that client is closed before the error is
		// rethrown.
		FTPRemote streamRemote = createRemote();
		OutputStream out;
		try {
			out = streamRemote.getOutputStream(path);
		} catch (Throwable t) {
			streamRemote.close();
			throw t;
		}
		return new SeparateClientFTPRemoteOutputStream(streamRemote, out);
	}

	private void checkConnectionWritability() {
		if (!connection.allowWrite) {
			throw new IllegalArgumentException("Cannot write on connection " + connection.name);
		}
	}

	@Override
	public void setLastModified(String prefix, long lastModified) throws IOException, DKUSecurityException {
		PathUtils.ensurePathStaysWithinRoot(prefix);
		FTPRemote remote = getRemote();
		String path = getPathInsideRoot(prefix);
		checkPathStaysInsideRoot(path);
		remote.setLastModified(path, lastModified);
	}

    private static DKULogger logger = DKULogger.getLogger("dku.fsproviders.ftp");
}
