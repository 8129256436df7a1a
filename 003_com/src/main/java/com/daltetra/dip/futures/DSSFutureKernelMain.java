package com.daltetra.dip.futures;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.dataflow.JobKernelUtils;
import com.daltetra.dip.debugging.SlowFailHang;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.logging.MainLoggingConfigurator.ProcessType;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SystemUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;

import jakarta.servlet.http.HttpServlet;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.util.function.Supplier;

public class DSSFutureKernelMain {

    public static String id;

    public static void main(String[] args) {
        // Any throwable from runFekServer, checked or not, reaches the runner unwrapped because
        // sneakyThrow rethrows it as is.
        SystemUtils.runAndExitIfExceptionIsThrown(() -> {
            try {
                runFekServer(args);
            } catch (Throwable t) {
                // sneakyThrow never returns normally; the throw keyword only matches its declared
                // RuntimeException return type.
                throw sneakyThrow(t);
            }
        });
    }

    /**
     * Running a future kernel
     */
    public static void runFekServer(String[] args) throws Exception {
        // System.setProperty throws NullPointerException on a null value, so the DIP_HOME
        // environment variable must be set.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        ApplicationConfigurator.autoconfigure();
        ApplicationConfigurator.setProcessType(ProcessType.FEK);
        MainLoggingConfigurator.configure(ProcessType.FEK);
        ClusterSelector.setContext(ProcessType.FEK);

        SlowFailHang.initFromParams(DKUApp.getParams());

        // H2's bindAddress property keeps any H2 server started in this process listening on
        // loopback only.
        System.setProperty("h2.bindAddress", "127.0.0.1");

        // The kernel id is the first argument; with no arguments this throws and main's runner
        // handles it.
        id = args[0];
        logger.info("Future kernel " + id + " starting, process: " + ManagementFactory.getRuntimeMXBean().getName());

        BuiltinsLoader.load();
        CLISetup.doFEKSetup();

        logger.info("Classes loaded, starting server");
        MainLoggingConfigurator.configureLimits();

        final HadoopSettings hadoopSettings = new ClusterSelector().selectGlobal(DSSAuthCtx.internalAdminAuth()).getHadoopSettings();
        HadoopLoader.initializeSecurity(hadoopSettings, true, false);

        if (BuiltinsLoader.apachePoiAvailable()) {
            PoiUtils.initializePoi();
        }

        // Force early loading of the following classes
        DKUtils.forceInit(PivotTableRequest.class);
        DKUtils.forceInit(PivotTableResponse.class);
        ScriptStep.loadClass();

        new Thread("stdin-watcher") {
            {
                // Daemon, so this thread alone never keeps the JVM running.
                setDaemon(true);
            }
            @Override
            public void run() {
                try {
                    // read blocks until a byte arrives or returns -1 at end of stream; input bytes
                    // are only drained.
                    while (System.in.read() != -1) {
                        // discard input until end of stream
                    }
                    logger.warn("Standard input closed, exiting");
                    System.exit(0);
                } catch (IOException e) {
                        logger.warn("Error reading standard input, exiting", e);
                        System.exit(1);
                }
            }
        }.start();

        final Server server = getServer();
        // Only the first connector is read; getLocalPort gives the real bound port, which matters
        // when the server was bound to port 0.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Set before registration so getKernelPort already works while the backend is notified.
        RemoteRunNetworkingUtils.setServer(ProcessType.FEK, port);

        logger.info("Kernel FEK started on port " + port + ", registering it");

        try {
            final LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();
            // The backend learns which port reaches this kernel id; any exception here exits with
            // status 1.
            apiClient.postFormToJSON("/dip/api/pintercom/futures/kernel-register", Void.class,
                    "kernelId", id,
                    "port", port);
            apiClient.close();
            logger.info("Registration OK, kernel is now ready");
        } catch (Exception e) {
            logger.info("Registration failed, aborting", e);
            System.exit(1);
        }

        // Blocks the main thread until the Jetty server stops.
        server.join();
    }

    /**
     * With a port range, candidates are tried in order and the first server that starts wins; for
     * example with range 10000-10002 and 10000 busy, the IOException is logged and 10001 is used.
     * Without a range the system picks a free port.
     */
    private static Server getServer() throws Exception {
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        Server server = null;

        // Each created server gets a fresh servlet holding the shared secret and wired by Spring.
        Supplier<HttpServlet> servletProducer = () -> {
            FutureKernelServlet ks = new FutureKernelServlet(SharedSecretUtils.getSharedSecret(false));
            SpringUtils.getInstance().autowire(ks);
            return ks;
        };

        if (dssPortRange.enabled) {
            // Checked only when assertions are enabled in the JVM.
            assert dssPortRange.isValid() : "Port range not defined properly";

            boolean portFound = false;
            for (int portCandidate : dssPortRange.getRange()) {
                server = JobKernelUtils.createServerWithServlet(portCandidate, servletProducer, "/future/*");
                try {
                    server.start();
                    portFound = true;
                    break;
                } catch (IOException ioe) {
                    logger.info(String.format("Task can't use port %d", portCandidate), ioe);
                }
            }

            if (!portFound) {
                throw new BindException(String.format("Task failed to find usable port in range [%d, %d]",
                        dssPortRange.start, dssPortRange.end));
            }
        } else {
            // Port 0 lets the operating system choose any free port.
            server = JobKernelUtils.createServerWithServlet(0, servletProducer, "/future/*");
            server.start();
        }
        return server;
    }

    public static int getKernelPort() {
        // Zero marks a process where no server port was recorded.
        if (port == 0) {
            throw new RuntimeException("You're not in a FEK, or the FEK has not been correctly initialized");
        }
        return port;
    }

    private static int port = 0;

    public static void setPortDEBUGONLY(int _port) {
        // Records a port without starting a server, so getKernelPort returns it.
        port = _port;
    }

    // Rethrows any throwable, including checked ones, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown without being
        // wrapped.
        throw (T) thrown;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.future");
}
