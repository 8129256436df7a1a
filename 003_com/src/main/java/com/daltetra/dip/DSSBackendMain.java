/*
 * Boots the backend HTTP server process. It checks the required environment variables, configures
 * logging and loads built-ins, then builds a Jetty server with a bounded thread pool and a plain
 * HTTP connector on DKU_BACKEND_PORT. When encrypted RPC is enabled, it adds a second TLS
 * connector on DKU_BACKEND_RPC_PORT. A servlet context under "/dip" gets an initializer that runs
 * DSSBackendInitializer and a websocket configurator that can drop per-message deflate. Git ignore
 * files, the shared secret, Hadoop security, JVM metrics and, optionally, Apache POI are prepared
 * before the server starts; a failed start exits with status 1, otherwise main blocks until the
 * server stops.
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
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ConnectionFactory;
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
     * Captured once, when the class is initialized, as milliseconds since the epoch, so it marks
     * process start rather than the moment the server began listening.
     */
    public static final long BACKEND_STARTUP_TIME = System.currentTimeMillis();
    static {
        System.setProperty("DIP_HOME", MockableSystem.getenv("DIP_HOME"));
    }
    private static Logger logger = Logger.getLogger("dku");

    public static void main(String[] args) throws Exception {
        // System.getenv returns null for an unset variable, and System.setProperty throws
        // NullPointerException on a null value, so a missing DIP_HOME stops startup here.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.BACKEND);
        Logger.getLogger("com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.webapp.WebAppClassLoader").setLevel(Level.INFO);

        // Both variables are checked before any network or server setup, so a misconfigured launch
        // fails with a clear message instead of a later parse error.
        if (System.getenv("DKU_BACKEND_PORT") == null) {
            throw new IllegalArgumentException("Missing DKU_BACKEND_PORT environment variable");
        }
        if (System.getenv("DKUINSTALLDIR") == null) {
            throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
        }
        // The H2 database engine reads this system property, which makes any H2 server it opens
        // listen only on the loopback interface.
        System.setProperty("h2.bindAddress", "127.0.0.1");

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.BACKEND);
        ClusterSelector.setContext(MainLoggingConfigurator.ProcessType.BACKEND);
        MainUtils.printHello("backend");

        // Debug settings and built-ins are loaded from the application parameters before anything
        // below reads those parameters or starts serving requests.
        SlowFailHang.initFromParams(DKUApp.getParams());
        BuiltinsLoader.load();

        MainLoggingConfigurator.configureLimits();

        DKUtils.startLogAppender(new PerJobBackendLoggingAppender());
        Integer backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
        RemoteRunNetworkingUtils.setServer(MainLoggingConfigurator.ProcessType.BACKEND, backendPort);
        logger.info("Starting on port " + backendPort);

        int minThreads = DKUApp.getParams().getIntParam("dku.backend.server.threadPool.minThreads", 8);
        int maxThreads = DKUApp.getParams().getIntParam("dku.backend.server.threadPool.maxThreads", 1000);
        // QueuedThreadPool takes the maximum first and the minimum second; with no parameters set,
        // the pool keeps at least 8 threads and grows to at most 1000.
        ThreadPool tp = new QueuedThreadPool(maxThreads, minThreads);
        Server server = new Server(tp);
        server.setOpenEarly(false);
        HttpConfiguration config = JettyUtils.createHttpConfiguration();

        String requestHeaderSize = DKUApp.getIniValue("server", "backend_max_request_headers_size_kb");
        if (requestHeaderSize != null) {
            // The ini value is in kilobytes and the result is in bytes. For example, "4" gives
            // 4096, which is below 8192, so a warning is logged and 8192 is used; "16" gives
            // 16384, which is kept. A non-numeric value throws NumberFormatException.
            int requestHeaderSizeKB = Integer.valueOf(requestHeaderSize) * 1024;
            if (requestHeaderSizeKB < 8192) {
                logger.warn("backend_max_request_headers_size_kb must be higher than 8KB, the configuration will be ignored ");
            }
            config.setRequestHeaderSize(Math.max(8192, requestHeaderSizeKB));
        }

        ServerConnector sc = new ServerConnector(server, new ConnectionFactory[]{new HttpConnectionFactory(config)});
        // Jetty treats a non-positive idle timeout as infinite, so connections on this port are
        // never closed for being idle.
        sc.setIdleTimeout(-1);
        sc.setPort(backendPort);
        // setConnectors replaces the whole connector list, while the encrypted connector below is
        // appended with addConnector, so both ports are served when RPC encryption is on.
        server.setConnectors(new Connector[]{sc});


        // Additional, encrypted port for encrypted RPC
        if (EncryptedRPC.enabled()) {
            HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();
            httpConfig.addCustomizer(new SecureRequestCustomizer(DKUApp.getParams().getBoolParam("sni.enabled", true)));

            HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);
            SslContextFactory.Server sslContextFactory = EncryptedRPC.getSSLContextFactoryServer();
            // The TLS factory decrypts the traffic and then hands each connection to the HTTP/1.1
            // factory named by its protocol, which is why both factories are passed to the
            // connector in that order.
            SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, http11.getProtocol());

            ServerConnector connector = new ServerConnector(server, tls, http11);
            connector.setIdleTimeout(-1);

            // This variable is only required when encrypted RPC is enabled and is not checked up
            // front; if it is unset, Integer.parseInt throws NumberFormatException.
            Integer backendRPCPort = Integer.parseInt(System.getenv("DKU_BACKEND_RPC_PORT"));
            RemoteRunNetworkingUtils.setServer(MainLoggingConfigurator.ProcessType.BACKEND, backendRPCPort);
            logger.info("Starting encrypted RPC server on port " + backendRPCPort);
            connector.setPort(backendRPCPort);

            server.addConnector(connector);
        }

        logger.info("Creating the DSS servlet context");
        ServletContextHandler sch = ServletUtils.createServletContext(500 * 1000000, "/dip");
        // The initializers are registered before the context is added to the server, because Jetty
        // runs them when the context starts during server.start().
        registerInitializer(sch);

        JettyUtils.addHandlers(server, sch);

        DSSGitUtils.generateDkuProjectsGitignore();
        SharedSecretUtils.getSharedSecret(true);

        // The global cluster is chosen under an internal admin identity, and its Hadoop settings
        // drive security initialization before any request can be handled.
        HadoopSettings hadoopSettings = new ClusterSelector(true).selectGlobal(DSSAuthCtx.internalAdminAuth()).getHadoopSettings();
        HadoopLoader.initializeSecurity(hadoopSettings, true, true);
        DSSMetrics.registerJVMMetrics();
        DSSMetrics.startJMXReporter();
        YarnClusterSSHTunnelRegistry.setLocalPort(backendPort);

        if (BuiltinsLoader.apachePoiAvailable()) {
            PoiUtils.initializePoi();
        }

        try{
            server.start();
        } catch (Exception e) {
            logger.error("Server start failed", e);
            // After the full error is logged, the cause chain is searched for an internal database
            // error so that this frequent cause stands out in the log between separator lines.
            CodedSQLException internalDBFailure = getCausedByInternalDBFailure(e);
            if(internalDBFailure != null){
                logger.error("----------------------------------------");
                logger.error("DSS INTERNAL DATABASE ERROR: "+ ExceptionUtils.getMessageWithCauses(internalDBFailure));
                logger.error("----------------------------------------");
            }
            System.exit(1);
        }

        // join blocks the main thread until the server stops; the startup notification runs only
        // after start() has returned without an exception.
        SpringUtils.onDSSStarted();
        server.join();
    }

    /**
     * Recursively walks the cause chain and returns the outermost CodedSQLException whose code is
     * ERR_MISC_EIDB, or null once the chain ends without a match.
     */
    private static CodedSQLException getCausedByInternalDBFailure(Throwable e) {
        if (e == null) return null;
        if(e instanceof CodedSQLException && ((CodedSQLException) e).getCode() == MiscCodes.ERR_MISC_EIDB) {
            return (CodedSQLException) e;
        }
        return getCausedByInternalDBFailure(e.getCause());
    }

    private static void registerInitializer(ServletContextHandler contextHandler) throws ServletException {
        // The lambda ignores the discovered classes and only runs DSSBackendInitializer against
        // the servlet context at context startup.
        contextHandler.addServletContainerInitializer((webAppInitializerClasses, servletContext) -> {
            DSSBackendInitializer initializer = new DSSBackendInitializer();
            initializer.onStartup(servletContext);
        });

        JettyWebSocketServletContainerInitializer.configure(contextHandler, (context, container) -> {
            WebSocketComponents components = WebSocketServerComponents.getWebSocketComponents(contextHandler);
            // Deflate compression stays enabled by default. Only the value "false", in any letter
            // case, removes the extension from the registry; any other value keeps it.
            String opt = DKUApp.getIniValue("server", "websocket_permessage_deflate", "true");
            if ("false".equalsIgnoreCase(opt)) {
                components.getExtensionRegistry().unregister("permessage-deflate");
            }
        });
    }
}
