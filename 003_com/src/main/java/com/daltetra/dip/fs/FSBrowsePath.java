/*
 * Describes one entry in a file-system browse listing: its path split into elements, existence,
 * directory flag, size, timestamp and child entries. Static factories build entries from prefixes
 * or from a parent, adding or stripping the leading slash depending on whether paths are relative
 * or absolute. browse resolves a relative path against a local root directory and rejects targets
 * outside the root. It then fills in the entry and, for a directory, adds one child per listed
 * file that passes isValidChunk. Directory sizes are computed only on request, since
 * sizeOfDirectory walks the whole subtree.
 */
package com.daltetra.dip.fs;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FSBrowsePath {
	public boolean truncated;
    public String name;
    public String fullPath;
    public List<String> pathElts = Lists.newArrayList();
    public boolean exists;
    public boolean directory;
    public long size;
    public long lastModified;
    public List<FSBrowsePath> children = Lists.newArrayList();

    /**
     * Builds a child from explicit ancestor elements; fullPath loses its leading slash in relative
     * mode and gains one in absolute mode, e.g. "a/b" becomes "/a/b" when useRelativePaths is
     * false. Size is kept only for files, so directories stay at 0.
     */
    public static FSBrowsePath makeChild(String relPath, List<String> ancestors, String fullPath, boolean directory, long size, long lastModified, boolean useRelativePaths) {
        FSBrowsePath child = new FSBrowsePath();
        child.name = relPath;
        child.exists = true;
        child.pathElts.addAll(ancestors);
        child.pathElts.add(relPath);
        if (useRelativePaths)
            child.fullPath = fullPath.startsWith("/") ? fullPath.substring(1) : fullPath;
        else
            child.fullPath = fullPath.startsWith("/") ? fullPath : "/" + fullPath;
        child.directory = directory;
        if (!directory) {
            child.size = size;
        }
        child.lastModified = lastModified;
        return child;
    }

    /**
     * Derives elements and fullPath from the parent, inserting a slash only when the parent path
     * lacks a trailing one, e.g. parent "/" plus "x" gives "/x" rather than "//x".
     */
    public static FSBrowsePath makeChild(FSBrowsePath parent, String relPath, boolean directory, long size, long lastModified) {
        FSBrowsePath child = new FSBrowsePath();
        child.name = relPath;
        child.exists = true;
        child.pathElts.addAll(parent.pathElts);
        child.pathElts.add(relPath);
        child.fullPath = parent.fullPath + (parent.fullPath.endsWith("/") ? "" : "/") + relPath;
        child.directory = directory;
        if (!directory) {
            child.size = size;
        }
        child.lastModified = lastModified;
        return child;
    }

    /**
     * Unlike makeChild, this also drops lastModified for directories, leaving both size and
     * timestamp at 0.
     */
    public static FSBrowsePath makeElement(String prefix, boolean directory, long size, long lastModified, boolean useRelativePaths) {
        FSBrowsePath ret = new FSBrowsePath();
        if (useRelativePaths)
            ret.fullPath = prefix.startsWith("/") ? prefix.substring(1) : prefix;
        else
            ret.fullPath = prefix.startsWith("/") ? prefix : "/" + prefix;
        ret.exists = true;
        ret.splitFullPath(useRelativePaths);
        ret.directory = directory;
        if (!directory) {
            ret.size = size;
            ret.lastModified = lastModified;
        }
        return ret;
    }

    /**
     * Starts as an existing non-directory entry; browse overwrites exists, directory and size once
     * the file is inspected.
     */
    public static FSBrowsePath makeRoot(String prefix, boolean useRelativePaths) {
        FSBrowsePath ret = new FSBrowsePath();
        if (useRelativePaths)
            ret.fullPath = prefix.startsWith("/") ? prefix.substring(1) : prefix;
        else
        	ret.fullPath = prefix.startsWith("/") ? prefix : "/" + prefix;
        ret.exists = true;
        ret.directory = false;
        ret.splitFullPath(useRelativePaths);
        return ret;
    }

    /**
     * Splits on runs of slashes, and a leading slash yields an empty first element: "/a//b" gives
     * ["", "a", "b"] and name "b". A path made only of slashes splits to nothing, so one empty
     * element is added and name stays null. A blank path leaves pathElts empty and name null.
     */
    private void splitFullPath(boolean useRelativePaths) {
        if (StringUtils.isNotBlank(fullPath)) {
            String[] split = fullPath.split("/+");
            for (String chunk : split) {
                pathElts.add(chunk);
            }
            if (split.length == 0 && !fullPath.isEmpty()) {
                pathElts.add("");
                name = null;
            } else {
                name = pathElts.size() > 0 ? pathElts.get(pathElts.size() - 1) : null;
            }
        }
    }

    /**
     * Orders children by their slash-joined path elements with String.compareTo, which is
     * case-sensitive, so uppercase names sort before lowercase ones.
     */
    public void sortChildrenAlphabetically() {
        Collections.sort(children, new Comparator<FSBrowsePath>() {
            @Override
            public int compare(FSBrowsePath o1, FSBrowsePath o2) {
                String o1Path = Joiner.on("/").join(o1.pathElts);
                String o2Path = Joiner.on("/").join(o2.pathElts);
                return o1Path.compareTo(o2Path);
            }
        });
    }

    public static FSBrowsePath browse(String rootPath, String relativePath, boolean withDirectoriesSize) throws IOException, DKUSecurityException {
        File rootFile = new File(rootPath);
        String normalizedRelativePath = PathUtils.slashes(PathUtils.canonical(relativePath), true, false, true, "/");
        // A normalized path of exactly "/" browses the root itself rather than a child of it.
        File fileToBrowse = "/".equals(normalizedRelativePath) ? rootFile : new File(rootFile, normalizedRelativePath);
        
        // Checked before the existence test, so a target outside the root raises
        // DKUSecurityException instead of being reported as missing.
        checkFileStaysInsideRoot(rootFile, fileToBrowse);

        // Built in absolute mode, so fullPath starts with a slash and the children built from it
        // inherit that prefix.
        FSBrowsePath ret = makeRoot(normalizedRelativePath, false);

        // A missing target is not an error: the entry comes back with exists false and no
        // children.
        if (!fileToBrowse.exists()) {
            ret.exists = false;
            return ret;
        }
        if (fileToBrowse.isDirectory()) {
            ret.directory = true;
            // listFiles returns null on an I/O error, in which case the directory entry simply has
            // no children.
            File[] subFiles = fileToBrowse.listFiles();
            if (subFiles != null) {
                for (File f : subFiles) {
                    if (isValidChunk(f.getName())) {
                        FSBrowsePath child = makeChild(ret, f.getName(), f.isDirectory(), f.length(), f.lastModified());
                        // makeChild ignores the length passed for directories, so a directory
                        // child keeps size 0 unless its recursive size is requested here.
                        if (f.isDirectory() && withDirectoriesSize) {
                            child.size = FileUtils.sizeOfDirectory(f);
                        }
                        ret.children.add(child);
                    }
                }
            }
            if (withDirectoriesSize) {
                ret.size = FileUtils.sizeOfDirectory(fileToBrowse);
            }
        } else {
            ret.directory = false;
            ret.size = fileToBrowse.length();
            ret.lastModified = fileToBrowse.lastModified();
        }
        return ret;
    }

    private static void checkFileStaysInsideRoot(File root, File file) throws IOException, DKUSecurityException {
        if (!DKUFileUtils.isWithinOrSame(root, file)) {
        	throw new DKUSecurityException("Cannot access '" + file.getAbsolutePath() + "' outside the root directory");
        }
    }
    
    /**
     * Rejects empty names and "."; names starting with a dot are treated as hidden except on
     * Windows, so ".git" is skipped on other systems.
     */
    private static boolean isValidChunk(String chunk) {
        return !chunk.isEmpty() && !".".equals(chunk) && (DKUtils.isOsWindows() || !chunk.startsWith("."));
    }

}
