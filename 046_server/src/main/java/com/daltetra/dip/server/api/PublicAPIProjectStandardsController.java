/*
 * Serves the project standards section of the public REST API under /publicapi/project-standards,
 * covering check specs, bundle checks, bundle scopes, the default scope, project runs and their
 * last report. Each handler resolves an AuthCtx from the request, checks a privilege, then
 * delegates to ProjectStandardsService. Handlers that change data open a write transaction and
 * commit it with a message only after the service call returns, so a thrown exception skips the
 * commit. Admin rights gate every endpoint except run, which needs WRITE_CONF on the project, and
 * last-report, which needs READ_CONF. The run, last-report and scope-for-project handlers close
 * their read transaction before calling the service.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.projectstandards.ProjectStandardsCheck;
import com.daltetra.dip.projectstandards.ProjectStandardsCheckSpecInfo;
import com.daltetra.dip.projectstandards.ProjectStandardsDefaultScope;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.projectstandards.ProjectStandardsScope;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIProjectStandardsController extends PublicAPIControllerBase {

    /**
     * Provides read transactions through beginRead and write transactions through
     * beginWriteForAPI, which is given the HTTP request; every handler here opens one of the two
     * before checking permissions.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    /**
     * Does all the project standards work; the controller only validates path and body
     * identifiers, checks permissions and wraps calls in transactions.
     */
    @Autowired
    private ProjectStandardsService projectStandardsService;

    @AuditedCall(value = {"msgType", "project-standards-list-bundle-check-specs"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-check-specs", method = RequestMethod.GET)
    public @ResponseBody List<ProjectStandardsCheckSpecInfo> listBundleCheckSpecs(HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        // The read transaction is held while auth is resolved, the admin check runs and the spec
        // list is built; try-with-resources closes it on return or on exception.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return projectStandardsService.listSpecsInfo();
        }
    }

    /**
     * Creates bundle checks from the check specs whose element types are listed in the required
     * request parameter, and returns the checks the service created.
     */
    @AuditedCall(value = {"msgType", "project-standards-bundle-checks-import"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-checks/actions/import", method = RequestMethod.POST)
    public @ResponseBody List<ProjectStandardsCheck> importBundleChecksByElementTypes(HttpServletRequest req,
            HttpServletResponse resp, @RequestParam List<String> checkSpecElementTypes) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Authorization comes first, so a caller who is not an admin is rejected before any
            // check is created.
            List<ProjectStandardsCheck> newChecks = projectStandardsService.importChecksFromCheckSpecs(checkSpecElementTypes);
            // The commit message records how many checks were created and which element types were
            // asked for; with two types yielding three checks it reads "3 ... imported from
            // element types [a, b]".
            t.commitV("%d project standards bundle checks have been imported from element types %s", newChecks.size(), checkSpecElementTypes);
            return newChecks;
        }
    }

    @AuditedCall(value = {"msgType", "project-standards-bundle-check-get"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-checks/{checkId}", method = RequestMethod.GET)
    public @ResponseBody ProjectStandardsCheck getBundleCheck(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String checkId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Whatever getCheckUnsafe returns for this id is sent back as the response body.
            return projectStandardsService.getCheckUnsafe(checkId);
        }
    }

    @AuditedCall(value = {"msgType", "project-standards-bundle-check-update"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-checks/{checkId}", method = RequestMethod.PUT)
    public @ResponseBody ProjectStandardsCheck updateBundleCheck(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String checkId, @RequestBody ProjectStandardsCheck bundleCheck) throws Exception {
        // The URL path is the source of the id: a body id that is null or empty is accepted, while
        // a different non-empty id is rejected here, before any transaction or auth lookup. For
        // example, path "c1" with body id "" passes, but body id "c2" throws
        // IllegalArgumentException.
        if (StringUtils.isNotEmpty(bundleCheck.id) && !bundleCheck.id.equals(checkId)) {
            throw new IllegalArgumentException(String.format( "Id of the check '%s' should be null or equal to the id in the URL path '%s'", bundleCheck.id, checkId));
        }
        // Overwriting the body id makes the saved check and the returned object carry the path id
        // even when the body left it out.
        bundleCheck.id = checkId;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Saving happens inside the write transaction and after the admin check; the commit
            // below runs only if saveCheck returns normally.
            projectStandardsService.saveCheck(bundleCheck);
            t.commitV("Project standards bundle check with id '%s' has been updated", bundleCheck.id);
            return bundleCheck;
        }
    }

    /**
     * Returns no body; success is signalled by the call completing without an exception.
     */
    @AuditedCall(value = {"msgType", "project-standards-bundle-check-delete"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-checks/{checkId}", method = RequestMethod.DELETE)
    public @ResponseBody void deleteBundleCheck(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String checkId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The id is passed to the service as it came from the path, with no further check in
            // this method.
            projectStandardsService.deleteCheck(checkId);
            t.commitV("Project standards bundle check with id '%s' has been deleted", checkId);
        }
    }

    @AuditedCall(value = {"msgType", "project-standards-bundle-checks-get"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-checks", method = RequestMethod.GET)
    public @ResponseBody List<ProjectStandardsCheck> getBundleChecks(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return projectStandardsService.getChecksUnsafe();
        }
    }

    @AuditedCall(value = {"msgType", "project-standards-bundle-scope-get"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-scopes/{scopeName}", method = RequestMethod.GET)
    public @ResponseBody ProjectStandardsScope getBundleScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The scope is looked up by the name taken from the URL path.
            return projectStandardsService.getScopeUnsafe(scopeName);
        }
    }

    /**
     * POST creates a scope through createScope, while PUT on the same path goes through saveScope;
     * both apply the same name rule first.
     */
    @AuditedCall(value = {"msgType", "project-standards-bundle-scope-create"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-scopes/{scopeName}", method = RequestMethod.POST)
    public @ResponseBody ProjectStandardsScope createBundleScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName, @RequestBody ProjectStandardsScope newScope) throws Exception {
        // A null or empty scope name in the body is allowed and replaced by the path name; a
        // non-empty name that differs from the path ends the request with IllegalArgumentException
        // before auth.
        if (StringUtils.isNotEmpty(newScope.name) && !newScope.name.equals(scopeName)) {
            throw new IllegalArgumentException(String.format( "Name of the scope '%s' should be null or equal to the name in the URL path '%s'", newScope.name, scopeName));
        }
        newScope.name = scopeName;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            projectStandardsService.createScope(newScope);
            // The name used here is the path name, since the line above copied it into the scope.
            t.commitV("One project standards bundle scope with name '%s' has been created", newScope.name);
            return newScope;
        }
    }

    @AuditedCall(value = {"msgType", "project-standards-bundle-scope-update"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-scopes/{scopeName}", method = RequestMethod.PUT)
    public @ResponseBody ProjectStandardsScope updateBundleScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName, @RequestBody ProjectStandardsScope newScope) throws Exception {
        if (StringUtils.isNotEmpty(newScope.name) && !newScope.name.equals(scopeName)) {
            throw new IllegalArgumentException(String.format( "Name of the scope '%s' should be null or equal to the name in the URL path '%s'", newScope.name, scopeName));
        }
        // As with create, copying the path name in means the scope that is saved and the one that
        // is returned both carry the name from the URL.
        newScope.name = scopeName;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            projectStandardsService.saveScope(newScope);
            t.commitV("One project standards bundle scope with name '%s' has been updated", newScope.name);
            return newScope;
        }
    }

    @AuditedCall(value = {"msgType", "project-standards-bundle-scope-delete"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-scopes/{scopeName}", method = RequestMethod.DELETE)
    public @ResponseBody void deleteBundleScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The commit runs only if deleteScope returns without throwing.
            projectStandardsService.deleteScope(scopeName);
            t.commitV("Project standards bundle scope with name '%s' has been deleted", scopeName);
        }
    }

    /**
     * Moves the named scope to a new position; index is a required int query parameter, so a
     * request without it or with a non-integer value fails binding before this method runs.
     */
    @AuditedCall(value = {"msgType", "project-standards-bundle-scope-reorder"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-scopes/{scopeName}/actions/reorder", method = RequestMethod.POST)
    public @ResponseBody void reorderBundleScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName, @RequestParam int index) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The index goes to the service as given; this method applies no range check.
            projectStandardsService.reorderScope(scopeName, index);
            // The index is formatted with %s, so an index of 2 appears in the message as "moved at
            // index 2".
            t.commitV("Project standards bundle scope with name '%s' has been moved at index %s", scopeName, index);
        }
    }

    @AuditedCall(value = {"msgType", "project-standards-bundle-scopes-get"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-scopes", method = RequestMethod.GET)
    public @ResponseBody List<ProjectStandardsScope> getBundleScopes(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return projectStandardsService.getScopesUnsafe();
        }
    }

    /**
     * Audit entries for this endpoint use the msgType "project-standards-bundle-scopes-get", the
     * same value as the handler that lists all scopes.
     */
    @AuditedCall(value = {"msgType", "project-standards-bundle-scopes-get"})
    @RequestMapping(value = "/publicapi/project-standards/default-bundle-scope", method = RequestMethod.GET)
    public @ResponseBody ProjectStandardsScope getDefaultBundleScope(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return projectStandardsService.getDefaultScopeUnsafe();
        }
    }

    /**
     * Takes the default scope from the body and saves it through saveScope, the same service
     * method used for named scopes; unlike the named-scope handlers, there is no path name to
     * compare against.
     */
    @AuditedCall(value = {"msgType", "project-standards-bundle-scopes-set"})
    @RequestMapping(value = "/publicapi/project-standards/default-bundle-scope", method = RequestMethod.PUT)
    public @ResponseBody ProjectStandardsDefaultScope setDefaultBundleScope(HttpServletRequest req, HttpServletResponse resp,
            @RequestBody ProjectStandardsDefaultScope defaultBundleScope) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            projectStandardsService.saveScope(defaultBundleScope);
            // Uses commit rather than commitV because the message has no arguments to format.
            t.commit("Project standards default bundle scope has been updated");
            return defaultBundleScope;
        }
    }
    /**
     * The audit entry includes the projectKey request parameter through the ${projectKey}
     * placeholder, as do the last-report and scope-for-project handlers.
     */
    @AuditedCall(value = {"msgType", "project-standards-run", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/project-standards/run", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<ProjectStandardsRunReport> run(HttpServletRequest req,
                                                                       HttpServletResponse resp,
                                                                       @RequestParam String projectKey,
                                                                       @RequestParam(required = false) List<String> checkIds) throws Exception {
        // Declared outside the try block so the resolved AuthCtx is still in scope after the read
        // transaction closes and can be passed on to the run.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // A run needs WRITE_CONF on the given project rather than instance admin rights, so
            // project-level users can start one.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Called only after the read transaction has closed, so the run starts with no transaction
        // held by this method. It returns a FutureResponse rather than the report itself. Absent
        // checkIds reach the service as null.
        return projectStandardsService.run_NT(authCtx, projectKey, checkIds);
    }


    /**
     * Reading the last report needs only READ_CONF on the project, a lower bar than starting a
     * run.
     */
    @AuditedCall(value = {"msgType", "project-standards-last-report", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/project-standards/last-report", method = RequestMethod.GET)
    public @ResponseBody ProjectStandardsRunReport getLastReport(HttpServletRequest req,
                                                                 HttpServletResponse resp,
                                                                 @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // If this check throws, the try block ends with the exception and the report is never
            // fetched.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // Called after the read transaction has closed, so the lookup does not run inside a
        // transaction opened by this method.
        return projectStandardsService.getLastReport(projectKey);
    }

    /**
     * Returns the scope the service assigns to the given project; unlike the other endpoints that
     * take a projectKey, it requires admin rights instead of a project privilege.
     */
    @AuditedCall(value = {"msgType", "project-standards-get-scope-for-project", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/project-standards/bundle-scopes/actions/scope-for-project", method = RequestMethod.GET)
    public @ResponseBody ProjectStandardsScope getScopeForProject(HttpServletRequest req,
                                                                  HttpServletResponse resp,
                                                                  @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The lookup runs only if the admin check passed, and after the read transaction opened
        // above has closed.
        return projectStandardsService.getScopeForProject(projectKey);
    }
}
