/*
 * Turns a project key plus a name, or a tagging reference, into a flow graph node that wraps the
 * stored object it points to. A name lookup tries each kind of object in a fixed order and returns
 * the first match, so if two kinds share a name, the kind tried earlier wins. The two public name
 * lookups differ only in whether each DAO's plain or unsafe accessor is called. A reference lookup
 * reads the kind from the reference and asks just that one DAO. The dataset helpers resolve names
 * through the dataset-specific resolver instead.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose only fields are injected DAOs, so calls share no mutable state of
 * their own.
 */
@Service
public class ComputableFromRefService {

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

    @Autowired
    private ManagedFolderDAO managedFoldersDAO;

    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;
    
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    /**
     * Important! might be from another project
     */
    public FlowComputable get(String projectKey, String smartName) throws IOException {
        // Delegates with unsafe set to false, so every probe below uses the plain getOrNull
        // accessor.
        return get(projectKey, smartName, false);
    }

    public FlowComputable getUnsafe(String projectKey, String smartName) throws IOException {
        // Same probe order as get, but through each DAO's getOrNullUnsafe accessor.
        return get(projectKey, smartName, true);
    }

    /**
     * Probes in order: saved model, evaluation store, managed folder, dataset, streaming endpoint,
     * retrievable knowledge. The first non-null result is wrapped and returned. If all six probes
     * are null, it throws NotFoundException naming the resolved full name.
     */
    private FlowComputable get(String projectKey, String smartName, boolean unsafe) throws IOException {
        // Resolved once and reused by all six probes, so every kind is looked up under the same
        // location.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartName);
        SavedModel sm = unsafe ? savedModelsDAO.getOrNullUnsafe(loc) : savedModelsDAO.getOrNull(loc);
        if (sm != null) {
            return new FlowSavedModel(sm);
        }
        ModelEvaluationStore mes = unsafe ? modelEvaluationStoresDAO.getOrNullUnsafe(loc) : modelEvaluationStoresDAO.getOrNull(loc);
        if (mes != null) {
            return new FlowModelEvaluationStore(mes);
        }
        ManagedFolder mf = unsafe ? managedFoldersDAO.getOrNullUnsafe(loc) : managedFoldersDAO.getOrNull(loc);
        if (mf != null) {
            return new FlowManagedFolder(mf);
        }
        SerializedDataset sds = unsafe ? datasetsDAO.getOrNullUnsafe(loc) : datasetsDAO.getOrNull(loc);
        if (sds != null) {
            // Unlike the other branches, the node is built from the resolved full name alone; the
            // loaded dataset only serves to decide this branch.
            return new FlowDataset(loc.getFullName());
        }
        StreamingEndpoint se = unsafe ? streamingEndpointsDAO.getOrNullUnsafe(loc) : streamingEndpointsDAO.getOrNull(loc);
        if (se != null) {
            return new FlowStreamingEndpoint(se);
        }
        RetrievableKnowledge rk = unsafe ? retrievableKnowledgeDAO.getOrNullUnsafe(loc) : retrievableKnowledgeDAO.getOrNull(loc);
        if (rk != null) {
            return new FlowRetrievableKnowledge(rk);
        }
        throw new NotFoundException("Computable not found: " + loc.getFullName());
    }

    /**
     * The kind comes from the reference, so only one DAO is consulted and getMandatory accessors
     * are used instead of the null-returning ones.
     */
    public FlowComputable get(TaggableObjectsService.TaggableObjectRef ref) throws IOException {
        AnyLoc loc = ref.getLoc().resolved();
        if (ref.type == ITaggingService.TaggableType.DATASET) {
            // The returned dataset is discarded and the node is built from the full name. This
            // lookup is keyed by project key and id rather than by the location object.
            datasetsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            return new FlowDataset(loc.getFullName());
        } else if (ref.type == ITaggingService.TaggableType.MANAGED_FOLDER) {
            return new FlowManagedFolder(managedFoldersDAO.getMandatory(loc));
        } else if (ref.type == ITaggingService.TaggableType.SAVED_MODEL) {
            return new FlowSavedModel(savedModelsDAO.getMandatory(loc));
        } else if (ref.type == ITaggingService.TaggableType.MODEL_EVALUATION_STORE) {
            return new FlowModelEvaluationStore(modelEvaluationStoresDAO.getMandatory(loc));
        } else if (ref.type == ITaggingService.TaggableType.STREAMING_ENDPOINT) {
            return new FlowStreamingEndpoint(streamingEndpointsDAO.getMandatory(loc));
        } else if (ref.type == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE) {
            return new FlowRetrievableKnowledge(retrievableKnowledgeDAO.getMandatory(loc));
        } else {
            // Any other kind lands here, including a reference whose type is null, since every
            // comparison above is then false.
            throw new IllegalArgumentException("Flow computable type not specified");
        }
    }
    
    public SerializedDataset getAsDatasetUnsafe(String recipeProjectKey, String smartName) throws IOException {
        // Names are resolved with DatasetLocUtils rather than AnyLoc, and the lookup is keyed by
        // project key and dataset name.
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipeProjectKey, smartName);
        return datasetsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getName());
    }

    public SerializedDataset getAsDatasetOrNullUnsafe(String recipeProjectKey, String smartName) throws IOException {
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipeProjectKey, smartName);
        // Same resolution as the method above, but fetched through getOrNullUnsafe rather than
        // getMandatoryUnsafe.
        return datasetsDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getName());
    }

    public boolean existsAsDatasetUnsafe(String recipeProjectKey, String smartName) throws IOException {
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipeProjectKey, smartName);
        // Asks datasetsDAO.exists with the resolved project key and name instead of calling a
        // getter.
        return datasetsDAO.exists(loc.getProjectKey(), loc.getName());
    }
}
