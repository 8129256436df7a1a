/*
 * Holds one list of Boolean values per permission, from admin rights through enterprise asset
 * collections, as plain public fields. The class has no methods and enforces nothing: each list
 * starts empty, and nothing here ties the lists' lengths or contents to one another, so any
 * correspondence between positions in different lists rests on the code that fills them.
 */
package com.daltetra.dip.security;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationMatrixBase {
    /**
     * Elements are boxed Boolean, so a list may hold null as well as true or false; readers that
     * unbox must allow for that.
     */
    public List<Boolean> admin = new ArrayList<>();
    public List<Boolean> mayCreateProjects = new ArrayList<>();
    public List<Boolean> mayCreateProjectsUsingTemplates = new ArrayList<>();
    public List<Boolean> mayCreateProjectsUsingMacros = new ArrayList<>();
    public List<Boolean> mayCreateWorkspaces = new ArrayList<>();
    public List<Boolean> mayShareToWorkspaces = new ArrayList<>();
    public List<Boolean> mayCreateMiraInfrastructures = new ArrayList<>();
    public List<Boolean> mayCreateDataCollections = new ArrayList<>();
    public List<Boolean> mayPublishToDataCollections = new ArrayList<>();
    public List<Boolean> mayCreateCodeEnvs = new ArrayList<>();
    public List<Boolean> mayManageCodeEnvs = new ArrayList<>();
    public List<Boolean> mayCreateClusters = new ArrayList<>();
    public List<Boolean> mayManageClusters = new ArrayList<>();
    public List<Boolean> mayCreateCodeStudioTemplates = new ArrayList<>();
    public List<Boolean> mayManageCodeStudioTemplates = new ArrayList<>();
    public List<Boolean> mayDevelopPlugins = new ArrayList<>();
    public List<Boolean> mayEditLibFolders = new ArrayList<>();
    public List<Boolean> mayManageUDM = new ArrayList<>();
    /**
     * Kept separate from mayWriteSafeCode below; an entry here implies nothing about the other
     * list.
     */
    public List<Boolean> mayWriteUnsafeCode = new ArrayList<>();
    public List<Boolean> mayWriteSafeCode = new ArrayList<>();
    public List<Boolean> mayCreateAuthenticatedConnections = new ArrayList<>();
    public List<Boolean> mayCreateSecrets = new ArrayList<>();
    public List<Boolean> mayCreatePublishedAPIServices = new ArrayList<>();
    public List<Boolean> mayCreatePublishedProjects = new ArrayList<>();
    public List<Boolean> mayWriteInRootProjectFolder = new ArrayList<>();
    public List<Boolean> mayCreateActiveWebContent = new ArrayList<>();
    public List<Boolean> mayManageFeatureStore = new ArrayList<>();
    public List<Boolean> mayManageEnterpriseAssetLibrary = new ArrayList<>();
    public List<Boolean> mayCreateEnterpriseAssetCollections = new ArrayList<>();
}
