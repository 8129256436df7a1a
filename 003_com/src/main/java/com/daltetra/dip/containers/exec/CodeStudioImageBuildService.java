/*
 * Builds container images for code studio templates through one ImageBuildOrchestrator, which the
 * service creates from the future and task-queue services. Each build is keyed by a
 * BuildDefinitionKey that pairs a "codestudio:"-prefixed target with a digest of the inputs that
 * affect the image. A runner wraps the template build task, so a failure is still returned as
 * CodeStudioTemplateBuildResults. Automatic builds go through getOrStartAutomaticBuild and only
 * log the outcome, while manual builds return the FutureResponse to the caller.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.codestudio.CodeStudioCodes;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService.CodeStudioTemplateBuild;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService.CodeStudioTemplateBuildResults;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.imagerebuild.BuildDefinitionKey;
import com.daltetra.dip.imagerebuild.ImageBuildDefinitionFingerprinter;
import com.daltetra.dip.imagerebuild.ImageBuildOrchestrator;
import com.daltetra.dip.imagerebuild.ImageBuildTaskQueueService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.imagerebuild.ImageBuildOrchestrator.logBuildResult;

@Service
public class CodeStudioImageBuildService {

    /**
     * Adapts a CodeStudioTemplateBuild to the orchestrator's runner contract. build delegates to
     * the task's call. onError turns an exception into a completed response that carries an error
     * message instead of the exception.
     */
    static class CodeStudioImageBuildRunner extends ImageBuildOrchestrator.BuildRunner<CodeStudioTemplateBuildResults> {

        CodeStudioTemplateBuild buildTask;

        public CodeStudioImageBuildRunner(BuildDefinitionKey buildDefinitionKey, CodeStudioTemplateBuild buildTask) {
            super(buildDefinitionKey);
            this.buildTask = buildTask;
        }

        @Override
        protected CodeStudioTemplateBuildResults build() throws Exception {
            return buildTask.call();
        }

        @Override
        protected FutureResponse<CodeStudioTemplateBuildResults> onError(Exception e) {
            FutureResponse<CodeStudioTemplateBuildResults> failedResponse = new FutureResponse<>();
            // The response is marked as having a result, and a fresh results object is attached,
            // so a caller reading result.messages finds the build-failed code together with the
            // exception message and its causes.
            failedResponse.hasResult = true;
            failedResponse.result = new CodeStudioTemplateBuildResults();
            failedResponse.result.messages.withError(
                    CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_BUILD_FAILED,
                    ExceptionUtils.getMessageWithCauses(e)
            );
            return failedResponse;
        }
    }

    private final ImageBuildOrchestrator<CodeStudioTemplateBuildResults> imageBuildOrchestrator;

    @Autowired
    public CodeStudioImageBuildService(FutureService futureService, ImageBuildTaskQueueService imageBuildTaskQueueService) {
        this.imageBuildOrchestrator = new ImageBuildOrchestrator<>(futureService, imageBuildTaskQueueService);
    }

    public void automaticBuildTemplate(
            AuthCtx authCtx,
            CodeStudioTemplate template,
            DKUtils.SmartLogTailBuilder smartLogTailBuilder
    ) throws Exception {

        // The no-cache part of the fingerprint is always false here, so the key matches a manual
        // build of the same template that is run with the cache.
        BuildDefinitionKey buildDefinitionKey = new BuildDefinitionKey(
                makeBuildTarget(template.id),
                getDefinitionFingerprint(authCtx, template.id, false)
        );

        CodeStudioTemplateBuild buildTask = new CodeStudioTemplateBuild(authCtx, template, false, smartLogTailBuilder);

        logger.info("Building or retrieving code studio image for template: " + template.id);
        FutureResponse<CodeStudioTemplateBuildResults> futureBuild = imageBuildOrchestrator.getOrStartAutomaticBuild(
                authCtx,
                new CodeStudioImageBuildRunner(buildDefinitionKey, buildTask),
                true
        );

        // messages stays null when the future carries no result, and logBuildResult receives that
        // null.
        InfoMessages messages = null;
        if (futureBuild.result != null) {
            messages = futureBuild.result.messages;
        }

        logBuildResult(futureBuild, messages);
    }

    public FutureResponse<CodeStudioTemplateBuildResults> startManualBuild(
            AuthCtx authCtx,
            String templateId,
            CodeStudioTemplateBuild builder,
            boolean withNoCache,
            DKUtils.SmartLogTailBuilder smartLogTailBuilder
    ) throws Exception {
        // withNoCache is part of the fingerprint, so a no-cache build of a template gets a
        // different key from a cached build of the same template.
        BuildDefinitionKey buildDefinitionKey = new BuildDefinitionKey(
                makeBuildTarget(templateId),
                getDefinitionFingerprint(authCtx, templateId, withNoCache)
        );

        return imageBuildOrchestrator.startManualBuild(
                authCtx,
                new CodeStudioImageBuildRunner(buildDefinitionKey, builder),
                smartLogTailBuilder
        );
    }

    /**
     * For example, template id "t1" gives the target "codestudio:t1".
     */
    public static String makeBuildTarget(String templateId) {
        return  "codestudio:" + templateId;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.containers.exec.imagebuilder");

    /*
     * These parameters impact the build so they must be associated to the digest returned here:
     * - no-cache flag
     * - template definition
     * - template resources
     * - image build configuration
     */
    private String getDefinitionFingerprint(AuthCtx authCtx, String templateId, boolean withNoCache) throws IOException {
        // The template definition is read from config/code_studio_templates/<templateId>.json, and
        // its resources from config/code_studio_templates/<templateId>/template-resources.
        File templatesDir = ApplicationConfigurator.getFile("config", "code_studio_templates");

        // A MessageDigest depends on the order of its updates, so reordering these calls changes
        // every fingerprint that is produced.
        MessageDigest digest = ImageBuildDefinitionFingerprinter.newDigest();
        ImageBuildDefinitionFingerprinter.updateDigestPart(digest, Boolean.toString(withNoCache));
        ImageBuildDefinitionFingerprinter.updateDigestWithFilesMetadata(
                digest,
                templatesDir.toPath().resolve(templateId + ".json"),
                "template.json"
        );
        ImageBuildDefinitionFingerprinter.updateDigestWithFilesMetadata(
                digest,
                templatesDir.toPath().resolve(templateId).resolve("template-resources"),
                "template-resources"
        );
        ImageBuildDefinitionFingerprinter.updateDigestWithImageBuildConfigs(
                digest,
                authCtx,
                false
        );

        return ImageBuildDefinitionFingerprinter.finish(digest);
    }

}
