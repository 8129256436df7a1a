/*
 * Configures how a code studio runs on Kubernetes when it is launched. The params hold exposed
 * ports and services, readiness probe settings, extra annotations and labels, and an initial sync
 * timeout. checkValid rejects ports that are out of range or unlabeled. Only the launch-time apply
 * does any work: it copies the params into the launch spec and derives the head object name and
 * pod selector from the execution id. The build, creation, export and import hooks return their
 * inputs unchanged.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SimpleDeploymentCodeStudioBlockMeta implements CodeStudioBlockMeta {
    public static class SimpleDeploymentCodeStudioBlockParams implements CodeStudioBlockParams {
        /**
         * Each exposed port must lie between 1 and 65535 and carry a non-blank label.
         */
        public List<CodeStudioMeta.ExposedCodeStudioPort> exposedPorts = Lists.newArrayList();
        public List<CodeStudioMeta.ExposedCodeStudioService> exposedServices = Lists.newArrayList();
        public String readinessProbeUrl;
        public List<SimpleKeyValue> readinessProbeHeaders = Lists.newArrayList();
        public List<SimpleKeyValue> annotations = Lists.newArrayList();
        public List<SimpleKeyValue> labels = Lists.newArrayList();
        /**
         * Defaults for a freshly constructed params object: TCP readiness is on and the initial
         * sync waits 10 minutes.
         */
        public boolean useTcpReadiness = true;
        public Integer initialSyncTimeoutInMinutes = 10;

        @Override
        public void checkValid(VariablesContext templateVariablesContext) throws Exception {
            // Rejects ports below 1 and ports above 65535, the highest TCP port number.
            if (exposedPorts.stream().anyMatch(e -> e.port <= 0 || e.port > 65535)) {
                throw ErrorContext.ice("Kubernetes exposed ports must be between 1 and 65535.");
            }
            // Checked after the range test, so a port that fails both reports the range error.
            if (exposedPorts.stream().anyMatch(e -> StringUtils.isBlank(e.label))) {
                throw ErrorContext.ice("Kubernetes exposed ports label must not be empty.");
            }
        }
    }

    @Override
    public String getType() {
        return "simple_deployment";
    }

    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {
    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return SimpleDeploymentCodeStudioBlockParams.class;
    }

    @Override
    public CodeStudioBlock.CodeStudioBlockType getBlockType() {
        CodeStudioBlock.CodeStudioBlockType ret = new CodeStudioBlock.CodeStudioBlockType();
        ret.type = getType();
        ret.label = "Kubernetes Parameters";
        ret.description = "Run Code Studio as a deployment with basic DSS annotations";
        ret.isLocked = true;
        ret.isUnique = true;
        ret.isAdvanced = false;
        ret.uiDisplayPriority = 1;
        return ret;
    }

    @Override
    public CodeStudioMeta.ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.ImageBuildSpec buildSpec, CodeStudioMeta.ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        return buildSpec;
    }

    @Override
    public CodeStudioMeta.CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CodeStudioLaunchSpec launchSpec, CodeStudioMeta.CodeStudioLaunchEnv launchEnv) {
        SimpleDeploymentCodeStudioBlockParams params = block.getParamsAs(SimpleDeploymentCodeStudioBlockParams.class);
        // addAll appends to whatever ports and services the spec already holds rather than
        // replacing them.
        launchSpec.exposedPorts.addAll(params.exposedPorts);
        launchSpec.exposedServices.addAll(params.exposedServices);
        launchSpec.readinessProbeUrl = params.readinessProbeUrl;
        // The same list object as in the params is assigned, so the spec and the params share it.
        launchSpec.readinessProbeHeaders = params.readinessProbeHeaders;
        launchSpec.useTcpReadiness = params.useTcpReadiness;
        launchSpec.initialSyncTimeoutInMinutes = params.initialSyncTimeoutInMinutes;
        // Both names derive from the execution id. For example, id "abc" gives head object
        // "daltetra-kub-abc" and a selector on dku-execution-id abc with role main.
        launchSpec.k8sHeadObjectName = "daltetra-kub-" + launchEnv.executionId;
        launchSpec.selector = Lists.newArrayList("daltetra.com/dku-execution-id: " + launchEnv.executionId, "daltetra.com/dku-role: main");
        // Annotations with a blank key are skipped.
        for (SimpleKeyValue kv : params.annotations) {
            if (StringUtils.isNotBlank(kv.key))
                launchSpec.extraAnnotations.put(kv.key, kv.value);
        }
        // Labels are put as given, with no blank-key filter.
        for (SimpleKeyValue kv : params.labels) {
            launchSpec.extraLabels.put(kv.key, kv.value);
        }
        return launchSpec;
    }

    @Override
    public CodeStudioMeta.TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.TemplateExportSpec exportSpec) {
        // Nothing to export, since this block refers to no files.
        return exportSpec;
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, CodeStudioMeta.TemplateExportSpec exportSpec, CodeStudioMeta.TemplateImportSpec importSpec) {
        // Returned as is, without a copy, since no field needs rewriting.
        return srcBlock;
    }

    @Override
    public CodeStudioMeta.CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CreationSpec creationSpec, CodeStudioMeta.CreationEnv creationEnv) throws IOException, DKUSecurityException {
        return creationSpec;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {
        // This block contributes no code environment usages.
        return Lists.newArrayList();
    }
}
