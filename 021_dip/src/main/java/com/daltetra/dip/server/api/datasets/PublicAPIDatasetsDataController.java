/*
 * Spring controller exposing HTTP endpoints under a project's datasets path: streaming dataset
 * rows, clearing data or partitions, listing partitions, adding and listing files on
 * uploaded-files datasets, and starting a copy between datasets. Each handler follows the same
 * order. It opens a read transaction, resolves the caller's auth context from the request, checks
 * a dataset-level privilege and loads the dataset. It then closes the transaction before doing the
 * heavy work, such as streaming, clearing, handler I/O or copying. The auth context and dataset
 * leave the try-with-resources block through locals declared before it. Auditing is declared by
 * annotation on every endpoint except the upload, which emits its own event after the upload
 * succeeds.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetCopier;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.DatasetStreamingRequestSettings;
import com.daltetra.dip.server.datasets.FileUploadService;
import com.daltetra.dip.server.datasets.FileUploadService.UploadedFile;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.DatasetStreamService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * This is the public API for the Dataset objects
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets")
public class PublicAPIDatasetsDataController extends PublicAPIControllerBase {

    /**
     * Services injected by Spring and shared by every handler; apart from the static logger, the
     * class keeps no other fields, so no per-request state is stored on the controller.
     */
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetDeletionService deletionService;
    @Autowired
    private DatasetStreamService datasetStreamService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private FileUploadService fileUploadService;
    @Autowired
    private AuditTrailService auditTrailService;

    /* ************************************************************
     * READ
     * ************************************************************/

    @AuditedCall({"msgType", "dataset-read-data", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/data", method=RequestMethod.GET)
    public void getData(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName,
            @RequestParam(value="format", defaultValue="json") String format,
            @RequestParam(value="formatParams", defaultValue="") String formatParams,
            @RequestParam(value="sampling", defaultValue="") String sampling,
            @RequestParam(value="columns", defaultValue="") String columns,
            @RequestParam(value="partitions", defaultValue="") String partitions,
            @RequestParam(value="filter", defaultValue="") String filterExpression
        ) throws Exception {
        // Declared before the transaction block so the auth context and dataset looked up inside
        // it stay usable for streaming after the transaction has closed.
        Dataset dataset = null;
        AuthCtx authCtx = null;

        // The read transaction spans only authentication, the READ_DATA check and the lookup; if
        // the privilege check throws, try-with-resources still closes the transaction and nothing
        // is written to the response.
        try(Transaction t = transactionService.beginRead()) {
            final DatasetLoc loc = new DatasetLoc(projectKey, datasetName);

            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        // Query-string values are parsed here: format params, columns and sampling go through the
        // DatasetReadAPIUtils parsers (with empty strings when absent), partitions and filter are
        // passed as raw strings, and no read session id is given, so null is passed.
        datasetStreamService.doStream(resp, authCtx, dataset,
                format, DatasetReadAPIUtils.formatParamsFromString(formatParams), DatasetReadAPIUtils.columnsListFromString(columns), partitions, filterExpression,
                DatasetReadAPIUtils.samplingParamFromString(sampling), null);
    }

    /**
     * Same read as the GET endpoint, but all settings come from the JSON request body, which is
     * also the only way for a caller to pass a read session id.
     */
    @AuditedCall({"msgType", "dataset-read-data", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/data", method=RequestMethod.POST)
    public void getData2(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName) throws Exception {
        // The body is parsed before authentication, so a malformed body fails before any
        // transaction is opened.
        DatasetStreamingRequestSettings settings = getRequestBodyAs(req, DatasetStreamingRequestSettings.class);
        Dataset dataset = null;
        AuthCtx authCtx = null;

        try(Transaction t = transactionService.beginRead()) {
            final DatasetLoc loc = new DatasetLoc(projectKey, datasetName);

            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        datasetStreamService.doStream(resp, authCtx, dataset,
                settings.format, settings.formatParams, settings.columns, settings.partitions, settings.filterExpression,
                settings.sampling, settings.readSessionId);
    }

    /**
     * Clears either selected partitions or all the dataset's data; unlike the read endpoints this
     * requires WRITE_DATA.
     */
    @AuditedCall({"msgType", "dataset-clear-data", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/data", method=RequestMethod.DELETE)
    public void clear(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName,
            @RequestParam(defaultValue="") String partitions
            ) throws Exception {
        Dataset ds = null;
        AuthCtx authCtx = null;

        try(Transaction t = transactionService.beginRead()) {
            final DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);

            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.WRITE_DATA);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        // A blank or whitespace-only partitions parameter (the default is empty) clears the whole
        // dataset. Otherwise the spec is expanded against the dataset's partitioning schema into
        // partition ids, e.g. a spec naming two partitions yields a two-element id list for
        // clearPartitions_NT.
        if (StringUtils.isNotBlank(partitions)) {
            List<String> pids = new ArrayList<String>();
            for (Partition p : PartitionFactory.fromPartitionSpec(ds.getPartitioningSchema(), partitions)) {
                pids.add(p.id());
            }
            deletionService.clearPartitions_NT(authCtx, ds, pids);
            writeMessage(resp, "Cleared partitions for " + ds.getFullName());
        } else {
            // The whole-dataset branch writes the result of clearDatasetData_NT as JSON, while the
            // partition branch only writes a text message naming the dataset.
            writeJSON(resp, deletionService.clearDatasetData_NT(authCtx, ds, true, true));
        }
    }

    /**
     * Listing partitions requires READ_DATA, although the audit message type is dataset-read-meta.
     */
    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/partitions", method=RequestMethod.GET)
    public void listPartitions(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName
            ) throws Exception {
        List<String> partitionNames = new ArrayList<String>();
        Dataset ds = null;
        AuthCtx authCtx = null;

        try(Transaction t = transactionService.beginRead()) {
            final DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);

            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        // The handler is built with the caller's auth context and closed once listing ends; only
        // partition ids are kept, in the order the handler returns them, and the JSON is written
        // after the handler is closed.
        try(DatasetHandler dh = DatasetHandlerFactory.build(authCtx, ds)) {
            for (Partition p : dh.listPartitions()) {
                partitionNames.add(p.id());
            }
        }
        writeJSON(resp, partitionNames);
    }

    /* ************************************************************
     * UPLOADED DATASETS
     * ************************************************************/

    @AuditInline
    @RequestMapping(value="/{datasetName}/uploaded/files", method=RequestMethod.POST)
    public void uploadedAddFile(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName,
            @RequestParam MultipartFile file
            ) throws Exception {
        // Auditing is done inline at the end rather than by annotation, so the event can carry the
        // uploaded file's original name and is emitted only if every step before it completed
        // without throwing.
        AuthCtx authCtx = null;

        // First thing, acquire a read lock on the dataset
        Dataset dataset = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, new DatasetLoc(projectKey, datasetName),
                    DatasetLevelPrivilegeType.WRITE_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            // When the dataset is bound to a connection, the caller must also pass the connection
            // check; it runs inside the same transaction as the privilege check.
            if (dataset.getParams().getConnection() != null) {
                connectionsService.checkUserForConnection(authCtx, dataset.getParams().getConnection());
            }
            // This type check must precede the cast below; a handler built for any other dataset
            // type would not be an UploadedFilesDatasetHandler.
            if (!dataset.getType().equals("UploadedFiles")) {
                throw ErrorContext.iaef("Dataset type (%s) does not allow uploaded files", dataset.getType());
            }
        }
        // The dataset's cache is cleared before the new file is added, outside the transaction.
        deletionService.clearCache_NT(dataset);
        // The multipart input stream and the client-supplied original filename are handed to the
        // upload service, and the handler is closed when the add returns or throws.
        try (UploadedFilesDatasetHandler dh = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            logger.info("Uploading file " + file.getOriginalFilename() + " to dataset " + dataset.getName());
            fileUploadService.addFileToDataset(authCtx, dh, file.getInputStream(), file.getOriginalFilename());
        }

        auditTrailService.generic("dataset-upload-add-file")
            .with("projectKey", projectKey)
            .with("datasetName", dataset.getName())
            .with("filename", file.getOriginalFilename()).emit();
    }

    /**
     * Requires READ_DATA; the dataset is loaded with getMandatoryUnsafe, and its type is checked
     * only after the transaction has closed.
     */
    @AuditedCall({"msgType", "dataset-upload-list-files", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/uploaded/files", method=RequestMethod.GET)
    public void uploadedListFiles(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName
            ) throws Exception {
        AuthCtx authCtx = null;

        // First thing, acquire a read lock on the dataset
        Dataset dataset = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, new DatasetLoc(projectKey, datasetName),
                    DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatoryUnsafe(projectKey, datasetName);
        }

        // Same guard as in the add endpoint, needed so the cast to UploadedFilesDatasetHandler
        // below holds.
        if (!dataset.getType().equals("UploadedFiles")) {
            throw ErrorContext.iaef("Dataset type (%s) does not allow uploaded files", dataset.getType());
        }

        List<UploadedFile> files = null;
        try(UploadedFilesDatasetHandler dh =
                (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            files = fileUploadService.listFilesInDataset(dh);
        }

        // Sorts by path in natural String order, e.g. paths a/x.csv, B.csv, a.csv come out as
        // B.csv, a.csv, a/x.csv, because uppercase letters sort before lowercase and '.' sorts
        // before '/'.
        Collections.sort(files, new Comparator<UploadedFile>() {
            @Override
            public int compare(UploadedFile a, UploadedFile b) {
                return a.path.compareTo(b.path);
            }
        });

        writeJSON(resp, files);
    }

    /* ************************************************************
     * DATASET COPIERS
     * ************************************************************/

    static class DatasetCopyRequest {
        /** Target dataset, the target dataset must exist */
        public String targetProjectKey;
        /**
         * Together with targetProjectKey this forms the target location; neither field has an
         * initializer, unlike writeMode, which defaults to OVERWRITE.
         */
        public String targetDatasetName;

        /** Actually sync the target dataset schema to the source dataset schema */
        public boolean syncSchema;

        /** How to deal with the target dataset guts */
        public WriteMode writeMode = WriteMode.OVERWRITE;
    }

    /**
     * Needs READ_DATA on the source and WRITE_DATA on the target, both checked before either
     * dataset is loaded; a partitioned dataset on either side is rejected.
     */
    @AuditedCall({"msgType", "dataset-copy", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/copyTo", method=RequestMethod.POST)
    public void copyTo(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName
            ) throws Exception {
        // The body is read first because the target location it carries is needed for the second
        // privilege check.
        DatasetCopyRequest dcr = getRequestBodyAs(req, DatasetCopyRequest.class);

        DSSAuthCtx authCtx = null;
        DatasetLoc sourceLoc = new DatasetLoc(projectKey, datasetName);
        DatasetLoc targetLoc = new DatasetLoc(dcr.targetProjectKey, dcr.targetDatasetName);

        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, sourceLoc, DatasetLevelPrivilegeType.READ_DATA);
            permissionsService.checkDatasetPrivileges(authCtx, targetLoc, DatasetLevelPrivilegeType.WRITE_DATA);

            Dataset source = datasetAccessService.getMandatoryUnsafe(projectKey, datasetName);
            Dataset target = datasetAccessService.getMandatoryUnsafe(dcr.targetProjectKey, dcr.targetDatasetName);
            // Both datasets are loaded only to test partitioning inside the transaction; the
            // copier receives locations, not these Dataset objects.
            if (source.getPartitioningSchema().isPartitioned()) {
                throw ErrorContext.iaef("Dataset %s is partitioned, this is not supported for the copy API", sourceLoc.toString());
            }
            if (target.getPartitioningSchema().isPartitioned()) {
                throw ErrorContext.iaef("Dataset %s is partitioned, this is not supported for the copy API", targetLoc.toString());
            }
        }

        // The copy is started after the transaction closes, with syncSchema and writeMode taken
        // from the body, and whatever startCopy_NT returns is written to the response as JSON.
        DatasetCopier copier = new DatasetCopier();
        writeJSON(resp, copier.startCopy_NT(authCtx, sourceLoc, targetLoc, dcr.syncSchema, dcr.writeMode));
    }

    /**
     * Static logger for this controller; the upload endpoint uses it to log each file name and
     * target dataset before the file is added.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
