/*
 * Sets up a reverse SSH tunnel so that a process in a Kubernetes pod can reach ports on this host.
 * Construction, which happens only through Config when it is enabled, generates an ed25519 key
 * pair in a temporary folder. preparePodEnvironment then gives the pod the public key and the SSH
 * server port and strips the backend, base and server connection variables. startForPod runs
 * kubectl port-forward to the pod's SSH server, waits for its SSH banner, and starts a local ssh
 * client that reverse-forwards the chosen local ports into the pod. close stops the ssh client and
 * the port-forward and closes the key folder, and each start step rechecks the closed flag so
 * close can run from another thread.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

public class ContainerDevTunnel implements Closeable {
    private static final DKULogger logger = DKULogger.getLogger("dku.containers.devTunnel");

    private final Config config;
    private final AutoDelete sshDir;
    private final Path privateKeyPath;
    private final String publicKey;

    private KubernetesDevTunnelPortForward portForward;
    private Process process;
    /**
     * The flag is volatile because waitUntilReady reads it in a loop without holding this object's
     * lock.
     */
    private volatile boolean closed = false;

    private ContainerDevTunnel(Config config) throws IOException, InterruptedException {
        if (!config.enabled) {
            throw new IllegalStateException("Container dev tunnel is disabled");
        }
        this.config = config;
        this.sshDir = DSSTempUtils.getTempFolder("container-dev-tunnel-ssh");

        // If key generation or reading fails, the temporary folder is closed before the exception
        // is rethrown, because no tunnel object will exist to close it later.
        try {
            this.privateKeyPath = new File(sshDir, "id_ed25519").toPath();
            generateKeyPair();
            // The trim removes the trailing newline that ssh-keygen writes, so the environment
            // variable holds the key on a single line.
            this.publicKey =
                Files.readString(
                        new File(sshDir, "id_ed25519.pub").toPath(),
                        StandardCharsets.UTF_8).trim();
        } catch (IOException | InterruptedException | RuntimeException e) {
            sshDir.close();
            throw e;
        }
    }

    public void preparePodEnvironment(Map<String, String> env) {
        // This clears the same connection variables as
        // Config.prepareRemoteRunEnvironmentIfEnabled, and then adds the tunnel variables.
        removeCommunicationEnvironment(env);
        env.put("DKU_CONTAINER_DEV_TUNNEL_ENABLED", "1");
        env.put("DKU_CONTAINER_DEV_TUNNEL_SSH_SERVER_PORT", String.valueOf(config.sshServerPort));
        env.put("DKU_CONTAINER_DEV_TUNNEL_SSH_PUBLIC_KEY", publicKey);
    }

    /**
     * Start runs in two locked sections, so the wait of up to five minutes holds no lock and close
     * can proceed meanwhile. portForward is recorded before the wait so that close can stop it.
     * closed is checked again after the wait so that no ssh client is started on a closed tunnel.
     */
    public void startForPod(AuthCtx authCtx, String projectKey, String podName) throws IOException {
        try {
            final KubernetesDevTunnelPortForward startedPortForward;
            synchronized (this) {
                if (closed) {
                    throw new IOException("Container dev tunnel was closed before it could start");
                }
                startedPortForward = new KubernetesDevTunnelPortForward(authCtx, projectKey, podName);
                this.portForward = startedPortForward;
            }

            startedPortForward.waitUntilReady();

            synchronized (this) {
                if (closed) {
                    throw new IOException("Container dev tunnel was closed before it could start");
                }
                startSshClient(startedPortForward.localPort);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while starting container dev tunnel", e);
        }
    }

    private void startSshClient(int targetPort) throws IOException {
        // -N runs no remote command and -T allocates no terminal. BatchMode rules out prompts, and
        // ExitOnForwardFailure makes ssh exit if any reverse forward cannot be set up. Host key
        // checks are off and no known-hosts entry is kept.
        List<String> command = new ArrayList<>(List.of(
                "ssh",
                "-N",
                "-T",
                "-i", privateKeyPath.toString(),
                "-p", String.valueOf(targetPort),
                "-o", "BatchMode=yes",
                "-o", "ConnectTimeout=10",
                "-o", "ExitOnForwardFailure=yes",
                "-o", "IdentitiesOnly=yes",
                "-o", "StrictHostKeyChecking=no",
                "-o", "UserKnownHostsFile=/dev/null"
        ));
        command.addAll(getReverseForwards());
        // Connects to the local end of the kubectl port-forward, as user daltetra.
        command.add("daltetra@127.0.0.1");

        ProcessBuilder pb = new ProcessBuilder(command);
        logger.info("Starting container dev tunnel SSH client: " + String.join(" ", command));
        // This runs under the lock held by startForPod, so close sees the assigned process.
        process = startLoggedSubprocess(
                pb,
                "container-dev-tunnel-ssh-client",
                "ssh-client");
    }

    private void generateKeyPair() throws IOException, InterruptedException {
        // -N "" sets an empty passphrase, which lets the ssh client use the key under BatchMode.
        // -f writes the private key to privateKeyPath and the public key beside it with a .pub
        // suffix, which is the file the constructor reads.
        List<String> command = List.of(
                "ssh-keygen",
                "-q",
                "-t", "ed25519",
                "-N", "",
                "-f", privateKeyPath.toString());

        logger.info("Generating container dev tunnel SSH key: " + String.join(" ", command));
        ProcessBuilder pb = new ProcessBuilder(command);
        // A nonzero exit code becomes an IOException that carries both stdout and stderr.
        var results = DKUtils.execAndGetOutputAndErrors(pb);
        if (results.rv != 0) {
            throw new IOException("Failed to generate container dev tunnel SSH key pair: " + results.out + results.err);
        }
    }

    private List<String> getReverseForwards() {
        // The LinkedHashSet drops duplicates and keeps insertion order, so a port listed both as a
        // fixed port and as an extra port is forwarded once. The base and backend RPC ports arrive
        // as strings, and the server port arrives as an int that is converted.
        Set<String> ports = new LinkedHashSet<>();
        ports.add(RemoteRunNetworkingUtils.getBasePort());
        ports.add(RemoteRunNetworkingUtils.getBackendRPCPort());
        ports.add(String.valueOf(RemoteRunNetworkingUtils.getServerPort()));
        config.extraLocalPorts.forEach(port -> ports.add(String.valueOf(port)));

        List<String> forwards = new ArrayList<>();
        ports.stream()
                .filter(port -> port != null && !port.isBlank())
                .filter(port -> !"0".equals(port))
                .forEach(port -> {
                    forwards.add("-R");
                    forwards.add(String.format("%s:%s:%s:%s", "127.0.0.1", port, "127.0.0.1", port));
                });
        return forwards;
    }

    private Process startLoggedSubprocess(ProcessBuilder pb, String threadsBaseName, String lineContext) throws IOException {
        // The process's stdout and stderr are both logged at INFO, each line prefixed with
        // lineContext; the third stream passed is the process's stdin.
        Process startedProcess = pb.start();

        new DKUtils.ExecOutputConsumer().withThreadsBaseName(threadsBaseName).withLineContext(lineContext + ": ")
            .withOutputConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO))
            .withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO))
            .start(startedProcess.getInputStream(), startedProcess.getErrorStream(), startedProcess.getOutputStream());

        return startedProcess;
    }

    /**
     * Runs and supervises kubectl port-forward from a free local port to the pod's SSH server
     * port, using the outer tunnel's closed flag and config.
     */
    private class KubernetesDevTunnelPortForward {
        private final int localPort;
        private final String podName;
        private final ProcessBuilder processBuilder;
        private Process process;

        private KubernetesDevTunnelPortForward(
                AuthCtx authCtx,
                String projectKey,
                String podName) throws IOException, InterruptedException {
            // The local port is chosen once at construction, so restarts of kubectl reuse the same
            // local port.
            this.localPort = DKUNetUtils.findUnusedPort();
            this.podName = podName;

            ContainerExecRuntimeConfig containerConfig = config.containerConfig;
            this.processBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
                    authCtx,
                    projectKey,
                    containerConfig,
                    false,
                    "port-forward",
                    "--address",
                    "127.0.0.1",
                    "pods/" + podName,
                    localPort + ":" + config.sshServerPort
            ));
            this.processBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(config.containerConfig));

            startPortForward();
        }

        /**
         * The method is synchronized on the port-forward object, and it checks closed so that no
         * new kubectl starts after close.
         */
        private synchronized void startPortForward() throws IOException {
            if (closed) {
                throw new IOException("Container dev tunnel was closed while starting kubectl port-forward");
            }

            logger.info("Starting kubectl port-forward for container dev tunnel: "
                    + "127.0.0.1:" + localPort + " -> " + podName + ":" + config.sshServerPort);
            process = startLoggedSubprocess(
                processBuilder,
                "kubectl-port-forward-container-dev-tunnel-" +  podName,
                "kubectl-port-forward-container-dev-tunnel");
        }

        private void waitUntilReady() throws IOException, InterruptedException {
            IOException lastError = null;
            // The deadline is 5 * 60 * 1000 = 300000 ms, or five minutes. Each attempt waits up to
            // 10 s to connect and up to 10 s for the banner, then sleeps 1 s.
            long deadline = System.currentTimeMillis() + 5 * 60 * 1000;

            while (System.currentTimeMillis() < deadline) {
                if (closed) {
                    throw new IOException("Container dev tunnel was closed while waiting for kubectl port-forward");
                }

                synchronized (this) {
                    // kubectl is started again whenever its process has exited, so a port-forward
                    // that failed early gets retried until the deadline.
                    if (process == null || !process.isAlive()) {
                        startPortForward();
                    }
                }

                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", localPort), 10_000);
                    socket.setSoTimeout(10_000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(),
                        StandardCharsets.US_ASCII));
                    String banner = reader.readLine();
                    // An SSH server sends a line starting with "SSH-" first, so receiving it
                    // confirms the whole path through kubectl to the pod's server.
                    if (banner != null && banner.startsWith("SSH-")) {
                        logger.info("Container dev tunnel SSH server is ready through kubectl port-forward on 127.0.0.1:" + localPort);
                        return;
                    }
                    // lastError is kept so that the timeout exception carries the most recent
                    // cause.
                    lastError = new IOException("Unexpected response from container dev tunnel SSH server: " + banner);
                } catch (IOException e) {
                    lastError = e;
                }

                Thread.sleep(1000);
            }

            throw new IOException(
                    "Timed out waiting for container dev tunnel SSH server through kubectl port-forward on 127.0.0.1:" + localPort,
                    lastError);
        }

        /**
         * process is set to null, so a second close does nothing.
         */
        private synchronized void close() {
            if (process != null) {
                logger.info("Stopping kubectl port-forward for container dev tunnel");
                process.destroy();
                process = null;
            }
        }
    }

    @Override
    public synchronized void close() {
        // close is idempotent, and a second call returns at once.
        if (closed) {
            return;
        }
        closed = true;

        // The ssh client is stopped before the port-forward it connects through, and the key
        // folder is closed last.
        if (process != null) {
            logger.info("Stopping container dev tunnel SSH client");
            process.destroy();
            process = null;
        }

        if (portForward != null) {
            portForward.close();
            portForward = null;
        }

        sshDir.close();
    }

    /**
     * Options for a tunnel. sshServerPort is fixed at 10101, and it is both the value given to the
     * pod and the port-forward target.
     */
    public static class Config {
        public final boolean enabled;
        private final Set<Integer> extraLocalPorts = new LinkedHashSet<>();
        private final ContainerExecRuntimeConfig containerConfig;
        private final int sshServerPort = 10101;

        public Config(ContainerExecRuntimeConfig containerConfig, boolean enabled) {
            this.containerConfig = containerConfig;
            this.enabled = enabled;
        }

        /**
         * Ports of zero or below are ignored, and a repeated port is kept only once.
         */
        public void addLocalPort(int port) {
            if (port > 0) {
                this.extraLocalPorts.add(port);
            }
        }

        /**
         * Only strips the connection variables; the tunnel variables come from
         * preparePodEnvironment.
         */
        public void prepareRemoteRunEnvironmentIfEnabled(Map<String, String> env) {
            if (!enabled) return;
            removeCommunicationEnvironment(env);
        }

        public @Nullable ContainerDevTunnel createTunnelIfEnabledOrNull() throws IOException, InterruptedException {
            return enabled ? new ContainerDevTunnel(this) : null;
        }
    }

    /**
     * Removes eleven connection variables, and Map.remove ignores any name that is absent.
     */
    private static void removeCommunicationEnvironment(Map<String, String> env) {
        List.of(
                "DKU_BACKEND_HOST",
                "DKU_BACKEND_PORT",
                "DKU_BACKEND_PROTOCOL",
                "DKU_BASE_PORT",
                "DKU_BASE_PROTOCOL",
                "DKU_BASE_CERT",
                "DKU_SERVER_HOST",
                "DKU_SERVER_PORT",
                "DKU_SERVER_PROTOCOL",
                "DKU_SERVER_KIND",
                "DKU_SERVER_CERT"
        ).forEach(env::remove);
    }
}
