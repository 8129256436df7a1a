/*
 * Opens the archive once and, in the constructor, indexes its entries: file entries go in a map
 * from path to ZipEntry, while directory entries and every ancestor of any entry go in a set that
 * also holds the root. Attribute and listing calls are answered from these two collections alone.
 * Content reads open a stream on the indexed entry through the ZipFile, which stays open until
 * close.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The content of a zip archive, read through the ReadOnlyFS interface. A directory is there when
 * the archive has an entry for it or for something below it.
 */
public class ZipReadFS extends ReadOnlyFSBase implements Closeable {
    private final ZipFile zipFile;
    private final Map<RelFile, ZipEntry> files = new HashMap<>();
    private final Set<RelFile> directories = new HashSet<>();

    public ZipReadFS(File archive) throws IOException {
        this.zipFile = new ZipFile(archive);
        directories.add(RelFile.root());
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            RelFile file = RelFile.fromPath(entry.getName());
            // An entry that maps to the root adds nothing, since the root is already in the set.
            if (file.isRoot()) {
                continue;
            }
            if (entry.isDirectory()) {
                directories.add(file);
            } else {
                files.put(file, entry);
            }
            // Ancestors are added even when the archive has no entry for them, so an archive
            // holding only "a/b/c.txt" still lists "a" and "a/b" as directories.
            for (RelFile parent = file.getParent(); parent != null; parent = parent.getParent()) {
                directories.add(parent);
            }
        }
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) {
        ZipEntry entry = files.get(file);
        if (entry != null) {
            // ZipEntry gives -1 for a time or size the archive does not record, so a file can
            // report -1 as well.
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, entry.getTime(), entry.getSize());
        }
        if (directories.contains(file)) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        }
        // null means the path is neither an indexed file nor a known directory.
        return null;
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // Also throws for a file path, since files are not in the directory set.
        if (!directories.contains(directory)) {
            throw new IOException("Not a directory: " + directory);
        }
        List<RelFile> children = new ArrayList<>();
        // Each listing scans every indexed file and directory, so it costs time in proportion to
        // the whole archive; the order follows the HashMap and HashSet.
        for (RelFile file : files.keySet()) {
            if (directory.isParentOf(file)) {
                children.add(file);
            }
        }
        for (RelFile dir : directories) {
            if (directory.isParentOf(dir)) {
                children.add(dir);
            }
        }
        return children;
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        // readAllBytes loads the whole entry into memory; try-with-resources closes the entry
        // stream even if reading fails.
        try (InputStream is = zipFile.getInputStream(getEntry(file))) {
            return FileContent.fromBytes(is.readAllBytes());
        }
    }

    @Override
    public synchronized RelFileInputStream readStream(RelFile file) throws IOException {
        // The stream is returned open for the caller to close; only opening it is synchronized,
        // and ZipFile.close also closes it.
        return new RelFileInputStream(file, zipFile.getInputStream(getEntry(file)));
    }

    private ZipEntry getEntry(RelFile file) throws IOException {
        ZipEntry entry = files.get(file);
        if (entry == null) {
            // Directory paths and unknown paths both land here, since only file entries are in the
            // map.
            throw new IOException("Not a file in the zip: " + file);
        }
        return entry;
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
