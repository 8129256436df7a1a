/*
 * Turns a Code Studio template into one image-build handler per distinct image build configuration
 * reachable from the template's container configurations, then builds, pushes or deletes the
 * template's image through each handler. getHandlers resolves container configurations to build
 * configurations, groups the configuration names by build configuration, and creates one handler
 * per group. Every handler of a template shares the same image name, derived only from the
 * template id, and differs only in the build configuration handed to ImageBuilderUtils. build
 * writes the given Dockerfile and tags the image by build id, while delete removes every tag
 * listed under the image name.
 */
package com.daltetra.dip.codestudio.template;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilder;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CodeStudioTemplateImagesHandler {

    public final static String WORKDIR = "/opt/daltetra";
    public final static String CONDA_PACKAGES_FILE = "code-env/conda.packages.txt";
    public final static String PIP_PACKAGES_FILE = "code-env/pip.packages.txt";
    public final static String R_PACKAGES_FILE = "code-env/R.packages.txt";

    protected final CodeStudioTemplate template;
    protected final ImageBuildConfig buildConfig;
    /**
     * Names of the container configurations that resolved to buildConfig in getHandlers.
     */
    protected final Set<String> containerExecRuntimeConfigNames;
    /**
     * Identical for every handler of one template, since it is computed from the template id
     * alone.
     */
    protected final String imageName;

    public static List<CodeStudioTemplateImagesHandler> getHandlers(AuthCtx authCtx, CodeStudioTemplate template) throws IOException {
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal(authCtx).getContainerSettings();
        Set<ImageBuildConfig> configurations = new HashSet<>();
        // The set removes duplicate build configurations and the multimap collects configuration
        // names per build configuration, so container configurations whose build configurations
        // compare equal end up in a single handler carrying all their names.
        SetMultimap<ImageBuildConfig, String> confNamesByImages = HashMultimap.create();

        // With allContainerConfs set, every exec configuration of the USER_CODE workload type is
        // used and the template's own list is ignored.
        if (template.allContainerConfs) {
            List<ContainerExecRuntimeConfig> configs =  containerSettings.listExecConfigsForWorkloadType(WorkloadType.USER_CODE);
            for(ContainerExecRuntimeConfig configuration: configs) {
                ContainerExecImageBuildConfig buildConfig = containerSettings.getImageBuildConfigByNameOrNull(configuration.imageBuildConfig);
                // A dangling build-configuration reference only logs a warning and skips that
                // configuration, so the returned list can be empty.
                if (buildConfig == null) {
                    logger.warn(String.format("container configuration %s references image build configuration %s which does not exist", configuration.name, configuration.imageBuildConfig));
                    continue;
                }
                configurations.add(buildConfig);
                confNamesByImages.put(new ImageBuildConfig(buildConfig), configuration.name);
            }
        } else {
           // Otherwise each listed name is looked up, and unknown names are likewise logged and
           // skipped.
           for(String confName : template.containerConfs) {
                ContainerExecRuntimeConfig configuration = containerSettings.getExecRuntimeConfigByNameOrNull(confName);
                if (configuration == null) {
                    logger.warn("Code Studio template " + template.id + " references container configuration " + confName + " which does not exist" );
                    continue;
                }
                ContainerExecImageBuildConfig buildConfig = containerSettings.getImageBuildConfigByNameOrNull(configuration.imageBuildConfig);
                if (buildConfig == null) {
                    logger.warn(String.format("container configuration %s references image build configuration %s which does not exist", configuration.name, configuration.imageBuildConfig));
                    continue;
                }
                confNamesByImages.put(new ImageBuildConfig(buildConfig), configuration.name);
                configurations.add(buildConfig);
            }
        }
        // HashSet iteration order is unspecified, so the order of the returned handlers is too.
        List<CodeStudioTemplateImagesHandler> builders = new ArrayList<>(configurations.size());
        for(ImageBuildConfig buildConfig: configurations) {
            builders.add(new CodeStudioTemplateImagesHandler(template, buildConfig, confNamesByImages.get(buildConfig)));
        }
        return builders;
    }

    public static String getCodeStudioImageName(CodeStudioTemplate template){
        return getCodeStudioImageName(template.id);
    }

    public static String getCodeStudioImageName(String templateId){
        // Example: template id abc gives dku-kub-abc before sanitizeName adapts it; delete later
        // finds tags by this same name.
        return KubernetesExecUtils.sanitizeName(String.format("dku-kub-%s", templateId),false);
    }
    
    public CodeStudioTemplateImagesHandler(CodeStudioTemplate template, ImageBuildConfig buildConfig, Set<String> containerExecRuntimeConfigNames) {
        super();
        this.template = template;
        this.buildConfig = buildConfig;
        this.containerExecRuntimeConfigNames = containerExecRuntimeConfigNames;
        this.imageName = getCodeStudioImageName(template);
    }
    

    /**
     * Outcome of one build: the full tag that was built and the push states reported by the
     * builder.
     */
    public static class CodeStudioTemplateBuildResult {
        public String imageBuilt;
        public List<ImageBuilderUtils.ImagePushState> pushed = Lists.newArrayList();
    }
    

    public CodeStudioTemplateBuildResult build(String buildId, File buildDir, DKUtils.SmartLogTailBuilder logTailBuilder, File dockerLogFile, String dockerfile, boolean withNoCache, InfoMessage.InfoMessages messages) throws IOException, InterruptedException {
        CodeStudioTemplateBuildResult ret = new CodeStudioTemplateBuildResult();
        
        logTailBuilder.appendLine("Building container image");
        // Example: image name dku-kub-abc, version tag V and build id 42 give
        // dku-kub-abc:dss-V-42, so each build gets its own tag.
        String imageTagToBuild = imageName+":dss-"+DKUApp.getDSSVersionTag()+"-"+buildId;
        ret.imageBuilt = imageTagToBuild;
        logger.infoV("Will build image " + imageTagToBuild + (withNoCache ? " with no cache" : ""));
        // The Dockerfile is written into buildDir before the builder for that directory is created
        // and run.
        FileUtils.writeStringToFile(new File(buildDir, "Dockerfile"), dockerfile, StandardCharsets.UTF_8);
        ImageBuilder builder = ImageBuilderUtils.createFrom(buildConfig, buildDir, logTailBuilder, dockerLogFile);
        // An empty BuilderSecrets is passed, so no build secrets are supplied; a failed build or
        // push ends in an exception and no result is returned.
        ImageBuilderUtils.ImagePushResult result = builder.buildAndPush(imageTagToBuild, withNoCache, null, new ImageBuilderUtils.BuilderSecrets(), messages);
        ret.pushed.addAll(result.states);
        return ret;
    }

    public List<String> delete() throws IOException, InterruptedException {
        logger.infoV("Will delete image " + imageName);
        // Listing and deleting need no build directory or log output, so nulls are passed.
        ImageBuilder builder = ImageBuilderUtils.createFrom(buildConfig, null, null, null);
        // Lists the tags under the image name, which covers builds from every build id and version
        // tag.
        List<String> deletedImages = builder.listImageTagsFromName(imageName);

        builder.delete(deletedImages,true,new HashMap<>());
        // Returns the tags that were sent for deletion.
        return deletedImages;
    }

    /**
     * Static, so getHandlers can log before any handler exists; it shares the image builder
     * logging category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.containers.imagebuilder");

}
