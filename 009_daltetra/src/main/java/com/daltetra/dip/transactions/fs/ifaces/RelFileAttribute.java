package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

/**
 * Type, modification time and size of an entry of a ReadOnlyFS.
 */
public interface RelFileAttribute {
    public enum FileType {
        FILE,
        DIRECTORY
    }

    public RelFile getFile();

    public FileType getFileType();

    /** Milliseconds since the epoch; -1 when unknown (e.g. for directories) */
    public long getLastModified();

    /** Size in bytes; -1 when unknown (e.g. for directories) */
    public long getLength();
}
