/*
 * Groups the Spring beans of the server and of the command line into class arrays and registers
 * them into annotation-based web application contexts. The server path fills a service context
 * with registerServerServices and a controllers' context with registerServerControllers; neither
 * method refreshes, so nothing is created until the caller refreshes each context. The two CLI
 * entry points build, fill and refresh their own context. doCLISetup declares only the core beans
 * and the CLI transaction service, while doCLISetupWithDB adds the database, data, migration and
 * business arrays and makes every bean but SpringUtils lazy. Every path goes through
 * registerCoreServices, which also registers the SMTP channel in a static registry before any bean
 * is declared.
 */
package com.daltetra.gh;

import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.security.ConfigFileSymetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailBufferService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.core.controllers.ArtifactsController;
import com.daltetra.gh.core.controllers.BlueprintVersionsController;
import com.daltetra.gh.core.controllers.BlueprintsController;
import com.daltetra.gh.core.controllers.CustomPagesController;
import com.daltetra.gh.core.controllers.PluginsController;
import com.daltetra.gh.core.controllers.DSSIntegrationController;
import com.daltetra.gh.core.controllers.RolesController;
import com.daltetra.gh.core.controllers.TimeSeriesController;
import com.daltetra.gh.core.controllers.UploadedFilesController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintPermissionsController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintRoleAssignmentsController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintVersionsController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintsController;
import com.daltetra.gh.core.controllers.admin.AdminCustomPagesController;
import com.daltetra.gh.core.controllers.admin.AdminActionsController;
import com.daltetra.gh.core.controllers.admin.AdminPluginsController;
import com.daltetra.gh.core.controllers.admin.AdminMultiImportController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintVersionMigrationPathController;
import com.daltetra.gh.core.controllers.admin.AdminHistoryController;
import com.daltetra.gh.core.controllers.admin.AdminRolesController;
import com.daltetra.gh.core.controllers.admin.AdminSignoffConfigurationsController;
import com.daltetra.gh.core.controllers.admin.AdminUsersMappingsController;
import com.daltetra.gh.core.publicapi.PublicAPIArtifactsController;
import com.daltetra.gh.core.publicapi.PublicAPIBlueprintVersionsController;
import com.daltetra.gh.core.publicapi.PublicAPIBlueprintsController;
import com.daltetra.gh.core.publicapi.PublicAPICustomPagesController;
import com.daltetra.gh.core.publicapi.PublicAPIDSSController;
import com.daltetra.gh.core.publicapi.PublicAPIPluginsController;
import com.daltetra.gh.core.publicapi.PublicAPIRolesController;
import com.daltetra.gh.core.publicapi.PublicAPISignoffsController;
import com.daltetra.gh.core.publicapi.PublicAPITimeSeriesController;
import com.daltetra.gh.core.publicapi.PublicAPIUploadedFilesController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminBlueprintPermissionsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminBlueprintRoleAssignmentsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminBlueprintVersionsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminBlueprintsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminCustomPagesController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminRolesAuditController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminRolesController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminSignoffConfigurationsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminUsersMappingsController;
import com.daltetra.gh.core.services.admin.MigrationService;
import com.daltetra.gh.core.services.admin.NewInstallSetupService;
import com.daltetra.gh.core.services.admin.ServerStartupChecksService;
import com.daltetra.gh.core.services.artifacts.ArtifactHistoryService;
import com.daltetra.gh.core.services.artifacts.ArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.ArtifactPostFilterService;
import com.daltetra.gh.core.services.artifacts.ArtifactWorkflowService;
import com.daltetra.gh.core.services.artifacts.ArtifactsService;
import com.daltetra.gh.core.services.artifacts.migrator.ArtifactFixStrategy;
import com.daltetra.gh.core.services.artifacts.migrator.ArtifactMigrator;
import com.daltetra.gh.core.services.blueprints.AdminBlueprintsService;
import com.daltetra.gh.core.services.blueprints.BlueprintsDataService;
import com.daltetra.gh.core.services.blueprints.BlueprintsService;
import com.daltetra.gh.core.services.configuration.GovernConfigurationDataService;
import com.daltetra.gh.core.services.custom_pages.AdminCustomPagesService;
import com.daltetra.gh.core.services.actions.AdminActionService;
import com.daltetra.gh.core.services.actions.InstanceActionsDataService;
import com.daltetra.gh.core.services.admin.ServerStartupWebService;
import com.daltetra.gh.core.services.plugins.AdminPluginsService;
import com.daltetra.gh.core.services.plugins.PluginsInstallScriptRunService;
import com.daltetra.gh.core.services.plugins.PluginsLoadService;
import com.daltetra.gh.core.services.plugins.PluginsRegistryService;
import com.daltetra.gh.core.services.validation.InstalledPluginDescValidationService;
import com.daltetra.gh.core.storage.sql.cache.ArtifactsLinksCacheDAO;
import com.daltetra.gh.core.storage.sql.cache.ArtifactsWithRelationshipsCacheDAO;
import com.daltetra.gh.core.storage.sql.cache.BlueprintVersionsBackreferencesDefinitionCacheDAO;
import com.daltetra.gh.core.storage.sql.plugins.PluginInstallScriptRunDAO;
import com.daltetra.gh.core.storage.sql.plugins.PluginInstallScriptRunRowMapper;
import com.daltetra.gh.core.services.import_export.AdminMultiExportedEntitiesService;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.configs.BlueprintMigrationConfigurationService;
import com.daltetra.gh.core.services.import_export.configs.BlueprintVersionMigrationPathMigrationConfigurationService;
import com.daltetra.gh.core.services.migration_paths.AdminBlueprintVersionMigrationPathsService;
import com.daltetra.gh.core.services.migration_paths.BlueprintVersionMigrationPathsDataService;
import com.daltetra.gh.core.services.custom_pages.CustomPagesDataService;
import com.daltetra.gh.core.services.user_config.UserConfigurationDataService;
import com.daltetra.gh.core.services.custom_pages.CustomPagesService;
import com.daltetra.gh.core.services.dss.govern.DSSIntegrationGovernService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.dss.status.DSSIntegrationStatusService;
import com.daltetra.gh.core.services.dss.sync.DSSArtifactsDiffSolverService;
import com.daltetra.gh.core.services.dss.sync.DSSIntegrationSyncService;
import com.daltetra.gh.core.services.dss.sync.DSSObjectsToArtifactMapperService;
import com.daltetra.gh.core.services.history.AdminHistoryService;
import com.daltetra.gh.core.services.history.HistoryDataService;
import com.daltetra.gh.core.services.mail.EmailService;
import com.daltetra.gh.core.services.mappers.UIModelsMapperService;
import com.daltetra.gh.core.services.python_execution_factory.PythonExecutionKernelPoolConfigFactory;
import com.daltetra.gh.core.services.python_execution.PythonExecutionService;
import com.daltetra.gh.core.services.utils.TransactionHandler;
import com.daltetra.gh.core.services.export.ExportService;
import com.daltetra.gh.core.services.relationships.RelationshipsService;
import com.daltetra.gh.core.services.relationships.handlers.ReferenceRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.TimeSeriesRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.UploadedFileRelationshipHandler;
import com.daltetra.gh.core.services.relationships.permissions.TimeSeriesRelationshipPermissionService;
import com.daltetra.gh.core.services.relationships.permissions.UploadedFileRelationshipPermissionService;
import com.daltetra.gh.core.services.roles.AdminRolesService;
import com.daltetra.gh.core.services.roles.AssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.roles.GovernPermissionsService;
import com.daltetra.gh.core.services.roles.RolesDataService;
import com.daltetra.gh.core.services.roles.RolesService;
import com.daltetra.gh.core.services.roles.assignments.AdminBlueprintRoleAssignmentsService;
import com.daltetra.gh.core.services.roles.assignments.BlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles.assignments.BlueprintRoleAssignmentsDataService;
import com.daltetra.gh.core.services.roles.permissions.AdminBlueprintPermissionsService;
import com.daltetra.gh.core.services.roles.permissions.BlueprintPermissionsDataService;
import com.daltetra.gh.core.services.security.mappings.UsersMappingsInitializer;
import com.daltetra.gh.core.services.security.mappings.UsersMappingsService;
import com.daltetra.gh.core.services.signoff.AdminSignoffConfigurationsService;
import com.daltetra.gh.core.services.signoff.SignoffNotificationService;
import com.daltetra.gh.core.services.signoff.SignoffsDataService;
import com.daltetra.gh.core.services.signoff.SignoffsEventService;
import com.daltetra.gh.core.services.signoff.SignoffsService;
import com.daltetra.gh.core.services.subscriptions.SubscriptionsService;
import com.daltetra.gh.core.services.system.SystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedBlueprintVersionsCacheService;
import com.daltetra.gh.core.services.time_series.TimeSeriesDataService;
import com.daltetra.gh.core.services.time_series.TimeSeriesService;
import com.daltetra.gh.core.services.uploaded_files.UploadedFilesService;
import com.daltetra.gh.core.services.validation.ArtifactValidationService;
import com.daltetra.gh.core.services.validation.InstanceActionValidationService;
import com.daltetra.gh.core.services.validation.BlueprintVersionMigrationPathValidationService;
import com.daltetra.gh.core.services.validation.BlueprintPermissionsValidationService;
import com.daltetra.gh.core.services.validation.BlueprintRoleAssignmentsValidationService;
import com.daltetra.gh.core.services.validation.BlueprintValidationService;
import com.daltetra.gh.core.services.validation.BlueprintVersionValidationService;
import com.daltetra.gh.core.services.validation.CustomPageValidationService;
import com.daltetra.gh.core.services.validation.RoleValidationService;
import com.daltetra.gh.core.services.validation.ArtifactSearchQueryValidationService;
import com.daltetra.gh.core.services.validation.SignoffsValidationService;
import com.daltetra.gh.core.services.validation.UsersContainerValidationService;
import com.daltetra.gh.core.services.view_component_registry.ViewComponentRegistryService;
import com.daltetra.gh.core.storage.sql.DatabaseConfiguration;
import com.daltetra.gh.core.context.GovernActionContextAspect;
import com.daltetra.gh.core.context.GovernWriteTransactionAspect;
import com.daltetra.gh.core.context.QueuedExecutionRunner;
import com.daltetra.gh.core.storage.cache.GovernCacheRecomputationService;
import com.daltetra.gh.core.storage.cache.nodes.ArtifactsLinksCacheNode;
import com.daltetra.gh.core.storage.cache.nodes.ArtifactsWithRelationshipsCacheNode;
import com.daltetra.gh.core.storage.cache.nodes.BlueprintVersionsBackreferencesDefinitionCacheNode;
import com.daltetra.gh.core.storage.sql.admin.DBDumpDAO;
import com.daltetra.gh.core.storage.sql.admin.DBMigrationDAO;
import com.daltetra.gh.core.storage.sql.artifacts.ArtifactDAO;
import com.daltetra.gh.core.storage.sql.artifacts.ArtifactIDDAO;
import com.daltetra.gh.core.storage.sql.artifacts.EnrichedArtifactRowMapper;
import com.daltetra.gh.core.storage.sql.artifacts.PartialEnrichedArtifactRowMapper;
import com.daltetra.gh.core.storage.sql.artifacts.relationships.ReferenceRelationshipDAO;
import com.daltetra.gh.core.storage.sql.artifacts.relationships.ReferenceRelationshipsRowMapper;
import com.daltetra.gh.core.storage.sql.blueprints.BlueprintDAO;
import com.daltetra.gh.core.storage.sql.blueprints.BlueprintVersionDAO;
import com.daltetra.gh.core.storage.sql.blueprints.BlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.sql.blueprints.BlueprintVersionTraceRowMapper;
import com.daltetra.gh.core.storage.sql.blueprints.EnrichedBlueprintRowMapper;
import com.daltetra.gh.core.storage.sql.blueprints.EnrichedBlueprintVersionRowMapper;
import com.daltetra.gh.core.storage.sql.configuration.GovernConfigurationDAO;
import com.daltetra.gh.core.storage.sql.configuration.GovernConfigurationRowMapper;
import com.daltetra.gh.core.storage.sql.custom_pages.CustomPageDAO;
import com.daltetra.gh.core.storage.sql.instance_actions.InstanceActionDAO;
import com.daltetra.gh.core.storage.sql.migration_paths.BlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.storage.sql.migration_paths.BlueprintVersionMigrationPathRowMapper;
import com.daltetra.gh.core.storage.sql.instance_actions.InstanceActionRowMapper;
import com.daltetra.gh.core.storage.sql.custom_pages.CustomPageRowMapper;
import com.daltetra.gh.core.storage.sql.history.EnrichedHistoryActionRowMapper;
import com.daltetra.gh.core.storage.sql.history.HistoryActionsSearchDAO;
import com.daltetra.gh.core.storage.sql.history.RevisionDAO;
import com.daltetra.gh.core.storage.sql.roles.RoleDAO;
import com.daltetra.gh.core.storage.sql.roles.RoleRowMapper;
import com.daltetra.gh.core.storage.sql.roles.assignments.BlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.roles.assignments.BlueprintRoleAssignmentsRowMapper;
import com.daltetra.gh.core.storage.sql.roles.permissions.BlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.sql.roles.permissions.BlueprintPermissionsRowMapper;
import com.daltetra.gh.core.storage.sql.search.ArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.security.mappings.GlobalAPIKeyMappingDAO;
import com.daltetra.gh.core.storage.sql.security.mappings.GroupMappingDAO;
import com.daltetra.gh.core.storage.sql.security.mappings.UserMappingDAO;
import com.daltetra.gh.core.storage.sql.signoff.ArtifactSignoffsDAO;
import com.daltetra.gh.core.storage.sql.signoff.ArtifactSignoffsRowMapper;
import com.daltetra.gh.core.storage.sql.signoff.BlueprintVersionSignoffConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.signoff.BlueprintVersionSignoffConfigurationsRowMapper;
import com.daltetra.gh.core.storage.sql.time_series.TimeSeriesDAO;
import com.daltetra.gh.core.storage.sql.time_series.TimeSeriesHeadDAO;
import com.daltetra.gh.core.storage.sql.time_series.TimeSeriesRowMapper;
import com.daltetra.gh.core.storage.sql.time_series.relationships.TimeSeriesRelationshipDAO;
import com.daltetra.gh.core.storage.sql.time_series.relationships.TimeSeriesRelationshipsRowMapper;
import com.daltetra.gh.core.storage.sql.uploaded_files.UploadedFileDAO;
import com.daltetra.gh.core.storage.sql.uploaded_files.UploadedFileDescRowMapper;
import com.daltetra.gh.core.storage.sql.uploaded_files.relationships.UploadedFileRelationshipDAO;
import com.daltetra.gh.core.storage.sql.uploaded_files.relationships.UploadedFileRelationshipsRowMapper;
import com.daltetra.gh.dao.GHAuditTrailSettingsProvider;
import com.daltetra.gh.dao.GHAuditTrailTargetFactory;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ImagesDAO;
import com.daltetra.gh.dao.SessionsDAOProvider;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.license.BackendLicenseStatusService;
import com.daltetra.gh.maintainance.InstanceInfoService;
import com.daltetra.gh.reports.ReflectedEventsService;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.LoginProcessExtensionHookService;
import com.daltetra.gh.security.GlobalPermissionsService;
import com.daltetra.dip.security.UserBasicService;
import com.daltetra.gh.security.auth.GovernSSOService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.PublicAPIKeyAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.CorsFilter;
import com.daltetra.gh.server.api.auth.PublicAPIAuthCtxController;
import com.daltetra.gh.server.api.PublicApiAdminController;
import com.daltetra.gh.server.api.PublicAPIMetricsController;
import com.daltetra.gh.server.api.admin.PublicAPIUsersController;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.controllers.AuthController;
import com.daltetra.gh.server.controllers.UsersController;
import com.daltetra.gh.server.controllers.admin.AdminSecurityController;
import com.daltetra.gh.server.services.BackendTransactionService;
import com.daltetra.gh.server.services.DKUTransactionService;
import com.daltetra.gh.server.services.DiagnosticsService;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.gh.server.services.LdapTestService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.RemoteLicenseService;
import com.daltetra.gh.server.services.licensing.SAASInstanceService;

import java.io.IOException;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Holds only static members. The arrays fix which classes each context declares, and the methods
 * below choose which arrays go into which context. To add a bean, add its class to the array whose
 * contexts should hold it. An array used by several paths, such as the DB, DAO and business
 * arrays, puts the class into both the server's service context and the CLI-with-DB context at
 * once.
 */
public class GHSpring {

    /**
     * Registered through registerCoreServices, so these three classes are in every context this
     * class builds: the server's service context and both CLI contexts. SpringUtils is the one
     * definition that doCLISetupWithDB leaves eager. The GeneralSettingsDAO here is the Govern
     * one; the platform's class with the same simple name is added to the server separately, under
     * the explicit bean name dssGeneralSettingsDAO, so the two default names do not collide.
     */
    public static final Class<?>[] DKU_CORE_SERVICES = {
            SpringUtils.class,
            GeneralSettingsDAO.class, // CLI essential
            ConfigFileSymetricKeyBasedPasswordEncryptionProvider.class // CLI essential
    };

    /**
     * Registered only by registerServerServices, right after BackendTransactionService; neither
     * CLI context declares any of these classes. RegularPasswordEncryptionService is listed both
     * here and in GOV_DB_CONFIG, so the CLI-with-DB context gets it through GOV_DB_CONFIG alone. A
     * class that appears only in this array is not available to CLI commands, even when they run
     * with the database.
     */
    public static final Class<?>[] DKU_BASE_SERVICES = {
            DiagnosticsService.class,
            ReflectedEventsService.class,
            NoRemoteFutureService.class,
            LdapTestService.class,
            InstanceInfoService.class,
            UsersService.class,
            UserBasicService.class,
            // RegistrationService: Govern's own is not in the repository, and the backend's needs backend services
            GeneralSettingsService.class,
            FilesBasedUsersDAO.class,
            SessionsDAOProvider.class,
            ImagesDAO.class,
            // ImageService: Govern's own is not in the repository, and the backend's needs backend services
            BackendAPITicketService.class,
            RegularPasswordEncryptionService.class,
            BackendLicenseStatusService.class,
            LicenseEnforcementService.class,
            GlobalPermissionsService.class,
            GHAuditTrailSettingsProvider.class,
            GHAuditTrailTargetFactory.class,
            NodesDirectoryService.class,
            AuditTrailService.class,
            AuditTrailBufferService.class,
            LogsService.class,
            SAASInstanceService.class,

            RemoteLicenseService.class,

            InternalAPIKeysService.class,
            UIAuthService.class,
            LoginProcessExtensionHookService.class,
            PublicAPIKeyAuthService.class,
            PublicAPIKeysService.class,

            PubSubService.class,
            GovernSSOService.class,
            JwtVerificationService.class
        };

    /**
     * Server-only, registered after GOV_BUSINESS_SERVICES and before GOV_SERVER_SERVICES.
     * Registration order decides only the order in which the factory lists definitions. During
     * refresh it also sets the default order for creating eager singletons that no other bean
     * pulls in first; dependencies between beans are still resolved by injection, whatever the
     * order.
     */
    public static final Class<?>[] DKU_SERVER_SERVICES = {
            // NodesDirectoryAuditConfigurationService: Govern's own is not in the repository, and the backend's needs backend services
            TicketAuthService.class,
            MetaAuthService.class,
            AuthCtxCreationService.class,
            CorsFilter.class
        };

    /**
     * Shared by the server and doCLISetupWithDB, never used by doCLISetup; both paths register it
     * before GOV_DAO_AND_DATA_SERVICES. In the CLI-with-DB context these beans are made lazy like
     * all others except SpringUtils. The database configuration is therefore created only when a
     * command, or a bean that depends on it, first asks for it.
     */
    public static final Class<?>[] GOV_DB_CONFIG = {
            DatabaseConfiguration.class,                  // CLI essential
            RegularPasswordEncryptionService.class,       // CLI essential
            // What runs after each write transaction
            QueuedExecutionRunner.class,
            GovernWriteTransactionAspect.class
        };

    /**
     * Declared by the server and by doCLISetupWithDB, so a new DAO, row mapper or data service
     * added here reaches both contexts. Entries are grouped by domain, and the Relationships and
     * Time Series headings each appear twice. The order of the array is the order in which its
     * classes are registered in each of those contexts.
     */
    public static final Class<?>[] GOV_DAO_AND_DATA_SERVICES = {

            // Blueprint
            BlueprintDAO.class,
            EnrichedBlueprintRowMapper.class,
            BlueprintVersionDAO.class,
            BlueprintVersionTraceDAO.class,
            BlueprintVersionTraceRowMapper.class,
            EnrichedBlueprintVersionRowMapper.class,

            // Artifact
            ArtifactDAO.class,
            ArtifactIDDAO.class,
            PartialEnrichedArtifactRowMapper.class,
            EnrichedArtifactRowMapper.class,

            // Relationships
            ReferenceRelationshipDAO.class,
            ReferenceRelationshipsRowMapper.class,
            UploadedFileRelationshipDAO.class,
            UploadedFileRelationshipsRowMapper.class,

            // Uploaded Files
            UploadedFileDAO.class,
            UploadedFileDescRowMapper.class,

            // Security
            UserMappingDAO.class,
            GroupMappingDAO.class,
            GlobalAPIKeyMappingDAO.class,

            // Roles
            RoleDAO.class,
            RoleRowMapper.class,
            RolesDataService.class,

            // Blueprint Role Assignments
            BlueprintRoleAssignmentsDAO.class,
            BlueprintRoleAssignmentsRowMapper.class,
            BlueprintRoleAssignmentsDataService.class,
            // Blueprint Permissions
            BlueprintPermissionsDAO.class,
            BlueprintPermissionsRowMapper.class,
            BlueprintPermissionsDataService.class,

            // Artifact Search
            ArtifactSearchDAO.class,

            // Data Services
            BlueprintsDataService.class,
            ArtifactsDataService.class,

            // Custom Pages
            CustomPageRowMapper.class,
            CustomPageDAO.class,
            CustomPagesDataService.class,
            UserConfigurationDataService.class,

            // Instance Actions
            InstanceActionRowMapper.class,
            InstanceActionDAO.class,
            InstanceActionsDataService.class,

            // Plugin install script runs
            PluginInstallScriptRunRowMapper.class,
            PluginInstallScriptRunDAO.class,

            // Blueprint Version Migration Paths
            BlueprintVersionMigrationPathRowMapper.class,
            BlueprintVersionMigrationPathDAO.class,
            BlueprintVersionMigrationPathsDataService.class,

            // Blueprint Sign-offs
            BlueprintVersionSignoffConfigurationsDAO.class,
            BlueprintVersionSignoffConfigurationsRowMapper.class,
            ArtifactSignoffsDAO.class,
            ArtifactSignoffsRowMapper.class,
            SignoffsDataService.class,

            // Time Series
            TimeSeriesRelationshipDAO.class,
            TimeSeriesRelationshipsRowMapper.class,
            TimeSeriesDAO.class,
            TimeSeriesRowMapper.class,
            TimeSeriesHeadDAO.class,

            // Relationships
            RelationshipsService.class,
            ReferenceRelationshipHandler.class,
            UploadedFileRelationshipHandler.class,
            TimeSeriesRelationshipHandler.class,

            // Configuration
            GovernConfigurationDataService.class,
            GovernConfigurationDAO.class,
            GovernConfigurationRowMapper.class,

            // Time Series
            TimeSeriesDataService.class,

            // Caches of the artifacts' links and of the artifacts as read and searched
            ArtifactsLinksCacheDAO.class,
            ArtifactsWithRelationshipsCacheDAO.class,
            BlueprintVersionsBackreferencesDefinitionCacheDAO.class,

            // History
            RevisionDAO.class,
            // The history search that HistoryDataService calls (HistorySearchDAO is another version)
            HistoryActionsSearchDAO.class,
            HistoryDataService.class,
            EnrichedHistoryActionRowMapper.class
    };

    /**
     * Registered by the server and by doCLISetupWithDB. MigrationService ends with the new-install
     * setup and the cache recomputation, so that context also holds the services they write through.
     */
    public static final Class<?>[] GOV_DB_MIGRATIONS = {
            DBMigrationDAO.class,  // CLI essential
            MigrationService.class, // CLI essential
            DBDumpDAO.class, // CLI essential: the reload of reload-db
            // What MigrationService runs after the schema: the new-install setup and the cache recomputation
            NewInstallSetupService.class,
            GovernCacheRecomputationService.class,
            // The cache nodes that GovernCacheRecomputationService propagates each write to
            BlueprintVersionsBackreferencesDefinitionCacheNode.class,
            ArtifactsLinksCacheNode.class,
            ArtifactsWithRelationshipsCacheNode.class
        };

    /**
     * Registered after the DAO and migration arrays by both registerServerServices and
     * doCLISetupWithDB. In the server, Spring's default is to create each of these at refresh
     * unless the class marks itself lazy. In the CLI-with-DB context every one becomes lazy, so a
     * heavy service listed here costs a command nothing until that command reaches it. The comma
     * after the last entry is legal in a Java array initializer.
     */
    public static final Class<?>[] GOV_BUSINESS_SERVICES = {
            // Blueprint
            BlueprintsService.class,
            AdminBlueprintsService.class,

            // Artifact
            ArtifactsService.class,
            ArtifactWorkflowService.class,
            ArtifactPostFilterService.class,
            UIModelsMapperService.class,
            SubscriptionsService.class,
            PythonExecutionService.class,
            // The kernels (none on a database reloaded from a diagnosis) and the write and read transactions that PythonExecutionService runs through
            PythonExecutionKernelPoolConfigFactory.class,
            TransactionHandler.class,
            // The artifact and custom page exports of the artifacts controllers
            ExportService.class,

            // Uploaded Files
            UploadedFilesService.class,
            UploadedFileRelationshipPermissionService.class,

            // Roles
            AdminRolesService.class,
            RolesService.class,

            // Blueprint Role Assignments
            AdminBlueprintRoleAssignmentsService.class,

            // Blueprint Permissions
            AdminBlueprintPermissionsService.class,

            // Security
            BlueprintRoleAssignmentsComputationService.class,
            AssignedRolesAndPermissionsCtxService.class,
            GovernPermissionsService.class,

            // Validation State
            BlueprintValidationService.class,
            BlueprintVersionValidationService.class,
            ArtifactValidationService.class,
            RoleValidationService.class,
            BlueprintRoleAssignmentsValidationService.class,
            BlueprintPermissionsValidationService.class,
            SignoffsValidationService.class,
            ArtifactSearchQueryValidationService.class,
            CustomPageValidationService.class,
            InstanceActionValidationService.class,
            InstalledPluginDescValidationService.class,
            BlueprintVersionMigrationPathValidationService.class,

            // Mapping job
            UsersMappingsService.class,

            // E-mail
            EmailService.class,

            // Artifact Migrator
            ArtifactMigrator.class,
            ArtifactFixStrategy.class,

            // Signoff Notifications
            SignoffNotificationService.class,

            // Validation Users/Groups
            UsersContainerValidationService.class,

            // AdminSignoffConfigurations
            AdminSignoffConfigurationsService.class,

            // ArtifactSignoffs
            SignoffsService.class,

            // Signoffs Events
            SignoffsEventService.class,

            // DSS Integration Services
            DSSIntegrationSearchArtifactsService.class,
            DSSIntegrationSyncService.class,
            DSSObjectsToArtifactMapperService.class,
            DSSArtifactsDiffSolverService.class,
            DSSIntegrationGovernService.class,
            DSSIntegrationStatusService.class,

            // System Artifacts Service
            SystemArtifactService.class,

            // System-provider Blueprint Versions Cache
            SystemProvidedBlueprintVersionsCacheService.class,

            // Time Series service
            TimeSeriesService.class,

            // Time Series Relationship Permissions
            TimeSeriesRelationshipPermissionService.class,

            // Custom Pages
            AdminCustomPagesService.class,

            // Instance Actions
            AdminActionService.class,

            // Blueprint Version Migration Paths
            AdminBlueprintVersionMigrationPathsService.class,

            // Multi import (BlueprintExportMigrationConfigurationService and
            // BlueprintVersionExportMigrationConfigurationService come back here once their migration steps build)
            ExportedEntityMigrationService.class,
            BlueprintMigrationConfigurationService.class,
            BlueprintVersionMigrationPathMigrationConfigurationService.class,
            AdminMultiExportedEntitiesService.class,
            CustomPagesService.class,

            // History
            AdminHistoryService.class,
            ArtifactHistoryService.class,

            // View components
            ViewComponentRegistryService.class,

            // Plugins
            PluginsRegistryService.class,
            PluginsLoadService.class,
            PluginsInstallScriptRunService.class,
            AdminPluginsService.class,
    };

    /**
     * Private and read only by registerServerServices, which registers it last, so these classes
     * never reach a CLI context. Anything a CLI command has to run belongs in a public array that
     * doCLISetupWithDB registers instead.
     */
    private static final Class<?>[] GOV_SERVER_SERVICES = {
            // Start-up checks
            ServerStartupChecksService.class,

            // Plugins loaded once the server has started
            ServerStartupWebService.class,

            // Mapping job
            UsersMappingsInitializer.class,

            // The action context of each request
            GovernActionContextAspect.class
        };

    /**
     * Controllers go only into the server's dispatcher context. Each controller array is private and
     * read only by registerServerControllers.
     */
    private static final Class<?>[] DKU_PUBLIC_API_CONTROLLERS = {
            // Admin
            PublicApiAdminController.class,
            // PublicAPILicensingController: Govern's own is not in the repository, and the backend's needs backend services
            PublicAPIUsersController.class,
            // Metrics and instance info
            PublicAPIMetricsController.class,
            // Auth context
            PublicAPIAuthCtxController.class
        };

    /**
     * Registered second by registerServerControllers, after DKU_PUBLIC_API_CONTROLLERS. No CLI
     * path uses any controller array, so these controllers exist only in the context that method
     * fills.
     */
    private static final Class<?>[] GOV_PUBLIC_API_CONTROLLERS = {
            // Blueprints
            PublicAPIBlueprintsController.class,
            PublicAPIAdminBlueprintsController.class,
            // Blueprint Versions
            PublicAPIBlueprintVersionsController.class,
            PublicAPIAdminBlueprintVersionsController.class,
            // Artifacts
            PublicAPIArtifactsController.class,

            // Uploaded Files
            PublicAPIUploadedFilesController.class,

            // Mappings
            PublicAPIAdminUsersMappingsController.class,
            // Roles
            PublicAPIRolesController.class,
            PublicAPIAdminRolesController.class,
            // Blueprint Role Assignments
            PublicAPIAdminBlueprintRoleAssignmentsController.class,
            // Blueprint Permissions
            PublicAPIAdminBlueprintPermissionsController.class,

            // Plugins
            PublicAPIPluginsController.class,

            // DSS Integration
            PublicAPIDSSController.class,

            // Time Series
            PublicAPITimeSeriesController.class,

            // Roles Audit Configuration
            PublicAPIAdminRolesAuditController.class,

            // Custom Pages
            PublicAPICustomPagesController.class,
            PublicAPIAdminCustomPagesController.class,

            // Sign-offs
            PublicAPIAdminSignoffConfigurationsController.class,
            PublicAPISignoffsController.class
        };

    /**
     * Only three classes in this array are live: UsersController, AuthController and
     * AdminSecurityController. The other entries are comments and declare nothing.
     * registerServerControllers registers this array third.
     */
    private static final Class<?>[] DKU_UI_CONTROLLERS = {
            // DebugController: Govern's own is not in the repository, and the backend's needs backend services
            // DiagnosticsController: Govern's own is not in the repository, and the backend's needs backend services

            // RegistrationController: Govern's own is not in the repository, and the backend's needs backend services
            UsersController.class,

            // FutureController: Govern's own is not in the repository, and the backend's needs backend services
            // ImageController: Govern's own is not in the repository, and the backend's needs backend services

            // auth
            AuthController.class,

            // configuration
            // ConfigurationController: Govern's own is not in the repository, and the backend's needs backend services

            // admin security
            AdminSecurityController.class,

            // logs
            // LogsController: Govern's own is not in the repository, and the backend's needs backend services
        };

    /**
     * Registered last by registerServerControllers. A class added here goes only into the
     * controllers' context. Beans of a child context are not visible to its parent, so a service
     * put here by mistake could be injected into controllers but not into any service bean.
     */
    private static final Class<?>[] GOV_UI_CONTROLLERS = {
            // Blueprint
            BlueprintsController.class,
            AdminBlueprintsController.class,

            // Blueprint Version
            BlueprintVersionsController.class,
            AdminBlueprintVersionsController.class,

            // Artifact
            ArtifactsController.class,

            // Uploaded Files
            UploadedFilesController.class,

            // Security
            AdminUsersMappingsController.class,

            // Roles
            RolesController.class,
            AdminRolesController.class,

            // Blueprint Role Assignments
            AdminBlueprintRoleAssignmentsController.class,

            // Blueprint Permissions
            AdminBlueprintPermissionsController.class,

            // Plugins
            PluginsController.class,
            AdminPluginsController.class,

            // Sign-offs (SignoffsController comes back here once it builds)
            AdminSignoffConfigurationsController.class,

            // DSS Integration
            DSSIntegrationController.class,

            // Time Series
            TimeSeriesController.class,

            //Custom Pages
            CustomPagesController.class,
            AdminCustomPagesController.class,

            // Instance Actions
            AdminActionsController.class,

            // Blueprint Version Migration Paths
            AdminBlueprintVersionMigrationPathController.class,

            // Multi import
            AdminMultiImportController.class,

            //History
            AdminHistoryController.class
        };

    /**
     * Declares the server's service beans without creating any. register and
     * addBeanFactoryPostProcessor only record definitions and hooks, which take effect when the
     * caller refreshes the context. The steps run in a fixed order: core beans,
     * BackendTransactionService, the platform base services and the two hooks, then the Govern DB,
     * DAO, migration and business arrays, then the platform and Govern server arrays.
     */
    public static void registerServerServices(AnnotationConfigWebApplicationContext appContext) {

        // Goes first so that the SMTP channel is in its static registry and the core beans are
        // declared before any other array. The CLI paths share this same first step through
        // registerCLIServices.
        registerCoreServices(appContext);

        // Transaction service for the server
        appContext.register(BackendTransactionService.class);

        // Daltetra DSS core services
        appContext.register(DKU_BASE_SERVICES);
        // The platform's view of the same general settings file, which the shared AuthCtx code reads
        appContext.addBeanFactoryPostProcessor(beanFactory -> ((BeanDefinitionRegistry) beanFactory).registerBeanDefinition("dssGeneralSettingsDAO",
                new RootBeanDefinition(com.daltetra.dip.dao.GeneralSettingsDAO.class)));

        // The Graphite reporter of the admin API, on Govern's general settings (the backend's reads the backend's)
        appContext.addBeanFactoryPostProcessor(beanFactory -> beanFactory.registerSingleton("graphiteReportingService", new GraphiteReportingService() {
            // The instance is built here and handed to registerSingleton, so the factory keeps it
            // as it is. A singleton registered this way gets no autowiring and no initialization
            // callbacks. That is why the override below fetches what it needs at call time instead
            // of through injected fields.
            @Override
            protected GraphiteSettings loadGraphiteSettings() throws IOException {
                // Looks up GeneralSettingsService through the static SpringUtils accessor each
                // time the method is called, not when the post-processor runs, since the service
                // beans do not yet exist at that point. Each call therefore reads the settings
                // afresh rather than reusing a copy taken at startup.
                GeneralSettingsDAO.GeneralSettings settings = SpringUtils.getBean(GeneralSettingsService.class).read();
                // Copies three fields of the Govern general settings into the reporter's settings,
                // as constructor arguments in this order: server URL, metric prefix and reporting
                // delay. The values are passed through without any check here, so empty or unset
                // settings reach GraphiteSettings unchanged.
                return new GraphiteSettings(settings.graphiteServerUrl, settings.graphiteMetricPrefix, settings.graphiteReportingDelay);
            }
        }));

        // GovernServer internal services
        appContext.register(GOV_DB_CONFIG);
        // Comes after GOV_DB_CONFIG and before the migrations, the same relative order
        // doCLISetupWithDB uses. Both contexts therefore list the DB, data and migration
        // definitions in the same sequence.
        appContext.register(GOV_DAO_AND_DATA_SERVICES);
        // Adds the migration DAO and service together with the new-install setup and cache
        // recomputation beans. Coming after the DAOs does not create a dependency on order, since
        // the factory injects whatever these beans reference once all definitions are in place.
        appContext.register(GOV_DB_MIGRATIONS);

        // The business services come after every data array, and only the two server-only arrays
        // follow them.
        appContext.register(GOV_BUSINESS_SERVICES);

        // Daltetra DSS server services
        appContext.register(DKU_SERVER_SERVICES);

        // GovernServer server services
        appContext.register(GOV_SERVER_SERVICES);
    }

    /**
     * The controllers, for the dispatcher servlet's context, a child of the context that
     * registerServerServices fills: controllers see the services, not the reverse.
     */
    public static void registerServerControllers(AnnotationConfigWebApplicationContext appContext) {
        // DKU Public API
        appContext.register(DKU_PUBLIC_API_CONTROLLERS);

        // GOV Public API
        appContext.register(GOV_PUBLIC_API_CONTROLLERS);

        // Daltetra DSS UI Controllers
        appContext.register(DKU_UI_CONTROLLERS);

        // GovernServer UI Controllers
        appContext.register(GOV_UI_CONTROLLERS);
    }

    // Used by CLI to prepare an application context
    public static void doCLISetup() {
        // Creates a fresh context on each call. The context is neither returned nor stored here;
        // the shown code reads beans through the static SpringUtils.getBean.
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        // Declares only the core array and DKUTransactionService, so no DB, DAO or business bean
        // exists in this context. A command that needs those beans must go through
        // doCLISetupWithDB.
        registerCLIServices(appContext);
        // Refresh creates the eager singletons. Nothing is made lazy on this path, so every
        // declared core bean and the CLI transaction service are created here, and a failure in
        // any of them surfaces from this call.
        appContext.refresh();
        // Because it is added after refresh, this post-processor sees only beans created from now
        // on; beans already created during refresh are not revisited. In doCLISetupWithDB that
        // covers every lazy bean created later on demand.
        appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());
    }

    // Used by CLI to prepare an application context with the database configuration and migration services
    public static void doCLISetupWithDB() {
        // Builds its own context the same way doCLISetup does, with the same step after refresh.
        // The differences are the extra arrays and the lazy switch registered before refresh.
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        // Must come first, so that the core beans and DKUTransactionService are declared beneath
        // the DB arrays, rather than the server's BackendTransactionService.
        registerCLIServices(appContext);
        // The DB arrays are added on top of the CLI base.
        appContext.register(GOV_DB_CONFIG);
        // The DAOs and data services that the new-install setup of MigrationService writes through,
        // and the business services that they call. Only what the command asks for is created:
        // every bean but SpringUtils is lazy.
        appContext.register(GOV_DAO_AND_DATA_SERVICES);
        // Brings in MigrationService along with the new-install and cache beans it ends with.
        // Because they are lazy, they are built only when the command asks for MigrationService or
        // for another bean that needs them.
        appContext.register(GOV_DB_MIGRATIONS);
        // Declaring the whole array keeps every business service that those data beans may call
        // resolvable. Because the beans are lazy, a class missing from the arrays would not fail
        // at refresh; it would fail only when the bean that needs it is first created.
        appContext.register(GOV_BUSINESS_SERVICES);
        // A bean factory post-processor runs inside refresh, after the definitions are in place
        // and before any singleton is created. Changing the lazy flag here therefore still decides
        // what refresh instantiates.
        appContext.addBeanFactoryPostProcessor(beanFactory -> {
            // getBeanDefinitionNames returns every definition the factory holds at this point.
            // That can include definitions placed there by Spring's own annotation processing, not
            // only the classes of the arrays above.
            for (String name : beanFactory.getBeanDefinitionNames()) {
                // The definition is changed in place; the factory reads the modified flag when it
                // instantiates singletons later in the same refresh.
                BeanDefinition definition = beanFactory.getBeanDefinition(name);
                // Compares class names as strings. For the SpringUtils definition, equals is true,
                // so lazyInit is false and the bean stays eager; for MigrationService, equals is
                // false, so it becomes lazy. A definition whose getBeanClassName is null, such as
                // one built from a factory method, also compares unequal and is made lazy.
                definition.setLazyInit(!SpringUtils.class.getName().equals(definition.getBeanClassName()));
            }
        });
        // Eager singletons are created here. After the loop above, SpringUtils is the only bean
        // from the arrays still flagged eager, though Spring still instantiates the
        // post-processors it needs to complete refresh, whatever their flag.
        appContext.refresh();
        // Same step as in doCLISetup, but it matters more here: almost every bean is created after
        // this line, on first use, and so passes through this post-processor.
        appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());
    }

    /**
     * The common base of both CLI entry points. A context built by this class gets either
     * DKUTransactionService here or the server's BackendTransactionService, because the server
     * path calls registerCoreServices directly and registers the other one.
     */
    private static void registerCLIServices(AnnotationConfigWebApplicationContext appContext) {
        // Same first step as the server path, so the SMTP channel and the core beans are declared
        // before the CLI transaction service.
        registerCoreServices(appContext);

        // Transaction service for the CLI
        appContext.register(DKUTransactionService.class);
    }

    /**
     * Runs on every setup path, CLI or server. Besides filling the context, it changes
     * process-wide state: the channel registration is a static call, so it happens each time a
     * context is set up, not once per process.
     */
    private static void registerCoreServices(AnnotationConfigWebApplicationContext appContext) {
        // Runs while the context is only being declared, before any bean exists. Beans created
        // later, during refresh or on first use, can therefore rely on the SMTP channel already
        // being registered.
        IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);

        // Core services used for CLI
        appContext.register(DKU_CORE_SERVICES);
    }

}
