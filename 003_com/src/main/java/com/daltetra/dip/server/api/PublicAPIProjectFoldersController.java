/*
 * Exposes project-folder operations under /publicapi/project-folders as Spring MVC endpoints, and
 * all folder logic is delegated to ProjectFoldersService. Each handler first resolves an AuthCtx
 * from the request through MetaAuthService. Reads then run inside a transaction from beginRead,
 * and changes run inside beginWriteAsLoggedInUser and end with commitV and a formatted message.
 * The root, hierarchy and locate-project handlers call cleanUpProjectFolders_NT(false) before
 * opening their read transaction. Void changes answer 200 OK, while the other handlers serialize
 * the returned summary, settings or folder object.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Sets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Every route below is relative to /publicapi/project-folders, so "/" is the folder root and
 * "/{folderId}/..." addresses one folder.
 */
@Controller
@RequestMapping("/publicapi/project-folders")
public class PublicAPIProjectFoldersController extends PublicAPIControllerBase {

    /**
     * Spring injects these services, and they are shared by all requests to this controller.
     */
    @Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectFoldersService projectFoldersService;

    /**
     * Returns the root level by passing null instead of a folder id to the same one-level lookup
     * that get uses for a named folder.
     */
    @AuditedCall({"msgType", "project-folders-get-root"})
    @ResponseBody
    @RequestMapping(value="/", method = RequestMethod.GET)
    public ProjectFoldersService.ProjectFolderOneLevelSummary getRoot(HttpServletRequest req, HttpServletResponse response)
            throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The cleanup runs outside any transaction opened here, before the read transaction
        // starts.
        projectFoldersService.cleanUpProjectFolders_NT(false);

        // The transaction variable is never referenced; it keeps a read transaction open during
        // the lookup, and try-with-resources closes it even when the lookup throws.
        try (Transaction noTrans =transactionService.beginRead()) {
            return projectFoldersService.getProjectFolderSummaryOneLevelMandatoryUnsafe_Check(authCtx, null);
        }
    }

    @AuditedCall({"msgType", "project-folders-hierarchy"})
    @ResponseBody
    @RequestMapping(value = "/hierarchy/", method = RequestMethod.GET)
    public ProjectFoldersService.ProjectFolderSummary listAll(HttpServletRequest req)
            throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // Same cleanup-then-read order as getRoot.
        projectFoldersService.cleanUpProjectFolders_NT(false);

        try (Transaction noTrans =transactionService.beginRead()) {
            return projectFoldersService.hierarchyFromRoot_Check(authCtx);
        }
    }

    @AuditedCall({"msgType", "project-folders-hierarchy"})
    @ResponseBody
    @RequestMapping(value = "/locate-project/{projectKey}", method = RequestMethod.GET)
    public ProjectFoldersService.ProjectFolderOneLevelSummary locateProject(HttpServletRequest req,
            @PathVariable String projectKey)
            throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // Cleanup runs first here as well, so the project is located after it.
        projectFoldersService.cleanUpProjectFolders_NT(false);

        try (Transaction noTrans =transactionService.beginRead()) {
            return projectFoldersService.locateProject(authCtx, projectKey);
        }
    }

    /**
     * Unlike the root, hierarchy and locate-project handlers, this one does not run the folder
     * cleanup first.
     */
    @AuditedCall({"msgType", "project-folders-get"})
    @ResponseBody
    @RequestMapping(value="/{folderId}", method = RequestMethod.GET)
    public ProjectFoldersService.ProjectFolderOneLevelSummary get(HttpServletRequest req, @PathVariable String folderId)
            throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (Transaction noTrans =transactionService.beginRead()) {
            return projectFoldersService.getProjectFolderSummaryOneLevelMandatoryUnsafe_Check(authCtx, folderId);
        }
    }

    /**
     * The .+ pattern lets the captured folder id contain dots instead of stopping at the first
     * one.
     */
    @AuditedCall({"msgType", "project-folders-delete"})
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/{folderId:.+}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, @PathVariable String folderId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The folder is read before the delete so that its name can still go into the commit
            // message.
            ProjectFolder pf = projectFoldersService.getMandatoryUnsafe_Uncheck(folderId);
            projectFoldersService.deleteFolder_Check(authCtx, folderId);
            // If either service call throws, this commitV is not reached, and the transaction
            // closes without committing.
            t.commitV("Deleted folder %s (%s)", pf.name, folderId);
        }
    }

    @AuditedCall({"msgType", "project-folders-get-default-for-project-creation"})
    @ResponseBody
    @RequestMapping(value="/{folderId}/default-for-project-creation", method = RequestMethod.GET)
    public ProjectFoldersService.ProjectFolderOneLevelSummary getDefaultForProjectCreation(HttpServletRequest req,
            @PathVariable String folderId)
            throws Exception {
        // No transaction is opened here; the service result is wrapped into a one-level summary
        // before it is returned.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        return new ProjectFoldersService.ProjectFolderOneLevelSummary(
                projectFoldersService.getDefaultProjectFolderSummary_Unsafe_NT(authCtx, folderId)
        );
    }

    @AuditedCall({"msgType", "project-folders-get-settings"})
    @ResponseBody
    @RequestMapping(value="/{folderId}/settings", method = RequestMethod.GET)
    public ProjectFoldersService.ProjectFolderSettings getSettings(HttpServletRequest req, @PathVariable String folderId)
            throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (Transaction noTrans =transactionService.beginRead()) {
            return projectFoldersService.getProjectFolderSettingsMandatoryUnsafe_Check(authCtx, folderId);
        }
    }

    @AuditedCall({"msgType", "project-folders-set-settings"})
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/{folderId}/settings", method = RequestMethod.PUT)
    public void setSettings(HttpServletRequest req, @PathVariable String folderId,
                            @RequestBody ProjectFoldersService.ProjectFolderSettings projectFolderSettings) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The commit message names only the id, because the folder is not loaded here.
            projectFoldersService.saveProjectFolder_Check(authCtx, folderId, projectFolderSettings);
            t.commitV("Updated the settings of folder %s", folderId);
        }
    }

    @AuditedCall({"msgType", "project-folders-create"})
    @ResponseBody
    @RequestMapping(value = "/{folderId}/children", method = RequestMethod.POST)
    public ProjectFolder create(HttpServletRequest req, @PathVariable String folderId, @RequestParam String name) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The created folder is both used for the commit message and returned as the response
            // body, and the commit happens before the return.
            ProjectFolder created = projectFoldersService.createFolder_Check(authCtx, folderId, name);
            t.commitV("Create a new project folder %s (%s)", created.name, created.id);
            return created;
        }
    }

    @AuditedCall({"msgType", "project-folders-project-move", "projectKey", "${projectKey}"})
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/{folderId}/projects/{projectKey}/move", method = RequestMethod.POST)
    public void moveProject(HttpServletRequest req, @PathVariable String folderId,
                       @PathVariable String projectKey,
                       @RequestParam String destination) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The single path key is wrapped in a mutable set because the service call takes a set
            // of project keys.
            projectFoldersService.moveProjectsFromFolder_Check(authCtx, folderId, destination, Sets.newHashSet(projectKey));
            // The destination is looked up after the move only to name it in the commit message.
            ProjectFolder dest = projectFoldersService.getMandatoryUnsafe_Uncheck(destination);
            t.commitV("Moved project %s into %s (%s)", projectKey, dest.name, dest.id);
        }
    }

    @AuditedCall({"msgType", "project-folders-move"})
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/{folderId}/move", method = RequestMethod.POST)
    public void move(HttpServletRequest req, @PathVariable String folderId, @RequestParam String destination) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectFoldersService.moveFolder_Check(authCtx, folderId, destination);
            // Both folders are fetched after the move succeeds, so the message reports the folder
            // and its new parent by name and id.
            ProjectFolder pf = projectFoldersService.getMandatoryUnsafe_Uncheck(folderId);
            ProjectFolder dest = projectFoldersService.getMandatoryUnsafe_Uncheck(destination);
            t.commitV("Moved project folder %s (%s) into %s (%s)", pf.name, pf.id, dest.name, dest.id);
        }
    }

}
