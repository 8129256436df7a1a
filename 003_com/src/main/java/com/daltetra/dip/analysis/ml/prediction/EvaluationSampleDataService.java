/*
 * Loads a model evaluation's sample as an in-memory table, either one row per evaluated row or one
 * row per conversation for agent evaluations, building it on disk first when no sample exists for
 * the computed id. After reading, columns get their stored schema columns attached, the table is
 * compacted and types are inferred, with progress reported in five steps. The sample id mixes the
 * evaluation id with a hash of the selection and the refresh trigger, so changing either misses
 * the disk cache, clears that kind's samples and rebuilds. Filtered variants read the unfiltered
 * table and hand filtering and sorting to ModelDataUtilsService, and the conversation explorer
 * reads both kinds with a full selection and keeps only one conversation's rows.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTable.RowsIterator;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.mec.AgentModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.SampleBuilder.SampleMeta;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ShakerExplorationSampleSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript.TableSorting;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner.TableWithReport;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext.SerializedWarnings;
import com.google.common.base.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EvaluationSampleDataService {

    @Autowired
    private ModelDataUtilsService modelDataUtilsService;
    
    /**
     * The id is fme.toString(), a dash, the 32-character MD5 hex of the selection's JSON, then
     * _refreshTrigger appended directly with no separator; other sampling fields do not change it,
     * so two settings differing only outside the selection share one disk sample.
     */
    public static String getSampleId(FullModelEvaluationId fme, ShakerExplorationSampleSettings sampling) {
        String sampleId = fme.toString();
        logger.info("Compute sample id for " + sampleId + " SAMPLING= " + JSON.log(sampling));
        sampleId += "-" + DigestUtils.md5Hex(JSON.json(sampling.selection)) + sampling._refreshTrigger;
        return sampleId;
    }
    
    /**
     * Takes the sampling and sorting from the script and forwards to the overload below.
     */
    public synchronized TableWithReport getUncachedFiltered_NT(FullModelEvaluationId fme, SerializedShakerScript script, FilterRequest filters, boolean forConversationAnalysis) throws Exception {
        return getUncachedFiltered_NT(fme, script.explorationSampling, filters, script.sorting, forConversationAnalysis);
    }
    
    /**
     * The table is read fresh from disk on every call, then filters and sorts are applied to that
     * returned object before it goes back to the caller.
     */
    public synchronized TableWithReport getUncachedFiltered_NT(FullModelEvaluationId fme, ShakerExplorationSampleSettings explorationSampling, FilterRequest filters, List<TableSorting> sorting, boolean forConversationAnalysis) throws Exception {
        TableWithReport twr = getUncachedUnfiltered_NT(fme, explorationSampling, forConversationAnalysis);
        modelDataUtilsService.applyFiltersAndSorts(twr, filters, sorting);
        return twr;
    }

    /**
     * Synchronized on the service instance, so only one sample is looked up, built or read at a
     * time; the outer progress state counts five units, advanced by the updateState calls between
     * phases.
     */
    public synchronized TableWithReport getUncachedUnfiltered_NT(FullModelEvaluationId fme, ShakerExplorationSampleSettings sampling, boolean forConversationAnalysis) throws Exception {
        try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Computing", 5, StateUnit.NONE)) {
            String sampleId = getSampleId(fme, sampling);
            logger.info("Model evaluation " + (forConversationAnalysis ? "conversation " : "") + "sample disk sample id is " + sampleId);
            long before = System.currentTimeMillis();
            TableWithReport ret = new TableWithReport();

            // Loaded before any sample work, so a missing schema file fails the call before a
            // sample is looked up or built.
            Schema rowByRowSampleSchema = loadModelEvaluationSampleSchema(fme);

            SampleMeta sampleToRead = getSampleMeta(fme, sampleId, forConversationAnalysis);
            FutureProgress.updateState(1); 

            if (sampleToRead != null) {
                logger.info("Disk sample cache hit");
            } else {
                logger.info("Disk sample cache miss");
                // On a miss the existing samples of the same kind are cleared before building, so
                // a sample built for an earlier id does not stay beside the new one.
                clearSamples(fme, forConversationAnalysis);
                try (AutocloseableFutureProgressState buildingState = FutureProgress.pushAutoCloseableState("Building sample")) {
                    buildSample(fme, sampleId, forConversationAnalysis);
                }
                // The meta is looked up again after building; if it is still null the check below
                // raises instead of reading a missing sample.
                sampleToRead = getSampleMeta(fme, sampleId, forConversationAnalysis);
            }
            if (sampleToRead == null) {
                throw new IllegalStateException("Failed to build or retrieve sample meta for " + fme);
            } else {
                FutureProgress.updateState(2);
            }

            logger.info("Opening sample " + sampleId);
            ret.usedSample = sampleToRead;
            try (AutocloseableFutureProgressState readingState = FutureProgress.pushAutoCloseableState("Reading sample")) {
                ret.table= readSample(fme, sampleToRead.id, forConversationAnalysis);
                // Columns are matched to the stored schema by name; a column with no schema entry
                // keeps its current datasetSchemaColumn.
                for (MemColumn cd : ret.table.columnsList) {
                    SchemaColumn sc = rowByRowSampleSchema.getColumn(cd.getName());
                    if (sc != null) {
                        cd.datasetSchemaColumn = sc;
                    }
                }
                // The initial sizes are taken before callers filter, so they describe the whole
                // sample.
                ret.initialRows = ret.table.nrows();
                ret.initialCols = ret.table.ncols();
                logger.info("Reading sample done, read " + ret.table.nrows() + " rows");
            }
            FutureProgress.updateState(3);
            
            
            ret.table.compact();
            
            FutureProgress.updateState(4);
            ret.warnings = new SerializedWarnings();
            try (AutocloseableFutureProgressState inferringState = FutureProgress.pushAutoCloseableState("Detecting types")) {
                // Unlike the sample id, this key includes the full sampling JSON, and the suffix
                // keeps row and conversation tables of the same evaluation from sharing a key.
                String infererCacheKey = fme.toString() + JSON.json(sampling) + (forConversationAnalysis ? "#conversation" : "#rows");
                inferer.processFullAuto(infererCacheKey, ret.table);
            }
            FutureProgress.updateState(5);
            
            long inferDone = System.currentTimeMillis();
            logger.info("ModelEvaluationSampleDataService " + (forConversationAnalysis ? "(conversation) " : "") + "done time =  " + (inferDone - before));

            return ret;
        }
    }

    // This is only valid with no filtering
    public DataService.ColumnDetailedAnalysis getDetailedColumnAnalysis(FullModelEvaluationId fme, SerializedShakerScript ss, String column, int alphanumMaxResults, boolean forConversationAnalysis) throws Exception {
        // Filters in the script are not applied here; only its exploration sampling is used to
        // pick the sample.
        MemTable table = getUncachedUnfiltered_NT(fme, ss.explorationSampling, forConversationAnalysis).table;
        return modelDataUtilsService.getDetailedColumnAnalysis(table, ss, column, alphanumMaxResults);
    }

    /**
     * Pairs the single-conversation table with that conversation's row-by-row table.
     */
    private record ConversationSamples(MemTable conversationTable, MemTable rowByRowTable) {}

    /**
     * Both samples use a full selection so no row of the conversation is lost to sampling; zero
     * matching conversation rows is accepted, more than one raises after both tables are filtered.
     */
    private ConversationSamples getConversationSamples_NT(FullModelEvaluationId fme, String conversationId) throws Exception {
        ShakerExplorationSampleSettings sampling = new ShakerExplorationSampleSettings().withSelection(DatasetSelectionToMemTable.newFull());
        // The cast requires an agent evaluation; any other kind fails here with a
        // ClassCastException.
        String conversationIdColumnName = ((AgentModelEvaluation) fme.getGenAIModelEvaluation()).conversationIdColumnName;

        //fetch conversation sample rows
        TableWithReport conversationTwr = getUncachedUnfiltered_NT(fme, sampling, true);
        keepOnlyRowsWithConversationId(conversationTwr, conversationId, conversationIdColumnName);

        //fetch row by row sample rows
        TableWithReport rowByRowTwr = getUncachedUnfiltered_NT(fme, sampling, false);
        keepOnlyRowsWithConversationId(rowByRowTwr, conversationId, conversationIdColumnName);

        if (conversationTwr.table.nrows() > 1) {
            throw new IllegalStateException("Expected at most one conversation row for conversationId=" + conversationId);
        }
        return new ConversationSamples(conversationTwr.table, rowByRowTwr.table);
    }

    /**
     * Rows are kept when their conversation id value equals conversationId under Guava's null-safe
     * equality, so a null id matches only null cells; the row list is replaced and initialRows
     * reset so it reports the filtered count, and interruption of the thread aborts the scan with
     * InterruptedException.
     */
    private static void keepOnlyRowsWithConversationId(TableWithReport tableWithReport, String conversationId, String conversationIdColumnName) throws InterruptedException {
        MemTable table = tableWithReport.table;
        List<MemRow> keptRows = new ArrayList<>();
        RowsIterator it = table.getInterruptibleRows();
        while(it.hasNextInterruptible()) {
            MemRow row = it.next();
            MemColumn conversationIdColumn = table.column(conversationIdColumnName);
            if (Objects.equal(row.get(conversationIdColumn), conversationId)) {
                keptRows.add(row);
            }
        }
        table.rows = keptRows;
        tableWithReport.initialRows = table.nrows();
    }

    public ConversationExplorerSamplesDto buildConversationExplorerSamplesDto_NT(FullModelEvaluationId fme, String conversationId) throws Exception {
        // The conversation and row-by-row tables are passed to the DTO factory in reverse order
        // from the record's fields.
        ConversationSamples conversationSamples = getConversationSamples_NT(fme, conversationId);
        AgentModelEvaluation agentMe = (AgentModelEvaluation) fme.getGenAIModelEvaluation();
        return ConversationExplorerSamplesDto.fromSampleTables(conversationSamples.rowByRowTable, conversationSamples.conversationTable, agentMe);
    }

    private static Schema loadModelEvaluationSampleSchema(FullModelEvaluationId fme) throws Exception {
        // The schema file holds the evaluation sample schema including metric columns; without it
        // no sample can be typed, hence the request to run a new evaluation.
        File sampleSchemaFile = fme.getEvaluationFile("sample_with_metrics_schema.json");
        if (!sampleSchemaFile.exists()) {
            throw new UnsupportedOperationException("Missing model evaluation sample schema in evaluationId " + fme.evaluationId + ". Try to run a new evaluation.");
        }
        Schema rowByRowSampleSchema = JSON.parseFile(sampleSchemaFile, Schema.class);
        return rowByRowSampleSchema;
    }

    /**
     * This and the next three helpers pick the agent conversation SampleBuilder call when the flag
     * is set and the model evaluation one otherwise.
     */
    private static SampleMeta getSampleMeta(FullModelEvaluationId fme, String sampleId, boolean forConversationAnalysis) {
        if (forConversationAnalysis) {
            return SampleBuilder.getAgentConversationSampleMeta(fme, sampleId);
        } else {
            return SampleBuilder.getModelEvaluationSampleMeta(fme, sampleId);
        }
    }

    private static void clearSamples(FullModelEvaluationId fme, boolean forConversationAnalysis) throws Exception {
        if (forConversationAnalysis) {
            SampleBuilder.clearAgentConversationSamples(fme);
        } else {
            SampleBuilder.clearModelEvaluationSamples(fme);
        }
    }

    private static void buildSample(FullModelEvaluationId fme, String sampleId, boolean forConversationAnalysis) throws Exception {
        if (forConversationAnalysis) {
            // Building a conversation sample needs the agent evaluation's settings, so this cast
            // fails for non-agent evaluations.
            AgentModelEvaluation agentModelEvaluation = (AgentModelEvaluation) fme.getGenAIModelEvaluation();
            SampleBuilder.buildAgentConversationSample(fme, agentModelEvaluation, sampleId);
        } else {
            SampleBuilder.buildModelEvaluationSample(fme, sampleId);
        }
    }

    private static MemTable readSample(FullModelEvaluationId fme, String sampleId, boolean forConversationAnalysis) throws Exception {
        if (forConversationAnalysis) {
            return SampleBuilder.readAgentConversationSample(fme, sampleId);
        } else {
            return SampleBuilder.readModelEvaluationSample(fme, sampleId);
        }
    }

    /**
     * One inferrer per service instance, shared by every call and used under the class's
     * synchronized loading.
     */
    TypeInferrer2 inferer = new TypeInferrer2();
    private static final DKULogger logger = DKULogger.getLogger("dku.modelevaluation");
}
