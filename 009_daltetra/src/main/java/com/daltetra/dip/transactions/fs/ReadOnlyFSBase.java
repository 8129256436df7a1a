/*
 * Builds the whole read-only filesystem API on three operations left to subclasses: getAttributes,
 * listFilesUnordered and readContentUnsafe. String overloads convert their path with
 * RelFile.fromPath and delegate. Type checks, length, time and existence all derive from
 * getAttributes, where null means the path is missing. Listings are sorted, recursive walks are
 * pre-order, and reads convert FileContent to bytes, strings, streams or objects. Most methods are
 * synchronized on the instance, so nested calls from a synchronized subclass method re-enter the
 * same lock. ReadOnlyDirectoryView presents one directory of another filesystem as a root.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class ReadOnlyFSBase implements ReadOnlyFS {

    /**
     * Exposed through getFileContentFactory. The directory view passes its base's factory up, so
     * both report the same one.
     */
    protected final FileContentFactory fileContentFactory;

    protected ReadOnlyFSBase() {
        this(FileContentFactory.DEFAULT);
    }

    protected ReadOnlyFSBase(FileContentFactory fileContentFactory) {
        this.fileContentFactory = fileContentFactory;
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    @Override
    public synchronized List<RelFile> listFiles(String string) throws IOException {
        return listFiles(RelFile.fromPath(string));
    }

    @Override
    public synchronized boolean isFile(String string) throws IOException {
        return isFile(RelFile.fromPath(string));
    }

    @Override
    public synchronized boolean isFile(RelFile file) throws IOException {
        // A missing path gives null attributes and therefore false, without throwing.
        RelFileAttribute attributes = getAttributes(file);
        return (attributes != null && attributes.getFileType() == RelFileAttribute.FileType.FILE);
    }

    @Override
    public synchronized boolean isDirectory(RelFile file) throws IOException {
        RelFileAttribute attributes = getAttributes(file);
        return (attributes != null && attributes.getFileType() == RelFileAttribute.FileType.DIRECTORY);
    }

    @Override
    public synchronized long getLength(RelFile file) throws IOException {
        RelFileAttribute attributes = getAttributes(file);
        // Unlike isFile, which returns false, missing paths and directories throw here. The same
        // rule applies to getLastModified below.
        if (attributes == null || attributes.getFileType() != RelFileAttribute.FileType.FILE) {
            throw new IOException(file + " is not a file");
        }
        return attributes.getLength();
    }

    @Override
    public synchronized long getLastModified(RelFile file) throws IOException {
        RelFileAttribute attributes = getAttributes(file);
        if (attributes == null || attributes.getFileType() != RelFileAttribute.FileType.FILE) {
            throw new IOException(file + " is not a file");
        }
        return attributes.getLastModified();
    }

    @Override
    public synchronized boolean isDirectory(String string) throws IOException {
        return isDirectory(RelFile.fromPath(string));
    }

    /**
     * Appends one line per entry, with four spaces per depth level, then " + " for a directory or
     * " - " for a file. Example: a file b two levels down prints as eight spaces followed by " -
     * b". Entries that are neither files nor directories print nothing, along with their subtree.
     */
    private void dumpHelper(StringBuilder sb, RelFile rf, int level) throws IOException {
        String leaf = rf.getLeafName();
        if (leaf.isEmpty()) {
            leaf = "/";
        }

        if (isFile(rf)) {
            sb.append(StringUtils.repeat("    ", level) + " - " + leaf + "\n");
        } else if (isDirectory(rf)) {
            sb.append(StringUtils.repeat("    ", level) + " + " + leaf + "\n");
            for (RelFile crf : listFiles(rf)) {
                dumpHelper(sb, crf, level + 1);
            }
        }
    }

    @Override
    public synchronized String dumpTree() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Starts the walk at the no-argument RelFile at depth 0. Its empty leaf name prints as
        // "/".
        dumpHelper(sb, new RelFile(), 0);
        return sb.toString();
    }

    @Override
    public synchronized List<RelFile> listRecursive(RelFile root) throws IOException {
        List<RelFile> out = new ArrayList<RelFile>();
        if (isFile(root)) {
            out.add(root);
        } else if(isDirectory(root)) {
            out.add(root);
            List<RelFile> children = listFiles(root);
            for(RelFile rf : children) {
                out.addAll(listRecursive(rf));
            }
        } else {
            // This is either because the file doesn't exist, or because it exists but isn't a valid type (such as a socket)
            throw new IOException(root + " seems to exist but is neither a file or a directory");
        }
        return out;
    }

    /**
     * Same as listRecursive, leaving out the entries the filter rejects, with everything below them.
     */
    public synchronized List<RelFile> listRecursive(RelFile root, RelFileFilter filter) throws IOException {
        List<RelFile> out = new ArrayList<RelFile>();
        // The starting path is always included and is never passed to the filter. The filter only
        // judges children, so a rejected directory drops its whole subtree.
        out.add(root);
        if (isDirectory(root)) {
            for (RelFile rf : listFiles(root, filter)) {
                out.addAll(listRecursive(rf, filter));
            }
        } else if (!isFile(root)) {
            throw new IOException(root + " seems to exist but is neither a file or a directory");
        }
        return out;
    }

    @Override
    public synchronized List<RelFile> listRecursive(String string) throws IOException {
        return listRecursive(RelFile.fromPath(string));
    }

    @Override
    public synchronized boolean exists(RelFile file) throws IOException {
        // Existence means only that getAttributes returned non-null; it does not check the type.
        return getAttributes(file) != null;
    }

    @Override
    public synchronized boolean exists(String relfile) throws IOException {
        return exists(RelFile.fromPath(relfile));
    }

    @Override
    public synchronized List<RelFile> listFiles(RelFile directory) throws IOException {
        List<RelFile> files = listFilesUnordered(directory);
        // Sorts, in place, the list the subclass returned, so listFilesUnordered must return a
        // mutable list.
        Collections.sort(files);
        return files;
    }

    @Override
    public synchronized List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException {
        List<RelFile> files = new ArrayList<RelFile>();
        for(RelFile rf : listFiles(directory)) {
            // A null filter accepts everything. The filter receives this filesystem so it can
            // query each candidate.
            if(filter != null && !filter.accept(this, rf)) {
                continue;
            }
            files.add(rf);
        }
        Collections.sort(files);
        return files;
    }

    @Override
    public synchronized List<RelFile> listFiles(String string, RelFileFilter filter) throws IOException {
        return listFiles(RelFile.fromPath(string), filter);
    }

    @Override
    public synchronized long getLastModified(String string) throws IOException {
        return getLastModified(RelFile.fromPath(string));
    }

    @Override
    public synchronized long getLength(String string) throws IOException {
        return getLength(RelFile.fromPath(string));
    }

    @Override
    public <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return readContentUnsafe(file).getAsObject(clazz);
    }

    @Override
    public byte[] readBytesUnsafe(RelFile file) throws IOException {
        return readContentUnsafe(file).getAsBytes();
    }

    @Override
    public String readStringUTF8(RelFile file) throws IOException {
        return readContentUnsafe(file).getAsString();
    }

    @Override
    public RelFileInputStream readStream(RelFile file) throws IOException {
        // The whole file is read into memory before it is wrapped as a stream.
        return new RelFileInputStream(file, new ByteArrayInputStream(readBytesUnsafe(file)));
    }

    @Override
    public RelFileInputStream readStream(String path) throws IOException {
        return readStream(RelFile.fromPath(path));
    }

    @Override
    public <T> T readObject(RelFile file, Class<T> clazz) throws IOException {
        return readContentUnsafe(file).getAsNewObject(clazz);
    }

    @Override
    public <T> T readObject(String path, Class<T> clazz) throws IOException {
        return readObject(RelFile.fromPath(path), clazz);
    }

    @Override
    public String readStringUTF8(String path) throws IOException {
        return readStringUTF8(RelFile.fromPath(path));
    }

    @Override
    public <T> T readObjectUnsafe(String path, Class<T> clazz) throws IOException {
        return readObjectUnsafe(RelFile.fromPath(path), clazz);
    }

    @Override
    public byte[] readBytes(RelFile file) throws IOException {
        // clone gives the caller an array of its own.
        return readBytesUnsafe(file).clone();
    }

    @Override
    public byte[] readBytes(String path) throws IOException {
        return readBytes(RelFile.fromPath(path));
    }

    @Override
    public <T> T readObjectDefault(String path, Class<T> clazz) throws IOException {
        return readObjectDefault(RelFile.fromPath(path), clazz);
    }

    @Override
    public <T> T readObjectDefaultUnsafe(String path, Class<T> clazz) throws IOException {
        return readObjectDefaultUnsafe(RelFile.fromPath(path), clazz);
    }

    @Override
    public <T> T readObjectDefaultUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return readObjectDefaultImpl(file, clazz, false);
    }

    @Override
    public <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException {
        return readObjectDefaultImpl(file, clazz, true);
    }

    /**
     * The type check and read happen under the instance lock, so no other synchronized call runs
     * between them. Constructing or converting the object happens afterwards, outside the lock. A
     * directory throws. When the path is neither a file nor a directory, content stays null and a
     * default object is built.
     */
    private <T> T readObjectDefaultImpl(RelFile file, Class<T> clazz, boolean safe) throws IOException {
        FileContent content = null;
        synchronized (this) {
            if (isFile(file)) {
                content = readContentUnsafe(file);
            } else if (isDirectory(file)) {
                throw new IOException(file + " is a directory");
            }
        }

        if (content == null) {
            try {
                // getConstructor finds only a public no-argument constructor. Any reflection
                // failure is wrapped in an IOException naming the class.
                Constructor<T> ctor = clazz.getConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            } catch (Exception e) {
                throw new IOException("Unable to default construct " + clazz.getCanonicalName(), e);
            }
        } else {
            // The safe flag chooses getAsNewObject, as readObject uses, over getAsObject, as
            // readObjectUnsafe uses.
            if (safe) {
                return content.getAsNewObject(clazz);
            }
            return content.getAsObject(clazz);
        }
    }

    /**
     * A directory of another FS, seen as the root of its own. Every call goes to the other FS with
     * the directory prepended to the path; the paths it lists are relative to the directory.
     */
    public static class ReadOnlyDirectoryView extends ReadOnlyFSBase {
        private final ReadOnlyFS base;
        private final RelFile directory;

        public ReadOnlyDirectoryView(ReadOnlyFS base, RelFile directory) {
            super(base.getFileContentFactory());
            this.base = base;
            this.directory = directory;
        }

        /**
         * Example: with directory data/x, the view path a/b maps to data/x/a/b in the base.
         */
        protected RelFile toBase(RelFile file) {
            return new RelFile(directory, file.getElements());
        }

        /**
         * Drops as many leading elements as the directory has. Example: base path data/x/a/b with
         * directory data/x gives a/b. Every listed path must start with the directory.
         */
        protected List<RelFile> fromBase(List<RelFile> files) {
            List<RelFile> ret = new ArrayList<>(files.size());
            for (RelFile file : files) {
                String[] elements = file.getElements();
                ret.add(new RelFile(Arrays.copyOfRange(elements, directory.length(), elements.length)));
            }
            return ret;
        }

        @Override
        public RelFileAttribute getAttributes(RelFile file) throws IOException {
            return base.getAttributes(toBase(file));
        }

        @Override
        public List<RelFile> listFilesUnordered(RelFile dir) throws IOException {
            return fromBase(base.listFilesUnordered(toBase(dir)));
        }

        @Override
        public FileContent readContentUnsafe(RelFile file) throws IOException {
            return base.readContentUnsafe(toBase(file));
        }

        @Override
        public RelFileInputStream readStream(RelFile file) throws IOException {
            // Streaming is delegated to the base's own readStream; only the path reported on the
            // stream is rewritten to the view-relative one.
            return new RelFileInputStream(file, base.readStream(toBase(file)));
        }
    }
}
