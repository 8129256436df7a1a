/*
 * Lets an admin read the scheduled-task status and trigger a named task immediately. Both handlers
 * open a read transaction only to run the admin check, and they call ScheduledTasksService after
 * that transaction has closed.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.maintainance.ScheduledTasksService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ScheduledTasksController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private ScheduledTasksService tasksService;

    private static final Logger logger = Logger.getLogger("dku.admin.scheduled");

    @AuditedCall({"msgType", "admin-get-scheduled-tasks-status"})
    @RequestMapping("/api/admin/scheduled-tasks/get-status")
    public void getSchedulerState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        writeJSON(resp, tasksService.getUIState());
    }

    /**
     * jobGroup and jobName together select the task to run. The handler writes no response body.
     */
    @AuditedCall({"msgType", "admin-fire-scheduled-task", "jobGroup", "${jobGroup}", "jobName", "${jobName}"})
    @RequestMapping("/api/admin/scheduled-tasks/fire")
    public void fireNow(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String jobGroup,
            @RequestParam String jobName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        // The task is fired after the admin-check transaction has closed, so it is not started
        // inside that transaction.
        tasksService.fireNow(jobGroup, jobName);
    }
}
