/*
 * Declares the two exports, each returned as an ExportFile: a single artifact in a chosen
 * ExportType, and a custom page narrowed by artifact filters. Both run under the caller's AuthCtx.
 */
package com.daltetra.gh.core.services.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import java.io.IOException;
import java.util.List;

public interface IExportService {
    ExportFile exportArtifact(AuthCtx authCtx, String artifactId, ExportType exportType) throws DKUSecurityException, IOException;

    /**
     * The filters pick the artifacts that the page's table holds.
     */
    ExportFile exportCustomPage(AuthCtx authCtx, String customPageId, List<ArtifactFilter> artifactFilters) throws IOException, DKUSecurityException;
}
