package com.daltetra.lambda.endpoints.rfunction;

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
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pooled pipeline that owns one R kernel process, its link and a temporary work directory, all
 * released together by destroy().
 */
public class RFunctionPipeline implements PoolablePipeline {

    private RFunctionKernel kernel;
    private ResponderKernelLink link;
    private AutoDelete kernelWorkDir;
    @Autowired private LambdaContext lambdaContext;


    public RFunctionPipeline(RFunctionEndpointConfig config, ServiceGenContext ctx) throws Exception {
        // Must run before lambdaContext is used for the temporary folder below.
        SpringUtils.getInstance().autowire(this);

        List<String> resourceFoldersPaths = new ArrayList<>();
        for (String mf : config.managedFolderRefs) {
            resourceFoldersPaths.add(ctx.getManagedFolderFolder(mf).getAbsolutePath());
        }

        List<String> codePaths = ctx.getLibPathsInEndpointFolder(config.id);
        // Every pipeline uses its own link, keyed with a fresh random value.
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        try {
            File codeEnvFolder = ctx.getFileInEndpointFolder(config.id, "R-env-live");
            kernelWorkDir= lambdaContext.getTempFolder("lambda-rfunc-" + SecretKeyGenerator.generate(8));

            logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s",
                    kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), config.id, ctx.getGenerationId());

            this.kernel = new RFunctionKernel(
                            link,
                            ctx,
                            codePaths,
                            codeEnvFolder,
                            kernelWorkDir,
                            ApplicationConfigurator.isDevLambdaServer(),
                            ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null
                        );

            // The kernel must be up before the start request is sent over the link.
            kernel.start();
        } catch (Exception e) {
            try {
                link.close();
                if (kernel != null) {
                    kernel.killWithoutMercy();
                }
                if (kernelWorkDir != null) {
                    kernelWorkDir.close();
                }
            } catch (Exception ex) {
                logger.error("Failed to cleanup custom prediction kernel", ex);
            }
            this.link = null;
            this.kernel = null;
            this.kernelWorkDir = null;
            throw e;
        }

        try {
            // passArgumentsAsList is forwarded as is, and the R side decides how it shapes the
            // user function's arguments.
            RFunctionKernel.StartRequest req = new RFunctionKernel.StartRequest(
                        config.userFunctionName,
                        config.passArgumentsAsList,
                        ctx.getFileInEndpointFolder(config.id, "code.R"),
                        resourceFoldersPaths
                    );

            RFunctionKernel.StartResponse started = (RFunctionKernel.StartResponse) link.execute(req,
                    RFunctionKernel.StartResponse.class, "Failed to initiate function server");
            // The function server reported a failure. The object never reaches a caller, so the
            // link, the process and the folder are released here. A cleanup error is only logged,
            // leaving started.reason as the reported cause.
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
            // These read the process state and log while the kernel still exists, ahead of the
            // kill below.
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
        }
    }

    public DSSKernelBase getKernel() {
        return this.kernel;
    }

    public ResponderKernelLink getLink() {
        return this.link;
    }

    /**
     * link and kernel are assigned together on a built pipeline. The kill in the second branch
     * also runs after killWithoutMercy, and the folder is removed only after both.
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

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.rfunction");

}
