/*
 * Serves and stores the instance-wide general settings, and builds the per-request configuration
 * object that the web frontend receives. At startup, setup reads the settings once inside a read
 * transaction and pushes the impersonation and security flags into their holders. It also
 * subscribes to settings-changed and nodes-directory events, which may reconfigure auditing or the
 * local event server. getConfigurationInternal combines settings, licensing state, the caller's
 * auth context and plugin registries into an AppConfig, and anonymous callers get a reduced view.
 * save encrypts sensitive sub-settings, strips deleted project statuses from projects, writes the
 * settings and publishes a change event after the transaction, which the setup listener consumes.
 */
package com.daltetra.dip.server.services;

import static com.daltetra.dip.server.services.UsageDataReporting.UsageDataReportingMode.DEFAULT;
import static com.daltetra.dip.server.services.UsageDataReporting.UsageDataReportingMode.NO;
import static com.daltetra.dip.server.services.UsageDataReporting.UsageDataReportingMode.OPEN_ONLY;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DKUApp.DSSVersion;
import com.daltetra.dip.DKUApp.LicensingMode;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.datamodel.config.InfraStage;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.cluster.LoadedPythonPluginCluster;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.blocks.component.LoadedPythonPluginCodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockService;
import com.daltetra.dip.codestudio.component.LoadedPythonPluginCodeStudioTemplate;
import com.daltetra.dip.codestudio.component.PythonPluginCodeStudioTemplateService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomFieldsService.PluginComponentCustomFields;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.AlationCatalogSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.DeployerMode;
import com.daltetra.dip.dao.GeneralSettingsDAO.DeployerRef;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.GlobalTagCategory;
import com.daltetra.dip.dao.GeneralSettingsDAO.GlobalVisibilitySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.HomeMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO.InheritableEnabledSetting;
import com.daltetra.dip.dao.GeneralSettingsDAO.MetastoreCatalogsSettings.MetastoreCatalogFlavor;
import com.daltetra.dip.dao.GeneralSettingsDAO.NodeRef;
import com.daltetra.dip.dao.GeneralSettingsDAO.NoneUsersCallToActionBehavior;
import com.daltetra.dip.dao.GeneralSettingsDAO.PostLogoutBehavior;
import com.daltetra.dip.dao.GeneralSettingsDAO.ProjectStatus;
import com.daltetra.dip.dao.GeneralSettingsDAO.TrialBehavior;
import com.daltetra.dip.dao.GeneralSettingsDAO.UICustomizationSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.WebappsIsolationMode;
import com.daltetra.dip.dao.GeneralSettingsDAO.WhiteLabelingSettings;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.GroupPermissions;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.LoadedFSProvider;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.eventserver.dssmodel.EventServerTargetSettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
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
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.MeaningsService.MeaningsList;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.checks.LoadedPythonCheck;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.metrics.probes.LoadedPythonProbe;
import com.daltetra.dip.metrics.probes.LoadedSQLProbe;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.LoadedCustomDataset;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.InstalledPluginDesc.PluginOrigin;
import com.daltetra.dip.plugins.model.PluginComponentRef;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams.SparkExecutionEngine;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.recipes.fromapp.LoadedAppRecipeDesc;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.scheduler.steps.LoadedPythonPluginStep;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.LoadedPythonPluginTrigger;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtx.AuthSource;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.ATSurveyService.ATSurveySettings;
import com.daltetra.dip.server.services.ThemesService.Theme;
import com.daltetra.dip.server.services.UsageDataReporting.UsageDataReportingPrivacyMode;
import com.daltetra.dip.server.services.UserSettingsService.UserSettings;
import com.daltetra.dip.server.services.UsersService.UIUser;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService.TrialTokenStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.server.services.licensing.SAASInstanceService;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.shaker.processors.udf.LoadedJythonProcessor;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.spark.SparkExecutionConfig;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.sql.LoadedJavaDialect;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel.GitMode;
import com.daltetra.dip.transactions.git.DSSGitModel.PluginGitMode;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GeneralSettingsService {
	/**
	 * Source of the persisted GeneralSettings; read() and save() both go through it, and save()
	 * also reads from it first to capture the previous state for the change event.
	 */
	@Autowired private GeneralSettingsDAO generalSettingsDAO;
	/**
	 * Used both to subscribe to events in setup and to publish the settings-changed event from
	 * save, so the two halves of the change notification meet here.
	 */
	@Autowired private PubSubService pubSub;

	// AppConfig
	@Autowired private LicenseEnforcementService enforcementService;
	/**
	 * Supplies the LicensingStatus used for the frontend configuration and for the tracking
	 * headers; both paths derive the same license kind from it.
	 */
	@Autowired private LicenseStatusService licenseService;
	@Autowired private UIAuthService authService;
	@Autowired private IPluginsRegistryService pluginsService;
	@Autowired private UsersActivityDAO usersActivityDAO;
	/**
	 * Looked up with getOrNullUnsafe for the logged-in user's survey settings and permissions, and
	 * for checking that an event-server target user exists.
	 */
	@Autowired private UsersDAO userDAO;
	@Autowired private CustomPythonDatasetsService customPythonDatasetsService;
	@Autowired private CustomJavaDatasetsService customJavaDatasetsService;
	@Autowired private CustomPythonProbesService customPythonProbesService;
	@Autowired private CustomPythonChecksService customPythonChecksService;
	@Autowired private CustomSQLProbesService customSQLProbesService;
	@Autowired private CustomCodeRecipesService customCodeRecipesService;
	@Autowired private CustomPythonFormatsService customPythonFormatsService;
	@Autowired private CustomJavaFormatsService customJavaFormatsService;
	@Autowired private CustomPythonExportersService customPythonExporterService;
	@Autowired private CustomJavaExportersService customJavaExporterService;
	@Autowired private PythonPluginStepsService pythonPluginStepsService;
	@Autowired private PythonPluginTriggersService pythonPluginTriggersService;
	@Autowired private CustomPythonRunnablesService customPythonRunnablesService;
	@Autowired private CustomJavaRunnablesService customJavaRunnablesService;
	@Autowired private CustomWebAppsService customWebAppsService;
	@Autowired private CustomPythonFSProvidersService customPythonFSProvidersService;
	@Autowired private CustomJavaFSProvidersService customJavaFSProvidersService;
	@Autowired private CustomJavaDialectsService customJavaDialectsService;
	@Autowired private CustomJythonProcessorsService customJythonStepsService;
	@Autowired private PythonPluginClustersService pythonPluginClustersService;
	@Autowired private PythonPluginCodeStudioTemplateService pythonPluginCodeStudioTemplateService;
	@Autowired private PythonPluginCodeStudioBlockService pythonPluginCodeStudioBlockService;
	@Autowired private PluginParameterSetsService pluginPresetsService;
	@Autowired private CustomFieldsService customFieldsService;
	/**
	 * The plugin component services from here up each contribute a list of loaded components to
	 * AppConfig, but only when the caller is logged in.
	 */
	@Autowired private CustomJavaPolicyHooksService customJavaPolicyHooksService;

	@Autowired private CustomExpositionsService customExpositionsService;
	@Autowired private MeaningsService meaningsService;
	@Autowired private UsersService usersService;
	@Autowired private ThemesService themesService;
	@Autowired private ProjectsService projectsService;
	@Autowired private TransactionService transactionService;
	@Autowired private UserSettingsService userSettingsService;
	/**
	 * Receives the impersonation part of the settings at startup and again after every save, so it
	 * stays in step with the stored settings.
	 */
	@Autowired private ImpersonationResolverService impersonationResolverService;

	/**
	 * Same type as enforcementService; this field is used only to resolve the user's licensed
	 * profile, while enforcementService handles the LDAP check and the feature status.
	 */
	@Autowired private LicenseEnforcementService licenseEnforcementService;
	/**
	 * Encrypts the sensitive fields of several settings sections in save before they are written.
	 */
	@Autowired private PasswordEncryptionService symetricCryptoService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private ArticlesCacheService articlesCacheService;
	@Autowired private AuditTrailService auditTrailService;
	@Autowired private AppsService appsService;
	@Autowired private CodeStudioTemplatesDAO codeStudioTemplatesDAO;
	@Autowired private ConnectionsDAO connectionsDAO;

	/**
	 * Spring runs this once the fields are injected. The settings read happens inside a read
	 * transaction, and the subscriptions are registered only after that read has succeeded, so an
	 * IOException from read stops the listeners from being registered.
	 */
	@PostConstruct
	public void setup() throws IOException {
		logger.debug("Init settings service");
		try (Transaction t = transactionService.beginRead()){
			GeneralSettings gs = read();
			impersonationResolverService.setImpersonationConfig(gs.impersonation);
			DKUApp.setSecurityFlags(gs.security.hideErrorStacks, gs.security.secureCookies);
		}
		logger.debug("Done init settings service");

		// Compares the old and new sub-settings by JSON content rather than by reference, so
		// saving identical audit or event-server settings triggers no reconfiguration.
		pubSub.subscribe("general-settings-changed", new DSSEventListener<GeneralSettingsChangedEvent>() {
			@Override
			public void on(GeneralSettingsChangedEvent evt) throws Exception {
				if (!JSON.jsonEquals(evt.previousSettings.auditTrailSettings, evt.newSettings.auditTrailSettings)) {
					logger.info("Audit settings changed, reconfiguring");
					auditTrailService.reconfigure(evt.newSettings.auditTrailSettings);
				}
				if (!JSON.jsonEquals(evt.previousSettings.eventServerSettings, evt.newSettings.eventServerSettings)) {
					logger.info("Event server settings changed, triggering a reconfiguration");
					triggerAsyncEventServerConfigurationReload();
				}
			}
		});

		// Fires on any nodes-directory change, but asks the event server to reload only when the
		// directory is enabled and the current node is flagged to configure an event server.
		pubSub.subscribe("nodes-directory-updated", new DSSEventListener<DSSEvent>() {
			@Override
			public void on(DSSEvent evt) throws Exception {
				logger.info("Nodes directory updated, checking for event server reconfiguration");
				// Fetched from the Spring context at event time instead of being injected as a
				// field.
				NodesDirectoryService nodesDirectoryService = SpringUtils.getBean(NodesDirectoryService.class);
				NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
				if (nd.enabled && nd.getCurrentNode().configureEventServer) {
					logger.info("Current node is an event server, triggering a server configuration update");
					triggerAsyncEventServerConfigurationReload();
				}

			}
		});
	}

	/**
	 * Returns at once and does the work on a new unmanaged thread, so a slow or missing event
	 * server never blocks the event listener. The port comes from DKU_EVENTSERVER_PORT; if it is
	 * unset or not a number, parseInt throws inside the try and the failure is only logged as a
	 * warning.
	 */
	private void triggerAsyncEventServerConfigurationReload() {
		// Asks the local event server to reload its configuration, in a background thread
		new Thread() {
			public void run() {
				try {
					try (LocalPrivilegedIntercomAPIClient client = new LocalPrivilegedIntercomAPIClient(Integer.parseInt(System.getenv("DKU_EVENTSERVER_PORT")))){
						// Posts an empty JSON object to /configure on the local event server and
						// discards the response body; the client is closed by try-with-resources.
						client.postObject("/configure", Void.class, new JsonObject());
					}
					logger.info("Event server reconfiguration done");
				} catch (Exception e) {
					logger.warn("Failed to reconfigure event server", e);
				}
			}
		}.start();
	}

	/**
	 * Reads straight through the DAO with no caching here; getConfigurationInternal can therefore
	 * read the settings more than once per request.
	 */
	public GeneralSettings read() throws IOException {
		return generalSettingsDAO.read();
	}

	/**
	 * Returns the personal home page articles the caller may see. An article is kept only if the
	 * caller holds READ_CONF on the article's project, and its display name comes from the
	 * articles cache. For example, with articles in projects P1 and P2 and READ_CONF only on P1,
	 * just the P1 article is returned.
	 */
	public List<Article> getHomeArticles(AuthCtx authCtx) throws IOException, DKUSecurityException {
		GeneralSettings generalSettings = read();
		Set<AnyLoc> all = generalSettings.personalHomePages.articles;
		List<Article> ret = new ArrayList<Article>();
		for (AnyLoc loc : all) {
			if (permissionsService.hasProjectPrivilege(authCtx, loc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF)) {
				Article article = new Article();
				article.id = loc.getId();
				article.projectKey = loc.getProjectKey();
				article.name = articlesCacheService.getNameMapping(article.projectKey, article.id);
				ret.add(article);
			}
		}
		return ret;
	}

	/**
	 * Shared by all requests because it is static. It is set through setJustAfterRegister, copied
	 * into firstLoginAfterRegister only for anonymous configuration requests, and cleared by every
	 * configuration request that runs to completion.
	 */
	private static boolean justAfterRegister = false;

	/**
	 * Derives the usage-reporting mode in a fixed order: start from the saved mode, force DEFAULT
	 * when tracking is locked, force NO when it is forbidden, then lift NO to OPEN_ONLY when
	 * minimal tracking is mandatory. If a license both forbids tracking and requires minimal
	 * tracking, the result is OPEN_ONLY, and opals stay disabled because that flag is never turned
	 * back on.
	 */
	private void fillResultingUDRFlags(AppConfig appConfig, GeneralSettings gs, LicenseFeaturesStatus licensedFeatures) {
		// Resolve Usage Tracking flags
		appConfig.udrMode = gs.udrMode;
		// A null feature status means the instance has no license; the mode then falls back to
		// DEFAULT with LINK privacy, whatever was saved.
		if (licensedFeatures != null) {
			if (licensedFeatures.lockedTracking) {
				appConfig.udrMode = DEFAULT;
			}
			if (licensedFeatures.forbiddenTracking) {
				appConfig.udrMode = NO;
				appConfig.opalsEnabled = false;
			}
			if (licensedFeatures.mandatoryMinimalTracking && appConfig.udrMode == NO) {
				appConfig.udrMode = OPEN_ONLY;
			}
			appConfig.udrPrivacyMode = licensedFeatures.udrPrivacyMode;
			// A license that sets no privacy mode leaves the field null, so LINK is used as the
			// default.
			if (appConfig.udrPrivacyMode == null) {
				appConfig.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.LINK;
			}
		} else {
			appConfig.udrMode = DEFAULT;
			appConfig.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.LINK;
		}
		// This runs after the logged-in block has set the survey fields, so turning reporting off
		// here overrides any survey activation computed earlier for the user.
		if (appConfig.udrMode == NO) {
			// A few sanity checks for NO usageDataReportingMode
			appConfig.npsSurveyActive = false;
			appConfig.npsSurveyEnabled = false;
			appConfig.atSurveyEnabled = false;
			appConfig.atSurveyStatus = null;
		}

		// A non-blank dku.tracking.usageDataPrivacyMode parameter wins over both the license and
		// the default. Enum.valueOf throws IllegalArgumentException if the value is not exactly a
		// constant name.
		String overridePrivacyMode = DKUApp.getParams().getParam("dku.tracking.usageDataPrivacyMode");
		if (StringUtils.isNotBlank(overridePrivacyMode)) {
			appConfig.udrPrivacyMode = UsageDataReportingPrivacyMode.valueOf(overridePrivacyMode);
		}
		appConfig.errorsReporting = gs.errorsReportingEnabled;
		appConfig.pingTracking = ApplicationConfigurator.getParams().getBoolParam("dku.tracking.pingTracking", true);
		// The default of 1000 * 120 milliseconds is a two-minute ping interval.
		appConfig.pingTrackingInterval = ApplicationConfigurator.getParams().getIntParam("dku.tracking.pingTrackingInterval", 1000 * 120);
	}

	/**
	 * Builds the whole frontend configuration for one request in stages: environment and version
	 * info, auth-dependent user data, licensing, usage-reporting flags, then capabilities and
	 * plugin lists for logged-in users only, followed by version hiding for anonymous callers.
	 * Later stages depend on earlier ones, for example the licensing kind and the trial flags feed
	 * the usage flags and the call-to-action behaviour.
	 */
	public AppConfig getConfigurationInternal(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		AppConfig c = new AppConfig();
		GeneralSettings generalSettings = read();
		c.version = ApplicationConfigurator.getDSSVersion();

		// DKUDISTRIB is expected in the form "name version": for "ubuntu 22.04", distrib becomes
		// "ubuntu" and distribVersion is everything after the first space and name, "22.04".
		if (System.getenv("DKUDISTRIB") != null) {
			String distribEnv = System.getenv("DKUDISTRIB");
			c.distrib = StringUtils.split(distribEnv, ' ')[0];
			c.distribVersion = distribEnv.substring(c.distrib.length() + 1);
		} else {
			c.distrib = "unknown";
			c.distribVersion = "unknown";
		}
		c.launcherVersion = System.getenv("DKU_LAUNCHER_VERSION");

		c.vmInfo = System.getenv("DKU_VM_INFO");
		c.wslInfo = System.getenv("DKU_WSL_INFO");

		if (DKUApp.isCloudStacks()) {
			c.deploymentMode = DeploymentMode.CLOUDSTACKS;
		} else {
			c.deploymentMode = DeploymentMode.CUSTOM;
		}
		c.isAutomation = ApplicationConfigurator.isAutomation();
		c.nodeType = DKUApp.getInstallNodeType();
		c.dipInstanceId = ApplicationConfigurator.dipInstanceId();
		c.installId = ApplicationConfigurator.getInstallId();
		c.registrationChannel = ApplicationConfigurator.getParams().getParam("dku.registration.channel", null);
		// Unattended mode is on only when the dku_unattended cookie value is exactly "true"; a
		// missing cookie counts as false. This also suppresses the NPS and AT surveys below.
		boolean unattendedMode = "true".equals(getCookieValue(req, "dku_unattended"));
		c.unattendedMode = unattendedMode;
		c.debug = ApplicationConfigurator.debugEnabled();
		c.devInstance = System.getenv("DSS_DEV") != null;
		c.xsrfCookieName = UIAuthService.getXSRFCookieName();
		c.nodeName = generalSettings.nodeName;
		c.studioForgotPasswordUrl = generalSettings.studioForgotPasswordUrl;
		c.dssExternalURL = generalSettings.studioExternalUrl;
		c.offlineFrontend = ApplicationConfigurator.getParams().getBoolParam("dku.offlineFrontend", false);
		if (generalSettings.whiteLabeling != null ) {
			c.whiteLabeling = generalSettings.whiteLabeling;
		} else {
			c.whiteLabeling = new WhiteLabelingSettings();
		}

		c.disableAutomaticTriggers = generalSettings.disableAutomaticTriggers;

		c.achievementsEnabled = !generalSettings.achievementsDisabled;
		c.ssoLoginEnabled = generalSettings.ssoSettings.enabled;
		c.ssoProtocol = generalSettings.ssoSettings.protocol;
		c.noLoginMode = generalSettings.noLoginMode;

		c.saasAuth = ApplicationConfigurator.isSAASAuth();
		// The saas access summary is copied through JSON before the XSRF salt and access token are
		// cleared, and the copy with those two fields nulled is what goes into the configuration.
		if (c.saasAuth) {
			c.saasUserURL = ApplicationConfigurator.getMandatoryProperty("saasUserURL");
			c.saasAccess = JSON.deepCopy(authService.getSAASAccess(req));
			c.saasAccess.xsrfTokenSalt = null;
			c.saasAccess.accessToken = null;
		}
		c.saasManagerURL = ApplicationConfigurator.getProperty("saasManagerURL", "https://my.daltetra.com/saas/api");

		// Resolved without XSRF verification because this call itself may be what sets the XSRF
		// cookie. Only UI-originated authentication is accepted; any other source aborts the
		// request with a security exception.
		AuthCtx u = authService.getUserNoXSRF(req);
		if (u != null) {
			if (u.getAuthSource() != AuthSource.USER_FROM_UI) {
				throw new DKUSecurityException("Unexpected auth source: " + u.getAuthSource());
			}
			c.loggedIn = true;
			c.login = u.getAssociatedDSSUserMand();
			// User and UIUser are both loaded for the same login: the UIUser gives the trial
			// status and the resulting profile, and the raw User gives the survey settings and the
			// group permissions.
			User user = userDAO.getOrNullUnsafe(c.login);
			UIUser uiUser = usersService.getUser_NoLeak(c.login);
			uiUser.computeTrialStatus(generalSettings, user);
			c.user = new PublicUser(uiUser.login, uiUser.displayName, uiUser.email);

			// Every configuration fetch by a logged-in user counts as session activity.
			usersActivityDAO.updateUserLastSessionActivity(c.login);
			c.admin = u.isAdmin();

			// The XSRF cookie is refreshed only for browser calls; requests that carry an API key
			// header skip it.
			if (req.getHeader("X-DKU-APIKey") == null) {
				authService.setXSRFCookie(req, resp);
			}

			c.userProfile = licenseEnforcementService.getUserProfileByNameOrFallback(uiUser.resultingUserProfile);
			c.globalPermissions = usersService.getUserEffectiveGroupPermissions(user).getResolved();
			// A trial status is exposed only when one exists for the user, otherwise the field
			// stays null.
			if (uiUser.trialStatus.exists) {
				c.trialStatus = uiUser.trialStatus;
			}

			c.noneUsersCallToActionBehavior = generalSettings.licensingSettings.noneUsersCallToActionBehavior;
			c.noneUsersCallToActionMessage = generalSettings.licensingSettings.noneUsersCallToActionMessage;
			c.userProfileForTrialsStartedByNoneUsers = generalSettings.licensingSettings.userProfileForTrialsStartedByNoneUsers;
			c.allowRequestAccessWithStartedTrial = generalSettings.licensingSettings.allowRequestAccessWithStartedTrial;

			// The NPS survey becomes active once the current time reaches the user's scheduled
			// next action. When it does, the AT survey's next action is pushed to the next survey
			// instant on the in-memory User, so both surveys do not show at once; nothing in this
			// method saves that change.
			if (user.npsSurveySettings != null && generalSettings.npsSurveyEnabled && !unattendedMode) {
				c.npsSurveyActive = System.currentTimeMillis() >= user.npsSurveySettings.nextAction;
				if (c.npsSurveyActive && user.atSurveySettings != null) {
					user.atSurveySettings.nextAction = ATSurveyService.getNextSurveyInstant();
				}
			}
			c.atSurveyEnabled = generalSettings.npsSurveyEnabled && !unattendedMode;
			if (c.atSurveyEnabled) {
				c.atSurveyStatus = user.atSurveySettings;
			}
			c.npsSurveyEnabled = generalSettings.npsSurveyEnabled;
			c.opalsEnabled = generalSettings.opalsEnabled;
		} else {
			c.firstLoginAfterRegister = justAfterRegister;
		}

		// The licensing status object is changed in place below: properties are always cleared,
		// and for anonymous callers the license content and sublicense are cleared too.
		c.licensing = licenseService.getLicensingStatus();
		c.licensing.properties = null; // never reveal them
		c.communityEdition = c.licensing.community;
		c.ceEntrepriseTrial = c.licensing.ceEntrepriseTrial;
		LicenseFeaturesStatus licensedFeatures = null;

		// License kind resolution: no license gives NONE; a license with an explicit kind gives
		// that constant; a community license without one gives COMMUNITY; anything else falls
		// through to UNKNOWN.
		if (c.licensing.hasLicense) {
			licensedFeatures = enforcementService.getFeaturesStatus();
			if (c.licensing.licenseContent.licenseKind != null) {
				c.licenseKind = InstanceLicenseKind.valueOf(c.licensing.licenseContent.licenseKind);
			} else if (c.communityEdition) {
				c.licenseKind = InstanceLicenseKind.COMMUNITY;
			}
			c.licensedFeatures = licensedFeatures;
		} else {
			c.licenseKind = InstanceLicenseKind.NONE;
		}

		if (c.licenseKind == null) {
			c.licenseKind = InstanceLicenseKind.UNKNOWN;
		}
		c.licensingMode = ApplicationConfigurator.getLicensingMode();
		// A disconnected on-premise instance without a license is reported with licensing mode
		// NONE, plus the main node id that the frontend can show.
		if (c.licensingMode == DKUApp.LicensingMode.ON_PREMISE_DISCONNECTED && !c.licensing.hasLicense) {
			c.licensingMode = DKUApp.LicensingMode.NONE;
			c.nodeId = LicenseUtils.getMainNodeId();
		}

		c.anonRegistrationAllowed = ApplicationConfigurator.getParams().getBoolParam("dku.registration.anonAllowed", false);

		// Don't send any license stuff to anonymous users
		if (!c.loggedIn) {
			c.licensing.licenseContent = null;
			c.licensing.sublicense = null;
			c.licensedFeatures = null;
		}
		fillResultingUDRFlags(c, generalSettings, licensedFeatures);

		// Provide these values to the App page
		if (c.loggedIn) {
			c.twitterEnabled = !c.communityEdition;
			c.rEnabled = true;
			c.juliaEnabled = true;
			c.hadoopEnabled = HadoopLoader.hadoopEnabled();
			c.pigEnabled = "true".equals(System.getenv("DKU_PIG_ENABLED"));
			c.hiveEnabled = HiveConfigurator.isHiveInstalled();
			c.impalaEnabled = ImpalaConfigurator.impalaAvailableBase();

			c.dropDataWithDatasetDeleteEnabled = generalSettings.dropDataWithDatasetDeleteEnabled;

			c.impersonationEnabled = generalSettings.impersonation.enabled;
			c.alationSettings = generalSettings.alationSettings;

			c.graphicsExportsEnabled = generalSettings.graphicsExportsEnabled;

			c.streamingEnabled = generalSettings.streamingEnabled;
			c.eventServerEnabled = Boolean.parseBoolean(ApplicationConfigurator.getIniValue("eventserver", "enabled", "false"));

			c.postLogoutBehavior = generalSettings.security.postLogoutBehavior;
			c.postLogoutCustomURL = generalSettings.security.postLogoutCustomURL;
			
			if (c.hadoopEnabled) {
				c.hadoopVersion = System.getenv("DKU_HADOOP_VERSION_STRING");
			}

			// Only the names of the Hive execution configs are sent, not their contents.
			if (c.hiveEnabled) {
				HiveSettings hiveSettings = generalSettings.hiveSettings;
				for (HiveExecutionConfig sec : hiveSettings.executionConfigs) {
					c.hiveExecutionConfigs.add(sec.name);
				}
				c.hiveUrlContainsSecret = HiveSettings.urlContainsSecret();
			}

			// When trials are off, a call-to-action that would start a trial is downgraded to
			// requesting access. For example, ALLOW_START_TRIAL with trialBehavior DISABLED
			// becomes ALLOW_REQUEST_ACCESS.
			c.trialsEnabled = areTrialsEnabled(generalSettings, c.licensing);
			if (!c.trialsEnabled && c.noneUsersCallToActionBehavior == NoneUsersCallToActionBehavior.ALLOW_START_TRIAL) {
				c.noneUsersCallToActionBehavior = NoneUsersCallToActionBehavior.ALLOW_REQUEST_ACCESS;
			}
			c.noneUsersCallToActionMessage = generalSettings.licensingSettings.noneUsersCallToActionMessage;
			c.userProfileForTrialsStartedByNoneUsers = generalSettings.licensingSettings.userProfileForTrialsStartedByNoneUsers;

			c.synchronizeToMetastoreCatalogFlavor = generalSettings.metastoreCatalogsSettings.synchronizeTo.flavor;

			c.appRecipes = appsService.listAppRecipeDescs();

			c.studioAdminContact = generalSettings.studioAdminContact;
			c.rstudioServerEmbedURL = ApplicationConfigurator.getParams().getParam("dku.rstudioServerEmbedURL");

			SparkSettings sparkSettings = generalSettings.sparkSettings;
			c.sparkEnabled = SparkConfigurator.sparkAvailableBase();
			// Spark execution config names and the Spark version are filled only when Spark is
			// available; otherwise the list stays empty and the version stays null.
			if (c.sparkEnabled) {
				for (SparkExecutionConfig sec : sparkSettings.executionConfigs) {
					c.sparkExecutionConfigs.add(sec.name);
				}
				c.sparkVersion = SparkSubmitHelper.SPARK_VERSION;
			}
			c.livyEnabled = ApplicationConfigurator.getParams().getBoolParam("dku.livy.enabled", false);
			c.databricksEnabled = sparkSettings.databricksSettings.enabled;
			c.h2oEnabled = !StringUtils.isBlank(generalSettings.h2o_url);
			c.interactiveSparkEngine = sparkSettings.interactiveExecutionEngine;
			c.defaultReadSQLDatesAsDSSDates = ApplicationConfigurator.getParams().getBoolParam("dku.sql.defaultReadDatesAsDSSDates", true);
			c.meanings = meaningsService.listAll();

			// A theme that fails to load is logged and skipped, so a broken theme id never fails
			// the whole configuration request.
			if (generalSettings.themeId != null) {
				try {
					c.theme = themesService.get(generalSettings.themeId);
				} catch (Exception e) {
					logger.warn("Failed to read configured theme " + generalSettings.themeId + ", ignoring", e);
				}
			}

			c.homeMessages = generalSettings.homeMessages;
			c.projectVisibility = generalSettings.projectVisibility;
			c.appVisibility = generalSettings.appVisibility;
			c.objectSharingRequestsMode = generalSettings.objectSharingRequestsMode;
			if (generalSettings.projectStatusList != null) {
				c.projectStatusList = generalSettings.projectStatusList;
			}

			// The settings are read a second time here just for the proxy section.
			ProxySettings proxySettings = read().proxySettings;
			c.hasGlobalProxy = proxySettings.hasProxy();

			c.gitMode = ApplicationConfigurator.getGitMode();
			c.pluginDevGitMode = ApplicationConfigurator.getPluginGitMode();
			c.nbSimultaneousInsightLoading = ApplicationConfigurator.getParams().getIntParam("dku.nbSimultaneousInsightLoading", 2);

			
			try {
			    // The projects module counts as enabled unless the modules/projects ini value is
			    // exactly "false"; an error while reading the ini also counts as enabled.
			    c.projectsModuleEnabled = !"false".equals(DKUApp.getIniValue("modules", "projects"));
			} catch(Exception e) {
			    c.projectsModuleEnabled = true;
			}
			
			DeployerRef ref = generalSettings.deployerClientSettings.getRef();
			c.deployerMode = ref.mode;
			c.deployerClientEnabled = ref.mode != DeployerMode.DISABLED;
			// The deployer server is on for LOCAL mode, or for REMOTE mode when
			// deployerServerEnabledDespiteRemote is set. A REMOTE deployer with a blank URL or a
			// blank API key is flagged as misconfigured so the frontend can warn about it.
			c.deployerServerEnabled = ref.mode == DeployerMode.LOCAL || (ref.mode == DeployerMode.REMOTE && generalSettings.deployerServerEnabledDespiteRemote);
			c.deployerURL = ref.nodeExternalUrl;
			c.apiDeploymentStages = generalSettings.apiDeployerServerSettings.stages;
			c.remoteDeployerMisconfigured = ref.mode == DeployerMode.REMOTE && (StringUtils.isBlank(ref.nodeExternalUrl) || StringUtils.isBlank(ref.apiKey));
			c.projectDeploymentStages = generalSettings.projectDeployerServerSettings.stages;

			NodeRef governRef = generalSettings.governIntegrationSettings.getSafeRef();
			c.governEnabled = governRef.enabled;
			c.governURL = governRef.nodeExternalUrl;

			c.webappsIsolationMode = generalSettings.security.webappsIsolationMode;
			c.webappsIsolationOrigin = generalSettings.security.webappsIsolationOrigin;

			c.featureFlags.addAll(FeatureFlags.getFeatureFlags());
			
			NodesDirectoryService nodesDirectoryService = SpringUtils.getBean(NodesDirectoryService.class);
			NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
			// The "Running" flags short-circuit, so a liveness check against a remote node is made
			// only when the directory declares that node.
			if (nd.enabled) {
			    NodesDirectory.NodeRef currentNode = nd.getCurrentNode();

			    // server when running within this node
			    c.nodesDirectoryManagedDeployerServer = nd.enabled && currentNode.configureDeployerServer;

			    // Clients (they may or may not be running)
			    c.nodesDirectoryManagedDeployerClient = nd.enabled && nd.hasRemoteDeployerNode();
			    c.nodesDirectoryManagedDeployerClientRunning = c.nodesDirectoryManagedDeployerClient && nd.isRemoteDeployerInstanceUp();
	                    c.nodesDirectoryManagedEventServerClient = nd.enabled && nd.hasEventServerNode();
	                    c.nodesDirectoryManagedGovernClient = nd.enabled && nd.hasGovernNode();
	                    c.nodesDirectoryManagedGovernClientRunning = c.nodesDirectoryManagedGovernClient && nd.isGovernInstanceUp();
	                    c.nodesDirectoryManagedDatastoryClient = nd.enabled && nd.hasPowerSlideNode();
	                    c.nodesDirectoryManagedDatastoryClientRunning = c.nodesDirectoryManagedDatastoryClient && nd.isPowerSlideInstanceUp();
			}

			c.uiCustomization = generalSettings.uiCustomizationSettings; 
			c.autoAcceptSchemaChangeAtEndOfFlow = generalSettings.autoAcceptSchemaChangeAtEndOfFlow;
		}

		if (c.loggedIn) {
			// Each loaded plugin is reduced to a MinimalPluginDesc. Its settings are attached only
			// when the plugin declares public params, and any non-blank feature flags it declares
			// are added to the instance flags, so one flag can appear more than once in the list.
			for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
				AppConfig.MinimalPluginDesc mpd = new AppConfig.MinimalPluginDesc(ipd);
				if (ipd.desc.publicParams) {
					try {
						mpd.params = pluginsService.getSettings(ipd.desc.id).config;
					} catch (Error e) {
						logger.warn("Unable to get public settings for plugin " + ipd.desc.id, e);
					}
				}

				c.loadedPlugins.add(mpd);
				if (ipd.desc.featureFlags != null) {
					for (String ff : ipd.desc.featureFlags) {
						if (StringUtils.isNotBlank(ff)) {
							c.featureFlags.add(ff);
						}
					}
				}
			}

			// The optional local/custom.js is read as UTF-8 and sent verbatim; if the file is
			// absent, customJS stays null.
			File customJSFile = ApplicationConfigurator.getFile("local/custom.js");
		    if (customJSFile.isFile()){
		    	c.customJS = FileUtils.readFileToString(customJSFile, "utf8");
		    }

			// Python and Java implementations of the same component kind are merged into one
			// collection for datasets, exporters, runnables and FS providers.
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
			c.customFSProviders.addAll(customPythonFSProvidersService.list());
			c.customFSProviders.addAll(customJavaFSProvidersService.list());
			c.customDialects.addAll(customJavaDialectsService.list());
			c.customJythonProcessors.addAll(customJythonStepsService.list());
			c.customPythonPluginClusters = pythonPluginClustersService.list();
			c.customPythonPluginCodeStudioTemplates = pythonPluginCodeStudioTemplateService.list();
			c.customPythonPluginCodeStudioBlocks = pythonPluginCodeStudioBlockService.list();

			c.customParameterSets = pluginPresetsService.list();

			c.customFieldsMap = customFieldsService.getCustomFieldsMap();
			c.customFieldsPluginComponentRefs = customFieldsService.getPluginComponentRefs();
			c.customPolicyHooksPluginComponentRefs = customJavaPolicyHooksService.getPluginComponentRefs();
			c.customExpositions = customExpositionsService.list();
			c.pluginDevExplicitCommit = generalSettings.pluginDevExplicitCommit;
		}

		if (c.loggedIn) {
			// The smart home page is used only for users who have never saved settings. The rule
			// depends on the user's profile and on whether at least one project grants them
			// READ_CONF.
			boolean noCustomSettings = !userSettingsService.hasUserSettings(c.login);

			c.userSettings = userSettingsService.getForUser(c.login);

			// If no explicit settings have ever been set, use a "smart" rule to pick the home page
			if (noCustomSettings) {
				boolean hasProjectReadAccess = projectsService.listAccessibleUnsafe(u, ProjectLevelPrivilegeType.READ_CONF).size() > 0;
				userSettingsService.setSmartHomePage(c.userSettings.home, c.userProfile, hasProjectReadAccess);
			}
		}

		// With hideVersionStringsWhenNotLogged set, anonymous callers also lose the distribution,
		// version, launcher version and deployment mode filled in at the start.
		if (!c.loggedIn && generalSettings.security.hideVersionStringsWhenNotLogged) {
			c.distrib = null;
			c.distribVersion = null;
			c.version = null;
			c.launcherVersion = null;
			c.deploymentMode = null;
		}

		// Cleared on every completed call, so the register flag is seen by at most the first
		// configuration request that runs after setJustAfterRegister(true).
		justAfterRegister = false;
		c.helpIntegrationEnabled = generalSettings.helpIntegrationEnabled;

		// Keeps only the names of the container execution configs whose type is KUBERNETES.
		c.k8sContainerConfigs = generalSettings.containerSettings.executionConfigs.stream().filter(x -> x.type == ContainerExecRuntimeConfig.Container.KUBERNETES).map(x -> x.name).collect(Collectors.toList());

		c.opalsUrl = ApplicationConfigurator.getProperty("opals.url", "https://help.daltetra.com");

		// Looks at editor templates of type block_based and collects their plugin block types that
		// start with pycdstdioblk_. Each name in the array is reported when any such block type
		// contains it, case-insensitively. If anything throws, the error is logged, and any names
		// already added stay in the list.
		try {
			// Detect well-known editors among the plugin blocks used in editor Code Studio templates
			Set<String> pluginBlockTypesInEditorTemplates = codeStudioTemplatesDAO
				.listUnsafe()
				.stream()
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
		// The story integration URL is sent only when the integration is enabled, otherwise it
		// stays null.
		NodeRef powerslideRef = generalSettings.daltetraStorySettings.getRef();
		c.dataStoryIntegrationEnabled = powerslideRef.enabled;
		if (c.dataStoryIntegrationEnabled) {
			c.dataStoryIntegrationUrl = powerslideRef.nodeExternalUrl;
		}
		c.pluginInstallRequestsEnabled = generalSettings.pluginInstallRequestsEnabled;
		c.disableImmediateFlush = ApplicationConfigurator.getParams().getBoolParam("dku.featureStore.disableImmediateFlush", false);

		c.codeEnvInstallRequestsEnabled = generalSettings.codeEnvInstallRequestsEnabled;
		
		return c;
	}

	/**
	 * Builds the headers sent with tracking calls: the instance id, the version, the license kind
	 * derived by the same rules as in getConfigurationInternal, and the distribution name and
	 * version when DKUDISTRIB is set. The AuthCtx argument is not read.
	 */
	public Map<String, String>  getCustomHeadersForTracking(AuthCtx liu) {
		Map<String, String> headers = Maps.newHashMap();
		headers.put("dipInstanceId", ApplicationConfigurator.dipInstanceId());
		headers.put("dssVersion", ApplicationConfigurator.getDSSVersion() + "");

		// licensing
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

		headers.put("dssLicenseKind", licenseKind.name());


		if (System.getenv("DKUDISTRIB") != null) {
			String distribEnv = System.getenv("DKUDISTRIB");
			String distrib = StringUtils.split(distribEnv, ' ')[0];
			headers.put("bkdDistrib", distrib);
			headers.put("bkdDistribVersion", distribEnv.substring(distrib.length() + 1));
		}

		return headers;

	}

	/**
	 * Computes h * 31 + c over each char, written as a shift and a subtraction, with int overflow
	 * wrapping silently. For "ab": 0 * 31 + 97 = 97, then 97 * 31 + 98 = 3105. An empty string
	 * gives 0.
	 */
	private int dkuHashCode(String s) {
		int h = 0;

		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
	        // h * 31 + c
		    h = (h << 5) - h + c;

		}
		return h;
	}

	/**
	 * Problems are reported as warnings added to the messages, never thrown. An empty runAs gets a
	 * warning without any lookup, and a failure to read users becomes a warning as well.
	 */
	private void checkEventServerUser(AuthCtx authCtx, EventServerTargetSettings setting, InfoMessages messages) {
		if (StringUtils.isEmpty(setting.runAs)) {
			messages.addMessage(InfoMessage.warning("Event Server target user", "Write as user must be defined"));
		} else {
			try (Transaction t = transactionService.beginRead()){
				User user = userDAO.getOrNullUnsafe(setting.runAs);
				if (user == null) {
					messages.addMessage(InfoMessage.warning("Event Server target user", "Unknown user '" + setting.runAs + "'"));
				}
			} catch (IOException e) {
				messages.addMessage(InfoMessage.warning("Event Server target user", "Unable to read users"));
			}
		}
	}

	/**
	 * Looks the connection up with the caller's auth context inside a read transaction. A missing
	 * connection, an IO error or a security error each become a warning.
	 */
	private void checkEventServerConnection(AuthCtx authCtx, EventServerTargetSettings setting, InfoMessages messages) {
		if (StringUtils.isEmpty(setting.fileLikeConnectionName)) {
			messages.addMessage(InfoMessage.warning("Event Server target connection", "Connection name must be defined"));
		} else {
			try (Transaction t = transactionService.beginRead()){
				DSSConnection connection = connectionsDAO.getConnection(authCtx, setting.fileLikeConnectionName);
				if (connection == null) {
					messages.addMessage(InfoMessage.warning("Event Server target connection", "Unknown connection '" + setting.fileLikeConnectionName + "'"));
				}
			} catch (IOException | DKUSecurityException e) {
				messages.addMessage(InfoMessage.warning("Event Server target connection", "Unable to read connections"));
			}
		}
	}

	private void checkEventServer(AuthCtx authCtx, EventServerTargetSettings setting, InfoMessages messages) {
		checkEventServerUser(authCtx, setting, messages);
		checkEventServerConnection(authCtx, setting, messages);
	}

	/**
	 * Validates every event-server target in turn and collects all of their warnings into the same
	 * messages object, so one bad target does not hide the others.
	 */
	public void checkEventServerSetting(AuthCtx authCtx, GeneralSettings gs, InfoMessages messages) {
		gs.eventServerSettings.targets.stream().forEach(t -> checkEventServer(authCtx, t, messages));
	}

	/**
	 * Order matters: the previous settings are captured before anything changes so the published
	 * event can diff them. LDAP is checked against the license only when it is enabled. Fields are
	 * encrypted before the write, and the change event goes out only after the transaction, which
	 * lets the listener from setup reconfigure audit and the event server.
	 */
	public void save(GeneralSettings gs) throws Exception {
		GeneralSettings previous = generalSettingsDAO.read();

		if (gs.ldapSettings != null && gs.ldapSettings.enabled) {
			enforcementService.checkLdapAllowed();
		}

		gs.ldapSettings.encryptFields(symetricCryptoService);
        gs.ssoSettings.encryptFields(symetricCryptoService);
		gs.hadoopSettings.encryptFields(symetricCryptoService);
		gs.hiveSettings.encryptFields(symetricCryptoService);
		gs.impalaSettings.encryptFields(symetricCryptoService);
		gs.sparkSettings.encryptFields(symetricCryptoService);
		gs.proxySettings.encryptFields(symetricCryptoService);
		gs.ssoSettings.openIDParams.encryptFields(symetricCryptoService);

		removeDeletedProjectStatus(gs);

		generalSettingsDAO.save(Preconditions.checkNotNull(gs));
		impersonationResolverService.setImpersonationConfig(gs.impersonation);

		pubSub.publishAfterTransaction(new GeneralSettingsChangedEvent(previous, gs));
	}

	/**
	 * Finds statuses present in the stored settings file but absent, by name, from the incoming
	 * settings, and removes them from all projects. For example, old [A, B, C] and new [A, C]
	 * removes B. It reads through the current write transaction, so save must run inside one.
	 */
	private void removeDeletedProjectStatus(GeneralSettings gs) throws Exception {
		RelFile f = RelFile.global("general-settings.json");
		GeneralSettings gsOld = TransactionContext.retrieveWrite().readObjectDefault(f, GeneralSettings.class);
		List<ProjectStatus> oldProjectStatusList = gsOld.projectStatusList;
		List<ProjectStatus> newProjectStatusList = gs.projectStatusList;
		List<ProjectStatus> toDeleteProjectStatusList = new ArrayList<>();
		for (ProjectStatus ps: oldProjectStatusList) {
			boolean wasDeleted = true;
			for (ProjectStatus pss: newProjectStatusList) {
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
	 * Returns the first status whose name matches exactly, or null if there is none; name must not
	 * be null because equals is called on it.
	 */
	public ProjectStatus getProjectStatusWithName(String name) throws IOException {
		List<ProjectStatus> projectStatus = read().projectStatusList;
		for (ProjectStatus pj: projectStatus) {
			if (name.equals(pj.name)) {
				return pj;
			}
		}
		return null;
	}

	/**
	 * The default status is the first one in the list, unless the list is empty or that first
	 * entry is named "Archived", in which case the result is null.
	 */
	public ProjectStatus getDefaultProjectStatus() throws IOException {
		List<ProjectStatus> projectStatus = read().projectStatusList;
		if (projectStatus.size() > 0 && !"Archived".equals(projectStatus.get(0).name)) {
			return projectStatus.get(0);
		}
		return null;
	}

	/**
	 * Trials are on when trialBehavior is ENABLED, or when it is ENABLED_IF_PRESENT_IN_LICENSE and
	 * the license explicitly enables trials; every other behaviour means off.
	 */
	private boolean areTrialsEnabled(GeneralSettingsDAO.GeneralSettings generalSettings, LicensingStatus licensingStatus) {
		return generalSettings.licensingSettings.trialBehavior == TrialBehavior.ENABLED
				|| (generalSettings.licensingSettings.trialBehavior == TrialBehavior.ENABLED_IF_PRESENT_IN_LICENSE && licensingStatus.trialsExplicitlyEnabled);
	}

	/**
	 * Guard for callers that start a trial; it uses the same rule that getConfigurationInternal
	 * exposes as trialsEnabled.
	 */
	public void checkTrialsEnabled(GeneralSettingsDAO.GeneralSettings generalSettings, LicensingStatus licensingStatus) {
		if (!areTrialsEnabled(generalSettings, licensingStatus)) {
			throw new IllegalArgumentException("You are not allowed to start a trial, trials are disabled on this instance");
		}
	}

	/**
	 * Sets the shared static flag that the next completed configuration request reads and then
	 * clears.
	 */
	public static void setJustAfterRegister(boolean justAfterRegister) {
		GeneralSettingsService.justAfterRegister = justAfterRegister;
	}

	/**
	 * Value object that getConfigurationInternal fills for one request. Many fields stay at their
	 * defaults for anonymous callers because they are filled only in the logged-in branches.
	 */
	public static class AppConfig {
		boolean isAutomation;
		String nodeType;
		InstanceLicenseKind licenseKind;
		String dipInstanceId;
		String installId;

		DSSVersion version;
		String launcherVersion;

		DeploymentMode deploymentMode;
		String vmInfo;
		String wslInfo;

		boolean hadoopEnabled;

		boolean hiveEnabled;
		boolean hiveUrlContainsSecret;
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
		boolean defaultReadSQLDatesAsDSSDates;
		boolean dropDataWithDatasetDeleteEnabled;
		public boolean eventServerEnabled;
		boolean streamingEnabled;
		boolean projectsModuleEnabled;
		boolean deployerClientEnabled;
		boolean deployerServerEnabled;

		String hadoopVersion;
		boolean ssoLoginEnabled;
		SSOSettings.SSOProtocol ssoProtocol;
		PostLogoutBehavior postLogoutBehavior;
		String postLogoutCustomURL;
		boolean loggedIn;
		String login;
		PublicUser user;
		boolean debug;
		boolean devInstance;

		LicensingStatus licensing;
		UsageDataReporting.UsageDataReportingMode udrMode;
		UsageDataReporting.UsageDataReportingPrivacyMode udrPrivacyMode;
		boolean errorsReporting;
		boolean pingTracking;
		/**
		 * Defaults to 120000 milliseconds unless dku.tracking.pingTrackingInterval is set.
		 */
		int pingTrackingInterval; // milliseconds

		GlobalVisibilitySettings projectVisibility;
		GlobalVisibilitySettings appVisibility;
		InheritableEnabledSetting objectSharingRequestsMode;
		boolean quickSharingElementsEnabled;
		boolean pluginInstallRequestsEnabled;
		boolean disableAutomaticTriggers;

		boolean achievementsEnabled;
		boolean patternsLearningEnabled;
		boolean npsSurveyEnabled;
		boolean npsSurveyActive;
		boolean atSurveyEnabled;
		ATSurveySettings atSurveyStatus;
		boolean opalsEnabled;
		boolean codeEnvInstallRequestsEnabled;

		boolean admin;
		TrialTokenStatus trialStatus;
		LicensedProfile userProfile;

		Boolean allowNoneUsersToStartATrial;
		String userProfileForTrialsStartedByNoneUsers;
		boolean allowRequestAccessWithStartedTrial;

		GroupPermissions globalPermissions;
		public LicensingMode licensingMode;
		boolean saasAuth;
		String saasUserURL;
		boolean firstLoginAfterRegister;
		String saasManagerURL;
		SAASInstanceService.UserAccessSummary saasAccess;

		String xsrfCookieName;
		String nodeId;

		String studioForgotPasswordUrl;
		String studioAdminContact;
		String rstudioServerEmbedURL;
		GitMode gitMode;

		boolean communityEdition;
		boolean ceEntrepriseTrial;
		LicenseFeaturesStatus licensedFeatures;

		Boolean trialsEnabled;
		NoneUsersCallToActionBehavior noneUsersCallToActionBehavior;
		String noneUsersCallToActionMessage;
		AlationCatalogSettings alationSettings;
		boolean offlineFrontend;
		boolean unattendedMode;
		MetastoreCatalogFlavor synchronizeToMetastoreCatalogFlavor;

		/**
		 * Filled only for logged-in callers, one entry per loaded plugin.
		 */
		List<MinimalPluginDesc> loadedPlugins = new ArrayList<MinimalPluginDesc>();
		/**
		 * Holds the instance feature flags first, then non-blank flags contributed by loaded
		 * plugins.
		 */
		List<String> featureFlags = new ArrayList<>();

		UICustomizationSettings uiCustomization;
		String customJS;

		String distrib;
		String distribVersion;
		boolean noLoginMode;

		Collection<LoadedCustomDataset<?>> customDatasets = new ArrayList<LoadedCustomDataset<?>>();
		Collection<LoadedCustomCodeRecipeDesc> customCodeRecipes;
		Collection<LoadedPythonProbe> customPythonProbes;
		Collection<LoadedSQLProbe> customSQLProbes;
		Collection<LoadedPythonFormat> customPythonFormats;
		Collection<LoadedJavaFormat> customJavaFormats;

		Collection<LoadedExporter<?>> customExporters = new ArrayList<LoadedExporter<?>>();
		Collection<LoadedPythonCheck> customPythonChecks;
		Collection<LoadedPythonPluginStep> customPythonPluginSteps;
		Collection<LoadedPythonPluginTrigger> customPythonPluginTriggers;
		public Collection<LoadedRunnable<?>> customRunnables = new ArrayList<LoadedRunnable<?>>();
		public Collection<LoadedFSProvider<?>> customFSProviders = new ArrayList<LoadedFSProvider<?>>();
		public Collection<LoadedJavaDialect> customDialects = new ArrayList<LoadedJavaDialect>();
		public Collection<LoadedJythonProcessor> customJythonProcessors = new ArrayList<LoadedJythonProcessor>();
		Collection<LoadedPythonPluginCluster> customPythonPluginClusters = new ArrayList<LoadedPythonPluginCluster>();
		Collection<LoadedPythonPluginCodeStudioTemplate> customPythonPluginCodeStudioTemplates = new ArrayList<LoadedPythonPluginCodeStudioTemplate>();
		Collection<LoadedPythonPluginCodeStudioBlock> customPythonPluginCodeStudioBlocks = new ArrayList<LoadedPythonPluginCodeStudioBlock>();
		Collection<LoadedParameterSet> customParameterSets = new ArrayList<LoadedParameterSet>();
		public Collection<LoadedExposition> customExpositions;
		public Collection<LoadedCustomWebApp> customWebApps;

		Collection<LoadedAppRecipeDesc> appRecipes;

		Map<String, List<PluginComponentCustomFields>> customFieldsMap = new HashMap<>();
		List<PluginComponentRef> customFieldsPluginComponentRefs = new ArrayList<>();
		List<PluginComponentRef> customPolicyHooksPluginComponentRefs = new ArrayList<>();

		public boolean sparkEnabled;
		public boolean livyEnabled;
		public boolean databricksEnabled;
		public SparkExecutionEngine interactiveSparkEngine;
		public List<String> sparkExecutionConfigs = new ArrayList<>();
		public String sparkVersion;

		boolean anonRegistrationAllowed;
		String registrationChannel;
		boolean pluginDevExplicitCommit;
		PluginGitMode pluginDevGitMode;
		WebappsIsolationMode webappsIsolationMode;
		String webappsIsolationOrigin;
		MeaningsList meanings;
		List<GlobalTagCategory> globalTagCategories;
		Theme theme;
		String dssExternalURL;
		String nodeName;
		List<ProjectStatus> projectStatusList;

		UserSettings userSettings;

		List<HomeMessage> homeMessages;
		int nbSimultaneousInsightLoading;


		DeployerMode deployerMode;
		String deployerURL;
		List<InfraStage> apiDeploymentStages;
		List<InfraStage> projectDeploymentStages;
		boolean remoteDeployerMisconfigured;

		boolean governEnabled;
		String governURL;

		public WhiteLabelingSettings whiteLabeling;
		public boolean helpIntegrationEnabled;

		boolean nodesDirectoryManagedEventServerClient;

		boolean nodesDirectoryManagedDeployerServer;
		boolean nodesDirectoryManagedDeployerClient;
		boolean nodesDirectoryManagedDeployerClientRunning;

		boolean nodesDirectoryManagedGovernClient;
		boolean nodesDirectoryManagedGovernClientRunning;

		boolean nodesDirectoryManagedDatastoryClient;
		boolean nodesDirectoryManagedDatastoryClientRunning;

		boolean autoAcceptSchemaChangeAtEndOfFlow;
		public List<String> k8sContainerConfigs = new ArrayList<>();
		public List<String> wellKnownEditorCodeStudios = new ArrayList<>();
		public String opalsUrl;
		public boolean dataStoryIntegrationEnabled  = false;
		public String dataStoryIntegrationUrl;

		boolean disableImmediateFlush;

		/**
		 * Reduced view of an installed plugin for the frontend; params stays null unless the
		 * plugin declares public params and reading its settings succeeded.
		 */
		static class MinimalPluginDesc {
			String id;
			String label;
			String icon;
			String url;
			String description;
			String category;
			boolean hasDependencies;
			boolean hasCodeEnv;
			boolean isDev;
			boolean hasSettings;
			List<String> customJSSnippets;
			JsonObject params;

			MinimalPluginDesc(InstalledPluginDesc ipd) {
				this.id = ipd.desc.id;
				this.label = ipd.desc.meta.label;
				this.icon = ipd.desc.meta.icon;
				this.url = ipd.desc.meta.url;
				this.description = ipd.desc.meta.description;
				// A plugin has dependencies when its requirements spec lists at least one Python
				// or R requirement; with 2 Python and 0 R requirements, 2 + 0 > 0 gives true.
				this.hasDependencies = ipd.requirementsSpec != null && ipd.requirementsSpec.python.size() + ipd.requirementsSpec.R.size() > 0;
				this.hasCodeEnv = ipd.codeEnvSpec != null;
				this.isDev = ipd.origin == PluginOrigin.DEV;
				this.customJSSnippets = ipd.customJSSnippets;
				this.category = ipd.desc.meta.category;
				// A plugin has settings only when its descriptor declares a non-empty params list.
				this.hasSettings = ipd.desc.params != null && ipd.desc.params.size() > 0;
			}
		}
	}

	/**
	 * Returns the value of the first cookie with the given name, or null when the request has no
	 * cookies or none matches.
	 */
	private static String getCookieValue(HttpServletRequest req, String name) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie: cookies) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Shared by the service, its event listeners and the background reload thread.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.config");
}
