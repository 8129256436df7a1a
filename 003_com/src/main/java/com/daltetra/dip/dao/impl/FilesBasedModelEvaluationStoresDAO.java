/*
 * Persists model evaluation stores as JSON files, one per id, under
 * projects/<projectKey>/model_evaluation_stores through the transaction from TransactionContext.
 * Reads stamp the lookup's id and project key onto the loaded object. save and delete first
 * invalidate the flow graph service's cache. delete also removes the store's data folder from the
 * MECPaths location with direct file operations. list reads each file through getMandatory,
 * logging and skipping failures.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.mec.MECPaths;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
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
public class FilesBasedModelEvaluationStoresDAO extends AbstractStandardDAO<ModelEvaluationStore> implements ModelEvaluationStoresDAO {

    /**
     * Used here only to invalidate its cache whenever a store is saved or deleted.
     */
    @Autowired
    private FlowGraphService graphService;

    static {
        // Forces initialization of these two classes when this DAO class is loaded, before any
        // store is read.
        DKUtils.forceInit(DeepHubPreTrainModelingParams.class);
        DKUtils.forceInit(MLTask.class);
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.MODEL_EVALUATION_STORE.toHumanReadableString();
    }

    /**
     * Only the length is checked: any 8-character string returns true whatever its characters, and
     * a null name throws NullPointerException.
     */
    public static boolean looksLikeAModelEvaluationStoreId(String name) {
        return name.length() == 8;
    }

    @Override
    protected ModelEvaluationStore getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);
        // A missing file yields null rather than an exception.
        if (!tr.isFile(rf)) {
            return null;
        }
        final ModelEvaluationStore sm;
        if (unsafe) {
            sm = tr.readObjectUnsafe(rf, ModelEvaluationStore.class);
        } else  {
            sm = tr.readObject(rf, ModelEvaluationStore.class);
        }
        if (sm != null) {
            // id and projectKey are taken from the arguments, so they always match the file that
            // was read.
            sm.id = id;
            sm.projectKey = projectKey;
        }
        return sm;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        // Counts every file in the folder, with no extension filter, unlike the comparisons DAO,
        // and returns 0 when the folder is not a directory.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile modelEvaluationStoresFolder = modelEvaluationStoresFolder(projectKey);
        if (!tr.isDirectory(modelEvaluationStoresFolder)) {
            return 0;
        }
        return tr.listFiles(modelEvaluationStoresFolder).size();
    }

    @Override
    protected List<ModelEvaluationStore> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile modelEvaluationStoresFolder = modelEvaluationStoresFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<ModelEvaluationStore> ret = new ArrayList<ModelEvaluationStore>();
        if (tr.isDirectory(modelEvaluationStoresFolder)) {
            for (RelFile f : tr.listFiles(modelEvaluationStoresFolder)) {
                try {
                    // The id is the leaf name minus a trailing ".json", for example
                    // "ab12cd34.json" gives "ab12cd34". A file that fails to load is logged and
                    // skipped so the rest are still returned.
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    ModelEvaluationStore sr = getMandatory(projectKey, id, unsafe);
                    ret.add(sr);
                } catch (Exception e) {
                    logger.error("Failed to read model evaluation store file: " + f, e);
                }
            }
        }
        return ret;
    }

    @Override
    public void save(ModelEvaluationStore sm) throws IOException {
        // The cache is cleared before writing, so it is already invalidated even if super.save
        // then throws.
        graphService.invalidateCache();
        super.save(sm);
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        graphService.invalidateCache();
        // The JSON definition goes through the write transaction, while the data folder below is
        // removed with DKUFileUtils on a java.io.File, not through t.
        t.deleteFile(getDAOFile(projectKey, id));
        File evaluationStorePath = MECPaths.modelEvaluationStoreBaseFolder(projectKey, id);
        // The existence check lets deletion of a store that never wrote any data proceed without a
        // failure here.
        if (evaluationStorePath.exists())
            DKUFileUtils.forceDelete(evaluationStorePath);
    }

    private RelFile modelEvaluationStoresFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "model_evaluation_stores");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        // A blank id is rejected so no file named just ".json" is addressed.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Model evaluation store id is not specified");
        return new RelFile(modelEvaluationStoresFolder(projectKey), id + ".json");
    }
}
