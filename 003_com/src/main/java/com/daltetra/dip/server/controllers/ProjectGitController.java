/*
 * Exposes HTTP endpoints that let the UI commit, tag, log, diff and revert single objects and
 * whole projects in git. It also drives project repository operations such as pull, fetch, push,
 * branch and remote management, and manages git references inside a project's library. Most
 * handlers follow one sequence: resolve the caller and check a privilege inside a short read
 * transaction, close it, then call ProjectsJGitService or GitReferencesService and write the
 * result as JSON. Object-level endpoints share checkPermission, which maps each taggable type to
 * its own access rule, while project-level endpoints call ProjectsService.checkPerm directly.
 * Pull, fetch and push are handed to FutureService as background jobs with their own log tails,
 * and a few handlers open write transactions to persist the project's remote-git flag or library
 * references.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.code.GlobalCodeZone;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeStudioTemplatePrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectGitMergeRequestService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.GitModel.GitReference;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.git.jgit.DSSVersionInfo;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NotMergedException;
import org.eclipse.jgit.lib.Repository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ProjectGitController extends DIPInternalControllerBase {

    /**
     * Collaborators injected by Spring. Among them, datasetsDeletionService, recipesDAO and
     * datasetsDAO are used only by the optional output-dataset clearing in switchBranch.
     */
    @Autowired private ProjectsService projectsService;
    @Autowired private ProjectsJGitService projectsGitService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private ApiNodeInfrasService apiNodeInfrasService;
    @Autowired private AutomationNodeInfrasService automationNodeInfrasService;
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private PublishedProjectsService publishedProjectsService;
    @Autowired private ProjectDeploymentsService projectDeploymentsService;
    @Autowired private APIServiceDeploymentsService apiServiceDeploymentsService;
    @Autowired private GitReferencesService gitRefsService;
    @Autowired private FutureService futureService;
    @Autowired private DatasetDeletionService datasetsDeletionService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    /**
     * Used for code studio template privileges in checkPermission and for filtering candidate
     * projects in listProjectsMatchingRemoteRepository.
     */
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectGitMergeRequestService projectGitMergeRequestService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;

    /**
     * Enforces the access rule for one taggable object and returns normally only when the user is
     * allowed. Deployer infrastructures get the admin check in both modes, and published API
     * services and projects use the same check for reads and writes. Only deployments and code
     * studio templates tell write from read. Every other type, PROJECT included, falls through to
     * a project-level READ_CONF or WRITE_CONF check keyed on projectKey rather than on id. Every
     * caller in this class invokes it inside an open read transaction.
     */
    private void checkPermission(ITaggingService.TaggableType type, String id, AuthCtx user, String projectKey, boolean write) throws DKUSecurityException, IOException {
        switch (type) {
            case API_DEPLOYER_INFRA:
                // The settings lookup is called only for the admin check it performs, and its
                // return value is discarded, so the write flag makes no difference for
                // infrastructures.
                apiNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(id, user);
                break;
            case API_DEPLOYER_SERVICE:
                publishedAPIServicesService.getPublishedItemSettingsMandatoryUnsafe_Check(id, user);
                break;
            case API_DEPLOYER_DEPLOYMENT:
                // Writing to a deployment means deploying, which is checked with a dedicated
                // deploy-permission call instead of the plain settings access used for reads.
                if (write) {
                    apiServiceDeploymentsService.checkDeployPermissions(id, user);
                } else {
                    apiServiceDeploymentsService.getSettingsMandatoryUnsafe_Check(id, user);
                }
                break;
            case PROJECT_DEPLOYER_INFRA:
                automationNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(id, user);
                break;
            case PROJECT_DEPLOYER_PROJECT:
                publishedProjectsService.getPublishedItemSettingsMandatoryUnsafe_Check(id, user);
                break;
            case PROJECT_DEPLOYER_DEPLOYMENT:
                if (write) {
                    projectDeploymentsService.checkDeployPermissions(id, user);
                } else {
                    projectDeploymentsService.getSettingsMandatoryUnsafe_Check(id, user);
                }
                break;
            case CODE_STUDIO_TEMPLATE:
                // write maps to UPDATE and read to USE; a false answer is turned into a
                // DKUSecurityException that names the template id.
                if (!permissionsService.hasCodeStudioTemplatePrivilege(user, id, write ? CodeStudioTemplatePrivilegeType.UPDATE : CodeStudioTemplatePrivilegeType.USE)) {
                    throw new DKUSecurityException("User cannot access template " + id);
                }
                break;
            default:
                // The id argument is not consulted in this branch; the project key alone decides,
                // so callers must pass the owning project's key for project-scoped types.
                ProjectLevelPrivilegeType privilegeType = write ? ProjectLevelPrivilegeType.WRITE_CONF : ProjectLevelPrivilegeType.READ_CONF;
                projectsService.checkPerm(user, projectKey, privilegeType);
                break;
        }
    }

    @AuditedCall({"msgType", "object-commit-prepare", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}"})
    @RequestMapping("/api/git/prepare-object-commit")
    public void prepareObjectCommit(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam(required = false) String projectKey,
                                    @RequestParam String objectType,
                                    @RequestParam String objectId) throws Exception {
        // Enum.valueOf rejects an unknown objectType with IllegalArgumentException before any
        // permission work. projectKey is optional because deployer and template types are checked
        // by objectId alone.
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(objectType), objectId);
        try (Transaction t = transactionService.beginRead()) {
            // Preparing a commit needs only read access; the actual commit is checked for write in
            // commitObject.
            checkPermission(obj.type, obj.id, authService.getMandatoryUser(req), projectKey, false);
        }
        // The prepare call runs after the read transaction has closed, and its result goes back to
        // the client as JSON.
        writeJSON(resp, projectsGitService.prepareObjectCommit(obj));
    }

    @AuditedCall({"msgType", "object-commit", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}"})
    @RequestMapping("/api/git/commit-object")
    public void commitObject(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam(required = false) String projectKey,
                             @RequestParam String objectType,
                             @RequestParam String objectId,
                             @RequestParam String message
    ) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(objectType), objectId);
        // Declared outside the try block so the user resolved inside the read transaction can
        // still be passed to the commit once the transaction is closed.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            checkPermission(obj.type, obj.id, user, projectKey, true);
        }
        // Nothing is written to the response; success shows only as the request completing without
        // an exception.
        projectsGitService.commitObject(obj, user, message);
    }

    @AuditedCall({"msgType", "add-git-tag", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}", "reference", "${reference}", "name", "${name}"})
    @RequestMapping(value = "/api/git/tag", method = RequestMethod.POST)
    public void addObjectTag(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam(required = false) String projectKey,
                             @RequestParam String objectType,
                             @RequestParam String objectId,
                             @RequestParam(required = false) String reference,
                             @RequestParam String name,
                             @RequestParam(required = false) String message
    ) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(objectType), objectId);
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Passes obj.projectKey, which was built from the same request parameter, so the
            // result matches the other handlers.
            checkPermission(obj.type,obj.id,user, obj.projectKey, true);
        }
        // The reserved-name test runs after authorisation, so an unauthorised caller gets the
        // permission error rather than the name error.
        if (GitModel.GitTag.isReadOnly(name)) {
            throw new DKUSecurityException("You can't add a tag beginning with 'dss-'");
        }
        // reference and message are optional and arrive here as null when the parameters are
        // absent.
        projectsGitService.addLocalTag_NT(user, obj, name, message, reference);
    }

    @AuditedCall({"msgType", "remove-git-tag", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}", "name", "${name}"})
    @RequestMapping(value = "/api/git/remove-tag", method = RequestMethod.POST)
    public void removeObjectTag(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam(required = false) String projectKey,
                             @RequestParam String objectType,
                             @RequestParam String objectId,
                             @RequestParam String name
    ) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(objectType), objectId);
        // The user is scoped to the transaction here because the tag removal below does not take a
        // user.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkPermission(obj.type,obj.id,user,projectKey, true);
        }
        // Removal of reserved tags is refused with the same test used when adding, so such tags
        // can be neither created nor deleted through these endpoints.
        if (GitModel.GitTag.isReadOnly(name)) {
            throw new DKUSecurityException("You can't remove the read-only tag \""+name+"\"");
        }
        projectsGitService.removeLocalTag_NT(obj, name);
    }

    @AuditedCall({"msgType", "object-get-log", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}", "projectZone", "${projectZone}", "since", "${since}"})
    @RequestMapping("/api/git/get-object-log")
    public void getObjectLog(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam(required = false) String projectKey,
                             @RequestParam String objectType,
                             @RequestParam String objectId,
                             @RequestParam(required = false) String projectZone,
                             @RequestParam(required = false) String since,
                             @RequestParam(required = false, defaultValue = "-1") int count
    ) throws Exception {
        // The parsed type is kept in a local because it also decides below whether projectZone
        // applies.
        ITaggingService.TaggableType type = ITaggingService.TaggableType.valueOf(objectType);
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, type, objectId);
        try (Transaction t = transactionService.beginRead()) {
            checkPermission(obj.type, obj.id, authService.getMandatoryUser(req), projectKey, false);
        }
        // A zone narrows the log to that zone's subpath. It is honoured only for PROJECT objects
        // with a non-blank projectZone; for any other type, or a blank zone, subPath stays null.
        // An unknown zone name makes GlobalCodeZone.valueOf throw before the log is read.
        String subPath = type == ITaggingService.TaggableType.PROJECT && StringUtils.isNotBlank(projectZone) ? GlobalCodeZone.valueOf(projectZone).getZoneSubPath() : null;
        // since and count are forwarded as given; count is -1 when the parameter is absent.
        writeJSON(resp, projectsGitService.getObjectLog(obj, since, count, subPath));
    }


    @AuditedCall({"msgType", "object-get-log", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}", "branch", "${branch}", "since", "${since}"})
    @RequestMapping("/api/git/get-object-log-since")
    public void getObjectLogSince(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam(required = false) String projectKey,
                                  @RequestParam String objectType,
                                  @RequestParam String objectId,
                                  @RequestParam(required = false) String branch,
                                  @RequestParam(required = false) String since,
                                  @RequestParam(required = false, defaultValue = "-1") int count) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(objectType), objectId);
        try (Transaction t = transactionService.beginRead()) {
            checkPermission(obj.type,obj.id,authService.getMandatoryUser(req),projectKey, false);
        }
        // branch and since may both be null here; how they default is decided by
        // getObjectLogSince.
        writeJSON(resp, projectsGitService.getObjectLogSince(obj, branch, since, count));
    }

    /**
     * Unlike the since variant, projectKey, until and count are all mandatory, so Spring rejects a
     * request that lacks any of them before the handler runs.
     */
    @AuditedCall({"msgType", "object-get-log-until", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}", "branch", "${branch}", "until", "${until}"})
    @RequestMapping("/api/git/get-object-log-until")
    public void getObjectLogUntil(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String objectType,
                                  @RequestParam String objectId,
                                  @RequestParam(required = false) String branch,
                                  @RequestParam String until,
                                  @RequestParam int count) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(objectType), objectId);
        try (Transaction t = transactionService.beginRead()) {
            checkPermission(obj.type,obj.id,authService.getMandatoryUser(req),projectKey, false);
        }
        writeJSON(resp, projectsGitService.getObjectLogUntil(obj, branch, until, count));
    }

    @AuditedCall({"msgType", "dss-version-commit", "projectKey", "${projectKey}", "hash", "${hash}"})
    @RequestMapping("/api/git/dss-version-commit")
    public void getDSSVersionForASpecificCommit(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String hash
    ) throws Exception {
        // A commit belongs to the project as a whole, so the object ref is the project itself,
        // which routes checkPermission to a READ_CONF check on projectKey.
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkPermission(obj.type, obj.id, user, projectKey, false);
        }
        DSSVersionInfo dssVersionInfo = projectsGitService.getDSSVersionInfo(projectKey, hash);
        // The hash is passed again so the response can be built around the requested commit.
        writeJSON(resp, dssVersionInfo.toCommitResponse(hash));
    }

    @AuditedCall({"msgType", "object-revert", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}", "toRevision", "${hash}"})
    @RequestMapping("/api/git/revert-object-to-revision")
    public void revertObjectToRevision(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam(required = false) String projectKey,
                             @RequestParam String objectType,
                             @RequestParam String objectId,
                             @RequestParam String hash
    ) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(objectType), objectId);
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            checkPermission(obj.type, obj.id, user, projectKey, true);
        }
        // The user captured inside the read transaction is the one the revert is performed as.
        projectsGitService.revertObjectToRevision(user, obj, hash);
    }

    @AuditedCall({"msgType", "project-revert", "projectKey", "${projectKey}", "toRevision", "${hash}", "projectZone", "${projectZone}"})
    @RequestMapping("/api/git/revert-project-to-revision")
    public void revertProjectToRevision(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey,
                                     @RequestParam String hash,
                                     @RequestParam(required = false) String projectZone
    ) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // A whole-project revert is checked directly at project level with WRITE_CONF rather
            // than through checkPermission.
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // A blank or missing zone reverts the entire project. Otherwise only the named
        // GlobalCodeZone is reverted, and an unknown zone name throws from valueOf before anything
        // changes.
        if (StringUtils.isBlank(projectZone)) {
            writeJSON(resp, projectsGitService.revertProjectToRevision(user, projectKey, hash));
        } else {
            GlobalCodeZone zone = GlobalCodeZone.valueOf(projectZone);
            writeJSON(resp, projectsGitService.revertProjectZoneToRevision(user, projectKey, hash, zone));
        }
    }

    @AuditedCall({"msgType", "project-revert-commit", "projectKey", "${projectKey}", "objectRef", "${objectRef}", "commitId", "${hash}"})
    @RequestMapping("/api/git/revert-single-commit")
    public void revertSingleCommit(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam(required = false) String projectKey,
                                @RequestParam(required = false) String objectRef,
                                @RequestParam String hash
    ) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj;
        // A blank objectRef, null or empty, treats the commit as a project commit; otherwise
        // objectRef must be JSON that maps onto TaggableObjectRef.
        if (StringUtils.isBlank(objectRef)) {
            obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
        } else {
            obj = JSON.parse(objectRef, TaggableObjectsService.TaggableObjectRef.class);
        }
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // The object rule runs first. When a project key is supplied, a separate WRITE_CONF
            // check on that project follows; with a null projectKey only the object rule applies.
            checkPermission(obj.type, obj.id, user, projectKey, true);
            if (projectKey != null) {
                projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            }
        }
        // The revert is addressed by projectKey and hash alone; obj serves only the permission
        // checks above.
        writeJSON(resp, projectsGitService.revertSingleCommit(user, projectKey, hash));
    }

    /**
     * Returns the diff introduced by one commit. It shares its name with the log handler but is a
     * separate endpoint with its own parameter list.
     */
    @AuditedCall({"msgType", "project-get-diff", "projectKey", "${projectKey}", "objectRef", "${objectRef}", "commitId", "${commitId}"})
    @RequestMapping("/api/git/get-commit-diff")
    public void getObjectLog(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam(required = false) String projectKey,
                                  @RequestParam(required = false) String objectRef,
                                  @RequestParam String commitId) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj;
        // Here only a null objectRef selects the project; an empty string is still handed to
        // JSON.parse.
        if (objectRef == null) {
            obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
        } else {
            obj = JSON.parse(objectRef, TaggableObjectsService.TaggableObjectRef.class);
        }
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkPermission(obj.type, obj.id, user, projectKey, false);
            if (projectKey != null) {
                projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        // For types where isFakeType is true, the request must not name a project and commitId
        // must consist only of hexadecimal digits. For example, a1b2c3 passes, while HEAD, main or
        // a1b2~1 are rejected because they contain non-hex characters.
        if (obj.type.isFakeType()) {
            if (projectKey != null) {
                throw new DKUSecurityException("Unauthorized project key for API/Project deployer git diff: " + projectKey);
            }
            if (!commitId.matches("^[a-fA-F0-9]+$")) {
                throw new DKUSecurityException("Unauthorized git ref for API/Project deployer git diff: " + commitId);
            }
        }
        // The diff is looked up by projectKey and commitId; for fake types projectKey is
        // necessarily null at this point.
        writeJSON(resp, projectsGitService.getSingleCommitDiff(projectKey, commitId));
    }

    @AuditedCall({"msgType", "project-get-diff", "projectKey", "${projectKey}", "commitFrom", "${commitFrom}", "commitTo", "${commitTo}", "objectRef", "${objectRef}"})
    @RequestMapping("/api/git/get-revisions-diff")
    public void getRevisionsDiff(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam(required = false) String projectKey,
                                  @RequestParam String commitFrom,
                                  @RequestParam String commitTo,
                                  @RequestParam(required = false) String objectRef
                                 ) throws Exception {
        TaggableObjectsService.TaggableObjectRef obj;
        if (objectRef == null) {
            obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
        } else {
            obj = JSON.parse(objectRef, TaggableObjectsService.TaggableObjectRef.class);
        }
        try (Transaction t = transactionService.beginRead()) {
            // The object rule uses obj.projectKey, which comes from the parsed objectRef when one
            // is given and from the request parameter otherwise.
            checkPermission(obj.type, obj.id, authService.getMandatoryUser(req), obj.projectKey, false);
        }
        // Both ends of the range are held to the same hexadecimal-only rule as the single-commit
        // diff. They are tested in order, so the error names the first offending ref.
        if (obj.type.isFakeType()) {
            if (projectKey != null) {
                throw new DKUSecurityException("Unauthorized project key for API/Project deployer git diff: " + projectKey);
            }
            if (!commitFrom.matches("^[a-fA-F0-9]+$")) {
                throw new DKUSecurityException("Unauthorized git ref for API/Project deployer git diff: " + commitFrom);
            }
            if (!commitTo.matches("^[a-fA-F0-9]+$")) {
                throw new DKUSecurityException("Unauthorized git ref for API/Project deployer git diff: " + commitTo);
            }
        }
        // Unlike the single-commit diff, this call receives the whole object ref along with both
        // commits.
        writeJSON(resp, projectsGitService.getObjectDiff(obj, commitFrom, commitTo));
    }

    @AuditedCall({"msgType", "project-git-pull", "projectKey", "${projectKey}", "remoteName", "${remoteName}", "branchName", "${branchName}"})
    @RequestMapping("/api/projects/git/pull")
    public void gitPull(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam final String projectKey,
                        @RequestParam(required = false, defaultValue = "origin") final String remoteName,
                        @RequestParam(required = false, defaultValue = "") final String branchName
    ) throws Exception {
        // Pull requires ADMIN on the project, as do the other remote, reset and branch-switching
        // operations below.
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        // The pull is submitted as a background future, and the FutureResponse from runFuture is
        // what gets written. The TypeToken carries the full generic type
        // FutureResponse<GitCommandResult>, which type erasure would otherwise lose.
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<GitRemoteCommands.GitCommandResult>(authCtx) {

            // Each job instance owns its own log builder; the git command writes into it, and
            // getLog returns what has been gathered so far.
            SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

            @Override
            protected GitRemoteCommands.GitCommandResult compute() throws Exception {
                // remoteName defaults to origin and branchName to the empty string, and both are
                // passed through unchanged.
                return projectsGitService.pullRebase_NT(projectKey, remoteName, branchName, authCtx, logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                // Gives the job a fixed kind and a human-readable label.
                return FuturePayload.newSimple("project_git_pull", "Git pull - project changes");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<GitRemoteCommands.GitCommandResult>>()
        {}));
    }

    @AuditedCall({"msgType", "project-git-fetch", "projectKey", "${projectKey}", "remoteName", "${remoteName}"})
    @RequestMapping("/api/projects/git/fetch")
    public void gitFetch(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam final String projectKey,
                         @RequestParam(required = false, defaultValue = "origin") final String remoteName) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        // Same job shape as gitPull, but a fetch takes no branch and passes only the remote.
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<GitRemoteCommands.GitCommandResult>(authCtx) {

            SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

            @Override
            protected GitRemoteCommands.GitCommandResult compute() throws Exception {
                return projectsGitService.fetch_NT(projectKey, remoteName, authCtx, logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("project_git_fetch", "Git fetch - project changes");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<GitRemoteCommands.GitCommandResult>>()
        {}));
    }

    @AuditedCall({"msgType", "project-git-push", "projectKey", "${projectKey}", "remoteName", "${remoteName}", "branchName", "${branchName}"})
    @RequestMapping("/api/projects/git/push")
    public void gitPush(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam final String projectKey,
                        @RequestParam(required = false, defaultValue = "origin") final String remoteName,
                        @RequestParam(required = false, defaultValue = "") final String branchName) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        // Same job shape as gitPull; the push runs under the requesting user's context for the
        // chosen remote and branch.
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<GitRemoteCommands.GitCommandResult>(authCtx) {

            SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

            @Override
            protected GitRemoteCommands.GitCommandResult compute() throws Exception {
                return projectsGitService.push_NT(authCtx, projectKey, remoteName, branchName, logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("project_git_push", "Git push - project changes");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<GitRemoteCommands.GitCommandResult>>()
        {}));
    }

    @AuditedCall({"msgType", "project-git-full-status", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/git/get-full-status")
    public void getFullStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Permission is checked through the request-based overload, while the separately
            // resolved authCtx is what the status call receives.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, projectsGitService.getFullStatus_NT(projectKey, authCtx));
    }

    @AuditedCall({"msgType", "project-git-get-tracking-count-with-parent-project"})
    @RequestMapping("/api/projects/git/get-tracking-count-with-parent-project")
    public void getTrackingCount(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam List<String> projectKeys,
                                 @RequestParam(required = false, defaultValue = "100") int maxCommits) throws Exception {
        // The size limit is enforced before authentication or any transaction, so a request with
        // 101 keys fails at once with IllegalArgumentException; exactly 100 is accepted.
        if (projectKeys.size() > 100) {
            throw new IllegalArgumentException("get-tracking-count-with-parent-project accepts at most 100 projects per request");
        }
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Every key must pass READ_CONF. The first failing key aborts the whole request, so no
            // partial result is returned.
            for (String projectKey : projectKeys) {
                projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        // maxCommits is 100 when absent and is forwarded unchanged.
        writeJSON(resp, projectsGitService.getProjectsGitInfo_NT(authCtx, projectKeys, maxCommits));
    }

    @AuditedCall({"msgType", "project-git-delete-branches", "projectKey", "${projectKey}", "forceDelete", "${forceDelete}", "remoteName", "${remoteName}", "remoteDelete", "${remoteDelete}"})
    @RequestMapping("/api/projects/git/delete-branches")
    public void deleteBranches(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey,
                                 @RequestParam List<String> branchNames,
                                 @RequestParam boolean forceDelete,
                                 @RequestParam(defaultValue = "origin") String remoteName,
                                 @RequestParam boolean remoteDelete
    ) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        // Branches are listed once up front. The membership tests below use this snapshot and are
        // not refreshed after each deletion.
        GitModel.GitBranches existingBranches = projectsGitService.listBranches_NT(projectKey);
        for (String branchName : branchNames) {
            try {
                // A name missing from the local list simply skips local deletion, so unknown names
                // do not cause an error.
                if (existingBranches.local.contains(branchName)) {
                    projectsGitService.deleteLocalBranch_NT(projectKey, branchName, forceDelete);
                }
                // Remote branches are listed with their remote prefix, so the name is looked up as
                // remoteName/branchName, e.g. origin/feature-x. A blank remoteName disables the
                // remote step entirely.
                if (StringUtils.isNotBlank(remoteName) && existingBranches.remote.contains(remoteName + "/" + branchName)) {
                    projectsGitService.deleteRemoteBranch_NT(authCtx, projectKey, branchName, forceDelete, remoteDelete, remoteName);
                }
            } catch (NotMergedException e) {
                logger.info("Cannot delete branch as it contains unmerged changes", e);
                throw new CodedException(GitCodes.ERR_GIT_DELETE_UNMERGED_BRANCH_FAILED, String.format("To delete '%s', select the option to delete branches even if they have not been merged, and try again.",
                        branchName));
            }
        }
        // The literal ok is the success reply, shared with the two reset handlers.
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "project-git-reset-to-upstream", "projectKey", "${projectKey}", "remoteName", "${remoteName}", "branchName", "${branchName}"})
    @RequestMapping("/api/projects/git/reset-to-upstream")
    public void resetToUpstream(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String remoteName,
                                @RequestParam String branchName
    ) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        // Resets the named branch to what the remote holds; only ok is reported back.
        projectsGitService.resetToUpstream_NT(authCtx, projectKey, remoteName, branchName);
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "project-git-reset-to-head", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/git/reset-to-head")
    public void resetToHead(HttpServletRequest req, HttpServletResponse resp,
                                           @RequestParam String projectKey
    ) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        // Resets the working state to HEAD for the user; the reply carries no detail beyond ok.
        projectsGitService.resetToHead_NT(authCtx, projectKey);
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "project-git-list-branches", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/git/list-branches")

    public void listBranches(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Listing branches asks for WRITE_CONF, a higher level than the READ_CONF used for the
            // full status.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        Set<String> branches = projectsGitService.listAvailableBranches_NT(projectKey, false);
        writeJSON(resp, branches);
    }

    @AuditedCall({"msgType", "project-git-list-branches-by-type", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/git/list-branches-by-type")
    public void listAllBranches(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Same privilege as listBranches, with the same false flag passed to the service.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        writeJSON(resp, projectsGitService.listAvailableBranchesByType_NT(projectKey, false));
    }

    @AuditedCall({"msgType", "project-git-switch-branch", "projectKey", "${projectKey}", "branchName", "${branchName}", "clearOutputDatasets", "${clearOutputDatasets}"})
    @RequestMapping("/api/projects/git/switch-branch")
    public void switchBranch(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String branchName, @RequestParam boolean clearOutputDatasets) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }

        // The log builder is created here rather than inside a future because the checkout runs
        // synchronously within this request.
        DKUtils.SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        SwitchBranchResult result = new SwitchBranchResult();

        // A leading origin/ is stripped so that a remote-tracking name selects the branch of the
        // same name: origin/dev becomes dev, while upstream/dev or dev pass through unchanged.
        GitRemoteCommands.GitCommandResult gitCommandResult = projectsGitService.checkoutBranch_NT(authCtx, projectKey, branchName.replaceFirst("^origin/", ""), logTailBuilder);
        result.commandSucceeded = gitCommandResult.commandSucceeded;
        result.commandError = gitCommandResult.commandError;
        // The result adopts the command's own messages object, so the dataset-clearing messages
        // below are merged into that same object.
        result.messages = gitCommandResult.messages;
        result.log = logTailBuilder.get();

        // Output datasets are cleared only when the checkout succeeded and the caller asked for
        // it, so a failed checkout leaves all data in place.
        if (result.commandSucceeded && clearOutputDatasets) {
            for (SerializedDataset dataset : listOutputDatasets(projectKey)) {
                InfoMessages messages = datasetsDeletionService.clearDatasetData_NT(authCtx,
                        Dataset.fromSerialized(dataset), false, true);
                // Each dataset's messages are merged in turn. An exception while clearing ends the
                // loop and the request, so datasets already cleared stay cleared.
                result.messages.mergeFrom(messages);
            }
        }
        // summarize runs in every case, whether or not any clearing took place.
        result.messages.summarize();
        writeJSON(resp, result);
    }

    @AuditedCall({"msgType", "project-git-create-branch", "projectKey", "${projectKey}", "branchName", "${branchName}", "commitId", "${commitId}"})
    @RequestMapping("/api/projects/git/create-branch")
    public void createBranch(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String projectKey,
                             @RequestParam String branchName,
                             @RequestParam(required = false) String commitId
    ) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        // The name is validated as a ref with origin/ prepended. Names that are not valid git
        // refs, such as ones containing a space or two consecutive dots, fail here before any
        // branch lookup.
        if (!Repository.isValidRefName("origin/" + branchName)) {
            throw new IllegalArgumentException("Unable to create branch because its name contains invalid characters: " + branchName);
        }
        try {
            // Uniqueness is judged against both local and remote branches by isUniqueBranchName.
            if (!isUniqueBranchName(branchName, projectKey)) {
                throw new IllegalArgumentException("Unable to create branch because another branch with the same name already exists: " + branchName);
            }
        } catch (IOException | GitAPIException e) {
            // A failure to read the branch lists is logged with the project key and rethrown
            // unchanged, so the caller still sees the original exception.
            logger.error("Unable to create branch: there was a problem accessing remote git branches for project " + projectKey, e);
            throw e;
        }
        // commitId is optional and is forwarded as null when absent.
        writeJSON(resp, projectsGitService.createBranch_NT(authCtx, projectKey, projectKey, branchName, commitId));
    }

    @AuditedCall({"msgType", "project-git-set-remote-repository", "projectKey", "${projectKey}", "remoteName", "${remoteName}", "remoteUrl", "${remoteUrl}"})
    @RequestMapping(value = "/api/projects/git/set-remote", method = RequestMethod.POST)
    public void setRemote(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String remoteName, @RequestParam String remoteUrl) throws Exception {
        final AuthCtx authCtx;
        final boolean useRemoteGit;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);

            // The current remote-git flag is read while the transaction is open; a null flag
            // counts as false.
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            useRemoteGit = project != null && project.settings.useRemoteGit != null && project.settings.useRemoteGit;
        }

        // The remote is configured and local branches are pointed at it before the project flag is
        // touched, so a failure in either call leaves the setting unchanged.
        String result = projectsGitService.addOrSetRepository_NT(projectKey, remoteName, remoteUrl, authCtx);
        projectsGitService.setUpstreamForLocalBranches_NT(authCtx, remoteName, projectKey);

        // The flag is written only when a non-blank URL was supplied and the flag is not already
        // true, so repeated calls do not open a write transaction.
        if (StringUtils.isNotBlank(remoteUrl) && !useRemoteGit) {
            try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                // The project is reloaded inside the write transaction instead of reusing the copy
                // read earlier.
                SerializedProject project = projectsService.getMandatory(projectKey);
                project.settings.useRemoteGit = true;
                // Saved as a local-settings-only edit and then committed with a fixed message; an
                // exception before the commit leaves the flag unsaved.
                projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
                rwt.commit("Setup git remote repository");
            }

        }

        writeJSON(resp, result);
    }

    @AuditedCall({"msgType", "project-git-remove-remote-repository", "projectKey", "${projectKey}", "remoteName", "${remoteName}"})
    @RequestMapping("/api/projects/git/rm-remote")
    public void removeRemote(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String remoteName) throws Exception {
        final AuthCtx authCtx;
        final boolean useRemoteGit;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);

            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            useRemoteGit = project != null && project.settings.useRemoteGit != null && project.settings.useRemoteGit;
        }

        // The remote is removed first; only then is the project flag cleared.
        String result = projectsGitService.removeRemoteRepository_NT(projectKey, remoteName, authCtx);

        // The flag is reset whenever it was true before the call, whichever remote name was
        // removed. It is set to null rather than false, which the reads above also treat as off.
        if (useRemoteGit) {
            try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                SerializedProject project = projectsService.getMandatory(projectKey);
                project.settings.useRemoteGit = null;
                projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
                rwt.commit("Clear git remote repository");
            }
        }

        writeJSON(resp, result);
    }

    @AuditedCall({"msgType", "project-get-ext-libs", "projectKey", "${projectKey}"})
    @RequestMapping("/api/git/get-project-external-libraries")
    public void getExternalLibraries(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // Unlike most handlers, this one does all its work inside a UI write transaction, and the
        // permission check and the lookup share it.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, gitRefsService.getProjectExternalLibrariesForUI(projectKey));
        }
    }

    @AuditedCall({"msgType", "project-set-git-ref", "projectKey", "${projectKey}", "gitReferencePath", "${gitReferencePath}"})
    @RequestMapping("/api/git/set-project-git-ref")
    @ResponseBody
    public GitReferencePath setProjectGitReference(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String gitReference, @RequestParam String gitReferencePath, @RequestParam String addPythonPath) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Library git references are also gated by the license, checked against the
            // transaction's user after the project privilege.
            licenseEnforcementService.checkGitInProjectLibrariesAllowed(t.getUser());
            GitReference parsedGitRef = JSON.parse(gitReference, GitReference.class);

            // make sure the path doesn't contain any directory traversal
            RelFile libDirectory = GlobalCodeZone.LIB.getPath(projectKey);
            // The path is appended without the built-in traversal check and then tested
            // explicitly: only a result strictly below the project's lib directory is accepted. A
            // path that climbs out with .. is refused, and a path naming the lib directory itself
            // also fails the strict test.
            if (!libDirectory.appendPath_withoutDirectoryTraversalCheck(gitReferencePath).isStrictChildOf(libDirectory)) {
                throw new IllegalArgumentException("Supplied git reference path is invalid");
            }

            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Only the exact string true enables addPythonPath; True, yes or 1 all count as false.
            String refPath = gitRefsService.setProjectGitReference(authCtx, projectKey, parsedGitRef, gitReferencePath, "true".equals(addPythonPath));
            // The commit is reached only after the reference is stored; an exception from the
            // service skips it.
            t.commit("Set git ref");
            // The stored reference path is returned through @ResponseBody wrapped in a
            // GitReferencePath.
            return new GitReferencePath(refPath);
        }
    }

    @AuditedCall({"msgType", "project-rm-git-ref", "projectKey", "${projectKey}", "gitReference", "${gitReferencePath}", "deleteDirectory", "${deleteDirectory}"})
    @RequestMapping("/api/git/rm-project-git-ref")
    public void removeProjectGitReference(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String gitReferencePath, @RequestParam boolean deleteDirectory) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkGitInProjectLibrariesAllowed(t.getUser());
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Removal and its commit share one write transaction, so the commit happens only if
            // removal returns normally.
            gitRefsService.removeProjectGitReference(authCtx, projectKey, gitReferencePath, deleteDirectory);
            t.commit("rm git ref");
        }
    }

    @AuditedCall({"msgType", "project-pull-git-ref", "projectKey", "${projectKey}", "gitReference", "${gitReferencePath}"})
    @RequestMapping("/api/git/pull-project-git-ref")
    public void pullProjectGitReference(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String gitReferencePath) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The project privilege is checked from the request before the user is resolved; the
            // license check then uses that user.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkGitInProjectLibrariesAllowed(authCtx);
        }
        // Runs after the read transaction has closed; whatever the start call returns is written
        // as JSON.
        writeJSON(resp, gitRefsService.startPullProjectGitRef_NT(projectKey, gitReferencePath, authCtx));
    }

    @AuditedCall({"msgType", "get-project-git-refs", "projectKey", "${projectKey}"})
    @RequestMapping("/api/git/pull-project-git-refs")
    public void pullProjectGitReferences(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Here the user is resolved first and the privilege is checked against it, the reverse
            // order of the single-reference pull.
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkGitInProjectLibrariesAllowed(authCtx);
        }
        writeJSON(resp, gitRefsService.startPullProjectGitRefs_NT(projectKey, authCtx));
    }

    @AuditedCall({"msgType", "project-push-git-ref", "projectKey", "${projectKey}", "commitMessage", "${commitMessage}", "gitReference", "${gitReferencePath}"})
    @RequestMapping("/api/git/push-project-git-refs")
    @ResponseBody
    public FutureResponse<InfoMessages> pushProjectGitReferences(final HttpServletRequest req, @RequestParam final String projectKey, @RequestParam final String commitMessage, @RequestParam(required = false) final String gitReferencePath) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkGitInProjectLibrariesAllowed(authCtx);
        }
        // A given path pushes that single reference, and a null path pushes every reference of the
        // project, both with the same commit message. The FutureResponse is serialised through
        // @ResponseBody.
        if (gitReferencePath != null) {
            return gitRefsService.startPushProjectGitRef_NT(projectKey, commitMessage, gitReferencePath, authCtx);
        } else {
            return gitRefsService.startPushProjectGitRefs_NT(projectKey, commitMessage, authCtx);
        }
    }

    @AuditedCall({"msgType", "revert-all-files", "projectKey", "${projectKey}", "gitLib", "${gitLib}"})
    @RequestMapping("/api/git/revert-all-files")
    @ResponseBody
    public void revertAllFiles(final HttpServletRequest req, @RequestParam final String projectKey, @RequestParam final String gitLib) throws IOException, DKUSecurityException, CodedException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkGitInProjectLibrariesAllowed(authCtx);
        }
        // The revert runs after the read transaction closes; nothing is returned to the client.
        gitRefsService.revertLibrary(projectKey, gitLib, authCtx);
    }

    @AuditedCall({"msgType", "project-git-get-dirty", "projectKey", "${projectKey}", "gitLib", "${gitLib}"})
    @RequestMapping("/api/projects/git/get-dirty")
    public void getDirty(HttpServletRequest req, HttpServletResponse resp, @RequestParam final String projectKey, @RequestParam(required = false) final String gitLib) throws IOException, DKUSecurityException, CodedException {
        boolean result = false;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Both a null and an empty gitLib select the project-wide check below.
            if (gitLib != null && !gitLib.isEmpty()) {
                // If gitlib is mentioned, only get those details.
                GitReference projectGitReference = gitRefsService.getProjectGitReference(authCtx, projectKey, gitLib);
                // A missing reference reads as not dirty, so an unknown library name yields false.
                if (projectGitReference != null) {
                    result = projectGitReference.isDirty;
                }
            } else {
                Map<String, GitReference> projectGitReferences = gitRefsService.getProjectGitReferences(authCtx, projectKey);
                // True if any reference is dirty. A project with no references yields false, since
                // anyMatch on an empty stream is false.
                result = projectGitReferences.values().stream().anyMatch(gitReference -> gitReference.isDirty);
            }
        }
        writeJSON(resp, result);
    }

    @AuditedCall({"msgType", "project-git-set-dirty-multiple", "projectKey", "${projectKey}", "gitLibs", "${gitLibs}"})
    @RequestMapping("/api/projects/git/set-dirty")
    public void setDirtyMultiple(HttpServletRequest req, HttpServletResponse resp, @RequestParam final String projectKey, @RequestParam final String gitLibs) throws IOException, DKUSecurityException, CodedException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // gitLibs is a JSON array of library names, such as ["lib-a","lib-b"], and is parsed only
        // after the permission check.
        String[] libs = JSON.parse(gitLibs, String[].class);
        gitRefsService.setDirty(projectKey, libs, authCtx);
    }

    @AuditedCall({"msgType", "mark-as-resolved", "projectKey", "${projectKey}", "fileName", "${fileName}", "gitLibPath", "${gitLibPath}"})
    @RequestMapping("/api/git/mark-as-resolved")
    @ResponseBody
    public void markAsResolved(final HttpServletRequest req, @RequestParam final String projectKey, @RequestParam final String fileName, @RequestParam final String gitLibPath) throws IOException, DKUSecurityException, CodedException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx = authService.getMandatoryUser(req);
        }
        // Marks the named file as resolved within the given library path for the user, outside the
        // read transaction.
        gitRefsService.markAsResolved(projectKey, fileName, gitLibPath, authCtx);
    }

    @AuditedCall({"msgType", "project-git-list-projects-matching-remote-repository", "projectKey", "${projectKey}", "branchName", "${branchName}"})
    @RequestMapping("/api/projects/git/list-projects-matching-remote-repository")
    public void listProjectsMatchingRemoteRepository(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String branchName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // ADMIN on the source project is required; candidate projects are filtered by
            // WRITE_CONF further down.
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }

        List<ProjectMatchingRemoteRepository> result = new ArrayList<>();
        GitModel.GitFullStatus gitStatus = projectsGitService.getFullStatus_NT(projectKey, authCtx);
        // Without a branch name or without any remote on the source project there is nothing to
        // match against, and an empty list is returned.
        if (StringUtils.isNotBlank(branchName) && gitStatus.remotes != null && !gitStatus.remotes.isEmpty()) {
            List<SerializedProject> matchingProjects = new ArrayList<>();
            // Candidates are gathered in their own read transaction: other projects flagged for
            // remote git on which the caller has WRITE_CONF. The source project is skipped by key.
            try (Transaction ignored = transactionService.beginRead()) {
                for (SerializedProject currentProject : projectsService.listAllUnsafe()) {
                    if (!currentProject.projectKey.equals(projectKey) && currentProject.settings.useRemoteGit != null && currentProject.settings.useRemoteGit) {
                        if (permissionsService.hasProjectPrivilege(authCtx, currentProject.projectKey, ProjectLevelPrivilegeType.WRITE_CONF)) {
                            matchingProjects.add(currentProject);
                        }
                    }
                }
            }

            // Each candidate's full status is fetched after that transaction closes, one call per
            // project.
            for (SerializedProject currentProject : matchingProjects) {
                GitModel.GitFullStatus currentProjectGitStatus = projectsGitService.getFullStatus_NT(currentProject.projectKey, authCtx);

                // A candidate matches when it is on exactly the requested branch and shares at
                // least one remote URL with the source. With branch dev and a source remote URL U,
                // a candidate on dev with remotes [V, U] matches, and one on main does not.
                if (branchName.equals(currentProjectGitStatus.currentBranch) && currentProjectGitStatus.remotes != null && matchRemote(currentProjectGitStatus.remotes, gitStatus.remotes)) {
                    result.add(new ProjectMatchingRemoteRepository(currentProject));
                }
            }
        }

        // Only the key and name of each matching project are returned.
        writeJSON(resp, result);
    }

    /**
     * Returns false as soon as the name exists locally or under any remote, and true otherwise.
     */
    private boolean isUniqueBranchName(String branchName, String projectKey) throws IOException, GitAPIException {
        GitModel.GitBranches existingBranches = projectsGitService.listBranches_NT(projectKey);
        // Uniqueness is judged against the local branch list and the remote branch list. Remote
        // entries are compared without their "<remote>/" prefix.
        if (existingBranches.local.contains(branchName)) {
            return false;
        }
        for (String remoteBranch : existingBranches.remote) {
            // The prefix is cut at the first slash, so origin/feature/x compares as feature/x. An
            // entry with no slash has indexOf -1, so substring(0) compares the whole entry.
            if (remoteBranch.substring(remoteBranch.indexOf('/') + 1).equals(branchName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if any remote in list2 shares a URL with some remote in list1, and false for an empty
     * list2. Every pair may be compared, so the cost is list1 size times list2 size in the worst
     * case.
     */
    private static boolean matchRemote(List<GitModel.GitRemote> list1, List<GitModel.GitRemote> list2) {
        for (GitModel.GitRemote remote2 : list2) {
            if (matchRemote(list1, remote2)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchRemote(List<GitModel.GitRemote> remotes, GitModel.GitRemote remote) {
        if (remote != null && remote.url != null) {
            for (GitModel.GitRemote gitRemote : remotes) {
                if (remote.url.equals(gitRemote.url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the datasets that the project's recipes write to, deduplicated by dataset id.
     * Outputs that do not resolve to a dataset are skipped, and because the map is a HashMap the
     * returned collection has no particular order.
     */
    private Collection<SerializedDataset> listOutputDatasets(@RequestParam String projectKey)
            throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            Map<String, SerializedDataset> datasetToClear = new HashMap<>();
            for (SerializedRecipe recipe : recipesDAO.list(projectKey)) {
                for (SerializedRecipe.RecipeOutput flatOutput : recipe.getFlatOutputs()) {
                    SerializedDataset dataset = datasetsDAO.getOrNull(flatOutput.getLoc(projectKey));
                    // If two recipes write the same dataset, the copy seen first is kept and later
                    // ones are ignored.
                    if (dataset != null && !datasetToClear.containsKey(dataset.getId())) {
                        datasetToClear.put(dataset.getId(), dataset);
                    }
                }
            }
            // The values view is returned after the transaction closes; the datasets it holds were
            // all read inside it.
            return datasetToClear.values();
        }
    }

    /**
     * Response body of setProjectGitReference, carrying the stored reference path; the public
     * no-argument constructor lets an empty instance be created.
     */
    public static class GitReferencePath {
        public String refPath;

        public GitReferencePath() {
        }

        public GitReferencePath(String refPath) {
            this.refPath = refPath;
        }
    }

    /**
     * Response shape of switchBranch. messages starts non-null but is replaced by the checkout's
     * own messages before use.
     */
    private static class SwitchBranchResult {
        public SmartLogTail log;
        public InfoMessages messages = new InfoMessages();
        public boolean commandSucceeded;
        public SerializedError commandError;
    }

    /**
     * Entry in the matching-projects reply, copying only the key and display name from the
     * project.
     */
    private static class ProjectMatchingRemoteRepository {
        public final String projectKey;
        public final String projectName;

        ProjectMatchingRemoteRepository(SerializedProject project) {
            this.projectKey = project.projectKey;
            this.projectName = project.name;
        }
    }

    /**
     * Static, so it is initialised when the class loads even though it is declared last; it logs
     * branch-deletion and branch-creation failures.
     */
    private static Logger logger = Logger.getLogger("dku.controllers.projects.git");
}
