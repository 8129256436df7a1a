/*
 * Starts a Python child process that connects back to this JVM over a socket link, watches it, and
 * sends typed execution requests to it over that link. The constructor gathers environment
 * variables once. start runs internalStart inside a one-unit progress state and closes the kernel
 * if startup throws. internalStart builds the command line from DKUPYTHONBIN plus the link's port
 * and secret, launches the process, starts log tailers and a monitor thread, and then blocks until
 * the child connects. executeAsyncIO sends requests through the same link that startup waits on,
 * and close shuts the link before killing the process.
 */
package com.daltetra.gh.core.kernel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.KernelErrorCodes;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;
import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public class GHPythonKernel extends DSSKernelBase {

    private static final DKULogger logger = DKULogger.getLogger("gh.python-kernel");

    private final ResponderKernelLink link;

    private final String kernelTypeId;

    /**
     * Runs on the monitor thread after the base monitor's run returns; null means no extra step.
     */
    private final @Nullable Runnable afterProcessComplete;

    /**
     * Filled in the constructor, extended with PYTHONIOENCODING in internalStart, then copied into
     * the child's environment.
     */
    private final Map<String, String> kernelEnvVariables = new HashMap<>();

    public GHPythonKernel(String id, String kernelTypeId, @Nullable Runnable afterProcessComplete) throws IOException {
        super(id);
        this.link = new ResponderKernelLink();
        this.kernelTypeId = kernelTypeId;
        this.afterProcessComplete = afterProcessComplete;

        // A fresh stash is built here, so the variables are captured when the kernel is
        // constructed, not when it starts.
        kernelEnvVariables.putAll(new EnvironmentStash().fillDefault().fillDefaultForLocalExec().getAsEnvVariables(true, false, false));
    }

    public GHPythonKernel(String id, String kernelTypeId) throws IOException {
        this(id, kernelTypeId, null);
    }

    /***
     * Same than the argument-less start in DSSKernelBase but wraps things in a FP state
     */
    public void start() throws CodedException, IOException, InterruptedException {
        // The state has one unit, set to 0 before launch and 1 once the child is connected;
        // try-with-resources pops it on both success and failure.
        try(FutureProgress.AutocloseableFutureProgressState fp  = FutureProgress.pushAutoCloseableState("Initializing kernel", 1, FutureProgressState.StateUnit.NONE)) {
            FutureProgress.updateState(0);
            internalStart();
            FutureProgress.updateState(1);
        }
        catch (Exception e) {
            // ensure cleanup
            this.close();
            // Only Exception is caught, so the Error thrown when DKUPYTHONBIN is unset passes
            // through without this close or wrapping.
            throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Local kernel failed to start", e);
        }
    }

    /***
     * Close that particular kernel
     */
    public void close() throws IOException {
        logger.info("Killing local kernel");
        try {
            // Link failures are only logged, so the process kill below still runs.
            link.close();
        } catch (IOException e) {
            logger.error("Could not close Javalink", e);
        }
        try {
            // The base-class killed flag prevents a second kill when close is called again, for
            // example after a failed start.
            if (!killed) {
                this.killWithoutMercy();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while killing local kernel", e);
        }
    }

    public DKUtils.SmartLogTailBuilder getSmartLogTailBuilder() {
        return smartLogTailBuilder;
    }

    /***
     * Method to check whether a kernel is alive
     */
    public boolean isAlive() {
        // All three must hold: not killed, link alive, and the process not finished.
        return !killed && link.isAlive() && !isFinished();
    }

    private void internalStart() throws Exception {
        /*
         * Build PB
         */
        List<String> args = Lists.newArrayList();
        String pythonBin = System.getenv("DKUPYTHONBIN");
        if (pythonBin == null) {
            throw new Error("environment variable DKUPYTHONBIN not defined");
        }
        args.add(new File(pythonBin).getAbsolutePath());
        args.add("-m");
        args.add("govern.javalink.server");
        // The port and secret go on the command line so the child can connect back to this link's
        // server socket.
        args.add("" + link.getPort());
        args.add(link.getSecret());

        ProcessBuilder pb = new ProcessBuilder(args);

        // Set after the stash values are copied into the map, so UTF-8 replaces any
        // PYTHONIOENCODING the stash supplied.
        kernelEnvVariables.put("PYTHONIOENCODING", "UTF-8");

        pb.environment().putAll(kernelEnvVariables);

        this.process = new RegularProcess(pb, DKUApp.getBaseFolderF());

        process.start();

        startStandardTailers();
        // An anonymous subclass chains the optional callback after the base monitoring logic.
        monitorThread = new KernelMonitorThread(){
            @Override
            public void run() {
                super.run();
                if (afterProcessComplete != null) {
                    afterProcessComplete.run();
                }
            }
        };
        // The server socket is handed to the monitor only for the startup wait; the finally block
        // clears it whether connecting succeeds or throws.
        monitorThread.setCloseOnFailure(link.getServerSocket());

        try {
            monitorThread.start();
            // Blocks here until the child connects; the async link is then fetched before start
            // reports completion.
            link.waitForProcess();
            link.getBlockLink().getAsyncLink();
        } finally {
            monitorThread.setCloseOnFailure(null);
        }
    }

    public <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> CompletableFuture<RESP> executeAsyncIO(REQ command, Class<RESP> clazz) {
        // Function.identity() passes the decoded response through unchanged as the future's value.
        return link.getBlockLink().getAsyncLink().asyncSendRequest(command, clazz, Function.identity());
    }
}
