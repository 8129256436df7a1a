/*
 * Maps Elasticsearch index names to dataset partitions and back: each partition lives in an index
 * named after the root index plus one '.'-prefixed encoded segment per partitioning dimension.
 * Listing partitions fetches the indices behind the root alias and decodes each name, skipping
 * foreign ones. Search builds a comma-joined index list from the selected partition specs and
 * turns lookup failures into warnings instead of errors.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class ElasticSearchManagedPartitionUtils {

    static Partition getIndexPartition(ElasticSearchIndex esIndex, String index) {
		// An index named exactly like the root maps to a partition with no dimension values set.
		if (index.equals(esIndex.rootIndex)) {
			return new Partition(esIndex.partitioningScheme);
		} else if (!index.startsWith(esIndex.rootIndex + ".")) { //$NON-NLS-1$
			return null;
		}
		// The suffix passed on still starts with '.', so decoding strips that leading dot first.
		return decodePartitionDimensions(esIndex.partitioningScheme, index.substring(esIndex.rootIndex.length()));
	}

    static List<Partition> listPartitionsManaged(ElasticSearchIndex esIndex) throws Exception {
		List<Partition> partitions = Lists.newArrayList();
		List<String> names = esIndex.getIndicesForAlias(esIndex.rootIndex);
		for (String name : names) {
			// A null result means the alias points at an index outside this naming scheme; a
			// malformed suffix instead throws and aborts the whole listing.
			Partition p = getIndexPartition(esIndex, name);
			if (p == null) {
				continue;
			}
			partitions.add(p);
		}
		return partitions;
	}

	static String encodePartitionDimensions(Partition p) {
		// Every dimension must have a value, since each one is looked up by name below.
		assert p.isComplete();
		StringBuilder buf = new StringBuilder();
		for (String name : p.getScheme().getDimensionNames()) {
			buf.append('.');
			buf.append(PartitioningUtils.encode(p.getDimensionValues().get(name).id(), true).toLowerCase());
		}
		return buf.toString();
	}

	static Partition decodePartitionDimensions(PartitioningScheme scheme, String suffix) {
		// Slice any prefix: a partition is given as exactly:
		// [<prefix>.]<dimension>(\.<dimension>)*, where a prefix is optional
		suffix = suffix.substring(suffix.indexOf('.') + 1);

		Partition partition = new Partition(scheme);
		List<String> dimensionNames = scheme.getDimensionNames();
		// The -1 limit keeps trailing empty segments, so "a." yields two parts and is checked
		// against the dimension count rather than silently shortened.
		String[] split = suffix.split("\\.", -1);
		if (split.length != dimensionNames.size()) {
			throw new IllegalArgumentException("Can't decode " + dimensionNames.size() + "-part partition from suffix: " + suffix);
		}
		for (int i = 0; i < split.length; ++i) {
			String name = dimensionNames.get(i);
			String partitionName = PartitioningUtils.decode(split[i]);
			partition.setDimensionValue(name, scheme.getDimension(name).getValueFromId(partitionName));
		}
		return partition;
	}

	static String buildSearchPartitionIndex(ElasticSearchIndex esIndex, DSSAuthCtx user, ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery query, ElasticSearchIndex.InteractiveSearchResults results) throws Exception {
        List<String> partitionsStrs = query.datasetSelection.getPartitionIds(user, esIndex.dataset);
        List<String> indices = new ArrayList<>();
        for (String partitionStr : partitionsStrs) {
            try {
                List<Partition> partitions = PartitionFactory.fromPartitionSpec(esIndex.dataset.getPartitioningSchema(), partitionStr);
                for (Partition partition : partitions) {
                    try {
                        indices.add(esIndex.getPartitionIndex(partition));
                    } catch (Exception e) {
                        // A partition whose index cannot be resolved is reported and skipped, so
                        // the search runs over the rest.
                        results.warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_INDEX_NOT_FOUND, "Elasticsearch index or type not found: " + partition.toString(), logger);
                    }
                }
            } catch (Exception e) {
                results.warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_INDEX_NOT_FOUND, "Could not find Elasticsearch index for partition input: " + partitionStr, logger);
            }
        }
        // If every lookup failed this is an empty string.
        return String.join(",", indices);
    }

	private static final DKULogger logger = DKULogger.getLogger("dku.datasets.elasticsearch");
}
