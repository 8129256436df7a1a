/*
 * Takes a snapshot of per-login and per-pending-email project permissions before a modifying
 * transaction and another after it, then reports what differs. start() builds the two "on start"
 * indexes; stop() builds the two "on end" indexes, diffs each pair and, when anything changed,
 * hands a ProjectsPermissionsChangedEvent to PubSubService for publication after the transaction.
 * Subclasses set the scope by supplying the projects and users to evaluate, and both snapshots
 * call the same hooks, so the scope is evaluated again at the end. start() must come before
 * stop(), and the triggering user is read from the current write transaction context.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.PermissionItem;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.AuthorizationMatrix.ProjectGrant;
import com.daltetra.dip.security.AuthorizationMatrix.ProjectGrants;
import com.daltetra.dip.server.notifications.backend.ProjectsPermissionsChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Computes diffs of permissions changes for watched scope, when a modifying transaction is run.
 *
 * The diff will be computed relatively to the list of users. If a user is removed from the list while a permission change occurs, the permission changes for this user will not be caught.
 */
public abstract class PermissionsWatcher {
    /**
     * Turns the project and user lists into per-login and per-pending-email grants; it must be
     * injected before start() runs.
     */
    @Autowired private SecurityAuditService securityAuditService;
    @Autowired private PubSubService pubSub;

    // user-index maps each user to <project-key, permission-item>
    private Map<String, Map<String, PermissionItem>> usersPermissionsOnStart;
    /**
     * Snapshot taken by stop(), with the same shape as usersPermissionsOnStart, and compared key
     * by key against it.
     */
    private Map<String, Map<String, PermissionItem>> usersPermissionsOnEnd;
    /**
     * Same shape as the user indexes, but keyed by pending user email instead of login.
     */
    private Map<String, Map<String, PermissionItem>> pendingUserEmailPermissionsOnStart;
    private Map<String, Map<String, PermissionItem>> pendingUserEmailPermissionsOnEnd;
    /**
     * Set only by start(); stop() refuses to run while it is false and never resets it.
     */
    private boolean started;

    /**
     * One project-level difference for one login or pending email; before or after is null when
     * that snapshot had no item for the project, so null to item is a grant and item to null a
     * revocation.
     */
    public static class ProjectPermissionChange {
        public String user;
        public String projectKey;
        public PermissionItem before;
        public PermissionItem after;
        public @Nullable String triggeredByUser;

        public ProjectPermissionChange(String user, String projectKey, PermissionItem before, PermissionItem after,
                @Nullable String triggeredByUser) {
            this.user = user;
            this.projectKey = projectKey;
            this.before = before;
            this.after = after;
            this.triggeredByUser = triggeredByUser;
        }
    }

    /**
     * Result of a diff, split into changes for known logins and pendingUserEmailChanges for
     * pending emails; the user field of each entry holds a login or an email to match.
     */
    public static class ProjectsPermissionChanges {
        public List<ProjectPermissionChange> changes = new ArrayList<>();
        public List<ProjectPermissionChange> pendingUserEmailChanges = new ArrayList<>();

        /**
         * Collects logins from changes only; entries in pendingUserEmailChanges are not included.
         */
        public Set<String> getUsers() {
            Set<String> ret = new HashSet<>();
            for (ProjectPermissionChange c : changes) {
                ret.add(c.user);
            }

            return ret;
        }

        /**
         * Unlike getUsers, this takes project keys from both lists, deduplicated by the set.
         */
        public Set<String> getProjectKeys() {
            return Stream.concat(changes.stream(), pendingUserEmailChanges.stream()).map(c -> c.projectKey).collect(Collectors.toSet());
        }

        /**
         * Groups changes by login, keeping insertion order within each login; a new multimap is
         * built on each call.
         */
        public Multimap<String, ProjectPermissionChange> getChangesPerUser() {
            Multimap<String, ProjectPermissionChange> multimap = Multimaps.newListMultimap(new HashMap<>(), ArrayList::new);
            for (ProjectPermissionChange c : changes) {
                multimap.put(c.user, c);
            }

            return multimap;
        }

        /**
         * Same grouping for pendingUserEmailChanges, keyed by email because those entries store
         * the email in user.
         */
        public Multimap<String, ProjectPermissionChange> getPendingUserEmailChangesPerEmail() {
            Multimap<String, ProjectPermissionChange> multimap = Multimaps.newListMultimap(new HashMap<>(), ArrayList::new);
            for (ProjectPermissionChange c : pendingUserEmailChanges) {
                multimap.put(c.user, c);
            }

            return multimap;
        }

        /**
         * Example: changes (a,P1), (a,P2), (b,P1) give {a:{P1,P2}, b:{P1}}; pending-email entries
         * are ignored.
         */
        public Map<String, Set<String>> getProjectKeysByUser() {
            Map<String, Set<String>> ret = new HashMap<>();
            for (ProjectPermissionChange c : changes) {
                Set<String> keys = ret.computeIfAbsent(c.user, u -> new HashSet<>());
                keys.add(c.projectKey);
            }

            return ret;
        }

        public boolean isEmpty() {
            return changes.isEmpty() && pendingUserEmailChanges.isEmpty();
        }
    }

    /**
     * Scope hook for the projects whose grants are evaluated; each index build calls it once, so
     * it runs four times over one start/stop cycle.
     */
    protected abstract List<SerializedProject> getProjectsUnsafe() throws IOException;

    /**
     * Scope hook for the users whose grants are evaluated; only the user index calls it, twice per
     * cycle.
     */
    protected abstract List<UsersDAO.User> getUsersUnsafe() throws IOException;

    /**
     * The assert only fires with assertions enabled; without them a second call overwrites the
     * start snapshots.
     */
    public void start() throws IOException {
        assert !started;

        usersPermissionsOnStart = computeUserAuthorizationIndex();
        pendingUserEmailPermissionsOnStart = computePendingUserEmailAuthorizationIndex();

        started = true;
    }

    public void stop() throws IOException {
        logger.info("Compute permissions at the end of the transaction");

        if (!started) {
            throw new IllegalStateException("Watcher was not started");
        }

        // End snapshots use the same hooks as start(), so they reflect state after the
        // transaction's changes.
        usersPermissionsOnEnd = computeUserAuthorizationIndex();
        pendingUserEmailPermissionsOnEnd = computePendingUserEmailAuthorizationIndex();

        // The diff reads all four indexes, so both start and end pairs must be filled by this
        // point.
        ProjectsPermissionChanges diff = computePermissionsDiff();

        if (diff.isEmpty()) {
            logger.info("No permissions changed.");
        } else {
            // The triggering user is read again here for the event, separately from the copy
            // stored on each change.
            pubSub.publishAfterTransaction(new ProjectsPermissionsChangedEvent(diff, getTriggeringUser()));
        }
    }

    /**
     * Breaks down the authorization matrix grants per user instead of per group.
     */
    private Map<String, Map<String, PermissionItem>> computeUserAuthorizationIndex() throws IOException {
        Map<String, Map<String, PermissionItem>> ret = new HashMap<>();

        AuthorizationMatrix.PerUser perUser = securityAuditService.getPerUserGrants(getProjectsUnsafe(), getUsersUnsafe());
        // Position u in perUser.users matches position u in every project's grants list, and the
        // loop depends on that alignment. Example: users [a, b] and project P with grants [g,
        // null] give {a:{P:g.item}, b:{}}.
        for (int u = 0; u < perUser.users.size(); u++) {
            String user = perUser.users.get(u).login;
            Map<String, PermissionItem> userPermissions = new HashMap<>();
            for (ProjectGrants grants : perUser.projectsGrants) {
                String projectKey = grants.projectKey;
                ProjectGrant grant = grants.grants.get(u);
                // A null entry means no grant; a user without any grant still gets an empty map,
                // so the diff's intersection of logins keeps them.
                if (grant != null) {
                    userPermissions.put(projectKey, grant.item);
                }
            }

            ret.put(user, userPermissions);
        }

        // The guard avoids serialising the whole index to JSON when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.traceV("Computed user index: %s", JSON.log(ret));
        }

        return ret;
    }

    /**
     * Built like the user index, but positions in pendingUserEmails align with positions in each
     * project's grants list, and only the project hook is used.
     */
    private Map<String, Map<String, PermissionItem>> computePendingUserEmailAuthorizationIndex() throws IOException {
        Map<String, Map<String, PermissionItem>> ret = new HashMap<>();

        List<SerializedProject> projects = getProjectsUnsafe();
        AuthorizationMatrix.PerPendingUserEmail perPendingUserEmail = securityAuditService.getPerPendingUserEmailGrants(projects);
        for (int i = 0; i < perPendingUserEmail.pendingUserEmails.size(); i++) {
            String pendingUserEmail = perPendingUserEmail.pendingUserEmails.get(i);
            Map<String, PermissionItem> pendingUserEmailPermissions = new HashMap<>();
            for (ProjectGrants grants : perPendingUserEmail.projectsGrants) {
                String projectKey = grants.projectKey;
                ProjectGrant grant = grants.grants.get(i);
                if (grant != null) {
                    pendingUserEmailPermissions.put(projectKey, grant.item);
                }
            }

            ret.put(pendingUserEmail, pendingUserEmailPermissions);
        }

        if (logger.isTraceEnabled()) {
            logger.traceV("Computed pending user email index: %s", JSON.log(ret));
        }

        return ret;
    }

    /**
     * Logins are compared only when present in both snapshots, while pending emails use the union,
     * so an email that appears or disappears between snapshots has all its grants reported as
     * added or removed.
     */
    private ProjectsPermissionChanges computePermissionsDiff() {
        ProjectsPermissionChanges diff = new ProjectsPermissionChanges();
        String triggeredByUser = getTriggeringUser();

        /* Users granting */

        Sets.SetView<String> watchedUsers = Sets.intersection(usersPermissionsOnStart.keySet(), usersPermissionsOnEnd.keySet());
        // The intersection matches both sizes only when the two key sets are identical; any other
        // case just logs a warning and continues with the intersection.
        if (watchedUsers.size() == usersPermissionsOnStart.size() && watchedUsers.size() == usersPermissionsOnEnd.size()) {
            logger.debug("Watched users: " + JSON.log(usersPermissionsOnStart.keySet()));
        } else {
            logger.warn("Users added to or removed from the watch scope during the permission update will be ignored");
            logger.warn("Watched users before update: " + JSON.log(usersPermissionsOnStart.keySet()));
            logger.warn("Watched users after update: " + JSON.log(usersPermissionsOnEnd.keySet()));
        }
        for (String user : watchedUsers) {
            Map<String, PermissionItem> permissionsBefore = usersPermissionsOnStart.get(user);
            Map<String, PermissionItem> permissionsAfter = usersPermissionsOnEnd.get(user);

            // The union of project keys visits grants that were added, removed or altered.
            // Example: before {P1:X}, after {P1:X, P2:Y} yields one change for P2, from null to Y.
            Sets.SetView<String> affectedProjects = Sets.union(permissionsBefore.keySet(), permissionsAfter.keySet());
            for (String projectKey : affectedProjects) {
                PermissionItem projectBefore = permissionsBefore.get(projectKey);
                PermissionItem projectAfter = permissionsAfter.get(projectKey);

                logger.trace(() -> "u= " + user + " p=" + projectKey + " b=" + projectBefore + " a= " + projectAfter);

                // Skips a key whose item is null in both snapshots; otherwise Objects.equals
                // treats a null on one side as a change.
                if (projectBefore != null || projectAfter != null) {
                    if (!Objects.equals(projectBefore, projectAfter)) {
                        diff.changes.add(new ProjectPermissionChange(user, projectKey, projectBefore, projectAfter, triggeredByUser));
                    }
                }
            }
        }

        /* Pending user emails granting */

        Sets.SetView<String> watchedPendingUserEmails = Sets.union(pendingUserEmailPermissionsOnStart.keySet(), pendingUserEmailPermissionsOnEnd.keySet());
        for (String pendingUserEmail : watchedPendingUserEmails) {
            Map<String, PermissionItem> permissionsBefore = pendingUserEmailPermissionsOnStart.get(pendingUserEmail);
            Map<String, PermissionItem> permissionsAfter = pendingUserEmailPermissionsOnEnd.get(pendingUserEmail);

            // One of the two maps can be null because the email came from the union, but not both,
            // since it came from at least one key set.
            Set<String> affectedProjects;
            if (permissionsBefore == null) {
                affectedProjects = permissionsAfter.keySet();
            } else if (permissionsAfter == null) {
                affectedProjects = permissionsBefore.keySet();
            } else {
                affectedProjects = Sets.union(permissionsBefore.keySet(), permissionsAfter.keySet());
            }

            for (String projectKey : affectedProjects) {
                PermissionItem projectBefore = permissionsBefore != null ? permissionsBefore.get(projectKey) : null;
                PermissionItem projectAfter = permissionsAfter != null ? permissionsAfter.get(projectKey) : null;

                logger.traceV("pue=%s p=%s b=%s a=%s", pendingUserEmail, projectKey, projectBefore, projectAfter);

                // Same rule as for logins: both-null pairs and equal items produce no entry.
                if (projectBefore != null || projectAfter != null) {
                    if (!Objects.equals(projectBefore, projectAfter)) {
                        diff.pendingUserEmailChanges.add(new ProjectPermissionChange(pendingUserEmail, projectKey, projectBefore, projectAfter, triggeredByUser));
                    }
                }
            }
        }

        return diff;
    }

    /**
     * Returns the login tied to the current write transaction's user, or null when that
     * transaction has no user; that value is stored on every change in the diff.
     */
    private static String getTriggeringUser() {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AuthCtx user = t.getUser();
        if (user == null) {
            logger.info("Failed to get user login");
            return null;
        }

        return user.getAssociatedDSSUser();
    }

    /**
     * Uses the same logger name as PermissionsWatchersService, so both write to one category.
     */
    static DKULogger logger = DKULogger.getLogger("dip.security.permissionswatcher");
}
