package com.daltetra.dip.shaker.server;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.dss.LinoPivotTablesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.model.ChartsOnDatasetDataSpec;
import com.daltetra.dip.shaker.model.ShakerSamplingUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;

import org.springframework.stereotype.Service;

@Service
public class ChartSampleMetaDataService {

    private static final DKULogger logger = DKULogger.getLogger("dku.charts.sampling.metadata");

    public SampleMetadata getChartSampleMetaData_NT(AuthCtx authCtx, Dataset dataset, ChartsOnDatasetDataSpec dataSpec, MemTable mt) throws Exception {
        // Computing the sample id and reading the cache must happen outside any attached
        // transaction.
        TransactionContext.assertNoAttachedTransaction();

        // Any sample settings carried by the script are expanded first, because the sample id
        // below is computed from `dataSpec.sampleSettings`.
        PivotTablesService.expandSampleSettingsFromScriptIfNeeded(dataSpec);
        // For a dataset with a partitioning schema that is not partitioned, partition selection is
        // forced to ALL before the id is computed. A dataset with no schema at all is left as is.
        if (dataset.getPartitioningSchema() != null && !dataset.getPartitioningSchema().isPartitioned()) {
            if (dataSpec.sampleSettings.selection != null) {
                dataSpec.sampleSettings.selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
            }
        }
        String sampleId = ShakerSamplingUtils.computeSampleId(authCtx, dataset, dataSpec.sampleSettings, dataSpec.script.steps, mt);

        return this.getChartSampleMetaData_NT(dataset, dataSpec, sampleId);
    }

    /**
     * Reads the sampling metadata for an already known sample id from the chart cache folder. It
     * does not compute or build the sample.
     */
    public SampleMetadata getChartSampleMetaData_NT(Dataset dataset, ChartsOnDatasetDataSpec dataSpec, String sampleId) {
        TransactionContext.assertNoAttachedTransaction();
        logger.info("Lookup cache requestedSampleId: " + sampleId);

        // The cache is keyed by project key and dataset name joined with an underscore, e.g.
        // "PROJ" and "orders" give "PROJ_orders". The refresh trigger is also passed to the folder
        // lookup, so a changed trigger points to a different location.
        String datasetPath = dataset.getProjectKey() + "_" + dataset.getName();
        File cacheFolder = LinoPivotTablesService.getLinoCacheFolder(datasetPath, sampleId, dataSpec.sampleSettings._refreshTrigger);

        return SampleBuilder.getSampleMetadata(new File(cacheFolder, "sampling.metadata.json"));
    }

}
