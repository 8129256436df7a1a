/*
 * Entry point of the API-node server process. It sets up logging, checks the required environment
 * variables and the home directory, and forces class loading of registries. Then it builds and
 * refreshes a Spring web context of services and controllers. After license, audit and metrics
 * setup, it serves all paths through a Spring dispatcher servlet on an embedded Jetty server,
 * blocking until the server stops. Any exception during startup is written as JSON to error.json
 * in the home directory, and the process exits with status 1.
 */
package com.daltetra.lambda;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.SQLBaseConnectionService;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.license.LocalOnlyBackendLicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.audit.AuditTrailBufferService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.services.DKUNoGitTransactionService;
import com.daltetra.dip.security.model.NoopCredentialsService;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditedCallAspect;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;
import com.daltetra.lambda.admin.AuthAdminController;
import com.daltetra.lambda.admin.IsAliveController;
import com.daltetra.lambda.admin.MonitoringController;
import com.daltetra.lambda.admin.ServicesAdminController;
import com.daltetra.lambda.auth.AdminAuthCRUDService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.controllers.FunctionEndpointsController;
import com.daltetra.lambda.controllers.LookupEndpointsController;
import com.daltetra.lambda.controllers.PingController;
import com.daltetra.lambda.controllers.PredictionEndpointsController;
import com.daltetra.lambda.controllers.SQLEndpointsController;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.endpoints.EndpointFactory;
import com.daltetra.lambda.misc.LambdaConnectionsDAO;
import com.daltetra.lambda.misc.LambdaVariablesService;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.monitoring.MonitoringService;
import com.daltetra.lambda.services.AliveService;
import com.daltetra.lambda.services.LambdaAuditTrailSettingsProvider;
import com.daltetra.lambda.services.LambdaAuditTrailTargetFactory;
import com.daltetra.lambda.services.ServicesService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;

public class LambdaServerMain {

	/**
	 * Registered in the Spring context: enables proxy-based aspects so the tracing and audit
	 * aspects can wrap beans such as the controllers, and supplies the resolver for multipart
	 * uploads.
	 */
	@Configuration
	@EnableAspectJAutoProxy
	public static class ControllersProxySupport {

		@Bean
		public LambdaCallTracingAspect tracer() {
			return new LambdaCallTracingAspect();
		}

		@Bean
		public AuditedCallAspect auditer() {
			return new AuditedCallAspect();
		}

		@Bean
		public StandardServletMultipartResolver multipartResolver() {
		    StandardServletMultipartResolver resolver = new StandardServletMultipartResolver();
		    return resolver;
		}
	}

	static {
		// Runs at class load. System.setProperty rejects a null value, so an unset DIP_HOME fails
		// class initialization before main runs.
		System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
	}

    private static Logger logger = Logger.getLogger("dku");

    public static void main(String[] args) throws Exception {
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        // The process type is set before autoconfiguration and logging setup, both of which come
        // after it.
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.APIMAIN);
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.APIMAIN);

        long init = System.currentTimeMillis();
        // Stays null until the home directory is checked. A failure before then reaches the catch
        // block with no error file path.
        File errFile = null;

        try {
            Logger.getLogger("org.eclipse.jetty.webapp.WebAppClassLoader").setLevel(Level.INFO);

            // The port is only checked for presence here. It is parsed later, and a non-numeric
            // value then fails startup through the catch block.
            if (System.getenv("DKU_APIMAIN_PORT") == null) {
                throw new IllegalArgumentException("Missing DKU_APIMAIN_PORT environment variable");
            }

            if (System.getenv("DKU_LAMBDA_HOME") == null) {
                throw new IllegalArgumentException("Missing DKU_LAMBDA_HOME environment variable");
            }
            File homeDir = new File(System.getenv("DKU_LAMBDA_HOME"));
            if (!homeDir.isDirectory()) {
                throw new IllegalAccessException("Home dir does not exist: " + homeDir.getAbsolutePath());
            }

            errFile = new File(homeDir, "error.json");
            // A stale error file is removed so an error.json present after startup comes from this
            // run. A failed delete is only logged.
            if (errFile.exists()) {
                if (!errFile.delete()) {
                    logger.error("Can't delete pre-existing error file: " + errFile.getAbsolutePath());
                }
            }


            if (System.getenv("DKUINSTALLDIR") == null) {
                throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
            }

            MainLoggingConfigurator.configureLimits();

            MainUtils.printLambdaHello();

            // Builtins and these classes are loaded eagerly, including endpoint registration,
            // before the Spring context creates beans that may look them up.
            BuiltinsLoader.load();
            DKUtils.forceInit(FormatParams.class);
            ScriptStep.loadClass();
            DKUtils.forceInit(LambdaEndpointConfig.class); // Force endpoint registration

            // Start the spring applications context
            AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
            // Registration only records the classes. They are instantiated and wired by refresh()
            // below.
            appContext.register(SpringUtils.class);
            appContext.register(ControllersProxySupport.class);
            appContext.register(StdLambdaContext.class);
            appContext.register(EndpointFactory.class);

            appContext.register(ServicesService.class);

            appContext.register(AdminAuthCRUDService.class);
            appContext.register(AuthVerificationService.class);
            appContext.register(ApiNodeAuthVerificationService.class);

            appContext.register(AuditTrailBufferService.class);
            appContext.register(LambdaAuditTrailSettingsProvider.class);
            appContext.register(LambdaAuditTrailTargetFactory.class);
            appContext.register(AuditTrailService.class);
            appContext.register(NoopCredentialsService.class);
            appContext.register(DKUNoGitTransactionService.class);
            appContext.register(RegularPasswordEncryptionService.class);

            appContext.register(LambdaVariablesService.class);
            appContext.register(LambdaConnectionsDAO.class);
            appContext.register(SQLBaseConnectionService.class);
            appContext.register(DataLoadManager.class);

            // Controllers
            appContext.register(PredictionEndpointsController.class);
            appContext.register(FunctionEndpointsController.class);
            appContext.register(SQLEndpointsController.class);
            appContext.register(LookupEndpointsController.class);
            appContext.register(AuthAdminController.class);
            appContext.register(ServicesAdminController.class);
            appContext.register(MonitoringController.class);
            appContext.register(PingController.class);

            appContext.register(IsAliveController.class);
            appContext.register(AliveService.class);

            appContext.register(LambdaCodeEnvSettingsProvider.class);
            appContext.register(LocalOnlyBackendLicenseStatusService.class);

            appContext.register(MonitoringService.class);

            appContext.refresh();

            // Added after refresh, so it applies only to beans the factory creates from here on.
            appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());

            long servicesReady = System.currentTimeMillis();
            logger.info("Services ready after " + (servicesReady - init) + "ms");

            // Init with some post-servce registration logic

            SpringUtils.getBean(StdLambdaContext.class).checkMayRun();
            LambdaServerConfig.AuditLog logConfig = SpringUtils.getBean(StdLambdaContext.class).getAuditConfig();

            // With query-call logging off in the audit config, the tracing aspect is told to skip
            // query calls.
            if (!logConfig.logQueryCalls) {
                LambdaCallTracingAspect.setIgnoredQueryCalls();
            }

            DSSMetrics.registerJVMMetrics();
		    DSSMetrics.startJMXReporter();

            startGraphiteReporterIfNeeded();

            SharedSecretUtils.getSharedSecret(true);

            // Throws NumberFormatException for a non-numeric port, handled like any other startup
            // failure.
            Integer backendPort = Integer.parseInt(System.getenv("DKU_APIMAIN_PORT"));
            logger.info("Starting on port " + backendPort);
            Server server = new Server(backendPort);

            ServletContextHandler sch = new ServletContextHandler();

            // Form bodies up to 100,000,000 bytes are accepted.
            sch.setMaxFormContentSize(100000000);
            sch.setContextPath("/");
            logger.info("Creating the dispatcher servlet");

            ServletHolder servletHolder = new ServletHolder(new DispatcherServlet(appContext));
            // Multipart parts over 10240 bytes are buffered on disk in the JVM temp dir.
            ServletUtils.addMultiPartElementConfig(servletHolder, new File(System.getProperty("java.io.tmpdir")), 10240);
            // Every path goes to the Spring dispatcher, so routing is entirely up to the
            // registered controllers.
            sch.addServlet(servletHolder, "/*");

            server.setHandler(sch);
            logger.info("Loaded the servlet");

            // new Server(port) creates one ServerConnector, so the first connector is the one
            // listening on that port.
            final ServerConnector sc = (ServerConnector) server.getConnectors()[0];
            // No idle timeout
            sc.setIdleTimeout(-1);

            // start() returns once Jetty is serving. join() then blocks the main thread until the
            // server stops.
            server.start();
            long serverStarted = System.currentTimeMillis();
            logger.info("Server started after " + (serverStarted - servicesReady) + "ms");
            server.join();
        }
        catch (Exception e) {
            logger.error("Server start failed", e);
            try {
            	JSON.prettyToFile(new SerializedError(e, true), errFile);
            } catch (Throwable t) {
            	logger.error("Can't serialize error", t);
            }

            System.exit(1);
        }
    }

    /**
     * Does nothing when graphiteCarbonServerURL is blank. Example: if getPrefix returns "p" and
     * DKU_GRAPHITE_ADDITIONAL_PREFIX is "x", metrics are reported under "p.x.apinodeserver".
     */
    private static void startGraphiteReporterIfNeeded() throws IOException {
        LambdaServerConfig lsc = SpringUtils.getBean(StdLambdaContext.class).getConfig();

        if (!StringUtils.isBlank(lsc.graphiteCarbonServerURL)) {
            String graphitePrefix = GraphiteReportingService.getPrefix(lsc.graphiteCarbonPrefix);

            if (System.getenv("DKU_GRAPHITE_ADDITIONAL_PREFIX") != null) {
                graphitePrefix += "." + System.getenv("DKU_GRAPHITE_ADDITIONAL_PREFIX");
            }

            Pair<String, Integer> hostPort = GraphiteReportingService.getUrl(lsc.graphiteCarbonServerURL);
            Graphite graphite = new Graphite(hostPort.first,  hostPort.second);
            GraphiteReporter reporter = GraphiteReporter.forRegistry(DSSMetrics.registry())
                    .prefixedWith(graphitePrefix + ".apinodeserver")
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .filter(MetricFilter.ALL)
                    .build(graphite);
            // Reports the shared metric registry every graphiteCarbonIntervalMinutes minutes, with
            // rates per second and durations in milliseconds.
            reporter.start(lsc.graphiteCarbonIntervalMinutes, TimeUnit.MINUTES);
        }
    }

}
