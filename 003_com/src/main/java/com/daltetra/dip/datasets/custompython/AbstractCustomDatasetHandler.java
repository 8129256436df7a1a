/*
 * Read-only base handler for plugin-defined datasets, steered by the capabilities in the loaded
 * descriptor. Readiness, partition listing, record counts and partition existence each call an
 * abstract remote hook when the descriptor allows it. Otherwise they fall back to a generic path:
 * all rows are streamed through a counter, or partitions are listed and searched. All reading goes
 * through the inner Split, which forwards the partition and record limit to remotePush. Clearing
 * data throws. Only getSampleSplit uses forcedPartitioningScheme; the other partition-aware
 * methods assert that it is unset.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowSequenceInputSplit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.plugins.LoadedCustomDataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractCustomDatasetHandler<Desc extends CustomDatasetDesc>
        extends CCDRODatasetHandler
        implements CustomDatasetHandler<Desc>, AutoCloseable
{
    protected final AuthCtx authCtx;
    protected final CustomDatasetParams params;
    protected final LoadedCustomDataset<Desc> desc;

    /**
     * Set through setForcedPartitioningScheme. Only getSampleSplit reads it; listPartitions,
     * getPartitionSplit, getFilterSplits, getPartitionRecords and partitionExists assert that it
     * is null.
     */
    protected PartitioningScheme forcedPartitioningScheme;
    /**
     * A one-way flag: setUseReadInfoSchemaRatherThanDatasetSchema sets it to true and nothing here
     * resets it.
     */
    protected boolean useReadInfoSchemaRatherThanDatasetSchema = false;

    public AbstractCustomDatasetHandler(AuthCtx authCtx, LoadedCustomDataset<Desc> desc, @Unmodified Dataset dataset) {
        super(dataset);
        this.desc = desc;
        this.authCtx = authCtx;
        this.params = dataset.getParamsAs(CustomDatasetParams.class);
    }

    @Override
    public LoadedCustomDataset<Desc> getLoaded() {
        return desc;
    }

    @Override
    public Desc getDesc() {
        return desc.desc;
    }

    @Override
    public void checkConfiguration() {

    }

    @Override
    public String suggestName() {
        return desc.id;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {

    }

    @Override
    public void createManaged() throws Exception {

    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        // The test handler gets this handler, so tests run through the same remote hooks.
        return new CustomDatasetTestHandler(authCtx, dataset, this);
    }

    @Override
    public boolean outputHandlesClear() {
        return true;
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        try {

            // The plugin is asked for a hash only when it declares canProvideContentHash;
            // otherwise null is passed to the readiness result.
            String contentHash = desc.desc.canProvideContentHash ? getRemoteContentHash(p) : null;

            if (dataset.getParams().isNotReadyIfEmpty()) {
                logger.info("Checking whether partition " + p.id() + " is empty");
                // The cast holds because getPartitionSplit always returns a Split, which extends
                // RowsInputSplit; readiness then depends on whether that partition yields rows.
                return RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) getPartitionSplit(p), contentHash);
            } else {
                return DatasetReadiness.ready(contentHash);
            }
        } catch (Exception e) {
            // Any failure, from the hash call or from reading, becomes an error readiness instead
            // of being thrown.
            return DatasetReadiness.error(e);
        }
    }

    protected abstract @Nullable String getRemoteContentHash(Partition p) throws Exception;

    @Override
    public void clearAllData() throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public void setUseReadInfoSchemaRatherThanDatasetSchema() {
        this.useReadInfoSchemaRatherThanDatasetSchema = true;
    }

    @Override
    public void setForcedPartitioningScheme(PartitioningScheme forcedPartitioningScheme) {
        this.forcedPartitioningScheme = forcedPartitioningScheme;
    }

    protected abstract PartitioningScheme getRemotePartitioningScheme() throws Exception;

    @Override
    public PartitioningScheme getCodeDefinedPartitioning() throws Exception {
        // Only the two CODE_DEFINED modes ask the plugin for a scheme; the other three modes get
        // null.
        switch (desc.desc.partitioningMode) {
            case CODE_DEFINED_LISTABLE:
            case CODE_DEFINED_UNLISTABLE:
                return getRemotePartitioningScheme();
        }
        return null;
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        assert(forcedPartitioningScheme == null);
        // Public listing always uses the dataset's own scheme; only getSampleSplit calls the
        // overload with a forced scheme.
        return listPartitions(dataset.getPartitioningSchema());
    }

    /**
     * The checks run in this order. A NOT_PARTITIONABLE dataset gets one partition with a null id.
     * Otherwise a non-blank explicit list wins over the plugin, and for the unlistable modes it is
     * the only source. The listable modes then ask the plugin for ids and parse each with the
     * scheme. For example, USER_DEFINED_LISTABLE with a non-blank explicit list makes no remote
     * call.
     */
    private List<Partition> listPartitions(PartitioningScheme schemeToUse) throws Exception {
        logger.info("Listing partitions on custom dataset: " + desc.desc.partitioningMode);

        if (desc.desc.partitioningMode == CustomDatasetDesc.PartitioningMode.NOT_PARTITIONABLE) {
            return Lists.newArrayList(new Partition(null));
        }

        if (!StringUtils.isBlank(params.explicitPartitionsList)) {
            return PartitionFactory.fromPartitionSpec(schemeToUse, params.explicitPartitionsList);
        }

        if (desc.desc.partitioningMode == CustomDatasetDesc.PartitioningMode.CODE_DEFINED_UNLISTABLE ||
                desc.desc.partitioningMode == CustomDatasetDesc.PartitioningMode.USER_DEFINED_UNLISTABLE) {
            throw ErrorContext.iaef("Dataset %s cannot list partitions, and no explicit list has been given." +
                    "You might need to specify an explicit partition", dataset.getName());
        }

        List<String> partitionIds = getRemoteListPartitions(schemeToUse);
        List<Partition> partitions = Lists.newArrayList();
        for (String partitionId: partitionIds) {
            partitions.add(PartitionFactory.fromIdentifier(schemeToUse, partitionId));
        }

        return partitions;
    }

    protected abstract List<String> getRemoteListPartitions(PartitioningScheme schemeToUse) throws Exception;

    @Override
    public long getRecords() throws Exception {
        // Without plugin counting, every row of the whole dataset is streamed through a counter,
        // so the cost grows with the data.
        if (desc.desc.canCountRecords) {
            return getRemoteCountRecords();
        } else {
            CountingProcessorOutput counting = new CountingProcessorOutput();
            UniversalSingleThreadPusher.push(authCtx, dataset, counting, new StreamColumnFactory(), new StreamRowFactory());
            return counting.getCount();
        }
    }

    protected abstract long getRemoteCountRecords() throws Exception;

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        assert(forcedPartitioningScheme == null);
        if (desc.desc.canCountRecords) {
            return getRemotePartitionCountRecords(p);
        } else {
            CountingProcessorOutput counting = new CountingProcessorOutput();
            // The fallback selection is narrowed to the single requested partition before
            // streaming.
            StreamableDatasetSelection sel = StreamableDatasetSelection.full();
            sel.withSelectedPartitions(Lists.newArrayList(p));
            UniversalSingleThreadPusher.push(authCtx, dataset, sel, counting, new StreamColumnFactory(), new StreamRowFactory());
            return counting.getCount();
        }
    }

    protected abstract long getRemotePartitionCountRecords(Partition p) throws Exception;

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        assert(forcedPartitioningScheme == null);
        if (desc.desc.canCheckPartitionExistence) {
            return getRemotePartitionExists(dataset.getPartitioningSchema(), p);
        } else {
            // An unlistable mode with no explicit list has no way to enumerate partitions, so
            // every partition is reported as existing.
            if (desc.desc.partitioningMode == CustomDatasetDesc.PartitioningMode.CODE_DEFINED_UNLISTABLE ||
                    desc.desc.partitioningMode == CustomDatasetDesc.PartitioningMode.USER_DEFINED_UNLISTABLE) {
                if (StringUtils.isBlank(params.explicitPartitionsList)) {
                    return true;
                }
            }
            // Otherwise existence means equality with a listed partition, found by a linear scan;
            // for unlistable modes this is the explicit list.
            List<Partition> partitions = listPartitions();
            for (Partition pl : partitions) {
                if (pl.equals(p)) return true;
            }
            return false;
        }
    }

    protected abstract boolean getRemotePartitionExists(PartitioningScheme partitioningScheme, Partition p) throws Exception;

    /**
     * maxRecords is -1 when Split.push got no extraction limit, and partition is null for
     * unpartitioned datasets.
     */
    protected abstract long remotePush(ProcessorOutput output, ColumnFactory columnFactory, RowFactory rowFactory, long maxRecords, Partition partition) throws Exception;

    /**
     * An inner, non-static class, so each split calls the enclosing handler's remotePush; a null
     * partition means the unpartitioned dataset.
     */
    class Split extends RowsInputSplit {
        private Partition partition;

        Split() {
            this.partition = null;
        }

        Split(Partition partition) {
            this.partition = partition;
        }

        @Override
        public String getDesc() {
            return null;
        }

        @Override
        public long push(ProcessorOutput output, ColumnFactory columnFactory, RowFactory rowFactory, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext)
                throws Exception {
            // Only the output, the two factories, the record limit and the partition are
            // forwarded; the progress listener and warnings context are not passed on.
            return remotePush(output, columnFactory, rowFactory, limit == null ? -1 : limit.maxRecords, partition);
        }
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        List<RowsInputSplit> splits = new ArrayList<>();
        // A partitioned dataset gets one Split per listed partition, chained in listing order into
        // a single sequence; an empty listing gives an empty sequence.
        if (dataset.getPartitioningSchema().isPartitioned()) {
            for (Partition part : listPartitions()) {
                RowsInputSplit split = new Split(part);
                splits.add(split);
            }
        } else {
            splits.add(new Split());
        }
        return new RowSequenceInputSplit(splits);
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        PartitioningScheme schemeToUse = dataset.getPartitioningSchema();
        // A forced scheme replaces the dataset's scheme for previews, both when deciding whether
        // the dataset is partitioned and when listing or parsing partitions.
        if (forcedPartitioningScheme != null) {
            schemeToUse = forcedPartitioningScheme;
        }


        if (schemeToUse.isPartitioned()) {
            // A partitioned preview needs either a preview partition or previewAllPartitions; when
            // both are set, previewAllPartitions wins.
            if (StringUtils.isBlank(params.previewPartition) && !params.previewAllPartitions) {
                throw ErrorContext.iae("Please specify a partition for preview or check 'preview all partitions'");
            }
            if (params.previewAllPartitions) {
                List<RowsInputSplit> splits = new ArrayList<>();
                for (Partition part : listPartitions(schemeToUse)) {
                    RowsInputSplit split = new Split(part);
                    splits.add(split);
                }
                return new RowSequenceInputSplit(splits);
            } else {
                return new Split(PartitionFactory.fromIdentifier(schemeToUse, params.previewPartition));
            }
        } else {
            return new Split();
        }
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        assert(forcedPartitioningScheme == null);
        // On an unpartitioned dataset the given partition is ignored and a whole-dataset split is
        // returned.
        if (dataset.getPartitioningSchema().isPartitioned()) {
            return new Split(partition);
        } else {
            return new Split();
        }
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter inputFilter) throws Exception {
        assert(forcedPartitioningScheme == null);
        FilterResultWithSplits frws = new FilterResultWithSplits();
        if (dataset.getPartitioningSchema().isPartitioned()) {
            if (inputFilter.hasPartitionsFiltering()) {
                // Partitions named in the filter clause get splits directly, with no check that
                // they exist; without partition filtering, every listed partition is used.
                for (Partition partition : inputFilter.getPartitionsClause()) {
                    frws.withMatchingPartition(partition).withSplit(new Split(partition));
                }
            } else {
                for (Partition partition : listPartitions()) {
                    frws.withMatchingPartition(partition).withSplit(new Split(partition));
                }
            }
        } else {
            frws.withSplit(new Split());
        }
        // Set in every branch, after the splits have been chosen by partition alone.
        frws.setNeedsRefilter(true);
        return frws;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.datasets.custom.abstract");
}
