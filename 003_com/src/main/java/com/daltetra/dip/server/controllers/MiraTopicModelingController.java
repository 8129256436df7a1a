/*
 * Serves a single endpoint that returns the topic modeling result for one agent. The
 * infrastructure and agent are loaded and checked for read permission inside a short read
 * transaction. The load itself runs after the transaction closes, and its result is written
 * straight to the response as JSON.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraTopicModelingService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/mira/agents/topic-modeling")
public class MiraTopicModelingController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private MiraTopicModelingService miraTopicModelingService;

    /**
     * The periodicity is uppercased with Locale.ROOT before enum lookup, so "quarter" resolves to
     * QUARTER. A name with no matching constant makes valueOf throw IllegalArgumentException after
     * the permission check has passed.
     */
    @AuditedCall({"msgType", "mira-agent-topic-modeling-get", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/get")
    public void getTopicModeling(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String infraName,
        @RequestParam String agentId,
        @RequestParam(defaultValue = "QUARTER") String periodicity
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        KnownAgent agent;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        writeJSON(resp, miraTopicModelingService.load(authCtx, agent, MiraTopicModelingService.TopicPeriodicity.valueOf(periodicity.toUpperCase(Locale.ROOT))));
    }
}
