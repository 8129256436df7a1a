/*
 * Builds an export form of a blueprint version from an enriched version, carrying the version
 * itself, its origin version id, status and sign-off configurations. While building, every
 * sign-off user list is narrowed to role-based entries, and the kept entries have their added-by
 * and added-on data cleared. The configuration list, its configurations and the user objects are
 * the same instances held by the enriched version, so this filtering also changes that source.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public class BlueprintVersionExport {
    public BlueprintVersion blueprintVersion;
    public @Nullable String originVersionId;
    public @Nullable BlueprintVersionStatus status;
    public @Nullable List<SignoffConfiguration> signoffsConfigurations;

    @UIModel
    public enum MigrationPathImportBehavior {
        FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION,
        IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION,
        IMPORT_WITHOUT_MIGRATIONS;
    }

    /**
     * Requires a non-null blueprintVersionTrace and, for each configuration, a non-null
     * feedbackUsersGroups list. A null or empty configuration list skips filtering and is exported
     * as is.
     */
    public static BlueprintVersionExport buildFromAndFilterUsers(EnrichedBlueprintVersion enrichedBlueprintVersion) {
        BlueprintVersionExport exBpv = new BlueprintVersionExport();

        exBpv.blueprintVersion = enrichedBlueprintVersion.blueprintVersion;
        exBpv.originVersionId = enrichedBlueprintVersion.blueprintVersionTrace.originVersionId;
        exBpv.status = enrichedBlueprintVersion.blueprintVersionTrace.status;
        exBpv.signoffsConfigurations = enrichedBlueprintVersion.signoffsConfigurations;

        if (CollectionUtils.isNotEmpty(exBpv.signoffsConfigurations)) {
            exBpv.signoffsConfigurations.forEach(signoffConfiguration -> {
                signoffConfiguration.feedbackUsersGroups.forEach(
                    signoffUsersGroup -> {
                        signoffUsersGroup.users = filterSignoffUsersForExport(signoffUsersGroup.users);
                    }
                );

                signoffConfiguration.approvers = filterSignoffUsersForExport(signoffConfiguration.approvers);
            });
        }

        return exBpv;
    }

    /**
     * Keeps only users whose container is a RoleUsersContainer, which also drops null containers
     * because instanceof is false for null. The result is a new list, but the kept user objects
     * are modified in place. A null toFilter throws NullPointerException.
     */
    private static List<SignoffUser> filterSignoffUsersForExport(List<SignoffUser> toFilter) {
        return toFilter.stream().filter(u -> u.usersContainer instanceof RoleUsersContainer)
            .peek(u -> {
                u.addedBy = null;
                u.addedOn = null;
            })
            .collect(Collectors.toList());
    }
}
