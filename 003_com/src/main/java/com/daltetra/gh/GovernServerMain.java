/*
 * Starts the governance server as a standalone process with an embedded Jetty server. main
 * configures the application and logging from environment variables and loads built-ins. It then
 * builds a thread pool, an HTTP connector and a servlet context under /dip, whose container
 * initializer runs GHBackendInitializer to set up Spring. It fetches the shared secret and starts
 * metrics before starting the server, then notifies Spring and blocks until the server stops.
 */
package com.daltetra.gh;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.MockableSystem;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Connector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.thread.QueuedThreadPool;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.thread.ThreadPool;
import com.daltetra.gh.remoterun.RemoteRunNetworkingUtils;

import jakarta.servlet.ServletException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The main class to launch Daltetra Governance server
 */
public class GovernServerMain {

    /**
     * Captured during class initialization, before main runs; the dispatcher context logs its
     * startup time relative to this value.
     */
    public static final long BACKEND_STARTUP_TIME = System.currentTimeMillis();

    // Expose DIP_HOME as a system property as early as class loading
    static {
    	System.setProperty("DIP_HOME", MockableSystem.getenv("DIP_HOME"));
    }

    private static Logger logger = Logger.getLogger("dku");

	public static void main(String[] args) throws Exception {
		System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));

		// DIP_HOME will have been set using env var if needed
		ApplicationConfigurator.autoconfigure();

		// Prepare loggers
		MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.GOVERN);

        Logger.getLogger("com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.webapp.WebAppClassLoader").setLevel(Level.INFO);

		// Both variables are checked only after autoconfigure and logging setup, so a missing one
		// fails main with an exception once the loggers exist.
		if (System.getenv("DKU_GOVERNSERVER_PORT") == null) {
			throw new IllegalArgumentException("Missing DKU_GOVERNSERVER_PORT environment variable");
		}

		if (System.getenv("DKUINSTALLDIR") == null) {
			throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
		}
		ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.GOVERN);


		MainUtils.printHello("governserver");
		BuiltinsLoader.load();
		MainLoggingConfigurator.configureLimits();

		// jetty port
		final Integer backendPort = Integer.parseInt(System.getenv("DKU_GOVERNSERVER_PORT"));
		RemoteRunNetworkingUtils.setServer(MainLoggingConfigurator.ProcessType.GOVERN, backendPort);

		logger.info("Starting on port " + backendPort);
		
		int minThreads = DKUApp.getParams().getIntParam("dku.governserver.server.threadPool.minThreads", 8);
		int maxThreads = DKUApp.getParams().getIntParam("dku.governserver.server.threadPool.maxThreads", 400);
		// QueuedThreadPool takes the maximum first and the minimum second; with no parameters set,
		// the pool holds 8 to 400 threads.
		ThreadPool tp = new QueuedThreadPool(maxThreads, minThreads);
		final Server server = new Server(tp);
		// With openEarly false, the connector's port is opened only after the handlers have
		// started, not before.
		server.setOpenEarly(false);
		HttpConfiguration config = JettyUtils.createHttpConfiguration();
		String requestHeaderSize = DKUApp.getIniValue("server","backend_max_request_headers_size_kb");
		if(requestHeaderSize != null) {
			// The ini value is in kilobytes and becomes bytes: 4 gives 4096, below the 8192 floor,
			// so a warning is logged and 8192 is used, while 16 gives 16384. A non-numeric value
			// makes Integer.valueOf throw and stops startup.
			int requestHeaderSizeKB = Integer.valueOf(requestHeaderSize) * 1024;
			// set the request header size to a minimum of 8KB
			if ( requestHeaderSizeKB < 8192) logger.warn("backend_max_request_headers_size_kb must be higher than 8KB, the configuration will be ignored ");
			config.setRequestHeaderSize(Math.max(8192, requestHeaderSizeKB));
		}

		ServerConnector sc = new ServerConnector(server, new HttpConnectionFactory(config));
		// If -1, no timeout is used and incoming connections are never closed because they are idle
    	sc.setIdleTimeout(-1);
    	sc.setPort(backendPort);
		server.setConnectors(new Connector[]{ sc });

    	logger.info("Creating the Daltetra Govern servlet context");
		final ServletContextHandler sch = ServletUtils.createServletContext(500_000_000, "/dip");

		// The initializer is only registered here; it runs when the context handler starts during
		// server.start.
		registerInitializer(sch);

		JettyUtils.addHandlers(server, sch);

        // Retrieve the shared secret very early
        SharedSecretUtils.getSharedSecret(true);

        DSSMetrics.registerJVMMetrics();
        DSSMetrics.startJMXReporter();

        // Start the server
        try {
            // Starting the server starts the servlet context, which runs GHBackendInitializer and
            // refreshes both Spring contexts; any failure is logged and ends the process with exit
            // status 1.
            server.start();
        } catch (Exception e) {
            logger.error("Server start failed", e);
            System.exit(1);
        }

        // Notify spring that DSS has started
        SpringUtils.onDSSStarted();

		server.join();
	}

    private static void registerInitializer(final ServletContextHandler contextHandler) throws ServletException {
      // The set of initializer classes passed in is ignored; a new GHBackendInitializer receives
      // the servlet context directly.
      contextHandler.addServletContainerInitializer((webAppInitializerClasses, servletContext) -> {
    	  GHBackendInitializer initializer = new GHBackendInitializer();
    	  initializer.onStartup(servletContext);
      });
    }
}
