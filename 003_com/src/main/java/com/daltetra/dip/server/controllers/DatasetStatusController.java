/*
 * Spring controller for dataset endpoints: listing partitions, pushing dataset definitions into
 * the Hive metastore, rebuilding a dataset from its Hive table, checking Hive sync state and
 * refreshing summary status. Each endpoint first opens a read transaction to resolve the calling
 * user, check project permissions and load the dataset. Most endpoints close that transaction
 * before the slow work (dataset handler, metastore synchronizer, resyncer) and then write the
 * result as JSON. The only write transaction is in updateFromHive, and it is opened only after the
 * resync has been prepared. The only state shared between calls is the injected services and the
 * static logger.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.hive.HiveCodes;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.hive.massimport.MetastoreTableToDatasetResyncer;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DatasetStatusController extends DIPInternalControllerBase {

    /**
     * Collaborators injected by Spring; the endpoints read from them but never reassign them.
     */
    @Autowired private ProjectsService projectsService;
    @Autowired private UIAuthService authService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetMetricsStatusService metricsStatusService;
    @Autowired private TransactionService transactionService;
    @Autowired private VariablesService variablesService;

    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/list-partitions-with-name")
    public void listPartitions(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String datasetName
        ) throws Exception {

        // Declared outside the try block so the user and dataset are still usable after the read
        // transaction closes.
        Dataset dataset = null;
        AuthCtx liu = null;

        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkDatasetReadAccessRegardlessOfContext(liu, new AnyLoc(projectKey, datasetName));
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // Puts a resource-usage context, built from the user, project and dataset, on the current
        // thread before the handler is built, so the listing below runs under it.
        CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(liu, projectKey, datasetName));
        List<String> list = new ArrayList<>();
        try(DatasetHandler dh = DatasetHandlerFactory.build(liu, dataset)) {
            // Only partition ids are returned, in the order given by PartitioningUtils.sort; e.g.
            // partitions for two days yield a JSON array of two id strings. The handler is closed
            // by try-with-resources once the listing is done.
            for (Partition p : PartitioningUtils.sort(dh.listPartitions(), true)) {
                list.add(p.id());
            }
        }
        writeJSON(resp, list);
    }

    @AuditedCall({"msgType", "dataset-sync-to-hive", "datasets", "${datasets}"})
    @RequestMapping("/api/datasets/synchronize-hive-metastore")
    public void synchronizeMetastore(HttpServletRequest req, HttpServletResponse resp,
                                     String datasets) throws Exception {

        // The datasets parameter is a JSON array of object references, parsed into a typed list
        // through a Gson TypeToken.
        List<TaggableObjectsService.TaggableObjectRef> refs = JSON.parse(datasets, new TypeToken<ArrayList<TaggableObjectsService.TaggableObjectRef>>() {});
        // Keyed by full dataset name, so a dataset referenced twice in the request is synchronized
        // only once.
        Map<String, Dataset> datasetsMap = new HashMap<>(refs.size());

        AuthCtx authCtx;

        try(Transaction t = transactionService.beginRead()) {

            authCtx = authService.getMandatoryUser(req);

            for(TaggableObjectsService.TaggableObjectRef ref : refs) {
                AnyLoc loc = ref.getLoc().resolved();
                // READ_CONF is checked per reference; a single failed check aborts the whole
                // request before any dataset is synchronized.
                projectsService.checkPerm(req, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                Dataset dataset = datasetAccessService.getMandatory(loc);
                datasetsMap.put(dataset.getFullName(), dataset);
            }

        }

        InfoMessage.InfoMessages allMessages = new InfoMessage.InfoMessages();
        // Each dataset gets its own synchronizer, closed right after use. A failure on one dataset
        // becomes a fatal message in the combined result, and the loop moves on to the rest.
        for(Dataset dataset: datasetsMap.values()) {

            try {
                InfoMessage.InfoMessages messages;
                try(HiveMetastoreSynchronizer hms = HiveMetastoreSynchronizerFactory.getSynchronizer(authCtx)) {
                    messages = hms.synchronizeOneDataset(dataset,
                            false, false,
                            HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER,
                            null, true);
                }

                // Each dataset's messages are summarized before merging. The merged set is
                // summarized again before it is written.
                messages.summarize();

                allMessages.mergeFrom(messages);
            } catch (Exception e) {
                // The fatal message carries the exception message together with its causes, so the
                // client sees why the sync failed. The full stack trace goes only to the log.
                allMessages.withFatalV(HiveCodes.ERR_HIVE_TABLE_NOT_SYNCHRONIZED, "Failed to synchronize Hive table of dataset %s.%s : %s",
                        dataset.getProjectKey(), dataset.getName(), ExceptionUtils.getMessageWithCauses(e));
                logger.error("Failed to sync " + dataset.getProjectKey() + "." + dataset.getName(), e);
            }

        }

        allMessages.summarize();
        writeJSON(resp, allMessages);
    }
    
    @AuditedCall({"msgType", "dataset-sync-to-hive", "datasets", "${datasets}"})
    @RequestMapping("/api/datasets/synchronize-one-hive-metastore")
    public void synchronizeOneMetastore(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String ref, @RequestParam String params) throws Exception {

        // A single reference here, unlike the JSON array taken by the bulk endpoint.
        TaggableObjectsService.TaggableObjectRef datasetRef = JSON.parse(ref, TaggableObjectsService.TaggableObjectRef.class);

        AuthCtx authCtx;
        Dataset dataset;
        
        try(Transaction t = transactionService.beginRead()) {
    
            authCtx = authService.getMandatoryUser(req);

            AnyLoc loc = datasetRef.getLoc().resolved();
            // This endpoint needs WRITE_CONF, while the bulk sync needs only READ_CONF, because it
            // takes caller-supplied dataset params.
            projectsService.checkPerm(req, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(loc);

        }
        // The request's params replace those of the loaded dataset object. They are parsed into
        // the params class that the dataset type's metadata declares. Nothing in this method
        // persists them; the synchronization below uses them as given.
        dataset.setParams((DatasetHandler.DatasetParams)JSON.parse(params, DatasetHandlerFactory.getMeta(dataset).paramsClass()));

        InfoMessage.InfoMessages messages;
        try(HiveMetastoreSynchronizer hms = HiveMetastoreSynchronizerFactory.getSynchronizer(authCtx)) {
            messages = hms.synchronizeOneDataset(dataset,
                    false, false,
                    HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER,
                    null, true);
        }

        // Unlike the bulk endpoint, these messages are not summarized, and exceptions from the
        // sync are not caught, so they propagate to the caller.
        writeJSON(resp, messages);
    }

    @AuditedCall({"msgType", "dataset-sync-from-hive", "projectKey", "${projectKey}", "datasetName", "${name}"})
    @RequestMapping("/api/datasets/update-from-hive")
    public void updateFromHive(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String projectKey,
                               @RequestParam String name) throws Exception {

        MetastoreTableToDatasetResyncer htd = new MetastoreTableToDatasetResyncer();

        AuthCtx user;
        Dataset dataset;

        try(Transaction t = transactionService.beginRead()) {
            // The permission check comes before the user is resolved.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
            dataset = datasetAccessService.getMandatory(projectKey, name);
        }

        // The candidate is prepared outside any transaction, so the write transaction opened next
        // covers only the save.
        HiveImportabilityChecker.HiveTableImportCandidate htic = htd.prepareResyncTable_NT(user, dataset);

        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            htd.saveResyncTable(user, dataset, htic);
            // The candidate is written to the response before the commit, so a failing commit can
            // leave JSON already in the response.
            writeJSON(resp, htic);
            // The commit message names the dataset by its full name.
            t.commit("Resynchronized dataset " + dataset.getFullName() + " from its Hive definition");
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/datasets/check-hive-sync")
    public void checkHiveSync(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String projectKey,
                               @RequestParam String name) throws Exception {

        AuthCtx authCtx = null;
        Dataset dataset;
        HDFSAbleConnection hdfsConnection;

        try (Transaction t=transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            dataset = datasetAccessService.getMandatory(projectKey, name);
            // The connection is looked up before the type check. The cast further down relies on
            // canHDFS having passed, which raises an error for non-Hadoop datasets.
            DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, dataset.getParams().getConnection());
            if (!DatasetInspector.canHDFS(dataset)) {
                throw ErrorContext.iaef("Not an hadoop dataset: %s", dataset.getType());
            }
            hdfsConnection = (HDFSAbleConnection) connection;
        }

        // A new resyncer is created per request, as in updateFromHive; here it only checks and
        // saves nothing.
        MetastoreTableToDatasetResyncer htd = new MetastoreTableToDatasetResyncer();
        // The result compares the dataset with its Hive table through the HDFS-capable connection.
        MetastoreTableToDatasetResyncer.DatasetHiveTableUpToDateState ret = htd.checkDatasetUpToDateState(authCtx, dataset, hdfsConnection);

        ret.importability.dataset = ret.importability.newDataset; // return the snapshot used for the check
        writeJSON(resp, ret);
    }

    /** Get summary for UI, taking care of computing the values if relevant */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/get-refreshed-summary-status")
    public void getRefreshedSummaryStatus(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKey,
                                      @RequestParam String datasetName,
                                      @RequestParam boolean computeRecords,
                                      @RequestParam boolean forceRecompute
            ) throws Exception {

        // Unlike the other endpoints, the refresh runs while the read transaction is still open.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkReadDashboardPerm(user, projectKey, ITaggingService.TaggableType.DATASET, datasetName);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // The response is whatever refreshSummary_F returns for the computeRecords and
            // forceRecompute flags.
            writeJSON(resp, metricsStatusService.refreshSummary_F(user, dataset, computeRecords, forceRecompute));
        }
    }

    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasets", "${datasets}"})
    @RequestMapping("/api/datasets/refresh-summaries")
    public void refreshSummaries(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String datasets,
                                 @RequestParam boolean computeRecords,
                                 @RequestParam boolean forceRecompute
                                 ) throws Exception {

        // An empty or blank datasets parameter is rejected before any parsing.
        checkNotBlank(datasets, "No datasets");
        List<TaggableObjectsService.TaggableObjectRef> refs = JSON.parse(datasets, new TypeToken<ArrayList<TaggableObjectsService.TaggableObjectRef>>(){});
        List<Dataset> dss = new ArrayList<>(refs.size());
        AuthCtx authCtx;

        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            // Check
            for(TaggableObjectsService.TaggableObjectRef ref: refs) {
                // All references are validated and permission-checked in a first pass, so a
                // non-dataset reference or a missing READ_CONF fails the whole request before any
                // dataset is loaded.
                if(ref.type != ITaggingService.TaggableType.DATASET) {
                    throw new IllegalArgumentException("Expect only datasets");
                }
                AnyLoc loc = ref.getLoc().resolved();
                projectsService.checkPerm(req, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            // Read metadata in dao
            for(TaggableObjectsService.TaggableObjectRef ref: refs) {
                // A dataset that fails to load is only logged and left out of the list. The
                // refresh can then cover fewer datasets than were requested, e.g. two out of
                // three.
                try {
                    AnyLoc loc = ref.getLoc().resolved();
                    dss.add(datasetAccessService.getMandatory(loc.getProjectKey(), loc.getId()));
                } catch (Exception e) {
                    logger.error("Failed to refresh dataset status", e);
                }
            }
        }

        // The refresh of all collected datasets is handed to the metrics service, with the user
        // resolved in the transaction above. The FutureResponse it returns is serialized as the
        // response, not the final messages.
        FutureResponse<InfoMessage.InfoMessages> future = metricsStatusService.refreshMultiSummaries_F(authCtx, dss, computeRecords, forceRecompute);
        writeJSON(resp, future);
    }

    /**
     * Static logger shared by all endpoints; the bulk sync and refreshSummaries write their
     * per-dataset failures to it.
     */
    static DKULogger logger = DKULogger.getLogger("dip.datasets.controller");
}
