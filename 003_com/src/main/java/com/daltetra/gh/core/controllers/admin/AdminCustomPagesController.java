/*
 * Exposes the admin HTTP endpoints that create, save and delete custom pages, read and save their
 * order, and export a chosen set. Every handler runs the same sequence: it resolves the calling
 * user inside a short read transaction, closes that transaction, then passes the resulting AuthCtx
 * to IAdminCustomPagesService, which does the work. Handlers marked @AuditInline emit their own
 * success and failure audit events around the call. Handlers marked @AuditedCall declare their
 * audit message in the annotation and write none themselves. The controller holds no state beyond
 * its injected services.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.services.custom_pages.IAdminCustomPagesService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminCustomPagesController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminCustomPagesService adminCustomPagesService;

    /**
     * Creates a page from the posted body under newIdentifier. The success audit event records the
     * id read from the page the service returned, not any id taken from the request.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/custom-pages/create", method = RequestMethod.POST)
    @GovernAction(ActionType.CUSTOM_PAGE_CREATE)
    @ResponseBody
    public CustomPage create(HttpServletRequest req, @RequestParam CustomPage customPage, @RequestParam String newIdentifier) throws Exception {
        try {
            AuthCtx authCtx;
            // The read transaction covers only the user lookup and is closed before the service
            // call, so the service call does not run inside it.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            CustomPage createdCustomPage = adminCustomPagesService.createCustomPage(authCtx, customPage, newIdentifier);
            auditTrailService.generic("admin-custom-page-create")
                    .with("customPageId", createdCustomPage.id)
                    .emit();
            return createdCustomPage;
        } catch (Exception e) {
            // Any failure in the try block is audited as a failure and then rethrown unchanged, so
            // the client still gets the original error. That covers the user lookup, the service
            // call and the success audit itself.
            auditTrailService.failure("admin-custom-page-create", e).emit();
            throw e;
        }
    }

    /**
     * Saves an existing page with the same inline audit pattern as create, keyed on the id of the
     * page the service returns.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/custom-pages/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.CUSTOM_PAGE_SAVE)
    @ResponseBody
    public CustomPage save(HttpServletRequest req, @RequestParam CustomPage customPage) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            CustomPage updatedCustomPage = adminCustomPagesService.saveCustomPage(authCtx, customPage);
            auditTrailService.generic("admin-custom-page-save")
                    .with("customPageId", updatedCustomPage.id)
                    .emit();
            return updatedCustomPage;
        } catch (Exception e) {
            auditTrailService.failure("admin-custom-page-save", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "admin-custom-page-delete", "customPageId", "${customPageId}"})
    @RequestMapping(value = "/api/admin/custom-pages/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.CUSTOM_PAGE_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                      @RequestParam String customPageId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        adminCustomPagesService.deleteCustomPage(authCtx, customPageId);
        writeEmptyJSONObj(resp);
    }

    /**
     * Returns whatever list the service hands back, not the list the client sent.
     */
    @AuditedCall({"msgType", "admin-custom-page-order-save"})
    @RequestMapping(value = "/api/admin/custom-pages/order", method = RequestMethod.PUT)
    @GovernAction(ActionType.CUSTOM_PAGE_ORDER_SAVE)
    @ResponseBody
    public List<String> saveOrder(HttpServletRequest req, @RequestParam List<String> customPageIds) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminCustomPagesService.saveOrder(authCtx, customPageIds);
    }

    @AuditedCall({"msgType", "admin-custom-page-order-get"})
    @RequestMapping(value = "/api/admin/custom-pages/order", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getOrder(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminCustomPagesService.getOrder(authCtx);
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/custom-pages/export", method = RequestMethod.POST)
    @ResponseBody
    public MultiExportContainer exportCustomPages(HttpServletRequest req,
                                                     @RequestParam List<String> customPageIds) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            MultiExportContainer multiExportContainer = adminCustomPagesService.exportCustomPages(authCtx, customPageIds);
            // The event stores the requested ids joined with commas, so [a, b] becomes "a,b" and
            // an empty list gives an empty string. It is emitted only after the export has
            // returned.
            auditTrailService.generic("admin-custom-page-export")
                    .with("ids", String.join(",", customPageIds))
                    .emit();
            return multiExportContainer;
        } catch (Exception e) {
            auditTrailService.failure("admin-custom-page-export", e).emit();
            throw e;
        }
    }
}
