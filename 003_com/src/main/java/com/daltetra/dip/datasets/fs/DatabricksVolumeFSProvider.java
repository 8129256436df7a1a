/*
 * Exposes one Databricks Unity Catalog volume, under an optional sub-path and connection chroot,
 * as a filesystem of relative paths, using the Databricks SDK Files API for metadata, listing,
 * download, upload and delete. Every public operation turns its relative path into an absolute
 * "/Volumes/catalog/schema/volume/..." path through makePath, which refuses results outside the
 * computed root. Reads and metadata share one lazily built FilesAPI client. Each write builds its
 * own client and streams through a pipe into a background upload thread. Moves are
 * copy-then-delete, and every mutating call first checks that the connection allows writes.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithDatabricksCredentials;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.DateUtils;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.error.platform.NotFound;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.service.files.DirectoryEntry;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.service.files.FilesAPI;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.service.files.GetMetadataResponse;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.service.files.UploadRequest;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DatabricksVolumeFSProvider implements BlobLikeFSProvider, PathToURIConverter {

	/**
	 * Result of a recursive enumeration, built by one of three factories: a list of paths, an
	 * error captured from the walk, or an empty result when the prefix does not exist.
	 */
	static class DatabricksVolumeFSEnumerationResult extends AbstractFSEnumerationResult {
		public DatabricksVolumeFSEnumerationResult() {
			super();
		}
		public DatabricksVolumeFSEnumerationResult(List<FSPath> paths) {
			super(paths);
		}
		public DatabricksVolumeFSEnumerationResult(Throwable t) {
			super(t);
		}
		private static DatabricksVolumeFSEnumerationResult fromError(Throwable t) {
			return new DatabricksVolumeFSEnumerationResult(t);
		}
		private static DatabricksVolumeFSEnumerationResult fromPaths(List<FSPath> paths) {
			return new DatabricksVolumeFSEnumerationResult(paths);
		}
		private static DatabricksVolumeFSEnumerationResult fromNonExistingPrefix() {
			return new DatabricksVolumeFSEnumerationResult();
		}
	}

	/**
	 * Read stream over a single volume file whose size, name and last-modified time come from the
	 * FSPath found by stat, so no metadata call is repeated here.
	 */
	class DatabricksVolumeEnrichedInputStream extends AutoEnrichedInputStream {

		private final String fullPath;
		private final FilesAPI client;

		public DatabricksVolumeEnrichedInputStream(FilesAPI client, String pathWithinProvider, FSPath path)
				throws IOException {
			super(path.getSize(), pathWithinProvider,  FilenameUtils.getName(path.path()), path.path(), path::getLastModified);
			this.client = client;
			// Resolved once here against the provider root, so every later open downloads the same
			// absolute path.
			this.fullPath = makePath(path.path(), false);
		}

		@Override
		protected InputStream getBasicInputStream() throws IOException, CodedException, DKUSecurityException {
			logger.info("Getting full stream");
			return this.getBasicHeadInputStream(this.size());
		}

		@Override
		protected InputStream getBasicHeadInputStream(long size) throws IOException, CodedException, DKUSecurityException {
			logger.info("Getting range on " + size);
			return client.download(this.fullPath).getContents();
		}
	}

    /**
     * Turns a push-style OutputStream into the SDK's pull-style upload. The caller writes into a
     * PipedOutputStream, and this thread hands the connected PipedInputStream to FilesAPI.upload.
     * The upload ends only when the returned stream is closed.
     */
    public class DatabricksVolumeWriteThread extends Thread {

    	private final FilesAPI writeClient;
        private final String path;
		private final String fileName;
        private final PipedInputStream pin;
        private final PipedOutputStream pos;
	    /**
	     * Failure raised by the upload, set on the writer thread and read by the caller's thread
	     * only after join, which makes the write visible.
	     */
	    private Throwable thrown;

    	public DatabricksVolumeWriteThread(FilesAPI writeClient, String path, String fileName) throws IOException, DKUSecurityException {
    		this.writeClient = writeClient;
            this.path = path;
			this.fileName = fileName;
            this.pin = new PipedInputStream();
            this.pos = new PipedOutputStream();
            // Connected before the thread starts so the upload can read as soon as run begins; the
            // pipe's buffer is bounded, so the caller's writes block until the upload consumes
            // data.
            pos.connect(pin);
	    }

        public OutputStream getOutputStream() {
        	// The caller must close this stream. Closing ends the pipe, waits for the upload to
        	// finish and rethrows its failure; without the close the upload never sees end of
        	// stream.
        	return new FilterOutputStream(pos) {
        		 @Override
       	            public void close() throws IOException {
        			try {
                    	// Flushes and closes the pipe's write end, which gives the uploading
                    	// reader end of stream.
                    	super.close();
                    } finally {
                    	try {
                    		// Joins in a finally block so the thread is awaited even when closing
                    		// the pipe failed.
                    		DatabricksVolumeWriteThread.this.join();
                    	} catch (Exception e) {
                    		throw new IOException("Error while waiting for writer thread", e);
                    	}
                    }
        			// Checked only after join, so a failed upload always surfaces as an
        			// IOException from close.
        			if (DatabricksVolumeWriteThread.this.thrown != null) {
                        throw new IOException("Error in writer thread", DatabricksVolumeWriteThread.this.thrown);
                    }
        		 }

        	};
        }

        @Override
	    public void run() {
            try {
                UploadRequest uploadRequest = new UploadRequest().setFilePath(this.path).setContents(this.pin);
                writeClient.upload(uploadRequest);
            } catch (Throwable e) { 
            	logger.error("Failed to write data", e);
            	thrown = e;
            } finally {
            	// Closing the read end makes further writes by the caller fail with an
            	// IOException, so the caller does not block forever on a full pipe once the upload
            	// has stopped.
            	IOUtils.closeQuietly(pin);
            }
	    }
    }
    
    private final DatabricksVolumeConnection conn;
    private final String pathInVolume;
    private final String pathInDBFS;
    private final String volume;
    /**
     * "/Volumes/<catalog>/<schema>/<volume>", the absolute root of the volume before any sub-path.
     */
    private final String volumeRoot;
    private final AuthCtx authCtx;
    /**
     * Cap on entries per listing, read from the app parameters and defaulting to 1,000,000.
     */
    private final int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1000 * 1000);
    /**
     * Shared lazy client, set only through the synchronized initClientIfNeeded.
     */
    private FilesAPI client;

    public DatabricksVolumeFSProvider(AuthCtx authCtx, DSSConnection conn, String pathInVolume, String volume) throws CodedIOException, DKUSecurityException {
        this.authCtx = authCtx;
        assert conn instanceof DatabricksVolumeConnection;
        this.conn = (DatabricksVolumeConnection) conn;
        this.volume = volume;
		// With catalog "c", schema "s" and volume "v", this gives "/Volumes/c/s/v".
		this.volumeRoot = String.format("/Volumes/%s/%s/%s", this.conn.params.catalog, this.conn.params.schema, volume);

        if (StringUtils.isBlank(volume)) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_CONFIG, "Volume to read is not defined");
        }

        pathInVolume = StringUtils.trimToEmpty(pathInVolume);
        // Rejects a bare "..", plus any ".." that begins or ends a segment, such as "../x",
        // "a/../b" or "x/..", before the chroot and canonicalisation steps run.
        if (pathInVolume.equals("..") || pathInVolume.contains("../") || pathInVolume.contains("/..")) {
            logger.error("Forbidden '..' segment in Databricks volume filesystem path, path='" + pathInVolume + "'");
            throw new DKUSecurityException("Forbidden '..' segment in Databricks volume filesystem path")
                .withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }

        // The chroot is applied first and the result canonicalised, then given a leading slash and
        // no trailing one, so pathInDBFS below is always root plus "/sub/path" or just the root.
        this.pathInVolume = PathUtils.makeLeadingNoTrailing(PathUtils.canonical(ChrootUtils.getChrootedPath(this.conn.params.chroot, pathInVolume, false)));
        this.pathInDBFS = PathUtils.makeLeadingNoTrailing(volumeRoot + this.pathInVolume);

        logger.info("Created Databricks FS provider volume=" + volume + " path=" + this.pathInVolume);
    }

    private void checkConnectionWritability() {
    	if (!this.conn.allowWrite) {
    		throw new IllegalArgumentException("Cannot write on connection " + this.conn.name);
    	}
    }
    
    @Override
    public void close() throws IOException {
        // no-op
    }

    /**
     * Joins a provider-relative path onto pathInDBFS and throws IllegalArgumentException if the
     * result no longer starts with the root. Directory paths pass true to PathUtils.slashes and
     * files pass null, which sets how the trailing slash is treated.
     */
    private String makePath(String path, boolean isDir) {
		String cleanPath = PathUtils.concatLNT(pathInDBFS, path);
		if (!cleanPath.startsWith(pathInDBFS)) {
			throw ErrorContext.iae("Cannot reach outside " + pathInDBFS);
		}
		return PathUtils.slashes(cleanPath, true, isDir ? true : null, true, "");
	}

    /**
     * Synchronized so concurrent first calls build a single client that later calls reuse.
     */
    private synchronized FilesAPI initClientIfNeeded() throws IOException, DKUSecurityException {
    	if (client == null) {
    		client = new FilesAPI(conn.getApiClient(authCtx));
    	}
    	return client;
    }
    
    @Override
    public FSBrowsePath browse(String path, FSBrowseStrategy strategy) throws IOException, DKUSecurityException, CodedException {
		FilesAPI client = initClientIfNeeded();
        FSBrowsePath ret = FSBrowsePath.makeRoot(path, false);

        // stat resolves whether the path exists and whether it is a file or a directory; a missing
        // path yields exists=false and no listing.
        FSPathOrDirectory p = stat(path);
        if (p == null) {
        	ret.exists = false;
        	return ret;
        }
        ret.exists = true;

        // A file is returned on its own under the FILE and FILE_OR_DIRECTORY strategies; under any
        // other strategy, or when the path is a directory, the listing below runs.
        if ((strategy == FSBrowseStrategy.FILE_OR_DIRECTORY || strategy == FSBrowseStrategy.FILE) && !p.isDirectory) {
            ret.directory = false;
            ret.size = p.getSize();
            ret.directory = false;
            ret.lastModified = p.getLastModified();
            return ret;
        }

        ret.directory = true;

		String dirPath = makePath(path, true);
		for (DirectoryEntry f : client.listDirectoryContents(dirPath)) {
			// Entry paths come back absolute, so the length of dirPath is cut off to leave a name
			// relative to the browsed directory; for "/Volumes/c/s/v/data/" and entry
			// "/Volumes/c/s/v/data/a.csv" this leaves "a.csv".
			String relPath = PathUtils.makeNotLeadingNoTrailing(f.getPath().substring(dirPath.length()));
			// Directories and files both count toward the limit; with the default of 1,000,000,
			// adding the 1,000,001st child throws.
			if ((ret.children.size() + 1) > enumerationLimit) {
				throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this Databricks Volume location (> %d). Enumeration aborted.", enumerationLimit));
			}
			if (f.getIsDirectory() != null && f.getIsDirectory()) {
				// Directories get size 0 and last-modified -1, the same values stat uses for
				// directories.
				ret.children.add(FSBrowsePath.makeChild(ret, relPath, true, 0, -1));
			} else {
				ret.children.add(FSBrowsePath.makeChild(ret, relPath, false, f.getFileSize(), f.getLastModified()));
			}
		}

        return ret;
    }

    @Override
    public DatabricksVolumeFSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings enumerationSettings)
            throws IOException, CodedException, DKUSecurityException {
        // A missing prefix gives an empty result, and a plain file gives a one-element result
        // without any listing.
        FSPathOrDirectory p = stat(prefix);
        if (p == null) {
        	return DatabricksVolumeFSEnumerationResult.fromNonExistingPrefix();
        }

        if (!p.isDirectory) {
            return DatabricksVolumeFSEnumerationResult.fromPaths(Lists.newArrayList(p));
        }

        try {
            prefix = PathUtils.makeLeadingNoTrailing(prefix);
            List<FSPath> list = new ArrayList<>();
            enumerateRec(prefix, prefix, list);
            return DatabricksVolumeFSEnumerationResult.fromPaths(list);
        } catch (Exception e) {
            return DatabricksVolumeFSEnumerationResult.fromError(e);
        }
    }
    
    /**
     * Depth-first walk that collects only files into paths; directories are recursed into but
     * never added themselves.
     */
    private void enumerateRec(String dirPath, String prefix, List<FSPath> paths) throws IOException, DKUSecurityException {
		FilesAPI client = initClientIfNeeded();
		String fullPath = makePath(dirPath, true);
		String fullBase = makePath("/", true);
		for (DirectoryEntry f : client.listDirectoryContents(fullPath)) {
			// Paths are cut against the provider root, not against dirPath, so each relPath is
			// root-relative and can be passed straight back to makePath on recursion.
			String relPath = PathUtils.makeLeadingNoTrailing(f.getPath().substring(fullBase.length()));
			logger.info("Got "  + f.getPath() + " relPath=" + relPath);

			FSPathOrDirectory child;
			if (f.getIsDirectory() != null && f.getIsDirectory()) {
				child = new FSPathOrDirectory(relPath, 0, -1, true);
			} else {
				child = new FSPathOrDirectory(relPath,  f.getFileSize(), f.getLastModified(), false);
			}

			if (child.isDirectory) {
				String path = PathUtils.makeLeadingNoTrailing(relPath);
				logger.info("  recurse into " + path);
				enumerateRec(path, prefix, paths);

			} else {
				// The limit is checked against the shared list across the whole recursion, so it
				// caps the total number of files, not each directory.
				if ((paths.size() + 1) > enumerationLimit) {
					throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this Databricks Volume location (> %d). Enumeration aborted.", enumerationLimit));
				}
				paths.add(child);
			}
		}
    }

    @Override
    public FSPathOrDirectory stat(String path) throws IOException, CodedException, DKUSecurityException {
		FilesAPI client = initClientIfNeeded();
		String fullPath = makePath(path, false);
		try {
			GetMetadataResponse metadata = client.getMetadata(fullPath);
			// The last-modified value is an HTTP date string, parsed here into epoch milliseconds.
			return new FSPathOrDirectory(PathUtils.makeLeadingNoTrailing(path), metadata.getContentLength(), DateUtils.parseDate(metadata.getLastModified()).getTime(), false);			
		} catch (NotFound e) {
			try {
				client.getDirectoryMetadata(fullPath);
				return new FSPathOrDirectory(PathUtils.makeLeadingNoTrailing(path), 0, -1, true);
			} catch (Exception ee) {
				return null;
			}
		}
    }

    @Override
    public boolean fileExists(String path) throws IOException, CodedException, DKUSecurityException {
		FilesAPI client = initClientIfNeeded();
		String fullPath = makePath(path, false);
		try {
			client.getMetadata(fullPath);
			return true;
		} catch (NotFound e) {
			try {
				client.getDirectoryMetadata(fullPath);
				return true;
			} catch (Exception ee) {
				return false;
			}
		}
    }

    public boolean directoryExists(String path) throws IOException, CodedException, DKUSecurityException {
		FilesAPI client = initClientIfNeeded();
		String fullPath = makePath(path, false);
		try {
			client.getDirectoryMetadata(fullPath);
			return true;
		} catch (Exception ee) {
			return false;
		}
    }

    @Override
    public EnrichedInputStream read(String path) throws IOException, CodedException, DKUSecurityException {
		FilesAPI client = initClientIfNeeded();
        logger.info("Getting Databricks volume stream on " + path);
        FSPathOrDirectory object = stat(path);
        if (object == null) {
            throw new IOException("No file at " + path);
        }
        return new DatabricksVolumeEnrichedInputStream(client, path, object);
    }

    @Override
    public OutputStream write(String path) throws IOException, CodedException, DKUSecurityException {
        checkConnectionWritability();
		FilesAPI client = new FilesAPI(conn.getApiClient(authCtx));
		String writePath = makePath(path, false);
		String fileName = PathUtils.getLastPathSegment(writePath);
        logger.info("Pushing Databricks volume stream on " + path);
        DatabricksVolumeWriteThread writerThread = new DatabricksVolumeWriteThread(client, writePath, fileName);
        writerThread.start();
    	return writerThread.getOutputStream();
    }

    @Override
    public void setLastModified(String path, long lastModified) throws IOException, CodedException, DKUSecurityException {
        // not supported by Databricks volume FS
    }

    /**
     * The directory test runs first because fileExists also returns true for directories. A path
     * that is neither a file nor a directory is logged, not treated as an error.
     */
    @Override
    public void deleteRecursive(String path) throws IOException, CodedException, DKUSecurityException {
        checkConnectionWritability();
        logger.infoV("Deleting recursively %s", path);
        PathUtils.ensurePathStaysWithinRoot(path);

        if (directoryExists(path)) {
        	String fullPath = makePath(path, true);
            if (!deleteRec(fullPath)) {
                throw new IOException("Unable to delete " + path);
            }
        } else if (fileExists(path)) {
        	String fullPath = makePath(path, false);
            if (!doDeleteFile(fullPath, true)) {
                throw new IOException("Unable to delete " + path);
            }
        } else {
            logger.infoV("Nothing to delete, %s is not a file or directory", path);
        }
    }

    @Override
    public boolean deleteFile(String path) throws IOException, CodedException, DKUSecurityException {
        checkConnectionWritability();
        PathUtils.ensurePathStaysWithinRoot(path);
    	String fullPath = makePath(path, false);
        return doDeleteFile(fullPath, true);
    }

    /**
     * Returns false, after logging, on any delete failure instead of throwing; doLog controls only
     * the informational message.
     */
    private boolean doDeleteFile(String path, boolean doLog) throws IOException, DKUSecurityException {
		FilesAPI client = initClientIfNeeded();
        if (doLog) logger.infoV("Deleting file %s", path);
        try {
			client.delete(path);
			return true;
        } catch (Exception e) {
			logger.error("Unable to delete " + path, e);
        	return false;
        }
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException, CodedException, DKUSecurityException {
        checkConnectionWritability();
        PathUtils.ensurePathStaysWithinRoot(path);

        // Returns false without deleting anything when the path is not an existing directory.
        if (!directoryExists(path)) {
            return false;
        }

        String fullPath = makePath(path, true);
        return deleteRec(fullPath);
    }
    
    /**
     * Deletes the contents depth-first through child paths built from the entry names, then the
     * directory itself. The return value reflects only the final deleteDirectory call.
     */
    private boolean deleteRec(String dirPath) throws IOException, DKUSecurityException {
		FilesAPI client = initClientIfNeeded();
		for (DirectoryEntry f : client.listDirectoryContents(dirPath)) {
			String childPath = dirPath + "/" + f.getName();
			if (f.getIsDirectory() != null && f.getIsDirectory()) {
				deleteRec(childPath);
			} else {
				doDeleteFile(childPath, false);
			}
		}
		try {
			client.deleteDirectory(dirPath);
			return true;
		} catch (Exception e) {
			logger.error("Unable to delete " + dirPath, e);
			return false;
		}
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException, CodedException, DKUSecurityException {
        checkConnectionWritability();

        // Moving a path onto itself returns before any root check or copy.
        if (StringUtils.equals(from, to)) {
            return;
        }

        PathUtils.ensurePathStaysWithinRoot(from);
        PathUtils.ensurePathStaysWithinRoot(to);

        // Move by copying through the transferer
        FsToFsProviderTransferer transferer = new FsToFsProviderTransferer(this, this);
        transferer.transfer(from, to);
    }

    @Override
    public void moveFile(String from, String to) throws IOException, CodedException, DKUSecurityException {
        checkConnectionWritability();

        if (StringUtils.equals(from, to)) {
            return;
        }
        EnrichedInputStream eis = read(from);
        // try-with-resources closes the output stream, which waits for the upload and rethrows its
        // failure, before deleteFile runs. So the source is deleted only after the upload
        // succeeded.
        try (OutputStream os = write(to)) {
    		try (InputStream is = eis.rawStream()) {
                IOUtils.copy(is, os);
    		} catch (InterruptedException e) {
    			throw new IOException("Interrupted while transferring", e);
    		} catch (IOException e) {
    			throw e;
    		} catch (Exception e) {
    			throw new IOException("Failed to transfer", e);
    		}
        }
        deleteFile(from);
    }

    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, CodedException, DKUSecurityException {
        Map<String, String> ret = Maps.newHashMap();
        ret.put("volume", volume);
        ret.put("root", pathInDBFS);
        // Token and proxy details are added only when the caller asks for them and the
        // connection's details are readable by this auth context.
        if (withSensitiveInfo && conn.detailsReadableBy(authCtx)) {
			ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials cred = conn.getFullyResolvedCredentials_fsLike(
					new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials.class);
			ret.put("personalToken", cred.personalToken);
			ret.put("oauth2AccessToken", cred.oauth2AccessToken);
			ret.put("authType", cred.authType.name());
			ProxyUtils.applyProxySettings(conn.getProxySettings(), ret);
        }
        return ret;
    }

	@Override
	public String convertPathToURI(String path) {
		// Builds a "dbfs:" URI from the absolute volume root joined with the relative path, with
		// slashes normalised by PathUtils.slashes.
		return "dbfs:" + PathUtils.slashes(pathInDBFS + "/" + path, true, false, true, "/");
	}

	@Override
	public String getRootWithinBucket() throws IOException, DKUSecurityException {
		// Returns the sub-path inside the volume, not the full "/Volumes/..." path.
		return this.pathInVolume;
	}

	@Override
	public void waitUntilReadable(String path) throws IOException, CodedException {
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.fs.databricksVolume");

}
