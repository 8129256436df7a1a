/*
 * Admin endpoints that list where an LLM is used and that plan or carry out replacing one LLM with
 * another. Every handler resolves the user and checks admin rights inside a read transaction, then
 * writes the service result to the response as JSON. Preview and apply take a ReplacementRequest
 * as a JSON string in the data parameter.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.llm.LLMReplacementService;
import com.daltetra.dip.llm.LLMUsagesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LLMUsagesController extends DIPInternalControllerBase {
    @Autowired private UIAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private LLMUsagesService llmUsagesService;
    @Autowired private LLMReplacementService llmReplacementService;

    @AuditedCall({"msgType", "admin-llm-usages-list"})
    @RequestMapping(value = {"/api/admin/llm-usages/list"}, method = RequestMethod.GET)
    public @ResponseBody void listUsages(HttpServletRequest req, HttpServletResponse resp,
                                                         @RequestParam String llmId
        ) throws Exception {
        AuthCtx authCtx;
        // The transaction covers only authentication and the admin check; listUsagesAnonymize_NT
        // runs after it is closed and receives the caller's context.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }

        writeJSON(resp, llmUsagesService.listUsagesAnonymize_NT(authCtx, llmId));
    }

    @AuditedCall({"msgType", "admin-llm-usages-list-replacement-targets"})
    @RequestMapping(value = {"/api/admin/llm-usages/list-replacement-targets"}, method = RequestMethod.GET)
    public @ResponseBody void listReplacementTargets(HttpServletRequest req, HttpServletResponse resp,
                                                     @RequestParam String sourceLlmId
    ) throws Exception {
        // Unlike listUsages, the service call here runs inside the read transaction.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            writeJSON(resp, llmReplacementService.listReplacementTargets(authCtx, sourceLlmId));
        }
    }

    @AuditedCall({"msgType", "admin-llm-usages-compare-replacement-models"})
    @RequestMapping(value = { "/api/admin/llm-usages/compare-replacement-models" }, method = RequestMethod.GET)
    public @ResponseBody void compareReplacementModels(HttpServletRequest req, HttpServletResponse resp,
                                                       @RequestParam String sourceLlmId,
                                                       @RequestParam String targetLlmId
    ) throws Exception {
        // As with listReplacementTargets, the comparison runs within the read transaction.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            writeJSON(resp, llmReplacementService.compareReplacementModels(authCtx, sourceLlmId, targetLlmId));
        }
    }

    @AuditedCall({"msgType", "admin-llm-usages-preview-replacement"})
    @RequestMapping(value = { "/api/admin/llm-usages/preview-replacement" }, method = RequestMethod.POST)
    public @ResponseBody void previewReplacement(HttpServletRequest req, HttpServletResponse resp,
                                                 @RequestParam String data
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Parsing happens after the admin check, so a non-admin's data is never parsed.
        writeJSON(resp, llmReplacementService.preview(authCtx, JSON.parse(data, LLMReplacementService.ReplacementRequest.class)));
    }

    @AuditedCall({"msgType", "admin-llm-usages-apply-replacement"})
    @RequestMapping(value = { "/api/admin/llm-usages/apply-replacement" }, method = RequestMethod.POST)
    public @ResponseBody void applyReplacement(HttpServletRequest req, HttpServletResponse resp,
                                                 @RequestParam String data
        ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Same request format as preview, so a body that was previewed can be sent unchanged to
        // apply; replace runs after the read transaction has closed.
        LLMReplacementService.ReplacementRequest request = JSON.parse(data, LLMReplacementService.ReplacementRequest.class);
        writeJSON(resp, llmReplacementService.replace(authCtx, request));
    }
}
