/*
 * Declares the governing operations an implementation must provide for synced artifacts: governing
 * an artifact with given settings, hiding or showing it, archiving it, running auto-govern over
 * items found by a sync, and looking up an artifact's deployment sources, sources and related
 * projects. Every method is keyed by an artifact id string except the after-sync one, which takes
 * a whole container of discovered items instead.
 */
package com.daltetra.gh.core.services.dss.govern;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.DaltetraDeploymentSourceObjects;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.dss.GovernSettings;
import com.daltetra.gh.core.models.ui.UIArtifact;

import java.io.IOException;
import java.util.List;

/**
 * Governs synced Daltetra artifacts. Calls that take an AuthCtx also declare DKUSecurityException.
 * The after-sync and archive calls take no AuthCtx and declare only IOException.
 */
public interface IDSSIntegrationGovernService {

  void governArtifact(AuthCtx authCtx, String artifactId, GovernSettings governSettings) throws IOException, DKUSecurityException;

  void handleAfterSyncAutoGovern(DSSProjectArtifactsContainer discoveredDSSItemsByArtifactId) throws IOException;

  void setArtifactVisibility(AuthCtx authCtx, String artifactId, boolean isHidden) throws IOException, DKUSecurityException;

  void archiveGovernArtifact(String artifactId) throws IOException;

  DaltetraDeploymentSourceObjects getDaltetraDeploymentSources(AuthCtx authCtx,String artifactId) throws DKUSecurityException, IOException;

  List<UIArtifact> listRelatedProjects(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

  DaltetraSourceObjects getDaltetraSources(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;
}
