/*
 * Runs the EDA Python kernel as a local, non-impersonated subprocess started by the base class,
 * which launches the EDA server Python module named by getPythonModule(). start() wraps the base
 * startup in a progress state and turns any failure into a coded kernel error after closing. The
 * link is created in the constructor, so getLink(), isAlive() and close() can use it without a
 * null check.
 */
package com.daltetra.dip.eda.compute.engine.python;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

public class LocalPythonKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel implements PythonKernel {
    public LocalPythonKernel(AuthCtx authCtx, String projectKey) throws IOException {
        super(authCtx, new ResponderKernelLink(), GeneralSettingsDAO.CGrouppableProcessType.EDA, null, null, projectKey, null);
    }

    @Override
    public void start() throws CodedException, IOException, InterruptedException {
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing kernel", 1.0, FutureProgressState.StateUnit.NONE)) {
            FutureProgress.updateState(0.0);
            super.start();
            FutureProgress.updateState(1.0);
        } catch (Exception e) {
            close();
            throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "EDA local kernel failed to start", e);
        }
    }

    @Override
    public JavaBlockLink getLink() {
        return link.getBlockLink();
    }

    @Override
    public boolean isAlive() {
        return !killed && link.isConnected() && !isFinished();
    }

    @Override
    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    public void close() throws IOException {
        logger.info("Killing EDA kernel");
        try {
            // A failed link close is only logged, so the process is still killed afterwards.
            link.close();
        } catch (IOException e) {
            logger.error("Could not close Javalink", e);
        }
        try {
            if (!killed) {
                killWithoutMercy();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while killing local kernel", e);
        }
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.eda.server";
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.eda.compute.python.local");
}
