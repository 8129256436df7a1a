/*
 * Exposes a directory on the local disk as a read-write file system addressed by RelFile paths,
 * each resolved against root before a java.io or java.nio call. The listing, reading, writing and
 * deleting methods first reject paths under protectedFiles, so reserved entries can't be reached
 * through them. Two options shape behaviour: rejectSymlinks makes any path that crosses a symbolic
 * link look absent, and skipAtomicWrite chooses between writing in place and writing to a sibling
 * temporary file that replaces the target on close. Debug parameters read at construction can add
 * delays, logging and timing to getAttributes, makeDirectory and writeStreamNoMkdir.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * FileSystem abstraction on top of the native file system (java.io.File)
 */
public class NativeFS extends ReadWriteFSBase {

    /**
     * The folder for which this abstraction provides a view.
     * RelFiles start there.
     */
    protected final File root;
    /**
     * Canonical absolute form of root, so links or '..' in the given root do not skew relativize,
     * which strips this many characters from canonical paths.
     */
    protected final String rootStr;
    
    /**
     * When true, a path with a symbolic link among its components, the last one included, is
     * reported as missing.
     */
    protected boolean rejectSymlinks;
    
    /**
     * Read once per instance; when on, getAttributes and makeDirectory run inside a DSSMetrics
     * timer.
     */
    private final boolean measurePerformance = DKUApp.getParams().getBoolParam("dku.debugging.toggles.nativeFS.measurePerformance", false);
    private final boolean logGetAttributes = DKUApp.getParams().getBoolParam("dku.debugging.toggles.nativeFS.logGetAttributes", false);
    
    /**
     * Debug delays in milliseconds; 0, the default, turns each sleep off.
     */
    private final long mkdirDelayMs = DKUApp.getParams().getLongParam("dku.debugging.delays.nativeFS.mkdir", 0);
    private final long writeStreamNoMkdirDelayMs = DKUApp.getParams().getLongParam("dku.debugging.delays.nativeFS.writeStreamNoMkdir", 0);
    private final long getAttributesDelayMs = DKUApp.getParams().getLongParam("dku.debugging.delays.nativeFS.getAttributes", 0);

    /**
     * When true, writeStreamNoMkdir writes straight to the target; otherwise it writes to the
     * target name plus '.__tmp__' and renames on close.
     */
    private final boolean skipAtomicWrite;

    /**
     * Paths that cannot be listed, read or written through this FS.
     */
    protected ProtectedFiles protectedFiles = new ProtectedFiles();

    /**
     * Not final: the package-private setter can change it after construction, which affects later
     * listings.
     */
    private boolean skipFileTypeCheck;

    public NativeFS(File root) throws IOException {
        // Uses the default content factory; the next constructor fills in the flags.
        this(root, FileContentFactory.DEFAULT);
    }

    public File getRoot() {
        return root;
    }

    public NativeFS(File root, FileContentFactory fileContentFactory) throws IOException {
        // Atomic writes are off here (skipAtomicWrite is passed as true); the file type check
        // comes from a parameter, false by default.
        this(root, DKUApp.getParams().getBoolParam("dku.core.fs.native.skipFileTypeCheck", false), true, fileContentFactory);
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return this.fileContentFactory;
    }

    /**
     * skipFileTypeCheck: when set to true, listing does not stat each entry to filter out entries that are neither files nor directories
     */
    public NativeFS(File root, boolean skipFileTypeCheck, boolean skipAtomicWrite, FileContentFactory fileContentFactory) throws IOException {
        // The symlink rule comes from dku.core.fs.checkSymlinksAtReadTime, false by default.
        this(root, skipFileTypeCheck, skipAtomicWrite, DKUApp.getParams().getBoolParam("dku.core.fs.checkSymlinksAtReadTime", false), fileContentFactory);
    }

    /**
     * skipFileTypeCheck: when set to true, listing does not stat each entry to filter out entries that are neither files nor directories
     * rejectSymlinks: paths going through a symlink are treated as not existing
     */
    public NativeFS(File root, boolean skipFileTypeCheck, boolean skipAtomicWrite, boolean rejectSymlinks, FileContentFactory fileContentFactory) throws IOException {
        super(fileContentFactory);
        // Fails fast when root is missing or is not a directory, so no later call resolves against
        // such a root.
        if (!root.isDirectory()) {
            throw new FileNotFoundException(root.getAbsolutePath() + " is not a directory");
        }
        this.root = root;
        // getCanonicalFile can throw IOException, which is one reason every constructor declares
        // it.
        this.rootStr = root.getCanonicalFile().getAbsolutePath();
        this.skipFileTypeCheck = skipFileTypeCheck;
        this.skipAtomicWrite = skipAtomicWrite;
        this.rejectSymlinks = rejectSymlinks;
    }

    void setSkipFileTypeCheck(boolean skipFileTypeCheck) {
        this.skipFileTypeCheck = skipFileTypeCheck;
    }
    
    /**
     * Stats each element of rf without following links; returns null if any element is missing or
     * is a symbolic link, otherwise the attributes of the last element. For a/b/c, the elements a,
     * a/b and a/b/c are each read, so one call costs one stat per path level. If walk yields no
     * element, the result is null.
     */
    @Nullable
    private BasicFileAttributes readAttributesNoSymlinkOrNull(RelFile rf) throws IOException {
        BasicFileAttributes parentAttrs = null;
        //go down from root and fail if any parent element is a symlink
        for (RelFile parentRf : rf.walk()) {
            File parentFile = parentRf.resolve(root);
            try {
                parentAttrs = Files.readAttributes(parentFile.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException fnf) {
                return null;
            } catch (IOException e) {
                // Other I/O errors count as absence only when the path does not exist; otherwise
                // they propagate.
                if (!parentFile.exists()) {
                    return null;
                } else {
                    throw e; //report error
                }
            }

            // NOFOLLOW_LINKS reports the link itself rather than its target, which is what makes
            // this test possible.
            if (parentAttrs.isSymbolicLink()) {
                logger.error("Ignored symlink: " + parentRf);
                return null;
            }
        }
        
        //attributes of the deepest element
        return parentAttrs;
    }
    
    /**
     * Lists the direct children of directory in File.list order, skipping protected entries and,
     * depending on the flags, entries that are not files or directories and entries reached
     * through a link. Throws if directory is not a directory or cannot be listed.
     */
    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        List<RelFile> out = new ArrayList<>();
        File realFile = directory.resolve(root);
        if (realFile.isDirectory()) {
            String[] names = realFile.list();
            // File.list returns null on an I/O error; this turns that into an exception rather
            // than an empty result.
            if (names == null) {
                throw new IOException("Unable to list directory: " + realFile.getAbsolutePath());
            }
            for (String name : names) {
                RelFile newRelFile = directory.append(name);
                if (protectedFiles.isProtected(newRelFile)) {
                    continue; //don't list protected files
                }
                if (!skipFileTypeCheck) {
                    BasicFileAttributes attrs;
                    try {
                        // This stat follows links, so a link to a regular file passes here; the
                        // symlink rule is applied separately below.
                        attrs = Files.readAttributes(newRelFile.resolve(root).toPath(), BasicFileAttributes.class);
                    } catch (NoSuchFileException e) {
                        // Dangling link, or entry removed since the listing: skip it
                        continue;
                    }
                    if (!attrs.isDirectory() && !attrs.isRegularFile()) {
                        continue;
                    }
                }
                
                // Under rejectSymlinks each entry costs a full walk from root, repeating a stat
                // for every ancestor.
                if (!rejectSymlinks || readAttributesNoSymlinkOrNull(newRelFile) != null) {
                    out.add(newRelFile);
                }
            }
            return out;
        } else {
            throw new IOException(directory + " is not a directory");
        }
    }

    /**
     * The length is taken at call time, while the file is opened only when the supplier is
     * invoked.
     */
    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        long length = getLength(file);
        return fileContentFactory.fromUncompressedStreamSupplier(() -> FileUtils.openInputStream(file.resolve(root)), length);
    }


    /**
     * Unlike getAttributes, returns raw attributes and throws instead of returning null when the
     * path is missing or crosses a link; without rejectSymlinks, links are followed.
     */
    @Deprecated
    public BasicFileAttributes getAttributesForCache(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolved = file.resolve(root);
        Path p = resolved.toPath();
        BasicFileAttributes bfa;
        if (rejectSymlinks) {
            bfa = readAttributesNoSymlinkOrNull(file);
            if (bfa == null) {
                throw new IOException("Can't read attributes of " + file);
            }
        } else {
            bfa = Files.readAttributes(p, BasicFileAttributes.class); //read attributes from disk
        }

        return bfa;
    }

    /**
     * Returns null when the path is absent, or crosses a link under rejectSymlinks; directories
     * get -1 for both modification time and size. A missing a/x.csv raises NoSuchFileException,
     * which becomes null.
     */
    @Override
    @Nullable
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        // The delay and the logging run before the timer starts, so measured times leave them out.
        if (getAttributesDelayMs > 0) {
            DKUtils.unsafeSleep(getAttributesDelayMs);
        }
        
        if (logGetAttributes) {
            logger.info("NativeFS.getAttributes: " + resolve(file));
        }
        
        // The try-with-resources closes the timing context on every exit, the null returns
        // included.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtxIf(measurePerformance, "dku.core.fs.native.getAttributes")) {
            protectedFiles.assertNotProtected(file);
            File resolvedFile = file.resolve(root);
            BasicFileAttributes bfa;
            try {
                if (rejectSymlinks) {
                    bfa = readAttributesNoSymlinkOrNull(file);
                    if (bfa == null) {
                        return null;
                    }
                } else {
                    bfa = Files.readAttributes(resolvedFile.toPath(), BasicFileAttributes.class); //read attributes from disk
                }
            } catch (NoSuchFileException nsf) {
                //file doesn't exist
                return null;
            } catch (IOException e) {
                if (!resolvedFile.exists()) {
                    return null;
                } else {
                    throw e; //report error
                }
            }
            
            if (bfa.isRegularFile()) {
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, bfa.lastModifiedTime().toMillis(), bfa.size());
            } else if (bfa.isDirectory()) {
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
            } else {
                // Anything that is neither a regular file nor a directory, such as a named pipe,
                // is an error rather than null.
                throw new IOException("Unsupported file type:" + file);
            }
        }
    }

    /**
     * Deletes only a regular file and reports whether nothing remains at the path: a missing path
     * gives true, a directory gives false, and a failed delete gives false.
     */
    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolved = file.resolve(root);
        if (resolved.isFile()) {
            resolved.delete();
        }
        return !resolved.exists();
    }
    
    /**
     * Removes the whole tree; a partial failure is swallowed and shows only as false, since the
     * result is whether anything still exists. A missing path gives true and a regular file false.
     */
    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        File resolved = directory.resolve(root);
        if (resolved.isDirectory()) {
            try {
                DKUFileUtils.deleteDirectory(resolved);
            } catch (IOException e) {
                //didn't work entirely
            }
        }
        return !resolved.exists();
    }

    /**
     * mkdirs returns false when the directory already exists, so its result is ignored and
     * isDirectory gives true for both new and existing directories.
     */
    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        if (mkdirDelayMs > 0) {
            DKUtils.unsafeSleep(mkdirDelayMs);
        }
        
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtxIf(measurePerformance, "dku.core.fs.native.makeDirectory")) {
            protectedFiles.assertNotProtected(directory);
            File resolved = directory.resolve(root);
            resolved.mkdirs();
            return resolved.isDirectory();
        }
    }
    
    /**
     * Does not create parents; the FileOutputStream constructor throws FileNotFoundException if
     * the parent directory is absent.
     */
    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile rfile) throws IOException {
        if (writeStreamNoMkdirDelayMs > 0) {
            DKUtils.unsafeSleep(writeStreamNoMkdirDelayMs);
        }
        
        protectedFiles.assertNotProtected(rfile);
        RelFile parent = rfile.getParent();
        // Under rejectSymlinks the parent must exist as a directory with no link anywhere on its
        // path.
        if (rejectSymlinks) {
            BasicFileAttributes parentAttrs = readAttributesNoSymlinkOrNull(parent);
            if (parentAttrs == null || !parentAttrs.isDirectory()) {
                throw new IOException("Not a directory:" + parent);
            }
        }
        File nativeFile = rfile.resolve(root);

        File tmpFile;
        FileOutputStream fos;
        
        if (skipAtomicWrite) {
            tmpFile = null;
            fos = new FileOutputStream(nativeFile);
        } else {
            // The temporary sibling, e.g. data.csv.__tmp__ for data.csv, sits in the target's
            // directory, so the rename on close stays within that directory.
            tmpFile = new File(nativeFile.getPath() + ".__tmp__");
            fos = new FileOutputStream(tmpFile);
        }
        
        return new RelFileOutputStream(rfile, fos) {
            // Makes close idempotent: a second close neither closes the stream again nor repeats
            // the move.
            boolean closed = false;
            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    super.close();
                    // The exists check skips the move when the temporary file is already gone, as
                    // after writeContentUnsafeNoMkdir deletes it on a failed copy.
                    if (tmpFile != null && tmpFile.exists()) {
                        if (nativeFile.exists()) {
                            // FileUtils.moveFile refuses an existing destination, so the old
                            // target is removed first.
                            DKUFileUtils.forceDelete(nativeFile);
                        }
                        FileUtils.moveFile(tmpFile, nativeFile);
                    }
                }
            }
        };
    }
    
    /**
     * Streams content through writeStreamNoMkdir, so the protection, symlink and atomic-write
     * rules of that method apply.
     */
    @Override
    public void writeContentUnsafeNoMkdir(RelFile rfile, FileContent content) throws IOException {
        try (InputStream is = content.getAsNewStream();
                OutputStream os = writeStreamNoMkdir(rfile)) {
            try {
                // Copies in 64 KiB chunks (64 * 1024 = 65536 bytes).
                IOUtils.copyLarge(is, os, new byte[64 * 1024]);
            } catch (IOException | RuntimeException e) {
                // A failed atomic copy drops its temporary file, so closing os leaves the target as
                // it was.
                if (!skipAtomicWrite) {
                    // Rebuilds the same '.__tmp__' path as writeStreamNoMkdir, so the suffix must
                    // match in both places. This runs before os is closed, since
                    // try-with-resources closes after the catch block completes.
                    FileUtils.deleteQuietly(new File(rfile.resolve(root).getPath() + ".__tmp__"));
                }
                throw e;
            }
        }
    }
    
    /**
     * Maps a RelFile to its native File without the protection check.
     */
    public File resolve(RelFile f) {
        return f.resolve(root);
    }

    /**
     * Reads the zip archive at this path as a filesystem; the caller closes it.
     */
    public ZipReadFS readZip(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return new ZipReadFS(file.resolve(root));
    }
    
    /**
     * Inverse of resolve for a file under root: canonicalizes it and strips the root prefix by
     * length. With root /data/fs and file /data/fs/a/b.txt, fromPath receives '/a/b.txt'. The
     * caller must pass a file under the canonical root.
     */
    public RelFile relativize(File file) throws IOException {
        String fileStr = file.getCanonicalFile().getAbsolutePath();
        // Separators become '/' on Windows; only the length of rootStr is used, so its own
        // separators don't matter.
        if (DKUtils.isOsWindows()) {
            fileStr = fileStr.replace('\\', '/');
        }
        return RelFile.fromPath(fileStr.substring(rootStr.length()));
    }    

    /**
     * Creates dst's parent directories as needed, then renames; moving a path onto itself only
     * ensures its parent exists.
     */
    @Override
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        if (!exists(src)) {
            throw new IOException(src + " doesn't exist");
        }
        if (dst.isRoot()) {
            throw new IOException("/ is not a valid destination filename");
        }
        // makeDirectory's result is ignored here; a parent that could not be made surfaces as a
        // failed rename.
        if (dst.getParent() != null) {
            makeDirectory(dst.getParent());
        }
        if (!src.equals(dst)) {
            File from = src.resolve(root);
            File to = dst.resolve(root);
            // File.renameTo signals failure only by returning false, which is turned into an
            // exception here.
            if (!from.renameTo(to)) {
                throw new IOException("Unable to rename " + from + " into " + to);
            }
        }
    }

    private static final Logger logger = Logger.getLogger("dku.transactions.nativefs");


    public void setWritable(RelFile file, boolean writable) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolved = file.resolve(root);
        // Failure is only logged, not thrown.
        boolean ret = resolved.setWritable(writable);
        if (!ret) {
            logger.warn("Failed to set writable " + file);
        }
    }

    public boolean getCanWrite(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolved = file.resolve(root);
        return resolved.canWrite();
    }

    /**
     * Starts a NativeFS on root. Unless set, the options take the values of NativeFS(File): file
     * type check and symlink check from the parameters, no atomic write.
     */
    public static Builder from(File root) {
        return new Builder(root);
    }

    /**
     * Collects options for the five-argument constructor, always with the default content factory;
     * parameter defaults are read when the builder is created.
     */
    public static class Builder {
        private final File root;
        private boolean skipFileTypeCheck = DKUApp.getParams().getBoolParam("dku.core.fs.native.skipFileTypeCheck", false);
        /**
         * Kept as a positive flag and inverted in build, because the constructor takes
         * skipAtomicWrite.
         */
        private boolean atomicWrite = false;
        private boolean rejectSymlinks = DKUApp.getParams().getBoolParam("dku.core.fs.checkSymlinksAtReadTime", false);

        private Builder(File root) {
            this.root = root;
        }

        public Builder skipFileTypeCheck(boolean skipFileTypeCheck) {
            this.skipFileTypeCheck = skipFileTypeCheck;
            return this;
        }

        public Builder atomicWrite(boolean atomicWrite) {
            this.atomicWrite = atomicWrite;
            return this;
        }

        public Builder rejectSymlinks(boolean rejectSymlinks) {
            this.rejectSymlinks = rejectSymlinks;
            return this;
        }

        public NativeFS build() throws IOException {
            return new NativeFS(root, skipFileTypeCheck, !atomicWrite, rejectSymlinks, FileContentFactory.DEFAULT);
        }
    }
}
