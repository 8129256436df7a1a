/*
 * Keeps governance system artifacts in step with the platform's users, groups and global API keys,
 * and cleans up references when one of them is deleted. Each sync method loads the live entities
 * and the stored mappings, both keyed by the same identifier. It upserts an artifact name for
 * every live entity through updateArtifactName, archives the artifacts of mappings whose entity is
 * gone, then deletes stale mappings and stores new ones. The three delete handlers strip matching
 * containers from every blueprint's role assignment rules, saving only the changed ones, and then
 * forward the event to the sign-off service. The display method resolves referenced identities
 * inside read transactions.
 */
package com.daltetra.gh.core.services.security.mappings;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;
import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.PublicGlobalAPIKey;
import com.daltetra.gh.core.models.security.PublicGroup;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.models.security.mappings.GlobalAPIKeyMapping;
import com.daltetra.gh.core.models.security.mappings.GroupMapping;
import com.daltetra.gh.core.models.security.mappings.UserMapping;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.signoff.ISignoffsEventService;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.security.mappings.IGlobalAPIKeyMappingDAO;
import com.daltetra.gh.core.storage.security.mappings.IGroupMappingDAO;
import com.daltetra.gh.core.storage.security.mappings.IUserMappingDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsersMappingsService implements IUsersMappingsService {

    private static final DKULogger logger = DKULogger.getLogger("gh.service.users-mappings");

    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private PublicAPIKeysService publicAPIKeysService;
    @Autowired
    private IUserMappingDAO userMappingDAO;
    @Autowired
    private IGroupMappingDAO groupMappingDAO;
    @Autowired
    private IGlobalAPIKeyMappingDAO globalAPIKeyMappingDAO;
    @Autowired
    private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;
    @Autowired
    private ISystemArtifactService systemArtifactService;
    @Autowired
    private ISignoffsEventService signoffsEventService;

    @Override
    @GHWriteTransaction
    public void syncUserMappings() throws IOException {
        // Requires a read-write transaction to be attached to the current context before any of
        // the reads and writes below.
        TransactionContext.assertAttachedRWTransaction();

        // Collectors.toMap throws IllegalStateException on a duplicate key, so this relies on
        // logins being unique, both among users and among stored user mappings on the next line.
        final Map<String, UsersDAO.User> usersMap = usersDAO.listUsersUnsafe().stream().collect(Collectors.toMap(u -> u.login, Function.identity()));
        final Map<String, UserMapping> existingUserMappingsMap = userMappingDAO.listUserMappings().stream().collect(Collectors.toMap(um -> um.userLogin, Function.identity()));

        // Mappings whose login matches no live user are stale. For example, mappings for alice and
        // bob with only alice live yields [bob], whose artifact is archived and whose mapping is
        // removed.
        final List<UserMapping> usersToDelete = existingUserMappingsMap.values().stream().filter(userMapping -> !usersMap.containsKey(userMapping.userLogin)).collect(Collectors.toList());
        final List<UserMapping> usersToAdd = new ArrayList<>();

        // Every live user has its artifact name refreshed from its display name. If a mapping
        // already exists, its artifact id is reused; otherwise a new user artifact is created and
        // its id is kept for a new mapping.
        for (UsersDAO.User user : usersMap.values()) {
            final UserMapping existingUser = existingUserMappingsMap.get(user.login);

            if (existingUser != null) {
                //update name
                updateArtifactName(existingUser.artifactId, user.displayName, SystemProvidedConstants.USER);
            } else {
                //create system artifact
                final String createdArtifactId = updateArtifactName(null, user.displayName, SystemProvidedConstants.USER);
                // New mappings are only collected here and are persisted in one batch at the end
                // of the method.
                usersToAdd.add(UserMapping.build(user.login, createdArtifactId));
            }
        }

        for (UserMapping userToDelete : usersToDelete) {
            //archive artifacts
            final String artifactId = userToDelete.artifactId;
            // A failure to archive one artifact is logged and skipped, so the remaining artifacts
            // are still processed and the stale mapping is deleted regardless.
            try {
                final EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
                // The artifact is kept and stored with its archived flag set, rather than removed.
                enrichedArtifact.artifact.status.archived =  true;
                artifactsDataService.storeArtifact(enrichedArtifact, false);
            } catch (IOException e) {
                logger.warn("Failed to archive the user artifact " + artifactId, e);
            }
        }

        // Deletions run before creations. A login is never both stale and new in the same run,
        // because stale entries have an existing mapping and new entries have none.
        userMappingDAO.deleteUserMappings(usersToDelete);
        userMappingDAO.createUserMappings(usersToAdd);
    }

    @Override
    @GHWriteTransaction
    public void syncGroupMappings() throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        // Same reconciliation as for users, keyed by group name; group artifacts are named with
        // the group name itself.
        final Map<String, UsersDAO.Group> groupsMap = usersDAO.listGroupsUnsafe().stream().collect(Collectors.toMap(g -> g.name, Function.identity()));
        final Map<String, GroupMapping> existingGroupMappingsMap = groupMappingDAO.listGroupMappings().stream().collect(Collectors.toMap(gm -> gm.groupName, Function.identity()));

        // For example, stored mappings for teamA and teamB with only teamA still present yields
        // [teamB].
        final List<GroupMapping> groupsToDelete = existingGroupMappingsMap.values().stream().filter(groupMapping -> !groupsMap.containsKey(groupMapping.groupName)).collect(Collectors.toList());
        final List<GroupMapping> groupMappingsToAdd = new ArrayList<>();

        for (UsersDAO.Group group : groupsMap.values()) {
            final GroupMapping groupMapping = existingGroupMappingsMap.get(group.name);

            if (groupMapping != null) {
                //update name
                updateArtifactName(groupMapping.artifactId, group.name, SystemProvidedConstants.GROUP);
            } else {
                //create system artifact
                final String createdArtifactId = updateArtifactName(null, group.name, SystemProvidedConstants.GROUP);
                groupMappingsToAdd.add(GroupMapping.build(group.name, createdArtifactId));
            }
        }

        for (GroupMapping groupToDelete : groupsToDelete) {
            //archive artifacts
            final String artifactId = groupToDelete.artifactId;
            // As with users, an archive failure is logged and the loop continues to the next stale
            // group.
            try {
                final EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
                enrichedArtifact.artifact.status.archived = true;
                artifactsDataService.storeArtifact(enrichedArtifact, false);
            } catch (IOException e) {
                logger.warn("Failed to archive the group artifact " + artifactId, e);
            }
        }

        // Stale group mappings are removed even if archiving their artifact failed above.
        groupMappingDAO.deleteGroupMappings(groupsToDelete);
        groupMappingDAO.createGroupMappings(groupMappingsToAdd);
    }

    @Override
    @GHWriteTransaction
    public void syncGlobalAPIKeyMappings() throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        // API keys are keyed by id, and their artifacts are named after the key's label; duplicate
        // ids would make toMap throw.
        final Map<String, AbstractGlobalScopePublicAPIKey> globalAPIKeysMap = publicAPIKeysService.listGlobalAPIKeys().stream().collect(Collectors.toMap(a -> a.id, Function.identity()));
        final Map<Object, GlobalAPIKeyMapping> existingGlobalAPIKeyMappingMap = globalAPIKeyMappingDAO.listGlobalAPIKeyMappings().stream().collect(Collectors.toMap(km -> km.apiKeyId, Function.identity()));

        final List<GlobalAPIKeyMapping> globalAPIKeysToDelete = existingGlobalAPIKeyMappingMap.values().stream().filter(
            globalAPIKeyMapping -> !globalAPIKeysMap.containsKey(globalAPIKeyMapping.apiKeyId)).collect(Collectors.toList());
        final List<GlobalAPIKeyMapping> globalAPIKeysToAdd = new ArrayList<>();

        // An existing mapping has its artifact renamed to the current label; a key without a
        // mapping gets a new artifact and a pending mapping.
        for (AbstractGlobalScopePublicAPIKey globalScopePublicAPIKey: globalAPIKeysMap.values()) {
            final GlobalAPIKeyMapping existingGlobalAPIKeyMapping = existingGlobalAPIKeyMappingMap.get(globalScopePublicAPIKey.id);

            if (existingGlobalAPIKeyMapping != null) {
                //update name
                updateArtifactName(existingGlobalAPIKeyMapping.artifactId, globalScopePublicAPIKey.label, SystemProvidedConstants.GLOBAL_API_KEY);
            } else {
                //create system artifact
                final String createdArtifactId = updateArtifactName(null, globalScopePublicAPIKey.label, SystemProvidedConstants.GLOBAL_API_KEY);
                globalAPIKeysToAdd.add(GlobalAPIKeyMapping.build(globalScopePublicAPIKey.id, createdArtifactId));
            }
        }

        for (GlobalAPIKeyMapping globalAPIKeyMapping : globalAPIKeysToDelete) {
            //archive artifacts
            final String artifactId = globalAPIKeyMapping.artifactId;
            // A failed archive for one stale key is logged, and its mapping is still deleted
            // below.
            try {
                final EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
                enrichedArtifact.artifact.status.archived = true;
                artifactsDataService.storeArtifact(enrichedArtifact, false);
            } catch (IOException e) {
                logger.warn("Failed to archive the Global API Key artifact " + artifactId, e);
            }
        }

        globalAPIKeyMappingDAO.deleteGlobalAPIKeyMappings(globalAPIKeysToDelete);
        globalAPIKeyMappingDAO.createGlobalAPIKeyMappings(globalAPIKeysToAdd);
    }

    /**
     * Update the artifact name or create new artifact with the provided name in the specified blueprint
     * @return the artifact id
     */
    private String updateArtifactName(@Nullable String existingArtifactId, String artifactName, SingleSystemProvidedEnrichedBlueprint providedEnrichedBlueprint) throws IOException {
        // With a null id, a new artifact is created in the blueprint's single default version.
        // Otherwise, the existing artifact is patched. The patch function only assigns the name.
        EnrichedArtifact storedEnrichedArtifact = systemArtifactService.upsertPatchSystemArtifact(
                existingArtifactId,
                providedEnrichedBlueprint.getSingleDefaultBlueprintVersionId(),
                enrichedArtifact -> enrichedArtifact.artifact.name = artifactName,
                null);
        // Returning the stored artifact's id lets the sync methods record it in new mappings.
        return storedEnrichedArtifact.artifact.id;
    }

    @Override
    public void setUserGroupGlobalAPIKeyInfoToUIArtifact(UIArtifact uiArtifact, EnrichedArtifactDetails enrichedArtifactDetails) throws IOException {
        // The three checks are independent, so any combination of user, group and API key can be
        // filled in. isNotBlank skips null, empty and whitespace-only values.
        if (StringUtils.isNotBlank(enrichedArtifactDetails.userLogin)) {
            // retrieveOrBeginRead supplies the read transaction for this lookup, and the resource
            // is closed when the block exits.
            try (Transaction transaction = transactionService.retrieveOrBeginRead()) {
                uiArtifact.uiArtifactDetails.user = usersDAO.getPublicUser(enrichedArtifactDetails.userLogin);
            }
        }

        if (StringUtils.isNotBlank(enrichedArtifactDetails.groupName)) {
            final UsersDAO.Group group;
            // Only the lookup runs inside the transaction; the conversion to PublicGroup happens
            // after it closes.
            try (Transaction transaction = transactionService.retrieveOrBeginRead()) {
                group = usersDAO.getGroupUnsafe(enrichedArtifactDetails.groupName);
            }
            if (group == null) {
                logger.warn("Cannot find Group: " + enrichedArtifactDetails.groupName);
            } else {
                uiArtifact.uiArtifactDetails.group = PublicGroup.fromGroup(group);
            }
        }

        if (StringUtils.isNotBlank(enrichedArtifactDetails.globalAPIKeyId)) {
            final List<AbstractGlobalScopePublicAPIKey> listGlobalAPIKeys;
            try (Transaction transaction = transactionService.retrieveOrBeginRead()) {
                // Global API keys are found by listing all of them and filtering by id, so the
                // cost grows with the number of keys.
                listGlobalAPIKeys = publicAPIKeysService.listGlobalAPIKeys();
            }
            // StringUtils.equals is null-safe, so a key with a null id never matches and causes no
            // error.
            final Optional<AbstractGlobalScopePublicAPIKey> apiKey = listGlobalAPIKeys.stream().filter(apikey -> StringUtils.equals(apikey.id, enrichedArtifactDetails.globalAPIKeyId)).findAny();
            if (!apiKey.isPresent()) {
                logger.warn("Cannot find Global API Key: " + enrichedArtifactDetails.globalAPIKeyId);
            } else {
                uiArtifact.uiArtifactDetails.globalAPIKey = PublicGlobalAPIKey.build(apiKey.get());
            }
        }
    }

    @Override
    @GHWriteTransaction
    public void onUserDelete(String login) throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        // Every blueprint's role assignments are scanned, because any rule in any blueprint may
        // reference the deleted user.
        List<BlueprintRoleAssignments> blueprintRoleAssignmentsList = blueprintRoleAssignmentsDAO.list();
        for (BlueprintRoleAssignments blueprintRoleAssignments : blueprintRoleAssignmentsList) {
            boolean hasChanged = false;
            // Each map entry holds a list of rules, and each rule holds an ordered list of user
            // containers that is edited in place.
            for (Map.Entry<String,List<RoleAssignmentsRule>> entry : blueprintRoleAssignments.roleAssignmentsRules.entrySet()) {
                for (RoleAssignmentsRule rar : entry.getValue()) {
                    for (int i=0; i<rar.userContainers.size(); ++i) {
                        UsersContainer userContainer = rar.userContainers.get(i);
                        // Only user containers are compared, so a group or API key container
                        // carrying the same string is left alone.
                        if (userContainer instanceof UserUsersContainer) {
                            UserUsersContainer userUsersContainer = (UserUsersContainer)userContainer;
                            if (StringUtils.equals(login, userUsersContainer.login)) {
                                // Decrementing i after the removal makes the loop re-check the
                                // element that shifted into slot i. For example, with [alice,
                                // alice, bob], index 0 is removed twice, then bob at index 0 is
                                // kept.
                                rar.userContainers.remove(i--);
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            // Blueprints with no matching container are not written back.
            if (hasChanged) {
                blueprintRoleAssignmentsDAO.save(blueprintRoleAssignments);
            }
        }

        // Sign-off cleanup runs after all role assignments are updated, under the same attached
        // transaction.
        signoffsEventService.onUserDelete(login);
    }

    @Override
    @GHWriteTransaction
    public void onGroupDelete(String groupName) throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        // Same scan as onUserDelete, but matching group containers by group name.
        List<BlueprintRoleAssignments> blueprintRoleAssignmentsList = blueprintRoleAssignmentsDAO.list();
        for (BlueprintRoleAssignments blueprintRoleAssignments : blueprintRoleAssignmentsList) {
            boolean hasChanged = false;
            for (Map.Entry<String,List<RoleAssignmentsRule>> entry : blueprintRoleAssignments.roleAssignmentsRules.entrySet()) {
                for (RoleAssignmentsRule rar : entry.getValue()) {
                    for (int i=0; i<rar.userContainers.size(); ++i) {
                        UsersContainer userContainer = rar.userContainers.get(i);
                        // Only group containers are candidates, and names are compared exactly and
                        // case-sensitively.
                        if (userContainer instanceof GroupUsersContainer) {
                            GroupUsersContainer groupUsersContainer = (GroupUsersContainer)userContainer;
                            if (StringUtils.equals(groupName, groupUsersContainer.groupName)) {
                                // Stepping the index back keeps adjacent duplicates of the same
                                // group from being skipped.
                                rar.userContainers.remove(i--);
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            // Only blueprints that lost at least one container are saved.
            if (hasChanged) {
                blueprintRoleAssignmentsDAO.save(blueprintRoleAssignments);
            }
        }

        // The deleted group is then passed to the sign-off service for its own cleanup.
        signoffsEventService.onGroupDelete(groupName);
    }

    @Override
    @GHWriteTransaction
    public void onGlobalAPIKeyDelete(String globalAPIKeyId) throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        // Same scan again, but matching global API key containers by key id.
        List<BlueprintRoleAssignments> blueprintRoleAssignmentsList = blueprintRoleAssignmentsDAO.list();
        for (BlueprintRoleAssignments blueprintRoleAssignments : blueprintRoleAssignmentsList) {
            boolean hasChanged = false;
            for (Map.Entry<String,List<RoleAssignmentsRule>> entry : blueprintRoleAssignments.roleAssignmentsRules.entrySet()) {
                for (RoleAssignmentsRule rar : entry.getValue()) {
                    for (int i=0; i<rar.userContainers.size(); ++i) {
                        UsersContainer userContainer = rar.userContainers.get(i);
                        if (userContainer instanceof  GlobalAPIKeyUsersContainer) {
                            GlobalAPIKeyUsersContainer globalApiKeyUsersContainer = (GlobalAPIKeyUsersContainer)userContainer;
                            if (StringUtils.equals(globalAPIKeyId, globalApiKeyUsersContainer.globalAPIKeyId)) {
                                // As above, stepping back after the removal keeps consecutive
                                // matching containers from being missed.
                                rar.userContainers.remove(i--);
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            if (hasChanged) {
                // Unchanged blueprints are not written back.
                blueprintRoleAssignmentsDAO.save(blueprintRoleAssignments);
            }
        }

        // The sign-off service is notified last, after every blueprint has been updated.
        signoffsEventService.onGlobalAPIKeyDelete(globalAPIKeyId);
    }
}
