/*
 * Serves the HTTP endpoints for data collections: listing and searching them, creating and
 * deleting them, editing their metadata, completeness checks, columns and permissions, adding and
 * removing objects, and reporting which project objects a user may publish. Every handler resolves
 * the requesting user, checks data-collection or project privileges, and calls the data collection
 * services inside a transaction from TransactionService. Read handlers open a read transaction.
 * Write handlers open a UI write transaction and commit it with a message naming the change. Some
 * handlers do their permission checks inside a read transaction and do the heavier catalog or
 * enrichment work after it closes, keeping the user context in a local variable for that second
 * step.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionColumnsCustomization;
import com.daltetra.dip.datacollections.DataCollectionEnrichedItemsService;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.datacollections.UIDataCollection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataCollectionsController extends DIPInternalControllerBase {

    /**
     * Only the NONE branch of getItemDetails writes to this logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.data-collections");

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DataCollectionsService dataCollectionsService;

    @Autowired
    private DataCollectionEnrichedItemsService dataCollectionEnrichedItemsService;

    @Autowired
    private DataCollectionPermissionsService dataCollectionPermissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Only search uses the catalog service, and only for non-blank queries, after its read
     * transaction has closed.
     */
    @Autowired
    private IInternalDataCatalogService catalogService;

    /**
     * Supplies quick-sharing state: it is asked per object in getObjectsAuthorizations and fetched
     * as one set per project in listPublishableObjects.
     */
    @Autowired
    private ExposedObjectsService exposedObjectsService;

    /**
     * Reads taggable objects, by ref in getObjectsAuthorizations and by project and type in
     * listPublishableObjects.
     */
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    @AuditedCall({"msgType", "data-collection-list-tags"})
    @RequestMapping("/api/data-collections/list-all-tags")
    public void listAllTags(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The tags are gathered inside a read transaction and written to the response only after
        // that transaction has closed.
        Set<String> tags;
        try(Transaction t = transactionService.beginRead()) {
            tags = dataCollectionsService.listAllTags();
        }
        writeJSON(resp, tags);
    }

    @AuditInline
    @RequestMapping(value = "/api/data-collections/create", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam UIDataCollection.CreationInfo creationInfo) throws Exception {
        DataCollection createdDataCollection;
        // The permission check, the creation and the commit share one write transaction, so
        // nothing is committed if checkMayCreateDataCollections or createDataCollection throws.
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The cast assumes the request user is a DSSAuthCtx; any other AuthCtx type fails with
            // ClassCastException before any change is made.
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            dataCollectionPermissionsService.checkMayCreateDataCollections(authCtx);
            createdDataCollection = dataCollectionsService.createDataCollection(authCtx, creationInfo);
            t.commit("Created data collection " + createdDataCollection.id);
            // The audit event is emitted only after commit returns, so a failing commit skips it;
            // the event records the new collection's id.
            auditTrailService.generic("data-collection-create").with("id", createdDataCollection.id).emit();
        }
        // The response holds only the new collection's id, wrapped in Id, and is written once the
        // transaction is closed.
        writeJSON(resp, new Id(createdDataCollection.id));
    }

    @AuditedCall({"msgType", "data-collection-list"})
    @RequestMapping(value = "/api/data-collections/list", method = RequestMethod.GET)
    public void listDataCollections(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue = "READ") Privileges.DataCollectionLevelPrivilegeType privilege) throws Exception {
        List<UIDataCollection.ListItem> dataCollections;
        // When the privilege parameter is absent it defaults to READ, and the service's matches
        // are each mapped to a ListItem before the transaction closes.
        try(Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            dataCollections = dataCollectionsService
                    .listAccessibleUnsafe(authCtx, privilege)
                    .stream()
                    .map(UIDataCollection.ListItem::new)
                    .toList();
        }
        writeJSON(resp, dataCollections);
    }

    @AuditedCall({"msgType", "data-collection-list-with-details"})
    @RequestMapping(value = "/api/data-collections/list-with-details", method = RequestMethod.GET)
    @ResponseBody
    public List<UIDataCollection.ListItemWithDetails> listWithDetails(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue = "READ") Privileges.DataCollectionLevelPrivilegeType privilege) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Filters the same way as listDataCollections, with the same READ default. The return
            // inside try closes the transaction before Spring serializes the list.
            return dataCollectionsService.buildListItemsWithDetails(dataCollectionsService.listAccessibleUnsafe(authCtx, privilege));
        }
    }

    @AuditedCall({"msgType", "data-collection-get-objects-authorizations"})
    @RequestMapping(value = "/api/data-collections/get-objects-authorizations", method = RequestMethod.POST)
    @ResponseBody
    public List<UIDataCollection.ObjectAuthorizations> getObjectsAuthorizations(
            HttpServletRequest req, HttpServletResponse resp, @RequestParam List<TaggableObjectsService.TaggableObjectRef> items)
            throws Exception {
        List<UIDataCollection.ObjectAuthorizations> response = new ArrayList<>();
        // Null entries and entries without a projectKey are dropped, and the refs are collected
        // into per-project sets, so a ref repeated in the request (as judged by its equals) yields
        // one entry. Example: refs A1, A1, B1 become {A:[A1], B:[B1]}.
        Map<String, Set<TaggableObjectsService.TaggableObjectRef>> itemsGroupedByProject = items.stream().filter((item) -> item != null && item.projectKey != null).collect(Collectors.groupingBy((item) -> item.projectKey, Collectors.toSet()));
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Results follow the iteration order of the grouped map, and groupingBy does not
            // guarantee that this matches the request order.
            for (var entry : itemsGroupedByProject.entrySet()){
                var projectKey = entry.getKey();
                // A project where the user lacks PUBLISH_TO_DATA_COLLECTIONS is skipped without
                // error, so its objects are simply absent from the response.
                if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS)){
                    // Loaded once per project, so its dashboardAuthorizations serve every item
                    // from that project.
                    SerializedProject sp = projectsService.getMandatory(projectKey);
                    var dashboardAuthorizationsForProject = sp.dashboardAuthorizations;
                    for (var item: entry.getValue()) {
                        // Items whose type cannot go into a collection are left out of the
                        // response, and so are refs the read service resolves to null.
                        if (item != null && UIDataCollection.AddObject.isAddableToCollection(item.type)) {
                            var to = taggableObjectsReadService.getOrNullUnsafe(item);
                            if (to != null) {
                                // Each entry carries the object, its quick-sharing state, whether
                                // the user may manage exposed elements in the project, and the
                                // project's dashboard authorization state for the object's local
                                // ref.
                                response.add(new UIDataCollection.ObjectAuthorizations(
                                        to,
                                        exposedObjectsService.isQuickSharingEnabled(projectKey, item.type, item.id),
                                        permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS),
                                        dashboardAuthorizationsForProject.allAuthorized,
                                        dashboardAuthorizationsForProject.getCurrentAuthorizationModes(SmartObjectRef.localRef(item.type, item.id))
                                ));
                            }
                        }
                    }
                }
            }
        }
        return response;
    }

    @AuditedCall({"msgType", "data-collection-list-publishable-objects", "projectKey", "${projectKey}"})
    @RequestMapping("/api/data-collections/list-publishable-objects")
    @ResponseBody
    public List<UIDataCollection.ObjectAuthorizations> listPublishableObjects(HttpServletRequest req, HttpServletResponse resp, String projectKey) throws Exception {
        // A null, empty or whitespace-only projectKey fails here with IllegalArgumentException
        // before any transaction is opened.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey is mandatory");

        try(Transaction t = transactionService.beginRead()) {

            AuthCtx user = authService.getMandatoryUser(req);
            // Unlike getObjectsAuthorizations, which quietly skips such a project, this endpoint
            // puts the PUBLISH_TO_DATA_COLLECTIONS requirement through checkPerm.
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            // Computed once and copied into every entry, because it depends only on the user and
            // the project.
            boolean canManageExposedElements =  permissionsService.hasProjectPrivilege(user, project, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
            // The quick-shared refs are fetched once as a set, so each object below needs only a
            // contains lookup.
            Set<TaggableObjectsService.TaggableObjectRef> quickshared = exposedObjectsService.getQuickSharedObjects(project, null);

            // Seven taggable types are listed and joined in this fixed order, datasets first and
            // agent skills last, and flatMap merges the seven streams into one list of
            // authorization entries.
            return Stream.of(
                    taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.DATASET).stream(),
                    taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.SAVED_MODEL).stream(),
                    taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.AGENT_TOOL).stream(),
                    taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.SEMANTIC_MODEL).stream(),
                    taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.MANAGED_FOLDER).stream(),
                    taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE).stream(),
                    taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.AGENT_SKILL).stream()
            )
                    .flatMap(Function.identity())
                    .map(to -> new UIDataCollection.ObjectAuthorizations(
                        to,
                        quickshared.contains(to.getRef()),
                        canManageExposedElements,
                        project.dashboardAuthorizations.allAuthorized,
                        project.dashboardAuthorizations.getCurrentAuthorizationModes(SmartObjectRef.localRef(to.getTaggableType(), to.getId()))
                    ))
                    .toList();
        }
    }

    @AuditedCall({"msgType", "data-collection-add-objects", "id", "${dataCollectionId}"})
    @RequestMapping(value = "/api/data-collections/add-objects", method = RequestMethod.POST)
    public void addObjectsToDataCollection(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String dataCollectionId,
            @RequestParam List<UIDataCollection.AddObject> items)
            throws Exception {
        // Accumulates across projects and stays true once any project's save reports a change.
        // Example: false for project A and then true for project B leaves it true.
        boolean haveAuthorizationOrSharingChanged = false;
        // Drops null items and items that cannot be added to a collection from the request list
        // itself, so the grouping and the refs passed to addObjects see only the remaining ones.
        items.removeIf(item -> item == null || !item.isAddableToCollection());
        UIDataCollection.AddObjectsResponse response;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Three gates come before any change: the global publish right, WRITE on the target
            // collection, and then per-project rights inside the loop.
            dataCollectionPermissionsService.checkMayPublishToDataCollections(authCtx);
            dataCollectionsService.checkPerm(authCtx, dataCollectionId, Privileges.DataCollectionLevelPrivilegeType.WRITE);
            // Items are grouped by ref.projectKey, and groupingBy rejects a null key with
            // NullPointerException, so every remaining item needs a project key.
            Map<String, List<UIDataCollection.AddObject>> itemsByProjects = items.stream().collect(Collectors.groupingBy((item) -> item.ref.projectKey));
            for (var entry : itemsByProjects.entrySet()) {
                var projectKey = entry.getKey();
                var itemsFromProject = entry.getValue();
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS);
                // MANAGE_EXPOSED_ELEMENTS is required only for a project where at least one of its
                // items asks for quick sharing.
                if (itemsFromProject.stream().anyMatch((item) -> item.requestQuickSharing)){
                    permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
                }
                // If a check for a later project throws, saves already made for earlier projects
                // are never committed, because commit is reached only after the loop.
                haveAuthorizationOrSharingChanged |= dataCollectionsService.saveObjectsAuthorizationAndSharing_T(
                        projectKey, itemsFromProject);
            }
            // The refs keep the order of the filtered request list, whatever the project grouping
            // was.
            List<TaggableObjectsService.TaggableObjectRef> toRefs = items.stream().map((item) -> item.ref).toList();
            response = dataCollectionsService.addObjects(dataCollectionId, toRefs);
            // Commits only when adding changed the collection or some project's authorization or
            // sharing was saved. Otherwise no commit is issued, and the response still reports the
            // unmodified result.
            if (response.modified || haveAuthorizationOrSharingChanged) {
                t.commit("Added objects to data collection " + dataCollectionId);
            }
        }
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "data-collection-get-info", "id", "${id}"})
    @RequestMapping(value = "/api/data-collections/get-info", method = RequestMethod.GET)
    @ResponseBody
    public UIDataCollection.DataCollectionInfo getInfo(HttpServletRequest req, @RequestParam String id) throws Exception {
        // Declared outside the try so that the user context resolved under the read transaction is
        // still available for the enrichment call.
        AuthCtx authCtx;
        // Use a read transaction with only db accesses and do the data catalog processing outside of the transaction
        // to prevent too long outside transaction
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            dataCollectionsService.checkPerm(authCtx, id, Privileges.DataCollectionLevelPrivilegeType.READ);
        }
        return dataCollectionEnrichedItemsService.getDataCollectionInfo_NT(authCtx, id);
    }

    @AuditedCall({"msgType", "data-collection-update-metadata", "id", "${id}"})
    @RequestMapping(value = "/api/data-collections/update-metadata", method = RequestMethod.PUT)
    @ResponseBody
    public void updateMetadata(HttpServletRequest req, @RequestParam String id, @RequestParam UIDataCollection.MetadataInfo metadata) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Loading, the ADMIN check and the update share one write transaction, and its commit
            // runs only if none of them throws.
            DataCollection dataCollection = dataCollectionsService.getMandatory(id);
            dataCollectionsService.checkPerm(authCtx, id, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
            dataCollectionsService.updateMetadata(dataCollection, metadata);
            t.commit("Updated data collection metadata " + id);
        }
    }

    @AuditedCall({"msgType", "data-collection-update-completeness-checks", "id", "${id}"})
    @RequestMapping(value = "/api/data-collections/update-metadata-completeness-checks", method = RequestMethod.PUT)
    @ResponseBody
    public void updateMetadataCompletenessChecks(HttpServletRequest req, @RequestParam String id, @RequestParam UIDataCollection.MetadataCompletenessChecks metadataCompletenessChecks) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Follows the same load, ADMIN check, update and commit sequence as updateMetadata,
            // applied to the completeness checks.
            DataCollection dataCollection = dataCollectionsService.getMandatory(id);
            dataCollectionsService.checkPerm(authCtx, id, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
            dataCollectionsService.updateMetadataCompletenessChecks(dataCollection, metadataCompletenessChecks);
            t.commit("Updated data collection quality checks " + id);
        }
    }

    @AuditedCall({"msgType", "data-collection-update-columns-customization", "id", "${id}"})
    @RequestMapping(value = "/api/data-collections/update-columns-customization", method = RequestMethod.PUT)
    @ResponseBody
    public void updateColumnCustomization(HttpServletRequest req, @RequestParam String id,
            @RequestParam DataCollectionColumnsCustomization columnsCustomizationSettings) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Follows the same load, ADMIN check, update and commit sequence, applied to the
            // column customization settings.
            DataCollection dataCollection = dataCollectionsService.getMandatory(id);
            dataCollectionsService.checkPerm(authCtx, id, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
            dataCollectionsService.updateColumnsCustomization(dataCollection, columnsCustomizationSettings);
            t.commit("Updated data collection quality checks " + id);
        }
    }

    @AuditedCall({"msgType", "data-collection-update-permissions", "id", "${id}"})
    @RequestMapping(value = "/api/data-collections/update-permissions", method = RequestMethod.PUT)
    @ResponseBody
    public void updatePermissions(HttpServletRequest req, @RequestParam String id, @RequestParam List<BasePermissions.PermissionItem> permissions) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Here the ADMIN check runs before the collection is loaded, and then the whole
            // permission list is passed to updatePermissions.
            dataCollectionsService.checkPerm(authCtx, id, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
            DataCollection dataCollection = dataCollectionsService.getMandatory(id);
            dataCollectionsService.updatePermissions(dataCollection, permissions);
            t.commit("Updated permissions for data collection: " + id);
        }
    }

    @AuditedCall({"msgType", "data-collection-delete", "id", "${id}"})
    @RequestMapping(value = "/api/data-collections/delete", method = RequestMethod.POST)
    @ResponseBody
    public void delete(HttpServletRequest req, @RequestParam String id) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Deletion requires ADMIN on the collection, and the delete and its commit run in the
            // same write transaction.
            DataCollection dataCollection = dataCollectionsService.getMandatory(id);
            dataCollectionsService.checkPerm(authCtx, id, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
            dataCollectionsService.delete(dataCollection);
            t.commit("Deleted data collection " + id);
        }
    }

    @AuditedCall({"msgType", "data-collection-get-item-details", "itemRef", "${itemRef}"})
    @RequestMapping(value = "/api/data-collections/get-item-details", method = RequestMethod.GET)
    @ResponseBody
    public UIDataCatalog.AbstractDataCatalogItemDetails getItemDetails(HttpServletRequest req, @RequestParam String dataCollectionId, @RequestParam AbstractDataCollectionItemRef itemRef) throws Exception {
        AuthCtx authCtx;
        // Both values are assigned inside the read transaction and used after it closes, when the
        // detail payload is built.
        ProjectsService.ObjectVisibility visibility;
        // Use a read transaction with only db accesses and do the data catalog processing outside of the transaction
        // to prevent too long outside transaction
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            // Runs three steps in order: READ on the collection, proof that itemRef belongs to
            // this collection, and then the user's visibility of the item itself. Because of this,
            // READ on one collection cannot yield details of an item the collection does not
            // contain.
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.READ);
            dataCollectionPermissionsService.checkDataCollectionActuallyContainsItem(dataCollection, itemRef);
            visibility = dataCollectionPermissionsService.getDataCollectionObjectVisibility(authCtx, itemRef);
        }
        // The visibility level picks the payload: DISCOVER gives the discoverable details, READ
        // gives the readable details, and NONE logs a warning and throws the not-authorized
        // exception for the item.
        return switch (visibility) {
            case DISCOVER -> dataCollectionEnrichedItemsService.getDiscoverableCollectionItemDetails(authCtx, itemRef);
            case READ -> dataCollectionEnrichedItemsService.getReadableCollectionItemDetails(authCtx, itemRef);
            case NONE -> {
                logger.warn("Requested dataset " + itemRef + " is not visible for user");
                throw DataCollectionPermissionsService.notAuthorizedItemException(itemRef);
            }
        };
    }

    @AuditedCall({"msgType", "data-collection-remove-item", "itemRef", "${itemRef}"})
    @RequestMapping(value = "/api/data-collections/remove-item", method = RequestMethod.POST)
    @ResponseBody
    public void removeItem(HttpServletRequest req, @RequestParam String dataCollectionId, @RequestParam AbstractDataCollectionItemRef itemRef) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Removal needs WRITE on the collection and a passing visibility check on the item,
            // and the commit is reached only if both checks and the removal succeed.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionsService.checkPerm(authCtx, dataCollectionId, Privileges.DataCollectionLevelPrivilegeType.WRITE);
            dataCollectionPermissionsService.checkItemVisibility(authCtx, itemRef);
            dataCollectionsService.removeItem(dataCollection, itemRef);
            t.commit("Deleted item " + itemRef + "from data collection " + dataCollectionId);
        }

    }

    @AuditedCall({"msgType", "data-collection-search", "query", "${query}"})
    @RequestMapping(value = "/api/data-collections/search", method = RequestMethod.GET)
    @ResponseBody
    public List<UIDataCollection.ListItemWithDetails> search(HttpServletRequest req, @RequestParam String query) throws Exception {
        // Use a read transaction to prevent outside transaction
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // A blank query (null, empty or whitespace) returns the user's readable collections
            // from inside the read transaction, without going through the catalog.
            if (StringUtils.isBlank(query)) {
                return dataCollectionsService.buildListItemsWithDetails(dataCollectionsService.listReadableUnsafe(authCtx));
            }
        }

        // Non-blank queries go to the catalog search after the transaction has closed, and the
        // matches are built into detailed list items like those of listWithDetails.
        return dataCollectionsService.buildListItemsWithDetails(catalogService.searchDataCollections(authCtx, query));
    }

    @AuditedCall({"msgType", "data-collection-recent-assets"})
    @RequestMapping(value = "/api/data-collections/recent-assets", method = RequestMethod.GET)
    @ResponseBody
    public List<UIDataCollection.RecentAssetInfo> getRecentAssets(HttpServletRequest req) throws Exception {
        // The recent assets are computed while the read transaction is open, and the transaction
        // closes as the method returns.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            return dataCollectionEnrichedItemsService.listRecentAssetsUnsafe(authCtx);
        }
    }

}
