/*
 * Describes which rows of a dataset to read: the sampling settings inherited from SamplingParam, a
 * filter, a partition choice and an ordering. hasPartition and getRequestedPartitionCount inspect
 * the partition choice. getIdentifier turns the sampling and partition settings into a compact
 * string. getPartitionIds resolves the partition choice into partition ids for a given dataset,
 * asking LatestPartitionsSelector in the LATEST_N case.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.input.DatasetOrdering;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatasetSelection extends SamplingParam {
    
    /**
     * Defaults to an empty FilterDesc; hasFilter asks FilterDescUtils whether it would filter
     * anything.
     */
    public FilterDesc filter = new FilterDesc();
 
    /**
     * True only for a partitioned dataset with SELECTED or LATEST_N; ALL, a missing scheme or an
     * unpartitioned scheme give false.
     */
    public boolean hasPartition(Dataset dataset) {
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        
        return scheme != null && scheme.isPartitioned() && partitionSelectionMethod != PartitionSelectionMethod.ALL;
    }
    
    public boolean hasFilter() {
        return FilterDescUtils.willFilter(filter);
    }
    
    /**
     * ALL falls through to 0. SELECTED counts the list, a null list counting as 0, and LATEST_N
     * returns N as set, without checking how many partitions exist.
     */
    public int getRequestedPartitionCount() {
        switch (partitionSelectionMethod) {
        case SELECTED:
            return selectedPartitions == null ? 0 : selectedPartitions.size();
        case LATEST_N:
            return latestPartitionsN;
        }
        
        return 0;
    }
    

    public static enum PartitionSelectionMethod {
        ALL, // Default. With non partitioned datasets, this also includes everything
        SELECTED,
        LATEST_N
    }
    
    public PartitionSelectionMethod partitionSelectionMethod = PartitionSelectionMethod.ALL;
    /**
     * Read only for SELECTED, and may be null.
     */
    public @Nullable List<String> selectedPartitions;
    /**
     * Read only for LATEST_N; defaults to one partition.
     */
    public int latestPartitionsN = 1;

    public DatasetOrdering ordering = new DatasetOrdering();
    
    
    /**
     * The sampling part comes first, then the partition part; ALL adds nothing, and filter and
     * ordering do not enter the string. Example: HEAD_SEQUENTIAL with maxRecords 1000 and SELECTED
     * partitions a and b gives method=head-s,records=1000,parts=a%b.
     */
    public String getIdentifier() {
        StringBuilder sb = new StringBuilder();
        switch(samplingMethod) {
            case FULL:
                sb.append("method=full");
                break;
              case HEAD_SEQUENTIAL:
                sb.append("method=head-s");
                sb.append(",records=").append(maxRecords);
                break;
              case RANDOM_FIXED_NB:
                sb.append("method=random-fixednb");
                sb.append(",records=").append(maxRecords);
                // The seed is appended only when set, so seeded and unseeded samples get different
                // identifiers.
                if (seed != null) {
                    sb.append(",seed=").append(seed);
                }
                break;
              case RANDOM_FIXED_RATIO:
                sb.append("method=random-fixedratio");
                sb.append(",ratio=").append(targetRatio);
                if (seed != null) {
                    sb.append(",seed=").append(seed);
                }
                break;
              case COLUMN_BASED:
                sb.append("method=column-fixednb");
                sb.append(",column=").append(column);
                sb.append(",records=").append(maxRecords);
                break;
              case CLASS_REBALANCE_TARGET_NB_APPROX:
                sb.append("method=class-rebalance-fixednb-approx");
                sb.append(",column=").append(column);
                sb.append(",records=").append(maxRecords);
                if (seed != null) {
                    sb.append(",seed=").append(seed);
                }
                break;
              case CLASS_REBALANCE_TARGET_RATIO_APPROX:
                sb.append("method=class-rebalance-ratio-approx");
                sb.append(",column=").append(column);
                sb.append(",ratio=").append(targetRatio);
                if (seed != null) {
                    sb.append(",seed=").append(seed);
                }
                break;
              case RANDOM_FIXED_NB_EXACT:
                sb.append("method=random-fixednb-exact");
                sb.append(",records=").append(maxRecords);
                if (seed != null) {
                    sb.append(",seed=").append(seed);
                }
                break;
              case RANDOM_FIXED_RATIO_EXACT:
                sb.append("method=random-fixedratio-exact");
                sb.append(",ratio=").append(targetRatio);
                if (seed != null) {
                    sb.append(",seed=").append(seed);
                }
                break;
              case STRATIFIED_TARGET_NB_EXACT:
                sb.append("method=stratified-fixednb-exact");
                sb.append(",column=").append(column);
                sb.append(",records=").append(maxRecords);
                if (seed != null) {
                    sb.append(",seed=").append(seed);
                }
                break;
              case STRATIFIED_TARGET_RATIO_EXACT:
                sb.append("method=stratified-ratio-exact");
                sb.append(",column=").append(column);
                sb.append(",ratio=").append(targetRatio);
                if (seed != null) {
                    sb.append(",seed=").append(seed);
                }
                break;
              case COLUMN_ORDERED:
                  sb.append("method=column-ordered");
                  sb.append(",column=").append(column);
                  sb.append(",ascending=").append(ascending);
                  sb.append(",records=").append(maxRecords);
                break;
        }
        
        switch(partitionSelectionMethod) {
        case SELECTED:
            // Ids are joined with % in list order, so the same partitions listed in another order
            // give another identifier.
            sb.append(",parts=").append(StringUtils.join(selectedPartitions, "%"));
            break;
        case LATEST_N:
            sb.append(",parts=latest-N").append(",n=").append(latestPartitionsN);
            break;
        }
        return sb.toString();
    }
    

    /**
     * On a partitioned dataset, SELECTED returns the selectedPartitions list itself, which may be
     * null, LATEST_N maps the chosen Partition objects to their ids, and ALL yields the single id
     * NP. An unpartitioned or scheme-less dataset yields NP whatever the method.
     */
    public List<String> getPartitionIds(AuthCtx authCtx, Dataset dataset) throws Exception {
            if (dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
                switch(partitionSelectionMethod) {
                case SELECTED:
                    return selectedPartitions;
                case LATEST_N:
                    List<Partition> partitions = LatestPartitionsSelector.select(authCtx, dataset, latestPartitionsN);
                    List<String> partitionIds = Lists.newArrayList();
                    for (Partition partition : partitions) {
                        partitionIds.add(partition.id());
                    }
                    return partitionIds;
                case ALL:
                    return Lists.newArrayList("NP");
                }
                // Needed because the compiler does not treat the enum switch as returning on every
                // path.
                throw new Error("Unreachable");
            } else {
                // non partitioned
                return Lists.newArrayList("NP");
            }
    }


}
