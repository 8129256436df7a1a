/*
 * Bundles an input stream with its source path, file name, partition and optional last-modified
 * supplier, so readers can tag each row with where it came from.
 */
package com.daltetra.dip.plugin;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.partitioning.Partition;

import java.io.InputStream;
import java.util.function.LongSupplier;

public class InputStreamWithContextInfo {

    private final Partition partition;
    private final InputStream is;
    private final String fileName;
    private final String pathWithinProvider;
    private final LongSupplier lastModifiedSupplier;

    /**
     * Leaves the last-modified supplier null, so fillRowContext then puts a null supplier on the
     * row context.
     */
    public InputStreamWithContextInfo(InputStream is, String pathWithinProvider, String fileName,
            Partition partition) {
        this(is, pathWithinProvider, fileName, partition, null);
    }

    public InputStreamWithContextInfo(InputStream is, String pathWithinProvider, String fileName,
            Partition partition, LongSupplier lastModifiedSupplier) {
        super();
        this.lastModifiedSupplier = lastModifiedSupplier;
        this.is = is;
        this.fileName = fileName;
        this.pathWithinProvider = pathWithinProvider;
        this.partition = partition;
    }

    /**
     * Copies all four source details onto the row context; the supplier is passed through without
     * being called here.
     */
    public void fillRowContext(Row.RowContext rc) {
        rc.sourcePartition = getPartition();
        rc.sourceFilepath = getPathWithinProvider();
        rc.sourceFilename = getFilename();
        rc.sourceLastModifiedSupplier = lastModifiedSupplier;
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
