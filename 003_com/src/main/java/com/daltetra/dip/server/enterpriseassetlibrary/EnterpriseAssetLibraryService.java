/*
 * Serves the enterprise asset library: it lists, reads, publishes, updates and deletes projects,
 * prompts, prompt templates, email templates, code samples and starter code templates, and works
 * out each user's read, write and admin rights on a collection. Most reads first branch on the
 * collection key. The built-in collection is answered from in-memory caches filled lazily from
 * bundled resources or the tutorials list, while other collections are read through the DAO,
 * usually after an existence check. Many writes and some reads are passed to
 * EnterpriseAssetLibraryCoreOperations, with the current license status where projects are
 * involved. Projects are stored as zip archives per collection and version; README edits and
 * version changes rebuild an archive in a temporary file beside it and then move that file into
 * place.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.enterpriseassetlibrary.CollectionKey;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryDAO;
import com.daltetra.dip.enterpriseassetlibrary.FilesBasedEnterpriseAssetLibraryDAO;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.enterpriseassetlibrary.UIEnterpriseAssetCollection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.projects.TutorialsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ImageUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring keeps one instance of this service by default, so the built-in caches declared below are
 * plain fields shared by every caller and filled on first use.
 */
@Service
public class EnterpriseAssetLibraryService {
    /**
     * Each of these six property names holds a comma-separated list of asset ids to hide from the
     * built-in collection; filterAssets reads one of them, and an absent or blank value hides
     * nothing.
     */
    public static final String DKU_PROJECTS_EXCLUDES_CONFIG = "dku.enterpriseassetlibrary.projects.excludes";
    public static final String DKU_PROMPTS_EXCLUDES_CONFIG = "dku.enterpriseassetlibrary.prompts.excludes";
    public static final String DKU_PROMPT_TEMPLATES_EXCLUDES_CONFIG = "dku.enterpriseassetlibrary.prompt-templates.excludes";
    public static final String DKU_EMAIL_TEMPLATES_EXCLUDES_CONFIG = "dku.enterpriseassetlibrary.email-templates.excludes";
    public static final String DKU_CODE_SAMPLES_EXCLUDES_CONFIG = "dku.enterpriseassetlibrary.code-samples.excludes";
    /**
     * Unlike the other exclude lists, this one is applied on every getStarterCodeTemplates call to
     * a fresh copy of the cached list, so the property is read again each time rather than only
     * when the cache is filled.
     */
    public static final String DKU_STARTER_CODE_TEMPLATES_EXCLUDES_CONFIG = "dku.enterpriseassetlibrary.starter-code-templates.excludes";

    /**
     * Storage for collections that are not built in; reads, asset deletes and collection saves in
     * this class go to it directly, while most publishes go through the core operations.
     */
    @Autowired private EnterpriseAssetLibraryDAO dao;
    /**
     * Holds shared collection rules and writes; many methods here only forward to it, adding the
     * current license status where projects are involved.
     */
    @Autowired private EnterpriseAssetLibraryCoreOperations enterpriseAssetLibraryCoreOperations;
    /**
     * Used after asset deletes to register cleanup of the asset's engagement data, which runs once
     * the transaction commits.
     */
    @Autowired private EnterpriseAssetEngagementService enterpriseAssetEngagementService;
    /**
     * Source of the built-in collection's projects; init prepares it at startup.
     */
    @Autowired private TutorialsService tutorialsService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private ImageService imageService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private TranslationService translationService;
    @Autowired private UserSettingsService userSettingsService;
    /**
     * These converters list the built-in notebook and web app starter code templates, while agent
     * code templates are read straight from resource folders.
     */
    @Autowired private NotebookStarterCodeTemplateConverter notebookStarterCodeTemplateConverter;
    @Autowired private WebAppStarterCodeTemplateConverter webAppStarterCodeTemplateConverter;

    /**
     * Caches for the built-in Daltetra collection. Each is filled on first use and then kept for
     * the life of this service. For projects, prompts, prompt templates and email templates, the
     * exclude property is applied only when the cache is filled. Changing that property afterwards
     * does not affect a filled cache.
     */
    private Map<String, EnterpriseProject> daltetraCollectionProjectsById = null;
    private Map<String, EnterprisePrompt> daltetraCollectionPromptsById = null;
    private Map<String, EnterprisePromptTemplate> daltetraCollectionPromptTemplatesById = null;
    private Map<String, EnterpriseEmailTemplate> daltetraCollectionEmailTemplatesById = null;
    /**
     * Holds the notebook, web app and agent code templates in that order with no excludes applied;
     * a failed load leaves it null so the next call tries again.
     */
    private List<EnterpriseStarterCodeTemplate> daltetraCollectionStarterCodeTemplates = null;

    public static final String PROJECT_RESOURCES_METADATA = "project-resources/metadata";
    /**
     * Entry paths inside a project zip: the metadata JSON parsed on upload and the README that can
     * be streamed out or replaced.
     */
    public static final String PROJECT_RESOURCES_METADATA_PROJECT_JSON = PROJECT_RESOURCES_METADATA + "/project.json";
    public static final String PROJECT_RESOURCES_METADATA_README_MD = PROJECT_RESOURCES_METADATA + "/README.md";
    /**
     * Matches any single character other than a Unicode letter, a Unicode digit, '.', '_' or '-'.
     * A version is rejected if find() succeeds anywhere, so 1.0-rc_2 passes while 1.0 rc fails on
     * its space.
     */
    public static final Pattern PROJECT_VERSION_UNAUTHORIZED_CHARACTERS_PATTERN = Pattern.compile("[^\\p{L}\\p{N}._-]");
    /**
     * Splits an ordering prefix from a starter code folder name: 01-summarize gives group 2
     * summarize, while summarize and 01- do not match, because the pattern needs digits, a dash
     * and at least one more character.
     */
    private static final Pattern BUILTIN_STARTER_CODE_TEMPLATE_ORDERED_FOLDER_PATTERN = Pattern.compile("^(\\d+)-(.+)$");

    @PostConstruct
    public void init() {
        // Prepares the tutorials service once injection is done, before any built-in project
        // listing calls tutorialsService.getList.
        tutorialsService.init();
    }

    /**
     * Daltetra collection projects are checked against the license here. For every other
     * collection, the license status is passed to the core operations.
     */
    public Map<String, EnterpriseProject> getProjects(String collectionId, AuthCtx user) throws Exception {
        // Builds the collection key from the id and the user and delegates to the key-based
        // overload, which holds the license check and the branching.
        return getProjects(CollectionKey.newCollectionKey(collectionId, user));
    }

    public Map<String, EnterpriseProject> getProjects(CollectionKey collectionKey) throws Exception {
        final Map<String, EnterpriseProject> projectsById;
        if (collectionKey.isDaltetraCollection()) {
            // The license check comes before the cache lookup, so an already filled project map is
            // not returned once the license no longer allows projects.
            checkCanUseProjectsOrThrow();
            projectsById = getDaltetraCollectionProjects();
        } else {
            // Here the license status is passed along rather than checked; what the core
            // operations do with it is decided there.
            projectsById = enterpriseAssetLibraryCoreOperations.getProjects(collectionKey, getLicenseFeaturesStatus());
        }
        return projectsById;
    }

    public EnterpriseProject getProject(String collectionId, AuthCtx user, String projectId) throws Exception {
        // Looks the id up in the collection's whole project map, so the license check and loading
        // of getProjects apply here too; an unknown id becomes ERR_ENTERPRISE_ASSET_NOT_FOUND
        // instead of null.
        EnterpriseProject project = getProjects(collectionId, user).get(projectId);
        if (project == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND, String.format("Project %s not found", projectId));
        }
        return project;
    }

    public boolean isEnterpriseProjectsAllowed() {
        // Asks the license service for the feature status on every call; nothing about the license
        // is cached in this class.
        return getLicenseFeaturesStatus().enterpriseProjectsAllowed;
    }

    private AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getLicenseFeaturesStatus() {
        return licenseEnforcementService.getFeaturesStatus();
    }

    private Map<String, EnterpriseProject> getDaltetraCollectionProjects() throws Exception {
        if (daltetraCollectionProjectsById == null) {
            // Only reached while the cache is empty; when the tutorials list could not be fetched,
            // the exception below leaves the field null, so a later call fetches again.
            TutorialsService.GlobalList tutorialsGlobalList = tutorialsService.getList();
            if (!tutorialsGlobalList.couldFetch) {
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_PROJECTS_NOT_LOADED, tutorialsGlobalList.fetchError.detailedMessage);
            }
            // Each tutorial item becomes an EnterpriseProject keyed by its id; Collectors.toMap
            // throws IllegalStateException if two items share an id.
            Map<String, EnterpriseProject> projectsById = tutorialsGlobalList.items.stream()
                    .map(EnterpriseProject::new)
                    .collect(Collectors.toMap(EnterpriseProject::getId, proj -> proj));
            // Excludes are removed before the map is stored, so excluded ids never reach the cache
            // and later changes to the property have no effect on it.
            filterAssets(projectsById, DKU_PROJECTS_EXCLUDES_CONFIG);
            daltetraCollectionProjectsById = projectsById;
        }
        return daltetraCollectionProjectsById;
    }

    public Map<String, EnterprisePrompt> getPrompts(String collectionId, AuthCtx user) throws IOException, CodedException {
        return getPrompts(CollectionKey.newCollectionKey(collectionId, user));
    }

    /**
     * Order matters: the Daltetra collection is served from the built-in cache, collections that do
     * not support prompts get an immutable empty map, and only then is storage read.
     */
    public Map<String, EnterprisePrompt> getPrompts(CollectionKey collectionKey) throws IOException, CodedException {
        final Map<String, EnterprisePrompt> promptsById;
        if (collectionKey.isDaltetraCollection()) {
            promptsById = getDaltetraCollectionPrompts();
        } else if (!EnterpriseAssetCollection.getSupportedAssetTypes(collectionKey).contains(SupportedEnterpriseAssetType.PROMPT)) {
            promptsById = Map.of();
        } else {
            // My Assets skips the existence check; any other collection reaching this branch must
            // exist in storage or ERR_ENTERPRISE_ASSET_NOT_FOUND is thrown.
            if (!collectionKey.isMyAssetsCollection()) {
                checkCollectionExists(collectionKey);
            }
            promptsById = dao.listPrompts(collectionKey, true);
        }
        return promptsById;
    }

    public Map<String, EnterprisePromptTemplate> getPromptTemplates(String collectionId, AuthCtx user) throws IOException, CodedException {
        return getPromptTemplates(CollectionKey.newCollectionKey(collectionId, user));
    }

    /**
     * Same branching as getPrompts: the built-in cache, an immutable empty map when the collection
     * supports no prompt templates, otherwise an existence check for all but My Assets followed by
     * a DAO read.
     */
    public Map<String, EnterprisePromptTemplate> getPromptTemplates(CollectionKey collectionKey) throws IOException, CodedException {
        final Map<String, EnterprisePromptTemplate> promptTemplatesById;
        if (collectionKey.isDaltetraCollection()) {
            promptTemplatesById = getDaltetraCollectionPromptTemplates();
        } else if (!EnterpriseAssetCollection.getSupportedAssetTypes(collectionKey).contains(SupportedEnterpriseAssetType.PROMPT_TEMPLATE)) {
            promptTemplatesById = Map.of();
        } else {
            if (!collectionKey.isMyAssetsCollection()) {
                checkCollectionExists(collectionKey);
            }
            promptTemplatesById = dao.listPromptTemplates(collectionKey, true);
        }
        return promptTemplatesById;
    }

    public Map<String, EnterpriseEmailTemplate> getEmailTemplates(String collectionId, AuthCtx user) throws IOException, CodedException {
        return getEmailTemplates(CollectionKey.newCollectionKey(collectionId, user));
    }

    /**
     * Same order of cases as getPrompts, with each branch returning directly; the built-in cache
     * and the immutable empty map are both returned as they are, so callers should not modify the
     * result.
     */
    public Map<String, EnterpriseEmailTemplate> getEmailTemplates(CollectionKey collectionKey) throws IOException, CodedException {
        if (collectionKey.isDaltetraCollection()) {
            return getDaltetraCollectionEmailTemplates();
        } else if (!EnterpriseAssetCollection.getSupportedAssetTypes(collectionKey).contains(SupportedEnterpriseAssetType.EMAIL_TEMPLATE)) {
            return Map.of();
        } else {
            if (!collectionKey.isMyAssetsCollection()) {
                checkCollectionExists(collectionKey);
            }
            return dao.listEmailTemplates(collectionKey, true);
        }
    }

    public List<EnterpriseCodeSample> getCodeSamples(String collectionId, AuthCtx user) throws IOException, CodedException {
        // Code samples are listed by the core operations for every kind of collection, including
        // the built-in one, and that call receives the user as well as the key.
        return getCodeSamples(CollectionKey.newCollectionKey(collectionId, user), user);
    }

    public List<EnterpriseCodeSample> getCodeSamples(CollectionKey collectionKey, AuthCtx user) throws IOException, CodedException {
        return enterpriseAssetLibraryCoreOperations.getCodeSamples(collectionKey, user);
    }

    /**
     * The Daltetra collection never has persisted code samples, so its count is always 0. Shared
     * code samples, like My Assets, skips the existence check.
     */
    public int getPersistedEalCodeSamplesCount(CollectionKey collectionKey) throws IOException, CodedException {
        if (collectionKey.isDaltetraCollection()) {
            return 0;
        }
        if (!collectionKey.isMyAssetsCollection() && !collectionKey.isSharedCodeSamplesCollection()) {
            enterpriseAssetLibraryCoreOperations.checkCollectionExists(collectionKey);
        }

        // Counts stored code samples after the core availability filter, so the result can be
        // lower than the number stored; the DAO values are copied into a new list for that filter.
        return enterpriseAssetLibraryCoreOperations.filterAvailableCodeSamples(
                new ArrayList<>(dao.listCodeSamples(collectionKey).values())).size();
    }

    public List<EnterpriseStarterCodeTemplate> getStarterCodeTemplates(String collectionId, AuthCtx user) throws IOException, CodedException {
        return getStarterCodeTemplates(CollectionKey.newCollectionKey(collectionId, user));
    }

    public EnterpriseStarterCodeTemplate getStarterCodeTemplate(String collectionId, String starterCodeId, AuthCtx user) throws IOException, CodedException {
        // Loads the whole filtered template list and returns the first entry whose id equals
        // starterCodeId, so excluded or unavailable templates are reported as not found.
        return getStarterCodeTemplates(collectionId, user)
                .stream()
                .filter(starterCodeTemplate -> starterCodeId.equals(starterCodeTemplate.id))
                .findFirst()
                .orElseThrow(() -> new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND,
                        String.format("Starter code template %s not found in collection %s", starterCodeId, collectionId)));
    }

    public boolean hasStarterCodeTemplate(String collectionId, String starterCodeId, AuthCtx user) throws IOException {
        // Asks the DAO directly, with no permission, existence, exclude or availability check, so
        // it can answer true for a template that getStarterCodeTemplates would filter out.
        return dao.hasStarterCodeTemplate(CollectionKey.newCollectionKey(collectionId, user), starterCodeId);
    }

    public boolean hasStarterCodeTemplate(String collectionId,
                                          String starterCodeId,
                                          EnterpriseStarterCodeTemplate.TemplateType templateType,
                                          AuthCtx user) throws DKUSecurityException, IOException, CodedException {
        // A missing read right gives false rather than an exception, while an unknown collection
        // still throws from the permission lookup.
        if (!hasReadPermissionOnEnterpriseAssetCollection(collectionId, user)) {
            return false;
        }

        // Both id and template type must match, so an id held by a template of another type gives
        // false.
        return getStarterCodeTemplates(collectionId, user).stream()
                .anyMatch(starterCodeTemplate -> starterCodeId.equals(starterCodeTemplate.id)
                        && templateType == starterCodeTemplate.templateType);
    }

    public List<EnterpriseStarterCodeTemplate> getStarterCodeTemplates(CollectionKey collectionKey) throws IOException, CodedException {
        List<EnterpriseStarterCodeTemplate> starterCodeTemplates;

        if (collectionKey.isDaltetraCollection()) {
            // The cached list is copied before filtering, so the excludes shrink only the copy and
            // the cache keeps every built-in template.
            starterCodeTemplates = new ArrayList<>(getDaltetraCollectionStarterCodeTemplates());
            EnterpriseAssetLibraryCoreOperations.filterAssets(starterCodeTemplates, DKU_STARTER_CODE_TEMPLATES_EXCLUDES_CONFIG);
        } else {
            // Collections without starter code templates get an immutable empty list and skip the
            // availability filter below.
            if (!EnterpriseAssetCollection.getSupportedAssetTypes(collectionKey).contains(SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE)) {
                return List.of();
            }
            if (collectionKey.isMyAssetsCollection()) {
                starterCodeTemplates = new ArrayList<>(dao.listStarterCodeTemplates(collectionKey).values());
            } else {
                // Every collection other than My Assets must exist in storage before its templates
                // are listed.
                checkCollectionExists(collectionKey);
                starterCodeTemplates = new ArrayList<>(dao.listStarterCodeTemplates(collectionKey).values());
            }
        }

        // Built-in and stored templates pass through the same availability filter of the core
        // operations.
        return enterpriseAssetLibraryCoreOperations.filterAvailableStarterCodeTemplates(starterCodeTemplates);
    }

    private List<EnterpriseStarterCodeTemplate> getDaltetraCollectionStarterCodeTemplates() throws CodedException {
        if (daltetraCollectionStarterCodeTemplates == null) {
            List<EnterpriseStarterCodeTemplate> builtinStarterCodeTemplates = new ArrayList<>();
            builtinStarterCodeTemplates.addAll(loadBuiltinNotebookStarterCodeTemplates());
            builtinStarterCodeTemplates.addAll(loadBuiltinWebAppStarterCodeTemplates());
            // Load order sets list order: notebook, web app, then agent code templates; if any of
            // the three loaders throws, nothing is cached and the exception reaches the caller.
            builtinStarterCodeTemplates.addAll(loadBuiltinAgentCodeStarterCodeTemplates());

            daltetraCollectionStarterCodeTemplates = builtinStarterCodeTemplates;
        }

        return daltetraCollectionStarterCodeTemplates;
    }

    private List<EnterpriseStarterCodeTemplate> loadBuiltinNotebookStarterCodeTemplates() throws CodedException {
        List<EnterpriseStarterCodeTemplate> builtinStarterCodeTemplates = new ArrayList<>();
        try {
            // Queries the converter once per notebook sub-type, in enum declaration order, and
            // concatenates the results.
            for (EnterpriseNotebookStarterCodeTemplate.TemplateSubType templateSubType : EnterpriseNotebookStarterCodeTemplate.TemplateSubType.values()) {
                builtinStarterCodeTemplates.addAll(notebookStarterCodeTemplateConverter.listTemplates(
                        templateSubType,
                        null,
                        EnterpriseNotebookStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY));
            }
            return builtinStarterCodeTemplates;
        } catch (IOException e) {
            // An IOException for any sub-type discards the templates already gathered and is
            // rethrown as the starter code templates not-loaded error, which leaves the cache
            // null.
            logger.error("Failed to load builtin notebook starter code templates", e);
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_STARTER_CODE_TEMPLATES_NOT_LOADED, "Failed to load builtin notebook starter code templates", e);
        }
    }

    private List<EnterpriseStarterCodeTemplate> loadBuiltinWebAppStarterCodeTemplates() throws CodedException {
        try {
            return new ArrayList<>(webAppStarterCodeTemplateConverter.listTemplates(
                    null,
                    EnterpriseWebAppStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY));
        } catch (IOException e) {
            // Same failure handling as the notebook loader: the error is logged, rethrown as a
            // coded exception, and nothing is cached.
            logger.error("Failed to load builtin web app starter code templates", e);
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_STARTER_CODE_TEMPLATES_NOT_LOADED, "Failed to load builtin web app starter code templates", e);
        }
    }

    private List<EnterpriseStarterCodeTemplate> loadBuiltinAgentCodeStarterCodeTemplates() throws CodedException {
        return loadBuiltinStarterCodeTemplatesFromFolders(
                DKUApp.getResourceFile("enterprise-asset-library", "builtin-starter-code-templates", "code_agent", "python"),
                "agent code starter code templates",
                EnterpriseStarterCodeTemplate.TemplateType.CODE_AGENT,
                EnterpriseAgentCodeStarterCodeTemplate.TemplateSubType.PYTHON.getName(),
                (folder) -> true);
    }

    private static List<EnterpriseStarterCodeTemplate> loadBuiltinStarterCodeTemplatesFromFolders(File rootFolder,
                                                                                                   String rootFolderDescription,
                                                                                                   EnterpriseStarterCodeTemplate.TemplateType templateType,
                                                                                                   String templateSubType,
                                                                                                   BuiltinStarterCodeTemplateFolderFilter folderFilter) throws CodedException {
        // A missing root folder fails the whole built-in load, whereas a single unreadable
        // template folder below is only skipped.
        if (!rootFolder.isDirectory()) {
            logger.error("Builtin %s resource folder does not exist: %s".formatted(rootFolderDescription, rootFolder.getAbsolutePath()));
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_STARTER_CODE_TEMPLATES_NOT_LOADED, "Builtin " + rootFolderDescription + " resource folder does not exist");
        }

        // listFiles returns null on an I/O error, which is treated as a load failure; an empty
        // folder just yields no templates.
        File[] starterCodeTemplateFolders = rootFolder.listFiles(File::isDirectory);
        if (starterCodeTemplateFolders == null) {
            logger.error("Failed to list builtin %s in %s".formatted(rootFolderDescription, rootFolder.getAbsolutePath()));
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_STARTER_CODE_TEMPLATES_NOT_LOADED, "Failed to list builtin " + rootFolderDescription);
        }
        // Sorting by name gives a stable load order and lets a numeric prefix order the templates;
        // the order is lexical, so 10-x sorts before 2-y unless prefixes are zero-padded.
        Arrays.sort(starterCodeTemplateFolders, Comparator.comparing(File::getName));

        List<EnterpriseStarterCodeTemplate> starterCodeTemplates = new ArrayList<>();
        for (File starterCodeTemplateFolder : starterCodeTemplateFolders) {
            // Any exception for one folder, including one thrown by the filter, is logged and that
            // folder skipped, so one broken template does not hide the others.
            try {
                if (!folderFilter.test(starterCodeTemplateFolder)) {
                    continue;
                }

                // The ordering prefix is stripped before the id is built, so renumbering a folder
                // to reorder it keeps its template id.
                String starterCodeTemplateFolderName = getBuiltinStarterCodeTemplateFolderLogicalName(starterCodeTemplateFolder.getName());
                String starterCodeTemplateId = getBuiltinStarterCodeTemplateId(templateType, templateSubType, starterCodeTemplateFolderName);
                // The details mark the template as builtin with the given type and sub-type; a
                // null result means the folder could not be read as a template and is skipped
                // below.
                EnterpriseStarterCodeTemplate starterCodeTemplate = FilesBasedEnterpriseAssetLibraryDAO.readStarterCodeTemplateFromDirectory(
                        starterCodeTemplateId,
                        new EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails("builtin", templateType, templateSubType),
                        starterCodeTemplateFolder);
                if (starterCodeTemplate == null) {
                    logger.warn("Failed to load builtin starter code template from " + starterCodeTemplateFolder.getAbsolutePath());
                    continue;
                }
                starterCodeTemplates.add(starterCodeTemplate);
            } catch (Exception e) {
                logger.warn("Failed to load builtin starter code template from " + starterCodeTemplateFolder.getAbsolutePath(), e);
            }
        }

        return starterCodeTemplates;
    }

    private static String getBuiltinStarterCodeTemplateFolderLogicalName(String folderName) {
        Matcher matcher = BUILTIN_STARTER_CODE_TEMPLATE_ORDERED_FOLDER_PATTERN.matcher(folderName);
        // Returns group 2 only on a full match and the name unchanged otherwise.
        return matcher.matches() ? matcher.group(2) : folderName;
    }

    private static String getBuiltinStarterCodeTemplateId(EnterpriseStarterCodeTemplate.TemplateType templateType, String templateSubType, String starterCodeTemplateFolderName) {
        // For example, a type whose getName is code_agent, sub-type PYTHON and logical folder name
        // summarize give code-agent-python-summarize; underscores are replaced only in the type
        // name, and the sub-type is only lower-cased with the root locale.
        return "%s-%s-%s".formatted(templateType.getName().replace('_', '-'), templateSubType.toLowerCase(Locale.ROOT), starterCodeTemplateFolderName);
    }

    public void filterAssets(Map<String, ? extends EnterpriseAsset> assetsById, String dipExcludeProperty) {
        // The property is read on every call; null or blank means nothing is removed.
        String excludes = DKUApp.getProperty(dipExcludeProperty, null);
        if (StringUtils.isBlank(excludes)) {
            return;
        }
        // Splits on commas without trimming, so each entry must equal a key exactly: with the
        // value a,b the ids a and b are removed, while a, b removes a and looks for an id that
        // starts with a space.
        Set<String> excludedAssetIds = Set.copyOf(Arrays.asList(excludes.split(",")));
        // Removing through keySet edits the passed map in place, so the map handed in must support
        // removal.
        assetsById.keySet().removeIf(excludedAssetIds::contains);
    }

    private Map<String, EnterprisePrompt> getDaltetraCollectionPrompts() throws CodedException {
        if (daltetraCollectionPromptsById == null) {
            // The empty map is stored when loading fails. If the file is missing or unparsable, this
            // call throws, but the field is no longer null, so later calls return an empty prompt
            // map instead of retrying or throwing again.
            File f = DKUApp.getResourceFile("enterprise-asset-library", "builtin-prompts", "prompt_library_dku_v1.json");
            if (!f.exists()) {
                logger.error("Builtin prompts resource file does not exist");
                this.daltetraCollectionPromptsById = Map.of();
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_PROMPTS_NOT_LOADED, "Builtin prompts resource file does not exist");
            }
            Map<String, EnterprisePrompt> promptsById;
            try {
                promptsById = (Map<String, EnterprisePrompt>) JSON.parseFile(f, new TypeToken<Map<String, EnterprisePrompt>>(){});
            } catch (Exception e) {
                logger.error("Failed to parse builtin prompts resource file", e);
                this.daltetraCollectionPromptsById = Map.of();
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_PROMPTS_NOT_LOADED, "Failed to parse builtin prompts resource file", e);
            }
            // Excludes are applied only after a successful parse; the empty map stored on failure
            // has nothing to filter.
            filterAssets(promptsById, DKU_PROMPTS_EXCLUDES_CONFIG);
            this.daltetraCollectionPromptsById = promptsById;
        }
        return daltetraCollectionPromptsById;
    }

    private Map<String, EnterprisePromptTemplate> getDaltetraCollectionPromptTemplates() throws CodedException {
        // Same caching as the built-in prompts: on a missing or unparsable file an empty map is
        // stored before throwing, so only the first call fails and later calls return no
        // templates.
        if (daltetraCollectionPromptTemplatesById == null) {
            File f = DKUApp.getResourceFile("enterprise-asset-library", "builtin-prompt-templates", "prompt_template_library_dku_v1.json");
            if (!f.exists()) {
                logger.error("Builtin prompt templates resource file does not exist");
                this.daltetraCollectionPromptTemplatesById = Map.of();
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_PROMPT_TEMPLATES_NOT_LOADED, "Builtin prompt templates resource file does not exist");
            }
            Map<String, EnterprisePromptTemplate> promptTemplatesById;
            try {
                promptTemplatesById = (Map<String, EnterprisePromptTemplate>) JSON.parseFile(f, new TypeToken<Map<String, EnterprisePromptTemplate>>(){});
            } catch (Exception e) {
                logger.error("Failed to parse builtin prompt templates resource file", e);
                this.daltetraCollectionPromptTemplatesById = Map.of();
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_PROMPT_TEMPLATES_NOT_LOADED, "Failed to parse builtin prompt templates resource file", e);
            }
            filterAssets(promptTemplatesById, DKU_PROMPT_TEMPLATES_EXCLUDES_CONFIG);
            this.daltetraCollectionPromptTemplatesById = promptTemplatesById;
        }
        return daltetraCollectionPromptTemplatesById;
    }

    private Map<String, EnterpriseEmailTemplate> getDaltetraCollectionEmailTemplates() throws CodedException {
        // Unlike prompts and prompt templates, a failed load stores nothing and leaves the field
        // null, so each later call reads the file again and throws again until it loads.
        if (daltetraCollectionEmailTemplatesById == null) {
            Map<String, EnterpriseEmailTemplate> emailTemplatesById;
            try {
                // A missing file arrives here as an IOException and a parse failure as whatever
                // the JSON parser throws; both are wrapped into the same coded error.
                emailTemplatesById = getBuiltinEmailTemplatesById();
            } catch (Exception e) {
                logger.error("Failed to load builtin email templates resource file", e);
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_DALTETRA_COLLECTION_EMAIL_TEMPLATES_NOT_LOADED, "Failed to load builtin email templates resource file", e);
            }
            filterAssets(emailTemplatesById, DKU_EMAIL_TEMPLATES_EXCLUDES_CONFIG);
            this.daltetraCollectionEmailTemplatesById = emailTemplatesById;
        }
        return daltetraCollectionEmailTemplatesById;
    }

    private Map<String, EnterpriseEmailTemplate> getBuiltinEmailTemplatesById() throws IOException {
        File f = DKUApp.getResourceFile("enterprise-asset-library", "builtin-email-templates", "email_template_library_dku_v1.json");
        if (!f.exists()) {
            throw new IOException("Builtin email templates resource file does not exist");
        }
        // The TypeToken tells the parser to build a map of email template objects, which the
        // unchecked cast relies on.
        return (Map<String, EnterpriseEmailTemplate>) JSON.parseFile(f, new TypeToken<Map<String, EnterpriseEmailTemplate>>(){});
    }

    public UIEnterpriseAssetCollection.CollectionInfo getCollectionInfo(DSSAuthCtx authCtx, String collectionId) throws Exception {
        TransactionContext.retrieveRead();
        // An unknown id throws ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND before any permission or
        // count is computed.
        EnterpriseAssetCollection collection = getCollectionOrThrow(collectionId, authCtx);
        // No right is enforced here; the user's merged flags are only reported alongside the
        // collection.
        BasePermissions.PermissionItem userPermission = getUserPermissionOnCollection(collection, authCtx);
        // Counting never throws: a type that fails to load is logged and reported as 0.
        CollectionAssetCounts assetCounts = getCollectionAssetCounts(collection, authCtx);
        return new UIEnterpriseAssetCollection.CollectionInfo(
                collection,
                collection.permissions,
                userPermission,
                collection.allowCollectionDeletion,
                collection.allowCollectionAssetsUpdate,
                collection.allowCollectionMetadataUpdate,
                collection.allowCollectionPermissionsUpdate,
                assetCounts.projectsAllowed(),
                assetCounts.projectsCount(),
                assetCounts.promptsCount(),
                assetCounts.promptTemplatesCount(),
                assetCounts.emailTemplatesCount(),
                assetCounts.codeSamplesCount(),
                assetCounts.starterCodeTemplatesCount());
    }

    public UIEnterpriseAssetCollection.ListItem toCollectionListItem(EnterpriseAssetCollection collection, DSSAuthCtx authCtx) {
        // Computes the same counts as getCollectionInfo, so building a list item loads every
        // supported asset type of the collection; load failures become zero counts.
        CollectionAssetCounts assetCounts = getCollectionAssetCounts(collection, authCtx);
        return new UIEnterpriseAssetCollection.ListItem(
                collection,
                assetCounts.projectsAllowed(),
                assetCounts.projectsCount(),
                assetCounts.promptsCount(),
                assetCounts.promptTemplatesCount(),
                assetCounts.emailTemplatesCount(),
                assetCounts.codeSamplesCount(),
                assetCounts.starterCodeTemplatesCount());
    }

    public boolean supportsAssetType(String collectionId, AuthCtx user, SupportedEnterpriseAssetType assetType) throws IOException, CodedException {
        // An unknown collection id throws ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND instead of
        // returning false.
        return supportsAssetType(getCollectionOrThrow(collectionId, user), assetType);
    }

    boolean supportsAssetType(EnterpriseAssetCollection collection, SupportedEnterpriseAssetType assetType) {
        // Uses the collection object's own supported types, not the key-based
        // EnterpriseAssetCollection.getSupportedAssetTypes used by the getters.
        return collection.supportedAssetTypes.contains(assetType);
    }

    public void publishProject(String collectionId, AuthCtx user, EnterpriseProject project) throws IOException, LicenseRestrictionException {
        enterpriseAssetLibraryCoreOperations.publishProject(collectionId, user, project, getLicenseFeaturesStatus());
    }

    public void updateProject(String collectionId,
                              DSSAuthCtx authCtx,
                              String currentProjectVersion,
                              EnterpriseProject updatedEnterpriseProject,
                              @Nullable String readme) throws Exception {
        // The archive for the new version is written first, then the metadata is published, and
        // only after both do the old version record and archive get removed, so a failure in the
        // first two steps leaves the old version in place.
        updateProjectArchiveFromExistingVersion(collectionId, authCtx, currentProjectVersion, updatedEnterpriseProject, readme);
        publishProject(collectionId, authCtx, updatedEnterpriseProject);
        // Nothing is deleted when the version is unchanged, because the archive was kept or
        // rewritten under the same file name.
        if (!Objects.equals(currentProjectVersion, updatedEnterpriseProject.version)) {
            deleteProjectVersion(collectionId, authCtx, updatedEnterpriseProject.id, currentProjectVersion);
            // The old archive is removed after its version record; a failed file delete is only
            // logged and does not undo the update.
            deleteProjectArchiveFileQuietly(
                    getProjectArchiveFile(collectionId, authCtx, updatedEnterpriseProject.id, currentProjectVersion).toPath(),
                    getProjectArchivePath(collectionId, authCtx, updatedEnterpriseProject),
                    updatedEnterpriseProject.id,
                    currentProjectVersion);
        }
    }

    public void deleteProject(String collectionId, AuthCtx user, String projectId) throws IOException, CodedException, LicenseRestrictionException {
        // Project deletion requires the projects license, while the other delete methods here do
        // not check it.
        checkCanUseProjectsOrThrow();
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        dao.deleteProject(collectionKey, projectId);
        // Removes the project's whole data folder, where getProjectArchivePath places every
        // version archive, after the DAO record is gone.
        DKUFileUtils.forceDelete(getProjectDataFolder(collectionId, user, projectId));
        // Cleanup is only registered here and runs after the transaction commits; if the DAO
        // delete throws, it is never registered.
        enterpriseAssetEngagementService.registerAssetCleanupAfterCommit(SupportedEnterpriseAssetType.PROJECT, collectionKey, projectId);
    }

    public void publishPrompt(String collectionId, AuthCtx user, EnterprisePrompt prompt) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.publishPrompt(collectionId, user, prompt);
    }

    public void publishPromptTemplate(String collectionId, AuthCtx user, EnterprisePromptTemplate promptTemplate) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.publishPromptTemplate(collectionId, user, promptTemplate);
    }

    public void publishEmailTemplate(String collectionId, AuthCtx user, EnterpriseEmailTemplate emailTemplate) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.publishEmailTemplate(collectionId, user, emailTemplate);
    }

    public void updatePrompt(String collectionId, AuthCtx user, EnterprisePrompt prompt) throws IOException, CodedException {
        // Looking the prompt up first makes an update of an unknown id fail with
        // ERR_ENTERPRISE_ASSET_NOT_FOUND instead of publishing it as a new prompt.
        getPrompt(collectionId, user, prompt.id);
        publishPrompt(collectionId, user, prompt);
    }

    public void updatePromptTemplate(String collectionId, AuthCtx user, EnterprisePromptTemplate promptTemplate) throws IOException, CodedException {
        // Same existence check as updatePrompt, so an unknown prompt template id fails before
        // anything is published.
        getPromptTemplate(collectionId, user, promptTemplate.id);
        publishPromptTemplate(collectionId, user, promptTemplate);
    }

    public void updateEmailTemplate(String collectionId, AuthCtx user, EnterpriseEmailTemplate emailTemplate) throws IOException, CodedException {
        // Same existence check as updatePrompt, applied to email templates.
        getEmailTemplate(collectionId, user, emailTemplate.id);
        publishEmailTemplate(collectionId, user, emailTemplate);
    }

    public void saveCodeSample(String collectionId, EnterpriseCodeSample codeSample, String codeSampleType, String category, AuthCtx user) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.saveCodeSample(collectionId, codeSample, codeSampleType, category, user);
    }

    public void publishStarterCodeTemplate(String collectionId, EnterpriseStarterCodeTemplate starterCodeTemplate, AuthCtx user) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.publishStarterCodeTemplate(collectionId, starterCodeTemplate, user);
    }

    public EnterpriseStarterCodeTemplate copyStarterCodeTemplateFromMyAssetsCollection(String toCollectionId, String starterCodeId, AuthCtx user) throws IOException, CodedException {
        // Reads the template from the collection id MY_ASSETS with the full filtering of
        // getStarterCodeTemplate, then deep-copies it, so the object copied and returned is
        // detached from the one the lookup produced.
        EnterpriseStarterCodeTemplate starterCodeTemplate = (EnterpriseStarterCodeTemplate) JSON.deepCopy(getStarterCodeTemplate("MY_ASSETS", starterCodeId, user));
        enterpriseAssetLibraryCoreOperations.copyStarterCodeTemplate(toCollectionId, starterCodeTemplate, user);
        return starterCodeTemplate;
    }

    /**
     * Package-level pass-through to the core availability filter for code samples.
     */
    List<EnterpriseCodeSample> filterAvailableCodeSamples(List<EnterpriseCodeSample> codeSamples) {
        return enterpriseAssetLibraryCoreOperations.filterAvailableCodeSamples(codeSamples);
    }

    public EnterprisePrompt getPrompt(String collectionId, AuthCtx user, String promptId) throws IOException, CodedException {
        // Reads the collection's whole prompt map, so a collection that supports no prompts yields
        // not-found rather than a separate unsupported-type error.
        EnterprisePrompt prompt = getPrompts(collectionId, user).get(promptId);
        if (prompt == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND, String.format("Prompt %s not found", promptId));
        }
        return prompt;
    }

    public EnterprisePromptTemplate getPromptTemplate(String collectionId, AuthCtx user, String promptTemplateId) throws IOException, CodedException {
        // Same lookup as getPrompt over prompt templates, with not-found raised for an absent id.
        EnterprisePromptTemplate promptTemplate = getPromptTemplates(collectionId, user).get(promptTemplateId);
        if (promptTemplate == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND, String.format("Prompt template %s not found", promptTemplateId));
        }
        return promptTemplate;
    }

    public EnterpriseEmailTemplate getEmailTemplate(String collectionId, AuthCtx user, String emailTemplateId) throws IOException, CodedException {
        // Same lookup as getPrompt over email templates, with not-found raised for an absent id.
        EnterpriseEmailTemplate emailTemplate = getEmailTemplates(collectionId, user).get(emailTemplateId);
        if (emailTemplate == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND, String.format("Email template %s not found", emailTemplateId));
        }
        return emailTemplate;
    }

    public Optional<EnterpriseCodeSample> findCodeSample(String collectionId, AuthCtx user, String codeSampleId) throws IOException, CodedException {
        // Returns the first listed code sample whose id equals codeSampleId; later samples with
        // the same id are ignored.
        return getCodeSamples(collectionId, user).stream()
                .filter(codeSample -> Objects.equals(codeSample.id, codeSampleId))
                .findFirst();
    }

    public EnterpriseCodeSample getCodeSample(String collectionId, AuthCtx user, String codeSampleId) throws IOException, CodedException {
        var codeSample = findCodeSample(collectionId, user, codeSampleId);
        // Turns an empty lookup into ERR_ENTERPRISE_ASSET_NOT_FOUND, so callers get an exception
        // instead of an Optional.
        if (codeSample.isEmpty()) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND, String.format("Code sample %s not found", codeSampleId));
        }
        return codeSample.get();
    }

    public void deletePrompt(String collectionId, AuthCtx user, String promptId) throws IOException, CodedException {
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        // No license or permission check happens here; the DAO delete comes first, and engagement
        // cleanup is registered only if it returns normally.
        dao.deletePrompt(collectionKey, promptId);
        enterpriseAssetEngagementService.registerAssetCleanupAfterCommit(SupportedEnterpriseAssetType.PROMPT, collectionKey, promptId);
    }

    public void deletePromptTemplate(String collectionId, AuthCtx user, String promptTemplateId) throws IOException, CodedException {
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        dao.deletePromptTemplate(collectionKey, promptTemplateId);
        enterpriseAssetEngagementService.registerAssetCleanupAfterCommit(SupportedEnterpriseAssetType.PROMPT_TEMPLATE, collectionKey, promptTemplateId);
    }

    public void deleteEmailTemplate(String collectionId, AuthCtx user, String emailTemplateId) throws IOException, CodedException {
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        dao.deleteEmailTemplate(collectionKey, emailTemplateId);
        enterpriseAssetEngagementService.registerAssetCleanupAfterCommit(SupportedEnterpriseAssetType.EMAIL_TEMPLATE, collectionKey, emailTemplateId);
    }

    public void deleteCodeSample(String collectionId, AuthCtx user, String codeSampleId, String codeSampleType) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.deleteCodeSample(collectionId, user, codeSampleId, codeSampleType);
    }

    public void deleteStarterCodeTemplate(String collectionId, AuthCtx user, String starterCodeId) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.deleteStarterCodeTemplate(collectionId, user, starterCodeId);
    }

    public void checkMayUserCreateEnterpriseAssetCollections(DSSAuthCtx user) throws DKUSecurityException {
        // Either manageEnterpriseAssetLibrary or mayCreateEnterpriseAssetCollections can create a new EAL collection.
        if (!user.getPermissions().mayManageEnterpriseAssetLibrary() && !user.getPermissions().mayCreateEnterpriseAssetCollections()) {
            throw new DKUSecurityException("Please make sure you have the \"Manage Enterprise Asset Library\" or \"Create Enterprise Asset Collections\" permission")
                    .withCode(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_LIBRARY_ACTION_UNAUTHORIZED);
        }
    }

    public void checkReadPermissionOnEnterpriseAssetCollection(String collectionId, DSSAuthCtx user) throws DKUSecurityException, IOException, CodedException {
        checkReadPermissionOnEnterpriseAssetCollection(CollectionKey.newCollectionKey(collectionId, user), user);
    }

    public void checkReadPermissionOnEnterpriseAssetCollection(CollectionKey collectionKey, DSSAuthCtx user) throws DKUSecurityException, IOException, CodedException {
        // Throws when the merged read flag is false; an unknown collection throws
        // ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND from the lookup instead.
        if (!hasReadPermissionOnEnterpriseAssetCollection(collectionKey, user)) {
            throw new DKUSecurityException("You don't have read permission on the Enterprise Asset Collection " + collectionKey);
        }
    }

    public boolean hasReadPermissionOnEnterpriseAssetCollection(String collectionId, AuthCtx user) throws DKUSecurityException, IOException, CodedException {
        return hasReadPermissionOnEnterpriseAssetCollection(CollectionKey.newCollectionKey(collectionId, user), user);
    }

    public boolean hasReadPermissionOnEnterpriseAssetCollection(CollectionKey collectionKey, AuthCtx user) throws DKUSecurityException, IOException, CodedException {
        // Only the key's collection id is used; the collection is looked up again from that id and
        // the user.
        BasePermissions.PermissionItem userPermissionOnCollection = getUserPermissionOnCollection(collectionKey.collectionId, user);
        return userPermissionOnCollection.read;
    }

    public void checkWritePermissionOnEnterpriseAssetCollection(String collectionId, DSSAuthCtx user) throws DKUSecurityException, IOException, CodedException {
        if (!hasWritePermissionOnEnterpriseAssetCollection(collectionId, user)) {
            throw new DKUSecurityException("You don't have write permission on the Enterprise Asset Collection " + collectionId);
        }
    }

    public boolean hasWritePermissionOnEnterpriseAssetCollection(String collectionId, DSSAuthCtx user) throws DKUSecurityException, IOException, CodedException {
        // The write flag comes from the same merged rights as read; see
        // getUserPermissionOnCollection for how they are combined.
        BasePermissions.PermissionItem userPermissionOnCollection = getUserPermissionOnCollection(collectionId, user);
        return userPermissionOnCollection.write;
    }

    public void checkAdminPermissionOnEnterpriseAssetCollection(String collectionId, DSSAuthCtx user) throws DKUSecurityException, IOException, CodedException {
        // Loads the collection first, so an unknown id fails with the not-found code before the
        // admin check runs.
        EnterpriseAssetCollection collection = getCollectionOrThrow(collectionId, user);
        checkAdminPermissionOnEnterpriseAssetCollection(collection, user);
    }

    public void checkAdminPermissionOnEnterpriseAssetCollection(EnterpriseAssetCollection collection, DSSAuthCtx user) throws DKUSecurityException {
        BasePermissions.PermissionItem userPermissionOnCollection = getUserPermissionOnCollection(collection, user);
        if (!userPermissionOnCollection.admin) {
            throw new DKUSecurityException("You don't have admin permission on the Enterprise Asset Collection " + collection.key);
        }
    }

    public EnterpriseProject getProjectMetadataForUpload(@NonNull File projectZipFile) throws CodedException, IOException, LicenseRestrictionException {
        // A zip without project.json gives a project whose id, name, version and description are
        // empty strings rather than null.
        EnterpriseProject projectMetadataOrNull = getProjectMetadataWithSanityChecksOrNull(projectZipFile);
        return normalizeProjectMetadataForImport(projectMetadataOrNull);
    }

    public EnterpriseProject getProjectMetadataWithSanityChecksOrNull(@NonNull File projectZipFile) throws IOException, CodedException, LicenseRestrictionException {
        // The license check comes before the zip is opened.
        checkCanUseProjectsOrThrow();
        String metadataPath = PROJECT_RESOURCES_METADATA_PROJECT_JSON;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The metadata entry is copied into memory first; its absence returns null, while a
            // missing zip file throws ERR_PROJECT_ARCHIVE_NOT_FOUND.
            boolean metadataExists = writeProjectZipEntryToOutputStream(out, projectZipFile, metadataPath, false);
            if (!metadataExists) {
                return null;
            }
            try (ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray())) {
                // Malformed JSON propagates from the parser unchanged; only a parsed but invalid
                // project is turned into ERR_METADATA_FILE_INVALID, with the original message
                // appended.
                EnterpriseProject metadata = JSON.parse(in, EnterpriseProject.class);
                try {
                    checkMandatoryProjectFields(metadata);
                } catch (Exception e) {
                    throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FILE_INVALID, "File " + metadataPath + " is invalid: " + e.getMessage());
                }
                return metadata;
            }
        }
    }

    public void writeProjectImageToOutputStream(File archivePath,
                                                OutputStream outputStream,
                                                String imageSeed,
                                                String initials,
                                                String size) throws IOException, CodedException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow();
        ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
        // The image is buffered whole in memory, either the original stored in the archive or a
        // generated default picture.
        boolean originalImageWritten = writeProjectZipEntryToOutputStream(imageOutputStream, archivePath, "project_config/pictures/project-original.png", false);
        if (!originalImageWritten) {
            // Seed choice: imageSeed if not blank, else initials, else a freshly generated key, so
            // only in that last case can the default picture differ from call to call.
            String deterministicImageSeed = StringUtils.isBlank(imageSeed) ? initials : imageSeed;
            if (StringUtils.isBlank(deterministicImageSeed)) {
                deterministicImageSeed = SecretKeyGenerator.generate(16);
            }
            try (InputStream inputStream = imageService.getDefaultPicture(deterministicImageSeed, "PROJECT", null, null, null, initials, null)) {
                IOUtils.copy(inputStream, imageOutputStream);
            }
        }

        // A blank size streams the buffered bytes unchanged; any other size decodes the image and
        // writes a PNG thumbnail from ImageUtils.generateThumbnail.
        if (StringUtils.isBlank(size)) {
            imageOutputStream.writeTo(outputStream);
        } else {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageOutputStream.toByteArray()));
            ImageIO.write(ImageUtils.generateThumbnail(image, size), "png", outputStream);
        }
    }

    public void writeProjectReadMeToOutputStream(File archivePath, OutputStream outputStream) throws IOException, CodedException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow();
        // A missing README writes nothing and does not fail, because the entry is not mandatory.
        writeProjectZipEntryToOutputStream(outputStream, archivePath, PROJECT_RESOURCES_METADATA_README_MD, false);
    }

    void writeProjectReadMeToArchive(File archivePath, String readme) throws IOException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow();
        Path archiveToReplace = archivePath.toPath();
        // The temporary file is created in the archive's own folder and named after it, so the
        // final move stays within that folder.
        Path rewrittenArchive = Files.createTempFile(archiveToReplace.getParent(), archivePath.getName(), ".tmp");
        try {
            copyArchiveReplacingReadme(archiveToReplace, rewrittenArchive, readme);
            Files.move(rewrittenArchive, archiveToReplace, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the partial copy.
            Files.deleteIfExists(rewrittenArchive);
        }
    }

    private void copyArchiveReplacingReadme(Path sourceArchivePath, Path targetArchivePath, String readme) throws IOException {
        // Entries are copied in their original order with the README swapped in at its position;
        // when the source has no README, it is appended as the last entry.
        boolean readmeWritten = false;
        try (ZipFile zipFile = new ZipFile(sourceArchivePath.toFile());
             ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(targetArchivePath.toFile()))) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (PROJECT_RESOURCES_METADATA_README_MD.equals(entry.getName())) {
                    writeReadMeZipEntry(zipOutputStream, readme);
                    readmeWritten = true;
                } else {
                    copyZipEntry(zipFile, entry, zipOutputStream);
                }
            }
            if (!readmeWritten) {
                writeReadMeZipEntry(zipOutputStream, readme);
            }
        }
    }

    private void writeReadMeZipEntry(ZipOutputStream zipOutputStream, String readme) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(PROJECT_RESOURCES_METADATA_README_MD));
        // The README text is always stored as UTF-8.
        zipOutputStream.write(readme.getBytes(StandardCharsets.UTF_8));
        zipOutputStream.closeEntry();
    }

    private void copyZipEntry(ZipFile sourceZipFile, ZipEntry sourceEntry, ZipOutputStream targetZipOutputStream) throws IOException {
        // Only the name is carried into the new entry, so each entry is compressed again with the
        // output stream's defaults; directory entries get no data.
        targetZipOutputStream.putNextEntry(new ZipEntry(sourceEntry.getName()));
        if (!sourceEntry.isDirectory()) {
            try (InputStream inputStream = sourceZipFile.getInputStream(sourceEntry)) {
                IOUtils.copy(inputStream, targetZipOutputStream);
            }
        }
        targetZipOutputStream.closeEntry();
    }

    private boolean writeProjectZipEntryToOutputStream(OutputStream outputStream, @NonNull File projectZipFile, @NonNull String zipEntryPath, boolean zipEntryMandatory) throws CodedException, IOException {
        // Requires an existing regular file; a path that is missing or a directory fails with
        // ERR_PROJECT_ARCHIVE_NOT_FOUND before the zip is opened.
        if (!projectZipFile.isFile()) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_PROJECT_ARCHIVE_NOT_FOUND, "Project archive not found, try reuploading your project");
        }
        try (ZipFile zipFile = new ZipFile(projectZipFile)) {
            ZipEntry entry = zipFile.getEntry(zipEntryPath);
            if (entry == null) {
                // Every caller in this class passes false, so an absent entry is reported through
                // the false return.
                if (zipEntryMandatory) {
                    throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FILE_NOT_FOUND, zipEntryPath + " not found in archive");
                }
                return false;
            }
            try (InputStream inputStream = zipFile.getInputStream(entry)) {
                IOUtils.copy(inputStream, outputStream);
            }
            return true;
        }
    }

    public EnterpriseAssetCollection createCollection(DSSAuthCtx authCtx, UIEnterpriseAssetCollection.CreationInfo creationInfo) throws IOException, CodedException, LicenseRestrictionException {
        // The limit is checked for one additional collection before anything is built or
        // validated.
        checkCollectionCreationLimitOrThrow(1);
        EnterpriseAssetCollection collection = new EnterpriseAssetCollection(creationInfo);
        if (StringUtils.isBlank(collection.getDisplayName())) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD, "Collection name cannot be empty");
        }
        String userId = authCtx.getIdentifier();
        // The creator is added with all three flags set, on top of whatever permissions the
        // creation info held.
        collection.permissions.add(BasePermissions.PermissionItem.ofUser(userId, true, true, true));
        return saveCollection(collection);
    }

    public void checkCollectionCreationLimitOrThrow(int additionalCollectionsCount) throws IOException, LicenseRestrictionException {
        enterpriseAssetLibraryCoreOperations.checkCollectionCreationLimitOrThrow(additionalCollectionsCount, getLicenseFeaturesStatus());
    }

    private @NonNull EnterpriseAssetCollection saveCollection(EnterpriseAssetCollection collection) throws IOException {
        // The stored version is read before the save overwrites it, so the tag service receives
        // both the previous and the new state.
        EnterpriseAssetCollection preExisting = dao.getCollectionOrNull(collection.key, false);
        taggableObjectsService.handleUpdate(collection, preExisting);
        dao.saveCollection(collection);
        return collection;
    }

    public Optional<EnterpriseAssetCollection> getCollection(String collectionId, AuthCtx user) throws IOException {
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        EnterpriseAssetCollection collection;

        // The built-in collections are rebuilt on each call in the user's language and never read
        // from storage, so only a custom collection can come back empty.
        if (collectionKey.isDaltetraCollection()) {
            collection = daltetraCollection(user);
        } else if (collectionKey.isSharedCodeSamplesCollection()) {
            collection = sharedCodeSamplesCollection(user);
        } else if (collectionKey.isMyAssetsCollection()) {
            collection = myAssetsCollection(user);
        } else {
            collection = dao.getCollectionOrNull(collectionKey, false);
        }

        return Optional.ofNullable(collection);
    }

    public void deleteCollection(String collectionId, AuthCtx user) throws IOException {
        enterpriseAssetLibraryCoreOperations.deleteCollection(collectionId, user);
    }

    public void deleteMyAssetsCollection(String userId) throws IOException {
        // Deletes the My Assets collection of the given user id through the core operations, like
        // the other collection deletes.
        enterpriseAssetLibraryCoreOperations.deleteCollection(CollectionKey.newMyAssetsCollectionKey(userId));
    }

    public void deleteCollection(CollectionKey collectionKey) throws IOException {
        enterpriseAssetLibraryCoreOperations.deleteCollection(collectionKey);
    }

    /**
     * Custom collections come first, followed by the three built-ins in this order: Shared code
     * samples, Daltetra, My Assets.
     */
    public List<EnterpriseAssetCollection> listCollections(AuthCtx user) throws IOException {
        List<EnterpriseAssetCollection> collections = new ArrayList<>(listCustomCollections());

        // Shared code samples & Daltetra & My assets collection
        collections.add(sharedCodeSamplesCollection(user));
        collections.add(daltetraCollection(user));
        collections.add(myAssetsCollection(user));

        return collections;
    }

    public List<EnterpriseAssetCollection> listCustomCollections() throws IOException {
        return enterpriseAssetLibraryCoreOperations.listCustomCollections();
    }

    public List<CollectionKey> listAllCollectionKeys() throws IOException {
        return dao.listAllCollectionKeys(true);
    }

    public void updateCollectionMetadata(EnterpriseAssetCollection collection, UIEnterpriseAssetCollection.MetadataInfo metadataInfo) throws IOException {
        // Validation runs before any field changes, so rejected metadata leaves the passed
        // collection untouched; only these four fields are copied before saving.
        enterpriseAssetLibraryCoreOperations.validateCollectionMetadata(metadataInfo);
        collection.displayName = metadataInfo.displayName;
        collection.color = metadataInfo.color;
        collection.description = metadataInfo.description;
        collection.tags = metadataInfo.tags;
        saveCollection(collection);
    }

    public void updateCollectionPermissions(EnterpriseAssetCollection collection, List<BasePermissions.PermissionItem> permissions) throws IOException, DKUSecurityException {
        // The validated list replaces the previous permissions wholesale; old and new entries are
        // not merged.
        enterpriseAssetLibraryCoreOperations.validateCollectionPermissions(permissions);
        collection.permissions = permissions;
        saveCollection(collection);
    }

    public Set<String> listAllCollectionsTags(DSSAuthCtx authCtx) throws IOException, DKUSecurityException {
        Set<String> tags = new HashSet<>();
        // Tags come only from collections the user can read and whose metadata has tags; the set
        // merges duplicates across collections.
        for (EnterpriseAssetCollection collection : listCollections(authCtx)) {
            BasePermissions.PermissionItem userPermissionOnCollection = getUserPermissionOnCollection(collection, authCtx);
            if (userPermissionOnCollection.read && collection.getMetadata() != null && collection.getMetadata().tags != null) {
                tags.addAll(collection.getMetadata().tags);
            }
        }
        return tags;
    }

    /**
     * This check is needed because getProjects on the Daltetra collection throws without the
     * projects license, which would fail the whole tag listing.
     */
    public Set<String> listAllProjectTags(AuthCtx authCtx) throws Exception {
        if (!isEnterpriseProjectsAllowed()) {
            return Set.of();
        }
        return listAllAssetTags(authCtx, SupportedEnterpriseAssetType.PROJECT, collectionKey -> getProjects(collectionKey).values());
    }

    public Set<String> listAllPromptsTags(AuthCtx authCtx) throws Exception {
        return listAllAssetTags(authCtx, SupportedEnterpriseAssetType.PROMPT, collectionKey -> getPrompts(collectionKey).values());
    }

    public Set<String> listAllPromptTemplatesTags(AuthCtx authCtx) throws Exception {
        return listAllAssetTags(authCtx, SupportedEnterpriseAssetType.PROMPT_TEMPLATE, collectionKey -> getPromptTemplates(collectionKey).values());
    }

    public Set<String> listAllEmailTemplatesTags(AuthCtx authCtx) throws Exception {
        return listAllAssetTags(authCtx, SupportedEnterpriseAssetType.EMAIL_TEMPLATE, collectionKey -> getEmailTemplates(collectionKey).values());
    }

    public Set<String> listAllStarterCodeTemplatesTags(AuthCtx authCtx) throws Exception {
        // Starter code template tags use a metadata-only listing for stored collections.
        return listAllAssetTags(authCtx, SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE, this::getStarterCodeTemplatesMetadata);
    }
    /**
     * For the built-in collection this returns the full filtered list; for others it reads only
     * template metadata from the DAO and applies the availability filter, without the existence
     * check of getStarterCodeTemplates.
     */
    private List<EnterpriseStarterCodeTemplate> getStarterCodeTemplatesMetadata(CollectionKey collectionKey) throws IOException, CodedException {
        if (collectionKey.isDaltetraCollection()) {
            return getStarterCodeTemplates(collectionKey);
        }
        return enterpriseAssetLibraryCoreOperations.filterAvailableStarterCodeTemplates(
                new ArrayList<>(dao.listStarterCodeTemplatesMetadata(collectionKey).values()));
    }

    public Set<String> listAllCodeSamplesTags(AuthCtx authCtx) throws Exception {
        return listAllAssetTags(authCtx, SupportedEnterpriseAssetType.CODE_SAMPLE, collectionKey -> getCodeSamples(collectionKey, authCtx));
    }

    /**
     * Walks every collection from listCollections, keeps those with metadata that the user can
     * read and that support the asset type, loads their assets and adds each non-blank tag to one
     * set. Null assets are skipped, but a loader exception is not caught, so one failing
     * collection fails the whole call.
     */
    private <T extends EnterpriseAsset> Set<String> listAllAssetTags(AuthCtx authCtx, SupportedEnterpriseAssetType assetType, EnterpriseAssetLoader<T> assetLoader) throws Exception {
        Set<String> tags = new HashSet<>();
        for (EnterpriseAssetCollection collection : listCollections(authCtx)) {
            if (collection != null && collection.getMetadata() != null) {
                BasePermissions.PermissionItem userPermissionOnCollection = getUserPermissionOnCollection(collection, authCtx);
                if (userPermissionOnCollection.read && supportsAssetType(collection, assetType)) {
                    for (T asset : assetLoader.load(collection.key)) {
                        if (asset != null) {
                            asset.getTags().stream()
                                    .filter(StringUtils::isNotBlank)
                                    .forEach(tags::add);
                        }
                    }
                }
            }
        }
        return tags;
    }

    public EnterpriseProject moveProjectArchive(String importId, String collectionId, AuthCtx user, EnterpriseProject project, @Nullable String readme) throws IOException, CodedException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow();
        // Validation runs before the temporary archive is touched, so an invalid project leaves
        // the upload where it is.
        checkMandatoryProjectFields(project);
        File temporaryArchiveFile = getTemporaryArchiveFile(importId);
        if (readme != null) {
            // A supplied README is written into the temporary archive before the move, so the
            // stored archive already contains it.
            writeProjectReadMeToArchive(temporaryArchiveFile, readme);
        }
        Path projectArchivePath = getProjectArchivePath(collectionId, user, project);
        // Replaces any archive already stored for the same project version.
        Files.move(temporaryArchiveFile.toPath(), projectArchivePath, StandardCopyOption.REPLACE_EXISTING);
        return project;
    }

    public void updateProjectArchiveFromExistingVersion(String collectionId,
                                                        AuthCtx user,
                                                        String currentProjectVersion,
                                                        EnterpriseProject updatedProject,
                                                        @Nullable String readme) throws Exception {
        checkCanUseProjectsOrThrow();
        checkMandatoryProjectFields(updatedProject);
        // A blank current version is rejected before any lookup.
        if (StringUtils.isBlank(currentProjectVersion)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_VERSION_NULL, "Current project version cannot be empty");
        }
        EnterpriseProject currentProject = getProject(collectionId, user, updatedProject.id);
        // A mismatch between the caller's current version and the stored one is reported as not
        // found, so an update only starts from the version now published.
        if (!Objects.equals(currentProject.version, currentProjectVersion)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND, String.format("Project %s version %s not found", updatedProject.id, currentProjectVersion));
        }

        Path existingVersionArchive = getProjectArchiveFile(collectionId, user, updatedProject.id, currentProjectVersion).toPath();
        if (!Files.exists(existingVersionArchive)) {
            // The stored archive must exist even when nothing will be rewritten below.
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_PROJECT_ARCHIVE_NOT_FOUND, "Project archive not found, cannot update metadata");
        }

        // With no README and an unchanged version the stored archive is already correct, so
        // nothing is written.
        if (readme == null && Objects.equals(currentProjectVersion, updatedProject.version)) {
            return;
        }

        Path updatedVersionArchive = getProjectArchivePath(collectionId, user, updatedProject);
        // When only the README changes, source and target are the same path; building the
        // replacement in a separate temporary file first makes that case work.
        replaceProjectArchive(existingVersionArchive, updatedVersionArchive, readme);
    }

    private void replaceProjectArchive(Path existingArchive, Path replacementArchive, @Nullable String readme) throws IOException {
        Path preparedReplacement = Files.createTempFile(
                replacementArchive.getParent(),
                replacementArchive.getFileName().toString(),
                ".tmp");
        try {
            if (readme != null) {
                copyArchiveReplacingReadme(existingArchive, preparedReplacement, readme);
            } else {
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // target file.
                Files.copy(existingArchive, preparedReplacement, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(preparedReplacement, replacementArchive, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(preparedReplacement);
        }
    }

    public void deleteProjectVersion(String collectionId, AuthCtx user, String projectId, String projectVersion) throws CodedException, IOException, LicenseRestrictionException {
        enterpriseAssetLibraryCoreOperations.deleteProjectVersion(collectionId, user, projectId, projectVersion, getLicenseFeaturesStatus());
    }

    private void deleteProjectArchiveFileQuietly(Path archiveToDelete, Path archiveToKeep, String projectId, String projectVersion) {
        try {
            // Deletes unless both paths exist and refer to the same file, so the archive just
            // written for the new version is not removed if both names resolve to it.
            if (!Files.exists(archiveToDelete) || !Files.exists(archiveToKeep) || !Files.isSameFile(archiveToDelete, archiveToKeep)) {
                Files.deleteIfExists(archiveToDelete);
            }
        } catch (IOException e) {
            logger.warn(String.format("Failed to delete archive for Enterprise Asset Library project %s version %s", projectId, projectVersion), e);
        }
    }

    public EnterpriseProject copyProjectArchive(String projectId, String fromCollectionId, String toCollectionId, AuthCtx user) throws Exception {
        checkCanUseProjectsOrThrow();
        EnterpriseProject project = getProject(fromCollectionId, user, projectId);
        Path fromProjectArchivePath = getProjectArchivePath(fromCollectionId, user, project);
        Path toProjectArchivePath = getProjectArchivePath(toCollectionId, user, project);
        // Only the archive file is copied; the returned project is the source metadata, which this
        // method does not save into the target collection.
        Files.copy(fromProjectArchivePath, toProjectArchivePath, StandardCopyOption.REPLACE_EXISTING);
        return project;
    }

    public @NonNull File getProjectArchiveFile(String collectionId, AuthCtx authCtx, String projectKey, String version) throws CodedException, LicenseRestrictionException {
        return enterpriseAssetLibraryCoreOperations.getProjectArchiveFile(collectionId, authCtx, projectKey, version, getLicenseFeaturesStatus());
    }

    public File getTemporaryArchiveFile(String importId) throws IOException {
        // The temporary upload zip is found by importId, so the upload step and moveProjectArchive
        // must use the same id.
        return DSSTempUtils.getTempFileWithSpecificName("enterprise_asset_library", importId, "zip");
    }

    /**
     * Built-in collection ids always resolve; only an absent custom collection becomes
     * ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND.
     */
    public @NonNull EnterpriseAssetCollection getCollectionOrThrow(String collectionId, AuthCtx user) throws IOException, CodedException {
        Optional<EnterpriseAssetCollection> collection = getCollection(collectionId, user);
        if (collection.isEmpty()) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND, "Enterprise Asset Collection " + collectionId + " does not exist");
        }
        return collection.get();
    }

    public void checkCollectionAllowsAssetsUpdate(String collectionId, AuthCtx user) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.checkCollectionAllowsAssetsUpdate(getCollectionOrThrow(collectionId, user));
    }

    public void checkCollectionAllowsMetadataUpdate(String collectionId, AuthCtx user) throws IOException, CodedException {
        EnterpriseAssetCollection collection = getCollectionOrThrow(collectionId, user);
        if (!collection.allowCollectionMetadataUpdate) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_COLLECTION_MODIFICATION_FORBIDDEN, "Enterprise Asset Collection " + collectionId + " doesn't allow metadata update");
        }
    }

    public void checkCollectionAllowsPermissionsUpdate(String collectionId, AuthCtx user) throws IOException, CodedException {
        EnterpriseAssetCollection collection = getCollectionOrThrow(collectionId, user);
        if (!collection.allowCollectionPermissionsUpdate) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_COLLECTION_MODIFICATION_FORBIDDEN, "Permissions on Enterprise Asset Collection " + collectionId + " can't be updated");
        }
    }

    public void checkCollectionAllowsDeletion(String collectionId, AuthCtx user) throws IOException, CodedException {
        enterpriseAssetLibraryCoreOperations.checkCollectionAllowsDeletion(getCollectionOrThrow(collectionId, user));
    }

    public boolean hasProjectImage(File archivePath) throws IOException, CodedException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow();
        if (!archivePath.isFile()) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_PROJECT_ARCHIVE_NOT_FOUND, "Project archive not found");
        }
        // Checks only for the original picture entry; writeProjectImageToOutputStream falls back
        // to a generated picture when it is absent.
        try (ZipFile zipFile = new ZipFile(archivePath)) {
            return zipFile.getEntry("project_config/pictures/project-original.png") != null;
        }
    }

    public BasePermissions.PermissionItem getUserPermissionOnCollection(String collectionId, AuthCtx user) throws DKUSecurityException, IOException, CodedException {
        // An unknown collection id throws ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND from the
        // lookup.
        EnterpriseAssetCollection collection = getCollectionOrThrow(collectionId, user);
        return getUserPermissionOnCollection(collection, user);
    }

    /**
     * A null input becomes a new project, and each null or blank field among id, name, version and
     * description becomes the empty string, so a version of three spaces becomes empty; the same
     * object is returned.
     */
    private static EnterpriseProject normalizeProjectMetadataForImport(@Nullable EnterpriseProject inputEnterpriseProject) {
        EnterpriseProject enterpriseProject = inputEnterpriseProject != null ? inputEnterpriseProject : new EnterpriseProject();
        enterpriseProject.id = StringUtils.defaultIfBlank(enterpriseProject.id, "");
        enterpriseProject.name = StringUtils.defaultIfBlank(enterpriseProject.name, "");
        enterpriseProject.version = StringUtils.defaultIfBlank(enterpriseProject.version, "");
        enterpriseProject.description = StringUtils.defaultIfBlank(enterpriseProject.description, "");
        return enterpriseProject;
    }

    static void checkMandatoryProjectFields(EnterpriseProject metadata) throws CodedException {
        // The checks run in a fixed order and stop at the first failure: null project, blank id,
        // blank name, blank version, then id format and version characters.
        final String errorMessage = "Project is missing the required field %s";
        if (metadata == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NULL, "Enterprise project is null");
        }
        if (StringUtils.isBlank(metadata.id)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING, String.format(errorMessage, "id"));
        }
        if (metadata.name == null || StringUtils.isBlank(metadata.name.trim())) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING, String.format(errorMessage, "name"));
        }
        if (metadata.version == null || StringUtils.isBlank(metadata.version.trim())) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING, String.format(errorMessage, "version"));
        }
        // Whether the id is well formed is decided by ProjectsService.isValidProjectKey.
        if (!ProjectsService.isValidProjectKey(metadata.id)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD, "Invalid project id, allowed characters are a-z, A-Z, 0-9 and '_' but project id was: '" + metadata.id+"'.");
        }
        if (PROJECT_VERSION_UNAUTHORIZED_CHARACTERS_PATTERN.matcher(metadata.version).find()) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD, "Invalid project version. Only letters, numbers, ., _ and - are allowed, but version was: '" + metadata.version+"'.");
        }
    }

    private static File getProjectDataFolder(String collectionId, AuthCtx user, String projectId) {
        // Resolves the DAO's project folder path, built from the collection key and project id,
        // into a File.
        return DKUApp.getFile(FilesBasedEnterpriseAssetLibraryDAO.getProjectFolder(CollectionKey.newCollectionKey(collectionId, user), projectId).getElements());
    }

    /**
     * The three built-in collections get fixed rights before any role is considered; any other
     * collection starts from no rights and gets full rights for admins and library managers, or
     * the union of matching entries for everyone else.
     */
    BasePermissions.PermissionItem getUserPermissionOnCollection(@NonNull EnterpriseAssetCollection collection, AuthCtx user) throws DKUSecurityException {
        if (collection.key.isDaltetraCollection()) {
            // The permission can't be set on the Daltetra collection and all users have read access to it
            return BasePermissions.PermissionItem.ofUser(user.getIdentifier(), true, false, false);
        }
        if (collection.key.isSharedCodeSamplesCollection()) {
            // The permission can't be set on the Shared code samples collection but all users have read and write access to it
            return BasePermissions.PermissionItem.ofUser(user.getIdentifier(), true, true, false);
        }
        if (collection.key.isMyAssetsCollection()) {
            // The permission can't be set on the My assets collection and its owner has full access to it
            return BasePermissions.PermissionItem.ofUser(user.getIdentifier(), true, true, true);
        }
        // Starting from all flags false means a user with no matching entry gets no rights at all.
        BasePermissions.PermissionItem userPermission = BasePermissions.PermissionItem.ofUser(user.getIdentifier(), false, false, false);
        // The Daltetra, Shared code samples and My Assets cases return above, so even instance
        // admins get only those fixed rights on the three built-in collections. For any other
        // collection, a non-admin user must be a DSSAuthCtx, or this cast throws
        // ClassCastException.
        if (user.isAdmin() || ((DSSAuthCtx)user).getPermissions().mayManageEnterpriseAssetLibrary()) {
            // If user is an admin or may manage the Enterprise Asset Library, they have all permissions
            setPermissions(userPermission, true, true, true);
        } else {
            // User entries are merged first, then group entries, into the same flags; a user entry
            // with write and a group entry with read give read and write.
            setDominantUserPermission(collection, user, userPermission);
            setDominantGroupPermission(collection, user, userPermission);
        }

        return userPermission;
    }

    /**
     * Merges every entry naming this user into userPermission and stops at the first such entry
     * that carries admin; entries that are null or name another user are skipped.
     */
    static void setDominantUserPermission(EnterpriseAssetCollection collection, AuthCtx user, BasePermissions.PermissionItem userPermission) {
        for (BasePermissions.PermissionItem permission : collection.permissions) {
            if (permission == null || !Objects.equals(permission.user, user.getIdentifier())) continue;
            setPermissions(userPermission, permission.admin, permission.write, permission.read);
            if (permission.admin) break;
        }
    }

    static void setDominantGroupPermission(EnterpriseAssetCollection collection, AuthCtx user, BasePermissions.PermissionItem userPermission) throws DKUSecurityException {
        // A user that is not groups-aware returns here, before the all-users pseudo-group is
        // added, so it gets nothing from group entries, not even an all-users grant.
        if (!user.isGroupsAware()) return;
        Set<String> groups = new HashSet<>(user.getGroups());
        groups.add("$$ALL_USERS$$");

        for (BasePermissions.PermissionItem permission : collection.permissions) {
            // Entries for any of the user's groups or the all-users pseudo-group apply, with the
            // same merge and stop-at-admin rule as user entries.
            if (!groups.contains(permission.group)) continue;
            setPermissions(userPermission, permission.admin, permission.write, permission.read);
            if (permission.admin) break;
        }
    }

    /**
     * Flags are OR-ed, so a call can grant a right but never take one away.
     */
    private static void setPermissions(BasePermissions.PermissionItem userPermission, boolean isAdmin, boolean canWrite, boolean canRead) {
        userPermission.admin = userPermission.admin || isAdmin;
        userPermission.write = userPermission.write || canWrite;
        userPermission.read = userPermission.read || canRead;
    }

    private EnterpriseAssetCollection daltetraCollection(AuthCtx user) {
        // Get language for translation
        String lang = this.userSettingsService.getLangForUser(user.getIdentifier());

        // Creation info
        UIEnterpriseAssetCollection.CreationInfo creationInfo = new UIEnterpriseAssetCollection.CreationInfo();
        // Built fresh on each call with its name and description translated into the user's
        // language, falling back to the English text given here.
        creationInfo.displayName = translationService.translateNoContext(lang,"ENTERPRISE_ASSET_LIBRARY.COLLECTION.DALTETRA.NAME","Daltetra Collection");
        creationInfo.description = translationService.translateNoContext(lang,"ENTERPRISE_ASSET_LIBRARY.COLLECTION.DALTETRA.DESCRIPTION","This collection contains assets pre-built by Daltetra that can solve a variety of use cases across industries and business functions");
        creationInfo.permissions = List.of(BasePermissions.PermissionItem.ofGroup("$$ALL_USERS$$", true, false, false));

        EnterpriseAssetCollection daltetraCollection = new EnterpriseAssetCollection(creationInfo, CollectionKey.newDaltetraCollectionKey(), false);
        // The only permission entry is the all-users group, and the tag Built-in marks this
        // collection in listings.
        daltetraCollection.tags.add("Built-in");
        return daltetraCollection;
    }

    private EnterpriseAssetCollection myAssetsCollection(AuthCtx user) {
        // Get language for translation
        String lang = this.userSettingsService.getLangForUser(user.getIdentifier());

        // Creation info
        UIEnterpriseAssetCollection.CreationInfo creationInfo = new UIEnterpriseAssetCollection.CreationInfo();
        creationInfo.displayName = translationService.translateNoContext(lang,"ENTERPRISE_ASSET_LIBRARY.COLLECTION.MY_ASSETS.NAME","My Assets");
        creationInfo.color = "";
        creationInfo.description = translationService.translateNoContext(lang,"ENTERPRISE_ASSET_LIBRARY.COLLECTION.MY_ASSETS.DESCRIPTION","This collection contains your personal assets");
        creationInfo.permissions = List.of(BasePermissions.PermissionItem.ofUser(user.getIdentifier(), true, true, true));

        // The key is built from this user, and the creation info grants that user every right; the
        // tag Private marks the collection in listings.
        EnterpriseAssetCollection myAssetsCollection = new EnterpriseAssetCollection(creationInfo, CollectionKey.newMyAssetsCollectionKey(user), true);
        myAssetsCollection.tags.add("Private");
        return myAssetsCollection;
    }

    private EnterpriseAssetCollection sharedCodeSamplesCollection(AuthCtx user) {
        // Get language for translation
        String lang = this.userSettingsService.getLangForUser(user.getIdentifier());

        // Creation info
        UIEnterpriseAssetCollection.CreationInfo creationInfo = new UIEnterpriseAssetCollection.CreationInfo();
        creationInfo.displayName = translationService.translateNoContext(lang,"ENTERPRISE_ASSET_LIBRARY.COLLECTION.SHARED_CODE_SAMPLES.NAME","Shared code samples");
        creationInfo.color = "";
        creationInfo.description = translationService.translateNoContext(lang,"ENTERPRISE_ASSET_LIBRARY.COLLECTION.SHARED_CODE_SAMPLES.DESCRIPTION","This collection contains code samples that all users can access and edit");
        creationInfo.permissions = List.of(BasePermissions.PermissionItem.ofGroup("$$ALL_USERS$$", true, true, false));

        EnterpriseAssetCollection sharedCodeSamplesCollection = new EnterpriseAssetCollection(creationInfo, CollectionKey.newSharedCodeSamplesCollectionKey(), true);
        // Rights on this collection come from the fixed branch in getUserPermissionOnCollection
        // rather than from the all-users entry above; the tag Shared marks it in listings.
        sharedCodeSamplesCollection.tags.add("Shared");
        return sharedCodeSamplesCollection;
    }

    private CollectionAssetCounts getCollectionAssetCounts(EnterpriseAssetCollection collection, DSSAuthCtx authCtx) {
        // Copies the supported types into a set for the repeated lookups below.
        Set<SupportedEnterpriseAssetType> supportedAssetTypes = new HashSet<>(collection.supportedAssetTypes);
        // Projects are counted only when the license allows them and the collection supports them,
        // and the same flag is reported to the caller.
        boolean projectsAllowed = isEnterpriseProjectsAllowed() && supportedAssetTypes.contains(SupportedEnterpriseAssetType.PROJECT);
        int projectsCount = 0;
        int promptsCount = 0;
        int promptTemplatesCount = 0;
        int emailTemplatesCount = 0;
        int codeSamplesCount = 0;
        int starterCodeTemplatesCount = 0;

        if (projectsAllowed) {
            try {
                projectsCount = getProjects(collection.key).size();
            } catch (Exception e) {
                logger.error("Failed to get projects count on collection " + collection.key);
            }
        }
        if (supportedAssetTypes.contains(SupportedEnterpriseAssetType.PROMPT)) {
            try {
                promptsCount = getPrompts(collection.key).size();
            } catch (Exception e) {
                logger.error("Failed to get prompts count on collection " + collection.key);
            }
        }
        if (supportedAssetTypes.contains(SupportedEnterpriseAssetType.PROMPT_TEMPLATE)) {
            try {
                promptTemplatesCount = getPromptTemplates(collection.key).size();
            } catch (Exception e) {
                logger.error("Failed to get prompt templates count on collection " + collection.key);
            }
        }
        if (supportedAssetTypes.contains(SupportedEnterpriseAssetType.EMAIL_TEMPLATE)) {
            try {
                emailTemplatesCount = getEmailTemplates(collection.key).size();
            } catch (Exception e) {
                logger.error("Failed to get email templates count on collection " + collection.key);
            }
        }
        if (supportedAssetTypes.contains(SupportedEnterpriseAssetType.CODE_SAMPLE)) {
            try {
                // Code samples need the caller's auth context, unlike the other asset types.
                codeSamplesCount = getCodeSamples(collection.key, authCtx).size();
            } catch (Exception e) {
                logger.error("Failed to get code samples count on collection " + collection.key);
            }
        }
        if (supportedAssetTypes.contains(SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE)) {
            try {
                // For the built-in collection this can trigger the first load of the starter code
                // template cache.
                starterCodeTemplatesCount = getStarterCodeTemplates(collection.key).size();
            } catch (Exception e) {
                logger.error("Failed to get starter code templates count on collection " + collection.key);
            }
        }
        return new CollectionAssetCounts(
                projectsAllowed,
                projectsCount,
                promptsCount,
                promptTemplatesCount,
                emailTemplatesCount,
                codeSamplesCount,
                starterCodeTemplatesCount);
    }

    /**
     * A dedicated interface rather than java.util.function.Function, so loaders can throw checked
     * exceptions such as IOException from the getters.
     */
    @FunctionalInterface
    private interface EnterpriseAssetLoader<T extends EnterpriseAsset> {
        Iterable<T> load(CollectionKey collectionKey) throws Exception;
    }

    /**
     * May throw CodedException; in the folder loop any exception from it is caught and that folder
     * skipped.
     */
    @FunctionalInterface
    private interface BuiltinStarterCodeTemplateFolderFilter {
        boolean test(File folder) throws CodedException;
    }

    /**
     * Carries whether projects are allowed plus the per-type counts from getCollectionAssetCounts
     * to the CollectionInfo and ListItem builders.
     */
    private record CollectionAssetCounts(boolean projectsAllowed,
                                         int projectsCount,
                                         int promptsCount,
                                         int promptTemplatesCount,
                                         int emailTemplatesCount,
                                         int codeSamplesCount,
                                         int starterCodeTemplatesCount) {
    }

    private void checkCollectionExists(CollectionKey collectionKey) throws IOException, CodedException {
        // Absence is reported as ERR_ENTERPRISE_ASSET_NOT_FOUND, not the collection-not-found code
        // used by getCollectionOrThrow.
        if (dao.getCollectionOrNull(collectionKey, true) == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND, String.format("Collection %s not found", collectionKey));
        }
    }

    private void checkCanUseProjectsOrThrow() throws LicenseRestrictionException {
        // Uses the live license status, so every project operation calling this fails with
        // LicenseRestrictionException as soon as projects are not allowed.
        if (!isEnterpriseProjectsAllowed()) {
            throw new LicenseRestrictionException("Your license does not allow to use projects in the Enterprise Asset Library");
        }
    }

    private static @NonNull Path getProjectArchivePath(String collectionId, AuthCtx user, EnterpriseProject project) throws IOException {
        File projectDataFolder = getProjectDataFolder(collectionId, user, project.id);
        // Creating the folder here lets callers write to the returned path without preparing it;
        // the file name is the version plus .zip, so version 1.2 maps to 1.2.zip.
        DKUFileUtils.mkdirs(projectDataFolder);
        return projectDataFolder.toPath().resolve(project.version + ".zip");
    }

    /**
     * Every message from this class goes to the dku.enterpriseassetlibrary logger category.
     */
    private static final Logger logger = Logger.getLogger("dku.enterpriseassetlibrary");
}
