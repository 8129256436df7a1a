/*
 * Builds and reads the on-disk sample of a model evaluation, keyed by the evaluation and its
 * sampling settings, and returns it as an in-memory table with a report. The unfiltered path loads
 * the stored schema, reuses a matching disk sample or rebuilds it, attaches schema columns,
 * compacts the table and infers column types. The filtered paths and the column analysis reuse
 * that result and then hand the table to ModelDataUtilsService. The public read methods are
 * synchronized on the service, so the sample build and the shared type inferrer run one call at a
 * time.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelEvaluationSampleDataService {

    /**
     * The id is the evaluation's string form, then "-", the MD5 hex of the JSON of
     * sampling.selection, and _refreshTrigger appended right after. Only a changed selection or
     * trigger yields a new id and forces a rebuild.
     */
    public static String getSampleId(FullModelEvaluationId fme, SerializedShakerScript.ShakerExplorationSampleSettings sampling) {
        String sampleId = fme.toString();
        logger.info("Compute sample id for " + sampleId + " SAMPLING= " + JSON.log(sampling));
        sampleId += "-" + DigestUtils.md5Hex(JSON.json(sampling.selection)) + sampling._refreshTrigger;
        return sampleId;
    }

    synchronized public MemScriptRunner.TableWithReport getUncachedFiltered_NT(FullModelEvaluationId fme, SerializedShakerScript script, FilterRequest filters) throws Exception {
        return getUncachedFiltered_NT(fme, script.explorationSampling, filters, script.sorting);
    }

    /**
     * Filters and sorting are applied to the table returned by the unfiltered read, so each call
     * pays for a full sample read first.
     */
    synchronized public MemScriptRunner.TableWithReport getUncachedFiltered_NT(FullModelEvaluationId fme,
                                                                                  SerializedShakerScript.ShakerExplorationSampleSettings explorationSampling,
                                                                                  FilterRequest filters, List<SerializedShakerScript.TableSorting> sorting) throws Exception {
        MemScriptRunner.TableWithReport twr = getUncachedUnfiltered_NT(fme, explorationSampling);
        modelDataUtilsService.applyFiltersAndSorts(twr, filters, sorting);
        return twr;
    }

    synchronized public MemScriptRunner.TableWithReport getUncachedUnfiltered_NT(FullModelEvaluationId fme, SerializedShakerScript.ShakerExplorationSampleSettings sampling) throws Exception {
        // Opens a five-step progress state, advanced by the updateState calls below, and closes it
        // on every exit, including exceptions.
        try (var ignored = FutureProgress.pushAutoCloseableState("Computing", 5, FutureProgressState.StateUnit.NONE)) {
            String sampleId = getSampleId(fme, sampling);
            logger.info("Model evaluation sample disk sample id is " + sampleId);

            File sampleSchemaFile = fme.getEvaluationFile("sample_with_metrics_schema.json");
            // The schema file must exist before any sample work; without it the call fails before
            // touching the disk cache.
            if (!sampleSchemaFile.exists()) {
                throw new UnsupportedOperationException("Missing model evaluation sample schema in evaluationId " + fme.evaluationId + ". Try to run a new evaluation.");
            }
            Schema sampleSchema = JSON.parseFile(sampleSchemaFile, Schema.class);

            long before = System.currentTimeMillis();

            MemScriptRunner.TableWithReport ret = new MemScriptRunner.TableWithReport();
            SampleBuilder.SampleMeta sampleToRead = SampleBuilder.getModelEvaluationSampleMeta(fme, sampleId);
            FutureProgress.updateState(1);

            if (sampleToRead != null) {
                logger.info("Disk sample cache hit");
            } else {
                logger.info("Disk sample cache miss");
                // On a miss, stored samples for this evaluation are cleared before the new one is
                // built, so only one sample id is kept on disk at a time.
                SampleBuilder.clearModelEvaluationSamples(fme);

                try (var ignored2 = FutureProgress.pushAutoCloseableState("Building sample")) {
                    SampleBuilder.buildModelEvaluationSample(fme, sampleId);
                }
                // The metadata is read again after building; the assert below only takes effect
                // when assertions are enabled.
                sampleToRead = SampleBuilder.getModelEvaluationSampleMeta(fme, sampleId);
            }

            assert sampleToRead != null;

            FutureProgress.updateState(2);

            logger.info("Opening sample " + sampleId);
            ret.usedSample = sampleToRead;

            try (var ignored2 = FutureProgress.pushAutoCloseableState("Reading sample")) {
                ret.table = SampleBuilder.readModelEvaluationSample(fme, sampleToRead.id);
                for (MemColumn cd : ret.table.columnsList) {
                    // Each column gets the schema column looked up by its name, so columns carry
                    // the evaluation's declared schema into later analysis.
                    cd.datasetSchemaColumn = sampleSchema.getColumn(cd.getName());
                }

                // Row and column counts are recorded before compaction and type inference.
                ret.initialRows = ret.table.nrows();
                ret.initialCols = ret.table.ncols();
                logger.info("Reading sample done, read " + ret.table.nrows() + " rows");
            }

            FutureProgress.updateState(3);
            ret.table.compact();
            FutureProgress.updateState(4);

            ret.warnings = new WarningsContext.SerializedWarnings();

            try (var ignored3 = FutureProgress.pushAutoCloseableState("Detecting types")) {
                // This key uses the JSON of the whole sampling object, unlike the sample id, which
                // uses only the selection and the refresh trigger.
                String infererCacheKey = fme.toString() + JSON.json(sampling);
                inferer.processFullAuto(infererCacheKey, ret.table);
            }
            FutureProgress.updateState(5);

            long inferDone = System.currentTimeMillis();
            logger.info("ModelEvaluationSampleDataService done time =  " + (inferDone - before));
            return ret;
        }
    }

    public DataService.ColumnDetailedAnalysis getDetailedColumnAnalysis(FullModelEvaluationId fme, SerializedShakerScript ss, String column, int alphanumMaxResults) throws Exception {
        MemTable table = getUncachedUnfiltered_NT(fme, ss.explorationSampling).table;
        return modelDataUtilsService.getDetailedColumnAnalysis(table, ss, column, alphanumMaxResults);
    }

    @Autowired
    private ModelDataUtilsService modelDataUtilsService;

    /**
     * One inferrer instance is shared by all calls on this service; the synchronized methods keep
     * its use serial.
     */
    TypeInferrer2 inferer = new TypeInferrer2();

    private final static DKULogger logger = DKULogger.getLogger("dku.modelevaluation");
}
