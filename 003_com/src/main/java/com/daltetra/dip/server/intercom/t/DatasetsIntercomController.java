/*
 * Serves internal HTTP endpoints under /api/tintercom that let other processes read and change
 * datasets, managed folders, meanings and project listings. Most endpoints follow one sequence:
 * resolve the target location, open a read transaction and an auth context together, check
 * privileges and load the object, then leave the try block before building a handler and doing the
 * slow I/O (listing, streaming, clearing, copying). Configuration writes instead open a write
 * transaction whose user is checked and which is committed explicitly. Push and continuous-write
 * endpoints hand the raw request and response to DatasetWritingService. That service is wired to
 * PubSubService once at startup.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag.ConflictCheckResult;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.DatasetFastPathFullInfo;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.DatasetFastPathLocationInfo;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.FastPathUsage;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfo;
import com.daltetra.dip.dataflow.streaming.DataframePreparationExecutor;
import com.daltetra.dip.dataflow.streaming.DataframePreparationRequest;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetMeta;
import com.daltetra.dip.datasets.sql.AbstractSQLQueryDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLViaCloudAutoFastPathBuilder;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.meanings.MeaningsDAO.MeaningsList;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.partitioning.PrepareWritePartitionHelper;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetFastPathService;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.DatasetStreamingRequestSettings;
import com.daltetra.dip.server.datasets.EditableDatasetService;
import com.daltetra.dip.server.services.ConflictCheckService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.DatasetStreamService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.TrustedObjectPermissionService;
import com.daltetra.dip.server.services.TrustedObjectPermissionService.TrustedObject;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DatasetsIntercomController extends DIPInternalControllerBase {
    @Autowired private ConnectionsDAO connectionsDAO;
    /**
     * Shared by all push, continuous-write and schema or metadata endpoints. It must be configured
     * in init before any of them runs.
     */
    @Autowired private DatasetWritingService datasetWritingService;
    /**
     * Source of both read transactions (beginRead) and API write transactions (beginWriteForAPI).
     * A write transaction also exposes the acting user.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    /**
     * Yields auth contexts from the request. Each endpoint uses one of four lookup methods:
     * getTicketOrKeyAndContext, its _NT variant, getWithContextFromAny, or getFromAny, which
     * returns a bare AuthCtx with nothing to close.
     */
    @Autowired private MetaAuthService authService;
    @Autowired private PubSubService pubSub;
    @Autowired private KernelsManagedFolderService kernelsManagedFolderService;
    @Autowired private EditableDatasetService editableDatasetService;
    @Autowired private ProjectsService projectsService;
    @Autowired private MeaningsDAO meaningsDAO;
    @Autowired private ConflictCheckService conflictCheckService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private DatasetStreamService datasetStreamService;
    @Autowired private DatasetDeletionService datasetDeletionService;
    @Autowired private TrustedObjectPermissionService trustedObjectPermissionService;
    @Autowired private DatasetFastPathService datasetFastPathService;

    /**
     * Runs once, after field injection, so pubSub is already set. Configuring the writing service
     * here means no request can reach it unconfigured.
     */
    @PostConstruct void init() {
        logger.debug("Init dataset write service");
        datasetWritingService.configureForBackend(pubSub);
        logger.debug("Done init dataset write service");
    }

    /**
     * Audit hook for calls that log a fullDatasetName. It adds projectKey and datasetName entries
     * derived from that name, so those audit records carry the same keys as endpoints taking
     * projectKey and datasetName directly. Audit objects without fullDatasetName, as in the
     * continuous-state endpoints that also use this transformer, pass through unchanged.
     */
    public static class FullNameTransformer implements AuditTransformer {
        public void transform(AuditObj obj) {
            if (obj.has("fullDatasetName")) {
                // AnyLoc.resolveFull splits the full name. Its project key and id become the two
                // added audit fields.
                AnyLoc loc = AnyLoc.resolveFull(obj.get().get("fullDatasetName").getAsString());
                obj.with("projectKey", loc.getProjectKey());
                obj.with("datasetName", loc.getId());
            }
        }
    }

    @AuditedCall(value = { "msgType", "dataset-save-schema", "fullDatasetName", "${fullDatasetName}" }, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/set-schema")
    public void setSchema(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullDatasetName,
            String schemaData, String dropAndCreate,
            @RequestParam(required=false) String origin) throws Exception {
        // Parses before any transaction opens, so a malformed schema fails without touching stored
        // state. schemaData and dropAndCreate carry no @RequestParam, which makes them optional
        // simple parameters bound by name.
        Schema ss = JSON.parse(schemaData, Schema.class);
        DatasetLoc ds = DatasetLocUtils.resolveFull(fullDatasetName);
        // Only a non-blank value that Boolean.parseBoolean accepts turns this on. "true" or "TRUE"
        // give true; "yes", "1", "" and an absent parameter all give false.
        boolean dropAndRecreate = !StringUtils.isBlank(dropAndCreate) && Boolean.parseBoolean(dropAndCreate);

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The check runs against the write transaction's user, before any schema change is
            // attempted.
            projectsService.checkPerm(t.getUser(), ds.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            boolean modified = datasetWritingService.writeDatasetSchema(t.getUser(), ds, ss, dropAndRecreate, origin);
            // A commit is recorded only when writeDatasetSchema reports a change. Resending an
            // identical schema therefore leaves no commit behind.
            if (modified)
                t.commit("Updated dataset \"" + fullDatasetName + "\" schema");
        }
    }

    @AuditedCall(value = { "msgType", "dataset-read-meta", "fullDatasetName", "${fullDatasetName}" }, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/get-schema")
    public void getSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullDatasetName) throws Exception {
        DatasetLoc ds = DatasetLocUtils.resolveFull(fullDatasetName);
        Dataset dataset;
        // Both resources close in reverse order when the block ends: the auth context first, then
        // the transaction. The schema is serialized afterwards from the already loaded Dataset.
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // Access is checked before getMandatory runs, so a caller without access fails on the
            // check rather than on the lookup.
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, ds);
            dataset = datasetAccessService.getMandatory(ds.getProjectKey(), ds.getName());
        }
        writeJSON(resp, dataset.getSchema());
    }

    @AuditedCall({ "msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/get-settings/")
    @ResponseBody
    public SerializedDataset getDatasetSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullDatasetName) throws Exception {
        DatasetLoc ds = DatasetLocUtils.resolveFull(fullDatasetName);
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtxUsage.getAuthCtx(), ds);
            // Returned from inside the try. The value is computed while the transaction is open,
            // the resources close, and Spring then serializes it.
            return datasetsDAO.getMandatoryUnsafe(ds);
        }
    }

    @AuditedCall(value = { "msgType", "dataset-read-meta", "fullDatasetName", "${fullDatasetName}" }, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/list-partitions")
    public void listPartitions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullDatasetName) throws Exception {
        DatasetLoc ds = DatasetLocUtils.resolveFull(fullDatasetName);
        AuthCtx authCtx;
        Dataset dataset;
        // The transaction covers only the permission check and dataset load. Partition listing can
        // be slow and runs after it closes.
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, ds);

            dataset = datasetAccessService.getMandatory(ds.getProjectKey(), ds.getName());
            // Sets the compute resource usage context on the current thread before the block ends,
            // so the listing below is attributed to it. The lambda supplies a read-data context
            // for this dataset as fallback.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage,
                    u -> ComputeResourceUsageContext.forReadData(u, ds.getProjectKey(), ds.getName()));
        }
        List<String> list = new ArrayList<>();

        // The handler is built with the auth context captured above and closed automatically after
        // listing.
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            // Sorted partitions are reduced to their ids. The reply is a JSON array of id strings
            // in the order PartitioningUtils.sort returns.
            for (Partition p : PartitioningUtils.sort(dh.listPartitions(), true)) {
                list.add(p.id());
            }
        }
        writeJSON(resp, list);
    }

    @AuditedCall(value = { "msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName",
            "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/list-iceberg-snapshots")
    public void listIcebergSnapshots(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String datasetName) throws Exception {
        IcebergDatasetHandler datasetHandler;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getWithContextFromAny(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, DatasetLoc.resolveSmart(projectKey, datasetName));
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // The type string of the stored dataset must equal the Iceberg meta type. Otherwise
            // the call fails before any handler is built, which keeps the cast below from failing.
            if (!IcebergDatasetMeta.INSTANCE.getType().equals(dataset.getType())) {
                throw new IllegalArgumentException("Dataset " + datasetName + " is not an Iceberg dataset");
            }
            // Built inside the transaction but used after it. Because the handler is not a
            // try-with-resources variable, the finally block below closes it.
            datasetHandler = (IcebergDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset);
        }
        try {
            writeJSON(resp, datasetHandler.listSnapshotIds());
        } finally {
            // Runs whether writeJSON succeeds or throws, so the handler is released on every path
            // past its creation.
            datasetHandler.close();
        }
    }

    @AuditedCall(value = { "msgType", "dataset-read-meta", "fullDatasetName", "${fullDatasetName}" }, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/get-metadata")
    public void getMetadata(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullDatasetName) throws Exception {
        DatasetLoc ds = DatasetLocUtils.resolveFull(fullDatasetName);
        Dataset dataset;
        try (Transaction t = transactionService.beginRead(); 
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, ds);
            dataset = datasetAccessService.getMandatory(ds.getProjectKey(), ds.getName());
        }
        // Metadata is derived from the loaded Dataset after the transaction and auth context have
        // closed.
        writeJSON(resp, DatasetInspector.getMetadata(dataset));
    }

    @AuditedCall(value = { "msgType", "dataset-save-meta", "fullDatasetName", "${fullDatasetName}" }, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/write-metadata")
    public void writeMetadata(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullDatasetName, @RequestParam String metadata) throws Exception {
        // Parsed before the write transaction opens, so bad metadata JSON never reaches the
        // permission check or the writing service.
        ObjectCompleteMetadata om = JSON.parse(metadata, ObjectCompleteMetadata.class);
        DatasetLoc ds = DatasetLocUtils.resolveFull(fullDatasetName);
        logger.info("Writing metadata for dataset " + ds.getFullName());

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            projectsService.checkPerm(t.getUser(), ds.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            datasetWritingService.writeDatasetMetadata(t.getUser(), ds, om);
            // Unlike setSchema, this commits on every successful call, whether or not the metadata
            // differs from what was stored.
            t.commit("Updated dataset meta for " + fullDatasetName + " from intercom API");
        }
    }

    @AuditedCall(value = { "msgType", "dataset-clear-samples", "fullDatasetName", "${fullDatasetName}" }, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/clear-samples")
    public void clearDatasetSamples(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullDatasetName) throws Exception {
        DatasetLoc loc = DatasetLocUtils.resolveFull(fullDatasetName);
        AuthCtx authCtx;
        Dataset dataset;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();

            // Clearing samples requires WRITE_CONF on the project rather than a dataset-level
            // privilege.
            projectsService.checkPerm(authCtx, loc.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(loc.getProjectKey(), loc.getName());
        }
        // Runs after the read transaction has closed. Only the Dataset object loaded inside it is
        // used.
        SampleBuilder.clearSamplesWithLock(dataset);
    }

    // ///////////////////////////
    // Push data API
    // ///////////////////////////

    @AuditedCall({ "msgType", "init-write-session" })
    @RequestMapping(value="/api/tintercom/datasets/init-write-session", method=RequestMethod.POST)
    public void initSession(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // No transaction is opened. The writing service reads its own parameters from the request
        // and writes its reply to the response, so the wire format of these push endpoints is
        // defined there.
        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            datasetWritingService.initSession(authCtx, req, resp);
        }
    }

    @AuditedCall({ "msgType", "wait-write-session" })
    @RequestMapping(value="/api/tintercom/datasets/wait-write-session", method=RequestMethod.GET)
    public void waitSession(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Same delegation as initSession, but mapped to GET only, while initSession accepts only
        // POST.
        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            datasetWritingService.waitSession(authCtx, req, resp);
        }
    }

    @AuditNotNeeded
    @RequestMapping(value="/api/tintercom/datasets/push-data", method={RequestMethod.PUT, RequestMethod.POST})
    public void pushData(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // Push endpoints are marked @AuditNotNeeded and do no permission check here. Whatever
        // checks apply take place inside DatasetWritingService with the auth context passed in.
        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // Passes null as fallback, while the read endpoints supply a forReadData builder.
            // Which context applies when the request carries none is decided inside
            // ComputeResourceUsageTicketUtils.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, null);
            datasetWritingService.pushDataAtOnce(authCtx, req, resp);
        }
    }

    @AuditNotNeeded
    @RequestMapping(value="/api/tintercom/datasets/push-data-continuous", method={RequestMethod.PUT, RequestMethod.POST})
    public void pushDataContinuous(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, null);
            // Same shape as pushData: the usage context is set on the thread first, then the call
            // is delegated.
            datasetWritingService.pushDataContinuous(authCtx, req, resp);
        }
    }

    @AuditedCall(value = { "msgType", "dataset-read-continuous-state"}, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/get-continuous-state")
    public void getContinuousState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The reply is a one-field JSON object, {"state": ...}, holding whatever
        // getContinuousState returns for this request.
        JsonObject ret = new JsonObject();

        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            ret.addProperty("state", datasetWritingService.getContinuousState(authCtx, req));
        }
        // Written after the auth context has closed, since only the computed value is needed.
        writeJSON(resp, ret);
    }

    @AuditedCall(value = { "msgType", "dataset-write-continuous-state"}, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/checkpoint-continuous")
    public void checkpointContinuous(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // No body is written. A successful return gives the container's default status, and a
            // failure surfaces as the thrown exception.
            datasetWritingService.checkpointContinuous(authCtx, req);
        }
    }

    @AuditedCall(value = { "msgType", "dataset-close-continuous"}, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/close-continuous")
    public void closeContinuous(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext_NT(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // Like checkpointContinuous, the request alone identifies the continuous write to
            // close.
            datasetWritingService.closeContinuous(authCtx, req);
        }
    }

    @AuditedCall({ "msgType", "init-preparation-session" })
    @RequestMapping(value="/api/tintercom/datasets/init-preparation-session", method=RequestMethod.POST)
    public void initProcessSession(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam DataframePreparationRequest request) throws Exception {
        AuthCtx authCtx;
        // Only READ_CONF on the request's contextProjectKey is checked here. The request object is
        // bound from a single request parameter, so a converter for DataframePreparationRequest
        // must exist for this mapping to resolve.
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkProjectPrivileges(authCtx, request.contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // A fresh executor per call. Whatever session initSession returns is written straight back
        // as JSON.
        DataframePreparationExecutor preparationExecutor = new DataframePreparationExecutor();
        writeJSON(resp, preparationExecutor.initSession(authCtx, request));
    }

    @AuditedCall(value = { "msgType", "dataset-read-data", "fullDatasetName", "${fullDatasetName}" }, transformer = FullNameTransformer.class)
    @RequestMapping("/api/tintercom/datasets/stream-prepared-dataset")
    public void streamPreparedDataset(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String fullDatasetName,
                                      @RequestParam String script,
                                      @RequestParam String requestedOutputSchema,
                                      @RequestParam(value = "partitions", required = false) String partitions,
                                      @RequestParam(value = "sampling", required = false) String sampling,
                                      @RequestParam(value = "contextProjectKey", required = false) String contextProjectKey,
                                      @RequestParam(required = false) String readSessionId) throws Exception {
        DatasetLoc ds = DatasetLocUtils.resolveFull(fullDatasetName);
        AuthCtx authCtx;
        Dataset dataset;
        try (Transaction t = transactionService.beginRead();
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, ds);

            dataset = datasetAccessService.getMandatory(ds.getProjectKey(), ds.getName());
            // Set while the auth context is still open, so the stream started below runs under
            // this read-data usage context.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage,
                    u -> ComputeResourceUsageContext.forReadData(u, ds.getProjectKey(), ds.getName()));
        }

        // All script, schema, partition and sampling strings pass through unparsed.
        // DatasetStreamService interprets them and writes the stream to resp.
        datasetStreamService.streamPreparedDataset(resp, fullDatasetName, script, requestedOutputSchema, partitions, sampling, ds, dataset, authCtx, contextProjectKey, readSessionId);
    }

    @AuditedCall({ "msgType", "dataset-editable-save", "projectKey", "${projectKey}", "datasetName", "${datasetName"})
    @RequestMapping("/api/tintercom/datasets/editable/save")
    public void saveEditableDataset(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String dataset, @RequestParam String data) throws Exception {

        // The save query is parsed before the transaction opens. Its force flag and versionTag
        // drive the conflict check below.
        EditableDatasetService.EditableDatasetSaveQuery query = JSON.parse(data, EditableDatasetService.EditableDatasetSaveQuery.class);
        logger.info("Saved editable dataset " + dataset);
        Dataset ds;
        Object res;
        // Everything from the permission check to the commit happens in one write transaction. The
        // cache clearing that follows runs only after it has closed.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            projectsService.checkPerm(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            ds = datasetAccessService.getMandatory(projectKey, dataset);
            // Rejects datasets that are not editable before any conflict check or save.
            editableDatasetService.checkEditable(ds);

            // With force set, the version check is skipped and the save can overwrite newer stored
            // changes.
            if (!query.force) {
                // Compares the stored dataset's version tag with the tag the client sent. If the
                // stored tag moved on since the client read it, canBeSaved comes back false.
                ConflictCheckResult ccr = conflictCheckService.checkConflict(ds.serialize().versionTag, query.versionTag);
                // On conflict the ConflictCheckResult is written as the reply and the method
                // returns. The write transaction closes without a commit and the cache clearing is
                // skipped. Clients therefore receive either this result or the save result and
                // must tell them apart.
                if (!ccr.canBeSaved) {
                    writeJSON(resp, ccr);
                    return;
                }
            }
            res = editableDatasetService.save(ds, query, t.getUser());
            t.commit("Saved editable dataset: " + ds.getFullName());
        }
        // Runs after the commit and after the transaction has closed, so cached content and status
        // are reset for the saved data.
        datasetDeletionService.clearCacheAndStatus_NT(ds);

        writeJSON(resp, res);
    }

    @AuditedCall({ "msgType", "managed-folder-get-path", "projectKey", "${projectKey}", "folderId", "${lookup}" })
    @RequestMapping("/api/tintercom/managed-folders/get-info")
    @ResponseBody
    public LocationInfo getManagedFolderPath(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String lookup,
            @RequestParam(required = false) boolean sensitiveInfo
    ) throws Exception {
        // The resolved reference supplies the project whose READ_CONF is checked. The folder
        // lookup below uses the raw projectKey and lookup values.
        AnyLoc folderRef = AnyLoc.resolveSmart(projectKey, lookup);
        AuthCtx authCtx;
        ManagedFolder box;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            // sensitiveInfo is a primitive boolean marked optional. Spring binds an absent value
            // to false.
            projectsService.checkPerm(authCtx, folderRef.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        }

        // Location info is computed outside the transaction from the folder object loaded inside
        // it.
        return CodeBasedRecipeDatasetInfoHelper.getManagedFolderLocationInfo_NT(authCtx, box, sensitiveInfo);
    }

    @AuditedCall({ "msgType", "managed-folder-ensure-direct-access", "projectKey", "${projectKey}", "folderId", "${lookup}" })
    @RequestMapping("/api/tintercom/managed-folders/ensure-direct-access")
    public void getManagedFolderAccess(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String lookup
    ) throws Exception {
        AuthCtx authCtx;
        ManagedFolder box;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Returns the result of the folder service's access call as JSON. The call runs after the
        // transaction has closed.
        writeJSON(resp, kernelsManagedFolderService.access(authCtx, box));
    }

    @AuditedCall({ "msgType", "managed-folder-get-path", "projectKey", "${projectKey}", "folderId", "${lookup}" })
    @RequestMapping("/api/tintercom/managed-folders/get-partition-paths")
    @ResponseBody
    public LocationInfo getManagedFolderPaths(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String lookup,
            @RequestParam(required = false) String partition) throws Exception {
        AnyLoc folderRef = AnyLoc.resolveSmart(projectKey, lookup);
        AuthCtx authCtx;
        ManagedFolder mf;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkPerm(authCtx, folderRef.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            mf = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        }
        // partition is optional and passed through as given, so null reaches getPartitionPaths_NT
        // when the parameter is absent.
        return kernelsManagedFolderService.getPartitionPaths_NT(authCtx, mf, partition);
    }

    @AuditedCall({ "msgType", "managed-folder-read-meta", "projectKey", "${projectKey}", "folderId", "${lookup}" })
    @RequestMapping("/api/tintercom/managed-folders/list-partitions")
    public void listFolderPartitions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String lookup) throws Exception {
        AnyLoc folderRef = AnyLoc.resolveSmart(projectKey, lookup);
        ManagedFolderHandler handler;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkPerm(authCtx, folderRef.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            ManagedFolder box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            // The handler is built inside the transaction and cast to ManagedFolderHandler. It is
            // closed in the finally below, after listing and writing.
            handler = (ManagedFolderHandler) box.buildHandler(authCtx);
        }
        try {
            List<String> list = new ArrayList<>();
            // Same listing as dataset partitions: sorted and reduced to ids, written as a JSON
            // array.
            for (Partition p : PartitioningUtils.sort(handler.listPartitions(), true)) {
                list.add(p.id());
            }
            writeJSON(resp, list);
        } finally {
            handler.close();
        }
    }

    @AuditedCall({ "msgType", "managed-folder-clear", "projectKey", "${projectKey}", "folderId", "${lookup}",
            "partition", "${partition}" })
    @RequestMapping("/api/tintercom/managed-folders/clear-partition")
    public void clearManagedFolderPartition(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String lookup, @RequestParam String partition)
            throws Exception {
        AnyLoc folderRef = AnyLoc.resolveSmart(projectKey, lookup);
        AuthCtx authCtx;
        ManagedFolder box;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            // Clearing needs WRITE_CONF on the owning project. The same check guards path deletion
            // and upload.
            projectsService.checkPerm(authCtx, folderRef.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) box.buildHandler(authCtx)) {
            // partition must be present as a parameter but may be empty. A blank value clears the
            // whole folder, whether or not it is partitioned.
            if (StringUtils.isBlank(partition)) {
                handler.clear();
            } else {
                // A non-blank partition on an unpartitioned folder is rejected before anything is
                // deleted.
                if (!box.isPartitioned()) {
                    throw new IllegalArgumentException("Can not specify a partition to delete on a non-partitioned folder");
                }
                // The identifier is parsed against the folder's own partitioning scheme. A value
                // that does not fit the scheme fails here, before clearing.
                Partition p = PartitionFactory.fromIdentifier(box.getPartitioningSchema(), partition);
                // clearPartitions takes a list. Exactly one partition is ever passed from this
                // endpoint.
                handler.clearPartitions(Lists.newArrayList(p));
            }
        }
    }

    @AuditedCall({ "msgType", "managed-folder-clear", "projectKey", "${projectKey}", "folderId", "${lookup}",
            "path", "${path}" })
    @RequestMapping("/api/tintercom/managed-folders/clear-path")
    public void clearManagedFolderPath(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String lookup,
            @RequestParam String path) throws Exception {
        AnyLoc folderRef = AnyLoc.resolveSmart(projectKey, lookup);
        AuthCtx authCtx;
        ManagedFolder box;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkPerm(authCtx, folderRef.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) box.buildHandler(authCtx)) {
            // path is handed to the handler as received. Its interpretation (file or directory,
            // relative root) belongs to ManagedFolderHandler.
            handler.delete(path);
        }
    }

    @AuditedCall({ "msgType", "managed-folder-get-path-details", "projectKey", "${projectKey}", "folderId", "${lookup}",
            "path", "${path}" })
    @RequestMapping("/api/tintercom/managed-folders/get-path-details")
    public void getManagedFolderPathDetails(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String lookup,
            @RequestParam String path) throws Exception {
        AnyLoc folderRef = AnyLoc.resolveSmart(projectKey, lookup);
        AuthCtx authCtx;
        ManagedFolder box;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkPerm(authCtx, folderRef.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) box.buildHandler(authCtx)) {
            // Writes the handler's browse result for path as JSON. The handler closes once the
            // reply is written.
            writeJSON(resp, handler.browse(path));
        }
    }

    @AuditedCall({ "msgType", "managed-folder-download", "projectKey", "${projectKey}", "folderId", "${lookup}",
            "path", "${path}", "contextProjectKey", "${contextProjectKey}", "trustedObject", "${trustedObject}" })
    @RequestMapping("/api/tintercom/managed-folders/download-path")
    public void getManagedFolderDownloadPath(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String lookup,
            @RequestParam String path,
            @RequestParam(required = false) @Nullable String contextProjectKey,
            @RequestParam(required = false) @Nullable TrustedObject trustedObject) throws Exception {
        AnyLoc folderRef = AnyLoc.resolveSmart(projectKey, lookup);
        AuthCtx authCtx;
        ManagedFolder box;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();

            // Access is granted in one of two ways. The caller either has READ_CONF on the owning
            // project, or, when that check throws DKUSecurityException, passes a fallback check
            // against contextProjectKey. Other exception types propagate untouched.
            try {
                projectsService.checkPerm(authCtx, folderRef.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            } catch (DKUSecurityException e) {
                // Trying to access to a shared folder
                if (contextProjectKey == null)
                    throw new DKUSecurityException("Context project key is required to access shared " + folderRef);
                // Without a trustedObject, the folder must be usable for reading from the context
                // project. With one, TrustedObjectPermissionService decides, given the folder type
                // and context project.
                if (trustedObject == null) {
                    projectsService.failIfNoManagedFolderReadUseAccess(authCtx, folderRef, contextProjectKey);
                } else {
                    trustedObjectPermissionService.CheckPermissionsWithTrustedObject(authCtx, folderRef, TaggableType.MANAGED_FOLDER, contextProjectKey, trustedObject);
                }
            }
            
            // Reached only once one of the checks above has passed, so the folder is not loaded
            // for a denied caller.
            box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) box.buildHandler(authCtx)) {
            // The stream is opened and handed to sendFileAsUrl while the handler is open. The try
            // block closes the handler when sending returns.
            EnrichedInputStream eis = handler.getInputStream(path);
            kernelsManagedFolderService.sendFileAsUrl(resp, eis);
        }
    }

    @AuditedCall({ "msgType", "managed-folder-upload", "projectKey", "${projectKey}", "folderId", "${lookup}",
            "path", "${path}" })
    @RequestMapping("/api/tintercom/managed-folders/upload-path")
    public void getManagedFolderUploadPath(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String lookup,
            @RequestParam String path) throws Exception {
        AuthCtx authCtx;
        ManagedFolder box;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            // Unlike the read endpoints above, the permission check uses projectKey directly with
            // no resolveSmart step.
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        }
        // Three nested resources close innermost first: the request input, then the folder output
        // stream, then the handler. The output is flushed and closed before the handler releases
        // its storage.
        try (ManagedFolderHandler handler = (ManagedFolderHandler) box.buildHandler(authCtx)) {
            try (OutputStream os = handler.getOutputStream(path)) {
                try (InputStream is = req.getInputStream()) {
                    // Copies the whole request body into the file at path. A failed copy
                    // propagates after all three resources have closed.
                    IOUtils.copy(is, os);
                }
            }
        }
    }

    @AuditedCall({ "msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/get-location-info/")
    @ResponseBody
    public LocationInfo getDatasetLocationInfo(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam(required = false) boolean sensitiveInfo,
            @RequestParam(required = false) String partition
            ) throws Exception {
        AuthCtx authCtx;
        Dataset dataset;
        try(Transaction t = transactionService.beginRead()) {
            // getFromAny returns a plain AuthCtx, so unlike most endpoints here nothing besides
            // the transaction needs closing.
            authCtx = authService.getFromAny(req);
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, new AnyLoc(projectKey, datasetName));
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // A new helper per call. The optional partition and the sensitiveInfo flag, false when
        // absent, go through unchanged.
        return new CodeBasedRecipeDatasetInfoHelper().getDatasetLocationInfo_NT(authCtx, dataset, sensitiveInfo, partition);
    }

    @AuditedCall({ "msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/get-fast-path-info/")
    @ResponseBody
    public DatasetFastPathFullInfo getDatasetFastPathInfo(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam String usage) throws Exception {
        // Upper-cased before lookup, so "read", "Read" and "READ" all map to FastPathUsage.READ.
        // An unknown name throws IllegalArgumentException before any transaction opens.
        FastPathUsage fastPathUsage = FastPathUsage.valueOf(usage.toUpperCase());
        AuthCtx authCtx;
        Dataset dataset;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getFromAny(req);
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, new AnyLoc(projectKey, datasetName));
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // Computed outside the transaction from the Dataset loaded inside it.
        return new CodeBasedRecipeDatasetInfoHelper().getDatasetFastPathInfo_NT(authCtx, dataset, fastPathUsage);
    }

    @AuditedCall({ "msgType", "dataset-read-meta" })
    @RequestMapping("/api/tintercom/datasets/prepare-fast-path-location-info/")
    @ResponseBody
    public DatasetFastPathLocationInfo prepareDatasetFastPathLocationInfo(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String datasetName, @RequestParam(required=false) String uniqueId,
            @RequestParam String usage,
            @RequestParam(value="writeMode", required=false) String writeModeStr,
            @RequestParam(required = false) String partitions) throws Exception {
        FastPathUsage fastPathUsage = FastPathUsage.valueOf(usage.toUpperCase());
        // A blank value yields an empty list. Otherwise the value must be a JSON array of ids, for
        // example ["a","b"] gives [a, b].
        List<String> partitionIds = StringUtils.isNotBlank(partitions) ? JSON.parse(partitions, new TypeToken<List<String>>(){}) : List.of();
        // Defaults to OVERWRITE when blank. Unlike usage there is no upper-casing, so the value
        // must match a WriteMode constant exactly.
        WriteMode writeMode = StringUtils.isNotBlank(writeModeStr) ? WriteMode.valueOf(writeModeStr) : WriteMode.OVERWRITE;
        AuthCtx authCtx;
        Dataset dataset;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getFromAny(req);
            // Here the dataset is loaded before its permissions are checked, because the WRITE
            // branch needs its DatasetLoc.
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // READ needs dataset read access. WRITE needs project READ_CONF plus WRITE_DATA on the
            // dataset. Any other usage value is rejected.
            if (fastPathUsage == FastPathUsage.READ) {
                projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, new AnyLoc(projectKey, datasetName));
            } else if (fastPathUsage == FastPathUsage.WRITE) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
                permissionsService.checkDatasetPrivileges(authCtx, dataset.getDatasetLoc(), DatasetLevelPrivilegeType.WRITE_DATA);
            } else {
                throw new IllegalArgumentException("Unhandled fast path usage " + fastPathUsage);
            }


            // A non-blank uniqueId swaps the stored dataset for a virtual one built through the
            // SQL table handler. The cast fails with ClassCastException if the dataset's handler
            // is not an AbstractSQLTableDatasetHandler.
            if (StringUtils.isNotBlank(uniqueId)) {
                try (AbstractSQLTableDatasetHandler sqlHandler = (AbstractSQLTableDatasetHandler)DatasetHandlerFactory.build(authCtx, dataset)) {
                    dataset = new SQLViaCloudAutoFastPathBuilder(sqlHandler).makeVirtualDataset(uniqueId, true);
                }
            }

            // The connection is read from whichever dataset remains, the virtual one when uniqueId
            // was given.
            String connectionName = dataset.getParams().getConnection();
            DSSConnection conn = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            // Both conditions must hold. A connection the caller may use but whose details are
            // unreadable to them, or the reverse, is refused.
            if (!conn.isFreelyUsableBy(authCtx) || !conn.detailsReadableBy(authCtx)) {
                throw new DKUSecurityException("Not allowed to access connection " + connectionName);
            }
        }
        // Runs outside the transaction, with the usage, parsed partition ids and write mode
        // derived above.
        return datasetFastPathService.prepareFastPathLocationInfo(authCtx, dataset, fastPathUsage, partitionIds, writeMode);
    }

    @AuditedCall({ "msgType", "dataset-clear-data-partitions", "projectKey", "${projectKey}", "datasetName",
            "${datasetName}", "partitions", "${partition}" })
    @RequestMapping("/api/tintercom/datasets/clear-partition/")
    public void clearPartition(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String datasetName, @RequestParam String partition) throws Exception {
        Dataset dataset = null;
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            // The dataset is loaded first because the WRITE_DATA check needs its DatasetLoc.
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, dataset.getDatasetLoc(), DatasetLevelPrivilegeType.WRITE_DATA);

            // Clearing is attributed to a dataset-clearing usage context, where reads use
            // forReadData.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage,
                    u -> ComputeResourceUsageContext.forDatasetClearing(u, projectKey, datasetName));
        }
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            // The identifier is parsed against the dataset's partitioning scheme, and only that
            // one partition is cleared.
            Partition p = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partition);
            dh.clearPartitions(Lists.newArrayList(p));
        }
    }

    @AuditedCall({ "msgType", "dataset-clear-data", "projectKey", "${projectKey}", "datasetName",
            "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/clear/")
    public void clearData(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String datasetName) throws Exception {
        Dataset dataset = null;
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, dataset.getDatasetLoc(), DatasetLevelPrivilegeType.WRITE_DATA);
            
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, 
                    u -> ComputeResourceUsageContext.forDatasetClearing(u, projectKey, datasetName));
        }

        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            // Unlike clear-partition, this removes all data and the stored structure through the
            // handler, with no partition argument.
            dh.clearAllDataAndStructure();
        }
    }

    @AuditedCall({ "msgType", "prepare-sql-table-for-write", "projectKey", "${projectKey}", "datasetName",
            "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/prepare-sql-table-for-write/")
    public void prepareSqlTableForWrite(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(value="partition", required=false) String partition, @RequestParam String writeMode,
            @RequestParam String datasetName) throws Exception {
        // Used only for the log line below. Privileges are checked on the loaded dataset's own
        // location.
        AnyLoc datasetLoc = DatasetLoc.resolveSmart(projectKey, datasetName);
        AuthCtx authCtx;
        Dataset dataset;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getWithContextFromAny(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, dataset.getDatasetLoc(), DatasetLevelPrivilegeType.WRITE_DATA);
        }
        logger.info("Prepare SQL table for write " + datasetLoc.getFullName());
        InfoMessages messages = new InfoMessages();
        try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
            // Only SQL-table handlers are prepared. Any other dataset type just logs a warning,
            // and the reply is an empty message list rather than an error.
            if (datasetHandler instanceof AbstractSQLTableDatasetHandler) {
                PartitioningScheme partitioningSchema = dataset.getPartitioningSchema();
                // The target partition comes from the partitioning scheme, the optional partition
                // id and the write mode string. What a missing partition means for each mode is
                // decided by PrepareWritePartitionHelper.
                Partition targetPartition = PrepareWritePartitionHelper.getTargetPartitionForPrepareWrite(partitioningSchema, partition, writeMode);
                ((AbstractSQLTableDatasetHandler) datasetHandler).prepareSqlTableForWrite(authCtx, targetPartition, WriteMode.valueOf(writeMode), messages);
            } else {
                logger.warnV("Dataset %s not a SQL-table based dataset", datasetName);
            }
        }
        // Holds whatever messages prepareSqlTableForWrite added, serialized as JSON.
        writeJSON(resp, messages);
    }

    @AuditedCall({ "msgType", "complete-sql-auto-fast-path-write", "projectKey", "${projectKey}", "datasetName",
            "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/complete-sql-auto-fast-path-write/")
    public void completeSqlAutoFastPathWrite(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(value="partition", required=false) String partition, @RequestParam String writeMode,
            @RequestParam String datasetName, @RequestParam String uniqueId) throws Exception {
        AuthCtx authCtx;
        final Dataset dataset, virtualDataset;
        // This endpoint checks project READ_CONF as well as dataset WRITE_DATA, matching the WRITE
        // branch of prepareDatasetFastPathLocationInfo.
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getWithContextFromAny(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            permissionsService.checkDatasetPrivileges(authCtx, dataset.getDatasetLoc(), DatasetLevelPrivilegeType.WRITE_DATA);

            // The virtual dataset is rebuilt from uniqueId inside the transaction, and its handler
            // is closed before completion starts. The cast assumes an SQL table dataset.
            try (
                AbstractSQLTableDatasetHandler handler = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                virtualDataset = new SQLViaCloudAutoFastPathBuilder(handler).makeVirtualDataset(uniqueId, true);
            }
        }


        // Both the stored dataset and its virtual counterpart go to the completion step, together
        // with the raw partition and writeMode strings.
        datasetFastPathService.completeSqlAutoFastPathWrite(authCtx, dataset, virtualDataset, partition, writeMode);
    }

    @AuditedCall({ "msgType", "prepare-iceberg-table-for-write", "projectKey", "${projectKey}", "datasetName",
            "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/prepare-iceberg-table-for-write/")
    public void prepareIcebergTableForWrite(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                       @RequestParam(value="partition", required=false) String partition, @RequestParam String writeMode,
                                       @RequestParam String datasetName) throws Exception {
        AnyLoc datasetLoc = DatasetLoc.resolveSmart(projectKey, datasetName);
        AuthCtx authCtx;
        Dataset dataset;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getWithContextFromAny(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, dataset.getDatasetLoc(), DatasetLevelPrivilegeType.WRITE_DATA);
        }
        logger.info("Prepare Iceberg table for write " + datasetLoc.getFullName());
        InfoMessages messages = new InfoMessages();
        try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
            // Mirrors the SQL-table branch above. Non-Iceberg datasets only log a warning.
            if (datasetHandler instanceof IcebergDatasetHandler) {
                PartitioningScheme partitioningSchema = dataset.getPartitioningSchema();
                Partition targetPartition = PrepareWritePartitionHelper.getTargetPartitionForPrepareWrite(partitioningSchema, partition, writeMode);
                ((IcebergDatasetHandler) datasetHandler).prepareTableForWrite(targetPartition, WriteMode.valueOf(writeMode));
            } else {
                logger.warnV("Dataset %s not a Iceberg dataset", datasetName);
            }
        }
        // prepareTableForWrite receives no messages object, so the reply carries the InfoMessages
        // instance exactly as created here.
        writeJSON(resp, messages);
    }

    @AuditedCall({ "msgType", "expand-sql-query-for-partition", "projectKey", "${projectKey}", "datasetName",
            "${datasetName}", "partitions", "${partition}" })
    @RequestMapping("/api/tintercom/datasets/expand-sql-query-for-partition/")
    public void expandSQLQueryForPartition(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName, @RequestParam String partition) throws Exception {
        AuthCtx authCtx;
        Dataset dataset;
        try (Transaction ignored = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // Expanding a query needs READ_DATA on the dataset. Most other read endpoints here use
            // the project-level dataset read check instead.
            permissionsService.checkDatasetPrivileges(authCtx, dataset.getDatasetLoc(), DatasetLevelPrivilegeType.READ_DATA);
        }
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            if (dh instanceof AbstractSQLQueryDatasetHandler) {
                Partition p = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partition);
                // The partition is parsed against the dataset's scheme and substituted into the
                // query. The resulting SQL string is written as a JSON string value.
                String query = ((AbstractSQLQueryDatasetHandler) dh).expandQueryForPartition(p);
                writeJSON(resp, query);
            } else {
                // Unlike the prepare-for-write endpoints, a dataset of the wrong type is an error
                // here, not a warning.
                throw new IllegalArgumentException(String.format("Dataset %s not a SQL-query based dataset", datasetName));
            }
        }
    }

    @AuditedCall({ "msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/get-files-info/")
    public void getDatasetFilesInfo(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam("partitions") String partitionExpression) throws Exception {
        // The partitions parameter must be a JSON array of partition ids. It is parsed before
        // authentication, so malformed input fails first.
        List<String> partitions = JSON.parse(partitionExpression, new TypeToken<List<String>>() {});
        AuthCtx authCtx;
        Dataset dataset;
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, new AnyLoc(projectKey, datasetName));
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // File info is gathered after the transaction has closed, using the captured auth context
        // and dataset.
        writeJSON(resp, CodeBasedRecipeDatasetInfoHelper.getDatasetFilesInfo(authCtx, dataset, partitions));
    }

    @AuditedCall({ "msgType", "dataset-read-data", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/read-data")
    public void streamData(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String datasetName,
            @RequestParam(value="format", defaultValue="json") String format,
            @RequestParam(value="formatParams", defaultValue="") String formatParams,
            @RequestParam(value="sampling", defaultValue="") String sampling,
            @RequestParam(value="columns", defaultValue="") String columns,
            @RequestParam(value="partitions", defaultValue="") String partitions,
            @RequestParam(value="filter", defaultValue="") String filterExpression,
            @RequestParam(required=false) String readSessionId) throws Exception {
        AuthCtx authCtx;
        Dataset dataset;
        // The same check, load and usage-context steps as read-data2. Only the way stream settings
        // arrive differs.
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, new AnyLoc(projectKey, datasetName));

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, 
                    u -> ComputeResourceUsageContext.forReadData(u, projectKey, datasetName));
        }

        // Format defaults to json and the other options to empty strings. DatasetReadAPIUtils
        // converts formatParams, columns and sampling, while partitions and the filter expression
        // pass through as raw strings.
        datasetStreamService.doStream(resp, authCtx, dataset, format, DatasetReadAPIUtils.formatParamsFromString(formatParams),
            DatasetReadAPIUtils.columnsListFromString(columns),
            partitions, filterExpression, DatasetReadAPIUtils.samplingParamFromString(sampling), readSessionId);
    }

    @AuditedCall({ "msgType", "dataset-read-data", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/read-data2")
    public void streamData2(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String datasetName,
            @RequestParam String settings) throws Exception {
        AuthCtx authCtx;
        Dataset dataset;
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, new AnyLoc(projectKey, datasetName));

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage,
                    u -> ComputeResourceUsageContext.forReadData(u, projectKey, datasetName));
        }

        // Settings are parsed only after the access check and transaction, so invalid settings
        // JSON is reported after authorization.
        DatasetStreamingRequestSettings reqSettings = JSON.parse(settings, DatasetStreamingRequestSettings.class);
        // The settings are logged with any "password" field left out at every nesting level.
        logger.infoV("Streaming dataset %s using settings: %s", dataset.getFullName(), JSON.logExceptRecursive(reqSettings, Collections.singleton("password")));

        datasetStreamService.doStream(resp, authCtx, dataset, reqSettings.format, reqSettings.formatParams,
                reqSettings.columns, reqSettings.partitions, reqSettings.filterExpression,
                reqSettings.sampling, reqSettings.readSessionId);
    }

    @AuditedCall({ "msgType", "dataset-verify-read", "readSessionId", "${readSessionId}" })
    @RequestMapping("/api/tintercom/datasets/verify-read")
    public void verifyDatasetStream(HttpServletRequest req, HttpServletResponse resp, @RequestParam String readSessionId) throws Exception {
        // The auth context is opened only to authenticate the caller. Its value is not used.
        try (AuthCtxUsage ignored = authService.getTicketOrKeyAndContext_NT(req)) {
            datasetStreamService.verifyRead(readSessionId);
            // 200 is set only when verifyRead returns. A failed verification surfaces through the
            // thrown exception.
            resp.setStatus(HttpServletResponse.SC_OK);
        }
    }

    @AuditedCall({ "msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping("/api/tintercom/datasets/read-config/")
    public void readDatasetConfig(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String datasetName)
            throws Exception {
        // Validate.notEmpty throws IllegalArgumentException for null or empty values, before any
        // transaction opens.
        Validate.notEmpty(projectKey);
        Validate.notEmpty(datasetName);
        SerializedDataset sd;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, new AnyLoc(projectKey, datasetName));
            sd = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
            // A missing dataset becomes IllegalArgumentException naming project and dataset,
            // because getOrNullUnsafe returns null rather than throwing.
            if (sd == null) {
                throw new IllegalArgumentException("Dataset not found (" + projectKey + " . " + datasetName + ")");
            }
        }
        writeJSON(resp, sd);
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/meanings/list/")
    public void listTables(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            MeaningsList list = new MeaningsList();
            // Unlike most endpoints here, the reply is written while the transaction and auth
            // context are still open.
            list.meanings.addAll(meaningsDAO.listUnsafe());
            writeJSON(resp, list);
        }
    }

    @AuditedCall({ "msgType", "projects-list" })
    @RequestMapping("/api/tintercom/projects/list-accessible")
    public void listAccessibleProjects(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Filled with the keys of projects where the caller has any access, in the order
        // listAllUnsafe returns them.
        List<String> projectKeys = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            List<SerializedProject> projects = projectsService.listAllUnsafe();
            for (SerializedProject sp : projects) {
                // Each project is tested individually. Projects with no access at all are silently
                // left out rather than raising an error.
                if (permissionsService.hasAnyProjectAccess(authCtx, sp)) {
                    projectKeys.add(sp.projectKey);
                }
            }
        }
        writeJSON(resp, projectKeys);
    }

    @AuditedCall({ "msgType", "project-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/projects/get")
    public void getProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        SerializedProject sp;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // Any project access suffices. Otherwise UnauthorizedException carries the
            // "project-authorization-failure" code.
            if (!permissionsService.hasAnyProjectAccess(authCtx, projectKey))
                throw new UnauthorizedException("Action forbidden", "project-authorization-failure");
            sp = projectsService.getMandatoryUnsafe(projectKey);
        }
        writeJSON(resp, sp);
    }

    @AuditedCall({ "msgType", "datasets-list", "projectKey", "${projectKey}" })
    @RequestMapping("/api/tintercom/datasets/list")
    public void listDatasets(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // An empty key is rejected before the read transaction opens.
        Validate.notEmpty(projectKey);
        List<String> datasetNames;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            datasetNames = Lists.newArrayList();
            // Only names are returned, in DAO listing order, as a JSON array of strings.
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                datasetNames.add(sd.name);
            }
        }
        writeJSON(resp, datasetNames);
    }

    @AuditedCall({ "msgType", "dataset-detect-format", "projectKey", "${projectKey}" })
    @RequestMapping("/api/tintercom/datasets/detect-one-format")
    public void detectOneFormat(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String data,
            @RequestParam String format) throws Exception {
        Validate.notEmpty(projectKey);
        AuthCtx authCtx;
        FSLikeDatasetTestHandler testHandler;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // data is a serialized dataset definition that need not be stored. It is parsed inside
            // the transaction, after the project READ_CONF check.
            SerializedDataset sds = JSON.parse(data, SerializedDataset.class);
            // The connection check runs only when the definition names a connection. Definitions
            // without one skip it.
            if (StringUtils.isNotBlank(sds.getParams().getConnection()))
                connectionsService.checkUserForConnection(authCtx, sds.getParams().getConnection());
            // Missing fields get defaults. With projectKey "P", a definition lacking both project
            // and name becomes "P.fakeDataset", and one naming project "Q" and name "d" becomes
            // "Q.d".
            String fullName = (sds.projectKey == null ? projectKey : sds.projectKey) + "." + (sds.name == null ? "fakeDataset" : sds.name);
            Dataset dataset = Dataset.fromSerialized(fullName, sds);
            // The usage context uses the project and name of the in-memory dataset, so the
            // defaults above reach it.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, 
                    u -> ComputeResourceUsageContext.forDatasetOrConnectionTesting(u, dataset.getProjectKey(), dataset.getName()));

            // The test handler is requested as FSLikeDatasetTestHandler for this definition. It is
            // built inside the transaction but used after it.
            testHandler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, FSLikeDatasetTestHandler.class);
        }
        // Detection runs outside the transaction. The finally block closes the test handler even
        // when detection or writing throws.
        try {
            writeJSON(resp, testHandler.detectOneFormat(authCtx, format));
        } finally {
            testHandler.close();
        }
    }

    /**
     * One static logger for all instances, under the "dku.streaming" category. init and the write,
     * streaming and prepare endpoints use it.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.streaming");

}
