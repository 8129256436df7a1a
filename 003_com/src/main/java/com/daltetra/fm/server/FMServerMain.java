/*
 * Starts the fleet manager process. It configures logging, requires the port variable, and applies
 * the security flags from settings.json. It then registers every service and controller in one
 * annotation-based Spring web context and serves that context through a DispatcherServlet in
 * Jetty. A filter clears the thread's entity manager before each request. main blocks in join
 * until the server stops.
 */
package com.daltetra.fm.server;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.reports.NoopReflectedEventsService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailBufferService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.targets.DSSAuditTrailTargetFactory;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.FilterHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.fm.license.FMLicenseStatusService;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.core.CloudDataSyncService;
import com.daltetra.fm.server.core.LicenseSyncService;
import com.daltetra.fm.server.core.SSOController;
import com.daltetra.fm.server.core.TenantCredentialsService;
import com.daltetra.fm.server.core.TenantSetupController;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.instances.SublicenseCRUDService;
import com.daltetra.fm.server.licensing.CentralLicensingStatusService;
import com.daltetra.fm.server.publicapi.PublicAPIFMFuturesController;
import com.daltetra.fm.server.publicapi.PublicAPILicensingController;
import com.daltetra.fm.server.publicapi.PublicAPITenantController;
import com.daltetra.fm.server.security.FMAuthController;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.server.security.FMUsersController;
import com.daltetra.fm.server.security.FMUsersService;
import com.daltetra.fm.server.services.FMMainTransactionService;
import com.daltetra.fm.server.settings.SettingsDAO;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Entry point of the fleet manager: its services and controllers in one Spring context, served by
 * Jetty on DKU_FMMAIN_PORT. Its data dir is DIP_HOME (config/settings.json).
 */
public class FMServerMain {
    static {
        // Runs when the class loads, before main. If DIP_HOME is unset, getenv returns null,
        // setProperty throws NullPointerException, and class initialization fails.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
    }

    private static Logger logger = Logger.getLogger("dku");

    public static void main(String[] args) throws Exception {
        // Sets the process type first, then runs autoconfigure, then configures logging, so
        // logging is in place before anything below logs.
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.FM);
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.FM);
        // Checked before any bean is built. The value is only parsed further down, where a
        // non-numeric value throws NumberFormatException.
        if (System.getenv("DKU_FMMAIN_PORT") == null) {
            throw new IllegalArgumentException("Missing DKU_FMMAIN_PORT environment variable");
        }

        // Read straight from disk, outside any transaction. The flags are set before the context
        // is refreshed, so beans created during refresh already see them.
        FMSettings.SecuritySettings security = FMApp.getFMSettingsUnsafe().security;
        DKUApp.setSecurityFlags(security.hideErrorStacks, security.secureCookies);

        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        // Infrastructure beans: database access, transactions, password encryption, JWT
        // verification and the audit trail. The audit provider registered here sends the trail to
        // the log.
        appContext.register(SpringUtils.class);
        appContext.register(DatabaseAccessService.class);
        appContext.register(FMMainTransactionService.class);
        appContext.register(RegularPasswordEncryptionService.class);
        appContext.register(JwtVerificationService.class);
        appContext.register(AuditTrailBufferService.class);
        appContext.register(FMAuditTrailSettingsProvider.class);
        appContext.register(DSSAuditTrailTargetFactory.class);
        appContext.register(AuditTrailService.class);
        appContext.register(NoopReflectedEventsService.class);

        // Fleet manager services: UI and public API authentication, permissions, users, SSO,
        // tenant credentials, settings, futures, licensing, sublicenses and instances.
        appContext.register(FMUIAuthService.class);
        appContext.register(FMPublicAPIAuthService.class);
        appContext.register(FMPermissionsService.class);
        appContext.register(FMUsersService.class);
        appContext.register(FMSSOService.class);
        appContext.register(TenantCredentialsService.class);
        appContext.register(SettingsDAO.class);
        appContext.register(NoRemoteFutureService.class);
        appContext.register(FMLicenseStatusService.class);
        appContext.register(LicenseSyncService.class);
        appContext.register(CloudDataSyncService.class);
        appContext.register(SublicenseCRUDService.class);
        appContext.register(InstancesCRUDService.class);
        appContext.register(PhysicalInstanceProvisioningService.class);
        appContext.register(InstancesEventLogService.class);
        appContext.register(InstanceAgentActionsQueueService.class);
        appContext.register(CentralLicensingStatusService.class);

        // Controllers. Registration only records the classes; the beans are created by the single
        // refresh call below.
        appContext.register(FMAuthController.class);
        appContext.register(FMUsersController.class);
        appContext.register(PublicAPITenantController.class);
        appContext.register(SSOController.class);
        appContext.register(PublicAPIFMFuturesController.class);
        appContext.register(TenantSetupController.class);
        appContext.register(PublicAPILicensingController.class);
        // Instantiates and wires every registered bean, including FMSSOService's PostConstruct
        // settings load. A bean that fails to build stops startup here, before Jetty opens the
        // port.
        appContext.refresh();

        int port = Integer.parseInt(System.getenv("DKU_FMMAIN_PORT"));
        logger.info("Starting on port " + port);
        Server server = new Server(port);
        ServletContextHandler sch = ServletUtils.createServletContext(100000000, "/");
        DatabaseAccessService dbService = appContext.getBean(DatabaseAccessService.class);
        // Jetty reuses pool threads across requests, so an entity manager left by an earlier
        // request would otherwise serve stale entities to the next one. Clearing it before the
        // chain continues gives each request a fresh start.
        sch.addFilter(new FilterHolder((request, response, chain) -> {
            dbService.clearThreadEM();
            chain.doFilter(request, response);
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        // Reuses the context refreshed above instead of letting the servlet create its own, so
        // requests reach the same beans.
        sch.addServlet(new ServletHolder(new DispatcherServlet(appContext)), "/*");
        JettyUtils.addHandlers(server, sch);
        // join blocks the main thread until the server stops, which keeps the process alive.
        server.start();
        server.join();
    }
}
