package com.daltetra.dip.partitioning;

import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Partitions of an Elasticsearch dataset partitioned by index: each index name is matched against
 * the index pattern the way the file partitioner matches file paths against a path pattern.
 */
public class ElasticSearchIndexPartitioner extends FilePartitioner {
    public ElasticSearchIndexPartitioner(PartitioningScheme scheme, String indexPattern) {
        super(scheme, indexPattern);
    }

    public List<Partition> getPartitions(Set<String> indexNames) {
        List<FSPath> paths = new ArrayList<>();
        for (String indexName : indexNames) {
            paths.add(new FSPath(PathUtils.makeLeadingNoTrailing(indexName)));
        }
        return new ArrayList<>(getPartitionsFromFiles(paths));
    }

    /** An index name, so without the leading slash of a path. */
    @Override
    public String resolvePartitionIdentifierInPattern(Partition p) {
        String resolved = super.resolvePartitionIdentifierInPattern(p);
        return resolved != null && resolved.startsWith("/") ? resolved.substring(1) : resolved;
    }
}
