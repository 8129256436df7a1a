/*
 * Tracks which projects and workspaces hold permission items addressed to a pending user email,
 * and re-saves those objects once a matching user exists. Two multimaps from lowercased email to
 * project or workspace keys are filled from full listings at startup, then kept current by
 * project-permission and workspace-invitation events. When permissions by email are on at startup
 * or get switched on, every cached email owned by exactly one user has its objects re-saved. A
 * created or edited user instead triggers a lookup by its email and login, whose entries leave the
 * cache before the save. Cache fills, updates and removals run under the service's monitor, while
 * each re-save runs outside it in its own write transaction.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectsPermissionsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceInvitationChangedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.com.google.common.collect.HashMultimap;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; both caches live only in this instance's memory and are rebuilt from storage
 * by init on each start.
 */
@Service
public class PendingUserEmailPermissionUpdateService {
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSubService;
    @Autowired private UsersService usersService;
    @Autowired private ProjectsService projectsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private PermissionsWatchersService permissionsWatchersService;


    /**
     * Maps lowercased pending email to project keys. HashMultimap keeps each (email, key) pair
     * once, so the startup fill and later events can put the same pair without duplicating it.
     */
    Multimap<String, String> projectsWithPendingPermissionsByEmail = HashMultimap.create();
    /**
     * Same layout for workspaces, holding workspace keys.
     */
    Multimap<String, String> workspacesWithPendingPermissionsByEmail = HashMultimap.create();

    private static final DKULogger logger = DKULogger.getLogger("dku.projects.permissions");

    /**
     * Runs once after injection. The caches are filled before the startup conversion because that
     * conversion only considers emails already cached; a failed fill is logged inside
     * populatePendingPermissionsCache and does not stop the subscriptions below.
     */
    @PostConstruct
    public void init() {
        logger.debug("Init pendingUserEmail permission update service");
        populatePendingPermissionsCache();


        // One settings snapshot serves both conversions, and each returns at once if permissions
        // by email are off in it.
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        convertAllProjectsPendingPermissionsMatchingUsersIfEnabled(generalSettings);
        convertAllWorkspacesPendingPermissionsMatchingUsersIfEnabled(generalSettings);

        pubSubService.subscribe("general-settings-changed", (GeneralSettingsChangedEvent evt) -> {
            // A full sweep runs only when the previous settings had permissions by email off; if
            // they were on, the user-edited handler below was already converting. When the new
            // settings have it off too, the conversion methods return early.
            if(!GeneralSettingsService.arePermissionsByEmailEnabled(evt.previousSettings)) {
                convertAllProjectsPendingPermissionsMatchingUsersIfEnabled(evt.newSettings);
                convertAllWorkspacesPendingPermissionsMatchingUsersIfEnabled(evt.newSettings);
            }
        });

        pubSubService.subscribe("project-permissions-changed", this::updateProjectsPendingPermissionsCache);
        pubSubService.subscribe("user-edited", (UserChangedEvent evt) -> {
            // Only creating or editing a user can make an email or login newly match a pending
            // entry; other actions are ignored.
            if(evt.action != UserChangedEvent.ActionType.CREATED && evt.action != UserChangedEvent.ActionType.EDITED)
                return;
            // Cheap exit before reading settings and opening a transaction when nothing is pending
            // anywhere.
            if(projectsWithPendingPermissionsByEmail.isEmpty() && workspacesWithPendingPermissionsByEmail.isEmpty())
                return;
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            if(!GeneralSettingsService.arePermissionsByEmailEnabled(gs))
                return;
            UsersDAO.User user;
            // The read transaction closes before the saves below, each of which opens its own
            // write transaction.
            try(Transaction ignored = transactionService.beginRead()) {
            	user = usersService.getInternalUserOrNullUnsafe(evt.getUserLogin());
            }
            // Skip users who can match nothing: no user, or no email together with a login whose
            // first '@' is missing or at position 0. Example: login 'ann@corp' gives indexOf 3 and
            // proceeds; '@ann' gives 0 and returns.
            if (user == null || (StringUtils.isEmpty(user.email) && StringUtils.indexOf(user.login, '@') <= 0)) {
            	return;
            }
        	
        	logger.debugV("About to look for pendingUserEmail permissions for user %s.", user.login);
        	// Projects first, then workspaces; each call takes its matches out of the cache before
        	// saving them.
        	saveProjectsWithMatchingPendingPermissions(user);
        	saveWorkspacesWithMatchingPendingPermission(user);
        	logger.debugV("Done looking for pendingUserEmail permissions for user %s.", user.login);
        });

        pubSubService.subscribe("workspace-invitation-changed", this::updateWorkspacePendingPermissionsCache);

        logger.debug("Done init pendingUserEmail permission update service");
    }


    /**
     * Each cache is filled in its own try, so a failure with projects still lets workspaces load;
     * errors are logged and swallowed, leaving that cache incomplete rather than failing startup.
     */
    void populatePendingPermissionsCache() {
        try {
            populateProjectsCache();
        } catch (Exception e) {
            logger.error("Failed to populate projects pending permissions cache, cache will be out-of-sync.", e);
        }
        try {
            populateWorkspacesCache();
        } catch (Exception e) {
            logger.error("Failed to populate workspaces pending permissions cache, cache will be out-of-sync.", e);
        }
    }

    /**
     * Adds one entry per non-null item with a non-empty pendingUserEmail, lowercased with
     * Locale.ROOT so lookups ignore case whatever the server locale. Nothing is cleared first, so
     * a repeated call merges into the existing entries.
     */
    synchronized void populateWorkspacesCache() throws IOException {
        List<Workspace> workspaces;
        // Only the listing runs under the read transaction; the loop works on the returned list
        // after it closes.
        try(Transaction ignored = transactionService.beginRead()) {
            workspaces = workspacesService.listWorkspacesUnsafe();
        } catch (IOException e) {
            logger.error("Failed to list workspaces. Pending permissions cache will be out-of-sync.",e);
            throw e;
        }
        for (Workspace workspace : workspaces) {
            for (BasePermissions.PermissionItem permission : workspace.permissions) {
                if(permission != null && StringUtils.isNotEmpty(permission.pendingUserEmail)) {
                    workspacesWithPendingPermissionsByEmail.put(permission.pendingUserEmail.toLowerCase(Locale.ROOT), workspace.workspaceKey);
                }
            }
        }
    }

    /**
     * Same fill scheme keyed to projectKey; the listing failure is rethrown after logging so the
     * caller can report which cache is out of sync.
     */
    @VisibleForTesting
    synchronized void populateProjectsCache() throws IOException {
        List<SerializedProject> projects;
        try(Transaction ignored = transactionService.beginRead()) {
            projects = projectsService.listAllUnsafe();
        } catch (IOException e) {
            logger.error("Failed to list projects. Pending permissions cache will be out-of-sync.",e);
            throw e;
        }

        for (SerializedProject sp : projects) {
            for (SerializedProject.PermissionItem permission : sp.permissions) {
                if(permission != null && StringUtils.isNotEmpty(permission.pendingUserEmail)) {
                    projectsWithPendingPermissionsByEmail.put(permission.pendingUserEmail.toLowerCase(Locale.ROOT), sp.projectKey);
                }
            }
        }
    }

    @VisibleForTesting
    synchronized void updateProjectsPendingPermissionsCache(ProjectsPermissionsChangedEvent evt) {
        if (evt.diff == null) {
            return;
        }

        Multimap<String, PermissionsWatcher.ProjectPermissionChange> pendingUserEmailChangesPerEmail = evt.diff.getPendingUserEmailChangesPerEmail();
        for (Map.Entry<String, PermissionsWatcher.ProjectPermissionChange> entry : pendingUserEmailChangesPerEmail.entries()) {
            String email = entry.getKey();
            PermissionsWatcher.ProjectPermissionChange permissionChange = entry.getValue();
            String projectKey = permissionChange.projectKey;
            if (PermissionsService.permissionChangeAddsGrant(permissionChange)) {
                projectsWithPendingPermissionsByEmail.put(email.toLowerCase(Locale.ROOT), projectKey);
            }
            if (PermissionsService.permissionChangeRemovesGrant(permissionChange)) {
                projectsWithPendingPermissionsByEmail.remove(email.toLowerCase(Locale.ROOT), projectKey);
            }
        }
    }

    /**
     * Only CREATED and DELETED actions touch the cache, pairing every email in the event with its
     * single workspace key; removing an absent pair leaves the multimap unchanged.
     */
    synchronized void updateWorkspacePendingPermissionsCache(WorkspaceInvitationChangedEvent evt) {
        switch(evt.getAction()) {
            case CREATED:
                for(String newPendingEmail : evt.getEmails()) {
                    workspacesWithPendingPermissionsByEmail.put(newPendingEmail.toLowerCase(Locale.ROOT), evt.getWorkspaceKey());
                }
                break;
            case DELETED:
                for(String removedEmail : evt.getEmails()) {
                    workspacesWithPendingPermissionsByEmail.remove(removedEmail.toLowerCase(Locale.ROOT), evt.getWorkspaceKey());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sweep used at startup and when the feature is switched on; any exception, including a failed
     * user listing, is logged and dropped so neither caller is interrupted.
     */
    @VisibleForTesting
    void convertAllProjectsPendingPermissionsMatchingUsersIfEnabled(GeneralSettingsDAO.GeneralSettings generalSettings) {
        try {
            if (!GeneralSettingsService.arePermissionsByEmailEnabled(generalSettings)) {
                return;
            }

            logger.info("Checking if there are any projects pending permissions to convert");
            // Unlike the per-user path, matching emails stay in the cache after this sweep; only
            // events or a later user match take them out.
            Set<String> projectsToSave = getObjectsWithPendingPermissionsMatchingUsers(projectsWithPendingPermissionsByEmail);
            saveProjects(projectsToSave);

        } catch (Exception e) {
            logger.error("Failed to convert projects pending permissions", e);
        }
    }

    void convertAllWorkspacesPendingPermissionsMatchingUsersIfEnabled(GeneralSettingsDAO.GeneralSettings generalSettings) {
        try {
            if (!GeneralSettingsService.arePermissionsByEmailEnabled(generalSettings)) {
                return;
            }

            logger.info("Checking if there are any workspaces pending permissions to convert");
            Set<String> workspacesToSave = getObjectsWithPendingPermissionsMatchingUsers(workspacesWithPendingPermissionsByEmail);
            saveWorkspaces(workspacesToSave);

        } catch (Exception e) {
            logger.error("Failed to convert workspaces pending permissions", e);
        }
    }

    /**
     * Each key gets its own write transaction, so one failing project is logged and skipped
     * without affecting the rest. The project is reread inside the transaction, and if no item
     * still has a non-blank pendingUserEmail the loop continues without reaching commitV.
     */
    @VisibleForTesting
    void saveProjects(Set<String> projects) {
        for (String projectKey : projects) {
            try(RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                SerializedProject sp = projectsService.getMandatory(projectKey);
                // This test uses isNotBlank while the fills use isNotEmpty, so a whitespace-only
                // pendingUserEmail is cached but its project is skipped here.
                if (sp.permissions.stream().noneMatch(p -> p != null && StringUtils.isNotBlank(p.pendingUserEmail))) {
                    continue;
                }

                // The watch brackets only the save call and is stopped before the commit.
                PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(sp.projectKey);
                projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
                pw.stop();
                rwt.commitV("Converted pendingUserEmail permissions for project %s", sp.projectKey);
            } catch (Exception e) {
                logger.warn("Failed to convert pending email permission for project " + projectKey, e);
            }
        }
    }

    /**
     * Same per-key transaction scheme as saveProjects, but saves through saveAndCheckPermissions
     * with the transaction's user and no watcher.
     */
    void saveWorkspaces(Set<String> workspaces) {
        for (String workspaceKey : workspaces) {
            try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                Workspace workspace = workspacesService.getMandatoryWorkspace(workspaceKey);
                if (workspace.permissions.stream().noneMatch(p -> p != null && StringUtils.isNotBlank(p.pendingUserEmail))) {
                    continue;
                }

                workspacesService.saveAndCheckPermissions(rwt.getUser(), workspace);
                rwt.commitV("Converted pendingUserEmail permissions for workspace %s", workspaceKey);
            } catch (Exception e) {
                logger.warn("Failed to convert pending email permission for workspace " + workspaceKey, e);
            }
        }
    }

    /**
     * Matches are taken out of the cache before saving, so a second event for the same user finds
     * nothing to redo.
     */
    public void saveProjectsWithMatchingPendingPermissions(UsersDAO.User user) {
        Set<String> matchingProjects = getAndRemoveObjectsWithMatchingPendingPermissions(projectsWithPendingPermissionsByEmail, user);

        saveProjects(matchingProjects);
    }

    public void saveWorkspacesWithMatchingPendingPermission(UsersDAO.User user) {
        Set<String> matchingWorkspaces = getAndRemoveObjectsWithMatchingPendingPermissions(workspacesWithPendingPermissionsByEmail, user);

        saveWorkspaces(matchingWorkspaces);
    }

    /**
     * Reading and removing share one synchronized block, so two concurrent user events cannot both
     * take the same objects.
     */
    private Set<String> getAndRemoveObjectsWithMatchingPendingPermissions(Multimap<String, String> cache, UsersDAO.User user) {
        Set<String> objectsWithMatchingPermissions;
        synchronized (PendingUserEmailPermissionUpdateService.this) {
            objectsWithMatchingPermissions = getObjectsWithMatchingPendingPermissions(cache, user);
            removeAllCacheEntriesForUser(cache, user);
        }
        return objectsWithMatchingPermissions;
    }

    @VisibleForTesting
    Set<String> getObjectsWithMatchingPendingPermissions(Multimap<String, String> cache, UsersDAO.User user) {
        Set<String> matchingPendingPermission = new HashSet<>();
        if (StringUtils.isNotBlank(user.email)) {
            matchingPendingPermission.addAll(cache.get(user.email.toLowerCase(Locale.ROOT)));
        }
        if (StringUtils.isNotBlank(user.login)) {
            matchingPendingPermission.addAll(cache.get(user.login.toLowerCase(Locale.ROOT)));
        }
        return matchingPendingPermission;
    }

    @VisibleForTesting
    Set<String> getObjectsWithPendingPermissionsMatchingUsers(Multimap<String, String> cache) throws IOException {
        Set<String> objectsToSave = new HashSet<>();
        
        synchronized (PendingUserEmailPermissionUpdateService.this) {
            // An empty cache returns before listing every user.
            if (cache.isEmpty()) {
                return objectsToSave;
            }
            
            List<? extends DkuUser> users = listUsersUnsafe();
            Multimap<String, String> loginsByEmail = UsersService.buildLoginsByEmailMap(users);
    
            for (String email : cache.keySet()) {
                Collection<String> matchingUsers = loginsByEmail.get(email);
                Collection<String> objectsWithPendingPermissionForEmail = cache.get(email);
    
                if (matchingUsers.size() == 1) {
                    objectsToSave.addAll(objectsWithPendingPermissionForEmail);
                } else if (matchingUsers.size() > 1) {
                    logger.warnV("Multiple users (%s) found for email %s, not converting pending permissions for %s",
                        String.join(", ", matchingUsers), email, JSON.log(objectsWithPendingPermissionForEmail));
                }
            }
    
            return objectsToSave;
        }
    }

    /**
     * Clears every object under both the email key and the login key, matching the two lookups in
     * getObjectsWithMatchingPendingPermissions.
     */
    private void removeAllCacheEntriesForUser(Multimap<String, String> cache, UsersDAO.User user) {
        if (StringUtils.isNotBlank(user.email)) {
            cache.removeAll(user.email.toLowerCase(Locale.ROOT));
        }
        if (StringUtils.isNotBlank(user.login)) {
            cache.removeAll(user.login.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Rethrows after logging, so the sweep stops and its caller logs the failure once more.
     */
    private List<? extends DkuUser> listUsersUnsafe() throws IOException {
        List<? extends DkuUser> users;
        try(Transaction ignored = transactionService.beginRead()){
            users = usersService.listUsersUnsafe();
        } catch (IOException e) {
            logger.error("Failed to list users. Pending email permissions will not be converted", e);
            throw e;
        }

        return users;
    }
}
