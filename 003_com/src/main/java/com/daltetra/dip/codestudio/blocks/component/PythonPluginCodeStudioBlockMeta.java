/*
 * Adapts one loaded Python plugin code studio block to the CodeStudioBlockMeta contract, so the
 * registry can describe the block and run its plugin code at four stages: image build, creation,
 * launch and post-processing. Each stage reads the block's JSON config and builds an anonymous
 * kernel command that packs the plugin code, resolved settings, the stage's environment and the
 * incoming spec into a request. It hands that command to a fresh
 * PythonPluginCodeStudioCommonUtils, whose run supplies the settings, code and kernel link and
 * returns the spec the plugin code produced. Build and creation create and expire their own API
 * ticket, while launch and post-process use the one carried by the launch environment. Export,
 * import and usage collection pass data through unchanged or report nothing.
 */
package com.daltetra.dip.codestudio.blocks.component;

import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.ImageBuildEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.ImageBuildSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateExportSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateImportSpec;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.CodeStudioKernelCommand;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.CodeStudioLaunchSpecReq;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.CodeStudioPostProcessSpecReq;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.CreationSpecReq;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.ImageBuildSpecReq;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock.CodeStudioBlockType;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockParams;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.custom.PluginSettingsResolver.ResolvedSettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.APITicketService.Ticket;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PythonPluginCodeStudioBlockMeta implements CodeStudioBlockMeta, IPluginifiedMeta {

    /**
     * Descriptor of the block this meta serves; the service's load builds it and registers this
     * meta right after.
     */
    private final LoadedPythonPluginCodeStudioBlock loadedDesc;
    /**
     * Passed, together with the type, to each PythonPluginCodeStudioCommonUtils created below.
     */
    private final String pluginId;

    public PythonPluginCodeStudioBlockMeta(String pluginId, LoadedPythonPluginCodeStudioBlock loadedDesc) {
        this.pluginId = pluginId;
        this.loadedDesc = loadedDesc;
    }

    public LoadedPythonPluginCodeStudioBlock getDesc() {
        return loadedDesc;
    }

    @Override
    public String getType() {
        // The element type built by the service's makeType, e.g. pycdstdioblk_myplugin_myblock for
        // plugin myplugin and component myblock; it also names the API ticket.
        return loadedDesc.elementType;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return loadedDesc;
    }

    /**
     * Does nothing, so a new template gets no block-specific setup.
     */
    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {

    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return PythonPluginCodeStudioBlockParams.class;
    }

    @Override
    public CodeStudioBlockType getBlockType() {
        // Copies display fields from the descriptor; it expects desc.meta to be non-null.
        CodeStudioBlockType ret = new CodeStudioBlockType();
        ret.type = getType();
        ret.label = loadedDesc.desc.meta.label;
        ret.description = loadedDesc.desc.meta.description;
        ret.icon = loadedDesc.desc.meta.icon;
        ret.isUnique = loadedDesc.desc.isUnique;
        ret.isLocked = loadedDesc.desc.isLocked;
        ret.isAdvanced = loadedDesc.desc.isAdvanced;
        ret.uiDisplayPriority = loadedDesc.desc.uiDisplayPriority;
        return ret;
    }

    @Override
    public ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, ImageBuildSpec buildSpec, ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        // This stage uses the fixed any-project key instead of a key taken from its environment.
        String projectKey = "__DKU_ANY_PROJECT__";
        File tmpDir = new File(buildEnv.workingDir);
        // Defaults to an empty JsonObject, because PythonPluginCodeStudioBlockParams initializes
        // its config that way.
        JsonObject config = block.getParamsAs(PythonPluginCodeStudioBlockParams.class).config;

        // Built here but run later by utils.run, which provides resolved settings, the plugin code
        // and a kernel link; buildEnv, buildSpec and template are captured from this call.
        CodeStudioKernelCommand<ImageBuildSpec> command = new CodeStudioKernelCommand<ImageBuildSpec>() {
            @Override
            public ImageBuildSpec run(ResolvedSettings resolvedSettings, String code, SingleCommandKernelLink link) throws IOException {
                ImageBuildSpecReq req = new ImageBuildSpecReq();
                req.code = code;
                // Set to true in every stage of this class.
                req.codeDefinesBlock = true;
                req.config = resolvedSettings.config;
                req.pluginConfig = resolvedSettings.pluginConfig;
                req.env = buildEnv;
                req.in = buildSpec;
                req.template = template;
                // Sends the request through the kernel link and parses the reply as an
                // ImageBuildSpec; the message labels the failure if execution fails.
                return link.execute(req, ImageBuildSpec.class, "Failed to apply block");
            }
        };

        // Short-lived ticket handed to the block code, expired once it has run
        APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
        // The ticket is tied to the caller's AuthCtx and named after the block type; only its
        // secret is passed to run.
        Ticket ticket = apiTicketService.createTicket(authCtx, "dss_code_studio_block:" + getType(), this);
        try {
            PythonPluginCodeStudioCommonUtils utils = new PythonPluginCodeStudioCommonUtils(pluginId, getType(), SpringUtils.getBean(PythonPluginCodeStudioBlockService.class));
            return utils.run(authCtx, projectKey, tmpDir, ticket.getSecret(), config, command);
        } finally {
            // Runs in finally, so the ticket is expired whether run returns or throws.
            apiTicketService.expireTicket(ticket);
        }
    }

    @Override
    public CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioLaunchSpec launchSpec,
            CodeStudioLaunchEnv launchEnv) throws IOException {
        // Launch runs with the project key given by the launch environment.
        String projectKey = launchEnv.projectKey;
        File tmpDir = new File(launchEnv.workingDir);
        JsonObject config = block.getParamsAs(PythonPluginCodeStudioBlockParams.class).config;

        CodeStudioKernelCommand<CodeStudioLaunchSpec> command = new CodeStudioKernelCommand<CodeStudioLaunchSpec>() {
            @Override
            public CodeStudioLaunchSpec run(ResolvedSettings resolvedSettings, String code, SingleCommandKernelLink link) throws IOException {
                CodeStudioLaunchSpecReq req = new CodeStudioLaunchSpecReq();
                req.code = code;
                req.codeDefinesBlock = true;
                req.config = resolvedSettings.config;
                req.pluginConfig = resolvedSettings.pluginConfig;
                req.env = launchEnv;
                req.in = launchSpec;
                return link.execute(req, CodeStudioLaunchSpec.class, "Failed to apply block");
            }
        };

        PythonPluginCodeStudioCommonUtils utils = new PythonPluginCodeStudioCommonUtils(pluginId, getType(), SpringUtils.getBean(PythonPluginCodeStudioBlockService.class));
        // Unlike build and creation, this reuses launchEnv.apiTicket and does not expire it here.
        return utils.run(authCtx, projectKey, tmpDir, launchEnv.apiTicket, config, command);
    }

    @Override
    public CodeStudioLaunchSpec postProcess(AuthCtx authCtx, CodeStudioBlock block, CodeStudioLaunchSpec launchSpec,
            CodeStudioLaunchEnv launchEnv) throws IOException, DKUSecurityException {
        String projectKey = launchEnv.projectKey;
        File tmpDir = new File(launchEnv.workingDir);
        JsonObject config = block.getParamsAs(PythonPluginCodeStudioBlockParams.class).config;

        CodeStudioKernelCommand<CodeStudioLaunchSpec> command = new CodeStudioKernelCommand<CodeStudioLaunchSpec>() {
            @Override
            public CodeStudioLaunchSpec run(ResolvedSettings resolvedSettings, String code, SingleCommandKernelLink link) throws IOException {
                // Differs from launch only in the request type; the reply is still parsed as a
                // CodeStudioLaunchSpec and uses the same failure message.
                CodeStudioPostProcessSpecReq req = new CodeStudioPostProcessSpecReq();
                req.code = code;
                req.codeDefinesBlock = true;
                req.config = resolvedSettings.config;
                req.pluginConfig = resolvedSettings.pluginConfig;
                req.env = launchEnv;
                req.in = launchSpec;
                return link.execute(req, CodeStudioLaunchSpec.class, "Failed to apply block");
            }
        };

        PythonPluginCodeStudioCommonUtils utils = new PythonPluginCodeStudioCommonUtils(pluginId, getType(), SpringUtils.getBean(PythonPluginCodeStudioBlockService.class));
        return utils.run(authCtx, projectKey, tmpDir, launchEnv.apiTicket, config, command);
    }

    @Override
    public CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CreationSpec creationSpec, CreationEnv creationEnv) throws IOException, DKUSecurityException {
        // Like image build, creation uses the fixed any-project key, and it takes its directory
        // from creationEnv.tmpDir rather than a workingDir.
        String projectKey = "__DKU_ANY_PROJECT__";
        File tmpDir = new File(creationEnv.tmpDir);
        JsonObject config = block.getParamsAs(PythonPluginCodeStudioBlockParams.class).config;

        CodeStudioKernelCommand<CreationSpec> command = new CodeStudioKernelCommand<CreationSpec>() {
            @Override
            public CreationSpec run(ResolvedSettings resolvedSettings, String code, SingleCommandKernelLink link) throws IOException {
                CreationSpecReq req = new CreationSpecReq();
                req.code = code;
                req.codeDefinesBlock = true;
                req.config = resolvedSettings.config;
                req.pluginConfig = resolvedSettings.pluginConfig;
                req.env = creationEnv;
                req.in = creationSpec;
                return link.execute(req, CreationSpec.class, "Failed to apply block");
            }
        };

        // Short-lived ticket handed to the block code, expired once it has run
        APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
        // Same create-then-expire pattern as image build, with the expiry in finally.
        Ticket ticket = apiTicketService.createTicket(authCtx, "dss_code_studio_block:" + getType(), this);
        try {
            PythonPluginCodeStudioCommonUtils utils = new PythonPluginCodeStudioCommonUtils(pluginId, getType(), SpringUtils.getBean(PythonPluginCodeStudioBlockService.class));
            return utils.run(authCtx, projectKey, tmpDir, ticket.getSecret(), config, command);
        } finally {
            apiTicketService.expireTicket(ticket);
        }
    }

    @Override
    public TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, TemplateExportSpec exportSpec) {
        // Export adds nothing and returns the spec as received.
        return exportSpec;
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, TemplateExportSpec exportSpec, TemplateImportSpec importSpec) {
        // Import returns the source block itself, not a copy, so its params carry over unchanged.
        return srcBlock;
    }

    @Override
    public List<CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {
        // Reports no code env usages and returns a new mutable empty list on each call.
        return Lists.newArrayList();
    }
}
