/*
 * Wraps one Python templating kernel and turns Java calls into commands sent over the kernel's
 * async link. The constructor fixes the project, container config and code env. init must then
 * build and start the kernel and send the start command, because renderAsync and
 * extractTemplateVariablesAsync both use the kernel that init assigns. Each request wraps its
 * input in a command object with a fixed type string and resolves with the last message the kernel
 * streams back.
 */
package com.daltetra.dip.documenttemplating;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.llm.LLMRelatedPoolablePythonServer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

public class DocumentTemplatingServer extends LLMRelatedPoolablePythonServer implements DocumentTemplatingServerAPI {
    protected final DSSAuthCtx authCtx;
    protected final String projectKey;
    protected final String envName;
    public String containerConfName;

    public DocumentTemplatingServer(AuthCtx authCtx, String projectKey, CodeEnvSelection codeEnvSelection, String containerConfName) {
        // The second argument is a per-instance id built from the project key and a short random
        // suffix, so several kernels for one project get distinct ids.
        super("dku.documenttemplating", "doctpl-" + projectKey + "-" + SecretKeyGenerator.generateSmall());
        // The cast requires a DSSAuthCtx; any other AuthCtx fails here with a ClassCastException.
        this.authCtx = (DSSAuthCtx) authCtx;
        this.projectKey = projectKey;
        this.containerConfName = containerConfName;
        try {
            // The code env is resolved once, at construction. An IOException from the lookup is
            // rethrown unchecked, so construction fails instead of yielding a server without an
            // env.
            this.envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, codeEnvSelection);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This is the first command sent after the kernel starts, and it carries the remote image
     * limits read in init.
     */
    public static class StartCommand {
        public final String type = "start";
        public int maxRemoteImageCount;
        public int remoteImageTimeoutSeconds;

        public StartCommand(int maxRemoteImageCount, int remoteImageTimeoutSeconds) {
            this.maxRemoteImageCount = maxRemoteImageCount;
            this.remoteImageTimeoutSeconds = remoteImageTimeoutSeconds;
        }
    }

    public static class RenderCommand {
        public final String type = "render";
        public DocumentTemplatingInput config;
    }

    public static class ExtractTemplateVariablesCommand {
        public final String type = "extract_template_variables";
        public DocumentTemplatingVariableExtractionInput config;
    }

    @Override
    public CompletableFuture<DocumentTemplatingOutput> renderAsync(DocumentTemplatingInput config) {
        RenderCommand req = new RenderCommand();
        req.config = config;
        // Only the final message of the streamed response becomes the future's result; earlier
        // messages are dropped. The log line runs when that last message arrives.
        return kernel.getLink().getAsyncLink().asyncStreamRequest(req, DocumentTemplatingOutput.class).last()
                .doOnNext(output -> {
                    logger.info("Document rendering completed");
                }).toFuture();
    }

    @Override
    public CompletableFuture<DocumentTemplatingVariableExtractionOutput> extractTemplateVariablesAsync(DocumentTemplatingVariableExtractionInput config) {
        ExtractTemplateVariablesCommand req = new ExtractTemplateVariablesCommand();
        req.config = config;
        return kernel.getLink().getAsyncLink().asyncStreamRequest(req, DocumentTemplatingVariableExtractionOutput.class).last()
                .doOnNext(output -> {
                    logger.info("Template variable extraction completed");
                }).toFuture();
    }

    public void init(boolean devKernel, boolean devMode, File logBaseDir) throws Exception {
        this.kernel = SimplePythonKernelFactory.builder(authCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.documenttemplating.document_templating_server")
                .envName(envName)
                .containerConfName(containerConfName)
                .build();

        // When the parameters are unset, the defaults allow at most 100 remote images, each with a
        // 60 second timeout.
        StartCommand command = new StartCommand(
                DKUApp.getParams().getIntParam("dku.documenttemplating.maxRemoteImageCount", 100),
                DKUApp.getParams().getIntParam("dku.documenttemplating.remoteImageTimeoutSeconds", 60)
        );

        // Logging is configured before the kernel starts, and the start command is sent only after
        // start returns.
        setLogsWithRotation(logBaseDir, devKernel, devMode);
        this.kernel.start();
        logger.info("Sending start command to document templating server");
        // The reply is read as a generic JsonElement, and init does not keep it.
        this.kernel.getLink().getAsyncLink().request(command, JsonElement.class);
    }

    @Override
    public SmartLogTail getKernelLog() {
        return this.kernel.getSmartLogTailBuilder().get();
    }

    private static final Logger logger = Logger.getLogger("dku.documenttemplating");
}
