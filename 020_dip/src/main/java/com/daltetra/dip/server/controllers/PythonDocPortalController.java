/*
 * Serves the Python documentation portal's HTTP API: package docs, package lists, project lists
 * and full-text search. Every endpoint first calls checkPermissions. That check requires the
 * caller to be allowed to write code and, when a project key is given, to hold read-configuration
 * rights on that project. A denial throws before the documentation service is queried. The list
 * and package endpoints hand their result to Spring as the response body, while search serializes
 * the Lucene hits itself and writes the JSON string to the response.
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PythonDocPortalController extends DIPInternalControllerBase {

    @Autowired
    PythonDocPortalService pythonDocPortalService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @Autowired
    PermissionsService permissionsService;

	@Autowired
	private PythonDocPortalSearchService pythonDocPortalSearchService;

    @AuditedCall({"msgType", "docportal-get"})
    @RequestMapping("/api/docportal/get-package-doc")
    public @ResponseBody PythonDocPortalService.Package getPackageDoc(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String projectKey, @RequestParam(required=false) String packageName) throws Exception {
        // Runs before the branch, so with a project key the project privilege check has passed
        // before any project documentation is read.
        checkPermissions(req, projectKey);
        // StringUtils.isEmpty treats a missing and an empty projectKey alike, so a request with
        // projectKey set to nothing reads the global documentation; packageName is passed on
        // unchecked and may be null.
        if (StringUtils.isEmpty(projectKey)) return pythonDocPortalService.getGlobalPythonDoc(packageName);
        else return pythonDocPortalService.getProjectPythonDoc(projectKey, packageName);
    }

    /**
     * Returns the authenticated user so callers can hand it to services that filter by user. The
     * cast fails with ClassCastException if getMandatoryUser yields another AuthCtx type.
     * Try-with-resources closes the transaction on every path, including the thrown denials.
     */
    private DSSAuthCtx checkPermissions(HttpServletRequest req, String projectKey) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            DSSAuthCtx u = (DSSAuthCtx) authService.getMandatoryUser(req);
            // First check for a general permission to write code
            if (!u.isSafeCodeAllowed()) throw new UnauthorizedException("No permission to write code", "lib-view-action-denied");
            // If a projectKey is provided, check that the user can view the conf of the
            // project
            if (StringUtils.isNotEmpty(projectKey)) {
                // The return value is ignored, so a missing READ_CONF privilege can only stop the
                // request by this call throwing.
                permissionsService.checkProjectPrivileges(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            return u;
        }
    }

    @AuditedCall({"msgType", "docportal-list-packages"})
    @RequestMapping("/api/docportal/list-packages")
    public @ResponseBody List<String> listPackages(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String projectKey) throws IOException, DKUSecurityException {
        checkPermissions(req, projectKey);
    	// projectKey may be null here and reaches the service as is, after only the code
    	// permission was checked for that case.
    	return pythonDocPortalService.listPackages(projectKey);
    }
    
    
    @AuditedCall({"msgType", "docportal-list-projects"})
    @RequestMapping("/api/docportal/list-projects")
    public @ResponseBody List<PythonDocPortalService.ProjectKeyWithName> listProjectsWithLibs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Passing null means only the code permission is required; the returned user lets the
        // service restrict which projects are listed.
        DSSAuthCtx u = checkPermissions(req, null);
        return pythonDocPortalService.listProjectsWithLibs(u);
    }

    @AuditedCall({"msgType", "docportal-list-accessible-projects"})
    @RequestMapping("/api/docportal/list-accessible-projects")
    public @ResponseBody List<PythonDocPortalService.ProjectKeyWithName> listAccessibleProjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // projectKey is required by the mapping, but an empty value still skips the project check
        // inside checkPermissions.
        DSSAuthCtx u = checkPermissions(req, projectKey);
    	return pythonDocPortalService.listProjectsUsableByProject(u, projectKey);
    }

	@AuditedCall({ "msgType", "docportal-search" })
	@RequestMapping(value = "/api/docportal/search", method = RequestMethod.GET)
	public void search(HttpServletRequest req, HttpServletResponse resp, @RequestParam String query,
					   @RequestParam(required=false, defaultValue="10") final int limit
	) throws Exception {
		// No aggregations are computed, so serializeHits receives this empty map.
		LinkedHashMap<String, LuceneResponseWrapper.Aggregation> aggregations = new LinkedHashMap<>();

		// query is required, so it is non-null here; for example " pandas " becomes "pandas".
		final String trimmedQuery = query.trim();
		List<String> accessibleProjects = new ArrayList<>();
		AuthCtx authCtx;
		// The accessible project list is built inside this read transaction, which closes before
		// the Lucene search runs.
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = checkPermissions(req, null);
			for (PythonDocPortalService.ProjectKeyWithName p : pythonDocPortalService.listProjectsWithLibs(authCtx)) {
				accessibleProjects.add(p.projectKey);
			}
		}
		// limit defaults to 10 when absent and is passed unchanged to the search options.
		PythonDocPortalSearchService.Options pagesOptions = new PythonDocPortalSearchService.Options(limit);
		// accessibleProjects holds only the keys returned by listProjectsWithLibs for this user,
		// given to the search together with authCtx.
		LuceneResponseWrapper response = pythonDocPortalSearchService.search(trimmedQuery, authCtx,
				pagesOptions, accessibleProjects
		);

		List<LuceneResponseWrapper.Hit> searchHits = new ArrayList<>(response.hits);
		// The serialized string is written with writeJSONString, which is why this endpoint
		// returns void rather than using @ResponseBody.
		String jsonOutput = LuceneResponseWrapper.serializeHits(searchHits, null, aggregations, false);
		writeJSONString(resp, jsonOutput);
	}
}
