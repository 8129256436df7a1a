/*
 * Holds the plain data of an authorization matrix, built in three views: per user, per group and
 * per pending user email. The per-user and per-group views share DSSAuthorizationMatrixBase, which
 * adds per-project grant lists to the inherited permission collections. setPermissions fills those
 * collections from one group's permissions. The response classes pair a matrix with a
 * PaginationContext over projects. Every field is public and mutable, and all lists start empty
 * except where noted.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.model.PublicUser;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class AuthorizationMatrix {
    /**
     * Nothing in this class reads the constant, and PaginationContext.projectLimit starts at 0,
     * not at this value.
     */
    public static final int DEFAULT_PROJECT_LIMIT = 50;

    public PerUser perUser = new PerUser();
    public PerGroup perGroup = new PerGroup();
    /**
     * Unlike perUser and perGroup, this view has no initializer and stays null until it is
     * assigned.
     */
    public PerPendingUserEmail perPendingUserEmail;

    /**
     * One project, identified by key and name, with the list of grants that apply to it in the
     * matrix.
     */
    public static class ProjectGrants {
        public String projectKey;
        public String projectName;
        public List<ProjectGrant> grants = new ArrayList<>();
    }

    public static class ProjectGrant {
        /**
         * grantedBy holds strings listing what gave this permission item. It starts empty and is
         * filled elsewhere.
         */
        public SerializedProject.PermissionItem item;
        public List<String> grantedBy = new ArrayList<>();
    }

    public static class PerUser extends DSSAuthorizationMatrixBase {
        public List<PublicUser> users = new ArrayList<>();
    }

    public static class PerGroup extends DSSAuthorizationMatrixBase {
        public List<String> groups = new ArrayList<>();
    }

    /**
     * This base is package-private while PerUser and PerGroup are public, so outside code can use
     * both views but cannot subclass the base directly.
     */
    static class DSSAuthorizationMatrixBase extends AuthorizationMatrixBase {
        public List<ProjectGrants> projectsGrants = new ArrayList<>();

        /**
         * Each call appends exactly one value, taken from the given group permissions, to every
         * one of the inherited flag collections. If only this method fills them, the collections
         * grow together and keep equal lengths. The mayCreateMiraInfrastructures entry is fed from
         * mayCreateAgentManagementPlatforms.
         */
        void setPermissions(UsersDAO.GroupPermissions permissions) {
            admin.add(permissions.isAdmin());
            mayCreateProjects.add(permissions.mayCreateProjects());
            mayCreateProjectsUsingMacros.add(permissions.mayCreateProjectsFromMacros());
            mayCreateProjectsUsingTemplates.add(permissions.mayCreateProjectsFromTemplates());
            mayCreateWorkspaces.add(permissions.mayCreateWorkspaces());
            mayShareToWorkspaces.add(permissions.mayShareToWorkspaces());
            mayCreateMiraInfrastructures.add(permissions.mayCreateAgentManagementPlatforms());
            mayCreateDataCollections.add(permissions.mayCreateDataCollections());
            mayPublishToDataCollections.add(permissions.mayPublishToDataCollections());
            mayManageFeatureStore.add(permissions.mayManageFeatureStore());
            mayCreateCodeEnvs.add(permissions.mayCreateCodeEnvs());
            mayManageCodeEnvs.add(permissions.mayManageCodeEnvs());
            mayCreateClusters.add(permissions.mayCreateClusters());
            mayManageClusters.add(permissions.mayManageClusters());
            mayCreateCodeStudioTemplates.add(permissions.mayCreateCodeStudioTemplates());
            mayManageCodeStudioTemplates.add(permissions.mayManageCodeStudioTemplates());
            mayDevelopPlugins.add(permissions.mayDevelopPlugins());
            mayEditLibFolders.add(permissions.mayEditLibFolders());
            mayManageUDM.add(permissions.mayManageUDM());
            mayWriteUnsafeCode.add(permissions.mayWriteUnsafeCode());
            mayWriteSafeCode.add(permissions.mayWriteSafeCode());
            mayCreateAuthenticatedConnections.add(permissions.mayCreateAuthenticatedConnections());
            mayCreateSecrets.add(permissions.mayCreateSecrets());
            mayCreatePublishedAPIServices.add(permissions.mayCreatePublishedAPIServices());
            mayCreatePublishedProjects.add(permissions.mayCreatePublishedProjects());
            mayWriteInRootProjectFolder.add(permissions.mayWriteInRootProjectFolder());
            mayCreateActiveWebContent.add(permissions.mayCreateActiveWebContent());
            mayManageEnterpriseAssetLibrary.add(permissions.mayManageEnterpriseAssetLibrary());
            mayCreateEnterpriseAssetCollections.add(permissions.mayCreateEnterpriseAssetCollections());
        }
    }

    /**
     * All four counters are plain ints, so they read 0 until a caller sets them.
     */
    public static class PaginationContext {
        public int projectOffset;
        public int projectLimit;
        public int totalProjects;

        public int filteredProjects;
    }

    public static class PerUserResponse {
        /**
         * The matrix reference starts null while the pagination context is created eagerly, so
         * callers must assign the matrix before it is read.
         */
        public PerUser authorizationMatrix;
        public PaginationContext paginationContext = new PaginationContext();
    }

    public static class PerGroupResponse {
        /**
         * Same layout as PerUserResponse: the matrix is null until assigned, and pagination is
         * pre-created.
         */
        public PerGroup authorizationMatrix;
        public PaginationContext paginationContext = new PaginationContext();
    }

    /**
     * This view does not extend the permission base, so it carries only project grants and the
     * pending emails, with no global permission flags.
     */
    public static class PerPendingUserEmail {
        public List<ProjectGrants> projectsGrants = new ArrayList<>();
        public List<String> pendingUserEmails = new ArrayList<>();
    }
}
