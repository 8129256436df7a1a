/*
 * Starts the proxy process: main runs doMain and turns any Throwable into a stack trace on stderr,
 * an error.json in the working directory and exit code 1. doMain configures logging, registers
 * exposition types with JSON and the registry, and builds the Context. It then starts a daemon
 * thread that ends the process when standard input closes. The server exposes a ping servlet, plus
 * Pig and Hive servlets only when the Context reports them available, on a port chosen at start.
 * It reports that port and DKU_HPROXY_ID to the local backend and blocks until the server stops.
 */
package com.daltetra.hproxy.server;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exposition.ArbitraryYamlExposition;
import com.daltetra.dip.exposition.ClusterIPExposition;
import com.daltetra.dip.exposition.DockerDirectExposition;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionAdapter;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.exposition.GKEIngressExposition;
import com.daltetra.dip.exposition.IngressExposition;
import com.daltetra.dip.exposition.LoadBalancerExposition;
import com.daltetra.dip.exposition.LocalProcessExposition;
import com.daltetra.dip.exposition.NginxIngressExposition;
import com.daltetra.dip.exposition.NodePortExposition;
import com.daltetra.dip.exposition.PortForwardExposition;
import com.daltetra.dip.logging.MainLoggingConfiguratorBase;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Connector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;
import com.daltetra.hproxy.server.servlets.HiveExecutorServlet;
import com.daltetra.hproxy.server.servlets.PigCheckerServlet;
import com.daltetra.hproxy.server.servlets.PingServlet;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class HProxyRunner {
    /**
     * Catching Throwable covers Errors as well as exceptions; the nested try keeps a failure while
     * writing error.json from skipping the exit(1).
     */
    public static void main(String[] args) throws IOException {
        try {
            doMain(args);
        } catch (Throwable e) {
            System.err.println("HProxy failed");
            e.printStackTrace(System.err);
            try {
                File runDir = new File(".").getAbsoluteFile();
                File errorFile = new File(runDir, "error.json");
                System.err.println("Dump error to " + errorFile.getAbsolutePath());
                JSON.prettyToFile(new SerializedError(e, true), errorFile);
            } catch (Throwable e2) {
                System.err.println("Failed to write error file");
                e2.printStackTrace(System.err);
            }
            System.exit(1);
        }
    }
    
    private static void doMain(String[] args) throws Throwable {
    	// System.setProperty throws NullPointerException when DIP_HOME is unset, so a missing
    	// variable fails here and is reported through main's error file.
    	System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfiguratorBase.loadMainLog4JProperties();
        Logger logger = Logger.getLogger(HProxyRunner.class);

        logger.info("Loading logging settings");
        // The four files load in a fixed order: install directory before data directory, and
        // general settings before the hproxy-specific ones. The first exception skips the
        // remaining files and is only logged as a warning.
        try {
            File installDir = new File(System.getenv("DKUINSTALLDIR"));
            File dataDir = new File(System.getenv("DIP_HOME"));
    
            MainLoggingConfiguratorBase.loadFile(DKUFileUtils.getWithin(installDir, "resources", "logging", "dku-log4j.properties"));
            MainLoggingConfiguratorBase.loadFile(DKUFileUtils.getWithin(dataDir, "resources", "logging", "dku-log4j.properties"));
    
            MainLoggingConfiguratorBase.loadFile(DKUFileUtils.getWithin(installDir, "resources", "logging", "dku-hproxy-log4j.properties"));
            MainLoggingConfiguratorBase.loadFile(DKUFileUtils.getWithin(dataDir, "resources", "logging", "dku-hproxy-log4j.properties"));
        } catch (Exception e) {
            logger.warn("failed to configure additional logging", e);
        }

        logger.info("Starting HProxy...");

        // The adapter and exposition metadata are registered before Context.create, which parses
        // the cluster settings file with JSON.
        JSON.registerAdapter(Exposition.class, ExpositionAdapter.INSTANCE);
        
        ExpositionRegistry.register(LocalProcessExposition.META);
        ExpositionRegistry.register(DockerDirectExposition.META);
        ExpositionRegistry.register(PortForwardExposition.META);
        ExpositionRegistry.register(LoadBalancerExposition.META);
        ExpositionRegistry.register(IngressExposition.META);
        ExpositionRegistry.register(GKEIngressExposition.META);
        ExpositionRegistry.register(NginxIngressExposition.META);
        ExpositionRegistry.register(ClusterIPExposition.META);
        ExpositionRegistry.register(NodePortExposition.META);
        ExpositionRegistry.register(ArbitraryYamlExposition.META);
        

        logger.info("Initialize context");
        final Context ctx = Context.create();
        
        // Daemon, so it never keeps the JVM alive by itself. It reads and discards bytes until
        // read returns -1 at end of stream, then exits with 0. A read error exits with 1. Closing
        // this process's standard input is therefore enough to stop it.
        Thread thread = new Thread("stdin-watcher") {
            {
                setDaemon(true);
            }
            public void run() {
                try { 
                    while (true) {
                        int quitCode = System.in.read();
                        if (quitCode == -1) {
                            logger.warn("Standard input closed, exiting");
                            System.exit(0);
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Error reading standard input, exiting", e);
                    System.exit(1);
                }
            }
            
        };
        thread.start();
        
        // Port 0 asks the OS for a free port; the actual one is known only after server.start(),
        // through getLocalPort below.
        Server server = new Server(0);
        HttpConfiguration httpConfig=  JettyUtils.createHttpConfiguration();
        HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);
        ServerConnector connector = new ServerConnector(server, http);
        connector.setIdleTimeout(-1);
        server.setConnectors(new ServerConnector[] { connector });

        ServletContextHandler sch = ServletUtils.createServletContext(200000000, "/");
        JettyUtils.addHandlers(server, sch);

        // Ping is registered unconditionally, so the server answers under /hproxy/ even when
        // neither Pig nor Hive is available.
        sch.addServlet(new ServletHolder(new PingServlet(ctx)), "/hproxy/*");

        // A servlet constructor failure logs and exits with 1 here directly, without main's stack
        // trace dump and error.json.
        try {
        	if (ctx.isPigAvailable()) {
        		logger.info("HProxy-Pig servlet initialized");
        		sch.addServlet(new ServletHolder(new PigCheckerServlet(ctx)), "/pig/*");
        	} else {
        		logger.warn("HProxy-Pig servlet not started because Pig is not available");
        	}
        	if (ctx.isHiveAvailable()) {
        		logger.info("HProxy-Hive servlet initialized");
        		sch.addServlet(new ServletHolder(new HiveExecutorServlet(ctx)), "/hive/*");
        	} else {
        		logger.warn("HProxy-Hive servlet not started because Hive is not available");
        	}
        } catch(Exception e) {
    		logger.error("Servlet creation failed, killing hproxy", e);
    		System.exit(1);        	
        }
        
        server.start();
        
        // Read only after start(); before that the connector has no bound port.
        int port = connector.getLocalPort();
        logger.info("Kernel started on port " + port + ", registering it");
        
        // May be null if DKU_HPROXY_ID is unset; it is passed as-is alongside the port.
        String kernelId = System.getenv("DKU_HPROXY_ID");
        
        // The client is closed by try-with-resources. Any exception while registering is logged at
        // info level and exits with 1, so the process does not keep serving unregistered.
        try (LocalBackendPrivilegedIntercomAPIClient client = new LocalBackendPrivilegedIntercomAPIClient()) {
            client.postFormToJSON("dip/api/pintercom/recipes/hive-kernel-register", Void.class, "kernelId", kernelId, "port", Integer.toString(port));
        } catch (Exception e) {
            logger.info("Registration failed, aborting", e);
            System.exit(1);
        }

        // Blocks the main thread until the server stops; the stdin watcher's System.exit can end
        // the process while this waits.
        server.join();
    }
}
