/*
 * Lets the UI query, start and stop the lambda development server through GET, POST/PUT and DELETE
 * on one path. Every handler authenticates in a short read transaction and then reads the kernel
 * state from DevserverService. Start and stop require an admin and act only when the current state
 * calls for it. Both then reuse the GET handler, so all three answer with the same status JSON.
 */
package com.daltetra.dip.server.lambda;

import com.daltetra.dip.lambda.mgmt.devserver.DevserverService;
import com.daltetra.dip.lambda.mgmt.devserver.LambdaDevserverKernelManager;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller

public class LambdaDevServerController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;

    @Autowired
    private DevserverService devserverManager;

    @Autowired
    private TransactionService transactionService;


    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = RequestMethod.GET)
    public void getDevServerStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        LambdaDevserverKernelManager.KernelState state = devserverManager.getState().state;
        JSONObject res = new JSONObject().put("status", state.name());
        // The port is added only in the RUNNING state, giving {"status":"RUNNING","port":...}; any
        // other state yields just the status name.
        if (state.equals(LambdaDevserverKernelManager.KernelState.RUNNING)) {
            res.put("port", devserverManager.getOrCreateKernel().getPort());
        }
        writeJSONString(resp, res.toString());
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = {RequestMethod.POST, RequestMethod.PUT})
    public void startDevServer(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx admin;
        try(Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
        }
        LambdaDevserverKernelManager.KernelState state = devserverManager.getState().state;
        // Start is skipped unless the server is STOPPED, so a repeated POST while it is running
        // just returns the current status.
        if (state.equals(LambdaDevserverKernelManager.KernelState.STOPPED)) {
            devserverManager.startDevserver(admin);
        }
        // This call authenticates the request again in a second read transaction before writing
        // the status.
        getDevServerStatus(req, resp);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = RequestMethod.DELETE)
    public void stopDevServer(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // The admin check takes the request directly; no user object is kept because stopping
            // does not need one.
            authService.failIfNotAdmin(req);
        }
        LambdaDevserverKernelManager.KernelState state = devserverManager.getState().state;
        // Any state other than STOPPED triggers a stop, not only RUNNING.
        if (!state.equals(LambdaDevserverKernelManager.KernelState.STOPPED)) {
            devserverManager.stopDevserver();
        }
        getDevServerStatus(req, resp);
    }
}
