/*
 * Public API endpoints under /publicapi/apps list app templates, return one template's manifest,
 * list the projects instantiated from a template, and start a new instantiation. Each request
 * opens its own read transaction for permission checks and reads. Enriching project items and
 * launching the instantiation run after that transaction closes. Instantiation returns a future
 * response instead of waiting for the new project.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;

@Controller
@RequestMapping("/publicapi/apps")
public class PublicAPIAppsController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AppsService appsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Lists the templates visible to the caller. When tags are given, it keeps only templates
     * sharing at least one of them: tags=a,b keeps a template tagged [b, c] and drops one tagged
     * [c]. A null or empty tag array returns the full list.
     */
    @AuditedCall(value = {"msgType", "apps-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @ResponseBody
    public List<AppsService.AppListItem> list(HttpServletRequest req, @RequestParam(value="tags", required=false) String[] tagList) throws Exception {
        AppsService.AppsList dipProjects;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            dipProjects = appsService.listAppTemplates_T(authCtx);
            if (tagList != null && tagList.length > 0) {
                List<AppsService.AppListItem> unfiltered = dipProjects.items;
                List<AppsService.AppListItem> filtered = Lists.newArrayList();
                Set<String> tagSet = Sets.newHashSet(tagList);
                for (AppsService.AppListItem p : unfiltered) {
                    if (!Sets.intersection(Sets.newHashSet(p.tags), tagSet).isEmpty()) {
                        filtered.add(p);
                    }
                }
                // Overwrites the items of the list object returned by the service with the
                // filtered result.
                dipProjects.items = filtered;
            }
        }
        return dipProjects.items;
    }

    @AuditedCall(value = {"msgType", "app-get", "appId", "${appId}"})
    @RequestMapping(value = "/{appId}/", method = RequestMethod.GET)
    @ResponseBody
    public AppManifest getManifest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        // Only callers allowed to instantiate the app can read its manifest; the check runs before
        // the lookup.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            appsService.checkAppInstantiatePerm_T(authCtx, appId);
            return appsService.getAppTemplateManifest_T(appId);
        }
    }

    /**
     * Collects projects marked as app instances of appId, keeps those for which the per-project
     * read check yields an item, and enriches the kept items after the read transaction closes.
     */
    @AuditedCall(value = {"msgType", "app-get", "appId", "${appId}"})
    @RequestMapping(value = "/{appId}/instances", method = RequestMethod.GET)
    @ResponseBody
    public List<ProjectsService.HomepageProjectItem> getInstances(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        List<ProjectsService.HomepageProjectItem> instances = Lists.newArrayList();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            List<SerializedProject> projects = Lists.newArrayList();
            // The id __ORPHANS__ selects instances whose generating app id is set but matches no
            // existing app. This branch skips the app instantiate permission check, so only the
            // per-project check below applies.
            if (StringUtils.equals("__ORPHANS__", appId)) {
                Set<String> existingAppIds = Sets.newHashSet(appsService.listAppIds_T());
                for (SerializedProject p : projectsService.listAllUnsafe()) {
                    if (p.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE
                            && StringUtils.isNotBlank(p.generatingAppId)
                            && !existingAppIds.contains(p.generatingAppId)) {
                        projects.add(p);
                    }
                }
            } else {
                appsService.checkAppInstantiatePerm_T(authCtx, appId);
                for (SerializedProject p : projectsService.listAllUnsafe()) {
                    if (p.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.equals(appId, p.generatingAppId)) {
                        projects.add(p);
                    }
                }
            }
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            for (SerializedProject p : projects) {
                // Items that come back null are left out of the result.
                ProjectsService.HomepageProjectItem hpi = projectsService.getProjectItemWithReadPermissionCheckFromProject(authCtx, p, true, true, false, gs);
                if (hpi != null) {
                    instances.add(hpi);
                }
            }
        }
        // Enrichment runs outside the transaction on the already filtered items, with a fresh
        // empty map for each item.
        for (ProjectsService.HomepageProjectItem hpi : instances) {
            projectsService.enrichHomepageProjectItem_NT(hpi, authCtx, true, false, new HashMap<>());
        }
        return instances;
    }

    /**
     * Parses the body first, then checks instantiate permission in a short read transaction. It
     * builds the parameters so that a missing targetProjectKey fails with 400 and missing
     * variables default to an empty JSON object. The instantiation starts outside the transaction
     * and is returned as a future.
     */
    @AuditedCall(value = {"msgType", "app-create-instance", "appId", "${appId}"})
    @RequestMapping(value = "/{appId}/instances", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AppsService.AppInstantiationResult> createInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        AppsService.AppInstantiationRequest request = getRequestBodyAs(req, AppsService.AppInstantiationRequest.class);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            appsService.checkAppInstantiatePerm_T(authCtx, appId);
        }
        AppsService.AppInstantiationParams appInstantiationParams = new AppsService.AppInstantiationParams(
                Optional.ofNullable(request.targetProjectKey).orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "targetProjectKey is mandatory")),
                request.targetProjectName,
                null,
                request.appInstanceCreatorFullId,
                Optional.ofNullable(request.variables).orElse(new JsonObject()),
                request.isTemporaryAppInstance
        );
        return appsService.startInstantiate_NT(authCtx, appId, appInstantiationParams, false, false);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.api.apps");
}
