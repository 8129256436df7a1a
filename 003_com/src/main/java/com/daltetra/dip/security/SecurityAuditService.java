/*
 * Thin entry point to authorization matrix computations. Each method creates a fresh
 * AuthorizationMatrixBuilder and returns its result, so no state is shared between calls.
 * PermissionsWatcher uses the per-user and per-pending-email methods; the others build paged
 * responses and export data.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SecurityAuditService {

    /**
     * Declared to throw Exception, unlike the other methods, which throw IOException or nothing
     * checked.
     */
    public AuthorizationMatrix getAuthorizationMatrix() throws Exception {
        return new AuthorizationMatrixBuilder().compute();
    }

    public AuthorizationMatrix.PerUser getPerUserGrants(Collection<SerializedProject> projects, Collection<UsersDAO.User> users) throws IOException {
        return new AuthorizationMatrixBuilder().computePerUser(projects, users);
    }

    public AuthorizationMatrix.PerPendingUserEmail getPerPendingUserEmailGrants(Collection<SerializedProject> projects) {
        return new AuthorizationMatrixBuilder().computePerPendingUserEmail(projects);
    }

    /**
     * The search text, offset and limit are passed to the builder unchanged; this method does no
     * paging itself.
     */
    public AuthorizationMatrix.PerUserResponse getAuthorizationMatrixForUsers(
            List<String> selectedUsers,
            String projectSearch,
            int projectOffset,
            int projectLimit
    ) throws IOException {
        return new AuthorizationMatrixBuilder().computePerUserResponse(selectedUsers, projectSearch, projectOffset, projectLimit);
    }

    public AuthorizationMatrix.PerGroupResponse getAuthorizationMatrixForGroups(
            List<String> selectedGroups,
            String projectSearch,
            int projectOffset,
            int projectLimit
    ) throws IOException {
        return new AuthorizationMatrixBuilder().computePerGroupResponse(selectedGroups, projectSearch, projectOffset, projectLimit);
    }

    /**
     * The export variants take a search but no offset or limit, and return the raw per-user or
     * per-group data.
     */
    public AuthorizationMatrix.PerUser getAuthorizationMatrixExportDataForUsers(List<String> selectedUsers, String projectSearch) throws IOException {
        return new AuthorizationMatrixBuilder().computePerUserForExport(selectedUsers, projectSearch);
    }

    public AuthorizationMatrix.PerGroup getAuthorizationMatrixExportDataForGroups(List<String> selectedGroups, String projectSearch) throws IOException {
        return new AuthorizationMatrixBuilder().computePerGroupForExport(selectedGroups, projectSearch);
    }
}
