package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.io.IOException;

/**
 * Turns one synced DSS project, or the deployer items of a node, into governance artifacts.
 */
public interface IDSSObjectsToArtifactMapperService {
    /**
     * Throws IOException when a blueprint version lookup fails.
     */
    DSSProjectArtifactsContainer mapDSSProjectItemsToArtifacts(DSSProject dssProject) throws IOException;

    DSSDeployerArtifactsContainer mapDSSDeployerItemsToArtifacts(DSSDeployerItems dssDeployerItems) throws IOException;
}
