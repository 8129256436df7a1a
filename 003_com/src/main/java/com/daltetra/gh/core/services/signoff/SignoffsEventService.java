/*
 * Removes references to a deleted user, role, group or global API key from signoff configurations.
 * It edits both the blueprint-version configurations and the configurations held in artifact
 * signoff cycles. Each delete handler builds a matching predicate with SignoffUtils and passes the
 * deleted id along as a keyword for narrowing the artifact lookup. Containers are edited in place
 * and written back only when at least one approver or feedback user was removed from them.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SignoffsEventService implements ISignoffsEventService {
    @Autowired
    private ISignoffsDataService signoffsDataService;

    @Override
    @GHMandatoryTransaction
    public void onUserDelete(String login) throws IOException {
        // The login serves both as the predicate's match value and as the search token for
        // artifact signoffs.
        removeSignoffUsersFromAllSignoffItems(SignoffUtils.userUsersContainerContainsUser(login), login);
    }

    @Override
    @GHMandatoryTransaction
    public void onRoleDelete(String roleId) throws IOException {
        removeSignoffUsersFromAllSignoffItems(SignoffUtils.roleUsersContainerContainsRoleId(roleId), roleId);
    }

    @Override
    @GHMandatoryTransaction
    public void onGroupDelete(String groupName) throws IOException {
        removeSignoffUsersFromAllSignoffItems(SignoffUtils.groupUsersContainerContainsGroupName(groupName), groupName);
    }

    @Override
    @GHMandatoryTransaction
    public void onGlobalAPIKeyDelete(String globalAPIKeyId) throws IOException {
        removeSignoffUsersFromAllSignoffItems(SignoffUtils.globalApikeyUsersContainerContainsApiKeyId(globalAPIKeyId), globalAPIKeyId);
    }

    private void removeSignoffUsersFromAllSignoffItems(
            Predicate<SignoffUser> shouldRemoveUser,
            String keywordArtifactFilter
    ) throws IOException {
        // Every blueprint-version configuration set is loaded and checked, with no narrowing by
        // keyword.
        List<BlueprintVersionSignoffConfigurations> allSignoffConfigurations = signoffsDataService.listBlueprintVersionSignoffConfigurations();
        for (BlueprintVersionSignoffConfigurations signoffConfigurations : allSignoffConfigurations) {
            // The filter mutates each configuration as a side effect, and count() drives the
            // stream over all of them. A short-circuiting terminal such as anyMatch would stop
            // early and leave later configurations unedited.
            long nbModified = signoffConfigurations.signoffConfigurationHolders.stream()
                    .map(configurationHolder -> configurationHolder.signoffConfiguration)
                    .filter(configuration -> removePotentialSignoffUserFromSignoffConfiguration(configuration, shouldRemoveUser))
                    .count();
            // Only containers with at least one removal are written, so untouched ones cost no
            // store call.
            if (nbModified > 0) {
                signoffsDataService.storeBlueprintVersionSignoffConfigurations(signoffConfigurations);
            }
        }

        // Unlike the configurations above, artifact signoffs are first narrowed by the keyword,
        // and the predicate then runs on the configuration of each of their cycles.
        List<ArtifactSignoffs> allArtifactsSignoffs = signoffsDataService.fastListArtifactSignoffsContaining(keywordArtifactFilter);
        for (ArtifactSignoffs artifactsSignoffs : allArtifactsSignoffs) {
            // Flattens to every cycle of every signoff, so all cycles are cleaned and not only the
            // latest one.
            long nbModified = artifactsSignoffs.signoffs.stream()
                    .flatMap(signoff -> signoff.cycles.stream())
                    .filter(signoffCycle -> removePotentialSignoffUserFromSignoffConfiguration(signoffCycle.configuration, shouldRemoveUser))
                    .count();
            if (nbModified > 0) {
                signoffsDataService.storeArtifactSignoffs(artifactsSignoffs);
            }
        }
    }

    private boolean removePotentialSignoffUserFromSignoffConfiguration(
            SignoffConfiguration signoffConfiguration,
            Predicate<SignoffUser> shouldRemoveUser
    ) {
        boolean modified = false;
        // Builds and assigns new lists instead of removing in place. For example, approvers [u1,
        // u2, r1] with u2 matching become [u1, r1], and the size drop from 3 to 2 marks the
        // configuration as modified.
        List<SignoffUser> filteredApprovers = signoffConfiguration.approvers.stream()
                .filter(shouldRemoveUser.negate())
                .collect(Collectors.toList());
        modified |= filteredApprovers.size() != signoffConfiguration.approvers.size();
        signoffConfiguration.approvers = filteredApprovers;

        // Each feedback group is filtered the same way, and |= keeps modified true once any list
        // has shrunk. Groups left with no users are kept rather than dropped.
        for (SignoffUsersGroup feedbackUser : signoffConfiguration.feedbackUsersGroups) {
            List<SignoffUser> filteredUsers = feedbackUser.users.stream()
                    .filter(shouldRemoveUser.negate())
                    .collect(Collectors.toList());
            modified |= filteredUsers.size() != feedbackUser.users.size();
            feedbackUser.users = filteredUsers;
        }

        return modified;
    }
}
