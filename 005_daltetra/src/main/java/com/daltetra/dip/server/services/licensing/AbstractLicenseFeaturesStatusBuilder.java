/*
 * Turns a license's status and its key/value properties into one LicenseFeaturesStatus: feature
 * flags, numeric limits, and the sets of allowed dataset and connection types. buildFeaturesStatus
 * loads the properties into Params, then takes one of three branches. A named standardOffer
 * applies a preset, then add-ons, then explicit feature overrides. An agent-management-only
 * license gets a hard-coded preset. Any other license is read property by property. Every branch
 * that completes then gets a fixed list of extra connection types and the usage-data tracking
 * settings. Subclasses supply allowAllDatasets, and the offer presets rely on it filling both type
 * sets before forbidDatasetTypes removes entries from them.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base with a protected constructor, so only subclasses build statuses. They must
 * implement allowAllDatasets and call the protected buildFeaturesStatus, which returns a fresh
 * status object on each call.
 */
public abstract class AbstractLicenseFeaturesStatusBuilder {

    /**
     * Checked exception carrying only a message. buildFeaturesStatus does not throw it; an unknown
     * offer there raises IllegalArgumentException instead.
     */
    public static class LicenseFeatureException extends Exception {
        private static final long serialVersionUID = 1L;
        public LicenseFeatureException(String m) {super (m);}
    }

    /**
     * Mutable result object. Booleans start false and Integer fields start null, except
     * enterpriseAssetLibraryMaxNumCollections, which starts at 1. Each builder branch writes only
     * the fields it cares about, so any flag a branch skips stays false.
     */
    @UIModel
    public static class LicenseFeaturesStatus {
        public String limitedEditionString;
        /**
         * Package-private, unlike the public flags around it. The builder keeps it paired with
         * allowedConnectionTypes by passing each dataset type through connectionType when adding
         * or removing it.
         */
        Set<String> allowedDatasetTypes = new HashSet<>();
        Set<String> allowedConnectionTypes = new HashSet<>();

        public boolean agentManagementLicensed;
        public boolean agentManagementFixedAccountingMode;

        public boolean dssLicensed;

        public boolean ldapAllowed;
        public boolean ssoAllowed;
        public boolean userSecurityAllowed;
        public boolean multiUserSecurityAllowed;

        public boolean sparkAllowed;
        public boolean sparkMLLibAllowed;
        public boolean apiNodeAllowed;
        /**
         * Stays null unless some offer presets set it, or limits.deployerMaxAPIDeployments does.
         * The agent-management and property-driven branches never assign it.
         */
        public Integer deployerMaxAPIDeployments;

        public boolean bundlesAllowed;
        public boolean advancedScenarioStepsAllowed;
        public boolean temporalTriggerAllowed;
        public boolean allScenarioTriggersAllowed;
        public boolean allScenarioReportersAllowed;
        public boolean advancedMetricsChecksAllowed;

        public boolean modelsRawSQLExport;
        public boolean modelsPMMLExport;
        public boolean modelsJarExport;
        public boolean modelsExport;
        /**
         * Union of the four export flags. For example, rawSQL true and the other three false gives
         * true. The builder writes this result back into modelsExport, so after a build
         * modelsExport is true whenever any format is allowed.
         */
        public boolean isModelExportAllowed() {
            return modelsExport || modelsRawSQLExport || modelsPMMLExport || modelsJarExport;
        }

        public boolean advancedLLMMeshAllowed;

        public boolean lockedTracking;
        public boolean mandatoryMinimalTracking;
        public boolean forbiddenTracking;
        /**
         * Left null when the license has no usageData.privacyMode property.
         */
        public UsageDataReporting.UsageDataReportingPrivacyMode udrPrivacyMode;

        public boolean governAllowed;
        public boolean governBlueprintDesignerAllowed;

        public boolean storiesAllowed;
        public boolean projectStandardsAllowed;

        /**
         * Enterprise-style offer presets overwrite this 1 with -1. The property-driven branch
         * keeps the current value unless limits.enterpriseAssetLibraryMaxNumCollections is
         * present.
         */
        public Integer enterpriseAssetLibraryMaxNumCollections = 1;

        public boolean enterpriseProjectsAllowed;
        public boolean businessAppsAllowed;

        public boolean aiServicesTermsPreAccepted;
        /**
         * Filled from the comma-separated aiServicesUnlimitedBYOServices property, with tokens
         * trimmed and blank tokens dropped.
         */
        public Set<String> aiServicesUnlimitedBYOServices = new HashSet<>();
    }

    protected AbstractLicenseFeaturesStatusBuilder() {

    }

    /**
     * Must add the full allowed sets to feat. Every offer case calls it first, so the
     * forbidDatasetTypes calls that follow remove entries from what it added.
     */
    protected abstract void allowAllDatasets(LicenseFeaturesStatus feat);

    /**
     * Maps a dataset type to the connection types that back it. For example, "S3" gives {"EC2"},
     * "SCP" and "SFTP" both give {"SSH"}, and "Teradata" gives {"Teradata"}. Each call returns a
     * new mutable set. A null argument would throw NullPointerException from the string switch;
     * callers pass trimmed tokens, which are never null.
     */
    protected Set<String> connectionType(String datasetType) {
        switch (datasetType) {
        case "S3":
            return Sets.newHashSet("EC2");
        case "SCP":
        case "SFTP":
            return Sets.newHashSet("SSH");
        default:
            return Sets.newHashSet(datasetType);
        }
    }

    /**
     * Trims each name, then removes it and its mapped connection types. Because SCP and SFTP share
     * SSH, forbidding "SCP" alone keeps "SFTP" in allowedDatasetTypes but drops "SSH" from
     * allowedConnectionTypes.
     */
    private void forbidDatasetTypes(LicenseFeaturesStatus feat, String... datasetTypes) {
        for (String dt : datasetTypes) {
            dt = dt.trim();
            feat.allowedDatasetTypes.remove(dt);
            feat.allowedConnectionTypes.removeAll(connectionType(dt));
        }
    }

    /**
     * Adding counterpart of forbidDatasetTypes. The offer branch runs it after the preset, so
     * add-ons can put back types such as Teradata that the preset removed.
     */
    private void allowDatasetTypes(LicenseFeaturesStatus feat, String... datasetTypes) {
        for (String dt : datasetTypes) {
            dt = dt.trim();
            feat.allowedDatasetTypes.add(dt);
            feat.allowedConnectionTypes.addAll(connectionType(dt));
        }
    }

    /**
     * Discover-level automation: the same as allowFullAutomation except that bundlesAllowed and
     * allScenarioTriggersAllowed are false.
     */
    private void allowDiscoverAutomation(LicenseFeaturesStatus feat) {
        feat.bundlesAllowed = false;
        feat.advancedScenarioStepsAllowed = true;
        feat.temporalTriggerAllowed = true;
        feat.allScenarioTriggersAllowed = false;
        feat.allScenarioReportersAllowed = true;
        feat.advancedMetricsChecksAllowed = true;
    }

    private void allowFullAutomation(LicenseFeaturesStatus feat) {
        feat.bundlesAllowed = true;
        feat.advancedScenarioStepsAllowed = true;
        feat.temporalTriggerAllowed = true;
        feat.allScenarioTriggersAllowed = true;
        feat.allScenarioReportersAllowed = true;
        feat.advancedMetricsChecksAllowed = true;
    }

    /**
     * Sets only modelsExport. The three per-format flags keep their current values, which are
     * false on a fresh status until the feature overrides run.
     */
    private void setModelExportAllowed(LicenseFeaturesStatus feat, boolean allowed) {
        feat.modelsExport = allowed;
    }

    /**
     * Reads ls and its license properties and fills a new status. It throws
     * IllegalArgumentException for an unknown standardOffer or an unknown privacy mode, and
     * NumberFormatException for a non-numeric deployment limit. In any of those cases no partial
     * result is returned.
     */
    protected LicenseFeaturesStatus buildFeaturesStatus(LicenseStatusService.LicensingStatus ls) {
        LicenseFeaturesStatus ret = new LicenseFeaturesStatus();


        // With no license or no properties, Params stays empty and every lookup below returns its
        // default. The && short-circuits, so licenseContent is read only when hasLicense is true.
        Params params = new Params();
        if (ls.hasLicense && ls.licenseContent.properties != null) {
            params = new Params(ls.licenseContent.properties);
        }

        // Taken from ls directly, so it does not depend on whether the license has properties.
        ret.agentManagementFixedAccountingMode = LicenseStatusService.isAgentManagementFixedAccountingMode(ls);

        ret.aiServicesTermsPreAccepted = params.getBoolParam("aiServicesTermsPreAccepted", false);
        // An absent property gives "", which splits to a single empty token that the isEmpty check
        // skips. For example, "A, ,B" yields {"A","B"}.
        String unlimitedBYOServices = params.getParam("aiServicesUnlimitedBYOServices", "");
        for (String serviceFamily: unlimitedBYOServices.split(",")) {
            serviceFamily = serviceFamily.trim();
            if (!serviceFamily.isEmpty()) {
                ret.aiServicesUnlimitedBYOServices.add(serviceFamily);
            }
        }

        // ------------------------------------------------------ RETRIEVE LICENSED PRODUCTS

        String licensedProducts = params.getParam("licensedProducts", null);

        // Names other than the two recognised products are ignored. "AGENT_MANAGEMENT,DSS" sets
        // both flags, which later sends a license with no standardOffer to the property-driven
        // branch rather than the agent-management one. If the key is present but names neither
        // product, both flags stay false.
        if (licensedProducts != null) {
            for (String product: licensedProducts.split(",")) {
                product = product.trim();
                if ("AGENT_MANAGEMENT".equals(product)) {
                    ret.agentManagementLicensed = true;
                } else if ("DSS".equals(product)) {
                    ret.dssLicensed = true;
                }
            }
        } else {
            // Default when no licensed products are listed
            ret.dssLicensed = true;
        }

        // ------------------------------------------------------------ LICENSE LIMITS

        String standardOffer = params.getParam("standardOffer", null);

        // The trial check comes first, so a status flagged both trial and community gets the trial
        // string. If none of the three cases match, the string stays null.
        if (ls.ceEntrepriseTrial) {
            ret.limitedEditionString =  "Free Edition (with advanced features trial)";
        } else if (ls.community){
            ret.limitedEditionString = "Free Edition";
        } else if ("lite".equals(params.getParam("licenseLimitsVersion", null))) {
            ret.limitedEditionString = "Lite Edition";
        }

        // A standardOffer takes priority over the licensed-products result. The agent-management
        // preset is reached only when no offer is set.
        if (standardOffer != null) {

            // Shared base for every offer, set before the switch; no case resets these four flags.
            ret.ldapAllowed = true;
            ret.userSecurityAllowed = true;
            ret.sparkAllowed = true;
            ret.sparkMLLibAllowed = true;

            // Each case starts from allowAllDatasets, then forbids types and sets its own flags.
            // An unrecognised offer throws, which aborts the whole build.
            switch (standardOffer) {
                case "custom-discover-2021":
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");
                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = false;
                    allowDiscoverAutomation(ret);
                    setModelExportAllowed(ret, false);
                    break;
                case "cloudstacks-discover-2021":
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");
                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = true;
                    // Only some presets set this limit. The enterprise and fy2025 cases leave it
                    // null unless the limits property sets it later.
                    ret.deployerMaxAPIDeployments = 1;
                    allowDiscoverAutomation(ret);
                    setModelExportAllowed(ret, false);
                    break;
                case "online-discover-fy2023-1":
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");
                    ret.ssoAllowed = true;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = true;
                    ret.deployerMaxAPIDeployments = 1;
                    allowDiscoverAutomation(ret);
                    setModelExportAllowed(ret, false);
                    break;
                case "discover-fy2023-1":
                case "cloustacks-discover-fy2023-1":
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");
                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = false;
                    allowDiscoverAutomation(ret);
                    setModelExportAllowed(ret, false);
                    break;

                case "online-business-fy2023-1":
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");
                    ret.ssoAllowed = true;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = true;
                    ret.deployerMaxAPIDeployments = 5;
                    allowFullAutomation(ret);
                    setModelExportAllowed(ret, false);
                    break;
                case "custom-business-2021":
                case "cloudstacks-business-2021":
                case "business-fy2023-1":
                case "cloudstacks-business-fy2023-1":
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");
                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = true;
                    ret.deployerMaxAPIDeployments = 5;
                    allowFullAutomation(ret);
                    setModelExportAllowed(ret, false);
                    break;
                case "custom-enterprise-2021":
                case "cloudstacks-enterprise-2021":
                case "enterprise-fy2023-1":
                case "cloudstacks-enterprise-fy2023-1":
                    // The enterprise cases forbid no dataset types, so everything allowAllDatasets
                    // added stays allowed.
                    allowAllDatasets(ret);
                    ret.ssoAllowed = true;
                    ret.multiUserSecurityAllowed = true;
                    ret.apiNodeAllowed = true;
                    ret.projectStandardsAllowed = true;
                    allowFullAutomation(ret);
                    setModelExportAllowed(ret, true);
                    ret.governAllowed = true;
                    ret.enterpriseAssetLibraryMaxNumCollections = -1;
                    ret.enterpriseProjectsAllowed = true;
                    ret.businessAppsAllowed = true;
                    ret.storiesAllowed = true;
                    break;
                case "data-analytics-foundation-fy2025-1":
                case "data-analytics-fy2025-1":
                    allowAllDatasets(ret);
                    // The split yields only "Teradata" and "SAPHANA", so Netezza stays allowed in
                    // these fy2025 offers, unlike the older discover and business offers.
                    forbidDatasetTypes(ret, ("Teradata,SAPHANA").split(","));
                    ret.multiUserSecurityAllowed = true;
                    ret.ssoAllowed = false;
                    ret.apiNodeAllowed = false;
                    allowFullAutomation(ret);
                    setModelExportAllowed(ret, false);
                    ret.governAllowed = false;
                    break;
                case "ai-ml-fy2025-1":
                case "ai-ml-foundation-fy2025-1":
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, ("Teradata,SAPHANA").split(","));
                    ret.multiUserSecurityAllowed = true;
                    ret.ssoAllowed = false;
                    ret.apiNodeAllowed = true;
                    allowFullAutomation(ret);
                    setModelExportAllowed(ret, true);
                    ret.governAllowed = false;
                    break;
                case "enterprise-ai-fy2025-1":
                    allowAllDatasets(ret);
                    ret.ssoAllowed = true;
                    ret.multiUserSecurityAllowed = true;
                    ret.apiNodeAllowed = true;
                    ret.projectStandardsAllowed = true;
                    allowFullAutomation(ret);
                    setModelExportAllowed(ret, true);
                    ret.governAllowed = true;
                    ret.enterpriseAssetLibraryMaxNumCollections = -1;
                    ret.enterpriseProjectsAllowed = true;
                    ret.businessAppsAllowed = true;
                    ret.storiesAllowed = true;
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized standard offer '"+standardOffer+"', you may need to upgrade this DSS");
            }

            // Each add-on can only widen the preset: every one of them adds a type or sets a flag
            // to true, and none sets anything to false.
            if (params.getBoolParam("addons.teradata", false)) {
                allowDatasetTypes(ret, "Teradata");
            }
            if (params.getBoolParam("addons.saphana", false)) {
                allowDatasetTypes(ret, "SAPHANA");
            }
            if (params.getBoolParam("addons.advancedLLMMesh", false)) {
                ret.advancedLLMMeshAllowed = true;
            }
            if (params.getBoolParam("addons.standardGovern", false)) {
                ret.governAllowed = true;
            }
            if (params.getBoolParam("addons.advancedGovern", false)) {
                ret.governAllowed = true;
                ret.governBlueprintDesignerAllowed = true;
            }
            if (params.getBoolParam("addons.stories", false)) {
                ret.storiesAllowed = true;
            }
            if (params.getBoolParam("addons.advancedAuthentication", false)) {
                ret.ssoAllowed = true;
            }

            // Explicit feature properties in the license override the offer defaults
            ret.ssoAllowed = params.getBoolParam("features.security.sso", ret.ssoAllowed);

            // Each override passes the current value as its default, so an absent key keeps the
            // preset, while a present key can switch a flag off even after an add-on switched it
            // on. For example, a preset that disabled model export plus
            // features.models.pmmlExport=true gives modelsPMMLExport true, and the union step
            // below then makes modelsExport true.
            ret.modelsRawSQLExport = params.getBoolParam("features.models.rawSQLExport", ret.modelsRawSQLExport);
            ret.modelsPMMLExport = params.getBoolParam("features.models.pmmlExport", ret.modelsPMMLExport);
            ret.modelsJarExport = params.getBoolParam("features.models.jarExport", ret.modelsJarExport);
            ret.modelsExport = params.getBoolParam("features.models.modelExport", ret.modelsExport);
            ret.modelsExport = ret.isModelExportAllowed();

            ret.apiNodeAllowed = params.getBoolParam("features.apinode", ret.apiNodeAllowed);

            // The value is taken only when the key is present. A non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which ends the build.
            String maxDeploymentsInLicense = params.getParam("limits.deployerMaxAPIDeployments");
            if (maxDeploymentsInLicense != null) {
                ret.deployerMaxAPIDeployments = Integer.parseInt(maxDeploymentsInLicense);
            }

            // Applied after the govern add-ons, so features.govern=false overrides
            // addons.standardGovern or addons.advancedGovern.
            ret.governAllowed = params.getBoolParam("features.govern", ret.governAllowed);
            ret.governBlueprintDesignerAllowed = params.getBoolParam("features.govern.blueprintDesigner", ret.governBlueprintDesignerAllowed);

            ret.storiesAllowed = params.getBoolParam("features.stories", ret.storiesAllowed);

            ret.projectStandardsAllowed = params.getBoolParam("features.projectStandards", ret.projectStandardsAllowed);

        } else if (ret.agentManagementLicensed && !ret.dssLicensed) {
            // ------------------------------------------------------------ AGENT MANAGEMENT SERVER LICENSE RULES

            allowAllDatasets(ret);

            // Every flag in this branch is hard-coded; no license feature property is read here,
            // unlike the other two branches.
            ret.ldapAllowed = true;
            ret.userSecurityAllowed = true;
            ret.ssoAllowed = true;
            ret.multiUserSecurityAllowed = true;

            ret.sparkAllowed = true;
            ret.sparkMLLibAllowed = true;
            ret.apiNodeAllowed = false;

            ret.projectStandardsAllowed = true;

            ret.bundlesAllowed = false;
            ret.advancedScenarioStepsAllowed = true;
            ret.temporalTriggerAllowed = true;
            ret.allScenarioTriggersAllowed = true;
            ret.allScenarioReportersAllowed = true;
            ret.advancedMetricsChecksAllowed = false;

            ret.modelsExport = false;

            ret.governAllowed = false;

            ret.enterpriseAssetLibraryMaxNumCollections = 1;
            ret.enterpriseProjectsAllowed = false;
            ret.businessAppsAllowed = false;

            ret.storiesAllowed = false;

        } else {
            // ------------------------------------------------------------ ALLOWED DATASET TYPES
            String adt = params.getParam("allowedDatasetTypes");
            // The allowedDatasetTypes property replaces allowAllDatasets in this branch. For
            // example, "S3, SFTP" gives datasets {S3,SFTP} and connections {EC2,SSH}, plus
            // Filesystem below.
            if (adt != null) {
                for (String dt: adt.split(",")) {
                    dt = dt.trim();
                    ret.allowedDatasetTypes.add(dt);
                    ret.allowedConnectionTypes.addAll(connectionType(dt));
                }
            } else {
                allowAllDatasets(ret);
            }
            // Added in both sub-paths, but before the restrictions run, so "Filesystem" in
            // restrictions.forbiddenDatasetTypes would still remove it through connectionType.
            ret.allowedConnectionTypes.add("Filesystem");

            // ------------------------------------------------------------ RESTRICTIONS

            String fdt = params.getParam("restrictions.forbiddenDatasetTypes");
            // Runs after the allow step, so a type that appears in both lists ends up forbidden.
            if (fdt != null) {
                for (String dt: fdt.split(",")) {
                    dt = dt.trim();
                    ret.allowedDatasetTypes.remove(dt);
                    ret.allowedConnectionTypes.removeAll(connectionType(dt));
                }
            }

            // ------------------------------------------------------------ FEATURES

            ret.ldapAllowed = params.getBoolParam("features.security.ldap", false);
            ret.ssoAllowed = params.getBoolParam("features.security.sso", false);
            ret.multiUserSecurityAllowed = params.getBoolParam("features.security.multiUserSecurity", false);
            ret.sparkAllowed = params.getBoolParam("features.engines.spark", false);
            ret.sparkMLLibAllowed = params.getBoolParam("features.engines.sparkMLLib", false);
            ret.apiNodeAllowed = params.getBoolParam("features.apinode", false);
            ret.bundlesAllowed = params.getBoolParam("features.automationServer", false);
            // Unlike its neighbours, this defaults to true when the key is absent, as
            // features.stories does below. A license without these keys therefore gets govern and
            // stories.
            ret.governAllowed = params.getBoolParam("features.govern", true);
            ret.governBlueprintDesignerAllowed = params.getBoolParam("features.govern.blueprintDesigner", false);
            ret.storiesAllowed = params.getBoolParam("features.stories", true);
            ret.projectStandardsAllowed = params.getBoolParam("features.projectStandards", false);

            // ------------------------------------------------------------ AUTOMATION ADVANCED FEATURES

            boolean is2018AutomationFeatures = params.getParam("automationFeaturesVersion", "OLD").equals("2018-1");
            boolean isCustomAutomationFeatures = params.getParam("automationFeaturesVersion", "OLD").equals("custom");
            // automationFeaturesVersion "2018-1" picks one of three fixed presets using two
            // boolean keys, and "custom" reads each flag from its own key. Any other value,
            // including an absent key (read as "OLD"), falls through to features.advancedScenarios
            // or to the base preset.
            if (is2018AutomationFeatures) {
                if (params.getBoolParam("features.automation2018", false)) {
                    ret.advancedScenarioStepsAllowed = true;
                    ret.temporalTriggerAllowed = true;
                    ret.allScenarioTriggersAllowed = true;
                    ret.allScenarioReportersAllowed = true;
                    ret.advancedMetricsChecksAllowed = true;
                } else if(params.getBoolParam("features.liteEditionAutomation", false)) {
                    ret.advancedScenarioStepsAllowed = true;
                    ret.temporalTriggerAllowed = true;
                    ret.allScenarioTriggersAllowed = false;
                    ret.allScenarioReportersAllowed = true;
                    ret.advancedMetricsChecksAllowed = true;
                } else {
                    ret.advancedScenarioStepsAllowed = true;
                    ret.temporalTriggerAllowed = false;
                    ret.allScenarioTriggersAllowed = false;
                    ret.allScenarioReportersAllowed = false;
                    ret.advancedMetricsChecksAllowed = false;
                }
            } else if (isCustomAutomationFeatures) {
                ret.advancedScenarioStepsAllowed = params.getBoolParam("features.automation.advancedScenarioSteps", false);
                ret.temporalTriggerAllowed = params.getBoolParam("features.automation.temporalTrigger", false);
                ret.allScenarioTriggersAllowed = params.getBoolParam("features.automation.advancedTriggers", false);
                ret.allScenarioReportersAllowed = params.getBoolParam("features.automation.reporters", false);
                ret.advancedMetricsChecksAllowed = params.getBoolParam("features.automation.metricsChecks", false);
            } else if (params.getBoolParam("features.advancedScenarios", false)) {
                ret.advancedScenarioStepsAllowed = true;
                ret.temporalTriggerAllowed = true;
                ret.allScenarioTriggersAllowed = true;
                ret.allScenarioReportersAllowed = true;
                ret.advancedMetricsChecksAllowed = true;
            } else {
                ret.advancedScenarioStepsAllowed = false;
                ret.temporalTriggerAllowed = true;
                ret.allScenarioTriggersAllowed = false;
                ret.allScenarioReportersAllowed = true;
                ret.advancedMetricsChecksAllowed = false;
            }

            // Applied after the automation selection, so a trial always gets all five automation
            // flags, whatever the version keys say.
            if (ls.ceEntrepriseTrial) {
                ret.advancedScenarioStepsAllowed = true;
                ret.temporalTriggerAllowed = true;
                ret.allScenarioTriggersAllowed = true;
                ret.allScenarioReportersAllowed = true;
                ret.advancedMetricsChecksAllowed = true;
            }

            // ------------------------------------------------------------ SHARING AND PROJECT PERMISSIONS

            ret.userSecurityAllowed = !ls.community && !ls.ceEntrepriseTrial;
            // userSecurityAllowed starts true only for licenses that are neither community nor
            // trial. This restriction can only turn it off, never on.
            if (params.getBoolParam("restrictions.globalPermissions", false)) {
                ret.userSecurityAllowed = false;
            }

            // ------------------------------------------------------------ MODEL EXPORT

            ret.modelsRawSQLExport = params.getBoolParam("features.models.rawSQLExport", false);
            ret.modelsPMMLExport = params.getBoolParam("features.models.pmmlExport", false);
            ret.modelsJarExport = params.getBoolParam("features.models.jarExport", false);
            ret.modelsExport = params.getBoolParam("features.models.modelExport", false);
            // Same union step as in the offer branch, except that each format flag here defaults
            // to false rather than to a preset value.
            ret.modelsExport = ret.isModelExportAllowed();

            // ------------------------------------------------------------ ADVANCED LLM
            ret.advancedLLMMeshAllowed = params.getBoolParam("features.advancedLLMMesh", false);

            // ------------------------------------------------------------ ENTERPRISE

            ret.enterpriseAssetLibraryMaxNumCollections = params.getIntParam("limits.enterpriseAssetLibraryMaxNumCollections", ret.enterpriseAssetLibraryMaxNumCollections);

        }

        // Added after every branch, so neither the offer forbids nor the forbiddenDatasetTypes
        // restriction can remove these connection types.
        ret.allowedConnectionTypes.add("OpenAI");
        ret.allowedConnectionTypes.add("AzureOpenAI");
        ret.allowedConnectionTypes.add("AzureAIFoundry");
        ret.allowedConnectionTypes.add("Cohere");
        ret.allowedConnectionTypes.add("MistralAI");
        ret.allowedConnectionTypes.add("Anthropic");
        ret.allowedConnectionTypes.add("Bedrock");
        ret.allowedConnectionTypes.add("VertexAILLM");
        ret.allowedConnectionTypes.add("DatabricksLLM");
        ret.allowedConnectionTypes.add("SnowflakeCortex");
        ret.allowedConnectionTypes.add("StabilityAI");
        ret.allowedConnectionTypes.add("HuggingFaceLocal");
        ret.allowedConnectionTypes.add("CustomLLM");
        ret.allowedConnectionTypes.add("Pinecone");
        ret.allowedConnectionTypes.add("MilvusRemote");
        ret.allowedConnectionTypes.add("SageMaker-GenericLLM");
        ret.allowedConnectionTypes.add("AzureLLM");
        ret.allowedConnectionTypes.add("AzureAISearch");
        ret.allowedConnectionTypes.add("NVIDIA-NIM");
        ret.allowedConnectionTypes.add("ServiceNow");
        ret.allowedConnectionTypes.add("RemoteMCP");
        ret.allowedConnectionTypes.add("SageMaker");
        ret.allowedConnectionTypes.add("AzureML");
        ret.allowedConnectionTypes.add("VertexAIModelDeployment");
        ret.allowedConnectionTypes.add("DatabricksModelDeployment");
        ret.allowedConnectionTypes.add("SharePointOnline");
        ret.allowedConnectionTypes.add("Microsoft365");
        ret.allowedConnectionTypes.add("MicrosoftFoundryAgents");
        ret.allowedConnectionTypes.add("RemoteDSSNode");
        ret.allowedConnectionTypes.add("N8N");
        ret.allowedConnectionTypes.add("SnowflakeAgents");
        ret.allowedConnectionTypes.add("DatabricksAgents");
        ret.allowedConnectionTypes.add("BedrockAgents");
        ret.allowedConnectionTypes.add("MicrosoftCopilotStudio");
        ret.allowedConnectionTypes.add("Salesforce");
        ret.allowedConnectionTypes.add("OpenAPI");

        // ------------------------------------------------------------ USAGE DATA

        String privacyMode = params.getParam("usageData.privacyMode", null);
        if (privacyMode != null) {
            // Enum.valueOf needs an exact constant name; any other string throws
            // IllegalArgumentException and ends the build.
            ret.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.valueOf(privacyMode);
        }

        String reportingMode = params.getParam("usageData.reportingMode");
        // mandatoryMinimalTracking is set true by reportingMode DEFAULT or by
        // restrictions.mandatoryMinimalReporting below. Nothing resets it to false, so either one
        // is enough.
        if ("DEFAULT".equals(reportingMode)) {
            ret.mandatoryMinimalTracking = true;
        }

        // Read directly with a false default, independently of the reporting settings above.
        ret.lockedTracking = params.getBoolParam("restrictions.lockedTracking", false);

        ret.forbiddenTracking = params.getBoolParam("restrictions.forbiddenTracking", false);

        if (params.getBoolParam("restrictions.mandatoryMinimalReporting", false)) {
            ret.mandatoryMinimalTracking = true;
        }

        // The object returned is newly built in this call; a caller that edits it does not affect
        // other results.
        return ret;
    }
}
