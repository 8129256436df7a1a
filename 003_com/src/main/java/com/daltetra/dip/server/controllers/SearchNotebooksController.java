/*
 * Spring controller for search-notebook endpoints. Create, copy and save change notebook
 * definitions inside a write transaction, commit, then emit an audit event. The list and summary
 * endpoints read notebook and connection metadata for the UI. The Elasticsearch endpoints (infer
 * schema, interactive search, list usable datasets, resolve datasets) check permissions in a read
 * transaction. For schema inference and interactive search, the Elasticsearch work then runs after
 * that transaction closes, on an unsaved dataset built by createFakeDataset. Usable-dataset
 * listing runs on a background future thread. resolveDatasetIndex is shared by that thread and
 * resolveDatasets to set each dataset's index to the handler's root index.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex;
import com.daltetra.dip.datasets.elasticsearch.InteractiveSearchService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.SearchNotebooksService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SearchNotebooksController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private SearchNotebooksService searchNotebooksService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private TimelinesService timelinesService;

    @Autowired
    private InterestsService interestsService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private DatasetsDAO datasetsDAO;
    
    /**
     * Used only by the interactive search endpoint to start its search future.
     */
    @Autowired
    private InteractiveSearchService interactiveSearchService;

    /**
     * Creating
     * New Search notebook in specified projets
     * Load via provided connection.
     */
    @AuditInline
    @RequestMapping(value = "/api/search-notebooks/create")
    public void create(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey, 
            @RequestParam String connection,
            @RequestParam String name) throws Exception {
        // Both arguments are validated before a transaction is opened, so an empty name or
        // connection fails without touching stored state.
        ErrorContext.checkNotEmpty(name, "notebook name");
        ErrorContext.checkNotEmpty(connection, "connection");
        Id newId;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            // The user is resolved first, and the project must then grant WRITE_CONF before the
            // service creates anything.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The service returns the new notebook's id, which is wrapped in an Id object so the
            // response body is JSON.
            newId = new Id(searchNotebooksService.create(user, projectKey, connection, name));
            // Commit comes before the audit call, so an audit event is emitted only once the
            // creation has been committed.
            t.commit("Created Search notebook " + projectKey + "." + newId.id);

            auditTrailService.generic("search-notebook-create")
                    .with("projectKey", projectKey)
                    .with("connection", connection)
                    .with("notebookId", newId.id)
                    .emit();
        }
        // The response is written after the try block, so the transaction is already closed when
        // the client receives the id.
        writeJSON(resp, newId);
    }

    @AuditInline
    @RequestMapping(value = "/api/search-notebooks/copy")
    public void copy(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam String projectKey,
                     @RequestParam String notebookId,
                     @RequestParam String newNotebookName) throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(newNotebookName, "new notebook name");
        Id newId;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            // WRITE_CONF is checked on the target projectKey that the copy is created in.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            newId = new Id(searchNotebooksService.copy(user, projectKey, notebookId, newNotebookName));
            t.commit("Copied Search notebook to " + projectKey + "." + newId.id);
            // Both the source id and the new id are recorded, so the audit entry links the copy to
            // its origin.
            auditTrailService.generic("search-notebook-copy")
                    .with("projectKey", projectKey)
                    .with("sourceId", notebookId)
                    .with("newId", newId.id)
                    .emit();
        }
        writeJSON(resp, newId);
    }

    /**
     * Saving
     * notebook
     */
    @AuditInline
    @RequestMapping(value = "/api/search-notebooks/save")
    public void save(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam SearchNotebook notebook,
                     @RequestParam(required = false) TaggableObjectsService.TaggableObjectSaveInfo saveInfo) throws TransactionBadlyFailedError, Exception {
        ErrorContext.checkNotNull(notebook, "search notebook");
        // An absent saveInfo is replaced by a default instance, so summaryOnly can be read below
        // without a null check.
        if (saveInfo == null) saveInfo = new TaggableObjectsService.TaggableObjectSaveInfo();
        SearchNotebook newNotebook;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, notebook.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Besides project write access, the user must be allowed to use the connection named
            // in the submitted notebook.
            connectionsService.checkUserForConnection(u, notebook.connection);

            newNotebook = searchNotebooksService.save(notebook, saveInfo.summaryOnly);

            // A summary-only save commits with the extra arguments 60000 and the
            // IF_NOT_ALL_EXPLICIT git commit policy, while a full save uses the plain commit.
            if (saveInfo.summaryOnly) {
                t.commit("Updated summary for Search notebook " + notebook.projectKey + "." + notebook.name + " (id: " + notebook.id + ")", 
                        60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            } else {
                t.commit("Saved settings for Search notebook " + notebook.projectKey + "." + notebook.name + " (id: " + notebook.id+ ")");
            }
            // The audit entry takes the id from the submitted notebook, not from the notebook the
            // service returned.
            auditTrailService.generic("search-notebook-save").with("projectKey", notebook.projectKey)
                    .with("notebookId", notebook.id)
                    .emit();
        }
        // The client gets back the notebook returned by the service, not the one it sent.
        writeJSON(resp, newNotebook);
    }
    
    /**
     * Listing contents
     */
    @AuditedCall({"msgType", "search-notebooks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/search-notebooks/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(required=false) TagFilterUtils.TagFilter tagFilter) throws Exception {
        
        // filteredOut counts the notebooks rejected by the tag filter, and items holds the rest.
        // For example, 5 notebooks of which 2 fail the filter give filteredOut 2 and 3 items.
        TaggableObjectsService.FilteredTaggableItems<SearchNotebook.SearchNotebookListItem> heads = new TaggableObjectsService.FilteredTaggableItems<>();
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            for (SearchNotebook nbk : searchNotebooksService.list(projectKey)) {
                if (!TagFilterUtils.matches(tagFilter, nbk.tags)) {
                    heads.filteredOut++;
                    continue;
                }
                // Each list item is built from its notebook, then edition info is copied from the
                // notebook's tags onto the item.
                SearchNotebook.SearchNotebookListItem head = new SearchNotebook.SearchNotebookListItem(nbk);                 
                taggableObjectsService.setEditionInfoFromTags(nbk, head);
                heads.items.add(head);
            }
        }
        // Interest enrichment runs after the read transaction has closed, using the user resolved
        // inside it.
        interestsService.enrichListItems(u.getAssociatedDSSUser(), projectKey, heads.items);
        writeJSON(resp, heads);
    }

    /**
     * Listing available connections : only ElasticSearch
     */
    @AuditedCall({"msgType", "connections-list", "for", "search-notebooks"})
    @RequestMapping(value = "/api/search-notebooks/list-connections")
    public void listConnections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The listing and entry types from the SQL notebooks controller are reused, so both
        // notebook kinds return connections in the same shape.
        SQLNotebooksController.NotebookConnectionListing ret = new SQLNotebooksController.NotebookConnectionListing();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
            // All connections are listed unfiltered, and the loop below keeps only those that pass
            // each check for this user.
            for (Map.Entry<String, DSSConnection> entry : connectionsService.listUnsafe().entrySet()) {
                final DSSConnection conn = entry.getValue();
                try {
                    // A connection is kept only if it is an Elasticsearch connection, it is freely
                    // usable by the user, and its dialect is accepted by the notebook service.
                    if (!(conn instanceof ElasticSearchConnection)) continue;
                    if (!conn.isFreelyUsableBy(authCtx)) continue;
                    ElasticSearchConnection esConn = (ElasticSearchConnection) conn;
                    if (!searchNotebooksService.isDialectCompatible(esConn)) continue;

                    SQLNotebooksController.NotebookConnection nconn = new SQLNotebooksController.NotebookConnection();
                    nconn.name = entry.getKey();
                    nconn.type = esConn.getType();
                    // The label is simply the connection name.
                    nconn.label = nconn.name;
                    ret.nconns.add(nconn);
                } catch (IllegalArgumentException e) {
                    logger.error("Failed to read connection during list-connections: " + conn.name, e);
                }
            }
        }
        writeJSON(resp, ret);
    }


    /**
     * Retrieving summaryMetaData
     */
    @AuditedCall({"msgType", "search-notebook-read-meta", "projectKey", "${projectKey}", "notebookId", "${id}"})
    @RequestMapping(value = "/api/search-notebooks/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String id) throws Exception {

        TaggableObjectsService.TaggableObjectSummary summ = new TaggableObjectsService.TaggableObjectSummary();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // READ_CONF on the project is checked before the notebook is loaded.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            summ.object = searchNotebooksService.getMandatoryUnsafe(projectKey, id);
        }
        // The timeline and interest lookups run outside the read transaction, using the notebook
        // object already loaded.
        summ.timeline = timelinesService.getObjectTimeline_NT(summ.object.getTaggableType(), projectKey, id,
                summ.object.creationTag, summ.object.versionTag,
                0, 100);
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, id);
        writeJSON(resp, summ);
    }


    /**
     * Infers schema and statistics from the mapping
     * of the selected index on the connection.
     */
    @ResponseBody
    @AuditedCall({"msgType", "search-notebook-infer-schema", "projectKey", "${projectKey}", "connection", "${connection}", "index", "${index}"})
    @RequestMapping(value = "/api/search-notebooks/infer-schema", method = RequestMethod.POST)
    public ElasticSearchIndex.InferredSchemaWithStats inferSchema(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String index,
            @RequestParam String connection) throws Exception {
        // Connection and index names are validated before any transaction or connection lookup.
        ErrorContext.checkNotEmpty(connection, "connection name");
        ErrorContext.checkNotEmpty(index, "index name");
        DSSAuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()) {
            // The cast requires the authenticated user to be a DSSAuthCtx; any other AuthCtx type
            // fails here with a ClassCastException.
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // The fake dataset is built inside the read transaction because that step looks up the
            // connection and checks the user's right to use it.
            ds = createFakeDataset(user, projectKey, index, connection);
        }

        // The handler is closed by try-with-resources once the schema is inferred. The schema
        // comes from the mapping of the handler's root index, not necessarily from the index name
        // as given.
        try (ElasticSearchDatasetHandler elasticSearchDatasetHandler = new ElasticSearchDatasetHandler(user, ds)) {
            ElasticSearchIndex elasticSearchIndex = elasticSearchDatasetHandler.getEsIndexForced();
            return elasticSearchIndex.inferSchemaFromMapping(elasticSearchIndex.rootIndex);
        }
    }

    @AuditedCall({"msgType", "search-notebook-interactive-search", "projectKey", "${projectKey}", "connection", "${connection}",
                        "index", "${index}", "schema", "${schema}", "searchQuery", "${searchQuery}"})
    @RequestMapping(value = "/api/search-notebooks/interactive-es-search", method = RequestMethod.POST)
    public void getElasticSearchDocumentFrom(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String connection,
            @RequestParam String index,
            @RequestParam Schema schema,
            @RequestParam ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery searchQuery) throws Exception {
        ErrorContext.checkNotEmpty(connection, "connection");
        ErrorContext.checkNotEmpty(index, "index");
        // schema must be non-null because it is set on the dataset below. searchQuery is passed on
        // without a check here.
        ErrorContext.checkNotNull(schema, "schema");

        DSSAuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            ds = createFakeDataset(user, projectKey, index, connection);
            // The client-supplied schema replaces the fake dataset's schema, so the search uses
            // the columns the client already holds.
            ds.setSchema(schema);
        }
        // A default-constructed shaker script is passed, so the search gets an empty script object
        // rather than null.
        SerializedShakerScript sss = new SerializedShakerScript();
        // The response is whatever the search service returns when starting the search future,
        // written as JSON.
        writeJSON(resp, interactiveSearchService.startSearchFuture(user, ds, sss, searchQuery, true));
    }

    /**
     * Builds an unsaved, unmanaged dataset pointing at the given index
     * of an ElasticSearch connection.
     */
    private Dataset createFakeDataset(AuthCtx user, String projectKey, String index, String connection)
            throws IOException, DKUSecurityException {

        // The connection is looked up by name, and its type decides whether a dataset can be
        // built.
        final DSSConnection dssConnection = connectionsService.getUnsafe(connection);
        if (dssConnection instanceof ElasticSearchConnection) {
            ElasticSearchDatasetHandler.Config config = new ElasticSearchDatasetHandler.Config();
            config.index = index;
            Dataset ds = new Dataset();
            // The dataset is unmanaged and is never saved. Its full name is fixed, so project "P"
            // yields "P.FakeESDataset" for every index and connection.
            ds.setManaged(false);
            ds.setFullName(projectKey + ".FakeESDataset");
            config.connection = connection;
            // The user's right to use the connection is checked here, so both endpoints that build
            // fake datasets enforce it.
            connectionsService.checkUserForConnection(user, connection);
            ds.setParams(config);
            return ds;
        } else {
            // A non-Elasticsearch connection is rejected, and the message names the connection's
            // actual type.
            throw new IllegalArgumentException(String.format("Connection '%s' is not an Elastic Search Connection, got '%s'", connection,
                    dssConnection.type));
        }
    }

    /**
     * Background task behind the list-usable-datasets endpoint. It is a non-static inner class, so
     * its methods use the enclosing controller's services and transactions.
     */
    class UsableDatasetListerFutureThread extends SimpleFutureThread<List<SerializedDataset>> {
        private final String projectKey;
        private final String connection;
        private final List<String> preSelectedDatasets;
        private final boolean loadAll;
        private final FuturePayload futurePayload;

        /**
         * The payload is built once here with a fixed action and display name, and getPayload
         * returns that same object.
         */
        public UsableDatasetListerFutureThread(DSSAuthCtx owner, String projectKey, List<String> preSelectedDatasets, boolean loadAll, String connection) {
            super(owner);
            this.projectKey = projectKey;
            this.connection = connection;
            this.preSelectedDatasets = preSelectedDatasets;
            this.loadAll = loadAll;

            final FuturePayload fp = new FuturePayload();
            fp.action = "search_notebook_list_usable_datasets";
            fp.displayName = "Listing usable datasets";
            futurePayload = fp;
        }

        /**
         * First gathers the projects to search, then keeps the datasets on the requested
         * connection that the owner may read. Each kept dataset has its index resolved and its
         * smartName set.
         */
        @Override
        public List<SerializedDataset> compute() throws Exception {
            Set<String> projects = getSelectedProjects();

            List<SerializedDataset> res = new ArrayList<>();
            for (SerializedDataset sd: getDatasetsOnConnection(projects)) {
                SerializedDataset resolved = resolveDatasetIndex(this.owner, sd);
                // smartName is set to the full, project-qualified name, for example "P.logs", even
                // for datasets in the current project.
                resolved.smartName = resolved.getFullName();
                res.add(resolved);
            }

            return res;
        }

        /**
         * The set always holds projectKey plus the project of every pre-selected dataset, and
         * loadAll adds every project the owner can access. For projectKey A with pre-selected
         * "B.x" and "A.y", the set is {A, B}; the HashSet drops duplicates.
         */
        private Set<String> getSelectedProjects() throws Exception {
            Set<String> projects = new HashSet<>(); 
            projects.add(projectKey);
            for (String datasetName : preSelectedDatasets) {
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(datasetName);
                projects.add(loc.getProjectKey());
            }

            if (loadAll) {
                // The thread opens its own read transaction because it runs apart from the request
                // that created it.
                try (Transaction t = transactionService.beginRead()) {
                    for (ProjectsService.UIProject psum : projectsService.listAccessibleUnsafe(this.owner))
                        projects.add(psum.projectKey);
                }
            }

            return projects;
        }

        /**
         * One read transaction is opened per project. A dataset is kept only if its params name
         * exactly the requested connection and the owner holds READ_DATA on it, so datasets with
         * null params or no connection are skipped.
         */
        private List<SerializedDataset> getDatasetsOnConnection(Set<String> projects) throws IOException, DKUSecurityException {
            List<SerializedDataset> filteredDatasets = new ArrayList<>();

            for (final String pKey : projects) {
                try (Transaction t = transactionService.beginRead()) {
                    for (final SerializedDataset sd : datasetsDAO.listUnsafe(pKey)) {
                        if (sd.getParams() != null && sd.getParams().getConnection() != null && sd.getParams().getConnection().equals(connection)) {
                            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(sd.getFullName());
                            // A missing privilege skips the dataset quietly instead of failing the
                            // whole listing.
                            if (!permissionsService.hasDatasetPrivilege(owner, loc, Privileges.DatasetLevelPrivilegeType.READ_DATA))
                                continue;
                            filteredDatasets.add(sd);
                        }
                    }
                }
            }
            return filteredDatasets;
        }


        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    @ResponseBody
    @AuditedCall({"msgType", "search-notebook-list-usable-datasets", "projectKey", "${projectKey}", 
            "preSelectedDatasets", "${preSelectedDatasets}", "connection", "${connection}"})
    @RequestMapping(value = "/api/search-notebooks/list-usable-datasets")
    public FutureResponse<List<SerializedDataset>> listAllUsable(HttpServletRequest req,
                                                  @RequestParam String projectKey,
                                                  @RequestParam List<String> preSelectedDatasets,
                                                  @RequestParam boolean loadAll,
                                                  @RequestParam final String connection) throws Exception {

        UsableDatasetListerFutureThread ft;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx u = authService.getMandatoryUser(req);
            // The user's right to use the connection and READ_CONF on the project are both checked
            // before the thread is built.
            connectionsService.checkUserForConnection(u, connection);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ft = new UsableDatasetListerFutureThread((DSSAuthCtx) u, projectKey, preSelectedDatasets, loadAll, connection);
        }
        // The thread is autowired through Spring after construction and before it is handed to the
        // future service.
        SpringUtils.getInstance().autowire(ft);
        // The future is run with the argument 2000. The TypeToken carries the generic response
        // type, which is otherwise lost to erasure.
        return futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<List<SerializedDataset>>>() {});
    }


    /**
     * Loads the given datasets, with their index
     * replaced by the root index.
     */
    @ResponseBody
    @AuditedCall({"msgType", "resolve-datasets", "projectKey", "${projectKey}", "datasetNames", "${datasetNames}"})
    @RequestMapping(value = {"/api/search-notebooks/resolve-datasets"}, method = RequestMethod.POST)
    public List<SerializedDataset> resolveDatasets(HttpServletRequest req, @RequestParam String projectKey, @RequestParam List<String> datasetNames) throws Exception {
        // Datasets are returned in the same order as datasetNames.
        List<SerializedDataset> serializedDatasets = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            for (final String datasetName : datasetNames) {
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(datasetName);
                // READ_DATA is checked for each named dataset before it is loaded.
                permissionsService.checkDatasetPrivileges(user, loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
                SerializedDataset sds = datasetsDAO.getMandatoryUnsafe(loc);

                // The index is resolved while the read transaction is still open, unlike the
                // fake-dataset endpoints.
                final SerializedDataset resolved = resolveDatasetIndex(user, sds);
                serializedDatasets.add(resolved);
            }
        }
        return serializedDatasets;
    }

    /**
     *  Connection is already known in Serialized Dataset
     */
    private SerializedDataset resolveDatasetIndex(AuthCtx user, SerializedDataset sds) throws IOException, DKUSecurityException {
        Dataset dataset = Dataset.fromSerialized(sds);
        try (ElasticSearchDatasetHandler elasticSearchDatasetHandler = new ElasticSearchDatasetHandler(user, dataset)) {
            ElasticSearchIndex elasticSearchIndex = elasticSearchDatasetHandler.getEsIndexForced();
            ElasticSearchDatasetHandler.Config params = dataset.getParamsAs(ElasticSearchDatasetHandler.Config.class);
            params.index = elasticSearchIndex.rootIndex;
        }
        return dataset.serialize();
    }

    /**
     * Used by listConnections to log connections that could not be read.
     */
    private final static DKULogger logger = DKULogger.getLogger(SearchNotebooksController.class);

}
