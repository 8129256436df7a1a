/*
 * Maps external SQL and Hive tables to the datasets that point at them, then answers per-table
 * lookups with project, dataset, recipe and contributor details. The constructor injects the
 * services and scans every project's datasets once, storing a flow graph snapshot and a
 * table-key-to-locations cache that are only written during construction. Each lookup runs in two
 * phases. Inside one read transaction it builds project entries and unfinished dataset entries,
 * one for the owning project and one for each project the dataset is exposed to. After that
 * transaction closes, it fills in contributors and recipes, which open their own read
 * transactions.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsDataset;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsExposedProject;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsProject;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsRecipe;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This object resolves a remote table (connection, catalog, schema, table) to the daltetra datasets related to this table.
 * It is slow to build, so it can be built once and used for all tables.
 */
public class IndexingSessionContextData {
	private static DKULogger logger = DKULogger.getLogger("dku.catalog.indexing.related");

    @Autowired
    private UsersService usersService;
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DatasetsDAO datasetsDAO;
    
    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private TimelinesInternalDB timelinesDB;

    /**
     * Global graph captured once in buildRelatedDatasetsCache and reused by every later recipe
     * lookup, so it reflects the flow as it was at construction.
     */
    private FlowGraph flowGraph;

    /**
     * Key is connection + catalog + schema + table
     * A TableRelatedDatasets can point to multiple datasets.
     */
    private Map<DatabaseObjectKey, TableRelatedDatasets> relatedDatasetsCache = new HashMap<DatabaseObjectKey, TableRelatedDatasets>();

    /**
     * Autowiring has to come first because the scan below uses the injected services; the scan
     * visits every dataset of every project, which is what makes construction slow.
     */
    public IndexingSessionContextData() throws Exception {
        SpringUtils.getInstance().autowire(this);
        
        buildRelatedDatasetsCache();
    }

    /**
     * A table whose key is not in the cache yields a response with no projects. Otherwise a
     * dataset in project A exposed to B and C produces three dataset entries: one under A, which
     * is not foreign, and one each under B and C, which are foreign.
     */
    public ExternalTableSummary.DSSItemsResponse getRelatedItems(ExternalTable table) throws Exception {
        ExternalTableSummary.DSSItemsResponse resp = new ExternalTableSummary.DSSItemsResponse();
        TableRelatedDatasets relatedDatasets = relatedDatasetsCache.get(table.key);
        if (relatedDatasets != null) {
            List<UnfinishedItemsDataset> unfinishedItemsDatasets = new ArrayList<>();

            try (final Transaction t = transactionService.beginRead()) {
                Map<String, ExternalTableSummary.DSSItemsProject> builtProjectItems = new HashMap<>();

                // Every project entry must exist before datasets are added, because
                // addUnfinishedItemsDataset looks the entry up by key and would fail on a missing
                // one; exposure targets are included for that reason.
                for (String relatedProjectKey : relatedDatasets.getDistinctProjectKeysIncludingExposed()) {
                    SerializedProject sp = projectsService.getMandatoryUnsafe(relatedProjectKey);
                    builtProjectItems.put(sp.projectKey, new ExternalTableSummary.DSSItemsProject(sp.name, sp.projectKey));
                }

                for (AnyLoc loc : relatedDatasets.datasetLocs) {
                    SerializedDataset sd = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(loc);
                    // Entry under the owning project; makeUnfinishedItemsDataset lists there the
                    // projects it is exposed to.
                    unfinishedItemsDatasets.add(addUnfinishedItemsDataset(builtProjectItems, sd, loc.getProjectKey()));

                    // In case of dataset being exposed
                    SerializedProject containingSP = projectsService.getMandatoryUnsafe(loc.getProjectKey());
                    // Each exposure target gets its own copy, marked foreign because the dataset's
                    // project key differs from the target key.
                    for (String exposedToProjectKey : containingSP.exposedObjects.getProjectsExposedTo(TaggableType.DATASET, loc.getId())) {
                        unfinishedItemsDatasets.add(addUnfinishedItemsDataset(builtProjectItems, sd, exposedToProjectKey));
                    }
                }

                // Project order follows HashMap iteration, so it is not stable between calls.
                resp.projects.addAll(builtProjectItems.values());
            }

            /* Finish all datasets outside of the transaction */
            finishItemsDatasets_NT(unfinishedItemsDatasets);
        }

        return resp;
    }

    /** Complete the datasets by computing contributors and recipes - must not be called inside a transaction */
    private void finishItemsDatasets_NT(List<UnfinishedItemsDataset> itemsDatasetsToFinish) throws IOException {
        // Finishing opens its own read transactions through getObjectContributors, and this check
        // makes sure no outer transaction is still attached.
        TransactionContext.assertNoAttachedTransaction();

        for (UnfinishedItemsDataset itemsDatasetToFinish : itemsDatasetsToFinish) {
            itemsDatasetToFinish.finish();
        }
    }

    /**
     * Dataset entry already placed in the response, together with what is needed to fill its
     * contributors and recipes later.
     */
    private class UnfinishedItemsDataset {
        final String projectKey;
        final SerializedDataset sd;
        final DSSItemsDataset datasetItemToFinish;
        final boolean fetchContributors;

        private UnfinishedItemsDataset(String projectKey, SerializedDataset sd, DSSItemsDataset datasetItemToFinish) {
            this.projectKey = projectKey;
            this.sd = sd;
            this.datasetItemToFinish = datasetItemToFinish;
            // Foreign copies in projects the dataset is exposed to leave contributors unset; only
            // the owning project's entry fetches them.
            this.fetchContributors = !datasetItemToFinish.foreign;
        }

        void finish() throws IOException {
            if (fetchContributors) {
                datasetItemToFinish.contributors = getObjectContributors(TaggableType.DATASET, projectKey, sd.name);
            }
            // Recipes are filled for every entry, foreign or not, but filtered to the entry's own
            // project.
            datasetItemToFinish.recipes = retrieveRecipesForDatasetInProject(projectKey, sd);
        }

        private List<DSSItemsRecipe> retrieveRecipesForDatasetInProject(String inProject, SerializedDataset sd) throws IOException {
            List<ExternalTableSummary.DSSItemsRecipe> result = new ArrayList<>();
            // With no node in the graph snapshot for this dataset, the recipe list stays empty.
            FlowDataset fd = flowGraph.getDataset(sd.projectKey, sd.name);
            if (fd != null) {
                // Both reading and writing recipes are collected; neighbours that are not recipes
                // are skipped.
                for (GraphNode gn : Iterables.concat(fd.getSuccessors(), fd.getPredecessors())) {
                    if (gn instanceof FlowRecipe) {
                        SerializedRecipe sr = ((FlowRecipe) gn).getModel();
                        // Only recipes living in inProject are kept, so a foreign entry in project
                        // B lists B's recipes that use the exposed dataset, not those of its home
                        // project.
                        if (sr.projectKey.equals(inProject)) {
                            ExternalTableSummary.DSSItemsRecipe res = new ExternalTableSummary.DSSItemsRecipe();
                            res.name = sr.name;
                            res.contributors = getObjectContributors(sr.getTaggableType(), sr.getProjectKey(), sr.getId());
                            res.type = sr.type;
                            result.add(res);
                        }
                    }
                }	
            }
            return result;
        }

    }

    /**
     * Requires builtProjectItems to already hold projectKey; the new entry is added to the
     * response immediately and finished later.
     */
    private UnfinishedItemsDataset addUnfinishedItemsDataset(Map<String, DSSItemsProject> builtProjectItems, SerializedDataset sd, String projectKey) throws Exception {
        DSSItemsDataset datasetItems = makeUnfinishedItemsDataset(projectKey, sd);
        builtProjectItems.get(projectKey).datasets.add(datasetItems);
        return new UnfinishedItemsDataset(projectKey, sd, datasetItems);
    }

    /**
     * All dataset locations whose resolved table maps to the same key.
     */
    private class TableRelatedDatasets {
        List<AnyLoc> datasetLocs = new ArrayList<>();

        Set<String> getDistinctProjectKeys() {
            Set<String> ret = new HashSet<String>();
            for (AnyLoc loc : datasetLocs) {
                ret.add(loc.getProjectKey());
            }
            return ret;
        }

        /**
         * Starts from the owning projects and adds every project each dataset is exposed to;
         * duplicates collapse in the set.
         */
        Set<String> getDistinctProjectKeysIncludingExposed() throws IOException {
            Set<String> ret = getDistinctProjectKeys();
            for (AnyLoc loc : datasetLocs) {
                SerializedProject sp = projectsService.getMandatoryUnsafe(loc.getProjectKey());
                ret.addAll(sp.exposedObjects.getProjectsExposedTo(TaggableType.DATASET, loc.getId()));
            }
            return ret;
        }
    }
    
    /**
     * The graph and project list come from one short read transaction, then each project's
     * datasets are scanned in a separate read transaction.
     */
    private void buildRelatedDatasetsCache() throws Exception {
        List<String> projectKeys = null;
        try (final Transaction t = transactionService.beginRead()) {
            flowGraph = flowGraphService.getGlobalGraphUnsafe(true);
            projectKeys = projectsService.listKeys();
        }
        for (String projectKey : projectKeys) {
            try (final Transaction t = transactionService.beginRead()) {
                for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                    try {
                        DatabaseObjectKey dok = null;
                        if (DatasetInspector.isSQLTable(sd)) {
                            // SQL datasets are keyed by their connection parameters as resolved
                            // for the project.
                            AbstractSQLConfig config = ((AbstractSQLDatasetHandler.AbstractSQLConfig) sd.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)).getResolved(projectKey);
                            dok = new DatabaseObjectKey(config.connection, config.catalog, config.schema, config.table);
                        } else if (DatasetInspector.canHiveTable(sd)) {
                            SQLTable htr = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerializedUnsafe(sd));
                            // Hive datasets get a connection name made of the fixed prefix plus
                            // the schema; a blank schema becomes null, which Java string
                            // concatenation turns into the text "null" in the name.
                            dok = new DatabaseObjectKey("@virtual(hive-jdbc):" + htr.getSchemaNullIfBlank(), htr.getCatalog(), htr.getSchemaNullIfBlank(), htr.getTable());
                        }

                        // Datasets that are neither SQL tables nor Hive-capable leave dok null and
                        // are not indexed.
                        if (dok != null) {
                            TableRelatedDatasets trd = relatedDatasetsCache.get(dok);
                            if (trd == null) {
                                trd = new TableRelatedDatasets();
                                relatedDatasetsCache.put(dok, trd);
                            }
                            trd.datasetLocs.add(new AnyLoc(projectKey, sd.name));
                        }
                    } catch (Throwable th) {
                        logger.warn("Failed to build mapping for dataset" + sd.projectKey + "." + sd.name + ": " + ExceptionUtils.getMessageWithCauses(th));
                    }
                }
            }
        }
    }

    private ExternalTableSummary.DSSItemsDataset makeUnfinishedItemsDataset(String inProject, SerializedDataset sd) throws Exception {
        ExternalTableSummary.DSSItemsDataset res = new ExternalTableSummary.DSSItemsDataset();
        res.name = sd.name;
        // Datasets without a creation tag report 0.
        res.creationDate = sd.creationTag == null ? 0 : sd.creationTag.getLastModifiedOn();
        res.description = sd.description;
        res.type = sd.type;
        // Foreign entries point back to the source project and dataset, while the owning entry
        // lists where the dataset is exposed.
        if (!sd.projectKey.equals(inProject)) {
            // All datasets which belong to a different project are considered foreign.
            res.foreign = true;
            res.exposedFromProjectKey = sd.projectKey;
            res.exposedFromDataset = sd.getDisplayName();
        } else {
            // In case of dataset being exposed
            SerializedProject containingSP = projectsService.getMandatoryUnsafe(sd.getProjectKey());
            for (String exposedToProjectKey : containingSP.exposedObjects.getProjectsExposedTo(TaggableType.DATASET, sd.getId())) {
                // exposedInProjects stays null, not empty, when the dataset is exposed nowhere.
                if (res.exposedInProjects == null) {
                    res.exposedInProjects = new ArrayList<>();
                }
                SerializedProject exposedSp = projectsService.getMandatoryUnsafe(exposedToProjectKey);

                DSSItemsExposedProject p = new ExternalTableSummary.DSSItemsExposedProject();
                p.name = exposedSp.name;
                p.key = exposedSp.projectKey;
                res.exposedInProjects.add(p);
            }
        }
        return res;
    }

    /**
     * Gets contributor logins from the timelines store, then resolves each one to a public user
     * inside its own read transaction, keeping the order the timelines store returned.
     */
    private List<PublicUser> getObjectContributors(TaggableType objectType, String projectKey, String objectId) throws IOException {
        List<String> userNames = timelinesDB.getContributorsForObject(objectType, projectKey, objectId);
        List<PublicUser> ret = new ArrayList<>();
        try (final Transaction t = transactionService.beginRead()) {
            for (String login : userNames) {
                ret.add(usersService.getPublicUser(login));
            }
        }
        return ret;
    }
}
