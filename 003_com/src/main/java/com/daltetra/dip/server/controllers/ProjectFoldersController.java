/*
 * Serves the project-folder HTTP API: creating, deleting, moving and configuring folders, and
 * listing their contents, summaries and readers. Each handler resolves the caller's AuthCtx from
 * the request and delegates to ProjectFoldersService, whose _Check methods receive that context.
 * Writes run in a UI write transaction ended by a commit carrying a readable message, and reads
 * run in a read transaction. The list-contents handlers gather project items inside the read
 * transaction, load scenarios for fully visible projects when not in light mode, then enrich each
 * item with those scenarios after the transaction has closed. Every endpoint is tagged for
 * auditing with its own msgType.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.EffectiveProjectFolderReaders;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectFoldersService.ProjectFolderSettings;
import com.daltetra.dip.server.services.ProjectFoldersService.ProjectFolderSummary;
import com.daltetra.dip.server.services.ProjectFoldersService.ProjectFolderSummaryOptions;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ProjectsService.HomepageProjectItem;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Sets;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class ProjectFoldersController extends DIPInternalControllerBase {

    /**
     * Prefix shared by every mapping in this controller.
     */
    public static final String BASE_PATH_URI = "/api/project-folders";

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectFoldersService projectFoldersService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ScenariosDAO scenariosDAO;

    @Autowired
    private InterestsInternalDB interestsInternalDB;
    
    /**
     * Response of both list-contents endpoints: the folder summary plus a flat list of project
     * items.
     */
    @UIModel
    public static class ProjectFolderContents {
        public ProjectFolderSummary folder;
        /**
         * Starts empty so that handlers can append items; it stays empty when no project is
         * accessible.
         */
        public List<HomepageProjectItem> projects = new ArrayList<>();
    }

    @AuditedCall({ "msgType", "folder-project-create"})
    @RequestMapping(value = BASE_PATH_URI + "/create", method = RequestMethod.POST)
    @ResponseBody
    public ProjectFolder create(HttpServletRequest req, @RequestParam  String folderId, @RequestParam String name
            ) throws Exception {
        // The commit is reached only when folder creation succeeds; an exception leaves the block
        // without committing.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            ProjectFolder created = projectFoldersService.createFolder_Check(authCtx, folderId, name);
            t.commitV("Created a new folder: %s", name);
            return created;
        }
    }

    @AuditedCall({ "msgType", "folder-project-delete"})
    @RequestMapping(value = BASE_PATH_URI + "/delete", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void delete(HttpServletRequest req, @RequestParam  List<String> folderIds, @RequestParam String destination) throws Exception {
        // All moves and deletions of this request share one transaction and one commit message.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            boolean movedSomething = false;
            
            for (String folderId : folderIds) {
                // The call is placed before the OR so moveContent_Check runs for every folder even
                // after an earlier move already returned true.
                movedSomething = projectFoldersService.moveContent_Check(authCtx, folderId, destination) || movedSomething;
                projectFoldersService.deleteFolder_Check(authCtx, folderId);
            }

            // Builds e.g. "Deleted 2 folders and the content moved to Archive" for two folders
            // with content, or "Deleted 1 folder" when nothing moved; an empty list gives "Deleted
            // 0 folders".
            StringBuilder builder = new StringBuilder("Deleted ");
            builder.append(folderIds.size());
            builder.append(" folder" + (folderIds.size() != 1 ? "s" : ""));
            
            if (movedSomething) {
                builder.append(" and the content moved to ");

                // The destination is loaded only when something moved, and the root folder is
                // named generically instead of by its name.
                ProjectFolder destinationFolder = projectFoldersService.getMandatoryUnsafe_Uncheck(destination);
                boolean destinationIsRoot = projectFoldersService.isProjectFolderRoot(destinationFolder.id);
                builder.append(destinationIsRoot ? "root project folder" : destinationFolder.name);
            }

            t.commit(builder.toString());
        }

        // Runs after the transaction block has closed, and only when that block did not throw.
        for (String folderId : folderIds) {
            interestsInternalDB.deleteForFolder(folderId);
        }
    }

    @AuditedCall({ "msgType", "folder-project-move-items"})
    @RequestMapping(value = BASE_PATH_URI + "/move-items", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void moveItems(HttpServletRequest req, @RequestParam String destination, @RequestParam List<String> folderIds, @RequestParam List<String> projectKeys) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            // Folders are moved one at a time before the projects are moved.
            for (String folderId : folderIds) {
                projectFoldersService.moveFolder_Check(authCtx, folderId, destination);
            }

            // Project keys are passed as a set, so repeated keys are moved once.
            projectFoldersService.moveProjects_Check(authCtx, destination, Sets.newHashSet(projectKeys));

            ProjectFolder destinationFolder = projectFoldersService.getMandatoryUnsafe_Uncheck(destination);
			boolean destinationIsRoot = projectFoldersService.isProjectFolderRoot(destinationFolder.id);

            // Builds e.g. "Moved 2 projects and 1 folder into Reports"; with no projects it starts
            // at the folder count, and with both lists empty it reads "Moved into Reports".
            StringBuilder builder = new StringBuilder("Moved ");
            if (!projectKeys.isEmpty()) {
                builder.append(projectKeys.size());
                builder.append(" project" + ((projectKeys.size() > 1) ? "s " : " "));
            }

            if (!folderIds.isEmpty()) {
                if (!projectKeys.isEmpty()) {
                    builder.append("and ");
                }
                builder.append(folderIds.size());
                builder.append(" folder" + ((folderIds.size() > 1) ? "s " : " "));
            }

            builder.append("into ");
            builder.append(destinationIsRoot ? "root project folder" : destinationFolder.name);

            t.commit(builder.toString());
        }
    }

    @AuditedCall({ "msgType", "folder-project-settings-get"})
    @RequestMapping(value = BASE_PATH_URI + "/{folderId}/settings", method = RequestMethod.GET)
    @ResponseBody
    public ProjectFolderSettings getFolderSettings(HttpServletRequest req, @PathVariable String folderId) throws IOException, DKUSecurityException {
        // Read-only transaction; the user is resolved inside it before the settings are loaded.
        try (Transaction ignored = transactionService.beginRead() ) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            return projectFoldersService.getProjectFolderSettingsMandatoryUnsafe_Check(authCtx, folderId);
        }
    }

    @AuditedCall({ "msgType", "folder-project-settings-update"})
    @RequestMapping(value = BASE_PATH_URI + "/{folderId}/settings", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    public void updateFolderSettings(HttpServletRequest req, @PathVariable String folderId, @RequestParam ProjectFolderSettings projectFolderSettings) throws IOException, DKUSecurityException {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The commit message names the folder by id, not by name.
            projectFoldersService.saveProjectFolder_Check(authCtx, folderId, projectFolderSettings);

            t.commitV("Updated the settings of folder %s", folderId);
        }
    }

    @AuditedCall({ "msgType", "folder-project-list-root-contents"})
    @RequestMapping(value = BASE_PATH_URI + "/list-contents", method = RequestMethod.GET)
    @ResponseBody
    public ProjectFolderContents listRootContents(HttpServletRequest req, @RequestParam boolean lightMode,
            @RequestParam(required=false, defaultValue = "-1") int maxLevel,
            @RequestParam(required=false, defaultValue = "true") boolean withTagsFile,
            @RequestParam(required=false, defaultValue = "false") boolean withGitInfo,
            @RequestParam(required=false, defaultValue = "false") boolean includeLimitedVisibility
            ) throws Exception {
        // clean up before retrieving so that dead folders are excluded
        projectFoldersService.cleanUpProjectFolders_NT(false);
        // Keyed by project key; only projects whose scenarios were loaded get an entry.
        Map<String, List<Scenario>> scenariosMap = new HashMap<>();
        ProjectFolderContents contents = new ProjectFolderContents();
        ProjectFolderSummaryOptions options = new ProjectFolderSummaryOptions();
        // maxLevel defaults to -1 here, while getSummary defaults it to 1.
        options.maxChildrenDepth = maxLevel;
        options.includeLimitedVisibility = includeLimitedVisibility;
        options.retrieveProjects = true;
        options.retrieveAncestry = true;
        // Declared outside the transaction so it is still available for enrichment after the read
        // transaction closes.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead() ) {
            authCtx = authService.getMandatoryUser(req);
            // Passes a null folder id, where listContents passes the id from the path.
            contents.folder = projectFoldersService.getProjectFolderSummaryMandatoryUnsafe_Check(authCtx, null, new HashMap<>(), options);
            
            for (HomepageProjectItem projectItem : projectsService.listAccessibleUnsafeExtended(authCtx, lightMode, withTagsFile, includeLimitedVisibility)) {
                // Scenarios are skipped in light mode and for projects seen only with limited
                // visibility, so those items get no map entry.
                if (!projectItem.onlyLimitedVisibility && !lightMode) {
                    scenariosMap.put(projectItem.projectKey, scenariosDAO.listUnsafe(projectItem.projectKey));
                }
                contents.projects.add(projectItem);
            }
        }
        // Enrichment uses the _NT method and runs after the read transaction has been closed.
        for(HomepageProjectItem prj : contents.projects) {
            projectsService.enrichHomepageProjectItem_NT(prj, authCtx, lightMode, withGitInfo, scenariosMap);
        }
        return contents;
    }

    @AuditedCall({ "msgType", "folder-project-summary-get"})
    @RequestMapping(value = BASE_PATH_URI + "/{folderId}/summary", method = RequestMethod.GET)
    @ResponseBody
    public ProjectFolderSummary getSummary(HttpServletRequest req, @PathVariable String folderId,
            @RequestParam(required=false, defaultValue = "1") int maxLevel,
            @RequestParam(required=false, defaultValue = "false") boolean includeAncestry,
            @RequestParam(required=false, defaultValue = "false") boolean includeProjectKeys) throws Exception {
        ProjectFolderSummaryOptions options = new ProjectFolderSummaryOptions();
        options.maxChildrenDepth = maxLevel;
        options.includeLimitedVisibility = false;
        options.retrieveProjects = includeProjectKeys;
        options.retrieveAncestry = includeAncestry;

        // clean up before retrieving so that dead folders are excluded
        if ("ROOT".equals(folderId)) {
            projectFoldersService.cleanUpProjectFolders_NT(false);
        }

        try (Transaction ignored = transactionService.beginRead() ) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            return projectFoldersService.getProjectFolderSummaryMandatoryUnsafe_Check(authCtx, folderId, new HashMap<>(), options);
        }
    }

    @AuditedCall({ "msgType", "folder-project-default-summary-get"})
    @RequestMapping(value = BASE_PATH_URI + "/{contextFolderId}/default-folder-summary", method = RequestMethod.GET)
    @ResponseBody
    public ProjectFolderSummary defaultFolder(HttpServletRequest req, @PathVariable String contextFolderId) throws Exception {
        AuthCtx authCtx;
        // Only user resolution happens inside the transaction; the summary is built afterwards by
        // a method that runs without one.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return projectFoldersService.getDefaultProjectFolderSummary_Unsafe_NT(authCtx, contextFolderId);
    }
    
    @AuditedCall({ "msgType", "folder-project-list-contents"})
    @RequestMapping(value = BASE_PATH_URI + "/{folderId}/list-contents", method = RequestMethod.GET)
    @ResponseBody
    public ProjectFolderContents listContents(HttpServletRequest req, @PathVariable String folderId, @RequestParam boolean lightMode,
            @RequestParam(required=false, defaultValue = "-1") int maxLevel,
            @RequestParam(required=false, defaultValue = "true") boolean withTagsFile,
            @RequestParam(required=false, defaultValue = "false") boolean withGitInfo,
            @RequestParam(required=false, defaultValue = "false") boolean includeLimitedVisibility
            ) throws Exception {
        Map<String, List<Scenario>> scenariosMap = new HashMap<>();
        ProjectFolderContents contents = new ProjectFolderContents();
        ProjectFolderSummaryOptions options = new ProjectFolderSummaryOptions();
        options.maxChildrenDepth = maxLevel;
        options.includeLimitedVisibility = includeLimitedVisibility;
        options.retrieveProjects = true;
        options.retrieveAncestry = true;
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // General settings are read inside the same transaction and handed to the
            // permission-checked project lookup.
            GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            authCtx = authService.getMandatoryUser(req);
            contents.folder = projectFoldersService.getProjectFolderSummaryMandatoryUnsafe_Check(authCtx, folderId, new HashMap<>(), options);

            // collect all the accessible projects in the folders and sub folders in pkeys
            Set<String> pkeys = new HashSet<>();
            // Breadth-first walk: poll takes from the head and children are appended at the tail,
            // so every folder in the summary tree is visited once, down to the depth the summary
            // was built with.
            LinkedList<ProjectFolderSummary> pfsList = new LinkedList<>();
            pfsList.push(contents.folder);
            ProjectFolderSummary pfs;
            while((pfs = pfsList.poll()) != null) {
                // The set removes duplicates, e.g. folder A with {p1} and child B with {p1, p2}
                // gives pkeys {p1, p2}.
                pkeys.addAll(pfs.projectKeys);
                pfsList.addAll(pfs.children);
            }

            // Items come from a permission-checked lookup of the collected keys rather than from
            // the summary objects themselves.
            for (HomepageProjectItem projectItem : projectsService.getProjectItemsWithPermissionChecksFromProjectKeys(authCtx, pkeys, lightMode, withTagsFile, includeLimitedVisibility, generalSettings)) {
                if (!projectItem.onlyLimitedVisibility && !lightMode) {
                    scenariosMap.put(projectItem.projectKey, scenariosDAO.listUnsafe(projectItem.projectKey));
                }
                contents.projects.add(projectItem);
            }
        }
        for (HomepageProjectItem prj : contents.projects) {
            projectsService.enrichHomepageProjectItem_NT(prj, authCtx, lightMode, withGitInfo, scenariosMap);
        }
        return contents;
    }

    @AuditedCall({ "msgType", "folder-project-list-readers"})
    @RequestMapping(value = BASE_PATH_URI + "/{folderId}/list-readers", method = RequestMethod.GET)
    @ResponseBody
    public EffectiveProjectFolderReaders listReaders(HttpServletRequest req, @PathVariable String folderId) throws Exception {
        // Read transaction; the readers are computed by the service with the caller's auth
        // context.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            return projectFoldersService.getEffectiveReaders_Check(authCtx, folderId);
        }
    }
}
