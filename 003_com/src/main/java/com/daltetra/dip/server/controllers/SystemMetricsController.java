/*
 * Serves GPU statistics as JSON: the single handler is mapped under the class-level /api/system
 * prefix to /api/system/gpustats and writes the result of GPUMonitoringService.fetchGpuStats
 * directly, without opening a transaction or resolving a user.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.util.GPUMonitoringService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller()
@RequestMapping("/api/system")
public class SystemMetricsController extends DIPInternalControllerBase {

    private @Autowired GPUMonitoringService gpuMonitoringService;
    
    @AuditedCall({"msgType", "gpustats"})
    @RequestMapping("/gpustats")
    public void listOnDataset(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        writeJSON(resp, gpuMonitoringService.fetchGpuStats());
    }
}
