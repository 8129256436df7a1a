/*
 * Handles user requests for project access, app execution, object sharing, plugins, code envs,
 * instance access, profile upgrades and AI services. It stores requests through
 * RequestsInternalDB, lists them filtered by the caller's project rights, and applies the granted
 * change when a request is approved. Creating or closing a request publishes events, so that the
 * users who can answer it get their pending lists refreshed. The subscriptions registered in init
 * close matching pending requests automatically, with a fixed message and an audit entry, when
 * permissions change, a plugin or code env is installed or deleted, a source object is deleted or
 * a user is deleted. create runs none of the check methods itself, so callers run
 * checkRequestEnabledForType and the duplicate checks first. Before answering, callers run
 * checkRequestUnanswered and checkResponseAllowed, then performChangesForApprovedRequest_NT, then
 * approve.
 */
package com.daltetra.dip.requestcenter;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.TrialToken;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.PermissionsWatchersService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.AIServicesRequestEvent;
import com.daltetra.dip.server.notifications.backend.AccessGrantedEvent;
import com.daltetra.dip.server.notifications.backend.AccessRequestEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestGrantedEvent;
import com.daltetra.dip.server.notifications.backend.EnableAIServicesApprovedEvent;
import com.daltetra.dip.server.notifications.backend.InstanceAccessGrantedEvent;
import com.daltetra.dip.server.notifications.backend.InstanceAccessRequestEvent;
import com.daltetra.dip.server.notifications.backend.PendingRequestsUpdatedEvent;
import com.daltetra.dip.server.notifications.backend.PluginChangedEvent;
import com.daltetra.dip.server.notifications.backend.PluginRequestEvent;
import com.daltetra.dip.server.notifications.backend.PluginRequestGrantedEvent;
import com.daltetra.dip.server.notifications.backend.ProfileUpgradeApprovedEvent;
import com.daltetra.dip.server.notifications.backend.ProfileUpgradeRequestEvent;
import com.daltetra.dip.server.notifications.backend.ProjectsPermissionsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.TrialTokenAcquisitionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This is a Spring singleton whose collaborators are all injected into fields. They are null until
 * injection completes, and init only runs after that point, so it can safely subscribe through
 * pubSub.
 */
@Service
public class RequestsService {

    /**
     * This is the only store of requests. Every lookup, creation, status change and deletion in
     * this class goes through it.
     */
    @Autowired
    private RequestsInternalDB requestsDB;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private PluginStoreService pluginStoreService;
    @Autowired
    private AppsService appsService;
    /**
     * This service is asked for project privileges when checking read access to a request, when
     * checking that an approver may grant a permission, and when building the ACL context for
     * search.
     */
    @Autowired
    private IPermissionsService permissionsService;
    /**
     * This service opens read transactions for lookups and write transactions bound to the acting
     * user for changes. The _NT methods open their own transactions through it.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ExposedObjectsService exposedObjectsService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    /**
     * Watchers from this service are started just before, and stopped just after, a project
     * permission edit or a user save. This brackets exactly the mutation inside the write
     * transaction.
     */
    @Autowired
    private PermissionsWatchersService permissionsWatchersService;
    /**
     * This field is used in both directions. Events are published to notify users, and init
     * subscribes to change topics that close requests automatically.
     */
    @Autowired
    private PubSubService pubSub;
    /**
     * Each automatic close, deletion and user-profile change done here emits one generic audit
     * event per affected request or user.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private LicenseStatusService licenseService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private DesignNodeCodeEnvsAccessService designNodeCodeEnvsAccessService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * These texts are stored as the closing message of requests approved without a human answer.
     * They are repeated in the audit event as closingMessage.
     */
    private static final String AUTOMATIC_APPROVAL_MESSAGE_FOR_PERMISSION_CHANGE = "Approved automatically: a permission update allowed this user to access this object";
    private static final String AUTOMATIC_APPROVAL_MESSAGE_FOR_APP_EXECUTE_ALL = "Approved automatically: application execution was allowed to all users";
    private static final String AUTOMATIC_APPROVAL_MESSAGE_FOR_PLUGIN = "Approved automatically: plugin was installed";
    private static final String AUTOMATIC_APPROVAL_MESSAGE_FOR_CODE_ENV = "Approved automatically: code env was created";

    /**
     * These closing messages go with automatic rejections. They cover a deleted source object, a
     * deleted target project of a share request, and a deleted requester.
     */
    private static final String AUTOMATIC_REJECTION_MESSAGE_FOR_OBJECT_DELETION = "Rejected automatically: source object was deleted";
    private static final String AUTOMATIC_REJECTION_MESSAGE_FOR_TARGET_PROJECT_DELETION = "Rejected automatically: target project was deleted";
    private static final String AUTOMATIC_REJECTION_MESSAGE_FOR_REQUESTS_FROM_DELETED_USERS = "Rejected automatically: requesting user was deleted";

    private static final DKULogger logger = DKULogger.getLogger("dku.requests");

    /**
     * The id comes from SecretKeyGenerator with argument 8. No uniqueness check against stored
     * requests is made here.
     */
    public String createRequestId() {
        return SecretKeyGenerator.generate(8);
    }

    /**
     * Refreshes the pending-request view of everyone who could answer this request, including all
     * admins. Any failure, whether computing targets or publishing, is only logged at info level.
     * An approve, reject or create whose database write already succeeded therefore does not fail
     * because of a notification problem.
     */
    private void updatePendingRequestsForTargetUsers(Request request) {
        try {
            // includeAllAdmins is true here, so instance admins are refreshed for project-scoped
            // requests as well, not only the project's own approvers.
            List<String> targetUsers = getRequestTargets_NT(request.requestType, request.objectType, request.objectProjectKey, true);
            targetUsers.forEach(usr -> {
                pubSub.publish(new PendingRequestsUpdatedEvent(usr));
            });
        } catch (Exception e) {
            logger.info("Failed to update pending requests for users");
        }
    }

    /**
     * Runs once after injection and registers five topic handlers. The permission, plugin and code
     * env handlers catch any Exception. The object and user handlers catch only CodedSQLException.
     * The cast of each event happens before its try block, so each topic must carry the matching
     * event class.
     */
    @PostConstruct
    public void init() {
        pubSub.subscribe("project-permissions-changed", event -> {
            ProjectsPermissionsChangedEvent evt = (ProjectsPermissionsChangedEvent) event;
            try {
                // The diff holds per-user permission before and after states.
                // handlePermissionChange closes the read and app-execution requests that the new
                // grants now satisfy.
                handlePermissionChange(evt.diff);
            } catch (Exception e) {
                logger.warn("Failed to close implicitly validated request", e);
            }
        });
        pubSub.subscribe("plugin-changed", event -> {
            PluginChangedEvent evt = (PluginChangedEvent) event;
            try {
                // An install approves every pending request for the plugin. A deletion removes all
                // stored requests for it. Any other action is ignored.
                if (evt.action == PluginChangedEvent.ActionType.INSTALLED) {
                    approveRequestsForPlugin(evt.pluginId);
                } else if (evt.action == PluginChangedEvent.ActionType.DELETED) {
                    deleteRequestsForPlugins(evt.pluginId);
                }
            } catch (Exception e) {
                logger.warn("Failed to close implicitly the plugin request", e);
            }
        });
        pubSub.subscribe("code-env-changed", event -> {
            CodeEnvChangedEvent evt = (CodeEnvChangedEvent) event;
            try{
                // A creation approves pending automatic code env requests with this name, and a
                // deletion removes them. Manual-source requests are filtered out in both cases and
                // wait for an explicit answer.
                if(evt.action == CodeEnvChangedEvent.ActionType.CREATED){
                    approveRequestsForCodeEnv(evt.envName);
                }
                else if(evt.action == CodeEnvChangedEvent.ActionType.DELETED){
                    deleteRequestsForCodeEnv(evt.envName);
                }
            }catch (Exception e){
                logger.warn("Failed to close implicitly the code-env request", e);
            }
        });
        pubSub.subscribe("object-change", event -> {
            TaggableObjectChangedEvent evt = (TaggableObjectChangedEvent) event;

            // Only deletions are acted on. handleTaggableObjectDeletion then further restricts
            // this to object types that support share requests.
            if(evt.action.category == TaggableObjectChangedEvent.ActionCategory.DELETED){
                try{
                    handleTaggableObjectDeletion(evt.objectType, evt.projectKey, evt.objectId);
                }catch (CodedSQLException e){
                    logger.warn("Failed to close implicitly rejected object share request on deletion of source object " + evt.projectKey + "." + evt.objectId, e);
                }
            }
        });
        pubSub.subscribe("user-edited", event -> {
            UserChangedEvent evt = (UserChangedEvent) event;

            // When a user is deleted, all of that user's still-pending requests are rejected so
            // they stop appearing to approvers.
            if(evt.action == UserChangedEvent.ActionType.DELETED){
                try{
                    rejectRequestsFromUser_NT(evt.getUserLogin());
                }catch (CodedSQLException e){
                    logger.warn("Failed to close implicitly rejected requests on deletion of user " + evt.getUserLogin(), e);
                }
            }
        });
    }

    /**
     * This is the search result: one page of enriched requests, plus the aggregation buckets that
     * buildAggregation computes from the same conditions.
     */
    public static class RequestsSearchResponse {
        public List<Request> results = new ArrayList<>();
        public Map<String, List<JsonObject>> aggregations = new HashMap<>();
    }

    /**
     * Builds the caller's ACL context, turns it together with the facets into one set of prepared
     * conditions, and reuses those conditions for the page and for the aggregations. Aggregation
     * counts therefore cover only requests the caller may see. offset and limit restrict the page
     * only, since buildAggregation does not receive them.
     */
    public RequestsSearchResponse search(AuthCtx authCtx, Map<String, List<String>> facets, int offset, int limit) throws SQLException {
        RequestsSearchResponse response = new RequestsSearchResponse();
        RequestsAclContext aclContext = getRequestsACLContext_NT(authCtx);

        RequestsInternalDB.PreparedWhereConditions conditions = requestsDB.buildPreparedWhereConditions(aclContext, facets);
        response.results = requestsDB.getAllRequests(conditions, offset, limit);
        // Enrichment runs after the page is fetched and opens a separate read transaction per
        // request. The page size therefore bounds this cost.
        enrichRequests(response.results);
        response.aggregations = requestsDB.buildAggregation(facets, conditions);

        return response;
    }

    /**
     * Returns null for an unknown id. Otherwise the request gets its display name through
     * enrichRequest before it is returned.
     */
    public Request getRequestOrNull(String requestId) throws CodedSQLException {
        Request requestOrNull = requestsDB.getRequestOrNull(requestId);
        if (requestOrNull != null) {
            enrichRequest(requestOrNull);
        }
        return requestOrNull;
    }

    /**
     * These three lookups delegate straight to the store. The check methods below pass
     * mandatory=false and treat a null result as meaning that no matching request exists.
     */
    public Request getLatestPendingRequestForRequestType(String user, Request.RequestType requestType, boolean mandatory) throws NotFoundException, CodedSQLException {
        return requestsDB.getLatestPendingRequestForRequestType(user, requestType, mandatory);
    }

    public Request getLatestProjectObjectRequestForUser(String user, String objectProjectKey, Request.RequestObjectType objectType, String objectId, boolean mandatory) throws CodedSQLException, NotFoundException {
        return requestsDB.getLatestProjectObjectRequestForUser(user, objectProjectKey, objectType, objectId, mandatory);
    }

    public Request getLatestObjectRequestForUser(String user, Request.RequestObjectType objectType, String objectId, boolean mandatory) throws CodedSQLException, NotFoundException {
        return requestsDB.getLatestObjectRequestForUser(user, objectType, objectId, mandatory);
    }

    /**
     * Only changes the stored status and notifies approvers. It neither applies the granted change
     * nor verifies the request is still pending; performChangesForApprovedRequest_NT and
     * checkRequestUnanswered handle those steps.
     */
    public void approve(Request request, String closingUser, String closingMessage) throws SQLException {
        requestsDB.closeRequest(request.requestId, Request.RequestStatus.APPROVED, closingUser, closingMessage);
        updatePendingRequestsForTargetUsers(request);
    }

    /**
     * This is the rejection counterpart of approve. The status is written and approvers are
     * refreshed, and nothing else is changed.
     */
    public void reject(Request request, String closingUser, String closingMessage) throws SQLException {
        requestsDB.closeRequest(request.requestId, Request.RequestStatus.REJECTED, closingUser, closingMessage);
        updatePendingRequestsForTargetUsers(request);
    }

    /**
     * Used for requests not tied to a project object, so objectProjectKey and objectId are both
     * null. authorizedToReadRequest then falls through to its admin-only branch for these
     * requests.
     */
    public String create(String login, Request.RequestType requestType, Request.RequestObjectType objectType,
                         Request.RequestDetails requestDetails, String requestMessage) throws CodedSQLException {
        return create(login, requestType, objectType, null, null, requestDetails, requestMessage);
    }

    /**
     * Builds a PENDING request stamped with the current time, stores it, then publishes one event
     * chosen by the first matching type predicate. Access and sharing requests share
     * AccessRequestEvent. A type matching no predicate throws NotImplementedException, and this
     * happens after createRequest has already run.
     */
    public String create(String login, Request.RequestType requestType, Request.RequestObjectType objectType,
                         String objectProjectKey, String objectId, Request.RequestDetails requestDetails, String requestMessage) throws CodedSQLException {
        Request request = new Request();
        request.requestId = createRequestId();
        request.requesterLogin = login;
        request.createdOn = System.currentTimeMillis();
        request.status = Request.RequestStatus.PENDING;
        request.requestMessage = requestMessage;
        request.objectType = objectType;
        request.objectProjectKey = objectProjectKey;
        request.objectId = objectId;
        request.requestDetails = requestDetails;
        request.requestType = requestType;
        requestsDB.createRequest(request);
        if(request.requestType.isSharingRequest() || request.requestType.isAccessRequest()){
            pubSub.publish(new AccessRequestEvent(request));
        } else if(request.requestType.isPluginRequest()){
            pubSub.publish(new PluginRequestEvent(request));
        } else if(request.requestType.isCodeEnvRequest()){
            pubSub.publish(new CodeEnvRequestEvent(request));
        } else if(request.requestType.isInstanceAccessRequest()){
            pubSub.publish(new InstanceAccessRequestEvent(request));
        } else if(request.requestType.isProfileUpgradeRequest()){
            pubSub.publish(new ProfileUpgradeRequestEvent(request));
        } else if(request.requestType.isAIServicesRequest()){
            pubSub.publish(new AIServicesRequestEvent(request));
        } else {
            throw new NotImplementedException("create request of type : " + request.requestType);
        }
        // Runs after the type event, so approvers are refreshed once the new request is both
        // stored and announced.
        updatePendingRequestsForTargetUsers(request);
        return request.requestId;
    }

    /**
     * A user counts as admin when any of their groups is flagged admin. The result keeps the order
     * of allUsers. Example: group admins is flagged and analysts is not; a user in [analysts,
     * admins] is listed, and a user in [analysts] is not.
     */
    public List<String> getAdminUsers(List<UsersDAO.User> allUsers) throws IOException {
        Set<String> adminGroups = usersService.listGroupsFull().stream().filter(UsersDAO.GroupPermissions::isAdmin)
                .map(g -> g.name)
                .collect(Collectors.toSet());
        List<String> adminUsers = allUsers.stream().filter(user -> user.groups.stream().anyMatch(adminGroups::contains))
                .map(user -> user.login)
                .collect(Collectors.toList());
        return adminUsers;
    }

    /**
     * This overload is for callers that want only the approvers defined by the project, without
     * adding instance admins.
     */
    public List<String> getRequestTargets_NT(Request.RequestType requestType, Request.RequestObjectType objectType, String objectProjectKey) throws IOException {
        return getRequestTargets_NT(requestType, objectType, objectProjectKey, false);
    }

    /**
     * Reads the enabled users and their admin subset once, in one read transaction. Instance-level
     * request types go to admins only. Access and sharing requests load the project in a second
     * read transaction and defer to getRequestTargets. Any other type throws
     * NotImplementedException.
     */
    public List<String> getRequestTargets_NT(Request.RequestType requestType, Request.RequestObjectType objectType, String objectProjectKey, boolean includeAllAdmins) throws IOException {
        List<UsersDAO.User> allUsers;
        List<String> adminUsers;
        try (Transaction t = transactionService.beginRead()) {
            allUsers = usersService.listUsersInternalEnabledOnly();
            adminUsers = getAdminUsers(allUsers);
        }
        if (requestType.isPluginRequest() || requestType.isCodeEnvRequest() || requestType.isInstanceAccessRequest() ||
                requestType.isProfileUpgradeRequest() || requestType.isAIServicesRequest()) {
            return adminUsers;
        } else if (requestType.isAccessRequest() || requestType.isSharingRequest()) {
            SerializedProject project;
            try (Transaction t = transactionService.beginRead()) {
                project = projectsService.getMandatory(objectProjectKey);
            }
            // objectType must map to a taggable type here. Optional.get throws
            // NoSuchElementException when the mapping is empty.
            return getRequestTargets(project, allUsers, requestType, objectType.toTaggableType().get(), includeAllAdmins, adminUsers);
        }
        throw new NotImplementedException("cannot list users that will receive a notification for request of type : " + requestType);
    }

    /**
     * Gathers the owner plus every user and group whose permission item passes
     * hasCorrectPermission, then keeps only logins present in allUsers. Example: owner alice, and
     * group eng holds EDIT_PERMISSIONS and READ_CONF, for a PROJECT_READ request. With allUsers
     * alice, bob (in eng) and carol (no groups), the result is [alice, bob]. With
     * includeAllAdmins, admins are added too.
     */
    @VisibleForTesting
    List<String> getRequestTargets(SerializedProject project, List<UsersDAO.User> allUsers, Request.RequestType requestType, ITaggingService.TaggableType objectType, boolean includeAllAdmins, List<String> adminUsers) {

        List<String> authorizedGroups = new ArrayList<>();
        List<String> authorizedUsers = new ArrayList<>();

        // The owner is always a candidate, but is returned only if the owner also appears in
        // allUsers.
        authorizedUsers.add(project.owner);

        project.permissions.stream().filter(permission -> hasCorrectPermission(permission, requestType, objectType)).forEach((permission) -> {
            // When an item names a group, only the group is recorded; any user field on the same
            // item is then ignored.
            if (permission.group != null) {
                authorizedGroups.add(permission.group);
            } else if (permission.user != null) {
                authorizedUsers.add(permission.user);
            }
        });

        return allUsers.stream().filter(
                (user) -> authorizedUsers.contains(user.login) || user.groups.stream().anyMatch(authorizedGroups::contains) || (includeAllAdmins && adminUsers.contains(user.login))
        ).map(user -> user.login).collect(Collectors.toList());
    }

    /**
     * For project objects, read and write requests need EDIT_PERMISSIONS together with READ_CONF.
     * App-execution requests need EDIT_PERMISSIONS together with EXECUTE_APP. Any other request
     * type on a project matches nobody. For non-project objects only MANAGE_EXPOSED_ELEMENTS
     * matters, whatever the request type. Null items never match.
     */
    private boolean hasCorrectPermission(SerializedProject.PermissionItem permission, Request.RequestType requestType, ITaggingService.TaggableType type) {
        if (permission == null) {
            return false;
        }
        if (ITaggingService.TaggableType.PROJECT.equals(type)) {
            switch (requestType) {
                case PROJECT_READ:
                case PROJECT_WRITE:
                    return (PermissionsService.permissionItemIncludes(permission, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS)
                            && PermissionsService.permissionItemIncludes(permission, Privileges.ProjectLevelPrivilegeType.READ_CONF));
                case PROJECT_EXECUTE_APP:
                    return (PermissionsService.permissionItemIncludes(permission, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS)
                            && PermissionsService.permissionItemIncludes(permission, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP));
                default:
                    return false;
            }
        }

        // Requests on non-project objects are sharing requests
        return PermissionsService.permissionItemIncludes(permission, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
    }

    /**
     * A null request is unreadable. A request with a project key needs every right that its type
     * lists as required; the &= keeps checking all rights, and an empty list grants access.
     * Instance-level requests without a project key are readable only by admins. Any other type
     * without a project key returns false.
     */
    public boolean authorizedToReadRequest(AuthCtx authCtx, Request request) throws DKUSecurityException {

        boolean authorizedToRead = false;
        if (request == null) {
            return false;
        }
        if (request.objectProjectKey != null) {
            authorizedToRead = true;
            SerializedProject project = projectsService.getMandatoryUnsafe_NoTag_RethrowException(request.objectProjectKey);
            for (Privileges.ProjectLevelPrivilegeType requiredPrivilege : request.requestType.getProjectLevelRequiredRights()) {
                authorizedToRead &= permissionsService.hasProjectPrivilege(authCtx, project, requiredPrivilege);
            }
        } else if (request.requestType.isPluginRequest() || request.requestType.isCodeEnvRequest() || request.requestType.isInstanceAccessRequest()
                   || request.requestType.isProfileUpgradeRequest() || request.requestType.isAIServicesRequest()) {
            authorizedToRead = authCtx.isAdmin();
        }
        return authorizedToRead;
    }

    /**
     * Only PENDING passes. A null status also throws, because PENDING.equals(null) is false.
     */
    public void checkRequestUnanswered(Request request) {
        if (!Request.RequestStatus.PENDING.equals(request.status)) {
            throw new IllegalArgumentException("Request has already been answered");
        }
    }

    /**
     * Only project access responses are checked. The approver must personally hold READ_CONF to
     * grant PROJECT_READ, or WRITE_CONF to grant PROJECT_WRITE. A PROJECT_EXECUTE_APP selection,
     * and every other response type, passes with no check here.
     */
    public void checkResponseAllowed(AuthCtx authCtx, Request request, RequestResponse response) throws IOException, DKUSecurityException {
        if (response instanceof ProjectAccessRequestResponse) {
            ProjectAccessRequestResponse projectAccessResponse = (ProjectAccessRequestResponse) response;
            SerializedProject sp = projectsService.getMandatoryUnsafe_NoTag_RethrowException(request.objectProjectKey);
            if (Request.RequestType.PROJECT_READ.equals(projectAccessResponse.selectedPermission)
                    && !permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                throw new UnauthorizedException("You do not have read permission on this project, cannot grant it to another user",
                        "project-access-request-approval-denied");
            }
            if (Request.RequestType.PROJECT_WRITE.equals(projectAccessResponse.selectedPermission)
                    && !permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                throw new UnauthorizedException("You do not have write permission on this project, cannot grant it to another user",
                        "project-access-request-approval-denied");
            }
        }
    }

    /**
     * Returns normally when the request type is enabled and its target is acceptable. Otherwise it
     * throws IllegalArgumentException; an unknown type throws NotImplementedException. The general
     * settings are read once and shared by all branches.
     */
    public void checkRequestEnabledForType(String login, String objectId, String objectProjectKey, Request.RequestType permissionType) throws IOException {
        GeneralSettingsDAO.GeneralSettings generalSettings= ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        SerializedProject sp;
        AppManifest manifest;
        switch (permissionType) {
            case PROJECT_READ:
            case PROJECT_WRITE:
                // A project that cannot be found and a project with access requests turned off
                // produce the same error.
                sp = projectsService.getOrNullUnsafe(objectProjectKey);
                if (sp == null || !projectsService.isAccessRequestsEnabled(sp, generalSettings)) {
                    throw new IllegalArgumentException("Failed to create access request for project " + objectProjectKey + ", project doesn't exist or project access requests are disabled");
                }
                return;
            case PROJECT_EXECUTE_APP:
                // The application is located through the project key. A null manifest is treated
                // like a missing application, and the message names objectId.
                manifest = appsService.getAppTemplateManifestOrNullForProject_T(objectProjectKey);
                if (manifest == null || !appsService.isAccessRequestsEnabled(manifest, generalSettings)) {
                    throw new IllegalArgumentException("Failed to create access request for application " + objectId + ", application doesn't exist or access requests are disabled");
                }
                return;
            case OBJECT_SHARE:
                sp = projectsService.getOrNullUnsafe(objectProjectKey);
                if (sp == null || !ProjectsService.isObjectSharingRequestEnabled(sp, generalSettings)) {
                    throw new IllegalArgumentException("Failed to create sharing request for object " + objectId + ", project " + objectProjectKey + " doesn't exist or object sharing requests are disabled");
                }
                return;
            case INSTALL_PLUGIN:
            case UPDATE_PLUGIN:
                // The settings flag is tested before the store lookup, so a disabled feature never
                // queries the plugin store.
                if (!generalSettings.pluginInstallRequestsEnabled) {
                    throw new IllegalArgumentException("Failed to create plugin request for object " + objectId + ", plugin requests are disabled");
                } else if (!pluginStoreService.exists(objectId)) {
                    throw new IllegalArgumentException("Failed to create plugin request for object " + objectId + ", plugin " + objectId + " doesn't exist in store");
                }
                return;
            case INSTALL_CODE_ENV:
                // Only the feature flag is checked, and there is no existence check on the env
                // name.
                if (!generalSettings.codeEnvInstallRequestsEnabled){
                    throw new IllegalArgumentException("Failed to create code env request for object " + objectId + ", code env requests are disabled");
                }
                return;
            case INSTANCE_ACCESS:
                // The user's trial status and resulting profile name are computed first, and the
                // name is resolved through getUserProfileByNameOrFallback. A resolved profile
                // other than NONE may request only when a trial has been started, whether valid or
                // expired. Separately, the behavior setting must be ALLOW_REQUEST_ACCESS.
                // Otherwise it must be ALLOW_START_TRIAL with a started trial and
                // allowRequestAccessWithStartedTrial set. Example: a NONE user with no trial under
                // ALLOW_START_TRIAL passes the first test, fails the second and is refused.
                UsersDAO.User user = usersDAO.getMandatory(login);
                Pair<LicenseEnforcementService.TrialTokenStatus, String> trialStatusAndResultingProfile = UsersService.computeTrialStatusAndResultingUserProfile(generalSettings, user);
                LicenseEnforcementService.TrialTokenStatus status = trialStatusAndResultingProfile.first;
                String resultingProfile = licenseEnforcementService.getUserProfileByNameOrFallback(trialStatusAndResultingProfile.second).profile;
                boolean trialExpiredOrValid = status.expired || status.valid;
                if (!"NONE".equals(resultingProfile) && !trialExpiredOrValid) {
                    throw new IllegalArgumentException("Failed to create instance access request: you are not allowed to request access");
                } else if (!(generalSettings.licensingSettings.noneUsersCallToActionBehavior == GeneralSettingsDAO.NoneUsersCallToActionBehavior.ALLOW_REQUEST_ACCESS
                        || (generalSettings.licensingSettings.noneUsersCallToActionBehavior == GeneralSettingsDAO.NoneUsersCallToActionBehavior.ALLOW_START_TRIAL && trialExpiredOrValid && generalSettings.licensingSettings.allowRequestAccessWithStartedTrial))) {
                    throw new IllegalArgumentException("Failed to create instance access request: you are not allowed to request access");
                }
                return;
            case PROFILE_UPGRADE:
                // The user is loaded before the settings test, so an unknown login fails first.
                // Missing licensing settings count as disabled. A user whose trial is currently
                // valid cannot ask for an upgrade.
                user = usersDAO.getMandatory(login);
                if (generalSettings.licensingSettings == null || !generalSettings.licensingSettings.allowProfileUpgradeRequests) {
                    throw new IllegalArgumentException("Failed to create profile upgrade request: profile upgrade requests are disabled ");
                } else if ((UsersService.computeTrialStatusAndResultingUserProfile(generalSettings, user)).first.valid) {
                    throw new IllegalArgumentException("Failed to create profile upgrade request: you are currently in trial and cannot request an upgrade");
                }
                return;
            case ENABLE_AI_SERVICES:
            // Both AI request types are gated by the same allowAIServicesRequests flag.
            case EXTRA_CREDITS_LIMIT_INCREASE:
                if (!generalSettings.aiDrivenAnalyticsSettings.allowAIServicesRequests) {
                    throw new IllegalArgumentException("Failed to create AI Services request: AI Services requests are disabled");
                }
                return;
            default:
                throw new NotImplementedException("Unhandled request permission type " + permissionType);
        }
    }

    /**
     * Any pending request of this type by the user blocks a new one; the check ignores which
     * object it targets.
     */
    public void checkUserHasNoPendingRequestForType(String user, Request.RequestType requestType) throws NotFoundException, CodedSQLException {
        Request latestRequest = getLatestPendingRequestForRequestType(user, requestType, false);
        if (latestRequest != null) {
            throw new IllegalArgumentException("You already have a pending " + requestType.toHumanReadableString() + " request.");
        }
    }

    /**
     * Only the user's latest request on the object is compared, and the method throws only if that
     * request's status equals status. Example: the latest plugin request is APPROVED; checking
     * APPROVED throws "already available" and checking PENDING passes. Access requests are looked
     * up by project and object, all other families by object only. A type matching no predicate
     * throws NotImplementedException.
     */
    public void checkUserHasNoRequestOnObjectWithStatus(String user, Request.RequestObjectType objectType, Request.RequestType requestType, String objectId, String objectProjectKey, Request.RequestStatus status) throws NotFoundException, CodedSQLException {
        if (requestType.isAccessRequest()) {
            Request latestRequest = getLatestProjectObjectRequestForUser(user, objectProjectKey, objectType, objectId, false);
            if (latestRequest != null && status.equals(latestRequest.status)) {
                // The switch has no default, so a status other than these three matches no case
                // and the method returns without error.
                switch (status) {
                    case PENDING:
                        throw new IllegalArgumentException("There is already a pending access request for " + objectId + " in project " + objectProjectKey);
                    case APPROVED:
                        throw new IllegalArgumentException("Access to " + objectId + " in project " + objectProjectKey + " has already been granted");
                    case REJECTED:
                        throw new IllegalArgumentException("Access request to " + objectId + " in project " + objectProjectKey + " has already been rejected");
                }
            }
        } else if (requestType.isPluginRequest()) {
            Request latestRequest = getLatestObjectRequestForUser(user, objectType, objectId, false);
            if (latestRequest != null && status.equals(latestRequest.status)) {
                switch (status) {
                    case PENDING:
                        throw new IllegalArgumentException("There is already a pending request for plugin " + objectId);
                    case APPROVED:
                        throw new IllegalArgumentException("The plugin " + objectId +" is already available");
                    case REJECTED:
                        throw new IllegalArgumentException("The request for plugin " + objectId +" has already been rejected");
                }
            }
        } else if (requestType.isCodeEnvRequest()) {
            Request latestRequest = getLatestObjectRequestForUser(user, objectType, objectId, false);
            if (latestRequest != null && status.equals(latestRequest.status)) {
                switch (status) {
                    case PENDING:
                        throw new IllegalArgumentException("There is already a pending request for code env with name " + objectId);
                    case APPROVED:
                        throw new IllegalArgumentException("The code env with name " + objectId +" is already available");
                    case REJECTED:
                        throw new IllegalArgumentException("The request for the code env with name " + objectId +" has already been rejected");
                }
            }
        } else if (requestType.isInstanceAccessRequest()) {
            Request latestRequest = getLatestObjectRequestForUser(user, objectType, objectId, false);
            if (latestRequest != null && status.equals(latestRequest.status)) {
                switch (status) {
                    case PENDING:
                        throw new IllegalArgumentException("There is already a pending access request");
                    case APPROVED:
                        throw new IllegalArgumentException("An access request was already sent and approved");
                    case REJECTED:
                        throw new IllegalArgumentException("An access request was already sent");
                }
            }
        } else if (requestType.isProfileUpgradeRequest()) {
            Request latestRequest = getLatestObjectRequestForUser(user, objectType, objectId, false);
            if (latestRequest != null && status.equals(latestRequest.status)) {
                switch (status) {
                    case PENDING:
                        throw new IllegalArgumentException("There is already a pending upgrade request");
                    case APPROVED:
                        throw new IllegalArgumentException("An upgrade request was already sent and approved");
                    case REJECTED:
                        throw new IllegalArgumentException("An upgrade request was already sent");
                }
            }
        } else if (requestType.isAIServicesRequest()) {
            Request latestRequest = getLatestObjectRequestForUser(user, objectType, objectId, false);
            if (latestRequest != null && status.equals(latestRequest.status)) {
                switch (status) {
                    case PENDING:
                        throw new IllegalArgumentException("There is already a pending AI Services request");
                    case APPROVED:
                        throw new IllegalArgumentException("An AI Services request was already sent and approved");
                    case REJECTED:
                        throw new IllegalArgumentException("An AI Services request was already sent");
                }
            }
        } else {
            throw new NotImplementedException("Cannot check user permission for type : " + requestType);
        }
    }

    /**
     * The assertion is needed because every branch opens its own transaction. Dispatch is by
     * request type. INSTALL_PLUGIN and UPDATE_PLUGIN reach the default branch and throw; plugin
     * requests are approved by approveRequestsForPlugin when an install is reported. This method
     * does not change the request status, which is approve's job.
     */
    public void performChangesForApprovedRequest_NT(AuthCtx authCtx, Request request, RequestResponse requestResponse) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException, CodedSQLException {
        TransactionContext.assertNoAttachedTransaction();

        switch (request.requestType) {
            case PROJECT_READ:
            case PROJECT_WRITE:
            case PROJECT_EXECUTE_APP:
                grantProjectAccess_NT(authCtx, request, requestResponse);
                break;
            case OBJECT_SHARE:
                shareObjectToTargetProject_NT(authCtx, request);
                break;
            case INSTALL_CODE_ENV:
                processCodeEnvRequest(request, requestResponse);
                break;
            case INSTANCE_ACCESS:
                grantInstanceAccess_NT(authCtx, request, requestResponse);
                break;
            case PROFILE_UPGRADE:
                upgradeUserProfile_NT(authCtx, request, requestResponse);
                break;
            case ENABLE_AI_SERVICES:
                acknowledgeAIServicesRequest(request, requestResponse);
                break;
            case EXTRA_CREDITS_LIMIT_INCREASE:
                acknowledgeExtraCreditsLimitIncreaseRequest(request, requestResponse);
                break;
            default:
                throw new NotImplementedException("Unsupported permission type: " + request.requestType);
        }
    }

    /**
     * Requires an EmptyRequestResponse, and AI assistants must already be enabled in the settings
     * read under a short read transaction. Only an event is published; nothing is written here.
     * The exception leaves the try-with-resources block, so the read transaction is closed first.
     */
    private void acknowledgeAIServicesRequest(Request request, RequestResponse requestResponse) throws IOException {
        if (requestResponse instanceof EmptyRequestResponse) {
            try (Transaction t = transactionService.beginRead()) {
                GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafe();
                if (!gs.aiDrivenAnalyticsSettings.enabled) {
                    throw new ApplicativeException("AI Assistants are disabled", "Enable AI Assistants before marking this request as completed.");
                }
            }
            pubSub.publish(new EnableAIServicesApprovedEvent(request));
        } else {
            throw new IllegalArgumentException("Cannot approve AI Services request, invalid request response");
        }

    }

    /**
     * Shares the approval event class with AI services requests, but checks no settings: any
     * EmptyRequestResponse is accepted.
     */
    private void acknowledgeExtraCreditsLimitIncreaseRequest(Request request, RequestResponse requestResponse) {
        if (!(requestResponse instanceof EmptyRequestResponse)) {
            throw new IllegalArgumentException("Cannot approve extra credits limit increase request, invalid request response");
        }
        pubSub.publish(new EnableAIServicesApprovedEvent(request));
    }

    /**
     * Inside one write transaction as the acting user, sets the chosen profile, clears any trial
     * token, saves the user and commits. The audit event and approval event come after the block,
     * so they are emitted only if the save and commit completed without throwing. The login and
     * diff are captured inside the block for that later use.
     */
    protected void upgradeUserProfile_NT(AuthCtx authCtx, Request request, RequestResponse requestResponse) throws IOException, CodedException {
        if (requestResponse instanceof ProfileUpgradeResponse) {
            String selectedUserProfile = ((ProfileUpgradeResponse) requestResponse).selectedUserProfile;
            String userLogin;
            UserDiff userDiff;
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                UsersDAO.User user = usersDAO.getMandatory(request.requesterLogin);
                userLogin = user.login;
                user.userProfile = selectedUserProfile;
                user.trialToken = null;
                userDiff = usersService.saveUser(user, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), authCtx);
                t.commit(String.format("Approved %s request for %s %s with profile %s", request.requestType.toHumanReadableString(),
                        request.objectType, request.objectId, selectedUserProfile));
            }
            auditTrailService.generic("request-center-upgrade-user-profile")
                    .with("login", userLogin)
                    .withAll(userDiff.getDiff())
                    .emit();
            pubSub.publish(new ProfileUpgradeApprovedEvent(request, selectedUserProfile));
        } else {
            throw new IllegalArgumentException("Cannot approve profile upgrade request, invalid request response");
        }
    }

    /**
     * The response type is checked inside the write transaction, so an invalid response closes it
     * without committing anything. The watcher is stopped after the permission update and before
     * commit. AccessGrantedEvent is published only after a successful commit.
     */
    private void grantProjectAccess_NT(AuthCtx authCtx, Request request, RequestResponse requestResponse) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException {
         try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (requestResponse instanceof ProjectAccessRequestResponse) {
                PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(request.objectProjectKey);

                addProjectPermissionForUserOrGroup(request.objectProjectKey, (ProjectAccessRequestResponse) requestResponse);
                pw.stop();
                t.commit(String.format("Approved %s request for %s %s", request.requestType.toHumanReadableString(),
                        request.objectType, request.objectId));
            } else {
                throw new IllegalArgumentException("Cannot approve access request, invalid request response");
            }
        }
        pubSub.publish(new AccessGrantedEvent(request));
    }

    /**
     * Casting assumes CODE_ENV request details and a CodeEnvRequestResponse, and any other class
     * throws ClassCastException. The chosen env must exist for the requested language. The
     * CodedIOException from that check is rethrown as IllegalArgumentException naming the
     * language.
     */
    public void processCodeEnvRequest(Request request, RequestResponse requestResponse) throws IOException, CodedSQLException {
        Request.CodeEnvRequestDetails details = (Request.CodeEnvRequestDetails) request.requestDetails;
        CodeEnvRequestResponse response = (CodeEnvRequestResponse) requestResponse;
        try {
            designNodeCodeEnvsAccessService.checkDesignEnvExists(details.envLang, response.targetName);
        }catch (CodedIOException e){
            throw new IllegalArgumentException("Code env " + response.targetName + " does not exist for " + details.envLang.getLanguageInfo() + " language. Plugin environments cannot be used.");
        }
        performChangesForCodeEnvApprovedRequest(request, response.targetName);
    }

    /**
     * Only MANUAL-source requests may be answered this way. targetName is set on the in-memory
     * details as well as stored, so the granted event carries the chosen name.
     */
    private void performChangesForCodeEnvApprovedRequest(Request request, String targetName) throws CodedSQLException {
        Request.CodeEnvRequestDetails codeEnvRequestDetails = (Request.CodeEnvRequestDetails) request.requestDetails;
        if(codeEnvRequestDetails.source != Request.CodeEnvRequestDetails.CodeEnvRequestSource.MANUAL){
            throw new IllegalArgumentException("The request cannot be validated manually");
        }
        codeEnvRequestDetails.targetName = targetName;
        requestsDB.updateCodeEnvTargetName(request.requestId, targetName);
        pubSub.publish(new CodeEnvRequestGrantedEvent(request));
    }

    /**
     * The type check runs inside the write transaction, so a non-sharing request aborts without
     * committing. The object is exposed to the target project named in the sharing details, and
     * the event follows only after commit.
     */
    private void shareObjectToTargetProject_NT(AuthCtx authCtx, Request request) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (!request.requestType.isSharingRequest()) {
                throw new IllegalArgumentException("Failed to approve sharing request, invalid request details");
            }
            exposedObjectsService.addExposedObject(request.objectProjectKey,
                    request.objectType.toTaggableType().get(), request.objectId,
                    ((Request.ObjectSharingRequestDetails) request.requestDetails).sharingTargetProject);
            t.commit(String.format("Approved %s request for %s %s", request.requestType.toHumanReadableString(),
                    request.objectType, request.objectId));
        }
        pubSub.publish(new AccessGrantedEvent(request));
    }

    /**
     * Reads the user, settings and licensing status in one read transaction. TRIAL is allowed only
     * from profile NONE and only when trials are enabled. It acquires a token and saves with the
     * user reloaded. REGULAR is allowed for NONE users or users holding a trial token, and it
     * saves with a null token. The granted event and welcome email follow.
     */
    protected void grantInstanceAccess_NT(AuthCtx authCtx, Request request, RequestResponse requestResponse) throws IOException, CodedException {
        if (requestResponse instanceof InstanceAccessResponse) {
            InstanceAccessResponse instanceAccessResponse = (InstanceAccessResponse) requestResponse;
            UsersDAO.User user;
            GeneralSettingsDAO.GeneralSettings generalSettings;
            LicenseStatusService.LicensingStatus licensingStatus;
            try(Transaction t = transactionService.beginRead()) {
                user = usersDAO.getMandatory(request.requesterLogin);
                generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
                licensingStatus = licenseService.getLicensingStatus();
            }
            if (instanceAccessResponse.selectedProfileType == SelectedProfileType.TRIAL) {
                if (!"NONE".equals(user.userProfile)) {
                    throw new IllegalArgumentException("User profile doesn't allow to start a trial");
                }
                generalSettingsService.checkTrialsEnabled(generalSettings, licensingStatus);
                logger.info("Attempting to acquire a trial token for user " + user.login + " with profile " + instanceAccessResponse.selectedUserProfile);
                // The acquisition service is looked up from the Spring context at call time rather
                // than held in an injected field.
                TrialTokenAcquisitionService acquisitionService = SpringUtils.getBean(TrialTokenAcquisitionService.class);
                // The requested profile is set on the read copy before fetchForUser, so token
                // acquisition sees the profile being granted. The save step reloads the user and
                // sets the profile again.
                user.userProfile = instanceAccessResponse.selectedUserProfile;
                TrialToken token = acquisitionService.fetchForUser(user);
                logger.info("Successfully acquired trial token");
                saveUserProfileAndTrialToken_NT(authCtx, user, instanceAccessResponse, token, true);
            } else if (instanceAccessResponse.selectedProfileType == SelectedProfileType.REGULAR) {
                if (!"NONE".equals(user.userProfile) && user.trialToken == null) {
                    throw new IllegalArgumentException("User profile doesn't allow converting to regular user");
                }
                saveUserProfileAndTrialToken_NT(authCtx, user, instanceAccessResponse, null, false);
            }
            pubSub.publish(new InstanceAccessGrantedEvent(request));
            usersService.sendWelcomeEmail(user);
        } else {
            throw new IllegalArgumentException("Cannot approve access request, invalid request response");
        }
    }

    /**
     * When reAcquireUser is true, the user is reloaded inside the write transaction, discarding
     * changes made to the earlier copy. The profile and token are then set from the response. A
     * null token clears any trial. The user watcher brackets the save, and the audit event is
     * emitted after commit.
     */
    private void saveUserProfileAndTrialToken_NT(AuthCtx authCtx, UsersDAO.User user, InstanceAccessResponse instanceAccessResponse, TrialToken token, boolean reAcquireUser) throws IOException, CodedException {
        UserDiff userDiff;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (reAcquireUser) {
                user = usersDAO.getMandatory(user.login);
            }
            PermissionsWatcher pw = permissionsWatchersService.startUserWatch(user.login);
            user.userProfile = instanceAccessResponse.selectedUserProfile;
            user.trialToken = token;
            userDiff = usersService.saveUser(user, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), authCtx);
            pw.stop();
            t.commit(String.format("Approved %s request for user %s", Request.RequestType.INSTANCE_ACCESS.toHumanReadableString(), user.login));
        }

        auditTrailService.generic("request-center-save-user-profile-and-trial-token")
                .with("login", user.login)
                .withAll(userDiff.getDiff())
                .emit();
    }

    /**
     * Validates the inputs in order: permission, userOrGroup, its type, then a non-blank name. It
     * then sets exactly one of group or user, and exactly one access flag. Example: ("eng", GROUP)
     * with PROJECT_WRITE yields group=eng and writeProjectContent=true. Any other request type
     * throws NotImplementedException.
     */
    @VisibleForTesting
    public SerializedProject.PermissionItem buildPermissionItem(UserGroupItem userOrGroup, Request.RequestType permission) {
        if (permission == null) {
            throw new IllegalArgumentException("Permission level is not specified");
        }
        if (userOrGroup == null) {
            throw new IllegalArgumentException("User or group not specified");
        }
        if (userOrGroup.type == null) {
            throw new IllegalArgumentException("Invalid userOrGroup object: user type not specified (must be USER or GROUP)");
        }
        if (StringUtils.isBlank(userOrGroup.name)) {
            // The type is lowercased into the message, giving for instance "group name not
            // specified".
            throw new IllegalArgumentException(String.format("Invalid userOrGroup object: %s name not specified", userOrGroup.type.toString().toLowerCase()));
        }
        SerializedProject.PermissionItem permissionItem = new SerializedProject.PermissionItem();
        switch (userOrGroup.type) {
            case GROUP:
                permissionItem.group = userOrGroup.name;
                break;
            case USER:
                permissionItem.user = userOrGroup.name;
                break;
            default:
                throw new NotImplementedException("Wrong type for user type: " + userOrGroup.type);
        }
        switch (permission) {
            case PROJECT_READ:
                permissionItem.readProjectContent = true;
                break;
            case PROJECT_WRITE:
                permissionItem.writeProjectContent = true;
                break;
            case PROJECT_EXECUTE_APP:
                permissionItem.executeApp = true;
                break;
            default:
                throw new NotImplementedException("Cannot add permission: " + permission + "for user");
        }

        return permissionItem;
    }

    /**
     * Expects an open write transaction, as grantProjectAccess_NT provides. The new item is merged
     * into the first existing entry for the same user or the same group, or appended if there is
     * none, and the whole list is then saved. Example: bob already has read; granting bob write
     * adds the write flag to that entry instead of creating a second entry.
     */
    @VisibleForTesting
    public void addProjectPermissionForUserOrGroup(String projectKey, ProjectAccessRequestResponse requestResponse) throws LimitsStatusComputer.LicenseLimitException, IOException, CodedException {
        SerializedProject sp = projectsService.getMandatory(projectKey);
        SerializedProject.PermissionItem permissionItem = buildPermissionItem(requestResponse.selectedUserOrGroup, requestResponse.selectedPermission);

        // Merge into an existing entry for the same user or group, if any
        boolean alreadyExists = false;
        for (SerializedProject.PermissionItem perm : sp.permissions) {
            if (perm == null) {
                continue;
            }
            // A group item cannot match a user entry of the same name, because the new item's user
            // field is null and the reverse holds too.
            boolean groupHasPermissionItem = permissionItem.group != null && permissionItem.group.equals(perm.group);
            boolean userHasPermissionItem = permissionItem.user != null && permissionItem.user.equals(perm.user);
            if (userHasPermissionItem || groupHasPermissionItem) {
                perm.addPermissionsFrom(permissionItem);
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            sp.permissions.add(permissionItem);
        }

        projectsService.setPermissions(sp);
    }

    /**
     * Each request is enriched on its own, so one failure only leaves that request without a
     * display name.
     */
    private void enrichRequests(List<Request> requests) {
        for (Request request : requests) {
            enrichRequest(request);
        }
    }

    /**
     * Runs only for object types flagged as needing enrichment. Taggable objects take their
     * display name, and saved models also take their ML category; a missing object leaves both
     * unset. Plugins take the store label when the store knows them. Code envs show targetName for
     * manual requests and objectId otherwise. An IOException is logged, and the request keeps its
     * stored fields.
     */
    private void enrichRequest(Request request) {
        if (request != null && request.objectType != null && request.objectType.needsNameEnrichment()) {
            try (Transaction t = transactionService.beginRead()) {
                Optional<ITaggingService.TaggableType> taggableType = request.objectType.toTaggableType();
                if (taggableType.isPresent()) {
                    TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(request.objectProjectKey, taggableType.get(), request.objectId);
                    if(to != null){
                        request.objectDisplayName = to.getDisplayName();
                        if(to.getTaggableType().equals(ITaggingService.TaggableType.SAVED_MODEL)){
                            // The cast relies on objects of taggable type SAVED_MODEL being
                            // SavedModel instances.
                            request.savedModelMLCategory =  ((SavedModel) to).getMLCategory();
                        }
                    }
                }else if(request.objectType == Request.RequestObjectType.PLUGIN){
                    pluginStoreService.getStorePluginDesc(request.objectId)
                            .ifPresent(plugin -> request.objectDisplayName = plugin.meta.label);
                }else if(request.objectType == Request.RequestObjectType.CODE_ENV){
                    Request.CodeEnvRequestDetails codeEnvRequestDetails = (Request.CodeEnvRequestDetails)request.requestDetails;
                    request.objectDisplayName = codeEnvRequestDetails.isManual() ? codeEnvRequestDetails.targetName : request.objectId;
                }
            } catch (IOException e) {
                logger.info("Couldn't enrich request for object " + request.objectId, e);
            }
        }
    }

    // Computes which projects' requests the user may see, and under which rights
    protected RequestsAclContext getRequestsACLContext_NT(AuthCtx authCtx) throws SQLException {
        // Admins get every request project with full rights, plus requests not tied to any
        // project. Other users are checked project by project. ADMIN puts the project in the admin
        // list. Otherwise EDIT_PERMISSIONS with READ_CONF, or failing that EDIT_PERMISSIONS with
        // EXECUTE_APP, selects one of two lists. MANAGE_EXPOSED_ELEMENTS is checked independently.
        // A project that fails to load is logged and left out of all lists.
        RequestsAclContext res = new RequestsAclContext();

        List<String> allRequestsProjects = requestsDB.getAllRequestsProjects();

        if (authCtx.isAdmin()) {
            res.projectsWithAdminRights.addAll(allRequestsProjects);
            res.includeGlobalObjects = true;
        } else {
            for (String projectKey : allRequestsProjects) {
                // Requests without a project key show up as a null key. For non-admins they are
                // skipped here and stay hidden because includeGlobalObjects is false.
                if (projectKey == null) {
                    continue;
                }
                try (Transaction t = transactionService.beginRead()) {
                    SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
                    if (permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
                        res.projectsWithAdminRights.add(projectKey);
                    } else {
                        if (permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS)) {
                            if (permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                                res.projectsWithEditPermissionsAndRead.add(projectKey);
                            } else if (permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP)) {
                                res.projectsWithEditPermissionsAndExecuteApp.add(projectKey);
                            }
                        }
                        if (permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS)) {
                            res.projectsWithManageExposedElements.add(projectKey);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to read project permissions", e);
                }
            }
            res.includeGlobalObjects = false;

        }

        return res;
    }

    public enum UserType {
        USER,
        GROUP
    }
    /**
     * Names the user or group chosen by an approver; buildPermissionItem turns it into a project
     * permission entry.
     */
    public static class UserGroupItem {
        public String name;
        public UserType type;

        public UserGroupItem(String name, UserType type){
            this.name = name;
            this.type = type;
        }
    }
    /**
     * This context is filled by getRequestsACLContext_NT and read by buildPreparedWhereConditions.
     * Each list holds the project keys where the caller has that level of rights.
     * includeGlobalObjects is true only for admins.
     */
    public static class RequestsAclContext {
        List<String> projectsWithAdminRights = new ArrayList<>();
        List<String> projectsWithEditPermissionsAndRead = new ArrayList<>();
        List<String> projectsWithEditPermissionsAndExecuteApp = new ArrayList<>();
        List<String> projectsWithManageExposedElements = new ArrayList<>();
        boolean includeGlobalObjects;
    }

    /**
     * Polymorphic JSON mapping from type names to response classes. Each subclass's TYPE constant
     * repeats its name here, so a new subclass needs both a Mapping entry and a matching TYPE.
     */
    @PolyJSON({ @Mapping(value = EmptyRequestResponse.class, type = "EmptyResponse"),
            @Mapping(value = SharingObjectRequestResponse.class, type = "SharingObjectResponse"),
            @Mapping(value = ProjectAccessRequestResponse.class, type = "ProjectAccessResponse"),
            @Mapping(value = PluginRequestResponse.class, type = "PluginResponse"),
            @Mapping(value = InstanceAccessResponse.class, type = "InstanceAccessResponse"),
            @Mapping(value = CodeEnvRequestResponse.class, type = "CodeEnvResponse"),
            @Mapping(value = ProfileUpgradeResponse.class, type = "ProfileUpgradeResponse")
        })
    public static abstract class RequestResponse {}

    /**
     * This is the response expected for AI services and extra credits approvals, which carry no
     * choices.
     */
    public static class EmptyRequestResponse extends RequestResponse {
        public static final String TYPE = "EmptyResponse";
    }

    /**
     * Carries no data, because a sharing approval takes the target project from the request's own
     * details.
     */
    public static class SharingObjectRequestResponse extends RequestResponse {
        public static final String TYPE = "SharingObjectResponse";
    }

    /**
     * Carries the permission level and the user or group that receive it. checkResponseAllowed and
     * buildPermissionItem both read these fields.
     */
    public static class ProjectAccessRequestResponse extends RequestResponse {
        public static final String TYPE = "ProjectAccessResponse";
        public Request.RequestType selectedPermission;
        public UserGroupItem selectedUserOrGroup;
    }

    public static class PluginRequestResponse extends RequestResponse {
        public static final String TYPE = "PluginResponse";
        public Request.RequestType requestType;

    }

    /**
     * selectedProfileType picks the path in grantInstanceAccess_NT, and selectedUserProfile is the
     * profile saved on the user.
     */
    public static class InstanceAccessResponse extends RequestResponse {
        public static final String TYPE = "InstanceAccessResponse";
        public String selectedUserProfile;
        public SelectedProfileType selectedProfileType;
    }

    /**
     * The profile name to assign. Approval also clears any trial token.
     */
    public static class ProfileUpgradeResponse extends RequestResponse {
        public static final String TYPE = "ProfileUpgradeResponse";
        public String selectedUserProfile;
    }

    public enum SelectedProfileType {
        REGULAR,
        TRIAL
    }

    /**
     * targetName is the existing design env that answers a manual request. It must exist for the
     * requested language before it is stored on the request.
     */
    public static class CodeEnvRequestResponse extends RequestResponse {
        public static final String TYPE = "CodeEnvResponse";
        public Request.RequestType requestType;
        public String targetName;
    }

    /**
     * Describes one grant that a permission change made: which request type, object, project and
     * user it satisfies. A list of these is passed to getPendingRequestsForPermissionChange to
     * find the requests to close.
     */
    public static class AutomaticallyClosedRequestInfo {
        public final Request.RequestType permissionType;

        public final Request.RequestObjectType objectType;
        public final String objectProjectKey;
        public final String objectId;
        public final String userLogin;

        public AutomaticallyClosedRequestInfo(Request.RequestType permissionType, Request.RequestObjectType objectType, String objectProjectKey, String objectId, String userLogin){

            this.permissionType = permissionType;
            this.objectType = objectType;
            this.objectProjectKey = objectProjectKey;
            this.objectId = objectId;
            this.userLogin = userLogin;
        }
    }

    /**
     * Changes whose after state is null or unchanged are skipped. A newly granted READ_DASHBOARDS
     * closes PROJECT_READ requests on the project. A newly granted EXECUTE_APP closes
     * PROJECT_EXECUTE_APP requests on the project's app. Example: user u gains EXECUTE_APP on
     * project P whose manifest id is app1, which yields (PROJECT_EXECUTE_APP, APP, P, app1, u).
     */
    private void handlePermissionChange(PermissionsWatcher.ProjectsPermissionChanges diff) throws Exception {
        Map<String, Optional<String>> appsIdCache = new HashMap<>();
        List<RequestsService.AutomaticallyClosedRequestInfo> changes = new ArrayList<>();
        for (PermissionsWatcher.ProjectPermissionChange change : diff.changes) {
            if (change.after == null ||change.after.equals(change.before)) {
                continue;
            }
            if (PermissionsService.permissionChangeAddsGrant(change, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                changes.add(new RequestsService.AutomaticallyClosedRequestInfo(Request.RequestType.PROJECT_READ, Request.RequestObjectType.PROJECT, change.projectKey, change.projectKey, change.user));
            }
            if (PermissionsService.permissionChangeAddsGrant(change, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP)) {

                // Each project's manifest is read at most once per call. A failed read is logged
                // and cached as empty, so no app requests are closed for that project in this
                // call.
                Optional<String> appIdOpt = appsIdCache.computeIfAbsent(change.projectKey, key -> {
                    AppManifest manifest = null;
                    try (Transaction t = transactionService.beginRead()){
                         manifest = appsService.getAppTemplateManifestOrNullForProject_T(change.projectKey);
                    } catch (Exception e) {
                        logger.error("Failed to read app manifest", e);
                    }
                    return manifest == null ? Optional.empty() : Optional.of(manifest.id);
                });
                appIdOpt.ifPresent(appId -> changes.add(new RequestsService.AutomaticallyClosedRequestInfo(Request.RequestType.PROJECT_EXECUTE_APP, Request.RequestObjectType.APP, change.projectKey, appId, change.user)));

            }
        }
        // The database is queried only when at least one grant was found.
        if(!changes.isEmpty()){
            logger.info("Closing access requests implicitly validated by permission change: " + JSON.log(changes));
            List<Request> requestsToClose = requestsDB.getPendingRequestsForPermissionChange(changes);
            closeImplicitlyAnsweredRequestsAndEmitAudit(requestsToClose, Request.RequestStatus.APPROVED, RequestsService.AUTOMATIC_APPROVAL_MESSAGE_FOR_PERMISSION_CHANGE);
        }
    }

    /**
     * Only types that support share requests are handled, and only their pending OBJECT_SHARE
     * requests are rejected. Other request types on the deleted object are left as they are.
     */
    private void handleTaggableObjectDeletion(ITaggingService.TaggableType objectType, String projectKey, String objectId) throws SQLException {
        if(Request.RequestObjectType.supportsShareRequest(objectType)){
            List<Request> requestsToClose = requestsDB.getPendingRequestsForProjectObject(Request.RequestType.OBJECT_SHARE, Request.RequestObjectType.fromTaggableType(objectType), projectKey, objectId);
            closeImplicitlyAnsweredRequestsAndEmitAudit(requestsToClose, Request.RequestStatus.REJECTED, RequestsService.AUTOMATIC_REJECTION_MESSAGE_FOR_OBJECT_DELETION);
            logger.info("Closed " + requestsToClose.size() + " requests for object " + projectKey + "." + objectId);
        }
    }

    /**
     * Approves every pending execute-app request for the app in the given project, with the
     * execute-to-all closing message and one audit event per request.
     */
    public void approveRequestsForApplication_NT(String projectKey, String appId) throws SQLException {
        List<Request> requestsToClose = requestsDB.getPendingRequestsForProjectObject(Request.RequestType.PROJECT_EXECUTE_APP, Request.RequestObjectType.APP, projectKey, appId);
        closeImplicitlyAnsweredRequestsAndEmitAudit(requestsToClose, Request.RequestStatus.APPROVED, RequestsService.AUTOMATIC_APPROVAL_MESSAGE_FOR_APP_EXECUTE_ALL);
        logger.info("Closed " + requestsToClose.size() + " requests for application "+ appId);
    }

    /**
     * Requests are closed and audited first. A granted event is then published for each one, so
     * listeners see them already closed.
     */
    public void approveRequestsForPlugin(String pluginId) throws SQLException {
        List<Request> requestsToClose = requestsDB.getPendingRequestsForObject(Request.RequestObjectType.PLUGIN, pluginId);
        closeImplicitlyAnsweredRequestsAndEmitAudit(requestsToClose, Request.RequestStatus.APPROVED, RequestsService.AUTOMATIC_APPROVAL_MESSAGE_FOR_PLUGIN);
        logger.info("Closed " + requestsToClose.size() + " requests for plugin " + pluginId);
        requestsToClose.forEach((req) -> pubSub.publish(new PluginRequestGrantedEvent(req)));
    }

    /**
     * Only automatic code env requests are approved when the env appears. Manual ones still need
     * processCodeEnvRequest to record their target name.
     */
    public void approveRequestsForCodeEnv(String envName) throws SQLException {
        List<Request> requestsToClose = filterOutManualCodeEnvRequests(requestsDB.getPendingRequestsForObject(Request.RequestObjectType.CODE_ENV, envName));
        closeImplicitlyAnsweredRequestsAndEmitAudit(requestsToClose, Request.RequestStatus.APPROVED, RequestsService.AUTOMATIC_APPROVAL_MESSAGE_FOR_CODE_ENV);
        logger.info("Closed " + requestsToClose.size() + " requests for code env " + envName);
        requestsToClose.forEach((req) -> pubSub.publish(new CodeEnvRequestGrantedEvent(req)));
    }

    // Manual code env requests are only closed by an explicit answer
    private List<Request> filterOutManualCodeEnvRequests(List<Request> requests){
        // The cast requires every request here to carry CodeEnvRequestDetails. The callers pass
        // only CODE_ENV lookups.
        return requests.stream()
                .filter((request -> !((Request.CodeEnvRequestDetails)request.requestDetails).isManual()))
                .collect(Collectors.toList());
    }

    /**
     * Rejects pending share requests whose sharing target is the given project; requests on
     * objects in that project are not affected here.
     */
    public void rejectRequestsForTargetProject_NT(String targetProjectKey) throws SQLException {
        List<Request> requestsToClose = requestsDB.getPendingShareRequestsForTargetProject(targetProjectKey);
        closeImplicitlyAnsweredRequestsAndEmitAudit(requestsToClose, Request.RequestStatus.REJECTED, RequestsService.AUTOMATIC_REJECTION_MESSAGE_FOR_TARGET_PROJECT_DELETION);
        logger.info("Closed " + requestsToClose.size() + " share requests targeting project " + targetProjectKey);
    }

    /**
     * Rejects every pending request made by the login, whatever its type or target.
     */
    public void rejectRequestsFromUser_NT(String login) throws SQLException {
        List<Request> requestsToClose = requestsDB.getPendingRequestsFromUser(login);
        closeImplicitlyAnsweredRequestsAndEmitAudit(requestsToClose, Request.RequestStatus.REJECTED, RequestsService.AUTOMATIC_REJECTION_MESSAGE_FOR_REQUESTS_FROM_DELETED_USERS);
        logger.info("Closed " + requestsToClose.size() + " requests from user " + login);
    }

    /**
     * Emits one delete audit event per stored request of the project, then removes them all. The
     * requests are deleted rather than closed, so no closed record remains.
     */
    public void deleteRequestsForProject(String projectKey) throws CodedSQLException {
        List<Request> requestsToClose = requestsDB.getRequestsForProject(projectKey);
        for(Request request: requestsToClose){
            auditTrailService.generic("requests-center-request-delete")
                    .with("requestId", request.requestId)
                    .with("requesterLogin", request.requesterLogin)
                    .with("requestType", request.requestType.toString())
                    .with("objectProjectKey", request.objectProjectKey)
                    .with("objectType", request.objectType.toString())
                    .with("objectId", request.objectId)
                    .emit();
        }
        requestsDB.deleteRequestsForProject(projectKey);
    }
    /**
     * The requests are read before deletion, so the audit events can still describe the rows that
     * were removed.
     */
    public void deleteRequestsForPlugins(String pluginId) throws CodedSQLException {
        List<Request> requestsToClose = requestsDB.getRequestsForPlugin(pluginId);
        requestsDB.deleteRequestsForPlugin(pluginId);
        for(Request request: requestsToClose){
            auditTrailService.generic("requests-center-request-delete")
                    .with("requestId", request.requestId)
                    .with("requesterLogin", request.requesterLogin)
                    .with("requestType", request.requestType.toString())
                    .with("objectType", request.objectType.toString())
                    .with("objectId", request.objectId)
                    .emit();
        }
    }

    /**
     * Only non-manual requests are deleted. The filtered list itself is passed to the store, so
     * manual requests for a deleted env are kept.
     */
    public void deleteRequestsForCodeEnv(String envName) throws CodedSQLException {
        List<Request> requestsToClose = filterOutManualCodeEnvRequests(requestsDB.getRequestsForCodeEnv(envName));
        requestsDB.deleteRequestsForCodeEnv(requestsToClose);
        for(Request request: requestsToClose){
            auditTrailService.generic("requests-center-request-delete")
                    .with("requestId", request.requestId)
                    .with("requesterLogin", request.requesterLogin)
                    .with("requestType", request.requestType.toString())
                    .with("objectType", request.objectType.toString())
                    .with("objectId", request.objectId)
                    .emit();
        }
    }

    /**
     * Closes the whole batch in one store call, then emits one audit event per request. The event
     * name is chosen from the status and carries the closing message. An empty list writes nothing
     * and emits no event.
     */
    private void closeImplicitlyAnsweredRequestsAndEmitAudit(List<Request> requestsToClose, Request.RequestStatus requestStatus,
                                                             String closingMessage) throws SQLException {
        requestsDB.closeImplicitlyAnsweredRequests(requestsToClose, requestStatus, closingMessage);
        for (Request request : requestsToClose) {
            auditTrailService.generic(getAuditMessageForStatus(requestStatus))
                    .with("requestId", request.requestId)
                    .with("requesterLogin", request.requesterLogin)
                    .with("requestType", request.requestType.toString())
                    .with("objectProjectKey", request.objectProjectKey)
                    .with("objectType", request.objectType.toString())
                    .with("objectId", request.objectId)
                    .with("closingMessage", closingMessage)
                    .emit();
        }
    }

    /**
     * Only APPROVED and REJECTED have audit names. Any other status, PENDING included, reaches the
     * throw after the switch.
     */
    private String getAuditMessageForStatus(Request.RequestStatus requestStatus) {
        switch (requestStatus) {
            case APPROVED:
                return "requests-center-request-approve";
            case REJECTED:
                return "requests-center-request-reject";
        }
        throw new IllegalArgumentException("Unexpected status " + requestStatus);
    }
}
