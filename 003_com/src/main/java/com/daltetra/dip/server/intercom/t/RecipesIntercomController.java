/*
 * Serves internal HTTP endpoints for recipe work: streaming the resources collected for a shaker
 * recipe as a zip, computing a recipe's schema update result, and publishing a reflected event
 * tagged with the recipe. The first two identify the caller by ticket or key through
 * MetaAuthService and check a project privilege inside a read transaction; the event endpoint only
 * checks that a ticket is present. The schema endpoint reads the recipe and its payload inside the
 * transaction and calls the schema service only after the transaction has closed.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.recipes.shaker.ShakerStandaloneResourceCollector;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RecipesIntercomController extends DIPInternalControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private TicketAuthService ticketAuthService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private RecipeSchemaService recipeSchemaService;
    @Autowired private PubSubService pubSubService;

    // Streams the resources collected for a shaker recipe as a zip
    @AuditedCall({"msgType", "project-resolved-variables-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/recipes/get-shaker-resources")
    public void getShakerResources(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam String projectKey,
                                   @RequestParam String recipeName) throws Exception {
        // The transaction and the auth context usage stay open for the whole handler, including
        // the zip streaming.
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            // READ_CONF on the project is enough to fetch the recipe's resources.
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ShakerStandaloneResourceCollector collector = new ShakerStandaloneResourceCollector(authCtxUsage.getAuthCtx(), projectKey, recipeName);
            // The collected resources sit in a directory held by AutoDelete, which
            // try-with-resources closes once the zip has been written or has failed.
            try (AutoDelete dir = collector.collectResources()) {
                // Content type, attachment file name and status are set before any zip bytes go
                // out, since a servlet response cannot change headers once it is committed.
                resp.setContentType("application/zip");
                resp.setHeader("Content-Disposition", "attachment; filename=\"" + recipeName + ".zip\"");
                resp.setStatus(HttpServletResponse.SC_OK);

                ZipUnzipDir.zipDirectoryToStream(dir, new BufferedOutputStream(resp.getOutputStream()));
            } catch (Exception e) {
                logger.error("Failed to gather resources for shaker", e);
                resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                resp.getWriter().write("Failed to gather resources for shaker: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/recipes/get-schema-update-result")
    @ResponseBody
    public RecipeSchemaService.RecipeSchemaAutoupdateResult getSchemaUpdateResult(HttpServletRequest req,
                                                                   HttpServletResponse resp,
                                                                   @RequestParam String projectKey,
                                                                   @RequestParam String recipeName,
                                                                   @RequestParam boolean autoUpdate) throws Exception {
        // Declared outside the try so the recipe, payload and auth context remain usable after the
        // transaction closes.
        SerializedRecipe sr = null;
        String payload = null;
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = authCtxUsage.getAuthCtx();
            // WRITE_CONF is required whether the result is an auto-update or only a computed save
            // impact.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sr = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
            // The payload lookup may return null, which is passed on unchanged to the impact
            // computation.
            payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
        }

        // With autoUpdate true, checkRecipe is called with its fourth argument true; with false,
        // the impact of saving the recipe and payload just read is computed, and the recipe loaded
        // here is used only in this branch.
        if (autoUpdate) {
            return recipeSchemaService.checkRecipe(authCtx, projectKey, recipeName, true, null);
        } else {
            return recipeSchemaService.computeSaveImpact_NT(authCtx, sr, payload);
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/recipes/emit-wt1")
    public void emitWt1(HttpServletRequest req,
                        HttpServletResponse resp,
                        @RequestParam String projectKey,
                        @RequestParam String recipeName,
                        @RequestParam String eventName,
                        @RequestParam String payload) throws Exception {
        // Only the presence of a ticket is checked; no project or recipe privilege is checked
        // here.
        ticketAuthService.failIfNoTicket(req);

        // The payload must parse as a JSON object; projectKey and recipeName are then added,
        // replacing any properties of the same names it already had.
        JsonObject eventPayload = JSON.parse(payload, JsonObject.class);
        eventPayload.addProperty("projectKey", projectKey);
        eventPayload.addProperty("recipeName", recipeName);
        // The event is handed to the pub/sub service and nothing is written back, so the response
        // body stays empty.
        pubSubService.publish(new ReflectedEventEvent(new IReflectedEventsService.ReflectedEvent(eventName, eventPayload)));
    }


    /**
     * Shared by all instances; the shaker endpoint logs its failures here.
     */
    private static Logger logger = Logger.getLogger("dip.intercom.recipe");

}
