/*
 * Serves the Python documentation portal's JSON endpoints: package documentation, package lists,
 * projects with libraries, projects usable from a given project, and full-text search. Every
 * endpoint first calls checkPermissions, which resolves the mandatory user inside a read
 * transaction, rejects users without code permission, and for the "project" scope also requires
 * READ_CONF on the given project. Data comes from PythonDocPortalService; search additionally goes
 * through PythonDocPortalSearchService, restricted to the projects the user is allowed to see.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalSearchService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PythonDocPortalController extends DIPInternalControllerBase {

    /**
     * These package-private fields are injected by Spring.
     */
    @Autowired PythonDocPortalService pythonDocPortalService;
    @Autowired TransactionService transactionService;
    @Autowired UIAuthService authService;
    @Autowired PermissionsService permissionsService;
    @Autowired private PythonDocPortalSearchService pythonDocPortalSearchService;

    @AuditedCall({"msgType", "docportal-get"})
    @RequestMapping("/api/docportal/get-package-doc")
    @ResponseBody
    public PythonDocPortalService.Package getPackageDoc(HttpServletRequest req, HttpServletResponse resp,
                                                   @RequestParam(required=false) String projectKey,
                                                   @RequestParam(required=false) String packageName,
                                                   @RequestParam String scope) throws Exception {
        // The returned user is not needed here; the call serves only to throw when access is
        // denied.
        checkPermissions(req, projectKey, scope);
        return pythonDocPortalService.getProjectPythonDoc(projectKey, packageName, scope);
    }

    private DSSAuthCtx checkPermissions(HttpServletRequest req, String projectKey, String scope) throws IOException, DKUSecurityException {
        // retrieveOrBeginRead lets this run both standalone and inside search's own beginRead
        // block.
        try(Transaction t = transactionService.retrieveOrBeginRead()) {
            // The cast assumes the UI auth service returns a DSSAuthCtx; any other type fails with
            // ClassCastException.
            DSSAuthCtx u = (DSSAuthCtx) authService.getMandatoryUser(req);

            // The code permission is required for every scope, including "global".
            if (!u.isSafeCodeAllowed())
                throw new UnauthorizedException("No permission to write code", "lib-view-action-denied");
            // The scope match ignores case; any other scope value skips the project check, and
            // projectKey may then be null.
            if ("project".equalsIgnoreCase(scope))
                permissionsService.checkProjectPrivileges(u, projectKey, new Privileges.ProjectLevelPrivilegeType[] {Privileges.ProjectLevelPrivilegeType.READ_CONF});
            return u;
        }
    }

    @AuditedCall({"msgType", "docportal-list-packages"})
    @RequestMapping("/api/docportal/list-packages")
    @ResponseBody
    public List<String> listPackages(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam(required=false) String projectKey,
                                     @RequestParam String scope) throws IOException, DKUSecurityException {
        checkPermissions(req, projectKey, scope);
        return pythonDocPortalService.listPackages(projectKey, scope);
    }

    @AuditedCall({"msgType", "docportal-list-projects"})
    @RequestMapping("/api/docportal/list-projects")
    @ResponseBody
    public List<PythonDocPortalService.ProjectKeyWithName> listProjectsWithLibs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The "global" scope with a null projectKey applies only the code permission check.
        DSSAuthCtx u = checkPermissions(req, null, "global");
        return pythonDocPortalService.listProjectsWithLibs(u);
    }

    @AuditedCall({"msgType", "docportal-list-accessible-projects"})
    @RequestMapping("/api/docportal/list-accessible-projects")
    @ResponseBody
    public List<PythonDocPortalService.ProjectKeyWithName> listAccessibleProjects(HttpServletRequest req, HttpServletResponse resp,
                                                           @RequestParam String projectKey) throws Exception {
        // Forcing the "project" scope makes READ_CONF on projectKey a precondition for listing
        // projects usable from it.
        DSSAuthCtx u = checkPermissions(req, projectKey, "project");
        return pythonDocPortalService.listProjectsUsableByProject(u, projectKey);
    }

    @AuditedCall({"msgType", "docportal-search"})
    @RequestMapping(value="/api/docportal/search", method=RequestMethod.GET)
    public void search(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String query,
                                        @RequestParam(required=false, defaultValue="10") final int limit,
                                        @RequestParam(required=false, defaultValue="false") final boolean useGlobalScope
    )
            throws Exception {

        // No aggregations are computed here, so an empty ordered map is passed to the serializer.
        LinkedHashMap<String, LuceneResponseWrapper.Aggregation> aggregations = new LinkedHashMap<>();

        query = query.trim();

        List<String> accessibleProjects = new ArrayList<>();

        AuthCtx authCtx = null;
        // The accessible project keys are gathered inside a read transaction; the search itself
        // runs after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = checkPermissions(req, null, "global");
            for (PythonDocPortalService.ProjectKeyWithName p : pythonDocPortalService.listProjectsWithLibs(authCtx)) {
                accessibleProjects.add(p.projectKey);
            }
        }

        // limit defaults to 10 and useGlobalScope to false when the parameters are absent.
        PythonDocPortalSearchService.Options pagesOptions = new PythonDocPortalSearchService.Options(limit, useGlobalScope);

        LuceneResponseWrapper response = pythonDocPortalSearchService.search(query, authCtx, pagesOptions, accessibleProjects);

        List<LuceneResponseWrapper.Hit> searchHits = new ArrayList<>(response.hits);

        // The handler returns void and writes the serialized hits as a raw JSON string, instead of
        // relying on @ResponseBody conversion.
        String jsonOutput = LuceneResponseWrapper.serializeHits(searchHits, null, aggregations, false);
        writeJSONString(resp, jsonOutput);
    }
}
