/*
 * Declares Govern's entry points for DSS sync: removing projects that a received project list no
 * longer names, partial and full syncs of one project or of a node's deployer items, deleting a
 * single project or deployer item, and taking in saved model version evaluation metrics. Every
 * method takes the caller's AuthCtx and may throw IOException or UnauthorizedException.
 */
package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import java.io.IOException;

public interface IDSSIntegrationSyncService {
    void projectListDeleteDiff(AuthCtx authCtx, DSSProjectList dssProjectList) throws IOException, UnauthorizedException;

    /**
     * Returns the project artifact container for the project that was passed in, as fullSync does.
     */
    DSSProjectArtifactsContainer partialSync(AuthCtx authCtx, DSSProject dssProject) throws IOException, UnauthorizedException;

    DSSProjectArtifactsContainer fullSync(AuthCtx authCtx, DSSProject dssProject) throws IOException, UnauthorizedException;

    DSSDeployerArtifactsContainer deployerFullSync(AuthCtx authCtx, DSSDeployerItems dssDeployerItems) throws UnauthorizedException, IOException;

    /**
     * Unlike deployerFullSync, this returns nothing.
     */
    void deployerPartialSync(AuthCtx authCtx, DSSDeployerItems dssDeployerItems) throws UnauthorizedException, IOException;

    void deleteDSSItem(AuthCtx authCtx, DSSItemIdentifier dssItemIdentifier) throws IOException, UnauthorizedException;

    void deleteDeployerItem(AuthCtx authCtx, DSSItemIdentifier deployerItemIdentifier) throws UnauthorizedException, IOException;

    /**
     * An overload of partialSync that takes evaluation metrics instead of a project and returns
     * nothing.
     */
    void partialSync(AuthCtx authCtx, DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics) throws IOException, UnauthorizedException;
}
