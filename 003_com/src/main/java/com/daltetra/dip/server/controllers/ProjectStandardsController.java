/*
 * Serves the project standards REST endpoints: admin endpoints to list check specs, import, save
 * and delete checks, manage and reorder scopes, and read or write general parameters; and
 * per-project endpoints to resolve a project's scope, start a run and fetch the last report. Each
 * handler works inside a transaction from TransactionService. Read handlers use beginRead, and
 * write handlers use beginWriteForUI, calling failIfNotAdmin, then the ProjectStandardsService
 * operation, then commitV or commit with an audit message. An exception from the auth check or the
 * service leaves the try block before the commit line. Project-level handlers check
 * ProjectsService privileges on the given project key instead of admin status.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.projectstandards.ProjectStandardsCheck;
import com.daltetra.dip.projectstandards.ProjectStandardsCheckSpecInfo;
import com.daltetra.dip.projectstandards.ProjectStandardsGeneralParameters;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.projectstandards.ProjectStandardsScope;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Request handlers are stateless apart from the four injected services, and each handler opens its
 * own transaction per call.
 */
@Controller
public class ProjectStandardsController extends DIPInternalControllerBase {

    /**
     * Provides the read and write transactions every handler runs in.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectStandardsService projectStandardsService;

    /**
     * Used only by the per-project handlers, to check a user's privilege on a project key.
     */
    @Autowired
    private ProjectsService projectsService;

    /**
     * Admin-only. The spec list is computed while the read transaction is open, and
     * try-with-resources closes the transaction as the return leaves the block.
     */
    @RequestMapping("/api/project-standards/check-specs")
    @AuditedCall({"msgType", "project-standards-list-check-specs"})
    @ResponseBody
    public List<ProjectStandardsCheckSpecInfo> listCheckSpecs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (
            Transaction t = transactionService.beginRead();
            ) {
                authService.failIfNotAdmin(req);
                return projectStandardsService.listSpecsInfo();
        }
    }

    /**
     * Creates checks from the given template ids. The commit message records the number of checks
     * the service returned together with the ids, so if two checks come back it starts with "2
     * project standards checks have been created".
     */
    @RequestMapping(value = "/api/project-standards/checks/import", method = RequestMethod.POST)
    @AuditedCall({"msgType", "project-standards-checks-import"})
    @ResponseBody
    public List<ProjectStandardsCheck> importChecksByElementTypes(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam List<String> checkTemplateIds) throws Exception {
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            List<ProjectStandardsCheck> newChecks = projectStandardsService
                    .importChecksFromCheckSpecs(checkTemplateIds);
            t.commitV("%d project standards checks have been created from ids %s", newChecks.size(), checkTemplateIds);
            return newChecks;
        }
    }

    @RequestMapping(value = "/api/project-standards/checks/{checkId}", method = RequestMethod.PUT)
    @AuditedCall({"msgType", "project-standards-check-save"})
    @ResponseBody
    public ProjectStandardsCheck save(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String checkId,
            @RequestParam ProjectStandardsCheck check) throws Exception {

        // The URL id takes precedence. A body id that is null or empty is accepted and
        // overwritten, while a non-empty id that differs, for example body "a" with path "b", is
        // rejected before any transaction opens or any admin check runs.
        if (StringUtils.isNotEmpty(check.id) && !check.id.equals(checkId)) {
            throw new IllegalArgumentException(String.format(
                    "Id of the check '%s' should be null or equal to the id in the URL path '%s'", check.id, checkId));
        }
        // Makes the check carry the path id before saving, so a body sent without an id is saved
        // under the URL id.
        check.id = checkId;

        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            projectStandardsService.saveCheck(check);
            t.commitV("Project standards check with id '%s' has been saved", check.id);
        }
        // Returned after the transaction block has closed: the same object that was passed to
        // saveCheck, now holding the path id.
        return check;
    }

    /**
     * Deletes a single check by its path id under an admin write transaction, and names that id in
     * the commit message.
     */
    @RequestMapping(value = "/api/project-standards/checks/{checkId}", method = RequestMethod.DELETE)
    @AuditedCall({"msgType", "project-standards-check-delete"})
    @ResponseBody
    public void deleteCheck(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String checkId) throws Exception {
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            projectStandardsService.deleteCheck(checkId);
            t.commitV("Project standards check with id '%s' has been deleted", checkId);
        }
    }

    @RequestMapping(value = "/api/project-standards/checks-batch-delete", method = RequestMethod.POST)
    @AuditedCall({"msgType", "project-standards-check-batch-delete"})
    @ResponseBody
    public void deleteChecks(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam List<String> checkIds) throws Exception {
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // Collapses duplicate ids before the service call, so ["a", "a", "b"] becomes {"a",
            // "b"}; the commit message still logs the original list with its repeats.
            Set<String> checkIdsSet = new HashSet<>(checkIds);
            projectStandardsService.deleteChecks(checkIdsSet);
            t.commitV("Project standards checks with ids '%s' has been deleted", checkIds);
        }
    }

    /**
     * Admin-gated read with the same shape as listCheckSpecs, returning the service's check list.
     */
    @RequestMapping(value = "/api/project-standards/checks", method = RequestMethod.GET)
    @AuditedCall({"msgType", "project-standards-checks-get"})
    @ResponseBody
    public List<ProjectStandardsCheck> getChecks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (
            Transaction t = transactionService.beginRead();
            ) {
            authService.failIfNotAdmin(req);
            return projectStandardsService.getChecksUnsafe();
        }
    }

    /**
     * Admin-gated read of the scope list, using the same read-transaction pattern.
     */
    @RequestMapping(value = "/api/project-standards/scopes", method = RequestMethod.GET)
    @AuditedCall({"msgType", "project-standards-scopes-get"})
    @ResponseBody
    public List<ProjectStandardsScope> getScopes(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (
            Transaction t = transactionService.beginRead();
            ) {
            authService.failIfNotAdmin(req);
            return projectStandardsService.getScopesUnsafe();
        }
    }

    @RequestMapping(value = "/api/project-standards/scopes/{scopeName}", method = RequestMethod.POST)
    @AuditedCall({"msgType", "project-standards-scope-create"})
    @ResponseBody
    public ProjectStandardsScope createScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName,
            @RequestParam ProjectStandardsScope newScope) throws Exception {
        // Applies the same rule as save, keyed by scope name: a null or empty body name is
        // replaced by the path name, and a different non-empty name is rejected before the
        // transaction.
        if (StringUtils.isNotEmpty(newScope.name) && !newScope.name.equals(scopeName)) {
            throw new IllegalArgumentException(String.format(
                    "Name of the scope '%s' should be null or equal to the name in the URL path '%s'", newScope.name,
                    scopeName));
        }
        newScope.name = scopeName;
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            projectStandardsService.createScope(newScope);
            // Returns the request object itself, with its name forced to the path value, rather
            // than an object produced by the service.
            t.commitV("One project standards scope with name '%s' has been created", newScope.name);
            return newScope;
        }
    }

    @RequestMapping(value = "/api/project-standards/scopes/{scopeName}", method = RequestMethod.PUT)
    @AuditedCall({"msgType", "project-standards-scope-save"})
    @ResponseBody
    public ProjectStandardsScope saveScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName,
            @RequestParam ProjectStandardsScope updatedScope) throws Exception {

        if (StringUtils.isNotEmpty(updatedScope.name) && !updatedScope.name.equals(scopeName)) {
            throw new IllegalArgumentException(String.format(
                    "Name of the scope '%s' should be null or equal to the name in the URL path '%s'",
                    updatedScope.name, scopeName));
        }
        updatedScope.name = scopeName;

        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // Unlike createScope, the response here is the object saveScope returns, not the
            // request object.
            ProjectStandardsScope savedScope = projectStandardsService.saveScope(updatedScope);
            t.commitV("Project standards scope with name '%s' has been saved", updatedScope.name);
            return savedScope;
        }
    }

    @RequestMapping(value = "/api/project-standards/scopes/{scopeName}", method = RequestMethod.DELETE)
    @AuditedCall({"msgType", "project-standards-scope-delete"})
    @ResponseBody
    public void deleteScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName) throws Exception {
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            projectStandardsService.deleteScope(scopeName);
            t.commitV("Project standards scope with name '%s' has been deleted", scopeName);
        }
    }

    /**
     * The target index is forwarded as given, and any bounds handling belongs to reorderScope in
     * the service. The commit message records both the scope name and the index.
     */
    @RequestMapping(value = "/api/project-standards/scopes/{scopeName}/reorder", method = RequestMethod.POST)
    @AuditedCall({"msgType", "project-standards-scope-reorder"})
    @ResponseBody
    public void reorderScope(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String scopeName,
            @RequestParam int index) throws Exception {
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            projectStandardsService.reorderScope(scopeName, index);
            t.commitV("Project standards scope with name '%s' has been moved at index %s", scopeName, index);
        }
    }

    /**
     * Open to any logged-in user who holds READ_CONF on the project, not only admins. The scope
     * lookup runs only if getMandatoryUser and checkPerm both return normally.
     */
    @RequestMapping("/api/project-standards/scope-for-project")
    @AuditedCall({"msgType", "project-standards-scope-for-project", "projectKey", "${projectKey}"})
    @ResponseBody
    public ProjectStandardsScope getScopeForProject(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        try (
            Transaction t = transactionService.beginRead();
            ) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // Runs after the read transaction has closed; only the user and permission checks happen
        // inside it.
        return projectStandardsService.getScopeForProject(projectKey);
    }

    @RequestMapping("/api/project-standards/run")
    @AuditedCall({"msgType", "project-standards-run", "projectKey", "${projectKey}"})
    @ResponseBody
    public FutureResponse<ProjectStandardsRunReport> run(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        // Declared before the try so the user context obtained inside the transaction is still in
        // scope for the run call after it closes.
        AuthCtx authCtx;
        try (
            Transaction t = transactionService.beginRead();
            ) {
            authCtx = authService.getMandatoryUser(req);
            // Starting a run requires WRITE_CONF, a higher bar than the READ_CONF needed to read
            // the project's scope or last report.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Invoked once the read transaction has closed, with null as the third argument. The
        // FutureResponse it returns is serialized as the response body.
        return projectStandardsService.run_NT(authCtx, projectKey, null);
    }

    /**
     * Same gate as getScopeForProject: READ_CONF is checked inside the read transaction, then the
     * report is fetched after the transaction closes.
     */
    @RequestMapping(value = "/api/project-standards/last-report", method = RequestMethod.GET)
    @AuditedCall({"msgType", "project-standards-last-report", "projectKey", "${projectKey}"})
    @ResponseBody
    public ProjectStandardsRunReport getLastReport(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        try (
            Transaction t = transactionService.beginRead();
            ) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return projectStandardsService.getLastReport(projectKey);
    }

    /**
     * Reads the tag set under a read transaction with no user or privilege call of its own, and
     * declares only IOException.
     */
    @RequestMapping("/api/project-standards/list-all-tags")
    @AuditedCall({"msgType", "project-standards-list-tags"})
    @ResponseBody
    public Set<String> listAllTags(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try (
            Transaction t = transactionService.beginRead();
            ) {
            return projectStandardsService.listAllTags();
        }
    }

    /**
     * Admin-gated read of the general parameters inside a read transaction.
     */
    @RequestMapping(value = "/api/project-standards/general-parameters", method = RequestMethod.GET)
    @AuditedCall({"msgType", "project-standards-general-parameters-get"})
    @ResponseBody
    public ProjectStandardsGeneralParameters getGeneralParameters(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        try (
            Transaction t = transactionService.beginRead();
            ) {
            authService.failIfNotAdmin(req);
            return projectStandardsService.getGeneralParametersUnsafe();
        }
    }

    @RequestMapping(value = "/api/project-standards/general-parameters", method = RequestMethod.POST)
    @AuditedCall({"msgType", "project-standards-general-parameters-set"})
    public void setGeneralParameters(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam ProjectStandardsGeneralParameters generalParameters) throws Exception {
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            projectStandardsService.setGeneralParameters(generalParameters);
            t.commit("Project standards general parameters were updated");
        }
    }

}
