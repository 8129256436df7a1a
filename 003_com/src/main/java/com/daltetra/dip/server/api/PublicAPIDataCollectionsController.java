/*
 * Serves the public REST API for data collections under /publicapi/data-collections: listing,
 * creating, reading, updating and deleting collections, and listing, adding and removing the
 * datasets they hold. Each handler gets the caller's auth context from the request, opens a
 * transaction from TransactionService, checks privileges, calls DataCollectionsService and builds
 * the response. Read handlers open beginRead first and resolve auth inside it. Write handlers
 * resolve a DSSAuthCtx first, because beginWriteAsLoggedInUser needs it, then check, mutate and
 * commit. Any require or privilege failure is thrown before the commit line, so no commit happens
 * for a rejected request.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.datacollections.UIDataCollection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller mapped under the public API prefix; the caller's authentication is read from each
 * HttpServletRequest through MetaAuthService.
 */
@Controller
@RequestMapping("/publicapi/data-collections")
public class PublicAPIDataCollectionsController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Used only by addObjectToDataCollection, for the project-level publish check on the dataset's
     * own project.
     */
    @Autowired
    private IPermissionsService projectPermissionsService;

    @Autowired
    private DataCollectionsService dataCollectionsService;

    @Autowired
    private DataCollectionPermissionsService dataCollectionPermissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Returns the collections on which the caller holds READ, each converted to a
     * ListItemWithDetails.
     */
    @AuditedCall({"msgType", "data-collections-list"})
    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public List<UIDataCollection.ListItemWithDetails> listDataCollections(HttpServletRequest req) throws IOException, DKUSecurityException {
        // The mapping to list items runs inside the try, so all details are built while the read
        // transaction is still open.
        try(Transaction transaction = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            return dataCollectionsService.listAccessibleUnsafe(authCtx, Privileges.DataCollectionLevelPrivilegeType.READ)
                    .stream().map(UIDataCollection.ListItemWithDetails::new)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Audited inline rather than through AuditedCall: the audit event is emitted inside the
     * method, after commit, carrying the id that creation produced.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void createDataCollection(HttpServletRequest req, HttpServletResponse response,
                                     @RequestBody DataCollection.DataCollectionSettings settings)
            throws IOException, DKUSecurityException {
        // Checked before auth or any transaction, so a blank or missing display name fails without
        // opening one.
        require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");

        final String dataCollectionId;
        // The cast assumes a DSSAuthCtx; any other context type would fail here with a
        // ClassCastException before a transaction starts.
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // API keys created on a project are not allowed to create a data collection
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateDataCollections()) {
                // A project-scoped API key is refused even when its permissions would allow
                // creation; any other caller needs the global create permission. The exception
                // thrown is java.lang.SecurityException, not DKUSecurityException.
                throw new SecurityException("You may not create new data collections");
            }
            // The id is optional: a blank id skips the format check, while a supplied one must
            // pass isValidDataCollectionId.
            if (StringUtils.isNotBlank(settings.id) && !DataCollectionsService.isValidDataCollectionId(settings.id)) {
                throw new DKUControllerBase.MalformedRequestException("Field 'id' is invalid, expected 8 alphanumeric characters");
            }
            // A supplied id that already names a collection is rejected as a malformed request.
            if (dataCollectionsService.getOrNullUnsafe(settings.id) != null) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Data collection %s already exists", settings.id));
            }

            DataCollection dataCollection  = new DataCollection(settings);
            // The id is read from the object the service returns, not from settings, so the
            // response carries the id as stored.
            dataCollection = dataCollectionsService.createDataCollection(authCtx, dataCollection);
            dataCollectionId = dataCollection.id;
            // The 201 status is set before commit; the JSON body is written only after the
            // transaction block closes.
            response.setStatus(201);
            transaction.commit("Created data collection " + dataCollectionId);
            // Emitted after commit, so a commit that throws produces no audit event.
            auditTrailService.generic("data-collection-create").with("id", dataCollectionId).emit();
        }
        // Body holds both the new id and a human-readable message.
        writeJSON(response, new ResponseMessageWithId(dataCollectionId, String.format("Created data collection '%s'", dataCollectionId)));
    }

    /**
     * Needs READ on the collection. The .+ pattern lets the path variable capture ids containing
     * dots.
     */
    @AuditedCall({"msgType", "data-collection-get-settings", "dataCollectionId", "${dataCollectionId}"})
    @ResponseBody
    @RequestMapping(value = "/{dataCollectionId:.+}", method = RequestMethod.GET)
    public DataCollection.DataCollectionSettings getDataCollectionSettings(HttpServletRequest req,
            @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
        DataCollection dataCollection;
        boolean isCurrentUserAdmin;
        try(Transaction transaction = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection,
                    Privileges.DataCollectionLevelPrivilegeType.READ);
            // Unlike the check above, this returns a boolean instead of throwing, so non-admin
            // readers still get the settings, built with the flag set to false.
            isCurrentUserAdmin = dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx,
                    dataCollection, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
        }
        // Built outside the transaction from the collection loaded inside it.
        return new DataCollection.DataCollectionSettings(dataCollection, isCurrentUserAdmin);
    }

    /**
     * Full replacement of a collection's settings; needs ADMIN and every field below in the body.
     */
    @AuditedCall({"msgType", "data-collection-update", "dataCollectionId", "${dataCollectionId}"})
    @ResponseBody
    @RequestMapping(value = "/{dataCollectionId:.+}", method = RequestMethod.PUT)
    public ResponseMessage updateDataCollectionSettings(HttpServletRequest req,
                @PathVariable String dataCollectionId, @RequestBody DataCollection.DataCollectionSettings settings)
            throws DKUSecurityException, IOException {
        // The path id overrides any id sent in the body.
        settings.id = dataCollectionId;

        require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");
        // Description may be empty but not null, whereas displayName and color must be non-blank.
        require(settings.description != null, "Required field 'description' is missing");
        require(StringUtils.isNotBlank(settings.color), "Required field 'color' is missing");
        require(settings.tags != null, "Required field 'tags' is missing");
        require(settings.permissions != null, "Required field 'permissions' is missing");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            // ADMIN, not WRITE, is needed to change metadata and permissions.
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection,
                    Privileges.DataCollectionLevelPrivilegeType.ADMIN);

            UIDataCollection.MetadataInfo metadataInfo = new UIDataCollection.MetadataInfo(
                    settings.displayName, settings.description, settings.color, settings.tags);
            // Metadata and permissions are updated on the same object in one transaction, so the
            // single commit below covers both.
            dataCollectionsService.updateMetadata(dataCollection, metadataInfo);
            dataCollectionsService.updatePermissions(dataCollection, settings.permissions);

            transaction.commit(String.format("Updated data collection '%s", dataCollectionId));
        }
        return new ResponseMessage(String.format("Updated data collection '%s", dataCollectionId));
    }

    /**
     * Deletes a collection; needs ADMIN on it.
     */
    @AuditedCall({"msgType", "data-collection-delete", "dataCollectionId", "${dataCollectionId}"})
    @ResponseBody
    @RequestMapping(value = "/{dataCollectionId:.+}", method = RequestMethod.DELETE)
    public ResponseMessage deleteDataCollection(HttpServletRequest req,
                @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DataCollection dataCollect = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(
                    authCtx, dataCollect, Privileges.DataCollectionLevelPrivilegeType.ADMIN);

            // Deletion precedes the commit; a failure in delete skips the commit.
            dataCollectionsService.delete(dataCollect);
            transaction.commit("Deleted data collection " + dataCollectionId);
        }
        return new ResponseMessage(String.format("Deleted data collection '%s'", dataCollectionId));
    }

    /**
     * Lists a collection's items as references; needs READ on the collection.
     */
    @AuditedCall({"msgType", "data-collection-get-items", "dataCollectionId", "${dataCollectionId}"})
    @ResponseBody
    @RequestMapping(value = "/{dataCollectionId}/objects", method = RequestMethod.GET)
    public List<AbstractDataCollectionItemRef> getDataCollectionItems(HttpServletRequest req,
        @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
        List<AbstractDataCollectionItem> items;
        try(Transaction transaction = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            DataCollection dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection,
                    Privileges.DataCollectionLevelPrivilegeType.READ);

            // Items are fetched with the caller's context, then turned into refs after the
            // transaction closes.
            items = dataCollectionsService.getDataCollectionItemsFiltered(authCtx, dataCollection);
        }
        return items.stream().map(AbstractDataCollectionItem::getRef).collect(Collectors.toList());
    }

    /**
     * Adding needs three checks to pass in turn: the global publish permission, WRITE on the
     * collection, and PUBLISH_TO_DATA_COLLECTIONS on the dataset's project.
     */
    @AuditedCall({"msgType", "data-collection-add-object", "dataCollectionId", "${dataCollectionId}",
            "itemRef", "${itemRef}"})
    @ResponseBody
    @RequestMapping(value = "/{dataCollectionId}/objects", method = RequestMethod.POST)
    public ResponseMessage addObjectToDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                     @RequestBody AbstractDataCollectionItemRef itemRef)
            throws DKUSecurityException, IOException {
        String message;
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (!authCtx.getPermissions().mayPublishToDataCollections()) {
                throw new SecurityException("You may not publish objects to data collections");
            }
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection,
                    Privileges.DataCollectionLevelPrivilegeType.WRITE);

            // Only datasets can be added to a data collection
            if (!(itemRef instanceof AbstractDataCollectionItemRef.DatasetRef)) {
                // Any other ref type, such as a non-dataset object, is reported as a malformed
                // request.
                throw new DKUControllerBase.MalformedRequestException(String.format("Unexpected type for item %s", itemRef));
            }

            AbstractDataCollectionItemRef.DatasetRef datasetRef = (AbstractDataCollectionItemRef.DatasetRef) itemRef;
            // Both fields are checked after the collection privilege check, so a caller without
            // WRITE gets a privilege error even for an incomplete ref.
            require(datasetRef.projectKey != null, "Required field 'projectKey' is missing from itemRef");
            require(datasetRef.id != null, "Required field 'id' is missing from itemRef");

            projectPermissionsService.checkProjectPrivileges(
                    authCtx, datasetRef.projectKey, Privileges.ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS);
            // addDatasets takes a list, so the single ref is wrapped; modified is false when the
            // dataset was already in the collection.
            boolean modified = dataCollectionsService.addDatasets(dataCollectionId,
                    Collections.singletonList(
                            new TaggableObjectsService.TaggableObjectRef(datasetRef.projectKey,
                                    ITaggingService.TaggableType.DATASET, datasetRef.id))).modified;
            // For example, adding a dataset already present yields the "already in" message and a
            // successful response.
            message = String.format(modified ? "Added item %s to data collection '%s'" : "Item  %s is already in data collection '%s'",
                    itemRef, dataCollectionId);
            // On a no-op the transaction closes without a commit, yet the request still returns
            // normally.
            if (modified) {
                transaction.commit(message);
            }
        }

        return new ResponseMessage(message);
    }

    /**
     * Removes one dataset, identified by project key and dataset name in the path; needs WRITE on
     * the collection.
     */
    @AuditedCall({"msgType", "data-collection-remove-dataset", "dataCollectionId", "${dataCollectionId}",
            "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @ResponseBody
    @RequestMapping(value = "/{dataCollectionId}/objects/dataset/{projectKey}/{datasetName}", method = RequestMethod.DELETE)
    public ResponseMessage removeDatasetFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                           @PathVariable String projectKey,  @PathVariable String datasetName)
            throws DKUSecurityException, IOException {
        // Rejects empty or whitespace-only path values before any auth lookup or transaction.
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(datasetName), "Required field 'datasetName' is missing");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(
                    authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.WRITE);

            // A DatasetRef built from the path values, used both for the membership check and for
            // removal.
            AbstractDataCollectionItemRef.DatasetRef datasetRef = new AbstractDataCollectionItemRef.DatasetRef(projectKey, datasetName);
            // Membership is verified before removeItem is called, after the WRITE check.
            dataCollectionPermissionsService.checkDataCollectionActuallyContainsItem(dataCollection, datasetRef);
            dataCollectionsService.removeItem(dataCollection, datasetRef);
            // The commit message quotes the dataset as project.name, e.g. 'P1.orders', while the
            // response below omits those quotes.
            transaction.commit(String.format("Removed dataset '%s.%s' from data collection '%s'",
                    projectKey, datasetName, dataCollectionId));
        }
        return new ResponseMessage(String.format("Removed dataset %s.%s from data collection '%s'",
                projectKey, datasetName, dataCollectionId));
    }
}
