/*
 * Creates a new project from a bundle, either from an uploaded zip sent as a multipart part or
 * from an archive path on the server. Both handlers resolve the caller's auth context inside a
 * read transaction and refuse the request for project-scoped configurable API keys and for callers
 * without the project-creation permission. Outside the transaction, each then asks
 * AutomationBundlesService to build the project, returns {"projectKey": newKey} as JSON and emits
 * an "automation-project-create" audit event. The folder id and project key are optional
 * pass-through values, and the permission propagation policy defaults to NONE.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JF;

import java.io.File;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/publicapi/projectsFromBundle")
public class PublicAPIBundlesImportController extends PublicAPIControllerBase {

    @Autowired
    private AutomationBundlesService automationBundlesService;
        
    @Autowired
    private MetaAuthService authService;    

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;
    
    @AuditInline
    @RequestMapping(value="/", method = RequestMethod.POST)
    public void createFromStream(HttpServletRequest req, HttpServletResponse resp, @RequestParam("file") MultipartFile filePart, 
            @RequestParam(required = false) String projectFolderId,
            @RequestParam(required = false) String projectKey, 
                @RequestParam(required = false, defaultValue = "NONE") AutomationNodeInfra.PermissionsPropagationPolicy permissionsPropagationPolicy)
            throws Exception {
        DSSAuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            // The cast assumes the context is a DSSAuthCtx; any other type fails here with a
            // ClassCastException before the permission test runs.
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            // Either condition alone rejects the call, so a project-scoped API key is refused even
            // when its permissions would allow project creation.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
        }

        // The upload's input stream is handed to the service directly, with no copy of the file
        // made in this handler.
        String newProjectKey = automationBundlesService.createProjectUsingInitialBundleZipStream(authCtx, filePart.getInputStream(), projectFolderId, projectKey, permissionsPropagationPolicy);
        writeJSON(resp, JF.obj().with("projectKey", newProjectKey).get());
        // The audit event is emitted only after the response has been written; if project creation
        // throws, neither the JSON nor the event is produced.
        auditTrailService.generic("automation-project-create")
                .with("fileName", filePart.getOriginalFilename())
                .with("projectKey", newProjectKey)
                .with("permissionsPropagationPolicy", permissionsPropagationPolicy.toString())
                .emit();
    }
    
    @AuditInline
    @RequestMapping(value = "/fromArchive", method = RequestMethod.POST)
    public void createFromArchive(HttpServletRequest req, HttpServletResponse resp, @RequestParam String archivePath,
                @RequestParam(required = false) String projectFolderId, @RequestParam(required = false) String projectKey,
                @RequestParam(required = false, defaultValue = "NONE") AutomationNodeInfra.PermissionsPropagationPolicy permissionsPropagationPolicy) throws Exception {
            DSSAuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
                if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateProjects() ) {
                    throw new SecurityException("You may not create new projects");
                }
            }

            // The archive is opened from a server-side path taken straight from the request
            // parameter, not from uploaded content.
            String newProjectKey = automationBundlesService.createProjectUsingInitialBundleArchive(authCtx, new File(archivePath), 
                    true, projectFolderId, projectKey, permissionsPropagationPolicy);
            writeJSON(resp, JF.obj().with("projectKey", newProjectKey).get());
            // Unlike the upload handler, which records the original file name, this event records
            // the archive's file path.
            auditTrailService.generic("automation-project-create")
                    .with("archiveFilePath", archivePath)
                    .with("projectKey", newProjectKey)
                    .with("permissionsPropagationPolicy", permissionsPropagationPolicy.toString())
                    .emit();
        }
    
}
