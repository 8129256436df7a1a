/*
 * Starts the event server process. It sets DIP_HOME, configures logging, checks the required
 * environment variables and loads builtins. It then builds a Spring context with the services the
 * event handlers need and runs a Jetty server that exposes the event, configuration and stats
 * servlets. The configuration and stats servlets autowire themselves from Spring in their
 * constructors, so the servlets are created only after the context is refreshed. main blocks in
 * server.join(); any exception during startup is logged and ends the process with exit code 1.
 */
package com.daltetra.dip.eventserver;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.NoopFutureKernelsManager;
import com.daltetra.dip.license.DKULicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.UserBasicService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.DKUNoGitTransactionService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dip.variables.BackendVariablesService;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class EventServerMain {
	static {
		// DIP_HOME must be set before the logger is created
		System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
	}

    private static Logger logger = Logger.getLogger("dku");

	public static void main(String [] args) throws Exception {

		System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));

		ApplicationConfigurator.autoconfigure();

		// Note that for now logging starts *after* autoconfigure so it could miss stuff
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.EVENTSERVER);
        DKUApp.setProcessType(MainLoggingConfigurator.ProcessType.EVENTSERVER);

        // Start time for the "Services ready after" figure logged once the context is refreshed.
        long init = System.currentTimeMillis();
        try {

            // Both checks run before any service is created. A missing variable throws inside the
            // try, so it ends as "Server start failed" and exit code 1.
            if (null == System.getenv("DKU_EVENTSERVER_PORT") ) {
                throw new IllegalArgumentException("Missing DKU_EVENTSERVER_PORT environment variable");
            }

            if (null == System.getenv("DKUINSTALLDIR")) {
                throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
            }

            MainLoggingConfigurator.configureLimits();

            MainUtils.printHello("eventserver");

            BuiltinsLoader.load();

            DKUtils.forceInit(FormatParams.class);
            ScriptStep.loadClass();

            logger.info("Initial load complete");

            // try-with-resources closes the context only when server.join() returns or an
            // exception escapes, so the beans live as long as the server runs.
            try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
                // register only records classes; instances are created at refresh. Every
                // @Autowired field in ProcessingQueue and the servlets must be satisfied by these
                // registrations.
                appContext.register(SpringUtils.class);
                appContext.register(ProcessingQueue.class);
                appContext.register(AuthCtxCreationService.class);
                appContext.register(FutureService.class);
                appContext.register(NoopFutureKernelsManager.class);
                appContext.register(AchievementsService.class);
                appContext.register(PubSubService.class);
                appContext.register(DKUNoGitTransactionService.class);
                appContext.register(DKULicenseStatusService.class);
                appContext.register(BackendVariablesService.class);
                appContext.register(ScenarioRunContext.class);

                appContext.register(RegularPasswordEncryptionService.class);
                appContext.register(SharedSecretAuthService.class);
                appContext.register(FilesBasedConnectionsDAO.class);
                appContext.register(GeneralSettingsDAO.class);
                appContext.register(FilesBasedUsersDAO.class);
                appContext.register(UserBasicService.class);

                appContext.register(NodesDirectoryService.class);
                appContext.register(CredentialsService.class);

                appContext.register(AWSClientBrokerService.class);

                // refresh creates the singletons and runs @PostConstruct methods.
                // ProcessingQueue.init therefore loads the stored settings and starts its handler
                // threads here, and a failure there throws out of refresh into the outer catch.
                appContext.refresh();

                long servicesReady = System.currentTimeMillis();
                logger.info("Services ready after " + (servicesReady - init) + "ms");

                // The hook is registered after refresh because it looks ProcessingQueue up through
                // SpringUtils. On JVM shutdown it sets the queue's stop flag and waits for each
                // handler thread, and each thread shuts down its processor before ending.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                	@Override
                	public void run() {
                		logger.info("Event server shutdown requested, shutting down event handlers");
                		SpringUtils.getBean(ProcessingQueue.class).shutdown();
                	}
                });

                DSSMetrics.registerJVMMetrics();
                DSSMetrics.startJMXReporter();

                // Called before the server starts, so it completes before any request is served.
                SharedSecretUtils.getSharedSecret(true);

                // parseInt throws NumberFormatException for a non-numeric value, and the outer
                // catch handles it like any other startup failure.
                Integer backendPort = Integer.parseInt(System.getenv("DKU_EVENTSERVER_PORT"));

                logger.info("Starting on port " + backendPort);
                // Server(int) creates its own connector; setConnectors below replaces it with one
                // built from JettyUtils' HTTP configuration on the same port.
                Server server = new Server(backendPort);

                HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();

                HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);

                ServerConnector connector = new ServerConnector(server, new ConnectionFactory[] { http });
                connector.setIdleTimeout(-1);
                connector.setPort(backendPort);

                server.setConnectors(new ServerConnector[] { connector });


                // Add the servlets
                ServletContextHandler sch = ServletUtils.createServletContext(100000000, "/");

                logger.info("Creating the servlets");
                sch.addServlet(new ServletHolder(new EventServlet()), "/events/*");
                sch.addServlet(new ServletHolder(new ConfigurationServlet()), "/configure/*");
                sch.addServlet(new ServletHolder(new StatsServlet()), "/stats/*");

                JettyUtils.addHandlers(server, sch);

                logger.info("Loaded the servlets");

                // start binds the port. A failure here, such as a port already in use, reaches the
                // outer catch.
                server.start();

                long serverStarted = System.currentTimeMillis();
                // This figure measures from services ready to server started, not from process
                // start.
                logger.info("Server started after " + (serverStarted - servicesReady) + "ms");

                // Blocks the main thread until the server stops; only then does the Spring context
                // close.
                server.join();
            }

        } catch (Exception e) {
            logger.error("Server start failed", e);
            System.exit(1);
        }

	}
}
