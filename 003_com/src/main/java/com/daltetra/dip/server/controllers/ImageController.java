/*
 * Stores, removes and serves images and thumbnails for projects, users, apps, dashboards,
 * workspace objects and similar objects, and also serves tutorial thumbnails and random photos.
 * Each handler first turns blank or "undefined" parameters into null or a rejection. It then
 * authenticates inside a transaction, runs a permission check chosen by the image type string, and
 * delegates storage to ImageService. Writes commit after the image is stored. Reads collect an
 * image stream inside a read transaction and send it afterwards with cache headers. A request
 * whose If-Modified-Since is not older than the image gets 304. Thumbnail info requests may also
 * start background screenshot capture.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.export.DashboardsScreenshotsService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.projects.TutorialsService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.RandomPhotosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DataUrlUtils;
import com.daltetra.dip.webapps.export.WebAppScreenshotsService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ImageController extends DIPInternalControllerBase {
    @Autowired
    ImageService service;

    @Autowired
    UIAuthService authService;

    @Autowired
    ProjectsService projectsService;

    @Autowired
    PublishedProjectsService publishedProjectsService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    TutorialsService tutorialsService;

    @Autowired
    AppsService appsService;

    @Autowired
    RandomPhotosService randomPhotoService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private DashboardsScreenshotsService dashboardsScreenshotsService;

    @Autowired
    private WebAppScreenshotsService webAppScreenshotsService;

    @Autowired
    private WorkspacesService workspacesService;

    @RequestMapping("/api/image/set-image")
    @AuditNotNeeded
    public void setTotem(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String type,
            @RequestParam String id,
            @RequestParam String dataUrl)
            throws IOException, DKUSecurityException {
        // Clients may send the literal string "undefined"; treating it like a blank makes it a
        // missing project key for user, app and published-project images.
        if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey)) {
            projectKey = null;
        }

        try (RWTransaction t = transactionService.beginWriteForUI(req, false)) {
            AuthCtx u = authService.getMandatoryUser(req);

            // The type string picks the permission check. Types not matched by a named branch fall
            // through to the project WRITE_CONF check at the end.
            if ("DASHBOARD_TILE".equals(type)) {
                projectsService.checkPermNoXSRF(req, projectKey,
                        Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

                // each tile image gets a freshly generated id
                id = SecretKeyGenerator.generateSmall();
            } else if ("PUBLISHED_PROJECT".equals(type)) {
                publishedProjectsService.getPublishedItemWithWritePermissionCheck_T(projectKey, u);
            } else if ("USER".equals(type)) {
                // A non-admin may only change the image whose id equals their own associated user
                // name.
                if (!u.isAdmin() && !u.getAssociatedDSSUser().equals(id)) {
                    throw new DKUSecurityException("You are not allowed to change another user's image");
                }
            } else if ("PROMOTED_CONTENT".equals(type)) {
                if (!u.isAdmin()) {
                    throw new DKUSecurityException("You are not allowed to set a promoted content image");
                }
            } else if ("APP".equals(type) || "APPFULL".equals(type) || "APP_INSTANCE".equals(type) || "APP_BANNER".equals(type)) {
                appsService.checkEditPerm(u, id);
            } else {
                // The fallback branch needs a project to check WRITE_CONF against, so a null key
                // is rejected before any permission lookup.
                if (projectKey == null) {
                    throw new IllegalArgumentException("Failed to check permissions with type=" + type + "; projectKey=" + projectKey);
                }
                projectsService.checkPermNoXSRF(req, projectKey,
                        Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            // The data URL is decoded only after the permission checks pass. The response carries
            // the id actually used, which for tiles is the new one.
            byte[] imageData = DataUrlUtils.decodeBase64DataUrl(dataUrl);
            service.setImage(projectKey, type, id, imageData);
            writeJSON(resp, new Id(id));
            t.commit("Updated image for " + type + " " + id);
        }
    }

    @RequestMapping("/api/image/set-captured-object-thumbnail")
    @AuditNotNeeded
    public void setCapturedObjectThumbnail(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String type,
            @RequestParam String id,
            @RequestParam String dataUrl)
            throws IOException, DKUSecurityException {
        // All three identifiers must be real values here; unlike set-image, a missing project key
        // is never turned into null.
        if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey)) {
            throw new IllegalArgumentException("Missing projectKey");
        }
        if (StringUtils.isBlank(type) || "undefined".equals(type)) {
            throw new IllegalArgumentException("Missing type");
        }
        if (StringUtils.isBlank(id) || "undefined".equals(id)) {
            throw new IllegalArgumentException("Missing id");
        }

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            // Only these four types are accepted, and the check is read permission on the object,
            // not write permission.
            if ("DASHBOARD".equals(type) || "WEB_APP".equals(type) || "ARTICLE".equals(type) || "DATASET".equals(type)) {
                projectsService.failIfNoDashboardReadPermission(u,
                        new SmartObjectRef(ITaggingService.TaggableType.valueOf(type), id), projectKey);
            } else {
                throw new IllegalArgumentException("Failed to check permissions with type=" + type + "; projectKey=" + projectKey);
            }
        }

        // The thumbnail is decoded and stored after the read transaction has closed.
        byte[] imageData = DataUrlUtils.decodeBase64DataUrl(dataUrl);
        service.setCapturedThumbnail_NT(projectKey, type, id, imageData, null, 150);
        writeJSON(resp, new Id(id));
    }

    @RequestMapping("/api/image/remove-image")
    @AuditNotNeeded
    public void removeTotem(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(value = "projectKey", required = false) String projectKey,
                            @RequestParam String type,
                            @RequestParam String id)
            throws IOException, DKUSecurityException {
        // A blank or "undefined" key becomes null, as in set-image, so only the project-scoped
        // fallback branch rejects it.
        if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey)) {
            projectKey = null;
        }

        try (RWTransaction t = transactionService.beginWriteForUI(req, true)) {
            AuthCtx u = authService.getMandatoryUserNoXSRF(req);

            // Unlike set-image, there is no tile or promoted-content branch, so those types fall
            // through to the project WRITE_CONF check.
            if ("PUBLISHED_PROJECT".equals(type)) {
                publishedProjectsService.getPublishedItemWithWritePermissionCheck_T(projectKey, u);
            } else if ("USER".equals(type)) {
                if (!u.isAdmin() && !u.getAssociatedDSSUser().equals(id)) {
                    throw new DKUSecurityException("You are not allowed to remove another user's image");
                }
            } else if ("APP".equals(type) || "APPFULL".equals(type) || "APP_INSTANCE".equals(type) || "APP_BANNER".equals(type)) {
                appsService.checkEditPerm(u, id);
            } else {
                if (projectKey == null) {
                    throw new IllegalArgumentException("Failed to check permissions with type=" + type + "; projectKey=" + projectKey);
                }
                projectsService.checkPermNoXSRF(req, projectKey,
                        Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            service.removeImage(projectKey, type, id);
            // The commit message depends on the type: USER, then APP or APPFULL, and every other
            // type, including APP_INSTANCE and APP_BANNER, is reported under the project key.
            if ("USER".equals(type)) {
                t.commit("Removed image for user " + id);
            } else if ("APP".equals(type) || "APPFULL".equals(type)) {
                t.commit("Removed image for app " + id);
            } else {
                t.commit("Removed image for project " + projectKey);
            }
        }
    }

    @RequestMapping("/api/image/get-image")
    @AuditNotNeeded
    public void anyTotem(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(value = "size", required = false) String requestedSize,
            @RequestParam(value = "projectKey", required = false) String projectKey,
            @RequestParam(value = "workspaceKey", required = false) String workspaceKey,
            @RequestParam(value = "type", required = true) String type,
            @RequestParam(value = "id", required = true) String id,
            @RequestParam(value = "hash", required = false) String hash,
            @RequestParam(value = "color", required = false) String color,
            @RequestParam(value = "pattern", required = false) Integer pattern,
            @RequestParam(value = "initials", required = false) String initials,
            @RequestParam(value = "dashboardId", required = false) String dashboardId,
            @RequestParam(value = "retrieveDefault", required = false) Boolean retrieveDefault)
            throws IOException, DKUSecurityException, IllegalArgumentException {
        // Filled inside the transaction and streamed after it. Every path that reaches the
        // response closes it.
        InputStream picData = null;
        File workspaceImageFile=null;

        if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey)) {
            projectKey = null;
        }

        if (StringUtils.isBlank(workspaceKey) || "undefined".equals(workspaceKey)) {
            workspaceKey = null;
        }

        long ifModifiedSince;
        MutableLong lastModified;

        try (Transaction t = transactionService.beginRead()) {
            // The permission branches run in order. Published projects, business apps and
            // workspace objects have their own checks, and the project-scoped checks below apply
            // only when a project key was given.
            AuthCtx u = authService.getMandatoryUserNoXSRF(req);

            if ("PUBLISHED_PROJECT".equals(type)) {
                publishedProjectsService.getPublishedItemWithReadPermissionCheck_T(projectKey, u);
            } else if ("BUSINESS_APP".equals(type)) {
                permissionsService.checkBusinessAppPrivileges(u, id, BusinessAppsService.BusinessAppPrivilegeType.USE);
            } else if ("WORKSPACE_OBJECT".equals(type)) {
                workspacesService.checkPerm(u, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            } else if (projectKey != null) {
                if ("DASHBOARD".equals(type) || "WEB_APP".equals(type) || "ARTICLE".equals(type) || "DATASET".equals(type)) {
                    projectsService.failIfNoDashboardReadPermission(u,
                            new SmartObjectRef(ITaggingService.TaggableType.valueOf(type), id), projectKey);
                } else if ("DASHBOARD_TILE".equals(type) && dashboardId != null) {
                    projectsService.failIfNoDashboardReadPermission(u,
                            new SmartObjectRef(ITaggingService.TaggableType.DASHBOARD, dashboardId), projectKey);
                } else {
                    // A PROJECT image of a visible project is served without READ_DASHBOARDS. Any
                    // other type, or a hidden project, still needs READ_DASHBOARDS on the project.
                    boolean isVisibleProject = "PROJECT".equals(type) && projectsService.isVisible(projectKey, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
                    if (!isVisibleProject) {
                        projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
                    }
                }
            }

            // The servlet API returns -1 when the header is absent, so the comparison further down
            // then always streams the image.
            ifModifiedSince = req.getDateHeader("If-Modified-Since");
            // Passed to the image service as an output parameter that receives the image timestamp
            // in milliseconds.
            lastModified = new MutableLong();

            // When the default project image is requested with no explicit styling, the stored
            // project's colour, pattern and initials are used. Initials are added only when
            // showInitials is true.
            if(retrieveDefault!=null &&
                    retrieveDefault &&
                    color==null &&
                    pattern==null &&
                    initials==null &&
                    Objects.equals(type, ITaggingService.TaggableType.PROJECT.name())){
                SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
                if(project!=null){
                    color=project.imgColor;
                    pattern=project.imgPattern;
                    initials=project.showInitials!=null && project.showInitials ? service.getProjectInitials(project.name) : null;
                }
            }

            if ("WORKSPACE_OBJECT".equals(type) && workspaceKey != null) {
                workspaceImageFile = service.getWorkspaceObjectCustomImage(workspaceKey, id);
                if (workspaceImageFile != null) {
                    // HTTP dates carry whole seconds, so the value is truncated to match what a
                    // client echoes back. For example, 12345 ms becomes 12000, which an
                    // If-Modified-Since of 12000 then matches.
                    lastModified.setValue(workspaceImageFile.lastModified() / 1000 * 1000);
                    picData = new FileInputStream(workspaceImageFile);
                }
            } else {
                picData = service.getImage(projectKey, type, id, requestedSize, lastModified, color, pattern, initials);
            }
        }

        // No image found, whether from a missing file or a null result from the service, gives a
        // bare 404 with no body.
        if (picData == null) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String contentType = "image/png";
        // Only workspace files are probed; every other image is sent as PNG. A non-image file is
        // rejected, and its stream is closed before throwing, since the finally below is not
        // reached.
        if ("WORKSPACE_OBJECT".equals(type) && workspaceImageFile != null) {
            String probedContentType = Files.probeContentType(workspaceImageFile.toPath());
            if (probedContentType == null || !probedContentType.startsWith("image/")) {
                picData.close();
                throw new IllegalArgumentException("Expected an image file but got content type: " + probedContentType);
            }
            contentType = probedContentType;
        }
        resp.setDateHeader("Last-Modified", lastModified.longValue());
        resp.setContentType(contentType);
        // Caching rules: display tiles get one year (31536000 seconds) marked immutable, requests
        // with a hash expire after one day (86400000 ms), and all others after 60 seconds.
        if ("IMAGE_DISPLAY_TILE".equals(type)) {
            // this is immutable
            resp.setHeader("Cache-Control", "max-age=31536000, immutable");
        } else if (!StringUtils.isBlank(hash) && !"undefined".equals(hash)) {
            resp.addDateHeader("Expires", System.currentTimeMillis() + (1000 * 60 * 60 * 24));
        } else {
            resp.addDateHeader("Expires", System.currentTimeMillis() + (1000 * 60));
        }
        try {
            // The Last-Modified header is set even on a 304. The stream is closed in both
            // outcomes.
            if (lastModified.longValue() <= ifModifiedSince) {
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                IOUtils.copy(picData, resp.getOutputStream());
            }
        } finally {
            picData.close();
        }
    }

    private static class ObjectThumbnailInfo {
        /**
         * Holds 0 when no captured thumbnail exists; the dashboard branch below treats 0 that way.
         */
        public long lastModified;
    }

    @RequestMapping("/api/image/get-object-thumbnail-info")
    @AuditNotNeeded
    public void getObjectThumbnailInfo(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String type,
            @RequestParam String id)
            throws IOException, DKUSecurityException {
        // Only these four types are accepted; any other type is rejected before authentication.
        if (!"DASHBOARD".equals(type) && !"WEB_APP".equals(type) && !"ARTICLE".equals(type) && !"DATASET".equals(type)) {
            throw new IllegalArgumentException("Thumbnails are not handled for type=" + type);
        }

        ObjectThumbnailInfo info = new ObjectThumbnailInfo();
        AuthCtx authCtx;

        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(authCtx,
                    new SmartObjectRef(ITaggingService.TaggableType.valueOf(type), id), projectKey);
            info.lastModified = service.getCapturedObjectThumbnailLastModified(projectKey, type, id);
        }

        // Dashboards trigger capture only when no thumbnail exists yet, while web apps trigger it
        // on every call. Capture errors are logged and swallowed, so the info is still returned.
        if (info.lastModified == 0 && "DASHBOARD".equals(type)) {
            // dashboard thumbnail does not yet exist, trigger generation in background
            try {
                dashboardsScreenshotsService
                        .startScreenshotCaptureIfNotAlreadyRunning(authCtx,
                                new TaggableObjectsService.TaggableObjectRef(
                                        projectKey, ITaggingService.TaggableType.DASHBOARD, id));
            } catch (Exception e) {
                logger.warn("Failed to trigger dashboard thumbnail generation for " + projectKey + "." + id, e);
            }
        } else if ("WEB_APP".equals(type)) {
            // triggers generation of the webapp thumbnail
            try {
                webAppScreenshotsService
                        .startScreenshotCaptureIfNotAlreadyRunning(authCtx,
                                new TaggableObjectsService.TaggableObjectRef(
                                        projectKey, ITaggingService.TaggableType.WEB_APP, id));
            } catch (Exception e) {
                logger.warn("Failed to trigger webapp thumbnail generation for " + projectKey + "." + id, e);
            }
        }

        writeJSON(resp, info);
    }
    
    @RequestMapping("/api/image/get-tutorial-thumbnail")
    @AuditNotNeeded
    public void getTutorialThumbnail(
    		HttpServletRequest req,
    		HttpServletResponse resp,
    		@RequestParam String tutorialId
    ) throws Exception {
    	// Only a logged-in user is required. The URL is then opened outside the transaction, and
    	// the content type is always PNG.
    	try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }
    	
    	URL url = tutorialsService.getThumbnailURL(tutorialId);
    	try(InputStream picData = url.openStream()) {
            resp.setContentType("image/png");
            IOUtils.copy(picData, resp.getOutputStream());
        }
    }
    
    /**
     * The ".+" pattern lets the path variable keep any dots, which the \w+ check below then
     * rejects.
     */
    @RequestMapping("/api/image/random-photo/{query:.+}")
    @AuditNotNeeded
    public void getRandomPhoto(
    		HttpServletRequest req,
    		HttpServletResponse resp,
    		@PathVariable String query,
    		@RequestParam(defaultValue="1920") int width,
    		@RequestParam(defaultValue="1280") int height
    ) throws IOException {
    	// \w+ accepts letters, digits and underscore only, which keeps the query to a single plain
    	// token.
    	if(!query.matches("\\w+")) {
    		throw new IllegalArgumentException("Invalid query. It must only include alphanumeric characters.");
    	}
    	// Both bounds are inclusive. The defaults of 1920 by 1280 fall inside them.
    	if(width < 8 || width > 8192) {
    		throw new IllegalArgumentException("Invalid width. It must be between 8 and 8192 pixels");
    	}
    	if(height < 8 || height > 8192) {
    		throw new IllegalArgumentException("Invalid height. It must be between 8 and 8192 pixels");
    	}
    	
    	try (Transaction ignored = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }
    	
    	
    	File file = randomPhotoService.getRandomPhoto(query, width, height);
    	
    	// A null file from the photo service is reported as a plain 500 with no body.
    	if(file == null) {
    		resp.setStatus(500);
    	} else {
    		// The content type comes from the file extension: ".png" gives PNG, and anything else
    		// is sent as JPEG.
    		String contentType = "image/" + (file.getName().endsWith(".png") ? "png" : "jpeg");
    		try(FileInputStream imageResponse = new FileInputStream(file)) {
	            resp.setContentType(contentType);
	            IOUtils.copy(imageResponse, resp.getOutputStream());
	        }
    	}
    }

    private final static Logger logger = Logger.getLogger(ImageController.class);
}
