/*
 * Fills a ModelDetailsBase with a model's training info, user metadata, ML diagnostics, session or
 * saved-model origin details, and the row counts from its split descriptor.
 * readTrainInfoUserMetaAndDiagnostics sets trainInfo, and readSplitData later writes split counts
 * into that same object, so the first should run before the second. readSplitDesc locates the
 * split descriptor differently for analysis and saved models.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ResultsReaderBase {
    public static void readTrainInfoUserMetaAndDiagnostics(FullModelId id, ModelDetailsBase ret) throws IOException {
        if (id.hasReadableModelFile("train_info.json")) {
            ret.trainInfo = id.parseModelFile("train_info.json", ModelTrainInfo.class);
        } else {
            // A missing train_info.json yields an empty ModelTrainInfo, which still gives
            // readSplitData an object to write its row counts into.
            ret.trainInfo = new ModelTrainInfo();
        }
        
        ret.fullModelId = id.toString();

        switch (id.type) {
        case ANALYSIS:
            ret.sessionId = id.getSessionId();
            // Without a done.txt marker, the session date falls back to the current time.
            if (id.getSessionFile("done.txt").isFile()) {
                ret.sessionDate = id.getSessionFile("done.txt").lastModified();
            } else {
                ret.sessionDate = System.currentTimeMillis();
            }
            break;
        case SAVED:
            // When no origin file exists, smOrigin is left unset.
            if (id.getSmOriginFile().isFile()) {
                ret.smOrigin = id.getSmOrigin();
            }
            break;
        }
        if (id.hasReadableModelFile("user_meta.json")) {
            ret.userMeta = id.parseModelFile("user_meta.json", ModelUserMeta.class);
        } else {
            ret.userMeta = new ModelUserMeta();
        }
        
        ret.mlDiagnostics = id.getMLDiagnostics();
    }

    public static void readSplitData(FullModelId fmi, ModelDetailsBase ret) {
        try {
            ret.splitDesc = readSplitDesc(fmi);
            if (ret.splitDesc == null) {
                logger.warn("Split desc is not ready");
            } else
            if (ret.splitDesc.trainRows != 0 || ret.splitDesc.fullRows != 0) {
                ret.trainInfo.trainRows = ret.splitDesc.trainRows;
                ret.trainInfo.testRows = ret.splitDesc.testRows;
                ret.trainInfo.fullRows = ret.splitDesc.fullRows;
                // With no split params, kfold is recorded as false.
                ret.trainInfo.kfold = ret.splitDesc.params != null && ret.splitDesc.params.kfold;
            }
        } catch (Exception e) {
            // Any failure here is only logged, so callers still receive ret with whatever was set
            // before the failure.
            logger.warn("Failed to parse split desc: " + e.getMessage());
        }
    }

    /**
     * Returns null when there is no split ref, no readable split file, a model type other than
     * ANALYSIS or SAVED, or any read error; errors are logged rather than thrown.
     */
    public static SplitDesc readSplitDesc(FullModelId fmi) {
        SplitDesc splitDesc = null;
        try {
            switch (fmi.getType()) {
                case ANALYSIS:
                    SplitDesc.SplitRef splitRef = fmi.getSplitRef();
                    if (splitRef != null) {
                        // For analysis models, the split is named after its instance id inside the
                        // task's splits folder; for example, id abc resolves to abc.json.
                        File splitFile = new File(fmi.getTaskLoc().getSplitsFolder(), splitRef.splitInstanceId + ".json");
                        splitDesc = JSON.parseFile(splitFile, SplitDesc.class);
                    }
                    break;
                case SAVED:
                    if (fmi.hasReadableSessionFile("split/split.json")) {
                        splitDesc =  fmi.parseSessionFile("split/split.json", SplitDesc.class);
                    }
                    break;
            }
        } catch (Exception e) {
            logger.error("Failed to read split desc", e);
        }

        return splitDesc;
    }

    private static final Logger logger = Logger.getLogger("dku.ml.results");
}
