/*
 * Stores saved models as JSON files under projects/<projectKey>/saved_models inside the current
 * read or write transaction. Python agent models also keep each inline version's code in a
 * separate <id>_<versionId>.py file in the same folder. Reads set id and project key from the path
 * and load agent code into each version. Saves write the JSON through the base class and then the
 * code files. Deletes remove the code files, the JSON and the model's base folder on disk, and
 * saves and deletes both invalidate the flow graph cache.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedSavedModelsDAO extends AbstractStandardDAO<SavedModel> implements SavedModelsDAO {

    /**
     * Used here only to invalidate the flow graph cache when a saved model is saved or deleted.
     */
    @Autowired
    private FlowGraphService graphService;

    static {
        DKUtils.forceInit(DeepHubPreTrainModelingParams.class);
        DKUtils.forceInit(MLTask.class);
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.SAVED_MODEL.toHumanReadableString();
    }

    /**
     * Only the length is checked, so "abc12345" qualifies whatever its characters are; a null name
     * throws NullPointerException.
     */
    public static boolean looksLikeASavedModelId(String name) {
        return name.length() == 8;
    }

    @Override
    protected SavedModel getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();

        RelFile rf = getDAOFile(projectKey, id);
        // A missing JSON file yields null rather than an exception.
        if (!tr.isFile(rf)) {
            return null;
        }
        SavedModel sm;
        if (unsafe) {
            sm =  tr.readObjectUnsafe(rf, SavedModel.class);
        } else {
            sm = tr.readObject(rf, SavedModel.class);
        }

        if (sm != null) {
            // The id and project key always come from the file's location and override whatever
            // the stored JSON holds.
            sm.id = id;
            sm.projectKey = projectKey;
            if (sm.lastExportedFrom != null) {
                // The last-exported-from id is rebuilt through FullModelId with this project key
                // and stored back as a string.
                FullModelId updatedFmi = FullModelId.buildFmiWithEnforcedProjectKey(sm.lastExportedFrom, projectKey);
                sm.lastExportedFrom = updatedFmi.toString();
            }
            if (sm.savedModelType == SavedModel.SavedModelType.PYTHON_AGENT) {
                // Each inline version's code is loaded from its own .py file; when that file is
                // absent the version's code is null.
                for (SavedModel.SavedModelInlineVersion smiv: sm.inlineVersions) {
                    smiv.code = getPythonAgentCode(projectKey, id, smiv.versionId);
                }
            }
        }

        return sm;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");

        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile savedModelsFolder = savedModelsFolder(projectKey);
        if (!tr.isDirectory(savedModelsFolder)) {
            return 0;
        }

        // Only .json files are counted and none is parsed, so a file that cannot be read still
        // counts.
        return tr.listFiles(savedModelsFolder, FileFilter.json()).size();
    }

    @Override
    protected List<SavedModel> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile savedModelsFolder = savedModelsFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<SavedModel> ret = new ArrayList<>();
        if (tr.isDirectory(savedModelsFolder)) {
            for (RelFile f: tr.listFiles(savedModelsFolder, FileFilter.json())) {
                try {
                    // The id is the leaf name minus ".json", so "abc12345.json" becomes
                    // "abc12345".
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    SavedModel sr = getMandatory(projectKey, id, unsafe);
                    ret.add(sr);
                } catch (Exception e) {
                    // A model that fails to load is logged and skipped, so one bad file does not
                    // fail the whole listing.
                    logger.error("Failed to read saved model file: " + f, e);
                }
            }
        }
        return ret;
    }

    @Override
    public void save(SavedModel sm) throws IOException {
        // The cache is invalidated before anything is written.
        graphService.invalidateCache();

        super.save(sm);

        // The code files are written only after the base class has saved the JSON.
        if (sm.savedModelType == SavedModel.SavedModelType.PYTHON_AGENT) {
            savePythonAgentCode(sm);
        }
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        // The model is read first because its type decides whether code files exist; if the JSON
        // is already gone, sm is null and no .py files are removed.
        SavedModel sm = getOrNull_noTag(projectKey, id, false);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        graphService.invalidateCache();

        if (sm != null && sm.savedModelType == SavedModel.SavedModelType.PYTHON_AGENT) {
            deletePythonCodeFiles(projectKey, id, t);
        }

        // The JSON goes inside the write transaction, while the base folder below is removed
        // directly on disk.
        t.deleteFile(getDAOFile(projectKey, id));
        File modelPath = MLPaths.savedModelBaseFolder(projectKey, id);
        FilesystemACLUtils.removeACLRestrictiveMask(modelPath);
        DKUFileUtils.forceDelete(modelPath);
    }

    private void deletePythonCodeFiles(String projectKey, String smId, RWTransactionRef t) throws IOException {
        RelFile savedModelsFolder = savedModelsFolder(projectKey);
        if (!t.isDirectory(savedModelsFolder)) {
            return;
        }

        for (RelFile f: t.listFiles(savedModelsFolder, new FileFilter(".py"))) {
            String leafName = f.getLeafName();
            // The underscore after the id keeps near-identical ids apart: deleting "abc1" removes
            // "abc1_v1.py" and "test_abc1_v1.py" but not "abc12_v1.py".
            if (leafName.startsWith(smId + "_") || leafName.startsWith("test_" + smId + "_")) {
                t.deleteFile(f);
            }
        }
    }

    private RelFile savedModelsFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "saved_models");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Saved model id is not specified");
        // For project P and id abc12345 this gives projects/P/saved_models/abc12345.json; a blank
        // id throws IllegalArgumentException.
        return new RelFile(savedModelsFolder(projectKey), id + ".json");
    }

    // Python agents

    private RelFile getPythonAgentCodeFile(String projectKey, String smId, String version) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(smId), "Saved Model id is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(version), "Saved Model version is not specified");
        // Code sits next to the JSON, e.g. project P, id abc12345, version v2 gives
        // projects/P/saved_models/abc12345_v2.py; any blank argument throws
        // IllegalArgumentException.
        return new RelFile("projects", projectKey, "saved_models", smId + "_" + version + ".py");
    }

    private String getPythonAgentCode(String projectKey, String smId, String version) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile codeFile = getPythonAgentCodeFile(projectKey, smId, version);

        if (!t.isFile(codeFile)) {
            return null;
        }
        // The check avoids building the message string when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Reading agent code file " + codeFile);
        }
        return t.readStringUTF8(codeFile);
    }

    private void savePythonAgentCode(SavedModel sm) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        for (SavedModel.SavedModelInlineVersion smiv: sm.inlineVersions) {
            // Versions with null code are skipped, so an existing .py file for that version is
            // left as it is.
            if (smiv.code != null) {
                RelFile codeFile = getPythonAgentCodeFile(sm.projectKey, sm.id, smiv.versionId);
                tr.writeStringUTF8(codeFile, smiv.code);
            }
        }
    }
}
