/*
 * Serves timeline pages for a whole project or for a single object in it. Both handlers check read
 * access inside a short read transaction and then fetch the timeline through the _NT service calls
 * after that transaction has closed. Paging uses from, which defaults to 0, and limit, which
 * defaults to 80, both passed to the service unchanged.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.CallUsedByDashboard;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TimelinesController extends DIPInternalControllerBase {
    static DKULogger logger = DKULogger.getLogger("dip.timelines.controller");

    private @Autowired TimelinesService timelineService;
    private @Autowired ProjectsService projectsService;
    private @Autowired TransactionService transactionService;
    private @Autowired UIAuthService authService;

    /**
     * Project timeline, gated by READ_CONF on the project; a call without paging parameters asks
     * the service for from=0 and limit=80.
     */
    @CallUsedByDashboard
    @AuditedCall({"msgType", "project-read-timeline-meta", "projectKey", "${projectKey}"})
    @RequestMapping("/api/timelines/get-for-project")
    public void getForProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                    @RequestParam(required=false, defaultValue="0") int from,
                                    @RequestParam(required=false, defaultValue="80") int limit) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, timelineService.getProjectTimeline_NT(projectKey, from, limit));
    }

    /**
     * Object timeline. objectType must be the exact name of a TaggableType constant: any other
     * value makes valueOf throw IllegalArgumentException before a transaction is opened. Access is
     * checked with the dashboard read check on the object, referenced by its smart name, instead
     * of a plain READ_CONF check.
     */
    @AuditedCall({"msgType", "project-read-timeline-meta", "projectKey", "${projectKey}"})
    @RequestMapping("/api/timelines/get-for-object")
    public void getForObject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String objectType,
                                    @RequestParam String objectId,
                                    @RequestParam(required=false, defaultValue="0") int from,
                                    @RequestParam(required=false, defaultValue="80") int limit) throws Exception {

        ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(authCtx, SmartObjectRef.fromSmartName(taggableType, objectId), projectKey);
        }
        // The two null arguments are passed to the service as they are; the returned value carries
        // versioning data along with the timeline and is serialized unchanged.
        TimelinesService.TimelineWithVersioning timeline = timelineService.getObjectTimeline_NT(taggableType, projectKey, objectId, null, null, from, limit);
        writeJSON(resp, timeline);
    }
}
