/*
 * Declares three comparisons: one between the project id lists of DSS and Govern, and two between
 * the old and new artifacts of a project or a deployer node. The result types are nested in
 * DSSArtifactsDiffSolverService.
 */
package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.util.List;

/**
 * Compares what DSS sent with what Govern holds, and says what to create, update, keep and
 * archive.
 */
public interface IDSSArtifactsDiffSolverService {
    /**
     * The DSS list comes first and the Govern list second, so swapping the arguments swaps which
     * side counts as existing.
     */
    DSSArtifactsDiffSolverService.ProjectListDiffResult diffProjectList(List<DSSProjectIdentifier> existingProjectsInDSS, List<DSSProjectIdentifier> existingProjectsInGH);

    /**
     * The stored artifacts come first and the freshly mapped ones second; the result is typed on
     * the project container.
     */
    DSSArtifactsDiffSolverService.DiffResult<DSSProjectArtifactsContainer> diffOldAndNewProjectItemsArtifacts(DSSProjectArtifactsContainer existingArtifacts, DSSProjectArtifactsContainer newArtifacts);

    DSSArtifactsDiffSolverService.DiffResult<DSSDeployerArtifactsContainer> diffOldAndNewDeployerArtifacts(DSSDeployerArtifactsContainer existingArtifacts, DSSDeployerArtifactsContainer newArtifacts);
}
