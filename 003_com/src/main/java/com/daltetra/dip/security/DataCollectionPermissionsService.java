/*
 * Decides what a caller may do with data collections and with the project objects they hold.
 * Privilege checks walk a collection's permission items and match the caller's user, the caller's
 * groups and an implicit all-users group. An admin flag implies write, and write implies read.
 * Visibility checks turn an item reference into a project object and ask ProjectsService; datasets
 * accept discover-level visibility, while other objects need read. The "has" and "is" methods
 * return booleans, the "check" methods throw UnauthorizedException, and the filter and NoThrows
 * variants log failures and answer false.
 */
package com.daltetra.dip.security;

import static com.daltetra.dip.security.Privileges.DataCollectionLevelPrivilegeType.READ;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.AgentSkillRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.AgentToolRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.DatasetRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.KnowledgeBankRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.ManagedFolderRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.SavedModelRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.SemanticModelRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.BasePermissions.PermissionItem;
import com.daltetra.dip.security.Privileges.DataCollectionLevelPrivilegeType;
import com.daltetra.dip.security.model.ConfigurablePublicAPIKey;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ProjectsService.ObjectVisibility;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataCollectionPermissionsService implements IDataCollectionPermissionsService {

    /**
     * Used only to list every collection when searching for those that contain a given object.
     */
    @Autowired
    DataCollectionsDAO dataCollectionsDAO;
    /**
     * Resolves the caller's visibility on the project object behind an item reference.
     */
    @Autowired
    ProjectsService projectsService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /** Check that the caller has all the given privileges on the given data collection */
    @Override
    public boolean hasDataCollectionPrivileges(AuthCtx authCtx, DataCollection dataCollection, DataCollectionLevelPrivilegeType... privileges) throws DKUSecurityException {
        // Stops at the first privilege not held. With no privileges passed, the loop never runs
        // and the answer is true.
        for (DataCollectionLevelPrivilegeType privilege : privileges) {
            if (!hasDataCollectionPrivilege(authCtx, dataCollection, privilege)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Never lets DKUSecurityException escape: the failure is logged and counted as "not allowed",
     * so the method can be called where a checked exception cannot propagate.
     */
    public boolean filterOnHasDataCollectionPrivileges(AuthCtx authCtx, DataCollection dataCollection, DataCollectionLevelPrivilegeType... privileges) {
        try {
            return hasDataCollectionPrivileges(authCtx, dataCollection, privileges);
        } catch (DKUSecurityException e) {
            logger.errorV(e, "Ignoring data collection [%s] after failing to retrieve permissions", dataCollection.id);
            return false;
        }
    }
    @Override
    public void checkDataCollectionPrivileges(AuthCtx authCtx, DataCollection dataCollection, DataCollectionLevelPrivilegeType... privileges) throws DKUSecurityException {
        if (!hasDataCollectionPrivileges(authCtx, dataCollection, privileges)) {
            // The requiredPrivileges detail carries every requested privilege, not just the one
            // that was missing.
            throw new UnauthorizedException("Action forbidden", "data-collections-authorization-failure").with("requiredPrivileges", StringUtils.join(privileges));
        }
    }

    @Override
    public void checkMayCreateDataCollections(DSSAuthCtx authCtx) throws UnauthorizedException {
        // This is an instance-level permission held by the caller, not a right on any particular
        // collection.
        if (!authCtx.getPermissions().mayCreateDataCollections()) {
            throw new UnauthorizedException("You may not create new data collections", "data-collections-create-denied");
        }
    }

    @Override
    public void checkMayPublishToDataCollections(DSSAuthCtx authCtx) throws UnauthorizedException {
        if (!authCtx.getPermissions().mayPublishToDataCollections()) {
            throw new UnauthorizedException("You may not publish objects to data collections", "data-collections-publish-denied");
        }
    }

    /**
     * Rejects a collection whose permission list names the all-users group while the instance
     * restricts user and group visibility. When that setting is off, the method returns without
     * checking anything.
     */
    public void checkAllUserGroupCanBeAdded(DataCollection dataCollection) throws DKUSecurityException, IOException {
        GeneralSettings gs = generalSettingsDAO.getUnsafe();
        if (gs.security.restrictUsersAndGroupsVisibility) {
            // Only the group field is compared, so the collection is rejected whatever flags that
            // item grants.
            if (dataCollection.permissions.stream().anyMatch(p -> "$$ALL_USERS$$".equals(p.group))) {
                throw new DKUSecurityException("You cannot add the 'All users' group due to the general settings of your instance.");
            }
        }
    }

    /**
     * Grants come from the auth source. Admins from the UI or from personal or group-bearing API
     * keys get everything. Otherwise a direct user item is tried, then group items. Project-level
     * configurable keys get nothing, and global configurable keys get everything only if they are
     * global admins.
     */
    private boolean hasDataCollectionPrivilege(AuthCtx authCtx, DataCollection dataCollection, DataCollectionLevelPrivilegeType privilege) throws DKUSecurityException {
        assert authCtx != null;
        // A missing collection or permission list means "no privilege" rather than an exception,
        // so callers never see a null failure from here.
        if (dataCollection == null || dataCollection.permissions == null) return false;
        switch (authCtx.getAuthSource()) {
            case NONE:
                throw new Error("cannot check permissions on a NONE context");
            case PERSONAL_API_KEY:
            case GLOBAL_API_KEY_WITH_GROUPS:
            case USER_FROM_UI:
                // Admins skip the item scan entirely, even on collections with an empty permission
                // list.
                if (authCtx.isAdmin()) return true;
                // Callers with no associated user skip the per-user items and can only gain access
                // through groups.
                if (authCtx.getAssociatedDSSUser() != null) {
                    String dssUser = authCtx.getAssociatedDSSUserMand();
                    for (PermissionItem pi : dataCollection.permissions) {
                        if (dssUser.equals(pi.user)
                                && permissionItemIncludes(pi, privilege)) {
                            return true;
                        }
                    }
                }
                // Check explicit group membership
                Set<String> groups = new HashSet<>(authCtx.getGroups());
                // Copying into a new set leaves the context's groups untouched and drops
                // duplicates. Adding the all-users group lets an item for that group reach every
                // caller of these sources. For example, groups {analysts} and an item
                // {group=$$ALL_USERS$$, read=true} checked for READ return true.
                groups.add("$$ALL_USERS$$");
                for (String gid : groups) {
                    for (PermissionItem pi : dataCollection.permissions) {
                        if (gid.equals(pi.group) && permissionItemIncludes(pi, privilege)) {
                            return true;
                        }
                    }
                }
                //no permissions found
                return false;
            case CONFIGURABLE_API_KEY_PROJECT:
                // project-level API keys get no privileges on data collections
                return false;
            // The cast assumes a context from this auth source is always a DSSAuthCtx; any other
            // type would throw ClassCastException.
            case CONFIGURABLE_API_KEY_GLOBAL: {
                //configurable API keys
                DSSAuthCtx dssauth = (DSSAuthCtx) authCtx;
                ConfigurablePublicAPIKey cpa = dssauth.getAsConfigurableAPIKey();
                // The answer ignores the collection's permissions and the privilege asked for: it
                // depends only on the key being a global admin.
                return cpa.isGlobalAdmin();
            }
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Implements the hierarchy admin ⊇ write ⊇ read. For example, an item with write=true and
     * admin=false gives ADMIN false, WRITE true and READ true.
     */
    public static boolean permissionItemIncludes(PermissionItem item, DataCollectionLevelPrivilegeType privilege) {
        switch (privilege) {
            case ADMIN:
                return item.admin;
            case WRITE:
                return item.admin || item.write;
            case READ:
                return item.admin || item.write || item.read;
            default:
                throw new Error("forbidden");
        }
    }

    /**
     * Only object types with an item-reference class can be found in a collection. Any other type
     * returns false without reading the collection list.
     */
    @Override
    public boolean isObjectContainedInAnyReadableDataCollection(AuthCtx user, String projectKey, TaggableType objectType, String objectId) throws IOException, DKUSecurityException {
        final AbstractDataCollectionItemRef itemRef;
        switch (objectType) {
            case DATASET:
                itemRef = new DatasetRef(projectKey, objectId);
                break;
            case SAVED_MODEL:
                itemRef = new SavedModelRef(projectKey, objectId);
                break;
            case AGENT_TOOL:
                itemRef = new AgentToolRef(projectKey, objectId);
                break;
            case SEMANTIC_MODEL:
                itemRef = new SemanticModelRef(projectKey, objectId);
                break;
            case MANAGED_FOLDER:
                itemRef = new ManagedFolderRef(projectKey, objectId);
                break;
            case RETRIEVABLE_KNOWLEDGE:
                itemRef = new KnowledgeBankRef(projectKey, objectId);
                break;
            case AGENT_SKILL:
                itemRef = new AgentSkillRef(projectKey, objectId);
                break;
            default:
                itemRef = null;
                break;
        }
        if (itemRef == null) return false;
        // Scans every stored collection and returns on the first one that both contains the object
        // and is readable, so the cost grows with the number of collections.
        for (DataCollection dc : dataCollectionsDAO.listUnsafe()) {
            if (!dc.contains(itemRef)) continue;
            if (hasDataCollectionPrivilege(user, dc, READ)) return true; // found a readable collection
        }
        return false;
    }

    @Override
    public void checkDataCollectionActuallyContainsItem(DataCollection dataCollection, AbstractDataCollectionItemRef item) throws UnauthorizedException {
        // Matching uses refersTo on each stored item, so the request is bound to this collection's
        // own content.
        boolean actuallyContainsItem = dataCollection.items.stream().anyMatch(item::refersTo);
        if (!actuallyContainsItem) {
            logger.warn("Requested item " + item + " is not contained in collection " + dataCollection.getId());
            // The same exception as a visibility refusal is thrown, so a caller cannot tell a
            // missing item from a forbidden one.
            throw notAuthorizedItemException(item);
        }
    }

    public boolean isDataCollectionObjectVisible(AuthCtx authCtx, AbstractDataCollectionItemRef item) throws IOException, DKUSecurityException {
        // datasets are visible with any visibility, other objects need READ
        if (item instanceof DatasetRef) {
            // Passing true lets the lookup accept discover-level visibility for datasets, so
            // anything other than NONE counts as visible.
            return getDataCollectionObjectVisibility(authCtx, item, /*stopAtAnyVisibility*/ true) != ObjectVisibility.NONE;
        } else {
            return getDataCollectionObjectVisibility(authCtx, item, false) == ObjectVisibility.READ;
        }
    }

    /**
     * The private overload is called with acceptDiscoverAsValid false. Any DISCOVER result it
     * still returns is downgraded for non-datasets by the next step.
     */
    public ObjectVisibility getDataCollectionObjectVisibility(AuthCtx authCtx, AbstractDataCollectionItemRef item) throws IOException, DKUSecurityException {
        var visibility = getDataCollectionObjectVisibility(authCtx, item, false);
        // DISCOVER visibility only applies to datasets; other objects are then hidden
        if (!(item instanceof DatasetRef) && visibility == ObjectVisibility.DISCOVER) {
            visibility = ObjectVisibility.NONE;
        }
        return visibility;
    }

    /**
     * Maps each item type to its TaggableType; KNOWLEDGE_BANK maps to RETRIEVABLE_KNOWLEDGE. The
     * final argument passed to ProjectsService is false in every branch.
     */
    private ObjectVisibility getDataCollectionObjectVisibility(AuthCtx authCtx, AbstractDataCollectionItemRef item, boolean acceptDiscoverAsValid) throws IOException, DKUSecurityException {
        switch (item.getType()) {
            case DATASET:
                DatasetRef ref = (DatasetRef) item;
                return projectsService.getDataCollectionObjectVisibility(authCtx, ref.projectKey, TaggableType.DATASET, ref.id, acceptDiscoverAsValid, false);
            case SAVED_MODEL:
                SavedModelRef ref2 = (SavedModelRef) item;
                return projectsService.getDataCollectionObjectVisibility(authCtx, ref2.projectKey, TaggableType.SAVED_MODEL, ref2.id, acceptDiscoverAsValid, false);
            case AGENT_TOOL:
                AgentToolRef ref3 = (AgentToolRef) item;
                return projectsService.getDataCollectionObjectVisibility(authCtx, ref3.projectKey, TaggableType.AGENT_TOOL, ref3.id, acceptDiscoverAsValid, false);
            case SEMANTIC_MODEL:
                SemanticModelRef ref4 = (SemanticModelRef) item;
                return projectsService.getDataCollectionObjectVisibility(authCtx, ref4.projectKey, TaggableType.SEMANTIC_MODEL, ref4.id, acceptDiscoverAsValid, false);
            case MANAGED_FOLDER:
                ManagedFolderRef ref5 = (ManagedFolderRef) item;
                return projectsService.getDataCollectionObjectVisibility(authCtx, ref5.projectKey, TaggableType.MANAGED_FOLDER, ref5.id, acceptDiscoverAsValid, false);
            case KNOWLEDGE_BANK:
                KnowledgeBankRef ref6 = (KnowledgeBankRef) item;
                return projectsService.getDataCollectionObjectVisibility(authCtx, ref6.projectKey, TaggableType.RETRIEVABLE_KNOWLEDGE, ref6.id, acceptDiscoverAsValid, false);
            case AGENT_SKILL:
                AgentSkillRef ref7 = (AgentSkillRef) item;
                return projectsService.getDataCollectionObjectVisibility(authCtx, ref7.projectKey, TaggableType.AGENT_SKILL, ref7.id, acceptDiscoverAsValid, false);
        }
        // Reached for an item type with no case above. The method throws an Error rather than
        // inventing a visibility.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Uses the same rule as isDataCollectionObjectVisible: datasets need any visibility, and other
     * objects need read.
     */
    public void checkItemVisibility(AuthCtx authCtx, AbstractDataCollectionItemRef itemRef) throws IOException, DKUSecurityException {
        if (!isDataCollectionObjectVisible(authCtx, itemRef)) {
            throw notAuthorizedItemException(itemRef);
        }
    }

    /**
     * Despite the name, only datasets pass with any visibility; the other types still need read
     * through isDataCollectionObjectVisible. Unlisted types return false.
     */
    public boolean hasAnyVisibilityOnDataCollectionObject(AuthCtx authCtx, String projectKey, TaggableType type, String objectId) throws IOException, DKUSecurityException {
        switch (type) {
            case DATASET:
                return isDataCollectionObjectVisible(authCtx, new DatasetRef(projectKey, objectId));
            case SAVED_MODEL:
                return isDataCollectionObjectVisible(authCtx, new SavedModelRef(projectKey, objectId));
            case AGENT_TOOL:
                return isDataCollectionObjectVisible(authCtx, new AgentToolRef(projectKey, objectId));
            case SEMANTIC_MODEL:
                return isDataCollectionObjectVisible(authCtx, new SemanticModelRef(projectKey, objectId));
            case MANAGED_FOLDER:
                return isDataCollectionObjectVisible(authCtx, new ManagedFolderRef(projectKey, objectId));
            case RETRIEVABLE_KNOWLEDGE:
                return isDataCollectionObjectVisible(authCtx, new KnowledgeBankRef(projectKey, objectId));
            case AGENT_SKILL:
                return isDataCollectionObjectVisible(authCtx, new AgentSkillRef(projectKey, objectId));
        }
        return false;
    }

    /**
     * Lookup or security failures are logged with the full project.type.id triple and reported as
     * "not visible", so the caller never needs a try block.
     */
    public boolean hasAnyVisibilityOnDataCollectionObjectNoThrows(AuthCtx authCtx, String projectKey, TaggableType type, String objectId) {
        try {
            return hasAnyVisibilityOnDataCollectionObject(authCtx, projectKey, type, objectId);
        } catch (IOException | DKUSecurityException e) {
            logger.errorV(e, "Failed to retrieve visibility of data collection item [%s.%s.%s]", projectKey, type, objectId);
            return false;
        }
    }

    /**
     * Builds the exception but does not throw it; each caller throws it itself.
     */
    public static UnauthorizedException notAuthorizedItemException(final AbstractDataCollectionItemRef item) {
        return new UnauthorizedException("You are not allowed to read data collection item " + item, "data-collections-read-item-denied");
    }

    /**
     * A single static logger shared by every instance and check in this service.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.data-collections");
}
