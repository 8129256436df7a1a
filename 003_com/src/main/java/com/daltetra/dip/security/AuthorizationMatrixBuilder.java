/*
 * Builds authorization matrices that cross projects with users, groups or pending user emails,
 * recording one ProjectGrant per cell. compute() produces the full matrix for all projects and
 * enabled users, while the response and export entry points first filter projects by a search
 * string and, for responses, cut out one page of them. Each column list and each project's grants
 * list are filled in the same loop order, so grant i of a project belongs to column i, and a null
 * entry means nothing was granted. User grants are capped by the licensed profile held in the
 * cached limits status, which is fetched on the first computePerUser call.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.AdditionalDashboardUser;
import com.daltetra.dip.coremodel.SerializedProject.PermissionItem;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.Group;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.security.AuthorizationMatrix.PerGroup;
import com.daltetra.dip.security.AuthorizationMatrix.PerGroupResponse;
import com.daltetra.dip.security.AuthorizationMatrix.PerPendingUserEmail;
import com.daltetra.dip.security.AuthorizationMatrix.PerUser;
import com.daltetra.dip.security.AuthorizationMatrix.PerUserResponse;
import com.daltetra.dip.security.AuthorizationMatrix.ProjectGrant;
import com.daltetra.dip.security.AuthorizationMatrix.ProjectGrants;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthorizationMatrixBuilder {
    /**
     * When this property is false, which is its default here, compute() leaves perPendingUserEmail
     * unset.
     */
    private static final String INCLUDE_PENDING_USER_EMAILS_PROPERTY = "dku.security.authorizationMatrix.includePerPendingUserEmail";

    @Autowired private UsersService usersService;
    @Autowired private ProjectsService projectsService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    
    private static final int DEFAULT_PROJECT_LIMIT = 50;
    
    /**
     * Fetched lazily on the first computePerUser call and then reused for every later call on the
     * same builder, so one builder keeps the limits status it first saw.
     */
    private LimitsStatusComputer.LicenseLimitsStatus lls;

    public AuthorizationMatrixBuilder() {
        // Fills the @Autowired fields so the builder can be created with new outside a managed
        // bean.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Full matrix over every project and every enabled user, with all groups taken from the DAO
     * and no filtering or pagination.
     */
    public AuthorizationMatrix compute() throws Exception {
        AuthorizationMatrix ret = new AuthorizationMatrix();
        List<SerializedProject> allProjects = projectsService.listAllUnsafe();
        List<User> allUsers = usersService.listUsersInternalUnsafeEnabledOnly();

        ret.perUser = computePerUser(allProjects, allUsers);
        ret.perGroup = computePerGroup(allProjects);
        if (DKUApp.getProperty(INCLUDE_PENDING_USER_EMAILS_PROPERTY, false)) {
            ret.perPendingUserEmail = computePerPendingUserEmail(allProjects);
        }

        return ret;
    }

    public PerUserResponse computePerUserResponse(List<String> selectedUsers, String projectSearch, int projectOffset, int projectLimit) throws IOException {
        // An empty or null selection yields no user columns, not all users.
        return computePerUserResponse(projectsService.listAllUnsafe(), resolveSelectedUsers(selectedUsers), projectSearch, projectOffset, projectLimit);
    }

    public PerGroupResponse computePerGroupResponse(List<String> selectedGroups, String projectSearch, int projectOffset, int projectLimit) throws IOException {
        return computePerGroupResponse(
                projectsService.listAllUnsafe(),
                usersDAO.listGroupsUnsafe(),
                selectedGroups,
                projectSearch,
                projectOffset,
                projectLimit
        );
    }

    public PerUser computePerUserForExport(List<String> selectedUsers, String projectSearch) throws IOException {
        return computePerUserForExport(projectsService.listAllUnsafe(), resolveSelectedUsers(selectedUsers), projectSearch);
    }

    public PerGroup computePerGroupForExport(List<String> selectedGroups, String projectSearch) throws IOException {
        return computePerGroupForExport(
                projectsService.listAllUnsafe(),
                usersDAO.listGroupsUnsafe(),
                selectedGroups,
                projectSearch
        );
    }

    /**
     * Projects are filtered, sorted and paged before the matrix is built, so only the page's
     * projects get rows while the pagination context still reports the filtered and total counts.
     */
    public PerUserResponse computePerUserResponse(List<SerializedProject> projects, List<User> users, String projectSearch, int projectOffset, int projectLimit) throws IOException {
        PaginationContext paginationContext = paginateProjects(projects, projectSearch, projectOffset, projectLimit);

        PerUserResponse response = new PerUserResponse();
        response.authorizationMatrix = computePerUser(paginationContext.projects, users);
        response.paginationContext.projectOffset = paginationContext.projectOffset;
        response.paginationContext.projectLimit = paginationContext.projectLimit;
        response.paginationContext.totalProjects = paginationContext.totalProjects;
        response.paginationContext.filteredProjects = paginationContext.filteredProjects;
        return response;
    }

    public PerGroupResponse computePerGroupResponse(List<SerializedProject> projects, List<Group> groups, List<String> selectedGroups, String projectSearch, int projectOffset, int projectLimit) {
        PaginationContext paginationContext = paginateProjects(projects, projectSearch, projectOffset, projectLimit);

        PerGroupResponse response = new PerGroupResponse();
        // An empty or null group selection gives a matrix with project rows but no group columns.
        response.authorizationMatrix = computePerGroup(paginationContext.projects, selectGroups(groups, selectedGroups));
        response.paginationContext.projectOffset = paginationContext.projectOffset;
        response.paginationContext.projectLimit = paginationContext.projectLimit;
        response.paginationContext.totalProjects = paginationContext.totalProjects;
        response.paginationContext.filteredProjects = paginationContext.filteredProjects;
        return response;
    }

    /**
     * Exports use the same filtering and sort order as paged responses but keep every matching
     * project.
     */
    public PerUser computePerUserForExport(List<SerializedProject> projects, List<User> users, String projectSearch) throws IOException {
        return computePerUser(sortAndFilterProjects(projects, projectSearch), users);
    }

    public PerGroup computePerGroupForExport(List<SerializedProject> projects, List<Group> groups, List<String> selectedGroups, String projectSearch) {
        return computePerGroup(sortAndFilterProjects(projects, projectSearch), selectGroups(groups, selectedGroups));
    }

    /**
     * Users become columns in input order; each project row then gets one grant per user in that
     * same order, with null where the user gets nothing.
     */
    public PerUser computePerUser(Collection<SerializedProject> projects, Collection<User> users) throws IOException {
        if (lls == null) {
            lls = licenseEnforcementService.getLimitsStatus();
        }

        PerUser perUser = new PerUser();
        List<AuthCtx> authCtxs = new ArrayList<>();
        perUser.users = new ArrayList<>();

        for(User u : users) {
            PublicUser pu = new PublicUser();
            pu.login = u.login;
            pu.displayName = u.displayName;
            perUser.users.add(pu);
            // The contexts are kept in the users' order so the inner loop below lines grants up
            // with perUser.users.
            DSSAuthCtx authCtx = DSSAuthCtx.forUserLogin(u);
            authCtxs.add(authCtx);
            perUser.setPermissions(authCtx.getPermissions());
        }

        for(SerializedProject sp : projects) {
            ProjectGrants grants = new ProjectGrants();
            grants.projectKey = sp.projectKey;
            grants.projectName = sp.name;

            for(AuthCtx authCtx : authCtxs) {
                grants.grants.add(computeProjectGrant(authCtx, sp));
            }
            perUser.projectsGrants.add(grants);
        }

        return perUser;
    }

    /**
     * Uses every group from the DAO; only compute() reaches this overload.
     */
    private PerGroup computePerGroup(List<SerializedProject> projects) throws IOException {
        return buildPerGroup(projects, usersDAO.listGroupsUnsafe());
    }

    private PerGroup computePerGroup(List<SerializedProject> projects, List<Group> selectedGroups) {
        return buildPerGroup(projects, selectedGroups);
    }

    /**
     * Group names become columns, and each project row holds one grant per group in the same
     * order, null where the group has none.
     */
    private PerGroup buildPerGroup(List<SerializedProject> projects, List<Group> groups) {
        PerGroup perGroup = new PerGroup();
        perGroup.groups = new ArrayList<>();

        for(Group group : groups) {
            perGroup.groups.add(group.name);
            perGroup.setPermissions(group);
        }

        for(SerializedProject project : projects) {
            ProjectGrants grants = new ProjectGrants();
            grants.projectKey = project.projectKey;
            grants.projectName = project.name;

            for(Group group : groups) {
                grants.grants.add(computeProjectGrant(group, project));
            }
            perGroup.projectsGrants.add(grants);
        }

        return perGroup;
    }

    public PerPendingUserEmail computePerPendingUserEmail(Collection<SerializedProject> projects) {
        PerPendingUserEmail perPendingUserEmail = new PerPendingUserEmail();

        Set<String> pendingUserEmails = new HashSet<>();
        for (SerializedProject sp : projects) {
            for (PermissionItem pi : sp.permissions) {
                // Skip empty permission items
                if (pi != null && pi.pendingUserEmail != null && !pi.isEmpty()) {
                    pendingUserEmails.add(pi.pendingUserEmail.toLowerCase(Locale.ROOT));
                }
            }
        }
        // Columns and per-project grants are both taken from the same unchanged set, keeping grant
        // i aligned with email i.
        perPendingUserEmail.pendingUserEmails = new ArrayList<>(pendingUserEmails);

        for (SerializedProject sp : projects) {
            ProjectGrants grants = new ProjectGrants();
            grants.projectKey = sp.projectKey;
            grants.projectName = sp.name;

            for (String pendingUserEmail : pendingUserEmails) {
                grants.grants.add(computeProjectGrant(pendingUserEmail, sp));
            }
            perPendingUserEmail.projectsGrants.add(grants);
        }

        return perPendingUserEmail;
    }

    /**
     * Owners and global admins get admin, made effective, without any license cap; everyone else
     * accumulates matching group and user items, then the result is made effective and capped by
     * the licensed profile.
     */
    private ProjectGrant computeProjectGrant(AuthCtx u, SerializedProject sp) {
        ProjectGrant ret = new ProjectGrant();

        assert(sp != null);
        assert(sp.permissions != null);

        SerializedProject.PermissionItem maxPermission = new SerializedProject.PermissionItem();

        // May be null, in which case only group items can grant anything.
        String user = u.getAssociatedDSSUser();

        // Project owners and global admins get full rights on the project
        if (StringUtils.equals(user, sp.owner) || u.isAdmin()) {
            maxPermission.admin = true;
            PermissionsService.makeEffective(maxPermission);
            ret.grantedBy.add("Global administrator");
        } else {
            // A grantedBy label is added for every matching item, so a group listed in two items
            // appears twice.
            for(String gid : u.getGroupsIfRelevant()) {
                for(PermissionItem pi : sp.permissions) {
                    if(pi != null && gid.equals(pi.group)) {
                        ret.grantedBy.add("Group " +  gid);
                        maxPermission.addPermissionsFrom(pi);
                    }
                }
            }

            if(user != null) {
                for(PermissionItem pi : sp.permissions) {
                    if(pi != null && user.equals(pi.user)) {
                        ret.grantedBy.add("User " + user);
                        maxPermission.addPermissionsFrom(pi);
                    }
                }

                // Membership in the additional dashboard users adds readDashboards only and
                // records no grantedBy label.
                for (AdditionalDashboardUser adu : sp.additionalDashboardUsers.users) {
                    if (adu.login.equals(user)) {
                        maxPermission.readDashboards = true;
                        break;
                    }
                }
            }

            // Cap the permissions to what the user's licensed profile allows
            LicensedProfile lp = lls.licensedProfiles.get(u.getUserProfile());
            // Unknown or missing profiles fall back to the status's fallback profile.
            if (lp == null) {
                lp = lls.licensedProfiles.get(lls.fallbackProfile);
            }
            // Made effective before capping, so a permission implied by another is still stripped
            // when the profile forbids it.
            PermissionsService.makeEffective(maxPermission);
            if (!lp.mayAdmin) maxPermission.admin = false;
            if (!lp.mayWriteProjectContent) maxPermission.writeProjectContent = false;
            if (!lp.mayReadProjectContent) maxPermission.readProjectContent = false;
            if (!lp.mayWriteDashboards) maxPermission.writeDashboards = false;
        }

        // An empty result returns null rather than an empty grant, which leaves a null cell in the
        // row.
        if(!maxPermission.isEmpty()) {
            ret.item = maxPermission;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Admin groups get admin, and the group's own items on the project are merged in; no license
     * cap applies to group columns.
     */
    private ProjectGrant computeProjectGrant(Group group, SerializedProject sp) {
        ProjectGrant ret = new ProjectGrant();

        assert(sp != null);
        assert(sp.permissions != null);

        SerializedProject.PermissionItem maxPermission = new SerializedProject.PermissionItem();

        if (group.isAdmin()) {
            maxPermission.admin = true;
            ret.grantedBy.add("Global administrator");
        }
        for (PermissionItem pi : sp.permissions){
            if (pi != null && group.name.equals(pi.group)) {
                ret.grantedBy.add("Group " +  group.name);
                maxPermission.addPermissionsFrom(pi);
            }
        }

        if(!maxPermission.isEmpty()) {
            ret.item = maxPermission;
            // Made effective only when something was granted, after all items are merged.
            PermissionsService.makeEffective(ret.item);
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Matches items case-insensitively against the lower-cased email, so differently cased items
     * for one address merge into one grant.
     */
    private ProjectGrant computeProjectGrant(String pendingUserEmail, SerializedProject sp) {
        ProjectGrant ret = new ProjectGrant();

        SerializedProject.PermissionItem maxPermission = new SerializedProject.PermissionItem();

        for (PermissionItem pi : sp.permissions){
            if (pi != null && pendingUserEmail.equalsIgnoreCase(pi.pendingUserEmail)) {
                ret.grantedBy.add("Pending user email " +  pendingUserEmail);
                maxPermission.addPermissionsFrom(pi);
            }
        }

        if(!maxPermission.isEmpty()) {
            ret.item = maxPermission;
            PermissionsService.makeEffective(ret.item);
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Keeps the caller's order, drops logins that are unknown or not enabled, and repeats a user
     * for each repeated login; for example ["u1", "missing", "u1"] gives [u1, u1].
     */
    private List<User> resolveSelectedUsers(List<String> selectedUsers) throws IOException {
        if (selectedUsers == null || selectedUsers.isEmpty()) {
            return List.of();
        }

        Map<String, User> usersByLogin = indexUsersByLogin(usersService.getUsersInternalUnsafeEnabledOnlyByLogins(selectedUsers));

        return selectedUsers.stream()
                .filter(usersByLogin::containsKey)
                .map(usersByLogin::get)
                .toList();
    }

    /**
     * Same ordering rules as resolveSelectedUsers: caller order is kept, unknown names are dropped
     * and duplicates repeat.
     */
    private List<Group> selectGroups(List<Group> groups, List<String> selectedGroups) {
        if (selectedGroups == null || selectedGroups.isEmpty()) {
            return List.of();
        }

        Map<String, Group> groupsByName = indexGroupsByName(groups);

        return selectedGroups.stream()
                .map(groupsByName::get)
                .filter(Objects::nonNull)
                .toList();
    }

    private Map<String, User> indexUsersByLogin(List<User> users) {
        Map<String, User> usersByLogin = new HashMap<>();
        for (User user : users) {
            // With duplicate logins the first user seen wins.
            usersByLogin.putIfAbsent(user.login, user);
        }
        return usersByLogin;
    }

    private Map<String, Group> indexGroupsByName(List<Group> groups) {
        Map<String, Group> groupsByName = new HashMap<>();
        for (Group group : groups) {
            // With duplicate names the first group seen wins.
            groupsByName.putIfAbsent(group.name, group);
        }
        return groupsByName;
    }

    /**
     * The offset is floored at zero and the limit defaults to 50 when not positive; with 120
     * filtered projects, offset 100 and limit 50 the page is indexes 100 to 120, so 20 projects,
     * and offset 200 clamps to an empty page.
     */
    private PaginationContext paginateProjects(List<SerializedProject> projects, String projectSearch, int projectOffset, int projectLimit) {
        List<SerializedProject> filteredProjects = sortAndFilterProjects(projects, projectSearch);
        int safeOffset = Math.max(0, projectOffset);
        int safeLimit = sanitizeProjectLimit(projectLimit);
        int startIndex = Math.min(safeOffset, filteredProjects.size());
        // Adding in long keeps a huge limit such as Integer.MAX_VALUE from overflowing before it
        // is clamped to the list size.
        int endIndex = (int) Math.min((long) startIndex + safeLimit, filteredProjects.size());

        return new PaginationContext(
                filteredProjects.subList(startIndex, endIndex),
                filteredProjects.size(),
                projects.size(),
                safeOffset,
                safeLimit
        );
    }

    private List<SerializedProject> sortAndFilterProjects(List<SerializedProject> projects, String projectSearch) {
        String normalizedSearch = normalizeSearch(projectSearch);
        // Null keys and names sort as empty strings, and ordering by key then name keeps pages
        // stable between requests.
        Comparator<SerializedProject> comparator = Comparator.comparing((SerializedProject project) -> StringUtils.defaultString(project.projectKey))
                .thenComparing(project -> StringUtils.defaultString(project.name));

        return projects.stream()
                .filter(project -> matchesProjectSearch(project, normalizedSearch))
                .sorted(comparator)
                .toList();
    }

    /**
     * A blank search matches everything; otherwise the trimmed text must appear case-insensitively
     * in the key or the name, so "  sales " matches a key "SALES_Q1".
     */
    private boolean matchesProjectSearch(SerializedProject project, String normalizedSearch) {
        if (StringUtils.isBlank(normalizedSearch)) {
            return true;
        }
        return StringUtils.containsIgnoreCase(StringUtils.defaultString(project.projectKey), normalizedSearch)
                || StringUtils.containsIgnoreCase(StringUtils.defaultString(project.name), normalizedSearch);
    }

    private String normalizeSearch(String projectSearch) {
        // Null becomes the empty string, which then matches every project.
        return StringUtils.trimToEmpty(projectSearch);
    }

    private int sanitizeProjectLimit(int projectLimit) {
        if (projectLimit <= 0) {
            return DEFAULT_PROJECT_LIMIT;
        }
        return projectLimit;
    }

    /**
     * projects holds only the current page; filteredProjects counts matches after the search, and
     * totalProjects counts all projects passed in.
     */
    private record PaginationContext(List<SerializedProject> projects, int filteredProjects, int totalProjects, int projectOffset, int projectLimit) {
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.security.authorizationmatrix");
}
