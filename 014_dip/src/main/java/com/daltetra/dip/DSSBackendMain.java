/*
 * Starts the backend process and blocks until its Jetty server stops. It configures the
 * application and logging from the environment, then checks the required variables. It builds a
 * server with a plain HTTP connector on DKU_BACKEND_PORT and, when encrypted RPC is enabled, a TLS
 * connector on DKU_BACKEND_RPC_PORT. The servlet context at /dip runs DSSBackendInitializer and
 * websocket setup when started. Git lock recovery, shared secret, Hadoop security, metrics and POI
 * setup run before server.start. If start fails, internal-database errors found in the cause chain
 * are highlighted and the process exits with status 1. On success, SpringUtils is notified and
 * main joins the server.
 */
package com.daltetra.dip;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.dataflow.jobrunner.PerJobBackendLoggingAppender;
import com.daltetra.dip.debugging.SlowFailHang;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.yarnaware.YarnClusterSSHTunnelRegistry;
import com.daltetra.dip.transactions.git.jgit.DSSGitUtils;
import com.daltetra.dip.transactions.git.jgit.GitIndexLockStartupRecovery;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Connector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.SecureRequestCustomizer;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.SslConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.ssl.SslContextFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.thread.QueuedThreadPool;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.thread.ThreadPool;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.core.WebSocketComponents;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.core.server.WebSocketServerComponents;

import jakarta.servlet.ServletException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DSSBackendMain {
    /**
     * Captured when the class is initialized, before main runs, so it marks process start rather
     * than server readiness.
     */
    public static final long BACKEND_STARTUP_TIME = System.currentTimeMillis();

    static {
        // Runs at class initialization, before main. System.setProperty throws
        // NullPointerException for a null value, so a missing DIP_HOME fails class loading.
        System.setProperty("DIP_HOME", MockableSystem.getenv("DIP_HOME"));
    }

    private static Logger logger = Logger.getLogger("dku");
    public static void main(String args[]) throws Exception {
        // Sets the property again from the real environment, overwriting the value taken through
        // MockableSystem; the same null rule applies.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        ApplicationConfigurator.autoconfigure();

        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.BACKEND);
        Logger.getLogger("com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.webapp.WebAppClassLoader").setLevel(Level.INFO);

        // autoconfigure silently does nothing without DKUINSTALLDIR, so these checks are where
        // missing variables become a startup error.
        if (System.getenv("DKU_BACKEND_PORT") == null) {
            throw new IllegalArgumentException("Missing DKU_BACKEND_PORT environment variable");
        }
        if (System.getenv("DKUINSTALLDIR") == null) {
            throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
        }
        // Confines H2 database servers started in this JVM to the loopback interface.
        System.setProperty("h2.bindAddress", "127.0.0.1");

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.BACKEND);
        ClusterSelector.setContext(MainLoggingConfigurator.ProcessType.BACKEND);

        MainUtils.printHello("backend");

        SlowFailHang.initFromParams(DKUApp.getParams());
        BuiltinsLoader.load();
        MainLoggingConfigurator.configureLimits();

        DKUtils.startLogAppender(new PerJobBackendLoggingAppender());

        // parseInt throws NumberFormatException on a non-numeric value; no range check is made
        // here.
        Integer backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
        RemoteRunNetworkingUtils.setServer(MainLoggingConfigurator.ProcessType.BACKEND, backendPort);
        logger.info("Starting on port " + backendPort);
        
        int threadPoolMinThreads = DKUApp.getParams().getIntParam("dku.backend.server.threadPool.minThreads", 8);
        int threadPoolMaxThreads = DKUApp.getParams().getIntParam("dku.backend.server.threadPool.maxThreads", 1000);
        // QueuedThreadPool takes (max, min); defaults give between 8 and 1000 threads.
        ThreadPool tp = new QueuedThreadPool(threadPoolMaxThreads, threadPoolMinThreads);

        Server server = new Server(tp);
        server.setOpenEarly(false);

        // we keep a minimum of 8k but the "backend_max_request_headers_size_kb" end-user config can raise this value
        HttpConfiguration config = JettyUtils.createHttpConfiguration();
        String max_request_headers_size_kb = DKUApp.getIniValue("server", "backend_max_request_headers_size_kb");

        if (max_request_headers_size_kb != null) {

            // The ini value is in KB, so "16" gives 16384 bytes. "4" gives 4096, which logs the
            // warning and is raised to 8192 by Math.max. A non-numeric value throws
            // NumberFormatException.
            int max = (Integer.valueOf(max_request_headers_size_kb)) * 1024;
            if (max < 8192) {
                logger.warn("backend_max_request_headers_size_kb must be higher than 8KB, the configuration will be ignored ");
            }

            config.setRequestHeaderSize(Math.max(8192, max));
        }

        ServerConnector sc = new ServerConnector(server, new HttpConnectionFactory(config));
        sc.setIdleTimeout(-1); // disabling Jetty idle timeout so that request can hang forever if needed
        sc.setPort(backendPort);
        server.setConnectors(new Connector[] { sc });

        // DKU_BACKEND_RPC_PORT is only read here; if it is unset, parseInt(null) throws
        // NumberFormatException and startup aborts.
        if (EncryptedRPC.enabled()) { // create secure HTTP connections for encrypted RPC
            HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();
            // SNI checking defaults to on unless the sni.enabled param is false.
            httpConfig.addCustomizer(new SecureRequestCustomizer(DKUApp.getParams().getBoolParam("sni.enabled", true)));

            HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);
            SslContextFactory.Server sslContextFactory = EncryptedRPC.getSSLContextFactoryServer();

            // The TLS factory is chained to http11 by protocol name, so decrypted bytes are handed
            // to the HTTP/1.1 factory.
            SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, http11.getProtocol());

            ServerConnector connector = new ServerConnector(server, tls, http11);
            connector.setIdleTimeout(-1); // disabling Jetty idle timeout so
                                          // that request can hang forever if
                                          // needed

            Integer backendPort2 = Integer.parseInt(System.getenv("DKU_BACKEND_RPC_PORT"));
            RemoteRunNetworkingUtils.setServer(MainLoggingConfigurator.ProcessType.BACKEND, backendPort2);
            logger.info("Starting encrypted RPC server on port " + backendPort2);

            connector.setPort(backendPort2);
            server.addConnector(connector);
        }

        logger.info("Creating the DSS servlet context");
        ServletContextHandler sch = ServletUtils.createServletContext(500000000, "/dip");
        registerInitializer(sch);
        JettyUtils.addHandlers(server, sch);

        // These run before server.start, so git lock recovery, gitignore regeneration and the
        // shared secret are in place before any request is accepted.
        GitIndexLockStartupRecovery.recoverAtBackendStartup();
        DSSGitUtils.generateDkuProjectsGitignore(); // Regenerate gitignore
        SharedSecretUtils.getSharedSecret(true);

        // Hadoop security is initialized from the global cluster selection under the internal
        // admin context.
        HadoopSettings hset = new ClusterSelector(true).selectGlobal(DSSAuthCtx.internalAdminAuth()).getHadoopSettings();
        HadoopLoader.initializeSecurity(hset, true, true);
        DSSMetrics.registerJVMMetrics();
        DSSMetrics.startJMXReporter();
        // The tunnel registry gets the plain HTTP port, not the encrypted RPC port.
        YarnClusterSSHTunnelRegistry.setLocalPort(backendPort);
        if (BuiltinsLoader.apachePoiAvailable()) {
            PoiUtils.initializePoi();
        }

        try {
            server.start();
        }
        catch (Exception e) {
            logger.error("Server start failed", e);
            // The full exception is already logged; this adds a banner only when an
            // internal-database error code appears somewhere in the cause chain.
            CodedSQLException ce = getCausedByInternalDBFailure(e);
            if (ce != null) {
                logger.error("----------------------------------------");
                logger.error("DSS INTERNAL DATABASE ERROR: " + ExceptionUtils.getMessageWithCauses(ce));
                logger.error("----------------------------------------");
            }

            System.exit(1);
        }
        // Reached only when start succeeded, since the failure path exits.
        SpringUtils.onDSSStarted();

        // Blocks the main thread until the server stops.
        server.join();
    }

    /**
     * Walks the cause chain recursively and returns the first CodedSQLException coded
     * ERR_MISC_EIDB, or null once the chain ends.
     */
    private static CodedSQLException getCausedByInternalDBFailure(Throwable t) {
        if (t == null) return null;

        if (t instanceof CodedSQLException && ((CodedSQLException)t).getCode() == MiscCodes.ERR_MISC_EIDB) {
            return (CodedSQLException) t;
        }

        return getCausedByInternalDBFailure(t.getCause());
    }

    private static void registerInitializer(ServletContextHandler contextHandler) throws ServletException {
        // The container initializer runs DSSBackendInitializer.onStartup when the context starts;
        // the supplied initializer classes are ignored.
        contextHandler.addServletContainerInitializer((webAppInitializerClasses, servletContext) -> {
            DSSBackendInitializer initializer = new DSSBackendInitializer();
            initializer.onStartup(servletContext);
        });
        JettyWebSocketServletContainerInitializer.configure(contextHandler, (context, container) -> {
            WebSocketComponents components = WebSocketServerComponents.getWebSocketComponents(contextHandler);

            String opt = DKUApp.getIniValue("server", "websocket_permessage_deflate", "true");

            // permessage-deflate is unregistered only for the ini value "false", in any case; the
            // default "true" or any other value keeps it.
            if ("false".equalsIgnoreCase(opt)) {
                components.getExtensionRegistry().unregister("permessage-deflate");
            }
        });
    }
}
