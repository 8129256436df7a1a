/*
 * Manages the per-step sign-off configurations of a blueprint version. Reads load the enriched
 * blueprint version and return its configurations container. Create and save share one path: it
 * checks admin and blueprint-designer access, rejects non-editable versions and confirms the step
 * exists in the workflow. It then merges the incoming configuration with the stored one for that
 * step and stores the whole container. Delete removes one step's holder and stores the container
 * the same way, so every write goes through validateAndStoreBlueprintVersionSignoffConfigurations,
 * where validation precedes storage.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.blueprints.BlueprintVersionsUtils;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ISignoffsValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignoffConfigurationsService implements IBlueprintVersionSignoffConfigurationsService {
    @Autowired
    private ISignoffsDataService signoffsDataService;

    @Autowired
    private ISignoffsValidationService signoffsValidationService;

    @Autowired
    private IAssignedRolesAndPermissionsCtxService assignedRolesAndPermissionsCtxService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IGovernPermissionsService governPermissionsService;

    @Override
    @GHReadonlyTransaction
    public BlueprintVersionSignoffConfigurations getBlueprintVersionSignoffConfigurations(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {

        permissionsService.checkAdmin(authCtx);

        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);

        // A version that exists but has no configurations container is reported as
        // NotFoundException rather than returned as null.
        if (enrichedBlueprintVersion.blueprintVersionSignoffConfigurations == null) {
            throw new NotFoundException(String.format("Blueprint Version Signoff Configurations does not exist: %s", blueprintVersionId));
        }

        return enrichedBlueprintVersion.blueprintVersionSignoffConfigurations;
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionSignoffConfigurations saveSignoffConfiguration(
            AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId,
            String stepId,
            SignoffConfiguration wantedConfiguration
    ) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        // Save path: the false flag makes the shared method require an existing configuration for
        // the step.
        return createOrSaveSignoffConfiguration(authCtx, blueprintVersionId, stepId, wantedConfiguration, false);
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionSignoffConfigurations createSignoffConfiguration(
            AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId,
            String stepId,
            SignoffConfiguration signoffConfiguration) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {

        // Create path: the true flag makes the shared method reject a step that already has a
        // configuration.
        return createOrSaveSignoffConfiguration(authCtx, blueprintVersionId, stepId, signoffConfiguration, true);
    }

    /**
     * Shared create/save logic. The flag changes only the existence check; both paths then merge
     * against the stored configuration, or an empty one, and store the whole container for the
     * version.
     */
    private BlueprintVersionSignoffConfigurations createOrSaveSignoffConfiguration(
            AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId,
            String stepId,
            SignoffConfiguration signoffConfiguration,
            boolean creatingConfiguration
    ) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {

        permissionsService.checkAdmin(authCtx);

        governPermissionsService.checkGovernBlueprintDesignerAllowed();

        // The editability check uses only the id, so it runs before the version is loaded and
        // rejects non-custom versions early.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersionId)) {
            throw new ValidationException("Cannot edit a sign-off configuration for a non-custom blueprint version");
        }

        // This identifier is passed to updateAddedBy on every approver or group user that the
        // merge treats as new.
        String userIdentifier = authCtx.getIdentifier();


        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);

        // The step must exist in the version's workflow definition whether or not it has a
        // configuration yet, for create and save alike.
        ValidatorUtils.validateThat(enrichedBlueprintVersion.blueprintVersion.workflowDefinition.findStepDefinitionById(stepId).isPresent(),
                "Unable to find the step with id '%s'", stepId);

        BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations = enrichedBlueprintVersion.blueprintVersionSignoffConfigurations;

        // A version without a container gets a fresh one built for its id, so the first create on
        // a version can proceed, while a save then fails the existence check below.
        if (blueprintVersionSignoffConfigurations == null) {
            blueprintVersionSignoffConfigurations = BlueprintVersionSignoffConfigurations.build(blueprintVersionId);
        }

        if (creatingConfiguration) {
            ValidatorUtils.validateThat(!blueprintVersionSignoffConfigurations.findSignoffConfigurationByStepId(stepId).isPresent(),
                    "Signoff configuration already exists for step: " + stepId);
        } else {
            ValidatorUtils.validateThat(blueprintVersionSignoffConfigurations.findSignoffConfigurationByStepId(stepId).isPresent(),
                    "Signoff configuration for step not found: " + stepId);
        }

        // On save the check above has required a present configuration, so the fallback matters
        // for create. There, an empty SignoffConfiguration makes every incoming approver and group
        // count as new in the merge.
        SignoffConfiguration previousConfiguration = blueprintVersionSignoffConfigurations.findSignoffConfigurationByStepId(stepId).orElseGet(SignoffConfiguration::new);

        SignoffConfiguration newConfiguration = mergeSignoffConfigurations(previousConfiguration, signoffConfiguration, userIdentifier);

        blueprintVersionSignoffConfigurations.addSignoffConfigurationHolder(new SignoffConfigurationHolder()
                .setStepId(stepId)
                .setSignoffConfiguration(newConfiguration));

        // Returns the container as given back by the data service, not the local object.
        return validateAndStoreBlueprintVersionSignoffConfigurations(blueprintVersionSignoffConfigurations);

    }

    @Override
    @GHWriteTransaction
    public void deleteSignoffConfiguration(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, String stepId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);

        governPermissionsService.checkGovernBlueprintDesignerAllowed();

        // Delete runs the same admin, designer and editability checks as create and save, in the
        // same order.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersionId)) {
            throw new ValidationException("Cannot delete a signoff configuration for a non-custom blueprint version");
        }

        BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations =
                blueprintsDataService.getBlueprintVersion(blueprintVersionId).blueprintVersionSignoffConfigurations;

        // A version with no container at all is reported through validation, not through
        // NotFoundException as in the read path.
        ValidatorUtils.validateThat(blueprintVersionSignoffConfigurations != null,
                "There is no Signoff configurations on this Blueprint Version");

        // removeSignoffConfigurationHolder reports whether a holder for the step existed, and
        // false becomes a validation error naming the step.
        boolean stepRemoved = blueprintVersionSignoffConfigurations.removeSignoffConfigurationHolder(stepId);
        ValidatorUtils.validateThat(stepRemoved,
                "Unable to find the Signoff configuration for the step with id '%s'", stepId);

        // The stored container returned here is discarded because delete returns nothing.
        validateAndStoreBlueprintVersionSignoffConfigurations(blueprintVersionSignoffConfigurations);
    }

    /**
     * Builds a new configuration whose title, description, approver list and group list follow the
     * target, but keeps the previous SignoffUser objects for people already present so their
     * added-by data survives. Approvers match on usersContainer equality and groups on id; entries
     * found only in the previous configuration are dropped. Example: previous approvers A and B
     * with target A and C gives A (the previous object), then C stamped with the current user, and
     * B is removed.
     */
    private SignoffConfiguration mergeSignoffConfigurations(SignoffConfiguration previousConfiguration, SignoffConfiguration targetConfiguration, String userIdentifier) {

        SignoffConfiguration finalConfiguration = new SignoffConfiguration();
        finalConfiguration.title = targetConfiguration.title;
        finalConfiguration.description = targetConfiguration.description;

        // Approvers

        for (SignoffUser targetApprover : targetConfiguration.approvers) {
            Optional<SignoffUser> previousApprover = previousConfiguration.approvers.stream()
                    .filter(user -> user.usersContainer.equals(targetApprover.usersContainer))
                    .findFirst();

            if (previousApprover.isPresent()) {
                // The previous object is kept instead of the target one, so any difference in the
                // incoming approver other than its container is ignored.
                finalConfiguration.approvers.add(previousApprover.get()); // Keep previous approver
            } else {
                // The incoming object itself is mutated and added, not a copy.
                targetApprover.updateAddedBy(userIdentifier); // Replace approver
                finalConfiguration.approvers.add(targetApprover);
            }
        }

        // Groups

        for (SignoffUsersGroup targetUsersGroup : targetConfiguration.feedbackUsersGroups) {

            // The group's id and title always come from the target; only its users are merged.
            SignoffUsersGroup finalUsersGroup = new SignoffUsersGroup();
            finalUsersGroup.id = targetUsersGroup.id;
            finalUsersGroup.title = targetUsersGroup.title;

            // Group

            Optional<SignoffUsersGroup> previousGroup = previousConfiguration.findFeedbackGroupById(targetUsersGroup.id);

            // A group matched by id is merged user by user. A group whose id is not in the
            // previous configuration has every user stamped with the current user and added as
            // received.
            if (previousGroup.isPresent()) {

                // Keys the previous group's users by usersContainer for lookup; Collectors.toMap
                // throws IllegalStateException if two users in that group share a container.
                Map<UsersContainer, SignoffUser> previousGroupsUsersContainers = previousGroup.get().users.stream()
                        .collect(Collectors.toMap(user -> user.usersContainer, Function.identity()));

                for (SignoffUser targetUser : targetUsersGroup.users) {

                    SignoffUser previousSignoffUser = previousGroupsUsersContainers.get(targetUser.usersContainer);

                    // A target user whose container was in the previous group keeps the previous
                    // object; the rest are stamped and added in target order.
                    if (previousSignoffUser != null) {
                        finalUsersGroup.users.add(previousSignoffUser); // Keep previous
                    } else {
                        targetUser.updateAddedBy(userIdentifier);
                        finalUsersGroup.users.add(targetUser); // Replace user
                    }
                }
            } else {
                // New group
                targetUsersGroup.users.forEach(user -> user.updateAddedBy(userIdentifier));
                finalUsersGroup.users.addAll(targetUsersGroup.users);
            }

            finalConfiguration.feedbackUsersGroups.add(finalUsersGroup);
        }

        return finalConfiguration;
    }

    private BlueprintVersionSignoffConfigurations validateAndStoreBlueprintVersionSignoffConfigurations(
            BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations) throws IOException {
        // If validation throws, storage is skipped for the whole container.
        signoffsValidationService.validateBlueprintVersionSignoffConfigurations(blueprintVersionSignoffConfigurations);
        return signoffsDataService.storeBlueprintVersionSignoffConfigurations(blueprintVersionSignoffConfigurations);
    }
}
