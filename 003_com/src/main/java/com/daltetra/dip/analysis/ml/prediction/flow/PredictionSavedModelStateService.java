/*
 * Takes a snapshot of a saved model's state. compute re-reads the model's current settings inside
 * a read transaction, then asks the shared build state whether that model is being built or queued
 * to be built, and packs both facts into an immutable SavedModelState. When the settings cannot be
 * read, it logs a warning and returns a state flagged unknown, built from the object the caller
 * passed in.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.kernel.master.BuildState;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionSavedModelStateService {

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private BuildState buildState;

    public static class SavedModelState {
        private final String smId;

        final boolean isBeingTrained;
        final boolean unknown;
        final long lastModifiedOn;

        SavedModelState(SavedModel sm, boolean isBeingTrained, boolean unknown) {
            smId = sm.id;
            this.unknown = unknown;
            // The modification time comes from the version tag, falls back to the creation tag,
            // and is 0 when neither tag is set.
            this.lastModifiedOn = sm.versionTag != null ? sm.versionTag.getLastModifiedOn() : (sm.creationTag != null ? sm.creationTag.getLastModifiedOn() : 0);
            this.isBeingTrained = isBeingTrained;
        }

        @Override
        public String toString() {
            // An unknown state prints only the id, because its training flag and timestamp were
            // not taken from current settings.
            if (unknown)
                return String.format("SMState(id=%s, unknown=true)", smId);

            return String.format("SMState(id=%s, isBeingTrained=%s, lastModifiedOn=%s)", smId, isBeingTrained, lastModifiedOn);
        }
    }

    public SavedModelState compute(SavedModel sm) {
        SavedModel currentSm;

        try (Transaction t = transactionService.beginRead()) {
            currentSm = savedModelsDAO.getMandatory(sm.projectKey, sm.id);
        } catch (IOException e) {
            logger.warn(String.format("Could not retrieve settings of saved model %s", sm.id), e);
            // The fallback uses the caller's object, so the id and timestamp may be stale, and the
            // training flag is false.
            return new SavedModelState(sm, false, true);
        }

        BuildState.DatasetBuildState bs;
        bs = buildState.getDatasetBuildState(sm.projectKey, sm.id);
        // A null build state, or one whose beingBuilt and aboutToBeBuilt lists are both empty,
        // counts as not being trained. The model id is used as the dataset name in this lookup.
        boolean isBeingBuiltOrAboutToBeBuilt = bs != null && (bs.beingBuilt.size() > 0 || bs.aboutToBeBuilt.size() > 0);

        return new SavedModelState(currentSm, isBeingBuiltOrAboutToBeBuilt, false);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.savedmodels.state");

}
