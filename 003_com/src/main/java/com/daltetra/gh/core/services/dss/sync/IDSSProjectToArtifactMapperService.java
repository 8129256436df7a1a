package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.io.IOException;

/**
 * Turns one synced DSS project into governance artifacts.
 */
public interface IDSSProjectToArtifactMapperService {
    /**
     * Throws IOException when a blueprint version lookup fails.
     */
    DSSProjectArtifactsContainer mapDSSModelToArtifacts(DSSProject dssProject) throws IOException;
}
