/*
 * Static helpers for files and folders: building paths, creating directories with POSIX modes,
 * writing by replace-and-rename, listing and deleting recursively, checking that paths stay under
 * a base folder, previewing, copying, zip and gzip streams, log rotation and PID lock files.
 * Several helpers build on each other. Writes go to a sibling temp file and replace the target
 * through forceDelete, which like deleteDirectory ends in deleteRecursively. unzipInputStream
 * resolves each entry through getWithin, which relies on the isWithin checks, and
 * digestDirectoryMD5 reads files in the order given by recursiveListFiles. Besides the constant
 * filters, the preview limits and one shared logger, the class keeps no state.
 */
package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.file.Counters;
import com.daltetra.dss.shadelib.org.apache.commons.io.file.DeleteOption;
import com.daltetra.dss.shadelib.org.apache.commons.io.file.PathUtils;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class DKUFileUtils {
	/**
	 * Matching is on the name lower-cased in the root locale, so "LIB.JAR" passes and the result
	 * does not depend on the default locale.
	 */
	public static final FilenameFilter JAR_FILES = (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar");
	public static final FilenameFilter JSON_FILES = (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".json");
	
	/**
	 * Each chunk adds one more path level under folder; with no chunks the folder itself comes
	 * back. A chunk may itself hold separators, since new File(parent, child) keeps them.
	 */
	public static File build(File folder, String... chunks) {
		File f = folder;
		for(String c: chunks)
			f = new File(f, c);
		return f;
	}

	/**
	 * Same as the File variant but starts from the first string; with no strings there is no root
	 * to start from, hence the exception.
	 */
	public static File build(String... chunks) {
		if(chunks.length == 0) {
			throw new IllegalArgumentException("empty path");
  		}

		File f = new File(chunks[0]);
		for(int i = 1; i < chunks.length; i++)
			f = new File(f, chunks[i]);
		return f;
	}

	/**
	 * Returns quietly when the directory already exists and fails when a non-directory sits at
	 * that path; otherwise forceMkdir also creates any missing parents.
	 */
	public static void mkdirs(File folder) throws IOException {
		if(folder.exists()) {
			if(folder.isDirectory()) {
				return;
			}
			else
				throw new IOException("Can't create "+ folder.getAbsolutePath()+": is a file");
		}

		FileUtils.forceMkdir(folder);
   	}

	/**
	 * A bare relative name such as "a.txt" has a null parent, and then nothing is created.
	 */
	public static void mkdirsParent(File file) throws IOException {
		File parent = file.getParentFile();
		if(parent != null)
			mkdirs(parent);
	}

	/**
	 * Files.createDirectories applies the mode only to directories it creates; existing ones keep
	 * theirs. On Windows the attribute is dropped by createDirectories below.
	 */
	public static void mkdirs700(File folder) throws IOException {
		Path path = folder.toPath();
		Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwx------");
		FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);

		createDirectories(path, attr);
	}

	/**
	 * The owner gets full access and others may only traverse, so they can reach known paths
	 * inside without listing the folder.
	 */
	public static void mkdirs711(File folder) throws IOException {
		Path path = folder.toPath();
		Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwx--x--x");
		FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);

		createDirectories(path, attr);
	}

	/**
	 * A missing file is not an error here, unlike forceDelete; File.delete returns false for a
	 * non-empty directory, which then surfaces as the IOException.
	 */
	public static void delete(File f) throws IOException {
		if(f.exists()) {
			if(!f.delete()) {
		    	throw new IOException("Failed to delete "+ f);
		    }
		} 
	}

	public static String readFileToStringUTF8(File file) throws IOException {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	/**
	 * Writes to a sibling whose name ends in the content's hashCode (which may be negative), then
	 * removes the target and renames the sibling onto it. The delete must come first because
	 * FileUtils.moveFile refuses an existing destination; if writing fails the target is left as
	 * it was.
	 */
	public static void writeFileUTF8(File file, String content) throws IOException {
		File tmpFile = new File(file.getPath()+"."+content.hashCode());
		FileUtils.write(tmpFile, content, StandardCharsets.UTF_8);

		if(file.exists())
			DKUFileUtils.forceDelete(file);
        FileUtils.moveFile(tmpFile,file);
	}

	/**
	 * Creates an empty file plus any missing parent folders; an existing file is left untouched.
	 */
	public static void createIfNotExists(File file) throws IOException {
		if (!file.exists()) {
			writeFileUTF8(file, "", true);
		}
	}

	/**
	 * The writer gets a stream on a temp sibling named with the current millisecond time. The
	 * stream is closed before the rename so all bytes are flushed, and if the writer throws, the
	 * exception leaves before the target is touched.
	 */
	public static <E extends Exception> void writeFile(File file, ExceptionUtils.ThrowingConsumer<OutputStream, E> streamWriter) throws E, IOException {
		long ts = System.currentTimeMillis();
		File tmpFile = new File(file.getPath()+"."+ts+".__tmp__");
		try(OutputStream os = FileUtils.openOutputStream(tmpFile)) {
			streamWriter.accept(os);
		}

		if(file.exists())
			DKUFileUtils.forceDelete(file);
        FileUtils.moveFile(tmpFile, file);
	}

	/**
	 * A missing file reads as an empty string instead of raising FileNotFoundException.
	 */
	public static String readFileToStringUTF8OrEmpty(File file) throws IOException {
		if(file.exists())
			return readFileToStringUTF8(file);
		return "";
	}

	/**
	 * With mkdirs set, missing parent folders are created first so the temp sibling can be opened.
	 */
	public static void writeFileUTF8(File file, String content, boolean mkdirs) throws IOException {
		if(mkdirs)
			mkdirsParent(file);
		writeFileUTF8(file, content);
	}

	public static List<File> listFiles(File parent) {
		return listFiles(parent, null);
	}
	/**
	 * File.listFiles returns null when parent is not a directory or cannot be read; that case and
	 * a null parent both give a new empty list. A null filter accepts every entry, and the order
	 * is whatever the file system returns.
	 */
	public static List<File> listFiles(File parent, FilenameFilter filter) {
		File[] files = parent != null ? parent.listFiles(filter) : null;
		return files != null ? Lists.newArrayList(files) : new ArrayList<File>();
	}

	/**
	 * A null path string is passed on as a null File, which listFiles maps to an empty list.
	 */
	public static List<File> listJarFiles(String parent) {
		return listJarFiles(parent != null ? new File(parent) : null);
	}
	public static List<File> listJarFiles(File parent) {
		return listFiles(parent, JAR_FILES);
	}

	public static List<File> listJsonFiles(String parent) {
		return listJsonFiles(parent != null ? new File(parent) : null);
	}
	public static List<File> listJsonFiles(File parent) {
		return listFiles(parent, JSON_FILES);
	}

	/**
	 * Lists every non-directory under root, with siblings sorted by name at each level; see
	 * listRec.
	 */
	public static List<File> recursiveListFiles(File root) throws IOException {
		return recursiveListFiles(root, FileFilter.FILES);
	}

	/**
	 * A missing root is a no-op, while a path that exists but is not a directory is rejected
	 * before anything is deleted.
	 */
	public static void deleteDirectory(final File root) throws IOException {
		// Preconditions
		Objects.requireNonNull(root, "root");

		if (!root.exists()) {
			return;
		}
		if (!root.isDirectory()) {
			String message = root + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		// Do the actual deletion
		deleteRecursively(root);
	}

	/**
	 * Unlike delete, a missing path is an error here; a directory is removed with all of its
	 * contents.
	 */
	public static void forceDelete(final File file) throws IOException {
		// Preconditions
		Objects.requireNonNull(file, "file");

		if (!file.exists()) {
			throw new FileNotFoundException(file.toString());
		}

		// Do the actual deletion
		deleteRecursively(file);
	}

	/**
	 * Shared by deleteDirectory and forceDelete, which have both already checked that the path
	 * exists.
	 */
	private static void deleteRecursively(final File file) throws IOException {
		// Windows: remove the read-only attribute before the recursive deletion.
		if (DKUtils.isOsWindows()) {
			WindowsUtils.recursivelyRemoveReadOnlyFlag(file);
		}

		final Counters.PathCounters deleteCounters;
		try {
			// Count the number of files effectively deleted.
			// When `file` is a symlink to a file, the symlink is considered as a regular file.
			deleteCounters = PathUtils.delete(file.toPath(), PathUtils.EMPTY_LINK_OPTION_ARRAY, new DeleteOption[0]);

		} catch (NoSuchFileException e) {
			// NoSuchFileException is remapped so callers see the same FileNotFoundException type
			// as from forceDelete's own check, with the NIO exception kept as the cause.
			FileNotFoundException nioEx = new FileNotFoundException("Cannot delete file: " + file);
			nioEx.initCause(e);
			throw nioEx;
		} catch (IOException e) {
			throw new IOException("Cannot delete file: " + file, e);
		}

		// This should not be possible because `com.daltetra.dss.shadelib.org.apache.commons.io.file.PathUtils.delete`:
		// 1. does not follow symlinks,
		// 2. return a `PathCounters` whose `getFileCounter()` returns `1` when `file` is a regular file or symlink,
		// and whose `getDirectoryCounter()` returns `1` when `file` is a directory
		// 3. throws an IOException when `file` does not exist (and if it does exist, those condition are the only possible ones).
		if (deleteCounters.getFileCounter().get() < 1 && deleteCounters.getDirectoryCounter().get() < 1) {
			// Throw the same exception as `com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils.forceDelete`.
			throw new FileNotFoundException("File does not exist: " + file);
		}
	}

	/**
	 * Types of file for a list
	 *
	 */
	public static enum FileFilter implements java.io.FileFilter {
		/**
		 * FILES accepts anything that is not a directory, including symlinks to files and special
		 * files; isDirectory follows links, so a link to a directory counts as a directory.
		 */
		FILES {
			@Override
			public boolean accept(File f) {
				return !f.isDirectory();
			}
		},
		DIRECTORIES {
			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		},
		FILES_AND_DIRECTORIES {
			@Override
			public boolean accept(File f) {
				return true;
			}
		}
	}

	/**
	 * Throws unless root is a directory. When the filter accepts directories, root itself is in
	 * the result, placed last.
	 */
	public static List<File> recursiveListFiles(File root, java.io.FileFilter fileFilter) throws IOException {
		if(!root.isDirectory()) {
			throw new IOException("Root "+ root +" is not a directory");
		}

		List<File> ret = new ArrayList<>();
		listRec(root, ret, fileFilter);

		return ret;
	}

	/**
	 * The POSIX attribute is passed only off Windows, where file systems without a POSIX view
	 * would reject it with UnsupportedOperationException.
	 */
	private static Path createDirectories(Path dir, FileAttribute<Set<PosixFilePermission>> attribute) throws IOException {
		if(DKUtils.isOsWindows())
			return Files.createDirectories(dir);
		else
			return Files.createDirectories(dir, attribute);
	}
	
	/**
	 * Walks depth first. Children are sorted with String.compareTo, which is case-sensitive so "B"
	 * precedes "a", and are visited before the node itself is tested. For root/a/x and root/b with
	 * FILES_AND_DIRECTORIES the list is root/a/x, root/a, root/b, root. Links to directories are
	 * descended, and an unreadable directory yields null children and is treated as empty.
	 */
	private static void listRec(File f, List<File> ret, java.io.FileFilter fileFilter) {
		if(f.isDirectory()) {
			File[] children = f.listFiles();
			if(children != null) {
				Arrays.sort(children, new Comparator<File>() {
					public int compare(File a, File b) {
						return a.getName().compareTo(b.getName());
					}
				});
				for(File child : children) {
					listRec(child, ret, fileFilter);
				}
			}
		}
		if(fileFilter.accept(f)) {
			ret.add(f);
		}
	}

	// TODO replace by FileUtils.readFileToString(path, StandardCharsets.UTF_8)
	public static String fileToString(File path) throws IOException {
		return fileToString(path, "UTF-8");
	}

	/**
	 * Lines are rejoined with "\n" by streamToString, so "\r\n" endings become "\n" and a trailing
	 * newline is added even when the file has none.
	 */
	public static String fileToString(File path, String encoding) throws IOException {
		try( BufferedReader br = StreamUtils.readFile(path, encoding)) {
			return streamToString(br);
		}
	}

	/**
	 * Reads until readLine returns null. An empty reader gives an empty string, and the reader is
	 * not closed here.
	 */
	public static String streamToString(BufferedReader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		while((line = in.readLine()) != null) {
			sb.append(line).append("\n");
		}

		return sb.toString();
	}

	public static long highestFileNumber(File root, String prefix) {
		return highestFileNumber(root, prefix, null);
	}

	/**
	 * Returns -1 when root is not a directory, cannot be listed, or holds no matching name. Every
	 * occurrence of prefix is removed before parsing, so with prefix "run" the names "run7" and
	 * "run12" give 12. A name like "run7.tmp" fails to parse and is skipped by the catch. With
	 * upperBoundExclusive 10 the same folder gives 7.
	 */
	public static long highestFileNumber(File root, String prefix, @Nullable Long upperBoundExclusive) {
		long maxNumber = -1;
		if (!root.isDirectory()) {
			return maxNumber;
		}
		File[] files = root.listFiles();
		if (files == null) {
			return maxNumber;
		}
		for (File file : files) {
			String fileName = file.getName();
			if(fileName.startsWith(prefix)) {
				try {
					long currentNumber = Long.parseLong(fileName.replace(prefix, ""));
					if (upperBoundExclusive == null || currentNumber < upperBoundExclusive) {
						maxNumber = Math.max(currentNumber, maxNumber);
					}
				}
				catch (Exception ignored) {}
			}
		}
		return maxNumber;
	}

	/**
	 * Picks the entry with the greatest lastModified among names starting with prefix, or among
	 * all entries when prefix is null, directories included. The comparison is strict, so on a tie
	 * the first listed entry wins; null comes back when nothing qualifies.
	 */
	public static File newestFile(File folder, String prefix) {
		Validate.isTrue(folder.isDirectory(), "folder must be a directory: " + folder);

		Logger.getLogger("dku").info("Newest file in folder " + folder + " ...");
		long latest = -1;
		File newest = null;

		File[] files = folder.listFiles();
		if (files != null) {
			for(File f : files) {
				Logger.getLogger("dku").info("Newest file in folder " + f);
				if(prefix != null && !f.getName().startsWith(prefix)) {
					Logger.getLogger("dku").info("invalid " + prefix);
				} else {
					long cur = f.lastModified();
					Logger.getLogger("dku").info("  valid " + cur);
					if(cur > latest) {
						newest = f;
						latest = cur;
					}
				}
			}
		}

		return newest;
	}

	/**
	 * Only regular files whose whole name matches regex are considered. The descending sort
	 * returns the lexicographically largest name, so "v9" wins over "v10"; null comes back when
	 * nothing matches.
	 */
	public static File newestByNameFile(File folder, String regex) {
		Validate.isTrue(folder.isDirectory(), "folder must be a directory: " + folder);

		Logger.getLogger("dku").info("Newest by name file in folder " + folder + " ... (pattern=" + regex + ")");

		Pattern pattern = Pattern.compile(regex);
		//accept only files that match
		File[] files = folder.listFiles(new java.io.FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && pattern.matcher(f.getName()).matches();
			}
		});

		if(files == null || files.length == 0) {
			return null;
		}

		Arrays.sort(files , (a, b) -> -a.getName().compareTo(b.getName()));

		return files[0];
	}

	/**
	 * Returns filename itself if that path does not exist, else the first free name with "-1",
	 * "-2" and so on appended after the whole name, so "data.csv" becomes "data.csv-1". Nothing is
	 * created, so the name is only known to be free at the moment of the check.
	 */
	public static File transmogrify(File folder, String filename) {
		Validate.isTrue(folder.isDirectory(), "folder must be a directory: " + folder);

		File f = new File(folder, filename);
		if (!f.exists()) {
			return f;
		}
		int suffix = 1;
		while (true) {
			// Try to find a unique filename
			f = new File(folder, filename +"-" + suffix);
			if (!f.exists()) {
				return f;
			}
			suffix++;
		}
	}

	/**
	 * Returns true if <code>content</code> is a proper child of the
	 * <code>container</code> folder.
	 */
	public static boolean isWithin(File container, File content) throws IOException {
		return isWithin(container, content, false);
	}

	/**
	 * Returns true if <code>content</code> is a proper child of the
	 * <code>container</code> folder, resolving all symlinks
	 */
	public static boolean isWithinFollowLinks(File container, File content) throws IOException {
		return isWithinFollowLinks(container, content, false);
	}
	/**
	 * Returns true if <code>content</code> is a proper child of the
	 * <code>container</code> folder, or is the <code>container</code> folder
	 * itself.
	 */
	public static boolean isWithinOrSame(File container, File content) throws IOException {
		return isWithin(container, content, true);
	}

	/**
	 * Returns true if <code>content</code> is a proper child of the
	 * <code>container</code> folder, or is the <code>container</code> folder
	 * itself, resolving all symlinks
	 */
	public static boolean isWithinOrSameFollowLinks(File container, File content) throws IOException {
		return isWithinFollowLinks(container, content, true);
	}

	/**
	 * Works only on absolute, normalized paths and never touches the file system, so symlinks are
	 * not resolved and ".." segments are folded first. Path.startsWith compares whole name
	 * elements: "/data/ab" is not within "/data/a", and "/data/a/../b" normalizes to "/data/b",
	 * which is not within it either. Equal paths return allowEqualPaths.
	 */
	private static boolean isWithin(File container, File content, boolean allowEqualPaths) {
		Path parent = container.toPath().toAbsolutePath().normalize();
		Path child = content.toPath().toAbsolutePath().normalize();
		return Objects.equals(child, parent) ?
				allowEqualPaths
				: child.startsWith(parent);
	}

	/**
	 * When container is missing, a content that exists cannot be inside it; otherwise both paths
	 * are canonicalized and compared. When container exists its real path is used, and a missing
	 * content is judged by its nearest existing ancestor, with equality allowed, because a new
	 * file directly in container has container as that ancestor. For container /srv/app and
	 * content /srv/app/new/f.txt the walk stops at /srv/app and the answer is true. If no ancestor
	 * exists at all, the answer is false.
	 */
	private static boolean isWithinFollowLinks(File container, File content, boolean allowEqualPaths) throws IOException {
		Path parent;
		Path child;

		if (!container.exists()) {
			// Container does not exist, resolve all links
			if (content.exists()) {
				return false;
			}
			parent = container.getCanonicalFile().toPath();
			child = content.getCanonicalFile().toPath();
		} else {
			parent = container.toPath().toRealPath();
			if (!content.exists()) {
				// Might be a new file, check if its base directory exists
				File last = content.getParentFile();
				while (last != null && !last.exists()) {
					last = last.getParentFile();
				}
				if (last == null) {
					return false;
				}
				return isWithinFollowLinks(container, last, true);
			}
			child = content.toPath().toRealPath();
		}
		return Objects.equals(child, parent) ?
				allowEqualPaths
				: child.startsWith(parent);
	}

	/**
	 * Resolves children one level at a time and requires each step to stay under the one before;
	 * any violation raises IllegalArgumentException.
	 */
	public static File getWithin(File parent, String... children) {
		return getWithin(parent, false, false, children);
	}

	public static File getWithinFollowLink(File parent, String... children) {
		return getWithin(parent, false, true, children);
	}

	public static File getWithinOrSame(File parent, String... children) {
		return getWithin(parent, true, false, children);
	}

	/**
	 * Each child is checked against the path built so far, not the original parent, so
	 * getWithin(base, "a", "../b") fails at the second step even though base/b lies under base.
	 * With sameAllowed false, a child "." is rejected because it normalizes to the current folder.
	 * I/O errors while resolving links also become IllegalArgumentException.
	 */
	private static File getWithin(File parent, Boolean sameAllowed, boolean followLink, String... children) {
		File file = parent;

		for (String child : children) {
			//FIXME : what if child is an absolute path ?
			File c = new File(file, child);
			try {
				if (followLink && !isWithinFollowLinks(file, c, sameAllowed)
						|| !followLink && !isWithin(file, c, sameAllowed)) {
					throw new IllegalArgumentException("Incorrect path: " + c.getCanonicalPath());
				}
			} catch (IOException ioe) {
				throw new IllegalArgumentException("Incorrect path: " + c.getAbsolutePath(), ioe);
			}
			file = c;
		}

		return file;
	}

	/**
	 * True only when every child exists and each step stays lexically under the previous one; with
	 * no children it reports whether parent exists.
	 */
	public static boolean exists(File parent, String... children) {
		File file = parent;
		if (children.length < 1) {
			return file.exists();
		}

		for (String child : children) {
			File c = new File(file, child);
			try {
				if (c.exists() && isWithin(file, c)) {
					file = c;
				} else {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rejects non-blank values that start with ".." or contain "/..", such as "../x" or "a/../b";
	 * "a/..b" is rejected too, since it contains "/..". Blank or null values pass.
	 */
	public static void checkNoPossibleEscape(String str, String name) {
		if (org.apache.commons.lang.StringUtils.isNotBlank(str) && (str.startsWith("..") || str.contains("/.."))) {
			throw new IllegalArgumentException("The field '" + name + "' is contains a '..'");
		}
	}

	/**
	 * Only direct subdirectories are returned, sorted by name; a root that is not a directory
	 * gives an empty list.
	 */
	public static Collection<File> listSubfoldersOf(File root) {
		List<File> ret = new ArrayList<>();
		if(!root.isDirectory()) {
			return ret;
		}

		File[] files = root.listFiles();
		if(files != null) {
			for(File sub : files) {
				if(sub.isDirectory()) {
					ret.add(sub);
				}
			}
		}

		ret.sort(Comparator.comparing(File::getName));

		return ret;
	}

	/**
	 * Keeps the direct subdirectories that hold a regular file named filename, sorted by name.
	 */
	public static Collection<File> listSubfoldersContainingFile(File root, String filename) {
		List<File> ret = new ArrayList<>();
		if(!root.isDirectory()) {
			return ret;
		}

		File[] files = root.listFiles();
		if(files != null) {
			for(File sub : files) {
				if(sub.isDirectory()) {
					File lookup = new File(sub, filename);
					if(lookup.isFile()) {
						ret.add(sub);
					}
				}
			}
		}

		ret.sort(Comparator.comparing(File::getName));

		return ret;
	}

	public static enum GenericFileType {
		TEXT,
		IMAGE,
		BINARY,
		PDF,
		ARCHIVE
	}

	/**
	 * Filled by preview: head holds decoded text only when type is TEXT, and charsetUsed names the
	 * charset that decoded it.
	 */
	public static class FilePreview {
		public String itemPath;
		public GenericFileType type;
		public String head;
		public String charsetUsed;
		public String contentType;
		public boolean hasMore;
	}

	/**
	 * Number of bytes sampled for a preview; the decode buffer below is sized at twice this many
	 * chars.
	 */
	private static final int MAX_PREVIEW_LENGTH = 65536;
	/**
	 * Matches MIME types whose subtype ends in zip, tar, bz or gz with an optional trailing 2,
	 * such as "application/zip", "application/x-tar" or "application/x-bzip2".
	 */
	private static final Pattern archiveMimeTypePattern = Pattern.compile("^.*\\/.*(zip|tar|bz|gz)2?$", Pattern.CASE_INSENSITIVE);

	/**
	 * Classifies the file as TEXT when a sample of its head decodes cleanly under one of the
	 * charsets below, and otherwise falls back to the MIME type.
	 */
	public static FilePreview preview(File file) throws Exception {
		FilePreview preview = new FilePreview();

		preview.contentType = DKUtils.probeContentTypeWithFallback(file);
		boolean isText = DKUtils.isTextLikeMimeType(preview.contentType);

		try(InputStream itemStream = new FileInputStream(file)) {
			byte[] readBytes = new byte[MAX_PREVIEW_LENGTH];

			// A single read may return fewer than MAX_PREVIEW_LENGTH bytes even when the file is
			// longer, and hasMore still follows the file length. An empty file reads -1, which
			// gives an empty buffer.
			int readFromStream = itemStream.read(readBytes);
			ByteBuffer buffer;

			if(readFromStream > 0) {
				buffer = ByteBuffer.wrap(readBytes, 0, readFromStream);
			} else {
				buffer = ByteBuffer.allocate(0);
			}
			// For a 100000-byte file, 65536 bytes are read and hasMoreBytes is true. It is passed
			// as the inverse of endOfInput, so a multi-byte UTF-8 character cut at the end of the
			// sample counts as underflow, not malformed input.
			boolean hasMoreBytes = readFromStream > 0 && file.length() > readFromStream;

			// UTF-8 is tried first. ISO-8859-1 maps every byte to a char, so the second pass can
			// only fail on the control-character or line-length checks.
			Charset[] charsets = {StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1};
			for(Charset charset : charsets) {
				logger.info("Trying to get sample with charset " + charset.name());
				CharsetDecoder cd = charset.newDecoder();
				cd.onMalformedInput(CodingErrorAction.REPORT);
				cd.onUnmappableCharacter(CodingErrorAction.REPORT);

				// Neither charset yields more than one char per byte, so twice the sample length
				// leaves spare room.
				CharBuffer decoded = CharBuffer.allocate(MAX_PREVIEW_LENGTH * 2);
				// The same byte buffer is reused, so its position is reset after a previous
				// attempt has consumed it.
				buffer.rewind();
				CoderResult decoding = cd.decode(buffer, decoded, !hasMoreBytes);

				if(!decoding.isError()) {
					decoded.flip();
					String previewHead = decoded.toString();
					// A sample is text when it has no chars 0 to 8 and, in addition, the MIME type
					// is text-like or no line exceeds 3072 chars. An empty file therefore ends up
					// as TEXT with an empty head.
					if(!hasStrangeCharacters(previewHead)) {
						if(isText || !hasLongLine(previewHead)) {
							preview.type = GenericFileType.TEXT;
							preview.hasMore = hasMoreBytes;
							preview.charsetUsed = charset.name();
							preview.head = previewHead;
							return preview;
						}
					}

				}
			}
		}

		// Reached when no charset produced acceptable text; head and charsetUsed stay null.
		preview.type = getGenericType(preview.contentType);
		return preview;
	}

	/**
	 * A null or unmatched content type maps to BINARY; images are tested before archives and PDFs.
	 */
	private static GenericFileType getGenericType(String contentType) {
		if (contentType != null) {
			if(contentType.startsWith("image/")) {
				return GenericFileType.IMAGE;
			} else if(archiveMimeTypePattern.matcher(contentType).matches()) {
				return GenericFileType.ARCHIVE;
			} else if("application/pdf".equals(contentType) || "application/x-pdf".equals(contentType)) {
				return GenericFileType.PDF;
			}
		}

		return GenericFileType.BINARY;
	}

	/**
	 * Chars 0 through 8, NUL up to backspace, mark binary data; tab, newline and carriage return
	 * are allowed.
	 */
	private static boolean hasStrangeCharacters(String s) {
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c <= 8) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A line counts as long above 3072 chars; preview applies this test only when the MIME type is
	 * not text-like.
	 */
	private static boolean hasLongLine(String s) {
		String[] lines = s.split("\n");
		for(String line : lines) {
			if(line.length() > 1024 * 3) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns basic file's attributes, without following symbolic links.
	 * Returns null if an I/O error occur (file does not exists, ...)
	 * @param file the file
	 * @return null or file attributes
	 */
	public static BasicFileAttributes getAttributesNoFollowLinksOrNull(File file) {
		try {
			BasicFileAttributes attributes = Files.readAttributes(
					file.toPath(),
					BasicFileAttributes.class,
					LinkOption.NOFOLLOW_LINKS
			);

			return attributes;
		} catch (IOException e) {
			logger.warn("Failed to read file attributes", e);
			return null;
		}
	}

	/**
	 * Returns true if <code>file</code> is a regular file or directory.
	 * Both regular file and directory are not symbolic links.
	 * @param file the file
	 * @return true if File is regular file or directory.
	 */
	public static boolean isFileOrDirectory(File file) {
		BasicFileAttributes attributes = getAttributesNoFollowLinksOrNull(file);
		return attributes != null && (attributes.isRegularFile() || attributes.isDirectory());
	}

	/**
	 * Unlike File.isDirectory, a symlink to a directory gives false because links are not
	 * followed; unreadable paths also give false.
	 */
	public static boolean isDirectory(File file) {
		BasicFileAttributes attributes = getAttributesNoFollowLinksOrNull(file);
		return attributes != null && attributes.isDirectory();
	}

	/**
	 * A symlink gives false even when it points to a regular file.
	 */
	public static boolean isFile(File file) {
		BasicFileAttributes attributes = getAttributesNoFollowLinksOrNull(file);
		return attributes != null && attributes.isRegularFile();
	}

	public enum CopyDirectoryFlags {
		/**
		 * By default file's last modified date and time is preserved.
		 * If this flag is set, last modified date and time is NOT preserved.
		 */
		NoPreserveFileDate,
		/**
		 * ExcludeGitFolder drops directories named ".git" at any depth; NoReplacing skips entries
		 * whose destination path already exists.
		 */
		ExcludeGitFolder,
		NoReplacing
	}

	public static void copyDirectory(File from, File to) throws IOException {
		copyDirectory(from, to, EnumSet.noneOf(CopyDirectoryFlags.class));
	}

	/**
	 * Builds a single filter from all conditions, each joined with andFilter so every one must
	 * accept a path. FileUtils.copyDirectory applies it to entries under from, so symlinks are
	 * never copied.
	 */
	public static void copyDirectory(
			File from,
			File to,
			EnumSet<CopyDirectoryFlags> flags,
			java.io.FileFilter... filters
	) throws IOException {

		// Only copy regular files and directories (no symbolic links)
		java.io.FileFilter filter = DKUFileUtils::isFileOrDirectory;

		for (java.io.FileFilter ff : filters) {
			filter = andFilter(filter, ff);
		}
		if (flags.contains(CopyDirectoryFlags.ExcludeGitFolder)) {
			filter = andFilter(filter, f -> f.isFile() ||
					(
							f.isDirectory() &&
							!f.getName().equals(".git")
					)
			);
		}
		if (flags.contains(CopyDirectoryFlags.NoReplacing)) {
			filter = andFilter(filter, f -> {
				// Maps each source entry to the same relative path under to and rejects it when
				// something already exists there, so existing destination files stay unchanged.
				Path relative = from.toPath().relativize(f.toPath());
				Path destPath = to.toPath().resolve(relative);
				return !destPath.toFile().exists();
			});
		}

		boolean preserveFileDate = !flags.contains(CopyDirectoryFlags.NoPreserveFileDate);
		FileUtils.copyDirectory(from, to, filter, preserveFileDate);

		// Windows: clear the read-only flag on the copied tree
		if (DKUtils.isOsWindows()) {
			WindowsUtils.recursivelyRemoveReadOnlyFlag(to);
		}
	}

	/**
	 * Short-circuits, so b is never consulted for a path that a rejects.
	 */
	private static java.io.FileFilter andFilter(java.io.FileFilter a, java.io.FileFilter b) {
		return f -> a.accept(f) && b.accept(f);
	}

	/**
	 * Extracts each entry under targetDirectory and skips macOS metadata entries. Each name goes
	 * through getWithin, so an entry such as "../x" throws before anything is written. That error
	 * and any write error are wrapped in an IOException naming the entry. Closing the
	 * ZipInputStream also closes inputStream.
	 */
	public static void unzipInputStream(File targetDirectory, InputStream inputStream) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(inputStream)) {
			ZipEntry ze;
			while((ze = zis.getNextEntry()) != null) {
				String zeName = ze.getName();
				if(zeName.contains("__MACOSX/") || zeName.endsWith(".DS_Store")) {
					continue;
				}

				try {
					if(ze.isDirectory()) {
						mkdirs(getWithin(targetDirectory, zeName));
					} else {
						File outputFile = getWithin(targetDirectory, zeName);
						mkdirsParent(outputFile);
						try (FileOutputStream fos = new FileOutputStream(outputFile)) {
							logger.debug("Deflating: " + zeName);
							// copyLarge stops at the end of the current entry, because
							// ZipInputStream reports end of stream there.
							IOUtils.copyLarge(zis, fos);
						}
					}
				} catch(Exception e) {
					throw new IOException("Could not deflate '" + zeName + "'.", e);
				}
			}
		}
	}

	/**
	 * A name already ending in ".gz" is returned unchanged; otherwise the ".gz" sibling is chosen
	 * only when it is a regular file and base is not.
	 */
	public static File getWithAutoDecompress(File base) {
		if(base.getName().endsWith(".gz")) {
			return base;
		}

		File gzFile = new File(base.getParentFile(), base.getName() + ".gz");
		if(gzFile.isFile() && !base.isFile()) {
			return gzFile;
		} else {
			return base;
		}
	}

	/**
	 * Writes name.gz next to f, truncating any earlier one since append is false. f is deleted
	 * only after both streams closed without error.
	 */
	public static void gzCompress(File f) throws IOException {
		File gzFile = new File(f.getParentFile(), f.getName() + ".gz");

		try(OutputStream gzStream = writeWithAutoCompress(gzFile, false);
			FileInputStream fis = new FileInputStream(f)) {
			IOUtils.copyLarge(fis, gzStream);
		}

		DKUFileUtils.forceDelete(f);
	}

	/**
	 * The GZIPInputStream constructor reads the gzip header and throws on a non-gzip file. The raw
	 * stream is closed then so it does not stay open, and a failure to close is attached as
	 * suppressed.
	 */
	public static InputStream readWithAutoDecompress(File f) throws FileNotFoundException, IOException {
		if(f.getName().endsWith(".gz")) {
			FileInputStream fis = new FileInputStream(f);
			try {
				return new GZIPInputStream(fis);
			} catch(IOException e) {
				try {
					fis.close();
				} catch(IOException ce) {
					e.addSuppressed(ce);
				}
				throw e;
			}
		} else {
			return new FileInputStream(f);
		}
	}

	/**
	 * The choice rests on the name alone: a ".gz" name gets a gzip stream, and in append mode a
	 * new gzip member is added after the existing data.
	 */
	public static OutputStream writeWithAutoCompress(File f, boolean append) throws FileNotFoundException, IOException {
		if(f.getName().endsWith(".gz")) {
			return new GZIPOutputStream(new FileOutputStream(f, append));
		} else {
			return new FileOutputStream(f, append);
		}
	}

	/**
	 * First gzips every file named prefix...suffix except keepUncompressed. Then it walks the
	 * ".gz" files from the largest name down and deletes each one reached once the sizes already
	 * counted reach purgeThreshold.
	 */
	public static void compressAndKeepLastFilesUpToSize(File directory, String prefix, String suffix, long purgeThreshold, String keepUncompressed) throws IOException {
		// first, compress anythhing uncompressed
		String filterException = keepUncompressed != null ? keepUncompressed : "///////";
		File[] logFilesToCompress = directory.listFiles(file -> file.isFile() 
				&& !filterException.equals(file.getName())
				&& file.getName().startsWith(prefix) 
				&& file.getName().endsWith(suffix)
		);
		if(logFilesToCompress != null)
			for(File f: logFilesToCompress) {
				logger.info("Compress " + f.getName());
				gzCompress(f);
			}
		
		// secondly, purge anthing exceeding threshold
		File[] logGzFilesToPurge = directory.listFiles(file -> file.isFile() 
				&& file.getName().startsWith(prefix) 
				&& file.getName().endsWith(suffix + ".gz")
		);
		if (logGzFilesToPurge != null) {
			Arrays.sort(logGzFilesToPurge, (a, b) -> - a.getName().compareTo(b.getName()));
			
			long total = 0;
			long purged = 0;
			for (File f: logGzFilesToPurge) {
				long s = f.length();
				// The test runs before the current size is added, so the file that crosses the
				// threshold is kept. With threshold 100 and sizes 60, 50, 30 in that order, totals
				// 0 and 60 keep the first two and total 110 deletes the third.
				if (total >= purgeThreshold) {
					logger.info("Purging " + f.getName() + " (total " + total + " >= " + purgeThreshold + ")");
					DKUFileUtils.forceDelete(f);
					purged += s;
				}
				total += s;
			}
				
			logger.info("Removed " + purged + " of old logs");
		}
	}
	
	/**
	 * Keeps the n entries with the newest lastModified and deletes the rest recursively, logging
	 * failures instead of throwing. A set of names is enough because names are unique within one
	 * folder. With n at 0 every entry is deleted, and a negative n makes Stream.limit throw
	 * IllegalArgumentException.
	 */
	public static void keepLastNItemsInFolder(File directory, int n) throws IOException {
		File[] items = directory.listFiles();
		if(items == null) {
			return;
		}

		logger.info("Cleaning up folder " + directory + ", keeping only last " + n + "/" + items.length);

		Set<String> toKeep = Arrays
				.stream(items)
				.sorted((a, b) -> Long.compare(b.lastModified(), a.lastModified()))
				.limit(n)
				.map(f -> f.getName())
				.collect(Collectors.toSet());

		for(File item: items) {
			if(!toKeep.contains(item.getName())) {
				logger.debug("Deleting old: " + item);
				try {
					DKUFileUtils.forceDelete(item);
				} catch(IOException e) {
					logger.warn("Failed to delete " + item, e);
				}
			}
		}
	}
	
	/**
	 * Feeds the bytes of every non-directory under base into one MD5 digest, in the name order of
	 * recursiveListFiles; file names and file boundaries do not enter it. md5Hex then hashes the
	 * 16 digest bytes again, so the result is the hex MD5 of that MD5. A null, missing or
	 * non-directory base gives null.
	 */
	public static String digestDirectoryMD5(File base) throws IOException {
		if(null != base && base.exists() && base.isDirectory()){
			MessageDigest digest = DigestUtils.getMd5Digest();
			
			List<File> files = DKUFileUtils.recursiveListFiles(base);
			
			for(File f : files) {
				byte[] contents = Files.readAllBytes(f.toPath());
				digest.update(contents);
			}
			
			return DigestUtils.md5Hex(digest.digest());
		}
		
		return null;
	}
	
	/**
	 * With NOFOLLOW_LINKS, an existing link counts as present even when it dangles, so it is
	 * removed first; Files.delete fails if a non-empty directory sits at that path.
	 */
	public static Path forceCreateSymbolicLink(Path link, Path target) throws IOException {
		if(Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
			Files.delete(link);
		}
		
		return Files.createSymbolicLink(link, target);
	}
	
	/**
	 * The lock marker path is the file's path with ".lock" appended.
	 */
	private static File lockFileForFile(File file) {
		return new File(file.toString() + ".lock");
	}

	public static boolean isLockFile(File file) {
		return file.toString().endsWith(".lock");
	}

	/**
	 * CREATE_NEW makes this throw FileAlreadyExistsException when a lock file already exists, so a
	 * second locker gets an error instead of overwriting the PID. deleteOnExit removes the marker
	 * when the JVM exits normally.
	 */
	public static void lockFile(File file) throws IOException {
		File lockFile = lockFileForFile(file);
		Files.writeString(lockFile.toPath(), String.valueOf(ProcessHandle.current().pid()), StandardOpenOption.CREATE_NEW);
		lockFile.deleteOnExit();
	}

	/**
	 * Unlocking a file with no lock is a no-op.
	 */
	public static void unlockFile(File file) throws IOException {
		File lockFile = lockFileForFile(file);
		if (lockFile.exists()) {
			delete(lockFile);
		}
	}

	/**
	 * A lock counts only if it names a live process. An empty or unparsable lock file, or a PID
	 * with no live process, is deleted and reported as unlocked. Delete failures in the catch
	 * branches are ignored, and false is returned.
	 */
	public static boolean isFileLocked(File file) {
		File lockFile = lockFileForFile(file);
		if (!lockFile.exists()) {
			return false;
		}

		long pid;
		try {
			String content = readFileToStringUTF8OrEmpty(lockFile);
			if (content.isEmpty()) {
				delete(lockFile);
				return false;
			}
			pid = Long.parseLong(content);
		} catch (IOException | NumberFormatException e) {
			lockFile.delete();
			return false;
		}

		try {
			Optional<ProcessHandle> processHandleOpt = ProcessHandle.of(pid);
			if (processHandleOpt.isEmpty() || !processHandleOpt.get().isAlive()) {
				delete(lockFile);
				return false;
			}

			return true;
		} catch (IOException e) {
			lockFile.delete();
			return false;
		}
	}

	/**
	 * Declared after the methods but only read when they run, by which time class initialization
	 * has set it.
	 */
	private static final Logger logger = Logger.getLogger("dku.fileutils");
}
