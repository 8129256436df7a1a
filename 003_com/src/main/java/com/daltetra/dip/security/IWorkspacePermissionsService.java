/*
 * Declares the workspace permission checks, each taking an AuthCtx and either a workspace key or a
 * Workspace object. The has forms return a boolean, while the check forms return nothing and only
 * declare DKUSecurityException. The last method asks whether a project object, given by taggable
 * type and id, is readable through some workspace.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.workspaces.Workspace;

public interface IWorkspacePermissionsService {

    /**
     * Privilege types are passed as varargs, so a single call can name several of them.
     */
    boolean hasWorkspacePrivileges(AuthCtx authCtx, String workspaceKey,
            Privileges.WorkspaceLevelPrivilegeType... privilegeTypes) throws DKUSecurityException;

    void checkWorkspacePrivileges(AuthCtx authCtx, String workspaceKey,
            Privileges.WorkspaceLevelPrivilegeType... privilegeTypes) throws DKUSecurityException;

    boolean hasWorkspacePrivileges(AuthCtx authCtx, Workspace workspace,
            Privileges.WorkspaceLevelPrivilegeType... privilegeTypes) throws DKUSecurityException;

    void checkWorkspacePrivileges(AuthCtx authCtx, Workspace workspace,
            Privileges.WorkspaceLevelPrivilegeType... privilegeTypes) throws DKUSecurityException;
    
    boolean isObjectReadableViaSomeWorkspace(AuthCtx authCtx,
            String projectKey, ITaggingService.TaggableType type, String objectId) throws DKUSecurityException;

}
