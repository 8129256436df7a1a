/*
 * Spring service that builds the CDE plugins container image and decides when plugin changes call
 * for a rebuild. Builds go through an ImageBuildOrchestrator created after injection. Each build
 * is wrapped in a CDEImageBuildRunner whose definition key pairs a fixed name with a fingerprint.
 * Automatic builds use a null fingerprint, while manual builds get a random four-letter one. The
 * shouldRebuild methods combine the general container settings, the presence of existing or
 * requested CDE images, and the plugin's installed description.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.images.BaseImageBuilder;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.imagerebuild.BuildDefinitionKey;
import com.daltetra.dip.imagerebuild.ImageBuildOrchestrator;
import com.daltetra.dip.imagerebuild.ImageBuildTaskQueueService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginExtraInfo;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import jakarta.annotation.PostConstruct;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CDEImageBuilderService implements ICDEImageBuilderService {

    /**
     * Name shared by every build definition key of this service; only the fingerprint differs
     * between builds.
     */
    private static final String CDE_PLUGINS_BUILD_KEY = "__DKU_CDE_PLUGINS";

    @Autowired
    private IPluginsRegistryService pluginsRegistryService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private ImageBuildTaskQueueService imageBuildTaskQueueService;

    /**
     * Set in initImageBuilder because the autowired services it needs are not injected yet when
     * the constructor runs.
     */
    private ImageBuildOrchestrator<InfoMessage.InfoMessages> imageBuildOrchestrator;

    @PostConstruct
    private void initImageBuilder(){
        imageBuildOrchestrator = new ImageBuildOrchestrator<>(futureService, imageBuildTaskQueueService);
    }

    private static class CDEImageBuildRunner extends ImageBuildOrchestrator.BuildRunner<InfoMessage.InfoMessages>{

        private final AuthCtx authCtx;
        private final DKUtils.SmartLogTailBuilder logTailBuilder;
        private final InfoMessage.InfoMessages infoMessages;
        private final boolean warningOnly;

        /**
         * Automatic build: null fingerprint, its own log tail and messages, and warnings not
         * limited to warning-only mode.
         */
        public CDEImageBuildRunner(AuthCtx authCtx) {
            super(new BuildDefinitionKey(CDE_PLUGINS_BUILD_KEY, null));
            this.authCtx = authCtx;
            this.logTailBuilder = new DKUtils.SmartLogTailBuilder();
            this.infoMessages = new InfoMessage.InfoMessages();
            this.warningOnly = false;
        }

        /**
         * Manual build: the caller's log tail and messages are written to directly, so the caller
         * sees progress and the result.
         */
        public CDEImageBuildRunner(String buildFingerprint, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder, InfoMessage.InfoMessages infoMessages, boolean warningOnly) {
            super(new BuildDefinitionKey(CDE_PLUGINS_BUILD_KEY, buildFingerprint));
            this.authCtx = authCtx;
            this.logTailBuilder = logTailBuilder;
            this.infoMessages = infoMessages;
            this.warningOnly = warningOnly;
        }

        @Override
        protected InfoMessage.InfoMessages build() throws Exception {
            BaseImageBuilder builder = new BaseImageBuilder(
                    ImageBuildConfig.BaseImageType.CDE_PLUGINS,
                    new BaseImageBuilder.BaseImageBuildOptions(),
                    this.logTailBuilder,
                    true,
                    this.warningOnly
            );
            // Build output goes into this.infoMessages, which is also the object returned, so on
            // success the returned value is the caller's own messages instance.
            builder.build(this.authCtx, this.infoMessages);
            infoMessages.summarize();
            return infoMessages;
        }

        @Override
        protected FutureResponse<InfoMessage.InfoMessages> onError(Exception e) {
            FutureResponse<InfoMessage.InfoMessages> failedResponse = new FutureResponse<>();
            failedResponse.hasResult = true;
            failedResponse.result = infoMessages;
            failedResponse.result.withError(
                    ContainerExecCodes.ERR_CDE_PLUGINS_CONTAINER_IMAGE_BUILD_FAILED,
                    ExceptionUtils.getMessageWithCauses(e)
            );
            return failedResponse;
        }
    }

    private String getDefinitionFingerprint(){
        // Four random letters, so manual builds usually get different definition keys.
        return RandomStringUtils.randomAlphabetic(4);
    }

    public FutureResponse<InfoMessage.InfoMessages> automaticImageBuildRequest(AuthCtx authCtx, boolean waitForCompletion) throws Exception {
        return imageBuildOrchestrator.getOrStartAutomaticBuild(authCtx, new CDEImageBuildRunner(authCtx), waitForCompletion);
    }

    public FutureResponse<InfoMessage.InfoMessages> startManualImageBuild(AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder, InfoMessage.InfoMessages messages, boolean warningOnly) throws Exception {
        return imageBuildOrchestrator.startManualBuild(
                authCtx,
                new CDEImageBuildRunner(getDefinitionFingerprint(), authCtx, logTailBuilder, messages, warningOnly),
                logTailBuilder
        );
    }

    public void waitForManualImageBuild(AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder, InfoMessage.InfoMessages messages) throws Exception {
        // Waited builds always use warningOnly true. The call blocks until the future reports its
        // final response.
        FutureResponse<InfoMessage.InfoMessages> fr = startManualImageBuild(authCtx, logTailBuilder, messages, true);
        futureService.waitForFinalResponse(fr);
    }

    @Override
    public void buildIfNeededOnPluginCodeEnvChange(AuthCtx authCtx, String pluginId, DKUtils.SmartLogTailBuilder logTailBuilder, InfoMessage.InfoMessages messages) throws Exception {
        if(shouldRebuildCDEOnPluginCodeEnvChange(pluginId)){
            waitForManualImageBuild(authCtx, logTailBuilder, messages);
        }
    }

    /**
     * A fresh install of a Python plugin never triggers a rebuild, and neither does an update to a
     * plugin that was excluded before. For example, isUpdate false with a Python env gives false;
     * isUpdate true with wasExcludedFromCDE true gives false. Every other case goes to
     * shouldRebuildCDE.
     */
    public boolean shouldRebuildCDEOnPluginChange(String pluginId, boolean wasExcludedFromCDE, boolean isUpdate) {
        InstalledPluginDesc desc = pluginsRegistryService.getInstalledDesc(pluginId);
        if(!isUpdate && desc.codeEnvLang == CodeEnvModel.EnvLang.PYTHON){
            return false;
        }else if(isUpdate && wasExcludedFromCDE){
            return false;
        }
        return shouldRebuildCDE(desc);
    }

    public boolean shouldRebuildCDEOnPluginCodeEnvChange(String pluginId) {
        InstalledPluginDesc desc = pluginsRegistryService.getInstalledDesc(pluginId);
        // An unknown plugin id means there is nothing to rebuild for.
        if(desc == null){
            return false;
        }
        return shouldRebuildCDE(desc);
    }

    /**
     * A rebuild is needed only if automatic rebuild, CDE and CDE plugin support are all enabled. A
     * CDE image must also already exist or a base image must be configured. Finally, the plugin
     * must be included in CDE, not of DEV origin and marked useful for CDE.
     */
    private static boolean shouldRebuildCDE(InstalledPluginDesc desc){
        ContainerSettings containerSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().containerSettings;
        boolean isAutoRebuildActivated = containerSettings.autoRebuildCDEImageOnPluginChange;
        boolean hasPluginSupport = containerSettings.cdePluginSupport;
        boolean isCDEActivated = containerSettings.cdeEnabled;
        if(!isAutoRebuildActivated){
            return false;
        }else if(!isCDEActivated){
            return false;
        }else if(!hasPluginSupport){
            return false;
        }
        // A blank or missing base image setting counts as not requested.
        boolean hasRequestedCDEBaseImage = StringUtils.isNotBlank(containerSettings.cdeBaseImage);
        if(!isCDEBuilt() && !hasRequestedCDEBaseImage){
            // If no image is built nor requested to be built, no builds are needed
            logger.info("No cde image found or requested");
            return false;
        }
        PluginExtraInfo extraInfo = new PluginExtraInfo(desc);
        return !desc.settings.excludedFromCDE
                && (desc.origin != InstalledPluginDesc.PluginOrigin.DEV)
                && extraInfo.usefulForCDE;
    }

    private static boolean isCDEBuilt(){
        ContainerExecImagesHelper.CDEImages cdeImages = ContainerExecImagesHelper.getCDEImages();
        // Either the base image or the plugins image being present counts as built.
        return cdeImages.isBaseBuilt() || cdeImages.isPluginsBuilt();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cde.builder.service");
}
