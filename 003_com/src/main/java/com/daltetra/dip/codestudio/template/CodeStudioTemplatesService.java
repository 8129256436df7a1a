/*
 * Manages Code Studio templates: it lists and describes them, creates, saves and deletes them,
 * builds their container images, and exports or imports them as zip archives. Template records go
 * through the templates DAO. Build output goes to disk under a per-template temporary build
 * directory. A JSON record of built images sits in a per-template folder and is read and written
 * only while holding a per-template named lock. Single builds run as a CodeStudioTemplateBuild
 * callable handed to the image build service; mass builds run as a future thread that starts one
 * manual build per template and waits for each. Creation and update set version tags from the user
 * of the current write transaction context, so create, save, massSave and the final save of an
 * import run inside a write transaction.
 */
package com.daltetra.dip.codestudio.template;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.AutomationNodeCodeEnvsAccessService;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.codestudio.CodeStudioCodes;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioMeta;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockRegistry;
import com.daltetra.dip.codestudio.blocks.EntrypointCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.containers.exec.CodeStudioImageBuildService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.imagerebuild.ImageBuildSettings;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.collect.Maps;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CodeStudioTemplatesService implements ICodeStudioTemplatesService {
	
	/**
	 * Old and new settings paths for VS Code blocks. On import, a matching block's settingsPath is
	 * rewritten from the first value to the second, but only when the template also syncs the user
	 * resources zone.
	 */
	static final String LEGACY_VSCODE_SETTINGS_PATH = "__USER_VERSIONED__/settings/code-server";
	static final String USER_RESOURCES_VSCODE_SETTINGS_PATH = "__USER_RESOURCES__/settings/code-server";
	/**
	 * Exact block type compared by the import normalization. Only blocks of this type whose params
	 * are plugin-style params get their settingsPath rewritten.
	 */
	static final String VSCODE_BLOCK_TYPE = "pycdstdioblk_code-studio-blocks_vscode";
	
	
    @Autowired
    private CodeStudioTemplatesDAO dao;
    
    @Autowired
    private CodeStudioObjectsDAO codeStudioObjectsDAO;

    @Autowired
    private UsersService usersService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private IPermissionsService permissionsService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private CodeStudioRuntimeManager runtimeManager;

    @Autowired
    private ProjectsService projectsService;
    
    @Autowired
    private CodeStudioObjectsService codeStudioObjectsService;

    @Autowired
    private CodeEnvUsagesService codeEnvUsagesService;

    @Autowired
    private CodeStudioImageBuildService imageBuilderService;

    /**
     * Placeholder in the generated Dockerfile that each images handler replaces with its own
     * effective base image. Only the first occurrence is replaced, because buildOneTemplate uses
     * replaceFirst.
     */
    public static final String CONTAINER_CONFIG_BASE_IMAGE_HOLDER = "__CONTAINER_CONFIG_BASE_IMAGE__";

    /**
     * These holders are replaced in every occurrence, once per build and before any handler runs.
     * The resources holder becomes the relative subdirectory name and the init-scripts holder
     * becomes the absolute pod folder. The holders contain only letters and underscores, so
     * replaceAll treats them as literals.
     */
    public static final String TEMPLATE_RESOURCES_HOLDER = "__TEMPLATE_RESOURCES__";
    public static final String POD_INIT_SCRIPTS_FOLDER_HOLDER = "__POD_INIT_SCRIPTS_FOLDER__";
    /**
     * One subdirectory name serves three places: the image build context (template resources are
     * copied there), the template's config folder, and export zips. Renaming it changes all three
     * together.
     */
    public static final String TEMPLATE_RESOURCES_SUBDIR = "template-resources";
    /**
     * Folder inside the template resources dir that receives block resources unpacked from an
     * import zip. Imported resource localPaths are rewritten to point into it through the
     * template.resources variable.
     */
    public static final String IMPORTED_RESOURCES_SUBDIR = "imported-resources";
    public static final String POD_INIT_SCRIPTS_FOLDER = "/opt/daltetra/init.d";
    
    /**
     * Delegates directly to the DAO. No authorization is performed in this method or in the two
     * getters below.
     */
    public List<CodeStudioTemplate> listUnsafe() throws Exception {
        return dao.listUnsafe();
    }

    public CodeStudioTemplate getMandatoryUnsafe(String templateId) throws Exception {
        return dao.getMandatoryUnsafe(templateId);
    }
    
    public CodeStudioTemplate getOrNullUnsafe(String templateId) throws Exception {
        return dao.getOrNullUnsafe(templateId);
    }

    /**
     * Returns the build time in milliseconds parsed from the latest build id, or 0 when no build
     * is recorded. The per-handler suffix (for example "_1") is stripped by buildDateFromBuildId
     * before parsing, so every handler of one run reports the same time.
     */
    public long getLastBuilt(String templateId) throws IOException {
        CodeStudioTemplateImageBuilt latest = getLatest(templateId);
        return latest == null ? 0 : buildDateFromBuildId(latest.buildId);
    }

    /**
     * Builds one list item per stored template. Each getLastBuilt call reads that template's
     * images-built JSON under its named lock, so cost grows with the number of templates. buildFor
     * is ["*"] when the template targets all container configs; otherwise it is a new list copied
     * from the selected config names.
     */
    public List<CodeStudioTemplate.ListItem> listHeads() throws Exception {
        List<CodeStudioTemplate.ListItem> ret = new ArrayList<>();
        for (CodeStudioTemplate mt: listUnsafe()) {
            CodeStudioTemplate.ListItem item = new CodeStudioTemplate.ListItem(mt);
            setEditionInfoFromTags(mt, item);
            if (CodeStudioRegistry.hasMeta(mt)) {
                item.desc = CodeStudioRegistry.getMeta(mt).getTemplateType();
            }
            item.lastBuilt = getLastBuilt(mt.id);
            item.buildFor = mt.allContainerConfs ? Lists.newArrayList("*") : Lists.newArrayList(mt.containerConfs);
            item.defaultConf = mt.defaultContainerConf;
            ret.add(item);
        }
        return ret;
    }

    /**
     * Copies author and date from the version tag and the creation tag into the list item. A
     * missing tag is only trace-logged and leaves those fields unset. Any exception, such as one
     * from the user lookup, is logged as a warning and swallowed, so one bad record never breaks
     * listHeads. Fields filled before the failure stay set.
     */
    private void setEditionInfoFromTags(CodeStudioTemplate object, CodeStudioTemplate.ListItem head) {
        try {
            if (object.versionTag != null) {
                head.lastModifiedBy = usersService.getPublicUser(object.versionTag.getLastAuthor());
                head.lastModifiedOn = object.versionTag.getLastModifiedOn();
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Code Studio template " + object.id + " has no version tag");
                }
            }
            if (object.creationTag != null) {
                head.createdBy = usersService.getPublicUser(object.creationTag.getLastAuthor());
                head.createdOn = object.creationTag.getLastModifiedOn();
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Code Studio template " + object.id + " has no creation tag");
                }
            }
        } catch (Exception e) {
            // Swallow
            logger.warn("Failed to get edition info", e);
        }
    }

    /**
     * Response for getFullInfo. availablePorts starts empty and is filled only for block-based
     * templates; latestBuild is null when nothing has been built.
     */
    public static class CodeStudioTemplateFullInfo {
        public CodeStudioTemplate codeStudioTemplate;
        public CodeStudioTemplate.CodeStudioTemplateType desc;
        public HeadWithVersioningInfo versioning = new HeadWithVersioningInfo();
        public boolean canUpdate;
        public List<CodeStudioMeta.ExposedCodeStudioPort> availablePorts = Lists.newArrayList();
        public String paramsHash;
        public CodeStudioTemplateImageBuilt latestBuild;
    }

    /**
     * Loads the template with no permission check and fills versioning the same way
     * setEditionInfoFromTags does, except that failures are swallowed at info level. For
     * block-based templates it then scans the blocks for ports usable by webapps. Last it computes
     * canUpdate for the caller, the params hash and the latest recorded build.
     */
    public CodeStudioTemplateFullInfo getFullInfo(AuthCtx authCtx, String codeStudioTemplateId) throws IOException, DKUSecurityException {
        CodeStudioTemplate object = dao.getMandatoryUnsafe(codeStudioTemplateId);
        CodeStudioTemplateFullInfo info = new CodeStudioTemplateFullInfo();
        info.codeStudioTemplate = object;
        
        try {
            if (object.versionTag != null) {
                info.versioning.lastModifiedBy = usersService.getPublicUser(object.versionTag.getLastAuthor());
                info.versioning.lastModifiedOn = object.versionTag.getLastModifiedOn();
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Code Studio template " + object.id + " has no version tag");
                }
            }
            if (object.creationTag != null) {
                info.versioning.createdBy = usersService.getPublicUser(object.creationTag.getLastAuthor());
                info.versioning.createdOn = object.creationTag.getLastModifiedOn();
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Code Studio template " + object.id + " has no creation tag");
                }
            }
        } catch (Exception e) {
            // Swallow
            logger.info("Failed to get template info", e);
        }
        if (CodeStudioRegistry.hasMeta(object)) {
            CodeStudioMeta meta = CodeStudioRegistry.getMeta(object);
            info.desc = meta.getTemplateType();
            // Blocks are visited in declaration order, so availablePorts keeps the order of the
            // template's blocks.
            if (meta instanceof BlockBasedCodeStudioMeta) {
                BlockBasedCodeStudioTemplateParams params = object.getParamsAs(BlockBasedCodeStudioTemplateParams.class);
                for (CodeStudioBlock b: params.blocks) {
                    // An entrypoint block contributes its configured exposed port unless
                    // useInWebapps is false. The continue also skips the plugin check below for
                    // that block.
                    if ("entrypoint".equals(b.type)) {
                        EntrypointCodeStudioBlockMeta.EntrypointCodeStudioBlockParams p = b.getParamsAs(EntrypointCodeStudioBlockMeta.EntrypointCodeStudioBlockParams.class);
                        if (!p.useInWebapps) {
                            logger.info("Block " + b.type + "not used in webapps");
                            continue;
                        }
                        info.availablePorts.add(p.exposedPort);
                    }
                    // A plugin block counts only when its type has the prefix and is registered.
                    // Its config is read as loose JSON: an explicit primitive false for
                    // useInWebapps excludes it. Otherwise a numeric "port" yields an HTML-exposed
                    // port labelled by the block type label, or by the raw type when that label is
                    // blank. A block with no numeric port adds nothing.
                    if (b.type.startsWith("pycdstdioblk_") && CodeStudioBlockRegistry.hasMeta(b)) {
                        CodeStudioBlockMeta blockMeta = CodeStudioBlockRegistry.getMeta(b);
                        PythonPluginCodeStudioBlockParams p = b.getParamsAs(PythonPluginCodeStudioBlockParams.class);
                        if (p.config.has("useInWebapps") && p.config.get("useInWebapps").isJsonPrimitive() && !p.config.getAsJsonPrimitive("useInWebapps").getAsBoolean()) {
                            logger.info("Block " + b.type + "not used in webapps");
                            continue;
                        }
                        if (p.config.has("port") && p.config.get("port").isJsonPrimitive() && p.config.getAsJsonPrimitive("port").isNumber()) {
                            CodeStudioMeta.ExposedCodeStudioPort exposed = new CodeStudioMeta.ExposedCodeStudioPort();
                            exposed.label = StringUtils.defaultIfBlank(blockMeta.getBlockType().label, b.type);
                            exposed.port = p.config.getAsJsonPrimitive("port").getAsInt();
                            exposed.exposeHtml = true;
                            info.availablePorts.add(exposed);
                        }
                    }
                }
                
            }
        }

        // canUpdate only informs the caller. This method returns full info whether or not the
        // privilege is held.
        info.canUpdate = permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE);
        info.paramsHash = object.makeParamsHash();
        info.latestBuild = getLatest(object);
        return info;
    }

    /**
     * Steps run in this order: read the template, optionally delete every listed Code Studio using
     * it, optionally delete the build folder and images, remove the on-disk records and resources,
     * then delete the template record in its own write transaction. Failures to load or delete a
     * Code Studio, to delete a folder or to delete an image are recorded as error messages, not
     * thrown, so the record is still deleted afterwards. Exceptions from preDelete_NT and from the
     * final transaction propagate.
     */
    public InfoMessage.InfoMessages delete(AuthCtx authCtx, String templateId, boolean deleteRuntimes, boolean deleteImages) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        CodeStudioTemplate codeStudioTemplate;

        try (Transaction t = transactionService.beginRead()) {
            codeStudioTemplate = dao.getMandatoryUnsafe(templateId);
        }

        if (deleteRuntimes) {  
            List<String> projectKeys;
            try (Transaction t = transactionService.beginRead()) {
                projectKeys = projectsService.listProjectKeys();
            }
            // Called outside any transaction because computeUsageCounts opens a read transaction
            // per project. Only projects where the caller has READ_CONF are listed in
            // usages.projects. Code Studios in other projects are only counted, so this loop does
            // not delete them.
            Usages usages = listUsages_NT(authCtx, codeStudioTemplate, projectKeys, false);
            logger.info("Deleting Code Studios associated to Code Studio template : " + templateId);
            for (ProjectUsages project: usages.projects) {
                for (Usage u: project.codeStudios) {
                    CodeStudioObject codeStudio = null;
                    // A failed lookup records an error and leaves codeStudio null, which skips
                    // deletion of that entry only.
                    try (Transaction t = transactionService.beginRead()) {
                        codeStudio = codeStudioObjectsService.getMandatory(project.projectKey, u.id);
                    } catch (Exception e) {
                        ret.withError(CodeStudioCodes.ERR_CODE_STUDIO_DELETE_FAILED, "Couldn't delete Code Studio " + u.name + " : " + ExceptionUtils.getMessageWithCauses(e));
                    }
                    if (codeStudio != null) {
                        // preDelete_NT runs before the write transaction and outside any try
                        // block, so an exception from it leaves delete altogether.
                        codeStudioObjectsService.preDelete_NT(authCtx, codeStudio, null);
                        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                            codeStudioObjectsService.delete(authCtx, project.projectKey, u.id);
                            t.commit(String.format("Deleted Code Studio %s (%s)", u.name, u.id), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
                        } catch (Exception e) {
                            ret.withError(CodeStudioCodes.ERR_CODE_STUDIO_DELETE_FAILED, "Couldn't delete Code Studio " + u.name + " : " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }
                }
            }
        }

        // Check if build exists then delete them as well
        if (deleteImages && getLatest(templateId) != null) {
            // Delete build folder
            logger.info("Deleting images associated to Code Studio template : " + templateId);
            // getBuildDir(templateId) is the parent of every timestamped build directory, so
            // deleting it removes the logs and build contexts of all past builds.
            File temporary = getBuildDir(templateId);
            if (temporary.exists()) {
                try {
                    DKUFileUtils.forceDelete(temporary);
                } catch (IOException e) {
                    ret.withError(CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_DELETE_FAILED, "Couldn't delete build folder " + temporary.getName() + " : " + ExceptionUtils.getMessageWithCauses(e));
                    logger.error("Couldn't delete build folder" + temporary.getAbsolutePath() + " for Code Studio template " + templateId + " : " + e);
                }
            }
            // One handler per build configuration of the template. Each handler deletes its own
            // image, and a failure is recorded for that handler while the loop moves on to the
            // next.
            List<CodeStudioTemplateImagesHandler> deleters = CodeStudioTemplateImagesHandler.getHandlers(authCtx, codeStudioTemplate);
            for (CodeStudioTemplateImagesHandler deleter : deleters) {
                try {
                    deleter.delete();
                } catch (Exception e) {
                    ret.withError(CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_DELETE_FAILED, "Couldn't delete image " + deleter.imageName + " : " + ExceptionUtils.getMessageWithCauses(e));
                    logger.error("Couldn't delete image" + deleter.imageName + " for Code Studio template " + templateId + " : " + e);
                }
            }
        }
        // The images-built record folder, the imported static resources and the parent of
        // template-resources (the template's config folder) are removed whether or not
        // deleteImages was set. All three share one try block, so the first IOException skips the
        // remaining deletions.
        File builtFolder = getCodeStudioTemplateImagesBuiltFolder(templateId);
        File importedResourcesDir = getImportedBlocksResourcesDir(templateId);
        File tplResourcesDir = getTemplateResourcesDir(templateId).getParentFile();
        try {
            if (builtFolder.exists()) {
                // Delete the folder holding the record of built images
                DKUFileUtils.forceDelete(builtFolder);
            }
            if (importedResourcesDir.exists()) {
                DKUFileUtils.forceDelete(importedResourcesDir);
            }
            if (tplResourcesDir.exists()) {
                DKUFileUtils.forceDelete(tplResourcesDir);
            }
        } catch (IOException e) {
            ret.withError(CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_DELETE_FAILED, "Couldn't delete intermediary folder : " + ExceptionUtils.getMessageWithCauses(e));
            logger.error("Couldn't delete intermediary folder for Code Studio template " + templateId + " : " + e);
        }

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            dao.delete(templateId);
            t.commit(String.format("Deleted Code Studio template %s (%s)", codeStudioTemplate.getLabel(), codeStudioTemplate.id), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }
        return ret;
    }
    /**
     * Returns the first Kubernetes container config that this user may use for user-code
     * workloads, or null when none is allowed. The result depends on the order returned by
     * ContainerExecUtils.
     */
    private String getDefaultContainerExecConfName(AuthCtx authCtx) {
        List<String> availableContainers = ContainerExecUtils.getAllowedContainerExecRuntimeConfigNames(authCtx, Collections.singletonList(ContainerExecRuntimeConfig.Container.KUBERNETES), WorkloadType.USER_CODE);
        return availableContainers.isEmpty() ? null : availableContainers.get(0);
    }

    /**
     * Rejects a blank label or type, then derives a new id from the label. Params are created
     * through the no-argument constructor of the params class declared by the type's registry
     * meta, then initialized for a new template. Defaults: editor flag on, use permission for
     * everyone, all container configs, and the caller's first allowed Kubernetes config. Version
     * tags come from the write transaction context, so this must run inside a write transaction.
     */
    public CodeStudioTemplate create(AuthCtx authCtx, String type, String label) throws Exception {

        if (StringUtils.isBlank(label)) {
            throw new CodedException(CodeStudioCodes.ERR_CODE_STUDIO_INCOMPLETE_TEMPLATE_CONFIG, "The Code Studio template must have a label");
        }

        if (StringUtils.isBlank(type)) {
            throw new CodedException(CodeStudioCodes.ERR_CODE_STUDIO_INCOMPLETE_TEMPLATE_CONFIG, "The Code Studio template must have a type");
        }

        CodeStudioTemplate codeStudioTemplate = new CodeStudioTemplate();
        codeStudioTemplate.id = checkAndMakeIdFromLabel_T(label);
        codeStudioTemplate.label = label;
        codeStudioTemplate.type = type;
        codeStudioTemplate.owner = authCtx.getIdentifier();
        codeStudioTemplate.params = CodeStudioRegistry.getMeta(type).templateParamsClass().getDeclaredConstructor().newInstance();
        codeStudioTemplate.params.newTemplateInitialization();
        codeStudioTemplate.isEditor = true;
        codeStudioTemplate.defaultPermission.use = true;
        codeStudioTemplate.allContainerConfs = true;
        codeStudioTemplate.defaultContainerConf = getDefaultContainerExecConfName(authCtx);
        handleCreationVersionTagOnObjectCreation(codeStudioTemplate);
        dao.save(codeStudioTemplate);
        return codeStudioTemplate;
    }

    /**
     * The _T suffix marks the listing of all templates, which callers run inside a transaction. An
     * exact duplicate label is rejected. Every existing id is registered with the transmogrifier
     * before the slug is transmogrified. The slug replaces each character other than letters,
     * digits, '-', '_' and '.' with '_'; for example "My Studio!" becomes "My_Studio_".
     */
    private String checkAndMakeIdFromLabel_T(String label) throws IOException, CodedException {
        StringTransmogrifier st = new StringTransmogrifier();
        for (CodeStudioTemplate existing: dao.listUnsafe()) {
            if (existing.getLabel().equals(label)) {
                throw new CodedException(CodeStudioCodes.ERR_CODE_STUDIO_INVALID_TEMPLATE_CONFIG, "The Code Studio label must be unique: " + label);
            }
            st.addAlreadyTransmogrified(existing.id);
        }
        String slug = label.replaceAll("[^A-Za-z0-9\\-_\\.]", "_");
        return st.transmogrify(slug);
    }

    /**
     * Reads the stored version with getMandatory and validates the change against it. The version
     * tag is incremented from the stored tag and the creation tag is copied from it, so tags
     * supplied by the client are ignored. Must run inside a write transaction.
     */
    public CodeStudioTemplate save(CodeStudioTemplate codeStudioTemplate) throws Exception {
        CodeStudioTemplate existing = dao.getMandatory(codeStudioTemplate.id);
        checkUpdateAllowed(codeStudioTemplate, existing);
        handleCreationVersionTagOnObjectUpdate(codeStudioTemplate, existing);
        dao.save(codeStudioTemplate);
        return codeStudioTemplate;
    }

    /**
     * Each modification is applied to a deep copy, so checkUpdateAllowed compares against the
     * untouched stored template. Templates are saved one by one, so a failure on one leaves the
     * earlier ones already saved.
     */
    public List<CodeStudioTemplate> massSave(List<String> codeStudioTemplateIds, Consumer<CodeStudioTemplate> modification) throws Exception {
        List<CodeStudioTemplate> ret = Lists.newArrayList();
        for (String codeStudioTemplateId: codeStudioTemplateIds) {
            CodeStudioTemplate codeStudioTemplate = dao.getMandatoryUnsafe(codeStudioTemplateId);
            CodeStudioTemplate modified = JSON.deepCopy(codeStudioTemplate);
            modification.accept(modified);
            checkUpdateAllowed(modified, codeStudioTemplate);
            handleCreationVersionTagOnObjectUpdate(modified, codeStudioTemplate);
            dao.save(modified);
            ret.add(modified);
        }
        return ret;
    }

    /**
     * The label must be non-blank. It is checked for exact, case-sensitive uniqueness only when it
     * changed, because the unchanged template itself would otherwise match. The type can never
     * change, and null equals null here.
     */
    private void checkUpdateAllowed(CodeStudioTemplate codeStudioTemplate, CodeStudioTemplate existing) throws CodedException, IOException {
        if (StringUtils.isBlank(codeStudioTemplate.getLabel())) {
            throw new CodedException(CodeStudioCodes.ERR_CODE_STUDIO_INVALID_TEMPLATE_PROPERTY_CHANGE, "The Code Studio label cannot be empty");
        }
        if (!existing.getLabel().equals(codeStudioTemplate.getLabel())) {
            for (CodeStudioTemplate e: dao.listUnsafe()) {
                if (e.getLabel().equals(codeStudioTemplate.getLabel())) {
                    throw new CodedException(CodeStudioCodes.ERR_CODE_STUDIO_INVALID_TEMPLATE_CONFIG, "The Code Studio label must be unique: " + codeStudioTemplate.getLabel());
                }
            }
        }
        if (!StringUtils.equals(codeStudioTemplate.type, existing.type)) {
            throw new CodedException(CodeStudioCodes.ERR_CODE_STUDIO_INVALID_TEMPLATE_PROPERTY_CHANGE, "The Code Studio type cannot be changed");
        }
    }

    /**
     * Both tags start fresh from the write transaction's user. importTemplate calls this inside
     * the write transaction it opens just before saving.
     */
    public void handleCreationVersionTagOnObjectCreation(CodeStudioTemplate to) {
        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        to.versionTag = new VersionTag(authCtx.getIdentifier());
        to.creationTag = new VersionTag(authCtx.getIdentifier());
    }

    /**
     * The pre-existing creation tag is deep-copied, so the saved template does not share that
     * object with the stored one.
     */
    public void handleCreationVersionTagOnObjectUpdate(CodeStudioTemplate to, CodeStudioTemplate preExisting) {
        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        to.versionTag = VersionTag.increment(preExisting.versionTag, authCtx.getIdentifier());
        to.creationTag = JSON.<VersionTag>deepCopy(preExisting.creationTag);
    }

    /**
     * With all false, only types whose meta reports public are returned.
     */
    public List<CodeStudioTemplate.CodeStudioTemplateType> listTypes(boolean all) {
        List<CodeStudioTemplate.CodeStudioTemplateType> ret = Lists.newArrayList();
        for (CodeStudioMeta meta: CodeStudioRegistry.getAllMeta()) {
            if (all || meta.isPublic()) {
                ret.add(meta.getTemplateType());
            }
        }
        return ret;
    }

    /**
     * Returns the latest build for that container config only when its recorded dssVersion equals
     * the running version tag. A build made under another version counts as absent, so
     * getOrBuildLatestCodeStudioImage rebuilds after the version tag changes.
     */
    private static CodeStudioTemplateImageBuilt getLatestCodeStudioImageBuiltOrNull(CodeStudioTemplate template, String containerConfigName) throws IOException {
        CodeStudioTemplateImageBuilt imageBuilt = getLatest(template, containerConfigName);
        if (imageBuilt != null) {
            String dssVersionTag = DKUApp.getDSSVersionTag();
            if (dssVersionTag.equals(imageBuilt.dssVersion)) {
                return imageBuilt;
            }
        }
        return null;
    }
    /**
     * A matching image is returned at once. Otherwise automatic rebuild must be enabled and the
     * template must not be excluded. The image build service then builds, or waits for a build
     * already running, and the lookup is repeated once. If there is still no image, it throws. A
     * progress line goes to the caller's log builder first.
     */
    public CodeStudioTemplateImageBuilt getOrBuildLatestCodeStudioImage(AuthCtx authCtx, CodeStudioTemplate template, String containerConfigName, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
        CodeStudioTemplateImageBuilt imageBuilt = getLatestCodeStudioImageBuiltOrNull(template, containerConfigName);
        if (imageBuilt != null) {
            return imageBuilt;
        }
        if (!ImageBuildSettings.isAutomaticRebuildEnabled()) {
            throw new IllegalStateException("The code studio template must be rebuilt");
        }
        if (ImageBuildSettings.isCodeStudioExcludedFromAutomaticRebuild(template.id)) {
            throw new IllegalStateException("The code studio template must be rebuilt, but this template is excluded from automatic image rebuild");
        }
        smartLogTailBuilder.appendLine("Correct code studio image not built yet, building it automatically (or waiting for current build to finish)");
        imageBuilderService.automaticBuildTemplate(authCtx, template, smartLogTailBuilder);
        imageBuilt = getLatestCodeStudioImageBuiltOrNull(template, containerConfigName);
        if (imageBuilt != null) {
            return imageBuilt;
        }
        throw new IllegalStateException("Unable to find code studio image, try manually building the template image");
    }
    /**
     * Loads the template with getMandatory and wraps it in a build task. The image build service
     * decides whether the task runs now or the returned future is still pending.
     */
    public FutureResponse<CodeStudioTemplateBuildResults> startBuild(AuthCtx authCtx, String codeStudioTemplateId, boolean withNoCache) throws Exception {
        CodeStudioTemplate template = dao.getMandatory(codeStudioTemplateId);
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        CodeStudioTemplateBuild buildTask = new CodeStudioTemplateBuild(authCtx, template,withNoCache, smartLogTailBuilder);
        return imageBuilderService.startManualBuild(authCtx, codeStudioTemplateId, buildTask, withNoCache, smartLogTailBuilder);
    }

    /**
     * Every template is loaded in one read transaction before the thread is created, so an unknown
     * id fails the whole request before any build starts. All builds share one log builder.
     */
    public FutureResponse<CodeStudioTemplateBuildResults> startMassBuild(AuthCtx authCtx, List<String> codeStudioTemplateIds) throws Exception {
        List<CodeStudioTemplate> templates = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            for (String codeStudioTemplateId: codeStudioTemplateIds) {
                templates.add(dao.getMandatory(codeStudioTemplateId));
            }
        }

        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        CodeStudioTemplateMassBuildThread ft = new CodeStudioTemplateMassBuildThread(authCtx, templates, smartLogTailBuilder);
        return futureService.safeRunFuture(ft, 0);
    }
    
    /**
     * Collects the results of one or more builds: messages, one entry per successful handler
     * build, and the log tail at the end.
     */
    public static class CodeStudioTemplateBuildResults {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        public List<CodeStudioTemplateImagesHandler.CodeStudioTemplateBuildResult> builds = Lists.newArrayList();
        public SmartLogTail futureLog;
    }

    /**
     * Every getBuildDir overload resolves under the tmp/code-studio-build folder of the
     * application config, with one folder per template id and, below it, one per build reference.
     */
    public static File getBuildDir(CodeStudioTemplate template) {
        return getBuildDir(template.id);
    }

    public static File getBuildDir(CodeStudioTemplate template, String buildId) {
        return getBuildDir(template.id, buildId);
    }


    public static File getBuildDir(String templateId) {
        return DKUFileUtils.getWithin(ApplicationConfigurator.getFile("tmp", "code-studio-build"), templateId);
    }

    public static File getBuildDir(String templateId, String buildId) {
        return DKUFileUtils.getWithin(getBuildDir(templateId), buildId);
    }

    /**
     * Wraps buildOneTemplate so any exception becomes a fatal message in the results instead of
     * failing the future. Messages are summarized and the log tail is attached in every case. The
     * image build service receives it from startBuild and from the mass build thread.
     */
    public static class CodeStudioTemplateBuild implements Callable<CodeStudioTemplateBuildResults> {
        private final CodeStudioTemplate template;
        private final DKUtils.SmartLogTailBuilder smartLogTailBuilder;
        private final boolean withNoCache;
        private final AuthCtx authCtx;

        public CodeStudioTemplateBuild(AuthCtx authCtx, CodeStudioTemplate template, boolean withNoCache, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
            this.authCtx = authCtx;
            this.template = template;
            this.withNoCache = withNoCache;
            this.smartLogTailBuilder = smartLogTailBuilder;
        }

        @Override
        public CodeStudioTemplateBuildResults call() throws Exception {
            CodeStudioTemplateBuildResults ret = new CodeStudioTemplateBuildResults();
            try {
                buildOneTemplate(authCtx, template, ret,smartLogTailBuilder, withNoCache);
            } catch (Exception e) {
                String msg = "Failed to build images for template " + template.id;
                logger.error(msg, e);
                ret.messages.withFatal(CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_BUILD_FAILED, msg + " : " + ExceptionUtils.getMessageWithCauses(e));
            }

            ret.messages.summarize();
            ret.futureLog = smartLogTailBuilder.get();
            return ret;
        }
    }

    /**
     * Perform a single build of a Code Studio template.
     * Builds one image per images handler of the template, and records each successful build.
     */
    private static void buildOneTemplate(AuthCtx authCtx, CodeStudioTemplate template, CodeStudioTemplateBuildResults ret, DKUtils.SmartLogTailBuilder smartLogTailBuilder, boolean withNoCache) throws Exception {
        // Meta resolution comes first, so a template of an unknown type fails before any directory
        // is created.
        CodeStudioMeta meta = CodeStudioRegistry.getMeta(template);

        // Each build gets its own timestamped directory under the template build dir
        String buildRef = "build-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
        File buildDir = new File(getBuildDir(template), buildRef);
        DKUFileUtils.mkdirs(buildDir);
        File imageBuildDir = new File(buildDir, "image-build");
        DKUFileUtils.mkdirs(imageBuildDir);
        File log = new File(buildDir, "build.log");
        // The appender is a single static instance. It is pointed at this build's build.log and
        // then started, so build logging goes into that file.
        buildLogAppender.setLogFile(log);
        DKUtils.startLogAppender(buildLogAppender);

        CodeStudioMeta.ImageBuildEnv buildEnv = new CodeStudioMeta.ImageBuildEnv();
        buildEnv.workingDir = buildDir.getAbsolutePath();
        buildEnv.buildDir = imageBuildDir.getAbsolutePath();
        // Extra code env settings come either from the instance-wide general settings or from the
        // template's own settings.
        if (template.inheritGlobalCodeEnvsExtraSettings) {
            buildEnv.globalCodeEnvsExtraSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().codeEnvs;
        } else {
            buildEnv.globalCodeEnvsExtraSettings = template.codeEnvsExtraSettings;
        }

        // Copy the template resources into the image build context
        File tplResourcesFile = getTemplateResourcesDir(template.id);
        // The copy happens before the spec is generated; the resources holder in the Dockerfile is
        // later rewritten to this relative subdirectory name.
        if (tplResourcesFile.exists()) {
            long st = System.currentTimeMillis();
            DKUFileUtils.copyDirectory(tplResourcesFile, new File(buildEnv.buildDir + "/" + TEMPLATE_RESOURCES_SUBDIR));
            long duration = System.currentTimeMillis() - st;
            logger.info("Template resources copied in " + duration + " ms");
        }
        
        // The meta produces the spec from the template and the build environment. The resources
        // and init-scripts holders are expanded here once for all handlers; the base image holder
        // stays until each handler's turn.
        CodeStudioMeta.ImageBuildSpec spec = meta.getBuildSpec(authCtx, template, buildEnv);
        spec.dockerfile = spec.dockerfile.replaceAll(TEMPLATE_RESOURCES_HOLDER, TEMPLATE_RESOURCES_SUBDIR);
        spec.dockerfile = spec.dockerfile.replaceAll(POD_INIT_SCRIPTS_FOLDER_HOLDER, POD_INIT_SCRIPTS_FOLDER);
        logger.info("Will build " + DKUtils.sanitizeLogLine(spec.dockerfile));
        // No handlers means no container configuration was selected. The method throws instead of
        // recording an empty build, and the call() wrapper turns the exception into a fatal
        // message.
        List<CodeStudioTemplateImagesHandler> builders = CodeStudioTemplateImagesHandler.getHandlers(authCtx, template);
        if (builders.isEmpty()) {
            throw new IllegalArgumentException("No configuration to build on has been selected");
        }

        // Handler builds are numbered buildRef_0, buildRef_1 and so on, in handler order. The
        // counter increments even when a build fails, so with three handlers where the second
        // fails, ids _0 and _2 are recorded.
        int buildCount = 0;
        for (CodeStudioTemplateImagesHandler builder : builders) {
            try {
                String buildId = buildRef + "_" + (buildCount++);
                logger.info("Start build on " + JSON.log(builder.buildConfig));
                long st = System.currentTimeMillis();
                // Each handler resolves its base image from its own build config, as an EXEC base
                // image prefixed with the build image repository URL, so different configs can
                // build on different bases.
                ContainerExecImagesHelper.ImageTagRef effectiveBaseImageTagRef = ContainerExecImagesHelper.getBaseImageTag(builder.buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC);
                String effectiveBaseImage = ContainerExecImagesHelper.withBuildImageRepositoryURL(builder.buildConfig, effectiveBaseImageTagRef);
                logger.info("Build with " + effectiveBaseImage + " base image");
                String dockerfile = spec.dockerfile.replaceFirst(CONTAINER_CONFIG_BASE_IMAGE_HOLDER, effectiveBaseImage);
                // Every handler of this run writes to the same docker.log in the build directory;
                // image-build is also shared.
                File dockerLog = new File(buildDir, "docker.log");
                CodeStudioTemplateImagesHandler.CodeStudioTemplateBuildResult built = builder.build(buildId, imageBuildDir, smartLogTailBuilder, dockerLog, dockerfile, withNoCache, ret.messages);
                long duration = System.currentTimeMillis() - st;
                ret.builds.add(built);
                logger.info("Done build in " + duration + " ms");
                // A successful build is recorded at once under the named lock. It becomes the
                // overall latest build and the latest for each container config this handler
                // serves, and a later handler's success replaces latestBuildId again.
                CodeStudioTemplateImageBuilt imageBuilt = new CodeStudioTemplateImageBuilt();
                imageBuilt.buildId = buildId;
                imageBuilt.buildDuration = duration;
                imageBuilt.dssVersion = DKUApp.getDSSVersionTag();
                imageBuilt.builtBy = authCtx.getAssociatedDSSUserOrIdentifier();
                imageBuilt.paramsHash = template.makeParamsHash();
                imageBuilt.built = built;
                imageBuilt.builtForContainerExecRuntimeConfigs = builder.containerExecRuntimeConfigNames;
                recordBuild(template, imageBuilt);
            } catch (Exception e) {
                String msg = "Failed to build images for " + template.id + " with builder: " + StringUtils.defaultIfBlank(builder.buildConfig.imageBuilderType.toString(), "docker");
                logger.error(msg, e);
                ret.messages.withError(CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_BUILD_FAILED, msg + " : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }

    /**
     * An inner class, so it can reach the service's image build and future services. Templates are
     * built one after another: each is started as a manual build and, if not finished at once,
     * waited upon. childJobId holds the build in progress so that abort can cancel it.
     */
    public class CodeStudioTemplateMassBuildThread extends SimpleFutureThread<CodeStudioTemplateBuildResults> {
        private final List<CodeStudioTemplate> templates;
        private final DKUtils.SmartLogTailBuilder smartLogTailBuilder;
        private volatile String childJobId;

        public CodeStudioTemplateMassBuildThread(AuthCtx authCtx, List<CodeStudioTemplate> templates, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
            super(authCtx);
            this.templates = templates;
            this.smartLogTailBuilder = smartLogTailBuilder;
        }

        @Override
        protected CodeStudioTemplateBuildResults compute() throws Exception {
            CodeStudioTemplateBuildResults ret = new CodeStudioTemplateBuildResults();
            for (CodeStudioTemplate template: templates) {
                try {
                    // Mass builds never disable the cache, and all templates write to the one
                    // shared log builder, so the mass job's log shows every template.
                    CodeStudioTemplateBuild builder = new CodeStudioTemplateBuild(owner, template, false, smartLogTailBuilder);
                    FutureResponse<CodeStudioTemplateBuildResults> futureResponse = imageBuilderService.startManualBuild(owner, template.id, builder, false, smartLogTailBuilder);
                    // When startManualBuild already carries a result, no wait is needed. Otherwise
                    // the child job id is stored before blocking, so an abort during the wait
                    // reaches that job.
                    if (!futureResponse.hasResult) {
                        childJobId = futureResponse.jobId;
                        futureResponse = futureService.waitForFinalResponse(futureResponse.jobId);
                    }
                    // Results are merged only when the child finished with a non-null result; a
                    // child that ends without one adds nothing.
                    if (futureResponse.hasResult && futureResponse.result != null) {
                        ret.builds.addAll(futureResponse.result.builds);
                        ret.messages.mergeFrom(futureResponse.result.messages);
                    }
                } catch (InterruptedException e) {
                    logger.info("Interrupted while waiting for manual build for " + template.id);
                    abortChild();
                    throw e;
                } catch (Exception e) {
                    String msg = "Failed to build images for template " + template.id;
                    logger.error(msg, e);
                    ret.messages.withFatal(CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_BUILD_FAILED, msg + " : " + ExceptionUtils.getMessageWithCauses(e));
                }
            }

            ret.futureLog = smartLogTailBuilder.get();
            return ret;
        }
        
        /**
         * The child abort runs in finally, so it happens even when the superclass abort throws.
         */
        @Override
        public void abort() {
            try {
                super.abort();
            } finally {
                abortChild();
            }
        }

        /**
         * Exceptions from aborting the child are logged and swallowed, so this call never makes
         * abort fail.
         */
        private void abortChild() {
            try {
                futureService.abort(childJobId);
            } catch (Exception e) {
                logger.warn("Failed to abort child Code Studio template build " + childJobId, e);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("mass_build_code_studio", "Mass build Code Studio templates");
        }

        @Override
        public SmartLogTail getLog() {
            return smartLogTailBuilder.get();
        }

    }
    
    
    /**
     * listLogs fills only buildId, builtOn and logSize. getLogInfo also fills exists, logTail,
     * dockerfile and contents.
     */
    public static class CodeStudioTemplateBuildLog {
        public String buildId;
        public long builtOn;
        public boolean exists;
        public long logSize;
        public SmartLogTail logTail;
        public String dockerfile;
        public List<FSPathOrDirectory> contents;
    }
    
    /**
     * Keeps only directories whose names match the build-reference format exactly. Every field in
     * that format is zero-padded and fixed-width, so reverse lexical order is newest first. The
     * list is then cut to the 50 most recent. Handler-suffixed build ids never appear here,
     * because directories carry the bare build reference.
     */
    public List<CodeStudioTemplateBuildLog> listLogs(String codeStudioTemplateId) throws IOException {
        CodeStudioTemplate template = dao.getMandatoryUnsafe(codeStudioTemplateId);
        File buildsDir = getBuildDir(template);
        
        List<CodeStudioTemplateBuildLog> ret = Lists.newArrayList();
        if (buildsDir.exists() && buildsDir.isDirectory()) {
            final Pattern buildIdPattern = Pattern.compile("build\\-[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\-[0-9]{3}");
            List<String> buildIds = Lists.newArrayList();
            for (File f : buildsDir.listFiles()) {
                if (f.isDirectory() && buildIdPattern.matcher(f.getName()).matches()) {
                    buildIds.add(f.getName());
                }
            }
            logger.info("Found " + buildIds.size() + " builds");
            buildIds.sort(Comparator.reverseOrder());
            if (buildIds.size() > 50) {
                logger.info("Keeping 50 most recent builds");
                buildIds = buildIds.subList(0, (50));
            }
            for (String buildId: buildIds) {
                CodeStudioTemplateBuildLog log = new CodeStudioTemplateBuildLog();
                log.buildId = buildId;
                // The time is parsed from the directory name with buildIdFormatter in the default
                // time zone, not from file timestamps.
                log.builtOn = buildDateFromBuildId(log.buildId);
                File logFile = new File(new File(buildsDir, buildId), "build.log");
                log.logSize = logFile.exists() ? logFile.length() : 0;
                ret.add(log);
            }
        }
        return ret;
    }
    
    /**
     * buildId is used directly as a directory name under the template's build folder. The log tail
     * comes from smartTailFile. A missing build directory still returns an entry with exists false
     * and the other fields unset.
     */
    public CodeStudioTemplateBuildLog getLogInfo(String codeStudioTemplateId, String buildId) throws IOException {
        CodeStudioTemplate template = dao.getMandatoryUnsafe(codeStudioTemplateId);
        File buildDir = getBuildDir(template, buildId);
        CodeStudioTemplateBuildLog log = new CodeStudioTemplateBuildLog();
        log.buildId = buildId;
        log.builtOn = buildDateFromBuildId(log.buildId);
        log.exists = buildDir.exists();
        File logFile = new File(buildDir, "build.log");
        if (logFile.exists()){
            log.logSize = logFile.exists() ? logFile.length() : 0;
            log.logTail = DKUtils.smartTailFile(logFile, 500);
        }

        File dockerBuildDir = new File(buildDir, "image-build");
        if (dockerBuildDir.exists() && dockerBuildDir.isDirectory()) {
            File dockerfile = new File(dockerBuildDir, "Dockerfile");
            if (dockerfile.exists()) {
                log.dockerfile = DKUFileUtils.readFileToStringUTF8(dockerfile);
            }
            // Each walked path has the prefix cut off and a leading slash ensured. With prefix
            // "/x/image-build", "/x/image-build/Dockerfile" becomes "/Dockerfile", and the root
            // itself becomes "/".
            String prefix = PathUtils.makeLeadingNoTrailing(dockerBuildDir.getAbsolutePath());
            Function<Path, FSPathOrDirectory> convert = new Function<Path, FSPathOrDirectory>() {
                @Override
                public FSPathOrDirectory apply(Path t) {
                    File f = t.toFile();
                    String subpath = f.getAbsolutePath().substring(prefix.length());
                    if (!subpath.startsWith("/")) {
                        subpath = "/" + subpath;
                    }
                    return new FSPathOrDirectory(subpath, f.length(), f.lastModified(), f.isDirectory());
                }
            };

            // Files.walk includes the root directory and must be closed, which try-with-resources
            // does.
            try (Stream<Path> files = Files.walk(dockerBuildDir.toPath())) {
                log.contents = files.map(convert).collect(Collectors.toList());
            }
        }
        
        return log;
    }
    
    /**
     * Streams the whole build directory as a zip, including build.log, docker.log and the
     * image-build context. The file name combines the template id and the build id. A missing
     * directory gets a 404 with a short text body.
     */
    public void sendBuildDiagnostic(HttpServletResponse resp, String templateId, String buildId) throws IOException {
        File runDir = getBuildDir(templateId, buildId);
        String id = "dss-build-diag-" + templateId + "-" + buildId;
        if (runDir.exists()) {
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
            resp.setStatus(200);
            try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
                ZipUnzipDir.zipDirectoryToStream(runDir, bos);
            }
        } else {
            resp.setStatus(404);
            resp.getWriter().write("build dir not found");
        }
    }

    /**
     * Returns one entry per registered block meta, in registry order.
     */
    public List<CodeStudioBlock.CodeStudioBlockType> listBlockTypes() {
        List<CodeStudioBlock.CodeStudioBlockType> ret = Lists.newArrayList();
        for (CodeStudioBlockMeta m: CodeStudioBlockRegistry.getAllMeta()) {
            ret.add(m.getBlockType());
        }
        return ret;
    }

    /**
     * Describes one Code Studio object using a template. running and runningSince reflect the
     * runtime manager at listing time. createdOn stays 0 and createdBy null when the object has no
     * creation tag.
     */
    public static class Usage {
        public String id;
        public String name;
        public String owner;
        public String createdBy;
        public long createdOn;
        public boolean running;
        public Long runningSince;
        CodeStudioObjectsService.CodeStudioObjectUsage currentUses;
    }

    public static class ProjectUsages {
        public String projectKey;
        public List<Usage> codeStudios = Lists.newArrayList();
    }

    /**
     * Totals include inaccessible projects, and the notAccessible counters are the subset from
     * projects without READ_CONF. projects lists only the accessible ones.
     */
    public static class Usages {
        public String codeStudioTemplateId;
        public boolean cannotCheckUsages;
        public int totalCount = 0;
        public int totalRunningCount = 0;
        public int notAccessibleCount = 0;
        public int notAccessibleRunningCount = 0;
        public int notAccessibleProjectCount = 0;
        public List<ProjectUsages> projects = Lists.newArrayList();
    }

    /**
     * One id is passed in, so the list returned by computeUsageCounts has exactly one element.
     */
    public Usages listUsages_NT(AuthCtx authCtx, CodeStudioTemplate template, List<String> projectKeys, boolean withCurrentUses) {
        return computeUsageCounts(authCtx, projectKeys, Lists.newArrayList(template.id), withCurrentUses).get(0);
    }

    /**
     * Results come back in HashMap order, not input order, so callers should match on
     * codeStudioTemplateId. Duplicate template ids make Collectors.toMap throw
     * IllegalStateException.
     */
    public List<Usages > massListUsages_NT(AuthCtx authCtx, List<CodeStudioTemplate> codeStudioTemplates, List<String> projectKeys, boolean withCurrentUses) {
        return computeUsageCounts(authCtx, projectKeys, codeStudioTemplates.stream().map(t -> t.id).collect(Collectors.toList()), withCurrentUses);
    }

    /**
     * Opens one read transaction per project. Each Code Studio of a wanted template is grouped
     * into a per-template ProjectUsages, and totals are added afterwards; READ_CONF decides listed
     * or counted-only. Example: 3 studios of T in a project, 1 running, no READ_CONF: totalCount
     * +3, totalRunningCount +1, notAccessibleProjectCount +1, notAccessibleCount +3,
     * notAccessibleRunningCount +1. A project failure is logged and leaves its counts partly or
     * wholly out.
     */
    private List<Usages> computeUsageCounts(AuthCtx authCtx, List<String> projectKeys, List<String> codeStudioTemplateIds, boolean withCurrentUses) {
        Map<String, Usages> ret = codeStudioTemplateIds.stream().collect(Collectors.toMap(i -> i, i -> {
            Usages u = new Usages();
            u.codeStudioTemplateId = i;
            return u;
        }));
        for (String projectKey: projectKeys) {
            try (Transaction t = transactionService.beginRead()) {
                Map<String, ProjectUsages> projects = Maps.newHashMap();
                for (CodeStudioObject rt: codeStudioObjectsDAO.listUnsafe(projectKey)) {
                    if (!ret.keySet().contains(rt.templateId)) {
                        // Not one of the templates we care about
                        continue;
                    }
                    // Keyed by template id, because within one project each template gets its own
                    // ProjectUsages entry.
                    ProjectUsages project = projects.computeIfAbsent(rt.templateId, k -> new ProjectUsages());
                    project.projectKey = projectKey;
                    Usage u = new Usage();
                    u.id = rt.id;
                    u.name = rt.name;
                    u.owner = rt.owner;
                    if (rt.creationTag != null) {
                        u.createdOn = rt.creationTag.getLastModifiedOn();
                        u.createdBy = rt.creationTag.getLastAuthor();
                    }
                    // Asked for the caller's context; null means not running, and runningSince
                    // then stays null.
                    CodeStudioRuntime.CodeStudioPersistedState state = runtimeManager.getRunningStateOrNull(authCtx, rt);
                    if (state == null) {
                        u.running = false;
                        u.runningSince = null;
                    } else {
                        u.running = true;
                        u.runningSince = state.lastStateChange;
                    }
                    if (withCurrentUses) {
                        u.currentUses = codeStudioObjectsService.getCurrentUsage(projectKey, rt.id);
                    }
                    project.codeStudios.add(u);
                }

                boolean canReadProject = permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                for (Map.Entry<String, ProjectUsages> e: projects.entrySet()) {
                    Usages usages = ret.get(e.getKey());
                    ProjectUsages project = e.getValue();
                    int codeStudiosCount = project.codeStudios.size();
                    int codeStudiosRunningCount = (int) project.codeStudios.stream().filter(k -> k.running).count();
                    usages.totalCount += codeStudiosCount;
                    usages.totalRunningCount += codeStudiosRunningCount;
                    if (canReadProject) {
                        usages.projects.add(project);
                    } else {
                        usages.notAccessibleProjectCount++;
                        usages.notAccessibleCount += codeStudiosCount;
                        usages.notAccessibleRunningCount += codeStudiosRunningCount;
                    }
                }
            } catch (Exception e) {
                // Swallow
                logger.error("Failed to list Code Studios of " + projectKey, e);
            }
        }

        return Lists.newArrayList(ret.values());
    }

    /**
     * Strips the first underscore-and-digits suffix added per handler, then parses the rest, so
     * "build-<timestamp>_2" parses as "build-<timestamp>". Directory names without a suffix parse
     * unchanged.
     */
    private static long buildDateFromBuildId(String buildId) {
        return buildIdFormatter.parseMillis(buildId.replaceFirst("_[0-9]*", ""));
    }

    /**
     * Per-template folder under local/static. delete removes it together with the other on-disk
     * state.
     */
    private File getImportedBlocksResourcesDir(String templateId) {
    	return ApplicationConfigurator.getFile("local", "static", "code-studio-templates", templateId);
    }

    /**
     * The images-built record lives at code-studio-templates/<id>/images-built.json under the
     * application config. delete removes the whole folder.
     */
    private static File getCodeStudioTemplateImagesBuiltFile(String templateId) {
        return ApplicationConfigurator.getFile("code-studio-templates", templateId, "images-built.json");
    }

    private static File getCodeStudioTemplateImagesBuiltFolder(String templateId) {
        return ApplicationConfigurator.getFile("code-studio-templates", templateId);
    }

    /**
     * A missing file yields an empty record, so getLatest returns null and recordBuild starts a
     * fresh history. Every caller holds the template's named lock while using it.
     */
    private static CodeStudioTemplateImagesBuilt getCodeStudioTemplateImagesBuilt(String templateId) throws IOException {
        File f = getCodeStudioTemplateImagesBuiltFile(templateId);
        if (f.exists()) {
            return JSON.parseFile(f, CodeStudioTemplateImagesBuilt.class);
        } else {
            return new CodeStudioTemplateImagesBuilt();
        }
    }

    /**
     * Creates the parent folders if needed and overwrites the file with pretty JSON; it is only
     * called from recordBuild, under the lock.
     */
    private static void setCodeStudioTemplateImagesBuilt(String templateId, CodeStudioTemplateImagesBuilt imagesBuilt) throws IOException {
        File f = getCodeStudioTemplateImagesBuiltFile(templateId);
        DKUFileUtils.mkdirsParent(f);
        JSON.prettyToFile(imagesBuilt, f);
    }

    /**
     * One lock name per template. getLatest in both forms and recordBuild acquire it around every
     * read and write of images-built.json, so a read never overlaps a record update.
     */
    private static String getImagesBuiltLockName(String templateId) {
        return "com.daltetra.dip.codestudio." + templateId;
    }

    public static CodeStudioTemplateImageBuilt getLatest(CodeStudioTemplate template) throws IOException {
        return getLatest(template.id);
    }

    /**
     * Returns the image whose buildId equals latestBuildId, or null when no record exists or no
     * image matches.
     */
    public static CodeStudioTemplateImageBuilt getLatest(String templateId) throws IOException {
        String lockName = getImagesBuiltLockName(templateId);
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            CodeStudioTemplateImagesBuilt imagesBuilt = getCodeStudioTemplateImagesBuilt(templateId);
            return imagesBuilt.images.stream().filter(i -> StringUtils.equals(imagesBuilt.latestBuildId, i.buildId)).findFirst().orElse(null);
        }
    }

    public static CodeStudioTemplateImageBuilt getLatest(CodeStudioTemplate template, String containerConfig) throws IOException {
        return getLatest(template.id, containerConfig);
    }

    /**
     * Follows the per-config pointer instead of the overall one. A config with no entry maps to
     * null, which matches no image whose buildId is set.
     */
    public static CodeStudioTemplateImageBuilt getLatest(String templateId, String containerConfig) throws IOException {
        String lockName = getImagesBuiltLockName(templateId);
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            CodeStudioTemplateImagesBuilt imagesBuilt = getCodeStudioTemplateImagesBuilt(templateId);
            return imagesBuilt.images.stream().filter(i -> StringUtils.equals(imagesBuilt.latestBuildIdPerContainerConfig.getOrDefault(containerConfig, null), i.buildId)).findFirst().orElse(null);
        }
    }

    /**
     * Read-modify-write under the lock: the image is appended to the history, the overall pointer
     * moves to it, and so does the pointer of each config it serves. Other configs keep their
     * pointers. Example: handler A serves c1 and c2 with _0, handler B serves c3 with _1; then
     * latestBuildId is _1, c1 and c2 point to _0, c3 to _1.
     */
    public static void recordBuild(CodeStudioTemplate template, CodeStudioTemplateImageBuilt image) throws IOException {
        String lockName = getImagesBuiltLockName(template.id);
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            CodeStudioTemplateImagesBuilt imagesBuilt = getCodeStudioTemplateImagesBuilt(template.id);
            imagesBuilt.images.add(image);
            imagesBuilt.latestBuildId = image.buildId;
            for (String containerConfigName : image.builtForContainerExecRuntimeConfigs) {
                imagesBuilt.latestBuildIdPerContainerConfig.put(containerConfigName, image.buildId);
            }
            setCodeStudioTemplateImagesBuilt(template.id, imagesBuilt);
        }
    }

    /**
     * Written to manifest.json on export. Import only logs it and warns when confVersion differs
     * from the running one.
     */
    public static class CodeStudioTemplateExportManifest {
        public String dssVersion;
        public String confVersion;
        public ExportedProject.ExportUserInfo exportUserInfo;
        public String templateDataModelVersion = "1";
    }

    /**
     * Works on a deep copy, so cleanup does not touch the caller's template. The temporary folder
     * is deleted when the try block ends, after zipping. The zip holds resources/,
     * exportSpec.json, template-resources/, template.json and manifest.json.
     */
    public void exportTemplate(AuthCtx authCtx, HttpServletResponse resp, CodeStudioTemplate template) throws Exception {
        template = JSON.deepCopy(template);
        // Same character rule as id slugs: "My Studio!" becomes "My_Studio_" in the file name.
        String nameSlug = template.getLabel().replaceAll("[^a-zA-Z0-9\\-\\._]", "_");
        try (AutoDelete exportDir = DSSTempUtils.getTempFolder("code-studio-template-export", template.id)) {

            File blocksResourcesDir = new File(exportDir, "resources");
            // Resources are gathered before cleanup because gathering needs template.id for the
            // variables context, and cleanupObjectForExport nulls the id.
            CodeStudioMeta.TemplateExportSpec exportSpec = gatherBlocksResources(authCtx,  template, blocksResourcesDir);
            JSON.prettyToFile(exportSpec, new File(exportDir, "exportSpec.json"));

            File tplResourcesDir = getTemplateResourcesDir(template.id);
            if (tplResourcesDir.exists()) {
                DKUFileUtils.copyDirectory(tplResourcesDir, new File(exportDir, TEMPLATE_RESOURCES_SUBDIR));
            }

            cleanupObjectForExport(template);
            JSON.prettyToFile(template, new File(exportDir, "template.json"));

            CodeStudioTemplateExportManifest manifest = new CodeStudioTemplateExportManifest();
            manifest.dssVersion = ApplicationConfigurator.getDSSVersion().product_version;
            manifest.confVersion = ApplicationConfigurator.getDSSVersion().conf_version;
            manifest.exportUserInfo = new ExportedProject.ExportUserInfo();
            manifest.exportUserInfo.exportedBy = authCtx.getIdentifier();
            manifest.exportUserInfo.exportedOn = DKUDateUtils.isoFormatLocalNow();
            JSON.prettyToFile(manifest, new File(exportDir, "manifest.json"));

            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"dss_code_studio_template_" + nameSlug + ".zip\"");
            resp.setStatus(200);
            try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
                ZipUnzipDir.zipDirectoryToStream(exportDir, bos);
            }
        }
    }

    /**
     * Clears instance-specific data: permissions, default permission, owner, selected container
     * configs and id. It resets the template to all container configs with override allowed.
     * importTemplate sets id, owner and default config again.
     */
    private void cleanupObjectForExport(CodeStudioTemplate template) {
        template.permissions.clear();
        template.defaultPermission = null;
        template.owner = null;
        template.defaultContainerConf = null;
        template.allContainerConfs = true;
        template.allowContainerConfOverride = true;
        template.containerConfs.clear();
        template.id = null;
    }
    
    /**
     * The meta lists resources by key with local paths that may contain variables such as
     * ${template.resources}. Each path is expanded with the template's context, must exist, and is
     * copied into resourcesDir under a transmogrified name. exportedPath records that name for
     * import to find. The first bad resource throws, which aborts the export or plugin
     * preparation.
     */
    private CodeStudioMeta.TemplateExportSpec gatherBlocksResources(AuthCtx authCtx, CodeStudioTemplate template, File resourcesDir) throws Exception {
        VariablesContext vc = getTemplateVariablesContext(template.id);
        CodeStudioMeta.TemplateExportSpec exportSpec = CodeStudioRegistry.getMeta(template).exportTemplate(authCtx, template);
        StringTransmogrifier st = new StringTransmogrifier();
        for (Map.Entry<String, CodeStudioMeta.TemplateExportResource> e: exportSpec.resourcesMap.entrySet()) {
            CodeStudioMeta.TemplateExportResource resource = e.getValue();
            if (StringUtils.isBlank(resource.localPath)) {
                throw new IllegalArgumentException("Empty resource path for " + e.getKey());
            }
            String expandedLocalPath = vc.expand(resource.localPath);
            File src = new File(expandedLocalPath);
            if (!src.exists()) {
                throw new IllegalArgumentException("Resource for " + e.getKey() + " not found at expected path " + expandedLocalPath);
            }
            File dst;
            // For files, only the base name is transmogrified and the extension is kept: "env.yml"
            // keeps ".yml". A name whose only dot is at position 0, such as ".bashrc", is
            // transmogrified whole.
            if (src.isFile()) {
                String fileName = src.getName();
                int dotPos = fileName.lastIndexOf('.');
                String resourceName;
                if (dotPos > 0) {
                    resourceName = st.transmogrify(fileName.substring(0, dotPos)) + fileName.substring(dotPos);
                } else {
                    resourceName = st.transmogrify(fileName);
                }
                dst = new File(resourcesDir, resourceName);
            } else if (src.isDirectory()) {
                String resourceName = st.transmogrify(src.getName());
                dst = new File(resourcesDir, resourceName);
            } else {
                throw new IllegalArgumentException("Resource for " + e.getKey() + " at path " + expandedLocalPath + " is neither a file nor a directory");
            }
            // Only sources inside the config folder, as isWithin reports, get this check. The path
            // relative to config must look like projects/<key>/lib/..., so "/projects/P1/lib/x.py"
            // passes and "/projects/P1/recipes/x" throws.
            File configFolder =  ApplicationConfigurator.getFile("config");
            if (DKUFileUtils.isWithin(configFolder, src)) {
                String srcRealPath = src.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toString();
                String configRealPath = configFolder.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toString();
                String pathInsideConfig = srcRealPath.substring(configRealPath.length());
                if (!Pattern.matches("^/?projects/[^/]+/lib/.*$", pathInsideConfig)) {
                    throw new IllegalArgumentException("Resource for " + e.getKey() + " is not in an allowed location");
                }
            }
            DKUFileUtils.mkdirsParent(dst);
            if (src.isFile()) {
                FileUtils.copyFile(src, dst);
            } else {
                DKUFileUtils.copyDirectory(src, dst);
            }
            // Only the bare name is stored; it is relative to the resources/ folder of the export.
            resource.exportedPath = dst.getName();
        }
        
        return exportSpec;
    }

    public static class CodeStudioTemplateImportResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        public String templateId;
        public List<CodeEnvModel.UsedCodeEnvRef> codeEnvs = Lists.newArrayList();
    }
    
    /**
     * Extracts the zip to a temporary folder, reads its three JSON files, picks the label, derives
     * a new id and checks code envs. It then copies resources, lets the meta rewrite the template,
     * normalizes VS Code settings and copies template resources. The template is saved only when
     * no error was recorded. It never throws: exceptions become fatal messages, and cleanup
     * removes only the imported-resources folder.
     */
    public CodeStudioTemplateImportResult importTemplate(AuthCtx authCtx, File zipFile, String label, CodeStudioMeta.TemplateImportSpec importSpec) {
        CodeStudioTemplateImportResult ret = new CodeStudioTemplateImportResult();
        File importedBlocksTemplateResourcesDir = null;
        try (AutoDelete importDir = DSSTempUtils.getTempFolder("code-studio-template-import", "template-" + DKUDateUtils.isoFormatFileFriendlyLocalNow())) {
            logger.info("Unzipping template export");

            ZipUnzipDir.extractFolder(zipFile, importDir);

            CodeStudioMeta.TemplateExportSpec exportSpec = JSON.parseFile(new File(importDir, "exportSpec.json"), CodeStudioMeta.TemplateExportSpec.class);
            ret.codeEnvs = exportSpec.usedCodeEnvRefs;

            CodeStudioTemplate template = JSON.parseFile(new File(importDir, "template.json"), CodeStudioTemplate.class);
            CodeStudioTemplateExportManifest manifest = JSON.parseFile(new File(importDir, "manifest.json"), CodeStudioTemplateExportManifest.class);
            logger.info("Importing template exported by " + JSON.log(manifest));
            // A different configuration version only produces a warning; the import continues.
            if (!StringUtils.equals(manifest.confVersion, ApplicationConfigurator.getDSSVersion().conf_version)) {
                logger.warn("Importing template from a different version of DSS");
            }

            // A non-blank label argument overrides the exported label; otherwise the exported one
            // is kept, and if both are blank the import stops with a fatal message.
            if (StringUtils.isBlank(label)) {
                label = template.getLabel();
            } else {
                template.label = label;
            }

            if (StringUtils.isBlank(label)) {
                ret.messages.withFatal(CodeStudioCodes.ERR_CODE_STUDIO_INCOMPLETE_IMPORT_CONFIG, "No label defined for imported template");
                return ret;
            }

            // The id is derived inside a read transaction because it lists every template. A
            // duplicate label throws here and ends as a fatal message in the catch below.
            try (Transaction t = transactionService.beginRead()) {
                template.id = checkAndMakeIdFromLabel_T(label);
            }
            template.tags.add("Imported");

            // A code env ref counts as handled when the import spec remaps its name to a non-blank
            // target; the last matching remapping wins, and matching is by name only. Otherwise an
            // env with the same language and name must exist. Each missing one records an error,
            // which later blocks saving.
            if (!exportSpec.usedCodeEnvRefs.isEmpty()) {
                List<CodeEnvModel.CodeEnvListItem> existingCodeEnvs = getExistingCodeEnvs();
                for (CodeEnvModel.UsedCodeEnvRef ref: exportSpec.usedCodeEnvRefs) {
                    String remapped = null;
                    for (ProjectRemappingSettings.CodeEnvRemapping remapping: importSpec.codeEnvs) {
                        if (StringUtils.equals(remapping.source, ref.envName)) {
                            remapped = remapping.target;
                        }
                    }
                    if (StringUtils.isNotBlank(remapped)) {
                        logger.info("Code env " + ref.envLang + "." + ref.envName + " is remapped to " + remapped);
                        continue;
                    }
                    boolean found = false;
                    for (CodeEnvModel.CodeEnvListItem env: existingCodeEnvs) {
                        if (env.envLang == ref.envLang && StringUtils.equals(env.envName, ref.envName)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        ret.messages.withErrorV(CodeStudioCodes.ERR_CODE_STUDIO_INCOMPLETE_IMPORT_CONFIG, "%s code env %s doesn't exist on instance, needs a remapping", ref.envLang, ref.envName);
                    }
                }
            }

            // Container config selection is reset the same way as in create, because export
            // cleared it.
            template.allowContainerConfOverride = true;
            template.allContainerConfs = true;
            template.defaultContainerConf = getDefaultContainerExecConfName(authCtx);

            // Imported block resources go to template-resources/imported-resources of the new id.
            // Each localPath becomes ${template.resources}/imported-resources/<exportedPath>,
            // which getTemplateVariablesContext expands back to that folder.
            importedBlocksTemplateResourcesDir = new File(getTemplateResourcesDir(template.id), IMPORTED_RESOURCES_SUBDIR);

            File importBlocksResourcesDir = new File(importDir, "resources");
            logger.info("Importing resources from " + importBlocksResourcesDir.getAbsolutePath() + " to " + importedBlocksTemplateResourcesDir.getAbsolutePath() + " with spec " + JSON.prettyLog(exportSpec));
            for (Map.Entry<String, CodeStudioMeta.TemplateExportResource> e: exportSpec.resourcesMap.entrySet()) {
                CodeStudioMeta.TemplateExportResource resource = e.getValue();
                File unzipped = DKUFileUtils.getWithin(importBlocksResourcesDir, resource.exportedPath);
                // A missing resource is fatal, but the loop continues so that every missing
                // resource gets reported.
                if (!unzipped.exists()) {
                    ret.messages.withFatal(CodeStudioCodes.ERR_CODE_STUDIO_IMPORT, "Missing resource " + e.getKey() + " in zip");
                    continue;
                }
                File target = DKUFileUtils.getWithin(importedBlocksTemplateResourcesDir, resource.exportedPath);
                DKUFileUtils.mkdirsParent(target);
                if (unzipped.isFile()) {
                    FileUtils.copyFile(unzipped, target);
                } else if (unzipped.isDirectory()) {
                    DKUFileUtils.copyDirectory(unzipped, target);
                } else {
                    throw new IllegalArgumentException("Imported resource is neither file nor directory");
                }
                resource.localPath = String.format("${template.resources}/%s/%s", IMPORTED_RESOURCES_SUBDIR, resource.exportedPath);
            }

            logger.info("Setting resource paths in template");
            // The meta receives the spec with rewritten localPaths, and the template it returns
            // replaces the parsed one.
            template = CodeStudioRegistry.getMeta(template).importTemplate(authCtx, template, exportSpec, importSpec);

            template.owner = authCtx.getIdentifier();

            // Runs after the meta import, on the template that will be saved; an info message
            // reports how many blocks changed.
            int normalizedVSCodeSettingsPaths = normalizeLegacyVSCodeSettingsPathOnImportedTemplate(template);
            if (normalizedVSCodeSettingsPaths > 0) {
                ret.messages.withInfo(CodeStudioCodes.INFO_CODE_STUDIO_TEMPLATE_MIGRATED_ON_IMPORT,
                    String.format("Updated %d VS Code block%s to use __USER_RESOURCES__/settings/code-server during template import.",
                        normalizedVSCodeSettingsPaths,
                        normalizedVSCodeSettingsPaths > 1 ? "s" : ""));
            }

            // Exported template resources are copied into the same directory that already holds
            // imported-resources.
            File importTemplateResourcesDir = new File(importDir, TEMPLATE_RESOURCES_SUBDIR);
            if (importTemplateResourcesDir.exists()) {
                File importedTemplateResourcesDir = getTemplateResourcesDir(template.id);
                DKUFileUtils.copyDirectory(importTemplateResourcesDir, importedTemplateResourcesDir);
            }

            // summarize sets the error flag, which decides whether the template is saved. Version
            // tags are set inside the write transaction because they need its user.
            ret.messages.summarize();
            if (!ret.messages.error) {
                logger.info("Saving new template");
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    handleCreationVersionTagOnObjectCreation(template);
                    dao.save(template);
                    t.commit("Imported template " + template.id);
                }
                ret.templateId = template.id;
            }
        } catch (Exception e) {
            // Cleanup
            if (importedBlocksTemplateResourcesDir != null && importedBlocksTemplateResourcesDir.exists()) {
                try {
                    DKUFileUtils.forceDelete(importedBlocksTemplateResourcesDir);
                } catch (Exception e2) {
                    logger.error("Unable to cleanup partial import", e2);
                }
            }
            logger.error("Failed to import Code Studio template", e);
            ret.messages.withFatal(CodeStudioCodes.ERR_CODE_STUDIO_IMPORT, "Import failed with " + ExceptionUtils.getMessageWithCauses(e));
        }

        ret.messages.summarize();
        return ret;
    }

    /**
     * Applies only to block_based templates that sync the user resources zone. Each VS Code block
     * with plugin params whose config has exactly the legacy settingsPath string gets that config
     * entry rewritten. Returns the count: two VS Code blocks, one with the legacy path and one
     * with a custom path, give 1. Null blocks, configs or non-string values are skipped.
     */
    static int normalizeLegacyVSCodeSettingsPathOnImportedTemplate(CodeStudioTemplate template) {
        if (template == null || !"block_based".equals(template.type)) {
            return 0;
        }

        BlockBasedCodeStudioTemplateParams params = template.getParamsAs(BlockBasedCodeStudioTemplateParams.class);
        if (params == null || params.blocks == null || !hasUserResourcesSyncZone(params)) {
            return 0;
        }

        int rewritten = 0;
        for (CodeStudioBlock block : params.blocks) {
            if (block == null || !VSCODE_BLOCK_TYPE.equals(block.type) || !(block.params instanceof PythonPluginCodeStudioBlockParams)) {
                continue;
            }
            PythonPluginCodeStudioBlockParams pluginParams = (PythonPluginCodeStudioBlockParams) block.params;
            JsonObject config = pluginParams.config;
            if (config == null) {
                continue;
            }

            JsonElement settingsPath = config.get("settingsPath");
            if (settingsPath == null || !settingsPath.isJsonPrimitive() || !settingsPath.getAsJsonPrimitive().isString()) {
                continue;
            }
            if (!LEGACY_VSCODE_SETTINGS_PATH.equals(settingsPath.getAsString())) {
                continue;
            }

            config.addProperty("settingsPath", USER_RESOURCES_VSCODE_SETTINGS_PATH);
            rewritten++;
        }

        return rewritten;
    }

    /**
     * Null zone entries map to null and never match; unknown zone names are also skipped, through
     * lookupOrNull.
     */
    private static boolean hasUserResourcesSyncZone(BlockBasedCodeStudioTemplateParams params) {
        return params.getSyncedZones().stream()
            .map(zone -> zone == null ? null : zone.zone)
            .map(CodeStudioSyncZones::lookupOrNull)
            .anyMatch(zone -> zone == CodeStudioSyncZones.USER_RESOURCES);
    }

    /**
     * Lists code envs through the service for the current node type; any other node type throws an
     * Error.
     */
    private List<CodeEnvModel.CodeEnvListItem> getExistingCodeEnvs() throws IOException {
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            return SpringUtils.getBean(AutomationNodeCodeEnvsAccessService.class).listCodeEnvs();
        case DESIGN:
            return SpringUtils.getBean(DesignNodeCodeEnvsAccessService.class).listCodeEnvs();
        default:
            throw new Error("unreachable");
        }
    }

    /**
     * Works on a deep copy and copies the block resources into resourceStageDir, like export. Each
     * localPath is rewritten to
     * "__DKU_CUSTOM_RESOURCE_FOLDER__/python-code-studios/<label>/<exportedPath>". The meta import
     * runs with importToPlugin set. The result is cleaned of instance data and its id is null.
     */
    public CodeStudioTemplate prepareForPlugin(AuthCtx authCtx, String label, CodeStudioTemplate template, File resourceStageDir) throws Exception {
        template = JSON.deepCopy(template);
        CodeStudioMeta.TemplateExportSpec exportSpec = gatherBlocksResources(authCtx,  template, resourceStageDir);

        for (Map.Entry<String, CodeStudioMeta.TemplateExportResource> e: exportSpec.resourcesMap.entrySet()) {
            CodeStudioMeta.TemplateExportResource resource = e.getValue();

            resource.localPath = String.format("__%s__/python-code-studios/%s/%s", "DKU_CUSTOM_RESOURCE_FOLDER", label, resource.exportedPath);
        }

        CodeStudioMeta.TemplateImportSpec importSpec = new CodeStudioMeta.TemplateImportSpec();
        importSpec.importToPlugin = true;

        template = CodeStudioRegistry.getMeta(template).importTemplate(authCtx, template, exportSpec, importSpec);

        cleanupObjectForExport(template);
        return template;
    }

    /**
     * True when at least one stored template has the editor flag; false when there are no
     * templates.
     */
    public boolean canEditInCodeStudio() throws IOException {
        return dao.listUnsafe().stream().anyMatch(tmpl -> tmpl.isEditor);
    }

    /**
     * Acts only when the env descriptor asks to rebuild all dependent templates, and only for
     * admins, because listing usages needs that right. Templates using the env are mass-built, and
     * this call blocks until the build ends, then merges its messages. Every failure is reported
     * as a warning on the env result and nothing is thrown.
     */
    @Override
    public void rebuildLinkedCodeStudioTemplate(AuthCtx authCtx, CodeEnvModel.EnvUpdateResult result,  CodeEnvModel.ContainerConfBearingDesc containerConfBearingDesc, CodeEnvModel.EnvLang el, String envName) {
        if (!containerConfBearingDesc.rebuildDependentCodeStudioTemplates.equals(CodeEnvModel.ContainerConfBearingDesc.RebuildDependentCodeStudioTemplates.ALL)) {
            return;
        }

        if (!permissionsService.isAdmin(authCtx)) {
            String msg = "You are no authorized to list code env usages and thus can not built linked Code Studio templates.";
            logger.warn(msg);
            result.messages.withWarning(CodeEnvCodes.ERR_CODEENV_NO_LIST_USAGES_PERMISSION, msg);
            return;
        }

        try {
            // Get the code studio linked to the env
            List<CodeEnvModel.CodeEnvUsage> usages = codeEnvUsagesService.listUsages_AT(new CodeEnvModel.UsedCodeEnvRef(el, envName), "__DKU_ANY_PROJECT__");
            List<String> templateIds = new ArrayList<>();
            for (CodeEnvModel.CodeEnvUsage usage : usages) {
                if (usage.envUsage.equals(CodeEnvModel.EnvUsage.CODE_STUDIO_TEMPLATE)) {
                    String templateId = usage.objectId;
                    templateIds.add(templateId);
                }
            }

            // Mass rebuild them
            if (!templateIds.isEmpty()) {
                FutureResponse<CodeStudioTemplatesService.CodeStudioTemplateBuildResults> fr = startMassBuild(authCtx, templateIds);
                fr = futureService.waitForFinalResponse(fr);

                result.messages.mergeFrom(fr.result.messages);
            }
        } catch (Exception e) {
            String msg = "Failed to build the Code Studio templates in which the Code Env " + envName + " is used.";
            logger.error(msg, e);
            result.messages.withWarning(CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_BUILD_FAILED, msg);
        }
    }

    /**
     * The relative path code_studio_templates/<id>/template-resources matches the directory
     * returned by getTemplateResourcesDir under the config folder. With createIfNeeded, that
     * directory is created first.
     */
    public static RelFile getTemplateResourcesRelFile(String codeStudioTemplateId, boolean createIfNeeded) throws IOException {
        if (createIfNeeded) {
            DKUFileUtils.mkdirs(getTemplateResourcesDir(codeStudioTemplateId));
        }
        return new RelFile("code_studio_templates", codeStudioTemplateId, "template-resources");
    }

    /**
     * Lives under the base folder at config/code_studio_templates/<id>/template-resources; delete
     * removes its parent folder.
     */
    public static File getTemplateResourcesDir(String codeStudioTemplateId) {
        return new File(PathUtils.concatLNT(ApplicationConfigurator.getBaseFolder(), "config", "code_studio_templates", codeStudioTemplateId, "template-resources"));
    }
    
    /**
     * Starts from the global variables and adds template.resources as an absolute path and
     * pod.init-scripts.folder. Resource localPaths such as
     * ${template.resources}/imported-resources/x are expanded against it.
     */
    public static VariablesContext getTemplateVariablesContext(String codeStudioTemplateId) {
        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForGlobal();
        vc.add("template.resources", getTemplateResourcesDir(codeStudioTemplateId).getAbsolutePath());
        vc.add("pod.init-scripts.folder", POD_INIT_SCRIPTS_FOLDER);
        return vc;
    }
    
    /**
     * Only a prefix test on the unexpanded path; the path is not resolved.
     */
    public static boolean isInTemplateResourcesDir(String filepath) {
        return filepath != null && filepath.startsWith("${template.resources}");
    }

    /**
     * The path is expanded, then trimmed; it must exist and be readable. ErrorContext.ice builds
     * the exception thrown in either failure case.
     */
    public static File getReadableFileOrThrow(String path, VariablesContext templateVariablesContext, String subject) {
        String expandedPath = templateVariablesContext.expand(path).trim();
        File file = new File(expandedPath);
        if (!file.exists()) {
            throw ErrorContext.ice(subject + " " + expandedPath + " doesn't exist");
        }
        if (!file.canRead()) {
            throw ErrorContext.ice("Can't read " + subject + " " + expandedPath);
        }
        return file;
    }

    // Holds information about one image build
    public static class CodeStudioTemplateImageBuilt {
        /**
         * dssVersion is compared with the running version tag before reuse; paramsHash holds the
         * template's params hash at build time.
         */
        public String dssVersion;
        public String buildId;
        public String builtBy;
        public long buildDuration;
        public String paramsHash;
        public Set<String> builtForContainerExecRuntimeConfigs; // Actual container config names
        public CodeStudioTemplateImagesHandler.CodeStudioTemplateBuildResult built;
    }

    // Holds the information about all the builds and which one is currently considered latest
    public static class CodeStudioTemplateImagesBuilt {
        public String latestBuildId; // the latest build
        public Map<String, String> latestBuildIdPerContainerConfig = new HashMap<>(); // map holding the latest build id per container config name
        public List<CodeStudioTemplateImageBuilt> images = Lists.newArrayList(); // all the builds
    }
     
    /**
     * A single appender shared by all builds; buildOneTemplate points it at each build's log file
     * before starting it.
     */
    private static final PerCodeStudioTemplateLoggingAppender buildLogAppender = new PerCodeStudioTemplateLoggingAppender();

    /**
     * Parses build references: the literal "build-" prefix, then fields down to milliseconds, in
     * the default time zone. Handler suffixes must be stripped before parsing.
     */
    private static DateTimeFormatter buildIdFormatter = DateTimeFormat.forPattern("'build-'yyyy-MM-dd-HH-mm-ss-SSS").withZone(DateTimeZone.getDefault());

    private static final DKULogger logger = DKULogger.getLogger("dip.codestudio.template");

}
