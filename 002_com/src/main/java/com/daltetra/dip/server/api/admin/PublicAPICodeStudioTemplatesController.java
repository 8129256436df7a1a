/*
 * Serves the admin REST endpoints under /publicapi/admin/code-studios that list, import, create,
 * read, save, build, export and delete code studio templates. Each handler resolves the caller's
 * AuthCtx from the request inside a transaction, checks that the template exists and that the
 * caller holds the needed privilege, then hands the work to CodeStudioTemplatesService. Read
 * handlers use a read transaction. Create and save open a write transaction and commit it. Import,
 * export and delete close their read transaction once the checks pass and call the service outside
 * it. Audit events come from the @AuditedCall annotations, except in create, which emits its own
 * success and failure events.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/publicapi/admin/code-studios")
public class PublicAPICodeStudioTemplatesController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private CodeStudioTemplatesService codeStudioTemplatesService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Filters rather than rejects: a head is kept only when the caller has some access to that
     * template, so an empty list can mean either that no templates exist or that none are visible
     * to the caller.
     */
    @AuditedCall({"msgType", "code-studio-templates-list-heads"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    @ResponseBody
    public List<CodeStudioTemplate.ListItem> listHeads(HttpServletRequest req) throws Exception {
        // The FilteredListItems wrapper serves here only as a holder for its items list, and that
        // list is what the method returns.
        CodeStudioTemplate.FilteredListItems heads = new CodeStudioTemplate.FilteredListItems();

        // The auth context and each per-template access check are resolved while this read
        // transaction is open.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            for (CodeStudioTemplate.ListItem head: codeStudioTemplatesService.listHeads()) {
                if (permissionsService.hasAnyCodeStudioTemplateAccess(authCtx, head.id)) {
                    heads.items.add(head);
                }
            }
        }

        return heads.items;
    }

    /**
     * The optional import spec is parsed first, then the create privilege is checked, and only
     * then is the upload copied into a temporary folder and passed to the service. The service
     * result is written back as JSON.
     */
    @AuditedCall({"msgType", "code-studio-templates-import"})
    @RequestMapping(value="/import", method=RequestMethod.POST)
    public void importTemplate(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam(value = "file") MultipartFile filePart,
                               @RequestParam(required = false) String label,
                               @RequestParam(value = "importSpec", required = false) String importSpecStr) throws Exception {

        // A missing or blank importSpec parameter is replaced by "{}", so the service always
        // receives a parsed spec object, never null.
        CodeStudioMeta.TemplateImportSpec importSpec = JSON.parse(
                StringUtils.defaultIfBlank(importSpecStr, "{}"),
                CodeStudioMeta.TemplateImportSpec.class);

        AuthCtx authCtx;
        // The privilege check runs before the upload is copied to disk, so a caller without the
        // create privilege never gets a file written.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCreateCodeStudioTemplatePrivilege(authCtx);
        }

        // The import runs inside this try block so the zip stays on disk for the whole service
        // call. The folder resource is closed only after the JSON response has been written.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("code-studio-template-import-upload", filePart.getOriginalFilename())) {
            // The upload is always stored as template.zip, whatever the client's file name. The
            // original name is used only when naming the temporary folder.
            File zipFile = new File(tmpDir, "template.zip");
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), zipFile);
            writeJSON(resp, codeStudioTemplatesService.importTemplate(authCtx, zipFile, label, importSpec));
        }
    }

    /**
     * Audited inline rather than by annotation. The success event is emitted only after the
     * commit, and every exception thrown in the try block emits a failure event before it is
     * rethrown.
     */
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    @ResponseBody
    public CodeStudioTemplate create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Only the type and label from the request body are passed to the service. Every other
        // field in the body, including any id, plays no part in creation.
        CodeStudioTemplate codeStudioTemplate = getRequestBodyAs(req, CodeStudioTemplate.class);

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The cast requires the resolved context to be a DSSAuthCtx. Any other kind fails
            // here, inside the try block, so it is audited as a failure.
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkCreateCodeStudioTemplatePrivilege(authCtx);
            // The variable is reassigned to the template the service returned, so the commit
            // message, the audit event and the response all use the id the service assigned.
            codeStudioTemplate = codeStudioTemplatesService.create(authCtx, codeStudioTemplate.type, codeStudioTemplate.label);

            t.commit("Create code studio template " + codeStudioTemplate.id);

            // transaction has been committed, we can return it as is
            auditTrailService.generic("code-studio-templates-create").with("codeStudioTemplateId", codeStudioTemplate.id).emit();
            return codeStudioTemplate;
        } catch (Exception e) {
            // If the service had already returned a template (for example, the commit then
            // failed), this logs its new id. If the failure came earlier, it logs whatever id the
            // request body carried, which may be null.
            auditTrailService.failure("code-studio-templates-create", e).with("codeStudioTemplateId", codeStudioTemplate.id).emit();
            throw e;
        }
    }

    /**
     * Existence is checked before access, so an unknown id yields NotFoundException even for a
     * caller who holds no access to any template.
     */
    @AuditedCall({"msgType", "code-studio-templates-get", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId}", method = RequestMethod.GET)
    @ResponseBody
    public CodeStudioTemplate get(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId) throws Exception {

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (template == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }
            // Plain read access is enough here. Save, build, export and delete all require the
            // UPDATE privilege instead.
            if (!permissionsService.hasAnyCodeStudioTemplateAccess(authCtx, codeStudioTemplateId)) {
                throw new UnauthorizedException("Cannot access the code studio template", "code-studio-template-read");
            }
            return template;
        }
    }

    /**
     * The ":.+" path pattern makes Spring bind the whole last segment, so an id containing dots is
     * not cut at its final dot.
     */
    @AuditedCall({"msgType", "code-studio-templates-save", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value="/{codeStudioTemplateId:.+}", method=RequestMethod.PUT)
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId) throws Exception {

        CodeStudioTemplate template = getRequestBodyAs(req, CodeStudioTemplate.class);
        // the id passed in the body is ignored, the one from the URL is used
        template.id = codeStudioTemplateId;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // The template must already exist. This endpoint does not create templates, so an
            // unknown id fails with NotFoundException before any privilege check.
            CodeStudioTemplate existing = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (existing == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }

            if (!permissionsService.hasCodeStudioTemplatePrivilege(
                    authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)){
                throw new UnauthorizedException("Cannot update the code studio template", "code-studio-template-update");
            }

            // The saved object is the request body with its id overwritten by the one from the
            // URL. Nothing is merged from the existing stored template.
            codeStudioTemplatesService.save(template);
            // The commit message carries both the label from the request body and the id from the
            // URL.
            t.commit(String.format("Saved Code Studio template %s (%s)", template.getLabel(), template.id),
                    0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }
    }

    /**
     * Building is gated on the UPDATE privilege, not on a separate build privilege. withNoCache
     * defaults to false and is passed through unchanged.
     */
    @AuditedCall({"msgType", "code-studio-templates-build", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId}/build", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<CodeStudioTemplatesService.CodeStudioTemplateBuildResults> build(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId,
            @RequestParam(required = false, defaultValue = "false") boolean withNoCache) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (template == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }

            if (!permissionsService.hasCodeStudioTemplatePrivilege(
                    authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new UnauthorizedException("Cannot build the code studio template", "code-studio-template-update");
            }

            // The future is obtained while the read transaction is still open. The transaction
            // closes as this return leaves the try block.
            return codeStudioTemplatesService.startBuild(authCtx, codeStudioTemplateId, withNoCache);
        }
    }

    @AuditedCall({"msgType", "code-studio-templates-export", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId}/export", method = RequestMethod.GET)
    public void export(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId) throws Exception {

        AuthCtx authCtx;
        CodeStudioTemplate template;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Unlike get, save, build and delete, this lookup leaves the handling of an unknown id
            // to getMandatoryUnsafe instead of throwing NotFoundException here.
            template = codeStudioTemplatesService.getMandatoryUnsafe(codeStudioTemplateId);

            if (!permissionsService.hasCodeStudioTemplatePrivilege(
                    authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new UnauthorizedException("Cannot export the code studio template", "code-studio-template-update");
            }
        }

        // The template was loaded inside the transaction, but it is streamed into the response
        // only after that transaction has closed.
        codeStudioTemplatesService.exportTemplate(authCtx, resp, template);
    }

    /**
     * deleteRuntime and deleteImages both default to false and go to the service unchanged. The
     * service result is returned to the caller as JSON.
     */
    @AuditedCall({"msgType", "code-studio-templates-delete", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value="/{codeStudioTemplateId:.+}", method=RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String codeStudioTemplateId,
                       @RequestParam(required = false, defaultValue = "false") boolean deleteRuntime,
                       @RequestParam(required = false, defaultValue = "false") boolean deleteImages) throws Exception {

        // Declared outside the try block so the auth context resolved during the checks is still
        // available for the service call after the transaction closes.
        AuthCtx authCtx = null;

        // make sure that the template exists and the user can update it
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);

            CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (template == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }

            if (!permissionsService.hasCodeStudioTemplatePrivilege(
                    authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new UnauthorizedException("Cannot delete the code studio template", "code-studio-template-update");
            }
        }

        writeJSON(resp, codeStudioTemplatesService.delete(authCtx, codeStudioTemplateId, deleteRuntime, deleteImages));
    }
}
