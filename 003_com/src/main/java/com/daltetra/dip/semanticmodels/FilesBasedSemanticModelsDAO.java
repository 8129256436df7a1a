/*
 * Stores each semantic model as a JSON file at projects/<projectKey>/semantic-models/<id>.json,
 * using the transaction held by TransactionContext. Reads take the read transaction, check that
 * the file exists, and then fill in the model's id and project key from the lookup. Listing walks
 * the folder and turns each leaf name back into an id before reading it. Deletion needs the write
 * transaction. Every path is built by getDAOFile and semanticModelsFolder, which reject blank
 * project keys and ids.
 */
package com.daltetra.dip.semanticmodels;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedSemanticModelsDAO extends AbstractStandardDAO<SemanticModel> implements SemanticModelsDAO {
    @Override
    protected SemanticModel getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);
        if (!tr.isFile(rf)) {
            return null;
        }
        SemanticModel model;
        if (unsafe) {
            model = tr.readObjectUnsafe(rf, SemanticModel.class);
        } else {
            model = tr.readObject(rf, SemanticModel.class);
        }
        model.id = id;
        model.projectKey = projectKey;
        return model;
    }

    @Override
    protected List<SemanticModel> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile semanticModelsFolder = semanticModelsFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<SemanticModel> ret = new ArrayList<>();
        if (tr.isDirectory(semanticModelsFolder)) {
            for (RelFile f : tr.listFiles(semanticModelsFolder)) {
                try {
                    // The leaf name minus its .json suffix is the id, and getDAOFile turns it back
                    // into the same path: abc.json gives abc, which gives
                    // projects/<key>/semantic-models/abc.json.
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    SemanticModel model = getMandatory(projectKey, id, unsafe);
                    ret.add(model);
                } catch (Exception e) {
                    logger.error("Failed to read semantic model file: " + f, e);
                }
            }
        }
        return ret;
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Semantic model id is not specified");
        return new RelFile(semanticModelsFolder(projectKey), id + ".json");
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.SEMANTIC_MODEL.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile semanticModelFile = getDAOFile(projectKey, id);
        t.deleteFile(semanticModelFile);
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile semanticModelsFolder = semanticModelsFolder(projectKey);
        if (!t.exists(semanticModelsFolder)) {
            return 0;
        }
        return t.listFiles(semanticModelsFolder).size();
    }

    private RelFile semanticModelsFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "semantic-models");
    }
}
