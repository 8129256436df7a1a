/*
 * Takes internal POST reports of total LLM usage for one activity of a job, checks the shared
 * secret, and passes the parsed totals to BackendRecipeLLMUsageService; @AuditNotNeeded means no
 * audit annotation is attached.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.BackendRecipeLLMUsageService;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RecipeLLMUsagePrivilegedIntercomController extends DIPInternalControllerBase {
    @Autowired
    private BackendRecipeLLMUsageService usageService;
    @Autowired
    private SharedSecretAuthService authService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/recipe-llm-usage/report", method = RequestMethod.POST)
    public void report(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String jobId,
                       @RequestParam String activityId,
                       @RequestParam String usage) throws Exception {
        // The secret check runs before the usage string is parsed or any report is made.
        authService.failIfNoSharedSecret(req);
        // The usage totals arrive as JSON text in a request parameter rather than a request body,
        // and are parsed into LLMClient.TotalUsage before being passed on with jobId and
        // activityId.
        usageService.report(jobId, activityId, JSON.parse(usage, LLMClient.TotalUsage.class));
    }
}
