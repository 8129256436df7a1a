/*
 * Exposes list, create, get, update and delete endpoints for stories dashboards, datasources and
 * themes to internal callers holding the shared secret. Each handler checks the secret first, then
 * calls the matching service inside a transaction: reads use beginRead, deletes and every theme
 * write use a DSS write transaction, and dashboard and datasource creates and updates go through
 * beginWriteAsAuthorOrDSS. Writes commit with a message naming the key before their transaction
 * closes. The three create endpoints emit their own success and failure audit events; the rest are
 * audited through @AuditedCall.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.stories.model.StoriesDashboard;
import com.daltetra.dip.stories.service.StoriesDashboardsService;
import com.daltetra.dip.stories.service.StoriesDatasourcesService;
import com.daltetra.dip.stories.service.StoriesThemesService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class StoriesPrivilegedIntercomController {
    /**
     * Used only for the warning when a write payload has no author.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.intercom.stories");

    @Autowired private TransactionService transactionService;
    @Autowired private SharedSecretAuthService authService;
    /**
     * Turns the payload's author string into an AuthCtx so a write can run as that user.
     */
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private StoriesDashboardsService storiesDashboardsService;
    @Autowired private StoriesDatasourcesService storiesDatasourcesService;
    @Autowired private StoriesThemesService storiesThemesService;
    @Autowired private AuditTrailService auditTrailService;

    @AuditedCall({"msgType", "stories-dashboards-list"})
    @RequestMapping(value = "/api/pintercom/stories/dashboards/list-all-keys", method = RequestMethod.GET)
    @ResponseBody
    public List<String> listAllDashboardKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The shared-secret check runs before any transaction is opened; every handler in this
        // class keeps that order.
        authService.failIfNoSharedSecret(req);

        // The key list is computed while the read transaction is open, and try-with-resources
        // closes it after the return value is produced.
        try (Transaction t = transactionService.beginRead()) {
            return storiesDashboardsService.listDashboardKeys();
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/pintercom/stories/dashboards/create", method = RequestMethod.POST)
    @ResponseBody
    public JsonObject createDashboard(HttpServletRequest req, HttpServletResponse resp, @RequestBody JsonObject data) throws Exception {
        authService.failIfNoSharedSecret(req);

        // The outer try wraps the transaction and the success audit event, so a failure while
        // saving, committing or emitting that event leads to a failure event and a rethrow; the
        // secret check sits outside it and emits no failure event.
        try {
            StoriesDashboard createdDashboard;
            String createdDashboardId;
            // Writes as the payload's author when one is named, otherwise as DSS.
            try (RWTransaction t = beginWriteAsAuthorOrDSS(data)) {
                createdDashboard = storiesDashboardsService.saveDashboard(new StoriesDashboard(data));
                // The id is read from the saved dashboard rather than from the payload, and serves
                // as both the commit message suffix and the audit key.
                createdDashboardId = createdDashboard.getId();
                t.commit("Create dashboard " + createdDashboardId);
            }
            // Reached only when the transaction block, including commit, finished without an
            // exception.
            auditTrailService.generic("stories-dashboards-create").with("key", createdDashboardId).emit();

            // The dashboard's JSON body is what the caller receives.
            return createdDashboard.dashboard;
        } catch (Exception e) {
            auditTrailService.failure("stories-dashboards-create", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "stories-dashboards-get", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/dashboards/get", method = RequestMethod.GET)
    @ResponseBody
    public JsonObject getDashboard(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        authService.failIfNoSharedSecret(req);
        StoriesDashboard storiesDashboard;
        try (Transaction ignored = transactionService.beginRead()) {
            // The dashboard is fetched inside the read transaction, but its JSON is returned after
            // the transaction has closed.
            storiesDashboard = storiesDashboardsService.getMandatoryDashboard(key);
        }
        return storiesDashboard.dashboard;
    }

    @AuditedCall({"msgType", "stories-dashboards-update", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/dashboards/update", method = RequestMethod.PUT)
    @ResponseBody
    public JsonObject updateDashboard(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key, @RequestBody JsonObject data) throws Exception {
        authService.failIfNoSharedSecret(req);
        // The URL key overwrites any id in the body, so body id "a" with key=b saves dashboard b;
        // update uses the same saveDashboard call as create.
        data.addProperty("id", key);
        StoriesDashboard updatedDashboard;
        try (RWTransaction t = beginWriteAsAuthorOrDSS(data)) {
            updatedDashboard = storiesDashboardsService.saveDashboard(new StoriesDashboard(data));
            t.commit("Update dashboard " + key);
        }
        return updatedDashboard.dashboard;
    }

    @AuditedCall({"msgType", "stories-dashboards-delete", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/dashboards/delete", method = RequestMethod.DELETE)
    @ResponseBody
    public String deleteDashboard(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        authService.failIfNoSharedSecret(req);

        // A delete has no body and so no author to act as, so it writes as DSS.
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            storiesDashboardsService.deleteDashboard(key);
            t.commit("Delete dashboard " + key);
        }

        return "";
    }

    @AuditedCall({"msgType", "stories-datasources-list"})
    @RequestMapping(value = "/api/pintercom/stories/datasources/list-all-keys", method = RequestMethod.GET)
    @ResponseBody
    public List<String> listAllDatasourcesKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.failIfNoSharedSecret(req);

        try (Transaction t = transactionService.beginRead()) {
            return storiesDatasourcesService.listDatasourceKeys();
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/pintercom/stories/datasources/create", method = RequestMethod.POST)
    @ResponseBody
    public JsonObject createDatasource(HttpServletRequest req, HttpServletResponse resp, @RequestBody JsonObject data) throws Exception {
        authService.failIfNoSharedSecret(req);

        try {
            JsonObject createdDatasource;
            String createdDatasourceId;

            // Same author-or-DSS rule as dashboard creation.
            try (RWTransaction t = beginWriteAsAuthorOrDSS(data)) {
                createdDatasource = storiesDatasourcesService.createDatasource(data);
                // The JSON returned by createDatasource must contain an "id" member, which names
                // the commit and the audit key.
                createdDatasourceId = createdDatasource.get("id").getAsString();
                t.commit("Create datasource " + createdDatasourceId);
            }

            auditTrailService.generic("stories-datasources-create").with("key", createdDatasourceId).emit();

            return createdDatasource;
        } catch (Exception e) {
            auditTrailService.failure("stories-datasources-create", e).emit();
            throw e;
        }

    }

    @AuditedCall({"msgType", "story-datasources-get", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/datasources/get", method = RequestMethod.GET)
    @ResponseBody
    public JsonObject getDatasource(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        authService.failIfNoSharedSecret(req);

        try (Transaction ignored = transactionService.beginRead()) {
            return storiesDatasourcesService.getMandatoryDatasource(key);
        }
    }

    @AuditedCall({"msgType", "story-datasources-update", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/datasources/update", method = RequestMethod.PUT)
    @ResponseBody
    public JsonObject updateDatasource(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key, @RequestBody JsonObject data) throws Exception {
        authService.failIfNoSharedSecret(req);

        // As with dashboards, the URL key replaces any id in the body before updateDatasource
        // runs.
        data.addProperty("id", key);
        JsonObject updatedDatasource;
        try (RWTransaction t = beginWriteAsAuthorOrDSS(data)) {
            updatedDatasource = storiesDatasourcesService.updateDatasource(data);
            t.commit("Update datasource " + key);
        }
        return updatedDatasource;
    }

    @AuditedCall({"msgType", "story-datasources-delete", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/datasources/delete", method = RequestMethod.DELETE)
    @ResponseBody
    public String deleteDatasource(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        authService.failIfNoSharedSecret(req);

        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            storiesDatasourcesService.deleteDatasource(key);
            t.commit("Delete datasource " + key);
        }

        return "";
    }

    @AuditedCall({"msgType", "stories-themes-list"})
    @RequestMapping(value = "/api/pintercom/stories/themes/list-all-keys", method = RequestMethod.GET)
    @ResponseBody
    public List<String> listAllThemesKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.failIfNoSharedSecret(req);

        try (Transaction t = transactionService.beginRead()) {
            return storiesThemesService.listThemeKeys();
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/pintercom/stories/themes/create", method = RequestMethod.POST)
    @ResponseBody
    public JsonObject createTheme(HttpServletRequest req, HttpServletResponse resp, @RequestBody JsonObject data) throws Exception {
        authService.failIfNoSharedSecret(req);

        try {
            JsonObject createdTheme;
            String createdThemeId;
            // Theme creation writes as DSS even when the payload names an author; unlike
            // dashboards and datasources, the author field is not consulted.
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                createdTheme = storiesThemesService.createTheme(data);

                // The new id comes from the JSON that createTheme returns and is used for the
                // commit message and the audit key.
                createdThemeId = createdTheme.get("id").getAsString();
                t.commit("Create theme " + createdThemeId);
            }

            auditTrailService.generic("stories-themes-create").with("key", createdThemeId).emit();

            return createdTheme;
        } catch (Exception e) {
            auditTrailService.failure("stories-themes-create", e).emit();
            throw e;
        }

    }

    @AuditedCall({"msgType", "story-themes-get", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/themes/get", method = RequestMethod.GET)
    @ResponseBody
    public JsonObject getTheme(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        authService.failIfNoSharedSecret(req);

        try (Transaction ignored = transactionService.beginRead()) {
            JsonObject storiesTheme = storiesThemesService.getMandatoryTheme(key);
            return storiesTheme;
        }
    }

    @AuditedCall({"msgType", "story-themes-update", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/themes/update", method = RequestMethod.PUT)
    @ResponseBody
    public JsonObject updateTheme(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key, @RequestBody JsonObject data) throws Exception {
        authService.failIfNoSharedSecret(req);

        // The URL key replaces any body id, and the write runs as DSS like theme creation.
        data.addProperty("id", key);
        JsonObject updatedTheme;
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            updatedTheme = storiesThemesService.updateTheme(data);
            t.commit("Update theme " + key);
        }
        return updatedTheme;
    }

    @AuditedCall({"msgType", "story-themes-delete", "key", "${key}"})
    @RequestMapping(value = "/api/pintercom/stories/themes/delete", method = RequestMethod.DELETE)
    @ResponseBody
    public String deleteTheme(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        authService.failIfNoSharedSecret(req);

        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            storiesThemesService.deleteTheme(key);
            t.commit("Delete theme " + key);
        }

        return "";
    }

    /**
     * Picks the identity for a dashboard or datasource write: the author's AuthCtx when
     * createAuthCtxFromData yields one, else DSS. For example {"author":"u1"} gives a write as u1,
     * while a missing or JSON-null author gives a DSS write.
     */
    private RWTransaction beginWriteAsAuthorOrDSS(JsonObject data) throws DKUSecurityException {
        AuthCtx authCtx = createAuthCtxFromData(data);

        // authCtx is null when the payload has no author
        if (authCtx == null) {
            return transactionService.beginWriteAsDSS();
        } else {
            return transactionService.beginWriteAsLoggedInUser(authCtx);
        }
    }

    /**
     * Builds an AuthCtx only when "author" is present and not JSON null; the read transaction
     * opened for authCtxCreationService.create closes before the caller opens its write
     * transaction, so the two do not overlap.
     */
    private AuthCtx createAuthCtxFromData(JsonObject data) throws DKUSecurityException {
        if (data.has("author") && !data.get("author").isJsonNull()) {
            String author = data.get("author").getAsString();
            try (Transaction t = transactionService.beginRead()) {
                return authCtxCreationService.create(author);
            }
        } else {
            // Logged on each create or update of a dashboard or datasource whose payload lacks an
            // author.
            logger.warn("Payload has no author; falling back to DSS write transaction");
            return null;
        }
    }
}
