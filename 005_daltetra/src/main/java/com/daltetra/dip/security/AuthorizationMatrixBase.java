/*
 * Declares one list of Boolean flags per capability, with no methods of its own. Every list is
 * public, mutable and starts empty, so the class only carries values that other code fills and
 * reads. Nothing here ties a list index to a particular role or keeps the lists the same length.
 */
package com.daltetra.dip.security;

import java.util.ArrayList;
import java.util.List;

/**
 * for each capability a matrix of [roles]
 * 
 */
public class AuthorizationMatrixBase {
    /**
     * Each list starts non-null and empty, so a reader can call size() without a null check. An
     * index past the end throws IndexOutOfBoundsException. An element may also be null if a caller
     * adds one, and unboxing it would throw a NullPointerException.
     */
    public List<Boolean> admin = new ArrayList<Boolean>();
    public List<Boolean> mayCreateProjects = new ArrayList<Boolean>();
    public List<Boolean> mayCreateProjectsUsingTemplates = new ArrayList<Boolean>();
    public List<Boolean> mayCreateProjectsUsingMacros = new ArrayList<Boolean>();
    public List<Boolean> mayCreateWorkspaces = new ArrayList<Boolean>();
    public List<Boolean> mayShareToWorkspaces = new ArrayList<Boolean>();
    public List<Boolean> mayCreateAgentManagementPlatforms = new ArrayList<>();
    public List<Boolean> mayManageAgentManagementScopes = new ArrayList<>();
    public List<Boolean> mayCreateDataCollections = new ArrayList<>();
    public List<Boolean> mayPublishToDataCollections = new ArrayList<>();
    public List<Boolean> mayCreateCodeEnvs = new ArrayList<Boolean>();
    public List<Boolean> mayManageCodeEnvs = new ArrayList<Boolean>();
    public List<Boolean> mayCreateClusters = new ArrayList<Boolean>();
    public List<Boolean> mayManageClusters = new ArrayList<Boolean>();
    public List<Boolean> mayCreateCodeStudioTemplates = new ArrayList<Boolean>();
    public List<Boolean> mayManageCodeStudioTemplates = new ArrayList<Boolean>();
    public List<Boolean> mayDevelopPlugins = new ArrayList<Boolean>();
    public List<Boolean> mayEditLibFolders = new ArrayList<Boolean>();
    public List<Boolean> mayManageUDM = new ArrayList<Boolean>();
    /**
     * Unsafe-code and safe-code rights are kept in separate lists; nothing in this class makes a
     * true in one imply a true in the other.
     */
    public List<Boolean> mayWriteUnsafeCode = new ArrayList<Boolean>();
    public List<Boolean> mayWriteSafeCode = new ArrayList<Boolean>();
    public List<Boolean> mayCreateAuthenticatedConnections = new ArrayList<Boolean>();
    public List<Boolean> mayCreateSecrets = new ArrayList<Boolean>();
    public List<Boolean> mayCreatePublishedAPIServices = new ArrayList<>();
    public List<Boolean> mayCreatePublishedProjects = new ArrayList<>();
    public List<Boolean> mayWriteInRootProjectFolder = new ArrayList<>();
    public List<Boolean> mayCreateActiveWebContent = new ArrayList<Boolean>();
    public List<Boolean> mayManageFeatureStore = new ArrayList<Boolean>();
    public List<Boolean> mayManageEnterpriseAssetLibrary = new ArrayList<Boolean>();
    public List<Boolean> mayCreateEnterpriseAssetCollections = new ArrayList<Boolean>();

    public List<Boolean> mayCreateMiraInfrastructures = new ArrayList<>();

}
