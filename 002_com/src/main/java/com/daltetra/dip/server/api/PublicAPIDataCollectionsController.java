/*
 * Exposes data collections over HTTP: listing, creating, reading, updating and deleting
 * collections, and listing, adding and removing the project objects they hold. Each handler
 * resolves the caller's auth context from the request and opens either a read transaction or a
 * write transaction run as that caller. It then loads the collection, checks a collection-level
 * privilege (READ, WRITE or ADMIN) and delegates to DataCollectionsService. Writes are committed
 * explicitly inside the try block, and the add route skips the commit when nothing changed. The
 * six typed DELETE routes validate their path variables and funnel into one private helper that
 * rebuilds the matching item reference.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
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
 * - Route for listing / creating data collections collection: GET/POST /publicapi/data-collections/
 * - Route for reading / updating / deleting data collection: GET/PUT/DELETE /publicapi/data-collections/{id}
 * - Route for listing objects in data collection: GET /publicapi/data-collections/{id}/objects
 * - Route for adding/removing objects in data collection: POST /publicapi/data-collections/{id}/objects ; DELETE /publicapi/data-collections/{id}/objects/dataset/{projectKey}/{dataset}
 */

@Controller
@RequestMapping(value = "/publicapi/data-collections")
public class PublicAPIDataCollectionsController extends PublicAPIControllerBase {
    /**
     * Resolves the caller's auth context from each request.
     */
    @Autowired
    private MetaAuthService authService;

    /**
     * Opens the read and write transactions that scope every handler, including the shared removal
     * helper.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Used only for the project-level publish check when an object is added.
     */
    @Autowired
    private IPermissionsService projectPermissionsService;

    /**
     * Backs every lookup and change to collections and their items.
     */
    @Autowired
    private DataCollectionsService dataCollectionsService;

    /**
     * Checks collection-level privileges, and for removal also item membership and visibility.
     */
    @Autowired
    private DataCollectionPermissionsService dataCollectionPermissionsService;

    /**
     * Used only for the create event, which is emitted by hand rather than through an annotation.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Returns detailed summaries of the collections the caller may read; readability is decided
     * inside listReadableUnsafe, so this handler makes no privilege check of its own.
     */
    @AuditedCall(value = {"msgType", "data-collections-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @ResponseBody
    public List<UIDataCollection.ListItemWithDetails> listDataCollections(HttpServletRequest req) throws IOException, DKUSecurityException {
        // The auth lookup and the listing both run inside the read transaction, which
        // try-with-resources closes even when either call throws.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            return dataCollectionsService.buildListItemsWithDetails(dataCollectionsService.listReadableUnsafe(authCtx));
        }
    }

    /**
     * The audit event needs the new id, which exists only after creation, so it is emitted below
     * rather than declared in the annotation.
     */
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    @ResponseBody
    public void createDataCollection(HttpServletRequest req, HttpServletResponse resp, @RequestBody DataCollection.DataCollectionSettings settings) throws IOException, DKUSecurityException {
        // A missing or whitespace-only displayName is rejected before any auth lookup or
        // transaction starts.
        require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");

        // The context is resolved before the transaction because beginWriteAsLoggedInUser needs
        // it; a context of any class other than DSSAuthCtx fails the cast with ClassCastException.
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        String id;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Project-scoped configurable API keys are refused whatever their permissions; every
            // other caller needs the create permission.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateDataCollections()) {
                throw new SecurityException("You may not create new data collections");
            }
            // The id is optional; a blank id skips the format check, and a non-blank one must pass
            // isValidDataCollectionId.
            if (StringUtils.isNotBlank(settings.id) && !DataCollectionsService.isValidDataCollectionId(settings.id)) {
                throw new DKUControllerBase.MalformedRequestException("Field 'id' is invalid, expected 8 alphanumeric characters");
            }
            // A duplicate id is reported as a malformed request instead of replacing the existing
            // collection.
            if (dataCollectionsService.getOrNullUnsafe(settings.id) != null) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Data collection %s already exists", settings.id));
            }
            // The response uses the id of the returned collection, not settings.id, since the
            // caller may have left the id blank.
            DataCollection dataCollection = dataCollectionsService.createDataCollection(authCtx, new DataCollection(settings));
            id = dataCollection.id;
            // The 201 status is set before writeJSON writes the body, because a servlet status
            // must be set before the response is committed.
            resp.setStatus(HttpServletResponse.SC_CREATED);
            t.commit("Created data collection " + id);
            // Emitted only after commit returns, so a failing commit produces no create event.
            auditTrailService.generic("data-collection-create").with("id", id).emit();
        }
        // The body is written after the transaction has closed.
        writeJSON(resp, new ResponseMessageWithId(id, String.format("Created data collection '%s'", id)));
    }

    /**
     * Requires READ; the ADMIN check is not enforced, and its result is only passed to the
     * settings constructor, so readers without ADMIN still get a response. The .+ pattern keeps
     * dots inside the captured id.
     */
    @AuditedCall(value = {"msgType", "data-collection-get-settings", "dataCollectionId", "${dataCollectionId}"})
    @RequestMapping(value = "/{dataCollectionId:.+}", method = RequestMethod.GET)
    @ResponseBody
    public DataCollection.DataCollectionSettings getDataCollectionSettings(HttpServletRequest req, @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
        DataCollection dataCollection;
        boolean isCurrentUserAdmin;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);

            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.READ);
            isCurrentUserAdmin = dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
        }
        // Built after the read transaction has closed, from the collection loaded inside it.
        return new DataCollection.DataCollectionSettings(dataCollection, isCurrentUserAdmin);
    }

    /**
     * Requires ADMIN; metadata and then permissions are written in one write transaction with a
     * single commit.
     */
    @AuditedCall(value = {"msgType", "data-collection-update", "dataCollectionId", "${dataCollectionId}"})
    @RequestMapping(value = "/{dataCollectionId:.+}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseMessage updateDataCollectionSettings(HttpServletRequest req, @PathVariable String dataCollectionId, @RequestBody DataCollection.DataCollectionSettings settings) throws DKUSecurityException, IOException {
        // The id from the path overrides any id in the body.
        settings.id = dataCollectionId;
        // All five fields are checked before the transaction opens, so a partial body fails
        // without any write. Description may be empty but not null, while displayName and color
        // must be non-blank.
        require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");
        require(settings.description != null, "Required field 'description' is missing");
        require(StringUtils.isNotBlank(settings.color), "Required field 'color' is missing");
        require(settings.tags != null, "Required field 'tags' is missing");
        require(settings.permissions != null, "Required field 'permissions' is missing");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);

            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.ADMIN);

            // The four descriptive fields travel together in MetadataInfo, while permissions go
            // through their own call.
            UIDataCollection.MetadataInfo metadataInfo = new UIDataCollection.MetadataInfo(settings.displayName, settings.description, settings.color, settings.tags);
            dataCollectionsService.updateMetadata(dataCollection, metadataInfo);
            dataCollectionsService.updatePermissions(dataCollection, settings.permissions);

            t.commit(String.format("Updated data collection '%s", dataCollectionId));
        }
        return new ResponseMessage(String.format("Updated data collection '%s", dataCollectionId));
    }

    /**
     * Only ADMIN holders may delete, the same privilege that update requires.
     */
    @AuditedCall(value = {"msgType", "data-collection-delete", "dataCollectionId", "${dataCollectionId}"})
    @RequestMapping(value = "/{dataCollectionId:.+}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage deleteDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
            dataCollectionsService.delete(dataCollection);
            t.commit("Deleted data collection " + dataCollectionId);
        }
        return new ResponseMessage(String.format("Deleted data collection '%s'", dataCollectionId));
    }

    /**
     * Lists the collection's items, optionally narrowed to one asset type given by the filterType
     * query parameter.
     */
    @AuditedCall(value = {"msgType", "data-collection-get-items", "dataCollectionId", "${dataCollectionId}"})
    @RequestMapping(value = "/{dataCollectionId}/objects", method = RequestMethod.GET)
    @ResponseBody
    public List<DataCollectionsService.DataCollectionItemPublicAPI> getDataCollectionItems(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                                    @RequestParam(required = false) String filterType) throws DKUSecurityException, IOException {
        DataCollectionsService.AssetTypePublicAPI itemTypeFilter = null;
        // An absent parameter means no filter, and itemTypeFilter stays null. An empty or blank
        // value is rejected. Any other value must equal an AssetTypePublicAPI constant name
        // exactly, case included, so a lowercase spelling of a valid constant is refused.
        if (filterType != null) {
            if (StringUtils.isBlank(filterType)) {
                throw new DKUControllerBase.MalformedRequestException("Filter type must either be unset or have a value");
            }
            if (!EnumUtils.isValidEnum(DataCollectionsService.AssetTypePublicAPI.class, filterType)) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Filter type %s is invalid", filterType));
            }
            // valueOf cannot throw here, because isValidEnum has just matched the same name.
            itemTypeFilter = DataCollectionsService.AssetTypePublicAPI.valueOf(filterType);
        }

        // Validation above runs before the transaction, so a bad filter never opens one. READ on
        // the collection is enough, and a null filter returns items of every type.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            DataCollection dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.READ);
            return dataCollectionsService.getDataCollectionItemsRefFiltered_T(authCtx, dataCollection, itemTypeFilter);
        }
    }

    /**
     * Adding needs three grants, checked in this order: the caller's own publish permission, WRITE
     * on the collection, and PUBLISH_TO_DATA_COLLECTIONS on the project that owns the object.
     */
    @AuditedCall(value = {"msgType", "data-collection-add-object", "dataCollectionId", "${dataCollectionId}", "itemRef", "${itemRef}"})
    @RequestMapping(value = "/{dataCollectionId}/objects", method = RequestMethod.POST)
    @ResponseBody
    public ResponseMessage addObjectToDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId, @RequestBody AbstractDataCollectionItemRef itemRef) throws DKUSecurityException, IOException {
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        String responseMessage;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Checked first, before the collection is even loaded.
            if (!authCtx.getPermissions().mayPublishToDataCollections()) {
                throw new SecurityException("You may not publish objects to data collections");
            }
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.WRITE);

            // Every branch casts to ProjectTaggableObjectRef, so a body of any other class fails
            // with ClassCastException. The switch has no default, so each new item type needs a
            // branch here. KNOWLEDGE_BANK is the one type mapped to a differently named taggable
            // type, RETRIEVABLE_KNOWLEDGE.
            TaggableObjectsService.TaggableObjectRef toRef = switch (itemRef.getType()) {
                case DATASET ->
                        new TaggableObjectsService.TaggableObjectRef(((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.DATASET, ((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).id);
                case SAVED_MODEL ->
                        new TaggableObjectsService.TaggableObjectRef(((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.SAVED_MODEL, ((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).id);
                case AGENT_TOOL ->
                        new TaggableObjectsService.TaggableObjectRef(((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.AGENT_TOOL, ((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).id);
                case SEMANTIC_MODEL ->
                        new TaggableObjectsService.TaggableObjectRef(((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.SEMANTIC_MODEL, ((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).id);
                case MANAGED_FOLDER ->
                        new TaggableObjectsService.TaggableObjectRef(((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.MANAGED_FOLDER, ((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).id);
                case KNOWLEDGE_BANK ->
                        new TaggableObjectsService.TaggableObjectRef(((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, ((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).id);
                case AGENT_SKILL ->
                        new TaggableObjectsService.TaggableObjectRef(((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).projectKey, ITaggingService.TaggableType.AGENT_SKILL, ((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) itemRef).id);
            };

            // A null projectKey or id is caught only after mapping, because the body fields are
            // copied into the taggable reference first; this check keeps a null projectKey out of
            // the project privilege check.
            require(toRef.projectKey != null, "Required field 'projectKey' is missing from itemRef");
            require(toRef.id != null, "Required field 'id' is missing from itemRef");

            projectPermissionsService.checkProjectPrivileges(authCtx, toRef.projectKey, Privileges.ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS);

            // A singleton list adds just this reference, and modified reports whether the
            // collection actually changed.
            boolean modified = dataCollectionsService.addObjects(dataCollectionId, Collections.singletonList(toRef)).modified;
            // When the item is already present, modified is false and no commit is made. A
            // repeated POST of the same dataset therefore succeeds and returns the 'already in'
            // message.
            responseMessage = String.format(modified ? "Added item %s to data collection '%s'" : "Item  %s is already in data collection '%s'", itemRef, dataCollectionId);
            if (modified) {
                t.commit(responseMessage);
            }
        }
        return new ResponseMessage(responseMessage);
    }

    /**
     * Shared by every typed DELETE route. It loads the collection, requires WRITE and rebuilds a
     * typed item reference from the path values. It then checks that the collection holds the item
     * and that the caller can see it, and only then removes and commits. Unlike adding, it asks
     * for no personal or project-level publishing permission.
     */
    private ResponseMessage removeObjectFromDataCollection(HttpServletRequest req, String dataCollectionId, String projectKey, String id,
                                                                AbstractDataCollectionItemRef.DataCollectionItemType type) throws DKUSecurityException, IOException {
        // The context is kept as AuthCtx, so no cast is made here.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
            dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.WRITE);

            // Maps each item type to its reference class; with no default, every constant added to
            // DataCollectionItemType needs a branch here.
            AbstractDataCollectionItemRef itemRef = switch (type) {
                case DATASET -> new AbstractDataCollectionItemRef.DatasetRef(projectKey, id);
                case SAVED_MODEL -> new AbstractDataCollectionItemRef.SavedModelRef(projectKey, id);
                case SEMANTIC_MODEL -> new AbstractDataCollectionItemRef.SemanticModelRef(projectKey, id);
                case AGENT_TOOL -> new AbstractDataCollectionItemRef.AgentToolRef(projectKey, id);
                case MANAGED_FOLDER -> new AbstractDataCollectionItemRef.ManagedFolderRef(projectKey, id);
                case KNOWLEDGE_BANK -> new AbstractDataCollectionItemRef.KnowledgeBankRef(projectKey, id);
                case AGENT_SKILL -> new AbstractDataCollectionItemRef.AgentSkillRef(projectKey, id);
            };

            // Both checks come before removeItem, so if either throws, nothing is removed or
            // committed.
            dataCollectionPermissionsService.checkDataCollectionActuallyContainsItem(dataCollection, itemRef);
            dataCollectionPermissionsService.checkItemVisibility(authCtx, itemRef);

            dataCollectionsService.removeItem(dataCollection, itemRef);

            t.commit(String.format("Removed %s '%s.%s' from data collection '%s'", type, projectKey, itemRef, dataCollectionId));
        }
        // The response names the raw id taken from the path.
        return new ResponseMessage(String.format("Removed %s %s.%s from data collection '%s'", type, projectKey, id, dataCollectionId));
    }

    /**
     * Blank path values are rejected before any auth lookup, and the datasetName path value
     * becomes the item id.
     */
    @AuditedCall(
            value = {"msgType", "data-collection-remove-dataset", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{dataCollectionId}/objects/dataset/{projectKey}/{datasetName}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage removeDatasetFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                           @PathVariable String projectKey, @PathVariable String datasetName) throws DKUSecurityException, IOException {
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(datasetName), "Required field 'datasetName' is missing");
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, datasetName, AbstractDataCollectionItemRef.DataCollectionItemType.DATASET);
    }

    /**
     * Removes a saved model, passing savedModelId as the item id after the same blank checks.
     */
    @AuditedCall(
            value = {"msgType", "data-collection-remove-saved-model", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}"})
    @RequestMapping(value = "/{dataCollectionId}/objects/saved-model/{projectKey}/{savedModelId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage removeSavedModelFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                              @PathVariable String projectKey, @PathVariable String savedModelId) throws DKUSecurityException, IOException {
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(savedModelId), "Required field 'savedModelId' is missing");
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, savedModelId, AbstractDataCollectionItemRef.DataCollectionItemType.SAVED_MODEL);
    }

    /**
     * Removes a knowledge bank, passing knowledgeBankId as the item id after the same blank
     * checks.
     */
    @AuditedCall(
            value = {"msgType", "data-collection-remove-knowledge-bank", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = "/{dataCollectionId}/objects/knowledge-bank/{projectKey}/{knowledgeBankId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage removeKnowledgeBankFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                              @PathVariable String projectKey, @PathVariable String knowledgeBankId) throws DKUSecurityException, IOException {
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(knowledgeBankId), "Required field 'knowledgeBankId' is missing");
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, knowledgeBankId, AbstractDataCollectionItemRef.DataCollectionItemType.KNOWLEDGE_BANK);
    }

    /**
     * Removes an agent tool, passing agentToolId as the item id after the same blank checks.
     */
    @AuditedCall(
            value = {"msgType", "data-collection-remove-agent-tool", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "agentToolId", "${agentToolId}"})
    @RequestMapping(value = "/{dataCollectionId}/objects/agent-tool/{projectKey}/{agentToolId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage removeAgentToolFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                                    @PathVariable String projectKey, @PathVariable String agentToolId) throws DKUSecurityException, IOException {
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(agentToolId), "Required field 'agentToolId' is missing");
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, agentToolId, AbstractDataCollectionItemRef.DataCollectionItemType.AGENT_TOOL);
    }

    /**
     * Removes a semantic model, passing semanticModelId as the item id after the same blank
     * checks.
     */
    @AuditedCall(
            value = {"msgType", "data-collection-remove-semantic-model", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @RequestMapping(value = "/{dataCollectionId}/objects/semantic-model/{projectKey}/{semanticModelId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage removeSemanticModelFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                                    @PathVariable String projectKey, @PathVariable String semanticModelId) throws DKUSecurityException, IOException {
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(semanticModelId), "Required field 'semanticModelId' is missing");
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, semanticModelId, AbstractDataCollectionItemRef.DataCollectionItemType.SEMANTIC_MODEL);
    }

    /**
     * Removes an agent skill, passing agentSkillId as the item id after the same blank checks.
     */
    @AuditedCall(
            value = {"msgType", "data-collection-remove-agent-skill", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "agentSkillId", "${agentSkillId}"})
    @RequestMapping(value = "/{dataCollectionId}/objects/agent-skill/{projectKey}/{agentSkillId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage removeAgentSkillIdFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                            @PathVariable String projectKey, @PathVariable String agentSkillId) throws DKUSecurityException, IOException {
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(agentSkillId), "Required field 'agentSkillId' is missing");
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, agentSkillId, AbstractDataCollectionItemRef.DataCollectionItemType.AGENT_SKILL);
    }

    /**
     * Removes a managed folder, passing managedFolderId as the item id after the same blank
     * checks.
     */
    @AuditedCall(
            value = {"msgType", "data-collection-remove-managed-folder", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "managedFolderId", "${managedFolderId}"})
    @RequestMapping(value = "/{dataCollectionId}/objects/managed-folder/{projectKey}/{managedFolderId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage removeManagedFolderFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId,
                                                                    @PathVariable String projectKey, @PathVariable String managedFolderId) throws DKUSecurityException, IOException {
        require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
        require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
        require(StringUtils.isNotBlank(managedFolderId), "Required field 'managedFolderId' is missing");
        return removeObjectFromDataCollection(req, dataCollectionId, projectKey, managedFolderId, AbstractDataCollectionItemRef.DataCollectionItemType.MANAGED_FOLDER);
    }
}
