/*
 * Answers a connectivity probe from a Python kernel. It logs the host, port and optional execution
 * id it was sent, and always replies with ok set to true.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.hproxy.model.PingResponse;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TestConnectivityIntercomController extends DIPInternalControllerBase {
    /**
     * Nothing here contacts the given host or port; they are only recorded in the log. A missing
     * executionId arrives as null and is logged as such. The reply is the same for every input.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/test-connectivity", method = RequestMethod.GET)
    public @ResponseBody PingResponse testConnectivity(HttpServletRequest req,
                         @RequestParam String host,
                         @RequestParam int port,
                         @RequestParam(required = false) String executionId) {
        logger.infoV("Received connectivity test from python kernel (executionId: %s) with connection details (host=%s, port=%d)", executionId, host, port);
        PingResponse pr = new PingResponse();
        pr.ok = true;
        return pr;
    }

    static DKULogger logger = DKULogger.getLogger("dku.intercom.testConnectivity");
}
