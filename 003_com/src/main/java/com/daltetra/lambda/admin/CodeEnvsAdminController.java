/*
 * Exposes one admin endpoint that builds a code environment in a global cache from an archive
 * location and a language passed as request parameters. The AuditedCall annotation names both
 * parameters. The handler checks admin rights and throws UnsupportedOperationException when the
 * apinode_codeenvs_global_cache feature flag is off. Only when the flag is on does it pass the
 * work to CodeEnvsService.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.codeenvs.CodeEnvsService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CodeEnvsAdminController extends LambdaAPIControllerBase {
    @Autowired private ApiNodeAuthVerificationService authService;

    @Autowired private CodeEnvsService codeEnvsService;

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");

    /**
     * The placeholder names match the two request parameters of this method.
     */
    @AuditedCall({"msgType", "api-codeenvs-import", "fileDir", "${fileDir}", "language", "${language}"})
    @RequestMapping(value = "/admin/api/cached-code-envs", method=RequestMethod.POST)
    public void createCodeEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fileDir,
                         @RequestParam String language) throws Exception {
        authService.checkAdmin(req);

        // The flag is checked after authorization, so a non-admin caller gets the auth failure
        // regardless of the flag state.
        if (!FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
            logger.info("Global cache not enabled, not creating the code env");
            throw new UnsupportedOperationException("Global cache not enabled");
        }

        logger.infoV("Creating the %s code env from archive %s in global cache", language, fileDir);
        // The OK body is written only after createCodeEnv returns; if it throws, the exception
        // propagates instead.
        codeEnvsService.createCodeEnv(fileDir, language);

        writeSimpleOK(resp);
    }
}
