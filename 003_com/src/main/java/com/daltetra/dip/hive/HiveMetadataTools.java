/*
 * Static helpers that relate partitions to Hive metastore table schemas.
 * getPartitioningDimensionIndices maps each partitioning dimension to the position of the matching
 * Hive partition column. isSamePartitionPath uses that mapping to rebuild partitions from the
 * table's partition keys, finds the one equal to the given partition, and compares its location.
 * The two remaining methods render a partition as a quoted Hive partition spec or as a plain
 * name=value list.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.PartitionSchema;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiveMetadataTools {
	
    /**
     * Returns true only if the table has a partition equal to the given one and stored at the
     * given location, ignoring one trailing slash on each side.
     */
    public static boolean isSamePartitionPath(TableSchema tableSchema, Partition partition, String location) {
        if (location.endsWith("/")) {
            location = location.substring(0, location.length() - 1);
        }
        
        // determine the correspondance between partition dimension and hive partition keys
        List<Integer> dimensionIndices = getPartitioningDimensionIndices(tableSchema, partition.getScheme());
        // A scheme dimension with no matching Hive partition column means no table partition can
        // match.
        if (dimensionIndices == null) {
            return false;
        }

        for (PartitionSchema tablePartitionSchema : tableSchema.partitions) {
            // build the partition from the table schema
            List<String> partitionKeys = Lists.newArrayList();
            // Reorders the Hive keys into the scheme's dimension order. Example: Hive columns [a,
            // b] and dimensions [b, a] give indices [1, 0], so keys ["x", "y"] become the
            // identifier "y|x".
            for (int partitionIndex : dimensionIndices) {
                partitionKeys.add(tablePartitionSchema.keys.get(partitionIndex));
            }
            Partition tablePartition = PartitionFactory.fromIdentifier(partition.getScheme(), Joiner.on("|").join(partitionKeys));
            
            String partitionLocation = tablePartitionSchema.location;
            if (partitionLocation.endsWith("/")) {
                partitionLocation = partitionLocation.substring(0, partitionLocation.length() - 1);
            }
            
            // The first equal partition decides the result; later entries with the same keys are
            // not checked.
            if (tablePartition.equals(partition)) {
                // even if the partitions are the same dimension-wise,
                // Hive can have multiple location for the same set of keys
                return partitionLocation.equals(location);
            }
        }
        
        return false;
    }

    
    /**
     * Returns, in dimension order, the index of the Hive partition column for each dimension, or
     * null if any dimension has no match. The exact name is tried first, then its lower-case form,
     * so dimension "Day" matches column "day". If two columns share a name, the later index wins.
     */
    public static List<Integer> getPartitioningDimensionIndices(TableSchema tableSchema, PartitioningScheme partitioningScheme) {
        // find the partition column indices
        Map<String, Integer> partitionColumnIndices = Maps.newHashMap();
        for (int i = 0; i < tableSchema.partitionColumns.size(); ++i) {
            partitionColumnIndices.put(tableSchema.partitionColumns.get(i).name, i);
        }
        
        List<Integer> dimensionIndices = Lists.newArrayList();
        
        for (String dimensionName : partitioningScheme.getDimensionNames()) {
            Integer index = partitionColumnIndices.get(dimensionName); 
            if (index == null) {
                index = partitionColumnIndices.get((dimensionName.toLowerCase()));
                if (index == null) {
                    // the column was not found: this partition location does not conform to the existing schema in Hive
                    return null;
                }
            }
            
            dimensionIndices.add(index);
        }
        return dimensionIndices;
    }

	public static String getPartitionSpec(Partition p) {
		List<String> specs = new ArrayList<String>();
		for (String dimName : p.getScheme().getDimensionNames()) {
			DimensionValue dimVal = p.getDimensionValues().get(dimName);
			// Example: dimension country with id FR renders as `country`='FR', and the whole
			// result is wrapped in parentheses and joined by commas.
			String spec =  "`" + dimName + "`='" + dimVal.id() +  "'";
			specs.add(spec);
		}
		return "(" + StringUtils.join(specs, ",") + ")";
	}
		
	public static String getUnescapedHivePartitionName(Partition p) {
		List<String> specs = new ArrayList<String>();
		for (String dimName : p.getScheme().getDimensionNames()) {
			DimensionValue dimVal = p.getDimensionValues().get(dimName);
			// Example: dimensions country and day give "country=FR,day=X", with no quotes or
			// parentheses.
			String spec =  dimName + "=" + dimVal.id();
			specs.add(spec);
		}
		return StringUtils.join(specs, ",");		
	}
    
    /**
     * The private constructor stops instantiation, since all members are static.
     */
    private HiveMetadataTools() {}
}
