/*
 * Holds the target partition of each output object and the partitions read from each input object,
 * keyed by full id, for a unit of flow work whose sources, targets, recipes and name come from
 * subclasses. The accessors pair each source or target with its partitions, filter the endpoints
 * by kind, and build an id from the name plus the sorted, path-safe target partition ids. A nested
 * public-field class turns the partition maps into id strings plus one scheme per object, and
 * later rebuilds Partition objects from them through PartitionFactory. The partition maps are
 * handed out and taken in by reference, without copying.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.dao.HashesModel;
import com.daltetra.dip.dataflow.graph.ComputableWithPartition;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public abstract class RunnableSubgraph {

    /**
     * Partitions are kept here as id strings, and partitioningSchemes keeps one scheme per object
     * id so that toNative can rebuild Partition objects from those strings.
     */
    public static class JsonifiableRunnableSubgraph {
        public List<HashesModel.PropagatedHashInfo> hashToPropagate = new ArrayList<>();
        public Map<String, PartitioningScheme> partitioningSchemes = new HashMap<>();
        public Map<String, String> targetPartitions = new HashMap<>();
        public Map<String, List<String>> sourcePartitions = new HashMap<>();

        /**
         * Adds entries to this object's maps without clearing them first. For a source with
         * several partitions, each put overwrites the scheme, so the scheme of the last partition
         * in the list is the one kept.
         */
        public void fromNative(RunnableSubgraph subgraph) {
            hashToPropagate = Lists.newArrayList(subgraph.hashToPropagate);

            for (Map.Entry<String, Partition> targetPartition: subgraph.targetPartitions.entrySet()) {
                String objectId = targetPartition.getKey();
                Partition p = targetPartition.getValue();
                partitioningSchemes.put(objectId, p.getScheme());
                targetPartitions.put(objectId, p.id());
            }
            for (Map.Entry<String, List<Partition>> sourcePartition: subgraph.sourcePartitions.entrySet()) {
                String objectId = sourcePartition.getKey();
                sourcePartitions.put(objectId, Lists.newArrayList());
                for (Partition p: sourcePartition.getValue()) {
                    partitioningSchemes.put(objectId, p.getScheme());
                    sourcePartitions.get(objectId).add(p.id());
                }
            }
        }

        /**
         * The ids ALL and NP are resolved without PartitionFactory. Any other id is parsed with
         * the scheme recorded for the object, which is null when partitioningSchemes has no entry
         * for it.
         */
        private Partition fromPartitionId(String objectId, String pid) {
            if ("ALL".equals(pid)) {
                return Partition.newALL(partitioningSchemes.get(objectId));
            } else if ("NP".equals(pid)) {
                return Partition.newNP();
            } else {
                return PartitionFactory.fromIdentifier(partitioningSchemes.get(objectId), pid);
            }
        }

        /**
         * Replaces the subgraph's maps with new ones instead of merging, so partitions already in
         * the subgraph are dropped. partitioningSchemes must already hold the scheme of every
         * object id resolved here.
         */
        public void toNative(RunnableSubgraph subgraph) {
            subgraph.hashToPropagate = Lists.newArrayList(hashToPropagate);
            subgraph.targetPartitions = Maps.newHashMap();
            subgraph.sourcePartitions = Maps.newHashMap();
            for (Map.Entry<String, String> targetPartition: targetPartitions.entrySet()) {
                String objectId = targetPartition.getKey();
                String pid = targetPartition.getValue();
                subgraph.targetPartitions.put(objectId, fromPartitionId(objectId, pid));
            }
            for (Map.Entry<String, List<String>> sourcePartition: sourcePartitions.entrySet()) {
                String objectId = sourcePartition.getKey();
                subgraph.sourcePartitions.put(objectId, Lists.newArrayList());
                for (String pid: sourcePartition.getValue()) {
                    subgraph.sourcePartitions.get(objectId).add(fromPartitionId(objectId, pid));
                }
            }
        }

    }

    /**
     * Returns the live map, so callers such as addTargetPartitionIfNotPresent_ForTestsOnly change
     * this subgraph's state through it.
     */
    public Map<String, Partition> getTargetPartitions() {
        return targetPartitions;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it are seen here.
     */
    public void setTargetPartitions(Map<String, Partition> targetPartitions) {
        this.targetPartitions = targetPartitions;
    }

    public Map<String, List<Partition>> getSourcePartitions() {
        return sourcePartitions;
    }

    public void setSourcePartitions(Map<String, List<Partition>> sourcePartitions) {
        this.sourcePartitions = sourcePartitions;
    }

    /** String fullId -> FlowComputable */
    public abstract Map<String, FlowComputable> getSourcesMap();

    /** String fullId -> FlowComputable */
    public abstract Map<String, FlowComputable> getTargetsMap();

    public abstract boolean isAllTargetPartitions();

    /**
     * Each source yields one entry per partition from getSourcePartitions. A non-partitionable
     * source therefore gives one entry with a scheme-less partition, and a partitionable source
     * with no recorded partitions gives none.
     */
    public List<ComputableWithPartition> getAllSources() {
        List<ComputableWithPartition> ret = new ArrayList<>();
        for (FlowComputable fc: getSources()) {
            for (Partition p: getSourcePartitions(fc)) {
                ComputableWithPartition cwp = new ComputableWithPartition();
                cwp.computable= fc;
                cwp.partition = p;
                ret.add(cwp);
            }
        }
        return ret;
    }

    /**
     * Gives exactly one entry per target. For a partitionable target with no recorded partition,
     * the entry's partition is null.
     */
    public List<ComputableWithPartition> getAllTargets() {
        List<ComputableWithPartition> ret = new ArrayList<>();
        for (FlowComputable fc: getTargets()) {
            Partition p = getTargetPartition(fc);
            ComputableWithPartition cwp = new ComputableWithPartition();
            cwp.computable= fc;
            cwp.partition = p;
            ret.add(cwp);
        }
        return ret;
    }

    /**
     * Looks up by getFullId. A missing entry yields a new empty list that is not stored, so adding
     * to it does not change the subgraph.
     */
    public List<Partition> getSourcePartitions(FlowComputable source) {
        if (!source.isPartitionable()) return Lists.newArrayList(new Partition((PartitioningScheme) null));
        List<Partition> ret = sourcePartitions.get(source.getFullId());
        if (ret == null) ret = Lists.newArrayList();
        return ret;
    }

    /**
     * Unlike the source lookup, a partitionable target with no entry returns null rather than an
     * empty value.
     */
    public Partition getTargetPartition(FlowComputable target) {
        if (!target.isPartitionable()) return new Partition((PartitioningScheme) null);

        Partition ret = targetPartitions.get(target.getFullId());
        return ret;
    }

    /**
     * Returns the first SAVED_MODEL source in getSources order and throws through ErrorContext.iae
     * when there is none.
     */
    public FlowSavedModel getSourceSavedModel() {
        for (FlowComputable inp : getSources()) {
            if (inp.getType() == FlowComputable.FCType.SAVED_MODEL) {
                return (FlowSavedModel) inp;
            }
        }
        throw ErrorContext.iae("Recipe does not have a saved model input");
    }

    public abstract List<? extends FlowComputable> getSources();
    public abstract List<? extends FlowComputable> getTargets();

    public abstract List<FlowComputable.FlowComputableWithRole> getSourcesWithRoles();

    public abstract List<FlowComputable.FlowComputableWithRole> getTargetsWithRoles();

    /**
     * Overwrites any partition already set for this target's full id.
     */
    public void testOnlySetTargetPartition(FlowComputable fc, Partition part) {
        targetPartitions.put(fc.getFullId(), part);
    }

    /**
     * Creates the list for the full id on first use and then appends to it, so the same partition
     * can be added twice.
     */
    public void testOnlyAddSourcePartition(FlowComputable fc, Partition part) {
        List<Partition> list = sourcePartitions.get(fc.getFullId());
        if (list == null) {
            list = new ArrayList<>();
            sourcePartitions.put(fc.getFullId(), list);
        }
        list.add(part);
    }

    public abstract void addSource_NoRole(FlowComputable source);

    public abstract void addTarget_NoRole(FlowComputable target);

    /**
     * Registers the source when getSources does not contain it, then appends the partition only
     * when getSourcePartitions does not already list it.
     */
    public void addSourcePartitionIfNotPresent_ForTestsOnly(FlowComputable fc, Partition p) {
        if (!getSources().contains(fc)) {
            addSource_NoRole(fc);
        }
        if (!getSourcePartitions(fc).contains(p)) {
            List<Partition> list = sourcePartitions.get(fc.getFullId());
            if (list == null) {
                list = new ArrayList<>();
                sourcePartitions.put(fc.getFullId(), list);
            }
            list.add(p);
        }
    }

    /**
     * The partition is put unconditionally, replacing any partition already recorded for the full
     * id; only the target registration is conditional.
     */
    public void addTargetPartitionIfNotPresent_ForTestsOnly(FlowComputable fc, Partition p) {
        if (!getTargets().contains(fc)) {
            addTarget_NoRole(fc);
        }
        getTargetPartitions().put(fc.getFullId(), p);
    }

    /**
     * getSourceDatasets builds a new list on every call. The error message lists the datasets
     * found, joined with commas, while the target variant reports only a count.
     */
    public FlowDataset getSingleSourceDataset() {
        if (getSourceDatasets().size() != 1) throw ErrorContext.iae("Expected exactly one source dataset, got " + StringUtils.join(getSourceDatasets(), ","));
        return getSourceDatasets().get(0);
    }

    public FlowDataset getSingleTargetDataset() {
        if (getTargetsDatasets().size() != 1) throw ErrorContext.iae("Expected exactly one target dataset, got " + getTargetsDatasets().size());
        return getTargetsDatasets().get(0);
    }

    /**
     * An id missing from getSourcesMap gives null, which fails the instanceof test, so unknown ids
     * and non-dataset sources both throw.
     */
    public FlowDataset getSourceDataset(String id) {
        FlowComputable ds = getSourcesMap().get(id);
        if (!(ds instanceof FlowDataset)) throw ErrorContext.iaef("Source %s is not a dataset", id);
        return (FlowDataset) ds;
    }

    public FlowDataset getTargetDataset(String id) {
        FlowComputable ds = getTargetsMap().get(id);
        if (!(ds instanceof FlowDataset)) throw ErrorContext.iaef("Target %s is not a dataset", id);
        return (FlowDataset) ds;
    }

    /**
     * Keeps getSources order and includes only FlowDataset instances.
     */
    public List<FlowDataset> getSourceDatasets() {
        List<FlowDataset> datasets = new ArrayList<>();
        for (FlowComputable fc : getSources()) {
            if (fc instanceof FlowDataset) {
                datasets.add((FlowDataset) fc);
            }
        }
        return datasets;
    }

    public List<FlowDataset> getTargetsDatasets() {
        List<FlowDataset> datasets = new ArrayList<>();
        for (FlowComputable fc : getTargets()) {
            if (fc instanceof FlowDataset) {
                datasets.add((FlowDataset) fc);
            }
        }
        return datasets;
    }

    /**
     * Selects by the FlowPartitionable type, not by isPartitionable, which is what
     * getSourcePartitions checks.
     */
    public List<FlowPartitionable> getPartitionedSources() {
        List<FlowPartitionable> partitioneds = new ArrayList<>();
        for (FlowComputable fc: getSources()) {
            if (fc instanceof FlowPartitionable) {
                partitioneds.add((FlowPartitionable)fc);
            }
        }
        return partitioneds;
    }

    public List<FlowPartitionable> getPartitionedTargets() {
        List<FlowPartitionable> partitioneds = new ArrayList<>();
        for (FlowComputable fc: getTargets()) {
            if (fc instanceof FlowPartitionable) {
                partitioneds.add((FlowPartitionable)fc);
            }
        }
        return partitioneds;
    }

    public abstract List<FlowRecipe> listRecipes();

    public abstract String getName();

    /**
     * Partition ids come from getTargetPartitions, not from getTargets. Example: name build with
     * target partitions north|FR and all gives build_all_north__FR. The TreeSet sorts the cleaned
     * ids and drops duplicates, so the result does not depend on map order. With targets present
     * but an empty partition map, the result is the name followed by a lone underscore.
     */
    public String id() {
        if (getTargets().isEmpty()) {
            return getName();
        }

        TreeSet<String> orderedPartitionIds = Sets.newTreeSet();
        for (Map.Entry<String, Partition> e : getTargetPartitions().entrySet()) {
            orderedPartitionIds.add(makePathSafePartitionValue(e.getValue().id()));
        }
        String objectivesId = Joiner.on("_").join(orderedPartitionIds);
        return getName() + "_" + objectivesId;
    }

    /**
     * Example: a|b c/d becomes a__b_c_d. The pipe is replaced first, so it turns into two
     * underscores. Then every character other than a letter, digit, underscore, dot, comma or
     * hyphen becomes one underscore.
     */
    public static String makePathSafePartitionValue(String partitionValue) {
        partitionValue = partitionValue.replace("|", "__"); // do not let partition delimiter in the name
        partitionValue = partitionValue.replaceAll("[^a-zA-Z0-9_.,-]", "_");
        return partitionValue;
    }

    /**
     * Public, and copied by JsonifiableRunnableSubgraph in both directions.
     */
    public List<HashesModel.PropagatedHashInfo> hashToPropagate = new ArrayList<>();
    /**
     * Partition of the target datasets, indexed by id
     */
    private Map<String, Partition> targetPartitions = new HashMap<>();

    /** Partitions read from the sources, indexed by id */
    private Map<String, List<Partition>> sourcePartitions = new HashMap<>();

}
