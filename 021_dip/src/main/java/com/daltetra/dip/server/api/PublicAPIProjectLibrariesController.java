/*
 * Exposes public API endpoints over a project's library folder: listing it, reading one item,
 * writing or creating an item, deleting a path, and starting a pull of a git reference. Each
 * handler finds the caller, checks a project-level privilege, then passes the folder path from
 * GlobalCodeZone.LIB for the project to the folder editor service. Reads run in a read
 * transaction. Writes run in a write transaction that commits with a message naming the item path.
 * Item paths come from the part of the URL matched by the trailing wildcard.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.admin.AdminEditionController;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.amazonaws.util.IOUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Only Spring-injected services are held here, so each request works only with its own transaction
 * and auth context.
 */
@Controller
public class PublicAPIProjectLibrariesController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectLibrariesEditionService projectLibrariesEditionService;

    @Autowired
    private FolderEditorService folderEditorService;

    @Autowired
    private GitReferencesService gitRefService;

    @AuditedCall({"msgType", "project-libraries-read", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/libraries/contents", method = RequestMethod.GET)
    public void listProjectLibrariesContents(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Both are declared outside the try block because they are still needed after the read
        // transaction has closed.
        List<FolderEditorService.FolderContent> ret;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Here the READ_CONF check runs before the code check, so a caller without that
            // privilege fails on it first.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authCtx.failIfNoSafeCode("edit the contents of the project's libraries");
            // This lists the project's whole library folder, not a single item.
            ret = folderEditorService.getFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey), t);
        }
        // This runs after the read transaction is closed and gets the auth context kept from it;
        // its result replaces the listing that is sent back as JSON.
        ret = projectLibrariesEditionService.autocompleteProjectLibrariesContent_NT(authCtx, projectKey, ret);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "project-libraries-read", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.GET)
    public void getFileContent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // For a request to /publicapi/projects/P/libraries/contents/a/b.py this is the part after
        // contents/.
        String itemPath = extractPathFromRequest(req);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            authCtx.failIfNoSafeCode("edit the contents of the project's libraries");
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Unlike the listing endpoint, the JSON is written while the read transaction is still
            // open.
            writeJSON(resp, folderEditorService.getFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey), itemPath, true, t));
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.POST)
    public void writeFileContent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String itemPath = extractPathFromRequest(req);
        // The whole body is read into memory and decoded as UTF-8 before the write transaction
        // begins.
        byte[] bytes = IOUtils.toByteArray(req.getInputStream());
        String data = new String(bytes, StandardCharsets.UTF_8);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The user comes from the write transaction rather than from authService, and writing
            // requires WRITE_CONF.
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.setOrAddFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey), itemPath, data, t);
            // The commit is reached only if both checks and the write succeed; any exception
            // thrown before it skips it.
            t.commit("Edit project libraries file: " + itemPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.DELETE)
    public void deletePath(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String itemPath = extractPathFromRequest(req);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            // The same LIB folder path and wildcard item path are used as for reads and writes.
            folderEditorService.removeFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey), itemPath, t);
            // As with writes, the commit is reached only if both checks and the removal succeed.
            t.commit("Delete project libraries path: " + itemPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/git-references/actions/pull/**", method = RequestMethod.POST)
    public void pullGitReference(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String gitRefPath = extractPathFromRequest(req);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // This endpoint asks for ADMIN rather than WRITE_CONF, and the read transaction closes
            // once the check is done.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // Whatever the git reference service returns for the pull request is sent back as JSON.
        writeJSON(resp, gitRefService.startPullProjectGitRef_NT(projectKey, gitRefPath, authCtx));
    }
}
