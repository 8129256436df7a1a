/*
 * Readies a work set for retraining by giving every preprocessing set and model set its id and
 * absolute run folder, and reading each model's user_meta.json into memory. Model sets whose run
 * folder is absent are pruned, and then so are preprocessing sets left with no model sets. Each
 * preprocessing set gets its id and folder before its model sets are handled.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnalysisRetrainWorkSetPreparator extends AnalysisWorkSetPreparator {

    public AnalysisRetrainWorkSetPreparator(MLTask.MLTaskType type, MLTaskLoc taskLoc, String sessionId, List<SimpleKeyValue> labels) {
        super(type, taskLoc, sessionId, labels);
    }

    @Override
    public void prepare(WorkSet ws) throws IOException {
        // Removals are collected and applied only after each loop, because removing while walking
        // the list by index would skip the next element.
        List<WorkSet.PreprocessingSet> ppSetsToRemove = new ArrayList<>();
        for (int ppi = 0; ppi < ws.preprocessingSets.size(); ++ppi) {
            WorkSet.PreprocessingSet ps = ws.preprocessingSets.get(ppi);
            // Ids come from 1-based positions in the unpruned lists, so pruning never renumbers
            // survivors: if the first of three model sets lacks a folder, the rest keep m2 and m3.
            ps.preprocessingId = getPreprocessingId(ppi+1);
            File ppRunFolder = preprocessingFolder(ps);
            ps.run_folder = ppRunFolder.getAbsolutePath();

            List<WorkSet.ModelingSet> modelingSetsToRemove = new ArrayList<>();
            for (int msi = 0; msi < ps.modelingSets.size(); ++msi) {
                WorkSet.ModelingSet ms = ps.modelingSets.get(msi);
                ms.modelId = "m" + (msi + 1);
                ms.fullId = fullId(ps, ms);
                File modelingRunFolder = ms.fullId.getModelFolder();
                ms.run_folder = modelingRunFolder.getAbsolutePath();
                // Pre-read user_meta.json into in-memory field if exists
                if (modelingRunFolder.exists()) {
                    ms.userMeta = JSON.parseFile(new File(modelingRunFolder, "user_meta.json"), ModelUserMeta.class);
                } else {
                    // A model set with no run folder on disk is dropped.
                    modelingSetsToRemove.add(ms);
                }
            }
            ps.modelingSets.removeAll(modelingSetsToRemove);
            if (ps.modelingSets.isEmpty()) {
                ppSetsToRemove.add(ps);
            }
        }
        ws.preprocessingSets.removeAll(ppSetsToRemove);
    }

}
