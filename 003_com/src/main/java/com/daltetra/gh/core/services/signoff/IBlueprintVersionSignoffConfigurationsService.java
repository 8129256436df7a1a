/*
 * Contract for reading and editing the sign-off configurations attached to one blueprint version,
 * with one configuration per workflow step id.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.io.IOException;

public interface IBlueprintVersionSignoffConfigurationsService {
    /**
     * Reading declares only IOException and DKUSecurityException, while the three mutating methods
     * also declare UnauthorizedException and a license limit exception.
     */
    BlueprintVersionSignoffConfigurations getBlueprintVersionSignoffConfigurations(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /**
     * In SignoffConfigurationsService, save requires an existing configuration for the step and
     * create requires that none exists. Both merge the given configuration into the stored one
     * before storing.
     */
    BlueprintVersionSignoffConfigurations saveSignoffConfiguration(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, String stepId, SignoffConfiguration signoffConfiguration) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    BlueprintVersionSignoffConfigurations createSignoffConfiguration(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, String stepId, SignoffConfiguration signoffConfiguration) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException;

    void deleteSignoffConfiguration(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, String stepId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;
}
