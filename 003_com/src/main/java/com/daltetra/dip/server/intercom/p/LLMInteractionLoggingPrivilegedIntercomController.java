/*
 * Accepts LLM interaction rows posted by another process and passes them to
 * LLMInteractionLoggingService. The POST-only publish endpoint checks the shared secret, parses
 * info into a RowInfo, and logs its row with the settings that came with it.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.LLMInteractionLoggingPrivilegedClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LLMInteractionLoggingPrivilegedIntercomController extends DIPInternalControllerBase {
    @Autowired private LLMInteractionLoggingService llmInteractionLoggingService;
    @Autowired private SharedSecretAuthService authService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/llm-interaction-logging/publish", method = RequestMethod.POST)
    public void publish(HttpServletRequest req, HttpServletResponse resp, @RequestParam String info) throws Exception {
        authService.failIfNoSharedSecret(req);
        // The whole row and its settings arrive as one JSON string in the info parameter.
        LLMInteractionLoggingPrivilegedClient.RowInfo rowInfo = JSON.parse(info, LLMInteractionLoggingPrivilegedClient.RowInfo.class);
        // The guard keeps the string concatenation, including rowInfo's toString, from running
        // when trace is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Received a wrapped LLM interaction row message: " + rowInfo);
        }
        // When parsing yields null, nothing is logged and the request still ends without an error.
        if (rowInfo != null) {
            // Row and settings are forwarded together, so the service logs each row with the
            // settings sent alongside it.
            llmInteractionLoggingService.log(rowInfo.row, rowInfo.settings);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.intercom.llm.logging");
}
