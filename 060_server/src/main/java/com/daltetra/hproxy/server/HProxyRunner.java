/*
 * Starts an embedded HTTP server that serves ping, Pig and Hive servlets, then prints its
 * OS-assigned port on standard output between marker lines. main wraps doMain so that any failure
 * is printed, dumped as JSON to error.json in the working directory, and ends the process with
 * status 1. doMain configures logging, registers exposition types, and builds one Context that all
 * servlets share. It also starts a watcher thread that exits the process when standard input
 * reaches end of file, then blocks until the server stops.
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
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.hproxy.server.servlets.HiveExecutorServlet;
import com.daltetra.hproxy.server.servlets.PigCheckerServlet;
import com.daltetra.hproxy.server.servlets.PingServlet;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;

public class HProxyRunner {
    public static void main(String[] args) throws IOException {
        try {
            doMain(args);
        } catch(Throwable e) {
            System.err.println("HProxy failed");
            e.printStackTrace(System.err);
            // The dump has its own try so that a failure while writing error.json is only reported
            // and System.exit(1) is still reached.
            try {
            	File runDir = new File(".").getAbsoluteFile();
            	File errorFile = new File(runDir, "error.json");
            	System.err.println("Dump error to " + errorFile.getAbsolutePath());
				JSON.prettyToFile(new SerializedError(e, true), errorFile);
            } catch(Throwable t2) {
            	System.err.println("Failed to write error file");
				t2.printStackTrace(System.err);
            }
            System.exit(1);
        }
    }

    private static void doMain(String[] args) throws Throwable {
    	// Expose the DIP_HOME environment variable as a system property
    	System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
    	
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfiguratorBase.loadMainLog4JProperties();
        
        Logger logger = Logger.getLogger(HProxyRunner.class);
        logger.info("Loading logging settings");
        
        try {
            // Files load in a fixed order: the shared dku settings, install directory before data
            // directory, then the hproxy-specific ones in the same order. Any exception in this
            // block only logs a warning and startup goes on, including a missing DKUINSTALLDIR
            // making new File throw.
            File installDir = new File(System.getenv("DKUINSTALLDIR"));
            File dataDir = new File(System.getenv("DIP_HOME"));
            MainLoggingConfiguratorBase.loadFile(DKUFileUtils.getWithin(installDir, new String[] {"resources", "logging", "dku-log4j.properties"}));
            MainLoggingConfiguratorBase.loadFile(DKUFileUtils.getWithin(dataDir, new String[] {"resources", "logging", "dku-log4j.properties"}));

            MainLoggingConfiguratorBase.loadFile(DKUFileUtils.getWithin(installDir, new String[] {"resources", "logging", "dku-hproxy-log4j.properties"}));
            MainLoggingConfiguratorBase.loadFile(DKUFileUtils.getWithin(dataDir, new String[] {"resources", "logging", "dku-hproxy-log4j.properties"}));
        } catch(Exception e) {
            logger.warn("failed to configure additional logging", e);
        }

        logger.info("Starting HProxy...");
        
        // Exposition values are read and written through ExpositionAdapter, and each META below is
        // added to ExpositionRegistry before the context is created.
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
        
        // Exit when standard input is closed (EOF)
        new Thread("stdin-watcher") {
        	{
        		// As a daemon, this thread does not keep the JVM alive after the server stops.
        		setDaemon(true);
        	}
			@Override
			public void run() {
        		try {
        			while(true) {
	        			// Each byte read is discarded; only the -1 end-of-stream result triggers
	        			// exit with status 0, while an IOException exits with status 1.
	        			int er = System.in.read();
	        			if (er == -1) {
	        				logger.warn("Standard input closed, exiting");
	        				System.exit(0);
	        			}
        			}
        		} catch(IOException e) {
        			logger.warn("Error reading standard input, exiting", e);
        			System.exit(1);
        		}
			}
        }.start();
        
        // Port 0 lets the OS choose a free port, so the real port is only known after start().
        Server server = new Server(0);
        
        ServerConnector connector = new ServerConnector(server);
        server.addConnector(connector);    
        
        ServletContextHandler sch = new ServletContextHandler();
        // Caps form content at 20 * 1000 * 1000 = 20,000,000 bytes.
        sch.setMaxFormContentSize(20 * 1000 * 1000);
        
        sch.setContextPath("/");
        server.setHandler(sch);
        
        // The ping servlet is mounted in every case, whether or not Pig or Hive is available.
        sch.addServlet(new ServletHolder(new PingServlet(ctx)), "/hproxy/*");
        
        try {
            // Pig and Hive servlets are mounted only when the context reports them available. Any
            // exception while checking or building them exits with status 1 before the server
            // starts.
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
        // The first connector's local port is read after start() because before binding it does
        // not yet hold the OS-assigned port.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        
        logger.info("Kernel started on port "+port+", registering it");
        
        // A blank line, then the port between fixed marker lines, lets a reader of standard output
        // pick out the port from other output. The flush pushes it out at once.
        System.out.println();
        System.out.println("HProxy kernel port >>>>");
        System.out.println(port);
        System.out.println("HProxy kernel port <<<<");
        System.out.flush();
        
        // Blocks the main thread; the process otherwise ends through the stdin watcher's
        // System.exit.
        server.join();
    }
}
