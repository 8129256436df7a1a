/*
 * Handles admin operations on sign-off configurations, each identified by a blueprint version and
 * a workflow step. Reads check the govern-management permission and delegate to the sign-off data
 * service. Create, save and import all go through createOrSaveSignoffConfiguration. That method
 * checks permissions, rejects non-editable blueprint versions, confirms that the step exists, and
 * looks up any stored configuration for the step. It then enforces create or update semantics and
 * merges the request with the stored configuration so that existing users keep their addedBy
 * information. Last, it validates and stores the result. Import first stamps every user with the
 * importing user's identifier.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.blueprints.BlueprintVersionsUtils;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.directory.api.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminSignoffConfigurationsService implements IAdminBlueprintVersionSignoffConfigurationsService {

    // region DATA SERVICES

    @Autowired
    private ISignoffsDataService signoffsDataService;

    @Autowired
    private ISignoffsValidationService signoffsValidationService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    // endregion

    // region SERVICES

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    // endregion

    // region SIGNOFFS CONFIGURATIONS

    @Override
    @GHReadonlyTransaction
    public List<SignoffConfiguration> getBlueprintVersionSignoffsConfigurations(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        permissionsService.checkMayManageGovern(authCtx);

        return this.signoffsDataService.listSignoffsConfigurationsByBlueprintVersion(blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public SignoffConfiguration getSignoffConfiguration(AuthCtx authCtx, SignoffConfigurationId signoffConfigurationId) throws IOException, DKUSecurityException {
        permissionsService.checkMayManageGovern(authCtx);

        return this.signoffsDataService.getSignoffConfiguration(signoffConfigurationId);
    }

    @Override
    @GHWriteTransaction
    public SignoffConfiguration saveSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration wantedConfiguration) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        // Update path: creation is false, so a configuration must already exist for the step, and
        // all users-container validations apply.
        return this.createOrSaveSignoffConfiguration(
            authCtx,
            wantedConfiguration,
            false,
            UsersContainersValidationConfig.buildValidateAll()
        );
    }

    @Override
    @GHWriteTransaction
    public SignoffConfiguration importSignoffConfiguration(AuthCtx authCtx,
                                                           SignoffConfiguration signoffConfiguration,
                                                           UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        // createOrSaveSignoffConfiguration repeats this check; it runs here as well so that no
        // preparation happens for a caller without rights.
        permissionsService.checkMayManageGovern(authCtx);

        String userIdentifier = authCtx.getIdentifier();
        // Marks every approver and feedback user as added by the importing user before the merge.
        this.prepareSignoffConfigurationForImport(signoffConfiguration, userIdentifier);

        return this.createOrSaveSignoffConfiguration(
            authCtx,
            signoffConfiguration,
            true,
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
    public SignoffConfiguration createSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration signoffConfiguration) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        // Creation path: a configuration for the same step must not exist yet, and all
        // users-container validations apply.
        return this.createOrSaveSignoffConfiguration(
            authCtx,
            signoffConfiguration,
            true,
            UsersContainersValidationConfig.buildValidateAll()
        );
    }

    private SignoffConfiguration createOrSaveSignoffConfiguration(AuthCtx authCtx, 
																  SignoffConfiguration signoffConfiguration,
																  boolean creation,
																  UsersContainersValidationConfig usersContainersValidationConfig) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
		// All three public write paths depend on these two checks, because save and create do no
		// checks of their own.
		permissionsService.checkMayManageGovern(authCtx);
		checkPermissionsService.checkGovernBlueprintDesignerAllowed();

		SignoffConfigurationId signoffConfigurationId = signoffConfiguration.id;
        // The editability check uses only the id and runs before any data is loaded.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(signoffConfigurationId.blueprintVersionId)) {
            throw new ValidationException("Cannot edit a sign-off configuration for a non-custom blueprint version");
        }

        String userIdentifier = authCtx.getIdentifier();

        // The version is loaded once and used twice. Its workflow definition must contain the
        // requested step. Its stored configurations are searched by step id alone to find the
        // previous configuration, and a null list gives an empty Optional.
        EnrichedBlueprintVersion enrichedBlueprintVersion = this.blueprintsDataService.getBlueprintVersion(signoffConfigurationId.blueprintVersionId);

        // Validate the stepId is valid
        ValidatorUtils.validateThat(
            enrichedBlueprintVersion.blueprintVersion.workflowDefinition.findStepDefinitionById(signoffConfigurationId.stepId).isPresent(),
            "Unable to find the step with id '%s'",
            signoffConfigurationId
        );

        // Retrieve the previous configuration if any
        Optional<SignoffConfiguration> previousConfiguration = Optional.ofNullable(enrichedBlueprintVersion.signoffsConfigurations)
            .flatMap(signoffsConfigurations -> signoffsConfigurations.stream()
                .filter(sc -> Strings.equals(sc.id.stepId, signoffConfigurationId.stepId))
                .findAny()
            );

        if (creation) {
            // If during creation we find a previous configuration, raise
            ValidatorUtils.validateThat(
                !previousConfiguration.isPresent(),
                "Sign-off configuration already exists: " + signoffConfigurationId
            );
        } else {
            // If during an update we do not find a previous configuration, raise
            ValidatorUtils.validateThat(
                previousConfiguration.isPresent(),
                "Sign-off configuration for step not found: " + signoffConfigurationId
            );
        }

        // On creation the previous configuration is an empty one, so no approver or group matches
        // and every user in the request gets addedBy set to the current user.
        SignoffConfiguration newConfiguration = this.mergeSignoffConfigurations(
            previousConfiguration.orElse(new SignoffConfiguration()),
            signoffConfiguration,
            userIdentifier
        );

        // The merged object is built fresh, but its user entries are the previous objects or the
        // request's own objects, not copies.
        return this.validateAndStoreBlueprintVersionSignoffConfigurations(newConfiguration, creation, usersContainersValidationConfig);
    }

    @Override
    @GHWriteTransaction
    public void deleteSignoffConfiguration(AuthCtx authCtx, SignoffConfigurationId signoffConfigurationId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        // Deletion blocks non-editable versions like editing, but does not load the blueprint
        // version or check that the step exists.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(signoffConfigurationId.blueprintVersionId)) {
            throw new ValidationException("Cannot delete a sign-off configuration for a non-custom blueprint version");
        }

        this.signoffsDataService.deleteSignoffConfiguration(signoffConfigurationId);
    }

    /**
     * Builds the configuration to store: scalar fields come from the target, and the target's
     * lists decide which users remain. The target's list order is kept, and users or groups
     * missing from the target are dropped. Matched users keep their previous object, including who
     * added them, and unmatched users are stamped with userIdentifier.
     */
    private SignoffConfiguration mergeSignoffConfigurations(SignoffConfiguration previousConfiguration,
                                                            SignoffConfiguration targetConfiguration,
                                                            String userIdentifier) {
        // Build a new SignoffConfiguration that we will return
        SignoffConfiguration finalConfiguration = new SignoffConfiguration();

        // ID, title & co
        finalConfiguration.id = targetConfiguration.id;
        finalConfiguration.title = targetConfiguration.title;
        finalConfiguration.description = targetConfiguration.description;
        finalConfiguration.mandatory = targetConfiguration.mandatory;
        finalConfiguration.recurrenceConfiguration = targetConfiguration.recurrenceConfiguration;

        // Process approvers - keep the previous approvers if they are still part of the approvers list, otherwise update "addedBy"
        for (SignoffUser targetApprover : targetConfiguration.approvers) {
            // Matching uses usersContainer equality. For example, with previous approvers [A, B]
            // and target approvers [B2, C], where B2 has B's container, the result is [B, C]: B
            // keeps its old addedBy, C gets the current user, and A is removed. If two target
            // entries share a container, both map to the same first previous match.
            Optional<SignoffUser> previousApprover = previousConfiguration.approvers.stream()
                .filter(user -> user.usersContainer.equals(targetApprover.usersContainer))
                .findFirst();

            if (previousApprover.isPresent()) {
                // Keep the previous approver
                finalConfiguration.approvers.add(previousApprover.get());
            } else {
                // Use the new approver and set its "addedBy"
                targetApprover.updateAddedBy(userIdentifier);
                finalConfiguration.approvers.add(targetApprover);
            }
        }

        // Process feedback users groups - update the previous ones if they are still present and match groupId then keep the right users only & update "addedBy" for the new users
        for (SignoffUsersGroup targetUsersGroup : targetConfiguration.feedbackUsersGroups) {
            // Groups are rebuilt with the target's id and title, so a renamed group keeps its
            // previous users as long as its id is unchanged.
            SignoffUsersGroup finalUsersGroup = new SignoffUsersGroup();
            finalUsersGroup.id = targetUsersGroup.id;
            finalUsersGroup.title = targetUsersGroup.title;

            Optional<SignoffUsersGroup> previousGroup = previousConfiguration.findFeedbackGroupById(targetUsersGroup.id);
            if (previousGroup.isPresent()) {
                // Collectors.toMap throws IllegalStateException if the previous group holds two
                // users with equal containers, which aborts the whole merge.
                Map<UsersContainer, SignoffUser> previousGroupsUsersContainers = previousGroup.get().users.stream()
                    .collect(Collectors.toMap(user -> user.usersContainer, Function.identity()));

                for (SignoffUser targetUser : targetUsersGroup.users) {
                    // A lookup keyed by container, so a user kept in the group retains its
                    // previous entry even if the target changed the user's other fields.
                    SignoffUser previousSignoffUser = previousGroupsUsersContainers.get(targetUser.usersContainer);
                    if (previousSignoffUser != null) {
                        // Keep the previous user
                        finalUsersGroup.users.add(previousSignoffUser);
                    } else {
                        // Use the new user and set its "addedBy"
                        targetUser.updateAddedBy(userIdentifier);
                        finalUsersGroup.users.add(targetUser);
                    }
                }
            } else {
                // new group, update "addedBy" for all users and just merge them with the "users" list
                targetUsersGroup.users.forEach(user -> user.updateAddedBy(userIdentifier));
                finalUsersGroup.users.addAll(targetUsersGroup.users);
            }
            finalConfiguration.feedbackUsersGroups.add(finalUsersGroup);
        }

        return finalConfiguration;
    }

    private SignoffConfiguration validateAndStoreBlueprintVersionSignoffConfigurations(SignoffConfiguration signoffConfiguration,
                                                                                       boolean creation,
                                                                                       UsersContainersValidationConfig usersContainersValidationConfig) throws IOException {
        // Validation receives the merged configuration and the per-path validation config, and it
        // runs before storage, so a failure stores nothing.
        this.signoffsValidationService.validateSignoffConfigurationAndFixUsersContainers(
            signoffConfiguration,
            usersContainersValidationConfig
        );
        // The creation flag is forwarded to storage so the data service can tell an insert from an
        // update.
        return this.signoffsDataService.storeSignoffConfiguration(signoffConfiguration, creation);
    }

    private void prepareSignoffConfigurationForImport(SignoffConfiguration signoffConfiguration, String userIdentifier) {
        // The visitor stamps the approver list when it receives the configuration and the users
        // list when it receives a feedback group; accept decides which nodes are visited.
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

    private void prepareSignoffUserListForImport(List<SignoffUser> signoffUserList, String userIdentifier){
        // CollectionUtils.isNotEmpty is false for both null and empty lists, so missing user lists
        // are skipped instead of failing.
        if (CollectionUtils.isNotEmpty(signoffUserList)) {
            signoffUserList.forEach(signoffUser -> signoffUser.updateAddedBy(userIdentifier));
        }
    }
    // endregion

}
