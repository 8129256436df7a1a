/*
 * Runs a Python runnable in a separate kernel process and always hands back a DSSRunnableResult
 * instead of throwing. run builds a link on the configured port range with a freshly generated
 * secret, opens a temporary folder, then asks the subclass for the code, the kernel and the
 * resolved plugin settings, in that order. It starts the kernel, sends one PythonCommand and lets
 * DSSRunnableUtils.waitEnd fill the result. Any exception is turned into an error plus log tail on
 * the result. The kernel is killed and the link closed on every path.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SocketBlockLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AbstractPythonDSSRunnable extends AbstractDSSRunnable<LoadedRunnable<PythonRunnableDesc>> implements DSSRunnable {
    private static Logger logger = Logger.getLogger("dip.runnables.python.regular");
    protected final AuthCtx authCtx;

    public AbstractPythonDSSRunnable(AuthCtx authCtx, String projectKey, LoadedRunnable<PythonRunnableDesc> loaded) {
        super(projectKey, loaded);
        this.authCtx = authCtx;
    }

    protected abstract String getCode() throws IOException;
    protected abstract AbstractImpersonableSecretProtectedPythonKernel<BasicKernelLink> getKernel(BasicKernelLink link, APITicketService.Ticket ticket, File tmpDir) throws IOException;
    protected abstract PluginSettingsResolver.ResolvedSettings getResolvedSettings() throws IOException, DKUSecurityException;

    /**
     * Written only by run and read by getLogTail, so getLogTail returns null until run has reached
     * getKernel.
     */
    private AbstractImpersonableSecretProtectedPythonKernel<BasicKernelLink> kernel;

    @Override
    public SmartLogTail getLogTail() {
        return kernel == null ? null : kernel.getLogTail();
    }

    @Override
    public DSSRunnableResult run(final File contextDir, final APITicketService.Ticket ticket) throws Exception {
        BasicKernelLink link = null;
        DSSRunnableResult commandResult = new DSSRunnableResult();
        try {
            // The secret is passed to both the link and, through it, the kernel.
            String secret = SecretKeyGenerator.generate(16);
            PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
            link = new BasicKernelLink(secret, dssPortRange);

            // The folder is a try-with-resources, so it is closed when this block ends, whether
            // waitEnd returns or throws, and before the finally block kills the kernel.
            try (final AutoDelete tmpDir = FlowJobUtils.getTmpFolder("python-macro", "run-" + loaded.runnableType)) {

                // The code is fetched before the kernel exists, so an IOException here leaves
                // kernel null and the cleanup has nothing to kill.
                final String code = getCode();
                kernel = getKernel(link, ticket, tmpDir);
                kernel.start();

                // Settings are resolved only after the kernel has started, so a failure here goes
                // to the generic catch and the started kernel is still killed in finally.
                final PluginSettingsResolver.ResolvedSettings expandedPluginSettings = getResolvedSettings();
                ImpersonablePythonDSSRunnableKernel.PythonCommand command = new ImpersonablePythonDSSRunnableKernel.PythonCommand(projectKey, code, expandedPluginSettings.config, expandedPluginSettings.pluginConfig);
                link.sendRequest(command);

                // waitEnd fills commandResult in place.
                DSSRunnableUtils.waitEnd(projectKey, loaded, commandResult, kernel, link, contextDir);
            }
        } catch (SocketBlockLink.SecretKernelTimeoutException e) {
            logger.error("Failure during kernel startup", e);
            commandResult.logTail = kernel.getLogTail();
            commandResult.error = new WarningsContext.SerializedThrowable(e);
            // A null type marks that the run produced no result, and it is set the same way in
            // each catch.
            commandResult.type = null;
        } catch (SocketBlockLinkException e) {
            logger.error("Runnable closed connection abruptly", e);
            e.withLogTail(kernel);
            commandResult.logTail = e.getLogTail();
            commandResult.error = new WarningsContext.SerializedThrowable(e);
            commandResult.type = null;
        } catch (Exception e) {
            logger.error("Failure during runnable", e);
            if (kernel != null) {
                commandResult.logTail = kernel.getLogTail();
            }
            commandResult.error = new WarningsContext.SerializedThrowable(e);
            commandResult.type = null;
        } finally {
            // Each cleanup step has its own try and catches Throwable, so a failed kill still lets
            // the link close, and no cleanup error replaces the result being returned.
            try {
                if (kernel != null) {
                    kernel.killWithoutMercy();
                }
            } catch (Throwable e) {
                logger.error("Failed to kill kernel", e);
            }

            try {
                if (link != null) {
                    link.close();
                }
            } catch (Throwable e) {
                logger.error("Failed to close link", e);
            }
        }

        return commandResult;
    }
}
