/*
 * Builds, caches on disk and loads one table that puts several GenAI model evaluations side by
 * side for a model comparison. getSampleSchema derives the column layout from each evaluation's
 * flags and its stored sample schema. getUncachedUnfiltered_NT hashes the evaluation ids,
 * evaluation names and sampling settings into a sample id. It reuses the disk sample with that id,
 * or clears the comparison's samples and builds a new one, then reads, compacts and type-infers
 * it. The filtered variant and the column analysis hand that table to ModelDataUtilsService, while
 * listSamples and clearSamples work on the sample files SampleBuilder lists.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mec.AbstractGenAIModelEvaluation;
import com.daltetra.dip.mec.AgentModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.LLMModelEvaluation;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelComparisonSampleDataService {

    @Autowired
    private ModelDataUtilsService modelDataUtilsService;

    /**
     * The id joins three parts: an MD5 of the evaluation ids in the given order, an MD5 of the
     * sorted evaluation names, then "-", an MD5 of the JSON of the sampling selection, and the
     * refresh trigger as is. Passing the same ids in another order therefore gives a different id,
     * and a new refresh trigger value gives a new id, which forces a cache miss and a rebuild.
     */
    public static String getSampleId(List<FullModelEvaluationId> fmeIds, List<String> meNames, SerializedShakerScript.ShakerExplorationSampleSettings sampling) {
        // The ids are not sorted, so their order is part of the id.
        String sampleId =  DigestUtils.md5Hex(fmeIds.stream().map(FullModelEvaluationId::toString).collect(Collectors.joining("-")));
        // Sorting the names makes this part the same for any order of the same evaluations.
        sampleId = sampleId + DigestUtils.md5Hex(meNames.stream().sorted().collect(Collectors.joining("-")));
        // The value logged here holds only the first two hashes, because the selection part is
        // appended afterwards.
        logger.info("Compute sample id for " + sampleId + " SAMPLING= " + JSON.log(sampling));
        sampleId = sampleId + "-" + DigestUtils.md5Hex(JSON.json(sampling.selection))+ sampling._refreshTrigger;
        return sampleId;
    }

    /**
     * Takes the sampling and sorting from the script and delegates.
     */
    public synchronized MemScriptRunner.TableWithReport getUncachedFiltered_NT(String projectKey, String modelComparisonId, List<FullModelEvaluationId> fmeIds, SerializedShakerScript script, FilterRequest filters) throws Exception {
        return getUncachedFiltered_NT(projectKey, modelComparisonId, fmeIds, script.explorationSampling, filters, script.sorting);
    }

    /**
     * The sample is built or read first, then sorted and filtered in place on that same result.
     * All three getters are synchronized on this instance and call each other through the
     * reentrant monitor, so only one sample computation runs per service at a time.
     */
    public synchronized MemScriptRunner.TableWithReport getUncachedFiltered_NT(String projectKey, String modelComparisonId, List<FullModelEvaluationId> fmeIds, SerializedShakerScript.ShakerExplorationSampleSettings explorationSampling, FilterRequest filters, List<SerializedShakerScript.TableSorting> sorting) throws Exception {
        MemScriptRunner.TableWithReport twr = getUncachedUnfiltered_NT(projectKey, modelComparisonId, fmeIds, explorationSampling);
        modelDataUtilsService.applyFiltersAndSorts(twr, filters, sorting);
        return twr;
    }

    public synchronized MemScriptRunner.TableWithReport getUncachedUnfiltered_NT(String projectKey, String modelComparisonId, List<FullModelEvaluationId> fmeIds, SerializedShakerScript.ShakerExplorationSampleSettings sampling) throws Exception {
        // The progress total is 5, and the updateState calls from 1. to 5. below each mark one
        // finished stage.
        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Computing", 5., FutureProgressState.StateUnit.NONE);) {
            List<AbstractGenAIModelEvaluation> genAIModelEvaluations = new ArrayList<>();
            List<String> meNames = new ArrayList<>();
            // Every evaluation is resolved here and again inside getSampleSchema.
            for (FullModelEvaluationId fmeId : fmeIds) {
                AbstractGenAIModelEvaluation me = fmeId.getGenAIModelEvaluation();
                genAIModelEvaluations.add(me);
                meNames.add(me.userMeta.name);
            }
            String sampleId = getSampleId(fmeIds, meNames, sampling);
            logger.info("Model comparison sample disk sample id is " + sampleId);

            // Get the schema for the sample
            Schema schema = getSampleSchema(fmeIds);

            long before = System.currentTimeMillis();
            MemScriptRunner.TableWithReport ret = new MemScriptRunner.TableWithReport();
            // A null meta means no sample with this id exists yet for the comparison, which is the
            // cache-miss branch below.
            SampleBuilder.SampleMeta sampleToRead = SampleBuilder.getModelComparisonsSampleMeta(projectKey, modelComparisonId, sampleId);
            FutureProgress.updateState(1.);

            if (sampleToRead != null) {
                logger.info("Disk sample cache hit");
            } else {
                logger.info("Disk sample cache miss");
                // On a miss the comparison's existing samples are cleared before the new one is
                // built.
                SampleBuilder.clearModelComparisonSamples(projectKey, modelComparisonId);
                try (FutureProgress.AutocloseableFutureProgressState buildingState = FutureProgress.pushAutoCloseableState("Building sample")) {
                    SampleBuilder.buildModelComparisonSample(genAIModelEvaluations, sampleId, schema, modelComparisonId, projectKey);
                }
                // The meta is read again after the build so that usedSample refers to the sample
                // that was just written.
                sampleToRead = SampleBuilder.getModelComparisonsSampleMeta(projectKey, modelComparisonId, sampleId);
            }
            // This check only runs when the JVM has assertions enabled.
            assert sampleToRead != null;
            FutureProgress.updateState(2.);
            logger.info("Opening sample : " + sampleId);
            ret.usedSample = sampleToRead;

            try (FutureProgress.AutocloseableFutureProgressState readingState = FutureProgress.pushAutoCloseableState("Reading sample")) {
                MemTable table;
                try {
                    table = SampleBuilder.readModelComparisonSample(projectKey, modelComparisonId, sampleId);
                } catch (FileNotFoundException e) { // Sample data missing although its meta was found: rebuild it
                    try (FutureProgress.AutocloseableFutureProgressState buildingState = FutureProgress.pushAutoCloseableState("Rebuilding sample")) {
                        SampleBuilder.buildModelComparisonSample(genAIModelEvaluations, sampleId, schema, modelComparisonId, projectKey);
                    }
                    table = SampleBuilder.readModelComparisonSample(projectKey, modelComparisonId, sampleId);
                }
                ret.table = table;

                // An empty sample is rejected here, before any column linking or type inference.
                if (ret.table.nrows() == 0) {
                    throw new IllegalArgumentException("The intersection of the comparable input dataset samples is empty.");
                }

                // Each column is matched to a schema column by name, so the sample's column names
                // are expected to be those built by getSampleSchema.
                for (MemColumn cd : ret.table.columnsList) {
                    cd.datasetSchemaColumn = schema.getColumn(cd.getName());
                }

                // The counts are taken here, before the filtered variant applies its filters to
                // the same table.
                ret.initialRows = ret.table.nrows();
                ret.initialCols = ret.table.ncols();
                logger.info("Reading sample done, read " + ret.table.nrows() + " rows");
            }
            FutureProgress.updateState(3.);
            ret.table.compact();

            FutureProgress.updateState(4.);
            // Starts with an empty set of warnings.
            ret.warnings = new WarningsContext.SerializedWarnings();

            try (FutureProgress.AutocloseableFutureProgressState inferringState = FutureProgress.pushAutoCloseableState("Detecting types")) {
                // Infer column meanings, cached per comparison and sampling settings
                String infererCacheKey = modelComparisonId + JSON.json(sampling);
                inferer.processFullAuto(infererCacheKey, ret.table);
            }
            FutureProgress.updateState(5.);

            long inferDone = System.currentTimeMillis();
            // The elapsed time runs from just after the schema is computed through type inference.
            logger.info("ModelComparisonSampleDataService done time = " + (inferDone - before));
            return ret;
        }
    }


    // Gather schema columns of the selected models
    public Schema getSampleSchema(List<FullModelEvaluationId> fmeIds) throws IOException {

        // A single shared "Input" column comes first, and each evaluation then adds its own
        // columns with the suffix " for <name>". For an evaluation named A that has an output and
        // a ground truth, this gives "Output for A" and "Ground truth for A", and every other
        // column m of its stored schema becomes "m for A" typed DOUBLE. Two evaluations with the
        // same name yield the same suffixed names.
        Schema schema = new Schema();
        schema.addColumn("Input", Type.STRING);

        for (FullModelEvaluationId fmeId : fmeIds) {

            AbstractGenAIModelEvaluation me = fmeId.getGenAIModelEvaluation();
            String meName = me.userMeta.name;

            // A single evaluation without an input column fails the whole schema.
            if (!me.hasInput()) {
                throw new IllegalArgumentException(String.format("The comparable %s does not have an input column. We cannot provide a row by row comparison in this case.", meName));
            }

            if (me.hasOutput()) {
                schema.addColumn("Output for " + meName, Type.STRING);
            }

            if (me.hasGroundTruth()) {
                schema.addColumn("Ground truth for " + meName, Type.STRING);
            }

            // Columns from standard eval or eval with a prompt-in-the-loop strategy
            String inputColumnName = me.inputFormat.isPromptOrAgentLogs() ? "dkuReconstructedInput" : me.inputColumnName;
            // For prompt or agent-log formats the parsed column names stand in for the configured
            // ones. These names are used only to drop columns from the stored schema further down.
            String outputColumnName = me.inputFormat.isPromptOrAgentLogs() ? "dkuParsedOutput" : me.outputColumnName;

            // Optional columns for llm evaluations
            String contextColumnName = null;

            // Optional columns for agent evaluations
            String actualToolCallsColumnName = null;
            String referenceToolCallsColumnName = null;

            // Optional columns for agent evaluations with known conversation structure
            String conversationIdColumnName = null;
            String conversationSortingKeyColumnName = null;

            // Add the columns specific to the llm evaluation
            if (me instanceof LLMModelEvaluation llmme) {
                if (llmme.hasContext()) {
                    schema.addColumn("Context for " + meName, Type.STRING);
                }
                // The context name is set even when hasContext() is false, so that column is still
                // removed from the stored schema. This choice tests isPromptOrAnswers, not
                // isPromptOrAgentLogs.
                contextColumnName = llmme.inputFormat.isPromptOrAnswers() ? "dkuParsedContexts" : llmme.contextColumnName;
            }

            // Add the columns specific to the agentic evaluation
            if (me instanceof AgentModelEvaluation agentme) {
                if (agentme.hasActualToolCalls()) {
                    schema.addColumn("Actual tool calls for " + meName, Type.STRING);
                }
                // Actual tool calls follow the same rule as input and output: the parsed name for
                // prompt or agent-log formats, the configured name otherwise.
                actualToolCallsColumnName = agentme.inputFormat.isPromptOrAgentLogs() ? "dkuParsedToolCalls" : agentme.actualToolCallsColumnName;

                if (agentme.hasReferenceToolCalls()) {
                    schema.addColumn("Reference tool calls for " + meName, Type.STRING);
                }
                // The reference name is always the configured one, whatever the input format.
                referenceToolCallsColumnName = agentme.referenceToolCallsColumnName;

                // Conversation columns are added and removed only when the evaluation has
                // conversations and the matching column exists.
                if (agentme.hasConversations) {
                    if (agentme.hasConversationId()) {
                        schema.addColumn("Conversation Id for " + meName, Type.STRING);
                        conversationIdColumnName = agentme.conversationIdColumnName;
                    }
                    if (agentme.hasConversationSortingKey()) {
                        schema.addColumn("Conversation Sorting key for " + meName, Type.STRING);
                        conversationSortingKeyColumnName = agentme.conversationSortingKeyColumnName;
                    }
                }
            }

            // Add the remaining columns
            File sampleSchemaFile = fmeId.getEvaluationFile("sample_with_metrics_schema.json");

            // Evaluations without a stored sample schema file cannot be compared, and the message
            // asks for a new evaluation run.
            if (!sampleSchemaFile.exists()) {
                throw new UnsupportedOperationException("Missing model evaluation sample schema in evaluationId " + fmeId.evaluationId + ". Try to run a new evaluation.");
            }

            Schema sampleSchema = JSON.parseFile(sampleSchemaFile, Schema.class);

            // Remove the columns we already added
            if (inputColumnName != null) sampleSchema.removeColumn(inputColumnName);
            // Each column already added above is removed here so it does not come back as a DOUBLE
            // column. The ground-truth name is always the configured one.
            if (outputColumnName != null) sampleSchema.removeColumn(outputColumnName);
            if (me.groundTruthColumnName != null) sampleSchema.removeColumn(me.groundTruthColumnName);
            if (contextColumnName != null) sampleSchema.removeColumn(contextColumnName);
            if (conversationIdColumnName != null) sampleSchema.removeColumn(conversationIdColumnName);
            if (conversationSortingKeyColumnName != null) sampleSchema.removeColumn(conversationSortingKeyColumnName);
            if (actualToolCallsColumnName != null) sampleSchema.removeColumn(actualToolCallsColumnName);
            if (referenceToolCallsColumnName != null) sampleSchema.removeColumn(referenceToolCallsColumnName);

            // Add the remaining columns
            sampleSchema.getColumns().forEach(column -> schema.addColumn(column.getName() + " for " + meName, Type.DOUBLE));
        }
        // Columns are in evaluation order, after the shared "Input" column.
        return schema;
    }

    /**
     * The analysis uses the unfiltered table, so it covers every row of the sample whatever
     * filters are set. It can also build the sample on a cache miss.
     */
    public DataService.ColumnDetailedAnalysis getDetailedColumnAnalysis(String projectKey, String modelComparisonId, List<FullModelEvaluationId> fmeIds, SerializedShakerScript ss, String column, int alphanumMaxResults) throws Exception {
        MemTable table = getUncachedUnfiltered_NT(projectKey, modelComparisonId, fmeIds, ss.explorationSampling).table;
        return modelDataUtilsService.getDetailedColumnAnalysis(table, ss, column, alphanumMaxResults );
    }

    /**
     * Produces one entry per sample file SampleBuilder lists for the project, or for all projects.
     */
    public List<SampleBasicInfo> listSamples(String projectKey, boolean allProjects) {
        return SampleBuilder.listModelComparisonSamples(projectKey, allProjects).stream()
            .map(file -> new SampleBasicInfo(file.getName(), file.lastModified(), file.length()))
            .collect(Collectors.toList());
    }


    /**
     * The created field holds the file's last-modified time in epoch milliseconds, and size is the
     * file length in bytes.
     */
    public static class SampleBasicInfo {
        public String filename;
        public long created;
        public long size;
        public SampleBasicInfo(String filename, long created, long size) {
            this.filename = filename;
            this.created = created;
            this.size = size;
        }
    }

    /**
     * Age is counted in whole calendar days in the system default time zone, and a sample is
     * deleted only when its age is strictly greater than minDays. With minDays 7, a file last
     * modified 8 days ago is deleted and one from 7 days ago is kept. The count only includes
     * deletions that returned true. An exception is logged and the loop moves on to the next file.
     */
    public int clearSamples(String projectKey, long minDays, boolean allProjects) {
        int nbSamplesDeleted = 0;
        Collection<File> samples = SampleBuilder.listModelComparisonSamples(projectKey, allProjects);
        LocalDate today = LocalDate.now();
        for (File sample: samples) {
            Instant lastModifiedInstant = Instant.ofEpochMilli(sample.lastModified());
            LocalDate lastModifiedDate = lastModifiedInstant.atZone(ZoneId.systemDefault()).toLocalDate();
            long daysBetween = ChronoUnit.DAYS.between(lastModifiedDate, today);
            if (daysBetween > minDays) {
                try {
                    logger.info(String.format("Deleting model comparison sample :%s", sample.getName()));
                    if (sample.delete()) {
                        nbSamplesDeleted++;
                    }
                } catch (Exception e) {
                    logger.warn(String.format("Failed to delete the model comparison sample %s", sample.getName()), e);
                }
            }
        }
        return nbSamplesDeleted;
    }

    /**
     * The type inferrer is shared by all calls and is used only inside the synchronized
     * getUncachedUnfiltered_NT.
     */
    final TypeInferrer2 inferer = new TypeInferrer2();

    private static final DKULogger logger = DKULogger.getLogger("dku.modelcomparisons.sample");


}
