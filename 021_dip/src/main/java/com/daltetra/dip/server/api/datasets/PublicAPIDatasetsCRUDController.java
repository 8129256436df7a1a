/*
 * Serves the public REST API for one project's datasets under
 * /publicapi/projects/{projectKey}/datasets. It lists, creates (plain or managed), reads, updates
 * and deletes datasets, and returns blank configuration templates. Most handlers identify the
 * caller, check a project-level or dataset-level privilege, and then do the work through DAO and
 * service calls inside a read or write transaction. Write handlers commit with a descriptive
 * message. The two creation endpoints emit their audit events by hand, while the other handlers
 * rely on their annotations. Deletion must run in order: a read transaction, a clearing step
 * outside any transaction, then a write transaction.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.UsabilityComputer;
import com.daltetra.dip.server.UsabilityComputer.UsableComputable;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.DatasetSaveService.DatasetCreationContext;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionOptions;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.val;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets")
public class PublicAPIDatasetsCRUDController extends PublicAPIControllerBase {
    // ---------------------------------------------------------------
    // Service refs

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private FlowGraphService graphService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetDeletionService deletionService;

    @Autowired
    private DatasetSaveService saveService;

    @Autowired
    protected TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private ManagedDatasetsCreationService mdcService;

    /**
     * Same service type as graphService; this field is the one delete uses to invalidate the
     * cached project graph.
     */
    @Autowired
    private FlowGraphService flowGraphService;

    // ---------------------------------------------------------------
    // List of datasets

    @AuditedCall({ "msgType", "datasets-list", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(defaultValue="false") boolean foreign,
            @RequestParam(defaultValue="") String tags) throws Exception {
        // The whole listing, including tag filtering and writing the JSON response, runs inside
        // this single read transaction.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            List<SerializedDataset> datasets;
            // By default only the project's own stored datasets are returned; with foreign=true
            // the list is built from UsabilityComputer results over the project's flow graph
            // instead, keeping one dataset per computable.
            if(!foreign) {
                datasets = datasetsDAO.listUnsafe(projectKey);
            } else {
                UsabilityComputer.ListSettings settings = new UsabilityComputer.ListSettings();
                settings.datasetsOnly = true;
                FlowGraph graph = graphService.getProjectGraphUnsafe(projectKey);
                UsabilityComputer uc = new UsabilityComputer(null, graph, settings, true, projectKey);
                List<UsableComputable> computables = uc.computeUnsafe(null);
                datasets = new ArrayList<SerializedDataset>();
                for(UsableComputable comp:computables) {
                    datasets.add(comp.dataset);
                }
            }

            // tags is a JSON array of strings, and a dataset is kept if it carries at least one of
            // them. For example, with tags ["pii","raw"], a dataset tagged [raw] is kept and one
            // tagged [] is dropped. A blank parameter or an empty array leaves the list
            // unfiltered.
            if (StringUtils.isNotBlank(tags)) {
                List<String> tagList = JSON.parse(tags, new TypeToken<ArrayList<String>>(){});
                if(tagList.size()>0) {
                    List<SerializedDataset> unfilteredDatasets = datasets;
                    datasets = new ArrayList<>();
                    for(SerializedDataset ds:unfilteredDatasets) {
                        outerAgain:
                        for(String tag:tagList) {
                            if(ds.tags.contains(tag)) {
                                datasets.add(ds);
                                // The label sits on the inner loop, so this only stops checking
                                // further tags, ensuring a dataset matching several tags is added
                                // once.
                                break outerAgain;
                            }
                        }
                    }
                }
            }
            writeJSON(resp, datasets);
        }
    }

    // ---------------------------------------------------------------
    // Dataset administration

    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void add(HttpServletRequest req,
                      HttpServletResponse resp,
                      @PathVariable String projectKey) throws Exception {
        SerializedDataset sds = getRequestBodyAs(req, SerializedDataset.class);

        // All body validation happens before any write transaction opens, so a malformed request
        // fails without touching stored state.
        require(StringUtils.isNotBlank(sds.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(sds.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(sds.type), "Required field 'type' is missing.");
        // Without this, a caller could use a URL for one project while the body creates the
        // dataset in another, because creation below uses the body's projectKey.
        require(sds.projectKey.equals(projectKey), "Dataset projectKey does not match the requested URL");

        DatasetUtils.checkName(sds.name);
        String fullName = sds.projectKey + "." + sds.name;

        // A body without a schema gets an empty Schema, so the created dataset always has one.
        if (sds.getSchema() == null) {
            sds.setSchema(new Schema());
        }

        try (val t = transactionService.beginWriteForAPI(req)) {
            // The user comes from the write transaction rather than from authService, and creating
            // requires WRITE_CONF on the whole project.
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            DatasetCreationContext dsCtx = DatasetCreationContext.buildDefault();
            saveService.create(sds.projectKey, sds, dsCtx, t.getUser());

            t.commit("Created dataset " + fullName);
        }
        // Emitted only after the transaction closes normally, so a failed creation produces no
        // dataset-create event here.
        auditTrailService.generic("dataset-create")
            .with("projectKey", projectKey)
            .with("datasetName", sds.name)
            .with("type", sds.type).emit();

        writeMessage(resp, "Create dataset %s", fullName);
    }

    @AuditedCall({ "msgType", "dataset-get", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping(value = "/{datasetName:.+}", method = RequestMethod.GET)
    public void get(HttpServletRequest req,
                        HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @PathVariable String datasetName) throws Exception {
        SerializedDataset sds;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The dataset-level privilege check needs a DatasetLoc, while the DAO fetch below uses
            // the raw projectKey and datasetName, and runs only if the check passes.
            DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_METADATA);
            sds = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        // The response is written after the read transaction has closed, using the already loaded
        // dataset.
        writeJSON(resp, sds);
    }

    @AuditedCall({ "msgType", "dataset-save", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping(value = "/{datasetName:.+}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req,
                      HttpServletResponse resp,
                      @PathVariable String projectKey,
                      @PathVariable String datasetName) throws Exception {
        SerializedDataset sds = getRequestBodyAs(req, SerializedDataset.class);

        require(StringUtils.isNotBlank(sds.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(sds.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(sds.type), "Required field 'type' is missing.");
        require(sds.projectKey.equals(projectKey), "Dataset projectKey does not match the requested URL");
        // Because the body name must equal the URL name, this endpoint cannot rename a dataset.
        require(sds.name.equals(datasetName), "Dataset name does not match the requested URL");
        String fullName = sds.projectKey + "." + sds.name;

        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The privilege check, the existence check and the save all use the dataset name
            // from the URL.
            DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(t.getUser(), loc, DatasetLevelPrivilegeType.WRITE_METADATA);

            datasetsDAO.getMandatoryUnsafe(sds.projectKey, datasetName);
            saveService.save(sds.projectKey, datasetName, sds, t.getUser());
            t.commit("Updated dataset " + fullName);
        }
        writeMessage(resp, "Updated dataset %s", fullName);
    }

    @AuditedCall({ "msgType", "dataset-delete", "projectKey", "${projectKey}", "datasetName", "${datasetName}" })
    @RequestMapping(value = "/{datasetName:.+}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req,
                        HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @PathVariable String datasetName,
                        @RequestParam(required = false, defaultValue="false") boolean dropData) throws Exception {
        AuthCtx authCtx;
        Dataset ds;
        String fullName;
        // Caller, privilege and dataset are resolved in a short read transaction and kept in
        // locals for the clearing and write steps that follow. Deleting needs WRITE_CONF on the
        // project, not a dataset-level privilege.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            fullName = ds.getFullName();
        }

        // Clearing for deletion runs outside of any transaction
        DeletionOptions opts = new TaggableObjectsDeletionService.DeletionOptions();
        // One flag drives both options: with the default false, neither the data nor the metastore
        // table is requested for dropping, and only the definition is removed.
        opts.dropData = dropData;
        opts.dropMetastoreTable = dropData;
        // Uses the authCtx captured in the read step, since no transaction is open here.
        deletionService.clearDatasetForDeletion_NT(authCtx, ds, opts);

        try(val t = transactionService.beginWriteForAPI(req)) {
            // Deletion work runs first, then the stored definition is removed. The project's
            // cached flow graph is then invalidated, so later graph reads, such as list with
            // foreign=true, are rebuilt without this dataset.
            deletionService.performDeletion(ds, null, authCtx);
            saveService.delete(projectKey, datasetName);
            flowGraphService.invalidateCache(projectKey);

            t.commit("Deleted dataset " + fullName);
        }
        writeMessage(resp, "Deleted dataset %s", fullName);
    }

    /**
     * Request body for createManaged: a dataset name plus the settings handed unchanged to
     * ManagedDatasetsCreationService.
     */
    public static class ProtoManagedDataset {
        public String name;
        public ManagedDatasetCreationSettings creationSettings;
    }
    @AuditInline
    @RequestMapping(value = "/managed", method = RequestMethod.POST)
    public void createManaged(HttpServletRequest req,
                      HttpServletResponse resp,
                      @PathVariable String projectKey) throws Exception {
        ProtoManagedDataset pmd = getRequestBodyAs(req, ProtoManagedDataset.class);
        checkNotNull(pmd.name, "Name not given");
        checkNotNull(pmd.creationSettings, "Creation settings not given");
        // A connection is required only for non-inline datasets, so the audit records below may
        // carry a null connection.
        if (!pmd.creationSettings.inlineDataset) {
            checkNotNull(pmd.creationSettings.connectionId, "Connection not given");
        }
        // The outer try covers privilege failures, creation errors and commit errors, records a
        // failure audit event and rethrows. Parsing and the checkNotNull checks above run before
        // it, so their failures emit no audit event.
        try {
            try(val t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
                SerializedDataset sd = mdcService.create(t.getUser(), projectKey, pmd.name, pmd.creationSettings);
                t.commit("Created managed dataset: " + projectKey + "." + pmd.name);
                // The created dataset is written to the response after commit but while the
                // transaction block is still open.
                writeJSON(resp, sd);
                auditTrailService.generic("dataset-create")
                    .with("projectKey", projectKey)
                    .with("datasetName", pmd.name)
                    .with("connection", pmd.creationSettings.connectionId).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("dataset-create", e)
                        .with("projectKey", projectKey)
                        .with("datasetName", pmd.name)
                        .with("connection", pmd.creationSettings.connectionId).emit();
            throw e;
        }
    }    
    
    /**
     * Response shape of getTemplate: one default dataset plus default SQL, filesystem, CSV,
     * Parquet and ORC configurations for clients to fill in.
     */
    public static class DatasetTemplates {
        public SerializedDataset dataset;
        public AbstractSQLConfig abstractSQLConfig;
        public AbstractFSConfig abstractFSConfig;
        public CSVFormatConfig csvFormat;
        public ParquetFormatConfig parquetFormat;
        public ORCFileFormatConfig orcFormat;
    }
    
    /**
     * Needs no transaction and performs no privilege check. Although routed under a project, it
     * never reads projectKey, so every project returns the same templates.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/templates", method = RequestMethod.GET)
    public void getTemplate(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        DatasetTemplates ret = new DatasetTemplates();
        ret.dataset = new SerializedDataset();
        // The template dataset gets an empty partitioning scheme and is switched with
        // setAllFieldsToNonRawMode before serialization.
        ret.dataset.partitioning = new PartitioningScheme();
        ret.dataset.setAllFieldsToNonRawMode();
        ret.abstractFSConfig = new AbstractFSConfig();
        ret.abstractSQLConfig = new AbstractSQLConfig();
        // The CSV template is the standard tab/Excel preset from CSVFormatConfig, while the
        // Parquet and ORC templates are default-constructed.
        ret.csvFormat = CSVFormatConfig.getStandardTabExcelFormat();
        ret.parquetFormat = new ParquetFormatConfig();
        ret.orcFormat = new ORCFileFormatConfig();
        writeJSON(resp, ret);
    }
    
    
    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
