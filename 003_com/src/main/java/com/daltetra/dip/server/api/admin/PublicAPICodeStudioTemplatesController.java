/*
 * Serves admin HTTP endpoints for code studio templates: listing, reading, saving and starting a
 * build. Every handler opens a transaction from the transaction service and resolves the caller's
 * auth context from the request inside it. It then asks the permissions service before it touches
 * or returns a template. Reads only need some access to the template, while save and build both
 * need the UPDATE privilege. For a single template the existence check runs before the permission
 * check, so an unknown id is reported as not found whatever the caller's rights.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/admin/code-studios")
public class PublicAPICodeStudioTemplatesController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;

    @Autowired private CodeStudioTemplatesService codeStudioTemplatesService;

    /**
     * Returns the template heads the caller can access in any way, in the order the service lists
     * them. Templates without access are dropped silently, so a caller with no access gets an
     * empty list rather than an error.
     */
    @AuditedCall({"msgType", "code-studio-templates-list-heads"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public @ResponseBody List<CodeStudioTemplate.ListItem> listHeads(HttpServletRequest req) throws Exception {
        CodeStudioTemplate.FilteredListItems heads = new CodeStudioTemplate.FilteredListItems();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            for (CodeStudioTemplate.ListItem head : codeStudioTemplatesService.listHeads()) {
                // Permission is tested per head id, so the result is a filtered subset; for
                // example, with heads A, B and C and access only to B, the response is [B].
                if (permissionsService.hasAnyCodeStudioTemplateAccess(authCtx, head.id)) {
                    heads.items.add(head);
                }
            }
        }

        // Only the inner list goes into the response; the wrapper object is used here just to
        // collect the accepted heads.
        return heads.items;
    }

    /**
     * Returns the full stored template once the not-found check and the read-access check have
     * both passed.
     */
    @AuditedCall({"msgType", "code-studio-templates-get",
                  "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId}", method = RequestMethod.GET)
    public @ResponseBody CodeStudioTemplate get(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (template == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }
            // Uses the same "any access" test as listHeads, so any template shown to a caller in
            // the listing can also be fetched by its id.
            if (!permissionsService.hasAnyCodeStudioTemplateAccess(authCtx, codeStudioTemplateId)) {
                throw new UnauthorizedException("Cannot access the code studio template",
                                                "code-studio-template-read");
            }

            return template;
        }
    }

    /**
     * Replaces the stored definition of an existing template with the request body, so this route
     * cannot create a template. The ".+" pattern keeps any dots in the id as part of the path
     * variable, which the get and build routes do not declare.
     */
    @AuditedCall({"msgType", "code-studio-templates-save",
                  "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId:.+}", method = RequestMethod.PUT)
    public void save(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId) throws Exception {
        // The body is parsed before the write transaction starts, so a body that cannot be read
        // fails without opening one.
        CodeStudioTemplate template = getRequestBodyAs(req, CodeStudioTemplate.class);
        // The id from the URL overwrites any id in the body, so a body copied from another
        // template is saved under the path id.
        template.id = codeStudioTemplateId;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            CodeStudioTemplate existing = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (existing == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }
            // Saving needs the UPDATE privilege, which is stricter than the "any access" test used
            // by get and listHeads.
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new UnauthorizedException("Cannot update the code studio template",
                                                "code-studio-template-update");
            }

            codeStudioTemplatesService.save(template);
            // The commit message is built from the label and id of the incoming body, not from the
            // stored template.
            t.commit(String.format("Saved Code Studio template %s (%s)", template.label, template.id), 0L,
                     MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }
    }

    /**
     * Starts a build of an existing template and returns a future response for its results instead
     * of waiting for them. The check reuses the UPDATE privilege and the same error code that save
     * uses.
     */
    @AuditedCall({"msgType", "code-studio-templates-build",
                  "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/{codeStudioTemplateId}/build", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CodeStudioTemplatesService.CodeStudioTemplateBuildResults> build(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String codeStudioTemplateId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(codeStudioTemplateId);
            if (template == null) {
                throw new NotFoundException("Code studio template '" + codeStudioTemplateId + "' doesn't exist");
            }
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new UnauthorizedException("Cannot build the code studio template",
                                                "code-studio-template-update");
            }

            // The build is started while the read transaction is still open, and the future it
            // returns is what the caller receives.
            return codeStudioTemplatesService.startBuild(authCtx, codeStudioTemplateId);
        }
    }
}
