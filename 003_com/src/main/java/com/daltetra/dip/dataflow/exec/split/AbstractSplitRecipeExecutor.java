/*
 * Splits a recipe's single input dataset, with counting logic shared by the split executors. The
 * constructor injects the Spring-managed services, resolves the recipe from the activity's
 * subgraph and initialises the activity status. init() then resolves the input dataset and its
 * selected partitions, so it must run before getTotalRecordsWithFilters. That method picks the
 * cheapest exact count. It pushes rows through the pre-filter when one applies, sums per-partition
 * counts when only partitions restrict the input, and otherwise uses the dataset's global row
 * count.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.SpringUtils;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSplitRecipeExecutor implements SplitRecipeExecutor {
    @Autowired
    protected JobAuthCtxService authCtxService;
    @Autowired
    protected DatasetsDAO datasetsDAO;

    protected JobActivity activity;
    protected FlowRecipe recipe;
    protected SplitRecipePayloadParams params;
    protected boolean lowerCaseColumns;
    
    protected Dataset inputDS;
    protected List<Partition> sourcePartitions;
    
    public AbstractSplitRecipeExecutor(JobActivity activity, SplitRecipePayloadParams params, boolean lowerCaseColumns) {
        // Fills the @Autowired fields; init() and the counting code read datasetsDAO and
        // authCtxService, so this must happen first.
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        // Assumes the activity's subgraph is a RecipeRunnableSubgraph; any other subgraph type
        // fails here with a ClassCastException.
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
        this.activity.initStatus();
        this.params = params;
        this.lowerCaseColumns = lowerCaseColumns;
    }
    
    @Override
    public void init() throws Exception {
        // Expects exactly one source dataset for the split; getMandatory resolves its definition
        // or fails.
        FlowDataset inputFD = activity.getSubgraph().getSingleSourceDataset();
        inputDS = inputFD.getMandatory(datasetsDAO);
        // May be null, which the counting code treats as "no partition restriction" and then uses
        // the global row count.
        sourcePartitions = activity.getSubgraph().getSourcePartitions(inputFD);
    }
             
    @Override
	public abstract void run() throws Exception;
    
    public long getTotalRecordsWithFilters() throws Exception {        
        // The handler is opened on every path but only read by the partition and global branches;
        // try-with-resources closes it after counting.
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), inputDS)) {            
            long total = 0;
            // Either a real row filter or a partition selection means the global count would be
            // wrong, so a restricted count is required.
            if ((params.preFilter != null && FilterDescUtils.willFilter(params.preFilter)) || sourcePartitions != null) {
                // we need to take filters into account: the streaming path applies them
                if (params.preFilter != null && FilterDescUtils.willFilter(params.preFilter)) {
                    assert FilterDescUtils.willFilter(params.preFilter);
                    
                    StreamableDatasetSelection newSel = StreamableDatasetSelection.full();
                    newSel.filter = params.preFilter;
                    if(sourcePartitions != null) {
                        // Combines the row filter with the partition restriction so only rows from
                        // the selected partitions are tested.
                        newSel.withSelectedPartitions(sourcePartitions);
                    }
                    
                    logger.info("Counting records using full-push-with-filter...");
                    final StreamColumnFactory scf = new StreamColumnFactory(); 
                    final StreamRowFactory srf = new StreamRowFactory();                

                    CountingProcessorOutput counting = new CountingProcessorOutput();
                    // Streams every selected row through the filter into a sink that only counts.
                    // For example, 1,000 rows of which 250 pass the filter yield a total of 250.
                    UniversalSingleThreadPusher.push(authCtxService.getAuthCtx(), inputDS, newSel, counting, scf, srf);
                    total = counting.getCount();
                } else {
                    // We still have a partition filter and no row filter
                    // Optimized path: use getPartitionRecords
                    logger.info("Counting records...");

                    try (FutureProgress.AutocloseableFutureProgressState computing =
                                    FutureProgress.pushAutoCloseableState("Counting records")) {
                        // sourcePartitions is non-null here by the outer condition; an empty list
                        // gives a total of 0.
                        for(Partition p: sourcePartitions) {
                            total += dh.getPartitionRecords(p);
                        }
                    }
                }
            } else {
                // we can use a global row count
                logger.info("Counting records...");
                // No filter and no partition selection: the handler's record count for the whole
                // dataset is exact.
                total = dh.getRecords();
            }
            
            logger.info("...Finished counting records. Number of rows found: "+total);
            
            return total;
        }
    }
    
    @Override
    public void notifyBeforeAborting() {}
    
    protected static Logger logger = Logger.getLogger("dku.recipe.split");

}
