/*
 * Adapts a plugin-provided Python code studio template to CodeStudioMeta, so the registry can
 * build, launch and create code studios from it. Each of the three spec methods runs the plugin's
 * Python code through PythonPluginCodeStudioCommonUtils, with an anonymous CodeStudioKernelCommand
 * that fills a request from the resolved settings and the phase's env. In BLOCK_LIST_PROVIDER
 * mode, that code returns block-based template params; they are wrapped in a synthetic
 * "block_based" template, and the meta the registry returns for it computes the spec. In
 * SPEC_COMPUTER mode, the code returns the spec itself. Build and creation create their own API
 * ticket and expire it afterwards, while launch reuses the ticket carried by the launch env.
 */
package com.daltetra.dip.codestudio.component;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.CodeStudioBlockListReq;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.CodeStudioKernelCommand;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.CodeStudioLaunchSpecReq;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.CreationSpecReq;
import com.daltetra.dip.codestudio.PythonPluginCodeStudioCommonUtils.ImageBuildSpecReq;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockService;
import com.daltetra.dip.codestudio.object.CodeStudioObject.CodeStudioObjectType;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate.CodeStudioTemplateType;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateParams;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.custom.PluginSettingsResolver.ResolvedSettings;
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

import org.apache.commons.lang3.StringUtils;

public class PythonPluginCodeStudioTemplateMeta implements CodeStudioMeta, IPluginifiedMeta {

    /**
     * The loaded descriptor is shared by every method: its elementType is this meta's type, its
     * desc.meta supplies label, description and icon, and its desc.mode picks the spec strategy.
     */
    private final LoadedPythonPluginCodeStudioTemplate loadedDesc;

    /**
     * Passed to every PythonPluginCodeStudioCommonUtils together with getType(), so the runner can
     * locate this plugin's code.
     */
    private final String pluginId;

    public PythonPluginCodeStudioTemplateMeta(String pluginId, LoadedPythonPluginCodeStudioTemplate loadedDesc) {
        this.pluginId = pluginId;
        this.loadedDesc = loadedDesc;
    }

    public LoadedPythonPluginCodeStudioTemplate getDesc() {
        return loadedDesc;
    }

    @Override
    public String getType() {
        return loadedDesc.elementType;
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return loadedDesc;
    }

    @Override
    public CodeStudioTemplateType getTemplateType() {
        CodeStudioTemplateType ret = new CodeStudioTemplateType();
        ret.type = loadedDesc.elementType;
        // The label falls back to the element type when meta is absent or its label is blank; for
        // example, a label of "  " yields the element type.
        ret.label = StringUtils.defaultIfBlank(loadedDesc.desc.meta != null ? loadedDesc.desc.meta.label : null, ret.type);
        // The description stays null when the descriptor has no meta section.
        ret.description = loadedDesc.desc.meta != null ? loadedDesc.desc.meta.description : null;
        return ret;
    }

    @Override
    public CodeStudioObjectType getCodeStudioType(CodeStudioTemplate template) {
        CodeStudioObjectType ret = new CodeStudioObjectType();
        ret.type = loadedDesc.elementType;
        ret.templateId = template.id;
        ret.label = template.getLabel();
        ret.shortDesc = template.shortDesc;
        // The template's own icon wins unless it is blank; the plugin meta icon is used otherwise,
        // and the result is null when there is neither.
        ret.icon = StringUtils.defaultIfBlank(template.icon, loadedDesc.desc.meta != null ? loadedDesc.desc.meta.icon : null);
        return ret;
    }

    @Override
    public Class<? extends CodeStudioTemplateParams> templateParamsClass() {
        return PythonPluginCodeStudioTemplateParams.class;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectUsages(CodeStudioTemplate template) {
        // No code env usages are reported for plugin templates; a new empty mutable list is
        // returned on each call.
        return Lists.newArrayList();
    }

    @Override
    public ImageBuildSpec getBuildSpec(AuthCtx authCtx, CodeStudioTemplate template, ImageBuildEnv buildEnv) throws Exception {


        PythonPluginCodeStudioTemplateParams params = template.getParamsAs(PythonPluginCodeStudioTemplateParams.class);

        // Build has no project in its env, so a fixed key is passed, unlike launch, which takes
        // launchEnv.projectKey.
        String projectKey = "__DKU_ANY_PROJECT__";
        File tmpDir = new File(buildEnv.workingDir);
        JsonObject config = params.config;

        // Short-lived ticket handed to the template code, expired once the spec is computed
        APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
        // The ticket is created under the caller's auth context and this meta, and its secret is
        // what the plugin code receives for the whole computation.
        Ticket ticket = apiTicketService.createTicket(authCtx, "dss_code_studio:" + getType(), this);
        try {
            switch (loadedDesc.desc.mode) {
                case BLOCK_LIST_PROVIDER: {
                    // Only buildEnv is passed; the launch and creation envs are null, so the
                    // block-list request carries just the build context.
                    CodeStudioTemplate blockBased = computeBlockBasedCodeStudioTemplate(authCtx, projectKey, tmpDir,config, ticket.getSecret(),buildEnv, null, null);
                    // The computed block-based template is handed to the meta the registry returns
                    // for it, and that meta produces the final ImageBuildSpec with the same auth
                    // and buildEnv.
                    return CodeStudioRegistry.getMeta(blockBased).getBuildSpec(authCtx, blockBased, buildEnv);
                }
                case SPEC_COMPUTER: {
                    CodeStudioKernelCommand<ImageBuildSpec> command = new CodeStudioKernelCommand<ImageBuildSpec>() {
                        @Override
                        public ImageBuildSpec run(ResolvedSettings resolvedSettings, String code,
                                                                                  SingleCommandKernelLink link) throws IOException {
                          ImageBuildSpecReq req = new ImageBuildSpecReq();
                          req.code = code;
                          // This flag is false in every request this class builds, in all three
                          // phases and in the block-list request.
                          req.codeDefinesBlock = false;
                          req.config = resolvedSettings.config;
                          req.pluginConfig = resolvedSettings.pluginConfig;
                          req.env = buildEnv;
                          // The plugin code is given a fresh, empty ImageBuildSpec in req.in; the
                          // returned spec is parsed from the kernel's reply.
                          req.in = new ImageBuildSpec();
                          return link.execute(req, ImageBuildSpec.class, "Failed to compute template");
                        }
                    };
                    // Build, launch and creation resolve plugin code through
                    // PythonPluginCodeStudioTemplateService.
                    PythonPluginCodeStudioCommonUtils utils = new PythonPluginCodeStudioCommonUtils(pluginId, getType(), SpringUtils.getBean(PythonPluginCodeStudioTemplateService.class));
                    // utils.run resolves the plugin settings and code and then invokes command.run
                    // with them and a kernel link; its result is returned directly as the build
                    // spec.
                    return utils.run(authCtx, projectKey, tmpDir, ticket.getSecret(), config, command);
                }
                default:
                    // Any mode other than the two handled ones ends the computation with this
                    // exception, after which the finally block still expires the ticket.
                    throw new IllegalArgumentException("Mode not set on template definition");
            }
        } finally {
            // The ticket is expired whether the spec was returned or an exception escaped, so its
            // secret stops being valid once the build spec call ends.
            apiTicketService.expireTicket(ticket);
        }
    }

    @Override
    public CodeStudioLaunchSpec getLaunchSpec(AuthCtx authCtx, CodeStudioTemplate template, CodeStudioLaunchEnv launchEnv) throws Exception {

        PythonPluginCodeStudioTemplateParams params = template.getParamsAs(PythonPluginCodeStudioTemplateParams.class);

        // Unlike build and creation, launch uses the real project key and working dir from the
        // launch env.
        String projectKey = launchEnv.projectKey;
        File tmpDir = new File(launchEnv.workingDir);
        JsonObject config = params.config;


        switch (loadedDesc.desc.mode) {
            case BLOCK_LIST_PROVIDER: {
                // No ticket is created here; launchEnv.apiTicket is passed instead, so nothing is
                // expired at the end of this method.
                CodeStudioTemplate blockBased = computeBlockBasedCodeStudioTemplate(authCtx, projectKey, tmpDir,config, launchEnv.apiTicket,null, launchEnv, null);
                // The launch spec comes from the meta the registry returns for the block-based
                // template, called with the same launchEnv.
                return CodeStudioRegistry.getMeta(blockBased).getLaunchSpec(authCtx, blockBased, launchEnv);
            }
            case SPEC_COMPUTER: {
                CodeStudioKernelCommand<CodeStudioLaunchSpec> command = new CodeStudioKernelCommand<CodeStudioLaunchSpec>() {
                    @Override
                    public CodeStudioLaunchSpec run(ResolvedSettings resolvedSettings, String code,
                                                                                        SingleCommandKernelLink link) throws IOException {
                        CodeStudioLaunchSpecReq req = new CodeStudioLaunchSpecReq();
                        req.code = code;
                        req.codeDefinesBlock = false;
                        req.config = resolvedSettings.config;
                        req.pluginConfig = resolvedSettings.pluginConfig;
                        req.env = launchEnv;
                        req.in = new CodeStudioLaunchSpec();
                        // The error message matches the one used in the other phases, so a failure
                        // does not name the phase.
                        return link.execute(req, CodeStudioLaunchSpec.class, "Failed to compute template");
                    }
                };
                // As in build and creation, launch goes through
                // PythonPluginCodeStudioTemplateService.
                PythonPluginCodeStudioCommonUtils utils = new PythonPluginCodeStudioCommonUtils(pluginId, getType(), SpringUtils.getBean(PythonPluginCodeStudioTemplateService.class));
                // The same API ticket from the launch env is handed to the plugin code.
                return utils.run(authCtx, projectKey, tmpDir, launchEnv.apiTicket, config, command);
            }
            default:
                throw new IllegalArgumentException("Mode not set on template definition");
        }
    }

    @Override
    public CreationSpec getCreationSpec(AuthCtx authCtx, CodeStudioTemplate template,
                                        CreationEnv creationEnv) throws Exception {
        PythonPluginCodeStudioTemplateParams params = template.getParamsAs(PythonPluginCodeStudioTemplateParams.class);

        // As in build, the same fixed project key is used, since the creation env is not read for
        // a project.
        String projectKey = "__DKU_ANY_PROJECT__";
        // The working dir comes from creationEnv.tmpDir, whereas build and launch use their envs'
        // workingDir.
        File tmpDir = new File(creationEnv.tmpDir);
        JsonObject config = params.config;

        APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
        // Creation gets its own ticket, created and scoped exactly as in getBuildSpec and expired
        // in the finally below.
        Ticket ticket = apiTicketService.createTicket(authCtx, "dss_code_studio:" + getType(), this);
        try {
            switch (loadedDesc.desc.mode) {
                case BLOCK_LIST_PROVIDER: {
                    // Only creationEnv is passed; the build and launch envs are null.
                    CodeStudioTemplate blockBased = computeBlockBasedCodeStudioTemplate(authCtx, projectKey, tmpDir, config, ticket.getSecret(), null, null, creationEnv);
                    return CodeStudioRegistry.getMeta(blockBased).getCreationSpec(authCtx, blockBased, creationEnv);
                }
                case SPEC_COMPUTER: {
                    CodeStudioKernelCommand<CreationSpec> command = new CodeStudioKernelCommand<CreationSpec>() {
                        @Override
                        public CreationSpec run(ResolvedSettings resolvedSettings, String code, SingleCommandKernelLink link) throws IOException {
                            CreationSpecReq req = new CreationSpecReq();
                            req.code = code;
                            req.codeDefinesBlock = false;
                            req.config = resolvedSettings.config;
                            req.pluginConfig = resolvedSettings.pluginConfig;
                            req.env = creationEnv;
                            req.in = new CreationSpec();
                            return link.execute(req, CreationSpec.class, "Failed to compute template");
                        }
                    };
                    PythonPluginCodeStudioCommonUtils utils = new PythonPluginCodeStudioCommonUtils(pluginId, getType(), SpringUtils.getBean(PythonPluginCodeStudioTemplateService.class));
                    return utils.run(authCtx, projectKey, tmpDir, ticket.getSecret(), config, command);
                }
                default:
                    throw new IllegalArgumentException("Mode not set on template definition");
            }
        } finally {
            // The ticket is expired on every exit path, including the default-mode exception.
            apiTicketService.expireTicket(ticket);
        }

    }

    /**
     * Each caller sets exactly one of buildEnv, launchEnv and creationEnv and passes null for the
     * other two, and all three are copied into the request as given.
     */
    private CodeStudioTemplate computeBlockBasedCodeStudioTemplate(AuthCtx authCtx, String projectKey, File tmpDir, JsonObject config, String ticketSecret, ImageBuildEnv buildEnv, CodeStudioLaunchEnv launchEnv, CreationEnv creationEnv) throws IOException {
        CodeStudioKernelCommand<BlockBasedCodeStudioTemplateParams> command = new CodeStudioKernelCommand<BlockBasedCodeStudioTemplateParams>() {
            @Override
            public BlockBasedCodeStudioTemplateParams run(ResolvedSettings resolvedSettings, String code,
                                                                                          SingleCommandKernelLink link) throws IOException {
                CodeStudioBlockListReq req = new CodeStudioBlockListReq();
                req.code = code;
                req.codeDefinesBlock = false;
                req.config = resolvedSettings.config;
                req.pluginConfig = resolvedSettings.pluginConfig;
                req.buildEnv = buildEnv;
                req.launchEnv = launchEnv;
                req.creationEnv = creationEnv;
                return link.execute(req, BlockBasedCodeStudioTemplateParams.class, "Failed to compute template");
            }
        };
        PythonPluginCodeStudioCommonUtils utils = new PythonPluginCodeStudioCommonUtils(pluginId, getType(), SpringUtils.getBean(PythonPluginCodeStudioTemplateService.class));
        CodeStudioTemplate blockBasedTemplate = new CodeStudioTemplate();
        // This type is the only thing distinguishing the synthetic template; callers pass it to
        // CodeStudioRegistry.getMeta to find the meta that turns its params into a spec.
        blockBasedTemplate.type = "block_based";
        // The id is a fixed placeholder, since the template is built per call and never stored.
        blockBasedTemplate.id = "__not_used__";
        // The plugin code's reply is parsed as BlockBasedCodeStudioTemplateParams and becomes the
        // params of the synthetic template.
        blockBasedTemplate.params = utils.run(authCtx, projectKey, tmpDir, ticketSecret, config, command);
        return blockBasedTemplate;
    }

    @Override
    public TemplateExportSpec exportTemplate(AuthCtx authCtx, CodeStudioTemplate template) throws Exception {
        // Plugin templates cannot be exported; every call throws.
        throw new UnsupportedOperationException("Cannot export plugin templates");
    }

    @Override
    public CodeStudioTemplate importTemplate(AuthCtx authCtx, CodeStudioTemplate srcTemplate,
                                             TemplateExportSpec exportSpec, TemplateImportSpec importSpec) throws Exception {
        // Importing is refused in the same way, whatever template and specs are given.
        throw new UnsupportedOperationException("Cannot import plugin templates");
    }
}
