/*
 * Serves admin-only HTTP endpoints under /publicapi/secrets-manager/vaults that list, read,
 * create, update and delete vault definitions, and list the secret references that point at a
 * vault. Each handler first resolves the caller from the request and checks admin rights inside a
 * read transaction. It closes that transaction and only then delegates to DKUVaultsService.
 * Create, update and delete pass the request and the PUBLIC_API caller context to the service.
 * Auditing is declared with AuditedCall, except in addVault, which is marked AuditInline and emits
 * its own success and failure events.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.secretmanager.DKUVaultDefinition;
import com.daltetra.dip.secretmanager.DKUVaultsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PublicAPIVaultsController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DKUVaultsService vaultsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @AuditedCall({"msgType", "secrets-manager-list-vaults"})
    @RequestMapping(value = "/publicapi/secrets-manager/vaults", method = RequestMethod.GET)
    @ResponseBody
    public List<DKUVaultDefinition> listVaults(final HttpServletRequest req) throws Exception {
        // The read transaction covers only authentication and the admin check. It closes before
        // the service call, so listing runs outside it. A failed check throws, and nothing is
        // returned.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return vaultsService.listVaults();
    }

    @AuditedCall({"msgType", "secrets-manager-get-vault", "vaultId", "${id}"})
    @RequestMapping(value = "/publicapi/secrets-manager/vaults/{id:.+}", method = RequestMethod.GET)
    @ResponseBody
    public DKUVaultDefinition getVault(final HttpServletRequest req, @PathVariable final String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return vaultsService.getVault(id);
    }

    @AuditedCall({"msgType", "secrets-manager-list-vault-secret-references", "vaultId", "${id}"})
    @RequestMapping(value = "/publicapi/secrets-manager/vaults/{id:.+}/referencing-secret-refs", method = RequestMethod.GET)
    @ResponseBody
    public List<String> listReferencingSecretRefs(final HttpServletRequest req, @PathVariable final String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return vaultsService.listReferencingSecretRefs(id);
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/secrets-manager/vaults", method = RequestMethod.POST)
    @ResponseBody
    public DKUVaultDefinition addVault(final HttpServletRequest req, @RequestBody DKUVaultDefinition vault) throws Exception {
        // The id is captured before the try so the failure event can name the intended vault even
        // when authentication or creation throws. A null body yields a null vaultId.
        final String attemptedVaultId = vault == null ? null : vault.getId();
        try {
            final AuthCtx authCtx;
            // authCtx is declared outside the transaction block because the service call after the
            // block still needs it.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
            }
            DKUVaultDefinition createdVault = vaultsService.addVault(authCtx, vault, req, DKUVaultsService.CallerContext.PUBLIC_API);
            // The success event records the id of the vault the service returned, not the id from
            // the request body.
            auditTrailService.generic("secrets-manager-create-vault").with("vaultId", createdVault.getId()).emit();
            return createdVault;
        } catch (Exception e) {
            auditTrailService.failure("secrets-manager-create-vault", e).with("vaultId", attemptedVaultId).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "secrets-manager-update-vault", "vaultId", "${id}"})
    @RequestMapping(value = "/publicapi/secrets-manager/vaults/{id:.+}", method = RequestMethod.PUT)
    @ResponseBody
    public void updateVault(final HttpServletRequest req, @PathVariable final String id, @RequestBody DKUVaultDefinition vault) throws Exception {
        final AuthCtx authCtx;
        // This follows the same pattern as addVault: authCtx outlives the transaction because the
        // update call needs it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        vaultsService.updateVault(id, vault, authCtx, req, DKUVaultsService.CallerContext.PUBLIC_API);
    }

    @AuditedCall({"msgType", "secrets-manager-delete-vault", "vaultId", "${id}"})
    @RequestMapping(value = "/publicapi/secrets-manager/vaults/{id:.+}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void deleteVault(final HttpServletRequest req, @PathVariable final String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Unlike add and update, delete passes no auth context to the service. Here authCtx is
        // used only for the admin check inside the transaction.
        vaultsService.deleteVault(id, req, DKUVaultsService.CallerContext.PUBLIC_API);
    }
}
