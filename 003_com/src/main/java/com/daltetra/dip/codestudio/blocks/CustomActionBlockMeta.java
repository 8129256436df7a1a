/*
 * Block kind that adds one custom command to a launched code studio. Only the launch phase does
 * work: it turns the block's params into a CodeStudioCustomCommand and appends it to the spec.
 * Creation, build, export and import return their inputs unchanged, and no code environment usages
 * are reported.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomActionBlockMeta implements CodeStudioBlockMeta {
    @Override
    public String getType() {
        return "custom_action";
    }

    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {
        // Nothing to do
    }

    public static class CustomActionParams implements CodeStudioBlockParams {
        /**
         * Package-private fields filled by deserialization.
         */
        String actionName, actionLabel, actionCommand, actionIcon, actionDescription;
        /**
         * Used when no behavior is given.
         */
        public CodeStudioMeta.CodeStudioCommandBehavior actionBehavior = CodeStudioMeta.CodeStudioCommandBehavior.FIRE_AND_FORGET;

        @Override
        public void checkValid(VariablesContext templateVariablesContext) throws Exception {
            // Name and command are required; label, icon and description may be empty.
            if (StringUtils.isEmpty(actionName)) throw ErrorContext.ice("Action name must not be empty.");
            if (StringUtils.isEmpty(actionCommand)) throw ErrorContext.ice("Action command must not be empty.");
        }
    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return CustomActionParams.class;
    }

    @Override
    public CodeStudioBlock.CodeStudioBlockType getBlockType() {
        CodeStudioBlock.CodeStudioBlockType ret = new CodeStudioBlock.CodeStudioBlockType();
        ret.type = getType();
        ret.label = "Add Custom Action";
        ret.description = "Add a custom action to your Code Studio";
        // Not locked, so newTemplateInitialization does not add this block to new templates.
        ret.isLocked = false;
        ret.isUnique = false;
        ret.icon = "icon-play";
        ret.isAdvanced = true;
        ret.uiDisplayPriority = 1040;
        return ret;
    }

    @Override
    public CodeStudioMeta.CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CreationSpec creationSpec, CodeStudioMeta.CreationEnv creationEnv) throws IOException, DKUSecurityException {
        return creationSpec;
    }

    @Override
    public CodeStudioMeta.ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.ImageBuildSpec buildSpec, CodeStudioMeta.ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        return buildSpec;
    }

    @Override
    public CodeStudioMeta.CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CodeStudioLaunchSpec launchSpec, CodeStudioMeta.CodeStudioLaunchEnv launchEnv) throws IOException {
        // A block without params gets an empty CustomActionParams, which gives a command with null
        // name and command and the default behavior.
        CustomActionParams params = block.getParamsAs(CustomActionParams.class);

        CodeStudioMeta.CodeStudioCustomCommand cmd = new CodeStudioMeta.CodeStudioCustomCommand();
        cmd.name = params.actionName;
        // A blank label falls back to the name: a label of spaces with name train gives the label
        // train.
        cmd.label = StringUtils.defaultIfBlank(params.actionLabel, params.actionName);
        cmd.command = params.actionCommand;
        cmd.behavior = params.actionBehavior;
        cmd.icon = params.actionIcon;
        cmd.description = params.actionDescription;
        // Each action block appends its own command, so several blocks give several commands in
        // block order.
        launchSpec.customCommands.add(cmd);
        return launchSpec;
    }

    @Override
    public CodeStudioMeta.TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.TemplateExportSpec exportSpec) {
        return exportSpec;
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, CodeStudioMeta.TemplateExportSpec exportSpec, CodeStudioMeta.TemplateImportSpec importSpec) {
        return srcBlock;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {
        return Lists.newArrayList();
    }
}
