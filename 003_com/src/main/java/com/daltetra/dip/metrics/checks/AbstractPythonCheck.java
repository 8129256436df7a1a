/*
 * Runs a check's Python code in a separate kernel process and turns the kernel's reply into a
 * CheckResult. doRun creates a temp folder, a secret-keyed link on the configured port range and a
 * PythonMetricKernel, then starts the kernel. It then gathers last metric values, check parameters
 * and resolved plugin settings from the context and the subclass hooks into one RunCheckRequest.
 * Subclasses supply the code, settings, folders and code environment, and the kernel and link are
 * torn down in the finally block on every exit path.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.PythonMetricKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AbstractPythonCheck extends Check {
    private static Logger logger = Logger.getLogger("dku.datasets.checks.python");

    /**
     * When deserialized through this base, the "python" type maps to PythonCheck.
     */
    @PolyJSON({
            @Mapping(value = PythonCheck.class, type = "python")
    })
    public static abstract class AbstractPolyJsonablePythonCheck extends AbstractPythonCheck {
    }

    protected abstract String getCode() throws IOException;
    protected abstract PluginSettingsResolver.ResolvedSettings getPluginConfig(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException;
    protected abstract String getResourceFolder();
    protected abstract String getLibFolder();
    protected abstract String getEnvName(String projectKey) throws IOException;

    public AbstractCheckContext.CheckResult doRun(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport)
            throws Exception {

        // Declared outside the try so the catch and finally blocks can reach them; they stay null
        // if setup fails before they are built.
        PythonMetricKernel kernel = null;
        SingleCommandKernelLink link = null;
        try(AutoDelete tmpDir = FlowJobUtils.getTmpFolder("python-check", "run")) {
            // Each run generates its own secret for the link that the kernel is then given.
            String secret = SecretKeyGenerator.generate(16);
            PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
            link = new SingleCommandKernelLink(secret, dssPortRange);

            String envName = getEnvName(context.projectKey);
            kernel = new PythonMetricKernel(
                    link, context.getTicket(), getResourceFolder(), getLibFolder(), tmpDir,  context.projectKey, authCtx, envName);
            kernel.start();

            context.ensureLastValues();
            // Contexts that keep the default implementation throw here, after the kernel has
            // already started; the finally block still kills it.
            AbstractCheckContext.CheckParameters checkParams = context.setParamsForPythonChecks();
            PluginSettingsResolver.ResolvedSettings resolvedSettings = getPluginConfig(authCtx, context.projectKey);

            PythonMetricKernel.RunCheckRequest req = new PythonMetricKernel.RunCheckRequest(
                getCode(),
                resolvedSettings.config,
                resolvedSettings.pluginConfig,
                checkParams.objectType,
                checkParams.fullName,
                checkParams.partitionId,
                context.getLastValues());

            // Sends the single request over the link and casts the reply to the response class.
            PythonMetricKernel.RunCheckResponse resp = (PythonMetricKernel.RunCheckResponse) link.execute(req, PythonMetricKernel.RunCheckResponse.class, "Exception raised while computing check");
            logger.info("Kernel answered outcome " + resp.outcome);
            logger.info("Kernel answered message " + resp.message);

            // A null outcome from the kernel becomes EMPTY, so callers never receive a null
            // outcome.
            return new AbstractCheckContext.CheckResult(resp.outcome == null ? AbstractCheckContext.CheckOutcome.EMPTY : resp.outcome, resp.message);
        } catch(SocketBlockLinkException e) {
            // Attaches the kernel's log tail to the socket error before possibly rethrowing it as
            // a process-died error.
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } catch (SocketBlockLink.SecretKernelTimeoutException e) {
            logger.error("Failure during kernel startup", e);
            throw new CustomPythonKernelException("Failure during kernel startup", e, kernel.getLogTail());
        } catch (Exception e) {
            logger.error("Generic failure during check computation", e);
            // The kernel can still be null here when failure came before it was constructed, hence
            // the null check before reading its log tail.
            throw new CustomPythonKernelException("Failure during check computation", e, kernel == null ? null : kernel.getLogTail());
        } finally {
            // Kill and close failures are only logged, so they cannot replace the result or the
            // exception already in flight; an interrupt during the kill restores the thread's
            // interrupt flag.
            if (kernel != null) {
                try {
                    kernel.killWithoutMercy();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Throwable e) {
                    logger.error("Failed to kill kernel", e);
                }
            }
            if (link != null) {
                try {
                    link.close();
                } catch (Throwable e) {
                    logger.error("Failed to close link", e);
                }
            }
        }
    }
}
