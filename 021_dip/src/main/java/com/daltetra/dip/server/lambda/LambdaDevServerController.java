/*
 * Reports, starts and stops the lambda dev server kernel through a single URL whose HTTP method
 * selects the action. The start and stop handlers act only when the current state calls for it.
 * Afterwards they reuse the status handler, so every method returns the same JSON shape: the state
 * name, plus the port when the kernel is running.
 */
package com.daltetra.dip.server.lambda;

import com.daltetra.dip.lambda.mgmt.devserver.DevserverService;
import com.daltetra.dip.lambda.mgmt.devserver.LambdaDevserverKernelManager;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;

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
    private DevserverService devserverManager;

    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = RequestMethod.GET)
    public void getDevServerStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LambdaDevserverKernelManager.KernelState state = devserverManager.getState().state;

        JSONObject res = new JSONObject().put("status", state.name());
        // The port is read from the kernel only in the RUNNING state; in any other state the JSON
        // holds just the status.
        if (state.equals(LambdaDevserverKernelManager.KernelState.RUNNING)) {
            res.put("port", devserverManager.getKernel().getPort());
        }
        writeJSONString(resp, res.toString());
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = {RequestMethod.POST, RequestMethod.PUT})
    public void startDevServer(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LambdaDevserverKernelManager.KernelState state = devserverManager.getState().state;

        // In any state other than STOPPED the start call is skipped, so repeated POSTs do not
        // start a second server.
        if (state.equals(LambdaDevserverKernelManager.KernelState.STOPPED)) {
            devserverManager.startDevserver();
        }
        // The status handler reads the state again, so the reply shows the state after any start
        // call.
        getDevServerStatus(req, resp);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/lambda-devserver", method = RequestMethod.DELETE)
    public void stopDevServer(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LambdaDevserverKernelManager.KernelState state = devserverManager.getState().state;

        // The stop call is made in every state except STOPPED, including states that are neither
        // running nor stopped.
        if (!state.equals(LambdaDevserverKernelManager.KernelState.STOPPED)) {
            devserverManager.stopDevserver();
        }
        getDevServerStatus(req, resp);
    }
}
