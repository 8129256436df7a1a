package com.daltetra.dip.dataflow.kernel.slave;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.dataflow.JobKernelUtils;
import com.daltetra.dip.dataflow.jobrunner.PerJobLoggingAppender;
import com.daltetra.dip.debugging.SlowFailHang;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.io.DockerSimplePythonKernel;
import com.daltetra.dip.io.KubernetesSimplePythonKernel;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.yarnaware.YarnClusterSSHTunnelRegistry;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SystemUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;

import jakarta.servlet.http.HttpServlet;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DSSJobKernelMain {

    /**
     * The per-job appender takes the conversion pattern of the root logger's PatternLayout
     * appender; if several exist the last one wins, and with none the default pattern stays.
     */
    private static void setupJobLogging() {
        PerJobLoggingAppender app = new PerJobLoggingAppender(false);
        String pattern = "%-4r [%t] %-5p %c %x - %m%n";
        Enumeration<Appender> attachedAppendersEnum = Logger.getRootLogger().getAllAppenders();
        while (attachedAppendersEnum.hasMoreElements()) {
            Appender existingAppenders = attachedAppendersEnum.nextElement();
            if (existingAppenders.getLayout() != null && existingAppenders.getLayout() instanceof PatternLayout) {
                PatternLayout pa = (PatternLayout) existingAppenders.getLayout();
                pattern = pa.getConversionPattern();
            }
        }
        app.setLayout(new PatternLayout(pattern));
        Logger.getRootLogger().addAppender(app);
        // The three kernel loggers get the appender directly as well as root, since a logger with
        // additivity off would not pass its events to root's appenders.
        LocalSimplePythonKernel.loggerNotAdditive.addAppender(app);
        DockerSimplePythonKernel.loggerNotAdditive.addAppender(app);
        KubernetesSimplePythonKernel.loggerNotAdditive.addAppender(app);
    }

    /**
     * @param args
     *            args[0] is the ID of the job kernel, used for communication with master via API;
     *            args[1] is a comma-separated list of flags defining what tasks should be executed during the preloading
     */
    public static void main(String[] args) {
        SystemUtils.runAndExitIfExceptionIsThrown(() -> {
            try {
                runJekServer(args);
            } catch (Throwable t) {
                // sneakyThrow lets any Throwable, checked or not, cross the lambda unchanged so
                // the outer runner sees the original exception.
                throw sneakyThrow(t);
            }
        });
    }

    public static void runJekServer(String[] args) throws Exception {
        // If DIP_HOME is not in the environment, getenv returns null and System.setProperty throws
        // NullPointerException, failing startup.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));

        ApplicationConfigurator.autoconfigure();

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.JEK);
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.JEK);
        ClusterSelector.setContext(MainLoggingConfigurator.ProcessType.JEK);
        SlowFailHang.initFromParams(DKUApp.getParams());
        System.setProperty("h2.bindAddress", "127.0.0.1");

        // args needs at least two elements; with fewer, this throws ArrayIndexOutOfBoundsException
        // before the server starts.
        String id = args[0];
        String enabledPreloadFlags = args[1];

        logger.info("Job kernel " + id + " starting, process: " + ManagementFactory.getRuntimeMXBean().getName());

        setupJobLogging();

        // Startup tasks run on a pool of N threads instead of sequentially
        int initThreadPoolSize = DKUApp.<Integer>getProperty("dku.jek.initThreadPool.size", 10);
        // The executor is closed when this block ends, before the stdin watcher and the server
        // start. Tasks submitted after waitFutures are not awaited by that call.
        try (DKUExecutors.DKUExecutor executorService = new DKUExecutors.DKUExecutor(initThreadPoolSize, "runJEKStartupExecutor", "runJEKStartup-%d", 60000)) {
            // The delay defaults to 0 and is passed to BuiltinsLoader.load along with the pool.
            int jarsParsingDelayForTestMs = DKUApp.<Integer>getProperty("dku.jek.forTest.builtinsLoader.startupDelayMs", 0);
            BuiltinsLoader.load(executorService, jarsParsingDelayForTestMs);
            AnnotationConfigApplicationContext appContext = CLISetup.doJEKSetup();

            // BuiltinsLoader and setup tasks must finish before the context refresh, which may
            // depend on what they load.
            executorService.waitFutures(); // wait for the startup tasks submitted so far

            logger.info("Spring beans initialized, refreshing AppContext");

            CLISetup.refreshAppContext(appContext);

            logger.info("AppContext refreshed, starting server");

            PluginsLoadService pluginsLoadService = SpringUtils.getBean(PluginsLoadService.class);
            // Plugins load on the same pool, concurrently with the tasks submitted below.
            pluginsLoadService.loadPluginsAsync(executorService);

            executorService.submit((Runnable) MainLoggingConfigurator::configureLimits);
            // Load hadoop taskJVM security stuff in a separate thread to avoid blocking
            executorService.submit(() -> {
                try {
                    // The IOException is wrapped because a Runnable cannot throw checked
                    // exceptions.
                    HadoopSettings hs = new ClusterSelector().selectGlobal(DSSAuthCtx.internalAdminAuth()).getHadoopSettings();
                    HadoopLoader.initializeSecurity(hs, true, false);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // Initialize POI in another background thread
            executorService.submit(() -> {
                // POI is initialized only when BuiltinsLoader reports it available.
                if (BuiltinsLoader.apachePoiAvailable()) {
                    PoiUtils.initializePoi();
                }
            });
        }

        // Look for process death
        new Thread("stdin-watcher") {
            {
                // As a daemon, this thread does not keep the JVM alive on its own.
                setDaemon(true);
            }

            @Override
            public void run() {
                while (true) {
                    try {
                        // read blocks; -1 means end of stream, so the process exits with status 0,
                        // while a read error exits with status 1.
                        int r = System.in.read();
                        if (r == -1) {
                            logger.warn("Standard input closed, exiting");
                            System.exit(0);
                        }
                    } catch (IOException e) {
                        logger.warn("Error reading standard input, exiting", e);
                        System.exit(1);
                        return;
                    }
                }
            }
        }.start();

        // Each call builds a new KernelServlet holding the shared secret, which lets the server
        // factory create the servlet when it needs one.
        Supplier<HttpServlet> servletProducer = () -> new KernelServlet(SharedSecretUtils.getSharedSecret(false));

        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        Server server = null;
        // Candidates are tried in order and the first server that starts is kept. Start failures
        // that are IOExceptions, which include BindException, are logged and the next port is
        // tried. If none works, a BindException names the range bounds.
        if (dssPortRange.enabled) {
            assert(dssPortRange.isValid()): "Port range not defined properly";
            boolean portFound = false;
            for (int portCandidate : dssPortRange.getRange()) {
                server = JobKernelUtils.createServerWithServlet(portCandidate, servletProducer, "/kernel/*");
                try {
                    server.start();
                    portFound = true;
                    break;
                } catch (IOException e) {
                    logger.info(String.format("Task can't use port %d", portCandidate), e);
                }
            }
            if (!portFound) {
                throw new BindException(String.format("Task failed to find usable port in range [%d, %d]",
                        dssPortRange.start, dssPortRange.end));
            }
        } else {
            // Port 0 lets the operating system pick a free port.
            server = JobKernelUtils.createServerWithServlet(0, servletProducer, "/kernel/*");
            server.start();
        }

        // The real bound port is read from the first connector, so with port 0 this is the port
        // the system chose.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        host = RemoteRunNetworkingUtils.getBackendHost();
        RemoteRunNetworkingUtils.setServer(MainLoggingConfigurator.ProcessType.JEK, port);
        YarnClusterSSHTunnelRegistry.setLocalPort(port);

        logger.info("Kernel JEK started on port " + port + ", registering it");
        try {
            LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();
            int ownPid = DKUtils.getOwnPid();
            logger.info("Kernel's JVM pid is " + ownPid);
            // The backend learns the kernel id, port and JVM pid here; any failure exits with
            // status 1, so an unregistered kernel never keeps running.
            apiClient.postFormToJSON("/dip/api/pintercom/jobs/kernel-register", Void.class, "kernelId", id, "port", port, "jvmPID", ownPid);
            apiClient.close();
            logger.info("Registration OK, kernel is now ready");
        } catch (Exception e) {
            logger.info("Registration failed, aborting", e);
            System.exit(1);
        }

        // Preloading runs only after registration. An empty flags string gives an empty list,
        // since StringUtils.split returns an empty array for it.
        JobKernelUtils.<String>preloadStuffWithExpensiveInitsAfterServerIsReady(Arrays.asList(StringUtils.split(enabledPreloadFlags, ",")));

        // join blocks the main thread until the server stops.
        server.join();
    }

    /**
     * 0 marks "not started", and getKernelPort throws in that state.
     */
    private static int port = 0;

    public static int getKernelPort() {
        if (port == 0)
            throw new RuntimeException("You're not in a JEK, or the JEK has not been correctly initialized");
        return port;
    }
    /**
     * Sets the port directly, so getKernelPort works without running runJekServer.
     */
    public static void setPortDEBUGONLY(int _port) {port = _port;}

    /**
     * Unlike the port, the host has a usable default, so getKernelHost throws only when it has
     * been set blank.
     */
    private static String host = "127.0.0.1";

    public static String getKernelHost() {
        if (StringUtils.isBlank(host))
            throw new RuntimeException("You're not in a JEK, or the JEK has not been correctly initialized");
        return host;
    }

    public static void setHostDEBUGONLY(String _host) {host = _host;}

    // Rethrows a checked exception without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final Logger logger = Logger.getLogger("dku.job");
}
