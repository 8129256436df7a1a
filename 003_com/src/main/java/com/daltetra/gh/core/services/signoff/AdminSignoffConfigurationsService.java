/*
 * Lets an administrator read, create, update, import and delete the sign-off configurations
 * attached to workflow steps of a blueprint version. Every public method first requires an admin
 * caller. All write methods also require the govern blueprint designer permission and reject
 * versions that are not editable. Save, create and import all go through
 * createOrSaveSignoffConfiguration, which loads the version, checks that the step exists, merges
 * the incoming configuration with the step's previous one, adds it to the version's configuration
 * collection, and then validates and stores that whole collection. Delete removes one step's entry
 * and then validates and stores the collection the same way.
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
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.blueprints.BlueprintVersionsUtils;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ISignoffsValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring service with five injected collaborators and no mutable state of its own, so concurrent
 * calls share only the injected services.
 */
@Service
public class AdminSignoffConfigurationsService implements IAdminBlueprintVersionSignoffConfigurationsService {

    @Autowired
    private ISignoffsDataService signoffsDataService;

    @Autowired
    private ISignoffsValidationService signoffsValidationService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IGovernPermissionsService governPermissionsService;

    @Override
    @GHReadonlyTransaction
    public BlueprintVersionSignoffConfigurations getBlueprintVersionSignoffConfigurations(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        // The admin check runs before anything is loaded, so a caller who is not an admin never
        // reaches the data service.
        permissionsService.checkAdmin(authCtx);

        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);

        // A version with no stored sign-off configurations is reported as a NotFoundException
        // rather than as a null return.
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
        // Passing false means update mode, so the step must already have a configuration; the new
        // one replaces it after merging, and every users-container check is enabled.
        return createOrSaveSignoffConfiguration(
                authCtx, blueprintVersionId, stepId, wantedConfiguration, false,
                UsersContainersValidationConfig.buildValidateAll()
        );
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionSignoffConfigurations importSignoffConfiguration(
            AuthCtx authCtx, BlueprintVersionId blueprintVersionId,
            String stepId, SignoffConfiguration signoffConfiguration,
            UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior
    ) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        // Checked here as well as inside the shared path, because the preparation step below
        // mutates the caller's configuration and should not run for an unauthorized caller.
        permissionsService.checkAdmin(authCtx);
        String userIdentifier = authCtx.getIdentifier();

        // Stamps every approver and feedback user as added by the caller before the merge.
        prepareSignoffConfigurationForImport(signoffConfiguration, userIdentifier);

        // Import uses creation mode, so the step must not have a configuration yet. Only the first
        // slot of the validation config takes the caller's behavior; the other three are NONE.
        return createOrSaveSignoffConfiguration(
                authCtx, blueprintVersionId, stepId, signoffConfiguration, true,
                UsersContainersValidationConfig.build(
                        rolesImportValidationBehavior,
                        UsersContainersValidationConfig.ValidationBehavior.NONE,
                        UsersContainersValidationConfig.ValidationBehavior.NONE,
                        UsersContainersValidationConfig.ValidationBehavior.NONE
                )
        );
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionSignoffConfigurations createSignoffConfiguration(
            AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId,
            String stepId,
            SignoffConfiguration signoffConfiguration
    ) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        // Creation mode: the step must not have a configuration yet, and every users-container
        // check is enabled.
        return createOrSaveSignoffConfiguration(
                authCtx, blueprintVersionId, stepId, signoffConfiguration, true,
                UsersContainersValidationConfig.buildValidateAll()
        );
    }

    /**
     * The shared write path. The order is fixed: permissions, editability, load, step existence,
     * the create-or-update rule, merge, insert, then validate and store.
     */
    private BlueprintVersionSignoffConfigurations createOrSaveSignoffConfiguration(
            AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId,
            String stepId,
            SignoffConfiguration signoffConfiguration,
            boolean creatingConfiguration,
            UsersContainersValidationConfig usersContainersValidationConfig
    ) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        permissionsService.checkAdmin(authCtx);
        governPermissionsService.checkGovernBlueprintDesignerAllowed();

        // Editability is decided from the id alone, before the version is loaded.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersionId)) {
            throw new ValidationException("Cannot edit a sign-off configuration for a non-custom blueprint version");
        }

        String userIdentifier = authCtx.getIdentifier();

        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);

        // The stepId must name a step in the version's workflow definition, even when the
        // configuration collection is empty.
        ValidatorUtils.validateThat(enrichedBlueprintVersion.blueprintVersion.workflowDefinition.findStepDefinitionById(stepId).isPresent(),
                "Unable to find the step with id '%s'",
                stepId
        );

        BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations = enrichedBlueprintVersion.blueprintVersionSignoffConfigurations;

        // A version without configurations gets a fresh empty collection built for its id, so the
        // first creation on a version has something to add to.
        if (blueprintVersionSignoffConfigurations == null) {
            blueprintVersionSignoffConfigurations = BlueprintVersionSignoffConfigurations.build(blueprintVersionId);
        }

        // Creation requires that the step has no configuration yet, and update requires that it
        // has one; this one flag is the whole difference between the two modes.
        if (creatingConfiguration) {
            ValidatorUtils.validateThat(!blueprintVersionSignoffConfigurations.findSignoffConfigurationByStepId(stepId).isPresent(),
                    "Signoff configuration already exists for step: " +  stepId
            );
        } else {
            ValidatorUtils.validateThat(blueprintVersionSignoffConfigurations.findSignoffConfigurationByStepId(stepId).isPresent(),
                    "Signoff configuration for step not found: " +  stepId
            );
        }

        // In creation mode there is no previous configuration, so an empty one stands in and the
        // merge treats every incoming user as new.
        SignoffConfiguration previousConfiguration = blueprintVersionSignoffConfigurations.findSignoffConfigurationByStepId(stepId).orElseGet(SignoffConfiguration::new);

        // The merge builds a new object, so the previous configuration's identity is not reused;
        // only individual user records may carry over.
        SignoffConfiguration newConfiguration = mergeSignoffConfigurations(previousConfiguration, signoffConfiguration, userIdentifier);

        // The merged configuration is added under stepId through a fresh holder.
        blueprintVersionSignoffConfigurations.addSignoffConfigurationHolder(
                new SignoffConfigurationHolder()
                        .setStepId(stepId)
                        .setSignoffConfiguration(newConfiguration)
        );

        // The whole collection is validated, including the other steps, and then stored; the
        // stored instance is what the caller receives.
        return validateAndStoreBlueprintVersionSignoffConfigurations(blueprintVersionSignoffConfigurations, usersContainersValidationConfig);
    }

    @Override
    @GHWriteTransaction
    public void deleteSignoffConfiguration(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, String stepId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        // Delete follows the same permission and editability gates as the write path.
        permissionsService.checkAdmin(authCtx);
        governPermissionsService.checkGovernBlueprintDesignerAllowed();

        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersionId)) {
            throw new ValidationException("Cannot delete a signoff configuration for a non-custom blueprint version");
        }

        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);

        BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations = enrichedBlueprintVersion.blueprintVersionSignoffConfigurations;

        // A version with no configuration collection has nothing to delete.
        ValidatorUtils.validateThat(blueprintVersionSignoffConfigurations != null,
                "There is no Signoff configurations on this Blueprint Version"
        );

        // The return value reports whether a holder for stepId was present, so an unknown step is
        // reported instead of being ignored.
        boolean stepRemoved = blueprintVersionSignoffConfigurations.removeSignoffConfigurationHolder(stepId);

        ValidatorUtils.validateThat(stepRemoved,
                "Unable to find the Signoff configuration for the step with id '%s'",
                stepId
        );

        // The stored result is discarded because delete returns nothing; every users-container
        // check is enabled.
        validateAndStoreBlueprintVersionSignoffConfigurations(blueprintVersionSignoffConfigurations, UsersContainersValidationConfig.buildValidateAll());
    }

    /**
     * Builds the final configuration from the target. Title and description always come from the
     * target. A user who matches a previous user by usersContainer keeps the previous record
     * unchanged, and an unmatched user is stamped with the caller. Example: previous approvers A
     * and B, target approvers B and C, giving B with its old record, then C added by the caller; A
     * is dropped.
     */
    private SignoffConfiguration mergeSignoffConfigurations(
            SignoffConfiguration previousConfiguration,
            SignoffConfiguration targetConfiguration,
            String userIdentifier
    ) {
        SignoffConfiguration finalConfiguration = new SignoffConfiguration();
        finalConfiguration.title = targetConfiguration.title;
        finalConfiguration.description = targetConfiguration.description;

        // The final approver order follows the target's order, and the lookup takes the first
        // previous approver with an equal usersContainer.
        for (SignoffUser targetApprover : targetConfiguration.approvers) {
            // Find the matching users container between previous and target configuration
            Optional<SignoffUser> previousApprover = previousConfiguration
                    .approvers
                    .stream()
                    .filter(user -> user.usersContainer.equals(targetApprover.usersContainer))
                    .findFirst();

            if (previousApprover.isPresent()) {
                // The previous approver has been found in target configuration, just keep the approver as-is
                finalConfiguration.approvers.add(previousApprover.get());
            } else {
                // The target approver is a brand new approver, let's add it to the list
                targetApprover.updateAddedBy(userIdentifier);
                // The target's own SignoffUser object is mutated and reused, not copied.
                finalConfiguration.approvers.add(targetApprover);
            }
        }

        // Feedback groups are matched to previous ones by id; any previous group absent from the
        // target is dropped.
        for (SignoffUsersGroup targetUsersGroup : targetConfiguration.feedbackUsersGroups) {
            SignoffUsersGroup finalUsersGroup = new SignoffUsersGroup();
            finalUsersGroup.id = targetUsersGroup.id;
            finalUsersGroup.title = targetUsersGroup.title;

            Optional<SignoffUsersGroup> previousGroup = previousConfiguration.findFeedbackGroupById(targetUsersGroup.id);

            if (previousGroup.isPresent()) {
                // Users in the previous group are keyed by usersContainer; Collectors.toMap throws
                // IllegalStateException if two of them share an equal usersContainer.
                Map<UsersContainer, SignoffUser> previousGroupsUsersContainers = previousGroup
                        .get()
                        .users
                        .stream()
                        .collect(Collectors.toMap(user -> user.usersContainer, Function.identity()));

                // The feedback users group exists in the previous signoff configuration, let's find the existing user
                // and build the final users group with it
                for (SignoffUser targetUser : targetUsersGroup.users) {
                    // The match relies on the equals and hashCode of UsersContainer.
                    SignoffUser previousSignoffUser = previousGroupsUsersContainers.get(targetUser.usersContainer);
                    if (previousSignoffUser != null) {
                        finalUsersGroup.users.add(previousSignoffUser);
                    } else {
                        targetUser.updateAddedBy(userIdentifier);
                        // A user who is new to an existing group is stamped, just like a new
                        // approver.
                        finalUsersGroup.users.add(targetUser);
                    }
                }
            } else {
                // This is a new feedback users group
                targetUsersGroup.users.forEach(user -> user.updateAddedBy(userIdentifier));
                // Every user of a group that did not exist before is stamped, and those target
                // objects are added as they are.
                finalUsersGroup.users.addAll(targetUsersGroup.users);
            }

            // Groups are added in target order, each with its id and title taken from the target.
            finalConfiguration.feedbackUsersGroups.add(finalUsersGroup);
        }

        return finalConfiguration;
    }

    /**
     * Validation is called before storage, so the store never runs if the validation service
     * throws.
     */
    private BlueprintVersionSignoffConfigurations validateAndStoreBlueprintVersionSignoffConfigurations(
            BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations,
            UsersContainersValidationConfig usersContainersValidationConfig
    ) throws IOException {
        signoffsValidationService.validateBlueprintVersionSignoffConfigurationsAndFixUsersContainers(
                blueprintVersionSignoffConfigurations,
                usersContainersValidationConfig
        );

        return signoffsDataService.storeBlueprintVersionSignoffConfigurations(blueprintVersionSignoffConfigurations);
    }

    private void prepareSignoffConfigurationForImport(
            SignoffConfiguration signoffConfiguration,
            String userIdentifier
    ) {
        // The visitor stamps approvers when it is handed the configuration, and each group's users
        // when it is handed a group.
        signoffConfiguration.accept(new ISignoffConfigurationVisitor() {
            @Override
            public void visit(SignoffConfiguration signoffConfiguration) {
                prepareSignoffUserListForImport(signoffConfiguration.approvers, userIdentifier);
            }

            @Override
            public void visit(SignoffUsersGroup signoffUsersGroup) {
                prepareSignoffUserListForImport(signoffUsersGroup.users, userIdentifier);
            }
        });
    }

    private void prepareSignoffUserListForImport(List<SignoffUser> signoffUserList, String userIdentifier) {
        // CollectionUtils.isNotEmpty is false for both null and empty lists, so a missing list is
        // skipped rather than failing.
        if (CollectionUtils.isNotEmpty(signoffUserList)) {
            signoffUserList.forEach(signoffUser -> signoffUser.updateAddedBy(userIdentifier));
        }
    }

}
