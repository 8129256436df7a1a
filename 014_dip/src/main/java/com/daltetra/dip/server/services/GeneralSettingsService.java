/*
 * Holds the instance-wide general settings. It reads them through GeneralSettingsDAO, checks,
 * encrypts and stores them on save, and publishes a GeneralSettingsChangedEvent after the
 * transaction so listeners can react. At startup, setup copies the impersonation, security-flag
 * and API-key-hashing values from the stored settings into process-wide holders. It then
 * subscribes to settings-change and nodes-directory events to reconfigure the audit trail and the
 * event server. getConfigurationInternal builds the AppConfig the web UI receives: instance facts
 * for every caller, and user, license, feature and plugin data only for a logged-in UI user. A
 * static justAfterRegister flag is shared by all requests and cleared at the end of every
 * AppConfig build.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.blocks.custom.LoadedCustomBlocksGraphBlock;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolsService;
import com.daltetra.dip.agents.tools.custom.LoadedCustomAgentTool;
import com.daltetra.dip.charts.ScatterSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.cluster.LoadedPythonPluginCluster;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.DSS15PySparkEnvsUpgradeService;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.blocks.component.LoadedPythonPluginCodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockService;
import com.daltetra.dip.codestudio.component.LoadedPythonPluginCodeStudioTemplate;
import com.daltetra.dip.codestudio.component.PythonPluginCodeStudioTemplateService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.AiAssistant;
import com.daltetra.dip.dao.GeneralSettingsDAO.DeployerMode;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.ProjectStatus;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.LoadedFSProvider;
import com.daltetra.dip.datasets.sample.LoadedSampleDataset;
import com.daltetra.dip.datasets.sample.SampleDatasetsService;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.deployer.common.datamodel.config.InfraStage;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.export.LoadedExporter;
import com.daltetra.dip.exposition.custom.CustomExpositionsService;
import com.daltetra.dip.exposition.custom.LoadedExposition;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.formats.custom.LoadedJavaFormat;
import com.daltetra.dip.formats.custom.LoadedPythonFormat;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveExecutionConfig;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.llm.conversations.ConversationStoreFactory;
import com.daltetra.dip.llm.custom.CustomJavaLLMsService;
import com.daltetra.dip.llm.custom.CustomPythonLLMsService;
import com.daltetra.dip.llm.custom.LoadedJavaLLM;
import com.daltetra.dip.llm.custom.LoadedPythonLLM;
import com.daltetra.dip.llm.governance.custom.CustomGuardrailsService;
import com.daltetra.dip.llm.governance.custom.LoadedCustomGuardrail;
import com.daltetra.dip.llm.online.LLMCostLimitingService;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService;
import com.daltetra.dip.maintainance.ScheduledTasksService;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.checks.LoadedPythonCheck;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.metrics.probes.LoadedPythonProbe;
import com.daltetra.dip.metrics.probes.LoadedSQLProbe;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.onboarding.PageSpecificTourSettings;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.LoadedCustomDataset;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginComponentRef;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.projectstandards.component.LoadedPythonPluginProjectStandardsCheckSpec;
import com.daltetra.dip.projectstandards.component.PythonPluginProjectStandardsService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.recipes.fromapp.LoadedAppRecipeDesc;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.savedmodels.agents.CustomAgentsService;
import com.daltetra.dip.savedmodels.agents.LoadedCustomAgent;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.scheduler.steps.LoadedPythonPluginStep;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.LoadedPythonPluginTrigger;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.cobuild.CoaskPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.ComiraPermissionsService;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayRequestBuilder;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.SAASInstanceService;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.shaker.processors.udf.LoadedJythonProcessor;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkImageBuildConfig;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.sql.LoadedJavaDialect;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.theming.service.DSSVisualizationThemeService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.lib.Repository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GeneralSettingsService {

    /**
     * Logs under the dku.config category; being static, it is shared by every instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.config");

    /**
     * Runs once after injection. The stored settings are read inside a read transaction, and only
     * the values needed by process-wide holders are applied. The try-with-resources closes the
     * transaction even if read or a setter throws, and such an exception then fails bean creation.
     */
    @PostConstruct
    public void setup() throws IOException {
        logger.debug("Init settings service");

        // Init the settings on startup
        try (Transaction t = transactionService.beginRead()) {
            GeneralSettings gs = read();
            // Both save methods repeat this call, so the impersonation resolver follows the last
            // stored settings without waiting for a restart.
            impersonationResolverService.setImpersonationConfig(gs.impersonation);

            // The five security booleans are passed by position, in the order hideLogs,
            // hideErrorStacks, hideLogTails, secureCookies, sameSiteNoneCookies. Within this class
            // they are applied only here, at startup.
            DKUApp.setSecurityFlags(gs.security.hideLogs, gs.security.hideErrorStacks, gs.security.hideLogTails, gs.security.secureCookies,
                    gs.security.sameSiteNoneCookies);

            // Sets the process-wide switch that getConfigurationInternal reads back through
            // ApiKeyUtils.useHashedApiKeys for hashedApiKeysEnabled. Like the flags above, this
            // class sets it only at startup.
            ApiKeyUtils.setUseHashedApiKeys(gs.security.hashApiKeys);
        }

        logger.debug("Done init settings service");

        // Receives the events both save methods publish after their transaction. Each section is
        // compared through its JSON form, so a save that leaves the audit and event server
        // sections as they were triggers nothing. For example, a save that only changes nodeName
        // runs neither branch.
        pubSub.subscribe("general-settings-changed", new DSSEventListener<GeneralSettingsChangedEvent>() {

            @Override
            public void on(GeneralSettingsChangedEvent evt) throws Exception {
                if(!JSON.jsonEquals(evt.previousSettings.auditTrailSettings, evt.newSettings.auditTrailSettings)) {
                    logger.info("Audit settings changed, reconfiguring");

                    // Runs synchronously on the event thread with the new section. If it throws,
                    // the event server comparison below is not reached for this event.
                    auditTrailService.reconfigure(evt.newSettings.auditTrailSettings);
                }
                if(!JSON.jsonEquals(evt.previousSettings.eventServerSettings, evt.newSettings.eventServerSettings)) {
                    logger.info("Event server settings changed, triggering a reconfiguration");

                    // The reconfiguration runs on a separate thread, so this listener returns
                    // without waiting for the event server to answer.
                    triggerAsyncEventServerConfigurationReload();
                }
            }
        });

        // Reconfigure the local event server when the current node is configured as an event server
        pubSub.subscribe("nodes-directory-updated", new DSSEventListener<DSSEvent>() {
            @Override
            public void on(DSSEvent evt) throws Exception {
                logger.info("Nodes directory updated, checking for event server reconfiguration");

                // The nodes directory is fetched from the Spring context when the event arrives
                // rather than being injected. The enabled test comes first, so getCurrentNode is
                // only called on an enabled directory, and the reload is triggered only when the
                // current node is marked as an event server.
                NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
                if(nd.enabled && nd.getCurrentNode().configureEventServer) {
                    logger.info("Current node is an event server, triggering a server configuration update");
                    triggerAsyncEventServerConfigurationReload();
                }
            }
        });
    }

    /**
     * Starts a new thread on every call, with no de-duplication, so two events in quick succession
     * lead to two independent requests. Callers are not told whether the reconfiguration worked;
     * only the log shows it.
     */
    private void triggerAsyncEventServerConfigurationReload() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // If DKU_EVENTSERVER_PORT is unset, Integer.parseInt receives null and throws
                    // NumberFormatException; a non-numeric value throws the same way. Either case
                    // ends in the warning below without any request being sent.
                    int eventServerPort = Integer.parseInt(System.getenv("DKU_EVENTSERVER_PORT"));
                    // The client is closed by try-with-resources whether or not the POST succeeds.
                    try (LocalPrivilegedIntercomAPIClient client = new LocalPrivilegedIntercomAPIClient(eventServerPort)) {
                        // An empty JSON object is posted to /configure and the response is read as
                        // Void, so only success or failure matters here.
                        client.postObject("/configure", Void.class, new JsonObject());
                    }
                    logger.info("Event server reconfiguration done");
                } catch (Exception e) {
                    // Every failure, from a missing port to a refused connection, is logged here
                    // and the thread ends without retrying.
                    logger.warn("Failed to reconfigure event server", e);
                }
            }
        }.start();
    }

    /**
     * enforcementService and licenseEnforcementService are both typed LicenseEnforcementService.
     * The code uses the first for feature status and the LDAP check, and the second for resolving
     * user profiles.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private LicenseEnforcementService enforcementService;
    @Autowired
    private CoaskPermissionsService coaskPermissionsService;
    @Autowired
    private ComiraPermissionsService comiraPermissionsService;
    @Autowired
    private LicenseStatusService licenseService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IPluginsRegistryService pluginsService;
    @Autowired
    private UsersActivityDAO usersActivityDAO;
    @Autowired
    private UsersDAO userDAO;
    @Autowired
    private CustomPythonDatasetsService customPythonDatasetsService;
    @Autowired
    private CustomJavaDatasetsService customJavaDatasetsService;
    @Autowired
    private CustomPythonProbesService customPythonProbesService;
    @Autowired
    private CustomPythonChecksService customPythonChecksService;
    @Autowired
    private CustomSQLProbesService customSQLProbesService;
    @Autowired
    private CustomCodeRecipesService customCodeRecipesService;
    @Autowired
    private CustomPythonFormatsService customPythonFormatsService;
    @Autowired
    private CustomJavaFormatsService customJavaFormatsService;
    @Autowired
    private CustomPythonExportersService customPythonExporterService;
    @Autowired
    private CustomJavaExportersService customJavaExporterService;
    @Autowired
    private PythonPluginStepsService pythonPluginStepsService;
    @Autowired
    private PythonPluginTriggersService pythonPluginTriggersService;
    @Autowired
    private CustomPythonRunnablesService customPythonRunnablesService;
    @Autowired
    private CustomJavaRunnablesService customJavaRunnablesService;
    @Autowired
    private CustomWebAppsService customWebAppsService;
    @Autowired
    private CustomAgentsService customAgentsService;
    @Autowired
    private CustomAgentToolsService customAgentToolsService;
    @Autowired
    private CustomBlocksGraphBlocksService customBlocksGraphBlocksService;
    @Autowired
    private CustomGuardrailsService customGuardrailsService;
    @Autowired
    private CustomPythonFSProvidersService customPythonFSProvidersService;
    @Autowired
    private CustomJavaFSProvidersService customJavaFSProvidersService;
    @Autowired
    private CustomJavaDialectsService customJavaDialectsService;
    @Autowired
    private CustomJythonProcessorsService customJythonStepsService;
    @Autowired
    private PythonPluginClustersService pythonPluginClustersService;
    @Autowired
    private PythonPluginCodeStudioTemplateService pythonPluginCodeStudioTemplateService;
    @Autowired
    private PythonPluginCodeStudioBlockService pythonPluginCodeStudioBlockService;
    @Autowired
    private PythonPluginProjectStandardsService pythonPluginProjectStandardsService;
    @Autowired
    private PluginParameterSetsService pluginPresetsService;
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private CustomJavaPolicyHooksService customJavaPolicyHooksService;
    @Autowired
    private CustomExpositionsService customExpositionsService;
    @Autowired
    private CustomJavaLLMsService customJavaLLMsService;
    @Autowired
    private CustomPythonLLMsService customPythonLLMsService;
    @Autowired
    private SampleDatasetsService sampleDatasetsService;
    @Autowired
    private MeaningsService meaningsService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private ThemesService themesService;
    @Autowired
    private ProjectsService projectsService;
    /**
     * Opens the read transactions used by setup and by the event server target checks.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private ImpersonationResolverService impersonationResolverService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    /**
     * Passed to encryptFields with the caller's context in the user-driven save.
     */
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private AppsService appsService;
    @Autowired
    private CodeStudioTemplatesDAO codeStudioTemplatesDAO;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private ConversationStoreFactory conversationStoreFactory;
    @Autowired
    private DSSVisualizationThemeService chartThemeService;
    @Autowired
    private ImageService imageService;
    /**
     * Asked whether the current user may use cobuild, but only when cobuild is enabled.
     */
    @Autowired
    private CobuildPermissionsService cobuildPermissionsService;
    /**
     * Consulted only for admins, to flag PySpark code envs that need an upgrade.
     */
    @Autowired
    private DSS15PySparkEnvsUpgradeService dss15PySparkEnvsUpgradeService;

    /**
     * Delegates straight to the DAO with no caching in this class. setup, getConfigurationInternal
     * and the project status lookups each get what the DAO returns at the time of the call.
     */
    public GeneralSettingsDAO.GeneralSettings read() throws IOException {
        return generalSettingsDAO.read();
    }

    /**
     * Derives the usage reporting and survey flags in a fixed order where later rules override
     * earlier ones. It starts from the stored udrMode. lockedTracking then forces DEFAULT,
     * forbiddenTracking forces NO and turns opals off, and mandatoryMinimalTracking lifts a NO to
     * OPEN_ONLY. For example, a stored NO with both forbiddenTracking and mandatoryMinimalTracking
     * set ends as OPEN_ONLY with opalsEnabled false. It must run after the survey and opals fields
     * are filled, because it can clear them.
     */
    private void fillResultingUDRFlags(AppConfig appConfig, GeneralSettingsDAO.GeneralSettings gs, AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licensedFeatures) {
        appConfig.udrMode = gs.udrMode;
        
        if(licensedFeatures != null) {
            if(licensedFeatures.lockedTracking) {
                appConfig.udrMode = UsageDataReporting.UsageDataReportingMode.DEFAULT;
            }
            
            // Tested after lockedTracking, so when both are set, NO wins over DEFAULT.
            if(licensedFeatures.forbiddenTracking) {
                appConfig.udrMode = UsageDataReporting.UsageDataReportingMode.NO;
                appConfig.opalsEnabled = false;
            }
            
            // Only a NO is lifted; a DEFAULT or OPEN_ONLY reached so far passes unchanged.
            if(licensedFeatures.mandatoryMinimalTracking && appConfig.udrMode == UsageDataReporting.UsageDataReportingMode.NO) {
                appConfig.udrMode = UsageDataReporting.UsageDataReportingMode.OPEN_ONLY;
            }
            
            // The privacy mode always comes from the licensed features
            appConfig.udrPrivacyMode = licensedFeatures.udrPrivacyMode;
            // A license that carries no privacy mode falls back to LINK.
            if(appConfig.udrPrivacyMode == null) {
                appConfig.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.LINK;
            }
        } else {
            // getConfigurationInternal passes null features when the instance has no license. In
            // that case the stored udrMode is ignored and DEFAULT with LINK is used.
            appConfig.udrMode = UsageDataReporting.UsageDataReportingMode.DEFAULT;
            appConfig.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.LINK;
        }

        // A final mode of NO turns off every survey flag, including npsSurveyActive, which was
        // computed earlier from the user's nextAction.
        if(appConfig.udrMode == UsageDataReporting.UsageDataReportingMode.NO) {
            appConfig.npsSurveyActive = false;
            appConfig.npsSurveyEnabled = false;
            appConfig.atSurveyEnabled = false;
            appConfig.atSurveyStatus = null;
        }

        // A non-blank dku.tracking.usageDataPrivacyMode parameter overrides the privacy mode from
        // every other source. It goes through valueOf, so it must match an enum constant name
        // exactly; any other value throws IllegalArgumentException and ends the whole config
        // build.
        String overridePrivacyMode = DKUApp.getParams().getParam("dku.tracking.usageDataPrivacyMode");
        if(StringUtils.isNotBlank(overridePrivacyMode)) {
            appConfig.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.valueOf(overridePrivacyMode);
        }

        appConfig.errorsReporting = gs.errorsReportingEnabled;
        // When the parameters are absent, ping tracking defaults to on and its interval to 120000.
        appConfig.pingTracking = ApplicationConfigurator.getParams().getBoolParam("dku.tracking.pingTracking", true);
        appConfig.pingTrackingInterval = ApplicationConfigurator.getParams().getIntParam("dku.tracking.pingTrackingInterval", 120000);
    }

    /**
     * True as soon as one defined connection has one of the two type strings checked below.
     * anyMatch stops at the first hit, and an instance with no connections gives false. Only
     * called for logged-in users.
     */
    private boolean isSnowflakeJointCustomer() throws IOException {
        return connectionsDAO.listUnsafe().values().stream()
                .map(DSSConnection::getType)
                .anyMatch(type -> "Snowflake".equals(type) || "SnowflakeCortex".equals(type));
    }

    /**
     * Builds the AppConfig for one HTTP request. Instance facts are set for every caller. User,
     * survey and trial fields are filled only when the request carries a UI session, and license
     * details are stripped for anonymous callers. Usage reporting flags are derived next, then the
     * logged-in feature, plugin and per-user sections run, and version strings are blanked last.
     * Along the way it may write the XSRF cookie on resp and it updates the user's last session
     * activity.
     */
    public AppConfig getConfigurationInternal(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AppConfig c = new AppConfig();

        // Pre load what is needed ...
        GeneralSettings generalSettings = read();

        // product stays null unless install.ini names agent_management, compared ignoring case.
        // Later tests use != AGENT_MANAGEMENT, so null behaves like the default product.
        String productFromInstallIni = DKUApp.getIniValue("general", "product", "DSS");
        if(productFromInstallIni.equalsIgnoreCase("agent_management")){
            c.product = DaltetraProduct.AGENT_MANAGEMENT;
        }


        c.version = ApplicationConfigurator.getDSSVersion();
        // DKUDISTRIB is split at the first space: the first token becomes distrib and everything
        // after that one space becomes distribVersion. For example, "abc 1.2" gives "abc" and
        // "1.2". The substring call needs the value to hold a space after the first token.
        if(System.getenv("DKUDISTRIB") != null) {
            String str = System.getenv("DKUDISTRIB");
            c.distrib = StringUtils.split(str, ' ')[0];
            c.distribVersion = str.substring(c.distrib.length() + 1);
        } else {
            c.distrib = "unknown";
            c.distribVersion = "unknown";
        }
        c.launcherVersion = System.getenv("DKU_LAUNCHER_VERSION");
        c.dkuCloudSpaceId = System.getenv("DKU_CLOUD_SPACE_ID");
        c.dkuCloudLaunchpadUrl = System.getenv("DKU_CLOUD_LAUNCHPAD_URL");
        // The environment variable wins. The dku.cloud.launchpadUrl parameter is used only when
        // the variable is null, empty or whitespace.
        if (StringUtils.isBlank(c.dkuCloudLaunchpadUrl)) {
            c.dkuCloudLaunchpadUrl = ApplicationConfigurator.getParams().getParam("dku.cloud.launchpadUrl");
        }

        c.vmInfo = System.getenv("DKU_VM_INFO");
        c.wslInfo = System.getenv("DKU_WSL_INFO");
        c.deploymentMode = DKUApp.getDeploymentMode();
        c.cloudStacksCloud = DKUApp.getCloudStacksCloud();
        c.isAutomation = ApplicationConfigurator.isAutomation();
        c.nodeType = DKUApp.getInstallNodeType();
        c.dipInstanceId = ApplicationConfigurator.dipInstanceId();
        c.installId = ApplicationConfigurator.getInstallId();
        c.registrationChannel = ApplicationConfigurator.getParams().getParam("dku.registration.channel", null);

        // Only the exact cookie value true turns unattended mode on. It also forces
        // offlineFrontend and suppresses the NPS and AT surveys further down.
        boolean unattendedMode = "true".equals(getCookieValue(req, "dku_unattended"));
        c.unattendedMode = unattendedMode;
        c.debug = ApplicationConfigurator.debugEnabled();
        c.devInstance = System.getenv("DSS_DEV") != null;
        c.xsrfCookieName = UIAuthService.getXSRFCookieName();
        c.nodeName = generalSettings.nodeName;
        c.studioForgotPasswordUrl = generalSettings.studioForgotPasswordUrl;
        c.dssExternalURL = generalSettings.studioExternalUrl;
        c.offlineFrontend = unattendedMode || ApplicationConfigurator.getParams().getBoolParam("dku.offlineFrontend", false);

        // whiteLabeling is never null in the result; a new empty WhiteLabelingSettings is created
        // when none is stored.
        if(generalSettings.whiteLabeling != null) {
            c.whiteLabeling = generalSettings.whiteLabeling;
        } else {
            c.whiteLabeling = new GeneralSettingsDAO.WhiteLabelingSettings();
        }        
        c.disableAutomaticTriggers = generalSettings.disableAutomaticTriggers;
        c.triggerPeakCapacityThreshold = generalSettings.triggerPeakCapacityThreshold;
        // Each of these three limits is clamped to at least 1, so a configured 0 or -5 becomes 1.
        // The defaults are 365, 1000 and 10.
        c.agentEvaluationMonitoringMaxLookbackDays = Math.max(1, ApplicationConfigurator.getParams().getIntParam("dku.mira.agentEvaluationMonitoring.maxLookbackDays", 365));
        c.agentEvaluationMonitoringMaxPointsPerMetric = Math.max(1, ApplicationConfigurator.getParams().getIntParam("dku.mira.agentEvaluationMonitoring.maxPointsPerMetric", 1000));
        c.agentEvaluationMonitoringMaxDisplayedMetrics = Math.max(1, ApplicationConfigurator.getParams().getIntParam("dku.mira.agentEvaluationMonitoring.maxDisplayedMetrics", 10));
        c.miraAlertingMaxConsecutiveBreaches = AlertConfiguration.TimeBucketedMetricEvaluationSettings.maxConsecutiveBreaches();
        c.miraAlertingMaxPeriodBuckets = AlertDetectionPolicy.maxPeriodBucketsByGranularity();
        c.achievementsEnabled = false;
        c.hashedApiKeysEnabled = ApiKeyUtils.useHashedApiKeys();
        c.ssoLoginEnabled = generalSettings.ssoSettings.enabled;
        c.ssoProtocol = generalSettings.ssoSettings.protocol;
        c.noLoginMode = generalSettings.noLoginMode;

        // For SaaS auth, the access summary is deep-copied before its token fields are cleared, so
        // the object held by the auth service keeps its values.
        c.saasAuth = ApplicationConfigurator.isSAASAuth();
        if(c.saasAuth) {
            c.saasUserURL = ApplicationConfigurator.getMandatoryProperty("saasUserURL");
            c.saasAccess = JSON.deepCopy(authService.getSAASAccess(req));

            // Those data are not needed by the JS
            c.saasAccess.xsrfTokenSalt = null;
            c.saasAccess.accessToken = null;
        }
        c.saasManagerURL = ApplicationConfigurator.getProperty("saasManagerURL", "https://my.saas-portal.example/saas/api");

        c.enableEmailAndDisplayNameModification = generalSettings.security.enableEmailAndDisplayNameModification;

        /* Basic information */
        AuthCtx u = authService.getUserNoXSRF(req);
        if(u != null) {
            // Only sessions from the UI are accepted here. Any other auth source aborts the build
            // with DKUSecurityException instead of returning an anonymous config.
            if (u.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
                throw new DKUSecurityException("Unexpected auth source: " + u.getAuthSource());
            }
            c.loggedIn = true;
            c.login = u.getAssociatedDSSUserMand();
            // Both the DAO user and the UI user are fetched for the same login. The DAO object
            // supplies survey, tour and permission data below; the UI user supplies the public
            // identity, profile and trial status.
            UsersDAO.User user = userDAO.getOrNullUnsafe(c.login);
            UsersService.UIUser uiUser = usersService.getUser_NoLeak(c.login);
            // Must run before trialStatus is read further down.
            uiUser.computeTrialStatus(generalSettings, user);
            // Only these five identity fields go into the public user sent to the UI.
            c.user = new PublicUser(uiUser.login, uiUser.displayName, uiUser.email, uiUser.creationDate, uiUser.sourceType);
            c.snowflakeJC = isSnowflakeJointCustomer();

            // Fetching the config counts as session activity, so every call by a logged-in user
            // updates it.
            usersActivityDAO.updateUserLastSessionActivity(c.login);

            c.admin = u.isAdmin();

            // PySpark code envs upgrade check
            if (c.admin) {
                // Left null for non-admins, since the field is a Boolean.
                c.dss15PySparkCodeEnvsUpgradeRequired = dss15PySparkEnvsUpgradeService.hasEnvsNeedingUpgrade();
            }

            c.canAccessCloudDataikerAdminCapabilities = permissionsService.hasAdditionalCloudDataikerAdminPermission(u);
            c.isCloudK8sInfraCreationEnabled = DKUApp.getParams().getBoolParam("dku.feature.cloudK8sDeployment.enabled", false);
            c.areReportingToGraphiteSettingsDisplayed = DKUApp.getParams().getBoolParam("dku.deployer.reportingToGraphiteSettingsDisplayed", false);
            c.areMetricsChartingServerSettingsDisplayed = DKUApp.getParams().getBoolParam("dku.deployer.metricsChartingServerSettingsDisplayed", false);

            // Set the XSRF cookie unless the call is authenticated by an API key
            if (req.getHeader("X-DKU-APIKey") == null) {
                authService.setXSRFCookie(req, resp);
            }
            // Resolves the user's profile name through the enforcement service, which falls back
            // when the name is not known.
            c.userProfile = licenseEnforcementService.getUserProfileByNameOrFallback(uiUser.resultingUserProfile);
            c.globalPermissions = usersService.getUserEffectiveGroupPermissions(user).getResolved();

            // trialStatus stays null unless a trial exists for this user.
            if(uiUser.trialStatus.exists) {
                c.trialStatus = uiUser.trialStatus;
            }

            // CTA settings
            c.noneUsersCallToActionBehavior = generalSettings.licensingSettings.noneUsersCallToActionBehavior;
            c.noneUsersCallToActionMessage = generalSettings.licensingSettings.noneUsersCallToActionMessage;
            c.userProfileForTrialsStartedByNoneUsers = generalSettings.licensingSettings.userProfileForTrialsStartedByNoneUsers;
            c.allowRequestAccessWithStartedTrial = generalSettings.licensingSettings.allowRequestAccessWithStartedTrial;

            // NPS survey
            if(user.npsSurveySettings != null) {

                if(generalSettings.npsSurveyEnabled && !unattendedMode) {
                    c.npsSurveyActive = System.currentTimeMillis() >= user.npsSurveySettings.nextAction;

                    c.npsSurveyCurrentState = user.npsSurveySettings.state;

                    // When the NPS survey is active, push back the next AT survey so that the NPS is displayed
                    if(c.npsSurveyActive && user.atSurveySettings != null) {
                        // Changes only the in-memory user object; this method does not save it.
                        user.atSurveySettings.nextAction = ATSurveyService.getNextSurveyInstant();
                    }
                }
            }

            // The AT survey has no switch of its own: it follows npsSurveyEnabled and the
            // unattended check, and its status is sent only when it is enabled.
            c.atSurveyEnabled = generalSettings.npsSurveyEnabled && !unattendedMode;

            if(c.atSurveyEnabled) {
                c.atSurveyStatus = user.atSurveySettings;
            }
            c.npsSurveyEnabled = generalSettings.npsSurveyEnabled;
            c.pageSpecificTourSettings = user.pageSpecificTourSettings;
            // Opals are never enabled for the AGENT_MANAGEMENT product; fillResultingUDRFlags may
            // still turn them off later.
            c.opalsEnabled = c.product != DaltetraProduct.AGENT_MANAGEMENT && generalSettings.opalsEnabled;
            c.onboardingExperience = generalSettings.onboardingExperience;

            c.requireProjectAdminPermissionToExportAndBundleProjects = generalSettings.security.requireProjectAdminPermissionToExportAndBundleProjects;
            // User onboarding
            c.onboardingPending = !c.isAutomation && ! ApplicationConfigurator.isAgentManagement() && user.onboardingPending();
        } else {
            // In the anonymous branch, the shared static flag is read here and cleared at the end
            // of this method. So only the first config request after setJustAfterRegister(true),
            // from any caller, sees it as true.
            c.firstLoginAfterRegister = justAfterRegister;
            c.signUpMessage = generalSettings.licensingSettings.signUpMessage;
        }  

        // The license properties are not sent; license content and sublicense are removed further
        // down for anonymous callers.
        c.licensing = licenseService.getLicensingStatus();
        c.licensing.properties = null;
        c.communityEdition = c.licensing.community;
        c.ceEntrepriseTrial = c.licensing.ceEntrepriseTrial;


        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licensedFeatures = null;
        // An explicit kind string from the license wins; it is parsed with valueOf, so an unknown
        // name throws. Otherwise a community license gives COMMUNITY, no license gives NONE, and
        // any remaining case ends as UNKNOWN below. getCustomHeadersForTracking repeats this
        // precedence, so the two need to change together.
        if (c.licensing.hasLicense) {
            licensedFeatures = enforcementService.getFeaturesStatus();
            if (c.licensing.licenseContent.licenseKind != null) {
                c.licenseKind = InstanceLicenseKind.valueOf(c.licensing.licenseContent.licenseKind);
            } else if (c.communityEdition) {
                c.licenseKind = InstanceLicenseKind.COMMUNITY;
            }

            c.licensedFeatures = licensedFeatures;
            // c.admin is false for anonymous callers, so pre-accepted terms are reported only to
            // logged-in admins.
            c.aiServicesTermsPreAccepted = c.admin && licensedFeatures.aiServicesTermsPreAccepted;

            // A license lacking the entitlement for the running product only marks the returned
            // status invalid with a message; the rest of this method still runs.
            if (ApplicationConfigurator.isAgentManagement() && !licensedFeatures.agentManagementLicensed) {
                c.licensing.valid = false;
                c.licensing.invalidMessage = "This license does not include the AGENT_MANAGEMENT product entitlement";
            } else if (!ApplicationConfigurator.isAgentManagement() && !licensedFeatures.dssLicensed) {
                c.licensing.valid = false;
                c.licensing.invalidMessage = "This license does not allow running DSS";
            }
        } else {
            c.licenseKind = InstanceLicenseKind.NONE;
        }

        if(c.licenseKind == null) {
            c.licenseKind = InstanceLicenseKind.UNKNOWN;
        }

        c.licensingMode = ApplicationConfigurator.getLicensingMode();
        // nodeId is set only in this disconnected, unlicensed case.
        if (c.licensingMode == DKUApp.LicensingMode.ON_PREMISE_DISCONNECTED && !c.licensing.hasLicense) {
            // edge case : on disconnected but without any licence uploaded
            c.licensingMode = DKUApp.LicensingMode.NONE;
            c.nodeId = LicenseUtils.getMainNodeId();
        }

        c.anonRegistrationAllowed = ApplicationConfigurator.getParams().getBoolParam("dku.registration.anonAllowed", false);

        // In order to not leak licensing info, we remove them when not logged in
        if (! c.loggedIn) {
            c.licensing.licenseContent = null;
            c.licensing.sublicense = null;
            c.licensedFeatures = null;
        }

        // Called after the survey and opals fields are set, so a final mode of NO can clear them.
        fillResultingUDRFlags(c, generalSettings, licensedFeatures);

        if(c.loggedIn) {

            // Start of the logged-in feature section. r and julia are set to true unconditionally.
            c.twitterEnabled = !c.communityEdition;
            c.rEnabled = true;
            c.juliaEnabled = true;
            c.hadoopEnabled = HadoopLoader.hadoopEnabled();
            // Pig is enabled only by the exact value true of DKU_PIG_ENABLED.
            c.pigEnabled = "true".equals(System.getenv("DKU_PIG_ENABLED"));
            c.hiveEnabled = HiveConfigurator.isHiveInstalled();
            c.impalaEnabled = ImpalaConfigurator.impalaAvailableBase();
            c.dropDataWithDatasetDeleteEnabled = generalSettings.dropDataWithDatasetDeleteEnabled;
            c.impersonationEnabled = generalSettings.impersonation.enabled;
            c.alationSettings = generalSettings.alationSettings;
            c.graphicsExportsEnabled = generalSettings.graphicsExportsEnabled;
            c.streamingEnabled = generalSettings.streamingEnabled;
            c.showProjectsGraphView = generalSettings.showProjectsGraphView;
            c.cdeEnabled = generalSettings.containerSettings.cdeEnabled;
            c.cdePluginSupport = generalSettings.containerSettings.cdePluginSupport;
            // Data table links need the security setting left off and the feature parameter on;
            // the parameter defaults to true.
            c.dataTableLinksEnabled = !generalSettings.security.disableDataTableLinks
                    && DKUApp.getParams().getBoolParam("dku.feature.dataTableLinks.enabled", true);
            c.copySampleToClipboardEnabled = DataService.canGetSampleAsCSV();
            c.sqlNotebookCopyResultToClipboardEnabled = SQLNotebooksDataService.canGetSampleAsCSV();
            c.eventServerEnabled = Boolean.parseBoolean(ApplicationConfigurator.getIniValue("eventserver", "enabled", "false"));
            // Post-logout fields are set only for logged-in users. The helper is static and
            // package-visible, so other code in the package can fill an AppConfig the same way.
            applyPostLogoutSettings(c, generalSettings);

            if(c.hadoopEnabled) {
                c.hadoopVersion = System.getenv("DKU_HADOOP_VERSION_STRING");
            }

            // Only the names of the Hive execution configs are sent, not their contents.
            if(c.hiveEnabled) {
                HiveSettings hiveSettings = generalSettings.hiveSettings;
                for(HiveExecutionConfig sec : hiveSettings.executionConfigs) {
                    c.hiveExecutionConfigs.add(sec.name);
                }
                c.hiveUrlContainsSecret = HiveSettings.urlContainsSecret();
            }

            // When trials are not possible, ALLOW_START_TRIAL is downgraded to
            // ALLOW_REQUEST_ACCESS. For example, ENABLED_IF_PRESENT_IN_LICENSE with a license that
            // does not explicitly enable trials gives that downgrade, while other behaviors are
            // kept as stored.
            c.trialsEnabled = areTrialsEnabled(generalSettings, c.licensing);
            if(!c.trialsEnabled && c.noneUsersCallToActionBehavior == GeneralSettingsDAO.NoneUsersCallToActionBehavior.ALLOW_START_TRIAL) {
                // Trials are not possible, fall back to access requests
                c.noneUsersCallToActionBehavior = GeneralSettingsDAO.NoneUsersCallToActionBehavior.ALLOW_REQUEST_ACCESS;
            }

            c.noneUsersCallToActionMessage = generalSettings.licensingSettings.noneUsersCallToActionMessage;
            c.userProfileForTrialsStartedByNoneUsers = generalSettings.licensingSettings.userProfileForTrialsStartedByNoneUsers;

            c.upgradeProfileCallToActionMessage = generalSettings.licensingSettings.upgradeProfileCallToActionMessage;
            c.allowProfileUpgradeRequests = generalSettings.licensingSettings.allowProfileUpgradeRequests;

            c.synchronizeToMetastoreCatalogFlavor = generalSettings.metastoreCatalogsSettings.synchronizeTo.flavor;

            // App recipes are listed for the current user context.
            c.appRecipes = appsService.listAppRecipeDescs(u);
            c.studioAdminContactLabel = generalSettings.studioAdminContactLabel;
            c.studioAdminContact = generalSettings.studioAdminContact;
            c.recoBannerHomeMessage = generalSettings.recoBannerHomeMessage;
            c.recoBannerMustReads = generalSettings.recoBannerMustReads;
            c.rstudioServerEmbedURL = ApplicationConfigurator.getParams().getParam("dku.rstudioServerEmbedURL");

            SparkSettings sparkSettings = generalSettings.sparkSettings;
            c.sparkEnabled = SparkConfigurator.sparkAvailableBase();

            // When Spark is not available, the execution and build config lists stay empty and
            // sparkVersion stays null; interactiveSparkEngine is copied either way.
            if(c.sparkEnabled) {
                for(SparkExecRuntimeConfig sec : sparkSettings.executionConfigs) {
                    c.sparkExecutionConfigs.add(sec.name);
                }
                for(SparkImageBuildConfig sbc : sparkSettings.buildConfigs) {
                    c.sparkBuildConfigs.add(sbc.name);
                }                
                c.sparkVersion = SparkSubmitHelper.SPARK_VERSION;
            }
            // h2oEnabled follows whether h2o_url is non-blank.
            c.h2oEnabled = !StringUtils.isBlank(generalSettings.h2o_url);
            c.interactiveSparkEngine = sparkSettings.interactiveExecutionEngine;

            // The dku.sql.defaultReadDatesAsDSSDates parameter, false by default, selects AS_DATE
            // instead of AS_IS.
            c.defaultDateonlyReadMode = ApplicationConfigurator.getParams().getBoolParam("dku.sql.defaultReadDatesAsDSSDates", false) ?
                    AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE : AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;

            c.meanings = meaningsService.listAll();

            // A theme that cannot be read is logged and left out, and the rest of the config is
            // still returned.
            if (generalSettings.themeId != null) {
                try {
                    c.theme = themesService.get(generalSettings.themeId);
                } catch (Exception e) {
                    // Unable to get configured theme, ignore it
                    logger.warn("Failed to read configured theme " + generalSettings.themeId + ", ignoring", e);
                }
            }

            // Uses the same static rule that other callers reach through
            // arePermissionsByEmailEnabled.
            c.permissionsByEmailEnabled = arePermissionsByEmailEnabled(generalSettings);
            c.projectVisibility = generalSettings.projectVisibility;
            c.appVisibility = generalSettings.appVisibility;
            c.objectSharingRequestsMode = generalSettings.objectSharingRequestsMode;
            c.emailChannelId = generalSettings.notifications.emailChannelId;
            c.welcomeEmailSettings = generalSettings.welcomeEmailSettings;

            if(generalSettings.projectStatusList != null) {
                c.projectStatusList = generalSettings.projectStatusList;
            }

            if(generalSettings.brandColors != null) {
                c.brandColors = generalSettings.brandColors;
            }

            // Proxy settings come from a second read rather than from generalSettings.
            ProxySettings proxySettings = read().proxySettings;
            c.hasGlobalProxy = proxySettings.hasProxy();

            c.gitMode = ApplicationConfigurator.getGitMode();
            c.pluginDevGitMode = ApplicationConfigurator.getPluginGitMode();
            c.nbSimultaneousInsightLoading = ApplicationConfigurator.getParams().getIntParam("dku.nbSimultaneousInsightLoading", 4);

            // Only the exact ini value false disables the projects module. Any other value, or an
            // exception while reading it, leaves the module enabled.
            try {
                String projectModuleEnabled = DKUApp.getIniValue("modules", "projects");
                c.projectsModuleEnabled = !"false".equals(projectModuleEnabled);
            } catch(Exception e) {
                c.projectsModuleEnabled = true;
            }

            // Approximation of the deployer state, based on the client settings
            GeneralSettingsDAO.DeployerRef ref = generalSettings.deployerClientSettings.getRef();
            // Examples: LOCAL turns client and server on, and DISABLED turns both off. REMOTE with
            // a URL but a blank API key turns the client on, and the server only if
            // deployerServerEnabledDespiteRemote is set; it also sets remoteDeployerMisconfigured.
            c.deployerMode = ref.mode;
            c.deployerClientEnabled = ref.mode != DeployerMode.DISABLED;
            c.deployerServerEnabled = ref.mode == DeployerMode.LOCAL
                    || (ref.mode == DeployerMode.REMOTE && generalSettings.deployerServerEnabledDespiteRemote);
            c.deployerURL = ref.nodeExternalUrl;
            c.apiDeploymentStages = generalSettings.apiDeployerServerSettings.stages;
            c.remoteDeployerMisconfigured = ref.mode == DeployerMode.REMOTE
                    && (StringUtils.isBlank(ref.nodeExternalUrl) || StringUtils.isBlank(ref.apiKey));
            c.projectDeploymentStages = generalSettings.projectDeployerServerSettings.stages;
            c.allowMultiNodeProjectDeployerInfrastructures = generalSettings.projectDeployerServerSettings.allowMultiNodeInfrastructures;
            c.globalMaxDeploymentHooksKernels = ApplicationConfigurator.getParams().getIntParam("dku.deployer.hooks.kernels.maxTotal", 100);

            // Only the enabled flag and the external URL of the resolved node reference are sent.
            GeneralSettingsDAO.NodeRef governRef = generalSettings.governIntegrationSettings.getRef();
            c.governEnabled = governRef.enabled;
            c.governURL = governRef.nodeExternalUrl;

            c.webappsIsolationMode = generalSettings.security.webappsIsolationMode;
            c.webappsIsolationOrigin = generalSettings.security.webappsIsolationOrigin;

            // Global feature flags go in first and plugin flags are appended later. Because this
            // is a list, duplicates are kept.
            c.featureFlags.addAll(FeatureFlags.listEnabled());

            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            // The directory-managed flags are set only when the directory is enabled; otherwise
            // they keep false. The running checks are reached only when the matching node exists,
            // because && stops at a false left side.
            if (nd.enabled) {
                NodesDirectory.NodeRef currentNode = nd.getCurrentNode();
                c.nodesDirectoryManagedDeployerServer = nd.enabled && currentNode.configureDeployerServer;
                c.nodesDirectoryManagedDeployerClient = nd.enabled && nd.hasRemoteDeployerNode();
                c.nodesDirectoryManagedDeployerClientRunning = c.nodesDirectoryManagedDeployerClient && nd.isRemoteDeployerInstanceUp();
                c.nodesDirectoryManagedEventServerClient = nd.enabled && nd.hasEventServerNode();
                c.nodesDirectoryManagedGovernClient = nd.enabled && nd.hasGovernNode();
                c.nodesDirectoryManagedGovernClientRunning = c.nodesDirectoryManagedGovernClient && nd.isGovernInstanceUp();
            }

            c.uiCustomization = generalSettings.uiCustomizationSettings;
            c.autoAcceptSchemaChangeAtEndOfFlow = generalSettings.autoAcceptSchemaChangeAtEndOfFlow;

            // Community edition turns off this flag and the AI assistant flags below, whatever the
            // settings say.
            c.mayUseBYOLLMForAI = !c.communityEdition;

            // cobuildEnabled also drives prepareAICompletion and coask, and comira on agent
            // management only. Each authorized flag asks its permission service only when the
            // feature is enabled, through the short-circuit &&.
            boolean cobuildEnabled = !c.communityEdition && generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(AiAssistant.COBUILD);
            c.cobuildEnabled = cobuildEnabled;
            c.cobuildAuthorized = c.cobuildEnabled && cobuildPermissionsService.canUseCobuild(generalSettings, u);
            c.prepareAICompletionEnabled = cobuildEnabled;
            c.assistantEnabled = !c.communityEdition && generalSettings.aiDrivenAnalyticsSettings.enabled;
            GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings cobuildAdminSettings = generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings;
            // With no cobuild admin settings stored, project system prompts are allowed, overrides
            // are not prevented, and the maximum intelligence level falls to UNLIMITED.
            c.cobuildAllowProjectSystemPrompt = ((cobuildAdminSettings == null) || (cobuildAdminSettings.allowProjectSystemPrompt));
            c.cobuildPreventProjectSystemPromptOverride = ((cobuildAdminSettings != null) && (cobuildAdminSettings.preventProjectSystemPromptOverride));
            c.comiraEnabled = cobuildEnabled && ApplicationConfigurator.isAgentManagement(); // Only available on Agent Management
            c.comiraAuthorized = c.comiraEnabled && comiraPermissionsService.canUseComira(generalSettings, u);
            c.coaskEnabled = cobuildEnabled;
            c.coaskAuthorized = c.coaskEnabled && coaskPermissionsService.canUseCoask(generalSettings, u);
            c.coaskSharingAuthorized = c.coaskEnabled && coaskPermissionsService.canShareCoaskConversations(generalSettings, u);
            // The default coask system prompt is built only when the coaskSystemPromptOverride
            // feature flag is on; otherwise null is sent.
            c.defaultCoaskSystemPrompt = FeatureFlags.isEnabled("coaskSystemPromptOverride") ? CobuildGatewayRequestBuilder.buildDefaultCoaskSystemPrompt() : null;
            c.cobuildMaximumIntelligenceLevel = (cobuildAdminSettings != null) && (cobuildAdminSettings.maximumIntelligenceLevel != null) ? cobuildAdminSettings.maximumIntelligenceLevel : GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.MaximumIntelligenceLevel.UNLIMITED;

            c.sqlAssistantEnabled = !c.communityEdition && generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(AiAssistant.SQL_ASSISTANT);
            c.aiExplanationsEnabled = !c.communityEdition && generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(AiAssistant.DOCUMENTATION_ASSISTANT);
            // Stories AI needs both the stories feature and its assistant enabled; the vocal flag
            // also needs the storiesVocal feature flag.
            c.storiesAIEnabled = !c.communityEdition && generalSettings.daltetraStoriesSettings.enabled && generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(AiAssistant.STORIES_ASSISTANT);
            c.storiesVocalEnabled = c.storiesAIEnabled && FeatureFlags.isEnabled("storiesVocal");
            c.aiText2ChartEnabled = !c.communityEdition && FeatureFlags.isEnabled("chartAssistant") && generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(AiAssistant.CHART_ASSISTANT);
            c.semanticSearchEnabled = !c.communityEdition && generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(AiAssistant.SEMANTIC_SEARCH_ASSISTANT);
            // This assistant is off for the AGENT_MANAGEMENT product and for community edition,
            // and its telemetry flag can only be true while it is on.
            c.askDaltetraEnabled = c.product != DaltetraProduct.AGENT_MANAGEMENT && !c.communityEdition && generalSettings.askDaltetraSettings.enabled;
            c.askDaltetraTelemetryEnabled = c.askDaltetraEnabled && generalSettings.askDaltetraSettings.telemetryEnabled;

            c.helpCenterSupportLinks = generalSettings.helpCenterSupportLinks;
            c.scatterSettings = new ScatterSettings();
            // LLMSettings reads the cost and rate limiting feature state when constructed, so it
            // reflects that state at the time this config is built.
            c.llmSettings = new LLMSettings(generalSettings.generativeAISettings.llmTraceSettings.traceExplorerDefaultWebApp);
            c.agentDefaultLlmId = generalSettings.generativeAISettings.agentDefaultLlmId;
            c.exposeAgentsMcpPolicy = generalSettings.generativeAISettings.exposeAgentsMcpPolicy;
            c.exposeToolsMcpPolicy = generalSettings.generativeAISettings.exposeToolsMcpPolicy;
            c.a2aEnabled = generalSettings.generativeAISettings.a2aEnabled;
            c.disableDssMcpA2aServer = DKUApp.getProperty("dku.agents.tool.mcp-a2a-server.disabled", false);
            c.selectedDSSVisualizationTheme = chartThemeService.get(generalSettings.selectedDSSVisualizationThemeId);
            c.isUsingLocalAIAssistant = generalSettings.localAIServerSettings.useLocalServer;
            c.isAgentInteractionLoggingEnabled = generalSettings.generativeAISettings.agentInteractionLoggingEnabled;
            c.agentReviewCreateTestsFromDatasetMaxRows = DKUApp.getParams().getIntParam("dku.agentReview.tests.createFromDataset.maxRows", 5000);

            // The client IP is taken from the audit context of the current thread when one is set;
            // otherwise it stays null.
            final var acd = AuditContextBase.getContextData();
            if (acd != null) {
                c.clientIP = acd.originalIP;
            }
        }

        if(c.loggedIn) {
            // AI services exposition is checked for all users, not only admins. but it's not sent on login/noauth page
            c.allowAIServicesRequests = generalSettings.aiDrivenAnalyticsSettings.allowAIServicesRequests;
            c.showAIServicesButtonsIfDisabled = DKUApp.getParams().getBoolParam("dku.aiservices.showIfDisabled", true);

            /* Plugins */
            for(InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
                // Components are hidden only for a UI user who lacks the COMPONENTS_VIEWER
                // privilege on this plugin.
                boolean hideComponents = false;
                try{
                    hideComponents = u != null && u.getAuthSource() == AuthCtx.AuthSource.USER_FROM_UI
                            && !permissionsService.hasPluginPrivilege(u, ipd.desc.id, Privileges.PluginLevelPrivilegeType.COMPONENTS_VIEWER);
                } catch (DKUSecurityException e){
                    // Privilege could not be checked: don't hide the components
                    logger.debug("Unable to verify user privilege. Showing components.");
                }
                AppConfig.MinimalPluginDesc mpd = new AppConfig.MinimalPluginDesc(ipd, hideComponents);
                // Settings are added only for plugins that declare publicParams. If getSettings
                // throws an Error, it is logged and the plugin is still listed with params null.
                if(ipd.desc.publicParams) {
                    try {
                        mpd.params = pluginsService.getSettings(ipd.desc.id).config;
                    } catch(Error e) {
                        logger.warn("Unable to get public settings for plugin " + ipd.desc.id, e);
                    }
                }
                c.loadedPlugins.add(mpd);

                if(ipd.desc.featureFlags != null) {
                    // Blank plugin feature flags are skipped, and a null list adds nothing.
                    for(String ff : ipd.desc.featureFlags) {
                        if(StringUtils.isNotBlank(ff)) {
                            c.featureFlags.add(ff);
                        }
                    }
                }

            }

            // custom.js is read whole into the config when it is a regular file; when it is
            // missing or is a directory, customJS stays null.
            File customJSFile = ApplicationConfigurator.getFile("local/custom.js");
            if(customJSFile.isFile()) {
                c.customJS = FileUtils.readFileToString(customJSFile, "utf8");
            }

            // For each kind with two implementations, the Python and Java lists are merged into
            // one collection, Python first. The single-service kinds replace the field with that
            // service's list.
            c.customDatasets.addAll(customPythonDatasetsService.list());
            c.customDatasets.addAll(customJavaDatasetsService.list());
            c.customCodeRecipes = customCodeRecipesService.list();
            c.customPythonProbes = customPythonProbesService.list();
            c.customPythonChecks = customPythonChecksService.list();
            c.customSQLProbes = customSQLProbesService.list();
            c.customPythonFormats = customPythonFormatsService.list();
            c.customJavaFormats = customJavaFormatsService.list();
            c.customExporters.addAll(customPythonExporterService.list());
            c.customExporters.addAll(customJavaExporterService.list());
            c.customPythonPluginSteps = pythonPluginStepsService.list();
            c.customPythonPluginTriggers = pythonPluginTriggersService.list();
            c.customRunnables.addAll(customPythonRunnablesService.list());
            c.customRunnables.addAll(customJavaRunnablesService.list());
            c.customWebApps = customWebAppsService.list();
            c.customAgents = customAgentsService.list();
            c.customAgentTools = customAgentToolsService.list();
            c.customBlocksGraphBlocks = customBlocksGraphBlocksService.list();
            c.customGuardrails = customGuardrailsService.list();
            c.customFSProviders.addAll(customPythonFSProvidersService.list());
            c.customFSProviders.addAll(customJavaFSProvidersService.list());
            c.customDialects.addAll(customJavaDialectsService.list());
            c.customJythonProcessors.addAll(customJythonStepsService.list());
            c.customPythonPluginClusters = pythonPluginClustersService.list();
            c.customPythonPluginCodeStudioTemplates = pythonPluginCodeStudioTemplateService.list();
            c.customPythonPluginCodeStudioBlocks = pythonPluginCodeStudioBlockService.list();
            c.customPythonPluginProjectStandardsCheckSpecs = pythonPluginProjectStandardsService.list();
            c.customParameterSets = pluginPresetsService.list();
            c.customSampleDatasets = sampleDatasetsService.list();
            c.customFieldsMap = customFieldsService.getCustomFieldsMap();
            c.customFieldsPluginComponentRefs = customFieldsService.getPluginComponentRefs();
            c.customPolicyHooksPluginComponentRefs = customJavaPolicyHooksService.getPluginComponentRefs();
            c.customExpositions = customExpositionsService.list();
            c.customJavaLLMs = customJavaLLMsService.list();
            c.customPythonLLMs = customPythonLLMsService.list();

            // Plugin dev commit mode and the home page alert banner are sent only to logged-in
            // users.
            c.pluginDevExplicitCommit = generalSettings.pluginDevExplicitCommit;
            c.alertBanner = generalSettings.personalHomePages.alertBanner;
        }

        if(c.loggedIn) {
            // The consumer home layout uses the profile resolved earlier in the logged-in section
            // together with the session context.
            c.userSettings = userSettingsService.getForUser(c.login);
            c.showHomePageConsumerLayout = userSettingsService.showHomePageConsumerLayout(c.userProfile, u);
        }

        // Runs after everything else, so earlier code could still use these values. They are
        // blanked only for anonymous callers and only when the setting asks for it; other instance
        // fields such as nodeType and installId are kept.
        if(!c.loggedIn && generalSettings.security.hideVersionStringsWhenNotLogged) {
            c.distrib = null;
            c.distribVersion = null;
            c.version = null;
            c.launcherVersion = null;
            c.deploymentMode = null;
            c.dkuCloudSpaceId = null;
        }

        // Clears the shared register flag on every call, logged in or not.
        justAfterRegister = false;
        c.helpIntegrationEnabled = generalSettings.helpIntegrationEnabled;
        c.openTicketsFromOpalsEnabled = generalSettings.openTicketsFromOpalsEnabled;
        
        // Computed for every caller: the names of container configs that are of Kubernetes type
        // and accept user-code workloads.
        c.k8sContainerConfigs = generalSettings.containerSettings.executionConfigs
            .stream()
            .filter(x -> x.type == ContainerExecRuntimeConfig.Container.KUBERNETES && x.supportsWorkloadType(WorkloadType.USER_CODE))
            .map(x -> x.name)
            .collect(Collectors.toList());

        c.opalsUrl = ApplicationConfigurator.getProperty("opals.url", "https://help.docs-portal.example");
        c.opalsApiUrl = ApplicationConfigurator.getProperty("opals.api.url", "https://help.docs-portal.example/api");

        c.hideUserCenter = ApplicationConfigurator.getProperty("dku.hideUserCenter", "false").equalsIgnoreCase("true");

        // Detect well-known IDEs among the plugin blocks of editor Code Studio templates
        try {
            // Only editor templates of type block_based count, and only their blocks whose type
            // starts with pycdstdioblk_. Each of the three names is added once when any such block
            // type contains it, ignoring case. A failure while collecting the block types leaves
            // the list empty and is logged at info.
            Set<String> pluginBlockTypesInEditorTemplates = codeStudioTemplatesDAO.listUnsafe().stream()
                    .filter(t -> t.isEditor && "block_based".equals(t.type))
                    .flatMap(t -> t.getParamsAs(BlockBasedCodeStudioTemplateParams.class).blocks.stream())
                    .filter(b -> b.type.startsWith("pycdstdioblk_"))
                    .map(b -> b.type)
                    .collect(Collectors.toSet());
            for (String name : new String[]{"jupyterlab", "rstudio", "vscode"}) {
                if (pluginBlockTypesInEditorTemplates.stream().anyMatch(t -> t.toLowerCase().contains(name))) {
                    c.wellKnownEditorCodeStudios.add(name);
                }
            }
        } catch (Exception e) {
            logger.info("Unable to check if some Code Studio is an IDE, assuming none", e);
        }
        c.quickSharingElementsEnabled = generalSettings.quickSharingElementsEnabled;
        c.dataStoryIntegrationEnabled = generalSettings.daltetraStoriesSettings.enabled;
        c.pluginInstallRequestsEnabled = generalSettings.pluginInstallRequestsEnabled;
        c.disableImmediateFlush = ApplicationConfigurator.getParams().getBoolParam("dku.featureStore.disableImmediateFlush", false);

        // Defaults to 9 when the parameter is absent.
        c.defaultRagasMaxWorkers = ApplicationConfigurator.getParams().getIntParam("dku.llmEvaluation.defaultRagasMaxWorkers", 9);

        c.codeEnvInstallRequestsEnabled = generalSettings.codeEnvInstallRequestsEnabled;
        c.enablePopularDatasets = generalSettings.popularDatasetsSettings.enablePopularDatasets;
        c.enableVerboseLoggingNewSqlEditor = ApplicationConfigurator.getProperty("dku.sql.newEditor.verbose", false);
        c.disableAutocompleteNewSqlEditor = ApplicationConfigurator.getProperty("dku.sql.newEditor.autocomplete.disable", false);
        c.autogeneratedDocumentationEnabled = generalSettings.autogeneratedDocumentationEnabled;
        c.daltetraApiGeneratedDocumentationEnabled = ApplicationConfigurator.getParams().getBoolParam("dku.docportal.dataikupythonapi.enabled", true);

        if (c.loggedIn) {
            // Cloud UI and naming rule settings are sent only to logged-in users.
            c.daltetraCloudUISettings = generalSettings.daltetraCloudUISettings;
            c.namingRulesSettings = generalSettings.namingRulesSettings;
        }

        // These project standards fields are computed for every caller, logged in or not. The
        // service is fetched from the Spring context, and isProjectStandardsConfigured is true as
        // soon as one check exists.
        ProjectStandardsService psService = SpringUtils.getBean(ProjectStandardsService.class);
        c.canSkipProjectStandardsChecks = psService.getGeneralParametersUnsafe().canSkipProjectStandardsChecks;
        c.isProjectStandardsConfigured = !psService.getChecksUnsafe().isEmpty();
        c.projectStandardsMaxExecutionTimeoutMinutes = DKUApp.getParams().getIntParam("dku.projectstandards.maxExecutionTimeoutMinutes", 120);
        c.hideNewEnterpriseProjectMenuItem = DKUApp.getParams().getBoolParam("dku.enterpriseassetlibrary.hideNewProjectMenuItem", false);

        return c;
    }

    /**
     * Builds the headers that describe this instance for tracking calls. The license kind uses the
     * same precedence as getConfigurationInternal, and the distribution headers are added only
     * when DKUDISTRIB is set, split the same way.
     */
    public Map<String, String> getCustomHeadersForTracking(AuthCtx liu) {
        Map<String, String> headers = Maps.newHashMap();
        headers.put("dipInstanceId", ApplicationConfigurator.dipInstanceId());
        // Concatenating with an empty string turns the version into text, which gives "null" if
        // the version is null.
        headers.put("dssVersion", ApplicationConfigurator.getDSSVersion() + "");

        LicensingStatus licensing = licenseService.getLicensingStatus();
        InstanceLicenseKind licenseKind = null;
        if (licensing.hasLicense) {
            if (licensing.licenseContent.licenseKind != null) {
                licenseKind = InstanceLicenseKind.valueOf(licensing.licenseContent.licenseKind);
            } else if (licensing.community) {
                licenseKind = InstanceLicenseKind.COMMUNITY;
            }
        } else {
            licenseKind = InstanceLicenseKind.NONE;
        }
        if (licenseKind == null) {
            licenseKind = InstanceLicenseKind.UNKNOWN;
        }
        // name() gives the constant name, for example COMMUNITY or NONE.
        headers.put("dssLicenseKind", licenseKind.name());

        if(System.getenv("DKUDISTRIB") != null) {
            String str = System.getenv("DKUDISTRIB");
            String distrib = StringUtils.split(str, ' ')[0];
            // As in getConfigurationInternal, the value must hold a space after its first token
            // for the substring call.
            headers.put("bkdDistrib", distrib);
            headers.put("bkdDistribVersion", str.substring(distrib.length() + 1));
        }
        return headers;
    }

    private int dkuHashCode(String s) {
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            char cc = s.charAt(i);
            hash = (hash<<5) - hash + cc;
        }
        return hash;
    }

    /**
     * Needs the setting on and email or display-name modification off. With
     * permissionsByEmailEnabled and enableEmailAndDisplayNameModification both true, it returns
     * false.
     */
    public static boolean arePermissionsByEmailEnabled(GeneralSettings generalSettings) {
        return generalSettings.permissionsByEmailEnabled && !generalSettings.security.enableEmailAndDisplayNameModification;
    }

    private void checkEventServerUser(AuthCtx authCtx, ConnectionPathTargetProcessorSettings setting, InfoMessages messages) {
        // Reports problems only as warnings and never throws. A missing runAs gives one warning
        // and stops, an unknown login gives another, and a read failure gives a third.
        if(StringUtils.isEmpty(setting.runAs)) {
            messages.addMessage(InfoMessage.warning("Event Server target user", "Write as user must be defined"));
            return;
        }

        try {
            // The lookup runs in its own read transaction, which closes before the method returns.
            try (Transaction t = transactionService.beginRead()) {
                UsersDAO.User user = userDAO.getOrNullUnsafe(setting.runAs);
                if(user == null) {
                    messages.addMessage(InfoMessage.warning("Event Server target user", "Unknown user '" + setting.runAs + "'"));
                }
            }
        } catch(IOException e) {
            messages.addMessage(InfoMessage.warning("Event Server target user", "Unable to read users"));
        }
    }

    private void checkEventServerConnection(AuthCtx authCtx, ConnectionPathTargetProcessorSettings setting, InfoMessages messages) {
        // Follows the same warnings-only pattern as the user check. IOException and
        // DKUSecurityException produce the same message, so a refusal on the connection reads as a
        // read failure.
        if(StringUtils.isEmpty(setting.fileLikeConnectionName)) {
            messages.addMessage(InfoMessage.warning("Event Server target connection", "Connection name must be defined"));
            return;
        }

        try {
            try (Transaction t = transactionService.beginRead()) {
                DSSConnection connection = connectionsDAO.getConnection(authCtx, setting.fileLikeConnectionName);
                if(connection == null) {
                    messages.addMessage(InfoMessage.warning("Event Server target connection", "Unknown connection '" + setting.fileLikeConnectionName + "'"));
                }
            }
        } catch (IOException | DKUSecurityException e) {
            messages.addMessage(InfoMessage.warning("Event Server target connection", "Unable to read connections"));
        }
    }

    private void checkEventServer(AuthCtx authCtx, ConnectionPathTargetProcessorSettings setting, InfoMessages messages)
            throws DKUSecurityException {
        // Checks one event server target. Only a .. path segment stops the save, by throwing; user
        // and connection problems become warnings. A null path skips the path test, but the other
        // two checks still run.
        String path = setting.fileLikePathWithinConnection;

        if(path != null) {
            // The path is trimmed only for the test; the setting keeps its original value.
            path = path.trim();

            // Reject relative path components that could reach outside of the connection root
            if(path.equals("..") || path.contains("../") || path.contains("/..")) {
                logger.error("Forbidden '..' segment in Event server path within connection, path='" + path + "'");
                // The attached code lets callers recognize the out-of-root case among other
                // security errors.
                throw new DKUSecurityException("Forbidden '..' segment in Event server path within connection")
                .withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
            }
        }
        checkEventServerUser(authCtx, setting, messages);
        checkEventServerConnection(authCtx, setting, messages);
    }

    public void checkEventServerSetting(AuthCtx authCtx, GeneralSettings gs, InfoMessages messages) throws DKUSecurityException {
        // Targets are checked in order. The first forbidden path throws and leaves later targets
        // unchecked, while warnings already added for earlier targets stay in messages.
        for(ConnectionPathTargetProcessorSettings t : gs.eventServerSettings.targets) {
            checkEventServer(authCtx, t, messages);
        }
    }

    public boolean cleanupPromotedContentImages(GeneralSettings gs) throws IOException {
        // Keeps the image ids still referenced by promoted content shown as CUSTOM_IMAGE with a
        // non-blank id. Putting the constant on the left of equals keeps a null layoutMode from
        // throwing.
        Set<String> usedPromotedContentImageIds = gs.personalHomePages.promotedContent.stream()
                .filter(content -> GeneralSettingsDAO.LayoutMode.CUSTOM_IMAGE.equals(content.layoutMode)
                        && StringUtils.isNotBlank(content.customThumbnailImageId))
                .map(content -> content.customThumbnailImageId)
                .collect(Collectors.toSet());

        // The service receives the ids to keep and returns what it deleted; the method returns
        // true only when something was deleted.
        final Set<String> deletedFilesAndDirectories = imageService.cleanupPromotedContentImages(usedPromotedContentImageIds);
        if (!deletedFilesAndDirectories.isEmpty()) {
            logger.info("Deleted unused promoted content images files/directories: " + String.join(", ", deletedFilesAndDirectories));
            return true;
        }
        return false;
    }

    /**
     * Saves settings for a user action, and the order matters. The branch name is checked first,
     * and the stored copy is read as previous before gs is touched. Secrets are then encrypted in
     * place on gs, before statuses, ids and validations. The cloud restrictions are checked
     * against previous just before writing, and the event is published after the transaction and
     * returned to the caller.
     */
    public GeneralSettingsChangedEvent save(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings gs) throws Exception {
        // A non-blank default branch is checked as the ref origin/<name> under the JGit ref-name
        // rule. main passes, while a name containing .. or a space is refused; a blank name skips
        // the check.
        if (StringUtils.isNotBlank(gs.git.defaultBaseBranch)) {
            if (!Repository.isValidRefName("origin/" + gs.git.defaultBaseBranch)) {
                throw new IllegalArgumentException("Default Git base branch name contains invalid characters: " + gs.git.defaultBaseBranch);
            }
        }
        // Read before gs is changed; it feeds the offload and cloud checks and the event.
        GeneralSettings previous = generalSettingsDAO.read();
        // The LDAP license check is made only when the new settings enable LDAP.
        if(gs.ldapSettings != null && gs.ldapSettings.enabled) {
            enforcementService.checkLdapAllowed();
        }

        // encrypt secrets on connection params
        gs.ldapSettings.encryptFields(authCtx, passwordEncryptionService);
        gs.ssoSettings.encryptFields(authCtx, passwordEncryptionService);
        gs.hadoopSettings.encryptFields(authCtx, passwordEncryptionService);
        gs.hiveSettings.encryptFields(authCtx, passwordEncryptionService);
        gs.impalaSettings.encryptFields(authCtx, passwordEncryptionService);
        gs.sparkSettings.encryptFields(authCtx, passwordEncryptionService);
        gs.proxySettings.encryptFields(authCtx, passwordEncryptionService);
        gs.ssoSettings.openIDParams.encryptFields(authCtx, passwordEncryptionService);
        gs.azureADSettings.encryptFields(authCtx, passwordEncryptionService);
        gs.deployerClientSettings.encryptFields(authCtx, passwordEncryptionService);
        // Each remote design node credential entry is encrypted on its own.
        gs.remoteDesignNodeCreds.forEach(c -> c.encryptFields(authCtx, passwordEncryptionService));
        gs.governIntegrationSettings.encryptFields(authCtx, passwordEncryptionService);
        gs.eventServerSettings.encryptFields(authCtx, passwordEncryptionService);
        // Only audit targets that are event server targets carry fields to encrypt; other target
        // types pass through unchanged.
        gs.auditTrailSettings.targets.stream()
                .filter(EventServerTargetSettings.class::isInstance)
                .map(EventServerTargetSettings.class::cast)
                .forEach(target -> target.encryptFields(authCtx, passwordEncryptionService));
        // These cloud settings are optional, so both levels are null-checked, and their encryption
        // takes no auth context.
        if (gs.daltetraCloudK8SApiDeploymentSettings != null
                && gs.daltetraCloudK8SApiDeploymentSettings.activityMonitoringSettings != null) {
            gs.daltetraCloudK8SApiDeploymentSettings.activityMonitoringSettings.encryptFields(passwordEncryptionService);
        }

        // Needs an open write transaction, since it reads the stored file through it. It must come
        // before the DAO save so the stored list still holds the old statuses to compare against.
        removeDeletedProjectStatus(gs);

        // Gives every promoted content entry an id before it is stored.
        ensurePromotedContentIds(gs);

        // Validation runs after encryption, so the Spark settings reach their validator with
        // secrets already encrypted.
        InputValidationUtils.validateContainerSettings(gs.containerSettings);
        InputValidationUtils.validateSparkSettings(gs.sparkSettings);
        conversationStoreFactory.validateSettings(gs.generativeAISettings);
        gs.generativeAISettings.costLimitingSettings.validateQuotaScopes();
        // Also writes the defaulted offload settings back into gs.
        normalizeAndValidateOffloadSettings(authCtx, previous, gs);

        ScheduledTasksService.validateScheduledMaintenanceTasks(gs);

        // Compared against previous, the settings stored before this save.
        checkForbiddenCloudChanges(authCtx, previous, gs);

        generalSettingsDAO.save(Preconditions.checkNotNull(gs));

        // Applied only once the DAO has accepted the settings, so a check that throws earlier
        // leaves the resolver as it was.
        impersonationResolverService.setImpersonationConfig(gs.impersonation);

        GeneralSettingsChangedEvent evt = new GeneralSettingsChangedEvent(previous, gs);
        // Delivered after the transaction; the listener registered in setup reconfigures the audit
        // trail and event server from it.
        pubSub.publishAfterTransaction(evt);

        return evt;
    }

    /**
     * Makes sure gs has offload settings, then checks them. A null section on either side is
     * replaced by a default, but only the current one is stored back. With the modelOffload flag
     * off, any change is refused and nothing else is checked, so two null sections compare equal
     * and pass. With the flag on, a mode is required and the settings are validated. When remote
     * storage is enabled, the named connection must also exist and be a file-provider connection
     * that allows managed folders.
     */
    private void normalizeAndValidateOffloadSettings(AuthCtx authCtx, GeneralSettings previous, GeneralSettings current) throws Exception {
        current.offloadSettings = getOrDefaultOffloadSettings(current);
        GeneralSettingsDAO.OffloadSettings currentSettings = current.offloadSettings;
        GeneralSettingsDAO.OffloadSettings previousSettings = getOrDefaultOffloadSettings(previous);
        if (!FeatureFlags.isEnabled("modelOffload")) {
            if (!JSON.jsonEquals(previousSettings, currentSettings)) {
                throw new IllegalArgumentException("Remote model storage settings cannot be modified while the feature flag is disabled");
            }
            return;
        }
        // A missing mode is refused only while the feature flag is on.
        if (currentSettings.mode == null) {
            throw new IllegalArgumentException("Remote model storage mode must be defined");
        }
        InputValidationUtils.validateOffloadSettings(currentSettings);
        // Without remote storage, no connection is looked up.
        if (!currentSettings.isRemoteStorageEnabled()) {
            return;
        }
        DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, currentSettings.connectionName);
        if (connection instanceof FSProviderizableConnection fsProviderizableConnection
                && fsProviderizableConnection.allowManagedFolders()) {
            return;
        }
        // Reached when the connection is not file-compatible or does not allow managed folders.
        throw new IllegalArgumentException("Remote model storage connection must be file-compatible");
    }

    private GeneralSettingsDAO.OffloadSettings getOrDefaultOffloadSettings(GeneralSettings settings) {
        return settings.offloadSettings != null ? settings.offloadSettings : new GeneralSettingsDAO.OffloadSettings();
    }

    /**
     * Fills only blank ids with a random UUID, so existing ids stay the same across saves. Null
     * home pages or a null content list are skipped.
     */
    private void ensurePromotedContentIds(GeneralSettings gs) {
        if (gs.personalHomePages == null || gs.personalHomePages.promotedContent == null) {
            return;
        }
        gs.personalHomePages.promotedContent.forEach(content -> {
            if (StringUtils.isBlank(content.promotedContentId)) {
                content.promotedContentId = UUID.randomUUID().toString();
            }
        });
    }

    /**
     * Limits what cloud limited admins may change. Calls with auth source NONE and users with the
     * extra cloud admin permission skip the checks. For anyone else, the first of the six sections
     * whose JSON form differs from before raises UnauthorizedException, all with the same code.
     */
    private void checkForbiddenCloudChanges(AuthCtx authCtx, GeneralSettings before, GeneralSettings after) throws DKUSecurityException {
        if (authCtx.getAuthSource() == AuthCtx.AuthSource.NONE) {
            return;
        }

        if (permissionsService.hasAdditionalCloudDataikerAdminPermission(authCtx)) {
            return;
        }

        logger.debug("Cloud limited-admin: checking for forbidden changes");
        // These asserts are evaluated only when the JVM runs with assertions enabled.
        assert authCtx.isAdmin();
        assert before != null;

        if (!JSON.jsonEquals(before.auditTrailSettings, after.auditTrailSettings)) {
            throw new UnauthorizedException("Settings change forbidden", "cloud-customer-audit-change");
        }
        if (!JSON.jsonEquals(before.impersonation, after.impersonation)) {
            throw new UnauthorizedException("Settings change forbidden", "cloud-customer-audit-change");
        }
        if (!JSON.jsonEquals(before.ssoSettings, after.ssoSettings)) {
            throw new UnauthorizedException("Settings change forbidden", "cloud-customer-audit-change");
        }
        if (!JSON.jsonEquals(before.ldapSettings, after.ldapSettings)) {
            throw new UnauthorizedException("Settings change forbidden", "cloud-customer-audit-change");
        }
        if (!JSON.jsonEquals(before.azureADSettings, after.azureADSettings)) {
            throw new UnauthorizedException("Settings change forbidden", "cloud-customer-audit-change");
        }
        if (!JSON.jsonEquals(before.authSyncSettings, after.authSyncSettings)) {
            throw new UnauthorizedException("Settings change forbidden", "cloud-customer-audit-change");
        }
    }

    /**
     * Statuses present before but missing by name from the new list are removed from every
     * project. For example, old A and B with new A and C removes B; a renamed status counts as
     * deleted under its old name. The stored file is read through the current write transaction,
     * so one must be active.
     */
    private void removeDeletedProjectStatus(final GeneralSettings gs) throws Exception {
        RelFile f = RelFile.global("general-settings.json");
        GeneralSettings gsOld = TransactionContext.retrieveWrite().readObjectDefault(f, GeneralSettings.class);

        List<ProjectStatus> oldProjectStatusList = gsOld.projectStatusList;
        List<ProjectStatus> newProjectStatusList = gs.projectStatusList;
        List<ProjectStatus> toDeleteProjectStatusList = new ArrayList<>();

        for(ProjectStatus ps: oldProjectStatusList) {
            boolean wasDeleted = true;

            for(ProjectStatus pss: newProjectStatusList) {
                if (StringUtils.equals(ps.name, pss.name)) {
                    wasDeleted = false;
                    break;
                }
            }
            if (wasDeleted) {
                toDeleteProjectStatusList.add(ps);
            }
        }

        projectsService.removeStatusesFromAllProjects(toDeleteProjectStatusList);
    }

    /**
     * Scans the list and returns the first status with exactly that name, or null. name must not
     * be null, since it is the receiver of equals.
     */
    public ProjectStatus getProjectStatusWithName(String name) throws IOException {
        List<ProjectStatus> projectStatus = read().projectStatusList;
        for(ProjectStatus pj: projectStatus) {
            if (name.equals(pj.name)) {
                return pj;
            }
        }
        return null;
    }

    /**
     * The first status in the list is the default unless it is named Archived. An empty list, or
     * Archived in first place, gives null.
     */
    public ProjectStatus getDefaultProjectStatus() throws IOException {
        List<ProjectStatus> projectStatus = read().projectStatusList;
        if ((projectStatus.size() > 0) && !"Archived".equals(projectStatus.get(0).name)) {
            return projectStatus.get(0);
        }
        return null;
    }

    /**
     * Trials are on when the behavior is ENABLED, or ENABLED_IF_PRESENT_IN_LICENSE with a license
     * that explicitly enables them; any other behavior gives false.
     */
    private boolean areTrialsEnabled(GeneralSettings generalSettings, LicensingStatus licensingStatus) {
        return generalSettings.licensingSettings.trialBehavior == GeneralSettingsDAO.TrialBehavior.ENABLED ||
                (generalSettings.licensingSettings.trialBehavior == GeneralSettingsDAO.TrialBehavior.ENABLED_IF_PRESENT_IN_LICENSE
                    && licensingStatus.trialsExplicitlyEnabled);
    }

    /**
     * Throws IllegalArgumentException under the same rule that sets trialsEnabled for the UI.
     */
    public void checkTrialsEnabled(GeneralSettings generalSettings, LicensingStatus licensingStatus) {
        if (!areTrialsEnabled(generalSettings, licensingStatus)) {
            throw new IllegalArgumentException("You are not allowed to start a trial, trials are disabled on this instance");
        }
    }

    /**
     * Static, so one value is shared by every request. It is set through setJustAfterRegister and
     * cleared at the end of each getConfigurationInternal call.
     */
    private static boolean justAfterRegister = false;

    public static void setJustAfterRegister(boolean justAfterRegister) {
        GeneralSettingsService.justAfterRegister = justAfterRegister;
    }

    /**
     * Copies the post-logout behavior and URL and derives the client id from the SSO settings.
     */
    static void applyPostLogoutSettings(AppConfig c, GeneralSettings generalSettings) {
        c.postLogoutBehavior = generalSettings.security.postLogoutBehavior;
        c.postLogoutCustomURL = generalSettings.security.postLogoutCustomURL;
        c.postLogoutClientId = getPostLogoutClientId(generalSettings);
    }

    // The OpenID client id is only exposed when logging out through a POST to a custom URL with OpenID SSO
    private static String getPostLogoutClientId(GeneralSettings generalSettings) {
        // Each null check comes before the dereference it guards, and trimToNull turns a blank
        // client id into null.
        if (generalSettings.security.postLogoutBehavior == GeneralSettingsDAO.PostLogoutBehavior.CUSTOM_URL_POST
                && generalSettings.ssoSettings != null && generalSettings.ssoSettings.enabled
                && generalSettings.ssoSettings.protocol == SSOSettings.SSOProtocol.OPENID
                && generalSettings.ssoSettings.openIDParams != null) {
            return StringUtils.trimToNull(generalSettings.ssoSettings.openIDParams.clientId);
        }
        return null;
    }

    /**
     * In this class, AppConfig.product is only ever assigned AGENT_MANAGEMENT; otherwise it stays
     * null.
     */
    public enum DaltetraProduct {
        DSS,
        AGENT_MANAGEMENT
    }

    /**
     * The service writes this data for the UI straight into its package-private fields.
     * Collections declared with an initializer can be appended to at once; the rest stay null
     * until assigned, which for most happens only for logged-in users.
     */
    @UIModel
    public static class AppConfig {
        DaltetraProduct product;
        boolean isAutomation;
        String nodeType;
        InstanceLicenseKind licenseKind;
        String dipInstanceId;
        String installId;
        DKUApp.DSSVersion version;
        String launcherVersion;
        String dkuCloudSpaceId;
        String dkuCloudLaunchpadUrl;
        DeploymentMode deploymentMode;
        CloudStacksCloud cloudStacksCloud;
        String vmInfo;
        String wslInfo;
        String clientIP;
        boolean hadoopEnabled;
        boolean hiveEnabled;
        boolean hiveUrlContainsSecret;
        /**
         * Names only, filled when Hive is installed and the caller is logged in.
         */
        public List<String> hiveExecutionConfigs = new ArrayList<>();
        boolean impalaEnabled;
        boolean pigEnabled;
        boolean twitterEnabled;
        boolean rEnabled;
        boolean juliaEnabled;
        boolean hasGlobalProxy;
        boolean impersonationEnabled;
        boolean h2oEnabled;
        boolean graphicsExportsEnabled;
        AbstractSQLDatasetHandler.ReadTemporalMode defaultDateonlyReadMode;
        boolean dropDataWithDatasetDeleteEnabled;
        public boolean eventServerEnabled;
        boolean streamingEnabled;
        boolean showProjectsGraphView;
        boolean cdeEnabled;
        boolean cdePluginSupport;
        boolean dataTableLinksEnabled;
        boolean copySampleToClipboardEnabled;
        boolean sqlNotebookCopyResultToClipboardEnabled;
        boolean projectsModuleEnabled;
        boolean deployerClientEnabled;
        boolean deployerServerEnabled;
        String hadoopVersion;
        boolean ssoLoginEnabled;
        SSOSettings.SSOProtocol ssoProtocol;
        GeneralSettingsDAO.PostLogoutBehavior postLogoutBehavior;
        String postLogoutCustomURL;
        String postLogoutClientId;
        boolean loggedIn;
        String login;
        PublicUser user;
        /**
         * A Boolean so it can stay null for non-admins.
         */
        public Boolean dss15PySparkCodeEnvsUpgradeRequired;
        boolean debug;
        boolean devInstance;
        /**
         * For anonymous callers, licenseContent and sublicense are null.
         */
        LicenseStatusService.LicensingStatus licensing;
        /**
         * Holds the final value after fillResultingUDRFlags, not necessarily the stored setting.
         */
        UsageDataReporting.UsageDataReportingMode udrMode;
        UsageDataReporting.UsageDataReportingPrivacyMode udrPrivacyMode;
        boolean errorsReporting;
        boolean pingTracking;
        int pingTrackingInterval;
        GeneralSettingsDAO.GlobalVisibilitySettings projectVisibility;
        GeneralSettingsDAO.GlobalVisibilitySettings appVisibility;
        GeneralSettingsDAO.InheritableEnabledSetting objectSharingRequestsMode;
        boolean permissionsByEmailEnabled;
        String emailChannelId;
        GeneralSettingsDAO.WelcomeEmailSettings welcomeEmailSettings;
        boolean quickSharingElementsEnabled;
        boolean pluginInstallRequestsEnabled;
        boolean disableAutomaticTriggers;
        int triggerPeakCapacityThreshold;
        boolean achievementsEnabled;
        boolean patternsLearningEnabled;
        boolean npsSurveyEnabled;
        NPSSurveyService.NPSSurveyState npsSurveyCurrentState;
        boolean npsSurveyActive;
        boolean onboardingPending;
        boolean atSurveyEnabled;
        ATSurveyService.ATSurveySettings atSurveyStatus;
        PageSpecificTourSettings pageSpecificTourSettings;
        boolean opalsEnabled;
        Boolean askDaltetraEnabled;
        Boolean askDaltetraTelemetryEnabled;
        boolean onboardingExperience;
        boolean codeEnvInstallRequestsEnabled;
        boolean hashedApiKeysEnabled;
        boolean admin;
        boolean aiServicesTermsPreAccepted;
        Boolean canAccessCloudDataikerAdminCapabilities;
        @UINullable
        Boolean snowflakeJC;
        public boolean isCloudK8sInfraCreationEnabled;
        LicenseEnforcementService.TrialTokenStatus trialStatus;
        LimitsStatusComputer.LicensedProfile userProfile;
        Boolean allowNoneUsersToStartATrial;
        String userProfileForTrialsStartedByNoneUsers;
        boolean allowRequestAccessWithStartedTrial;
        String signUpMessage;
        boolean enableEmailAndDisplayNameModification;
        UsersDAO.GroupPermissions globalPermissions;
        public DKUApp.LicensingMode licensingMode;
        boolean saasAuth;
        String saasUserURL;
        boolean firstLoginAfterRegister;
        String saasManagerURL;
        SAASInstanceService.UserAccessSummary saasAccess;
        String xsrfCookieName;
        String nodeId;
        String studioForgotPasswordUrl;
        String studioAdminContactLabel;
        String studioAdminContact;
        String recoBannerHomeMessage;
        List<GeneralSettingsDAO.HelpCenterLabeledLink> recoBannerMustReads;
        String rstudioServerEmbedURL;
        DSSGitModel.GitMode gitMode;
        boolean communityEdition;
        boolean ceEntrepriseTrial;
        /**
         * Null when there is no license or the caller is anonymous.
         */
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licensedFeatures;
        Boolean trialsEnabled;
        GeneralSettingsDAO.NoneUsersCallToActionBehavior noneUsersCallToActionBehavior;
        String noneUsersCallToActionMessage;
        String upgradeProfileCallToActionMessage;
        boolean allowProfileUpgradeRequests;
        Boolean allowAIServicesRequests;
        GeneralSettingsDAO.AlationCatalogSettings alationSettings;
        boolean offlineFrontend;
        boolean unattendedMode;
        GeneralSettingsDAO.MetastoreCatalogsSettings.MetastoreCatalogFlavor synchronizeToMetastoreCatalogFlavor;
        boolean isUsingLocalAIAssistant;
        /**
         * One entry per loaded plugin, in the order the registry returns them.
         */
        List<MinimalPluginDesc> loadedPlugins = new ArrayList<>();
        List<String> featureFlags = new ArrayList<>();
        GeneralSettingsDAO.UICustomizationSettings uiCustomization;
        String customJS;
        String distrib;
        String distribVersion;
        boolean noLoginMode;
        /**
         * Python implementations first, then Java.
         */
        Collection<LoadedCustomDataset<?>> customDatasets = new ArrayList<>();
        Collection<LoadedCustomCodeRecipeDesc> customCodeRecipes;
        Collection<LoadedPythonProbe> customPythonProbes;
        Collection<LoadedSQLProbe> customSQLProbes;
        Collection<LoadedPythonFormat> customPythonFormats;
        Collection<LoadedJavaFormat> customJavaFormats;
        Collection<LoadedExporter<?>> customExporters = new ArrayList<>();
        Collection<LoadedPythonCheck> customPythonChecks;
        Collection<LoadedPythonPluginStep> customPythonPluginSteps;
        Collection<LoadedPythonPluginTrigger> customPythonPluginTriggers;
        public Collection<LoadedRunnable<?>> customRunnables = new ArrayList<>();
        public Collection<LoadedFSProvider<?>> customFSProviders = new ArrayList<>();
        public Collection<LoadedJavaDialect> customDialects = new ArrayList<>();
        public Collection<LoadedJythonProcessor> customJythonProcessors = new ArrayList<>();
        Collection<LoadedPythonPluginCluster> customPythonPluginClusters = new ArrayList<>();
        Collection<LoadedPythonPluginCodeStudioTemplate> customPythonPluginCodeStudioTemplates = new ArrayList<>();
        Collection<LoadedPythonPluginCodeStudioBlock> customPythonPluginCodeStudioBlocks = new ArrayList<>();
        Collection<LoadedPythonPluginProjectStandardsCheckSpec> customPythonPluginProjectStandardsCheckSpecs = new ArrayList<>();
        Collection<LoadedParameterSet> customParameterSets = new ArrayList<>();
        public Collection<LoadedExposition> customExpositions;
        public Collection<LoadedJavaLLM> customJavaLLMs;
        public Collection<LoadedPythonLLM> customPythonLLMs;
        public Collection<LoadedCustomWebApp> customWebApps;
        public Collection<LoadedCustomAgent> customAgents;
        public Collection<LoadedCustomAgentTool> customAgentTools;
        public Collection<LoadedCustomBlocksGraphBlock> customBlocksGraphBlocks;
        public Collection<LoadedSampleDataset> customSampleDatasets = new ArrayList<>();
        public Collection<LoadedCustomGuardrail> customGuardrails;
        Collection<LoadedAppRecipeDesc> appRecipes;
        Map<String, List<CustomFieldsService.PluginComponentCustomFields>> customFieldsMap = new HashMap<>();
        List<PluginComponentRef> customFieldsPluginComponentRefs = new ArrayList<>();
        List<PluginComponentRef> customPolicyHooksPluginComponentRefs = new ArrayList<>();
        public boolean sparkEnabled;
        public AbstractSparkRecipeParams.SparkExecutionEngine interactiveSparkEngine;
        public List<String> sparkExecutionConfigs = new ArrayList<>();
        public List<String> sparkBuildConfigs = new ArrayList<>();
        public String sparkVersion;
        boolean anonRegistrationAllowed;
        String registrationChannel;
        boolean pluginDevExplicitCommit;
        DSSGitModel.PluginGitMode pluginDevGitMode;
        GeneralSettingsDAO.WebappsIsolationMode webappsIsolationMode;
        String webappsIsolationOrigin;
        MeaningsService.MeaningsList meanings;
        List<GeneralSettingsDAO.GlobalTagCategory> globalTagCategories;
        ThemesService.Theme theme;
        String dssExternalURL;
        String nodeName;
        List<GeneralSettingsDAO.ProjectStatus> projectStatusList;
        List<GeneralSettingsDAO.BrandColor> brandColors;
        public UserSettingsService.UserSettings userSettings;
        public boolean showHomePageConsumerLayout;
        int nbSimultaneousInsightLoading;
        public boolean areReportingToGraphiteSettingsDisplayed;
        public boolean areMetricsChartingServerSettingsDisplayed;
        GeneralSettingsDAO.DeployerMode deployerMode;
        String deployerURL;
        List<InfraStage> apiDeploymentStages;
        List<InfraStage> projectDeploymentStages;
        boolean allowMultiNodeProjectDeployerInfrastructures;
        boolean remoteDeployerMisconfigured;
        int globalMaxDeploymentHooksKernels;
        boolean governEnabled;
        String governURL;
        Boolean mayUseBYOLLMForAI;
        Boolean assistantEnabled;
        Boolean aiExplanationsEnabled;
        Boolean prepareAICompletionEnabled;
        Boolean sqlAssistantEnabled;
        Boolean storiesAIEnabled;
        Boolean storiesVocalEnabled;
        Boolean aiText2ChartEnabled;
        Boolean semanticSearchEnabled;
        boolean cobuildAllowProjectSystemPrompt;
        boolean cobuildPreventProjectSystemPromptOverride;
        GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.MaximumIntelligenceLevel cobuildMaximumIntelligenceLevel;
        boolean cobuildEnabled;
        boolean cobuildAuthorized;
        boolean comiraEnabled;
        boolean comiraAuthorized;
        boolean coaskEnabled;
        boolean coaskAuthorized;
        boolean coaskSharingAuthorized;
        String defaultCoaskSystemPrompt;
        Boolean showAIServicesButtonsIfDisabled;
        public GeneralSettingsDAO.WhiteLabelingSettings whiteLabeling;
        public boolean helpIntegrationEnabled;
        public boolean openTicketsFromOpalsEnabled;
        boolean nodesDirectoryManagedEventServerClient;
        boolean nodesDirectoryManagedDeployerServer;
        boolean nodesDirectoryManagedDeployerClient;
        boolean nodesDirectoryManagedDeployerClientRunning;
        boolean nodesDirectoryManagedGovernClient;
        boolean nodesDirectoryManagedGovernClientRunning;
        boolean autoAcceptSchemaChangeAtEndOfFlow;
        /**
         * Filled for every caller, logged in or not.
         */
        public List<String> k8sContainerConfigs = new ArrayList<>();
        /**
         * Holds at most the three names checked, each at most once.
         */
        public List<String> wellKnownEditorCodeStudios = new ArrayList<>();
        public String opalsUrl;
        public String opalsApiUrl;
        public List<GeneralSettingsDAO.HelpCenterLabeledLink> helpCenterSupportLinks = new ArrayList<>();
        boolean hideUserCenter;
        public boolean dataStoryIntegrationEnabled = false;
        public GeneralSettingsDAO.AlertBanner alertBanner;
        boolean disableImmediateFlush;
        ScatterSettings scatterSettings;
        boolean enablePopularDatasets;
        boolean requireProjectAdminPermissionToExportAndBundleProjects;
        public Map<String, String> translations;
        public Integer defaultRagasMaxWorkers;
        public DSSVisualizationTheme selectedDSSVisualizationTheme;
        public LLMSettings llmSettings;
        public String agentDefaultLlmId;
        public GeneralSettingsDAO.GenerativeAISettings.MCPExposurePolicy exposeAgentsMcpPolicy;
        public GeneralSettingsDAO.GenerativeAISettings.MCPExposurePolicy exposeToolsMcpPolicy;
        public boolean a2aEnabled;
        public Boolean disableDssMcpA2aServer;
        public GeneralSettingsDAO.DaltetraCloudUISettings daltetraCloudUISettings;
        public GeneralSettingsDAO.NamingRulesSettings namingRulesSettings;
        public boolean autogeneratedDocumentationEnabled = true;
        public boolean daltetraApiGeneratedDocumentationEnabled = true;
        public boolean enableVerboseLoggingNewSqlEditor;
        public boolean disableAutocompleteNewSqlEditor;
        public boolean canSkipProjectStandardsChecks;
        public boolean isProjectStandardsConfigured;
        public int projectStandardsMaxExecutionTimeoutMinutes;
        public boolean isAgentInteractionLoggingEnabled;
        public int agentReviewCreateTestsFromDatasetMaxRows;
        public boolean hideNewEnterpriseProjectMenuItem;
        public int agentEvaluationMonitoringMaxDisplayedMetrics;
        public int agentEvaluationMonitoringMaxLookbackDays;
        public int agentEvaluationMonitoringMaxPointsPerMetric;
        public int miraAlertingMaxConsecutiveBreaches;
        public Map<TimeBucket, Integer> miraAlertingMaxPeriodBuckets;

        @UIModel
        static class MinimalPluginDesc {
            String id;
            String label;
            String icon;
            String url;
            String description;
            String category;
            String recipesCategory;
            boolean deprecated;
            boolean hasDependencies;
            boolean hasCodeEnv;
            boolean isDev;
            boolean hasSettings;
            boolean hideComponents;
            List<String> customJSSnippets;
            JsonObject params;

            MinimalPluginDesc(InstalledPluginDesc ipd, boolean hideComponents) {
                id = ipd.desc.id;
                label = ipd.desc.meta.label;
                icon = ipd.desc.meta.icon;
                url = ipd.desc.meta.url;
                description = ipd.desc.meta.description;
                // True when the spec lists at least one Python or R requirement; for example, 0
                // Python and 2 R give 2 > 0, so true. A null spec gives false, and when the spec
                // exists both lists must be non-null.
                hasDependencies = ipd.requirementsSpec != null
                        && ipd.requirementsSpec.python.size() + ipd.requirementsSpec.R.size() > 0;
                hasCodeEnv = ipd.codeEnvSpec != null;
                // True only for plugins whose origin is DEV.
                isDev = ipd.origin == InstalledPluginDesc.PluginOrigin.DEV;
                customJSSnippets = ipd.customJSSnippets;
                category = ipd.desc.meta.category;
                recipesCategory = ipd.desc.meta.recipesCategory;
                deprecated = ipd.desc.meta.deprecated;
                // Needs a non-null, non-empty params list.
                hasSettings = ipd.desc.params != null && ipd.desc.params.size() > 0;
                this.hideComponents = hideComponents;
            }
        }
    }

    /**
     * The field initializers run on each construction, so every config gets the feature state at
     * the time it is built.
     */
    private static class LLMSettings {
        boolean costLimitingEnabled = LLMCostLimitingService.isFeatureEnabled();
        List<GeneralSettingsDAO.LLMCostLimitingPeriodicity> costLimitingPeriodicities = GeneralSettingsDAO.LLMCostLimitingPeriodicity.listDisplayedPeriodicities();
        boolean rateLimitingEnabled = LLMRateLimitingRunnerService.isFeatureEnabled();
        GeneralSettingsDAO.TraceExplorerDefaultWebApp traceExplorerDefaultWebApp;

        LLMSettings(GeneralSettingsDAO.TraceExplorerDefaultWebApp traceExplorerDefaultWebApp) {
            this.traceExplorerDefaultWebApp = traceExplorerDefaultWebApp;
        }
    }

    /**
     * Returns the value of the first cookie with exactly that name. It returns null when there is
     * no match or when the request has no cookies, in which case getCookies itself returns null.
     */
    private static String getCookieValue(HttpServletRequest req, String name) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Saves settings without a user context. Like the other save, it checks LDAP licensing and
     * removes deleted project statuses, but it encrypts fewer sections, skips the branch,
     * validation, cloud and offload checks, and returns nothing. It publishes the same kind of
     * event.
     */
    public void save(GeneralSettings gs) throws Exception {
        GeneralSettings previous = generalSettingsDAO.read();

        if (gs.ldapSettings != null && gs.ldapSettings.enabled) {
            enforcementService.checkLdapAllowed();
        }

        // Secret fields are encrypted in place on the object before it is written, so the stored
        // file holds encrypted values. The caller's object is changed as well. This save runs for
        // no user, so no access context is given.
        gs.ldapSettings.encryptFields(symetricCryptoService);
        gs.ssoSettings.encryptFields(null, symetricCryptoService);
        gs.hadoopSettings.encryptFields(null, symetricCryptoService);
        gs.hiveSettings.encryptFields(null, symetricCryptoService);
        gs.impalaSettings.encryptFields(null, symetricCryptoService);
        gs.sparkSettings.encryptFields(null, symetricCryptoService);
        gs.proxySettings.encryptFields(null, symetricCryptoService);
        gs.ssoSettings.openIDParams.encryptFields(null, symetricCryptoService);

        // As in the other save, this needs an open write transaction and must come before the DAO
        // save.
        removeDeletedProjectStatus(gs);

        generalSettingsDAO.save(Preconditions.checkNotNull(gs));
        impersonationResolverService.setImpersonationConfig(gs.impersonation);

        // The listener registered in setup receives this event too.
        pubSub.publishAfterTransaction(new GeneralSettingsChangedEvent(previous, gs));
    }
    /**
     * Same type as passwordEncryptionService; only this save overload uses it.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
}
