/*
 * Exposes endpoints under /api/theming/dss-visualizations to get, list, create and delete
 * visualization themes. Reads run in a read transaction and only resolve the user from the
 * request. Writes run in a UI write transaction, require an admin and commit with a descriptive
 * message. Creating a theme can also make it the selected theme in the general settings, in the
 * same transaction.
 */
package com.daltetra.dip.server.controllers.theming;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.theming.service.DSSVisualizationThemeService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/api/theming/dss-visualizations")
public class DSSVisualizationThemeController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PermissionsService permissionsService;
    @Autowired
    private DSSVisualizationThemeService service;
    @Autowired
    private GeneralSettingsService generalSettingsService;


    @ResponseBody
    @AuditedCall({"msgType", "dss-visualizations-get"})
    @RequestMapping(value = "/{id}", method = RequestMethod.GET, produces = "application/json")
    public DSSVisualizationTheme getChartTheme(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id)
            throws Exception {
        // The user lookup's result is discarded; unlike create and delete, no admin check follows,
        // so any request that passes getMandatoryUser can read a theme.
        try (Transaction ignored = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            return service.get(id);
        }
    }


    @ResponseStatus(HttpStatus.OK)
    @AuditedCall({"msgType", "dss-visualizations-delete", "id", "${id}"})
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id)
            throws Exception {
        // The admin check runs inside the write transaction before the delete; if it throws,
        // commit is never reached.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            service.delete(id);
            t.commit("Deleted visualization theme with id: " + id);
        }
    }

    @ResponseBody
    @AuditedCall({"msgType", "dss-visualizations-list"})
    @RequestMapping(value = "/list", method = RequestMethod.GET, produces = "application/json")
    public List<DSSVisualizationTheme> listThemes(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Like the single get, only the user lookup guards this list, with no admin check.
        try (Transaction ignored = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            return service.list();
        }
    }

    /**
     * setAsDefault is a primitive with required=false, so an absent parameter binds as false; lang
     * is handed to the service as given and may be null.
     */
    @ResponseBody
    @AuditedCall({"msgType", "dss-visualizations-create"})
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DSSVisualizationTheme createNewTheme(HttpServletRequest req, HttpServletResponse resp,
                                                @ModelAttribute DSSVisualizationTheme newTheme,
                                                @RequestParam(required = false) boolean setAsDefault,
                                                @RequestParam(required = false) String lang
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            service.create(newTheme, lang);

            // The response is whatever get returns for the id left on newTheme after create; this
            // read happens before any settings change.
            DSSVisualizationTheme newDSSVisualizationTheme = service.get(newTheme.getId());
            String commitMsg = "Create new visualization theme: " + newTheme.getId();
            // When setAsDefault is true, the general settings are read,
            // selectedDSSVisualizationThemeId is set to the new id, and the settings are saved
            // under the admin's context. The commit message then becomes, for id abc, "Create new
            // visualization theme: abc and set as default".
            if (setAsDefault) {
                GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
                settings.selectedDSSVisualizationThemeId = newTheme.getId();
                generalSettingsService.save(authCtx, settings);
                commitMsg = commitMsg + " and set as default";
            }

            // This single commit follows both the create and the optional settings save, so both
            // are recorded under one message.
            t.commit(commitMsg);
            return newDSSVisualizationTheme;
        }
    }
}
