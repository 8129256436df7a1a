/*
 * Records which groups of Impala settings an override JSON object specifies, then merges a base
 * and an override using those records. fromJsonObject sets one flag per group when its key is
 * present with a non-null value. apply reads the flags to decide which fields to take from the
 * override, and everything else comes from a deep copy of the base. The flags hold no values, so
 * apply is only as accurate as the JSON the mask was built from.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class ImpalaOverrideMask {
    public boolean enabled;
    /**
     * One flag for the whole connection group copied in apply, set only from the useURL key.
     */
    public boolean jdbc;
    public boolean preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes;
    public boolean additionalUserToGrantAccessToWhenImpersonating;
    public boolean engineCreationSettings;

    /**
     * A null settings object yields a mask with every flag false, which makes apply return an
     * unchanged copy of the base. Otherwise enabled is set no matter which keys are present.
     */
    public static ImpalaOverrideMask fromJsonObject(JsonObject settings) {
        ImpalaOverrideMask mask = new ImpalaOverrideMask();
        if (settings == null) {
            return mask;
        }
        mask.enabled = true;

        // The presence of useURL alone turns on the whole connection group. For example,
        // {"useURL": false} sets jdbc, while {"useURL": null} or a missing key leaves it false,
        // and no other connection key is checked.
        if (settings.has("useURL") && !settings.get("useURL").isJsonNull()) {
            mask.jdbc = true;
        }
        if (settings.has("additionalUserToGrantAccessToWhenImpersonating") && !settings.get("additionalUserToGrantAccessToWhenImpersonating").isJsonNull()) {
            mask.additionalUserToGrantAccessToWhenImpersonating = true;
        }
        if (settings.has("engineCreationSettings") && !settings.get("engineCreationSettings").isJsonNull()) {
            mask.engineCreationSettings = true;
        }
        if (settings.has("preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes") && !settings.get("preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes").isJsonNull()) {
            mask.preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes = true;

        }

        return mask;
    }

    public ImpalaSettings apply(ImpalaSettings base, ImpalaSettings overrides) {
        // Deep-copying first leaves base unmodified, so the same base can be merged with several
        // overrides.
        ImpalaSettings overriden = JSON.deepCopy(base);

        if (!enabled)
            return overriden;

        // Once the mask is enabled, enabled always comes from overrides, even when no other group
        // is flagged.
        overriden.enabled = overrides.enabled;

        if (jdbc) {
            // These seventeen fields move together as one group. They are assigned from overrides
            // without copying, so the result and overrides then refer to the same values.
            overriden.connectionProperties = overrides.connectionProperties;
            overriden.datanodes = overrides.datanodes;
            overriden.port = overrides.port;
            overriden.principal = overrides.principal;
            overriden.useSimbaDriver = overrides.useSimbaDriver;
            overriden.useURL = overrides.useURL;
            overriden.displayedUrl = overrides.displayedUrl;
            overriden.url = overrides.url;
            overriden.driver = overrides.driver;
            overriden.authBehavior = overrides.authBehavior;
            overriden.password = overrides.password;
            overriden.user = overrides.user;
            overriden.credentialsMode = overrides.credentialsMode;
            overriden.isSelfSigned = overrides.isSelfSigned;
            overriden.trustStorePassword = overrides.trustStorePassword;
            overriden.trustStorePath = overrides.trustStorePath;
            overriden.useSsl = overrides.useSsl;
        }

        if (preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes) {
            overriden.preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes = overrides.preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes;
        }

        if (additionalUserToGrantAccessToWhenImpersonating) {
            overriden.additionalUserToGrantAccessToWhenImpersonating = overrides.additionalUserToGrantAccessToWhenImpersonating;
        }

        if (engineCreationSettings) {
            overriden.engineCreationSettings = overrides.engineCreationSettings;
        }

        return overriden;
    }

}
