/*
 * Serves two read endpoints for a zone of a project. Both authenticate the caller and check a
 * project-level privilege inside one read transaction before fetching the zone. get-full-info
 * needs READ_DASHBOARDS and returns navigator info that is enriched after the transaction closes;
 * get needs READ_CONF and returns the stored zone object as JSON.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.NavigatorService.ZoneFullInfo;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ZonesController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;

    @Autowired private UIAuthService authService;

    @Autowired private ProjectsService projectsService;

    @Autowired private InterestsService interestsService;

    @Autowired private TaggableObjectsService taggableObjectsService;

    @Autowired private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired private NavigatorService navigatorService;

    @Autowired private UsersService usersService;

    @Autowired private TimelinesService timelinesService;

    @Autowired private IPermissionsService permissionsService;

    @Autowired private AuditTrailService auditTrailService;

    @Autowired private ZonesDAO zonesDAO;

    @AuditedCall({ "msgType", "zones-read-meta", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping("/api/zones/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, String projectKey, @RequestParam String zoneId) throws Exception {
        // Declared outside the try so the result outlives the read transaction for the enrichment
        // and write steps below.
        ZoneFullInfo info;
        AuthCtx u;
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // The permission is checked before the zone is loaded, so a caller without
            // READ_DASHBOARDS never reaches getZoneFullInfo.
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            info = navigatorService.getZoneFullInfo(projectKey, zoneId);
        }

        // Runs after the transaction has closed and uses the authenticated user, which is why u is
        // declared outside the try.
        navigatorService.addInfo_NT(info, u);

        writeJSON(resp, info);
    }

    
    @AuditedCall({ "msgType", "zones-read-meta", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping("/api/zones/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String zoneId) throws Exception {
        TaggableObject zone;

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Requires READ_CONF, a different privilege from the READ_DASHBOARDS that
            // get-full-info checks, before zonesDAO is consulted.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            zone = zonesDAO.getMandatoryUnsafe(projectKey, zoneId);
        }

        // Serialization happens only after the read transaction has closed.
        writeJSON(resp, zone);
    }    

    static Logger logger = Logger.getLogger("dku.controller.zones");
}
