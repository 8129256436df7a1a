/*
 * Starts container image builds for a code environment, named by language, name and optional
 * version, by wrapping a caller-supplied build task in a runner and passing it to one shared
 * ImageBuildOrchestrator. Each runner is keyed by a target string plus a SHA-256 fingerprint of
 * the environment's definition files and global build configs, computed before the runner is
 * created. Automatic builds use a fresh log tail builder and can wait for completion; manual
 * rebuilds hand the caller's tail builder to the orchestrator.
 */
package com.daltetra.dip.imagerebuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.springframework.stereotype.Service;

@Service
public class CodeEnvImageBuildService {

    /**
     * Built once in the constructor and used by every start call, so all builds started by this
     * service go through the same orchestrator.
     */
    private final ImageBuildOrchestrator<EnvImageRebuildResult> imageBuildOrchestrator;

    @FunctionalInterface
    public interface ImageBuildTask {
        /**
         * Receives exactly the values stored in the runner; any exception it throws propagates out
         * of build().
         */
        EnvImageRebuildResult build(AuthCtx authCtx, EnvLang envLang, String envName, String envVersion, SmartLogTailBuilder tailBuilder) throws Exception;
    }
                
    public static class CodeEnvImageBuildRunner extends ImageBuildOrchestrator.BuildRunner<EnvImageRebuildResult> {

        AuthCtx authCtx;
        EnvLang envLang;
        String envName;
        String envVersion;
        SmartLogTailBuilder tailBuilder;
        ImageBuildTask imageBuildTask;
        
        @Override
        protected FutureResponse<EnvImageRebuildResult> onError(Exception e) {
            FutureResponse<EnvImageRebuildResult> failedResponse = new FutureResponse<>();
            failedResponse.hasResult = true;
            failedResponse.result = new EnvImageRebuildResult();
            failedResponse.result.messages.withError(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED, ExceptionUtils.getMessageWithCauses(e));
            return failedResponse;
        }
        
        public CodeEnvImageBuildRunner(AuthCtx authCtx, EnvLang envLang, String envName, String envVersion, SmartLogTailBuilder tailBuilder, String definitionFingerprint,
                ImageBuildTask imageBuildTask) {
            // The key's target comes from makeBuildTarget, so runners for the same language, name
            // and version differ only by their fingerprint.
            super(new BuildDefinitionKey(makeBuildTarget(envLang, envName, envVersion), definitionFingerprint));
            this.authCtx = authCtx;
            this.envLang = envLang;
            this.envName = envName;
            this.envVersion = envVersion;
            this.tailBuilder = tailBuilder;
            this.imageBuildTask = imageBuildTask;
        }

        @Override
        protected EnvImageRebuildResult build() throws Exception {
            return imageBuildTask.build(authCtx, envLang, envName, envVersion, tailBuilder);
        }

    }

    public CodeEnvImageBuildService(FutureService futureService, ImageBuildTaskQueueService imageBuildTaskQueueService) {
        this.imageBuildOrchestrator = new ImageBuildOrchestrator<>(futureService, imageBuildTaskQueueService);
    }

    public FutureResponse<EnvImageRebuildResult> automaticStartBuildImage(AuthCtx authCtx, EnvLang envLang, String envName, String envVersion, boolean waitForCompletion, ImageBuildTask buildTask) throws Exception {
        // The fingerprint is computed here, so an IOException while reading the definition is
        // thrown before any build starts; the new tail builder is not given back to the caller.
        return imageBuildOrchestrator.getOrStartAutomaticBuild(authCtx, new CodeEnvImageBuildRunner(authCtx, envLang, envName, envVersion, new SmartLogTailBuilder(),
                getDefinitionFingerprint(authCtx, envLang, envName, envVersion),
                buildTask), waitForCompletion);
    }

    public FutureResponse<EnvImageRebuildResult> startRebuildImage(AuthCtx authCtx, EnvLang envLang, String envName, SmartLogTailBuilder tailBuilder, ImageBuildTask buildTask) throws Exception {
        // Passes a null version, which makes the build target leave out the version segment.
        return startRebuildImage(authCtx, envLang, envName, null, tailBuilder, buildTask);
    }

    public FutureResponse<EnvImageRebuildResult> startRebuildImage(AuthCtx authCtx, EnvLang envLang, String envName, String envVersion, SmartLogTailBuilder tailBuilder, ImageBuildTask buildTask) throws Exception {
        return imageBuildOrchestrator.startManualBuild(authCtx, new CodeEnvImageBuildRunner(authCtx, envLang, envName, envVersion, tailBuilder,
                getDefinitionFingerprint(authCtx, envLang, envName, envVersion),
                buildTask), tailBuilder);
    }

    public static String makeBuildTarget(EnvLang envLang, String envName, String envVersion) {
        // Example: if envLang.name() is X, name myenv with version 2 gives codeenv:X:myenv:2, and
        // a null version gives codeenv:X:myenv.
        return envVersion == null ? "codeenv:" + envLang.name() + ":" + envName : "codeenv:" + envLang.name() + ":" + envName + ":" + envVersion;
    }

    /**
     * Hashes, in a fixed order, desc.json, the spec tree, actual/resources_env.json and the
     * resources directory, then the container and Spark build configs. Only file paths, sizes and
     * modification times enter the digest, and absent paths add nothing, so editing a file changes
     * the result only if its size or timestamp changes.
     */
    private String getDefinitionFingerprint(AuthCtx authCtx, EnvLang envLang, String envName, String envVersion) throws IOException {
        Path envDescDir = CodeEnvResolutionService.getEnvDescDir(envName, envLang, envVersion).toPath();
        MessageDigest digest = ImageBuildDefinitionFingerprinter.newDigest();
        ImageBuildDefinitionFingerprinter.updateDigestWithFilesMetadata(digest, envDescDir.resolve("desc.json"), "desc.json");
        ImageBuildDefinitionFingerprinter.updateDigestWithFilesMetadata(digest, envDescDir.resolve("spec"), "spec");
        ImageBuildDefinitionFingerprinter.updateDigestWithFilesMetadata(digest, envDescDir.resolve("actual").resolve("resources_env.json"), "actual/resources_env.json");
        ImageBuildDefinitionFingerprinter.updateDigestWithFilesMetadata(digest, CodeEnvResolutionService.getEnvResourcesDir(envName, envLang, envVersion, ApplicationConfigurator.getNodeType()).toPath(),
                "resources");
        ImageBuildDefinitionFingerprinter.updateDigestWithImageBuildConfigs(digest, authCtx, true);
        return ImageBuildDefinitionFingerprinter.finish(digest);
    }
}
