/*
 * Manages apps, which are either projects flagged as APP_TEMPLATE or templates packaged by
 * plugins, together with the APP_INSTANCE projects created from them. An app id carries its origin
 * as a prefix: PROJECT_ followed by the template's project key, or PLUGIN_. Many methods branch on
 * AppOrigin.fromAppId before reading a manifest from projects/<key>/app-manifest.json or from the
 * plugin's zip archive. Listing methods combine the project list, manifests, permission checks and
 * image hashes into AppListItem objects. The save, import, delete and startup paths keep
 * RecipeRegistry in step with manifests that set useAsRecipeSettings. Instantiation runs in a
 * background future that exports the template project (or takes the plugin archive) and re-imports
 * it under the target key; methods suffixed _T need a transaction already open on the thread,
 * while _NT variants open their own or hand work to that future.
 */
package com.daltetra.dip.projects.apps;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.git.IProjectCommitModeService;
import com.daltetra.dip.plugins.model.AppTemplateSettings;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.ProjectExporter;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.projects.importexport.ProjectImporterBase;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.fromapp.AppRecipeMeta;
import com.daltetra.dip.recipes.fromapp.LoadedAppRecipeDesc;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.controllers.ProjectImportExportController;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that also listens for DSSStartedEvent, so recipe-apps backed by template
 * projects are put into RecipeRegistry once the server has started rather than waiting for a
 * manifest to be saved.
 */
@Service
public class AppsService implements ApplicationListener<DSSStartedEvent> {

    /**
     * Name of the local variable that every instance gets if neither the request nor the existing
     * local variables already define it; its value comes from SecretKeyGenerator.generate(8).
     */
    public static final String PROJECT_RANDOM_KEY = "projectRandomKey";
    /**
     * Prefix of ids for apps defined by a project: buildApplicationId("SALES") gives
     * "PROJECT_SALES", and getProjectKey strips the prefix back off to give "SALES".
     */
    public static final String APPLICATION_ID_PREFIX = "PROJECT_";
    /**
     * Ids starting with this prefix are classified as plugin apps by AppOrigin.fromAppId; such ids
     * are looked up in customAppTemplatesService as element types rather than split into a project
     * key.
     */
    public static final String PLUGIN_ID_PREFIX = "PLUGIN_";
    public static final String PLUGIN_APP_FAKE_PROJECT_KEY = "$$$PLUGIN_APP$$$";

    /**
     * Marker stored as shortDesc on test instances created from the designer. isTestAppInstance
     * compares it for exact equality, so a test instance whose description is edited is no longer
     * found by getTestInstance_T.
     */
    private static final String TEST_INSTANCE_SHORT_DESCRIPTION = "Test instance generated from app designer";

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private FlowGraphService graphService;
    @Autowired
    private TimelinesInternalDB timelinesDAO;
    @Autowired
    private FutureService futureService;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private ImageService imageService;
    @Autowired
    private CustomAppTemplatesService customAppTemplatesService;
    @Autowired
    private PermissionsService permissionsService;
    @Autowired
    private ProjectFoldersService projectFoldersService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private RequestsService requestsService;

    /**
     * Origin of an app, derived purely from the prefix of its id and never stored separately.
     */
    public enum AppOrigin {
        PROJECT,
        PLUGIN;

        /**
         * PROJECT_ is tested before PLUGIN_, and any other id throws IllegalArgumentException; for
         * example "PLUGIN_churn" gives PLUGIN, while a bare project key such as "SALES" throws. A
         * null id fails with a NullPointerException from startsWith.
         */
        public static AppOrigin fromAppId(String appId) {
            if (appId.startsWith(APPLICATION_ID_PREFIX)) {
                return PROJECT;
            }
            if (appId.startsWith(PLUGIN_ID_PREFIX)) {
                return PLUGIN;
            }
            throw new IllegalArgumentException("Unable to determine app origin from appId: " + appId);
        }
    }

    /**
     * Row sent to the UI for one app template or instance. The instance statistics (instanceCount,
     * instanceOwners, lastInstantiation) are filled in only by listAppTemplates_T, and only for
     * items that are not limited-visibility.
     */
    @UIModel
    public static class AppListItem {
        /**
         * True when the caller cannot execute the app but it is still listed because limited
         * visibility is enabled for it; such rows skip instance statistics and homepage
         * enrichment.
         */
        public boolean onlyLimitedVisibility;
        /**
         * Taken from isAccessRequestsEnabled, which resolves the global access-request mode
         * against the manifest's own setting.
         */
        public boolean canRequestAccess;

        public String appId;
        public String appVersion;

        public String label;
        public @Nullable String shortDesc;
        public @Nullable String description;
        public List<String> tags = Lists.newArrayList();
        public long objectImgHash;
        public boolean isAppImg;
        public String imgColor;
        public String defaultImgColor;
        public Integer imgPattern;
        public Boolean showInitials;

        public AppOrigin origin;

        public String originProjectKey;
        public @Nullable String ownerPluginId;
        public int instanceCount;
        public List<PublicUser> instanceOwners;
        /**
         * Largest creationTag.getLastModifiedOn value among the app's instances, or 0 when no
         * instance has a creation tag.
         */
        public long lastInstantiation;

        public boolean useAsRecipe;

        public AppListItem() {}

        /**
         * Fills only the descriptive and image fields; origin, appVersion, ownership and
         * statistics keep their defaults. The tags list is the manifest's own list object, not a
         * copy.
         */
        public AppListItem(AppManifest manifest, AppImageInfo imageInfo) {
            this.appId = manifest.id;
            this.label = manifest.label;
            this.shortDesc = manifest.shortDesc;
            this.description = manifest.description;
            this.tags = manifest.tags;

            this.objectImgHash = imageInfo.objectImgHash;
            this.imgColor = imageInfo.imgColor;
            this.imgPattern = imageInfo.imgPattern;
            this.showInitials = imageInfo.showInitials;
            this.isAppImg = imageInfo.isAppImg;
            this.defaultImgColor = imageInfo.defaultImgColor;
        }

        /**
         * Field-by-field copy used by AppListItemWithHomepageInfo. It is shallow: tags and
         * instanceOwners refer to the same lists as the source item.
         */
        public AppListItem(AppListItem app) {
            this.appId = app.appId;
            this.appVersion = app.appVersion;
            this.label = app.label;
            this.shortDesc = app.shortDesc;
            this.description = app.description;
            this.tags = app.tags;

            this.objectImgHash = app.objectImgHash;
            this.isAppImg = app.isAppImg;
            this.imgColor = app.imgColor;
            this.defaultImgColor = app.defaultImgColor;
            this.imgPattern = app.imgPattern;
            this.showInitials = app.showInitials;

            this.origin = app.origin;
            this.originProjectKey = app.originProjectKey;
            this.ownerPluginId = app.ownerPluginId;

            this.instanceCount = app.instanceCount;
            this.instanceOwners = app.instanceOwners;
            this.lastInstantiation = app.lastInstantiation;
            this.useAsRecipe = app.useAsRecipe;
            this.onlyLimitedVisibility = app.onlyLimitedVisibility;
            this.canRequestAccess = app.canRequestAccess;
        }
    }

    @UIModel
    public static class AppListItemWithHomepageInfo extends AppListItem {
        public int visibleInstanceCount;
        public long lastUsed;
        public long lastUsedByCurrentUser;
        public AppListItemWithHomepageInfo(AppListItem item, int visibleInstanceCount, long lastUsed, long lastUsedByCurrentUser) {
            super(item);
            this.visibleInstanceCount = visibleInstanceCount;
            this.lastUsed = lastUsed;
            this.lastUsedByCurrentUser = lastUsedByCurrentUser;
        }
    }

    /**
     * Keeps each list row paired with the manifest it was built from, so recipe manifests can be
     * extracted later without reading the files a second time.
     */
    private static class AppListWithManifest {
        private final List<AppListItemWithManifest> items = new ArrayList<>();

        /**
         * Keeps only the manifests that define useAsRecipeSettings, in the order the rows were
         * added.
         */
        private List<AppManifest> toRecipeAppManifests() {
            return items.stream()
                        .filter(listItem -> listItem.manifest.useAsRecipeSettings != null)
                        .map(listItem -> listItem.manifest)
                        .collect(Collectors.toList());
        }

        /**
         * Drops the manifests and returns the same AppListItem objects, so later changes to the
         * returned list's items also change the rows held here.
         */
        private AppsList toAppsList() {
            AppsList result = new AppsList();
            for (AppListItemWithManifest item : this.items) {
                result.items.add(item.appListItem);
            }
            return result;
        }

        void add(AppListItemWithManifest item) {
            items.add(item);
        }
    }

    /**
     * One pairing of a manifest with its list row; the builder methods below mutate the row in
     * place.
     */
    private static class AppListItemWithManifest {
        private final AppManifest manifest;
        private final AppListItem appListItem;

        private AppListItemWithManifest(AppManifest manifest, AppListItem appListItem) {
            this.manifest = manifest;
            this.appListItem = appListItem;
        }

        /**
         * Sets the field on the wrapped row and returns this, so it can be chained directly after
         * buildAppListItemWithManifest.
         */
        private AppListItemWithManifest withOriginProjectKey(String projectKey) {
            this.appListItem.originProjectKey = projectKey;
            return this;
        }

        private AppListItemWithManifest withOwnerPluginId(String ownerPluginId) {
            this.appListItem.ownerPluginId = ownerPluginId;
            return this;
        }
    }

    public static class AppsList {
        public List<AppListItem> items = new ArrayList<>();
    }

    /**
     * Image data for an app: a hash (used by the UI as a version key for the image), whether a
     * real uploaded image exists, and the colour and pattern fallbacks.
     */
    public static class AppImageInfo {
        public long objectImgHash;
        public boolean isAppImg;
        public String defaultImgColor;
        public String imgColor;
        public Integer imgPattern;
        public Boolean showInitials;
    }

    /**
     * Detailed view of one app shared by the template page and the instance page;
     * enrichAppTemplateData fills the inherited fields from the manifest field, which must be set
     * first.
     */
    public static class AppTemplateData extends AppListItem {
        public AppManifest manifest;
        public long objectFullImgHash;
        public List<ProjectsService.HomepageProjectItem> instances = new ArrayList<>();
        public boolean canAdminOriginProjectKey;
        public long instanceImgHash;
        public long instanceBannerHash;
    }

    public static class AppTemplatePageData extends AppTemplateData {}

    /**
     * Instance page data. originExists tells whether the template project or plugin template is
     * still present, and obsolete whether the template has a newer version the instance has not
     * skipped.
     */
    public static class AppTemplateInstanceData extends AppTemplateData {
        public boolean originExists;
        public boolean obsolete;
        public String templateVersion;
        public String templateVersionNotes;
    }

    /**
     * Reads the boolean parameter dku.apps.designer.requireProjectAdmin, which defaults to true;
     * with the default the caller needs ADMIN on the project, otherwise WRITE_CONF is enough.
     */
    public static Privileges.ProjectLevelPrivilegeType minimumPermissionForSwitchingAppDesignerType() {
        return DKUApp.getParams().getBoolParam("dku.apps.designer.requireProjectAdmin", true)
                ? Privileges.ProjectLevelPrivilegeType.ADMIN
                : Privileges.ProjectLevelPrivilegeType.WRITE_CONF;
    }

    public static Privileges.ProjectLevelPrivilegeType minimumPermissionForEditingAppDesigner() {
        return Privileges.ProjectLevelPrivilegeType.WRITE_CONF;
    }

    /**
     * Message codes for app problems; getCode returns the enum constant name, so the code string
     * is exactly ERR_APP_BACKING_APPLICATION_RECIPE_NOT_INSTALLED.
     */
    public enum AppCodes implements InfoMessage.MessageCode {
        ERR_APP_BACKING_APPLICATION_RECIPE_NOT_INSTALLED("App backing application-as-recipe not installed or removed", InfoMessage.FixabilityCategory.MISSING_APP);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        AppCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    /**
     * The uploaded image hash is looked up under the APP type for this app id. A hash of 0 is
     * treated as no uploaded image, and a generated hash is used instead, so isAppImg is false in
     * that case. Colour and pattern fall back to values derived from the app id when the manifest
     * leaves them unset.
     */
    public AppImageInfo getAppImageInfo(AppManifest manifest) throws IOException {
        String appId = manifest.id;

        AppImageInfo appImageInfo = new AppImageInfo();
        appImageInfo.objectImgHash = imageService.getOriginalImgHash(null, "APP", appId);
        appImageInfo.isAppImg = appImageInfo.objectImgHash != 0L;
        if (!appImageInfo.isAppImg) {
            appImageInfo.objectImgHash = imageService.generateNewImgHash(null, "APP", appId);
        }
        appImageInfo.defaultImgColor = imageService.generateProjectColorAsHex(appId);
        appImageInfo.imgColor = manifest.imgColor;
        appImageInfo.imgPattern = manifest.imgPattern != null ? manifest.imgPattern : imageService.generateProjectPattern(appId);
        appImageInfo.showInitials = manifest.showInitials;
        return appImageInfo;
    }

    /**
     * Unlike getAppImageInfo, objectImgHash and imgPattern are left unset here. Instance
     * customizations override the manifest colour and initials flag only when they are non-null,
     * so a null customization keeps the template's value.
     */
    public AppImageInfo getAppInstanceImageInfo(AppManifest manifest) throws IOException {
        AppManifest.AppInstancesCustomizations instanceCustomizations = manifest.instanceCustomizations;

        AppImageInfo appImageInfo = new AppImageInfo();
        appImageInfo.isAppImg = imageService.getOriginalImgHash(null, "APP_INSTANCE", manifest.id) != 0L;
        appImageInfo.defaultImgColor = imageService.generateProjectColorAsHex(manifest.id);

        appImageInfo.imgColor = manifest.imgColor;
        appImageInfo.showInitials = manifest.showInitials;
        if (instanceCustomizations != null) {
            if (instanceCustomizations.imgColor != null) {
                appImageInfo.imgColor = instanceCustomizations.imgColor;
            }
            if (instanceCustomizations.showInitials != null) {
                appImageInfo.showInitials = instanceCustomizations.showInitials;
            }
        }

        return appImageInfo;
    }

    public String getAppInitials(AppManifest manifest) {
        return imageService.getProjectInitials(manifest.label);
    }

    /**
     * Runs once at startup. Each app is handled in its own try block, so one unreadable manifest
     * is logged and the remaining apps are still registered.
     */
    public void onApplicationEvent(DSSStartedEvent dssStartedEvent) {
        try {
            // The context from DSSAuthCtx.newNone() is passed to the listing; cannotExecuteApp
            // filters nothing when the context's auth source is NONE.
            for (AppListItem ali : listAppTemplates_NT(DSSAuthCtx.newNone()).items) {
                try {
                    AppManifest am = getAppTemplateManifest_NT(ali.appId);
                    // Only project-origin apps are registered here; plugin apps listed by the same
                    // call are skipped even if their manifest has recipe settings.
                    if (ali.origin == AppOrigin.PROJECT && am.useAsRecipeSettings != null) {
                        logger.info("Registering recipe-app " + ali.appId);
                        AppRecipeMeta arm = new AppRecipeMeta(ali.appId, am);
                        RecipeRegistry.register(arm);
                    }
                } catch (Exception e) {
                    logger.error("Failed to register recipe-app", e);  // Logger récupere la stack trace
                }
            }
        } catch (IOException | DKUSecurityException e) {
            logger.error("Failed to init apps service", e);
        }
    }

    /**
     * Builds one recipe description per app whose manifest sets useAsRecipeSettings, from both
     * project and plugin origins. The listing itself uses a newNone context, so the caller's
     * authCtx affects only hideComponent. Each failing app is logged and left out of the result.
     */
    public List<LoadedAppRecipeDesc> listAppRecipeDescs(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<LoadedAppRecipeDesc> ret = new ArrayList<>();
        for (AppListItem ali : listAppTemplates_T(DSSAuthCtx.newNone()).items) {
            try {
                // The unsafe variant reads the manifest without the logged-in user checks applied
                // by readObject.
                AppManifest am = getAppTemplateManifestUnsafe_T(ali.appId);
                if (am.useAsRecipeSettings != null) {
                    LoadedAppRecipeDesc desc  = new LoadedAppRecipeDesc();
                    desc.label = am.label;
                    desc.icon = am.useAsRecipeSettings.icon;
                    desc.category = am.useAsRecipeSettings.category;
                    if (am.useAsRecipeSettings.variablesEditionTile != null) {
                        desc.variablesEditionTile  = am.useAsRecipeSettings.variablesEditionTile;
                    } else {
                        // A manifest without a variables tile still yields a usable description
                        // with an empty ProjectVariablesTile.
                        desc.variablesEditionTile = new AppHomepageTile.ProjectVariablesTile();
                    }
                    // The recipe type is the app id behind a fixed prefix, so "PROJECT_SALES"
                    // becomes "App_PROJECT_SALES".
                    desc.recipeType = "App_" + ali.appId;
                    if (AppOrigin.fromAppId(ali.appId) == AppOrigin.PLUGIN) {
                        logger.debugV("App-as-recipe '%s' is defined by a plugin. Ensuring visibility settings are enforced.'", ali.appId);
                        String pluginId = customAppTemplatesService.getOwnerPluginId(ali.appId);
                        if (pluginId == null) {
                            logger.debugV("Unable to find the owner plugin id for app-as-recipe '%s'", ali.appId);
                        } else {
                            try {
                                // Hidden only for a user coming from the UI who lacks
                                // COMPONENTS_VIEWER on the owner plugin. A null context or any
                                // other auth source leaves it shown, and a security exception or
                                // Error during the check also leaves it shown.
                                desc.hideComponent = authCtx != null && authCtx.getAuthSource() == AuthCtx.AuthSource.USER_FROM_UI &&
                                    !permissionsService.hasPluginPrivilege(authCtx, pluginId, Privileges.PluginLevelPrivilegeType.COMPONENTS_VIEWER);
                            } catch (DKUSecurityException | Error e ) {
                                desc.hideComponent = false;
                            }
                        }
                    } else {
                        desc.hideComponent = false;
                    }
                    ret.add(desc);
                }
            } catch (Exception e) {
                logger.error("Failed to register recipe-app", e);  // Logger récupere la stack trace
            }
        }
        return ret;
    }

    /**
     * Passes a null context, so no permission filtering applies, and false for limited visibility,
     * so every readable active template is considered before recipe manifests are kept.
     */
    public List<AppManifest> listRecipeAppManifests_T() throws TransactionContextError, IOException, DKUSecurityException {
        return internalListAppTemplates_T(null, false).toRecipeAppManifests();
    }

    /**
     * A project counts as an active template when it is flagged APP_TEMPLATE and is either a
     * REGULAR project or has an active bundle. For example, an APP_TEMPLATE project of another
     * type with no active bundle is left out of template listings.
     */
    public boolean isActiveAppTemplate(TransactionRef t, SerializedProject sp) throws TransactionContextError, IOException {
        return sp.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE &&
                (sp.projectType == SerializedProject.ProjectType.REGULAR || CommonBundleUtils.hasActiveBundleInternal(t, sp.projectKey));
    }

    /**
     * Only the hash is filled; with no APPFULL image uploaded it stays whatever getOriginalImgHash
     * returns, with no generated fallback as in getAppImageInfo.
     */
    public AppImageInfo getAppFullImageInfo(AppManifest manifest) throws IOException {
        String appId = manifest.id;

        AppImageInfo appImageInfo = new AppImageInfo();
        appImageInfo.objectImgHash = imageService.getOriginalImgHash(null, "APPFULL", appId);
        return appImageInfo;
    }

    /**
     * The read transaction is opened here because listAppTemplates_T fetches it from
     * TransactionContext.
     */
    public AppsList listAppTemplates_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return listAppTemplates_T(authCtx);
        }
    }

    /**
     * Returns null, after logging, when the archive file is missing or lacks
     * project_config/app-manifest.json, and callers must handle that null. The ZipFile is closed
     * by try-with-resources once the manifest has been parsed.
     */
    private AppManifest getPluginAppManifest(String type) throws IOException {
        File archiveFile = customAppTemplatesService.getProjectArchive(type);
        if (!archiveFile.exists()) {
            logger.error("Project archive for plugin app " + type + " not found : " + archiveFile);
            return null;
        }
        try (ZipFile archive = new ZipFile(archiveFile)) {
            ZipEntry appManifestEntry = archive.getEntry("project_config/app-manifest.json");
            if (appManifestEntry == null) {
                logger.error("App manifest missing from plugin app's project archive : " + type);
                return null;
            }

            return enrichWithPluginInfo(type, JSON.parse(archive.getInputStream(appManifestEntry), AppManifest.class));
        }
    }

    /**
     * Override label, and recipe icon and category, with the ones from the plugin's loaded desc
     */
    private AppManifest enrichWithPluginInfo(String type, AppManifest manifest) {
        LoadedCustomAppTemplate customAppTemplate = customAppTemplatesService.getLoadedDescByElementType(type);
        // The id is forced to the template type whatever the archived manifest contains, so later
        // lookups by manifest.id reach the plugin template.
        manifest.id = type;
        if (customAppTemplate.desc != null && customAppTemplate.desc.meta != null) {
            // Empty values from the plugin descriptor never replace what the archived manifest
            // already holds.
            if (StringUtils.isNotEmpty(customAppTemplate.desc.meta.label)) {
                manifest.label = customAppTemplate.desc.meta.label;
            }
            if (manifest.useAsRecipeSettings != null) {
                if (StringUtils.isNotEmpty(customAppTemplate.desc.meta.icon)) {
                    manifest.useAsRecipeSettings.icon = customAppTemplate.desc.meta.icon;
                }
                if (StringUtils.isNotEmpty(customAppTemplate.desc.meta.category)) {
                    manifest.useAsRecipeSettings.category = customAppTemplate.desc.meta.category;
                }
            }
        }
        return manifest;
    }

    /**
     * Builds a template row with appVersion fixed to "N/A". An image lookup failure is logged and
     * the row is still returned with its image fields left at their defaults.
     */
    private AppListItemWithManifest buildAppListItemWithManifest(AppManifest manifest, AppOrigin origin) {
        AppListItem ali = new AppListItem();
        ali.appId = manifest.id;
        ali.appVersion = "N/A";
        ali.label = manifest.label;
        ali.shortDesc = manifest.shortDesc;
        ali.description = manifest.description;
        ali.tags = manifest.tags;
        ali.useAsRecipe = manifest.useAsRecipeSettings != null;
        ali.origin = origin;

        try {
            AppImageInfo imageInfo = getAppImageInfo(manifest);
            ali.objectImgHash = imageInfo.objectImgHash;
            ali.isAppImg = imageInfo.isAppImg;
            ali.imgColor = imageInfo.imgColor;
            ali.defaultImgColor = imageInfo.defaultImgColor;
            ali.imgPattern = imageInfo.imgPattern;
            ali.showInitials = imageInfo.showInitials;
        } catch (Exception e) {
            logger.error("Failed to get app image hash", e); // Logger récupère la stacktrace
        }

        return new AppListItemWithManifest(manifest, ali);
    }

    /**
     * Lists ids without any permission check: active template projects as PROJECT_ ids, then each
     * loaded plugin template's type. Needs an open read transaction.
     */
    public List<String> listAppIds_T() throws IOException, DKUSecurityException {
        List<String> appIds = Lists.newArrayList();
        TransactionRef t = TransactionContext.retrieveRead();
        for (SerializedProject sp : projectsService.listAllUnsafe()) {
            if (isActiveAppTemplate(t, sp)) {
                appIds.add(buildApplicationId(sp.projectKey));
            }
        }
        for (LoadedCustomAppTemplate customAppTemplate : customAppTemplatesService.list()) {
            appIds.add(customAppTemplate.getType());
        }
        return appIds;
    }

    public AppsList listAppTemplates_T(AuthCtx authCtx) throws IOException, DKUSecurityException {
        return listAppTemplates_T(authCtx, false, true);
    }

    /**
     * Starts from the templates visible to authCtx, then scans every project once to gather
     * per-app instance counts, owners and latest creation times, and attaches them to each fully
     * visible row. With includeAppsAsRecipe false, rows for recipe apps are dropped before the
     * statistics are attached.
     */
    public AppsList listAppTemplates_T(AuthCtx authCtx, boolean includeLimitedVisibility, boolean includeAppsAsRecipe) throws IOException, DKUSecurityException {
        AppsList ret = internalListAppTemplates_T(authCtx, includeLimitedVisibility).toAppsList();
        if (!includeAppsAsRecipe) {
            ret.items.removeIf(item -> item.useAsRecipe);
        }

        // All three maps are keyed by the instance's generatingAppId, which matches the
        // AppListItem appId of the template.
        Map<String, Integer> instanceCounts = Maps.newHashMap();
        Map<String, Set<String>> instanceOwners = Maps.newHashMap();
        Map<String, Long> instanceLastInstantiations = Maps.newHashMap();

        for (SerializedProject sp : projectsService.listAllUnsafe()) {
            // Instances with a blank generatingAppId are ignored. Instances of apps not present in
            // the result are still counted but never read.
            if (sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.isNotBlank(sp.generatingAppId)) {
                // Counts
                String appId = sp.generatingAppId;
                // For example, three instances generated from PROJECT_SALES leave instanceCounts
                // holding PROJECT_SALES mapped to 3.
                if (instanceCounts.containsKey(appId)) {
                    instanceCounts.put(appId, instanceCounts.get(appId) + 1);
                } else {
                    instanceCounts.put(appId, 1);
                }

                // Owners
                if (!instanceOwners.containsKey(appId)) {
                    instanceOwners.put(appId, new HashSet<>());
                }
                // A set, so an owner with several instances of the same app appears once.
                instanceOwners.get(appId).add(sp.owner);

                // Last inst
                if (sp.creationTag != null) {
                    long creationTime = sp.creationTag.getLastModifiedOn();
                    // Keeps the latest creation time; instances created at 100 and 250 leave 250,
                    // and an app with no creation tags has no entry and gets 0 below.
                    if (instanceLastInstantiations.getOrDefault(appId, 0l) < creationTime) {
                        instanceLastInstantiations.put(appId, creationTime);
                    }
                }
            }
        }

        for (AppListItem app : ret.items) {
            // Limited-visibility rows keep a count of 0 and a null owner list.
            if (app.onlyLimitedVisibility) continue;
            app.instanceCount = instanceCounts.getOrDefault(app.appId, 0);
            app.lastInstantiation = instanceLastInstantiations.getOrDefault(app.appId, 0l);

            // Owners are resolved to public users one by one; a login that cannot be resolved is
            // dropped without failing the listing.
            Set<String> owners = instanceOwners.getOrDefault(app.appId, new HashSet<>());
            app.instanceOwners = Lists.newArrayList();
            for (String login : owners) {
                try {
                    app.instanceOwners.add(usersService.getPublicUser(login));
                } catch (Exception e) {
                    // owners that cannot be resolved are skipped
                }
            }
        }

        return ret;
    }

    /**
     * Adds homepage statistics to an existing list and returns the same AppsList object with its
     * items replaced. Instances are counted only when the caller has READ_CONF on them, so
     * visibleInstanceCount can be lower than instanceCount.
     */
    public AppsList enrichAppListWithHomepageInfo_NT(AuthCtx authCtx, AppsList baseList) throws IOException, DKUSecurityException {
        Map<String, List<String>> visibleInstancesMap = new HashMap<>(); // Map appId -> visibleInstanceKeys[]

        // The project scan runs inside this read transaction; the timeline lookups below run after
        // it has been closed.
        try (Transaction t = transactionService.beginRead()) {
            for (SerializedProject sp : projectsService.listAllUnsafe()) {
                if (sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.isNotBlank(sp.generatingAppId)) {
                    String appId = sp.generatingAppId;
                    if (permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                        visibleInstancesMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(sp.projectKey);
                    }
                }
            }
        }

        // Fetched from the Spring context at call time rather than injected as a field.
        TimelinesService timelinesService = (TimelinesService) SpringUtils.getBean(TimelinesService.class);

        // Each fully visible row is replaced by a new AppListItemWithHomepageInfo copied from it;
        // limited-visibility rows are kept as the same base objects.
        baseList.items = baseList.items.stream().map(item -> {
            if (item.onlyLimitedVisibility) {
                // access request or unavailable item
                return item;
            }

            List<String> visibleInstances = visibleInstancesMap.getOrDefault(item.appId, Collections.emptyList());

            // -1 means no timeline entry was found and stays -1 when the app has no visible
            // instance.
            long lastCommit = -1;
            long lastCommitByMe = -1;

            // latest overall and latest by the current user
            for (String projectKey : visibleInstances) {
                // One lookup per visible instance returns the latest timeline item for the project
                // and the latest by the calling user; either side may be null.
                Pair<TimelineItem, TimelineItem> lastCommitInfo = timelinesService.getLatestForProjectAndLatestForProjectAndUser(projectKey, authCtx.getIdentifier());
                // Keeps the maximum over instances; times 500 and 800 from two instances give 800,
                // and a null item counts as -1.
                lastCommit = Math.max(lastCommit, lastCommitInfo.first == null ? -1L : lastCommitInfo.first.time);
                lastCommitByMe = Math.max(lastCommitByMe, lastCommitInfo.second == null ? -1L : lastCommitInfo.second.time);
            }

            return new AppListItemWithHomepageInfo(item, visibleInstances.size(), lastCommit, lastCommitByMe);
        }).collect(Collectors.toList());

        return baseList;
    }

    /**
     * Builds template rows with their manifests. Project templates are filtered by execute
     * permission, and plugin templates are listed without any permission check. A null authCtx
     * disables filtering.
     */
    private AppListWithManifest internalListAppTemplates_T(@Nullable AuthCtx authCtx, boolean includeLimitedVisibility) throws IOException, DKUSecurityException {
        AppListWithManifest ret = new AppListWithManifest();
        // Global app visibility and access-request modes are read once and reused for every
        // project.
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        TransactionRef t = TransactionContext.retrieveRead();
        for (SerializedProject sp : projectsService.listAllUnsafe()) {
            if (isActiveAppTemplate(t, sp)) {
                AppManifest manifest;
                try {
                    // An unreadable manifest is logged and that project is skipped rather than
                    // failing the whole listing.
                    manifest = getManifestFromProjectUnsafe_T(sp.projectKey);
                } catch (Exception e) {
                    logger.error("Unable to load app manifest of " + sp.projectKey, e);
                    continue;
                }
                boolean cannotExecuteApp = cannotExecuteApp(authCtx, manifest, sp);
                // A user lacking execute rights still sees the app only when
                // includeLimitedVisibility is true and isVisible allows it; the row is then marked
                // onlyLimitedVisibility.
                if (cannotExecuteApp && !(includeLimitedVisibility && isVisible(manifest, gs))) continue; // skip this app as template if they're no auth

                // The id is set only after the permission check and replaces whatever id the
                // stored manifest held.
                manifest.id = buildApplicationId(sp.projectKey);
                AppListItemWithManifest item = buildAppListItemWithManifest(manifest, AppOrigin.PROJECT)
                        .withOriginProjectKey(sp.projectKey);
                item.appListItem.onlyLimitedVisibility = cannotExecuteApp;
                item.appListItem.canRequestAccess = isAccessRequestsEnabled(manifest, gs);
                ret.add(item);
            }
        }

        // A missing archive yields a null manifest and the template is skipped. Only
        // IllegalArgumentException is caught here, so other failures abort the listing.
        for (LoadedCustomAppTemplate customAppTemplate : customAppTemplatesService.list()) {
            try {
                AppManifest manifest = getPluginAppManifest(customAppTemplate.getType());
                if (manifest != null) {
                    String ownerPluginId = customAppTemplatesService.getOwnerPluginId(manifest.id);
                    ret.add(buildAppListItemWithManifest(manifest, AppOrigin.PLUGIN).withOwnerPluginId(ownerPluginId));
                }
            } catch (IllegalArgumentException e) {
                logger.warnV(e, "Unable to get plugin app manifest for %s, maybe plugin was deleted?", customAppTemplate.getType());
            }
        }

        return ret;
    }

    /**
     * True only when all four conditions hold: a non-null context, an auth source other than NONE,
     * a manifest not open to EVERYBODY, and no EXECUTE_APP privilege on the project. For example,
     * a manifest open to EVERYBODY returns false for any user.
     */
    public boolean cannotExecuteApp(@Nullable AuthCtx authCtx, AppManifest manifest, SerializedProject sp) throws DKUSecurityException {
        return authCtx != null
                && authCtx.getAuthSource() != AuthCtx.AuthSource.NONE
                && manifest.instantiationPermission != AppManifest.AppInstantiationPermission.EVERYBODY
                && !permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP);
    }

    /**
     * Visible if the user can execute the app, or if limited visibility is requested and enabled
     * for this manifest.
     */
    public boolean isAppTemplateVisible(@Nullable AuthCtx authCtx, AppManifest manifest, boolean includeLimitedVisibility, GeneralSettingsDAO.GeneralSettings generalSettings, SerializedProject sp) throws DKUSecurityException {
        return !cannotExecuteApp(authCtx, manifest, sp) || (includeLimitedVisibility && isVisible(manifest, generalSettings));
    }

    public boolean appStillExists(String projectKey, String appId) throws IOException {
        // An app still exists if the originProjectKey still exists and is still a template OR if the plugin that defined the app-template still installed
        if (AppOrigin.fromAppId(appId) == AppOrigin.PROJECT) {
            // An explicit project key takes precedence; otherwise the key is derived from the app
            // id, which throws for ids without the PROJECT_ prefix.
            String originProjectKey = StringUtils.isNotBlank(projectKey) ? projectKey : getProjectKey(appId);
            SerializedProject project = projectsService.getOrNullUnsafe(originProjectKey);
            return project != null && project.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE;
        } else { // AppOrigin.PLUGIN
            return customAppTemplatesService.hasTemplate(appId);
        }
    }

    /**
     * Returns false for apps whose template project or plugin template is gone. Project apps use
     * isAppTemplateVisible with limited visibility included, and plugin apps are checked against
     * the owner plugin only for UI users.
     */
    public boolean isAppVisibleToUser(@Nullable AuthCtx authCtx, @Nullable String projectKey, String appId) throws IOException, DKUSecurityException {
        if (!appStillExists(projectKey, appId)) {
            return false;
        }

        if (AppOrigin.fromAppId(appId) == AppOrigin.PROJECT) {
            String originProjectKey = StringUtils.isNotBlank(projectKey) ? projectKey : getProjectKey(appId);
            SerializedProject project = projectsService.getOrNullUnsafe(originProjectKey);
            // Reads the manifest with readObject, so the reading user's access checks from the
            // transaction apply.
            AppManifest manifest = getAppTemplateManifestForProject_T(originProjectKey);
            return isAppTemplateVisible(authCtx, manifest, true, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN(), project);
        }

        // plugin visibility is only checked for a user coming from the UI, against the owner plugin's privileges
        if (authCtx != null && authCtx.getAuthSource() == AuthCtx.AuthSource.USER_FROM_UI) {
            String ownerPluginId = customAppTemplatesService.getOwnerPluginId(appId);
            // A blank owner plugin id makes the app visible; otherwise COMPONENTS_VIEWER on that
            // plugin is required.
            return !StringUtils.isNotBlank(ownerPluginId) || permissionsService.hasPluginPrivilege(
                authCtx,
                ownerPluginId,
                Privileges.PluginLevelPrivilegeType.COMPONENTS_VIEWER
            );
        }
        // Non-UI callers and a null context see plugin apps without any check.
        return true;
    }

    /**
     * Lists instance projects the caller has any access to, describing each with the manifest
     * stored in the instance project itself. Instances with no generatingAppId or an unreadable
     * manifest are skipped with a log.
     */
    public AppsList listAppInstances_T(AuthCtx authCtx) throws IOException, DKUSecurityException {
        AppsList ret = new AppsList();
        for (SerializedProject sp : projectsService.listAllUnsafe()) {
            if (sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                if (StringUtils.isBlank(sp.generatingAppId)) {
                    logger.warn("Project " + sp.projectKey + " is of app type APP_INSTANCE but has no generatingAppId, skipping");
                    continue;
                }
                if (!permissionsService.hasAnyProjectAccess(authCtx, sp.projectKey)) continue;

                AppManifest manifest;
                try {
                    manifest = getManifestFromProjectUnsafe_T(sp.projectKey);
                } catch (Exception e) {
                    logger.error("Unable to load app manifest of " + sp.projectKey, e);
                    continue;
                }

                // The instance manifest takes the template's app id so the image lookups below
                // resolve the template's images.
                manifest.id = sp.generatingAppId;
                AppListItem ali = new AppListItem();
                ali.appId = sp.generatingAppId;
                ali.appVersion = sp.generatingAppVersion;
                ali.label = manifest.label;
                ali.shortDesc = manifest.shortDesc;
                ali.description = manifest.description;
                ali.tags = manifest.tags;
                ali.origin = AppOrigin.fromAppId(sp.generatingAppId);
                ali.useAsRecipe = manifest.useAsRecipeSettings != null;

                if (ali.origin == AppOrigin.PROJECT) {
                    // getProjectKey strips PROJECT_ from the generating id, naming the template
                    // project, which may no longer exist.
                    ali.originProjectKey = getProjectKey(sp.generatingAppId);
                } else if (ali.origin == AppOrigin.PLUGIN) {
                    ali.ownerPluginId = customAppTemplatesService.getOwnerPluginId(sp.generatingAppId);
                }

                try {
                    AppImageInfo imageInfo = getAppImageInfo(manifest);
                    ali.objectImgHash = imageInfo.objectImgHash;
                    ali.isAppImg = imageInfo.isAppImg;
                    ali.imgColor = imageInfo.imgColor;
                    ali.defaultImgColor = imageInfo.defaultImgColor;
                    ali.imgPattern = imageInfo.imgPattern;
                    ali.showInitials = imageInfo.showInitials;
                } catch (Exception e) {
                    logger.error("Failed to get app image hash", e); // Logger récupère la stacktrace
                }
                ret.items.add(ali);
            }
        }
        return ret;
    }

    /**
     * Returns the first test instance of the app owned by the calling user, or an empty string
     * when there is none; callers test the result with isBlank.
     */
    public String getTestInstance_T(AuthCtx authCtx, String appId) throws IOException, DKUSecurityException {

        for (SerializedProject sp : projectsService.listAllUnsafe()) {
            if (!isTestAppInstance(sp) || StringUtils.isBlank(sp.generatingAppId)) {
                continue;
            }
            if (!StringUtils.equals(sp.generatingAppId, appId)) {
                continue;
            }

            // getAssociatedDSSUserMand is used to get the caller's login, and instances owned by
            // anyone else are skipped.
            if (!StringUtils.equals(sp.owner, authCtx.getAssociatedDSSUserMand())) {
                continue;
            }

            return sp.projectKey;
        }
        return "";
    }

    /**
     * Both conditions are required; an APP_INSTANCE with any other short description is a regular
     * instance.
     */
    public static boolean isTestAppInstance(SerializedProject sp) {
        return  sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE &&
                TEST_INSTANCE_SHORT_DESCRIPTION.equals(sp.shortDesc);
    }

    public AppTemplatePageData getAppTemplatePageData_NT(AuthCtx authCtx, String appId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            return getAppTemplatePageData_T(authCtx, appId);
        }
    }

    /**
     * Reads the template manifest with user checks, fills the shared fields through
     * enrichAppTemplateData, then collects the instances of this app that the caller can read.
     */
    public AppTemplatePageData getAppTemplatePageData_T(AuthCtx authCtx, String appId) throws Exception {
        AppTemplatePageData ret = new AppTemplatePageData();
        ret.appId = appId;
        ret.appVersion = "N/A";
        ret.manifest = getAppTemplateManifest_T(appId);
        ret.useAsRecipe = ret.manifest.useAsRecipeSettings != null;

        enrichAppTemplateData(authCtx, appId, ret);

        // Add instances
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        for (SerializedProject sp : projectsService.listAllUnsafe()) {
            if (sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE &&
                appId.equals(sp.generatingAppId)) {

                // The helper returns null for instances the caller may not see, and those are left
                // out.
                ProjectsService.HomepageProjectItem hp = projectsService.getProjectItemWithReadPermissionCheckFromProject(authCtx, sp, false, true, false, generalSettings);
                if (hp != null ) {
                    try {
                        AppManifest appInstanceManifest = getManifestFromProjectUnsafe_T(sp.projectKey);
                        // appInstanceManifest can be null if the instance project has no manifest file
                        if (appInstanceManifest != null) {
                            // Instances whose manifest has no version are shown as version "1"; a
                            // failure reading the version is logged and the instance is still
                            // listed.
                            hp.appInstanceVersion = appInstanceManifest.version != null ? appInstanceManifest.version : "1";
                        }
                    } catch (Exception e) {
                        logger.error("Failed to retrieve version for application instance " + hp.projectKey);
                    }
                    ret.instances.add(hp);
                }
            }
        }
        return ret;
    }

    /**
     * Loads the instance project (throwing if it is missing) and its own manifest, then compares
     * against the template manifest to decide whether the instance is out of date.
     */
    public AppTemplateInstanceData getAppInstanceData_T(AuthCtx authCtx, String projectKey) throws Exception {
        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        AppTemplateInstanceData ret = new AppTemplateInstanceData();
        ret.appId = sp.generatingAppId;
        ret.appVersion = sp.generatingAppVersion;
        ret.manifest = getAppInstanceManifestForProject_T(authCtx, projectKey);
        ret.useAsRecipe = ret.manifest.useAsRecipeSettings != null;

        enrichAppTemplateData(authCtx, ret.appId, ret);

        // check if obsolete
        AppOrigin origin = AppOrigin.fromAppId(ret.appId);
        if (origin == AppOrigin.PROJECT) {
            String originalProjectKey = getProjectKey(ret.appId);
            ret.originExists = projectsService.projectExists(originalProjectKey);

            if (ret.originExists) {
                try {
                    AppManifest originManifest = getAppTemplateManifestForProject_T(originalProjectKey);
                    if (originManifest != null) {
                        ret.templateVersion = originManifest.version;
                        ret.templateVersionNotes = originManifest.versionNotes;

                        // Obsolete when the template has a non-blank version that differs from the
                        // instance's and was not skipped. Template "3" with instance "2" and no
                        // skipped version gives true; the same with instanceSkippedVersion "3"
                        // gives false.
                        ret.obsolete = !StringUtils.isBlank(originManifest.version) &&
                                       !originManifest.version.equals(ret.manifest.version) &&
                                       ret.manifest != null &&
                                       (StringUtils.isBlank(ret.manifest.instanceSkippedVersion) ||
                                        !ret.manifest.instanceSkippedVersion.equals(originManifest.version));
                    }
                } catch (Exception e) {
                    logger.warn("Unable to retrieve version of the application template", e);
                }
            }
        } else if (origin == AppOrigin.PLUGIN) {
            // For plugin apps only existence is reported; no version comparison is made.
            ret.originExists = customAppTemplatesService.getLoadedDescByElementType(ret.appId) != null;
        }

        return ret;
    }

    /**
     * Each hash is fetched in its own try block, so a failure on one leaves the other intact and
     * the field at 0.
     */
    private void getAppInstanceImagesHashes(AppTemplateData ret) {
        try {
            ret.instanceImgHash = imageService.getOriginalImgHash(null, "APP_INSTANCE", ret.manifest.id);
        } catch (Exception e) {
            logger.error("Failed to get app instance image hash", e); // Logger récupère la stacktrace
        }

        try {
            ret.instanceBannerHash = imageService.getOriginalImgHash(null, "APP_BANNER", ret.manifest.id);
        } catch (Exception e) {
            logger.error("Failed to get app instance banner hash", e); // Logger récupère la stacktrace
        }
    }

    /**
     * Requires ret.manifest to be set already. Every lookup is wrapped separately, so a missing
     * origin project or image failure is logged and the remaining fields are still filled.
     */
    private void enrichAppTemplateData(AuthCtx authCtx, String appId, AppTemplateData ret) {
        ret.origin = AppOrigin.fromAppId(appId);
        if (ret.origin == AppOrigin.PROJECT) {
            ret.originProjectKey = getProjectKey(ret.appId);
            try {
                // Uses the project key derived from the app id, and checks WRITE_CONF via
                // minimumPermissionForEditingAppDesigner.
                ret.canAdminOriginProjectKey = permissionsService.hasProjectPrivilege(authCtx, ret.originProjectKey, minimumPermissionForEditingAppDesigner());
            } catch (Exception e) {
                logger.warn("Cannot check if user can edit app template, project may not exist anymore", e);
            }
        } else if (ret.origin == AppOrigin.PLUGIN) {
            ret.ownerPluginId = customAppTemplatesService.getOwnerPluginId(ret.appId);
        }
        ret.label = ret.manifest.label;
        ret.shortDesc = ret.manifest.shortDesc;
        ret.description = ret.manifest.description;
        ret.tags = ret.manifest.tags;

        try {
            AppImageInfo imageInfo = getAppImageInfo(ret.manifest);
            ret.objectImgHash = imageInfo.objectImgHash;
            ret.isAppImg = imageInfo.isAppImg;
            ret.imgColor = imageInfo.imgColor;
            ret.defaultImgColor = imageInfo.defaultImgColor;
            ret.imgPattern = imageInfo.imgPattern;
            ret.showInitials = imageInfo.showInitials;
        } catch (Exception e) {
            logger.error("Failed to get app image hash", e); // Logger récupère la stacktrace
        }

        try {
            getAppInstanceImagesHashes(ret);
        } catch (Exception e) {
            logger.error("Failed to get app instances image hashes", e); // Logger récupère la stacktrace
        }

        try {
            AppImageInfo imageInfo = getAppFullImageInfo(ret.manifest);
            ret.objectFullImgHash = imageInfo.objectImgHash;
        } catch (Exception e) {
            logger.error("Failed to get app full image hash", e); // Logger récupère la stacktrace
        }
    }

    /**
     * Resolves the global visibility mode against the manifest's own limitedVisibilityEnabled
     * setting; how the two combine is decided by resolveLocalSetting.
     */
    public boolean isVisible(AppManifest manifest, GeneralSettingsDAO.GeneralSettings generalSettings) {
        return generalSettings.appVisibility.visibilityMode.resolveLocalSetting(manifest.limitedVisibilityEnabled);
    }

    public boolean isAccessRequestsEnabled(AppManifest manifest, GeneralSettingsDAO.GeneralSettings generalSettings) {
        return generalSettings.appVisibility.accessRequestsMode.resolveLocalSetting(manifest.accessRequestsEnabled);
    }


    /**
     * Project apps require WRITE_CONF on the template project, enforced by checkPerm throwing;
     * plugin apps throw NotImplementedException.
     */
    public void checkEditPerm(AuthCtx authCtx, String appId) throws DKUSecurityException {
        switch (AppOrigin.fromAppId(appId)) {
            case PROJECT: {
                String projectKey = getProjectKey(appId);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                // user can admin the project so can administer the template
                break;
            }
            case PLUGIN:
                throw new NotImplementedException();
        }
    }

    /**
     * EVERYBODY short-circuits before the origin is examined. Otherwise a project app needs
     * EXECUTE_APP on its template project, which getMandatoryUnsafe loads and which must exist,
     * and plugin apps are allowed.
     */
    public boolean hasAppInstantiatePerm_T(AuthCtx authCtx, AppManifest manifest) throws IOException, DKUSecurityException {
        if (manifest.instantiationPermission == AppManifest.AppInstantiationPermission.EVERYBODY) {
            return true;
        }
        switch (AppOrigin.fromAppId(manifest.id)) {
            case PROJECT: {
                String originProjectKey = getProjectKey(manifest.id);
                SerializedProject sp = projectsService.getMandatoryUnsafe(originProjectKey);
                return permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP);
            }
            case PLUGIN:
                // all plugin app templates are considered instantiable
                return true;
        }
        // Reached only if the switch falls through; fromAppId already throws for unknown prefixes.
        throw new IllegalArgumentException("Unable to determine app origin from appId: " + manifest.id);

    }

    public void checkAppInstantiatePerm_T(AuthCtx authCtx, AppManifest manifest) throws IOException, DKUSecurityException {
        if (!hasAppInstantiatePerm_T(authCtx, manifest)) {
            throw new DKUSecurityException("User not allowed to instantiate app");
        }
    }

    /**
     * Reads the manifest with user checks first, so a missing or non-template project fails before
     * the permission check.
     */
    public void checkAppInstantiatePerm_T(AuthCtx authCtx, String appId) throws IOException, DKUSecurityException {
        AppManifest manifest = getAppTemplateManifest_T(appId);
        checkAppInstantiatePerm_T(authCtx, manifest);
    }

    public AppManifest getAppTemplateManifest_NT(String appId) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            return getAppTemplateManifest_T(appId);
        }
    }

    public AppManifest getAppTemplateManifest_T(String appId) throws IOException {
        return getAppTemplateManifest_T(appId, false);
    }

    public AppManifest getAppTemplateManifestUnsafe_T(String appId) throws IOException {
        return getAppTemplateManifest_T(appId, true);
    }

    /*
     * unsafe reads the manifest without the logged-in user checks
     */
    private AppManifest getAppTemplateManifest_T(String appId, boolean unsafe) throws IOException {
        // Needs an open read transaction on the current thread. The unsafe flag selects
        // readObjectUnsafe, which skips the logged-in user checks.
        TransactionRef t = TransactionContext.retrieveRead();

        switch (AppOrigin.fromAppId(appId)) {
            case PROJECT: {
                String templateProjectKey = getProjectKey(appId);

                SerializedProject sp = projectsService.getOrNullUnsafe(templateProjectKey);
                if (sp == null) {
                    // A missing project raises NotFoundException, while an existing project that
                    // is not a template raises IllegalArgumentException.
                    throw new NotFoundException("The project " + templateProjectKey + " providing the app template doesn't exist");
                }
                if (sp.projectAppType != SerializedProject.ProjectAppType.APP_TEMPLATE) {
                    throw new IllegalArgumentException("The project " + templateProjectKey + " is not an app template");
                }

                RelFile manifestFile = new RelFile("projects", sp.projectKey, "app-manifest.json");
                AppManifest manifest = unsafe ? t.readObjectUnsafe(manifestFile, AppManifest.class)
                        : t.readObject(manifestFile, AppManifest.class);
                // The stored file does not decide the id; it is reset to the requested app id.
                manifest.id = appId;
                return manifest;
            }
            case PLUGIN:
                // Can return null when the plugin archive or its manifest entry is missing.
                return getPluginAppManifest(appId);
        }

        throw new IllegalStateException("AppId not recognized: " + appId);
    }

    public AppManifest getAppTemplateManifestForProject_NT(String projectKey) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            return getAppTemplateManifestForProject_T(projectKey);
        }
    }

    /**
     * Template projects, and other projects with a setup section, are expected to carry an
     * app-manifest.json.
     */
    private boolean hasManifest(SerializedProject sp) {
        return sp.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE
                || sp.hasSetupSection;
    }

    public AppManifest getAppTemplateManifestForProject_T(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        // Evaluated only when assertions are enabled; otherwise the read below proceeds
        // regardless.
        assert(hasManifest(sp));
        AppManifest manifest =  t.readObject(new RelFile("projects", sp.projectKey, "app-manifest.json"), AppManifest.class);
        manifest.id = buildApplicationId(projectKey);
        return manifest;
    }

    /**
     * Returns null for a missing project or a project that is not an APP_TEMPLATE, instead of
     * throwing as the variant above does.
     */
    public AppManifest getAppTemplateManifestOrNullForProject_T(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        SerializedProject sp = projectsService.getOrNullUnsafe(projectKey);
        if (sp != null && SerializedProject.ProjectAppType.APP_TEMPLATE.equals(sp.projectAppType)) {
            AppManifest manifest =  t.readObject(new RelFile("projects", sp.projectKey, "app-manifest.json"), AppManifest.class);
            manifest.id = buildApplicationId(projectKey);
            return manifest;
        }
        return null;
    }

    /**
     * Checks only that the file exists; the project's app type is not consulted.
     */
    public boolean hasAppTemplateManifestFile_T(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile manifestFile = new RelFile("projects", projectKey, "app-manifest.json");
        return t.isFile(manifestFile);
    }

    public AppManifest getAppInstanceManifestForProject_NT(AuthCtx authCtx, String projectKey) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            return getAppInstanceManifestForProject_T(authCtx, projectKey);
        }
    }

    public AppManifest getAppInstanceManifestForProject_T(AuthCtx authCtx, String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        assert(sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE ||
               sp.hasSetupSection);
        AppManifest manifest =  t.readObject(new RelFile("projects", sp.projectKey, "app-manifest.json"), AppManifest.class);
        // The id is the template's app id recorded on the instance, not an id built from this
        // project's key.
        manifest.id = sp.generatingAppId;
        return manifest;
    }

    /**
     * Collects the image ids still referenced by image tiles and lets imageService remove stored
     * tile images not in that set. Any failure is logged and swallowed so saving a manifest is not
     * blocked.
     */
    public void cleanupAppImageTiles(String projectKey, AppManifest appManifest) {
        try {
            Set<String> activeImageIds = new HashSet<>();
            if (appManifest.homepageSections != null) {
                for (AppManifest.AppHomepageSection section : appManifest.homepageSections) {
                    // Sections without tiles contribute nothing.
                    if (section.tiles == null) continue;

                    for (AppHomepageTile tile : section.tiles) {
                        if (tile instanceof AppHomepageTile.ImageDisplayTile imageTile &&
                            StringUtils.isNotBlank(imageTile.imageId)) {
                            activeImageIds.add(imageTile.imageId);
                        }
                    }
                }
            }

            imageService.cleanupAppImageTiles(projectKey, activeImageIds);
        } catch (Exception e) {
            logger.warn("Failed to cleanup unused app images for project " + projectKey, e);
        }
    }

    public void saveAppTemplateManifestForProject(String projectKey, AppManifest appManifest) throws IOException, DKUSecurityException {
        saveAppTemplateManifestForProject(projectKey, appManifest, false);
    }

    /* When isFromTrustedSource is set, the permission checks on code in the manifest are skipped */
    public void saveAppTemplateManifestForProject(String projectKey, AppManifest appManifest, boolean isFromTrustedSource) throws IOException, DKUSecurityException {
        // Needs an open write transaction. Unless the source flag is set, the code checks in the
        // manifest run first and throw before anything is written.
        RWTransactionRef rwt = TransactionContext.retrieveWrite();

        if (!isFromTrustedSource) {
            /* Forbid creation of recipe with custom codes
               if user doesn't have 'may develop plugin'
             */

            boolean mayDevelopPlugins = ((DSSAuthCtx) rwt.getUser()).getPermissions().mayDevelopPlugins();
            // Two separate permissions: plugin development for code in variable tiles, and
            // isSafeCodeAllowed for inline Python in Run Code tiles.
            boolean mayWritePreferablySafeCode = rwt.getUser().isSafeCodeAllowed();
            // Code in the recipe variables tile is rejected for users without plugin development
            // rights.
            if (!mayDevelopPlugins && (appManifest.useAsRecipeSettings != null) && hasCode(appManifest.useAsRecipeSettings.variablesEditionTile)) {
                throw new DKUSecurityException("Using a custom UI with code in the Recipe Definition section requires at least 'may develop plugins' permission.");
            }

            // forbid code in tiles
            for (AppManifest.AppHomepageSection section : appManifest.homepageSections) {
                for (AppHomepageTile tile : section.tiles) {
                    if (!mayDevelopPlugins &&
                            tile instanceof AppHomepageTile.ProjectVariablesTile typedTile &&
                            hasCode(typedTile)) {
                        throw new DKUSecurityException("Using a custom UI with code in a 'edit project variables' tile requires at least 'may develop plugins' permission");
                    }
                    // A Run Code tile with blank code is accepted for any user; only non-blank
                    // code needs the permission.
                    if (!mayWritePreferablySafeCode
                            && tile instanceof AppHomepageTile.RunInlinePythonTile pythonTile
                            && StringUtils.isNotBlank(pythonTile.code)) {
                        throw new DKUSecurityException("Adding code in the 'Run Code' tile requires at least the write safe code permission.");
                    }
                }
            }
        }

        // The manifest is written inside the caller's transaction and only becomes visible once
        // that transaction commits.
        rwt.writeObject(new RelFile("projects", projectKey, "app-manifest.json"), appManifest);
        if (AppManifest.AppInstantiationPermission.EVERYBODY == appManifest.instantiationPermission) {
            // Pending access requests are approved only after commit, so a rolled-back save
            // approves nothing; an SQL failure is logged.
            rwt.onPostCommit(() -> {
                try {
                    requestsService.approveRequestsForApplication_NT(projectKey, appManifest.id);
                } catch (SQLException e) {
                    logger.warn("Failed to close related requests for application " + projectKey, e);
                }
            });
        }

        logger.info("Saving App Template manifest " + JSON.log(appManifest));

        // The registry key is rebuilt from the project key, not taken from appManifest.id.
        String appId = AppsService.buildApplicationId(projectKey);

        AppRecipeMeta arm = new AppRecipeMeta(appId, appManifest);
        // Registry state follows the saved manifest: present recipe settings register the app,
        // absent ones remove it.
        if (appManifest.useAsRecipeSettings != null ) {
            logger.info("Updating app-recipe " + appId);
            RecipeRegistry.register(arm);
        } else {
            logger.info("Updating app-recipe " + appId);
            RecipeRegistry.deregister(arm);
        }

        cleanupAppImageTiles(projectKey, appManifest);
    }

    public static class ManifestCreationSettings {
        public boolean useAsRecipe;
    }

    /**
     * Does nothing when the project already has a manifest. Otherwise a default label and
     * description are written and a MANIFEST_CREATE event is queued for after the transaction.
     */
    public void appTemplatify_T(SerializedProject sp) throws IOException, DKUSecurityException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        if (!t.exists(new RelFile("projects", sp.projectKey, "app-manifest.json"))) {
            AppManifest manifest = new AppManifest();
            manifest.label = sp.name;
            // The creator's display name comes from the transaction user's associated login.
            manifest.shortDesc = ProjectsService.generateDefaultDescription("template", sp.name, usersService.getPublicUser(t.getUser().getAssociatedDSSUser()).displayName);

            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, sp.projectKey, buildApplicationId(sp.projectKey), t.getUser(), TaggableObjectChangedEvent.ActionType.MANIFEST_CREATE));
            saveAppTemplateManifestForProject(sp.projectKey, manifest);
        }
    }

    /**
     * Unlike the overload above, this always writes a fresh manifest, replacing any existing one.
     * With useAsRecipe it adds three sample parameters, a string, an int and a select with two
     * choices, to the recipe variables tile.
     */
    public void appTemplatify_T(SerializedProject sp, ManifestCreationSettings settings) throws IOException, DKUSecurityException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AppManifest manifest = new AppManifest();
        manifest.label = sp.name;
        manifest.shortDesc = ProjectsService.generateDefaultDescription("template", sp.name, usersService.getPublicUser(t.getUser().getAssociatedDSSUser()).displayName);

        if (settings.useAsRecipe) {
            manifest.useAsRecipeSettings = new AppManifest.AppUseAsRecipeSettings();

            ParamDesc stringParam = new ParamDesc("variable1", ParamDesc.Type.STRING);
            stringParam.label = "nice label in the form";
            stringParam.description = "Help text for the variable";

            manifest.useAsRecipeSettings.variablesEditionTile.params.add(stringParam);

            ParamDesc intParam = new ParamDesc("variable2", ParamDesc.Type.INT);
            intParam.label = "another label";
            manifest.useAsRecipeSettings.variablesEditionTile.params.add(intParam);

            ParamDesc selectParam = new ParamDesc("variable3", ParamDesc.Type.SELECT);
            selectParam.label = "some selector";
            selectParam.selectChoices = Lists.newArrayList(
                new ParamDesc.SelectChoice().withValue("val1").withLabel("First"),
                new ParamDesc.SelectChoice().withValue("val2").withLabel("Second")
            );

            manifest.useAsRecipeSettings.variablesEditionTile.params.add(selectParam);
        }

        saveAppTemplateManifestForProject(sp.projectKey, manifest);
    }

    /**
     * Reads the current manifest only to build the registry entry to remove; an IOException is
     * logged and the project is left registered.
     */
    public void unAppTemplatify_T(SerializedProject sp) {
        try {
            TransactionRef t = TransactionContext.retrieveRead();
            AppManifest appManifest = t.readObjectUnsafe(new RelFile("projects", sp.projectKey, "app-manifest.json"), AppManifest.class);
            String appId = AppsService.buildApplicationId(sp.projectKey);
            AppRecipeMeta arm = new AppRecipeMeta(appId, appManifest);
            RecipeRegistry.deregister(arm);
        } catch (IOException e ) {
            logger.warn("Failed to cleanup state of app_template", e);
        }

    }

    /**
     * Writes an empty manifest through the normal save path, so the code checks and recipe
     * deregistration apply.
     */
    public void createManifestForSetupSection_T(SerializedProject sp) throws IOException, DKUSecurityException {
        AppManifest manifest = new AppManifest();
        saveAppTemplateManifestForProject(sp.projectKey, manifest);
    }

    /**
     * Like getManifestFromProjectUnsafe_T but also sets the PROJECT_ id when a manifest was read.
     */
    public AppManifest getManifestFromProjectUnsafeWithId_T(String projectKey) throws IOException {
        AppManifest appManifest = getManifestFromProjectUnsafe_T(projectKey);
        if (appManifest != null) {
            appManifest.id = buildApplicationId(projectKey);
        }

        return appManifest;
    }

    /**
     * Reads without user checks and does not look at the project's app type; callers check the
     * result for null.
     */
    public AppManifest getManifestFromProjectUnsafe_T(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.readObjectUnsafe(new RelFile("projects", projectKey, "app-manifest.json"), AppManifest.class);
    }

    /**
     * Read, change and write happen in the caller's write transaction. Storing the template
     * version here makes getAppInstanceData_T stop reporting that version as obsolete.
     */
    public void skipInstanceUpdate_T(String projectKey, String versionToSkip) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile appManifestFile = new RelFile("projects", projectKey, "app-manifest.json");
        AppManifest manifest = t.readObject(appManifestFile, AppManifest.class);
        manifest.instanceSkippedVersion = versionToSkip;
        t.writeObject(appManifestFile, manifest);
    }

    /**
     * Request body for creating an instance; every field is optional.
     */
    @PartOfPublicAPI
    public static class AppInstantiationRequest {
        public @Nullable String targetProjectKey;
        public @Nullable String targetProjectName;
        public @Nullable String appInstanceCreatorFullId;
        public @Nullable JsonObject variables;
        public boolean isTemporaryAppInstance;
    }

    /**
     * Outcome of an instantiation. done is true only after a successful import, and deleted
     * reports whether the previous instance was removed when recreating.
     */
    @PartOfPublicAPI
    public static class AppInstantiationResult extends InfoMessage.InfoMessages {
        public String projectKey;
        public String targetProjectKey;
        public boolean done;
        public boolean deleted;
    }

    /**
     * Internal instantiation settings; the target key is required. The variables object is
     * mutable, so callers may add entries after construction.
     */
    public static class AppInstantiationParams {
        public final @NonNull String targetProjectKey;

        public final @Nullable String targetProjectName;
        public final @Nullable String targetProjectDescription;
        public final @Nullable String creatorFullId;
        public final @NonNull JsonObject variables;
        public final @Nullable List<SerializedProject.PermissionItem> targetProjectPermissions;
        public boolean isTemporaryAppInstance;

        /**
         * Defaults to an empty variables object, no permission override and a non-temporary
         * instance.
         */
        public AppInstantiationParams(@NonNull String targetProjectKey, @Nullable String targetProjectName, @Nullable String targetProjectDescription, @Nullable String creatorFullId) {
            this(targetProjectKey, targetProjectName, targetProjectDescription, creatorFullId, new JsonObject(), null, false);
        }

        public AppInstantiationParams(@NonNull String targetProjectKey, @Nullable String targetProjectName, @Nullable String targetProjectDescription, @Nullable String creatorFullId, @NonNull JsonObject variables, boolean isTemporaryAppInstance) {
            this(targetProjectKey, targetProjectName, targetProjectDescription, creatorFullId, variables, null, isTemporaryAppInstance);
        }

        public AppInstantiationParams(@NonNull String targetProjectKey, @Nullable String targetProjectName, @Nullable String targetProjectDescription, @Nullable String creatorFullId, @NonNull JsonObject variables, @Nullable List<SerializedProject.PermissionItem> targetProjectPermissions, boolean isTemporaryAppInstance) {
            this.targetProjectKey = targetProjectKey;
            this.targetProjectName = targetProjectName;
            this.targetProjectDescription = targetProjectDescription;
            this.creatorFullId = creatorFullId;
            this.variables = variables;
            this.targetProjectPermissions = targetProjectPermissions;
            this.isTemporaryAppInstance = isTemporaryAppInstance;
        }
    }

    /**
     * Wraps the work in a future thread and returns its response at once; the instantiation runs
     * in the background under authCtx.
     */
    public FutureResponse<AppInstantiationResult> startInstantiate_NT(AuthCtx authCtx, String appId, @NonNull AppInstantiationParams appInstantiationParams, boolean deleteExisting, boolean testInstance) throws Exception {
        AppInstantiationFutureThread aift = new AppInstantiationFutureThread(authCtx, appId, appInstantiationParams, deleteExisting, testInstance);
        return futureService.runFuture(aift, 0, new TypeToken<FutureResponse<AppInstantiationResult>>() { });
    }

    /**
     * Background job for one instantiation. It optionally deletes the existing target project
     * first, then loads the template page data and calls doInstantiate.
     */
    private class AppInstantiationFutureThread extends SimpleFutureThread<AppInstantiationResult> {
        private final String appId;
        private final String targetProjectKey;
        private final @NonNull AppInstantiationParams appInstantiationParams;
        private final boolean deleteExisting;
        private final boolean testInstance;

        public AppInstantiationFutureThread(AuthCtx user, String appId, AppInstantiationParams appInstantiationParams, boolean deleteExisting, boolean testInstance) {
            super(user);

            this.appId = appId;
            this.appInstantiationParams = appInstantiationParams;
            this.targetProjectKey = appInstantiationParams.targetProjectKey;
            this.deleteExisting = deleteExisting;
            this.testInstance = testInstance;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "instantiate-app";
            fp.displayName = "Instantiate app " + appId + " to project " + targetProjectKey;
            return fp;
        }

        @Override
        public AppInstantiationResult compute() throws Exception {
            // The progress state pushed here is popped when the try block exits.
            if (deleteExisting) {
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting existing instance")) {
                    AppsService.logger.infoV("Recreating application instance %s. Step 1/2: delete existing instance", targetProjectKey);
                    InfoMessage.InfoMessages deleteResult = AppsService.this.projectsService.projectDeletionAttempt(getOwner(), targetProjectKey, true, true, true, false, testInstance);
                    AppInstantiationResult result = new AppInstantiationResult();
                    result.mergeFrom(deleteResult);
                    result.deleted = deleteResult.success;

                    // A failed deletion with fatal messages stops here. A successful deletion with
                    // fatal messages continues unless dku.ignore.fatalOnAppInstanceDelete is set
                    // to false. A failed deletion without fatal messages continues. When the flow
                    // continues, the deletion messages are not carried into the returned result.
                    if (!deleteResult.success && deleteResult.anyFatal()) {
                        return result; // EarlyReturn
                    } else if (deleteResult.success && deleteResult.anyFatal() && !DKUApp.getParams().getBoolParam("dku.ignore.fatalOnAppInstanceDelete", true)) {
                        return result; // EarlyReturn
                    }
                }
                AppsService.logger.infoV("Recreating application instance %s. Step 2/2: instantiate new instance", targetProjectKey);
            }

            // Page data is loaded in a new read transaction under the thread owner; the manifest
            // is read with that owner's checks.
            AppTemplatePageData apd = AppsService.this.getAppTemplatePageData_NT(owner, appId);
            return AppsService.this.doInstantiate(owner, apd, appInstantiationParams, testInstance);
        }
    }

    /**
     * Produces a zip for the template (a fresh export for project apps, the packaged archive for
     * plugin apps) plus remapping settings, then imports it into the target project. A missing
     * plugin archive makes it return null rather than a result.
     */
    private AppInstantiationResult doInstantiate(AuthCtx authCtx, AppTemplatePageData appPageData, @NonNull AppInstantiationParams appInstantiationParams, boolean testInstance) throws Exception {
        AppInstantiationResult result = new AppInstantiationResult();
        result.targetProjectKey = appInstantiationParams.targetProjectKey;

        assert (appPageData.appId != null);

        // One random id names the temporary archive and is recorded as the export id.
        String instantiationImportId = SecretKeyGenerator.generate(12);
        // Plugin apps skip the export, so their progress uses a smaller step total.
        int numberOfSteps = 21;
        if (appPageData.origin != AppOrigin.PROJECT) {
            numberOfSteps = 2;
        }
        try (FutureProgress.AutocloseableFutureProgressState fut = FutureProgress.pushAutoCloseableState("Building export", numberOfSteps, FutureProgressState.StateUnit.NONE)) {
            File appArchive = null;
            ProjectRemappingSettings remapping = null;

            switch (appPageData.origin) {
                case PROJECT:
                    result.projectKey = appPageData.originProjectKey;
                    appArchive = DSSTempUtils.getTempFileWithSpecificName("app-instantiate", instantiationImportId, "zip");
                    DKUFileUtils.mkdirsParent(appArchive);
                    // Temporary instances never carry the git repository; this changes the
                    // manifest object held in the page data for this run only.
                    if (appPageData.manifest != null && appInstantiationParams.isTemporaryAppInstance) {
                        appPageData.manifest.projectExportManifest.exportGitRepository = false;
                    }
                    ProjectImportExportController.ProjectExportResult exportResult = exportProjectAccordingToManifest(authCtx, appPageData.originProjectKey, appPageData.manifest, instantiationImportId, appArchive);
                    logger.info("Export returned : " + JSON.prettyLog(exportResult));

                    try (Transaction t = transactionService.beginRead()) {
                        SerializedProject sp = projectsService.getMandatoryUnsafe(appPageData.originProjectKey);
                        // Remapping is taken from the template's bundle container settings only on
                        // a DESIGN node. deepCopy means later changes to the remapping do not
                        // touch the project's stored settings.
                        if (sp.bundleContainerSettings != null && ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN) {
                            remapping = (ProjectRemappingSettings) JSON.deepCopy(sp.bundleContainerSettings.remapping);
                        }
                    }
                    break;
                case PLUGIN: {
                    LoadedCustomAppTemplate loadedDesc = customAppTemplatesService.getLoadedDescByElementType(appPageData.appId);
                    appArchive = customAppTemplatesService.getProjectArchive(appPageData.appId);
                    if (!appArchive.exists()) {
                        logger.error("Project archive for plugin app " + appPageData.appId + " not found : " + appArchive);
                        return null;
                    }
                    PluginSettings pluginSettings = new PluginSettingsResolver(authCtx, null).getAndMergePluginSettings(loadedDesc.ownerPluginId);
                    // If several app template settings share the name, the last match wins; no
                    // match leaves remapping null.
                    for (AppTemplateSettings appTemplateSettings : pluginSettings.appTemplates) {
                        if (appTemplateSettings.name.equals(loadedDesc.id)) {
                            remapping = (ProjectRemappingSettings) JSON.deepCopy(appTemplateSettings.remapping);
                        }
                    }
                    break;
                }
            }
            // Only the exported temporary zip is deleted after import; the plugin's packaged
            // archive is kept.
            boolean cleanupArchive = (appPageData.origin == AppOrigin.PROJECT);

            importAppProject(authCtx, appPageData, remapping, appInstantiationParams, result, appArchive, cleanupArchive, testInstance);
            FutureProgress.incrementState(1);

            // Cleanup timeline after app instantiation
            timelinesDAO.clearForProject(appInstantiationParams.targetProjectKey);
        }
        return result;
    }

    /**
     * Maps the manifest's export section to exporter options, exports originProjectKey into
     * appArchive, and stamps the result with the project key and import id.
     */
    public ProjectImportExportController.ProjectExportResult exportProjectAccordingToManifest(AuthCtx authCtx, String originProjectKey, AppManifest manifest, String instantiationImportId, File appArchive) throws IOException, Exception {
        ProjectExportOptions exportOptions = makeExportOptions(manifest);
        logger.infoV("Starting export: %s", JSON.prettyLog(exportOptions));
        ProjectExporter peo = new ProjectExporter(authCtx, exportOptions, originProjectKey, appArchive);
        ProjectImportExportController.ProjectExportResult per = peo.export(false);
        per.projectKey = originProjectKey;
        per.exportId = instantiationImportId;
        per.summarize();
        return per;

    }

    /**
     * Imports the archive as a new project under the target key, using hooks to turn it into an
     * instance and write its variables. On success it invalidates the flow graph cache and
     * publishes PROJECT_CREATE; on failure it copies the import messages into result.
     */
    private void importAppProject(AuthCtx authCtx, final AppTemplatePageData appPageData, ProjectRemappingSettings remapping, @NonNull AppInstantiationParams appInstantiationParams, AppInstantiationResult result, File appArchive, boolean cleanupArchive, boolean testInstance) throws Exception {
        ProjectImporter.ProjectImportSettings projectImportSettings = new ProjectImporter.ProjectImportSettings();
        projectImportSettings.targetProjectKey = appInstantiationParams.targetProjectKey;
        projectImportSettings.importType = TaggingService.DEFAULT_TAG.APP_INSTANTIATION.name;
        // A null remapping becomes an empty ProjectRemappingSettings so the importer always
        // receives settings.
        projectImportSettings.remapping = remapping == null ? new ProjectRemappingSettings() : remapping;
        // Instances are placed in the app instances folder, which this call ensures exists.
        projectImportSettings.targetProjectFolderId = projectFoldersService.ensureAppInstancesFolder(authCtx);

        logger.infoV("Starting import: %s", JSON.prettyLog(projectImportSettings));

        // Hook order follows ProjectImporter: fixup of the unzipped files, then preSaveHook before
        // the project is saved and postSaveHook after it.
        ProjectImporter pi = new ProjectImporter(authCtx, appArchive, projectImportSettings) {
            @Override
            protected void fixupUnzippedProject(File importSourceDirectory) throws IOException {
                // Only on an automation node and only for plugin apps, an active-bundle.json is
                // written into the unzipped project so it is treated as having an active bundle.
                if (ApplicationConfigurator.isAutomation() && appPageData.origin == AppOrigin.PLUGIN) {
                    // inject an active-bundle.json marking the plugin project as having an active bundle
                    File activeBundleFile = new File(new File(importSourceDirectory, "project_config"), "active-bundle.json");
                    ActiveBundleState abs = new ActiveBundleState();
                    abs.activatedOn = DKUDateUtils.isoFormatLocalNow();
                    abs.bundleId = "plugin";
                    JSON.prettyToFile(abs, activeBundleFile);
                }
            }
            @Override
            protected void adjustRunAsUsers() throws IOException {
                // Delegates with a fresh StashedLocalConfig and three true flags instead of the
                // base behaviour.
                super.adjustRunAsUsers(new ProjectImporterBase.StashedLocalConfig(), true, true, true);
            }

            @Override
            protected void preSaveHook(SerializedProject sp) throws IOException {
                // The instance fields are set before the base hook runs, so the base hook sees the
                // project already flagged APP_INSTANCE.
                switchProjectTypeToAppInstance(sp, appPageData, appInstantiationParams.targetProjectName, appInstantiationParams.targetProjectDescription, appInstantiationParams.creatorFullId, testInstance);

                // explicit target permissions replace the imported ones
                if (appInstantiationParams.targetProjectPermissions != null) {
                    sp.permissions = appInstantiationParams.targetProjectPermissions;
                }

                super.preSaveHook(sp);
            }

            @Override
            protected void postSaveHook() throws IOException {
                // Runs in the importer's write transaction, after the project is saved, so
                // localvariables.json can be written under the new key.
                RWTransactionRef t = TransactionContext.retrieveWrite();
                enrichAppInstanceVariables(appInstantiationParams.variables, appPageData.manifest, t);
                super.postSaveHook();
            }

            // Description priority: an explicit description, then the test-instance marker, then a
            // generated sentence naming the app label and the importing user.
            private void switchProjectTypeToAppInstance(SerializedProject sp, final AppTemplatePageData appPageData, String targetProjectLabel, @Nullable String targetProjectDescription, @Nullable String appInstanceCreatorFullId, boolean testInstance) throws IOException {
                sp.name = targetProjectLabel;

                sp.projectAppType = SerializedProject.ProjectAppType.APP_INSTANCE;
                sp.generatingAppId = appPageData.appId;
                sp.generatingAppVersion = appPageData.appVersion;
                // Without an explicit creator id the app id is recorded as the creator.
                sp.appInstanceCreatorFullId = Optional.ofNullable(appInstanceCreatorFullId).orElse(appPageData.appId);
                if (StringUtils.isNotBlank(targetProjectDescription)) {
                    sp.shortDesc = targetProjectDescription;
                } else if (testInstance) {
                    sp.shortDesc = TEST_INSTANCE_SHORT_DESCRIPTION;
                } else {
                    sp.shortDesc = ProjectsService.generateDefaultDescription("This is an %s *%s* which was created by %s on %s", "instance of application", appPageData.manifest.label, AppsService.this.usersService.getPublicUser(this.authCtx.getAssociatedDSSUser()).displayName);
                }
                // Temporary instances are flagged and switched to explicit git commit mode.
                if (appInstantiationParams.isTemporaryAppInstance) {
                    sp.isTemporaryAppInstance = true;
                    sp.settings.gitCommitMode = IProjectCommitModeService.ProjectCommitMode.ALL_EXPLICIT;
                }
            }

            private void enrichAppInstanceVariables(JsonObject variables, AppManifest manifest, RWTransactionRef t) throws IOException {
                // insert all given variables into project local variables
                RelFile rf = new RelFile("projects", targetProjectKey, "localvariables.json");
                // Starts from the variables already in the imported project, so imported values
                // survive unless overridden below.
                JsonObject localVariables = t.readObjectDefault(rf, JsonObject.class);

                // Request variables replace same-named imported ones; for example an imported
                // region "EU" and a requested region "US" leave "US".
                for (String k : variables.keySet()) {
                    localVariables.add(k, variables.get(k));
                }

                // add projectRandomKey to project local variable if it doesn't exist yet
                if (!variables.has(PROJECT_RANDOM_KEY) && !localVariables.has(PROJECT_RANDOM_KEY)) {
                    // createOrUpdateTestInstance_NT passes this key itself, using the same random
                    // suffix that ends the test project key, so no new value is generated there.
                    localVariables.addProperty(PROJECT_RANDOM_KEY, SecretKeyGenerator.generate(8));
                }

                // add the default values to project variables
                Gson gson = new Gson();
                // Manifest defaults are applied after the request's variables, but a default
                // never replaces a same-named value from the request. For example, variable1 = "a" in
                // the request and a tile default of "b" leave "a" in localvariables.json. Every
                // ProjectVariablesTile in every homepage section contributes, and a later tile
                // wins over an earlier one for the same name.
                for (AppManifest.AppHomepageSection section : manifest.homepageSections) {
                    for (AppHomepageTile tile : section.tiles) {
                        if (tile instanceof AppHomepageTile.ProjectVariablesTile typedTile) {
                            for (ParamDesc param : typedTile.params) {
                                if (param.defaultValue != null && !variables.has(param.name)) {
                                    localVariables.add(param.name, gson.toJsonTree(param.defaultValue));
                                }
                            }
                        }
                    }
                }
                // The merged object is written as pretty JSON text, replacing the whole file.
                t.writeStringUTF8(rf, JSON.prettyUnescapeHtml(localVariables));
            }

        };
        ProjectImporter.ProjectImportResult importResult;
        try {
            // The import commits its own transaction; an exception still runs the archive deletion
            // below and then propagates.
            importResult = pi.importProject(authCtx);
        } finally {
            // Deletion happens before the success check, so a failed or aborted import still
            // removes the temporary archive.
            if (cleanupArchive) {
                DKUFileUtils.forceDelete(appArchive);
            }
        }

        // A failed import leaves done false and returns the importer's messages; nothing is
        // published.
        if (!importResult.success) {
            result.mergeFrom(importResult);
            result.done = false;
            logger.error("Project instantiation failed: " + JSON.log(importResult));
            return; // EarlyReturn
        }

        result.done = true;
        // On success, the flow graph cache is invalidated and the creation event is published:
        // the import has committed its own transaction.
        graphService.invalidateCache();
        pubSub.publish(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, appInstantiationParams.targetProjectKey, appInstantiationParams.targetProjectKey, authCtx, TaggableObjectChangedEvent.ActionType.PROJECT_CREATE));
    }

    /**
     * Creates a test instance when the caller has none for this app; otherwise it copies the
     * current template manifest into the existing test project and returns a completed response
     * without starting a future.
     */
    public FutureResponse<AppInstantiationResult> createOrUpdateTestInstance_NT(AuthCtx authCtx, String appId) throws Exception {
        String testInstanceProjectKey;
        try (Transaction ignored = transactionService.beginRead()) {
            testInstanceProjectKey = getTestInstance_T(authCtx, appId);
        }

        if (StringUtils.isBlank(testInstanceProjectKey)) {
            String templateProjectKey = getProjectKey(appId);
            String randomness = SecretKeyGenerator.generate(8);
            // The key is the template project key, an underscore and random text, for example
            // SALES_ followed by the generated characters.
            testInstanceProjectKey = templateProjectKey + "_" + randomness;
            AppInstantiationParams appInstantiationParams = new AppInstantiationParams(testInstanceProjectKey, "Test instance for " + templateProjectKey, null, appId);
            appInstantiationParams.variables.addProperty(PROJECT_RANDOM_KEY, randomness);
            // testInstance is true, so the description becomes the test marker and
            // getTestInstance_T finds this project next time.
            return startInstantiate_NT(authCtx, appId, appInstantiationParams, false, true);
        } else {
            FutureResponse<AppInstantiationResult> response = new FutureResponse<>();

            // The template manifest is read in its own read transaction before the write
            // transaction begins.
            AppManifest newAppManifest = getAppTemplateManifest_NT(appId);
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                // Copy new manifest from application
                saveAppTemplateManifestForProject(testInstanceProjectKey, newAppManifest);
                t.commit("Updated test instance app manifest");
            }

            // The response is filled by hand because no future ran: hasResult with a done result
            // pointing at the test project.
            response.hasResult = true;
            response.result = new AppInstantiationResult();
            response.result.targetProjectKey = testInstanceProjectKey;
            response.result.done = true;
            return  response;
        }
    }

    /**
     * Copies the manifest's export section into exporter options field by field; plugin
     * information is never taken from manual input.
     */
    private ProjectExportOptions makeExportOptions(AppManifest appManifest) {
        ProjectExportOptions exportOptions = new ProjectExportOptions();
        exportOptions.exportUploads = appManifest.projectExportManifest.exportUploads;
        exportOptions.exportAllInputDatasets = appManifest.projectExportManifest.exportAllInputDatasets;
        exportOptions.exportAllDatasets = appManifest.projectExportManifest.exportAllDatasets;
        exportOptions.exportManagedFS = appManifest.projectExportManifest.exportManagedFS;
        exportOptions.exportEditableDatasets = appManifest.projectExportManifest.exportEditableDatasets;
        exportOptions.exportAnalysisModels = appManifest.projectExportManifest.exportAnalysisModels;
        exportOptions.exportSavedModels = appManifest.projectExportManifest.exportSavedModels;
        exportOptions.exportModelEvaluationStores = appManifest.projectExportManifest.exportModelEvaluationStores;
        exportOptions.exportLabelingTasks = appManifest.projectExportManifest.exportLabelingTasks;
        exportOptions.exportProjectResources = appManifest.projectExportManifest.exportProjectResources;
        exportOptions.exportAllInputManagedFolders = appManifest.projectExportManifest.exportAllInputManagedFolders;
        exportOptions.exportManagedFolders = appManifest.projectExportManifest.exportManagedFolders;
        exportOptions.exportKnowledgeBanks = appManifest.projectExportManifest.exportKnowledgeBanks;
        exportOptions.exportPromptStudioHistories = appManifest.projectExportManifest.exportPromptStudioHistories;
        exportOptions.exportAgentReviews = appManifest.projectExportManifest.exportAgentReviews;
        exportOptions.exportInsightsData = appManifest.projectExportManifest.exportInsightsData;

        exportOptions.useManualPluginsInfo = false;

        exportOptions.includedDatasetsData = appManifest.projectExportManifest.includedDatasetsData;
        exportOptions.includedManagedFolders = appManifest.projectExportManifest.includedManagedFolders;
        exportOptions.includedSavedModels = appManifest.projectExportManifest.includedSavedModels;
        exportOptions.includedModelEvaluationStores = appManifest.projectExportManifest.includedModelEvaluationStores;
        exportOptions.includedCodeStudios = appManifest.projectExportManifest.includedCodeStudios;
        exportOptions.includedKnowledgeBanks = appManifest.projectExportManifest.includedKnowledgeBanks;
        exportOptions.includedLabelingTasks = appManifest.projectExportManifest.includedLabelingTasks;
        exportOptions.includedPromptStudiosHistories = appManifest.projectExportManifest.includedPromptStudiosHistories;
        exportOptions.exportGitRepository = appManifest.projectExportManifest.exportGitRepository;

        return exportOptions;
    }

    // Registers or deregisters the recipe-app of an imported project
    public void handleProjectImported_NT(String projectKey) {
        try {
            // Fails, and only logs a warning, when the project is missing or has no readable
            // manifest, leaving the registry unchanged.
            AppManifest appManifest = getAppTemplateManifestForProject_NT(projectKey);
            String appId = AppsService.buildApplicationId(projectKey);

            AppRecipeMeta arm = new AppRecipeMeta(appId, appManifest);
            if (appManifest.useAsRecipeSettings != null) {
                logger.info("Updating app-recipe " + appId);
                RecipeRegistry.register(arm);
            } else {
                logger.info("Updating app-recipe " + appId);
                RecipeRegistry.deregister(arm);
            }
        } catch (Exception e) {
            logger.warn("Unable to handle addition of app manifest from " + projectKey, e);
        }
    }

    // This is used to clear recipe-app registry when an APP project is deleted
    public static void handleProjectDeleted(String projectKey) {
        // Only the id matters for removal; an empty manifest is used because the project's
        // manifest may already be gone.
        String appId = AppsService.buildApplicationId(projectKey);
        AppRecipeMeta arm = new AppRecipeMeta(appId, new AppManifest());
        RecipeRegistry.deregister(arm);
    }

    /**
     * Inverse of buildApplicationId: "PROJECT_SALES" gives "SALES", while a plugin id such as
     * "PLUGIN_x" throws IllegalArgumentException.
     */
    public static String getProjectKey(String applicationId) {
        if (!applicationId.startsWith(AppsService.APPLICATION_ID_PREFIX)) {
            throw new IllegalArgumentException("Cannot retrieve original project key, application " + applicationId + " was not created from a project");
        }
        return applicationId.substring(AppsService.APPLICATION_ID_PREFIX.length());
    }

    /**
     * No validation; any key, including an empty one, is simply prefixed.
     */
    public static String buildApplicationId(String projectKey) {
        return AppsService.APPLICATION_ID_PREFIX + projectKey;
    }

    /**
     * A null tile has no code; otherwise non-blank JavaScript or Python counts as code.
     */
    private static boolean hasCode(AppHomepageTile.ProjectVariablesTile variablesEditionTile) {
        return variablesEditionTile != null
            && (StringUtils.isNotBlank(variablesEditionTile.js) || StringUtils.isNotBlank(variablesEditionTile.python));
    }

    /**
     * Shared by the inner future thread and the anonymous importer, which refer to it as
     * AppsService.logger or logger.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.apps.service");
}
