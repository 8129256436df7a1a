/*
 * Serves the request-center HTTP endpoints under /api/requests: listing and reading requests,
 * finding the caller's latest request, creating access, sharing, plugin, code-env, instance,
 * profile, AI-services and credit-limit requests, and approving or rejecting them. Every handler
 * resolves the caller with getMandatoryUser inside a short read transaction and keeps the AuthCtx
 * or login for use after that transaction closes. Creation handlers check, in order, that the
 * request type fits the endpoint, that it is enabled, that no conflicting request exists and, in
 * most of them, that the message is short enough. Only then do they create the request through
 * RequestsService, emit a "requests-center-request-create" audit event and write the new id as
 * JSON. Approve and reject emit a success audit event, or on any exception a failure audit event
 * with whatever request fields are known, and then rethrow.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/requests")
public class RequestsController extends DIPInternalControllerBase {
    /**
     * Maximum length of a request message, enforced by checkMessageLength: a 1000-character
     * message passes and a 1001-character one is rejected.
     */
    private static final int REQUEST_MESSAGE_SIZE_LIMIT = 1000;
    /**
     * Opens the read transactions that wrap the user lookup and the permission checks in every
     * handler.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private UIAuthService authService;
    @Autowired private RequestsService requestsService;
    @Autowired private TaggableObjectsReadService  taggableObjectsReadService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private PluginStoreService pluginStoreService;
    @Autowired private IPluginsRegistryService pluginsRegistry;
    @Autowired private UsersDAO usersDAO;

    /**
     * Returns one page of requests visible to the caller. With no parameters, facets is "{}", an
     * empty filter map, and offset 0 with limit 50 asks search for the first fifty results.
     */
    @AuditedCall({"msgType", "requests-center-requests-list"})
    @RequestMapping("/")
    public void listRequests(HttpServletRequest req,
                             HttpServletResponse resp,
                             @RequestParam(required=false, defaultValue="{}") String facets,
                             @RequestParam(required=false, defaultValue="0") int offset,
                             @RequestParam(required=false, defaultValue="50") int limit)
        throws IOException, SQLException {
        AuthCtx authCtx;
        // The transaction only spans the user lookup. The AuthCtx stays usable after the try block
        // closes it, and the search runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The facets JSON must be an object mapping each key to a list of strings, for example
        // {"k":["a","b"]}. How the keys filter the results is decided by requestsService.search.
        Map<String, List<String>> facetsMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>(){});
        writeJSON(resp, requestsService.search(authCtx, facetsMap, offset, limit));
    }

    /**
     * Returns one request as JSON once the caller has been confirmed as allowed to read it.
     */
    @AuditedCall({"msgType", "requests-center-request-get", "requestId", "${requestId}"})
    @RequestMapping("/get-request")
    public void getRequest(HttpServletRequest req,
                                         HttpServletResponse resp,
                                         @RequestParam String requestId)
                         throws IOException, CodedSQLException, DKUSecurityException
    {
        // The request is loaded before the transaction opens and may be null for an unknown id.
        // The read check below receives it as it is.
        Request request = requestsService.getRequestOrNull(requestId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // When this check fails, one NotFoundException covers both an unknown id and a denied
            // read, and its message names the id.
            if (!requestsService.authorizedToReadRequest(authCtx, request))
                throw new NotFoundException("Request not found or not authorized to read it: " + requestId);
        }
        // The whole Request object is serialized into the response, not a summary of it.
        writeJSON(resp, request);
    }

    /**
     * Finds the caller's most recent request about an object. The lookup to use is picked from the
     * object type's default request type, and the caller does not choose it.
     */
    @AuditedCall({"msgType", "requests-center-request-get-latest",
        "objectProjectKey", "${objectProjectKey}", "objectType", "${objectType}", "objectId", "${objectId}"})
    @RequestMapping("/get-latest-object-request-for-user")
    public void getLatestObjectRequestForUser(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String objectId,
                                              @RequestParam Request.RequestObjectType objectType,
                                              @RequestParam String objectProjectKey)
            throws Exception
    {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The caller sends an object type, and this mapping turns it into the request type that
        // drives the branch below.
        Request.RequestType requestType = objectType.getDefaultRequestType();
        Request request;
        // Access requests are looked up by project key, object type and object id. Plugin and
        // code-env requests drop the project key, and instance, profile and AI-services requests
        // are looked up by request type alone, so objectId and objectProjectKey are ignored there.
        // All three lookups get the same trailing false flag.
        if(requestType.isAccessRequest()) {
            request = requestsService.getLatestProjectObjectRequestForUser(authCtx.getAssociatedDSSUser(), objectProjectKey,
                    objectType, objectId, false);
        } else if (requestType.isPluginRequest() || requestType.isCodeEnvRequest()) {
            request = requestsService.getLatestObjectRequestForUser(authCtx.getAssociatedDSSUser(), objectType, objectId, false);
        } else if (requestType.isInstanceAccessRequest() || requestType.isProfileUpgradeRequest() || requestType.isAIServicesRequest()){
            request = requestsService.getLatestPendingRequestForRequestType(authCtx.getAssociatedDSSUser(), requestType, false);
        } else {
            // A request type that matches none of the predicates above cannot be looked up here
            // and fails as a bad argument.
            throw new IllegalArgumentException("Cannot check latest object request for user for request type : " + requestType);
        }
        // A missing request is answered with send404 and a message, not an exception, so this case
        // is not reported as a failure.
        if (request == null) {
            send404(String.format("User has made no requests of type %s for object with id %s", objectType, objectId), resp);
        } else {
            writeJSON(resp, request);
        }
    }

    /**
     * Approves a pending request on behalf of the caller, applies the changes the approval
     * implies, and records the outcome in the audit trail.
     */
    @AuditInline
    @RequestMapping("/approve")
    public void approve(HttpServletRequest req,
                        HttpServletResponse resp,
                        @RequestParam String requestId,
                        @RequestParam RequestsService.RequestResponse requestResponse,
                        @RequestParam(required=false) String closingMessage)
                throws IOException, SQLException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException, CodedException {
            // Loaded before the try so the catch block can still read its fields. It may be null,
            // which the catch block guards against.
            Request request = requestsService.getRequestOrNull(requestId);
            try {
                AuthCtx authCtx;
                // All three checks share one read transaction: the request must be readable, this
                // response must be allowed for this caller, and the request must not be answered
                // yet. Any failure ends up in the catch block below.
                try (Transaction t = transactionService.beginRead()) {
                    authCtx = authService.getMandatoryUser(req);
                    if (!requestsService.authorizedToReadRequest(authCtx, request))
                        throw new NotFoundException("Request not found or not authorized to read it: " + requestId);
                    requestsService.checkResponseAllowed(authCtx, request, requestResponse);
                    requestsService.checkRequestUnanswered(request);
                }
                // The changes are applied before the request is marked approved. If they fail,
                // approve is never reached, the request stays unanswered and a failure audit event
                // is emitted.
                requestsService.performChangesForApprovedRequest_NT(authCtx, request, requestResponse);
                // Records the caller's login as the approver, along with the closingMessage, which
                // may be null.
                requestsService.approve(request, authCtx.getAssociatedDSSUser(), closingMessage);

                // The success event carries the request's identifying fields plus every field of
                // requestResponse except "type", flattened with toJsonObjectExcept.
                auditTrailService.generic("requests-center-request-approve")
                        .with("requestId", requestId)
                        .with("requesterLogin", request.requesterLogin)
                        .with("requestType", request.requestType.toString())
                        .with("objectProjectKey", request.objectProjectKey)
                        .with("objectType", request.objectType.toString())
                        .with("objectId", request.objectId)
                        .withAll(JSON.toJsonObjectExcept(requestResponse, "type"))
                        .emit();
            } catch (Exception e) {
                // The failure event always has the request id and the response fields, because
                // both come from the parameters and not from the loaded request.
                AuditTrailService.EmittableAuditObj auditObj = auditTrailService.failure("requests-center-request-approve", e)
                        .with("requestId", requestId)
                        .withAll(JSON.toJsonObjectExcept(requestResponse, "type"));
                // When the id matched nothing, request is null, and reading its fields here would
                // throw a NullPointerException instead of the original error.
                if (request != null) {
                    auditObj.with("requesterLogin", request.requesterLogin)
                            .with("requestType", request.requestType.toString())
                            .with("objectProjectKey", request.objectProjectKey)
                            .with("objectType", request.objectType.toString())
                            .with("objectId", request.objectId);
                }
                auditObj.emit();

                // Java's precise rethrow lets this rethrow e as Exception, because the try body
                // can only throw the checked exceptions declared on the method.
                throw e;
            }
    }

    /**
     * Rejects a pending request. It runs the same read and unanswered checks as approve but skips
     * the response-permission check and applies no changes.
     */
    @AuditInline
    @RequestMapping("/reject")
    public void reject(HttpServletRequest req,
                       HttpServletResponse resp,
                       @RequestParam String requestId,
                       @RequestParam(required=false) String closingMessage)
            throws IOException, SQLException, DKUSecurityException, CodedException {
        // Loaded before the try so the failure audit can include the request fields. Null is
        // possible for an unknown id.
        Request request = requestsService.getRequestOrNull(requestId);
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                if (!requestsService.authorizedToReadRequest(authCtx, request))
                    throw new NotFoundException("Request not found or not authorized to read it: " + requestId);
                // Rejecting a request that was already approved or rejected fails here, before
                // anything is written.
                requestsService.checkRequestUnanswered(request);
            }
            // Writes the rejection outside the read transaction, with the caller as the responder
            // and the optional closing message.
            requestsService.reject(request, authCtx.getAssociatedDSSUser(), closingMessage);

            auditTrailService.generic("requests-center-request-reject")
                    .with("requestId", requestId)
                    .with("requesterLogin", request.requesterLogin)
                    .with("requestType", request.requestType.toString())
                    .with("objectProjectKey", request.objectProjectKey)
                    .with("objectType", request.objectType.toString())
                    .with("objectId", request.objectId)
                    .emit();
        } catch (Exception e) {
            // The request id always comes from the parameter. The remaining fields are added only
            // when the request was found.
            AuditTrailService.EmittableAuditObj auditObj = auditTrailService.failure("requests-center-request-reject", e)
                    .with("requestId", requestId);
            if (request != null) {
                auditObj.with("requesterLogin", request.requesterLogin)
                        .with("requestType", request.requestType.toString())
                        .with("objectProjectKey", request.objectProjectKey)
                        .with("objectType", request.objectType.toString())
                        .with("objectId", request.objectId);
            }
            auditObj.emit();
            // Rethrows after the failure event has been emitted, so the client still receives the
            // original error.
            throw e;
        }
    }

    /**
     * Creates a request for access to an object that belongs to a project.
     */
    @AuditInline
    @RequestMapping("/create-access-request")
    public void createAccessRequest(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @RequestParam Request.RequestObjectType objectType,
                                    @RequestParam String objectProjectKey,
                                    @RequestParam String objectId,
                                    @RequestParam(required=false) String requestMessage)
            throws IOException, CodedSQLException {
        String login;
        Request.RequestType requestType;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            login = authCtx.getAssociatedDSSUser();
            // The request type comes from the object type. An object type whose default is not an
            // access request is rejected just below.
            requestType = objectType.getDefaultRequestType();
            if (!requestType.isAccessRequest()) {
                throw new IllegalArgumentException(String.format("Cannot request access for %s: %s",
                        objectType, objectId));
            }
            // Checks that this request type is enabled for this login, object and project before
            // anything else is looked up.
            requestsService.checkRequestEnabledForType(login, objectId, objectProjectKey, requestType);
        }
        // Refuses a second request while the caller already has a PENDING one for the same object
        // and type. This check runs after the read transaction has closed.
        requestsService.checkUserHasNoRequestOnObjectWithStatus(login, objectType, requestType, objectId, objectProjectKey, Request.RequestStatus.PENDING);
        // Access requests carry no extra details, so an EmptyRequestDetails is stored.
        String requestId = requestsService.create(login, requestType, objectType, objectProjectKey, objectId,
                new Request.EmptyRequestDetails(), requestMessage);

        auditTrailService.generic("requests-center-request-create")
                .with("requestId", requestId)
                .with("requestType", requestType.toString())
                .with("objectProjectKey", objectProjectKey)
                .with("objectType", objectType.toString())
                .with("objectId", objectId)
                .emit();
        // The response body is an Id object that wraps the new request id.
        writeJSON(resp, new Id(requestId));
    }

    /**
     * Creates a request to share a project object into another project named by
     * sharingTargetProject.
     */
    @AuditInline
    @RequestMapping("/create-sharing-request")
    public void createSharingRequest(HttpServletRequest req,
                                     HttpServletResponse resp,
                                     @RequestParam Request.RequestObjectType objectType,
                                     @RequestParam String objectProjectKey,
                                     @RequestParam String objectId,
                                     @RequestParam String sharingTargetProject,
                                     @RequestParam(required=false) String requestMessage)
            throws IOException, CodedSQLException {

        // A null, empty or whitespace-only target such as "  " is rejected before the user is even
        // looked up.
        if (StringUtils.isBlank(sharingTargetProject)) {
            throw new IllegalArgumentException("Target project key not specified.");
        }

        String login;
        Request.RequestType requestType;
        boolean objectExists;
        boolean targetProjectExists;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            login = authCtx.getAssociatedDSSUser();
            requestType = objectType.getDefaultRequestType();
            if (!requestType.isSharingRequest()) {
                throw new IllegalArgumentException(String.format("Cannot request sharing for %s: %s",
                        objectType, objectId));
            }
            requestsService.checkRequestEnabledForType(login, objectId, objectProjectKey, requestType);
            // An object type with no taggable mapping yields null here, and that null is passed to
            // exists.
            objectExists = taggableObjectsReadService.exists(objectProjectKey, objectType.toTaggableType().orElse(null), objectId);
            // The target project is checked as a PROJECT taggable, with its key given both as the
            // project key and as the object id.
            targetProjectExists = taggableObjectsReadService.exists(sharingTargetProject, ITaggingService.TaggableType.PROJECT, sharingTargetProject);
        }

        String requestId;
        // The request is stored and audited only when both the object and the target project
        // exist.
        if (objectExists && targetProjectExists) {
            Request.ObjectSharingRequestDetails requestDetails = new Request.ObjectSharingRequestDetails();
            // The target project is the only detail a sharing request stores.
            requestDetails.sharingTargetProject = sharingTargetProject;

            requestId = requestsService.create(login, requestType, objectType, objectProjectKey, objectId, requestDetails, requestMessage);

            auditTrailService.generic("requests-center-request-create")
                    .with("requestId", requestId)
                    .with("requestType", requestType.toString())
                    .with("objectProjectKey", objectProjectKey)
                    .with("objectType", objectType.toString())
                    .with("objectId", objectId)
                    .with("sharingTargetProject", sharingTargetProject)
                    .emit();
        } else {
            // If either the object or the target project is missing, a fresh id is generated with
            // createRequestId and returned in the same shape as a real one. create is not called
            // and no audit event is emitted, so the response looks the same as a success.
            requestId = requestsService.createRequestId();
        }

        writeJSON(resp, new Id(requestId));
    }

    /**
     * Creates a plugin request. The request type is optional and falls back to the plugin default,
     * and no project key is involved.
     */
    @AuditInline
    @RequestMapping("/create-plugin-request")
    public void createPluginRequest(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam(required = false) Request.RequestType requestType,
                                    @RequestParam String objectId,
                                    @RequestParam(required=false) String requestMessage
                                    )
            throws IOException, CodedSQLException
    {
        // The object type is fixed to PLUGIN, and null is passed as the project key in every call
        // below.
        Request.RequestObjectType objectType = Request.RequestObjectType.PLUGIN;
        String login;
        boolean objectExists;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            login = authCtx.getAssociatedDSSUser();
            // When the caller omits requestType, the plugin object type's default is used, and the
            // predicate below still validates it.
            if (requestType == null) {
                requestType = objectType.getDefaultRequestType();
            }
            if (!requestType.isPluginRequest()) {
                throw new IllegalArgumentException(String.format("Cannot request install for %s: %s",
                        objectType, objectId));
            }
            requestsService.checkRequestEnabledForType(login, objectId, null, requestType);
            // Whether the plugin is in the store is recorded now and decides later whether a real
            // request is created.
            objectExists = pluginStoreService.exists(objectId);
        }

        // Having a pending request for installing a plugin prevents having another pending request if it could have been used with Update plugin
        // Having pending request for Update plugin doesn't prevent having a pending install request
        requestsService.checkUserHasNoRequestOnObjectWithStatus(login, objectType, requestType, objectId, null, Request.RequestStatus.PENDING);

        // Only install requests get the extra approved-request check and the already-installed
        // check.
        if(requestType == Request.RequestType.INSTALL_PLUGIN) {
            // Having an approved install request would not prevent having approved update requests
            requestsService.checkUserHasNoRequestOnObjectWithStatus(login, objectType, requestType, objectId, null, Request.RequestStatus.APPROVED);
            // install request not possible if the plugin is already installed
            if(pluginsRegistry.isPluginInstalled(objectId)){
                // A plugin already in the registry cannot be requested for install, whatever is in
                // the store.
                throw new IllegalArgumentException(String.format("Plugin %s is already installed", objectId));
            }
        }

        // Runs after the duplicate and install checks, so a duplicate-request error is reported
        // before a message-too-long error.
        checkMessageLength(requestMessage);
        String requestId;
        // As with sharing requests, a plugin missing from the store still gets an id in the
        // response, but nothing is created or audited.
        if (objectExists) {
            requestId = requestsService.create(login, requestType, objectType, null, objectId, new Request.PluginRequestDetails(), requestMessage);
            auditTrailService.generic("requests-center-request-create")
                    .with("requestId", requestId)
                    .with("requestType", requestType.toString())
                    .with("objectType", objectType.toString())
                    .with("objectId", objectId)
                    .emit();
        } else {
            requestId = requestsService.createRequestId();
        }
        writeJSON(resp, new Id(requestId));
    }

    /**
     * Creates a code-env request from a language name, a JSON description and package
     * specifications.
     */
    @AuditInline
    @RequestMapping("/create-code-env-request")
    public void createCodeEnvRequest(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam(required = false) Request.RequestType requestType,
                                    @RequestParam String objectId,
                                     @RequestParam String envLang,
                                     @RequestParam String envDesc,
                                     @RequestParam String specPackagesList,
                                     @RequestParam String specCondaEnvironment,
                                    @RequestParam(required=false) String requestMessage,
                                     @RequestParam(required=false) String source)
            throws IOException, CodedSQLException
    {
        Request.RequestObjectType objectType = Request.RequestObjectType.CODE_ENV;

        // valueOf matches the constant name exactly, so an unknown name such as "python" throws
        // IllegalArgumentException before the user is looked up.
        CodeEnvModel.EnvLang el = CodeEnvModel.EnvLang.valueOf(envLang);
        CodeEnvModel.AbstractEnvDesc desc;

        // Only PYTHON and R have description classes. Any other language constant fails as a bad
        // argument.
        switch(el){
            // The envDesc JSON is parsed into the description class for the chosen language.
            case PYTHON: desc = JSON.parse(envDesc, CodeEnvModel.PythonEnvDesc.class); break;
            case R: desc = JSON.parse(envDesc, CodeEnvModel.REnvDesc.class); break;
            default: throw new IllegalArgumentException(String.format("language  %s is not available to create code env",envLang));
        }

        // MANUAL is used when source is null or empty. Any other value must be an exact constant
        // name, or valueOf throws.
        Request.CodeEnvRequestDetails.CodeEnvRequestSource codeEnvRequestSource = Request.CodeEnvRequestDetails.CodeEnvRequestSource.MANUAL;
        if(!Strings.isNullOrEmpty(source)){
            codeEnvRequestSource = Request.CodeEnvRequestDetails.CodeEnvRequestSource.valueOf(source);
        }

        String login;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            login = authCtx.getAssociatedDSSUser();
            if (requestType == null) {
                requestType = objectType.getDefaultRequestType();
            }
            // An explicit requestType that is not a code-env request is rejected even though the
            // object type is fixed.
            if (!requestType.isCodeEnvRequest()) {
                throw new IllegalArgumentException(String.format("Cannot request install for %s: %s",
                        objectType, objectId));
            }
            requestsService.checkRequestEnabledForType(login, objectId, null, requestType);
        }

        // A second request is blocked only while one is PENDING for the same object and type.
        requestsService.checkUserHasNoRequestOnObjectWithStatus(login, objectType, requestType, objectId, null, Request.RequestStatus.PENDING);
        checkMessageLength(requestMessage);

        // The details hold the parsed description, the language, the raw package and conda
        // specifications, and the source, exactly as received.
        Request.CodeEnvRequestDetails details = new Request.CodeEnvRequestDetails();
        details.desc = desc;
        details.envLang = el;
        details.specPackagesList = specPackagesList;
        details.specCondaEnvironment = specCondaEnvironment;
        details.source = codeEnvRequestSource;

        String requestId = requestsService.create(login, requestType, objectType, null, objectId, details, requestMessage);

        auditTrailService.generic("requests-center-request-create")
                .with("requestId", requestId)
                .with("requestType", requestType.toString())
                .with("objectType", objectType.toString())
                .with("objectId", objectId)
                .emit();
        writeJSON(resp, new Id(requestId));
    }


    /**
     * Creates a request for access to the instance. It involves no object or project, so only the
     * message comes from the client.
     */
    @AuditInline
    @RequestMapping("/create-instance-access-request")
    public void createInstanceAccessRequest(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @RequestParam(required=false) String requestMessage)
            throws IOException, CodedSQLException {
        String login;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            login = authCtx.getAssociatedDSSUser();
            requestsService.checkRequestEnabledForType(login, null, null, Request.RequestType.INSTANCE_ACCESS);
        }
        // At most one pending INSTANCE_ACCESS request per user. A second attempt fails here,
        // before create is called.
        requestsService.checkUserHasNoPendingRequestForType(login, Request.RequestType.INSTANCE_ACCESS);
        // This create overload takes no project key or object id.
        String requestId = requestsService.create(login, Request.RequestType.INSTANCE_ACCESS, Request.RequestObjectType.INSTANCE,
                new Request.EmptyRequestDetails(), requestMessage);

        auditTrailService.generic("requests-center-request-create")
                .with("requestId", requestId)
                .with("requestType", Request.RequestType.INSTANCE_ACCESS.toString())
                .with("objectType", Request.RequestObjectType.INSTANCE.toString())
                .emit();
        writeJSON(resp, new Id(requestId));
    }

    /**
     * Creates a profile-upgrade request. It is mapped to POST only, and it limits the message
     * length.
     */
    @AuditInline
    @RequestMapping(value="/create-profile-upgrade-request", method=RequestMethod.POST)
    public void createProfileUpgradeRequest(HttpServletRequest req,
                                            HttpServletResponse resp,
                                            @RequestParam(required=false) String requestMessage)
            throws IOException, CodedSQLException {
        String login;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            login = authCtx.getAssociatedDSSUser();
            requestsService.checkRequestEnabledForType(login, null, null, Request.RequestType.PROFILE_UPGRADE);
        }
        // At most one pending PROFILE_UPGRADE request per user.
        requestsService.checkUserHasNoPendingRequestForType(login, Request.RequestType.PROFILE_UPGRADE);
        checkMessageLength(requestMessage);
        String requestId = requestsService.create(login, Request.RequestType.PROFILE_UPGRADE, Request.RequestObjectType.PROFILE,
                new Request.EmptyRequestDetails(), requestMessage);

        auditTrailService.generic("requests-center-request-create")
                .with("requestId", requestId)
                .with("requestType", Request.RequestType.PROFILE_UPGRADE.toString())
                .with("objectType", Request.RequestObjectType.PROFILE.toString())
                .emit();
        writeJSON(resp, new Id(requestId));
    }

    /**
     * Creates a request to enable AI services for the caller. It is mapped to POST only.
     */
    @AuditInline
    @RequestMapping(value="/create-ai-services-request", method=RequestMethod.POST)
    public void createAIServicesRequest(HttpServletRequest req,
                                        HttpServletResponse resp,
                                        @RequestParam(required=false) String requestMessage)
            throws IOException, CodedSQLException {
        String login;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            login = authCtx.getAssociatedDSSUser();
            requestsService.checkRequestEnabledForType(login, null, null, Request.RequestType.ENABLE_AI_SERVICES);
        }
        requestsService.checkUserHasNoPendingRequestForType(login, Request.RequestType.ENABLE_AI_SERVICES);
        checkMessageLength(requestMessage);
        // The object type is AI_SERVICES, the same one the credit-limit request below uses.
        String requestId = requestsService.create(login, Request.RequestType.ENABLE_AI_SERVICES, Request.RequestObjectType.AI_SERVICES,
                new Request.EmptyRequestDetails(), requestMessage);

        auditTrailService.generic("requests-center-request-create")
                .with("requestId", requestId)
                .with("requestType", Request.RequestType.ENABLE_AI_SERVICES.toString())
                .with("objectType", Request.RequestObjectType.AI_SERVICES.toString())
                .emit();
        writeJSON(resp, new Id(requestId));
    }


    /**
     * Creates a request to raise the extra-credits limit, filed under the AI_SERVICES object type
     * with its own request type.
     */
    @AuditInline
    @RequestMapping(value="/create-extra-credits-limit-increase-request", method=RequestMethod.POST)
    public void createExtraCreditsLimitIncreaseRequest(HttpServletRequest req,
                                        HttpServletResponse resp,
                                        @RequestParam(required=false) String requestMessage)
            throws IOException, CodedSQLException {
        String login;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            login = authCtx.getAssociatedDSSUser();
            requestsService.checkRequestEnabledForType(login, null, null, Request.RequestType.EXTRA_CREDITS_LIMIT_INCREASE);
        }
        // The pending check is keyed on EXTRA_CREDITS_LIMIT_INCREASE. An AI-services request that
        // is still pending does not block this one.
        requestsService.checkUserHasNoPendingRequestForType(login, Request.RequestType.EXTRA_CREDITS_LIMIT_INCREASE);
        checkMessageLength(requestMessage);
        String requestId = requestsService.create(login, Request.RequestType.EXTRA_CREDITS_LIMIT_INCREASE, Request.RequestObjectType.AI_SERVICES,
                new Request.EmptyRequestDetails(), requestMessage);

        auditTrailService.generic("requests-center-request-create")
                .with("requestId", requestId)
                .with("requestType", Request.RequestType.EXTRA_CREDITS_LIMIT_INCREASE.toString())
                .with("objectType", Request.RequestObjectType.AI_SERVICES.toString())
                .emit();
        writeJSON(resp, new Id(requestId));
    }


    /**
     * Returns the caller's latest pending request for any given request type. Unlike the
     * object-based lookup, it has no branching, and it carries no audit annotation.
     */
    @RequestMapping("/get-latest-request-for-current-user-by-type")
    public void getLatestRequestForCurrentUserByType(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam Request.RequestType requestType)
            throws Exception
    {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The requested type goes straight to the pending lookup, with the same false flag the
        // object-based lookup uses.
        Request request = requestsService.getLatestPendingRequestForRequestType(authCtx.getAssociatedDSSUser(), requestType, false);
        if (request == null) {
            // A 404 is sent with a message when nothing is pending. This is not treated as an
            // error.
            send404("User has made no pending request of type " + requestType, resp);
        } else {
            writeJSON(resp, request);
        }
    }

    /**
     * Rejects over-long request messages. A null message is allowed, and the length is counted in
     * Java chars, not bytes.
     */
    private void checkMessageLength(String requestMessage) {
        // For example, a 1001-character message throws and a 1000-character one passes.
        if (requestMessage != null && requestMessage.length() > REQUEST_MESSAGE_SIZE_LIMIT) {
            throw new IllegalArgumentException(String.format("Request message too long. The message size " +
                            "is restricted to %d characters.", REQUEST_MESSAGE_SIZE_LIMIT));
        }
    }

}
