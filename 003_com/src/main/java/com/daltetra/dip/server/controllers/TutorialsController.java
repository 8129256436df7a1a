/*
 * HTTP endpoints for listing tutorials and for creating, downloading, preparing and importing
 * projects from them. Each handler resolves the request's user through
 * authService.getMandatoryUser inside a transaction, then hands the work to TutorialsService and
 * writes the result as JSON. Every handler except the list one also requires the
 * mayCreateProjectsFromTemplates permission and throws SecurityException without it. Download,
 * prepare and start-import close their read transaction before calling the service, while create
 * keeps its write transaction open through the service call and the response write.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.projects.TutorialsService;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TutorialsController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private TutorialsService tutorialsService;

    @AuditNotNeeded
    @RequestMapping("/api/tutorials/list")
    public void listTutorials(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The looked-up user is discarded; the call runs only as a check on the request before the
        // list is served.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // The list is fetched and written after the read transaction has closed.
        writeJSON(resp, tutorialsService.getList());
    }

    @AuditedCall({"msgType", "tutorial-create", "tutorialId", "${id}"})
    @RequestMapping({"/api/projects/create-tutorial"})
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id, @RequestParam String type, @RequestParam(required = false) String projectFolderId) throws Exception {
        Object r;
        // Unlike the other handlers, createProject and writeJSON both run inside this write
        // transaction, so it closes only after the response body is written.
        try (RWTransaction t = transactionService.beginWriteForUI(req))
        {
            DSSAuthCtx liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Throwing here leaves the try-with-resources block, closing the transaction before
            // createProject is reached.
            if (!liu.getPermissions().mayCreateProjectsFromTemplates()) {
                throw new SecurityException("You may not create new projects from templates");
            }
            r = tutorialsService.createProject(liu, id, type, projectFolderId);
            writeJSON(resp, r);
        }
    }

    @AuditedCall({"msgType", "tutorial-download", "tutorialId", "${id}"})
    @RequestMapping(value = "/api/projects/download-tutorial", method=RequestMethod.POST)
    public void download(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id, @RequestParam String type) throws Exception {
        Object r;
        // Declared outside the try block so the authenticated user is still available after the
        // read transaction closes.
        DSSAuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!liu.getPermissions().mayCreateProjectsFromTemplates()) {
                throw new SecurityException("You may not create new projects from templates");
            }
        }
        // Runs with no transaction opened by this handler; the read transaction above only covers
        // authentication and the permission check.
        r = tutorialsService.downloadProject(liu, id, type);
        writeJSON(resp, r);
    }

    @AuditedCall({"msgType", "tutorial-prepare", "tutorialId", "${tutorialId}", "importId", "${importId}"})
    @RequestMapping(value = "/api/projects/prepare-tutorial", method=RequestMethod.POST)
    public void prepare(HttpServletRequest req, HttpServletResponse resp, @RequestParam String tutorialId, @RequestParam String importId, @RequestParam TutorialsService.PrepareImportScope scope) throws Exception {
        Object r;
        DSSAuthCtx liu;
        // Same authenticate-then-check pattern as download; a refused permission ends the request
        // before prepareImport is called.
        try (Transaction t = transactionService.beginRead()) {
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!liu.getPermissions().mayCreateProjectsFromTemplates()) {
                throw new SecurityException("You may not create new projects from templates");
            }
        }
        r = tutorialsService.prepareImport(liu, tutorialId, importId, scope);
        writeJSON(resp, r);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/projects/start-import-tutorial", method=RequestMethod.POST)
    public void startImport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String tutorialId, @RequestParam String importId, @RequestParam(required = false, defaultValue ="") String targetProjectKey, @RequestParam String targetProjectFolderId, @RequestParam(required = false, defaultValue = "[]") List<ProjectRemappingSettings.ConnectionRemapping> connectionRemappings) throws Exception {
        Object r;
        DSSAuthCtx liu;
        // Same authenticate-then-check pattern; the service call below runs after this read
        // transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!liu.getPermissions().mayCreateProjectsFromTemplates()) {
                throw new SecurityException("You may not create new projects from templates");
            }
        }
        // processImport takes importId before tutorialId, the reverse of the request parameter
        // order. When absent, targetProjectKey arrives as an empty string and connectionRemappings
        // comes from the text [].
        r = tutorialsService.processImport(liu, importId, tutorialId, targetProjectKey, targetProjectFolderId, connectionRemappings);
        writeJSON(resp, r);
    }

}
