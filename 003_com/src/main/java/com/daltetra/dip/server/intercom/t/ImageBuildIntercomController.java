/*
 * Starts image builds requested by other nodes: code environment images for design or automation
 * nodes, and the CDE plugins image. Each handler logs the request, resolves the caller's auth
 * context from the request ticket and hands off to the matching service. The service's
 * FutureResponse is returned as the response body.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ImageBuildIntercomController extends DIPInternalControllerBase {

    @Autowired private TicketAuthService ticketAuthService;
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeEnvsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private CDEImageBuilderService cdeImageBuilderService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/image-build/code-envs/design/build", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<EnvImageRebuildResult> buildEnvForDesign(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String envLang, @RequestParam String envName) throws Exception  {
        logger.info("Design: building code env: " + envName + ", lang=" + envLang);
        // Upper-casing makes the language name case-insensitive. A name with no matching EnvLang
        // constant makes valueOf throw IllegalArgumentException before any auth or build work
        // happens.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx = ticketAuthService.getTicketAuthCtx(req);
        // The caller must hold USE on the named environment before a build is started, and both
        // code env handlers run this same check first.
        permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.USE);
        // The design path has no environment version, so null is passed where the automation
        // handler passes envVersion.
        return designNodeEnvsService.automaticStartBuildImage(authCtx, el, envName, null, false);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/image-build/code-envs/automation/build", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<EnvImageRebuildResult> buildEnvForAutomation(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String envLang, @RequestParam String envName, @RequestParam String envVersion) throws Exception  {
        logger.info("Automation: building code env: " + envName + ", lang=" + envLang + ", version=" + envVersion);
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx = ticketAuthService.getTicketAuthCtx(req);
        // As in the design handler, USE is checked against the environment name only, not against
        // the requested version.
        permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.USE);
        return automationNodeEnvsService.automaticStartBuildImage(authCtx, el, envName, envVersion, false);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/image-build/cde/plugins-image/build", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessages> buildPluginImage(HttpServletRequest req, HttpServletResponse resp) throws Exception  {
        logger.info("Requesting CDE plugins image build");
        // Unlike the code env handlers, this one makes no privilege check of its own and passes
        // the ticket's auth context straight to the builder service.
        AuthCtx authCtx = ticketAuthService.getTicketAuthCtx(req);
        return cdeImageBuilderService.automaticImageBuildRequest(authCtx, false);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.intercom.imagebuild");

}
