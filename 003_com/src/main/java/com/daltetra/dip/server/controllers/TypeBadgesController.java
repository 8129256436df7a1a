/*
 * REST endpoints under /api/type-badges that synchronize and list the type badges of a project and
 * of its API services. Each handler opens a read transaction, resolves the request's user and
 * checks a project-level privilege on projectKey: WRITE_CONF for the two sync endpoints, READ_CONF
 * for the two list endpoints. The sync handlers call their service only after the transaction has
 * closed, while the list handlers read and return inside it, and Spring serializes the returned
 * value through @ResponseBody. All collaborators are injected once through the constructor into
 * final fields.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.badges.ApiServiceTypeBadgesService;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.badges.TypeBadges;
import com.daltetra.dip.dao.ProjectBadgesDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TypeBadgesController {
    private final TransactionService transactionService;
    private final IPermissionsService permService;
    private final UIAuthService authService;

    private final ProjectTypeBadgesService projectTypeBadgesService;
    private final ApiServiceTypeBadgesService apiServiceTypeBadgesService;

    private final ProjectBadgesDAO projectBadgesDAO;

    /**
     * Constructor injection lets every dependency be final; the controller keeps no other state
     * between requests.
     */
    @Autowired
    public TypeBadgesController(TransactionService transactionService,
                               IPermissionsService permService,
                               UIAuthService authService,
                               ProjectTypeBadgesService projectTypeBadgesService,
                               ApiServiceTypeBadgesService apiServiceTypeBadgesService,
                               ProjectBadgesDAO projectBadgesDAO) {
        this.transactionService = transactionService;
        this.permService = permService;
        this.authService = authService;
        this.projectTypeBadgesService = projectTypeBadgesService;
        this.apiServiceTypeBadgesService = apiServiceTypeBadgesService;
        this.projectBadgesDAO = projectBadgesDAO;
    }

    // ---------------- Badges for projects ----------------

    @AuditedCall({"msgType", "project-synchronize-type-badges", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/api/type-badges/projects/sync"}, method = {RequestMethod.POST})
    @ResponseBody
    public void synchronizeProjectTypeBadges(HttpServletRequest req, @RequestParam String projectKey) throws IOException, DKUSecurityException {
        // The transaction covers only authentication and the privilege check; a failed check
        // throws before any synchronization starts.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            permService.checkProjectPrivileges(
                user, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
        }
        // Synchronization runs outside the read transaction opened above, and only after the
        // WRITE_CONF check has passed.
        projectTypeBadgesService.synchronizeBadges_NT(projectKey);
    }

    @AuditedCall({"msgType", "project-list-details-type-badges", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/api/type-badges/projects/list-details"}, method = {RequestMethod.GET})
    @ResponseBody
    @VisibleForTesting
    public TypeBadges listProjectsTypeBadges(HttpServletRequest req, @RequestParam String projectKey) throws IOException, DKUSecurityException {
        // The badges come from the stored project badges record rather than from
        // projectTypeBadgesService.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            permService.checkProjectPrivileges(
                user, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // The value is computed inside the try block; the transaction closes before Spring
            // serializes it into the response.
            return this.projectBadgesDAO.getUnsafe(projectKey).typeBadges;
        }
    }

    // ---------------- Badges for Project's API Services ----------------

    @AuditedCall({"msgType", "api-services-synchronize-type-badges", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/api/type-badges/api-services/sync"}, method = {RequestMethod.POST})
    @ResponseBody
    public void synchronizeApiServicesTypeBadges(HttpServletRequest req, @RequestParam String projectKey) throws IOException, DKUSecurityException {
        // Same guard as the project sync endpoint: WRITE_CONF on projectKey, checked inside a
        // short read transaction.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            permService.checkProjectPrivileges(
                user, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
        }
        // Called after the read transaction closes, mirroring the project sync handler but using
        // the API service badges service.
        apiServiceTypeBadgesService.synchronizeBadges_NT(projectKey);
    }

    @AuditedCall({"msgType", "api-services-list-type-badges", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/api/type-badges/api-services/list"}, method = {RequestMethod.GET})
    @ResponseBody
    public List<TypeBadge> listApiServicesTypeBadges(HttpServletRequest req, @RequestParam String projectKey) throws IOException, DKUSecurityException {
        // Requires READ_CONF on projectKey, like the project list endpoint.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            permService.checkProjectPrivileges(
                user, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // Unlike the project list endpoint, this reads through the badges service rather than
            // the DAO, and it does so while the read transaction is still open.
            return this.apiServiceTypeBadgesService.listBadges(projectKey);
        }
    }
}
