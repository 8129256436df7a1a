/*
 * Lets a writer be told how to name files, with a prefix.
 */
package com.daltetra.dip.output;

public interface FileNamingAbleOutputWriter {
    public enum FileNamingMode {
        EXTENT,
        TIMESTAMP,
        FIXED
    }

    void setFileNamingMode(FileNamingMode mode, String prefix);
}
