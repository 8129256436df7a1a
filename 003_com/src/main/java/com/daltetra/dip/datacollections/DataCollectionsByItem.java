/*
 * Answers which data collections contain a given item, from a prebuilt map keyed by item
 * reference. Each lookup builds a fresh reference of the right kind and relies on its equals and
 * hashCode matching the map's keys. It falls back to an empty list when nothing is found.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.server.services.IndexableType;

import java.util.List;
import java.util.Map;

public class DataCollectionsByItem {
    public final List<DataCollection> allDataCollections;
    /**
     * Index from item reference to the collections holding it.
     */
    public final Map<AbstractDataCollectionItemRef, List<DataCollection>> dataCollectionsByItem;

    public DataCollectionsByItem(List<DataCollection> allDataCollections, Map<AbstractDataCollectionItemRef, List<DataCollection>> dataCollectionsByItem) {
        this.allDataCollections = allDataCollections;
        this.dataCollectionsByItem = dataCollectionsByItem;
    }

    public List<DataCollection> getDataCollectionsOfDataset(String projectKey, String datasetName) {
        // Returns the shared immutable List.of() for an unknown dataset rather than null. Callers
        // must not add to the result.
        return dataCollectionsByItem.getOrDefault(new AbstractDataCollectionItemRef.DatasetRef(projectKey, datasetName), List.of());
    }

    public List<DataCollection> getDataCollectionsOfSavedModel(String projectKey, String id) {
        return dataCollectionsByItem.getOrDefault(new AbstractDataCollectionItemRef.SavedModelRef(projectKey, id), List.of());
    }

    public List<DataCollection> getDataCollectionsOfAgentTool(String projectKey, String id) {
        return dataCollectionsByItem.getOrDefault(new AbstractDataCollectionItemRef.AgentToolRef(projectKey, id), List.of());
    }

    public List<DataCollection> getDataCollectionsOfSemanticModel(String projectKey, String id) {
        return dataCollectionsByItem.getOrDefault(new AbstractDataCollectionItemRef.SemanticModelRef(projectKey, id), List.of());
    }

    public List<DataCollection> getDataCollectionsOfManagedFolder(String projectKey, String id) {
        return dataCollectionsByItem.getOrDefault(new AbstractDataCollectionItemRef.ManagedFolderRef(projectKey, id), List.of());
    }

    public List<DataCollection> getDataCollectionsOfKnowledgeBank(String projectKey, String id) {
        return dataCollectionsByItem.getOrDefault(new AbstractDataCollectionItemRef.KnowledgeBankRef(projectKey, id), List.of());
    }

    public List<DataCollection> getDataCollectionsOfAgentSkill(String projectKey, String id) {
        return dataCollectionsByItem.getOrDefault(new AbstractDataCollectionItemRef.AgentSkillRef(projectKey, id), List.of());
    }

    public boolean isItemInAnyDataCollection(IndexableType type, String projectKey, String id) {
        // The IndexableType picks the reference kind. For example, an item in no collection yields
        // an empty list, so this returns false.
        return !dataCollectionsByItem.getOrDefault(AbstractDataCollectionItemRef.getRefFromIndexableType(type, projectKey, id), List.of()).isEmpty();
    }
}
