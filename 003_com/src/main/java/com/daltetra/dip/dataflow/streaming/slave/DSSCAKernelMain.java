package com.daltetra.dip.dataflow.streaming.slave;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.dataflow.JobKernelUtils;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;

import jakarta.servlet.http.HttpServlet;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Entry point for the CA main process
 */
public class DSSCAKernelMain {

    public static void main(String[] args) throws Exception {
        // System.setProperty throws NullPointerException when DIP_HOME is unset, so the process
        // stops before any configuration runs.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        ApplicationConfigurator.autoconfigure();

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.CAK);
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.CAK);
        ClusterSelector.setContext(MainLoggingConfigurator.ProcessType.CAK);
        System.setProperty("h2.bindAddress", "127.0.0.1");

        // The kernel id from the first argument is sent back at registration. A missing argument
        // throws ArrayIndexOutOfBoundsException.
        String id = args[0];
        logger.info("CA kernel " + id + " starting, process: " + ManagementFactory.getRuntimeMXBean().getName());

        // Load builtins and run the CAK setup
        BuiltinsLoader.load();
        CLISetup.doCAKSetup();

        logger.info("Classes loaded, starting server");
        MainLoggingConfigurator.configureLimits();

        HadoopLoader.initializeSecurity(ApplicationConfigurator.getGeneralSettings().hadoopSettings, true, false);
        ScriptStep.loadClass();

        /* Make sure that we stop as soon as stdin gets closed */
        new Thread("stdin-watcher") {
            { setDaemon(true); }

            @Override
            public void run() {
                // System.in.read() returns -1 at end of stream, so closing the parent's pipe ends
                // this process. The thread is a daemon and does not by itself keep the JVM alive.
                try {
                    while (true) {
                        int i = System.in.read();
                        if (i == -1) {
                            logger.warn("Standard input closed, exiting");
                            System.exit(0);
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Error reading standard input, exiting", e);
                    System.exit(1);
                }
            }
        }.start();

        // Each call builds a fresh servlet holding the shared secret and autowires it, because one
        // server is created per port attempt.
        Supplier<HttpServlet> servletProducer = () -> {
            CAKServlet ks = new CAKServlet(SharedSecretUtils.getSharedSecret(false));
            SpringUtils.getInstance().autowire(ks);
            return ks;
        };

        Server server = null;

        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        // Candidates are tried in range order, and the first server that starts wins. For example,
        // with range 10000–10002 and 10000 taken, the IOException is logged and 10001 is used. If
        // every port fails, a BindException reports the range.
        if (dssPortRange.enabled) {
            // Checked only when the JVM runs with assertions enabled.
            assert dssPortRange.isValid() : "Port range not defined properly";
            boolean portFound = false;
            for (int portCandidate : dssPortRange.getRange()) {
                server = JobKernelUtils.createServerWithServlet(portCandidate, servletProducer, "/cak/*");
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
            // Port 0 lets the OS choose a free port, which is read back from the connector below.
            server = JobKernelUtils.createServerWithServlet(0, servletProducer, "/cak/*");
            server.start();
        }
        // Reading the real port is needed in the port-0 case, where the requested value is not the
        // bound one.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        host = RemoteRunNetworkingUtils.getBackendHost();
        RemoteRunNetworkingUtils.setServer(MainLoggingConfigurator.ProcessType.CAK, port);


        logger.info("Kernel started on port " + port + ", registering it");
        try {
            LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();
            // Any failure here exits with status 1, because a kernel the backend does not know
            // about cannot be reached.
            apiClient.postFormToJSON("/dip/api/pintercom/jobs/continuous-kernel-register", Void.class,
                    new Object[]{
                            "kernelId", id,
                            "port", port
                    });
            apiClient.close();
            logger.info("Registration OK, kernel is now ready");
        } catch (Exception e) {
            logger.info("Registration failed, aborting", e);
            System.exit(1);
        }

        // Will block as long as the server is running
        server.join();
    }

    /**
     * Zero means the server has not started in this process, which getKernelPort rejects.
     */
    private static int  port = 0;


    /** Returns the port on which the kernel is listening to API requests */
    public static int getKernelPort() {
        if (port == 0) {
            throw new RuntimeException("You're not in a CAK, or the CAK has not been correctly initialized");
        }
        return port;
    }
    public static void setPortDEBUGONLY(int _port) {
        port = _port;
    }

    /**
     * Defaults to loopback, so getKernelHost fails only if the host was later set to a blank
     * value.
     */
    private static String host = "127.0.0.1";

    /** Returns the host on which the kernel is listening to API requests */
    public static String getKernelHost() {
        if (StringUtils.isBlank(host)) {
            throw new RuntimeException("You're not in a CAK, or the CAK has not been correctly initialized");
        }
        return host;
    }
    public static void setHostDEBUGONLY(String _host) {
        host = _host;
    }

    private static Logger logger = Logger.getLogger("dku.streaming.kernel");
}
