/*
 * Implements the block_based code studio kind, where a template is an ordered list of blocks and
 * each lifecycle step is handed to those blocks in list order. For creation, image build, launch
 * and export, a fresh spec object is passed through the blocks. Each block's meta is looked up in
 * CodeStudioBlockRegistry by the block's type and receives the spec returned by the previous
 * block, so later blocks see earlier changes and may replace them. Launch adds port filtering,
 * YAML generation and a second, post-processing pass over the same blocks.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateParams;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class BlockBasedCodeStudioMeta implements CodeStudioMeta {

    public static final String TYPE = "block_based";
    private static Logger logger = Logger.getLogger("dip.codestudio.blockBased");

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    @Override 
    public CodeStudioTemplate.CodeStudioTemplateType getTemplateType() {
    	CodeStudioTemplate.CodeStudioTemplateType ret = new CodeStudioTemplate.CodeStudioTemplateType();
    	ret.type = getType();
        ret.label = "Defined by building blocks";
        ret.description = "User-specified set of building blocks";
        return ret;
    }

    @Override
    public CodeStudioObject.CodeStudioObjectType getCodeStudioType(CodeStudioTemplate template) {
        // The object type takes its display fields from the template itself, so each template
        // shows its own label and icon while sharing this type string.
        CodeStudioObject.CodeStudioObjectType ret = new CodeStudioObject.CodeStudioObjectType();

        ret.type = getType();
        ret.templateId = template.id;
        ret.label = template.getLabel();
        ret.shortDesc = template.shortDesc;
        ret.icon = template.icon;

        return ret;
    }

    @Override
    public Class<? extends CodeStudioTemplateParams> templateParamsClass() {
        return BlockBasedCodeStudioTemplateParams.class;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectUsages(CodeStudioTemplate template) {
        // Concatenates the usages reported by every block; a block whose type is not registered
        // makes getMeta throw, which aborts the whole collection.
        ArrayList<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();

        BlockBasedCodeStudioTemplateParams params = template.getParamsAs(BlockBasedCodeStudioTemplateParams.class);
        for (CodeStudioBlock b: params.blocks) {
            usages.addAll(CodeStudioBlockRegistry.getMeta(b).collectUsages(b, template));
        }

        return usages;
    }

    @Override
    public CreationSpec getCreationSpec(AuthCtx authCtx, CodeStudioTemplate template, CreationEnv creationEnv) throws Exception {
        BlockBasedCodeStudioTemplateParams params = template.getParamsAs(BlockBasedCodeStudioTemplateParams.class);

        CreationSpec ret = new CreationSpec();
        for (CodeStudioBlock b: params.blocks) {
            // The returned spec replaces ret, so a block may return a new object instead of
            // changing the one it receives.
            ret = CodeStudioBlockRegistry.getMeta(b).apply(authCtx, b, ret, creationEnv);
        }

        return ret;
    }

    @Override
    public ImageBuildSpec getBuildSpec(AuthCtx authCtx, CodeStudioTemplate template, ImageBuildEnv buildEnv) throws IOException, DKUSecurityException {
        BlockBasedCodeStudioTemplateParams params = template.getParamsAs(BlockBasedCodeStudioTemplateParams.class);

        ImageBuildSpec spec = new ImageBuildSpec();
        for (CodeStudioBlock b: params.blocks) {
            spec = CodeStudioBlockRegistry.getMeta(b).apply(authCtx, b, spec, buildEnv, template);
        }

        return spec;
    }

    @Override
    public CodeStudioLaunchSpec getLaunchSpec(AuthCtx authCtx, CodeStudioTemplate template, CodeStudioLaunchEnv launchEnv) throws IOException, DKUSecurityException {
        BlockBasedCodeStudioTemplateParams params = template.getParamsAs(BlockBasedCodeStudioTemplateParams.class);

        // Compute start spec
        CodeStudioLaunchSpec ret = new CodeStudioLaunchSpec();
        // Blocks run in list order, and each one receives the spec produced by the blocks before
        // it.
        for (CodeStudioBlock b: params.blocks)
            ret = CodeStudioBlockRegistry.getMeta(b).apply(authCtx, b, ret, launchEnv);

        // handle special cases
        if (launchEnv instanceof CodeStudioWebAppLaunchEnv) {
            // Web app launches keep one port: the one matching exposedPortToDisplay, or else the
            // first in list order. With ports 8080 and 9000 and a display port of 9000, only 9000
            // remains; with no display port, only 8080 remains. A display port that matches none
            // leaves the list empty.
            Integer exposedPort = ((CodeStudioWebAppLaunchEnv) launchEnv).exposedPortToDisplay;
            if (exposedPort != null) {
                ret.exposedPorts = ret.exposedPorts.stream().filter(ep -> ep.port == exposedPort).collect(Collectors.toList());
            } else {
                ret.exposedPorts = ret.exposedPorts.stream().limit(1).collect(Collectors.toList());
            }
        }

        // cleanup
        if (!launchEnv.publiclyExposed)
            ret.exposedPorts.stream().forEach(ep -> ep.containerPort = ep.port+1);

        // post-initialize to compute YAML as it contains information about exposed ports
        ImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(launchEnv.containerConfig);
        // By this point the port list is final: when the launch is not publicly exposed, each
        // port's containerPort has been set to port plus one, so 8080 gives 8081. The image tag
        // combines the template image with the repository URL from the container config.
        String imageTag = ContainerExecImagesHelper.withRepositoryURL(launchEnv.containerConfig.kubernetesRuntimeConfig,
                buildConfig, new ContainerExecImagesHelper.ImageTagRef(launchEnv.templateImage));
        // The main role label is added only for YAML generation. putIfAbsent returns null when the
        // key was absent, and only then is the label removed afterwards, so a role supplied by the
        // caller survives and launchEnv.labels ends as it started.
        var prevRole = launchEnv.labels.putIfAbsent("daltetra.com/dku-role", "main");
        // The YAML is computed after filtering and port changes because it embeds the exposed
        // ports; computing it earlier would describe ports this launch no longer uses.
        ret.yaml = KubernetesExecUtils.getDeploymentConfForCodeStudio(authCtx, ret, launchEnv, imageTag);
        if (prevRole == null) launchEnv.labels.remove("daltetra.com/dku-role");

        // post apply
        for (CodeStudioBlock b: params.blocks)
            ret = CodeStudioBlockRegistry.getMeta(b).postProcess(authCtx, b, ret, launchEnv);

        // postProcess has run for every block on a spec that already carries the YAML, so blocks
        // can adjust the result once the deployment configuration is known.
        return ret;
    }

    @Override
    public TemplateExportSpec exportTemplate(AuthCtx authCtx, CodeStudioTemplate template) throws Exception {
        BlockBasedCodeStudioTemplateParams params = template.getParamsAs(BlockBasedCodeStudioTemplateParams.class);

        // Compute start spec
        CodeStudioMeta.TemplateExportSpec ret = new CodeStudioMeta.TemplateExportSpec();
        for (CodeStudioBlock b: params.blocks) {
            // Each block may add what it needs to the export spec, which is passed along the same
            // way as the build and launch specs.
            ret = CodeStudioBlockRegistry.getMeta(b).exportBlock(authCtx, b, ret);
        }

        return ret;
    }

    @Override
    public CodeStudioTemplate importTemplate(AuthCtx authCtx, CodeStudioTemplate srcTemplate, TemplateExportSpec exportSpec, TemplateImportSpec importSpec) throws Exception {
        BlockBasedCodeStudioTemplateParams params = srcTemplate.getParamsAs(BlockBasedCodeStudioTemplateParams.class);
        // Each block is replaced by the block its meta's importBlock returns, keeping list order.
        // The new list is set on the params object from getParamsAs, and srcTemplate is returned.
        params.blocks = params.blocks.stream().map(b -> CodeStudioBlockRegistry.getMeta(b).importBlock(authCtx, b, exportSpec, importSpec)).collect(Collectors.toList());
        return srcTemplate;
    }
}
