/*
 * Serves two endpoints for a web app addressed by project key and id: one renders its stored HTML,
 * the other returns its public info as JSON. Both open a read transaction together with the
 * caller's auth context from the request, and do their permission checks inside it. The HTML view
 * skips authentication for web apps whose security info marks them public. After the transaction
 * closes, it gates the HTML on a trusted-code report and writes a fixed message instead when
 * access is refused.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.WebAppsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class WebAppsIntercomController extends DIPInternalControllerBase {

    private final WebAppsService webAppsService;
    private final TransactionService transactionService;
    private final MetaAuthService authService;
    private final TrustedCodeService trustedCodeService;
    private final ProjectsService projectsService;
    private final NavigatorService navigatorService;


    /**
     * Spring supplies all six services through this constructor, and each final field is set once
     * here.
     */
    WebAppsIntercomController(WebAppsService webAppsService, TransactionService transactionService,
                       MetaAuthService authService, TrustedCodeService trustedCodeService,ProjectsService projectsService, NavigatorService navigatorService){
        this.webAppsService = webAppsService;
        this.transactionService = transactionService;
        this.authService = authService;
        this.trustedCodeService = trustedCodeService;

        this.projectsService = projectsService;
        this.navigatorService = navigatorService;
    }

    /** Get HTML preview of the webapp*/
    @AuditedCall({"msgType", "webapp-view", "projectKey", "${projectKey}", "webAppId", "${webAppId}"})
    @RequestMapping("/api/tintercom/webapps/view")
    public void view(HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String webAppId) throws Exception {

        WebApp webApp;
        AuthCtx authCtx;

        // Both resources close at the end of this block, so the web app and auth context are
        // copied into the outer variables for use after it.
        try(Transaction t = transactionService.beginRead();AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)){
            authCtx = authCtxUsage.getAuthCtx();
            // webAppId may be a smart name, with projectKey used only as the context for resolving
            // it. The loaded web app can therefore belong to another project, which is why the
            // trusted-code check later uses webApp.projectKey and webApp.id.
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.WEB_APP, webAppId);

             webApp = webAppsService.getMandatoryUnsafe(ref.getProjectKey(projectKey),ref.objectId);

            WebAppSecurityInfo secInfo = WebAppSecurityInfo.create(webApp);

            // Public web apps skip both checks, so authCtx may stay null for an anonymous caller.
            // A non-public web app needs an auth context and dashboard read permission on the
            // resolved ref.
            if(!secInfo.isPublic()){
                if(authCtx == null){
                    throw new NotAuthenticatedException("not-authenticated", "This webapp requires authentication on DSS first");
                }

                projectsService.failIfNoDashboardReadPermission(authCtx, ref, projectKey);
            }
        }

        String html = "";

        // This runs after the read transaction has closed, and it receives authCtx even when that
        // is null for a public web app.
        TrustedCodeService.TrustedCodeCheckReport trustedCodeReport = trustedCodeService.computeWebAppTrustedCodeReport_NT(authCtx, webApp.projectKey, webApp.id);

        if (trustedCodeReport.canAccess) {
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);

            // Only the HTML at index 0 is rendered. A null result is replaced with a readable
            // message instead of being written as is.
            html = wah.getHtml(0);
            if(html == null){
                html = "The web app has never been saved.";
            }
        }else{
            html = "Webapp is not trusted";
        }


        writeHTML(resp, html);
    }


    /** Get information for this webapp*/
    @AuditedCall({"msgType", "webapp-get", "projectKey", "${projectKey}", "webAppId", "${webAppId}"})
    @RequestMapping("/api/tintercom/webapps/get-public-info")
    public void getPublicInfo(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey,
                            @RequestParam String webAppId) throws Exception {
        NavigatorService.WebAppFullInfo info;

        try(Transaction t = transactionService.beginRead();AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            AuthCtx authCtx = authCtxUsage.getAuthCtx();

            // Permission is checked on the raw projectKey and webAppId before any info is loaded,
            // so a refused caller gets no data.
            projectsService.checkReadDashboardPerm(authCtx, projectKey,ITaggingService.TaggableType.WEB_APP, webAppId);

            info = navigatorService.getWebAppPublicInfo(authCtx, projectKey, webAppId);
        }

        // The JSON is written after the transaction has closed, from the info captured inside it.
        writeJSON(resp, info);
    }


}
