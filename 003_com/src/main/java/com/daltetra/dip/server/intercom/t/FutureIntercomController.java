/*
 * Lets internal callers read the state of a future and push a progress percentage into its worker
 * thread. Both endpoints first require a ticket, which is closed at once because only the
 * authentication matters. Both then reply with the future's current update as JSON.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.threads.BaseProgressingWorkThread;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class FutureIntercomController extends DIPInternalControllerBase {
    static DKULogger logger = DKULogger.getLogger("dku.futureController");
    
    @Autowired private FutureService futureService;
    @Autowired private TicketAuthService authService;

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/futures/get-update")
    public void getUpdateIntercom(HttpServletRequest req, HttpServletResponse resp,
            String futureId) throws Exception {
        // The ticket only authenticates the call and is closed right away; when the usage is null,
        // the close is skipped.
        APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req);
        if (tu != null) {
            tu.close();
        } 
        FutureResponse<Object> update = futureService.getUpdate(futureId);
        writeJSON(resp, update);
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/futures/set-percentage")
    public void setPercentage(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String futureId, @RequestParam(required = true) double percentage) throws Exception {
        // Only asserts that the caller holds a valid ticket
        authService.getAndUseMandTicket(req).close();

        // The thread comes back as Object and is cast to BaseProgressingWorkThread to set the
        // percentage, and the update is read only after that.
        Object thread = futureService.getThread(futureId);
        ((BaseProgressingWorkThread) thread).setPercentage(percentage);
        FutureResponse<Object> update = futureService.getUpdate(futureId);
        writeJSON(resp, update);
    }
}
