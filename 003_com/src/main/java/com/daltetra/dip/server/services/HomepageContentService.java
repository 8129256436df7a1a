/*
 * Builds the homepage content shown to the calling user from the general settings: the list of
 * home articles and the ordered list of promoted-content cards. For cards,
 * getHomepagePromotedContent reads the configured entries in order and filters each with
 * showContentToUser's group and user lists. It then switches on the entry type to look up the real
 * object, check read access and fill in title, description, color, tags and images; an entry that
 * fails any lookup is dropped, not reported. Results are polymorphic HomepagePromotedContent
 * subclasses tagged by type for JSON, and admins on the designer homepage also get a sanity-check
 * alert card prepended. getPromotedObjectDisplayName reuses the same settings and visibility
 * filter to resolve one object's custom title, and every public call rereads the settings.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization.Mode;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.LayoutMode;
import com.daltetra.dip.dao.GeneralSettingsDAO.PromotedContentOpeningDestination;
import com.daltetra.dip.dao.SanityCheckDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.apps.AppsService.AppImageInfo;
import com.daltetra.dip.projects.apps.AppsService.AppOrigin;
import com.daltetra.dip.sanitycheck.SanityCheckService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.DataCollectionLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService.UIProject;
import com.daltetra.dip.server.services.TaggingService.TagInfo;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.com.google.common.io.BaseEncoding;
import com.daltetra.dss.shadelib.com.google.common.io.ByteStreams;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static org.apache.commons.lang3.StringUtils.firstNonBlank;

/**
 * Spring singleton whose only instance state is injected services; the remaining fields are static
 * constants, so concurrent requests share no mutable data.
 */
@Service
public class HomepageContentService {
    @Autowired private GeneralSettingsService generalSettingsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DataCollectionsService dataCollectionService;
    @Autowired private DataCollectionPermissionsService dataCollectionPermissionsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private WikisService wikisService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private ArticlesCacheService articlesCacheService;
    @Autowired private AppsService appsService;
    @Autowired private TaggingService taggingService;
    @Autowired private ImageService imageService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private SanityCheckService sanityCheckService;

    /**
     * Age limit for the latest sanity-check run; a run 15 days old is older than this 14-day limit
     * and produces no alert, while a run 13 days old can.
     */
    private static final long SANITY_CHECK_ALERT_MAX_AGE_MS = TimeUnit.DAYS.toMillis(14);
    /**
     * Stored in the alert card's internalPage; the card's url is left empty, so this value is what
     * tells the card where to navigate.
     */
    private static final String SANITY_CHECK_ALERT_INTERNAL_PAGE = "ADMIN_SANITY_CHECKS";
    /**
     * Set as uiVariant on the alert card only; configured cards keep uiVariant null.
     */
    private static final String SANITY_CHECK_ALERT_UI_VARIANT = "ALERT";
    /**
     * Carried as the alert card's description, while its displayName is empty.
     */
    private static final String SANITY_CHECK_ALERT_TEXT =
            "This Daltetra DSS has significant setup issues and may not be ready for production usage";

    /**
     * Which homepage asks for content; only DESIGNER can receive the sanity-check alert card.
     */
    public enum HomepageVariant {
        DESIGNER,
        CONSUMER
    }

    /**
     * Kinds of promotable objects; settings entries carry one of these as their type, and each
     * constant name equals a JSON type tag below and a case in getHomepagePromotedContent.
     */
    public enum HomePromotableType {
        PROJECT,
        APP,
        WORKSPACE,
        WEB_APP,
        ARTICLE,
        DATA_COLLECTION,
        ADMIN_MESSAGE,
        LINK,
        DASHBOARD
    }

    /**
     * JSON type tags for the card subclasses; adding a kind needs a subclass, a mapping here, an
     * enum constant and a switch case, or the entry is logged and skipped.
     */
    @PolyJSON(value = {
            @Mapping(value = PromotedProject.class,         type = "PROJECT"),
            @Mapping(value = PromotedApp.class,             type = "APP"),
            @Mapping(value = PromotedWorkspace.class,       type = "WORKSPACE"),
            @Mapping(value = PromotedWebApp.class,          type = "WEB_APP"),
            @Mapping(value = PromotedArticle.class,         type = "ARTICLE"),
            @Mapping(value = PromotedDataCollection.class,  type = "DATA_COLLECTION"),
            @Mapping(value = PromotedAdminMessage.class,    type = "ADMIN_MESSAGE"),
            @Mapping(value = PromotedLink.class,            type = "LINK"),
            @Mapping(value = PromotedDashboard.class,       type = "DASHBOARD")
    })
    @UIModel
    public abstract static class HomepagePromotedContent {
        /** Optional id of the general settings promoted-content entry */
        @Nullable
        String promotedContentId;
        // Title shown on the card; a custom title from settings takes precedence over the object's
        // own name where the builders use firstNonBlank.
        String displayName;
        String description;
        // Already passed through getEffectiveOpeningDestination, so it is one the card's type
        // supports; admin messages carry null.
        public PromotedContentOpeningDestination openingDestination;
        public boolean openInNewTab;
        // Copied from the settings entry; TEXT for admin messages and the sanity-check alert.
        LayoutMode layoutMode;
        // Image id chosen in settings, passed through unchanged for every type that accepts it.
        public @Nullable String customThumbnailImageId;
        // A base64 PNG data URL built by getObjectImageDataUrl, set only for apps and projects
        // whose image info says they use their own image.
        public @Nullable String customTotemImageUrl;
        // Null for web apps, articles and dashboards the caller cannot read, and always null for
        // links and admin messages.
        public @Nullable List<String> tags;
        // Maps each tag to its non-blank project tag color; null rather than empty when no tag has
        // a color.
        public @Nullable Map<String, String> tagColors;

        /** Optional UI style variant. */
        public @Nullable String uiVariant;

        // False marks a teaser card: title kept, description blanked and tags dropped. Defaults to
        // true, so a card built without arguments counts as readable.
        public boolean canReadObject = true;

        // Shorthand used for object types whose cards are only built after a read check, so
        // canReadObject is true.
        protected HomepagePromotedContent(String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                                          @Nullable String customThumbnailImageId, @Nullable List<String> tags) {
            this(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, tags, true);
        }

        // Resets uiVariant to null; PromotedLink sets it after this call returns, so the order of
        // those assignments matters.
        protected HomepagePromotedContent(String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                                          @Nullable String customThumbnailImageId, @Nullable List<String> tags, boolean canReadObject) {
            this.displayName = displayName;
            this.description = description;
            this.openingDestination = openingDestination;
            this.openInNewTab = openInNewTab;
            this.layoutMode = layoutMode;
            this.customThumbnailImageId = customThumbnailImageId;
            this.tags = tags;
            this.uiVariant = null;
            this.canReadObject = canReadObject;
        }

        // Leaves every field at its default, including canReadObject as true.
        private HomepagePromotedContent() {}
    }

    /**
     * Card for a project; id holds the project key, and color may be replaced by
     * enrichPromotedProjectTotem when the project is an app instance.
     */
    public static class PromotedProject extends HomepagePromotedContent {
        String id;
        boolean isAppInstance;
        String color;
        /**
         * Set only when the project or its app-instance image info asks for initials.
         */
        public @Nullable String initialsToDisplay;

        public PromotedProject(String id, String displayName, String description, boolean isAppInstance, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode, @Nullable String customThumbnailImageId, String color, @Nullable List<String> tags) {
            super(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, tags);
            this.id = id;
            this.isAppInstance = isAppInstance;
            this.color = color;
        }

        private PromotedProject() {}
    }

    /**
     * Card for an app template; id is the app id, which also decides whether tag colors are looked
     * up.
     */
    public static class PromotedApp extends HomepagePromotedContent {
        String id;
        String color;
        /**
         * Filled from the app's initials only when the image info's showInitials is TRUE.
         */
        public @Nullable String initialsToDisplay;

        public PromotedApp(String id, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                           @Nullable String customThumbnailImageId, String color, @Nullable List<String> tags) {
            super(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, tags);
            this.id = id;
            this.color = color;
        }

        private PromotedApp() {}
    }

    /**
     * Card for a workspace, with its color and tags copied straight from the workspace.
     */
    public static class PromotedWorkspace extends HomepagePromotedContent {
        String id;
        String color;

        public PromotedWorkspace(String id, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                                 @Nullable String customThumbnailImageId, String color, @Nullable List<String> tags) {
            super(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, tags);
            this.id = id;
            this.color = color;
        }

        private PromotedWorkspace() {}
    }

    /**
     * Card for a web app, identified by projectKey plus id; canReadObject is passed in because
     * unreadable web apps can still appear as teasers.
     */
    public static class PromotedWebApp extends HomepagePromotedContent {
        String id;
        String projectKey;

        public PromotedWebApp(String projectKey, String id, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                              @Nullable String customThumbnailImageId, @Nullable List<String> tags, boolean canReadObject) {
            super(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, tags, canReadObject);
            this.id = id;
            this.projectKey = projectKey;
        }

        private PromotedWebApp() {}
    }

    /**
     * Card for a wiki article in a project; id is the article id, and the description comes from
     * the article payload when readable.
     */
    public static class PromotedArticle extends HomepagePromotedContent {
        String id;
        String projectKey;

        public PromotedArticle(String projectKey, String id, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                               @Nullable String customThumbnailImageId, @Nullable List<String> tags, boolean canReadObject) {
            super(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, tags, canReadObject);
            this.id = id;
            this.projectKey = projectKey;
        }

        private PromotedArticle() {}
    }

    /**
     * Card for a data collection, built only after a READ privilege check passes.
     */
    public static class PromotedDataCollection extends HomepagePromotedContent {
        String id;
        String color;

        public PromotedDataCollection(String id, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                                      @Nullable String customThumbnailImageId, String color, @Nullable List<String> tags) {
            super(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, tags);
            this.id = id;
            this.color = color;
        }

        private PromotedDataCollection() {}
    }

    /**
     * Text-only card: no opening destination, no image and no tags; title and description come
     * from settings with no fallback.
     */
    public static class PromotedAdminMessage extends HomepagePromotedContent {
        public PromotedAdminMessage(String displayName, String description) {
            super(displayName, description, null, false, LayoutMode.TEXT, null, null);
        }

        private PromotedAdminMessage() {}
    }

    /**
     * Card pointing at a URL or, for the sanity-check alert, at an internal page.
     */
    public static class PromotedLink extends HomepagePromotedContent {
        String url;
        public @Nullable String internalPage; // e.g. "ADMIN_SANITY_CHECKS"
        /**
         * Distinct sorted codes from the sanity-check report; only the alert card sets this.
         */
        public @Nullable List<String> sanityCheckWarningCodes;

        /**
         * Plain configured link with no internal page, UI variant or warning codes.
         */
        public PromotedLink(String url, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                            @Nullable String customThumbnailImageId) {
            this(url, displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, null, null, null);
        }

        /**
         * Link with an internal page and UI variant but no warning codes.
         */
        public PromotedLink(String url, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                            @Nullable String customThumbnailImageId, @Nullable String internalPage, @Nullable String uiVariant) {
            this(url, displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, internalPage, uiVariant, null);
        }

        /**
         * Full constructor that the other two delegate to; tags are always null for links.
         */
        public PromotedLink(String url, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                            @Nullable String customThumbnailImageId, @Nullable String internalPage, @Nullable String uiVariant,
                            @Nullable List<String> sanityCheckWarningCodes) {
            super(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, null);
            this.url = url;
            this.internalPage = internalPage;
            // Must follow the super call, which resets uiVariant to null.
            this.uiVariant = uiVariant;
            this.sanityCheckWarningCodes = sanityCheckWarningCodes;
        }

        private PromotedLink() {}
    }

    /**
     * Card for a project dashboard; like web apps and articles it may be a teaser when unreadable.
     */
    public static class PromotedDashboard extends HomepagePromotedContent {
        String id;
        String projectKey;

        public PromotedDashboard(String projectKey, String id, String displayName, String description, PromotedContentOpeningDestination openingDestination, boolean openInNewTab, LayoutMode layoutMode,
                              @Nullable String customThumbnailImageId, @Nullable List<String> tags, boolean canReadObject) {
            super(displayName, description, openingDestination, openInNewTab, layoutMode, customThumbnailImageId, tags, canReadObject);
            this.id = id;
            this.projectKey = projectKey;
        }

        private PromotedDashboard() {}
    }

    /**
     * Keeps each configured article location only if its project key is non-empty, the project
     * exists, the caller has READ_CONF on it, the id is non-empty and the articles cache returns a
     * non-empty name. Rejected locations are skipped silently; the order follows the settings
     * set's iteration order.
     */
    public List<Article> getHomeArticles(AuthCtx authCtx) throws IOException, DKUSecurityException {
        final GeneralSettings generalSettings = generalSettingsService.read();

        Set<AnyLoc> all = generalSettings.personalHomePages.articles;

        List<Article> ret = new ArrayList<>();
        for (AnyLoc loc : all) {
            String projectKey = loc.getProjectKey();
            // Short-circuit order matters: the existence check runs before the privilege check, so
            // no permission lookup happens for a blank or missing project.
            if (StringUtils.isEmpty(projectKey)
                || !projectsService.projectExists(projectKey)
                || !permissionsService.hasProjectPrivilege(authCtx,
                        loc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF)) {
                continue;
            }

            Article article = new Article();
            article.id = loc.getId();
            article.projectKey = projectKey;
            if (StringUtils.isEmpty(article.id))
                continue;

            // Name comes from the cache, not from the article itself; an empty name hides the
            // article.
            article.name = articlesCacheService.getNameMapping(article.projectKey, article.id);
            if (StringUtils.isEmpty(article.name))
                continue;

            ret.add(article);
        }

        return ret;
    }

    /**
     * Returns cards in settings order, preceded by the optional alert. A failed lookup, missing
     * object or denied access drops just that entry; only errors from reading settings or from
     * showContentToUser escape.
     */
    public List<HomepagePromotedContent> getHomepagePromotedContent(AuthCtx authCtx, HomepageVariant homepageVariant) throws IOException, DKUSecurityException {
        final GeneralSettings generalSettings = generalSettingsService.read();

        List<GeneralSettingsDAO.HomepagePromotedContent> promotedContent = generalSettings.personalHomePages.promotedContent;

        List<HomepagePromotedContent> ret = new ArrayList<>();
        for (GeneralSettingsDAO.HomepagePromotedContent content : promotedContent) {
            // Visibility filter runs before any lookup, so hidden entries cost no object reads.
            if (showContentToUser(authCtx, content)) {
                String projectKey = content.projectKey;
                // Needed before the switch and before getEffectiveOpeningDestination, both of
                // which switch on the type and would fail on null.
                if (content.type == null) {
                    logger.warn("Unexpected null promoted content type");
                    continue;
                }
                // For example, a PROJECT entry set to OPEN_IN_PROJECT is unsupported for projects
                // and falls back to OPEN_IN_PROMOTED_CONTENT_VIEWER.
                PromotedContentOpeningDestination openingDestination = getEffectiveOpeningDestination(content);
                switch (content.type) {
                case PROJECT:
                    if (StringUtils.isNotBlank(content.id)) { // just a failsafe
                        UIProject project = null;
                        try {
                            // Any failure here reaches continue, which leaves the switch and moves
                            // the for loop to the next entry.
                            project = projectsService.getSummaryOrNull(authCtx, content.id, false, false, generalSettings);
                        } catch (Exception e) {
                            logger.warn("Failed to get project: " + content.id);
                            continue;
                        }

                        // A null summary or one without content read access produces no card at
                        // all, not a teaser.
                        if (project != null && project.canReadProjectContent) {
                            // Title precedence is custom title then display name; description is
                            // custom, then short, then long description. firstNonBlank yields null
                            // when all are blank.
                            PromotedProject promotedProject = new PromotedProject(project.projectKey,
                                    firstNonBlank(content.customTitle, project.getDisplayName()),
                                    firstNonBlank(content.customDescription, project.shortDesc, project.description),
                                    SerializedProject.ProjectAppType.APP_INSTANCE.equals(project.projectAppType),
                                    openingDestination,
                                    content.openInNewTab,
                                    content.layoutMode,
                                    content.customThumbnailImageId,
                                    project.imgColor != null ? project.imgColor : project.defaultImgColor,
                                    project.tags);
                            // May overwrite the color from the app manifest and add an image URL
                            // or initials before tag colors are added.
                            enrichPromotedProjectTotem(authCtx, project, promotedProject);
                            promotedProject.tagColors = getTagColors(project.tags, project.projectKey);
                            ret.add(promotedProject);
                        }
                    }
                    break;
                case APP:
                    if (StringUtils.isNotBlank(content.id)) { // just a failsafe
                        AppManifest manifest = null;
                        try {
                            manifest = appsService.getAppTemplateManifestUnsafe_T(content.id);
                            // The app is kept if the caller can instantiate it or it is visible
                            // under the settings; only when both are false is it skipped. A
                            // manifest load failure also skips it.
                            if (!appsService.hasAppInstantiatePerm_T(authCtx, manifest) &&
                                !appsService.isVisible(manifest, generalSettings)) {
                                continue;
                            }
                        } catch (Exception e) {
                            logger.warn("Failed to get app: " + content.id);
                            continue;
                        }
                        AppImageInfo imageInfo;
                        try {
                            // Image info is required for the color, so a failure here drops the
                            // whole card rather than showing it without a color.
                            imageInfo =  appsService.getAppImageInfo(manifest);
                        } catch (Exception e) {
                            logger.warn("Failed to get image information for app: " + content.id);
                            continue;
                        }

                        PromotedApp promotedApp = new PromotedApp(content.id,
                                firstNonBlank(content.customTitle, manifest.label),
                                firstNonBlank(content.customDescription, manifest.shortDesc, manifest.description),
                                openingDestination,
                                content.openInNewTab,
                                content.layoutMode,
                                content.customThumbnailImageId,
                                imageInfo.imgColor != null ? imageInfo.imgColor : imageInfo.defaultImgColor,
                                manifest.tags);
                        if (imageInfo.isAppImg) {
                            // Uses the entry's projectKey, which may be blank for apps, together
                            // with the manifest's color and pattern.
                            promotedApp.customTotemImageUrl = getObjectImageDataUrl(content.projectKey, "APP", content.id, manifest.imgColor, manifest.imgPattern, null);
                        }

                        if (Boolean.TRUE.equals(imageInfo.showInitials)) {
                            promotedApp.initialsToDisplay = appsService.getAppInitials(manifest);
                        }
                        // Only apps whose id marks a project origin get tag colors, resolved
                        // against the project key derived from the app id.
                        if (AppOrigin.fromAppId(content.id) == AppOrigin.PROJECT) {
                            promotedApp.tagColors = getTagColors(manifest.tags, AppsService.getProjectKey(content.id));
                        }
                        ret.add(promotedApp);
                    }
                    break;
                case WORKSPACE:
                    if (StringUtils.isNotBlank(content.id)) { // just a failsafe
                        Workspace workspace = null;
                        try {
                            // A failure only logs; workspace stays null, so the check below adds
                            // nothing without needing continue.
                            workspace = workspacesService.getWorkspace(authCtx, content.id);
                        } catch (Exception e) {
                            logger.warn("Failed to get workspace: " + content.id);
                        }
                        if (workspace != null
                                && workspace.currentUserPermissions.read) {
                            ret.add(new PromotedWorkspace(workspace.getId(),
                                    firstNonBlank(content.customTitle, workspace.getDisplayName()),
                                    firstNonBlank(content.customDescription, workspace.shortDesc, workspace.description),
                                    openingDestination,
                                    content.openInNewTab,
                                    content.layoutMode,
                                    content.customThumbnailImageId,
                                    workspace.color,
                                    workspace.tags));
                        }
                    }
                    break;
                case WEB_APP:
                    // Web apps, articles and dashboards all need a non-blank project key and id
                    // and an existing project; otherwise the entry yields nothing.
                    if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(content.id) && projectsService.projectExists(projectKey)) {
                        WebApp webApp = null;
                        // Errors in the permission check count as no access.
                        boolean canReadObject = canReadPromotedObject(authCtx, projectKey, TaggableType.WEB_APP, content.id);
                        // An unreadable object in a project the user cannot see is dropped; an
                        // unreadable object in a visible project continues as a teaser.
                        if (shouldHidePromotedObjectFromPrivateProject(projectKey, canReadObject, generalSettings)) {
                            continue;
                        }
                        try {
                            // A load failure leaves webApp null, so no card is added.
                            webApp = webAppsService.getOrNullUnsafe(projectKey, content.id);
                        } catch (Exception e) {
                            logger.warn("Failed to get webApp: " + projectKey + " | " + content.id);

                        }
                        if (webApp != null) {
                            // Teaser cards keep the title but get an empty description and null
                            // tags.
                            PromotedWebApp promotedWebApp = new PromotedWebApp(content.projectKey,
                                    webApp.getId(),
                                    firstNonBlank(content.customTitle, webApp.getDisplayName()),
                                    // hide desc
                                    canReadObject ? firstNonBlank(content.customDescription, webApp.shortDesc, webApp.description) : "",
                                    openingDestination, content.openInNewTab, content.layoutMode, content.customThumbnailImageId, canReadObject ? webApp.tags : null,
                                    canReadObject);
                            // Copied so the card can be matched to its exact settings entry, as
                            // getPromotedObjectDisplayName does with this id.
                            promotedWebApp.promotedContentId = content.promotedContentId;
                            promotedWebApp.tagColors = canReadObject ? getTagColors(webApp.tags, content.projectKey) : null;
                            ret.add(promotedWebApp);
                        }
                    }
                    break;
                case ARTICLE:
                    if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(content.id) && projectsService.projectExists(projectKey)) {
                        String articleName = null;
                        List<String> articleTags = null;
                        boolean canReadObject = canReadPromotedObject(authCtx, projectKey, TaggableType.ARTICLE, content.id);
                        if (shouldHidePromotedObjectFromPrivateProject(projectKey, canReadObject, generalSettings)) {
                            continue;
                        }
                        try {
                            // The name is read for every caller, tags only for readers. If the
                            // name lookup succeeds but the article read throws, the card is still
                            // built, with null tags.
                            articleName = articlesCacheService.getNameMapping(projectKey, content.id);
                            if (canReadObject) {
                                Article article = wikisService.getArticleOrNullUnsafe(projectKey, content.id);
                                if (article != null) {
                                    articleTags = article.tags;
                                }
                            }
                        } catch (Exception e) {
                            logger.warn("Failed to get article name: " + projectKey + " | " + content.id);
                        }
                        // An empty or missing cached name drops the card even when the caller can
                        // read the article.
                        if (!StringUtils.isEmpty(articleName)) {
                            // Readable cards fall back from the custom description to the article
                            // payload; teasers get an empty description.
                            PromotedArticle promotedArticle = new PromotedArticle(content.projectKey,
                                    content.id,
                                    firstNonBlank(content.customTitle, articleName),
                                    // hide desc
                                    canReadObject ? firstNonBlank(content.customDescription, wikisService.getArticlePayloadOrNull(projectKey, content.id)) : "",
                                    openingDestination, content.openInNewTab, content.layoutMode, content.customThumbnailImageId, articleTags,
                                    canReadObject);
                            promotedArticle.promotedContentId = content.promotedContentId;
                            promotedArticle.tagColors = canReadObject ? getTagColors(articleTags, content.projectKey) : null;
                            ret.add(promotedArticle);
                        }
                    }
                    break;
                case DASHBOARD:
                    if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(content.id) && projectsService.projectExists(projectKey)) {
                        Dashboard dashboard = null;
                        boolean canReadObject = canReadPromotedObject(authCtx, projectKey, TaggableType.DASHBOARD, content.id);
                        if (shouldHidePromotedObjectFromPrivateProject(projectKey, canReadObject, generalSettings)) {
                            continue;
                        }
                        try {
                            // A failure leaves dashboard null, so no card is added.
                            dashboard = dashboardsService.getOrNull(projectKey, content.id);
                        } catch (Exception e) {
                            logger.warn("Failed to get dashboard: " + projectKey + " | " + content.id);
                        }
                        if (dashboard != null) {
                            PromotedDashboard promotedDashboard = new PromotedDashboard(content.projectKey, content.id,
                                    firstNonBlank(content.customTitle, dashboard.name),
                                    canReadObject ? firstNonBlank(content.customDescription, dashboard.description) : "",
                                    openingDestination, content.openInNewTab, content.layoutMode, content.customThumbnailImageId,
                                    canReadObject ? dashboard.tags : null, canReadObject);
                            promotedDashboard.promotedContentId = content.promotedContentId;
                            // Tag colors follow the same teaser rule as the description and tags.
                            promotedDashboard.tagColors = canReadObject ? getTagColors(dashboard.tags, content.projectKey) : null;
                            ret.add(promotedDashboard);
                        }
                    }
                    break;
                case DATA_COLLECTION:
                    if (StringUtils.isNotBlank(content.id)) { // just a failsafe
                        DataCollection dataCollection = null;
                        try {
                            dataCollection = dataCollectionService.getOrNullUnsafe(content.id);
                            // Privilege check sits inside the try, so a failure in it skips the
                            // entry like a load failure.
                            if (!dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx, dataCollection, DataCollectionLevelPrivilegeType.READ)) {
                                continue;
                            }
                        } catch (Exception e) {
                            logger.warn("Failed to get data collection: " + content.id);
                            continue;
                        }
                        // Guards the card construction against a null collection.
                        if (dataCollection != null) {
                            ret.add(new PromotedDataCollection(content.id,
                                    firstNonBlank(content.customTitle, dataCollection.displayName),
                                    firstNonBlank(content.customDescription, dataCollection.description),
                                    openingDestination,
                                    content.openInNewTab,
                                    content.layoutMode,
                                    content.customThumbnailImageId,
                                    dataCollection.color,
                                    dataCollection.tags));
                        }
                    }
                    break;
                case ADMIN_MESSAGE:
                    // No object lookup or access check beyond the visibility filter; title and
                    // description are copied as configured.
                    ret.add(new PromotedAdminMessage(content.customTitle, content.customDescription));
                    break;
                case LINK:
                    // Title falls back to the URL itself when no custom title is set.
                    ret.add(new PromotedLink(content.url, firstNonBlank(content.customTitle, content.url), content.customDescription, openingDestination, content.openInNewTab, content.layoutMode, content.customThumbnailImageId));
                    break;
                default:
                    // Reached only for a type with no case above; the entry is logged and adds
                    // nothing.
                    logger.warn("Unexpected promoted content type: " + content.type);
                }
            }
        }

        // Inserted at index 0 so the alert comes before every configured card.
        getVirtualSanityCheckAlert(authCtx, homepageVariant).ifPresent(alert -> ret.add(0, alert));

        return ret;
    }

    private PromotedContentOpeningDestination getEffectiveOpeningDestination(GeneralSettingsDAO.HomepagePromotedContent content) {
        // Unsupported or null destinations become OPEN_IN_PROMOTED_CONTENT_VIEWER.
        return isOpeningDestinationSupported(content.type, content.openingDestination)
                ? content.openingDestination
                : PromotedContentOpeningDestination.OPEN_IN_PROMOTED_CONTENT_VIEWER;
    }

    /**
     * Web apps and dashboards allow three destinations, articles two, admin messages none, and
     * every other type only the promoted content viewer. The caller has already rejected a null
     * type.
     */
    private boolean isOpeningDestinationSupported(HomePromotableType type, PromotedContentOpeningDestination openingDestination) {
        switch (type) {
            case WEB_APP:
            case DASHBOARD:
                return openingDestination == PromotedContentOpeningDestination.OPEN_IN_PROMOTED_CONTENT_VIEWER
                        || openingDestination == PromotedContentOpeningDestination.OPEN_IN_PROJECT
                        || openingDestination == PromotedContentOpeningDestination.OPEN_OUTSIDE_DSS;
            case ARTICLE:
                return openingDestination == PromotedContentOpeningDestination.OPEN_IN_PROMOTED_CONTENT_VIEWER
                        || openingDestination == PromotedContentOpeningDestination.OPEN_IN_PROJECT;
            case ADMIN_MESSAGE:
                return false;
            default:
                return openingDestination == PromotedContentOpeningDestination.OPEN_IN_PROMOTED_CONTENT_VIEWER;
        }
    }

    private boolean canReadPromotedObject(AuthCtx authCtx, String projectKey, TaggableType objectType, String objectId) {
        try {
            // Checks READ on the object itself inside its project; any exception is logged and
            // treated as no access, so errors lead to a teaser or a hidden card.
            return projectsService.hasPermissionRegardlessOfContext(authCtx, projectKey, objectType, objectId, Mode.READ);
        } catch (Exception e) {
            logger.warn("Failed to check promoted object access: " + projectKey + " | " + objectType + " | " + objectId, e);
            return false;
        }
    }

    /**
     * Readable objects are never hidden. Unreadable ones are hidden when their project is not
     * visible under the settings; a failure to check visibility also hides them.
     */
    private boolean shouldHidePromotedObjectFromPrivateProject(String projectKey, boolean canReadObject, GeneralSettingsDAO.GeneralSettings generalSettings) {
        if (canReadObject) {
            return false;
        }
        try {
            return !projectsService.isVisible(projectsService.getMandatoryUnsafe(projectKey), generalSettings);
        } catch (Exception e) {
            logger.warn("Failed to check promoted content project visibility: " + projectKey, e);
            return true;
        }
    }

    /**
     * Returns the custom title of the first entry matching type, id and project key that the user
     * may see, else the fallback. StringUtils.equals treats two nulls as equal, so a null project
     * key matches entries that have none.
     */
    private String getFirstMatchingPromotedObjectDisplayName(AuthCtx authCtx, HomePromotableType type, @Nullable String projectKey, String id, String fallbackDisplayName) throws IOException, DKUSecurityException {
        final GeneralSettings generalSettings = generalSettingsService.read();
        List<GeneralSettingsDAO.HomepagePromotedContent> promotedContent = generalSettings.personalHomePages.promotedContent;
        for (GeneralSettingsDAO.HomepagePromotedContent content : promotedContent) {
            if (content.type == type
                    && StringUtils.equals(content.id, id)
                    && StringUtils.equals(content.projectKey, projectKey)
                    && showContentToUser(authCtx, content)) {
                // A matching entry with a blank custom title still yields the fallback.
                return firstNonBlank(content.customTitle, fallbackDisplayName);
            }
        }
        return fallbackDisplayName;
    }

    /**
     * With a non-blank promotedContentId, only the entry with that id and matching type, id and
     * key counts: if the user cannot see it, the fallback is returned without searching other
     * entries. A blank id falls back to the first-visible-match search.
     */
    public String getPromotedObjectDisplayName(AuthCtx authCtx, @Nullable String promotedContentId, HomePromotableType type, @Nullable String projectKey, String id, String fallbackDisplayName) throws IOException, DKUSecurityException {
        final GeneralSettings generalSettings = generalSettingsService.read();
        List<GeneralSettingsDAO.HomepagePromotedContent> promotedContent = generalSettings.personalHomePages.promotedContent;

        if (StringUtils.isNotBlank(promotedContentId)) {
            for (GeneralSettingsDAO.HomepagePromotedContent content : promotedContent) {
                if (StringUtils.equals(content.promotedContentId, promotedContentId)
                        && content.type == type
                        && StringUtils.equals(content.id, id)
                        && StringUtils.equals(content.projectKey, projectKey)) {
                    if (!showContentToUser(authCtx, content)) {
                        return fallbackDisplayName;
                    }
                    return firstNonBlank(content.customTitle, fallbackDisplayName);
                }
            }
            return fallbackDisplayName;
        }

        return getFirstMatchingPromotedObjectDisplayName(authCtx, type, projectKey, id, fallbackDisplayName);
    }

    private Optional<HomepagePromotedContent> getVirtualSanityCheckAlert(AuthCtx authCtx, HomepageVariant homepageVariant) {
        // Only admins on the designer homepage can see the alert.
        if (homepageVariant != HomepageVariant.DESIGNER || !authCtx.isAdmin()) {
            return Optional.empty();
        }
        // A community license or a Daltetra Cloud instance also suppresses the alert, before the
        // latest run is read.
        if (licenseStatusService.getLicensingStatus().community || DKUApp.isDaltetraCloud()) {
            return Optional.empty();
        }

        SanityCheckDAO.SanityCheckFile latestRun = sanityCheckService.getLatestRun();
        // A timestamp of zero or less means no usable run, so no alert.
        if (latestRun.lastRunTimestamp <= 0
                || System.currentTimeMillis() - latestRun.lastRunTimestamp > SANITY_CHECK_ALERT_MAX_AGE_MS) {
            return Optional.empty();
        }
        // Needs a report with at least one HIGH or CRITICAL message; lower severities alone
        // produce no alert.
        if (latestRun.report == null || latestRun.report.messages.stream().noneMatch(
                message -> message.warningSeverity == InfoMessage.InfoMessageWarningSeverity.HIGH
                        || message.warningSeverity == InfoMessage.InfoMessageWarningSeverity.CRITICAL)) {
            return Optional.empty();
        }

        // Codes come from all messages, not only severe ones; nulls are removed, then duplicates,
        // then sorted. For codes B, A, B and null the list is A, B.
        List<String> sanityCheckWarningCodes = latestRun.report.messages.stream()
                .map(message -> message.code)
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .toList();

        // Empty url and display name; the text travels as the description and navigation uses
        // internalPage.
        return Optional.of(new PromotedLink("",
                "",
                SANITY_CHECK_ALERT_TEXT,
                PromotedContentOpeningDestination.OPEN_IN_PROMOTED_CONTENT_VIEWER,
                false,
                LayoutMode.TEXT,
                null,
                SANITY_CHECK_ALERT_INTERNAL_PAGE,
                SANITY_CHECK_ALERT_UI_VARIANT,
                sanityCheckWarningCodes));
    }

    /**
     * Returns null when there is no image stream or on any error, so a card is never dropped
     * because of its image. A fresh MutableLong is passed and its value is not read afterwards.
     */
    private @Nullable String getObjectImageDataUrl(String projectKey, String type, String id, @Nullable String color, @Nullable Integer pattern, @Nullable String initials) {
        try (InputStream imageStream = imageService.getImage(projectKey, type, id, null, new MutableLong(), color, pattern, initials)) {
            if (imageStream == null) {
                return null;
            }
            // Reads the whole stream into memory and base64-encodes it after the PNG data-URL
            // prefix.
            return "data:image/png;base64,\n" +
                    BaseEncoding.base64().encode(ByteStreams.toByteArray(imageStream));
        } catch (Exception e) {
            logger.warn("Failed to get thumbnail for promoted content: " + projectKey + " | " + type + " | " + id, e);
            return null;
        }
    }

    /**
     * For an app-instance project, the manifest's image info sets color, image and initials, then
     * returns, so the project's own image settings are ignored. If that lookup throws, it falls
     * through to the project's own image and initials.
     */
    private void enrichPromotedProjectTotem(AuthCtx authCtx, UIProject project, PromotedProject promotedProject) {
        if (SerializedProject.ProjectAppType.APP_INSTANCE.equals(project.projectAppType)) {
            try {
                AppManifest manifest = appsService.getAppInstanceManifestForProject_T(authCtx, project.projectKey);
                AppImageInfo imageInfo = appsService.getAppInstanceImageInfo(manifest);
                promotedProject.color = imageInfo.imgColor != null ? imageInfo.imgColor : imageInfo.defaultImgColor;
                if (imageInfo.isAppImg) {
                    // Passes a null project key and the manifest id for app-instance images.
                    promotedProject.customTotemImageUrl = getObjectImageDataUrl(null, "APP_INSTANCE", manifest.id, null, null, null);
                }
                if (Boolean.TRUE.equals(imageInfo.showInitials)) {
                    promotedProject.initialsToDisplay = appsService.getAppInitials(manifest);
                }
                return;
            } catch (Exception e) {
                logger.warn("Failed to get app instance image information for project: " + project.projectKey, e);
            }
        }

        // Only projects flagged to use their own image get a data URL; otherwise the client keeps
        // the color.
        if (project.isProjectImg) {
            promotedProject.customTotemImageUrl = getObjectImageDataUrl(project.projectKey, "PROJECT", project.projectKey, null, null, null);
        }
        if (Boolean.TRUE.equals(project.showInitials)) {
            // Initials are derived from the project name, not its display name.
            promotedProject.initialsToDisplay = imageService.getProjectInitials(project.name);
        }
    }

    private @Nullable Map<String, String> getTagColors(@Nullable List<String> tags, @Nullable String projectKey) {
        // Returns null instead of an empty map for no tags, a blank project key or no defined
        // tags.
        if (tags == null || tags.isEmpty() || StringUtils.isBlank(projectKey)) {
            return null;
        }
        try {
            Map<String, TagInfo> tagInfos = taggingService.listTagsUnsafe(projectKey).tags;
            if (tagInfos == null || tagInfos.isEmpty()) {
                return null;
            }
            // LinkedHashMap keeps the card's tag order; for tags a, b and c where only a and c
            // have colors, the map is a then c.
            Map<String, String> ret = new LinkedHashMap<>();
            for (String tag : tags) {
                TagInfo tagInfo = tagInfos.get(tag);
                if (tagInfo != null && StringUtils.isNotBlank(tagInfo.color)) {
                    ret.put(tag, tagInfo.color);
                }
            }
            return ret.isEmpty() ? null : ret;
        } catch (Exception e) {
            logger.warn("Failed to get project tag colors for promoted content: " + projectKey, e);
            return null;
        }
    }

    /**
     * UI users and personal API keys see the entry when any display group is the all-users token
     * or one of their groups, or when their login is listed. Every other source, including the
     * listed API key kinds, sees nothing. A NONE context throws an Error, which the callers' catch
     * blocks do not intercept.
     */
    private boolean showContentToUser(AuthCtx authCtx, GeneralSettingsDAO.HomepagePromotedContent content) throws DKUSecurityException {
        // A null context fails here before the auth source is read.
        Preconditions.checkNotNull(authCtx);
        switch (authCtx.getAuthSource()) {
        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        case USER_FROM_UI:
        case PERSONAL_API_KEY:
            final String login = authCtx.getAssociatedDSSUserMand();
            final Set<String> groups = authCtx.getGroups();

            return content.displayToGroups.stream().anyMatch(authorizedGroup -> "$$ALL_USERS$$".equals(authorizedGroup) || groups.contains(authorizedGroup)) ||
                    content.displayToUsers.contains(login);

        case CONFIGURABLE_API_KEY_GLOBAL:
        case CONFIGURABLE_API_KEY_PROJECT:
        case GLOBAL_API_KEY_WITH_GROUPS:
        default:
            return false;
        }
    }

    /**
     * Shared by every warning in this service under the dku.homepage category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.homepage");
}
