package com.daltetra.dip.plugin;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.partitioning.Partition;

import java.io.InputStream;

/**
 * Couples a stream with the file name, path and partition it came from. This class never closes
 * the stream.
 */
public class InputStreamWithContextInfo {

    private final Partition partition;
    private final InputStream is;
    private final String fileName;
    private final String pathWithinProvider;

    public InputStreamWithContextInfo(InputStream is, String pathWithinProvider, String fileName,
            Partition partition) {
        super();
        this.is = is;
        this.fileName = fileName;
        this.pathWithinProvider = pathWithinProvider;
        this.partition = partition;
    }

    /**
     * Copies partition, path and file name into the row context. Null fields are copied as null.
     */
    public void fillRowContext(Row.RowContext rc) {
        rc.sourcePartition = getPartition();
        rc.sourceFilepath = getPathWithinProvider();
        rc.sourceFilename = getFilename();
    }

    public InputStream getInputStream() {
        return is;
    }

    public String getFilename() {
        return fileName;
    }

    public String getPathWithinProvider() {
        return pathWithinProvider;
    }

    public Partition getPartition() {
        return partition;
    }
}
