/*
 * Serves the flow refactoring endpoints, which change the connections of selected flow items and
 * copy a subflow into the current, an existing or a new project. Every handler parses the `items`
 * JSON into object refs. It opens a short transaction only to resolve the user and to check
 * WRITE_CONF on each project involved, then calls the refactoring or copy service. The copy
 * endpoints first normalize their options in the same way. The test copy runs as a background
 * future. The real copy runs and commits inside a write transaction, and copies data for each
 * created item only afterwards.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dataflow.refactoring.FlowCopyService;
import com.daltetra.dip.dataflow.refactoring.FlowCopyService.CopiedSublowItem;
import com.daltetra.dip.dataflow.refactoring.FlowCopyService.CopySubflowOptions;
import com.daltetra.dip.dataflow.refactoring.FlowCopyService.CopySubflowResponse;
import com.daltetra.dip.dataflow.refactoring.FlowCopyService.CopySubflowTestResponse;
import com.daltetra.dip.dataflow.refactoring.FlowCopyService.TargetMode;
import com.daltetra.dip.dataflow.refactoring.FlowRefactoringService;
import com.daltetra.dip.dataflow.refactoring.FlowRefactoringService.ChangeConnectionsOptions;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/flow/refactoring")
public class FlowRefactoringController extends DIPInternalControllerBase {
    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private FlowRefactoringService flowRefactoringService;

    @Autowired
    private FlowCopyService subflowCopyService;

    @Autowired
    private FutureService futureService;

    @AuditNotNeeded
    @RequestMapping("/start-change-connections")
    public void startChangeConnections(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String items
    ) throws Exception {
        // Parsed as a set for this preview step; only each ref's own projectKey is used by the
        // permission check below.
        Set<TaggableObjectRef> refs = JSON.parse(items, new TypeToken<HashSet<TaggableObjectRef>>(){});

        AuthCtx authCtx;
        // The read transaction spans only user lookup and permission checks and is closed before
        // the service call, which runs outside any transaction opened here.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Permission is checked against the projectKey carried by each ref; the projectKey
            // request parameter is passed on to the service as is.
            checkWriteConfOnAllProjects(authCtx, refs);
        }

        writeJSON(resp, flowRefactoringService.startChangeConnections_NT(projectKey, refs, authCtx));
    }

    @AuditedCall(value = {"msgType", "test-change-connections", "items", "${items}", "options", "${options}"})
    @RequestMapping("/test-change-connections")
    public void testChangeConnections(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String items,
            @RequestParam String options
    ) throws Exception {
        Set<TaggableObjectRef> refs = JSON.parse(items, new TypeToken<HashSet<TaggableObjectRef>>(){});
        // Options arrive as a JSON string and are parsed explicitly, unlike the copy endpoints
        // where Spring binds them from the request parameter.
        ChangeConnectionsOptions parsedOptions = JSON.parse(options, ChangeConnectionsOptions.class);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllProjects(authCtx, refs);
        }

        writeJSON(resp, flowRefactoringService.testChangeConnections_NT(projectKey, refs, parsedOptions, authCtx));
    }

    @AuditedCall(value = {"msgType", "change-connections", "items", "${items}", "options", "${options}"})
    @RequestMapping("/change-connections")
    public void changeConnections(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String items,
            @RequestParam String options
    ) throws Exception {
        // Unlike the start and test variants, items are parsed into a list, keeping order and
        // repeats; repeated project keys still cost one permission check each, since the checker
        // skips keys it has already authorized.
        List<TaggableObjectRef> refs = JSON.parse(items, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        ChangeConnectionsOptions parsedOptions = JSON.parse(options, ChangeConnectionsOptions.class);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllProjects(authCtx, refs);
        }

        writeJSON(resp, flowRefactoringService.changeConnections_NT(projectKey, refs, parsedOptions, authCtx));
    }

    @AuditNotNeeded
    @RequestMapping("/start-copy-subflow")
    public void startCopySubFlow(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String items
    ) throws Exception {
        // There is no projectKey parameter here; the projects to check are derived from each ref's
        // resolved location.
        Set<TaggableObjectRef> refs = JSON.parse(items, new TypeToken<HashSet<TaggableObjectRef>>(){});

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProjects(authCtx, refs);
        }

        writeJSON(resp, subflowCopyService.startCopySubflow(refs, authCtx));
    }

    @AuditedCall(value = {"msgType", "test-copy-subflow", "items", "${items}", "options", "${options}"})
    @RequestMapping("/test-copy-subflow")
    @ResponseBody
    public FutureResponse<CopySubflowTestResponse> testCopySubFlow(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String items,
            @RequestParam("options") CopySubflowOptions parsedOptions,
            @RequestParam(required = false) String contextProjectKey
    ) throws Exception {
        Set<TaggableObjectRef> refs = JSON.parse(items, new TypeToken<HashSet<TaggableObjectRef>>(){});

        // Rejects the request before any option field is read or rewritten below.
        checkNotNull(parsedOptions, "No copy options provided");
        // CURRENT_PROJECT is rewritten as an existing-project copy into the caller's context
        // project with renaming on. For example, CURRENT_PROJECT with contextProjectKey "P"
        // becomes EXISTING_PROJECT targeting "P", so the existing-project permission check below
        // covers it. If contextProjectKey is absent, targetProjectKey becomes null.
        if (parsedOptions.targetMode == TargetMode.CURRENT_PROJECT) {
            parsedOptions.targetMode = TargetMode.EXISTING_PROJECT;
            parsedOptions.targetProjectKey = contextProjectKey;
            parsedOptions.renaming = true;
        }
        // Missing name maps are replaced by empty ones so the service receives a map rather than
        // null.
        if (parsedOptions.recipeNames == null) {
            parsedOptions.recipeNames = new HashMap<>();
        }
        if (parsedOptions.labelingTaskNames == null) {
            parsedOptions.labelingTaskNames = new HashMap<>();
        }

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProjects(authCtx, refs);
            // The target project is checked for WRITE_CONF only when copying into an existing
            // project.
            if (parsedOptions.targetMode == TargetMode.EXISTING_PROJECT) {
                projectsService.checkPerm(authCtx, parsedOptions.targetProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            }
        }
        // The validation runs as a future owned by the caller's authCtx; the request returns a
        // FutureResponse instead of waiting for the computed result.
        SimpleFutureThread<CopySubflowTestResponse> future = new SimpleFutureThread<CopySubflowTestResponse>(authCtx) {
            @Override
            public FuturePayload getPayload() {
                // Type key and human-readable label that describe this future.
                return FuturePayload.newSimple("test_copy_subflow", "Validate copied flow");
            }

            @Override
            protected CopySubflowTestResponse compute() throws Exception {
                // Captures refs, the already normalized options and authCtx from the enclosing
                // method; these must not be changed after the future starts.
                return subflowCopyService.testCopySubflow_NT(refs, contextProjectKey, parsedOptions, authCtx);
            }
        };
        // The FutureResponse is serialized into the response body through @ResponseBody rather
        // than writeJSON.
        return futureService.runFuture(future, 0, new TypeToken<FutureResponse<CopySubflowTestResponse>>(){});
    }

    @AuditedCall(value = {"msgType", "copy-subflow", "items", "${items}", "options", "${options}"})
    @RequestMapping("/copy-subflow")
    public void copySublflow(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String items,
            @RequestParam("options") CopySubflowOptions parsedOptions,
            @RequestParam(required = false) String contextProjectKey
    ) throws Exception {
        Set<TaggableObjectRef> refs = JSON.parse(items, new TypeToken<HashSet<TaggableObjectRef>>(){});

        checkNotNull(parsedOptions, "No copy options provided");
        if (parsedOptions.targetMode == TargetMode.CURRENT_PROJECT) {
            parsedOptions.targetMode = TargetMode.EXISTING_PROJECT;
            parsedOptions.targetProjectKey = contextProjectKey;
            parsedOptions.renaming = true;
        }
        if (parsedOptions.recipeNames == null) {
            parsedOptions.recipeNames = new HashMap<>();
        }
        if (parsedOptions.labelingTaskNames == null) {
            parsedOptions.labelingTaskNames = new HashMap<>();
        }

        CopySubflowResponse copySubflowResponse;
        DSSAuthCtx authCtx;
        // The checks, the copy and the commit all happen inside one write transaction opened for
        // this UI request.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Cast to DSSAuthCtx because getPermissions() is needed for the project creation
            // check.
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProjects(authCtx, refs);
            // Copying into a new project also requires the global right to create projects, on top
            // of WRITE_CONF on the source projects.
            if (parsedOptions.targetMode == TargetMode.NEW_PROJECT && !authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
            if (parsedOptions.targetMode == TargetMode.EXISTING_PROJECT) {
                projectsService.checkPerm(authCtx, parsedOptions.targetProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            }

            // The commit is reached only if every permission check and the copy itself succeeded
            // without throwing.
            copySubflowResponse = subflowCopyService.copySubflow(refs, parsedOptions, authCtx);
            t.commit("Copy subflow");
        }

        // Data copying happens after the transaction has closed, once per created item, from
        // original to copy; if one item fails, earlier items stay copied and the committed flow
        // copy remains.
        if (parsedOptions.copyData) {
            for (CopiedSublowItem copiedElement : copySubflowResponse.createdItems) {
                subflowCopyService.copyData_NT(copiedElement.original, copiedElement.copy, authCtx);
            }
        }

    }

    /**
     * Checks WRITE_CONF once per distinct project key taken from each ref's resolved location; the
     * copy endpoints use it.
     */
    private void checkWriteConfOnAllSourceProjects(AuthCtx authCtx, Collection<TaggableObjectRef> refs) throws DKUSecurityException {
        // Use the project of the resolved location, not the one from the ref object
        checkWriteConfOnProjects(authCtx, refs.stream().map(ref -> ref.getLoc().resolved().getProjectKey()).toList());
    }

    /**
     * Uses the projectKey field stored on each ref, as the change-connections endpoints require.
     */
    private void checkWriteConfOnAllProjects(AuthCtx authCtx, Collection<TaggableObjectRef> refs) throws DKUSecurityException {
        checkWriteConfOnProjects(authCtx, refs.stream().map(ref -> ref.projectKey).toList());
    }

    /**
     * Authorizes each distinct key once. For example, ["A", "B", "A"] checks A, then B, and skips
     * the second A. The first failing checkPerm throws and stops the loop. An empty list checks
     * nothing.
     */
    private void checkWriteConfOnProjects(AuthCtx authCtx, List<String> projectKeys) throws DKUSecurityException{
        Set<String> authorizedProjectKeys = new HashSet<>();
        for (String projectKey : projectKeys) {
            if (authorizedProjectKeys.contains(projectKey)) {
                continue;
            }

            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            authorizedProjectKeys.add(projectKey);
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.flow.refactoring");
}
