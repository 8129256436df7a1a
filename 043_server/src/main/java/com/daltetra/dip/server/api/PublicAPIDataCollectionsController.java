/*
 * Exposes a REST API under /publicapi/data-collections to list, create, read, update and delete
 * data collections, and to add items to them or remove items from them. Each handler resolves the
 * caller, opens a read or write transaction, loads the collection and checks a collection-level
 * privilege before calling DataCollectionsService. Reads need READ, settings changes and deletion
 * need ADMIN, and item changes need WRITE. Write handlers resolve the auth context before opening
 * the transaction, because the write transaction is begun as that logged-in user. The four
 * per-type item removal routes check their path variables and then share one private helper.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase.MalformedRequestException;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.AgentToolRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.DataCollectionItemType;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.DatasetRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.ProjectTaggableObjectRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.SavedModelRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.SemanticModelRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollection.DataCollectionSettings;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.datacollections.DataCollectionsService.AssetTypePublicAPI;
import com.daltetra.dip.datacollections.DataCollectionsService.DataCollectionItemPublicAPI;
import com.daltetra.dip.datacollections.UIDataCollection.ListItemWithDetails;
import com.daltetra.dip.datacollections.UIDataCollection.MetadataInfo;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.DataCollectionLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.EnumUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handlers rely on the require and writeJSON helpers of PublicAPIControllerBase: require for
 * request validation, and writeJSON for the body of the create response.
 */
@Controller
@RequestMapping("/publicapi/data-collections")
public class PublicAPIDataCollectionsController extends PublicAPIControllerBase {

    /**
     * Read handlers call getTicketOrKey inside their read transaction. Write handlers call
     * getTicketOrKey_NT before opening the transaction, because beginWriteAsLoggedInUser takes the
     * resulting context as its argument.
     */
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Used only when adding an item, to check the publish privilege on the project the item comes
     * from.
     */
    @Autowired
    private IPermissionsService projectPermissionsService;

    @Autowired
    private DataCollectionsService dataCollectionsService;

    /**
     * Enforces READ, WRITE or ADMIN on a collection, and on removal also checks that the item is
     * in the collection and visible to the caller.
     */
    @Autowired
    private DataCollectionPermissionsService dataCollectionPermissionsService;

    /**
     * Only the create handler emits an event through this service; the other handlers are audited
     * through their AuditedCall annotation.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    // --------------------------------------------- Data collections -----------------------------------------------

    @AuditedCall(value = {"msgType", "data-collections-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public @ResponseBody List<ListItemWithDetails> listDataCollections(HttpServletRequest req) throws IOException, DKUSecurityException {
        // The caller is resolved inside the read transaction. Both the readable-collection lookup
        // and the building of the detailed list items run before the transaction closes, so the
        // returned list is complete when it leaves the block.
        try(Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            return dataCollectionsService.buildListItemsWithDetails(dataCollectionsService.listReadableUnsafe(authCtx));
        }
    }

    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public @ResponseBody void createDataCollection(HttpServletRequest req, HttpServletResponse resp, @RequestBody DataCollectionSettings dataCollection) throws IOException, DKUSecurityException {
        // Validation of the body runs before any auth lookup or transaction. A null, empty or
        // whitespace-only displayName is rejected at once, while id may be left out.
        require(StringUtils.isNotBlank(dataCollection.displayName), "Required field 'displayName' is missing");

        // Resolved outside the transaction because beginWriteAsLoggedInUser below needs it.
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        String createdId;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Only users can operate on data collections
            if(authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateDataCollections()) {
                // A project-scoped configurable API key is refused even if its permissions would
                // allow creation; every other caller still needs mayCreateDataCollections.
                throw new SecurityException("You may not create new data collections");
            }

            // The format check applies only when an id is supplied; a null or blank id skips it.
            if(StringUtils.isNotBlank(dataCollection.id) && !DataCollectionsService.isValidDataCollectionId(dataCollection.id)) {
                throw new MalformedRequestException("Field 'id' is invalid, expected 8 alphanumeric characters");
            }

            // This runs in the same write transaction as the creation below, so an id already in
            // use is rejected before createDataCollection is reached.
            if(dataCollectionsService.getOrNullUnsafe(dataCollection.id) != null) {
                throw new MalformedRequestException(String.format("Data collection %s already exists", dataCollection.id));
            }

            // Everything after this line uses the id returned by the service, not the id in the
            // request body.
            createdId = dataCollectionsService.createDataCollection(authCtx, new DataCollection(dataCollection)).id;
            // The 201 status is set before commit, but the JSON body is written only after the
            // transaction block has closed.
            resp.setStatus(HttpServletResponse.SC_CREATED);
            t.commit("Created data collection " + createdId);

            // Placed after the commit, so if commit throws, this line is never reached and no
            // event is emitted.
            auditTrailService.generic("data-collection-create").with("id", createdId).emit();
        }

        // The message and id echo the id the service returned, so a request without an id still
        // learns the id it got.
        writeJSON(resp, new ResponseMessageWithId(createdId, String.format("Created data collection '%s'", createdId)));
    }

    @AuditedCall(value = {"msgType", "data-collection-get-settings", "dataCollectionId", "${dataCollectionId}"})
    @RequestMapping(value = {"/{dataCollectionId:.+}"}, method = RequestMethod.GET)
    public @ResponseBody DataCollectionSettings getDataCollectionSettings(HttpServletRequest req, @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
        // Declared outside the try so both values survive the read transaction and can be used to
        // build the response after it closes.
        DataCollection dataCollection;
        boolean isCurrentUserAdmin;
        try(Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);
            // READ is enforced and throws on failure, whereas ADMIN is only probed as a boolean. A
            // reader without admin rights therefore still receives the settings, with the admin
            // flag false.
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, DataCollectionLevelPrivilegeType.READ);
            isCurrentUserAdmin = dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx, dataCollection, DataCollectionLevelPrivilegeType.ADMIN);
        }

        // Built after the read transaction has closed, from the collection loaded inside it.
        return new DataCollectionSettings(dataCollection, isCurrentUserAdmin);
    }

    @AuditedCall(value = {"msgType", "data-collection-update", "dataCollectionId", "${dataCollectionId}"})
    @RequestMapping(value = {"/{dataCollectionId:.+}"}, method = RequestMethod.PUT)
    public @ResponseBody ResponseMessage updateDataCollectionSettings(HttpServletRequest req, @PathVariable String dataCollectionId, @RequestBody DataCollectionSettings dataCollectionSettings) throws DKUSecurityException, IOException {
        // The body's id is replaced by the path id before anything else reads it, so the path
        // alone decides which collection is updated.
        dataCollectionSettings.id = dataCollectionId;
        require(StringUtils.isNotBlank(dataCollectionSettings.displayName), "Required field 'displayName' is missing");
        // Description only has to be non-null, so an empty string passes, while displayName and
        // color must contain non-whitespace text. A body that leaves out tags or permissions is
        // rejected.
        require(dataCollectionSettings.description != null, "Required field 'description' is missing");
        require(StringUtils.isNotBlank(dataCollectionSettings.color), "Required field 'color' is missing");
        require(dataCollectionSettings.tags != null, "Required field 'tags' is missing");
        require(dataCollectionSettings.permissions != null, "Required field 'permissions' is missing");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // ADMIN, not WRITE, is required to change metadata and permissions.
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, DataCollectionLevelPrivilegeType.ADMIN);
            MetadataInfo metadataInfo = new MetadataInfo(dataCollectionSettings.displayName, dataCollectionSettings.description, dataCollectionSettings.color, dataCollectionSettings.tags);

            // Metadata and permissions are both updated before the single commit, so an exception
            // from either call means the commit line is never reached.
            dataCollectionsService.updateMetadata(dataCollection, metadataInfo);
            dataCollectionsService.updatePermissions(dataCollection, dataCollectionSettings.permissions);

            t.commit(String.format("Updated data collection '%s", dataCollectionId));
        }

        return new ResponseMessage(String.format("Updated data collection '%s", dataCollectionId));
    }

    @AuditedCall(value = {"msgType", "data-collection-delete", "dataCollectionId", "${dataCollectionId}"})
    @RequestMapping(value = {"/{dataCollectionId:.+}"}, method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage deleteDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            // Deletion requires ADMIN, the same level as a settings update.
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, DataCollectionLevelPrivilegeType.ADMIN);
            dataCollectionsService.delete(dataCollection);
            t.commit("Deleted data collection " + dataCollectionId);
        }

        return new ResponseMessage(String.format("Deleted data collection '%s'", dataCollectionId));
    }

    // --------------------------------------------- Data collection items -----------------------------------------------

    @AuditedCall(value = {"msgType", "data-collection-get-items", "dataCollectionId", "${dataCollectionId}"})
    @RequestMapping(value = {"/{dataCollectionId}/objects"}, method = RequestMethod.GET)
    public @ResponseBody List<DataCollectionItemPublicAPI> getDataCollectionItems(HttpServletRequest req, @PathVariable String dataCollectionId, @RequestParam(required = false) String filterType) throws DKUSecurityException, IOException {
        // Stays null when the query parameter is absent; null is passed on to the service as "no
        // type filter".
        AssetTypePublicAPI itemTypeFilter = null;
        if(filterType != null) {

            // A parameter that is present but blank, such as filterType= with nothing after it, is
            // rejected, unlike an absent one.
            if(StringUtils.isBlank(filterType)) {
                throw new MalformedRequestException("Filter type must either be unset or have a value");
            }

            // EnumUtils.isValidEnum is case-sensitive and returns false for unknown names, so
            // valueOf below cannot throw. A lowercase spelling of a valid constant name is
            // rejected here.
            if(!EnumUtils.isValidEnum(AssetTypePublicAPI.class, filterType)) {
                throw new MalformedRequestException(String.format("Filter type %s is invalid", filterType));
            }

            itemTypeFilter = AssetTypePublicAPI.valueOf(filterType);
        }

        List<DataCollectionItemPublicAPI> items;
        // The filter is validated above, before any transaction is opened or the caller is
        // resolved.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            DataCollection dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);
            // Only READ on the collection is required here; the service call below filters
            // individual items using the same auth context.
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, DataCollectionLevelPrivilegeType.READ);

            // Filter invisible items out
            items = dataCollectionsService.getDataCollectionItemsRefFiltered_T(authCtx, dataCollection, itemTypeFilter);
        }

        return items;
    }

    @AuditedCall(value = {"msgType", "data-collection-add-object", "dataCollectionId", "${dataCollectionId}", "itemRef", "${itemRef}"})
    @RequestMapping(value = {"/{dataCollectionId}/objects"}, method = RequestMethod.POST)
    public @ResponseBody ResponseMessage addObjectToDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId, @RequestBody AbstractDataCollectionItemRef itemRef) throws DKUSecurityException, IOException {
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        String responseMessage;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The caller's global publish permission is checked first, before the collection is
            // even loaded.
            if(!authCtx.getPermissions().mayPublishToDataCollections()) {
                throw new SecurityException("You may not publish objects to data collections");
            }

            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            // WRITE on the collection is needed here, and the project-level publish privilege is
            // checked later; both must pass.
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, DataCollectionLevelPrivilegeType.WRITE);

            TaggableObjectRef toRef;
            // Each of the four handled types reads projectKey and id through a
            // ProjectTaggableObjectRef cast and maps to the TaggableType of the same name. Any
            // other type ends in an IncompatibleClassChangeError rather than a request error.
            switch (itemRef.getType()) {
                case DATASET:
                    toRef = new TaggableObjectRef(((ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.DATASET, ((ProjectTaggableObjectRef) itemRef).id);
                    break;
                case SAVED_MODEL:
                    toRef = new TaggableObjectRef(((ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.SAVED_MODEL, ((ProjectTaggableObjectRef) itemRef).id);
                    break;
                case AGENT_TOOL:
                    toRef = new TaggableObjectRef(((ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.AGENT_TOOL, ((ProjectTaggableObjectRef) itemRef).id);
                    break;
                case SEMANTIC_MODEL:
                    toRef = new TaggableObjectRef(((ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.SEMANTIC_MODEL, ((ProjectTaggableObjectRef) itemRef).id);
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }

            // These checks run on the built ref, so a body without projectKey or id is rejected
            // before the project privilege check uses projectKey.
            require(toRef.projectKey != null, "Required field 'projectKey' is missing from itemRef");
            require(toRef.id != null, "Required field 'id' is missing from itemRef");

            // Make sure the user may publish objects of this project to data collections
            projectPermissionsService.checkProjectPrivileges(authCtx, toRef.projectKey, ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS);
            // The item is passed as a one-element list. The modified flag is false when nothing
            // changed, for example when the item is already in the collection.
            boolean modified =  dataCollectionsService.addObjects(dataCollectionId, Collections.singletonList(toRef)).modified;
            // The same text serves as the commit message and the response. The second format
            // string handles the already-present case.
            responseMessage = String.format(modified ? "Added item %s to data collection '%s'" : "Item  %s is already in data collection '%s'", itemRef, dataCollectionId);

            // Only commit on modification
            if(modified) {
                // When nothing changed, the transaction closes without a commit, and the caller
                // still gets a normal response with the already-present message.
                t.commit(responseMessage);
            }
        }

        return new ResponseMessage(responseMessage);
    }

    /**
     * Shared by the four typed DELETE routes, which check their path variables before calling it.
     * The method is private and has no route of its own.
     */
    private ResponseMessage removeObjectFromDataCollection(HttpServletRequest req, String dataCollectionId, String projectKey, String id, DataCollectionItemType type) throws DKUSecurityException, IOException {
        // Resolved before the write transaction for the same reason as in the public write
        // handlers.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, DataCollectionLevelPrivilegeType.WRITE);

            AbstractDataCollectionItemRef itemRef;
            // Builds the typed ref from the path parts for the same four types that adding
            // supports; any other type ends in an Error.
            switch (type) {
                case DATASET:
                    itemRef = new DatasetRef(projectKey, id);
                    break;
                case SAVED_MODEL:
                    itemRef = new SavedModelRef(projectKey, id);
                    break;
                case AGENT_TOOL:
                    itemRef = new AgentToolRef(projectKey, id);
                    break;
                case SEMANTIC_MODEL:
                    itemRef = new SemanticModelRef(projectKey, id);
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }

            // Make sure that the user can actually read the item before removing it
            dataCollectionPermissionsService.checkDataCollectionActuallyContainsItem(dataCollection, itemRef);
            // Membership is checked before visibility, so an item that is not in the collection
            // fails at the first check whatever the caller can see.
            dataCollectionPermissionsService.checkItemVisibility(authCtx, itemRef);

            // Removal is reached only after the WRITE, membership and visibility checks have all
            // passed, and it is committed in the same transaction.
            dataCollectionsService.removeItem(dataCollection, itemRef);
            t.commit(String.format("Removed %s '%s.%s' from data collection '%s'", type, projectKey, itemRef, dataCollectionId));
        }

        // The response uses the raw id from the path, whereas the commit message above formats
        // itemRef itself.
        return new ResponseMessage(String.format("Removed %s %s.%s from data collection '%s'", type, projectKey, id, dataCollectionId));
    }

    @AuditedCall(value = {"msgType", "data-collection-remove-dataset", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = {"/{dataCollectionId}/objects/dataset/{projectKey}/{datasetName}"}, method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage removeDatasetFromDataCollection(HttpServletRequest req,
                                                                         @PathVariable String dataCollectionId,
                                                                         @PathVariable String projectKey,
                                                                         @PathVariable String datasetName
    ) throws DKUSecurityException, IOException {
        // Blank path segments are rejected before any auth lookup or transaction, as in the other
        // three typed removal routes.
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(datasetName), "Required field 'datasetName' is missing");

        // The dataset name is passed as the item id with type DATASET.
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, datasetName, DataCollectionItemType.DATASET);
    }

    @AuditedCall(value = {"msgType", "data-collection-remove-saved-model", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}"})
    @RequestMapping(value = {"/{dataCollectionId}/objects/saved-model/{projectKey}/{savedModelId}"}, method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage removeSavedModelFromDataCollection(HttpServletRequest req,
                                                                            @PathVariable String dataCollectionId,
                                                                            @PathVariable String projectKey,
                                                                            @PathVariable String savedModelId
    ) throws DKUSecurityException, IOException {
        // Same validation as the dataset route, applied to the saved model id.
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(savedModelId), "Required field 'savedModelId' is missing");

        // The saved model id is passed as the item id with type SAVED_MODEL.
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, savedModelId, DataCollectionItemType.SAVED_MODEL);
    }

    @AuditedCall(value = {"msgType", "data-collection-remove-agent-tool", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "agentToolId", "${agentToolId}"})
    @RequestMapping(value = {"/{dataCollectionId}/objects/agent-tool/{projectKey}/{agentToolId}"}, method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage removeAgentToolFromDataCollection(HttpServletRequest req,
                                                                           @PathVariable String dataCollectionId,
                                                                           @PathVariable String projectKey,
                                                                           @PathVariable String agentToolId
    ) throws DKUSecurityException, IOException {
        // Same validation as the dataset route, applied to the agent tool id.
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(agentToolId), "Required field 'agentToolId' is missing");

        // The agent tool id is passed as the item id with type AGENT_TOOL.
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, agentToolId, DataCollectionItemType.AGENT_TOOL);
    }

    @AuditedCall(value = {"msgType", "data-collection-remove-semantic-model", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @RequestMapping(value = {"/{dataCollectionId}/objects/semantic-model/{projectKey}/{semanticModelId}"}, method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage removeSemanticModelFromDataCollection(HttpServletRequest req,
                                                                               @PathVariable String dataCollectionId,
                                                                               @PathVariable String projectKey,
                                                                               @PathVariable String semanticModelId
    ) throws DKUSecurityException, IOException {
        // Same validation as the dataset route, applied to the semantic model id.
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(semanticModelId), "Required field 'semanticModelId' is missing");

        // The semantic model id is passed as the item id with type SEMANTIC_MODEL.
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, semanticModelId, DataCollectionItemType.SEMANTIC_MODEL);
    }
}
