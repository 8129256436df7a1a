/*
 * Contract that each block kind implements. The three apply overloads serve the creation, image
 * build and launch phases; each receives the spec built so far by earlier blocks and returns the
 * spec to hand to the next block. Export and import follow the same per-block pattern.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.List;

public interface CodeStudioBlockMeta {

    String getType();

    /**
     * Used both to construct default params and as the target class when deserializing a block of
     * this type.
     */
    Class<? extends CodeStudioBlockParams> blockParamsClass();

    List<CodeEnvModel.CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template);

    CodeStudioBlock.CodeStudioBlockType getBlockType();

    void newTemplateInitialization(CodeStudioBlock block);

    CodeStudioMeta.CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CreationSpec creationSpec, CodeStudioMeta.CreationEnv creationEnv) throws IOException, DKUSecurityException;

    CodeStudioMeta.ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.ImageBuildSpec buildSpec, CodeStudioMeta.ImageBuildEnv buildEnv, CodeStudioTemplate template)  throws IOException, DKUSecurityException;

    CodeStudioMeta.CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CodeStudioLaunchSpec launchSpec, CodeStudioMeta.CodeStudioLaunchEnv launchEnv) throws IOException, DKUSecurityException;

    /**
     * Runs after the launch YAML is computed; the default leaves the spec unchanged.
     */
    default CodeStudioMeta.CodeStudioLaunchSpec postProcess(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CodeStudioLaunchSpec launchSpec, CodeStudioMeta.CodeStudioLaunchEnv launchEnv) throws IOException, DKUSecurityException { return launchSpec; }

    CodeStudioMeta.TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.TemplateExportSpec exportSpec);

    CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, CodeStudioMeta.TemplateExportSpec exportSpec, CodeStudioMeta.TemplateImportSpec importSpec);
}
