/*
 * Serves the HTTP endpoints under /api/datasets that list, read, create, save, rename, export and
 * edit a project's datasets. Most handlers follow one pattern: open a read or write transaction,
 * resolve the caller and check license and project permissions inside it, load or change datasets
 * through the DAOs and services, then close the transaction before slower follow-up work and
 * writing the JSON response. Write handlers end with a commit message, and success or failure is
 * audited either by the call annotations or by explicit audit trail entries emitted in the method.
 * Beyond the injected services and the static logger, the handlers share no state.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.inline.InlineDatasetConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.ExportUtils;
import com.daltetra.dip.export.input.ExportDataset;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.export.input.ExportShaker;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.UsabilityComputer;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ConflictCheckService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.DatasetNotebookService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.TwitterConnectorsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.shaker.filter.ExplorationFilterToStepsConverter;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DatasetExploreSettingsDAO;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.MaybeDone;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.WithMessages;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DatasetsCRUDController extends DIPInternalControllerBase {
    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private LicenseStatusService licenseService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;

    /**
     * Yields Dataset model objects (getMandatory, getOrNull), which rename, export, the streaming
     * handlers and the editable handlers need; datasetsDAO yields SerializedDataset objects
     * instead.
     */
    @Autowired
    private DatasetAccessService accessService;

    /**
     * Performs every persisted change made here: create, save, saveWithRecipesFixup and
     * saveWithoutEvents. Callers must hold an open write transaction and commit it afterwards.
     */
    @Autowired
    private DatasetSaveService saveService;

    /**
     * Used by clearPartitions; saveEditableDataset uses datasetDeletionService, a second field of
     * the same type.
     */
    @Autowired
    private DatasetDeletionService deletionService;

    @Autowired
    private DatasetRenameService renameService;

    @Autowired
    private DatasetNotebookService notebookService;

    @Autowired
    private ExportService exportService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private TwitterConnectorsService twitterConnectorsService;

    @Autowired
    private EditableDatasetService editableDatasetService;

    @Autowired
    private NavigatorService navigatorService;

    @Autowired
    private ConflictCheckService conflictCheckService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private InterestsService interestsService;

    @Autowired
    private TimelinesService timelinesService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

    @Autowired
    private PluginUsagesInspector pluginUsagesInspector;

    @Autowired
    private ManagedDatasetsCreationService managedDatasetsCreationService;

    /**
     * Used only by saveEditableDataset, to clear cache and status once the edit has been
     * committed.
     */
    @Autowired
    private DatasetDeletionService datasetDeletionService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private DatasetMetricsStatusService datasetMetricsStatusService;

    @Autowired
    private DatasetDescriptionsService datasetDescriptionsService;

    @Autowired
    private ExposedObjectsService exposedObjectsService;

    /**
     * Light projection returned by list-headers. params is filled only for SQL-based configs and
     * then holds just the "mode" property; for every other dataset it stays null.
     */
    static class DatasetHeader {
        String name;
        String type;
        boolean managed;
        JsonObject params;
    }

    /**
     * Result of get-twitter-status. Both flags keep their false defaults when the dataset cannot
     * be found.
     */
    public static class TwitterStatus {
        boolean isStarted = false;
        boolean hasData = false;
    }

    public static class RecipeLink {
        public String projectKey;
        public String name;
        public String id;
        public String type;
    }

    /**
     * One row of the list-heads response, built from a SerializedDataset plus the tag fields
     * handled by the parent class.
     */
    public static class DatasetListItem extends TaggableObjectsService.TaggableListItem {
        final String type;
        final boolean managed;
        final boolean partitioned;
        final DatasetMetricsStatusService.DatasetSummaryStatus status;

        public DatasetListItem(SerializedDataset sds) {
            super(sds);
            this.type = sds.type;
            this.managed = sds.managed;
            // A null partitioning counts as not partitioned, so a dataset without any partitioning
            // config lists as false instead of failing.
            this.partitioned = sds.partitioning != null && sds.partitioning.isPartitioned();
            // Starts as a freshly constructed summary status, so the final field is never null;
            // listHeads passes the items to addSizeAndRecordsToDatasets only when withStatus is
            // true.
            this.status = new DatasetMetricsStatusService.DatasetSummaryStatus();

        }
        /**
         * Tells the tagging and interests layers that this item is a dataset.
         */
        @Override
        public ITaggingService.TaggableType getTaggableType() { return ITaggingService.TaggableType.DATASET; }
    }

    /**
     * Lists the project's datasets as filtered list items. Inside one read transaction it checks
     * READ_CONF, loads the datasets, optionally appends those shared into the project, and keeps
     * only those matching the tag filter. Interest enrichment and optional size and record status
     * are added after the transaction has closed.
     */
    @AuditedCall({"msgType", "datasets-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/datasets/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                          @RequestParam(required = false) String tagFilter,
                          @RequestParam(required = false, defaultValue = "false") boolean withStatus,
                          @RequestParam(required = false, defaultValue = "false") boolean withForeign) throws Exception {
        // filteredOut counts the datasets hidden by the tag filter, so the client can show how
        // many were left out next to the items that were kept.
        TaggableObjectsService.FilteredTaggableItems<DatasetListItem> heads = new TaggableObjectsService.FilteredTaggableItems<DatasetListItem>();
        // Parsed once, before the transaction, so every dataset is tested against the same filter
        // object.
        TagFilterUtils.TagFilter tf = JSON.parse(tagFilter, TagFilterUtils.TagFilter.class);
        // Declared outside the try because the user is still needed for interest enrichment after
        // the read transaction has closed.
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The list returned here is also the one that shared datasets get appended to, so it
            // must accept add calls.
            List<SerializedDataset> sds = datasetsDAO.listUnsafe(projectKey);
            if (withForeign) {
                // Shared objects are narrowed to datasets and loaded with the no-fail getter; any
                // that come back null are dropped before being appended, so one broken share does
                // not fail the whole listing.
                exposedObjectsService.getAllObjectsSharedToProjectStream(projectKey)
                .filter(ref -> ref.type == ITaggingService.TaggableType.DATASET)
                .map(ref -> (SerializedDataset) datasetsDAO.getOrNullUnsafeNoFail(ref.getLoc()))
                .filter(Objects::nonNull)
                .forEach(sds::add);
            }
            sds.forEach(sd -> {
                // The per-dataset try means a dataset whose tags or edition info cannot be read is
                // logged and left out, while the rest of the list is still returned.
                try {
                    if (!TagFilterUtils.matches(tf, sd)) {
                        heads.filteredOut++;
                    } else {
                        DatasetListItem head = new DatasetListItem(sd);
                        // Copies edition information from the dataset's tags onto the list item
                        // before it is added.
                        taggableObjectsService.setEditionInfoFromTags(sd, head);
                        heads.items.add(head);
                    }
                } catch (Exception e) {
                    logger.error("Failed to read dataset " + sd.projectKey + "." + sd.name, e);
                }
            });
        }
        // Runs after the read transaction has closed and works on the kept items only, not on the
        // filtered-out ones.
        interestsService.enrichListItems(u.getAssociatedDSSUser(), projectKey, heads.items);
        // Size and record status is optional (withStatus defaults to false); without it, each item
        // keeps the empty status object from its constructor.
        if (withStatus) {
            datasetMetricsStatusService.addSizeAndRecordsToDatasets(heads.items);
        }
        writeJSON(resp, heads);
    }

    /**
     * Returns name, type, managed flag and, for SQL configs, the mode of each dataset in the
     * project. Fails early if the license is locked or the caller lacks READ_CONF on the project.
     */
    @AuditedCall({"msgType", "datasets-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/datasets/list-headers")
    public void listHeaders(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey)
            throws Exception {
        List<DatasetHeader> out;
        try (Transaction t = transactionService.beginRead()) {
            licenseService.failIfLocked();
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            out = new ArrayList<>();
            for (SerializedDataset inObj : datasetsDAO.listUnsafe(projectKey)) {
                DatasetHeader dh = new DatasetHeader();
                dh.name = inObj.name;
                dh.type = inObj.type;
                dh.managed = inObj.managed;
                // Example: a dataset whose params are an AbstractSQLConfig yields params with the
                // single property "mode" taken from typedParams.mode; any other config type leaves
                // params null in the JSON.
                if (inObj.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
                    dh.params = new JsonObject();
                    AbstractSQLDatasetHandler.AbstractSQLConfig typedParams = (AbstractSQLDatasetHandler.AbstractSQLConfig) inObj.getParams();
                    dh.params.addProperty("mode", typedParams.mode);
                }
                out.add(dh);
            }
        }
        writeJSON(resp, out);
    }

    /**
     * Returns only the names reported by listUsedNames for the project, after a READ_CONF check.
     */
    @AuditedCall({"msgType", "datasets-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/datasets/list-names")
    public void listNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey)
            throws Exception {
        List<String> datasetsNames;
        try (Transaction t = transactionService.beginRead()) {   
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            datasetsNames = datasetsDAO.listUsedNames(projectKey);
        }
        writeJSON(resp, datasetsNames);
    }

    /**
     * Returns the full serialized datasets that belong to the project itself; datasets shared in
     * from other projects are not included.
     */
    @AuditedCall({"msgType", "datasets-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/datasets/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey)
            throws Exception {
        List<SerializedDataset> list;
        try (Transaction t = transactionService.beginRead()) {
            licenseService.failIfLocked();
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            list = datasetsDAO.listUnsafe(projectKey);
        }
        writeJSON(resp, list);
    }

    /**
     * Same as list, then appends each dataset exposed to the project from elsewhere.
     */
    @AuditedCall({"msgType", "datasets-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/datasets/list-with-accessible")
    public void listWithAccessible(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey)
            throws Exception {
        List<SerializedDataset> list;
        try (Transaction t = transactionService.beginRead()) {
            licenseService.failIfLocked();
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            list = datasetsDAO.listUnsafe(projectKey);
            for (DatasetLocUtils.DatasetLoc accessibleLoc : projectsService.getExposedDatasets(projectKey)) {
                // Each exposed dataset is loaded on its own: a null result is skipped and an
                // exception is logged and skipped, so the datasets already in the list are still
                // returned.
                try {
                    SerializedDataset accessibleDataset = datasetsDAO.getOrNullUnsafe(accessibleLoc);
                    if (accessibleDataset != null) {
                        list.add(accessibleDataset);
                    }
                } catch (Exception e) {
                    logger.error("Failed to read dataset", e);
                }
            }
        }
        writeJSON(resp, list);
    }

    /**
     * Loads one dataset with the caller's interest in it. The permission check and the load run in
     * the read transaction; the interest lookup runs after the transaction has closed.
     */
    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${name}"})
    @RequestMapping("/api/datasets/get-with-metrics-status")
    public void getWithMetricsStatus(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey, @RequestParam String name) throws Exception {
        AuthCtx u;
        SerializedDataset sds;
        try (Transaction t = transactionService.beginRead()) {
            licenseService.failIfLocked();
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sds = datasetsDAO.getMandatory(projectKey, name);
        }
        // Combines the dataset with the caller's interest for it, using the AuthCtx kept from
        // inside the transaction.
        InterestsService.TaggableObjectWithUserInterest ret = interestsService.getObjectAndUserInterest_NT(u, sds);
        writeJSON(resp, ret);
    }

    /**
     * Builds a summary of one dataset: the object itself, its timeline and the caller's interest.
     * Only the permission check and the dataset load run inside the read transaction.
     */
    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${name}"})
    @RequestMapping("/api/datasets/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String projectKey, @RequestParam String name) throws Exception {
        TaggableObjectsService.TaggableObjectSummary summ = new TaggableObjectsService.TaggableObjectSummary();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            summ.object = datasetsDAO.getMandatoryUnsafe(projectKey, name);
        }
        // Timeline lookup keyed by taggable type, project, name and the dataset's creation and
        // version tags, with the fixed bounds 0 and 100.
        summ.timeline = timelinesService.getObjectTimeline_NT(summ.object.getTaggableType(),
                                                             projectKey,
                                                             name,
                                                             summ.object.creationTag,
                                                             summ.object.versionTag,
                                                             0,
                                                             100);
        // The noFail variant is used, so a failed interest lookup does not stop the summary from
        // being written.
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx,
                                                                         summ.object.getTaggableType(),
                                                                         projectKey,
                                                                         name);
        writeJSON(resp, summ);
    }

    /**
     * Returns full navigator info for a dataset seen from contextProjectKey. The dataset may sit
     * in another project: READ_CONF is checked on the context project, then read-use access to the
     * dataset location is checked from that context.
     */
    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${name}"})
    @RequestMapping("/api/datasets/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String name) throws Exception {
        AnyLoc loc = new AnyLoc(projectKey, name);
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, contextProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            projectsService.failIfNoDatasetReadUseAccess(u, loc, contextProjectKey);
            SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);
            // A failed availability check is only logged, so info is still returned for a dataset
            // the check rejects.
            try {
                UsabilityComputer.checkDatasetAvailable(pluginUsagesInspector, serializedDataset);
            } catch (Exception e) {
                logger.error("Error when checking dataset availability", e);
            }
        }
        // Built after the read transaction has closed, from the location, the context project and
        // the caller.
        NavigatorService.DatasetFullInfo info = navigatorService.getDatasetFullInfo_NT(loc, contextProjectKey, u);
        writeJSON(resp, info);

    }

    /**
     * Public variant of get-full-info. It requires dashboard read permission on the dataset, seen
     * from contextProjectKey, instead of READ_CONF on the context project.
     */
    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${name}"})
    @RequestMapping("/api/datasets/get-public-info")
    public void getPublicInfo(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String name) throws Exception {
        AuthCtx u;
        NavigatorService.DatasetFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            AnyLoc loc = new AnyLoc(projectKey, name);
            projectsService.failIfNoDashboardReadPermission(u,
                    SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, name, contextProjectKey), contextProjectKey
            );
            SerializedDataset sd = datasetsDAO.getMandatoryUnsafe(loc);
            try {
                UsabilityComputer.checkDatasetAvailable(pluginUsagesInspector, sd);
            } catch (Exception e) {
                logger.error("Error when checking dataset availability", e);
            }
            // The public part is built inside the read transaction; addInfo_NT then adds to the
            // same object after the transaction has closed.
            info = navigatorService.getDatasetPublicInfo(loc, u);
        }
        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);

    }

    /**
     * Sets the short and long description and the per-key descriptions of a dataset. Only the user
     * lookup, license and WRITE_CONF checks run in the read transaction; the service performs the
     * write and returns the updated dataset.
     */
    @AuditedCall({"msgType", "dataset-set-dataset-descriptions", "projectKey", "${projectKey}",
                  "datasetName", "${datasetName}"
                  , "shortDesc", "${shortDesc}", "longDesc", "${longDesc}", "colDesc", "${colDesc}"})
    @RequestMapping(value = "/api/datasets/set-dataset-descriptions", method = {RequestMethod.POST})
    @ResponseBody
    public SerializedDataset setDatasetDescriptions(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam String projectKey,
                                              @RequestParam String datasetName,
                                              @RequestParam String shortDesc,
                                              @RequestParam String longDesc,
                                              @RequestParam String colDesc) throws Exception {
        // colDesc must be a JSON object of string keys to string values; it is parsed before any
        // permission check, so a malformed value fails before authentication is even looked at.
        Map<String, String> serializedColDesc = JSON.parse(colDesc, new TypeToken<Map<String, String>>() {});
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseService.failIfLocked();
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        return datasetDescriptionsService.setDatasetDescriptionsAndColumnDescriptions(authCtx, projectKey, datasetName, shortDesc, longDesc, serializedColDesc);
    }

    /**
     * Sets or clears a dataset's data steward. An empty or missing value clears it; any other
     * value must be the login of an enabled user in the list visible to the caller. The check runs
     * in a read transaction, the change in a separate write transaction.
     */
    @AuditedCall({"msgType", "dataset-set-data-steward", "projectKey", "${projectKey}", "name", "${name}", "dataSteward", "${dataSteward}"})
    @RequestMapping("/api/datasets/set-data-steward")
    public void setDataSteward(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String name,
                              @RequestParam(required = false) @Nullable String dataSteward) throws Exception {
        // Turns both null and "" into null, so one null value means "no steward" in the comparison
        // and save that follow.
        String parsedDataSteward = StringUtils.defaultIfEmpty(dataSteward, null);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            List<UsersService.UIUser> users = usersService.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx);
            // Validation reads only the enabled users that
            // listUsersEnabledOnly_RestrictionCheck_NoLeak returns for this caller, so a login
            // missing from that list is rejected even if it exists.
            if (parsedDataSteward != null && users.stream().noneMatch(u -> u.login.equals(parsedDataSteward))) {
                throw ErrorContext.iaef("Invalid data steward: %s is not an enabled user.", dataSteward);
            }
        }

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            SerializedDataset serializedDataset = datasetsDAO.getMandatory(projectKey, name);
            String currentDataSteward = serializedDataset.getDataSteward();
            // Saves and commits only when the steward really changes. Example: current steward X
            // and request X leads to no save and no commit; request "" with current X saves null
            // and commits "Unset data steward for dataset <name>".
            if (!Objects.equals(currentDataSteward, parsedDataSteward)) {
                serializedDataset.setDataSteward(parsedDataSteward);
                saveService.save(projectKey, name, serializedDataset, authCtx);
                t.commit((parsedDataSteward == null ? "Unset" : "Set") + " data steward for dataset " + name);
            }
        }
    }

    /**
     * Returns one dataset after a dashboard read permission check seen from contextProjectKey.
     */
    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${name}"})
    @RequestMapping("/api/datasets/get")
    @ResponseBody
    public SerializedDataset get(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String name, @RequestParam String contextProjectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            licenseService.failIfLocked();
            AuthCtx authCtx = authService.getMandatoryUser(req);
            SmartObjectRef ref = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, name, contextProjectKey);
            projectsService.failIfNoDashboardReadPermission(authCtx,
                                                            ref,
                                                            contextProjectKey);
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, name);
            // Switches all fields to non-raw mode on the loaded object before it is returned for
            // serialization.
            sd.setAllFieldsToNonRawMode();
            // Returning from inside the try closes the read transaction first; Spring serializes
            // the object after that.
            return sd;
        }
    }

    /**
     * Returns the serialized dataset for export use. The caller needs dashboard read permission on
     * the dataset and EXPORT_DATASETS_DATA on the context project; both must pass before the
     * dataset is loaded.
     */
    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${name}"})
    @RequestMapping("/api/datasets/get-for-export")
    public void getForExport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String name, @RequestParam String contextProjectKey) throws Exception {
        SerializedDataset sd;
        try(Transaction t = transactionService.beginRead()) {
            licenseService.failIfLocked();
            AuthCtx authCtx = authService.getMandatoryUser(req);
            SmartObjectRef ref = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, name, contextProjectKey);
            projectsService.failIfNoDashboardReadPermission(authCtx, ref, contextProjectKey);
            projectsService.checkPerm(authCtx, contextProjectKey, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
            sd = datasetsDAO.getMandatory(projectKey, name);
        }
        writeJSON(resp, sd);
    }

    /**
     * Starts an export of a dataset's data. It checks the same two permissions as get-for-export,
     * fills the export parameters, picks a plain dataset input or a filtered script input, hands
     * it to the export service and returns its status. Success and failure are both audited here.
     */
    @AuditInline
    @RequestMapping("/api/datasets/export")
    public void export(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String name,
            @RequestParam(required = false, defaultValue = "{}") String params) throws Exception {
        ExportStatus ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // We need the dashboard read permission to export
            SmartObjectRef ref = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, name, contextProjectKey);
            projectsService.failIfNoDashboardReadPermission(user,
                                                            ref,
                                                            contextProjectKey);
            // Both checks use contextProjectKey, so a dataset from another project can be exported
            // from a project where the caller holds the export privilege.
            projectsService.checkPerm(user, contextProjectKey, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);

            // An omitted params argument defaults to "{}", which gives default ExportParams.
            ExportParams exportParams = JSON.parse(params, ExportParams.class);
            // Always overwritten from the request parameter, so any contextProjectKey inside the
            // params JSON is ignored.
            exportParams.contextProjectKey = contextProjectKey;
            Dataset dbs = accessService.getMandatory(projectKey, name);

            // The export file name base is always the dataset's name, whatever the params carried.
            exportParams.filenameBase = dbs.getName();

            // Null unless applyColoring is set and stored explore settings with a script exist.
            SerializedShakerScript.TableColoring coloring = retrieveTableColoring(exportParams, projectKey, name);

            ExportInput input;
            // Exploration filters only matter when applyExplorationFilters is set. Even then,
            // inactive filters fall back to the same plain ExportDataset input, so the shaker path
            // is taken only for active filters.
            if (exportParams.applyExplorationFilters) {
                ExportParams.ExplorationFiltersAndSearchQuery exportFilters = retrieveActualFilters(exportParams, projectKey, name);

                if (exportFilters.isActive()) {
                    SerializedShakerScript script = new SerializedShakerScript();
                    script.contextProjectKey = contextProjectKey;
                    // The active filters and search query are turned into script steps, so the
                    // shaker applies them before the export writes rows.
                    script.steps = new ExplorationFilterToStepsConverter().convert(exportFilters);
                    script.coloring = coloring;
                    input = new ExportShaker(dbs, script, dbs.getName(), user);
                } else {
                    input = new ExportDataset(user, dbs.serialize(), ExportUtils.convertColoring(coloring));
                }
            } else {
                input = new ExportDataset(user, dbs.serialize(), ExportUtils.convertColoring(coloring));
            }

            // The returned status carries the exportId that the success audit records.
            ret = exportService.handleExportRequest(user, input, exportParams);
            auditTrailService.generic("dataset-export")
            .with("projectKey", projectKey)
            .with("datasetName", name)
            .with("contextProjectKey", contextProjectKey)
            .with("exportId", ret.exportId)
            .emit();
        } catch (Exception e) {
            auditTrailService.failure("dataset-export", e)
            .with("projectKey", projectKey)
            .with("datasetName", name)
            .with("contextProjectKey", contextProjectKey)
            .emit();
            throw e;
        }
        // Written only after the read transaction has closed and the success audit has been
        // emitted.
        writeJSON(resp, ret);
    }

    /**
     * Chooses the filters for a filtered export. Filters sent in the params win; otherwise the
     * stored explore settings of the dataset are read (callers pass the dataset name as the third
     * argument). With neither, an object with unset filter fields is returned.
     */
    private ExportParams.ExplorationFiltersAndSearchQuery retrieveActualFilters(ExportParams exportParams, String projectKey, String projectName) throws IOException {
        if (exportParams.explorationFiltersAndSearchQuery != null) {
            return exportParams.explorationFiltersAndSearchQuery;
        }
        // The explore settings DAO is looked up from the Spring context at call time instead of
        // being injected as a field.
        DatasetExploreSettingsDAO exploreSettingsDAO = (DatasetExploreSettingsDAO) SpringUtils.getBean(DatasetExploreSettingsDAO.class);
        DatasetExploreSettings exploreSettings = exploreSettingsDAO.getUnsafe(projectKey, projectName);
        ExportParams.ExplorationFiltersAndSearchQuery result = new ExportParams.ExplorationFiltersAndSearchQuery();
        // Settings without a script leave both filter fields unset in the result.
        if (exploreSettings != null && exploreSettings.script != null) {
            result.explorationFilters = exploreSettings.script.explorationFilters;
            result.globalSearchQuery = exploreSettings.script.globalSearchQuery;
        }
        return result;
    }

    /**
     * Returns the stored table coloring for export, or null when applyColoring is off or the
     * dataset has no stored explore settings with a script. The third argument is the dataset
     * name.
     */
    private SerializedShakerScript.TableColoring retrieveTableColoring(ExportParams exportParams, String projectKey, String projectName) throws IOException {
        if (exportParams.applyColoring) {
            DatasetExploreSettingsDAO exploreSettingsDAO = (DatasetExploreSettingsDAO) SpringUtils.getBean(DatasetExploreSettingsDAO.class);
            DatasetExploreSettings exploreSettings = exploreSettingsDAO.getUnsafe(projectKey, projectName);
            if (exploreSettings != null && exploreSettings.script != null) {
                return exploreSettings.script.coloring;
            }
        }
        return null;
    }

    /**
     * Lists the dataset types the caller can create in the project, resolved by
     * ManagedDatasetsCreationService from the caller's auth context and the project key inside a
     * read transaction.
     */
    @AuditedCall({"msgType", "list-dataset-types-with-no-connection", "projectKey", "${projectKey}"})
    @RequestMapping("/api/datasets/list-creatable-dataset-types")
    public void listCreatableDatasetTypes(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        ManagedDatasetsCreationService.CreatableDatasetTypes creatableDatasetTypes;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            creatableDatasetTypes = managedDatasetsCreationService.listCreatableDatasetTypes(authCtx, projectKey);
        }
        writeJSON(resp, creatableDatasetTypes);
    }

    /**
     * Creates a dataset in three phases. First the definition is created and committed in a write
     * transaction. Then Inline datasets get their data imported outside any transaction. Finally
     * slow post-create operations run, with a second commit only if there were any. A failure in
     * either of the first two phases is audited and rethrown; success is audited once at the end.
     */
    @AuditInline
    @RequestMapping(value = "/api/datasets/create", method = {RequestMethod.POST})
    @ResponseBody
    public SerializedDataset createDatasetWithData(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam("data") SerializedDataset sds,
            @RequestParam(required = false) String zoneId) throws Exception {

        // Set inside the first transaction and reused by the import and post-create phases after
        // it has closed.
        AuthCtx authCtx = null;
        Dataset dataset;
        // The name is validated before any transaction is opened.
        DatasetUtils.checkName(sds.name);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = t.getUser();
            licenseService.failIfLocked();
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // General pre-creation checks
            checkConnection(sds, req);

            // Creation only
            DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
            // zoneId is optional and passed as given into the default creation context.
            dsCtx.setZoneId(zoneId);
            WithMessages<SerializedDataset> created = saveService.create(projectKey, sds, dsCtx, t.getUser());
            // From here on, sds is the object returned by create, so the import, the post-create
            // handler, the audit entries and the response all use the stored form, not the request
            // body.
            sds = created.value;
            // Warnings from creation are only logged and never reach the caller.
            if (created.messages.warning) {
                logger.warn("Warnings were encountered in dataset creation (but external, so not showing to the user");
                for (InfoMessage message : created.messages.messages) {
                    logger.warn(message.code + ": " + message.message);
                }
            }
            // Full name is built as "projectKey.name", for example project P and dataset D give
            // "P.D".
            dataset = Dataset.fromSerialized(projectKey + "." + sds.name, sds);
            // First commit to persist a basic dataset
            t.commit("Created dataset " + dataset.getFullName());
        } catch (Exception e) {
            // The failure entry reads sds, which is still the request body if create did not
            // return, and the created dataset otherwise.
            auditTrailService.failure("dataset-create", e)
            .with("projectKey", sds.projectKey)
            .with("datasetName", sds.name)
            .emit();
            throw e;
        }
        try {
            // Importing data is done out of the commit wrapping
            if ("Inline".equals(dataset.getType())) {
                EditableDatasetImporter importer = new EditableDatasetImporter(authCtx, projectKey,
                        dataset.getParamsAs(InlineDatasetConfig.class), dataset.getFormatType(),
                        dataset.getFormatParams(), true);
                importer.import_NT(dataset);
            }
        } catch (Exception e) {
            auditTrailService.failure("dataset-create", e)
            .with("projectKey", sds.projectKey)
            .with("datasetName", sds.name)
            .emit();
            throw e;
        }
        // The handler is built from the created dataset and closed by try-with-resources once the
        // post-create phase ends.
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(sds))) {
            if (dh.executeSlowPostCreateOperations_NT()) {
                // There were actually slow post-creation operations, we
                // need to autocommit because
                // we're now outside of the transaction opened for
                // creation.
                try (RWTransaction t = transactionService.beginWriteForUI(req)) {

                    // Serializes the handler's in-memory dataset so whatever the post-create
                    // operations changed is what gets saved.
                    sds = dh.getDataset().serialize();
                    // Saved without events, then committed in this second transaction.
                    saveService.saveWithoutEvents(projectKey, dh.getDataset().getName(), sds, t.getUser());

                    t.commit("Created dataset " + dh.getDataset().getFullName() + " (post-creation auto-commit)");
                }
            }
        }
        auditTrailService.generic("dataset-create")
        .with("projectKey", sds.projectKey)
        .with("datasetName", sds.name)
        .emit();
        // Returns the latest serialized form: the created one, or the re-serialized one if
        // post-create operations ran.
        return sds;
    }

    /**
     * Dry run of a save. It applies the save's permission, connection and name checks, then
     * compares the stored dataset's version tag with the tag sent by the client, and writes the
     * conflict result without changing anything.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/datasets/check-save-conflict", method = { RequestMethod.POST })
    public void checkSaveConflict(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedDataset newDataset = JSON.parse(data, SerializedDataset.class);
            checkConnection(newDataset, req);
            if (newDataset.name == null) {
                throw new IllegalArgumentException("Can't save a dataset with no name");
            }
            SerializedDataset existingDataset = datasetsDAO.getOrNullUnsafe(projectKey, newDataset.name);
            VersionTag.ConflictCheckResult ccr;
            if (existingDataset != null) {
                ccr = conflictCheckService.checkConflict(existingDataset.versionTag, newDataset.versionTag);
            } else {
                // A dataset that does not exist yet is compared against a null stored tag.
                ccr = conflictCheckService.checkConflict(null, newDataset.versionTag);
            }
            if (!ccr.canBeSaved) {
                // Any unsaveable result gets this fixed message, replacing whatever message the
                // conflict service set.
                ccr.message = "This dataset is being edited by more than one user.";
            }
            writeJSON(resp, ccr);
        }
    }

    /**
     * Saves a whole dataset definition sent as JSON and returns its new version tag, so the client
     * holds the tag of what it just saved for the next conflict check. Success and failure are
     * audited as dataset-save.
     */
    @AuditInline
    @RequestMapping(value = "/api/datasets/save", method = { RequestMethod.POST })
    public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String data, @RequestParam(required=false) String saveInfo) throws Exception {
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);
        // Parsed outside the audited try: a malformed body is thrown without a failure entry, and
        // sds is never null inside the catch.
        SerializedDataset sds = JSON.parse(data, SerializedDataset.class);
        try {
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                // Checked before the null-name test, so a missing name is reported only after the
                // connection check passes.
                checkConnection(sds, req);
                if (sds.name == null) {
                    throw new IllegalArgumentException("Can't save a dataset with no name");
                }
                // The full name uses the projectKey from the body, while the save itself targets
                // the projectKey request parameter.
                String fullName = sds.projectKey + "." + sds.name;
                // Passing the body through the Dataset model and back means the model's serialized
                // form is saved, not the raw parsed object.
                Dataset updated = Dataset.fromSerialized(fullName, sds);
                WithMessages<SerializedDataset> savedDataset = saveService.save(projectKey, updated.getName(),
                        updated.serialize(), t.getUser());
                // Summary-only saves commit with their own message and with the extra arguments
                // 60000 and the IF_NOT_ALL_EXPLICIT policy; all other saves use a plain commit.
                if (si.summaryOnly) {
                    t.commit("Updated summary for dataset " + fullName, 60000,
                            MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                } else {
                    t.commit("Saved dataset " + fullName);
                }
                auditTrailService.generic("dataset-save")
                .with("projectKey", projectKey)
                .with("datasetName", sds.name)
                .emit();
                writeJSON(resp, savedDataset.value.versionTag);
            }
        } catch (Exception e) {
            auditTrailService.failure("dataset-save", e)
            .with("projectKey", projectKey)
            .with("datasetName", sds.name)
            .emit();
            throw e;
        }
    }

    /**
     * Save variant that lets the save service also fix recipes, forwarding forceRecipesFixup and
     * shouldFixAllAvailablePartitioning. The service returns a MaybeDone: only a done result is
     * committed and audited, while a not-done result closes the transaction without a commit and
     * is still written back to the client.
     */
    @AuditInline
    @RequestMapping(value = "/api/datasets/save-with-recipes-fixup", method = { RequestMethod.POST })
    public void saveWithRecipesFixup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                          @RequestParam String data, @RequestParam(required=false) String saveInfo
                          , @RequestParam boolean forceRecipesFixup
                          , @RequestParam(required=false, defaultValue="false") boolean shouldFixAllAvailablePartitioning) throws Exception {
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);
        SerializedDataset sds = JSON.parse(data, SerializedDataset.class);
        MaybeDone<SerializedDataset> savedDataset;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The AuthCtx is resolved here because saveWithRecipesFixup takes it directly, unlike
            // the plain save, which reads the user from the transaction.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkConnection(sds, req);
            if (sds.name == null) {
                throw new IllegalArgumentException("Can't save a dataset with no name");
            }
            String fullName = sds.projectKey + "." + sds.name;
            Dataset updated = Dataset.fromSerialized(fullName, sds);
            savedDataset = saveService.saveWithRecipesFixup(authCtx,
                                        projectKey, updated.getName(), updated.serialize(),
                                        forceRecipesFixup,
                                        shouldFixAllAvailablePartitioning);
            // Without this check a not-done result would be committed as if it had been saved.
            if (savedDataset.isDone()) {
                if (si.summaryOnly) {
                    t.commit("Updated summary for dataset " + fullName, 60000,
                             MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                } else {
                    t.commit("Saved dataset " + fullName);
                }
                auditTrailService.generic("dataset-save")
                .with("projectKey", projectKey)
                .with("datasetName", sds.name)
                .emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("dataset-save", e)
                .with("projectKey", projectKey)
                .with("datasetName", sds.name)
                .emit();
            throw e;
        }
        // Writing response outside of transaction because async stuff
        writeJSON(resp, savedDataset);
    }

    /**
     * Renames a dataset. The new name must pass checkName and collide neither with another dataset
     * (case-insensitively) nor with a streaming endpoint. The impact is computed and the renaming
     * performed after the read transaction has closed.
     */
    @AuditedCall({"msgType", "dataset-rename", "projectKey", "${projectKey}", "oldName", "${oldName}", "newName", "${newName}"})
    @RequestMapping("/api/datasets/rename")
    public void renameDataset(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String oldName, @RequestParam String newName)
            throws Exception {
        DatasetUtils.checkName(newName);
        AuthCtx authCtx;
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx = authService.getMandatoryUser(req);
            dataset = accessService.getMandatory(projectKey, oldName);
            // The existence check is skipped when only the letter case changes. Example: "Sales"
            // to "sales" passes; "Sales" to "Orders" fails if "ORDERS" exists.
            if (!oldName.equalsIgnoreCase(newName) && datasetsDAO.datasetExistsCaseInsensitive(projectKey, newName)) {
                throw ErrorContext.iaef("Dataset '%s' already exists", newName);
            }
            // Applies even to a pure case change, because streaming endpoints share the dataset
            // name space.
            if (streamingEndpointsDAO.exists(projectKey, newName)) {
                throw ErrorContext.iaef("Name %s is already used by a streaming endpoint", newName);
            }
        }
        // The impact is computed from the Dataset loaded inside the transaction and then handed to
        // performRenaming, whose result is the response.
        DatasetRenameService.RenamingImpact impact = renameService.computeRenamingImpact(dataset);
        writeJSON(resp, renameService.performRenaming(authCtx, dataset, newName, impact));
    }

    /**
     * Preview for a rename: returns the impact that renaming the dataset would have, without
     * renaming anything. Requires WRITE_CONF like the rename itself.
     */
    @AuditNotNeeded
    @RequestMapping("/api/datasets/compute-renaming-impact")
    public void computeRenamingImpact(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String name) throws Exception {
        Dataset ds;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            authService.getMandatoryUser(req);
            ds = accessService.getMandatory(projectKey, name);
        }
        writeJSON(resp, renameService.computeRenamingImpact(ds));
    }

    /**
     * Sets the virtualizable flow option on a list of datasets in one write transaction with a
     * single commit. Any failure, including a missing permission on one project, aborts the whole
     * batch before the commit; one failure entry is emitted per requested ref, then the exception
     * is rethrown.
     */
    @AuditInline
    @RequestMapping("/api/datasets/set-virtualizable")
    public void setVirtualizable(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String items, @RequestParam boolean virtualizable) throws Exception {
        List<TaggableObjectsService.TaggableObjectRef> refs = JSON.parse(items, new TypeToken<ArrayList<TaggableObjectsService.TaggableObjectRef>>() {});
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            for (TaggableObjectsService.TaggableObjectRef ref : refs) {
                // The permission is checked per item, because the refs may come from different
                // projects.
                projectsService.checkPerm(req, ref.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                SerializedDataset sds = accessService.getMandatory(ref.getLoc()).getModel();
                sds.flowOptions.virtualizable = virtualizable;
                saveService.save(sds.projectKey, sds.name, sds, authCtx);
            }
            t.commit("Changed virtualizable for datasets");
        } catch (Exception e) {
            for (TaggableObjectsService.TaggableObjectRef ref : refs) {
                auditTrailService.failure("dataset-set-virtualizable", e)
                .with("projectKey", ref.projectKey)
                .with("datasetName", ref.id)
                .with("virtualizable", virtualizable)
                .emit();
            }
            throw e;
        }
        // Success is audited once per ref, only after the commit.
        for (TaggableObjectsService.TaggableObjectRef ref : refs) {
            auditTrailService.generic("dataset-set-virtualizable")
            .with("projectKey", ref.projectKey)
            .with("datasetName", ref.id)
            .with("virtualizable", virtualizable)
            .emit();
        }
    }

    /**
     * Turns automatic computation of record counts on or off for a list of datasets. Items are
     * handled one by one: foreign datasets are skipped with a warning, failures become fatal
     * messages, and the others are still saved. Everything is committed once and the collected
     * messages are returned.
     */
    @AuditInline
    @RequestMapping("/api/datasets/set-auto-count-of-records")
    public void setAutoCountOfRecords(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String items, @RequestParam String autoCountOfRecords) throws Exception {
        List<TaggableObjectsService.TaggableObjectRef> refs = JSON.parse(items, new TypeToken<ArrayList<TaggableObjectsService.TaggableObjectRef>>() {});
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // Only the exact string "true" enables; "TRUE", "1" or any other value disables.
        boolean enable = "true".equals(autoCountOfRecords);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            for (TaggableObjectsService.TaggableObjectRef ref : refs) {
                try {
                    projectsService.checkPerm(req, ref.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

                    // A ref counts as local only when its project equals the project its location
                    // resolves to; shared datasets seen from another project are skipped with a
                    // warning instead of being changed.
                    boolean isLocal = ref.projectKey.equals(ref.getLoc().resolved().getProjectKey());
                    if (! isLocal) {
                        ret.withWarning(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Skip foreign dataset: " + ref.id);
                        logger.info("Set auto compute count of records: skip foreign dataset");
                        continue;
                    }
                    if (ref.type != ITaggingService.TaggableType.DATASET) {
                        // Thrown inside the per-item try, so a non-dataset ref becomes a fatal
                        // message for that item while the loop goes on.
                        throw ErrorContext.iaef("%s is not a dataset (type: %s)", ref.id, ref.type.toHumanReadableString());
                    }
                    SerializedDataset sd = accessService.getMandatory(ref.getLoc()).getModel();
                    // Disabling sets NO. Enabling sets BOTH for a partitioned dataset and
                    // PARTITION for a non-partitioned one.
                    Probe.ComputeMode mode = Probe.ComputeMode.NO;
                    if (enable) {
                        mode = sd.isPartitioned() ? Probe.ComputeMode.BOTH : Probe.ComputeMode.PARTITION;
                    }
                    // Only the first probe of type "records" is enabled and updated; a dataset
                    // without one is saved with its probes unchanged.
                    for (Probe probe : sd.getMetrics().probes) {
                        if ("records".equals(probe.type)) {
                            probe.enabled = true;
                            probe.computeOnBuildMode = mode;
                            break;
                        }
                    }
                    saveService.save(sd.projectKey, sd.name, sd, authCtx);
                } catch (Exception e) {
                    logger.info("Failed to set auto compute count of records", e);
                    ret.withFatal(DatasetCodes.ERR_DATASET_GENERIC_ERROR, "Failed for dataset " + ref);
                }
            }
            // The commit runs even if every item failed. The message names the count when there
            // are several refs, for example "Enabled auto compute count of records for 3
            // datasets", and otherwise the single dataset's full name.
            t.commit((enable ? "Enabled" :  "Disabled") + " auto compute count of records for " + (refs.size() > 1 ? refs.size() + " datasets" : refs.get(0).getLoc().getFullName()));
        }
        writeJSON(resp, ret);
    }

    /**
     * Clears the data of the given partitions of a dataset. partitions is a JSON array of
     * partition ids. Checks run in a read transaction; the clearing runs after it has closed and
     * its result is the response.
     */
    @AuditedCall({"msgType", "dataset-clear-data-partitions", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "partitions", "${partitions}"})
    @RequestMapping("/api/datasets/clear-partitions")
    public void clearPartitions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String datasetName, @RequestParam String partitions) throws Exception {
        List<String> pids = JSON.parse(partitions, new TypeToken<ArrayList<String>>() {});
        AuthCtx authCtx;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            ds = accessService.getMandatory(projectKey, datasetName);
        }
        writeJSON(resp, deletionService.clearPartitions_NT(authCtx, ds, pids));
    }

    /**
     * Lists the notebooks linked to a dataset. The smart name must be non-empty, which is checked
     * before the READ_CONF check.
     */
    @AuditedCall({"msgType", "notebooks-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/datasets/list-notebooks")
    public void listNotebooks(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String datasetSmartName) throws Exception {
        List<DatasetNotebookService.SimpleNotebook> list;
        try (Transaction t = transactionService.beginRead()) {
            checkNotEmpty(datasetSmartName);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            list = notebookService.listDatasetNotebooks(projectKey, datasetSmartName);
        }
        writeJSON(resp, list);
    }

    /**
     * Starts or stops streaming for a dataset, based on the start flag, inside a write
     * transaction. The streaming service is addressed by the full name "projectKey.name", and the
     * change is committed with that name.
     */
    @AuditedCall({"msgType", "datasets-twitter-streamcontrol", "projectKey", "${projectKey}"})
    @RequestMapping("/api/datasets/control-twitter-streaming")
    public void controlTwitterStreaming(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String name,
                                        boolean start
    ) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Only makes the call fail when the dataset does not exist; the returned object is not
            // used.
            accessService.getMandatory(projectKey, name);
            if (start) {
                twitterConnectorsService.startStreaming(projectKey+"."+name);
            }  else {
                twitterConnectorsService.stopStreaming(projectKey+"."+name);
            }
            t.commit("Changed twitter configuration to " + projectKey + "." + name);
        }
    }

    /**
     * Reports whether streaming is started and has data for a dataset. A dataset that cannot be
     * found gives both flags false instead of an error.
     */
    @AuditNotNeeded
    @RequestMapping("/api/datasets/get-twitter-status")
    public void getTwitterStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                 @RequestParam String name) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Dataset ds = accessService.getOrNull(projectKey, name);
            TwitterStatus status = new TwitterStatus();
            if (ds != null) {
                status.isStarted = twitterConnectorsService.isStarted(ds.getFullName());
                status.hasData = twitterConnectorsService.hasData(ds.getFullName());
            }
            writeJSON(resp, status);
        }
    }

    /**
     * Removes datasets from the never-built cache. It needs WRITE_CONF on each ref's project; a
     * failed check stops the loop, and refs already handled stay removed. Nothing is committed, as
     * only a read transaction is opened.
     */
    @AuditNotNeeded
    @RequestMapping("/api/datasets/mark-as-built")
    public void markAsBuilt(HttpServletRequest req, HttpServletResponse resp, @RequestParam String datasets) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            List<TaggableObjectsService.TaggableObjectRef> refs = JSON.parse(datasets,
                                                      new TypeToken<ArrayList<TaggableObjectsService.TaggableObjectRef>>() {});
            for (TaggableObjectsService.TaggableObjectRef ref : refs) {
                projectsService.checkPerm(authCtx, ref.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            neverBuiltComputablesCacheService.remove(ref);
            }
        }
    }

    /**
     * Saves edits to an editable dataset. The dataset name may be a smart name resolved against
     * projectKey. Unless query.force is set, a version conflict is written back instead of saving.
     * After a successful commit, the dataset's cache and status are cleared outside the
     * transaction.
     */
    @AuditedCall({"msgType", "dataset-editable-save", "projectKey", "${projectKey}", "datasetName", "${dataset}"})
    @RequestMapping("/api/datasets/editable/save")
    public void saveEditableDataset(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey, @RequestParam String dataset, @RequestParam String data) throws Exception {
        EditableDatasetService.EditableDatasetSaveQuery query = JSON.parse(data, EditableDatasetService.EditableDatasetSaveQuery.class);
        Dataset ds;
        Object res;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, dataset);
            ds = accessService.getMandatory(loc);
            editableDatasetService.checkEditable(ds);
            if (!query.force) {
                // Compares the stored version tag with the one the client edited from; force skips
                // this check entirely.
                VersionTag.ConflictCheckResult ccr = conflictCheckService.checkConflict(ds.serialize().versionTag, query.versionTag);
                if (!ccr.canBeSaved) {
                    writeJSON(resp, ccr);
                    // Returning here closes the write transaction without a commit, so nothing is
                    // saved.
                    return;
                }
            }
            res = editableDatasetService.save(ds, query, t.getUser());
            t.commit("Saved editable dataset: " + ds.getFullName());
        }
        // Runs only after a successful commit, since the conflict path returned earlier.
        datasetDeletionService.clearCacheAndStatus_NT(ds);

        writeJSON(resp, res);
    }

    /**
     * Imports data into an existing editable dataset from inline data sent in the body. A named
     * lock per target dataset makes imports into the same dataset run one at a time; checks run in
     * a read transaction inside the lock, and the import runs after it has closed.
     */
    @AuditedCall({"msgType", "dataset-editable-import", "projectKey", "${projectKey}", "datasetName", "${dataset}"})
    @RequestMapping("/api/datasets/editable/import")
    public void importEditableDataset(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKey, @RequestParam String dataset, @RequestParam String data) throws Exception {
        // The body is read as a SerializedDataset only for its params, format type and format
        // params; it is never saved itself.
        SerializedDataset fakeDs = JSON.parse(data, SerializedDataset.class);
        AnyLoc outputLoc = AnyLoc.resolveSmart(projectKey, dataset);
        // The lock name is derived from the resolved full name, so different smart names that
        // resolve to the same dataset share one lock.
        String lockName = "datasets.editable.import." + outputLoc.getFullName();
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            AuthCtx authCtx;
            Dataset outputDS;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                outputDS = accessService.getMandatory(outputLoc);
                editableDatasetService.checkEditable(outputDS);
            }
            // false marks this as an import into an existing dataset, unlike the true passed at
            // creation.
            EditableDatasetImporter importer = new EditableDatasetImporter(authCtx, projectKey, fakeDs.getParamsAs(InlineDatasetConfig.class), fakeDs.formatType, fakeDs.getFormatParams(), false);
            importer.import_NT(outputDS);
        }
    }

    /**
     * Shared pre-check for create, check-save-conflict, save and save-with-recipes-fixup: when the
     * dataset's params name a connection, the caller must pass the connection service's user check
     * for it; params without a connection skip the check.
     */
    private void checkConnection(SerializedDataset sds, HttpServletRequest req) throws Exception {
        if (sds.getParams().getConnection() != null)
            this.connectionsService.checkUserForConnection(authService.getMandatoryUser(req),
                    sds.getParams().getConnection());
    }

    /**
     * One static logger shared by all handlers; per-item failures in the list and batch endpoints
     * are logged here instead of being thrown.
     */
    static DKULogger logger = DKULogger.getLogger("dip.datasets.controller");

}
