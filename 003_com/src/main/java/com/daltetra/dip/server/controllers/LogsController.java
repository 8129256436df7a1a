/*
 * Lets admin users list the log files, read the content of one log, and download a compressed copy
 * of a named log. Each endpoint first checks admin rights inside a short read transaction. The log
 * work happens after that transaction has closed. Listing and content come back as JSON, while the
 * download streams directly into the response.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller for browsing logs 
 */
@Controller
public class LogsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private LogsService logsService;
    
    @AuditedCall({"msgType", "admin-logs-list"})
    @RequestMapping("/api/admin/logs/list")
    public void listNames(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The transaction wraps only the permission check, so the listing below runs without a
        // transaction held.
        try(Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, logsService.listLogs());
        
    }
    
    @AuditedCall({"msgType", "admin-log-get", "name", "${name}"})
    @RequestMapping("/api/admin/logs/get-content")
    public void getContent(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // The name is the raw request parameter and is passed unchanged to the service.
        LogsService.LogDesc log = logsService.getLogContent(name);
        writeJSON(resp, log);
        
    }
    
    @AuditedCall({"msgType", "admin-logs-download", "name", "${name}"})
    @RequestMapping("/api/admin/logs/get-files")
    public void getLogFiles(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // This endpoint uses the NoXSRF variant of the admin check, unlike the other two
            // endpoints here.
            authService.failIfNotAdminNoXSRF(req);
        }
        final String dlName = DKUtils.getCompressedLogFileName(name);
        // The header must be set before the output stream is written, since headers cannot change
        // once the response is committed. The quoted file name is derived from the log name by
        // DKUtils.
        resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", dlName));
        logsService.streamLogs(name, true, resp.getOutputStream());
    }}
