package com.daltetra.gh.core.models.configuration;

/**
 * Internal settings of this Govern database: reload-db sets databaseImportedFromDiagnosis when the
 * database comes from a diagnosis dump, so hooks and actions don't run on it.
 */
public class DkuInternalSettingsGovernConfiguration extends GovernConfiguration {

    public static final String TYPE = "dku-internal-settings";

    public boolean databaseImportedFromDiagnosis;
}
