/*
 * Exposes HTTP endpoints under /api/flow/tools that let a signed-in user manage per-project flow
 * tool sessions and act on whichever tool is currently active. Almost every handler follows the
 * same order: open a read transaction only to resolve the user and check a project privilege,
 * close it, then delegate to FlowToolsService or the active tool outside the transaction. Start,
 * stop, switch and get-sessions calls return the user's UserSessionsInProject, while tool-specific
 * calls return the tool's refreshed FlowState. The active tool is looked up per user and project,
 * so the tool-specific endpoints expect a matching tool to have been started or switched to first.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.AppHomepageTile.PartitionDef;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool;
import com.daltetra.dip.dataflow.graphtools.AutoSchemaPropagation;
import com.daltetra.dip.dataflow.graphtools.ConsistencyTool;
import com.daltetra.dip.dataflow.graphtools.PropagateSchemaTool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.FlowToolsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class FlowToolsController extends DIPInternalControllerBase {
    
    /**
     * Spring-injected services: FlowToolsService holds the tool sessions, and the other three
     * supply auth checks and transactions.
     */
    @Autowired
    private FlowToolsService flowToolsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;

    // Flow operation
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/start")
    public void getRecipesGraph(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String type,
            @RequestParam String data) throws Exception {
        // Starts as null but is always assigned before use, because getMandatoryUser or checkPerm
        // throws otherwise. The read transaction covers only these checks and is closed before the
        // tool is started.
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // A blank or whitespace-only data string is passed as null options rather than parsed. For
        // example, data="  " gives obj=null, while data="{}" gives an empty JsonObject.
        JsonObject obj = StringUtils.isBlank(data) ? null : JSON.parse(data, JsonObject.class);
        // The response is the user's full session list in the project after the start, not just
        // the new tool.
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.startTool(u, projectKey, type, obj);
        writeJSON(resp, ret);
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/stop")
    public void stopTool(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String toolId) throws Exception {
        // Stopping requires only READ_CONF, the same privilege needed to start a tool.
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Stops the session named by toolId and returns the remaining sessions for this user and
        // project.
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.stopTool(u, projectKey, toolId);
        writeJSON(resp, ret);
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/get-sessions")
    public void getSessions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Only reads sessions; it does not change which tool is active.
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.getUserSessions(u, projectKey);
        writeJSON(resp, ret);
    }

    //Flow tools
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/get-state")
    public void getState(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(required=false) String options) throws Exception {
        // The options are parsed before authentication. The parsed object is handed as-is to the
        // active tool's getFlowState.
        JsonObject parsedOptions = JSON.parse(options,  JsonObject.class);
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Resolves the tool the user currently has active in this project, so the returned state
        // depends on the last start, set-active or set-default-active call.
        AbstractFlowTool th = flowToolsService.getActiveHandler(u, projectKey);
        AbstractFlowTool.FlowState state = th.getFlowState(parsedOptions);
        writeJSON(resp, state);
    }

    @AuditedCall({"msgType", "flow-consistency-check-update", "projectKey", "${projectKey}" })
    @RequestMapping("/api/flow/tools/start-update")
    public void startUpdate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String tool,
            @RequestParam String updateOptions) throws Exception {
        // The user is resolved here, and checkAndGetToolHandlerAs resolves it again in its own
        // transaction together with the READ_CONF check.
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
        }
        JsonObject options = JSON.parse(updateOptions,  JsonObject.class);
        // The active tool must be a FlowTool; otherwise the cast in checkAndGetToolHandlerAs
        // throws ClassCastException. The update future returned by the tool is serialized directly
        // as the response.
        AbstractFlowTool.FlowTool th = checkAndGetToolHandlerAs(req, projectKey, AbstractFlowTool.FlowTool.class, ProjectLevelPrivilegeType.READ_CONF);
        writeJSON(resp, th.getUpdateFuture(u, options));
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/set-active")
    public void setActiveTool(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String toolId) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Makes toolId the user's active tool in this project, which later get-state and
        // tool-specific calls then act on.
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.switchTo(u, projectKey, toolId);
        writeJSON(resp, ret);
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/set-default-active")
    public void setDefaultActive(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Resets the active tool through the service and returns the updated session list.
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.setDefaultActive(u, projectKey);
        writeJSON(resp, ret);
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/set-focused")
    public void tagsSetFocused(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String focused,
            @RequestParam(required=false) String mode) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // This cast assumes the active tool is a FlowView; any other tool type raises
        // ClassCastException before the focus is parsed.
        AbstractFlowTool.FlowView view = (AbstractFlowTool.FlowView) flowToolsService.getActiveHandler(authCtx, projectKey);
        // Parsed into a HashSet, so duplicate ids in the JSON array collapse to one entry. The
        // optional mode string is forwarded unchanged, and may be null.
        Set<String> focusedItems = JSON.parse(focused,  new TypeToken<HashSet<String>>(){});
        view.setFocus(focusedItems, mode);
        // Focus changes return an empty JSON object; clients must call get-state to see the
        // result.
        writeEmptyJSONObj(resp);
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/propagate-schema/mark-recipe-as-ok-forced")
    public void propagateSchemaMarkREcipeAsOK(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String recipeName) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // The three propagate-schema mark endpoints require WRITE_CONF, unlike the session and
            // consistency endpoints, which need only READ_CONF.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        AbstractFlowTool th = flowToolsService.getActiveHandler(u, projectKey);
        // This cast assumes the user's active tool is a PropagateSchemaTool, so schema propagation
        // must be started or switched to before this endpoint is called.
        PropagateSchemaTool tth = (PropagateSchemaTool) th;
        tth.forceMarkRecipeOK(recipeName, false);
        // Passing null options returns the tool's state after the recipe was marked, so the client
        // can redraw without a second request.
        writeJSON(resp, tth.getFlowState(null));
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/propagate-schema/mark-recipe-as-ok-after-update")
    public void propagateSchemaMarkRecipeAsOKAfterUpdate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String recipeName) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        AbstractFlowTool th = flowToolsService.getActiveHandler(u, projectKey);
        PropagateSchemaTool tth = (PropagateSchemaTool) th;
        // Same flow as the forced mark above, but calls markRecipeAsOKAfterUpdate on the active
        // PropagateSchemaTool.
        tth.markRecipeAsOKAfterUpdate(recipeName);
        writeJSON(resp, tth.getFlowState(null));
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/propagate-schema/mark-dataset-as-being-rebuilt")
    public void propagateSchemaMarkDatasetAsRebuilt(HttpServletRequest req, HttpServletResponse resp,
                                                  @RequestParam String projectKey,
                                                  @RequestParam String datasetName) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        AbstractFlowTool th = flowToolsService.getActiveHandler(u, projectKey);
        PropagateSchemaTool tth = (PropagateSchemaTool) th;
        // Records the dataset in the active propagation tool, then returns its refreshed state.
        tth.markDatasetAsBeingRebuilt(datasetName);
        writeJSON(resp, tth.getFlowState(null));
    }

    @AuditedCall({"msgType", "flow-consistency-check-node", "projectKey", "${projectKey}", "nodeId", "${nodeId}" })
    @RequestMapping("/api/flow/tools/propagate-schema/run-automatically")
    public void propagateAutomatically(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam boolean rebuild,
            @RequestParam("recipeUpdateOptions") String recipeUpdateOptionsStr,
            @RequestParam("partitionByDim") String partitionByDimStr,
            @RequestParam("partitionByComputable") String partitionByComputableStr,
            @RequestParam("excludedRecipes") String excludedRecipesStr,
            @RequestParam("markAsOkRecipes") String markAsOkRecipesStr ) throws Exception {

        // All five JSON parameters are decoded before the user and permission check below. Each
        // one is a required request parameter.
        JsonObject recipeUpdateOptions = JSON.parse(recipeUpdateOptionsStr, JsonObject.class);
        // Partition definitions are decoded through a TypeToken so Gson builds PartitionDef
        // elements rather than generic maps.
        List<PartitionDef> partitionByDim = JSON.parse(partitionByDimStr,
                new TypeToken<List<PartitionDef>>(){});
        List<PartitionDef> partitionByComputable = JSON.parse(partitionByComputableStr,
                new TypeToken<List<PartitionDef>>(){});
        Set<String> excludedRecipes  = JSON.parse(excludedRecipesStr, new TypeToken<Set<String>>(){});
        Set<String> markAsOkRecipes  = JSON.parse(markAsOkRecipesStr, new TypeToken<Set<String>>(){});

        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Unlike the other propagate-schema endpoints, this one builds a standalone
        // AutoSchemaPropagation instead of using the active tool. It starts from a single
        // location: a one-element list holding the dataset in this project.
        AutoSchemaPropagation propagation = new AutoSchemaPropagation(u,
                projectKey,
                Lists.newArrayList(new AnyLoc(projectKey, datasetName)),
                recipeUpdateOptions,
                excludedRecipes,
                partitionByDim,
                partitionByComputable,
                markAsOkRecipes);

        // The rebuild flag is passed only to propagateAsync, and its return value is written as
        // the response.
        writeJSON(resp, propagation.propagateAsync(rebuild));
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/check-consistency/mark-as-ok")
    public void checkConsistencyMarkAsOK(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String nodeIds) throws Exception {
        // The helper performs the READ_CONF check and requires the active tool to be a
        // ConsistencyTool.
        ConsistencyTool tth = checkAndGetToolHandlerAs(req, projectKey, ConsistencyTool.class, ProjectLevelPrivilegeType.READ_CONF);
        // The node ids arrive as a JSON array and are collected into a HashSet, so repeated ids
        // are handled once.
        Set<String> ids  = JSON.parse(nodeIds, new TypeToken<HashSet<String>>(){});
        tth.forceMarkOK(ids);
        writeJSON(resp, tth.getFlowState(null));
    }

    @AuditedCall({"msgType", "flow-consistency-check-node", "projectKey", "${projectKey}", "nodeId", "${nodeId}" })
    @RequestMapping("/api/flow/tools/check-consistency/recheck")
    public void checkConsistencyRecheckNode(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String nodeIds) throws Exception {
        ConsistencyTool tth = checkAndGetToolHandlerAs(req, projectKey, ConsistencyTool.class, ProjectLevelPrivilegeType.READ_CONF);
        Set<String> ids  = JSON.parse(nodeIds, new TypeToken<HashSet<String>>(){});
        // Rechecks only the given nodes, then returns the whole refreshed flow state.
        tth.recheck(ids);
        writeJSON(resp, tth.getFlowState(null));
    }

    /**
     * Shared by the typed endpoints: it authenticates, checks the given privilege in a read
     * transaction, then fetches the active tool after the transaction closes. Class.cast throws
     * ClassCastException when the active tool is not of the requested type, and passes null
     * through unchanged.
     */
    private <T extends AbstractFlowTool> T checkAndGetToolHandlerAs(HttpServletRequest req, String projectKey, Class<T> clazz, ProjectLevelPrivilegeType perm) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, perm);
        }
        return clazz.cast(flowToolsService.getActiveHandler(u, projectKey));
    }
}
