/*
 * Cleans temporary versions of partitioned saved models after a job, reading the job definition
 * file and checking each output. An output counts only when its target partition is neither blank
 * nor "NP", its detected output type is SAVED_MODEL, and the saved model it names is partitioned
 * and has cleanTemporaryVersionsPostJob set. Each lookup runs inside its own read transaction that
 * is closed before the next output is handled. Matching models are gathered first and handed to
 * PredictionSMMgmtService, together with this job's id, only after the loop over outputs ends.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.kernel.master.BuildUtils;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class RemoveIntermediatePartitionedModelVersions extends PostJobAction {

    public RemoveIntermediatePartitionedModelVersions(String projectKey, String jobId) {
        super(projectKey, jobId);
    }

    @Override
    public void run() throws Exception {
        logger.debug("Executing post-action " + this.getClass().getSimpleName());
        File f = FlowJobUtils.jobDefFile(false, projectKey, jobId);
        // When the job has no definition file, run returns without doing anything, so a missing
        // file is not an error.
        if (!f.isFile()) {
            logger.info("No job.def file to read, skipping");
            return;
        }

        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        SavedModelsDAO savedModelsDAO = SpringUtils.getBean(SavedModelsDAO.class);

        JobDef jobDef = JSON.parseFile(f, JobDef.class);

        // A set drops duplicates by SavedModel equality, so a model reached through several
        // partition outputs is meant to be cleaned once.
        Set<SavedModel> candidateSavedModelsToClean = new HashSet<>();

        for (JobDef.JobOutput output : jobDef.outputs) {
            // Only partitioned Saved Models are of interest
            boolean isPartitionedModel = !StringUtils.isBlank(output.targetPartition) && !StringUtils.equals(output.targetPartition, "NP");
            // Example: targetPartition "p1" goes on, while null, "", whitespace only or exactly
            // "NP" skips the output.
            if (!isPartitionedModel) {
                continue;
            }

            FlowComputable.FCType outputType;
            // Output type detection runs inside a read transaction, and try-with-resources closes
            // that transaction before any model is looked up.
            try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                outputType = BuildUtils.detectOutputType(output);
            }

            if (outputType != FlowComputable.FCType.SAVED_MODEL) {
                continue;
            }

            try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                // Any exception from this lookup leaves run and stops checking the remaining
                // outputs, so nothing is cleaned for this job.
                SavedModel sm = savedModelsDAO.getMandatory(output.targetDatasetProjectKey, output.targetDataset);
                // The model itself must also be partitioned; a partitioned output alone is not
                // enough.
                if (sm.isPartitioned()) {
                    if (!sm.cleanTemporaryVersionsPostJob) {
                        logger.info("Not cleaning temporary versions for Saved Model " + sm.id);
                    } else {
                        logger.info("Registering Saved Model " + sm.id + " for cleaning temporary versions");
                        candidateSavedModelsToClean.add(sm);
                    }
                }
            }
        }

        if (candidateSavedModelsToClean.isEmpty()) {
            logger.trace("Nothing to clean, done");
            return;
        }

        // The management service is fetched only when there is something to clean.
        PredictionSMMgmtService predictionSMMgmtService = SpringUtils.getBean(PredictionSMMgmtService.class);

        for (SavedModel sm : candidateSavedModelsToClean) {
            // Cleaning runs after every transaction opened above has closed.
            predictionSMMgmtService.cleanTemporaryVersionsForPartitionedSavedModels(sm, this.jobId);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.jobs.postactions.partitionedmodels.cleaning");
}
