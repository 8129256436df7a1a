/*
 * Defines the "manual" code studio kind, whose container image and Kubernetes objects are spelled
 * out directly in the template params. getBuildSpec copies the listed resources into the image
 * build directory and returns the user's Dockerfile. getLaunchSpec fills a variables context with
 * runtime values and expands the user's YAML, head object name and selectors with it.
 * exportTemplate and importTemplate map each resource's source path through a TemplateExportSpec,
 * so a template can be moved along with its files.
 */
package com.daltetra.dip.codestudio.manual;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateParams;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ManualCodeStudioMeta implements CodeStudioMeta {

    @Override
    public String getType() {
        return "manual";
    }

    @Override
    public boolean isPublic() {
        return false;
    }

    @Override
    public CodeStudioTemplate.CodeStudioTemplateType getTemplateType() {
        CodeStudioTemplate.CodeStudioTemplateType ret = new CodeStudioTemplate.CodeStudioTemplateType();
        ret.type = getType();
        ret.label = "Manual";
        ret.description = "User-specified container image and exposition settings";
        return ret;
    }

    @Override
    public CodeStudioObject.CodeStudioObjectType getCodeStudioType(CodeStudioTemplate template) {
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
        return ManualCodeStudioTemplateParams.class;
    }
    
    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectUsages(CodeStudioTemplate template) {
        // A new empty list on every call, so manual templates report no code env usage.
        return Lists.newArrayList();
    }

    @Override
    public CreationSpec getCreationSpec(AuthCtx authCtx, CodeStudioTemplate template, CreationEnv env) throws Exception {
        // An empty spec: nothing extra is prepared at creation time.
        return new CreationSpec();
    }
    
    @Override
    public ImageBuildSpec getBuildSpec(AuthCtx authCtx, CodeStudioTemplate template, ImageBuildEnv env) throws IOException, DKUSecurityException {
        ManualCodeStudioTemplateParams params = template.getParamsAs(ManualCodeStudioTemplateParams.class);
        ImageBuildSpec ret = new ImageBuildSpec();
        ret.dockerfile = params.dockerfile;
        
        // Only resource keys (sources) are expanded with this template's variables context; values
        // (destinations) are used literally, relative to env.buildDir.
        VariablesContext vc = CodeStudioTemplatesService.getTemplateVariablesContext(template.id);
        
        for (SimpleKeyValue copy : params.resources) {
            String fromPath = vc.expand(copy.key);
            File from = new File(fromPath);
            String toPath = copy.value;
            File to = new File(env.buildDir, toPath);
            
            // Both checks run before any copy, so a missing or unreadable source fails the build
            // with the expanded path in the message; resources copied earlier in the loop stay in
            // the build directory.
            if (!from.exists()) {
                throw new FileNotFoundException("Copy source " + fromPath + " doesn't exist");
            }
            if (!from.canRead()) {
                throw new FileNotFoundException("Can't read source " + fromPath);
            }
            // A destination ending with "/" is a directory: keep the source's name inside it
            if (toPath.endsWith("/")) {
                // For example, a value of "bin/" with source /data/run.sh gives
                // buildDir/bin/run.sh, while "bin" would copy the file to buildDir/bin itself.
                to = new File(to, from.getName());
            }
            logger.info("Copying " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
            // Directories are copied recursively with DKUFileUtils, single files with the
            // commons-io copyFile.
            if (from.isDirectory()) {
                DKUFileUtils.copyDirectory(from, to);
            } else {
                FileUtils.copyFile(from, to);
            }
            // The source's execute bit is set only on the top-level destination; failing to set it
            // logs a warning and does not stop the build.
            if (!to.setExecutable(from.canExecute())) {
                logger.warn("Cannot set execute permission on" + to.getName());
            }
        }
        
        // The Dockerfile is returned without variable expansion; the copied resources are a side
        // effect of this call.
        return ret;
    }

    @Override
    public CodeStudioLaunchSpec getLaunchSpec(AuthCtx authCtx, CodeStudioTemplate template, CodeStudioLaunchEnv launchEnv) throws IOException, DKUSecurityException {
        ManualCodeStudioTemplateParams params = template.getParamsAs(ManualCodeStudioTemplateParams.class);
        CodeStudioMeta.CodeStudioLaunchSpec ret = new CodeStudioLaunchSpec();

        // A blank entrypoint adds none, leaving ret.entrypoints as the CodeStudioLaunchSpec
        // created it.
        if (StringUtils.isNotBlank(params.entrypoint)) {
            ret.entrypoints.add(params.entrypoint);
        }
        // Starts from the project's variables; each vc.add below defines a name that params.yaml
        // can reference.
        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProject(launchEnv.projectKey);
        vc.add("executionId", launchEnv.executionId);
        vc.add("apiTicket", launchEnv.apiTicket);
        // launchEnv.apiTicket must be non-null; its UTF-8 bytes are Base64-encoded for places that
        // need the encoded form.
        vc.add("apiTicketBase64", Base64.encodeBase64String(launchEnv.apiTicket.getBytes(StandardCharsets.UTF_8)));
        ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(launchEnv.containerConfig);
        // Blank or null settings become "", so these variables are defined even when the runtime
        // config leaves them empty.
        vc.add("imagePullSecretName", StringUtils.defaultIfBlank(launchEnv.containerConfig.kubernetesRuntimeConfig.imagePullSecretName, ""));
        // The template image's tag is prefixed with the repository URL taken from the runtime and
        // image build configs.
        vc.add("imageTag", ContainerExecImagesHelper.withRepositoryURL(launchEnv.containerConfig.kubernetesRuntimeConfig, buildConfig, new ContainerExecImagesHelper.ImageTagRef(launchEnv.templateImage)));
        vc.add("backendHost", RemoteRunNetworkingUtils.getBackendHost());
        vc.add("backendPort", RemoteRunNetworkingUtils.getBackendRPCPort());
        // The variable is registered under exactly the name "backendProtocal", so YAML must use
        // that spelling.
        vc.add("backendProtocal", RemoteRunNetworkingUtils.getBackendRPCProtocol());
        // The certificate variable exists only when encrypted RPC is on; elsewhere a reference to
        // it stays unresolved in the expanded YAML.
        if (EncryptedRPC.enabled()) {
            vc.add("backendServerCert", EncryptedRPC.getPEMCertificateText());
        }
        vc.add("baseUrl", launchEnv.baseUrlLNT);
        vc.add("exposedPort", Integer.toString(params.exposedPort));
        vc.add("baseUrlPerPort", launchEnv.baseUrlLNTPerPort);
        vc.add("labels", KubernetesExecUtils.makeLabelsOrAnnotationsMap("labels", launchEnv.labels, ""));
        vc.add("annotations", KubernetesExecUtils.makeLabelsOrAnnotationsMap("annotations", launchEnv.annotations, ""));
        // Resources, volume mounts and volumes are each joined into one newline-separated string.
        vc.add("resources", KubernetesExecUtils.getResourcesLines(launchEnv.containerConfig.kubernetesRuntimeConfig.kubernetesResources).stream().collect(Collectors.joining("\n")));
        vc.add("volumeMounts", KubernetesExecUtils.getVolumeMountsLines(launchEnv.containerConfig).stream().collect(Collectors.joining("\n")));
        vc.add("volumes", KubernetesExecUtils.getVolumesLines(launchEnv.containerConfig).stream().collect(Collectors.joining("\n")));
        vc.add("tolerations", StringUtils.defaultIfBlank(launchEnv.containerConfig.kubernetesRuntimeConfig.tolerations, ""));
        vc.add("affinity", StringUtils.defaultIfBlank(launchEnv.containerConfig.kubernetesRuntimeConfig.affinity, ""));
        String tsc = launchEnv.containerConfig.kubernetesRuntimeConfig.deploymentTopologySpreadConstraints;
        // Non-blank constraints are expanded now, against only the variables added above, with
        // unresolved references replaced by empty text; a blank value is stored unchanged, even if
        // null.
        vc.add("topologySpreadConstraints", StringUtils.isBlank(tsc) ? tsc : vc.expandEmptyIfUnresolved(tsc));
        vc.add("nodeSelector", StringUtils.defaultIfBlank(launchEnv.containerConfig.kubernetesRuntimeConfig.nodeSelector, ""));

        // Expanded after every variable is added; references that still don't resolve are left in
        // the text instead of failing.
        ret.yaml = vc.expandAllowUnresolved(params.yaml);
        
        // Exactly one port, labelled "main", is exposed, and it uses the same exposedPort given to
        // the YAML as a variable.
        ExposedCodeStudioPort exposed = new ExposedCodeStudioPort();
        exposed.label = "main";
        exposed.proxyPrefixHeaderName = params.proxyPrefixHeaderName;
        exposed.port = params.exposedPort;
        exposed.proxiedUrlSuffix = params.proxiedUrlSuffix;
        ret.exposedPorts.add(exposed);
        
        ret.readinessProbeUrl = params.readinessProbeUrl;
        ret.readinessProbeHeaders = params.readinessProbeHeaders;

        // A null head object name becomes "" before expansion.
        ret.k8sHeadObjectName = vc.expandAllowUnresolved(StringUtils.defaultIfEmpty(params.headObjectName, ""));
        // Each selector entry is expanded separately, keeping its order; params.selector must be
        // non-null.
        ret.selector = params.selector.stream().map(vc::expandAllowUnresolved).collect(Collectors.toList());

        // syncedZones is copied into a new list, while excludedFromSync is the params list itself.
        ret.syncedZones = Lists.newArrayList(params.syncedZones);
        ret.excludedFromSync = params.excludedFromSync;

        ret.fileAdjustmentScript = params.fileAdjustmentScript;
        return ret;
    }
    
    @Override
    public TemplateExportSpec exportTemplate(AuthCtx authCtx, CodeStudioTemplate template) throws Exception {
        // Entries are keyed by the raw, unexpanded resource key, with localPath set to that same
        // key; resources with equal keys share one entry.
        TemplateExportSpec exportSpec = new TemplateExportSpec();
        ManualCodeStudioTemplateParams params = template.getParamsAs(ManualCodeStudioTemplateParams.class);
        for (SimpleKeyValue resource : params.resources) {
            TemplateExportResource exportResource = new TemplateExportResource();
            exportResource.localPath = resource.key;
            exportSpec.resourcesMap.put(resource.key, exportResource);
        }
        return exportSpec;
    }
    
    @Override
    public CodeStudioTemplate importTemplate(AuthCtx authCtx, CodeStudioTemplate srcTemplate, TemplateExportSpec exportSpec,
            TemplateImportSpec importSpec) throws Exception {
        // Works on a deep copy, so srcTemplate is unchanged; each resource's source is replaced by
        // the localPath recorded in exportSpec, and destinations stay as they are.
        CodeStudioTemplate template = JSON.deepCopy(srcTemplate);
        ManualCodeStudioTemplateParams params = template.getParamsAs(ManualCodeStudioTemplateParams.class);
        for (SimpleKeyValue resource : params.resources) {
            TemplateExportResource exportResource = exportSpec.resourcesMap.get(resource.key);
            if (exportResource == null) {
                // Every resource must be present in the export; the first missing one aborts the
                // import.
                throw new IllegalArgumentException("Resource missing from export " + resource.key);
            }
            resource.key = exportResource.localPath;
        }
        return template;
    }

    /**
     * Used by getBuildSpec to log each copy and any execute-bit failure.
     */
    private static Logger logger = Logger.getLogger("dip.codestudio.manual");
}
