package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.io.IOException;

/**
 * Admin operations on the sign-off configurations attached to blueprint version steps. Every
 * method requires an admin caller. Create, save, import and delete also require the blueprint
 * designer permission and fail on blueprint versions that are not editable. The step must exist in
 * the version's workflow. The write methods differ in what must already exist: create and import
 * need a step with no configuration yet, and save needs one already there. Save and create
 * validate all users containers, while import validates them only with the given roles import
 * behavior. Saving keeps previous approvers and feedback group users whose usersContainer matches
 * one in the wanted configuration, including who added them. All other users are recorded as added
 * by the caller. Each write stores the full set of configurations for the version. Create, save
 * and import return that set; delete returns nothing.
 */
public interface IAdminBlueprintVersionSignoffConfigurationsService {

    /**
     * Retrieves Signoff configurations for the desired blueprint version.
     * Throws NotFoundException if the requested resource is not found.
     *
     * @param authCtx The authorisation context
     * @param blueprintVersionId The blueprint version identifier
     * @return A BlueprintVersionSignoffConfigurations object and throws NotFoundException if the resource
     * does not exist in database.
     * @throws IOException In case of error
     * @throws DKUSecurityException In case of security error
     */
    BlueprintVersionSignoffConfigurations getBlueprintVersionSignoffConfigurations(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /**
     * Saves a signoff configuration, replaces an existing configuration of this step if one exists.
     *
     * Configuration given is considered as the wanted configuration and will replace any existing one.
     * In order to preserve existing approvers and feedback group users, this method will try to link approvers
     * and feedback group users of the wanted configuration with existing ones that have the same usersContainer.
     *
     * @param authCtx The authorisation context
     * @param blueprintVersionId The blueprint version identifier
     * @param stepId The ID of the step
     * @param wantedConfiguration The configuration to be used for the signoff
     * @return An instance of BlueprintVersionSignoffConfigurations with the saved signoff configuration merged
     * @throws IOException In case of error
     * @throws UnauthorizedException In case of unauthorized error
     * @throws LimitsStatusComputer.LicenseLimitException In case of license error
     */
    BlueprintVersionSignoffConfigurations saveSignoffConfiguration(
            AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId,
            String stepId,
            SignoffConfiguration wantedConfiguration
    ) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Imports a sign-off configuration for an existing step, marking all its users as added by the current user.
     * Users containers are validated only according to the provided roles import validation behavior.
     *
     * @param authCtx The authorisation context
     * @param blueprintVersionId The blueprint version identifier
     * @param stepId The ID of the step
     * @param signoffConfiguration The signoff configuration to be linked to the blueprint version
     * @param rolesImportValidationBehavior The behavior to adopt during the role import validation
     * @return An instance of BlueprintVersionSignoffConfigurations with the added signoff configuration
     *
     * @throws UnauthorizedException In case of unauthorized error
     * @throws LimitsStatusComputer.LicenseLimitException In case of license error
     * @throws IOException In case of error
     */
    BlueprintVersionSignoffConfigurations importSignoffConfiguration(
            AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId,
            String stepId,
            SignoffConfiguration signoffConfiguration,
            UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior
    ) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException;

    /**
     * Creates a sign-off configuration for an existing step.
     * The step must exist and there must not be a sign-off already created for it. If a signoff configuration already
     * exists for this step, then an error will be thrown.
     *
     * @param authCtx The authorisation context
     * @param blueprintVersionId The blueprint version identifier
     * @param stepId The ID of the step
     * @param signoffConfiguration The signoff configuration to be linked to the blueprint version
     * @return An instance of BlueprintVersionSignoffConfigurations with the added signoff configuration
     *
     * @throws UnauthorizedException In case of unauthorized error
     * @throws LimitsStatusComputer.LicenseLimitException In case of license error
     * @throws IOException In case of error
     */
    BlueprintVersionSignoffConfigurations createSignoffConfiguration(
            AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId,
            String stepId,
            SignoffConfiguration signoffConfiguration
    ) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException;

    /**
     * Removes a signoff configuration linked to the step identified by its id, if any.
     * Throws an error if no signoff configuration for provided step id exists.
     *
     * @param authCtx The authorisation context
     * @param blueprintVersionId The blueprint version identifier
     * @param stepId The ID of the step
     *
     * @throws UnauthorizedException In case of unauthorized error
     * @throws LimitsStatusComputer.LicenseLimitException In case of license error
     * @throws IOException In case of error
     */
    void deleteSignoffConfiguration(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, String stepId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;


}
