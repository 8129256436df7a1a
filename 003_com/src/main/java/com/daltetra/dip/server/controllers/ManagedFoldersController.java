/*
 * Serves the HTTP API for managed folders. It reads folder settings and status, lists, browses,
 * previews and downloads folder content, edits items (upload, delete, rename, move, decompress,
 * create sub-folders), saves settings and tries out partitioning schemes. Most handlers open a
 * read or write transaction, resolve the user and check project privileges or folder visibility
 * inside it, then close it before calling the `_NT` service methods and writing the response.
 * Visibility checks all go through checkFolderPerms, which turns a possibly cross-project smart id
 * into a folder reference and can also demand the data-export privilege. Settings changes commit
 * their RWTransaction with a message, while file operations mostly hand back FutureResponse
 * objects as JSON.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.kernel.master.BuildState;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.fs.FSMovingItem;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFolderSelectedFiles;
import com.daltetra.dip.managedfolder.ManagedFolderSelection;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.partitioning.FileBucket;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.FilePartitioningDetector;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.datasets.EditableDatasetService;
import com.daltetra.dip.server.datasets.PartitionsDetectionService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.ContentDisposition;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring controller whose handlers return void and write their output straight into the
 * HttpServletResponse, mostly through writeJSON, instead of returning views. The injected services
 * are the only fields besides the logger, so each request keeps its own state in local variables.
 */
@Controller
public class ManagedFoldersController extends DIPInternalControllerBase {
    /**
     * Folder lookups, saving, renaming, moving items, browsing, previews and explore settings go
     * through this service.
     */
    @Autowired private ManagedFoldersService service;
    /**
     * Listing, per-item and whole-folder downloads, zip exports, uploads, deletes and
     * decompression go through this service.
     */
    @Autowired private KernelsManagedFolderService kernelsManagedFolderService;
    /**
     * Every handler opens its transaction here: beginRead for checks and lookups, beginWriteForUI
     * for handlers that change folder configuration and then commit.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permService;
    @Autowired private UIAuthService authService;
    @Autowired private FlowGraphService graphService;
    /**
     * Used only by getWithStatus to attach the latest build record, looked up with the folder's
     * project key and id.
     */
    @Autowired private ReadWriteJobsInternalDB jobsDBService;
    /**
     * Used only by getWithStatus to attach the folder's current build state.
     */
    @Autowired private BuildState buildState;
    @Autowired private NavigatorService navigatorService;
    @Autowired private InterestsService interestsService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private FutureService futureService;

    /**
     * Audit transformer for calls that log a smartId together with a contextProjectKey. It
     * resolves the smart id the same way the handlers do and adds the concrete projectKey and
     * folderId, so the audit record names the actual folder even when the id points into another
     * project.
     */
    public static class SmartIdDecoder implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
            // Both keys must be present; when either is missing the audit object is left
            // unchanged.
            if (obj.has("smartId", "contextProjectKey")) {
                AnyLoc loc = AnyLoc.resolveSmart(obj.get().get("contextProjectKey").getAsString(), obj.get().get("smartId").getAsString());
                obj.with("projectKey", loc.getProjectKey());
                obj.with("folderId", loc.getId());
            }
        }
    }
    
    /**
     * Copy of a stored folder plus information read from the project's flow graph and storage
     * type. getSimpleStatus fills it, and getWithStatus adds the build fields on top.
     */
    public static class ManagedFolderWithStatus extends ManagedFolder {
        ManagedFolderWithStatus(ManagedFolder other) {
            super(other);
        }
        /**
         * True only when the folder has exactly one predecessor in the flow graph; zero or several
         * predecessors give false.
         */
        public boolean buildable;
        public boolean canDownload;
        /**
         * Set only when buildable is true and that single predecessor is a FlowRecipe; otherwise
         * it stays null.
         */
        EditableDatasetService.RecipeLink creatingRecipe;
        /**
         * Filled only by getWithStatus; the other handlers that return this type leave it null.
         */
        ReadOnlyJobsInternalDB.DatasetBuild lastBuild;
        /**
         * Filled only by getWithStatus, together with lastBuild.
         */
        BuildState.DatasetBuildState currentBuildState;
        /**
         * Comes from FSProviderFactory for the folder's type and does not depend on the flow
         * graph.
         */
        public boolean isDirectoryAware;
    }

    /**
     * JSON body returned by getDocumentPreviewCapabilities; the three values come from the folder
     * service after the visibility check.
     */
    public static class DocumentPreviewCapabilities {
        public boolean canConvertDocumentsToPdf;
        public long maxDocToPdfPreviewSizeBytes;
        public Set<String> convertibleExtensions;
    }

    // This is a regular gson object : insight core field (i.e. shared between folder/datasets) + only relevant folder fields
    // --> this is for insight, not for the folder settings page
    public static class ManagedFolderForInsight extends ManagedFolder {
        /**
         * Starts from the two-argument parent constructor and then copies only the listed fields,
         * so any field not copied here keeps whatever that constructor leaves in it.
         */
        ManagedFolderForInsight(ManagedFolder other) {
            super(other.projectKey, other.id);
            this.description = other.description;
            this.name = other.name;
            this.contentType = other.contentType;
            this.shortDesc = other.shortDesc;
            this.checklists = other.checklists;
            this.creationTag = other.creationTag;
            this.versionTag = other.versionTag;
            this.tags = other.tags;
            this.partitioning = other.partitioning;
            this.selection = other.selection;
        }
               
        /**
         * Set by getInsight from the EXPORT_DATASETS_DATA privilege on the context project.
         */
        public boolean canDownload;
    }
    
    /**
     * The transformer turns contextProjectKey and smartId into the real projectKey and folderId in
     * the audit record.
     */
    @AuditedCall(value={"msgType", "managedfolder-get", "contextProjectKey", "${projectKey}", "smartId", "${smartId}"}, transformer=SmartIdDecoder.class)
    @RequestMapping("/api/managedfolder/get-for-insight")
    public void getInsight(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
            @RequestParam String projectKey, @RequestParam String smartId) throws Exception {
        
        // The smart id is resolved relative to the request's projectKey, so it can name a folder
        // in that project or a qualified folder elsewhere.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartId);
        ManagedFolderForInsight ret;
        try (Transaction t = transactionService.beginRead()) {
            // READ_DASHBOARD perm always needed
            SmartObjectRef ref = checkFolderIsViewable(contextProjectKey, loc, req);
            // The folder is loaded with the project key carried by the checked reference, not the
            // request's projectKey, so a folder from another project is read from its own project.
            ManagedFolder folder = service.getMandatory(ref.getProjectKey(contextProjectKey), ref.objectId);
            ret = new ManagedFolderForInsight(folder);
            
            // canDownload should be true if DATASETS_DATA_EXPORT and also READ_CONTENT_INSIGHT (checked earlier)
            ret.canDownload = permService.hasProjectPrivilege(authService.getMandatoryUser(req), contextProjectKey, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
            if (!ret.canDownload) {
                // Hide the folder params from users who cannot download
                ret.params = null;
            }
        }
        // The JSON is written after the read transaction has closed; by then ret holds only copied
        // values.
        writeJSON(resp, ret);
    }
    
    /**
     * Access is checked against the context project, which lets a folder be read from a project
     * other than its owner.
     */
    @AuditedCall({"msgType", "managedfolder-get", "projectKey", "${projectKey}", "folderId", "${id}"})
    @RequestMapping("/api/managedfolder/get")
    public void get(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String id) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            projectsService.failIfNoManagedFolderReadUseAccess(authCtx, loc, contextProjectKey);
            // The status is built from the flow graph and folder type inside the still-open read
            // transaction.
            writeJSON(resp, getSimpleStatus(projectKey, id));
        }
    }
    
    @AuditedCall({"msgType", "managedfolder-get", "projectKey", "${projectKey}", "folderId", "${id}"})
    @RequestMapping("/api/managedfolder/get-with-info")
    public void getWithInfo(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String id) throws Exception {
        
        // Both are assigned inside the transaction so they can be used after it; the interest
        // lookup is an `_NT` call and runs with no transaction open.
        final AuthCtx u; final ManagedFolderWithStatus managedFolder;
        try (Transaction t =  transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            managedFolder =  getSimpleStatus(projectKey, id);
        }
        InterestsService.TaggableObjectWithUserInterest ret = interestsService.getObjectAndUserInterest_NT(u, managedFolder);
        writeJSON(resp, ret);
    }
    
    @AuditedCall({"msgType", "managedfolder-get", "projectKey", "${projectKey}", "folderId", "${id}"})
    @RequestMapping("/api/managedfolder/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String id) throws Exception {
        
        // The folder status is read under the transaction, while the timeline and the user's
        // interest are fetched afterwards, outside it.
        TaggableObjectsService.TaggableObjectSummary summ = new TaggableObjectsService.TaggableObjectSummary();
        final AuthCtx authCtx;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            summ.object = getSimpleStatus(projectKey, id);
        }
        // The timeline query uses the folder's taggable type and its creation and version tags
        // taken from the status object built just above.
        summ.timeline = timelinesService.getObjectTimeline_NT(summ.object.getTaggableType(), projectKey, id,
                        summ.object.creationTag, summ.object.versionTag, 0, 100);
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, id);
        writeJSON(resp, summ);
    }
    
    @AuditedCall({"msgType", "managedfolder-get", "projectKey", "${projectKey}", "folderId", "${id}"})
    @RequestMapping("/api/managedfolder/get-with-status")
    public void getWithStatus(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String id) throws Exception {
        
        // Adds build history and current build state on top of getSimpleStatus; both lookups reuse
        // the folder's own project key and id.
        final ManagedFolderWithStatus fws;
        try (Transaction t =  transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authService.getMandatoryUser(req);
            fws = getSimpleStatus(projectKey, id);
            fws.lastBuild = jobsDBService.getLatestBuildForDataset(fws.projectKey, fws.id);
            fws.currentBuildState = buildState.getDatasetBuildState(fws.projectKey, fws.id);
        }
        writeJSON(resp, fws);
    }
    
    @AuditedCall({"msgType", "managedfolder-get", "projectKey", "${projectKey}", "folderId", "${id}"})
    @RequestMapping("/api/managedfolder/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        // The full info is built inside the transaction, and the extra details are added
        // afterwards by the `_NT` call for the same user.
        final AuthCtx u;
        NavigatorService.ManagedFolderFullInfo info;
        try (Transaction t =  transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            projectsService.failIfNoManagedFolderReadUseAccess(u, loc, contextProjectKey);
            info = navigatorService.getManagedFolderFullInfo(loc, contextProjectKey, u);
        }
        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);
    }
    

    /**
     * Callers must hold a transaction, since it reads folder settings and the project's flow
     * graph; every caller here calls it inside beginRead. It throws through getMandatory when the
     * folder does not exist.
     */
    private ManagedFolderWithStatus getSimpleStatus(String projectKey, String id) throws IOException {
        ManagedFolder folder = service.getMandatory(projectKey, id);
        ManagedFolderWithStatus fws = new ManagedFolderWithStatus(folder);
        final FlowGraph rg =  graphService.getProjectGraphUnsafe(projectKey);
        // Flow graph nodes are keyed as "projectKey.id"; for example project "P1" and folder "f1"
        // look up node "P1.f1". A folder with no node is treated as not buildable.
        final FlowComputable computable = rg.getComputable(projectKey + "." + id);
        if (computable != null) {
            // Logged at info level on every status request, together with the predecessor count.
            logger.info("Folder " + id + " has ancestors : " + computable.getPredecessors().size() );
            fws.buildable = computable.getPredecessors().size() == 1;
            // The buildable test runs first, so get(0) is reached only when the list holds exactly
            // one element.
            if (fws.buildable && computable.getPredecessors().get(0) instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) computable.getPredecessors().get(0);
                fws.creatingRecipe = new EditableDatasetService.RecipeLink();
                fws.creatingRecipe.projectKey = recipe.getProjectKey();
                fws.creatingRecipe.name = recipe.getName();
                fws.creatingRecipe.type = recipe.getModel().type;
            }
        } else {
            logger.info("Folder " + id + " has no ancestors");
            fws.buildable = false;
        }
        // Set in every case, including folders that have no node in the graph.
        fws.isDirectoryAware = FSProviderFactory.isDirectoryAware(folder.type);
        return fws;
    }

    /**
     * Returns only the folders that belong to projectKey; folders exposed from other projects are
     * left out, unlike listWithAccessible.
     */
    @AuditedCall({"msgType", "managedfolders-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/managedfolder/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, kernelsManagedFolderService.list(projectKey));
        }
    }

    /**
     * Same as list, plus the folders that other projects expose to projectKey.
     */
    @AuditedCall({"msgType", "managedfolders-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/managedfolder/list-with-accessible")
    public void listWithAccessible(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        List<ManagedFolder> l;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Items are appended to this list below, so the list returned by the service must
            // accept additions.
            l = kernelsManagedFolderService.list(projectKey);
            for (DatasetLocUtils.DatasetLoc ref : projectsService.getExposedManagedFolders(projectKey)) {
                // An exposed reference whose folder no longer exists gives null and is skipped, so
                // a stale exposure does not fail the whole listing.
                ManagedFolder manfold = service.getOrNull(ref.getProjectKey(), ref.getId());
                if (manfold != null) {
                    l.add(manfold);
                }
            }
        }
        writeJSON(resp, l);
    }

    
    /**
     * The audit record uses the request's projectKey as the context project; the transformer then
     * resolves the real folder.
     */
    @AuditedCall(value={"msgType", "managedfolder-list-content", "contextProjectKey", "${projectKey}", "smartId", "${smartId}"}, transformer=SmartIdDecoder.class)
    @RequestMapping(value="/api/managedfolder/list-fs", method=RequestMethod.GET)
    public void listFS(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smartId) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartId);
        
        final AuthCtx authCtx;
        SmartObjectRef ref;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The request's projectKey serves as the context project both for resolving the smart
            // id and for the dashboard read check.
            ref = checkFolderIsViewable(projectKey, loc, req);
        }
        // The listing runs after the transaction closes and uses the project key and id of the
        // checked reference.
        ManagedFolderHandler.ManagedFolderListing listFS = kernelsManagedFolderService.handleListFSRequest_NT(authCtx, ref.getProjectKey(projectKey), ref.objectId);
        writeJSON(resp, listFS);
    }

    @AuditedCall(value={
            "msgType", "managedfolder-browse-path",
            "projectKey", "${projectKey}", "folderId", "${folderId}", "path", "${path}",
            "contextProjectKey", "${contextProjectKey}"}, 
            transformer=SmartIdDecoder.class)
    @RequestMapping(value="/api/managedfolder/browse", method=RequestMethod.GET)
    public void browse(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String folderId, @RequestParam String path,
                @RequestParam(defaultValue="") String contextProjectKey) throws Exception {
        
        // contextProjectKey defaults to the empty string; a blank value is replaced just below by
        // projectKey, so the permission check always runs against a non-blank project.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, folderId);
        if (StringUtils.isBlank(contextProjectKey)) {
            contextProjectKey = projectKey;
        }
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkFolderIsViewable(contextProjectKey, loc, req);
        }
        writeJSON(resp, service.handleBrowseRequest_NT(projectKey, folderId, path, authCtx));
    }

    /**
     * List a partition (or list all the partitions) on the managed folder. 
     */
    @AuditedCall(value={"msgType", "managedfolder-list-content", "contextProjectKey", "${projectKey}", "smartId", "${smartId}"}, transformer=SmartIdDecoder.class)
    @RequestMapping(value="/api/managedfolder/list-partition-fs", method=RequestMethod.GET)
    public void listPartitionFS(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey,
            @RequestParam String smartId,
            @RequestParam(required=false) String partition
            ) throws Exception {
        
        // Same flow as listFS, but it also passes the optional partition id, which may be null, to
        // the listing call.
        final AuthCtx authCtx;
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartId);
        SmartObjectRef ref;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            ref = checkFolderIsViewable(projectKey, loc, req);
        }
        ManagedFolderHandler.ManagedFolderListing contents = kernelsManagedFolderService.handleListFSRequest_NT(authCtx, ref.getProjectKey(projectKey), ref.objectId, partition, true);
        
        writeJSON(resp, contents);
    }

    /**
     * The user is resolved without XSRF validation. The shared check also stops the request when
     * exports are switched off globally and requires the export privilege on the context project.
     */
    @AuditedCall({"msgType", "managedfolder-download", "contextProjectKey", "${contextProjectKey}", "projectKey", "${projectKey}", "folderId", "${obdId}", "path", "${path}"})
    @RequestMapping(value="/api/managedfolder/download-item", method=RequestMethod.GET)
    public void downloadItem(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String obdId,
            @RequestParam String path) throws Exception {
        
        final AuthCtx authCtx = checkAuthorizedToViewAndDownloadNoXSRF(req, contextProjectKey, projectKey, obdId);
        // The service writes the file bytes straight into resp, so nothing else may be written to
        // the response after this call.
        kernelsManagedFolderService.handleDownloadRequest_NT(projectKey, obdId, path, resp, authCtx);
    }    
    
    @AuditedCall({"msgType", "managedfolder-download-folder", "projectKey", "${projectKey}", "folderId", "${obdId}"})
    @RequestMapping(value="/api/managedfolder/download-folder", method=RequestMethod.GET)
    public void downloadFolder(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String obdId,
            @RequestParam String path) throws Exception {

        // Uses the same download authorization as downloadItem; the service streams the folder
        // content under path into resp.
        final AuthCtx authCtx = checkAuthorizedToViewAndDownloadNoXSRF(req, contextProjectKey, projectKey, obdId);
        kernelsManagedFolderService.handleDownloadFolderRequest_NT(projectKey, obdId, path, resp, authCtx);
    }    

    @AuditedCall({"msgType", "managedfolder-start-export", "projectKey", "${projectKey}", "folderId", "${obdId}", "path", "${path}"})
    @RequestMapping(value="/api/managedfolder/start-export", method=RequestMethod.POST)
    public void startExport(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String obdId,
            @RequestParam String path) throws Exception {
        
        // Starts a zip of everything under path and returns the FutureResponse at once instead of
        // waiting for the zip to finish.
        final AuthCtx authCtx = checkAuthorizedToViewAndDownloadNoXSRF(req, contextProjectKey, projectKey, obdId);
        ManagedFolderSelectedFiles selectedFiles = ManagedFolderSelectedFiles.wholeFolder(path);
        FutureResponse<String> fr = kernelsManagedFolderService.prepareDownloadZip(projectKey, obdId, selectedFiles, authCtx);
        writeJSON(resp, fr);
    }

    @AuditedCall({"msgType", "managedfolder-start-export-selected-files", "projectKey", "${projectKey}", "folderId", "${obdId}", "paths", "${paths}"})
    @RequestMapping(value="/api/managedfolder/start-export-selected-files", method=RequestMethod.POST)
    public void startExportSelectedFiles(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String obdId,
            @RequestParam List<String> paths) throws Exception {
        
        // Each listed path is taken with its child files and sub-folders; the same asynchronous
        // zip preparation as startExport then runs.
        final AuthCtx authCtx = checkAuthorizedToViewAndDownloadNoXSRF(req, contextProjectKey, projectKey, obdId);
        ManagedFolderSelectedFiles selectedFiles = ManagedFolderSelectedFiles.childFilesAndSubFolders(paths);
        FutureResponse<String> fr = kernelsManagedFolderService.prepareDownloadZip(projectKey, obdId, selectedFiles, authCtx);
        writeJSON(resp, fr);
    }

    /**
     * Shared guard for the download and export handlers. It resolves the user without XSRF
     * validation, checks that exports are enabled and that the user may both view the folder and
     * export data, and returns that user for the later `_NT` call.
     */
    private AuthCtx checkAuthorizedToViewAndDownloadNoXSRF(HttpServletRequest req, String contextProjectKey,
            String projectKey, String obdId) throws Exception {
        
        final AuthCtx authCtx;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, obdId);
            checkFolderIsViewableAndDownloadable(contextProjectKey, loc, req);
        }
        return authCtx;
    }

    /**
     * Streams a prepared zip export, found by project, folder and exportId, as a file attachment.
     * Access uses the same view-and-download check as the other download handlers.
     */
    @RequestMapping(value="/api/managedfolder/download-export", method=RequestMethod.GET)
    public void downloadExport(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String obdId,
            @RequestParam String exportId) throws Exception {
        String fileName;
        try (Transaction t =  transactionService.beginRead()) {
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, obdId);
            checkFolderIsViewableAndDownloadable(contextProjectKey, loc, req);
            ManagedFolder mf = service.getMandatoryUnsafe(projectKey, obdId);
            // The attachment is named after the folder's display name; for example a folder named
            // "reports" downloads as "reports.zip".
            fileName = mf.name;
        }
        
        // The file location is computed from the three ids with no transaction open.
        File f = KernelsManagedFolderService.getTargetFile(projectKey, obdId, exportId);
        // The finally block deletes the file whether streaming succeeds or fails, so a second
        // request for the same exportId finds no file to read.
        try {
            resp.setStatus(200);
            resp.setContentType("application/zip");
            // javax.mail's ContentDisposition builds the header value, quoting the file name
            // parameter when its characters require it.
            ContentDisposition contentDisposition = new ContentDisposition();
            contentDisposition.setDisposition("attachment");
            contentDisposition.setParameter("filename", fileName + ".zip");
            resp.setHeader("Content-Disposition", contentDisposition.toString());
    
            // Content-Length is sent only when the service's switch allows it; otherwise the
            // length is left unset.
            if (KernelsManagedFolderService.shouldSetContentLengthHeader()) {
                resp.setHeader("Content-Length", ""+f.length());
            }
            
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
                IOUtils.copy(bis, resp.getOutputStream());
            }
        } finally {
            DKUFileUtils.forceDelete(f);
        }
    }

    /**
     * Deletes several items; the paths arrive as one JSON array string such as ["a/b.csv","c"].
     */
    @AuditedCall({"msgType", "managedfolder-delete-items",
        "projectKey", "${projectKey}", "folderId", "${odbId}",
        "paths", "${itemPaths}"
    })
    @RequestMapping("/api/managedfolder/delete-items")
    public void deleteItems(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String odbId, @RequestParam String itemPaths)
            throws Exception {

        // The JSON is parsed before any permission check, so a malformed itemPaths fails before
        // the user is looked up.
        String[] paths = JSON.parse(itemPaths, String[].class);
        
        final AuthCtx authCtx;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Deleting files needs WRITE_CONF on the request's project, which is checked while the
            // read transaction is open.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The delete runs through a FutureResponse that is returned immediately, without waiting
        // for the outcome.
        FutureResponse<KernelsManagedFolderService.FSDeleteResult> delete =
                kernelsManagedFolderService.handleDeleteItemsRequest(projectKey, odbId, paths, authCtx);
        writeJSON(resp, delete);
    }

    /**
     * Single-item delete; isDirectory chooses how the path is treated before it is passed to the
     * same delete routine as deleteItems.
     */
    @AuditedCall({"msgType", "managedfolder-delete-item",
        "projectKey", "${projectKey}", "folderId", "${odbId}",
        "path", "${itemPath}", "isDirectory", "${isDirectory}"
    })
    @RequestMapping(value="/api/managedfolder/delete-item", method=RequestMethod.GET)
    public void deleteItem(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String odbId,
            @RequestParam String itemPath, @RequestParam boolean isDirectory) throws Exception {

        final AuthCtx authCtx;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        
        String[] paths = {itemPath};
        // For example isDirectory=true gives the DIRECTORY strategy and false gives FILE.
        FSProvider.FSBrowseStrategy strategy = isDirectory ? FSProvider.FSBrowseStrategy.DIRECTORY : FSProvider.FSBrowseStrategy.FILE;

        FutureResponse<KernelsManagedFolderService.FSDeleteResult> delete =
                kernelsManagedFolderService.handleDeleteItemsRequest(projectKey, odbId, paths, authCtx, strategy);
        writeJSON(resp, delete);
    }

    /**
     * Renames one file or directory inside the folder; unlike move and delete, it waits for the
     * result before replying.
     */
    @AuditedCall({"msgType", "managedfolder-rename-item",
        "projectKey", "${projectKey}", "folderId", "${odbId}",
        "path", "${itemPath}", "isDirectory", "${isDirectory}",
        "newName", "${newName}"
    })
    @RequestMapping(value="/api/managedfolder/rename-item", method=RequestMethod.GET)
    public void renameItem(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String odbId,
            @RequestParam String itemPath, @RequestParam boolean isDirectory,
            @RequestParam String newName) throws Exception {

        final AuthCtx authCtx;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        
        FutureResponse<ManagedFoldersService.FSMoveResult> rename =
                service.handleRenameItemRequest(projectKey, odbId, itemPath, isDirectory, newName, authCtx);
        // waitForFinalResponse blocks this request thread until the rename future completes, then
        // writes its final response.
        writeJSON(resp, futureService.waitForFinalResponse(rename));
    }

    @AuditedCall({"msgType", "managedfolder-move-items",
        "projectKey", "${projectKey}", "folderId", "${odbId}",
        "items", "${items}"
    })
    @RequestMapping(value="/api/managedfolder/move-items", method=RequestMethod.POST)
    public void moveItems(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String odbId,
            @RequestParam String items) throws Exception {

        // items is a JSON array of FSMovingItem entries and is parsed before the permission check.
        FSMovingItem[] itemsToMove = JSON.parse(items, FSMovingItem[].class);
        
        final AuthCtx authCtx;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        
        FutureResponse<ManagedFoldersService.FSMoveResult> res =
                service.handleMoveItemsRequest(projectKey, odbId, itemsToMove, authCtx);
        
        // Returns the move future as it stands, without waiting for completion.
        writeJSON(resp, res);
    }

    /**
     * Saves a folder's full settings, or only its summary, from the posted JSON. It emits its own
     * audit event after the commit instead of using AuditedCall.
     */
    @AuditInline
    @RequestMapping(value="/api/managedfolder/save", method=RequestMethod.POST)
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String data,
            @RequestParam(required = false) String saveInfo) throws Exception {
        // The folder definition, including its projectKey, comes entirely from the request body.
        ManagedFolder mf = JSON.parse(data, ManagedFolder.class);
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);
        
        try (RWTransaction t =  transactionService.beginWriteForUI(req)) {
            // The privilege is checked on the project named inside the posted body, so the body
            // decides which project's WRITE_CONF is required.
            projectsService.checkPerm(req, mf.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            ManagedFolder ret = service.save(mf, false, si.summaryOnly);
            writeJSON(resp, ret);
            
            // Summary-only saves commit with their own message and pass an explicit git commit
            // policy, while full saves use the plain commit.
            if (si.summaryOnly) {
                t.commit("Updated summary for folder: "+mf.projectKey+"."+mf.name+" (id: "+mf.id+")",
                        60000L,
                        MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            } else {
                t.commit("Saved settings of folder: " +mf.projectKey+"."+mf.name+" (id: "+mf.id+")");
            }
            // The audit event is emitted only after the commit call returns; if the commit throws,
            // no event is emitted.
            auditTrailService.generic("managedfolder-save").with("projectKey", mf.projectKey).with("folderId", mf.id).emit();
        }
    }

    @AuditedCall({"msgType", "managedfolder-rename",
            "projectKey", "${projectKey}", "folderId", "${folderId}",
            "newName", "${newName}"})
    @RequestMapping(value = "/api/managedfolder/rename", method = RequestMethod.POST)
    public void rename(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String projectKey, @RequestParam String folderId, @RequestParam String newName
                       ) throws Exception {
        // Renames the folder itself, not an item inside it, in a write transaction. The commit
        // message names the new name and the folder id, for example "Renamed folder to sales (id:
        // f1)".
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            service.rename(projectKey, folderId, newName);
            t.commit("Renamed folder to " + newName + " (id: " + folderId + ")");
        }
    }


    
    @AuditedCall({"msgType", "folder-save-meta",
            "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/save-sampling")
    public void saveSampling(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String projectKey, @RequestParam String folderId, @RequestParam String data
        ) throws Exception {
        // The sampling settings are parsed from JSON before the write transaction opens, so
        // malformed input never opens one.
        ManagedFolderSelection szc = JSON.parse(data, ManagedFolderSelection.class);
        try (RWTransaction t =  transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The parsed selection becomes the folder's explore settings and is committed with the
            // folder id in the message.
            service.setExploreSettings(projectKey, folderId, szc);
            t.commit("Set sampling settings of "+folderId);
        }
    }
    
    /**
     * Answers 201 Created with an empty body, since the handler takes no response object and
     * writes nothing.
     */
    @AuditedCall({"msgType", "managedfolder-create-folder",
        "projectKey", "${projectKey}", "folderId", "${folderId}",
        "path", "${path}"})
    @ResponseStatus(HttpStatus.CREATED)
    @RequestMapping("/api/managedfolder/create-sub-folder")
    public void createSubFolder(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String folderId, 
            @RequestParam String path) throws Exception {
        
        final AuthCtx authCtx;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The sub-folder is created by an `_NT` call after the permission check's transaction has
        // closed.
        service.handleCreateSubFolderRequest_NT(projectKey, folderId, path, authCtx);
    }

    @AuditedCall({"msgType", "managedfolder-upload",
        "projectKey", "${projectKey}", "folderId", "${odbId}"
    })
    @RequestMapping(value="/api/managedfolder/upload-item", method=RequestMethod.POST)
    public void uploadItem(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String odbId, 
            @RequestParam String path, @RequestParam("file") MultipartFile filePart,
            @RequestParam boolean forceUpload) throws Exception {
        // The folder definition is loaded under the transaction so that a handler can be built
        // from it after the upload.
        final AuthCtx authCtx;
        ManagedFolder mf;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mf = service.getMandatoryUnsafe(projectKey, odbId);
        }

        ManagedFolderHandler.ManagedFolderListingItem uploadedItem =
                kernelsManagedFolderService.handleUploadRequest_NT(projectKey, odbId, filePart.getInputStream(), path, forceUpload, authCtx);
        // The reply is a fresh browse of the uploaded item's path rather than the upload result
        // itself; the handler is closed by try-with-resources.
        try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
            writeJSON(resp, handler.browse(uploadedItem.path));
        }
     
    }

    
    @AuditedCall(value={"msgType", "managedfolder-preview-item", "contextProjectKey", "${projectKey}", "smartId", "${smartId}", "itemPath", "${itemPath}"}, transformer=SmartIdDecoder.class)
    @RequestMapping(value="/api/managedfolder/preview-item", method=RequestMethod.GET)
    public void previewItem(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String smartId,
            @RequestParam String itemPath) throws Exception {
        
        final AuthCtx user;
        SmartObjectRef ref;
        try (Transaction t =  transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartId);
            // Only dashboard read visibility on the context project is needed to preview, not the
            // export privilege.
            ref = checkFolderIsViewable(contextProjectKey, loc, req);
        }
        // The preview is computed outside the transaction, on the folder of the checked reference.
        ManagedFoldersService.ItemPreview preview = service.handlePreviewRequest_NT(ref.getProjectKey(projectKey), ref.objectId, itemPath, user);
        writeJSON(resp, preview);
    }
    
    @AuditedCall(value={"msgType", "managedfolder-view-content", "contextProjectKey", "${projectKey}", "smartId", "${smartId}", "path", "${itemPath}"}, transformer=SmartIdDecoder.class)
    @RequestMapping(value="/api/managedfolder/get-item-info", method=RequestMethod.GET)
    public void getItemInfo(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String smartId,
            @RequestParam String itemPath) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartId);
        
        final AuthCtx user;
        SmartObjectRef ref;
        try (Transaction t =  transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            ref = checkFolderIsViewable(projectKey, loc, req);
        }
        // The item is looked up with the project key and id from the checked reference, so
        // cross-project smart ids are followed.
        FSPathOrDirectory itemInfo = service.getItemInfo_NT(ref.getProjectKey(projectKey), ref.objectId, itemPath, user);
        // A missing item produces FileNotFoundException with the requested path in its message
        // instead of a null JSON body.
        if (itemInfo == null) {
            throw new FileNotFoundException("No file found at path "+itemPath);
        }
        
        writeJSON(resp, itemInfo);
    }

    @AuditedCall({"msgType", "managedfolder-view-content",
            "contextProjectKey", "${contextProjectKey}", "projectKey", "${projectKey}", "folderId", "${odbId}", "path", "${itemPath}"})
    @RequestMapping(value="/api/managedfolder/preview-image", method=RequestMethod.GET)
    public void previewImage(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String odbId,
            @RequestParam String itemPath, @RequestParam String contentType) throws Exception {
        
        // contentType is validated first, before any user or folder lookup, because the service
        // later serves the image using this requested type.
        MimeTypesSecurity.failIfNotSafeImageOrPdfType(contentType);
        final AuthCtx authCtx;
        SmartObjectRef ref;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, odbId);
            // Image previews skip XSRF validation and need only view access, not the export
            // privilege that the PDF preview requires.
            ref = checkFullFolderIsViewableNoXSRF(contextProjectKey, loc, req);
        }
        // The service writes the image bytes directly into resp.
        service.handlePreviewImageRequest_NT(ref.getProjectKey(projectKey), ref.objectId, itemPath, authCtx, contentType, resp);
    }

    @AuditedCall({"msgType", "managedfolder-view-content",
            "contextProjectKey", "${contextProjectKey}", "projectKey", "${projectKey}", "folderId", "${odbId}", "path", "${itemPath}"})
    @RequestMapping(value="/api/managedfolder/preview-document-pdf", method=RequestMethod.GET)
    public void previewDocumentAsPdf(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String odbId,
            @RequestParam String itemPath, @RequestParam(defaultValue = "true") boolean convertIfMissing,
            @RequestParam(defaultValue = "false") boolean forceRefresh) throws Exception {

        // Unlike image previews, PDF previews go through the download check, so they fail when
        // exports are disabled or the export privilege is missing.
        final AuthCtx authCtx;
        SmartObjectRef ref;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, odbId);
            ref = checkFolderIsViewableAndDownloadable(contextProjectKey, loc, req);
        }

        // convertIfMissing defaults to true and forceRefresh to false; both go straight to the
        // service, which may return null.
        ScreenshotterService.CachedPdfPreview preview = service.handlePreviewDocumentAsPdfRequest_NT(
                ref.getProjectKey(projectKey), ref.objectId, itemPath, authCtx, convertIfMissing, forceRefresh);
        if (preview == null) {
            // No PDF preview available for this item
            resp.setStatus(404);
            return;
        }

        // The ETag is the quoted cache key; for example cache key abc gives the header value "abc"
        // in double quotes.
        String etag = "\"" + preview.cacheKey + "\"";
        String ifNoneMatch = req.getHeader("If-None-Match");
        // The header must equal the tag exactly; StringUtils.equals treats a missing header as no
        // match, so the PDF is sent in full.
        if (StringUtils.equals(ifNoneMatch, etag)) {
            resp.setStatus(304);
            return;
        }

        // The browser cache lifetime comes from a platform parameter, defaulting to 3600 seconds,
        // which is one hour.
        int maxAgeSeconds = DKUApp.getParams().getIntParam("dku.docextraction.previewPdfBrowserCache.maxAgeSeconds", 3600);
        resp.setContentType("application/pdf");
        resp.setHeader("ETag", etag);
        // "private" keeps the PDF out of shared caches, leaving only the user's browser free to
        // cache it.
        resp.setHeader("Cache-Control", "private, max-age=" + maxAgeSeconds);
        // The length is taken from the cached PDF file on disk, and its bytes are then copied
        // unchanged.
        resp.setHeader("Content-Length", Long.toString(preview.pdfFile.length()));
        try (FileInputStream fis = new FileInputStream(preview.pdfFile)) {
            IOUtils.copy(fis, resp.getOutputStream());
        }
    }

    /**
     * Check if document-to-PDF preview conversion is available and expose its configured max input size.
     */
    @AuditedCall(value={"msgType", "managedfolder-preview-capabilities", "contextProjectKey", "${projectKey}", "smartId", "${folderRef}"}, transformer=SmartIdDecoder.class)
    @RequestMapping(value="/api/managedfolder/document-preview-capabilities", method=RequestMethod.GET)
    public void getDocumentPreviewCapabilities(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String folderRef) throws Exception {
        // Only view access is checked; the three capability values do not depend on the folder and
        // are read once the transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, folderRef);
            checkFolderIsViewable(contextProjectKey, loc, req);
        }
        DocumentPreviewCapabilities capabilities = new DocumentPreviewCapabilities();
        capabilities.canConvertDocumentsToPdf = service.canConvertDocumentsToPdfPreview_NT();
        capabilities.maxDocToPdfPreviewSizeBytes = service.getDocumentPreviewMaxInputSizeBytes_NT();
        capabilities.convertibleExtensions = service.getDocumentPreviewConvertibleExtensions_NT();
        writeJSON(resp, capabilities);
    }

    /**
     * Decompresses an archive inside the folder and then returns a browse listing of the directory
     * that held the archive.
     */
    @AuditedCall({"msgType", "managedfolder-decompress-content",
            "projectKey", "${projectKey}", "folderId", "${odbId}", "path", "${itemPath}"})
    @RequestMapping(value="/api/managedfolder/decompress-item", method=RequestMethod.GET)
    public void decompress(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String odbId, 
            @RequestParam String itemPath
            ) throws Exception {
        
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, odbId);
        
        final AuthCtx authCtx;
        SmartObjectRef ref;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The request's projectKey serves both as the context project for the view check and,
            // as a fallback, when taking the project key from the reference.
            ref = checkFolderIsViewable(projectKey, loc, req);
            // Writing needs WRITE_CONF on the folder's own project as taken from the checked
            // reference, which may differ from the request's project.
            projectsService.checkPerm(authCtx, ref.getProjectKey(projectKey), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        
        kernelsManagedFolderService.handleDecompressRequest_NT(ref.getProjectKey(projectKey), ref.objectId, itemPath, authCtx);
        // The listing is taken for the parent of itemPath as computed by PathUtils.getParent,
        // which shows the decompressed files next to the archive.
        writeJSON(resp, service.handleBrowseRequest_NT(ref.getProjectKey(projectKey), ref.objectId, PathUtils.getParent(itemPath), authCtx));
    }

    /**
     * Throws UnauthorizedException with code "data-export-forbidden" when either global export
     * switch is on; both switches default to false.
     */
    private void checkDataExportEnabled() throws Exception {
        Params params = ApplicationConfigurator.getParams();
        if (params.getBoolParam("dku.exports.disableAllDataExports", false) || params.getBoolParam("dku.exports.disableAllExports", false)) {
            throw new UnauthorizedException("Data exports have been forbidden by your administrator", "data-export-forbidden"); 
        }
    }
    
    /**
     * View check that validates XSRF on the request and does not require the export privilege.
     */
    private SmartObjectRef checkFolderIsViewable(String contextProjectKey, AnyLoc loc, HttpServletRequest req) throws Exception {
        return checkFolderPerms(contextProjectKey, loc, req, false, true /*hasXSRF*/);
    }
    
    /**
     * Same view check as checkFolderIsViewable but resolves the user without XSRF validation, for
     * GET requests that the image preview serves.
     */
    private SmartObjectRef checkFullFolderIsViewableNoXSRF(String contextProjectKey, AnyLoc loc, HttpServletRequest req) throws Exception {
        return checkFolderPerms(contextProjectKey, loc, req, false,  false);
    }

    /**
     * Checks the global export switches before any permission lookup, then always resolves the
     * user without XSRF and requires the export privilege.
     */
    private SmartObjectRef checkFolderIsViewableAndDownloadable(String contextProjectKey, AnyLoc loc, HttpServletRequest req) throws Exception {
        checkDataExportEnabled();
        return checkFolderPerms(contextProjectKey, loc, req, true, false);
     }

    /**
     * Central permission check behind the three wrappers above. It turns the location into a
     * managed-folder reference named relative to the context project, checks dashboard read
     * permission for it, and, when needsDownload is set, checks EXPORT_DATASETS_DATA. It returns
     * the reference so callers can take the folder's real project key and id from it.
     */
    private SmartObjectRef checkFolderPerms(String contextProjectKey, AnyLoc loc, HttpServletRequest req, boolean needsDownload, boolean hasXSRF) throws Exception {
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, loc.getSmartName(contextProjectKey));
        AuthCtx u = hasXSRF ? authService.getMandatoryUser(req) : authService.getMandatoryUserNoXSRF(req);
        projectsService.failIfNoDashboardReadPermission(u, ref, contextProjectKey);
        if (needsDownload) {
            // The export privilege is checked on the context project, not on the project that owns
            // the folder.
            permService.checkProjectPrivileges(u, contextProjectKey, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
        }
        return ref;
    }

   /**
     * Run the partition detection with the current files in the folder
     */
    @AuditInline
    @RequestMapping("/api/managedfolder/detect-partitioning")
    public void detectPartitioning(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {

        // The folder definition is taken from the posted JSON rather than loaded from storage, so
        // unsaved settings can be tried out. Audit is emitted inline after the response.
        final AuthCtx authCtx;
        ManagedFolder odb;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Requires the license to allow reading project content, in addition to having a
            // logged-in user.
            licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
            odb = JSON.parse(data, ManagedFolder.class);
        }
        // Lists the whole folder with no partition selected; the listing runs after the
        // transaction has closed.
        ManagedFolderHandler.ManagedFolderListing contents = kernelsManagedFolderService.handleListFSRequest_NT(authCtx, odb, Partition.newNP(), false);
        // Each listed item becomes an FSPath holding its path, size and modification time, which
        // is the input the partitioning code takes.
        List<FSPath> paths = Lists.newArrayList();
        for (ManagedFolderHandler.ManagedFolderListingItem item : contents.items) {
            paths.add(new FSPath(item.path, item.size, item.lastModified));
        }
        
        PartitionsDetectionService.FilePartitioningTestResult ret = new PartitionsDetectionService.FilePartitioningTestResult();
        // Autodetection may find no scheme; then detectedScheme keeps its default value in the
        // result.
        PartitioningScheme detectedScheme = FilePartitioningDetector.autodetect(paths);
        if (detectedScheme != null) {
            ret.detectedScheme = detectedScheme;
        }
        writeJSON(resp, ret);
        // The audit event is emitted after the JSON is written and names the project and folder
        // from the posted definition.
        auditTrailService.generic("folder-detect-partitioning").with("projectKey", odb.getProjectKey()).with("folderId", odb.getId()).emit();
    }
    

    /**
     * Test the partitioning scheme on the partitions existing on this ODB
     */
    @AuditInline
    @RequestMapping("/api/managedfolder/test-partitioning")
    public void testPartitioning(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {

        // Applies the partitioning scheme of the posted folder definition to the folder's current
        // files and reports which files each partition matched and which none matched.
        final AuthCtx authCtx;
        ManagedFolder odb;
        try (Transaction t =  transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
            odb = JSON.parse(data, ManagedFolder.class);
        }

        ManagedFolderHandler.ManagedFolderListing contents = kernelsManagedFolderService.handleListFSRequest_NT(authCtx, odb, Partition.newNP(), false);
        List<FSPath> paths = Lists.newArrayList();
        for (ManagedFolderHandler.ManagedFolderListingItem item : contents.items) {
            paths.add(new FSPath(item.path, item.size, item.lastModified));
        }

        Set<String> matchedFilePaths = new HashSet<>();
        PartitionsDetectionService.FilePartitioningTestResult ret = new PartitionsDetectionService.FilePartitioningTestResult();
        // With no partitioning configured, configuredSchemeContent is not created and every listed
        // file ends up in unmatchedFilesPaths.
        if (odb.partitioning != null) {      
            FilePartitioner partitioner = new FilePartitioner(odb.partitioning);

            ret.configuredSchemeContent = new HashMap<>();

            // Each partition's buckets are counted and their files totalled; for example two
            // buckets holding files of 10, 20 and 5 bytes give buckets=2, nbFiles=3 and
            // totalSize=35.
            for (FilePartition fp : partitioner.getPartitionsFromFiles(paths)) {
                PartitionsDetectionService.PartitionContent out = new PartitionsDetectionService.PartitionContent();
                out.id = fp.id();
                out.buckets = fp.buckets.size();
                for (FileBucket fb : fp.buckets) {
                    for (FSPath fsp : fb.paths) {
                        out.nbFiles++;
                        out.totalSize += fsp.getSize();
                        out.filePaths.add(fsp.path());
                        // Paths are remembered here so the loop below can report files that no
                        // partition claimed.
                        matchedFilePaths.add(fsp.path());
                    }
                }
                // Results are keyed by partition id, so a later partition with the same id
                // replaces an earlier entry.
                ret.configuredSchemeContent.put(out.id, out);
            }
        }

        // Any listed path that no partition matched is reported as unmatched; when there are
        // several matches for a path, it still counts as matched once.
        for (FSPath path : paths) {
            if (!matchedFilePaths.contains(path.path()))
                ret.unmatchedFilesPaths.add(path.path());
        }

        writeJSON(resp, ret);
        auditTrailService.generic("folder-test-partitioning").with("projectKey", odb.getProjectKey()).with("folderId", odb.getId()).emit();
    }

    
    @AuditedCall({"msgType", "folder-save-meta",
            "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/set-explore-on-single-partition")
    public void setExploreOnSinglePartition(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String projectKey, @RequestParam String folderId, @RequestParam String partitionId
        ) throws Exception {

        // Points the folder's explore sample at one partition id within a write transaction and
        // commits with both ids in the message.
        try (RWTransaction t =  transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            service.setExploreOnSinglePartition(projectKey, folderId, partitionId);
            t.commit("Set explore sample of " + folderId + "  to partition " + partitionId);
        }
    }

    @AuditedCall({"msgType", "folder-read-meta",
            "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/list-partitions-with-name")
    public void listPartitions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String folderId) throws Exception {
        // Initialized to null and assigned inside the transaction so both values can be used once
        // it has closed.
        ManagedFolder folder = null;
        AuthCtx liu = null;
        try (Transaction t =  transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(liu, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = service.getMandatory(projectKey, folderId);
        }
        List<String> list = Lists.newArrayList();
        // The handler is built for the checked user and closed by try-with-resources once the
        // partitions are listed.
        try (ManagedFolderHandler dh = (ManagedFolderHandler) folder.buildHandler(liu)) {
            // try to sort the partitions so that they come logically in the UI
            for (Partition p : PartitioningUtils.sort(dh.listPartitions(), true))
                list.add(p.id());
        }
        // Only the partition ids are returned, in the sorted order.
        writeJSON(resp, list);
    }
    
    /**
     * Named logger category; in the code shown it is used only by getSimpleStatus to log
     * predecessor counts.
     */
    private static Logger logger= Logger.getLogger("dku.managedfolders.controller");
}
