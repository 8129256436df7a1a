/*
 * Validates the users, groups, global API keys and roles that signoff objects refer to, through
 * the shared users container validation service. For artifact signoffs, a visitor gathers the
 * references and the service checks them. For blueprint version signoff configurations, the
 * service instead returns, under the given config, the references to remove. Each holder's
 * configuration is then rewritten so its approver list and group user lists keep only signoff
 * users whose container is not in that set.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.services.validation.extractor.UsersContainersExtraction;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.validation.validators.ArtifactSignoffsValidator;
import com.daltetra.gh.core.services.validation.validators.BlueprintVersionSignoffConfigurationsValidator;
import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;
import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that validates users containers (users, groups)
 * present in references signoffconfigurations objects.
 */
@Service
public class SignoffsValidationService implements ISignoffsValidationService {
    @Autowired
    private IUsersContainerValidationService usersContainerValidationService;

    @Override
    public void validateArtifactSignoffs(ArtifactSignoffs artifactSignoffs) throws IOException {
        final ArtifactSignoffsValidator validator = new ArtifactSignoffsValidator();
        artifactSignoffs.accept(validator);
        // validate is called without a config, and nothing in artifactSignoffs is rewritten
        // afterwards.
        usersContainerValidationService.validate(validator.signoffConfigurationValidator.usersContainersExtraction);
    }

    @Override
    public void validateBlueprintVersionSignoffConfigurationsAndFixUsersContainers(
            final BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations,
            final UsersContainersValidationConfig usersContainersValidationConfig) throws IOException {

        final BlueprintVersionSignoffConfigurationsValidator validator = new BlueprintVersionSignoffConfigurationsValidator();
        blueprintVersionSignoffConfigurations.accept(validator);
        // toDelete holds the logins, group names, global API key ids and role ids that the service
        // reports for removal under the given config; its sets are read by the filtering below.
        final UsersContainersExtraction toDelete = usersContainerValidationService.validate(
                validator.signoffConfigurationValidator.usersContainersExtraction,
                usersContainersValidationConfig);

        // A null or empty holder list skips the fix-up and leaves the configurations untouched.
        if (CollectionUtils.isNotEmpty(blueprintVersionSignoffConfigurations.signoffConfigurationHolders)) {
            for (SignoffConfigurationHolder signoffConfigurationHolder : blueprintVersionSignoffConfigurations.signoffConfigurationHolders) {
                fixUsersContainers(signoffConfigurationHolder.signoffConfiguration, toDelete);
            }
        }
    }

    /**
     * Both the configuration's approvers and each visited SignoffUsersGroup's users are replaced
     * by newly filtered lists, not edited in place.
     */
    private void fixUsersContainers(final SignoffConfiguration signoffConfiguration,
                                    final UsersContainersExtraction toDelete) {
        signoffConfiguration.accept(new ISignoffConfigurationVisitor() {
            @Override
            public void visit(SignoffConfiguration signoffConfiguration) {
                signoffConfiguration.approvers = deleteMissingSignoffUsers(signoffConfiguration.approvers, toDelete);
            }

            @Override
            public void visit(SignoffUsersGroup signoffUsersGroup) {
                signoffUsersGroup.users = deleteMissingSignoffUsers(signoffUsersGroup.users, toDelete);
            }
        });
    }

    /**
     * Keeps a signoff user only when its container's key is absent from the matching toDelete set.
     * For example, with toDelete.logins holding "u1", the list [user u1, group g1, null] becomes
     * [group g1], provided "g1" is not in groupNames.
     */
    private List<SignoffUser> deleteMissingSignoffUsers(List<SignoffUser> signoffUserList, final UsersContainersExtraction toDelete) {
        if (CollectionUtils.isNotEmpty(signoffUserList)) {
            return signoffUserList.stream().filter(signoffUser -> {
                if (signoffUser != null && signoffUser.usersContainer != null) {
                    // A mutable holder is needed because the anonymous visitor can only capture
                    // effectively final locals. It starts false, so a container that no visit
                    // method sets is dropped.
                    final AtomicBoolean keep = new AtomicBoolean(false);
                    signoffUser.usersContainer.accept(new IUsersContainerVisitor() {
                        @Override
                        public void visit(UserUsersContainer userUsersContainer) {
                            keep.set(!toDelete.logins.contains(userUsersContainer.login));
                        }

                        @Override
                        public void visit(GroupUsersContainer groupUsersContainer) {
                            keep.set(!toDelete.groupNames.contains(groupUsersContainer.groupName));
                        }

                        @Override
                        public void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
                            keep.set(!toDelete.globalAPIKeyIds.contains(globalAPIKeyUsersContainer.globalAPIKeyId));
                        }

                        @Override
                        public void visit(RoleUsersContainer roleUsersContainer) {
                            keep.set(!toDelete.roleIds.contains(roleUsersContainer.roleId));
                        }
                    });
                    return keep.get();
                }
                // Null entries and entries without a container are removed.
                return false;
            }).collect(Collectors.toList());
        }
        // A null or empty input list yields Collections.emptyList(), which is immutable, so the
        // field it replaces cannot be added to afterwards.
        return Collections.emptyList();
    }
}
