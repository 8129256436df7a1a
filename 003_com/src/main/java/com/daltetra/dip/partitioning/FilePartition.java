/*
 * A partition that also records the files belonging to it, grouped into FileBucket lists. The
 * file-count, path-list and total-size methods each walk every bucket.
 */
package com.daltetra.dip.partitioning;

import com.daltetra.dip.fs.FSPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilePartition extends Partition {

    private static final long serialVersionUID = 9013015297665061087L;

    public FilePartition(PartitioningScheme scheme) {
        super(scheme);
    }

    @Override
    public Partition copy() {
        // Only the dimension values are copied, each through its own copy; buckets are not, so the
        // copy starts with no files.
        FilePartition copy = new FilePartition(this.scheme);
        for (Map.Entry<String, DimensionValue> dv: this.getDimensionValues().entrySet()) {
            copy.dimensionValues.put(dv.getKey(), dv.getValue().copy());
        }
        return copy;
    }

    public int getNbFiles() {
        int ret = 0;
        for (FileBucket bucket : buckets) {
            ret += bucket.paths.size();
        }
        return ret;
    }

    public List<FSPath> getAllPaths() {
        List<FSPath> ret = new ArrayList<>();
        for (FileBucket bucket : buckets) {
            ret.addAll(bucket.paths);
        }
        return ret;
    }

    public long getTotalSize() {
        long ret = 0;
        for (FileBucket bucket : buckets) {
            for (FSPath path : bucket.paths) {
                // Sizes are summed as a long from what each FSPath reports.
                ret += path.getSize();
            }
        }
        return ret;
    }

    /**
     * Public and mutable; callers fill it, and the methods above read it.
     */
    public List<FileBucket> buckets = new ArrayList<>();
}
