/*
 * Maps a target partition to a one-element list holding target.copy() and ignores srcDim, so each
 * output partition depends on the same input partition.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builds dependency to the same partition
 *
 */
public class EqualsEvaluator extends DimensionDependencyEvaluator {

    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) {
        return Lists.newArrayList(target.copy());
    }
}
