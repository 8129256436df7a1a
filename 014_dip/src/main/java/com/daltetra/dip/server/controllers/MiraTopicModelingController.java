/*
 * Serves topic-modeling results for one agent of an agent-management infrastructure, written to
 * the response as JSON. A short read transaction resolves the calling user, the infrastructure and
 * the agent, and checks that the user may read that agent. After the transaction closes, the
 * method picks a response language from the request locale and passes the user, the agent, the
 * periodicity and the language to the topic modeling service.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.i18n.UserLocaleAware;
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
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/mira/agents/topic-modeling")
public class MiraTopicModelingController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private MiraInfrasDAO infrasDAO;
    
    @Autowired
    private MiraAgentsDAO agentsDAO;
    
    @Autowired
    private MiraPermissionsService miraPermissionsService;
    
    @Autowired
    private MiraTopicModelingService miraTopicModelingService;
    
    @AuditedCall({"msgType", "agent-management-agent-topic-modeling-get", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/get")
    @UserLocaleAware
    public void getTopicModeling(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraName,
                                 @RequestParam String agentId, @RequestParam(defaultValue = "QUARTER") String periodicity) throws Exception {
        // Runs before any transaction is opened or any user is resolved.
        AgentManagementUtils.failIfNotAgentManagement();

        AuthCtx authCtx;
        KnownAgent agent;
        // The user and the agent are assigned inside the transaction but declared outside it, so
        // the service call after the block can use them.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }

        // Uses "en" when no locale context is bound to the current thread. Otherwise it takes the
        // language code of the current locale, so a French locale yields "fr".
        String language = LocaleContextHolder.getLocaleContext() == null ? "en" : LocaleContextHolder.getLocale().getLanguage();

        // The periodicity is upper-cased with Locale.ROOT, so "quarter" maps to QUARTER whatever
        // the server's default locale is. A name with no matching constant makes valueOf throw
        // IllegalArgumentException before load is called.
        writeJSON(resp, miraTopicModelingService.load(authCtx, agent, MiraTopicModelingService.TopicPeriodicity.valueOf(periodicity.toUpperCase(Locale.ROOT)), language));
    }
    
}
