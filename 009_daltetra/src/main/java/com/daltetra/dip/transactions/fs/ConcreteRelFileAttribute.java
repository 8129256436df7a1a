/*
 * Holds the file, type, last-modified time and length exactly as given, with no check that they
 * agree; ZipReadFS and ZipWriteFS pass -1 for both numbers of directories.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

/**
 * Attributes of an entry, as read at one time.
 */
public class ConcreteRelFileAttribute implements RelFileAttribute {
    private final RelFile file;
    private final FileType fileType;
    private final long lastModified;
    private final long length;

    public ConcreteRelFileAttribute(RelFile file, FileType fileType, long lastModified, long length) {
        this.file = file;
        this.fileType = fileType;
        this.lastModified = lastModified;
        this.length = length;
    }

    @Override
    public RelFile getFile() {
        return file;
    }

    @Override
    public FileType getFileType() {
        return fileType;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public String toString() {
        // Prints the file followed by its type, time and length in brackets; used in logs and
        // messages.
        return file + " [" + fileType + " lastModified=" + lastModified + " length=" + length + "]";
    }
}
