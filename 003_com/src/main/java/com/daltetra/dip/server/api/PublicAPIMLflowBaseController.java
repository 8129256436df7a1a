/*
 * Authenticates MLflow-facing API calls and resolves their project context from HTTP headers. Each
 * check method authenticates the request, requires one project-level privilege on the given
 * project, and returns the auth context so the caller can reuse it. The header helpers read the
 * project key and a managed-folder reference. The folder lookup resolves that reference against
 * the header project key, checks read access on the project the reference resolves to, and only
 * then loads the folder.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.services.ITaggingService;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PublicAPIMLflowBaseController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ManagedFoldersService managedFoldersService;

    /**
     * Any failure, whether from authentication or from a missing privilege, propagates as an
     * exception, so a normal return means the caller holds READ_CONF on projectKey.
     */
    protected AuthCtx checkRead(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        return authCtx;
    }

    /**
     * Same sequence as checkRead but demands WRITE_CONF, so passing it says nothing about
     * READ_CONF unless the permission service implies it.
     */
    protected AuthCtx checkWrite(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        return authCtx;
    }

    /**
     * Requires the project ADMIN privilege rather than an instance-wide admin check.
     */
    protected AuthCtx checkAdmin(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        return authCtx;
    }

    protected String getProjectKeyFromHeaders(HttpServletRequest req) {
        String projectKey = req.getHeader("x-dku-mlflow-project-key");
        // Only a missing header is rejected; an empty header value is returned as an empty key,
        // unlike the managed-folder header, which is rejected when empty.
        if (projectKey == null) {
            throw new IllegalArgumentException("Project key not specified in header x-dku-mlflow-project-key");
        }
        return projectKey;
    }

    protected ManagedFolder getManagedFolderFromHeaders(HttpServletRequest req) throws Exception {
        String managedFolderSmartId = req.getHeader("x-dku-mlflow-managed-folder-id");
        AuthCtx authCtx = authService.getTicketOrKey(req);
        // StringUtils.isEmpty treats both a missing header and an empty value as absent.
        if (StringUtils.isEmpty(managedFolderSmartId)) {
            throw new IllegalArgumentException("Managed folder key not specified in header x-dku-mlflow-managed-folder-id");
        }
        SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderSmartId);
        // The project key header is mandatory here too, so a request without it fails with
        // IllegalArgumentException even when the folder reference could resolve a project on its
        // own.
        String contextProjectKey = getProjectKeyFromHeaders(req);
        String projectKey = smartObjectRef.getProjectKey(contextProjectKey);
        // The privilege is checked on the project the folder reference resolves to, which may
        // differ from the project named in the header.
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

        return managedFoldersService.getMandatoryUnsafe(projectKey, smartObjectRef.objectId);
    }
}
