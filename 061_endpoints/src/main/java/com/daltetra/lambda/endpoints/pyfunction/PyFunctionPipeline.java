package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pooled pipeline that owns one Python kernel process, the link used to talk to it and its
 * temporary work directory. destroy() releases all three.
 */
public class PyFunctionPipeline implements PoolablePipeline {

    private PyFunctionKernel kernel;
    private ResponderKernelLink link;
    private AutoDelete kernelWorkDir;
    @Autowired protected LambdaContext lambdaContext;


    public PyFunctionPipeline(PyFunctionEndpointConfig config, ServiceGenContext ctx) throws Exception {
        // Injection has to happen first: lambdaContext is read a few lines below to create the
        // work directory.
        SpringUtils.getInstance().autowire(this);

        List<String> resourceFoldersPaths = new ArrayList<>();
        for (String mf : config.managedFolderRefs) {
            resourceFoldersPaths.add(ctx.getManagedFolderFolder(mf).getAbsolutePath());
        }

        List<String> codePaths = ctx.getLibPathsInEndpointFolder(config.id);
        // Each pipeline gets its own link with a fresh random key.
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        File codeEnvFolder = ctx.getFileInEndpointFolder(config.id, "python-env-live");
        try {
            kernelWorkDir= lambdaContext.getTempFolder("lambda-pyfunc-" + SecretKeyGenerator.generate(8));

            logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s",
                    kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), config.id, ctx.getGenerationId());

            this.kernel = new PyFunctionKernel(
                        link,
                        ctx,
                        config.id,
                        codePaths,
                        codeEnvFolder,
                        kernelWorkDir,
                        ApplicationConfigurator.isDevLambdaServer(),
                        ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
        } catch (Exception e) {
            try {
                link.close();
                if (kernelWorkDir != null) {
                    kernelWorkDir.close();
                }
            } catch (Exception ex) {
                logger.error("Failed to cleanup custom prediction kernel", ex);
            }
            this.link = null;
            this.kernelWorkDir = null;
            throw e;
        }

        try {
            // The process must be running before the start request below is sent over the link.
            kernel.start();

            PyFunctionKernel.StartRequest req = new PyFunctionKernel.StartRequest(
                        config.userFunctionName,
                        ctx.getFileInEndpointFolder(config.id, "code.py"),
                        resourceFoldersPaths
                    );

            PyFunctionKernel.StartResponse started = (PyFunctionKernel.StartResponse) link.execute(req,
                    PyFunctionKernel.StartResponse.class, "Failed to initiate function server");
            // The kernel refused to load the function. Release everything before throwing, because
            // no caller ever receives this half-built pipeline. Cleanup errors are only logged, so
            // the refusal reason still reaches the caller.
            if (!started.ok) {
                try {
                    link.close();
                    kernel.killWithoutMercy();
                    kernelWorkDir.close();
                } catch (Exception ex) {
                    logger.error("Failed to cleanup custom prediction kernel", ex);
                }
                this.link = null;
                this.kernel = null;
                this.kernelWorkDir = null;
                throw new Exception("Failed to start custom prediction kernel: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            // Both calls read the kernel before it is killed below, so the log tail and
            // process-death check see the failed process.
            e.withLogTail(kernel);
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            try {
                link.close();
                kernel.killWithoutMercy();
                kernelWorkDir.close();
            } catch (Exception ex) {
                logger.error("Failed to cleanup custom prediction kernel", ex);
            }
            this.link = null;
            this.kernel = null;
            this.kernelWorkDir = null;
            throw fe;
        } catch (Exception e) {
            if (link != null) {
                try {
                    link.close();
                    kernel.killWithoutMercy();
                    kernelWorkDir.close();
                } catch (Exception ex) {
                    logger.error("Failed to cleanup custom prediction kernel", ex);
                }
                this.link = null;
                this.kernel = null;
                this.kernelWorkDir = null;
            }
            throw e;
        }
    }

    public DSSKernelBase getKernel() {
        return this.kernel;
    }

    public ResponderKernelLink getLink() {
        return this.link;
    }

    /**
     * On a built pipeline, link and kernel are both set, so kernel is non-null inside the first
     * branch. The work directory is removed last, after the process has been stopped.
     */
    @Override
    public void destroy() {
        if (link != null) {
            try {
                link.close();
                kernel.killWithoutMercy();
            } catch (Exception ex) {
                logger.error("Failed to cleanup custom prediction kernel", ex);
            }
        }
        if (kernel != null) {
            kernel.killNoWaitNoException(false);
        }
        if (kernelWorkDir != null) {
            kernelWorkDir.close();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.pyfunction");

}
