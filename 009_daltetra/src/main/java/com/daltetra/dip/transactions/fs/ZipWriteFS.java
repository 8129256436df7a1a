package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive, entry after entry, through the ReadWriteFS interface. Only what was
 * written can be seen (as files and directories); nothing can be read back, deleted or rewritten,
 * and one file is written at a time. Closing it ends the archive and closes the output stream.
 */
public class ZipWriteFS extends ReadWriteFSBase implements Closeable {
    private final ZipOutputStream zos;
    private final Map<RelFile, RelFileAttribute> written = new HashMap<>();
    private RelFileOutputStream currentEntry;

    public ZipWriteFS(OutputStream os) {
        this(os, Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * @param level a compression level of java.util.zip.Deflater, 0 (none) to 9 (best)
     */
    public ZipWriteFS(OutputStream os, int level) {
        this.zos = new ZipOutputStream(os);
        this.zos.setLevel(level);
    }

    public ZipWriteFS(File zipFile, int level) throws IOException {
        this(new FileOutputStream(zipFile), level);
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) {
        if (file.isRoot()) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        }
        return written.get(file);
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        if (!isDirectory(directory)) {
            throw new IOException("Not a directory: " + directory);
        }
        List<RelFile> children = new ArrayList<>();
        for (RelFile file : written.keySet()) {
            if (directory.isParentOf(file)) {
                children.add(file);
            }
        }
        return children;
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        throw new IOException("Cannot read " + file + " from a zip being written");
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        throw new IOException("Cannot delete " + file + " from a zip being written");
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        throw new IOException("Cannot delete " + directory + " from a zip being written");
    }

    /**
     * Writes an entry for the directory and for its parents not written yet.
     * @return false if it was already there
     */
    @Override
    public synchronized boolean makeDirectory(RelFile directory) throws IOException {
        RelFileAttribute attributes = getAttributes(directory);
        if (attributes != null) {
            if (attributes.getFileType() != RelFileAttribute.FileType.DIRECTORY) {
                throw new IOException("Unable to create directory " + directory + ", because it already exists as a file");
            }
            return false;
        }
        makeDirectory(directory.getParent());
        checkNoEntryOpen();
        zos.putNextEntry(new ZipEntry(directory.getFullPath() + "/"));
        zos.closeEntry();
        written.put(directory, new ConcreteRelFileAttribute(directory, RelFileAttribute.FileType.DIRECTORY, -1, -1));
        return true;
    }

    @Override
    public synchronized void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        try (OutputStream os = writeStreamNoMkdir(file)) {
            os.write(content.getAsBytes());
        }
    }

    /**
     * The entry is complete when the stream is closed; no other file can be written before.
     */
    @Override
    public synchronized RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        if (file.isRoot() || written.containsKey(file)) {
            throw new IOException("Cannot write " + file + ": it is already in the zip");
        }
        checkNoEntryOpen();
        zos.putNextEntry(new ZipEntry(file.getFullPath()));
        currentEntry = new RelFileOutputStream(file, new EntryOutputStream(file));
        return currentEntry;
    }

    private void checkNoEntryOpen() throws IOException {
        if (currentEntry != null) {
            throw new IOException("Cannot write to the zip while " + currentEntry.getRelFile() + " is being written");
        }
    }

    /**
     * Writes into the current entry, and ends the entry instead of closing the zip.
     */
    private class EntryOutputStream extends FilterOutputStream {
        private final RelFile file;
        private long length = 0;
        private boolean closed = false;

        EntryOutputStream(RelFile file) {
            super(zos);
            this.file = file;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            length++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            length += len;
        }

        @Override
        public void close() throws IOException {
            synchronized (ZipWriteFS.this) {
                if (closed) {
                    return;
                }
                closed = true;
                zos.closeEntry();
                written.put(file, new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, System.currentTimeMillis(), length));
                currentEntry = null;
            }
        }
    }

    /**
     * Ends the entry being written, if any, then the archive.
     */
    @Override
    public synchronized void close() throws IOException {
        if (currentEntry != null) {
            currentEntry.close();
        }
        zos.close();
    }
}
