/*
 * Admin REST endpoints for monitoring: a metrics dump, per-service stats from MonitoringService,
 * and switches that mark the node alive or not alive through AliveService. Each handler requires
 * checkAdmin to pass before doing anything. None of the mappings names a method, so each path
 * answers any HTTP method.
 */
package com.daltetra.lambda.admin;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.monitoring.MonitoringService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.AliveService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class MonitoringController extends LambdaAPIControllerBase {
	@Autowired private AuthVerificationService authService;
	@Autowired private AliveService aliveService;
	@Autowired private MonitoringService monitoringService;

	@AuditedCall({"msgType", "apinode-get-metrics"})
	@RequestMapping("/admin/api/metrics")
	public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);
		// With these MetricsModule settings, rates are reported per second, durations are reported
		// in milliseconds, and sample values are left out.
		ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
		// Serializes the registry returned by DSSMetrics.registry() straight to the response
		// stream as indented JSON, instead of going through writeJSON.
		om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
	}
	
	@RequestMapping("/admin/api/services/{serviceId}/stats")
	public void getServiceStats(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		writeJSON(resp,  monitoringService.getAPIServiceStats(serviceId));
	}
	
	@RequestMapping("/admin/api/set-not-alive")
	public void setNotAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);
		// Writes no body; the caller gets whatever the container sends for a handler that returns
		// without output.
		aliveService.setNotAlive();
	}

	@RequestMapping("/admin/api/set-alive")
	public void setAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);
		aliveService.setAlive();
	}

}
