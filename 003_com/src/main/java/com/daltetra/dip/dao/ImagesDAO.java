/*
 * Stores and serves pictures for projects, users, apps, promoted content, workspaces and other
 * objects, in two tiers: original images and resized copies. Originals for most types go through
 * the current transaction from TransactionContext as RelFile paths built by originalPictureFile.
 * Resized copies, captured thumbnails and workspace originals are plain files under directories
 * from ApplicationConfigurator. Paths built from keys and ids pass through childWithin, so a key
 * or id cannot point outside its base folder. removeOriginalImage clears the resized cache folder
 * before it deletes the original.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.io.ByteStreams;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.springframework.stereotype.Service;

@Service
public class ImagesDAO {
	
	/**
	 * Folder name used both for promoted-content originals in transaction storage and for their
	 * resized copies under caches.
	 */
	private static final String PROMOTED_CONTENT_PICTURES_FOLDER = "promoted-content-pictures";
	/**
	 * Folder name for workspace originals, directly under the configured root, and for their
	 * resized copies under caches.
	 */
	private static final String WORKSPACE_THUMBNAILS_FOLDER = "workspace-thumbnails";
	/**
	 * Inserted between image id and extension in workspace original file names, e.g.
	 * img1-original.bin when the MIME type is unknown.
	 */
	private static final String WORKSPACE_ORIGINAL_SUFFIX = "-original";
	/**
	 * Type string that routes resized, cleared and original workspace images to the
	 * workspace-thumbnails folders instead of project folders.
	 */
	public static final String WORKSPACE_OBJECT_IMAGE_TYPE = "WORKSPACE_OBJECT";
	
	/**
	 * Resolves names one level at a time from base, and each name may contain separators. A step
	 * is rejected when its normalized absolute path equals its parent or does not lie under it:
	 * with base /data, the name ".." or "." throws IllegalArgumentException, while "a/b" yields
	 * /data/a/b. Because the check runs at every step, a later name cannot climb out of an earlier
	 * folder.
	 */
	private static File childWithin(File base, String... names) {
		File current = base;
		for (String name : names) {
			File child = new File(current, name);
			// Both sides are made absolute and normalized so that relative bases and ".." segments
			// compare correctly.
			java.nio.file.Path parentPath = current.toPath().toAbsolutePath().normalize();
			java.nio.file.Path childPath = child.toPath().toAbsolutePath().normalize();
			if (childPath.equals(parentPath) || !childPath.startsWith(parentPath)) {
				throw new IllegalArgumentException("Invalid path element: " + name);
			}
			current = child;
		}
		return current;
	}

	/**
	 * Cache folder for one object's resized images under caches/pictures/<projectKey>; e.g.
	 * DATASET with id d1 in project P gives P/DATASET-d1.
	 */
	private File resizedCacheObjectFolder(String projectKey, String type, String id) {
		// App image types ignore the given project key. It is derived from an id of the form
		// PROJECT_..., and the folder name is the lowercased type plus -template, so there is one
		// folder per project and app type.
		if ("APP".equals(type) || "APPFULL".equals(type) || "APP_INSTANCE".equals(type) || "APP_BANNER".equals(type)) {
			if (id.startsWith("PROJECT_")) {
				projectKey = AppsService.getProjectKey(id);
				return childWithin(ApplicationConfigurator.getFile("caches", "pictures"), projectKey, type.toLowerCase() + "-template");
			} else {
				throw new IllegalArgumentException("AppId not recognized: " + id);
			}
		} else {
			return childWithin(ApplicationConfigurator.getFile("caches", "pictures"), projectKey, type + "-" + id);
		}
	}
	
	/**
	 * Relative path of the original image inside transaction storage. Each type has its own layout
	 * and blank-argument checks, and Preconditions throws IllegalArgumentException when a checked
	 * key or id is blank.
	 */
	private RelFile originalPictureFile(String projectKey, String type, String id) {
		switch (type) {
			case "PROJECT":
				Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
				return new RelFile("projects", projectKey, "pictures", "project-original.png");
			case "PUBLISHED_PROJECT":
				Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Published project key is not specified");
				return new RelFile("project-deployer", "projects", "pictures", projectKey + "-original.png");
			case "USER":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "User id is not specified");
				return new RelFile("user-pictures", id + "-original.png");
			case "APP":
			case "APPFULL":
			case "APP_INSTANCE":
			case "APP_BANNER":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "App id is not specified");
				if (id.startsWith("PROJECT_")) {
					// Same derivation as in resizedCacheObjectFolder, so an app's original and its
					// cache land under the same project key.
					projectKey = AppsService.getProjectKey(id);
					return new RelFile("projects", projectKey, "pictures", type.toLowerCase() + "-original.png");
				} else {
					throw new IllegalArgumentException("AppId not recognized: " + id);
				}
			case "IMAGE_DISPLAY_TILE":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "Image display tile id is not specified");
				return new RelFile("projects", projectKey, "pictures", "image-display-tiles", id + "-original.png");
			case "ARTICLE":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "Article id is not specified");
				return new RelFile("projects", projectKey, "thumbnails", "wikis", id + "-original.png");
			case "DASHBOARD":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "Dashboard id is not specified");
				return new RelFile("projects", projectKey, "thumbnails", "dashboards", id + "-original.png");
			case "WEB_APP":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "WebApp id is not specified");
				return new RelFile("projects", projectKey, "thumbnails", "webapps", id + "-original.png");
			case "DATASET":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "Dataset id is not specified");
				return new RelFile("projects", projectKey, "thumbnails", "datasets", id + "-original.png");
			case "PROMOTED_CONTENT":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "Promoted content image id is not specified");
				return new RelFile(PROMOTED_CONTENT_PICTURES_FOLDER, id + "-original.png");
			// Any other type gets a per-object folder, e.g. type FOO, id c1 and project P give
			// projects/P/pictures/FOO-c1/original.png.
			default:
				Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
				Preconditions.checkArgument(StringUtils.isNotBlank(id), type + " id is not specified");
				return new RelFile("projects", projectKey, "pictures", type + "-" + id, "original.png");
		}
	}

	/**
	 * Cached resized copy for one size label, stored as <size>.png. User and promoted-content
	 * caches are keyed by id only, workspace caches by workspace key then id, and the rest use
	 * resizedCacheObjectFolder.
	 */
	private File resizedPictureFile(String projectKey, String type, String id, String size) {
		if (type.equals("USER")) {
			return childWithin(ApplicationConfigurator.getFile("caches", "user-pictures"), id, size + ".png");
		} else if (type.equals("PROMOTED_CONTENT")) {
			return childWithin(ApplicationConfigurator.getFile("caches", PROMOTED_CONTENT_PICTURES_FOLDER), id, size + ".png");
		} else if (type.equals(WORKSPACE_OBJECT_IMAGE_TYPE)) {
			return childWithin(ApplicationConfigurator.getFile("caches", WORKSPACE_THUMBNAILS_FOLDER), projectKey, id, size + ".png");
		} else {
			return DKUFileUtils.getWithin(resizedCacheObjectFolder(projectKey, type, id), size + ".png");
		}
	}

	/**
	 * Deletes the whole cache folder that holds every size of one object, using the same layout as
	 * resizedPictureFile. It returns the folder's absolute path, or an empty string when no such
	 * folder existed; cleanupPromotedContentImages relies on that to report what it removed.
	 * Synchronized on this instance, as is clearProjectCachedPictures.
	 */
	public synchronized String clearCachedPictures(String projectOrWorkspaceKey, String type, String id) throws IOException {
		File f = null;
		if (type.equals("USER")) {
			f = childWithin(ApplicationConfigurator.getFile("caches", "user-pictures"), id);
		} else if (type.equals("PROMOTED_CONTENT")) {
			f = childWithin(ApplicationConfigurator.getFile("caches", PROMOTED_CONTENT_PICTURES_FOLDER), id);
		} else if (type.equals(WORKSPACE_OBJECT_IMAGE_TYPE)) {
			f = childWithin(ApplicationConfigurator.getFile("caches", WORKSPACE_THUMBNAILS_FOLDER), projectOrWorkspaceKey, id);
		} else {
			f = resizedCacheObjectFolder(projectOrWorkspaceKey, type, id);
		}
		if (f.isDirectory()) {
			DKUFileUtils.deleteDirectory(f);
			return f.getAbsolutePath();
		} else {
			return "";
		}
	}
	
	/**
	 * Drops every cached resized image of a project, since resizedCacheObjectFolder places them
	 * all under caches/pictures/<projectKey>.
	 */
	public synchronized void clearProjectCachedPictures(String projectKey) throws IOException {
		File f = childWithin(ApplicationConfigurator.getFile("caches", "pictures"), projectKey);
		if (f.isDirectory()) {
			DKUFileUtils.deleteDirectory(f);
		}
	}
	
	/**
	 * Returns a stream on the cached resized file, or null when that size has not been stored;
	 * lastModified is set only on a hit. The caller owns the stream and must close it.
	 */
	public InputStream getResizedImage(String projectKey, String type, String id, String size, MutableLong lastModified) throws IOException {
		File f = resizedPictureFile(projectKey, type, id, size);
		if (f.isFile()) {
			lastModified.setValue(f.lastModified());
			return new FileInputStream(f);
		} else return null;
	}
	
	/**
	 * Reads the original through the current read transaction and loads it fully into memory.
	 * Returns null and leaves lastModified untouched when there is no original.
	 */
	public InputStream getOriginalImage(String projectKey, String type, String id, MutableLong lastModified) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		RelFile rf = originalPictureFile(projectKey, type, id);
		if (t.isFile(rf)) {
			lastModified.setValue(t.getLastModified(rf));
			return new ByteArrayInputStream(t.readBytes(rf));
		} else return null;
	}
	
	/**
	 * Uses the original's last-modified time as its hash; returns 0 when there is no original.
	 */
	public long getOriginalImageHash(String projectKey, String type, String id) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		RelFile rf = originalPictureFile(projectKey, type, id);
		if (t.isFile(rf)) {
			return t.getLastModified(rf);
		} else return 0L;
	}
	
	/**
	 * Writes or overwrites one cached size and creates missing parent folders first; imgData is
	 * read to its end but not closed here.
	 */
	public void setResizedImage(String projectKey, String type, String id, InputStream imgData, String size) throws IOException {
		File f = resizedPictureFile(projectKey, type, id, size);
		DKUFileUtils.mkdirsParent(f);
		try (FileOutputStream fos = new FileOutputStream(f)) {
			IOUtils.copy(imgData, fos);
		}
	}
	
	/**
	 * Replaces the original in the current write transaction. Any existing file is deleted first,
	 * so a null imgData leaves the original deleted.
	 */
	public void setOriginalImage(String projectKey, String type, String id, InputStream imgData) throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		RelFile file = originalPictureFile(projectKey, type, id);
		if (t.exists(file)) {
			t.deleteFile(file);
		}
		if (imgData != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copy(imgData, baos);
			t.writeBytes(file, baos.toByteArray());
		}
	}
	
	/**
	 * Deletes every promoted-content original whose id is not in imagesToKeep, together with its
	 * resized cache folder. Returns the absolute paths of deleted cache folders mixed with the
	 * leaf names of deleted originals.
	 */
	public Set<String> cleanupPromotedContentImages(Set<String> imagesToKeep) throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		
		Set<String> deletedFilesAndDirectories = new HashSet<>();
		
		RelFile folder = new RelFile(PROMOTED_CONTENT_PICTURES_FOLDER);
			
		if (t.isDirectory(folder)) {
			for (RelFile file : t.listFilesUnordered(folder)) {
				String fileName = file.getLeafName();
				if (StringUtils.isBlank(fileName)) {
					continue;
				}
				// Only files named <id>-original.png are considered, e.g. abc-original.png gives
				// id abc; other files are left alone.
				if (fileName.endsWith("-original.png")) {
					int suffixIndex = fileName.lastIndexOf("-original.png");
					String imageId = fileName.substring(0, suffixIndex);
					if (StringUtils.isBlank(imageId)) {
						continue;
					}
					// The empty project key passed below has no effect, because the
					// PROMOTED_CONTENT branch of clearCachedPictures does not use it.
					if (!imagesToKeep.contains(imageId)) {
						// Remove cached folder entry first
						String deletedCacheDirectory = clearCachedPictures("", "PROMOTED_CONTENT", imageId);
						if (StringUtils.isNotBlank(deletedCacheDirectory)) {
							deletedFilesAndDirectories.add(deletedCacheDirectory);
						}
						// Remove 'file'
						t.deleteFile(file);
						deletedFilesAndDirectories.add(fileName);
					}
				}
			}
		}
		return deletedFilesAndDirectories;
	}

	/**
	 * Removes the cache folder and the original file of each listed workspace image. A blank
	 * workspace key or a null or empty list does nothing, and blank ids are skipped.
	 */
	public void deleteWorkspaceImages(String workspaceKey, List<String> imagesToRemove) throws IOException {
		if (StringUtils.isBlank(workspaceKey) || imagesToRemove == null || imagesToRemove.isEmpty()) {
			return;
		}
		for (String imageId : imagesToRemove) {
			if (StringUtils.isBlank(imageId)) {
				continue;
			}
			clearCachedPictures(workspaceKey, WORKSPACE_OBJECT_IMAGE_TYPE, imageId);
			// The original's extension depends on its MIME type, so the file is found by pattern
			// rather than built.
			File originalFile = getWorkspaceOriginalPictureFile(workspaceKey, imageId);
			if (originalFile != null) {
				java.nio.file.Files.deleteIfExists(originalFile.toPath());
			}
		}
	}

	/**
	 * Removes both the originals folder and the cache folder of a whole workspace; each is skipped
	 * when it is not a directory.
	 */
	public void deleteAllWorkspaceImages(String workspaceKey) throws IOException {
		if (StringUtils.isBlank(workspaceKey)) {
			return;
		}
		File originalFolder = childWithin(ApplicationConfigurator.getFile("workspace-thumbnails"), workspaceKey);
		if (originalFolder.isDirectory()) {
			DKUFileUtils.deleteDirectory(originalFolder);
		}
		File cacheFolder = childWithin(ApplicationConfigurator.getFile("caches", WORKSPACE_THUMBNAILS_FOLDER), workspaceKey);
		if (cacheFolder.isDirectory()) {
			DKUFileUtils.deleteDirectory(cacheFolder);
		}
	}

	/**
	 * The cache is cleared before the original is deleted, and both steps run even when no
	 * original exists.
	 */
	public void removeOriginalImage(String projectKey, String type, String id) throws IOException {
		clearCachedPictures(projectKey, type, id);
		RWTransactionRef t = TransactionContext.retrieveWrite();
		RelFile file = originalPictureFile(projectKey, type, id);
		if (t.exists(file)) {
			t.deleteFile(file);
		}
	}

	/**
	 * Stores a workspace original directly on disk, outside transactions, as <id>-original<ext>
	 * under workspace-thumbnails/<workspaceKey>.
	 */
	public void setWorkspaceOriginalImage(String workspaceKey, String id, byte[] imgBytes, String mimeType) throws IOException {
		Preconditions.checkArgument(StringUtils.isNotBlank(workspaceKey), "Workspace key is not specified");
		Preconditions.checkArgument(StringUtils.isNotBlank(id), "Workspace image id is not specified");
		Preconditions.checkArgument(imgBytes != null, "Workspace image bytes are not specified");
		
		// A previous original is deleted first, because a different MIME type gives a different
		// extension and would otherwise leave a second matching file.
		File originalFile = getWorkspaceOriginalPictureFile(workspaceKey, id);

		if (originalFile != null) {
			java.nio.file.Files.deleteIfExists(originalFile.toPath());
		}

		MimeTypeUtils.MimeType outputMimeType = MimeTypeUtils.fromMimeType(mimeType);
		// Unknown MIME types fall back to .bin, and a missing leading dot is added, e.g. png
		// becomes .png.
		String extension = outputMimeType == null ? ".bin" : outputMimeType.extension;
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		File file = childWithin(ApplicationConfigurator.getFile(WORKSPACE_THUMBNAILS_FOLDER), workspaceKey, id + WORKSPACE_ORIGINAL_SUFFIX + extension);

		// Creates the workspace folder on the first write.
		java.nio.file.Files.createDirectories(file.toPath().getParent());

		try (java.io.OutputStream outputStream = java.nio.file.Files.newOutputStream(file.toPath())) {
			outputStream.write(imgBytes);
		}
	}

	/**
	 * Finds a workspace image's stored original by matching <id>-original.* in the workspace
	 * folder. Returns null when the folder is missing, nothing matches or listing fails. If
	 * several files match, the first from the directory stream is returned, and that order is not
	 * guaranteed.
	 */
	public File getWorkspaceOriginalPictureFile(String workspaceKey, String id) {
		File workspaceFolder = childWithin(ApplicationConfigurator.getFile(WORKSPACE_THUMBNAILS_FOLDER), workspaceKey);
		// Called only to validate id, throwing IllegalArgumentException if it would lead out of
		// the workspace folder; the result is discarded.
		childWithin(workspaceFolder, id + WORKSPACE_ORIGINAL_SUFFIX);
		if (!workspaceFolder.isDirectory()) {
			return null;
		}
		try (java.nio.file.DirectoryStream<java.nio.file.Path> candidates =
			 java.nio.file.Files.newDirectoryStream(workspaceFolder.toPath(), id + WORKSPACE_ORIGINAL_SUFFIX + ".*")) {
			Iterator<java.nio.file.Path> iterator = candidates.iterator();
			if (!iterator.hasNext()) {
				return null;
			}
			return iterator.next().toFile();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Deletes a project's image-display tiles whose id, the text before the first dash, is not in
	 * imagesToKeep; e.g. t1-original.png stays when t1 is kept. Files with no dash, or with a dash
	 * first, are always deleted. Does nothing when the tiles folder is missing.
	 */
	public void cleanupAppImageTiles(String projectKey, Set<String> imagesToKeep) throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		
		RelFile tilesDir = new RelFile("projects", projectKey, "pictures", "image-display-tiles");
		if (!t.isDirectory(tilesDir)) {
			return;
		}
		for (RelFile file : t.listFilesUnordered(tilesDir)) {
			String fileName = file.getLeafName();
			int dashIndex = fileName.indexOf('-');
			if (dashIndex > 0) {
				String imageId = fileName.substring(0, dashIndex);
				if (imagesToKeep.contains(imageId)) {
					continue;
				}
			}
			t.deleteFile(file);
		}
	}
	
	/**
	 * Captured thumbnails are plain files located by capturedThumbnailFile. Returns null for
	 * unsupported types or when none has been captured, and the caller must close the stream.
	 */
	public InputStream getCapturedThumbnail(String projectKey, String type, String id) throws IOException {
		File thumbnailFile = capturedThumbnailFile(projectKey, type, id);
		if (thumbnailFile != null && thumbnailFile.isFile()) {
			return new FileInputStream(thumbnailFile);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns 0 for unsupported types or a missing thumbnail.
	 */
	public long getCapturedThumbnailLastModified(String projectKey, String type, String id) {
		File rf = capturedThumbnailFile(projectKey, type, id);
		return rf != null && rf.isFile() ? rf.lastModified() : 0;
	}
	
	/**
	 * For unsupported types nothing is written and no exception is thrown. Otherwise parent
	 * folders are created and any existing thumbnail is overwritten.
	 */
	public void setCapturedThumbnail(String projectKey, String type, String id, InputStream imgData) throws IOException {
		Preconditions.checkNotNull(imgData, "imgData cannot be null");

		File file = capturedThumbnailFile(projectKey, type, id);

		if (file != null) {
			if (!file.getParentFile().exists()) {
				// A false result from mkdirs becomes an IOException here, instead of a failure
				// later when the file is opened.
				if (!file.getParentFile().mkdirs()) {
					throw new IOException("Unable to create directory");
				}
			}
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				ByteStreams.copy(imgData, outputStream);
			}
		}
	}
	
	/**
	 * Only ARTICLE, DASHBOARD, WEB_APP and DATASET have captured thumbnails, at
	 * thumbnails/<projectKey>/<kind>/<id>.png. Other types give null, and every caller in this
	 * class checks for it.
	 */
	private File capturedThumbnailFile(String projectKey, String type, String id) {
		switch (type) {
			case "ARTICLE":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "Article id is not specified");
				return childWithin(ApplicationConfigurator.getFile("thumbnails"), projectKey, "wikis", id + ".png");
			case "DASHBOARD":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "Dashboard id is not specified");
				return childWithin(ApplicationConfigurator.getFile("thumbnails"), projectKey, "dashboards", id + ".png");
			case "WEB_APP":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "WebApp id is not specified");
				return childWithin(ApplicationConfigurator.getFile("thumbnails"), projectKey, "webapps", id + ".png");
			case "DATASET":
				Preconditions.checkArgument(StringUtils.isNotBlank(id), "Dataset id is not specified");
				return childWithin(ApplicationConfigurator.getFile("thumbnails"), projectKey, "datasets", id + ".png");
			default:
				// type not supported
				return null;
		}
	}
}
