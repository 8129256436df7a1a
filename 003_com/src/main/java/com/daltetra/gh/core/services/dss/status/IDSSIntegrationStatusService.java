package com.daltetra.gh.core.services.dss.status;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.ui.UIArtifact;

import java.io.IOException;

/**
 * Governance status and links for Daltetra items held in governance.
 */
public interface IDSSIntegrationStatusService {

    /**
     * Requires an admin caller.
     */
    DSSItemGovernanceStatusList getGovernanceStatusList(AuthCtx authCtx, DSSItemIdentifierList dssItemIdentifierList) throws IOException, UnauthorizedException;

    /**
     * Leaves daltetraLink unchanged when no link can be built.
     */
    void setDaltetraLinkToUIArtifact(UIArtifact uiArtifact, EnrichedArtifactWithoutPermissions enrichedArtifact) throws IOException;

}
