/*
 * Keeps the stored tree of project folders, where each folder records its id, name, owner, parent
 * id, child ids, project keys and permission items, and changes that tree and reports on it. On
 * startup the listener repairs the tree: it recreates root, reattaches orphan folders under root,
 * drops project keys whose project no longer exists, and puts into root any project found in no
 * folder; it then makes sure the sandbox folder exists. Read paths build summary trees
 * recursively, keeping only child folders the caller can READ and projects the caller can access,
 * and they can share a per-call cache of accessible project keys per folder. Write paths check
 * folder or project privileges first, then update both sides of each parent/child link and save
 * every folder they touch. Methods ending in _NT open and commit their own transactions; folder
 * creation asserts an attached write transaction, and the other write methods here save without
 * committing.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ProjectFoldersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ProjectFolderCodes;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; it receives DSSStartedEvent once the platform has started, and the startup
 * repair runs from that event.
 */
@Service
public class ProjectFoldersService implements ApplicationListener<DSSStartedEvent> {
    @Autowired
    private ProjectFoldersDAO dao;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private PubSubService pubSub;

    /**
     * Stored id of the tree root; the root keeps a null name and is shown as
     * ROOT_PROJECT_FOLDER_NAME.
     */
    public static final String ROOT_PROJECT_FOLDER_ID = "ROOT";
    public static final String ROOT_PROJECT_FOLDER_NAME = "Projects";
    /**
     * Fixed id, so startup can test whether the sandbox exists without searching the tree.
     */
    public static final String SANDBOX_FOLDER_ID = "SANDBOX";
    /**
     * Fixed id, so isProjectFolderAppInstance and ensureAppInstancesFolder can find the app
     * instances folder without a lookup table.
     */
    private static final String APP_INSTANCES_PROJECT_FOLDER_ID = "APPS";

    private static final String PROJECT_STANDARDS_PROJECT_FOLDER_ID = "PROJECTSTANDARDS";

    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        // Cleanup must run first: with skipIfRootPresent true it does nothing when ROOT exists,
        // but when ROOT is missing it creates it, and the sandbox step below reads ROOT with
        // getMandatory.
        cleanUpProjectFolders_NT(true);
        createDefaultSandboxFolder_NT();
    }

    /**
     * Returns every stored folder with no privilege filtering, so callers must filter what they
     * show.
     */
    public List<ProjectFolder> listAll_Uncheck() throws IOException {
        return dao.list();
    }

    /**
     * Expects the path ordered from the deepest folder up to root, as getProjectLocation_Uncheck
     * returns it, and walks it backwards so the text starts at root; for example [Sales(name
     * "Sales"), ROOT(name null)] gives "Projects > Sales".
     */
    public static String buildFolderPath(List<ProjectFolder> folderPath) {
        // A null or empty path means the project sits at the top level, so only the root label is
        // returned.
        if (folderPath == null || folderPath.isEmpty()) {
            return ROOT_PROJECT_FOLDER_NAME;
        }
        List<String> segments = new ArrayList<>(folderPath.size());
        // The iterator starts past the last element and moves with previous(), which reverses the
        // order without copying the list.
        for (ListIterator<ProjectFolder> iterator = folderPath.listIterator(folderPath.size()); iterator.hasPrevious(); ) {
            final ProjectFolder projectFolder = iterator.previous();
            segments.add(buildFolderDisplayName(projectFolder));
        }
        return String.join(" > ", segments);
    }

    /**
     * A folder with a non-blank name shows that name; a nameless root shows "Projects"; any other
     * nameless folder falls back to its raw id.
     */
    private static String buildFolderDisplayName(ProjectFolder folder) {
        if (StringUtils.isNotBlank(folder.name)) {
            return folder.name;
        } else
            return ROOT_PROJECT_FOLDER_ID.equals(folder.id) ? ROOT_PROJECT_FOLDER_NAME : folder.id;
    }

    /**
     * Repairs the whole tree in three phases: read every folder and every project key inside one
     * read transaction, fix links in memory, then save only the folders whose ids were collected
     * in pfChanged, in one write transaction run as the platform user.
     */
    public void cleanUpProjectFolders_NT(boolean skipIfRootPresent) {
        List<ProjectFolder> folders = new ArrayList<>();
        Set<String> projectKeys = new HashSet<>();
        Set<String> pfChanged = new HashSet<>();
        // The read transaction only covers loading; all repairs below run on the loaded copies
        // after it is closed.
        try (Transaction t = transactionService.beginRead()) {
            // When the caller asks to skip and ROOT already exists, the return closes the read
            // transaction and nothing is checked or saved.
            if (skipIfRootPresent && dao.getOrNull(ROOT_PROJECT_FOLDER_ID) != null) {
                return;
            }
            folders = dao.list();
            // The set is copied because cleanupFolder removes from it each key it finds in a
            // folder, so whatever is left at the end has no folder.
            projectKeys = new HashSet<>(projectsService.listProjectKeys());
        } catch (IOException e) {
            logger.error("Cannot read project folders or projects keys", e);
            return;
        }

        // Maps.uniqueIndex throws IllegalArgumentException when two stored folders share an id;
        // the result is copied into a HashMap because Guava's index is immutable and a missing
        // root must be inserted.
        Map<String, ProjectFolder> projectsFolders = new HashMap<>(Maps.uniqueIndex(folders, new Function<ProjectFolder, String>() {
            @Override
            public String apply(ProjectFolder from) {
                return from.id;
            }
        }));

        // A missing root is rebuilt with empty children and projects; orphan folders and
        // folderless projects are attached to it further down.
        ProjectFolder root = projectsFolders.get(ROOT_PROJECT_FOLDER_ID);
        if (root == null) {
            root = buildRootProjectFolder(new HashSet<>(), new HashSet<>());
            projectsFolders.put(ROOT_PROJECT_FOLDER_ID, root);
            pfChanged.add(ROOT_PROJECT_FOLDER_ID);
        }

        // Normalize root structure (avoid detached root, and force a null name)
        if (StringUtils.isNotBlank(root.parentId)) {
            // Root must be a top-level node, so any stored parent link on it is cleared.
            root.parentId = null;
            pfChanged.add(ROOT_PROJECT_FOLDER_ID);
        }
        if (!Objects.equals(root.id, ROOT_PROJECT_FOLDER_ID)) {
            root.id = ROOT_PROJECT_FOLDER_ID;
            pfChanged.add(ROOT_PROJECT_FOLDER_ID);
        }
        if (root.name != null) {
            // Root is displayed as "Projects" even if
            // value is null in the db
            root.name = null;
            pfChanged.add(ROOT_PROJECT_FOLDER_ID);
        }

        // Runs every per-folder repair, root included; each call can also change root and shrink
        // projectKeys, which later calls then see.
        for (ProjectFolder pf : projectsFolders.values()) {
            cleanupFolder(pf, projectsFolders, pfChanged, projectKeys);
        }

        // Keys still in the set were found in no folder, so they are filed under root.
        if (!projectKeys.isEmpty()) {
            // Some projects are not in the tree
            root.projectKeys.addAll(projectKeys);
            pfChanged.add(ROOT_PROJECT_FOLDER_ID);
        }

        // A tree that needed no repair causes no write at all; a failed save or commit is only
        // logged, and startup continues.
        if (!pfChanged.isEmpty()) {
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                for (String pfId : pfChanged) {
                    dao.save(projectsFolders.get(pfId));
                }
                t.commit("Cleanup project folders");
            } catch (IOException e) {
                logger.error("Cannot save or create root project folder", e);
            }
        }
    }

    /**
     * Repairs one folder in place; it may also change root, add ids to pfChanged and remove this
     * folder's keys from the shared projectKeys set.
     */
    private void cleanupFolder(ProjectFolder pf, Map<String, ProjectFolder> projectFolders, Set<String> pfChanged,
            Set<String> projectKeys) {
        // Root keeps its null name and no parent, so the name and parent repairs skip it.
        if (!ROOT_PROJECT_FOLDER_ID.equals(pf.id)) { // Do not do name/parent cleanup for root
            // A blank name is replaced so every non-root folder has a usable display name.
            if (StringUtils.isBlank(pf.name)) {
                pf.name = "Untitled";
                pfChanged.add(pf.id);
            }
            // A folder with no parent is reattached under root, and root gets the matching child
            // link, so the link exists on both sides.
            if (StringUtils.isBlank(pf.parentId)) {
                pf.parentId = ROOT_PROJECT_FOLDER_ID;
                projectFolders.get(ROOT_PROJECT_FOLDER_ID).childrenIds.add(pf.id);
                pfChanged.add(pf.id);
                pfChanged.add(ROOT_PROJECT_FOLDER_ID);
            } else {
                ProjectFolder parent = projectFolders.get(pf.parentId);
                // A parent that is missing, that is the folder itself, or that does not list this
                // folder as a child is treated as broken, and the folder is moved under root.
                if (parent == null || pf.id.equals(parent.id) || !parent.childrenIds.contains(pf.id)) {
                    // Malformed parent link
                    pf.parentId = ROOT_PROJECT_FOLDER_ID;
                    projectFolders.get(ROOT_PROJECT_FOLDER_ID).childrenIds.add(pf.id);
                    pfChanged.add(pf.id);
                    pfChanged.add(ROOT_PROJECT_FOLDER_ID);
                }
            }
        }

        // Loops over a copy because keys are removed from pf.projectKeys inside the loop, and
        // removing from the set being iterated would throw ConcurrentModificationException.
        for (String pKey : new HashSet<>(pf.projectKeys)) {
            if (!projectKeys.contains(pKey)) {
                // No more project, delete from project folder
                pf.projectKeys.remove(pKey);
                pfChanged.add(pf.id);
            }
        }

        // After a folder keeps a key, the key leaves the shared set, so a later folder listing the
        // same key drops it in the loop above; a key listed in two folders therefore stays only in
        // the first one this HashMap order reaches.
        projectKeys.removeAll(pf.projectKeys);

        // Works on a copy for the same reason as the project loop, since broken child links are
        // removed while iterating.
        for (String childId : new HashSet<>(pf.childrenIds)) {
            ProjectFolder child = projectFolders.get(childId);
            // Malformed child link
            if (child == null || child.id.equals(pf.id) || !Objects.equals(pf.id, child.parentId)) {
                // A child link is kept only when the child exists, is not the folder itself, and
                // names this folder as its parent; the child is re-parented to root by its own
                // cleanup.
                pf.childrenIds.remove(childId);
                pfChanged.add(pf.id);
            }
        }

    }

    /**
     * The existence check and the creation use separate transactions, read then write, and the
     * write runs as the platform user.
     */
    private void createDefaultSandboxFolder_NT() {
        try (Transaction t = transactionService.beginRead()) {
            if (dao.exists(SANDBOX_FOLDER_ID))
                return;
        } catch (IOException e) {
            logger.error("Cannot read project folders", e);
            return;
        }
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            // getMandatory on ROOT relies on the startup cleanup having created root when it was
            // missing.
            ProjectFolder rootFolder = dao.getMandatory(ROOT_PROJECT_FOLDER_ID);

            ProjectFolder sandboxFolder = new ProjectFolder();
            sandboxFolder.id = SANDBOX_FOLDER_ID;
            sandboxFolder.name = "Sandbox";
            sandboxFolder.parentId = rootFolder.id;

            // One permission item for the "$$ALL_USERS$$" group with writeContents set is what
            // opens the sandbox to every user.
            ProjectFolder.PermissionItem permission = new ProjectFolder.PermissionItem();
            permission.group = "$$ALL_USERS$$";
            permission.writeContents = true;
            sandboxFolder.permissions.add(permission);  //by default all users can write in the sandbox

            dao.save(sandboxFolder);

            // The child link is added to root and both folders are saved under one commit, so the
            // link exists on both sides.
            rootFolder.childrenIds.add(sandboxFolder.id);

            dao.save(rootFolder);
            t.commit("Create default sandbox project folder");
        } catch (IOException e) {
            logger.error("Cannot create default sandbox project folder", e);
        }
    }

    /**
     * A depth of -1 asks for the whole tree below root, because shouldRetrieveChildren treats -1
     * as unlimited and buildOptionsForChild keeps it at -1.
     */
    public ProjectFolderSummary hierarchyFromRoot_Check(final AuthCtx authCtx) throws IOException, DKUSecurityException {
        // A new cache per call lets each folder's accessible project keys be computed once while
        // the tree is built, without reusing results across calls.
        Map<String, List<String>> projectFolderToAccessibleProjectKeysCache = new HashMap<>();
        return getProjectFolderSummaryMandatoryUnsafe_Check(authCtx, ProjectFoldersService.ROOT_PROJECT_FOLDER_ID, -1, projectFolderToAccessibleProjectKeysCache);
    }

    /**
     * Saves as given, with no privilege or name checks.
     */
    public void saveProjectFolder_Uncheck(ProjectFolder projectFolder) throws IOException {
        dao.save(projectFolder);
    }

    /**
     * Finds the first folder holding the project and returns a one-level summary of it, or of root
     * when no folder holds it or the caller lacks READ on the folder found.
     */
    public ProjectFolderOneLevelSummary locateProject(final AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        // Loading every folder into a map lets the search below run in memory instead of one DAO
        // read per visited folder.
        List<ProjectFolder> folders = dao.list(); // stupidly list all folders
        Map<String, ProjectFolder> folderMap = new HashMap<>();
        for (ProjectFolder folder : folders) {
            folderMap.put(folder.id, folder);
        }
        Set<String> visited = new HashSet<>();
        // The visited set lets the recursion stop on cycles in childrenIds; the search starts at
        // ROOT, so folders not reachable from root are never searched.
        ProjectFolder projectFolder = recLocateProject(ROOT_PROJECT_FOLDER_ID, projectKey, folderMap, visited);
        if (projectFolder == null) {
            logger.info("No project folder found containing " + projectKey + ". Default to root folder.");
            projectFolder = dao.getMandatoryUnsafe(ROOT_PROJECT_FOLDER_ID);
        } else {
            if (!permissionsService.hasProjectFolderPrivilege(authCtx, projectFolder.id, Privileges.ProjectFolderLevelPrivilegeType.READ)) {
                logger.info("Project folder " + projectFolder.id + " contains " + projectKey + " but can't be accessed by the user. Fallback to root folder.");
                projectFolder = dao.getMandatoryUnsafe(ROOT_PROJECT_FOLDER_ID);
            }
        }
        // The summary filters the folder's project keys and child ids by the caller's access,
        // using a fresh cache.
        return buildProjectFolderOneLevelSummary(authCtx, projectFolder);
    }

    /**
     * Depth-first search in stored child order that returns the first folder whose projectKeys
     * contains the key; it returns null for ids already visited, ids missing from the map, or a
     * key found nowhere.
     */
    public @Nullable ProjectFolder recLocateProject(String folderId, String projectKey, Map<String, ProjectFolder> folders, Set<String> visited) {
        // Marking before recursing means a folder reached twice, through a cycle or a duplicate
        // child link, is searched once.
        if (visited.contains(folderId)) {
            return null;
        }
        visited.add(folderId);
        ProjectFolder folder = folders.get(folderId);
        if (folder == null) {
            return null;
        }
        if (folder.projectKeys.contains(projectKey)) {
            return folder;
        }
        for (String child : folder.childrenIds) {
            ProjectFolder found = recLocateProject(child, projectKey, folders, visited);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the path from the folder holding the project up to root, deepest first; for project
     * P in B, under A, under ROOT it yields [B, A, ROOT], which buildFolderPath prints as
     * "Projects > A > B".
     */
    public List<ProjectFolder> getProjectLocation_Uncheck(String projectKey) throws IOException {
        List<ProjectFolder> hierarchy = getProjectHierarchicalLocation(ROOT_PROJECT_FOLDER_ID, projectKey);
        // A project found in no folder is reported as sitting in root, so callers always get at
        // least one element.
        return hierarchy == null || hierarchy.isEmpty() ? Collections.singletonList(dao.getMandatoryUnsafe(ProjectFoldersService.ROOT_PROJECT_FOLDER_ID)) : hierarchy;
    }

    /**
     * A blank or null id loads root.
     */
    public ProjectFolder getMandatoryUnsafe_Uncheck(final String projectFolderId) throws IOException {
        return dao.getMandatoryUnsafe(getProjectFolderIdOrRoot(projectFolderId));
    }

    /**
     * Returns the folder's own keys and, when recursive, the union of every descendant folder's
     * keys; a blank id starts at root.
     */
    public Set<String> getProjectKeys_Uncheck(String projectFolderId, boolean recursive) throws IOException {
        Set<String> ret = new HashSet<>();
        ProjectFolder pf = dao.getMandatoryUnsafe(getProjectFolderIdOrRoot(projectFolderId));
        for (String pkey : pf.projectKeys)
            ret.add(pkey);
        // Each child is loaded with its own DAO call, so the cost grows with the size of the
        // subtree.
        if (recursive) {
            for (String child : pf.childrenIds)
                ret.addAll(getProjectKeys_Uncheck(child, true));
        }
        return ret;

    }

    /**
     * Null and blank ids count as root, because they are normalized first.
     */
    public boolean isProjectFolderRoot(final String projectFolderId) throws IOException {
        final String pfid = getProjectFolderIdOrRoot(projectFolderId);
        return StringUtils.equals(pfid, ROOT_PROJECT_FOLDER_ID);
    }

    /**
     * True only for the fixed app instances id; a blank id becomes ROOT and so returns false.
     */
    public boolean isProjectFolderAppInstance(String projectFolderId) throws IOException {
        final String pfid = getProjectFolderIdOrRoot(projectFolderId);
        return StringUtils.equals(pfid, APP_INSTANCES_PROJECT_FOLDER_ID);
    }

    /**
     * Removes the key from every folder reachable from root, not only from the first one found.
     */
    public void deleteForProject_Uncheck(String projectKey) throws IOException {
        deleteForProject(projectKey, ROOT_PROJECT_FOLDER_ID);
    }

    private void deleteForProject(String projectKey, String projectFolderId) throws IOException {
        ProjectFolder pf = dao.getMandatory(projectFolderId);
        // A folder is saved only when it actually listed the key, so folders without it are not
        // rewritten.
        if (pf.projectKeys.remove(projectKey)) {
            dao.save(pf);
        }
        for (String child : pf.childrenIds) {
            deleteForProject(projectKey, child);
        }
    }

    /**
     * Needs an attached write transaction, and repeats the draw until the generated id matches no
     * stored folder.
     */
    private String generateNewId() throws IOException {
        TransactionContext.assertAttachedRWTransaction();
        String newId;
        do {
            newId = SecretKeyGenerator.generateSmall();
        } while (dao.getOrNullUnsafe(newId) != null);
        return newId;
    }

    /**
     * The name is left null, in line with the rule that root carries no stored name.
     */
    private ProjectFolder buildRootProjectFolder(Set<String> childrenIds, Set<String> projectKeys) {
        ProjectFolder root = new ProjectFolder();
        root.id = ROOT_PROJECT_FOLDER_ID;
        root.childrenIds = childrenIds;
        root.projectKeys = projectKeys;
        return root;
    }

    /**
     * Needs an attached write transaction; the owner comes from the transaction's user, not from
     * an AuthCtx argument, and the caller sets the parent, the permissions and the save.
     */
    private ProjectFolder buildProjectFolder(String name) throws IOException, DKUSecurityException {
        TransactionContext.assertAttachedRWTransaction();
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AuthCtx user = t.getUser();
        // The name is checked before an id is generated, so an invalid name fails without any id
        // lookup.
        checkProjectFolderNameValidity(name);
        String newId = generateNewId();
        ProjectFolder pf = new ProjectFolder();
        pf.id = newId;
        pf.name = name;
        pf.owner = user.getIdentifier();
        return pf;
    }

    /**
     * A valid name is non-blank and contains no '/'; for example "Q1/Q2" fails with
     * ERR_PROJECT_FOLDER_NAME_INVALID, and "   " fails with ERR_PROJECT_FOLDER_NAME_EMPTY.
     */
    private void checkProjectFolderNameValidity(String name) {
        if (StringUtils.isBlank(name)) {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_NAME_EMPTY,
                    "Project folder name cannot be empty");
        }
        // The pattern must match the whole string, so a single '/' anywhere fails it.
        if (!name.matches("^[^/]+$")) {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_NAME_INVALID,
                    "Project folder name cannot contain the / character");
        }
    }

    /**
     * Blank ids mean root; READ on the folder is checked before it is loaded.
     */
    public ProjectFolderOneLevelSummary getProjectFolderSummaryOneLevelMandatoryUnsafe_Check(AuthCtx authCtx, String projectFolderId) throws DKUSecurityException, IOException {
        final String pfid = getProjectFolderIdOrRoot(projectFolderId);
        return buildProjectFolderOneLevelSummaryUnsafe_Check(authCtx, pfid);
    }

    /**
     * Fixed choices for a full tree view: projects and ancestors are included, limited-visibility
     * projects are not, and the caller sets the depth and the cache.
     */
    public ProjectFolderSummary getProjectFolderSummaryMandatoryUnsafe_Check(final AuthCtx authCtx,
            final String projectFolderId, final int maxChildrenDepth,
            Map<String, List<String>> projectFolderToAccessibleProjectKeysCache) throws DKUSecurityException, IOException {
        ProjectFolderSummaryOptions options = new ProjectFolderSummaryOptions();
        options.maxChildrenDepth = maxChildrenDepth;
        options.includeLimitedVisibility = false;
        options.retrieveProjects = true;
        options.retrieveAncestry = true;
        return getProjectFolderSummaryMandatoryUnsafe_Check(authCtx, projectFolderId, projectFolderToAccessibleProjectKeysCache, options);
    }

    /**
     * Returns the default project folder for a project that is being created.
     * Will create a subfolder for the user if the matching rule is configured that way
     */
    public ProjectFolderSummary getDefaultProjectFolderSummary_Unsafe_NT(AuthCtx authCtx, String contextFolderId) throws DKUSecurityException, IOException {
        // Phase 1 - Figure out which folder id we want as parent (and whether we need to create the subfolder for the user)
        String folderIdFromRules = null;
        // Set only when a default-folder rule matched and asks for one subfolder per user.
        boolean useSubfolder = false;
        ProjectFolderSummary existingFolderSummary = null;
        String userSubFolderId = null;
        // Becomes true only when a per-user subfolder is wanted but not stored yet; creating it is
        // deferred until the read transaction is closed.
        boolean mustCreateSubfolder = false;

        // All lookups and the summary build share one read transaction; any write happens
        // afterwards in createPerUserSubFolder's own transaction.
        try (Transaction ignored = transactionService.beginRead()) {
            // The folder the user is working in wins if it is not root and the user may add
            // content there.
            if (!ROOT_PROJECT_FOLDER_ID.equals(contextFolderId) && permissionsService.hasProjectFolderPrivilege(authCtx, contextFolderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS)) {
                folderIdFromRules = contextFolderId;
            } else {
                // If the user don't have the permission to add a project in the current folder, or the Root folder is the
                // current folder, we trying to return the context folder from the general settings
                GeneralSettingsDAO.DefaultFolderRule rule = findMatchingDefaultFolderRule_T(authCtx);
                // Otherwise the first matching rule from the general settings supplies the folder
                // and the subfolder choice.
                if (rule != null) {
                    folderIdFromRules = rule.folderId;
                    useSubfolder = rule.subFolderPerUser;
                }
            }
            // When no rule matches, the context folder is used even if it is root or the user
            // cannot write there.
            if (folderIdFromRules == null) {
                folderIdFromRules = contextFolderId; // fallback to context folder
            }
            String existingFolderId = folderIdFromRules;
            if (useSubfolder) {
                // The subfolder id is the rule folder id, a dash, and the user's identifier; rule
                // folder "TEAM" and identifier "u1" give "TEAM-u1".
                userSubFolderId = folderIdFromRules + "-" + authCtx.getIdentifier();  // user subfolder is hardcoded
                // An existing subfolder is returned directly; a missing one leaves the summary on
                // the rule folder, which becomes the new subfolder's parent.
                if (dao.exists(userSubFolderId)) {
                    // TODO: does authCtx have permissions on this folder?
                    existingFolderId = userSubFolderId;
                } else {
                    mustCreateSubfolder = true;
                }
            }
            // Ancestry plus one level of children, and no projects; with retrieveProjects false,
            // retrieveProjectKeys is never reached, so the null cache passed below is never read.
            ProjectFolderSummaryOptions options = new ProjectFolderSummaryOptions();
            options.retrieveAncestry = true;
            options.maxChildrenDepth = 1;
            existingFolderSummary = buildProjectFolderSummaryUnsafe_Check(authCtx, existingFolderId, null, options,
                    ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
        }

        // Phase 2 - If needed, create subfolder for the user
        return mustCreateSubfolder ? createPerUserSubFolder(authCtx, userSubFolderId, existingFolderSummary) : existingFolderSummary;
    }

    /**
     * Needs an attached transaction; returns the first rule, in settings order, that fits the
     * user's groups, names an existing folder and grants WRITE_CONTENTS there, or null when none
     * fits.
     */
    private GeneralSettingsDAO.DefaultFolderRule findMatchingDefaultFolderRule_T(AuthCtx authCtx) throws IOException, DKUSecurityException {
        TransactionContext.assertAttachedTransaction();
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        List<GeneralSettingsDAO.DefaultFolderRule> defaultFolderRules = generalSettings.defaultFolderSettings.rules;
        for (GeneralSettingsDAO.DefaultFolderRule rule: defaultFolderRules) {
            // User is in a matching group
            if (!"$$ALL_USERS$$".equals(rule.group) && !authCtx.getGroupsIfRelevant().contains(rule.group)) {
                // The "$$ALL_USERS$$" group matches every user; other rules must name one of the
                // user's groups.
                continue;
            }
            // folderId is set and is valid
            if (!StringUtils.isNotBlank(rule.folderId) || !dao.exists(rule.folderId)) {
                continue;
            }
            // User can write to this folder
            if (!permissionsService.hasProjectFolderPrivilege(authCtx, rule.folderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS)) {
                continue;
            }
            // Rule order matters: an earlier rule that fits shadows any later one.
            return rule;
        }
        return null;
    }

    /**
     * Creates the per-user subfolder under the parent summary's folder, or loads it if it now
     * exists, and returns a hand-built summary of it.
     */
    private ProjectFolderSummary createPerUserSubFolder(AuthCtx authCtx, String userSubFolderId, ProjectFolderSummary parentFolderSummary) throws IOException, DKUSecurityException {
        // The subfolder is named after the user's display name, while its id is the dash-built id.
        PublicUser user = usersService.getPublicUser(authCtx.getAssociatedDSSUserMand());
        String userSubFolderName = user.displayName;
        // TODO fix userSubfolderSummary
        if (!userSubFolderId.contains(parentFolderSummary.id)) {
            // The subfolder ID computation may be a bit fragile right now as it is just a dash concatenation
            return parentFolderSummary;
        }

        // Built before the transaction and replaced by the stored folder when one already exists.
        ProjectFolder userSubFolder = new ProjectFolder();
        userSubFolder.id = userSubFolderId;
        userSubFolder.name = userSubFolderName;
        userSubFolder.owner = authCtx.getIdentifier();
        userSubFolder.parentId = parentFolderSummary.id;
        // Runs as the logged-in user; the existence check is repeated inside the write
        // transaction, so a folder created after the read phase is reused, not overwritten.
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (dao.exists(userSubFolder.id)) {
                userSubFolder = dao.getMandatory(userSubFolder.id);
            } else {
                ProjectFolder parentFolder = dao.getMandatory(parentFolderSummary.id);
                // WRITE_CONTENTS on the parent is checked before any change; a failure leaves the
                // transaction uncommitted.
                permissionsService.checkProjectFolderPrivilege(authCtx, parentFolderSummary.id, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
                // Parent and subfolder are saved under one commit, so the child link and the new
                // folder are stored together; the reuse branch commits nothing.
                parentFolder.childrenIds.add(userSubFolder.id);
                dao.save(parentFolder);

                dao.save(userSubFolder);
                t.commit("Create per-user sandbox folder for user: " + authCtx.getIdentifier());
            }
        }
        // Children and projectKeys keep their empty defaults, since a new subfolder has none.
        ProjectFolderSummary userSubfolderSummary = new ProjectFolderSummary();
        userSubfolderSummary.name = userSubFolder.name;
        userSubfolderSummary.parent = parentFolderSummary;
        userSubfolderSummary.id = userSubFolder.id;
        userSubfolderSummary.canWriteContents = true; // We *just* created this or checked it
        userSubfolderSummary.isAdmin = true; // TODO: handle this more nicely -> does the creator have permissions on the parent?
        userSubfolderSummary.noPermissions = false; // This isn't computed correctly and label isn't used on the front end here
        userSubfolderSummary.isOwner = StringUtils.equals(userSubFolder.owner, authCtx.getIdentifier());
        return userSubfolderSummary;
    }

    /**
     * The admin-editable part of a folder; permissions are given as copies, separate from the
     * stored items.
     */
    public static class ProjectFolderSettings {
        public String name;
        public String owner;
        public List<ProjectFolder.PermissionItem> permissions;
    }

    /**
     * A node of the summary tree: parent points toward root and is filled only when ancestry is
     * asked for and readable; children point down.
     */
    public static class ProjectFolderSummary {
        public String id; // may be null
        @UINullable
        public String name;
        @UINullable
        public ProjectFolderSummary parent;
        /**
         * Starts empty and is filled only when the options ask for projects.
         */
        public List<String> projectKeys = new ArrayList<>();

        public List<ProjectFolderSummary> children = new ArrayList<>();

        /**
         * These flags are computed for the calling user on each build, not stored.
         */
        public boolean canWriteContents;
        public boolean isAdmin; // redundant with hasPermission with Privilege Admin
        public boolean isOwner;
        /**
         * True when no permission item on the folder grants READ; a folder with no items at all is
         * also true.
         */
        public boolean noPermissions;
    }

    /**
     * Defaults give a bare node: no ancestors, no children and no projects.
     */
    public static class ProjectFolderSummaryOptions {
        public boolean retrieveAncestry = false;
        public int maxChildrenDepth = 0;
        public boolean retrieveProjects = false;
        public boolean includeLimitedVisibility = false;
        
        public ProjectFolderSummaryOptions() {}
        /**
         * Copy constructor used to derive ancestor and child options without changing the caller's
         * object.
         */
        public ProjectFolderSummaryOptions(ProjectFolderSummaryOptions from) {
            this.retrieveAncestry = from.retrieveAncestry;
            this.maxChildrenDepth = from.maxChildrenDepth;
            this.includeLimitedVisibility = from.includeLimitedVisibility;
            this.retrieveProjects = from.retrieveProjects;
        }

        /**
         * -1 means unlimited depth and any positive value is a remaining depth; 0 and negatives
         * other than -1 stop descent, for example -2 gives false.
         */
        public boolean shouldRetrieveChildren() { return this.maxChildrenDepth > 0 || this.maxChildrenDepth == -1;}

        /**
         * Ancestors are built without children, so the chain up to root carries no siblings; the
         * project and visibility flags carry over.
         */
        public ProjectFolderSummaryOptions buildOptionsForAncestor() {
            if (!this.retrieveAncestry) {
                throw new IllegalStateException("Impossible to build ancestor options if retrieveAncestry is set to false");
            }
            ProjectFolderSummaryOptions ancestorOptions = new ProjectFolderSummaryOptions(this);
            ancestorOptions.retrieveAncestry = true;
            // Depth 0 stops each ancestor at one node, while retrieveAncestry stays on so the walk
            // goes on upward.
            ancestorOptions.maxChildrenDepth = 0;
            return ancestorOptions;
        }

        /**
         * Children are built without ancestry, so no child walks back up the tree it is already
         * part of.
         */
        public ProjectFolderSummaryOptions buildOptionsForChild() {
            if (!this.shouldRetrieveChildren()) {
                throw new IllegalStateException("Impossible to build child options - options indicate we should not be retrieving children");
            }
            ProjectFolderSummaryOptions childOptions = new ProjectFolderSummaryOptions(this);
            childOptions.retrieveAncestry = false;
            // Depth goes down one level per step, with -1 kept as unlimited; starting at 2,
            // children get 1, grandchildren get 0, and descent stops there.
            childOptions.maxChildrenDepth = this.maxChildrenDepth == -1 ? -1 : this.maxChildrenDepth - 1;
            return childOptions;
        }
    }

    /**
     * A flat view of one folder that carries child ids instead of child summaries.
     */
    public static class ProjectFolderOneLevelSummary {
        public String id;
        public String name;
        public String parentId;
        public List<String> projectKeys = new ArrayList<>();
        public List<String> childrenIds = new ArrayList<>();

        public ProjectFolderOneLevelSummary() {}

        public ProjectFolderOneLevelSummary(ProjectFolderSummary folder) {
            this.id = folder.id;
            this.name = folder.name;
            this.parentId = folder.parent == null ? null : folder.parent.id;
            // Takes the same list object as the summary, so a change through either object shows
            // in both.
            this.projectKeys = folder.projectKeys;
            // Only the children already in the summary are listed, so the READ filtering done
            // while building it carries over.
            this.childrenIds = folder.children == null ? new ArrayList<>() : folder.children.stream().map(c -> c.id).collect(Collectors.toList());
        }
    }

    /**
     * Throws when the caller lacks READ on the folder.
     */
    private ProjectFolderOneLevelSummary buildProjectFolderOneLevelSummaryUnsafe_Check(final AuthCtx authCtx,
            final String projectFolderId) throws DKUSecurityException, IOException {
        permissionsService.checkProjectFolderPrivilege(authCtx, projectFolderId, Privileges.ProjectFolderLevelPrivilegeType.READ);
        final ProjectFolder projectFolder = dao.getMandatoryUnsafe(projectFolderId);
        return buildProjectFolderOneLevelSummary(authCtx, projectFolder);
    }

    /**
     * Does not check READ on the folder itself; it only filters what the folder contains.
     */
    private @NonNull ProjectFolderOneLevelSummary buildProjectFolderOneLevelSummary(AuthCtx authCtx, ProjectFolder projectFolder) {
        ProjectFolderOneLevelSummary pfols = new ProjectFolderOneLevelSummary();
        pfols.id = projectFolder.id;
        pfols.name = projectFolder.name;
        pfols.parentId = projectFolder.parentId;
        // A fresh map stands in for the cache, and limited-visibility projects are left out, so
        // only projects the caller can access are listed.
        pfols.projectKeys = retrieveProjectKeys(authCtx, projectFolder, new HashMap<>(), false,
                ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
        pfols.childrenIds = new ArrayList<>();
        for (String folderId : projectFolder.childrenIds) {
            try {
                // A child the caller cannot READ is left out; a child whose privilege check throws
                // is logged and left out instead of failing the whole summary.
                if (permissionsService.hasProjectFolderPrivilege(authCtx, folderId, Privileges.ProjectFolderLevelPrivilegeType.READ)) {
                    pfols.childrenIds.add(folderId);
                }
            } catch (DKUSecurityException e) {
                logger.errorV(e, "Cannot get project folder permissions, ignoring project folder: %s", folderId);
            }
        }
        return pfols;
    }


    /**
     * Core recursive builder; it throws when the caller lacks READ here, and it grows the tree up
     * through parents and down through children as the options allow, with one settings object
     * shared across the recursion.
     */
    private ProjectFolderSummary buildProjectFolderSummaryUnsafe_Check(final AuthCtx authCtx,
            final String projectFolderId,
            Map<String, List<String>> projectFolderToAccessibleProjectKeysCache,
            ProjectFolderSummaryOptions options,
            GeneralSettingsDAO.GeneralSettings generalSettings) throws DKUSecurityException, IOException {
        permissionsService.checkProjectFolderPrivilege(authCtx, projectFolderId, Privileges.ProjectFolderLevelPrivilegeType.READ);
        final ProjectFolder projectFolder = dao.getMandatoryUnsafe(projectFolderId);
        final ProjectFolderSummary pfs = new ProjectFolderSummary();
        pfs.id = projectFolder.id;
        pfs.name = projectFolder.name;
        pfs.isOwner = StringUtils.equals(projectFolder.owner, authCtx.getIdentifier());
        // The parent is included only when the caller can READ it, so the ancestry chain stops
        // below the first unreadable folder.
        if (options.retrieveAncestry && StringUtils.isNotBlank(projectFolder.parentId) && permissionsService.hasProjectFolderPrivilege(authCtx, projectFolder.parentId, Privileges.ProjectFolderLevelPrivilegeType.READ)) {
            pfs.parent = buildProjectFolderSummaryUnsafe_Check(authCtx, projectFolder.parentId, projectFolderToAccessibleProjectKeysCache, options.buildOptionsForAncestor(), generalSettings);
        }
        // Project keys are filtered through the shared cache, so a folder that is built more than
        // once during one call is filtered once.
        if (options.retrieveProjects) {
            pfs.projectKeys = retrieveProjectKeys(authCtx, projectFolder, projectFolderToAccessibleProjectKeysCache, options.includeLimitedVisibility, generalSettings);
        }
        pfs.children = new ArrayList<>();
        // With depth 0 this block is skipped and children stays empty.
        if (options.shouldRetrieveChildren()) {
            for (String childFolderId : projectFolder.childrenIds) {
                try {
                    if (permissionsService.hasProjectFolderPrivilege(authCtx, childFolderId, Privileges.ProjectFolderLevelPrivilegeType.READ)) {
                        // The try also wraps the recursive call, so a security error anywhere in a
                        // child's subtree drops that whole child and logs it.
                        pfs.children.add(buildProjectFolderSummaryUnsafe_Check(authCtx, childFolderId, projectFolderToAccessibleProjectKeysCache, options.buildOptionsForChild(), generalSettings));
                    }
                } catch (DKUSecurityException e) {
                    logger.errorV(e, "Cannot get project folder permissions, ignoring project folder: %s", childFolderId);
                }
            }
        }
        // Privilege flags are worked out for the calling user on this folder, not read from the
        // stored items.
        pfs.canWriteContents = permissionsService.hasProjectFolderPrivilege(authCtx, pfs.id, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
        pfs.isAdmin = permissionsService.hasProjectFolderPrivilege(authCtx, pfs.id, Privileges.ProjectFolderLevelPrivilegeType.ADMIN);
        pfs.noPermissions = true;
        // The loop stops at the first item that grants READ; an empty permission list leaves
        // noPermissions true.
        for (ProjectFolder.PermissionItem pi : projectFolder.permissions) {
            if (PermissionsService.permissionItemIncludes(pi, Privileges.ProjectFolderLevelPrivilegeType.READ)) {
                pfs.noPermissions = false;
                break;
            }
        }
        return pfs;
    }

    /**
     * A blank id means root; the general settings are read once here and passed down the
     * recursion.
     */
    public ProjectFolderSummary getProjectFolderSummaryMandatoryUnsafe_Check(final AuthCtx authCtx, final String projectFolderId,
            Map<String, List<String>> projectFolderToAccessibleProjectKeysCache, ProjectFolderSummaryOptions options) throws DKUSecurityException, IOException {
        final String pfid = getProjectFolderIdOrRoot(projectFolderId);
        return buildProjectFolderSummaryUnsafe_Check(authCtx, pfid, projectFolderToAccessibleProjectKeysCache, options,
                ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
    }

    /**
     * Returns a copy of the settings that admins can edit; root has none, and ADMIN on the folder
     * is required.
     */
    public ProjectFolderSettings getProjectFolderSettingsMandatoryUnsafe_Check(AuthCtx authCtx, String projectFolderId) throws DKUSecurityException, IOException {
        final String pfid = getProjectFolderIdOrRoot(projectFolderId);
        // Root is rejected before the privilege check, so the same error is returned whatever the
        // caller's privileges.
        if (isProjectFolderRoot(pfid)) {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_ROOT_GET_SETTINGS,
                    "Root project folder does not have settings");
        }
        permissionsService.checkProjectFolderPrivilege(authCtx, pfid, Privileges.ProjectFolderLevelPrivilegeType.ADMIN);
        ProjectFolder pf = dao.getMandatoryUnsafe(pfid);
        ProjectFolderSettings pfs = new ProjectFolderSettings();
        pfs.name = pf.name;
        pfs.owner = pf.owner;
        pfs.permissions = new ArrayList<>();
        // Permission items are copied field by field, so edits to the result leave the loaded
        // folder unchanged.
        for (ProjectFolder.PermissionItem pi : pf.permissions) {
            ProjectFolder.PermissionItem newPi = new ProjectFolder.PermissionItem();
            newPi.admin = pi.admin;
            newPi.group = pi.group;
            newPi.read = pi.read;
            newPi.writeContents = pi.writeContents;
            pfs.permissions.add(newPi);
        }
        return pfs;
    }

    /**
     * Check order: the "all users" rule, then the root rejection, then ADMIN, then the new name;
     * any of these can throw before anything is saved.
     */
    public void saveProjectFolder_Check(AuthCtx authCtx, String projectFolderId, ProjectFolderSettings projectFolderSettings) throws IOException, DKUSecurityException {
        checkAllUserGroupCanBeAdded(projectFolderSettings);
        final String pfid = getProjectFolderIdOrRoot(projectFolderId);
        if (isProjectFolderRoot(pfid)) {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_ROOT_SET_SETTINGS,
                    "Root project folder does not have settings");
        }
        permissionsService.checkProjectFolderPrivilege(authCtx, pfid, Privileges.ProjectFolderLevelPrivilegeType.ADMIN);

        checkProjectFolderNameValidity(projectFolderSettings.name);

        // The loaded folder is updated in place; owner is replaced as given, null included.
        ProjectFolder preExisting = dao.getMandatory(pfid);
        // The old name is kept so project events are sent only when the name actually changes.
        final boolean nameChanged = !Objects.equals(preExisting.name, projectFolderSettings.name);
        preExisting.name = projectFolderSettings.name;
        preExisting.owner = projectFolderSettings.owner;

        // Items with a null group are dropped; Stream.toList returns an unmodifiable list, which
        // is what gets stored.
        List<ProjectFolder.PermissionItem> newPermissions = projectFolderSettings.permissions.stream()
                .filter(pi -> pi.group != null)
                .toList();

        if (newPermissions.size() != projectFolderSettings.permissions.size()) {
            logger.warn("Some permissions items have a null 'group' field. Ignoring them");
        }
        // The new list replaces the old permissions as a whole, so items left out of the settings
        // are removed.
        preExisting.permissions = newPermissions;
        dao.save(preExisting);

        // The events go out for every project in this folder and its subfolders, since their shown
        // location includes this name.
        if (nameChanged) {
            pubProjectsFolderEdit(authCtx, projectFolderId);
        }
    }

    /**
     * Walks the folder and its subfolders, queuing one location-change event per project key
     * found.
     */
    private void pubProjectsFolderEdit(AuthCtx authCtx, String projectFolderId) throws IOException {
        final ProjectFolder folder = dao.getMandatory(projectFolderId);

        final Set<String> keys = projectFolderId != null ? folder.projectKeys : Collections.emptySet();

        pubProjectsFolderEdit(authCtx, keys);

        // The recursion follows stored child ids with one DAO read per folder.
        for(String folderId : folder.childrenIds) {
            pubProjectsFolderEdit(authCtx, folderId);
        }
    }

    /**
     * Events are handed to publishAfterTransaction, so they are sent only once the surrounding
     * transaction is done.
     */
    private void pubProjectsFolderEdit(AuthCtx authCtx, Set<String> keys) {
        keys.forEach(projectKey -> pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, projectKey, projectKey, authCtx, TaggableObjectChangedEvent.ActionType.PROJECT_LOCATION_CHANGE)));
    }

    /**
     * When the instance limits user and group visibility, any permission item for "$$ALL_USERS$$"
     * fails with DKUSecurityException; otherwise every list passes.
     */
    public void checkAllUserGroupCanBeAdded(ProjectFolderSettings projectFolderSettings) throws IOException, DKUSecurityException {
        final GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafe();

        if(projectFolderSettings.permissions.stream().anyMatch(p -> "$$ALL_USERS$$".equals(p.group) && gs.security.restrictUsersAndGroupsVisibility)) {
            throw new DKUSecurityException("The 'All users' group may not be included, due to the general settings of your instance.");
        }
    }

    /**
     * Needs an attached write transaction, since buildProjectFolder asserts one; nothing is
     * committed here.
     */
    public ProjectFolder createFolder_Check(final AuthCtx authCtx, final String optParentFolderId, final String name) throws IOException, DKUSecurityException {
        final String parentFolderId = getProjectFolderIdOrRoot(optParentFolderId);
        // The caller needs WRITE_CONTENTS on the parent; a blank parent id means root.
        permissionsService.checkProjectFolderPrivilege(authCtx, parentFolderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);

        ProjectFolder parentFolder = dao.getMandatory(parentFolderId);
        ProjectFolder newFolder = buildProjectFolder(name);
        newFolder.parentId = parentFolder.id;
        // Folders created in root start with no permission items; any other new folder starts with
        // copies of its parent's items.
        if (!isProjectFolderRoot(parentFolder.id)) {
            for(ProjectFolder.PermissionItem p : parentFolder.permissions) {
                // Copy permission
                ProjectFolder.PermissionItem newP = new ProjectFolder.PermissionItem();
                newP.admin = p.admin;
                newP.group = p.group;
                newP.read = p.read;
                newP.writeContents = p.writeContents;
                newFolder.permissions.add(newP);
            }
        }
        // Parent is saved with the new child link before the new folder itself, and both are saved
        // in the caller's transaction.
        parentFolder.childrenIds.add(newFolder.id);
        dao.save(parentFolder);
        dao.save(newFolder);
        return newFolder;
    }

    /**
     * Only empty non-root folders can be deleted, and the caller needs ADMIN on the folder.
     */
    public void deleteFolder_Check(final AuthCtx authCtx, final String optProjectFolderId) throws IOException, DKUSecurityException {
        final String projectFolderId = getProjectFolderIdOrRoot(optProjectFolderId);
        if (isProjectFolderRoot(projectFolderId)) {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_ROOT_DELETE,
                    "Root project folder cannot be deleted");
        }
        permissionsService.checkProjectFolderPrivilege(authCtx, projectFolderId, Privileges.ProjectFolderLevelPrivilegeType.ADMIN);
        final ProjectFolder projectFolder = dao.getMandatoryUnsafe(projectFolderId);
        final ProjectFolder parentFolder = dao.getMandatory(projectFolder.parentId);
        // Emptiness counts every stored child and project, including ones the caller cannot see;
        // the folder is deleted before its parent's updated child list is saved.
        if (projectFolder.childrenIds.isEmpty() && projectFolder.projectKeys.isEmpty()) {
            parentFolder.childrenIds.remove(projectFolderId);
            dao.delete(projectFolderId);
            dao.save(parentFolder);
        } else {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_DELETE_NON_EMPTY,
                    "Non-empty project folders cannot be deleted");
        }
    }

    /**
     * The caller needs WRITE_CONTENTS on the folder and ADMIN on the project.
     */
    public void addProject_Check(final AuthCtx authCtx, final String projectFolderId,
            final String projectKey) throws IOException, DKUSecurityException {
        final String actualFolderId = getProjectFolderIdOrRoot(projectFolderId);
        permissionsService.checkProjectFolderPrivilege(authCtx, actualFolderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);

        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        ProjectFolder projectFolder = dao.getMandatory(actualFolderId);
        // The key is added without being removed from any other folder; moveProjects_Check is the
        // method that removes it elsewhere first.
        projectFolder.projectKeys.add(projectKey);
        dao.save(projectFolder);
    }

    /**
     * Same change as addProject_Check without any privilege check; a blank folder id means root.
     */
    public void addProject_NoCheck(final String projectFolderId, final String projectKey) throws IOException {
        final String actualFolderId = getProjectFolderIdOrRoot(projectFolderId);

        ProjectFolder projectFolder = dao.getMandatory(actualFolderId);
        projectFolder.projectKeys.add(projectKey);
        dao.save(projectFolder);
    }

    /**
     * Moves a folder with its whole subtree under another folder; permission items are left as
     * they are.
     */
    public void moveFolder_Check(final AuthCtx authCtx, final String from, final String to) throws IOException, DKUSecurityException {
        final ProjectFolder fromProjectFolder = dao.getMandatory(getProjectFolderIdOrRoot(from));
        if (isProjectFolderRoot(fromProjectFolder.id)) {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_ROOT_MOVE,
                    "Root project folder cannot be moved");
        }

        // A blank destination means root.
        final ProjectFolder toProjectFolder = dao.getMandatory(getProjectFolderIdOrRoot(to));

        // The current parent is loaded through the stored parentId, so a folder with a broken
        // parent link fails here.
        final ProjectFolder parentFromProjectFolder = dao.getMandatory(fromProjectFolder.parentId);
        // Moving a folder into its current parent is rejected, not treated as a no-op.
        if (StringUtils.equals(parentFromProjectFolder.id, toProjectFolder.id)) {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_MOVE_TO_SAME_PARENT,
                    "Project folders cannot be moved into their current parent");
        }

        // The cycle check runs before the privilege checks; both can throw before any change.
        checkCircularReference(fromProjectFolder, toProjectFolder);

        // ACL are not changed by the move
        permissionsService.checkProjectFolderPrivilege(authCtx, toProjectFolder.id, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
        // ADMIN on the moved folder, together with WRITE_CONTENTS on the destination, is required
        // to move it.
        permissionsService.checkProjectFolderPrivilege(authCtx, fromProjectFolder.id, Privileges.ProjectFolderLevelPrivilegeType.ADMIN);

        // Checks that the old parent lists the folder, so the removal below does not leave a stale
        // link unnoticed.
        ErrorContext.check(parentFromProjectFolder.childrenIds.contains(fromProjectFolder.id),
                String.format("Folder %s (%s) does not contains folder %s (%s)", parentFromProjectFolder.name, parentFromProjectFolder.id, fromProjectFolder.name, fromProjectFolder.id));

        // The link is changed on all three sides in memory before anything is saved.
        parentFromProjectFolder.childrenIds.remove(fromProjectFolder.id);
        toProjectFolder.childrenIds.add(fromProjectFolder.id);
        fromProjectFolder.parentId = toProjectFolder.id;

        dao.save(parentFromProjectFolder);
        dao.save(toProjectFolder);
        dao.save(fromProjectFolder);

        // Projects in the moved subtree get location events, since their folder path has changed.
        pubProjectsFolderEdit(authCtx, fromProjectFolder.id);
    }

    /**
     * Walks up from the destination through stored parent ids and rejects the move when the moved
     * folder is the destination or one of its ancestors; for example moving A into C, with C under
     * B and B under A, fails when the walk reaches B, whose parent is A.
     */
    private void checkCircularReference(ProjectFolder fromProjectFolder, ProjectFolder toProjectFolder) throws IOException {
        // Comparing with the parent id as well catches the match one level early, so the walk
        // never needs to load the moved folder.
        if (Objects.equals(fromProjectFolder.id, toProjectFolder.id) || Objects.equals(fromProjectFolder.id, toProjectFolder.parentId)) {
            throw new CodedRuntimeException(ProjectFolderCodes.ERR_PROJECT_FOLDER_MOVE_TO_CHILDREN,
                    "When moving a project folder, the destination cannot be this project folder itself nor one of its descendants (a sub-project folder)");
        }

        // The walk ends at root, which is never a descendant of the folder being moved.
        if (!isProjectFolderRoot(toProjectFolder.id)) {
            ProjectFolder parentFolder = dao.getMandatory(toProjectFolder.parentId);
            checkCircularReference(fromProjectFolder, parentFolder);
        }
    }

    /**
     * Null, empty and whitespace-only ids all mean root.
     */
    public String getProjectFolderIdOrRoot(String folderId) throws IOException {
        return StringUtils.isBlank(folderId) ? ProjectFoldersService.ROOT_PROJECT_FOLDER_ID : folderId;
    }

    /**
     * Every key is checked first, project ADMIN and presence in this folder, so a failing key
     * stops the removal before any key is removed.
     */
    private void removeProjectsFromFolder(final AuthCtx authCtx, final ProjectFolder folder, final Set<String> projectKeys) throws IOException, DKUSecurityException {
        // An empty set returns without saving the folder.
        if (projectKeys.isEmpty()) {
            return;
        }

        for (final String projectKey : projectKeys) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            ErrorContext.check(folder.projectKeys.contains(projectKey),
                    String.format("%s does not exists in current folder %s (%s).", projectKey, folder.name, folder.id));
        }

        folder.projectKeys.removeAll(projectKeys);
        dao.save(folder);
    }

    /**
     * WRITE_CONTENTS on the destination is checked before anything is removed from the source.
     */
    public void moveProjectsFromFolder_Check(final AuthCtx authCtx, final String source, final String destination,  final Set<String> projectKeys) throws IOException, DKUSecurityException {

        permissionsService.checkProjectFolderPrivilege(authCtx, getProjectFolderIdOrRoot(destination), Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);

        final ProjectFolder fromProjectFolder = dao.getMandatory(getProjectFolderIdOrRoot(source));
        // The source is saved without the keys before the destination is loaded and updated.
        removeProjectsFromFolder(authCtx, fromProjectFolder, projectKeys);

        final ProjectFolder toProjectFolder = dao.getMandatory(getProjectFolderIdOrRoot(destination));
        toProjectFolder.projectKeys.addAll(projectKeys);
        dao.save(toProjectFolder);

        // One location-change event is queued per moved project.
        pubProjectsFolderEdit(authCtx, projectKeys);
    }

    /**
     * Finds the listed projects in whatever folders hold them and moves them all into the
     * destination.
     */
    public void moveProjects_Check(final AuthCtx authCtx, final String to, final Set<String> projectKeys) throws IOException, DKUSecurityException {
        permissionsService.checkProjectFolderPrivilege(authCtx, getProjectFolderIdOrRoot(to), Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);

        final Set<String> remainingProjectKeys = new HashSet<>(projectKeys);
        // Stops scanning once every key has been found; for {p1, p2}, with p1 in folder X and p2
        // in folder Y, both are removed and the loop ends after Y.
        for (final ProjectFolder folder : dao.listUnsafe()) {
            // The keys still to be found are intersected with this folder's keys, so only keys
            // present here are checked and removed.
            final Set<String> inThisFolder = new HashSet<>(remainingProjectKeys);
            inThisFolder.retainAll(folder.projectKeys);

            removeProjectsFromFolder(authCtx, folder, inThisFolder);
            // A key is removed from the first folder holding it; a copy of the key in a later
            // folder stays there.
            remainingProjectKeys.removeAll(inThisFolder);
            if (remainingProjectKeys.isEmpty()) {
                break;
            }
        }

        // Every requested key is added to the destination, including keys that were found in no
        // folder.
        final ProjectFolder destinationFolder = dao.getMandatory(getProjectFolderIdOrRoot(to));
        destinationFolder.projectKeys.addAll(projectKeys);
        dao.save(destinationFolder);

        pubProjectsFolderEdit(authCtx, projectKeys);
    }

    /**
     * Moves every child folder and every project of a folder into the destination, and returns
     * whether there was anything to move.
     */
    public boolean moveContent_Check(AuthCtx authCtx, String optFolderId, String destination) throws DKUSecurityException, IOException {
        String folderId = getProjectFolderIdOrRoot(optFolderId);
        String destinationId = getProjectFolderIdOrRoot(destination);
        ProjectFolder projectFolder = dao.getMandatory(folderId);
        // Worked out before any move, from the stored lists.
        boolean movedSomething = !projectFolder.childrenIds.isEmpty() || !projectFolder.projectKeys.isEmpty();
        for (String child : projectFolder.childrenIds) {
            moveFolder_Check(authCtx, child, destinationId);
        }
        // The raw id is passed on, and the called method turns a blank id into root itself.
        moveProjectsFromFolder_Check(authCtx, optFolderId, destinationId, projectFolder.projectKeys);
        return movedSomething;
    }

    /**
     * ADMIN on the folder is required; candidate readers are the groups the caller may list plus
     * "$$ALL_USERS$$", and the enabled users visible to the caller.
     */
    public EffectiveProjectFolderReaders getEffectiveReaders_Check(AuthCtx authCtx, String folderId) throws IOException, DKUSecurityException {
        final String pfid = getProjectFolderIdOrRoot(folderId);
        permissionsService.checkProjectFolderPrivilege(authCtx, pfid, Privileges.ProjectFolderLevelPrivilegeType.ADMIN);
        List<String> availableGroups = new ArrayList<>(usersService.listGroupNames(authCtx, false));
        availableGroups.add("$$ALL_USERS$$");
        List<UsersService.UIUser> availableUsers = usersService.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx);
        return getEffectiveReaders_Uncheck(pfid, availableGroups, availableUsers);
    }

    /**
     * Collects groups and users who can read through this folder or through projects in it or in
     * its subfolders, keeping only names from the candidate lists.
     */
    private EffectiveProjectFolderReaders getEffectiveReaders_Uncheck(String folderId,
            List<String> availableGroups, List<UsersService.UIUser> availableUsers) throws IOException {
        EffectiveProjectFolderReaders effectiveReaders = new EffectiveProjectFolderReaders();
        ProjectFolder pf = dao.getMandatoryUnsafe(folderId);
        // A folder permission item counts only when its group is a candidate and the item includes
        // READ.
        for (ProjectFolder.PermissionItem pi : pf.permissions) {
            if (StringUtils.isNotBlank(pi.group) && availableGroups.contains(pi.group)) {
                if (PermissionsService.permissionItemIncludes(pi, Privileges.ProjectFolderLevelPrivilegeType.READ)) {
                    effectiveReaders.addGroup(pi.group);
                }
            }
        }
        // The folder owner counts only when they are among the candidate users.
        if (StringUtils.isNotBlank(pf.owner)) {
            for (UsersService.UIUser user : availableUsers) {
                if (user.login.equals(pf.owner)) {
                    effectiveReaders.addUser(pf.owner);
                    break;
                }
            }
        }
        // Loaded once per folder and used for each project in it.
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        for (String pkey : pf.projectKeys) {
            SerializedProject prj = projectsService.getMandatoryUnsafe(pkey);
            // When isVisible returns true for a project, the result is flagged and returned at
            // once, so later projects and subfolders add nothing.
            if (projectsService.isVisible(prj, generalSettings)) {
                effectiveReaders.setContainsLimitedVisibilityProject();
                // early break
                return effectiveReaders;
            }
            // Groups
            for (SerializedProject.PermissionItem pi : prj.permissions) {
                // Null items are skipped; a group counts when it is a candidate and its item
                // grants any access.
                if (pi != null && StringUtils.isNotBlank(pi.group) && availableGroups.contains(pi.group) && pi.hasAnyAccess()) {
                    effectiveReaders.addGroup(pi.group);
                }
            }
            // Project owner
            for (UsersService.UIUser user : availableUsers) {
                // A candidate user who owns the project is added; otherwise the user is added when
                // some permission item names them and grants any access.
                if (StringUtils.equals(user.login, prj.owner)) {
                    effectiveReaders.addUser(prj.owner);
                } else {
                    // Users
                    for (SerializedProject.PermissionItem pi : prj.permissions) {
                        if (pi != null && user.login.equals(pi.user) && pi.hasAnyAccess()) {
                            effectiveReaders.addUser(pi.user);
                            break;
                        }
                    }
                }
            }
            // Additional dashboard users
            for (SerializedProject.AdditionalDashboardUser adu : prj.additionalDashboardUsers.users) {
                // Additional dashboard users count only when they are among the candidate users.
                for (UsersService.UIUser user : availableUsers) {
                    if (StringUtils.equals(user.login, adu.login)) {
                        effectiveReaders.addUser(adu.login);
                        break;
                    }
                }
            }
        }
        for (String child : pf.childrenIds) {
            effectiveReaders.add(getEffectiveReaders_Uncheck(child, availableGroups, availableUsers));
            // Once a subfolder reports the flag, the remaining subfolders are skipped.
            if (effectiveReaders.getContainsLimitedVisibilityProject()) {
                break;
            }
        }
        return effectiveReaders;
    }

    /**
     * Synchronized so that two concurrent calls in this process cannot both create the folder; it
     * always returns the fixed id.
     */
    public synchronized String ensureAppInstancesFolder(final AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Existence is checked in a read transaction before any write transaction is opened.
        try (Transaction t = transactionService.beginRead()) {
            if (dao.exists(APP_INSTANCES_PROJECT_FOLDER_ID)) {
                return APP_INSTANCES_PROJECT_FOLDER_ID;
            }
        }

        logger.info("App instances folder doesn't exist yet, creating it");
        // Created as the logged-in user; the folder and the updated root are saved under one
        // commit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            ProjectFolder parentFolder = dao.getMandatory(ROOT_PROJECT_FOLDER_ID);
            ProjectFolder newFolder = new ProjectFolder();
            newFolder.id = APP_INSTANCES_PROJECT_FOLDER_ID; // hard-coded so we can always find the folder.
            newFolder.name = "App instances";
            // The owner is fixed and no permission items are set, so access comes from the
            // privilege service rules for folders without items.
            newFolder.owner = "admin";
            newFolder.parentId = parentFolder.id;
            parentFolder.childrenIds.add(newFolder.id);
            dao.save(parentFolder);
            dao.save(newFolder);
            t.commit("Create app instances folder");
        }
        return APP_INSTANCES_PROJECT_FOLDER_ID;
    }

    /**
     * Recursive search that returns a list starting with the folder holding the project, to which
     * each ancestor is appended on the way back up; it returns null for a null id, a missing
     * folder, or a key found nowhere below.
     */
    private List<ProjectFolder> getProjectHierarchicalLocation(String folderId, String projectKey) throws IOException {
        if (folderId != null) {
            ProjectFolder folder = dao.getOrNullUnsafe(folderId);
            if (folder != null) {
                // Stops at the first match in stored child order, so a key listed in two folders
                // resolves to the first one reached.
                if (folder.projectKeys.contains(projectKey)) {
                    List<ProjectFolder> result = new ArrayList<>();
                    result.add(folder);
                    return result;
                }
                for (String childrenId : folder.childrenIds) {
                    final List<ProjectFolder> subFolderWithProject = getProjectHierarchicalLocation(childrenId, projectKey);
                    if (subFolderWithProject != null) {
                        // Appending while unwinding puts the ancestors after the deeper folder, so
                        // root ends up last.
                        subFolderWithProject.add(folder);
                        return subFolderWithProject;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the folder's project keys the caller can access, or can see when
     * includeLimitedVisibility is set, and caches the result per folder id.
     */
    private List<String> retrieveProjectKeys(AuthCtx authCtx, ProjectFolder projectFolder, Map<String, List<String>> projectFolderToAccessibleProjectKeysCaches,
            boolean includeLimitedVisibility, GeneralSettingsDAO.GeneralSettings generalSettings) {
        // The whole lookup is timed, cache hits included.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("services.projectFolders.retrieveProjectKeys")) {
            // The cache key is only the folder id and ignores includeLimitedVisibility; within one
            // summary tree the flag is copied unchanged into ancestor and child options, so cached
            // entries stay consistent there.
            if (projectFolder.id != null && projectFolderToAccessibleProjectKeysCaches.containsKey(projectFolder.id)) {
                DSSMetrics.registry().meter("services.projectFolders.retrieveProjectKeys.cacheHit").mark();
                // A cache hit returns a copy, so the caller can change its list without changing
                // the cached one.
                return Lists.newArrayList(projectFolderToAccessibleProjectKeysCaches.get(projectFolder.id).iterator());
            }

            DSSMetrics.registry().meter("services.projectFolders.retrieveProjectKeys.cacheMiss").mark();

            List<String> projectKeys = new ArrayList<>();
            // One privilege check per stored key; limited visibility is consulted only when access
            // is denied and the flag is set.
            for (String projectKey : projectFolder.projectKeys) {
                try {
                    // A key whose check throws DKUSecurityException is logged and left out, so one
                    // bad project does not fail the folder.
                    if (permissionsService.hasAnyProjectAccess(authCtx, projectKey)
                            || (includeLimitedVisibility && projectsService.isVisible(projectKey, generalSettings))) {
                        projectKeys.add(projectKey);
                    }
                } catch (DKUSecurityException e) {
                    logger.errorV(e, "Cannot get project permissions, ignoring project: %s", projectKey);
                }
            }

            // The histograms record how many keys were checked and how many were kept, which shows
            // how much filtering cost per folder.
            DSSMetrics.registry().histogram("services.projectFolders.retrieveProjectKeys.checked").update(projectFolder.projectKeys.size());
            DSSMetrics.registry().histogram("services.projectFolders.retrieveProjectKeys.retrieved").update(projectKeys.size());

            // Folders with a null id are never cached, so they are filtered again on every call.
            if (projectFolder.id != null) {
                projectFolderToAccessibleProjectKeysCaches.put(projectFolder.id, Lists.newArrayList(projectKeys));
            }

            return projectKeys;
        }
    }

    /**
     * Named logger shared by every method here.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.projectfolders");
}
