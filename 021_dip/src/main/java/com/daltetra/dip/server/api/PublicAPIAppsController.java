/*
 * Serves the public HTTP API for app templates under /publicapi/apps: listing templates with
 * optional tag filtering, reading one template's manifest, listing projects created from a
 * template, and starting a new instantiation. Every handler resolves the caller's AuthCtx from the
 * request inside a read transaction and runs its checks and "_T" service calls there. Work done
 * through "_NT" methods, such as enriching instance items and starting an instantiation, happens
 * only after that transaction has closed. Handlers return their results, which Spring serializes
 * as the response body.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedProject;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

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

    @AuditedCall({"msgType", "apps-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @ResponseBody
    public List<AppsService.AppListItem> list(HttpServletRequest req, @RequestParam(value="tags", required=false) ArrayList<String> tagList) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AppsService.AppsList apps = appsService.listAppTemplates_T(authCtx);
            // A null or empty tag list skips filtering and returns every listed template;
            // otherwise an item is kept if it shares at least one tag with the request, so
            // tags=a&tags=b keeps an item tagged [b, c] and drops one tagged [c].
            if (tagList != null && tagList.size() > 0) {
                List<AppsService.AppListItem> unfiltered = apps.items;
                List<AppsService.AppListItem> filtered = Lists.newArrayList();
                Set<String> tagSet = Sets.newHashSet(tagList);
                for (AppsService.AppListItem p : unfiltered) {
                    Set<String> interset = Sets.intersection(Sets.newHashSet(p.tags), tagSet);
                    if (!interset.isEmpty()) {
                        filtered.add(p);
                    }
                }
                // The filtered list replaces the items on the listed object itself, and that field
                // is what gets returned below.
                apps.items = filtered;
            }
            return apps.items;
        }
    }

    @AuditedCall({"msgType", "app-get", "appId", "${appId}"})
    @RequestMapping(value = "/{appId}/", method = RequestMethod.GET)
    @ResponseBody
    public AppManifest getManifest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The manifest is fetched only after the instantiate-permission check for this app id
            // returns.
            appsService.checkAppInstantiatePerm_T(authCtx, appId);
            return appsService.getAppTemplateManifest_T(appId);
        }
    }

    @AuditedCall({"msgType", "app-get", "appId", "${appId}"})
    @RequestMapping(value = "/{appId}/instances", method = RequestMethod.GET)
    @ResponseBody
    public List<ProjectsService.HomepageProjectItem> getInstances(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        // Declared outside the transaction so the collected items can still be enriched once the
        // read transaction has closed.
        List<ProjectsService.HomepageProjectItem> instances = Lists.newArrayList();

        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            List<SerializedProject> projects = Lists.newArrayList();
            // The reserved id "__ORPHANS__" selects app instances whose generating app id is
            // non-blank but no longer among the existing app ids, and no per-app permission check
            // runs in this branch; per-project read checks below still apply.
            if (StringUtils.equals("__ORPHANS__", appId)) {
                // A set makes each membership test in the loop below a hash lookup instead of a
                // list scan.
                Set<String> existingAppIds = Sets.newHashSet(appsService.listAppIds_T());
                for (SerializedProject p: projectsService.listAllUnsafe()) {
                    if (p.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.isNotBlank(p.generatingAppId) && !existingAppIds.contains(p.generatingAppId)) {
                        projects.add(p);
                    }
                }
            } else {
                appsService.checkAppInstantiatePerm_T(authCtx, appId);
                for (SerializedProject p: projectsService.listAllUnsafe()) {
                    // Only projects of type APP_INSTANCE whose generating app id equals the
                    // requested id are collected.
                    if (p.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.equals(appId, p.generatingAppId)) {
                        projects.add(p);
                    }
                }
            }

            for (SerializedProject p: projects) {
                // A null item is skipped, so only projects for which this read-permission check
                // yields an item are returned.
                ProjectsService.HomepageProjectItem hpi = projectsService.getProjectItemWithReadPermissionCheckFromProject(authCtx, p, true);
                if (hpi != null) {
                    instances.add(hpi);
                }
            }
        }

        // Enrichment runs outside the transaction, reusing the AuthCtx resolved inside it, with a
        // fresh empty map for each item.
        for (ProjectsService.HomepageProjectItem hpi : instances) {
            projectsService.enrichHomepageProjectItem_NT(hpi, authCtx, true, new HashMap<>());
        }

        return instances;
    }

    @AuditedCall({"msgType", "app-create-instance", "appId", "${appId}"})
    @RequestMapping(value = "/{appId}/instances", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AppsService.AppInstantiationResult> createInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        // The body is parsed before authentication, so a malformed body fails before any
        // permission check.
        AppsService.AppInstantiationSettings settings = getRequestBodyAs(req, AppsService.AppInstantiationSettings.class);
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            appsService.checkAppInstantiatePerm_T(authCtx, appId);
        }
        // Instantiation starts outside the read transaction and returns a future response; the
        // permission was already checked above.
        return appsService.startInstantiate_NT(authCtx, appId, settings.targetProjectKey, settings.targetProjectName, settings.variables, false);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.api.apps");
}
