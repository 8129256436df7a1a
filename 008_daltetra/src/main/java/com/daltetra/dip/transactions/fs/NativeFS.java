/*
 * Maps RelFile paths onto a directory on local disk and carries out listing, reading, writing,
 * deleting, moving and permission changes with java.io, java.nio and Commons IO. Any path that
 * ProtectedFiles marks is refused, and protected children are left out of listings. Reads wrap the
 * whole file's bytes in a FileContent. Writes take the content's uncompressed bytes and either
 * overwrite the file in place or go through a sibling temp file that is then moved over the
 * target. Most operations synchronize on the instance, but getAttributes, getAttributesForCache,
 * setWritable, getCanWrite and resolve do not.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class NativeFS extends ReadWriteFSBase {
    protected final File root;
    private final boolean skipAtomicWrite;
    private boolean skipFileTypeCheck;
    /**
     * Consulted by every operation that resolves a path. A protected entry either raises an error
     * or is filtered out of a listing.
     */
    protected ProtectedFiles protectedFiles = new ProtectedFiles();

    public NativeFS(File root) throws IOException {
        // The type-check flag comes from an application parameter that defaults to false, and
        // atomic writes are always skipped.
        this(root, DKUApp.getParams().getBoolParam("dku.core.fs.native.skipFileTypeCheck", false), true);
    }

    /**
     * Create a native filesystem accessor.
     * 
     * @param root                 base file from which relfiles will be resolved -- must be a directory
     * @param skipFileTypeCheck    if true, do not stat listed entries to check their type
     * @param skipAtomicWrite      If true, write files directly where they are, otherwise write
     *                             to a temp file and move it into place.
     */
    public NativeFS(File root, boolean skipFileTypeCheck, boolean skipAtomicWrite) throws IOException {
        // The root is checked only here. If it disappears later, that shows up as errors in the
        // individual operations.
        if (!root.isDirectory()) {
            throw new FileNotFoundException(root.getAbsolutePath() + " is not a directory");
        }
        this.root = root;
        this.skipFileTypeCheck = skipFileTypeCheck;
        this.skipAtomicWrite = skipAtomicWrite;
    }

    void setSkipFileTypeCheck(boolean skipFileTypeCheck) {
        this.skipFileTypeCheck = skipFileTypeCheck;
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // The directory itself must not be protected, while protected entries inside it are
        // dropped without an error.
        protectedFiles.assertNotProtected(directory);
        List<RelFile> out = new ArrayList<RelFile>();
        File realFile = directory.resolve(root);
        if (realFile.isDirectory()) {
            // File.list returns null when the directory cannot be read, for example because of
            // permissions.
            String[] names = realFile.list();
            if (names == null) {
                throw new IOException("Unable to list directory: " + realFile.getAbsolutePath());
            }
            for (String name : names) {
                RelFile newRelFile = directory.append(name);
                if (protectedFiles.isProtected(newRelFile))
                    continue;
                // Optimisation: skip the stat call when the type check is disabled
                if (!skipFileTypeCheck) {
                    // readAttributes follows symlinks by default, so links to files or directories
                    // are kept. A broken link, or an entry removed since the listing, is skipped.
                    BasicFileAttributes attrs;
                    try {
                        attrs = Files.readAttributes(newRelFile.resolve(root).toPath(),
                                BasicFileAttributes.class);
                    } catch (NoSuchFileException e) {
                        continue;
                    }
                    // skip entries that are neither directories nor regular files
                    if (!(attrs.isDirectory() || attrs.isRegularFile()))
                        continue;
                }
                out.add(newRelFile);
            }
        } else {
            // Also raised for a path that does not exist.
            throw new IOException(directory + " is not a directory");
        }
        return out;
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        byte[] bytes;
        try {
            bytes = FileUtils.readFileToByteArray(file.resolve(root));
        } catch (IOException e) {
            // When isFile reports false, a "Not a file" IOException replaces the read error and
            // drops its cause. Otherwise the original error is rethrown.
            if (!isFile(file)) {
                throw new IOException("Not a file: " + file);
            }
            throw e;
        }
        return FileContent.fromBytes(bytes);
    }

    @Deprecated
    public BasicFileAttributes getAttributesForCache(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolved = file.resolve(root);
        Path p = resolved.toPath();
        return Files.readAttributes(p, BasicFileAttributes.class);
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolvedFile = file.resolve(root);
        BasicFileAttributes bfa;
        try {
            // Returns null for a missing path. A file gets its time and size, and a directory gets
            // -1 for both. Any other type, such as a device or socket, throws.
            bfa = Files.readAttributes(resolvedFile.toPath(), BasicFileAttributes.class);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            // If the file doesn't exist, report it as missing, otherwise rethrow the IOE.
            if (!resolvedFile.exists()) {
                return null;
            }
            throw e;
        }
        if (bfa.isRegularFile()) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, bfa.lastModifiedTime().toMillis(),
                    bfa.size());
        }
        if (bfa.isDirectory()) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        }
        throw new IOException("Unsupported file type:" + file);
    }

    @Override
    public synchronized boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolved = file.resolve(root);
        // Only regular files are deleted. The result is whether the path is gone afterwards, so a
        // missing path gives true and a directory at the path gives false.
        if (resolved.isFile()) {
            resolved.delete();
        }
        return !resolved.exists();
    }

    @Override
    public synchronized boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        File resolved = directory.resolve(root);
        if (resolved.isDirectory()) {
            // An IOException here is swallowed. Anything left behind after a partial delete makes
            // the method return false.
            try {
                FileUtils.deleteDirectory(resolved);
            } catch (IOException e) {
            }
        }
        return !resolved.exists();
    }

    @Override
    public synchronized boolean makeDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        File resolved = directory.resolve(root);
        // mkdirs returns false when the directory already exists, so the result is taken from
        // isDirectory instead, and an existing directory gives true.
        resolved.mkdirs();
        return resolved.isDirectory();
    }

    @Override
    public synchronized void writeContentUnsafeNoMkdir(RelFile rfile, FileContent content) throws IOException {
        protectedFiles.assertNotProtected(rfile);
        File file = rfile.resolve(root);
        byte[] bytes = content.getAsBytes();
        if (skipAtomicWrite) {
            // Truncates and rewrites the target directly. No parent directories are created, so a
            // missing parent makes this throw FileNotFoundException.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            }
        } else {
            // hashcode is just to avoid collisions
            File tmpFile = new File(file.getPath() + "." + bytes.hashCode());
            FileUtils.writeByteArrayToFile(tmpFile, bytes);
            if (file.exists()) {
                // FileUtils.moveFile refuses an existing destination, so the old file is removed
                // before the temp file is moved into place.
                FileUtils.forceDelete(file);
            }
            FileUtils.moveFile(tmpFile, file);
        }
    }

    public File resolve(RelFile f) {
        return f.resolve(root);
    }

    @Override
    public synchronized void moveFile(RelFile src, RelFile dst) throws IOException {
        if (!exists(src)) {
            throw new IOException(src + " doesn't exist");
        }
        if (dst.isRoot()) {
            throw new IOException("/ is not a valid destination filename");
        }
        // The destination's parent directories are created before the rename. Moving a path onto
        // itself passes the checks and then does nothing.
        if (dst.getParent() != null) {
            makeDirectory(dst.getParent());
        }
        if (!src.equals(dst)) {
            File from = src.resolve(root);
            File to = dst.resolve(root);
            // File.renameTo reports failure through its return value, which is turned into an
            // IOException here.
            if (!from.renameTo(to)) {
                throw new IOException("Unable to rename " + from + " into " + to);
            }
        }
    }


    @Override
    public void setWritable(RelFile file, boolean writable) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolved = file.resolve(root);
        boolean ret = resolved.setWritable(writable);
        // A failed permission change is only logged, and the caller sees no error.
        if (!ret) {
            logger.warn("Failed to set writable " + file);
        }
    }

    @Override
    public boolean getCanWrite(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        File resolved = file.resolve(root);
        return resolved.canWrite();
    }

    private static Logger logger = Logger.getLogger("dku.transactions.nativefs");

}
