/*
 * Serves a project's activity summary as JSON for a named time span. The handler maps the span
 * word to an integer code, checks inside a read transaction that the project exists and that the
 * caller has READ_CONF, then builds the summary after that transaction closes and writes it to the
 * response.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.activity.ProjectActivitySummaryBuilder;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.projects.ProjectCodes;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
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
public class ProjectActivityDashboardController extends DIPInternalControllerBase {

    /**
     * Used here only to warn about time span values that are not recognised.
     */
    private static Logger logger = Logger.getLogger("dip.controllers.projects");

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @AuditedCall({"msgType", "project-read-meta",
            "projectKey", "${projectKey}"
    })
    @RequestMapping("/api/projects/activity/get-summary")
    public void getProjectActivitySummary(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String projectKey, @RequestParam String timeSpan
    ) throws Exception {
        // Convert string timeSpan into the integer value expected by the summary builder; "year" and unknown values use 1
        int _timeSpan = 1;
        // Matching ignores case and surrounding whitespace, so " Week " gives 3; an unrecognised
        // value logs a warning and keeps 1, the same as "year".
        switch (timeSpan.trim().toLowerCase()) {
            case "week":
                _timeSpan = 3;
                break;
            case "month":
                _timeSpan = 2;
                break;
            case "year":
                break;
            case "all":
                _timeSpan = 0;
                break;
            default:
                logger.warn("Unkown time span: " + timeSpan);
        }

        try (Transaction t = transactionService.beginRead()) {
            // Existence is checked before permission, so a deleted or mistyped key produces
            // ERR_PROJECT_UNKNOWN_PROJECT_KEY instead of a permission error.
            if (!projectsService.projectExists(projectKey)) {
                throw new CodedException(ProjectCodes.ERR_PROJECT_UNKNOWN_PROJECT_KEY,
                    String.format("Unknown project key %s. It may have been deleted.", projectKey)
                );
            }
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Runs after the read transaction has been closed; the permission result is not checked
        // again at this point.
        ProjectActivitySummaryBuilder.ProjectActivitySummary pas = projectsService.updateAndGetProjectActivitySummary(projectKey, _timeSpan, 1, false);
        writeJSON(resp, pas);
    }
}
