/*
 * Decides whether a user holds a labeling-task privilege, throwing UnauthorizedException when not,
 * and lists the privileges a user holds on a task. The three checkPerm overloads form a chain: the
 * project key and task id form loads the task through the DAO, the request form resolves the user
 * from the request, and the AuthCtx form asks the permissions service. getPrivileges and canReview
 * ask the same service but return results instead of throwing.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LabelingPermissionsService {

    @Autowired private IPermissionsService permissionsService;
    @Autowired private UIAuthService authService;
    @Autowired private LabelingTasksDAO labelingTasksDAO;

    public void checkPerm(HttpServletRequest req, String projectKey, String labelingTaskId, Privileges.LabelingLevelPrivilegeType privilege) throws IOException, DKUSecurityException {
        // The task is loaded before the user is resolved, so a task lookup failure surfaces before
        // any authentication error.
        LabelingTask labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
        checkPerm(req, labelingTask, privilege);
    }

    public void checkPerm(HttpServletRequest req, LabelingTask task, Privileges.LabelingLevelPrivilegeType privilege) throws DKUSecurityException, IOException {
        AuthCtx u = authService.getMandatoryUser(req);
        checkPerm(u, task, privilege);
    }

    public void checkPerm(AuthCtx u, LabelingTask task, Privileges.LabelingLevelPrivilegeType privilege) throws DKUSecurityException {
        if (!permissionsService.hasLabelingTaskPrivilege(u, task, privilege)) {
            throw new UnauthorizedException("Action forbidden", "labeling-task-authorization-failure");
        }
    }

    public List<String> getPrivileges(AuthCtx u, LabelingTask labelingTask) throws IOException, DKUSecurityException {
        List<String> privileges = new ArrayList<>();
        // Privilege types are tested in enum declaration order, so the list follows that order; a
        // user with no privilege gets an empty list, not an exception.
        for (Privileges.LabelingLevelPrivilegeType privilege : Privileges.LabelingLevelPrivilegeType.values()) {
            if (permissionsService.hasLabelingTaskPrivilege(u, labelingTask, privilege)) {
                privileges.add(privilege.toString());
            }
        }
        return privileges;
    }

    /**
     * Same question as checkPerm with REVIEW, but answered as a boolean so callers can branch
     * without catching UnauthorizedException.
     */
    public boolean canReview(AuthCtx authCtx, LabelingTask labelingTask) throws DKUSecurityException {
        return permissionsService.hasLabelingTaskPrivilege(authCtx, labelingTask, Privileges.LabelingLevelPrivilegeType.REVIEW);
    }
}
