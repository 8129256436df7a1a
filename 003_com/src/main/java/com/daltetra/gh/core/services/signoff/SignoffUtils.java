/*
 * Static helpers for signoff records. The builders create an artifact's initial signoffs from
 * blueprint-version configurations, and other helpers produce identifiers and timestamps. Both
 * builders use signoffConfigurationHolderToSignoff, which gives each new signoff one NOT_STARTED
 * cycle holding its configuration. The remaining methods return predicates that match signoff
 * users by login, role, group or global API key, and SignoffsEventService uses them to pick the
 * entries to strip out when one of those is deleted.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.gh.core.models.signoff.SignoffCycle;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUserAndGroupId;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SignoffUtils {
    /**
     * A random identifier for a new feedback, different from every id in usedUUIDs.
     */
    public static String generateFeedbackId(Set<String> usedUUIDs) {
        // Retries until the random UUID is not in usedUUIDs, and since a collision is extremely
        // unlikely this normally runs once.
        String id;
        do {
            id = UUID.randomUUID().toString();
        } while (usedUUIDs.contains(id));
        return id;
    }

    /**
     * Returns ISO-8601 text that includes the local offset, and every statusDate set in this class
     * comes from this method.
     */
    public static String now() {
        return OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Nullable
    public static ArtifactSignoffs buildInitialArtifactSignoffsFromConfig(
            String artifactId,
            @Nullable BlueprintVersionSignoffConfigurations configurations
    ) {
        // No configuration for the blueprint version means no signoffs object at all, so callers
        // must handle a null result.
        if (configurations == null) {
            return null;
        }
        ArtifactSignoffs artifactSignoffs = new ArtifactSignoffs();
        artifactSignoffs.artifactId = artifactId;
        // Builds one signoff per holder in holder order, setting only stepId and the first cycle,
        // not signoffId or status.
        artifactSignoffs.signoffs = configurations.signoffConfigurationHolders.stream()
                .map(SignoffUtils::signoffConfigurationHolderToSignoff)
                .collect(Collectors.toList());
        return artifactSignoffs;
    }

    /**
     * One NOT_STARTED signoff per configuration, in list order, keyed by the artifact and the
     * configuration's step.
     */
    public static List<Signoff> buildInitialSignoffsFromConfig(String artifactId, List<SignoffConfiguration> configurations) {
        // Each configuration is wrapped in a temporary holder so the shared converter can build
        // the cycle, and the signoff-level fields are then filled on top.
        return configurations.stream().map(configuration -> {
            SignoffConfigurationHolder holder = new SignoffConfigurationHolder();
            holder.stepId = configuration.id.stepId;
            holder.signoffConfiguration = configuration;
            Signoff signoff = signoffConfigurationHolderToSignoff(holder);
            // The id comes from the artifact and the configuration's step, so two configurations
            // with the same step id yield the same signoff id.
            signoff.signoffId = SignoffId.build(artifactId, configuration.id.stepId);
            signoff.configuration = configuration;
            // Both the signoff and its first cycle start as NOT_STARTED, each stamped by its own
            // now() call.
            signoff.status = Signoff.SignoffStatus.NOT_STARTED;
            signoff.statusDate = now();
            return signoff;
        }).collect(Collectors.toList());
    }

    /**
     * The cycle holds a reference to the holder's configuration object itself, so edits made
     * through the cycle act on that same instance.
     */
    private static Signoff signoffConfigurationHolderToSignoff(SignoffConfigurationHolder signoffConfigurationHolder) {
        Signoff s = new Signoff();
        s.stepId = signoffConfigurationHolder.stepId;
        SignoffCycle cycle = new SignoffCycle();
        cycle.configuration = signoffConfigurationHolder.signoffConfiguration;
        cycle.status = SignoffCycle.SignoffCycleStatus.NOT_STARTED;
        cycle.statusDate = now();
        s.cycles.add(cycle);
        return s;
    }

    /**
     * Compares both login and group id with null-safe equality, so an entry whose group id is null
     * matches an email user built without a group.
     */
    public static Predicate<SignoffUserAndGroupId> userLoginAndGroupIdAreEquals(SignoffNotificationService.SignoffEmailUser signoffEmailUser) {
        return signoffUserAndGroupId -> StringUtils.equals(
                signoffUserAndGroupId.userLogin,
                signoffEmailUser.userLogin) && StringUtils.equals(signoffUserAndGroupId.groupId,
                signoffEmailUser.groupId);
    }

    public static Predicate<SignoffUser> userUsersContainerContainsUser(String userLogin) {
        return user -> {
            // A null login never matches. In the role, group and key predicates below, a null id
            // does match a container whose id is also null.
            if (userLogin == null || user == null) {
                return false;
            }
            // Other container kinds are never matched, so deleting a user leaves role, group and
            // key entries with the same text untouched.
            if (!(user.usersContainer instanceof UserUsersContainer)) {
                return false;
            }
            return StringUtils.equals(userLogin, ((UserUsersContainer) user.usersContainer).login);
        };
    }

    /**
     * Same shape as the user predicate, but it matches only RoleUsersContainer entries, compared
     * by role id.
     */
    public static Predicate<SignoffUser> roleUsersContainerContainsRoleId(String roleId) {
        return user -> {
            if (user == null) {
                return false;
            }
            if (!(user.usersContainer instanceof RoleUsersContainer)) {
                return false;
            }
            return StringUtils.equals(roleId, ((RoleUsersContainer) user.usersContainer).roleId);
        };
    }

    /**
     * Matches only GroupUsersContainer entries, compared by group name.
     */
    public static Predicate<SignoffUser> groupUsersContainerContainsGroupName(String groupName) {
        return user -> {
            if (user == null) {
                return false;
            }
            if (!(user.usersContainer instanceof GroupUsersContainer)) {
                return false;
            }
            return StringUtils.equals(groupName, ((GroupUsersContainer) user.usersContainer).groupName);
        };
    }

    /**
     * Matches only GlobalAPIKeyUsersContainer entries whose key id equals globalAPIKeyId, and null
     * users give false.
     */
    public static Predicate<SignoffUser> globalApikeyUsersContainerContainsApiKeyId(String globalAPIKeyId) {
        return user -> {
            if (user == null) {
                return false;
            }
            if (!(user.usersContainer instanceof GlobalAPIKeyUsersContainer)) {
                return false;
            }
            return StringUtils.equals(globalAPIKeyId, ((GlobalAPIKeyUsersContainer) user.usersContainer).globalAPIKeyId);
        };
    }
}
