/*
 * Binds relative paths to a root directory on the local disk and implements listing, reading,
 * writing, deleting, moving and attribute queries with java.io.File, NIO and Commons IO. Most
 * operations first check their path against protectedFiles, and listings leave protected entries
 * out. Directories are listed as leaf names appended to the given RelFile. Writes go to a
 * temporary sibling file that is then moved over the target. Listing and mutating methods are
 * synchronized on the instance, while attribute and permission queries are not.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * A direct binding to a native filesystem
 */
public class NativeFS extends ReadWriteFSBase {

    private final File root;
    /**
     * When true, listings include every name returned by the OS, skipping the per-entry type
     * check, so sockets or dangling links can appear.
     */
    private boolean skipFileTypeCheck;

    /**
     * Paths that every checked operation refuses, and that listings omit.
     */
    protected ProtectedFiles protectedFiles = new ProtectedFiles();

    public NativeFS(File root) throws IOException {
        // The type check is on unless the application parameter turns it off.
        this(root, DKUApp.getParams().getBoolParam("dku.core.fs.native.skipFileTypeCheck", false));
    }

    NativeFS(File root, boolean skipFileTypeCheck) throws IOException {
        // The root must already exist as a directory when the filesystem is built; it is never
        // created here.
        if (!root.isDirectory()) {
            throw new FileNotFoundException(root.getAbsolutePath() + " is not a directory");
        }
        this.root = root;
        this.skipFileTypeCheck = skipFileTypeCheck;
    }

    void setSkipFileTypeCheck(boolean skipFileTypeCheck) {
        this.skipFileTypeCheck = skipFileTypeCheck;
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);

        List<RelFile> out = new ArrayList<>();
        File realFile = directory.resolve(root);
        if(realFile.isDirectory()) {
            String[] files = realFile.list();
            // File.list returns null on an I/O error instead of throwing, so the null is turned
            // into an exception here.
            if(files == null) {
                throw new IOException("Unable to list directory: " + realFile.getAbsolutePath());
            }

            for(String s : files) {
                RelFile newRelFile = directory.append(s);
                if (protectedFiles.isProtected(newRelFile)) {
                    continue;
                }
                if (!skipFileTypeCheck) {
                    BasicFileAttributes attrs;
                    try {
                        // NIO follows symbolic links by default, so a link is kept according to
                        // what it points to.
                        attrs = Files.readAttributes(newRelFile.resolve(root).toPath(), BasicFileAttributes.class);
                    } catch (NoSuchFileException e) {
                        // Dangling link, or entry removed since the listing: skip it
                        continue;
                    }
                    if (!attrs.isDirectory() && !attrs.isRegularFile()) {
                        // Neither file nor directory: skip it!
                        continue;
                    }
                }

                // Entries stay in the OS order; ReadOnlyFSBase.listFiles sorts them.
                out.add(newRelFile);
            }
            return out;
        }
        throw new IOException(directory + " is not a directory");
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);

        byte[] bytes;
        try {
            bytes = FileUtils.readFileToByteArray(file.resolve(root));
        } catch (IOException e) {
            // After a failed read, the path's type decides the error. A directory or a missing
            // path gets a "Not a file" error, and any other failure rethrows the original
            // exception.
            if (!isFile(file)) {
                throw new IOException("Not a file: " + file);
            } else {
                throw e;
            }
        }
        return FileContent.fromBytes(bytes);
    }

    /**
     * Only meant for the file cache
     */
    @Deprecated
    public BasicFileAttributes getAttributesForCache(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);

        File resolved = file.resolve(root);
        Path path = resolved.toPath();
        // A missing path throws here, unlike getAttributes, which returns null.
        return Files.readAttributes(path, BasicFileAttributes.class);
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);

        File resolvedFile = file.resolve(root);
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(resolvedFile.toPath(), BasicFileAttributes.class);
        } catch (NoSuchFileException e) {
            // A missing path is reported as null, which ReadOnlyFSBase.exists and the type checks
            // read as "does not exist".
            return null;
        } catch (IOException e) {
            // Deal with the case of a filesystem where readAttributes doesn't throw NoSuchFileException.
            if (!resolvedFile.exists()) {
                return null;
            } else {
                throw e;
            }
        }

        if (attributes.isRegularFile()) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, attributes.lastModifiedTime().toMillis(), attributes.size());
        } else if (attributes.isDirectory()) {
            // Directories carry -1 for both time and length.
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        } else {
            // Sockets, devices and other special files throw rather than return null, so exists()
            // also throws for them.
            throw new IOException("Unsupported file type:" + file);
        }
    }

    @Override
    public synchronized boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);

        File resolved = file.resolve(root);
        if(resolved.isFile()) {
            // Only regular files are removed. The result reflects existence afterwards, so a
            // directory path returns false and a missing path returns true.
            resolved.delete();
        }
        return !resolved.exists();
    }

    @Override
    public synchronized boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);

        File resolved = directory.resolve(root);
        if(resolved.isDirectory()) {
            try {
                FileUtils.deleteDirectory(resolved);
            } catch(IOException e) {
                // Ignored: the result tells whether the directory is gone
            }
        }

        return !resolved.exists();
    }

    @Override
    public synchronized boolean makeDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);

        File resolved = directory.resolve(root);
        // mkdirs also creates missing parents. The result is true when the directory already
        // existed.
        resolved.mkdirs();
        return resolved.isDirectory();
    }

    @Override
    public synchronized void writeContentUnsafeNoMkdir(RelFile rfile, FileContent content) throws IOException {
        protectedFiles.assertNotProtected(rfile);

        File file = rfile.resolve(root);
        byte[] bytes = content.getAsBytes();
        // The temporary file sits next to the target, with a suffix from the byte array's identity
        // hash code.
        File tmpFile = new File(file.getPath() + "." + bytes.hashCode());
        FileUtils.writeByteArrayToFile(tmpFile, bytes);

        // Remove the existing file before moving the temporary file in its place
        if (file.exists()) {
            // Commons IO moveFile refuses an existing destination, so the target is removed first.
            FileUtils.forceDelete(file);
        }

        FileUtils.moveFile(tmpFile, file);
    }

    /**
     * Plain mapping to the disk path, with no protection check.
     */
    public File resolve(RelFile f) {
        return f.resolve(root);
    }

    @Override
    public synchronized void moveFile(RelFile src, RelFile dst) throws IOException {
        // exists() goes through getAttributes, which applies the protection check to the source.
        if (!this.exists(src)) {
            throw new IOException(src + " doesn't exist");
        }

        if (dst.isRoot()) {
            throw new IOException("/ is not a valid destination filename");
        }
        // Parents of the destination are created first; makeDirectory checks the parent against
        // protectedFiles.
        if (dst.getParent() != null) {
            makeDirectory(dst.getParent());
        }

        // Moving a path onto itself returns once the checks above pass. File.renameTo reports
        // failure only as false, which is turned into an exception here.
        if (!src.equals(dst)) {
            File from = src.resolve(root);
            File to = dst.resolve(root);
            if (!from.renameTo(to)) {
                throw new IOException("Unable to rename " + from + " into " + to);
            }
        }
    }

    @Override
    public void setWritable(RelFile file, boolean writable) throws IOException {
        protectedFiles.assertNotProtected(file);

        File resolved = file.resolve(root);
        boolean written = resolved.setWritable(writable);
        if (!written) {
            // A failure to change the permission is only logged and does not throw.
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
