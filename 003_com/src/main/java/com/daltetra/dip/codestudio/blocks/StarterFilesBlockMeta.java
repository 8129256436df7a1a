/*
 * Lets a template attach files that are copied into each new code studio when it is created. Four
 * lists of source and target pairs each feed a matching list in the creation spec. checkValid
 * requires a non-blank source and target and a readable source for every entry. At creation, apply
 * stages each source into a numbered subfolder of the creation temp directory and records its path
 * relative to that directory together with the target. Export and import map source paths through
 * the resources map, and the build and launch hooks do nothing.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StarterFilesBlockMeta implements CodeStudioBlockMeta {
    /**
     * In every list the key is a template source path and the value the target path; the lists
     * differ only in which creation spec list their entries are copied into.
     */
    public static class StarterFilesBlockParams implements CodeStudioBlockParams {
        public List<SimpleKeyValue> codeStudioVersionedFiles = Lists.newArrayList();
        public List<SimpleKeyValue> codeStudioResourcesFiles = Lists.newArrayList();
        public List<SimpleKeyValue> userVersionedFiles = Lists.newArrayList();
        public List<SimpleKeyValue> userResourcesFiles = Lists.newArrayList();

        @Override
        public void checkValid(VariablesContext templateVariablesContext) throws Exception {
            // Lists are checked in field order, and each loop stops at the first bad entry.
            for (SimpleKeyValue file : codeStudioVersionedFiles) {
                if (StringUtils.isBlank(file.key)) {
                    throw ErrorContext.ice("Code Studio versioned source file cannot be empty");
                }

                if (StringUtils.isBlank(file.value)) {
                    throw ErrorContext.ice("Code Studio versioned target file cannot be empty");
                }

                // The returned file is discarded; the call only throws if the source is
                // unreadable.
                CodeStudioTemplatesService.getReadableFileOrThrow(file.key, templateVariablesContext, "Starter file");
            }

            for (SimpleKeyValue file : codeStudioResourcesFiles) {
                if (StringUtils.isBlank(file.key)) {
                    throw ErrorContext.ice("Code Studio resource source file cannot be empty");
                }

                if (StringUtils.isBlank(file.value)) {
                    throw ErrorContext.ice("Code Studio resource target file cannot be empty");
                }

                CodeStudioTemplatesService.getReadableFileOrThrow(file.key, templateVariablesContext, "Starter file");
            }

            for (SimpleKeyValue file : userVersionedFiles) {
                if (StringUtils.isBlank(file.key)) {
                    throw ErrorContext.ice("User config source file cannot be empty");
                }

                if (StringUtils.isBlank(file.value)) {
                    throw ErrorContext.ice("User config target file cannot be empty");
                }

                CodeStudioTemplatesService.getReadableFileOrThrow(file.key, templateVariablesContext, "Starter file");
            }

            for (SimpleKeyValue file : userResourcesFiles) {
                if (StringUtils.isBlank(file.key)) {
                    throw ErrorContext.ice("User resource source file cannot be empty");
                }

                if (StringUtils.isBlank(file.value)) {
                    throw ErrorContext.ice("User resource target file cannot be empty");
                }

                CodeStudioTemplatesService.getReadableFileOrThrow(file.key, templateVariablesContext, "Starter file");
            }
        }
    }

    @Override
    public String getType() {
        return "starter_files";
    }

    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {
    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return StarterFilesBlockParams.class;
    }

    @Override
    public CodeStudioBlock.CodeStudioBlockType getBlockType() {
        CodeStudioBlock.CodeStudioBlockType ret = new CodeStudioBlock.CodeStudioBlockType();
        ret.type = getType();
        ret.label = "Add Starter Files";
        ret.description = "Define a set of files that Code Studios are created with";
        ret.isLocked = false;
        ret.isUnique = false;
        ret.icon = "icon-copy";
        ret.isAdvanced = true;
        ret.uiDisplayPriority = 1010;
        return ret;
    }

    @Override
    public CodeStudioMeta.ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.ImageBuildSpec buildSpec, CodeStudioMeta.ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        return buildSpec;
    }

    @Override
    public CodeStudioMeta.CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CodeStudioLaunchSpec launchSpec, CodeStudioMeta.CodeStudioLaunchEnv launchEnv) throws IOException {
        return launchSpec;
    }

    /**
     * Adds every source outside the template resources directory to the resources map, keyed by
     * its path with localPath starting as the same path; a path seen more than once keeps a single
     * entry.
     */
    private static void exportBlockZone(List<SimpleKeyValue> files, CodeStudioMeta.TemplateExportSpec exportSpec) {
        for (SimpleKeyValue file : files) {
            if (CodeStudioTemplatesService.isInTemplateResourcesDir(file.key)) {
                continue; // Already in template format
            }

            CodeStudioMeta.TemplateExportResource exportResource = new CodeStudioMeta.TemplateExportResource();
            exportResource.localPath = file.key;
            exportSpec.resourcesMap.put(file.key, exportResource);
        }
    }

    @Override
    public CodeStudioMeta.TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.TemplateExportSpec exportSpec) {
        StarterFilesBlockParams params = block.getParamsAs(StarterFilesBlockParams.class);

        // All zones share one resources map, so a path used in several zones is exported once.
        exportBlockZone(params.codeStudioVersionedFiles, exportSpec);
        exportBlockZone(params.codeStudioResourcesFiles, exportSpec);
        exportBlockZone(params.userVersionedFiles, exportSpec);
        exportBlockZone(params.userResourcesFiles, exportSpec);
        exportBlockZone(params.codeStudioVersionedFiles, exportSpec);

        return exportSpec;
    }

    /**
     * Rewrites file.key in place in the given list and throws on the first source that has no map
     * entry.
     */
    private static void importBlockZone(List<SimpleKeyValue> files, CodeStudioMeta.TemplateExportSpec exportSpec) {
        for (SimpleKeyValue file : files) {
            if (CodeStudioTemplatesService.isInTemplateResourcesDir(file.key)) {
                continue; // Already in template format
            }

            CodeStudioMeta.TemplateExportResource exportResource = exportSpec.resourcesMap.get(file.key);
            if (exportResource == null) {
                throw new IllegalArgumentException("Resource missing from export " + file.key);
            }
            file.key = exportResource.localPath;
        }
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, CodeStudioMeta.TemplateExportSpec exportSpec, CodeStudioMeta.TemplateImportSpec importSpec) {
        // Works on a deep copy so that rewriting keys does not change srcBlock.
        CodeStudioBlock block = JSON.deepCopy(srcBlock);
        StarterFilesBlockParams params = block.getParamsAs(StarterFilesBlockParams.class);

        importBlockZone(params.codeStudioVersionedFiles, exportSpec);
        importBlockZone(params.codeStudioResourcesFiles, exportSpec);
        importBlockZone(params.userVersionedFiles, exportSpec);
        importBlockZone(params.userResourcesFiles, exportSpec);
        importBlockZone(params.codeStudioVersionedFiles, exportSpec);

        return block;
    }

    @Override
    public CodeStudioMeta.CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CreationSpec creationSpec, CodeStudioMeta.CreationEnv creationEnv) throws IOException, DKUSecurityException {
        StarterFilesBlockParams params = block.getParamsAs(StarterFilesBlockParams.class);

        // Sources are resolved with the variables of the template the code studio was created
        // from.
        VariablesContext vc = CodeStudioTemplatesService.getTemplateVariablesContext(creationEnv.codeStudio.templateId);

        File tmpDir = new File(creationEnv.tmpDir);

        // Each zone uses its own folder prefix, for example code_studio_versioned_0, so staged
        // files from different zones do not collide.
        copyToTmpDir(params.codeStudioVersionedFiles, creationSpec.codeStudioVersionedFiles, "code_studio_versioned", vc, tmpDir);
        copyToTmpDir(params.codeStudioResourcesFiles, creationSpec.codeStudioResourcesFiles, "code_studio_resources", vc, tmpDir);
        copyToTmpDir(params.userVersionedFiles, creationSpec.userVersionedFiles, "user_versioned", vc, tmpDir);
        copyToTmpDir(params.userResourcesFiles, creationSpec.userResourcesFiles, "user_resources", vc, tmpDir);

        return creationSpec;
    }

    private void copyToTmpDir(List<SimpleKeyValue> sourceCopies, List<SimpleKeyValue> targetCopies, String type,
                              VariablesContext templateVariablesContext, File tmpDir) throws FileNotFoundException, IOException {
        // The counter is local to each call, so every source in a zone gets its own numbered
        // folder, and two sources with the same file name do not overwrite each other.
        int n = 0;
        // Used below to strip the temp directory prefix from each staged path.
        String tmpDirLNT = PathUtils.makeLeadingNoTrailing(tmpDir.getAbsolutePath());
        for (SimpleKeyValue copy : sourceCopies) {
            File from = CodeStudioTemplatesService.getReadableFileOrThrow(copy.key, templateVariablesContext, "Starter file");
            File to = new File(tmpDir, type + "_" + n++);
            to = new File(to, from.getName());
            logger.info("Copying " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
            // Directories are copied recursively. For plain files the execute bit is copied from
            // the source, and failing to set it only logs a warning.
            if (from.isDirectory()) {
                DKUFileUtils.copyDirectory(from, to);
            } else {
                FileUtils.copyFile(from, to);
                if (!to.setExecutable(from.canExecute())) {
                    logger.warn("Cannot set execute permission on" +  to.getName());
                }
            }

            String newSource = PathUtils.makeLeadingNoTrailing(to.getAbsolutePath());
            // Drops the temp directory and its separator, so /t/user_versioned_1/a.txt becomes
            // user_versioned_1/a.txt. The target value is passed through unexpanded.
            targetCopies.add(new SimpleKeyValue(newSource.substring(tmpDirLNT.length()+1), copy.value));
        }
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {
        // This block contributes no code environment usages.
        return Lists.newArrayList();
    }

    private static Logger logger = Logger.getLogger("dip.codestudio.block.starter");
}
