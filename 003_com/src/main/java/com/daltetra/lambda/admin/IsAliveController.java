/*
 * Answers liveness probes for the whole node and for a single service. The node check returns the
 * status object from AliveService in both cases, switching to HTTP 503 when its alive field is
 * false. The per-service check replies with a simple OK, or throws with the reason the service
 * manager gives.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.AliveService;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class IsAliveController extends LambdaAPIControllerBase {

    @Autowired private AliveService aliveService;
    @Autowired private ServicesService servicesService;

    @RequestMapping("/isAlive")
    public void isAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        JsonObject obj = aliveService.isAlive();
        // The alive member must be present: Gson's get returns null for a missing member, and
        // getAsBoolean would then throw.
        if (obj.get("alive").getAsBoolean()) {
            writeJSON(resp, obj);
        } else {
            // Not alive: still return the status body, but with 503 Service Unavailable
            setHeader(resp);
            // Headers and status are set before the body is written, because a status change after
            // the response is committed has no effect.
            resp.setStatus(503);
            DIPInternalControllerBase.writeJSON(resp, obj);
        }
    }

    @RequestMapping("/monitoring/api/{serviceId}/isAliveSimple")
    public void isServiceAvailableSimple(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        ServiceManager manager = servicesService.getServiceManagerCheck(serviceId);

        String reason = manager.getNotAliveSimpleReason();
        // A null reason means alive; any non-null string, even an empty one, is reported as the
        // failure through the thrown exception.
        if (reason == null) {
            writeSimpleOK(resp);
        } else {
            throw new IllegalArgumentException(reason);
        }
    }
}
