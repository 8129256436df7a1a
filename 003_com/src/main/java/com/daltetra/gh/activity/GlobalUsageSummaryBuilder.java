/*
 * Assembles usage statistics reports. One build method covers only governance content: migration
 * paths, custom pages, blueprints, artifacts, history and table counts. The other adds users, API
 * keys, authentication settings, the Python version and the Postgres version. Both methods create
 * empty report objects and pass their fields to private builders, which fill them in place inside
 * one read scope that is committed at the end. The blueprint builder first walks blueprint
 * versions grouped by blueprint, then streams the artifacts once, collecting links between
 * artifacts in local maps that become statistics after the stream ends. Counters go through inc,
 * where a missing key counts as zero, and per-item figures through addValue into SimpleStats
 * samples.
 */
package com.daltetra.gh.activity;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.activity.UsageSummaryModel.AllArtifactsReport;
import com.daltetra.gh.activity.UsageSummaryModel.ArtifactsStats;
import com.daltetra.gh.activity.UsageSummaryModel.BlueprintsReport;
import com.daltetra.gh.activity.UsageSummaryModel.BusinessInitiativesReport;
import com.daltetra.gh.activity.UsageSummaryModel.CustomBlueprintsReport;
import com.daltetra.gh.activity.UsageSummaryModel.CustomPagesReport;
import com.daltetra.gh.activity.UsageSummaryModel.DBTablesReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuAPIDeployerDeploymentsReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuAPIDeployerInfrasReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuBundlesReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuDatasetsReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuProjectDeployerDeploymentsReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuProjectDeployerInfrasReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuProjectsReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuRetrievableKnowledgesReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuSavedModelVersionsReport;
import com.daltetra.gh.activity.UsageSummaryModel.DkuSavedModelsReport;
import com.daltetra.gh.activity.UsageSummaryModel.GovernBundlesReport;
import com.daltetra.gh.activity.UsageSummaryModel.GovernModelVersionsReport;
import com.daltetra.gh.activity.UsageSummaryModel.GovernModelsReport;
import com.daltetra.gh.activity.UsageSummaryModel.GovernProjectsReport;
import com.daltetra.gh.activity.UsageSummaryModel.HistoryReport;
import com.daltetra.gh.activity.UsageSummaryModel.MigrationPathsReport;
import com.daltetra.gh.activity.UsageSummaryModel.MonitoringReport;
import com.daltetra.gh.activity.UsageSummaryModel.PythonCodeEnvsSummaryReport;
import com.daltetra.gh.activity.UsageSummaryModel.RightPanelStructureCustomTabsStats;
import com.daltetra.gh.activity.UsageSummaryModel.SimpleStats;
import com.daltetra.gh.activity.UsageSummaryModel.SingleSourceBlueprintVersionsStats;
import com.daltetra.gh.activity.UsageSummaryModel.SummaryReport;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.tabs.CustomTab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.SystemTab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.Tab;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.charts.Breakdown;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.custom_pages.GridCustomPage;
import com.daltetra.gh.core.models.custom_pages.grid.ChartSettings;
import com.daltetra.gh.core.models.custom_pages.grid.ChartTile;
import com.daltetra.gh.core.models.custom_pages.grid.Grid;
import com.daltetra.gh.core.models.custom_pages.grid.GridTab;
import com.daltetra.gh.core.models.custom_pages.grid.SubGridTile;
import com.daltetra.gh.core.models.custom_pages.grid.Tile;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesDataService;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.services.migration_paths.IBlueprintVersionMigrationPathsDataService;
import com.daltetra.gh.core.services.monitoring.IMonitoringDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.daltetra.gh.core.utils.IdentifiersUtils.ItemSource;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.gh.security.auth.GHCustomUserAuthenticatorDelegator;
import com.daltetra.gh.security.auth.GHCustomUserSupplierDelegator;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.API_DEPLOYER_INFRA;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.BUSINESS_INITIATIVE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_DATASET;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.PROJECT_DEPLOYER_INFRA;
import static com.daltetra.gh.core.utils.IdentifiersUtils.getSourceFromBlueprintId;
import static com.daltetra.gh.core.utils.IdentifiersUtils.getSourceFromBlueprintVersionId;
import static com.daltetra.gh.core.utils.IdentifiersUtils.getSourceFromCustomPageId;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class GlobalUsageSummaryBuilder {

    /**
     * Logger named "dku.usage"; warnings from failed users and failed settings reads go here while
     * the report still completes.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.usage");

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private UsersService usersService;
    @Autowired
    private PublicAPIKeysService publicAPIKeysService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private GHCustomUserAuthenticatorDelegator dssCustomUserAuthenticatorDelegator;
    @Autowired
    private GHCustomUserSupplierDelegator dssCustomUserSupplierDelegate;

    /**
     * Computed once, when the class is initialized, by running the Python interpreter in a child
     * process; every summary built afterwards reuses this value and starts no new process.
     */
    private final static String pythonBaseEnvVersion = getPythonBaseEnvVersion();

    /**
     * Opens the read scopes that the governance builders run in; this is separate from
     * transactionService, which backs the user, license and API key reads.
     */
    @Autowired
    private ITransactionHandler transactionHandler;

    @Autowired
    private ICustomPagesDataService customPagesDataService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IHistoryDataService historyDataService;

    @Autowired
    private IMonitoringDataService monitoringDataService;

    public GlobalUsageSummaryBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Builds only the governance part. Each builder writes to its own fields of ret, and all of
     * them run inside the scope opened here, which is committed once after the last one and closed
     * by the try block.
     */
    @GHReadonlyTransaction
    public MonitoringReport buildGlobalMonitoringReport() throws IOException {
        MonitoringReport ret = new MonitoringReport();

        try (ITransactionScope ts = transactionHandler.openNewReadTransaction()) {
            buildMigrationPathsReport(ret.governMigrationPaths);
            buildCustomPagesReport(ret.governCustomPages);
            buildBlueprintsAndArtifactReports(ret.governBlueprints, ret.governAllArtifacts, ret.governDkuProjects, ret.governDkuDatasets,
                    ret.governDkuBundles, ret.governDkuSavedModels, ret.governDkuSavedModelVersions, ret.governDkuRetrievableKnowledges,
                    ret.governDkuAPIDeployerInfras, ret.governDkuAPIDeployerDeployments, ret.governDkuProjectDeployerInfras,
                    ret.governDkuProjectDeployerDeployments, ret.governBusinessInitiatives, ret.governGovernProjects, ret.governGovernBundles,
                    ret.governGovernModels, ret.governGovernModelVersions, ret.governCustomBlueprints);
            buildHistoryReport(ret.governHistory);
            buildDBTablesReport(ret.governDBTables);

            // Reached only when every builder succeeded; if one throws, the try block closes the
            // scope without this commit and the exception leaves the method, so no partial report
            // is returned.
            ts.commit();
        }

        return ret;
    }

    /**
     * Builds the full summary in stages: node and deployment info; users, license limits and API
     * keys read in one transaction; general settings; the Python version; and the governance
     * reports plus the Postgres version in a second, separate scope. A failure for one user or in
     * the settings block is logged and skipped, while a failure inside either transaction block
     * propagates.
     */
    @GHReadonlyTransaction
    public SummaryReport buildGlobalSummary(boolean withPerProject) throws Exception {
        SummaryReport ret = new SummaryReport();

        // Read before any transaction is opened here and used only later, in the settings block.
        GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        ret.nodeType = ApplicationConfigurator.getNodeType();
        ret.deploymentMode = DKUApp.getDeploymentMode();
        ret.cloudStacksCloud = DKUApp.getCloudStacksCloud();

        List<User> users;
        Map<String, UserLastActivity> usersActivity;
        List<AbstractGlobalScopePublicAPIKey> globalScopePublicAPIKeys;
        // All four reads share one read transaction that closes at the end of this block; the
        // loops below work only on what these calls returned.
        try (Transaction t = transactionService.beginRead()) {
            ret.licenseLimits = licenseEnforcementService.getLimitsStatus();
            users = usersDAO.listUsersUnsafe();
            usersActivity = usersService.getAllUsersActivity(true);
            globalScopePublicAPIKeys = publicAPIKeysService.listGlobalAPIKeys();
        }

        // A failure for one user is caught inside the loop, so it only logs a warning and the
        // remaining users are still counted; counters already updated for the failing user keep
        // those updates.
        for (User u : users) {
            try {
                // Users are keyed by the hex MD5 of the login lowercased with the English locale,
                // so lowercasing does not depend on the default locale and logins differing only
                // in case give the same key.
                String loginHash = DigestUtils.md5Hex(u.login.toLowerCase(Locale.ENGLISH));
                // The list always holds exactly one map, chosen by the enabled flag: disabled
                // users go to disabledByLogin and enabled ones to byLogin; the loop below files
                // the hash under the user's profile in that map.
                List<Map<String, List<String>>> mapsWhereToAddTheUser = new ArrayList<Map<String, List<String>>>();
                if (!u.enabled) { //store them apart
                    mapsWhereToAddTheUser.add(ret.licenseProfileDetails.disabledByLogin);
                } else {
                    mapsWhereToAddTheUser.add(ret.licenseProfileDetails.byLogin);
                }

                {
                    //also store it by type of user
                    ret.userDetailedReport.inc(u.sourceType);
                }

                //add it to the specific maps
                for (Map<String, List<String>> map : mapsWhereToAddTheUser) {
                    //User Profiles
                    String resultingProfile = u.userProfile;
                    // A null profile is filed under "unknown"; for example, an enabled user with
                    // no profile ends up in byLogin under "unknown".
                    if (resultingProfile == null)
                        resultingProfile = "unknown";
                    List<String> profileList = map.get(resultingProfile);
                    // The first user of a profile creates its list and later users append to it,
                    // so two logins that differ only in case add the same hash twice.
                    if (profileList == null) {
                        profileList = new ArrayList<String>();
                        map.put(resultingProfile, profileList);
                    }
                    profileList.add(loginHash);
                }

                // Activity is looked up by the raw login while the result is stored under the
                // hash; users without an activity entry get no record, and case variants of one
                // login write to the same key.
                UserLastActivity activity = usersActivity.get(u.login);
                if (activity != null) {
                    ret.userActivity.put(loginHash, activity.lastSessionActivity);
                }
            } catch (Exception e) {
                logger.warn("Failed to increment counters for user '" + u.login + "' in the global report computation : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        // Summarize API keys counts
        for (AbstractGlobalScopePublicAPIKey globalScopePublicAPIKey: globalScopePublicAPIKeys) {
            // Keys are counted by concrete class: legacy keys count as keys without groups and
            // group keys as keys with groups. A key of any other type is logged with its class and
            // id and counted in neither total.
            if (globalScopePublicAPIKey instanceof LegacyGlobalScopePublicAPIKey) {
                ret.apiKeys.globalScopeApiKeysWithoutGroupsCount++;
            } else if (globalScopePublicAPIKey instanceof GlobalScopePublicAPIKeyWithGroups) {
                ret.apiKeys.globalScopeApiKeysWithGroupsCount++;
            } else {
                logger.warnV("Unknown type '%s' of global scope public API key for key with id '%s'", globalScopePublicAPIKey.getClass(), globalScopePublicAPIKey.id);
            }
        }

        // All settings are read in one try block. A failure such as a null settings sub-object
        // stops at that line: fields assigned before it keep their values, later ones keep their
        // defaults, and the summary still completes.
        try {
            // Summarize settings
            ret.generalSettings.sso = gs.ssoSettings.enabled;
            // The protocol is recorded only when SSO is enabled; otherwise ssoProtocol keeps its
            // default.
            if (ret.generalSettings.sso) {
                ret.generalSettings.ssoProtocol = gs.ssoSettings.protocol;
            }
            ret.generalSettings.ssoProvisioningEnabled = gs.ssoSettings.autoProvisionUsersAtLoginTime;
            ret.generalSettings.ldap = gs.ldapSettings.enabled;
            ret.generalSettings.ldapAuthEnabled = gs.ldapSettings.authenticationEnabled;
            ret.generalSettings.ldapProvisioningEnabled = gs.ldapSettings.autoImportUsers;
            ret.generalSettings.azureADSupplierEnabled = gs.azureADSettings.enabled;
            ret.generalSettings.azureADProvisioningEnabled = gs.azureADSettings.autoProvisionUsersAtLoginTime;
            ret.generalSettings.pamAuthenticatorEnabled = gs.pamSettings.enabled;
            ret.generalSettings.customAuthenticatorEnabled = dssCustomUserAuthenticatorDelegator.getAuthenticatorSettings().isAuthenticationEnabled();
            ret.generalSettings.customUserSupplierEnabled = dssCustomUserSupplierDelegate.getUserSupplierSettings().isEnabled();
            ret.generalSettings.enrichDSSUserFromLdapEnabled = false;
            ret.generalSettings.hashApiKeys = gs.security.hashApiKeys;
            ret.generalSettings.apiKeysLifetimeDays = gs.security.apiKeysLifetimeDays;
            // These three fields record only whether a URL or contact is set, meaning non-blank,
            // and never the value itself.
            ret.generalSettings.hasDSSURL = StringUtils.isNotBlank(gs.studioExternalUrl);
            ret.generalSettings.hasAdminContact = StringUtils.isNotBlank(gs.studioAdminContact);
            ret.generalSettings.graphite = StringUtils.isNotBlank(gs.graphiteServerUrl);
        } catch (Exception e) {
            logger.warn("Failed to summarise the general settings usage in the global report computation : " + ExceptionUtils.getMessageWithCauses(e));
        }

        // Sets the version computed at class initialization; no process is started here.
        summarizePythonCodeEnvs(ret.pythonCodeEnvs);

        // Runs the same builders in the same order as buildGlobalMonitoringReport, plus the
        // Postgres version, in a read scope opened after the user transaction has already closed.
        try (ITransactionScope ts = transactionHandler.openNewReadTransaction()) {
            ret.governPostgresVersion = monitoringDataService.getPostgresVersion();
            buildMigrationPathsReport(ret.governMigrationPaths);
            buildCustomPagesReport(ret.governCustomPages);
            buildBlueprintsAndArtifactReports(ret.governBlueprints, ret.governAllArtifacts, ret.governDkuProjects, ret.governDkuDatasets,
                    ret.governDkuBundles, ret.governDkuSavedModels, ret.governDkuSavedModelVersions, ret.governDkuRetrievableKnowledges,
                    ret.governDkuAPIDeployerInfras, ret.governDkuAPIDeployerDeployments, ret.governDkuProjectDeployerInfras,
                    ret.governDkuProjectDeployerDeployments, ret.governBusinessInitiatives, ret.governGovernProjects, ret.governGovernBundles,
                    ret.governGovernModels, ret.governGovernModelVersions, ret.governCustomBlueprints);
            buildHistoryReport(ret.governHistory);
            buildDBTablesReport(ret.governDBTables);

            ts.commit();
        }

        return ret;
    }

    /**
     * Only sets the base env version. The value is null when DKUPYTHONBIN was unset, or "unknown"
     * when running the interpreter failed.
     */
    public void summarizePythonCodeEnvs(PythonCodeEnvsSummaryReport codeEnvsSummaryReport) {
        // Get Python base env version
        codeEnvsSummaryReport.baseEnvVersion = pythonBaseEnvVersion;
    }

    /**
     * Runs the interpreter named by DKUPYTHONBIN with a one-line script that prints
     * sysconfig.get_python_version(), a major.minor string such as "3.9". The output is decoded as
     * UTF-8 and trimmed to drop the newline that print adds. Returns null when the variable is
     * unset and "unknown" when the run fails.
     */
    private static String getPythonBaseEnvVersion() {
        String pythonBin = System.getenv("DKUPYTHONBIN");
        if (pythonBin == null) {
            logger.error("DKUPYTHONBIN env variable is not set!");
            return null;
        }
        // File resolves a relative value against the working directory of this process before the
        // path is handed to ProcessBuilder.
        ProcessBuilder builder = new ProcessBuilder(new File(pythonBin).getAbsolutePath(), "-c", "import sysconfig;print(sysconfig.get_python_version())");

        try {
            return new String(DKUtils.execAndGetOutput(builder, "Could not get python version."), StandardCharsets.UTF_8).trim();
        } catch (InterruptedException e) {
            logger.error("Failed to get Python base env version. Interrupted while retrieving version.", e);
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers further up still see the interrupt; the method then falls through to
            // "unknown".
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("Failed to get Python base env version.", e);
        }

        return "unknown";
    }

    /** Generic function to increment by 1 the count for a key of a map, a missing key counting as 0 */
    private void inc(Map<String, Integer> countMap, String key) {
        inc(countMap, key, 1);
    }

    /** Generic function to increment by n the count for a key of a map, a missing key counting as 0 */
    private void inc(Map<String, Integer> countMap, String key, int increment) {
        // Example: on an empty map, inc(m, "a") stores 1, and a later inc(m, "a", 3) stores 4. A
        // negative increment subtracts.
        Integer prev = countMap.get(key);
        if (prev == null) prev = 0;
        countMap.put(key, prev + increment);
    }

    /** Generic function to increment by 1 the count for a key of a map, a missing key counting as 0 */
    private <T> void inc(Map<T, Integer> countMap, T key) {
        inc(countMap, key, 1);
    }

    /** Generic function to increment by n the count for a key of a map, a missing key counting as 0 */
    private <T> void inc(Map<T, Integer> countMap, T key, int increment) {
        // Same counting for any key type, such as ItemSource or a status enum, and used by most
        // report maps below.
        Integer prev = countMap.get(key);
        if (prev == null) prev = 0;
        countMap.put(key, prev + increment);
    }

    /** Generic function to add a new value in the SimpleStat object */
    private <T> void addValue(Map<T, SimpleStats> simpleStatsMap, T key, int value) {
        // computeIfAbsent creates a SimpleStats the first time a key is seen, so each call adds
        // exactly one sample to that key's stats.
        SimpleStats ss = simpleStatsMap.computeIfAbsent(key, k -> new SimpleStats());
        ss.addValue(value);
    }

    /** Generic function to add multiple values in the SimpleStat objects */
    private <T> void addValues(Map<T, SimpleStats> simpleStatsMap, Map<T, Integer> values) {
        // Each key present in values adds one sample and absent keys add nothing, which is why
        // several callers seed their count maps with 0 for every known type.
        values.forEach((key, value) -> addValue(simpleStatsMap, key, value));
    }

    /**
     * Generic function to compute the resulting SimpleStat value.
     * If the SimpleStats object is a null pointer, then creates a new SimpleStats object.
     */
    private SimpleStats addValue(@Nullable SimpleStats simpleStats, int value) {
        // Callers must assign the result back, as in x = addValue(x, v); when x is null, the value
        // is recorded only in the new object that is returned.
        SimpleStats ss = simpleStats;
        if (ss == null) {
            ss = new SimpleStats();
        }
        ss.addValue(value);
        return ss;
    }

    /**
     * Return the number of viewComponents in the view component + all the contained viewComponents
     */
    private int countViewComponents(ViewComponent vc) {
        // Counts vc itself and, only for a container whose layout is a SequentialLayout, each
        // child recursively; any other component or layout counts as 1. Example: a sequential
        // container holding one leaf and another sequential container with two leaves gives 1 + 1
        // + (1 + 2) = 5.
        int count = 1;
        if (vc instanceof ViewComponentContainer) {
            if (((ViewComponentContainer) vc).layout instanceof SequentialLayout) {
                count += ((SequentialLayout) ((ViewComponentContainer) vc).layout).viewComponents.stream().mapToInt(this::countViewComponents).sum();
            }
        }
        return count;
    }

    /**
     * Each path adds 1 to the total and to its status, then 1 to a four-level nested map keyed by
     * the source of the from blueprint, the from version, the to blueprint and the to version,
     * with each level created on first use. Example: two paths whose four ids all have source
     * CUSTOM give a count of 2 at [CUSTOM][CUSTOM][CUSTOM][CUSTOM].
     */
    private void buildMigrationPathsReport(MigrationPathsReport migrationPathsReport) throws IOException {
        blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPaths().forEach(mp -> {
            migrationPathsReport.nbMigrationPaths++;
            inc(migrationPathsReport.migrationPathsByStatus, mp.status);
            inc(
                    migrationPathsReport
                            .migrationPathsbyFromToSources.computeIfAbsent(getSourceFromBlueprintId(mp.blueprintVersionIdFrom.blueprintId), s -> new HashMap<>())
                            .computeIfAbsent(getSourceFromBlueprintVersionId(mp.blueprintVersionIdFrom.versionId), s -> new HashMap<>())
                            .computeIfAbsent(getSourceFromBlueprintId(mp.blueprintVersionIdTo.blueprintId), s -> new HashMap<>()),
                    getSourceFromBlueprintVersionId(mp.blueprintVersionIdTo.versionId)
            );
        });
    }

    /**
     * Each page adds to the total, per source, visible and per type counts. Grid pages are then
     * analysed per tab, grid and subgrid in local maps that become SimpleStats samples only at the
     * end, so each grid page contributes one sample per key.
     */
    private void buildCustomPagesReport(CustomPagesReport customPagesReport) throws IOException {
        customPagesDataService.listCustomPages().forEach(cp -> {
            customPagesReport.nbPages++;
            inc(customPagesReport.pagesBySource, getSourceFromCustomPageId(cp.id));
            if (cp.visible) {
                customPagesReport.nbVisiblePages++;
            }
            inc(customPagesReport.pagesByType, cp.getType());

            if (cp instanceof GridCustomPage) {
                GridCustomPage gridCustomPage = (GridCustomPage) cp;

                // One sample per grid page, its tab count, which is 0 for a page without tabs.
                customPagesReport.tabsPerGridCustomPage = addValue(customPagesReport.tabsPerGridCustomPage, gridCustomPage.gridTabs.size());

                Map<String, Integer> tilesPerCustomPageByType = new HashMap<>();
                // Seeding every tile type with 0 makes a page with no tile of a type still add a 0
                // sample for that type. The fixed two-key maps below are copied into HashMaps
                // because Map.of returns an unmodifiable map that inc could not update.
                Tile.TYPES.forEach(type -> tilesPerCustomPageByType.put(type, 0));

                Map<String, Integer> chartTilesByConfigurationType = new HashMap<>(Map.of("CUSTOM", 0, "SAMPLE", 0));

                Map<String, Integer> tabsSettingsByInheritanceType = new HashMap<>(Map.of("INHERITED", 0, "OVERRIDDEN", 0));

                Map<String, Integer> subgridsSettingsByInheritanceType = new HashMap<>(Map.of("INHERITED", 0, "OVERRIDDEN", 0));

                // Projection and breakdown counts start from the page-level settings; grids that
                // override their search settings add their own below.
                int projections = gridCustomPage.artifactSearchSettings.artifactProjectionSettings.size();
                int breakdowns = gridCustomPage.artifactSearchSettings.breakdownSettings.size();

                // The page-level settings always count. Each overriding grid or subgrid is
                // appended during the walk, and the breakdown loop after the tabs goes over this
                // whole list.
                List<ArtifactSearchSettings> effectiveArtifactSearchSettings = new ArrayList<>();
                effectiveArtifactSearchSettings.add(gridCustomPage.artifactSearchSettings);

                for (GridTab gridTab : gridCustomPage.gridTabs) {
                    Map<String, Integer> tilesPerTabByType = new HashMap<>();
                    Tile.TYPES.forEach(type -> tilesPerTabByType.put(type, 0));

                    // Only the tab's top grid is counted here; subgrids are counted in the other
                    // map when their tile is met.
                    inc(tabsSettingsByInheritanceType, gridTab.grid.inheritParentSearchSettings ? "INHERITED" : "OVERRIDDEN");

                    // Breadth-first walk over the tab grid and its nested subgrids: each
                    // SubGridTile enqueues its subgrid, so nesting of any depth is reached.
                    Deque<Grid> gridsOrSubgridsToVisit = new ArrayDeque<>();
                    gridsOrSubgridsToVisit.add(gridTab.grid);
                    while (!gridsOrSubgridsToVisit.isEmpty()) {
                        Grid grid = gridsOrSubgridsToVisit.removeFirst();
                        Map<String, Integer> directTilesByType = new HashMap<>();
                        Tile.TYPES.forEach(type -> directTilesByType.put(type, 0));

                        // A grid that does not inherit adds its own projections and breakdowns and
                        // puts its settings in the effective list; an inheriting grid adds nothing
                        // here.
                        if (!grid.inheritParentSearchSettings) {
                            projections += grid.artifactSearchSettings.artifactProjectionSettings.size();
                            breakdowns += grid.artifactSearchSettings.breakdownSettings.size();
                            effectiveArtifactSearchSettings.add(grid.artifactSearchSettings);
                        }

                        // Each tile is counted in three scopes: its own grid, the whole tab
                        // including subgrids, and the whole page.
                        for (Tile tile : grid.tiles) {
                            inc(directTilesByType, tile.getType());
                            inc(tilesPerTabByType, tile.getType());
                            inc(tilesPerCustomPageByType, tile.getType());
                            if (tile instanceof ChartTile) {
                                ChartTile chartTile = (ChartTile) tile;
                                inc(chartTilesByConfigurationType, chartTile.chartSettings instanceof ChartSettings.CustomChartSettings ? "CUSTOM" : "SAMPLE");
                            }
                            if (tile instanceof SubGridTile) {
                                SubGridTile subGridTile = (SubGridTile) tile;
                                inc(subgridsSettingsByInheritanceType, subGridTile.subGrid.inheritParentSearchSettings ? "INHERITED" : "OVERRIDDEN");
                                gridsOrSubgridsToVisit.add(subGridTile.subGrid);
                            }
                        }

                        // The identity check separates the tab's top grid from subgrids. Example:
                        // a tab grid with two chart tiles and one subgrid tile, whose subgrid
                        // holds one chart tile, adds chart 2 and subgrid 1 to
                        // tilesPerTabGridByType, chart 1 to tilesPerSubGridByType, and chart 3 and
                        // subgrid 1 to tilesPerTabByType.
                        addValues(grid == gridTab.grid ? customPagesReport.tilesPerTabGridByType : customPagesReport.tilesPerSubGridByType, directTilesByType);
                    }

                    addValues(customPagesReport.tilesPerTabByType, tilesPerTabByType);
                }

                // Walks the breakdowns of every effective settings object. Aggregated breakdowns
                // are split by isArray, and their dimensions by whether transformFunction is
                // non-empty; any other breakdown counts as NOT_ARRAY.
                Map<String, Integer> breakdownsByArrayValue = new HashMap<>(Map.of("ARRAY", 0, "NOT_ARRAY", 0));
                Map<String, Integer> dimensionsByTransformationType = new HashMap<String, Integer>(Map.of("CUSTOM_TRANSFORMATION", 0, "NO_CUSTOM_TRANSFORMATION", 0));
                for (ArtifactSearchSettings artifactSearchSettings: effectiveArtifactSearchSettings) {
                    for (Breakdown breakdown : artifactSearchSettings.breakdownSettings.values()) {
                        if (breakdown instanceof Breakdown.AggregatedBreakdown) {
                            Breakdown.AggregatedBreakdown aggregatedBreakdown = (Breakdown.AggregatedBreakdown) breakdown;
                            inc(breakdownsByArrayValue, aggregatedBreakdown.isArray ? "ARRAY" : "NOT_ARRAY");
                            for (Breakdown.Dimension dimension : aggregatedBreakdown.dimensions) {
                                inc(dimensionsByTransformationType, StringUtils.isNotEmpty(dimension.transformFunction) ? "CUSTOM_TRANSFORMATION" : "NO_CUSTOM_TRANSFORMATION");
                            }
                        } else {
                            inc(breakdownsByArrayValue, "NOT_ARRAY");
                        }
                    }
                }

                // One sample per page for each figure. Example: page settings with 2 projections,
                // one overriding grid with 1 and one inheriting grid with 5 give projections = 3.
                customPagesReport.projectionsPerGridCustomPage = addValue(customPagesReport.projectionsPerGridCustomPage, projections);
                customPagesReport.breakdownsPerGridCustomPage = addValue(customPagesReport.breakdownsPerGridCustomPage, breakdowns);
                addValues(customPagesReport.breakdownsPerGridCustomPageByArrayValue, breakdownsByArrayValue);
                addValues(customPagesReport.dimensionsPerGridCustomPageByTransformationType, dimensionsByTransformationType);

                addValues(customPagesReport.tilesPerCustomPageByType, tilesPerCustomPageByType);
                addValues(customPagesReport.chartTilesPerGridCustomPageByConfigurationType, chartTilesByConfigurationType);
                addValues(customPagesReport.tabsSettingsPerGridCustomPageByInheritanceType, tabsSettingsByInheritanceType);
                addValues(customPagesReport.subgridsSettingsPerGridCustomPageByInheritanceType, subgridsSettingsByInheritanceType);
            }
        });
    }

    /**
     * Adds one version's figures as samples to a stats object shared by every version passed with
     * it: workflow steps, conditional steps (non-null visibility condition), signoff configs,
     * fields, hooks and views.
     */
    private void addSingleSourceBlueprintVersion(SingleSourceBlueprintVersionsStats stats, EnrichedBlueprintVersion ebv) {
        stats.nbBlueprintVersions++;
        inc(stats.blueprintVersionsByStatus, ebv.blueprintVersionTrace.status);

        stats.nbWorkflowSteps = addValue(stats.nbWorkflowSteps, ebv.blueprintVersion.workflowDefinition.stepDefinitions.size());
        // toIntExact throws ArithmeticException rather than truncating when the count does not fit
        // in an int.
        int nbConditionalWorkflowSteps = Math.toIntExact(ebv.blueprintVersion.workflowDefinition.stepDefinitions.stream().filter(stepDefinition -> stepDefinition.visibilityCondition != null).count());
        stats.nbConditionalWorkflowSteps = addValue(stats.nbConditionalWorkflowSteps, nbConditionalWorkflowSteps);

        stats.nbSignoffConfigs = addValue(stats.nbSignoffConfigs, ebv.signoffsConfigurations.size());
        for (SignoffConfiguration signoffConfiguration: ebv.signoffsConfigurations) {
            // One sample per signoff config, so a version with three configs adds three samples
            // and one with none adds none.
            stats.feedbackGroupsBySignoffConfig = addValue(stats.feedbackGroupsBySignoffConfig, signoffConfiguration.feedbackUsersGroups.size());
        }
        // The sample is the number of configs with recurrence activated, so a version with no
        // signoff configs adds 0.
        stats.nbRecurrentSignoffConfigs = addValue(stats.nbRecurrentSignoffConfigs, ebv.signoffsConfigurations.stream().mapToInt(sc -> sc.recurrenceConfiguration.activated ? 1 : 0).sum());

        stats.nbFields = addValue(stats.nbFields, ebv.blueprintVersion.fieldDefinitions.size());
        // Only field types present in this version get a sample, unlike the zero-seeded tile maps.
        // Example: a version whose only fields are two REFERENCE fields adds a single sample of 2
        // under REFERENCE.
        Map<FieldType, Long> fieldTypeCounts = ebv.blueprintVersion.fieldDefinitions.values().stream()
                .collect(Collectors.groupingBy(fd -> fd.fieldType, Collectors.counting()));
        fieldTypeCounts.forEach((fieldType, fieldCount) -> addValue(stats.fieldsByType, fieldType, fieldCount.intValue()));
        // Only REFERENCE fields are grouped here, by their sourceType.
        Map<SourceType, Long> fieldSourceCounts = ebv.blueprintVersion.fieldDefinitions.values().stream().filter(fd -> fd.fieldType == FieldType.REFERENCE)
                .collect(Collectors.groupingBy(fd -> fd.sourceType, Collectors.counting()));
        fieldSourceCounts.forEach((sourceType, sourceCount) -> addValue(stats.referenceFieldsBySource, sourceType, sourceCount.intValue()));

        stats.nbHooks = addValue(stats.nbHooks, ebv.blueprintVersion.logicalHookList.size());
        // Phases are flattened across hooks, so a hook with two phases adds to both, and the
        // per-phase totals can exceed nbHooks.
        Map<HookPhase, Long> hooksByPhases = ebv.blueprintVersion.logicalHookList.stream()
                .flatMap(h -> h.phases.stream())
                .collect(Collectors.groupingBy(p -> p, Collectors.counting()));
        hooksByPhases.forEach((hookPhase, phaseCount) -> addValue(stats.hooksByPhase, hookPhase, phaseCount.intValue()));

        Collection<View> views = ebv.blueprintVersion.uiDefinition.views.values();
        stats.nbViews = addValue(stats.nbViews, views.size());
        // One sample per view: its component count from countViewComponents, starting at the
        // view's root component.
        for (View v : views) {
            int count = countViewComponents(v.viewComponent);
            stats.viewComponentsByView = addValue(stats.viewComponentsByView, count);
        }
    }

    /**
     * Adds one artifact to a stats object; the blueprint builder passes the same artifact to
     * several such objects.
     */
    private void addArtifactStats(ArtifactsStats stats, PartialEnrichedArtifact a) {
        stats.nbArtifacts++;
        if (a.artifact.status.archived) {
            stats.nbArchivedArtifacts++;
        }

        // A field counts as filled when it is non-null and, for a List, non-empty; other values
        // such as an empty string count. Example: {a: null, b: [], c: "", d: [1]} gives 2.
        int filledFields = a.artifact.fields.values().stream().filter(v -> v != null && (!(v instanceof List<?>) || !CollectionUtils.isEmpty((List<?>) v))).mapToInt(v -> 1).sum();
        stats.filledFieldsByArtifact = addValue(stats.filledFieldsByArtifact, filledFields);
        stats.referenceAttachmentsByArtifact = addValue(stats.referenceAttachmentsByArtifact, a.artifact.attachments.references.size());
        stats.uploadedFilesAttachmentsByArtifact = addValue(stats.uploadedFilesAttachmentsByArtifact, a.artifact.attachments.files.size());

        stats.signoffsByArtifact = addValue(stats.signoffsByArtifact, a.signoffs.size());
        // Only statuses present get a sample; for example, two signoffs in one status and one in
        // another add samples 2 and 1 under those statuses.
        a.signoffs.stream()
                .collect(Collectors.groupingBy(signoff -> signoff.status, Collectors.counting()))
                .forEach((status, count) -> addValue(stats.signoffsByArtifactByStatus, status, count.intValue()));
        // Per signoff: number of feedback responses, cycle index, and 1 or 0 for activated
        // recurrence.
        a.signoffs.forEach(signoff -> {
            stats.feedbackCountByArtifactBySignoff = addValue(stats.feedbackCountByArtifactBySignoff, signoff.feedbackResponses.size());
            stats.cycleIndexByArtifactBySignoff = addValue(stats.cycleIndexByArtifactBySignoff, signoff.cycleIndex);
            int recurrence = signoff.configuration.recurrenceConfiguration.activated ? 1 : 0;
            stats.recurrentSignoffsByArtifactBySignoff = addValue(stats.recurrentSignoffsByArtifactBySignoff, recurrence);
        });
    }

    /**
     * Makes two passes: one over blueprint versions grouped by blueprint, then one stream over all
     * artifacts. Every report argument is filled in place, and the business initiative, govern and
     * custom blueprint reports receive data from both passes.
     */
    private void buildBlueprintsAndArtifactReports(BlueprintsReport blueprintsReport, AllArtifactsReport allArtifactsReport,
            DkuProjectsReport dkuProjectsReport, DkuDatasetsReport dkuDatasetsReport, DkuBundlesReport dkuBundlesReport,
            DkuSavedModelsReport dkuSavedModelsReport, DkuSavedModelVersionsReport dkuSavedModelVersionsReport,
            DkuRetrievableKnowledgesReport dkuRetrievableKnowledgesReport, DkuAPIDeployerInfrasReport dkuAPIDeployerInfrasReport,
            DkuAPIDeployerDeploymentsReport dkuAPIDeployerDeploymentsReport, DkuProjectDeployerInfrasReport dkuProjectDeployerInfrasReport,
            DkuProjectDeployerDeploymentsReport dkuProjectDeployerDeploymentsReport, BusinessInitiativesReport businessInitiativesReport,
            GovernProjectsReport governProjectsReport, GovernBundlesReport governBundlesReport, GovernModelsReport governModelsReport,
            GovernModelVersionsReport governModelVersionsReport, CustomBlueprintsReport customBlueprintsReport) throws IOException {
        // Groups versions by blueprint id. The first version of a blueprint creates a pair with a
        // new list, and later versions are appended to that list by the merge function, so the
        // Blueprint kept is the one from the first version seen. The iteration order of the
        // resulting map is not defined by toMap.
        Map<String, ImmutablePair<Blueprint, List<EnrichedBlueprintVersion>>> allBlueprints = blueprintsDataService.listBlueprintVersions()
                .stream().collect(Collectors.toMap(ebv -> ebv.blueprint.id,
                        ebv -> {
                            List<EnrichedBlueprintVersion> ebvList = new ArrayList<>();
                            ebvList.add(ebv);
                            return ImmutablePair.of(ebv.blueprint, ebvList);
                        },
                        (existing, incoming) -> {
                            existing.getRight().addAll(incoming.getRight());
                            return existing;
                        }));

        // Seeding both keys keeps the get below from returning null for either value of
        // customRightPanel; putAll replaces any stats already stored under these keys.
        blueprintsReport.rightPanelStructureCustomTabsByCustomizationType.putAll(Map.of(
                "CUSTOMIZED", new RightPanelStructureCustomTabsStats(),
                "NOT_CUSTOMIZED", new RightPanelStructureCustomTabsStats()));

        allBlueprints.forEach((blueprintId, blueprintData) -> {
            Blueprint bp = blueprintData.getLeft();
            // The blueprint's own source selects its per-source maps and decides whether it counts
            // as a custom blueprint.
            ItemSource bpSource = getSourceFromBlueprintId(bp.id);

            blueprintsReport.nbBlueprints++;
            inc(blueprintsReport.blueprintsBySource, bpSource);
            if (bpSource == ItemSource.CUSTOM) {
                customBlueprintsReport.nbBlueprints++;
            }

            Map<ItemSource, Integer> blueprintVersionsByBlueprintBySource = new HashMap<>();
            Map<BlueprintVersionStatus, Integer> blueprintVersionsByBlueprintByStatus = new HashMap<>();

            // Each version is counted in the global totals and in the local per-blueprint maps,
            // has its tab structures analysed, and is routed to at most one system blueprint
            // report and, separately, to the custom report.
            blueprintData.getRight().forEach(ebpv -> {
                ItemSource bpvSource = getSourceFromBlueprintVersionId(ebpv.blueprintVersion.id.versionId);
                blueprintsReport.nbBlueprintVersions++;
                inc(blueprintsReport.blueprintVersionsBySource.computeIfAbsent(bpSource, s -> new HashMap<>()), bpvSource);
                inc(blueprintVersionsByBlueprintBySource, bpvSource);
                inc(blueprintsReport.blueprintVersionsByStatus, ebpv.blueprintVersionTrace.status);
                inc(blueprintVersionsByBlueprintByStatus, ebpv.blueprintVersionTrace.status);

                int artifactPageStructureTabs = 0;
                int artifactPageStructureCustomTabs = 0;
                Map<String, Integer> artifactPageStructureSystemTabsByType = new HashMap<>();
                SystemTab.TYPES.forEach(type -> artifactPageStructureSystemTabsByType.put(type, 0));
                int rightPanelStructureCustomTabs = 0;
                int bothStructuresCustomTabs = 0;

                // Ids with no tab in tabs are skipped in every count. A CustomTab is counted, and
                // a SystemTab is counted under its JSON type name in a map seeded with every
                // system type, so absent types add 0.
                for (String tabId : ebpv.blueprintVersion.uiDefinition.artifactStructureTabIds) {
                    Tab tab = ebpv.blueprintVersion.uiDefinition.tabs.get(tabId);

                    if (tab != null) {
                        artifactPageStructureTabs++;
                    }
                    if (tab instanceof CustomTab) {
                        artifactPageStructureCustomTabs++;
                    } else if (tab instanceof SystemTab) {
                        inc(artifactPageStructureSystemTabsByType, JSON.getType(tab));
                    }
                }
                // The right panel counts only custom tabs; bothStructuresCustomTabs counts those
                // also listed in the artifact page structure.
                for (String tabId : ebpv.blueprintVersion.uiDefinition.rightPanelTabIds) {
                    Tab tab = ebpv.blueprintVersion.uiDefinition.tabs.get(tabId);

                    if (tab instanceof CustomTab) {
                        rightPanelStructureCustomTabs++;
                        if (ebpv.blueprintVersion.uiDefinition.artifactStructureTabIds.contains(tabId)) {
                            bothStructuresCustomTabs++;
                        }
                    }
                }

                blueprintsReport.artifactPageStructureTabs = addValue(blueprintsReport.artifactPageStructureTabs, artifactPageStructureTabs);
                blueprintsReport.artifactPageStructureCustomTabs = addValue(blueprintsReport.artifactPageStructureCustomTabs, artifactPageStructureCustomTabs);
                addValues(blueprintsReport.artifactPageStructureSystemTabsByType, artifactPageStructureSystemTabsByType);

                // A customized panel records its own custom tabs, while a non-customized one
                // records the artifact page's custom tab count. Example: customRightPanel false,
                // with 2 artifact page custom tabs and 5 right panel custom tabs, adds 1 to
                // NOT_CUSTOMIZED.count and a sample of 2.
                RightPanelStructureCustomTabsStats rightPanelStats = blueprintsReport.rightPanelStructureCustomTabsByCustomizationType.get(ebpv.blueprintVersion.uiDefinition.customRightPanel ?
                        "CUSTOMIZED" : "NOT_CUSTOMIZED");
                rightPanelStats.count++;
                rightPanelStats.customTabs = addValue(rightPanelStats.customTabs,
                        ebpv.blueprintVersion.uiDefinition.customRightPanel ? rightPanelStructureCustomTabs : artifactPageStructureCustomTabs);

                blueprintsReport.bothStructuresCustomTabs = addValue(blueprintsReport.bothStructuresCustomTabs, bothStructuresCustomTabs);

                // At most one branch matches. Within it, the default version stores its status,
                // and other versions feed customBlueprintVersions only when their source is
                // CUSTOM; the rest appear only in the totals above.
                if (BUSINESS_INITIATIVE.matchBlueprint(bp.id)) {
                    if (Objects.equals(BUSINESS_INITIATIVE.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        businessInitiativesReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(businessInitiativesReport.customBlueprintVersions, ebpv);
                    }
                } else if (GOVERN_PROJECT.matchBlueprint(bp.id)) {
                    if (Objects.equals(GOVERN_PROJECT.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        governProjectsReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(governProjectsReport.customBlueprintVersions, ebpv);
                    }
                } else if (GOVERN_BUNDLE.matchBlueprint(bp.id)) {
                    if (Objects.equals(GOVERN_BUNDLE.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        governBundlesReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(governBundlesReport.customBlueprintVersions, ebpv);
                    }
                } else if (GOVERN_MODEL.matchBlueprint(bp.id)) {
                    if (Objects.equals(GOVERN_MODEL.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        governModelsReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(governModelsReport.customBlueprintVersions, ebpv);
                    }
                } else if (GOVERN_MODEL_VERSION.matchBlueprint(bp.id)) {
                    if (Objects.equals(GOVERN_MODEL_VERSION.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        governModelVersionsReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(governModelVersionsReport.customBlueprintVersions, ebpv);
                    }
                }

                // Independent of the chain above: every version of a custom-source blueprint also
                // goes into the custom blueprints report.
                if (bpSource == ItemSource.CUSTOM) {
                    addSingleSourceBlueprintVersion(customBlueprintsReport.blueprintVersions, ebpv);
                }
            });

            // Per-blueprint counts become one sample per source or status present. Example: a
            // blueprint with two CUSTOM versions and one version of another source adds 2 under
            // CUSTOM and 1 under the other source, in the map for the blueprint's own source.
            for (Map.Entry<ItemSource, Integer> entry : blueprintVersionsByBlueprintBySource.entrySet()) {
                addValue(blueprintsReport.blueprintVersionsByBlueprintBySource.computeIfAbsent(bpSource, s -> new HashMap<>()),
                        entry.getKey(), entry.getValue());
            }
            for (Map.Entry<BlueprintVersionStatus, Integer> entry : blueprintVersionsByBlueprintByStatus.entrySet()) {
                addValue(blueprintsReport.blueprintVersionsByBlueprintByStatus, entry.getKey(), entry.getValue());
            }
        });

        // try-with-resources closes the stream, even when a handler throws. The local set and maps
        // hold links across artifacts, which can become statistics only after every artifact has
        // been seen.
        try (Stream<PartialEnrichedArtifact> stream = artifactsDataService.listArtifactsStream()) {
            Set<String> nodeIds = new HashSet<>();
            Map<String, Integer> governedBundlesByProject = new HashMap<>(); //project to nb bundles
            Map<String, Integer> governedModelsByProject = new HashMap<>(); //project to nb models
            Map<String, Integer> governedModelVersionsByModel = new HashMap<>(); //model to nb model versions
            // Single pass over all artifacts. The Daltetra-item chain, the Govern chain and the
            // custom-source check are independent, so one artifact can feed one report from each
            // as well as `allArtifactsReport`.
            stream.forEach(a -> {
                // Both sources are computed once per artifact: bpSource drives the custom check at
                // the end, and bpvSource drives nbArtifactsBySource.
                ItemSource bpSource = getSourceFromBlueprintId(a.artifact.blueprintVersionId.blueprintId);
                ItemSource bpvSource = getSourceFromBlueprintVersionId(a.artifact.blueprintVersionId.versionId);

                addArtifactStats(allArtifactsReport, a);

                // The first chain routes by blueprint to at most one item report. Every matching
                // artifact adds to that report's artifact stats, while item counts and link
                // figures need a non-archived item from isNonArchivedDkuItem.
                if (DALTETRA_PROJECT.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuProjectsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        // node_id is kept only when it is a non-blank string; the set's size later
                        // gives the number of distinct ids.
                        Object nodeId = a.artifact.fields.get("node_id");
                        if (nodeId instanceof String && StringUtils.isNotBlank((String) nodeId)) {
                            nodeIds.add((String) nodeId);
                        }
                        dkuProjectsReport.nbProjects++;
                        if (isGoverned(a)) {
                            dkuProjectsReport.nbGovernedProjects++;
                        }
                        Object datasets = a.artifact.fields.get("daltetra_datasets");
                        // This pattern yields the size of a list field, and 0 when the field is
                        // missing, null or not a List; for example, a string value counts as 0.
                        dkuProjectsReport.datasetsByProject = addValue(dkuProjectsReport.datasetsByProject, ((List<?>) Optional.ofNullable(datasets)
                                .filter(List.class::isInstance).map(d -> (List<?>) d).orElse(new ArrayList<>())).size());

                        Object bundles = a.artifact.fields.get("daltetra_bundles");
                        dkuProjectsReport.bundlesByProject = addValue(dkuProjectsReport.bundlesByProject, ((List<?>) Optional.ofNullable(bundles)
                                .filter(List.class::isInstance).map(b -> (List<?>) b).orElse(new ArrayList<>())).size());
                        // Seeds the project with 0 without overwriting. If a governed bundle of
                        // this project already came earlier in the stream, its count is kept, so
                        // arrival order does not change the result, and projects with no governed
                        // bundles add a 0 sample.
                        governedBundlesByProject.computeIfAbsent(a.artifact.id, aid -> 0);

                        Object models = a.artifact.fields.get("daltetra_saved_models");
                        dkuProjectsReport.modelsByProject = addValue(dkuProjectsReport.modelsByProject, ((List<?>) Optional.ofNullable(models)
                                .filter(List.class::isInstance).map(m -> (List<?>) m).orElse(new ArrayList<>())).size());
                        governedModelsByProject.computeIfAbsent(a.artifact.id, aid -> 0);

                        Object retrievableKnowledges = a.artifact.fields.get("daltetra_retrievable_knowledges");
                        dkuProjectsReport.retrievableKnowledgesByProject = addValue(dkuProjectsReport.retrievableKnowledgesByProject,
                                ((List<?>) Optional.ofNullable(retrievableKnowledges).filter(List.class::isInstance).map(b -> (List<?>) b)
                                        .orElse(new ArrayList<>())).size());
                    }
                } else if (DALTETRA_DATASET.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuDatasetsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuDatasetsReport.nbDatasets++;
                    }
                } else if (DALTETRA_BUNDLE.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuBundlesReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuBundlesReport.nbBundles++;

                        // A governed bundle whose parent project id is a non-blank string adds 1
                        // to that project's entry.
                        Object parentArtifactId = a.artifact.fields.get("daltetra_project");
                        // `isGoverned` also requires a non-archived Daltetra item with a non-blank
                        // `governed_by` string.
                        if (parentArtifactId instanceof String && StringUtils.isNotBlank((String) parentArtifactId) && isGoverned(a)) {
                            inc(governedBundlesByProject, (String) parentArtifactId);
                        }
                    }
                } else if (DALTETRA_SAVED_MODEL.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuSavedModelsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuSavedModelsReport.nbSavedModels++;

                        Object parentArtifactId = a.artifact.fields.get("daltetra_project");
                        if (parentArtifactId instanceof String && StringUtils.isNotBlank((String) parentArtifactId) && isGoverned(a)) {
                            inc(governedModelsByProject, (String) parentArtifactId);
                        }

                        Object versions = a.artifact.fields.get("daltetra_saved_model_versions");
                        dkuSavedModelsReport.modelVersionsByModel = addValue(dkuSavedModelsReport.modelVersionsByModel,
                                ((List<?>) Optional.ofNullable(versions).filter(List.class::isInstance).map(v -> (List<?>) v).orElse(new ArrayList<>())).size());
                        // Same seeding as for projects: every non-archived model gets an entry,
                        // and governed versions found earlier or later add to it.
                        governedModelVersionsByModel.computeIfAbsent(a.artifact.id, aid -> 0);
                    }
                } else if (DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuSavedModelVersionsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuSavedModelVersionsReport.nbSavedModelVersions++;
                        // Counted by the raw version id string, not by its source.
                        inc(dkuSavedModelVersionsReport.savedModelVersionsByBPV, a.artifact.blueprintVersionId.versionId);

                        Object parentArtifactId = a.artifact.fields.get("daltetra_saved_model");
                        if (parentArtifactId instanceof String && StringUtils.isNotBlank((String) parentArtifactId) && isGoverned(a)) {
                            inc(governedModelVersionsByModel, (String) parentArtifactId);
                        }
                    }
                } else if (DALTETRA_RETRIEVABLE_KNOWLEDGE.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuRetrievableKnowledgesReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuRetrievableKnowledgesReport.nbRetrievableKnowledges++;
                    }
                } else if (API_DEPLOYER_INFRA.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuAPIDeployerInfrasReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuAPIDeployerInfrasReport.nbAPIDeployerInfras++;
                        // Samples the length of the infra's deployments list, with 0 when it is
                        // missing or not a list.
                        Object depl = a.artifact.fields.get("deployments");
                        dkuAPIDeployerInfrasReport.apiDeployerDeploymentsByInfra = addValue(dkuAPIDeployerInfrasReport.apiDeployerDeploymentsByInfra,
                                ((List<?>) Optional.ofNullable(depl).filter(List.class::isInstance).map(d -> (List<?>) d).orElse(new ArrayList<>())).size());
                    }
                } else if (API_DEPLOYER_DEPLOYMENT.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuAPIDeployerDeploymentsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuAPIDeployerDeploymentsReport.nbAPIDeployerDeployments++;
                    }
                } else if (PROJECT_DEPLOYER_INFRA.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuProjectDeployerInfrasReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuProjectDeployerInfrasReport.nbProjectDeployerInfras++;
                        Object deployments = a.artifact.fields.get("deployments");
                        dkuProjectDeployerInfrasReport.projectDeployerDeploymentsByInfra = addValue(dkuProjectDeployerInfrasReport.projectDeployerDeploymentsByInfra,
                                ((List<?>) Optional.ofNullable(deployments).filter(List.class::isInstance).map(d -> (List<?>) d).orElse(new ArrayList<>())).size());
                    }
                } else if (PROJECT_DEPLOYER_DEPLOYMENT.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(dkuProjectDeployerDeploymentsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuProjectDeployerDeploymentsReport.nbProjectDeployerDeployments++;
                    }
                }

                // The second chain is independent of the first. It routes to at most one
                // govern-side report and counts by version source, and govern projects also add
                // samples for the lengths of their item, bundle and model link fields to three
                // reports.
                if (BUSINESS_INITIATIVE.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(businessInitiativesReport.artifacts, a);
                    inc(businessInitiativesReport.nbArtifactsBySource, bpvSource);
                } else if (GOVERN_PROJECT.matchBlueprint(a.artifact.blueprintVersionId.blueprintId)) {
                    addArtifactStats(governProjectsReport.artifacts, a);
                    inc(governProjectsReport.nbArtifactsBySource, bpvSource);

                    Object dkuProjects = a.artifact.fields.get("daltetra_item");
                    governProjectsReport.dkuProjectsByGovernProject = addValue(governProjectsReport.dkuProjectsByGovernProject,
                            ((List<?>) Optional.ofNullable(dkuProjects).filter(List.class::isInstance).map(d -> (List<?>) d).orElse(new ArrayList<>())).size());

                    // The bundle and model counts per project come from the project artifact's
                    // link fields, not from the bundle or model artifacts themselves.
                    Object bundles = a.artifact.fields.get("govern_bundles");
                    governBundlesReport.governBundlesByProject = addValue(governBundlesReport.governBundlesByProject,
                            ((List<?>) Optional.ofNullable(bundles).filter(List.class::isInstance).map(b -> (List<?>) b).orElse(new ArrayList<>())).size());

                    Object models = a.artifact.fields.get("govern_models");
                    governModelsReport.governModelsByProject = addValue(governModelsReport.governModelsByProject,
                            ((List<?>) Optional.ofNullable(models).filter(List.class::isInstance).map(m -> (List<?>) m).orElse(new ArrayList<>())).size());
                } else if (GOVERN_BUNDLE.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(governBundlesReport.artifacts, a);
                    inc(governBundlesReport.nbArtifactsBySource, bpvSource);
                } else if (GOVERN_MODEL.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(governModelsReport.artifacts, a);
                    inc(governModelsReport.nbArtifactsBySource, bpvSource);

                    Object versions = a.artifact.fields.get("govern_model_versions");
                    governModelVersionsReport.governModelVersionsByModel = addValue(governModelVersionsReport.governModelVersionsByModel,
                            ((List<?>) Optional.ofNullable(versions).filter(List.class::isInstance).map(v -> (List<?>) v).orElse(new ArrayList<>())).size());
                } else if (GOVERN_MODEL_VERSION.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(governModelVersionsReport.artifacts, a);
                    inc(governModelVersionsReport.nbArtifactsBySource, bpvSource);
                }

                // A third independent check: an artifact whose blueprint is custom-sourced also
                // adds to the custom blueprints report.
                if (bpSource == ItemSource.CUSTOM) {
                    addArtifactStats(customBlueprintsReport.artifacts, a);
                }
            });

            // Runs after the stream has ended: each entry becomes one sample. Example: projects P1
            // and P2 seeded, and two governed bundles with parent P1, give samples 2 and 0.
            dkuProjectsReport.nbDistinctNodeIds = nodeIds.size();
            for (Integer value : governedBundlesByProject.values()) {
                dkuProjectsReport.governedBundlesByProject = addValue(dkuProjectsReport.governedBundlesByProject, value);
            }
            for (Integer value : governedModelsByProject.values()) {
                dkuProjectsReport.governedModelsByProject = addValue(dkuProjectsReport.governedModelsByProject, value);
            }
            for (Integer value : governedModelVersionsByModel.values()) {
                dkuSavedModelsReport.governedModelVersionsByModel = addValue(dkuSavedModelsReport.governedModelVersionsByModel, value);
            }
        }
    }

    /**
     * An artifact is a Daltetra item when its blueprint id is in either system blueprint map.
     */
    private boolean isDkuItem(PartialEnrichedArtifact partialEnrichedArtifact) {
        return DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(partialEnrichedArtifact.artifact.blueprintVersionId.blueprintId) ||
                DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(partialEnrichedArtifact.artifact.blueprintVersionId.blueprintId);
    }

    /**
     * Archived items fail this check, so they are left out of item counts and link figures but
     * still counted in artifact stats.
     */
    private boolean isNonArchivedDkuItem(PartialEnrichedArtifact partialEnrichedArtifact) {
        return isDkuItem(partialEnrichedArtifact) && !partialEnrichedArtifact.artifact.status.archived;
    }

    /**
     * Requires a non-archived item whose governed_by field is a non-blank string; any other value,
     * including a list, counts as not governed.
     */
    private boolean isGoverned(PartialEnrichedArtifact partialEnrichedArtifact) {
        if (!isNonArchivedDkuItem(partialEnrichedArtifact)) {
            return false;
        }
        Object governedBy = partialEnrichedArtifact.artifact.fields.get("governed_by");
        return governedBy instanceof String && StringUtils.isNotBlank((String) governedBy);
    }

    /**
     * Replaces the report's map with the service's action counts instead of merging into it.
     */
    private void buildHistoryReport(HistoryReport historyReport) throws IOException {
        historyReport.actionsByType = historyDataService.getActionCounts();
    }

    /**
     * Replaces the report's map with the service's per-table counts instead of merging into it.
     */
    private void buildDBTablesReport(DBTablesReport dbTablesReport) throws IOException {
        dbTablesReport.countByTable = monitoringDataService.getTableCounts();
    }
}
