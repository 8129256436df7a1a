/*
 * Serves the app-template endpoints: list templates with an optional tag filter, read a template
 * manifest, list the projects created from a template, and start a new instantiation. Callers are
 * authenticated from the request inside a read transaction. The manifest, creation and named-app
 * instance endpoints first run the app instantiation permission check. Instance listing picks
 * matching projects and applies a per-project read check inside the transaction, then enriches the
 * remaining items after it closes.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/publicapi/apps")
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
    public List<AppsService.AppListItem> list(HttpServletRequest req, @RequestParam(value="tags", required=false) String[] tagList) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AppsService.AppsList apps = appsService.listAppTemplates_T(authCtx);
            // With tags given, an app is kept if any one of its tags is in the request; for
            // example, tags=a&tags=b keeps an app tagged [b, c] and drops one tagged [c]. A null
            // or empty tag list returns every template unchanged.
            if(tagList != null  && tagList.length > 0){
                List<AppsService.AppListItem> unfiltered = apps.items;
                List<AppsService.AppListItem> filtered = Lists.newArrayList();
                Set<String> tagSet = Sets.newHashSet(tagList);
                for(AppsService.AppListItem p: unfiltered){
                    if(!Sets.intersection(Sets.newHashSet(p.tags), tagSet).isEmpty()){
                        filtered.add(p);
                    }
                }
                // The filtered list replaces the items of the listing object itself instead of
                // building a new object.
                apps.items = filtered;
                
            }
            return apps.items;
        }
    }

    @AuditedCall({ "msgType", "app-get", "appId", "${appId}" })
    @RequestMapping(value = "/{appId}/", method = RequestMethod.GET)
    @ResponseBody
    public AppManifest getManifest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The permission check runs before the manifest is read, in the same transaction.
            appsService.checkAppInstantiatePerm_T(authCtx, appId);
            return appsService.getAppTemplateManifest_T(appId);
        }
    }

    /**
     * Audited with the same message type as getManifest.
     */
    @AuditedCall({ "msgType", "app-get", "appId", "${appId}" })
    @RequestMapping(value = "/{appId}/instances", method = RequestMethod.GET)
    @ResponseBody
    public List<ProjectsService.HomepageProjectItem> getInstances(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {

        List<ProjectsService.HomepageProjectItem> instances = Lists.newArrayList();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            List<SerializedProject> projects = Lists.newArrayList();
            /* Special handling for __ORPHANS__, we return projects that have some associated app but no app exist for them */
            if (StringUtils.equals("__ORPHANS__", appId)) {
                // Orphans are APP_INSTANCE projects whose non-blank generatingAppId is missing
                // from the current app id set; this branch runs no app instantiation check, so
                // only the per-project read check below filters them.
                Set<String> existingAppIds = Sets.newHashSet(appsService.listAppIds_T());
                for (SerializedProject p : projectsService.listAllUnsafe()) {
                    if (p.projectAppType != SerializedProject.ProjectAppType.APP_INSTANCE) {
                        continue;
                    }
                    if (StringUtils.isNotBlank(p.generatingAppId) && !existingAppIds.contains(p.generatingAppId)) {
                        projects.add(p);
                    }
                }
            } else {
                // For a named app, the instantiation check comes first, then only APP_INSTANCE
                // projects generated by exactly this appId are kept.
                appsService.checkAppInstantiatePerm_T(authCtx, appId);
                for (SerializedProject p : projectsService.listAllUnsafe()) {
                    if(p.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.equals(appId, p.generatingAppId)) {
                        projects.add(p);
                    }
                }
            }
            
            for(SerializedProject p: projects){
                // A null item means the caller failed the read check, and that project is silently
                // left out of the result.
                ProjectsService.HomepageProjectItem hpi = projectsService.getProjectItemWithReadPermissionCheckFromProject(authCtx, p, true, true);
                if(hpi != null){
                    instances.add(hpi);
                }
            }
        }
        // Enrichment runs after the read transaction has closed, and only over items that passed
        // the read check.
        for(ProjectsService.HomepageProjectItem hpi: instances){
            projectsService.enrichHomepageProjectItem_NT(hpi, authCtx, true, false, new HashMap<>());
        }
        return instances;
    }

    @AuditedCall({ "msgType", "app-create-instance", "appId", "${appId}" })
    @RequestMapping(value = "/{appId}/instances", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AppsService.AppInstantiationResult> createInstance(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String appId) throws Exception {
        // The body is parsed before authentication, so a malformed body fails before any
        // permission check.
        AppsService.AppInstantiationSettings settings = getRequestBodyAs(req, AppsService.AppInstantiationSettings.class);

        AuthCtx authCtx = null;
        // This transaction closes before instantiation starts, so the instantiation call does not
        // run inside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            appsService.checkAppInstantiatePerm_T(authCtx, appId);
        }

        // The target project name is taken from the parsed settings and also passed as its own
        // argument.
        return appsService.startInstantiate_NT(authCtx, appId, settings, false, settings.targetProjectName, false);
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.api.apps");
}
