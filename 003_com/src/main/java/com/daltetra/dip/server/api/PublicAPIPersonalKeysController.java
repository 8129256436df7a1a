/*
 * Serves HTTP endpoints under /publicapi to fetch, list, create and delete personal public API
 * keys, split between self-service routes scoped to the caller's associated user and admin routes
 * under /admin. Each handler opens a read or write transaction from TransactionService, resolves
 * the caller's AuthCtx through MetaAuthService inside it, checks either an associated user or
 * admin rights, then hands storage to PublicAPIKeysService. Each write handler commits with a
 * descriptive message before emitting its audit event. Non-admins get a 404 for keys they don't
 * own, the same as for keys that don't exist.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi")

public class PublicAPIPersonalKeysController extends PublicAPIControllerBase {

    /**
     * Sent by both get and delete, whether the key is missing or only hidden because another user
     * owns it.
     */
    public static final String KEY_NOT_FOUND_MESSAGE = "Key not found";

    @Autowired
    private PublicAPIKeysService publicApiKeyService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditService;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @AuditedCall(value = {"msgType", "publicapi-get-personal-api-key", "id", "${id}"})
    @RequestMapping(value = "/personal-api-keys/{id:.+}", method = RequestMethod.GET)
    public void getPersonalKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id) throws Exception {
        Optional<PersonalPublicAPIKey> key;
        // The lookup runs inside the read transaction, but the response is written only after the
        // transaction has closed.
        try (Transaction t = transactionService.beginRead()) {

            key = getPersonalPublicAPIKey(req, id);
        }

        if (key.isPresent()) {
            writeJSON(resp, key.get());
        } else {
            send404(KEY_NOT_FOUND_MESSAGE, resp);
        }
    }

    @AuditInline
    @RequestMapping(value = "/personal-api-keys/{id:.+}", method = RequestMethod.DELETE)
    public void deletePersonalKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id) throws Exception {
        PersonalPublicAPIKey personalPublicAPIKey;
        // A write transaction is needed because the key is removed. The early return below sends
        // the 404 without committing, and try-with-resources still closes the transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {

            Optional<PersonalPublicAPIKey> isKey = getPersonalPublicAPIKey(req, id);
            if (!isKey.isPresent()) {
                send404(KEY_NOT_FOUND_MESSAGE, resp);
                return;
            }


            personalPublicAPIKey = isKey.get();
            publicApiKeyService.deletePersonalAPIKeyById(personalPublicAPIKey.id);

            // Commit comes before the audit emit, so if the commit throws, no delete event is
            // emitted.
            t.commit("Deleted personal API Key for " + t.getUser().getAssociatedDSSUser() + ", id: " + personalPublicAPIKey.id);
            auditService.generic("publicapi-personal-key-delete").with("id", personalPublicAPIKey.id).emit();
        }

        // The deleted key is echoed back as JSON after the transaction has closed.
        writeJSON(resp, personalPublicAPIKey);
    }

    @AuditedCall(value = {"msgType", "publicapi-personal-api-keys-list"})
    @RequestMapping(value = "/personal-api-keys/", method = RequestMethod.GET)
    public void getPersonalKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        List<PersonalPublicAPIKey> personalKeys;
        try (Transaction t = transactionService.beginRead()) {

            authCtx = authService.getTicketOrKey(req);
            // Callers without an associated user are rejected before any key is read.
            checkHasAssociatedDSSUser(authCtx);

            // This returns every user's keys, and narrowing to the caller happens afterwards by
            // comparing each key.user with the associated user. Because that user is known to be
            // non-null, keys with a null user are simply dropped.
            personalKeys = publicApiKeyService.getPersonalKeys();
        }

        // filter out keys not belonging to this user
        writeJSON(resp, personalKeys.stream().filter(key -> authCtx.getAssociatedDSSUser().equals(key.user)).collect(Collectors.toList()));
    }

    @AuditInline
    @RequestMapping(value = "/personal-api-keys/", method = RequestMethod.POST)
    public void createPersonalKey(HttpServletRequest req, HttpServletResponse resp, @RequestBody PersonalPublicAPIKey key) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            checkHasAssociatedDSSUser(authCtx);

            // A blank user in the body is accepted and replaced by the caller's user. For example,
            // a caller tied to alice posting user "bob" is rejected, while posting "" creates a
            // key for alice.
            if (!StringUtils.isBlank(key.user) && !key.user.equals(authCtx.getAssociatedDSSUser())) {
                throw ErrorContext.iae("Can't setup a key on behalf of another user");
            }
            key.user = authCtx.getAssociatedDSSUser();

            PersonalPublicAPIKey apiKey = publicApiKeyService.createPersonalAPIKeyInternal(authCtx, key.user, key.label, key.description);

            writeJSON(resp, apiKey);

            t.commit("Created personal API key for " + apiKey.user + ", id: " + apiKey.id);
            auditService.generic("publicapi-personal-key-created").with("id", apiKey.id).emit();
        }
        resp.setStatus(HttpStatus.CREATED.value());
    }

    @AuditedCall(value = {"msgType", "publicapi-all-personal-api-keys-list"})
    @RequestMapping(value = "/admin/personal-api-keys/", method = RequestMethod.GET)
    public void getAllPersonalKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<PersonalPublicAPIKey> personalKeys;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Admin rights are checked before any key is read, and the result is returned
            // unfiltered.
            permissionsService.checkAdmin(authCtx);

            personalKeys = publicApiKeyService.getPersonalKeys();
        }

        writeJSON(resp, personalKeys);
    }

    @AuditInline
    @RequestMapping(value = "/admin/personal-api-keys/", method = RequestMethod.POST)
    public void createPersonalKeyForUser(HttpServletRequest req, HttpServletResponse resp, @RequestBody PersonalPublicAPIKey key) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // Unlike the self-service route, the target user must be given explicitly here. A user
            // unknown to usersDAO is rejected before a key is created.
            if (StringUtils.isBlank(key.user)) {
                throw ErrorContext.iae("Key user is mandatory");
            }

            if (usersDAO.getOrNull(key.user) == null) {
                throw ErrorContext.iae("User '" + key.user + "' doesn't exist.");
            }

            PersonalPublicAPIKey apiKey = publicApiKeyService.createPersonalAPIKeyInternal(authCtx, key.user, key.label, key.description);

            writeJSON(resp, apiKey);

            t.commit("Created personal API key for " + apiKey.user + ", id: " + apiKey.id);
            auditService.generic("publicapi-personal-key-for-user-created").with("id", apiKey.id).emit();
        }
        resp.setStatus(HttpStatus.CREATED.value());
    }

    /**
     * Used by the self-service routes and by non-admin lookups; callers whose context carries no
     * associated user get an illegal-argument error.
     */
    private void checkHasAssociatedDSSUser(AuthCtx authCtx) {
        if (authCtx.getAssociatedDSSUser() == null) {
            throw ErrorContext.iae("This API is only accessible using a key associated with a DSS user");
        }
    }

    private Optional<PersonalPublicAPIKey> getPersonalPublicAPIKey(HttpServletRequest req, String id) throws DKUSecurityException, IOException {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        // Admins may read any key by id, regardless of owner, and skip the associated-user check.
        if (authCtx.isAdmin()) {
            return publicApiKeyService.getPersonalKeyById(id);
        } else {
            checkHasAssociatedDSSUser(authCtx);
            Optional<PersonalPublicAPIKey> key =  publicApiKeyService.getPersonalKeyById(id);
            // A key owned by someone else is reported as empty, so the caller cannot tell it apart
            // from an id that doesn't exist.
            if (key.isPresent() && !key.get().user.equals(authCtx.getAssociatedDSSUser())) {
                return Optional.empty();
            }
            return key;
        }
    }
}
