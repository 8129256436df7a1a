/*
 * Spring service that reads and writes per-dataset explore settings and streaming-endpoint capture
 * settings, mostly by passing calls straight to DatasetExploreSettingsDAO. The two list methods
 * scan the project's explore folder in the current read transaction and parse each JSON file on
 * its own, skipping files that fail. The saved-query methods share one read-modify-save cycle:
 * load the settings with getUnsafe, find a query by name with findMatchingQueryIndex, change the
 * savedQueries list, then save the whole settings object back. The name checks before each change
 * keep saved query names distinct.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetSelection.PartitionSelectionMethod;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.DatasetExploreSettings.DatasetChart;
import com.daltetra.dip.shaker.model.DatasetExploreSettings.DatasetInteractiveSearch;
import com.daltetra.dip.shaker.model.DatasetExploreSettings.ElasticSearchSavedQuery;
import com.daltetra.dip.shaker.server.DatasetExploreSettingsDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExploresService {

    /**
     * Used only by setExploreOnSinglePartition, to load the dataset before its settings are
     * changed.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DatasetExploreSettingsDAO datasetExploreSettingsDAO;

    public DatasetExploreSettings get(String projectKey, String datasetName) throws IOException {
        return datasetExploreSettingsDAO.get(projectKey, datasetName);
    }

    public DatasetExploreSettings getUnsafe(String projectKey, String datasetName) throws IOException {
        return datasetExploreSettingsDAO.getUnsafe(projectKey, datasetName);
    }

    public DatasetExploreSettings getCapture(String projectKey, String streamingEndpointId) throws IOException {
        return datasetExploreSettingsDAO.getCapture(projectKey, streamingEndpointId);
    }

    public void save(String projectKey, String datasetSmartName, DatasetExploreSettings exploreSettings) throws Exception {
        datasetExploreSettingsDAO.save(projectKey, datasetSmartName, exploreSettings);
    }

    public void delete(String projectKey, String datasetSmartName) throws IOException {
        datasetExploreSettingsDAO.delete(projectKey, datasetSmartName);
    }

    /**
     * Returns the .json files under projects/<projectKey>/explore. A missing folder gives an empty
     * list, so callers return empty results instead of failing. A blank key throws
     * IllegalArgumentException before any transaction is used.
     */
    private List<RelFile> listExistingExploreFiles(String projectKey) throws IOException {

        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        // Uses the read transaction bound to the current context, the same one the callers read
        // files through.
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile exploreFolder = new RelFile("projects", projectKey, "explore");
        if (!t.isDirectory(exploreFolder)) {
            return Collections.emptyList();
        }
        return t.listFiles(exploreFolder, ExtensionFilter.json());
    }

    /**
     * Parses each explore file separately, so one corrupt file is logged and skipped instead of
     * failing the whole list. The result order follows the order listFiles returns.
     */
    public List<DatasetExploreSettings> listExploresForProjectUnsafe(String projectKey) throws IOException {

        TransactionRef t = TransactionContext.retrieveRead();
        List<DatasetExploreSettings> explores = new ArrayList<>();
        for (RelFile file : listExistingExploreFiles(projectKey)) {
            try {
                explores.add(t.readObjectUnsafe(file, DatasetExploreSettings.class));
            } catch (Exception e) {
                // Catch any exception that is related to the current file, reading or parsing
                logger.warn("Cannot parse file " + file.getFullPath(), e);
            }
        }
        return explores;
    }

    /**
     * Keys each parsed settings object by its file name with ".json" removed; for example,
     * "orders.json" gives the key "orders". Files that fail to read or parse are logged and left
     * out of the map.
     */
    public Map<String, DatasetExploreSettings> listExploresForProjectUnsafeWithDatasetName(String projectKey) throws IOException {

        TransactionRef t = TransactionContext.retrieveRead();
        Map<String, DatasetExploreSettings> explores = new HashMap<>();
        for (RelFile file : listExistingExploreFiles(projectKey)) {
            try {
                explores.put(file.getLeafName().replace(".json", ""), t.readObjectUnsafe(file, DatasetExploreSettings.class));
            } catch (Exception e) {
                // Catch any exception that is related to the current file, reading or parsing
                logger.warn("Cannot parse file " + file.getFullPath(), e);
            }
        }
        return explores;
    }

    public void saveCapture(String projectKey, String streamingEndpointId, DatasetExploreSettings exploreSettings) throws Exception {
        datasetExploreSettingsDAO.saveCapture(projectKey, streamingEndpointId, exploreSettings);
    }

    public void deleteCapture(String projectKey, String streamingEndpointId) throws IOException {
        datasetExploreSettingsDAO.deleteCapture(projectKey, streamingEndpointId);
    }

    public void setExploreOnSinglePartition(String projectKey, String datasetSmartName, String partitionId) throws Exception {
        DatasetLoc dloc = DatasetLocUtils.resolveSmart(projectKey, datasetSmartName);
        // The returned dataset is not used; the call runs before any settings are read or saved.
        datasetsDAO.getMandatoryUnsafe(dloc);

        DatasetExploreSettings explore = get(projectKey, datasetSmartName);
        // Replaces any earlier partition selection with exactly one partition, the given
        // partitionId.
        explore.script.explorationSampling.selection.partitionSelectionMethod = PartitionSelectionMethod.SELECTED;
        explore.script.explorationSampling.selection.selectedPartitions = Lists.newArrayList(partitionId);
        save(projectKey, datasetSmartName, explore);
    }

    public List<DatasetChart> listChartsForDatasetUnsafe(String projectKey, String datasetSmartName) throws IOException {

        // Returns the charts list held by the loaded settings object; this method makes no copy.
        return getUnsafe(projectKey, datasetSmartName).charts;
    }

    public List<ElasticSearchSavedQuery> listInteractiveSearchQueriesForDatasetUnsafe(String projectKey, String datasetSmartName) throws IOException {

        DatasetInteractiveSearch interactiveSearch = getUnsafe(projectKey, datasetSmartName).interactiveSearch;
        // Assumes interactiveSearch is present in the loaded settings, since it is dereferenced
        // without a check.
        return interactiveSearch.savedQueries;
    }

    /**
     * Replaces the query named oldQueryName and may rename it. With queries [a, b], updating "a"
     * under the new name "b" gives i=0 and existing=1, so it throws; keeping the name "a" gives
     * existing=0, which equals i, so it is allowed.
     */
    public void updateInteractiveSearchQuery(String projectKey, String datasetSmartName, ElasticSearchSavedQuery savedQuery, String oldQueryName) throws IOException {
        // Both checks run before loading, so a query without a name or body changes nothing.
        ErrorContext.checkNotNull(savedQuery.query);
        ErrorContext.checkNotNull(savedQuery.name);

        DatasetExploreSettings exploreSettings = datasetExploreSettingsDAO.getUnsafe(projectKey, datasetSmartName);

        int i = findMatchingQueryIndex(exploreSettings.interactiveSearch, oldQueryName);
        if (i == -1) {
            throw new IllegalArgumentException("Cannot replace query: old query name not found: " + oldQueryName);
        }
        int existing = findMatchingQueryIndex(exploreSettings.interactiveSearch, savedQuery.name);
        if (existing != -1 && existing != i) {
            throw new IllegalArgumentException("Cannot replace query: query name already exists: " + savedQuery.name);
        }

        // Replaces the query in place, so it keeps its position in the list.
        exploreSettings.interactiveSearch.savedQueries.set(i, savedQuery);

        datasetExploreSettingsDAO.save(projectKey, datasetSmartName, exploreSettings);
    }

    /**
     * Adds a new query at the end of the list and rejects a name that is already used.
     */
    public void saveInteractiveSearchQuery(String projectKey, String datasetSmartName, ElasticSearchSavedQuery savedQuery) throws IOException {
        ErrorContext.checkNotNull(savedQuery.query);
        ErrorContext.checkNotNull(savedQuery.name);

        DatasetExploreSettings exploreSettings = datasetExploreSettingsDAO.getUnsafe(projectKey, datasetSmartName);

        int i = findMatchingQueryIndex(exploreSettings.interactiveSearch, savedQuery.name);
        if (i != -1) {
            throw new IllegalArgumentException("Cannot save query: query name already exists: " + savedQuery.name);
        }

        exploreSettings.interactiveSearch.savedQueries.add(savedQuery);
        datasetExploreSettingsDAO.save(projectKey, datasetSmartName, exploreSettings);
    }

    public void deleteInteractiveSearchQuery(String projectKey, String datasetSmartName, String queryName) throws IOException {

        DatasetExploreSettings exploreSettings = datasetExploreSettingsDAO.getUnsafe(projectKey, datasetSmartName);

        // A missing name throws IllegalArgumentException, and nothing is saved.
        int i = findMatchingQueryIndex(exploreSettings.interactiveSearch, queryName);
        if (i == -1) {
            throw new IllegalArgumentException("Cannot delete query: query name not found: " + queryName);
        }

        // i is an int, so this calls List.remove(int index), not remove(Object).
        exploreSettings.interactiveSearch.savedQueries.remove(i);
        datasetExploreSettingsDAO.save(projectKey, datasetSmartName, exploreSettings);
    }

    /**
     * Scans in list order and returns the index of the first query whose name exactly equals
     * queryName, compared case-sensitively, or -1 if none does. name.equals is called on each
     * stored query, so a stored query with a null name throws NullPointerException here. The save
     * and update methods check names for null before adding a query.
     */
    private int findMatchingQueryIndex(DatasetInteractiveSearch interactiveSearch, String queryName) {
        for (int i =0; i < interactiveSearch.savedQueries.size(); i++) {
            if (interactiveSearch.savedQueries.get(i).name.equals(queryName)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Logs explore files that the list methods skip.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.explore");
}
