/*
 * Serves the REST endpoints to list, create, read, update and delete a project's dashboards.
 * Create and update authenticate and check permissions in a read transaction. They then save in a
 * separate write transaction that commits with a message. Delete does its checks and the removal
 * inside one write transaction. Ownership adds extra checks: changing a dashboard's owner needs
 * ADMIN. On projects with LEGACY permissions, acting on a dashboard the caller does not own, or
 * changing its listed flag, also needs MODERATE_DASHBOARDS.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/dashboards")
public class PublicAPIDashboardController extends PublicAPIControllerBase {
    /**
     * Injected collaborators: transactions, authentication, project lookup and permission checks,
     * dashboard storage, tag-based edition info and user lookup.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private ProjectsService projectsService;

    @Autowired private DashboardsService dashboardsService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private UsersService usersService;

    @AuditedCall({ "msgType", "dashboards-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method = RequestMethod.GET)
    public @ResponseBody List<Dashboard.DashboardListItem> listDashboards(HttpServletRequest req, @PathVariable String projectKey) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);

            List<Dashboard.DashboardListItem> result = new ArrayList<>();
            // Each dashboard the service returns for this caller becomes a list item. The item
            // gets a missing-reader-authorizations flag, the owner's display name and edition info
            // taken from tags.
            for (Dashboard dashboard : dashboardsService.listDashboards(authCtx, projectKey)) {
                Dashboard.DashboardListItem listItem = new Dashboard.DashboardListItem(dashboard);
                listItem.hasMissingReaderAuthorizations = dashboardsService.hasMissingReaderAuthorizations(dashboard);
                UsersService.UIUser owner = usersService.getUserOrNull_NoLeak(listItem.owner);
                // The display name stays null when the user lookup returns null, for example when
                // the owner id matches no user.
                listItem.ownerDisplayName = owner != null ? owner.displayName : null;

                taggableObjectsService.setEditionInfoFromTags(dashboard, listItem);
                result.add(listItem);
            }
            return result;
        }
    }


    @AuditedCall({ "msgType", "dashboards-create", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method = RequestMethod.POST)
    public @ResponseBody Dashboard createDashboard(HttpServletRequest req, @PathVariable String projectKey, @RequestBody Dashboard data) throws IOException, DKUSecurityException, CodedException {
        // The project key from the path overwrites whatever the body carried.
        data.projectKey = projectKey;
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);

            final SerializedProject project = projectsService.getMandatoryUnsafe(data.projectKey);
            projectsService.checkPerm(authCtx, project.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            // The owner is always set to the caller and the id is freshly generated, so any owner
            // or id sent in the body is ignored on creation.
            data.owner = authCtx.getIdentifier();
            data.id = dashboardsService.generateUniqueId(data.projectKey);
        }

        // The save runs in its own write transaction, opened after the read transaction closes.
        // Create passes true to save, while update passes false.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            Dashboard dashboard = dashboardsService.save(data, true);
            t.commit("Created dashboard: " + dashboard.id);
            return dashboard;
        }
    }

    @AuditedCall({ "msgType", "dashboard-get", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping(value="/{dashboardId}", method = RequestMethod.GET)
    public @ResponseBody Dashboard getDashboard(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String dashboardId) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);

            // Only READ_DASHBOARDS is checked, and the dashboard is fetched by id within the
            // project.
            return dashboardsService.getMandatoryUnsafe(projectKey, dashboardId);
        }
    }

    @AuditedCall({ "msgType", "dashboard-update", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping(value="/{dashboardId}", method = RequestMethod.PUT)
    public @ResponseBody Dashboard updateDashboard(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String dashboardId, @RequestBody Dashboard data) throws IOException, DKUSecurityException, CodedException {
        // The id and project key from the path overwrite the body's values, so a body cannot
        // redirect the update to another dashboard.
        data.id = dashboardId;
        data.projectKey = projectKey;
        final AuthCtx authCtx;
        final SerializedProject project;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);

            project = projectsService.getMandatoryUnsafe(data.projectKey);
            projectsService.checkPerm(authCtx, project.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            // The stored dashboard is the reference for the ownership and listing checks below.
            Dashboard existing = dashboardsService.getMandatoryUnsafe(data.projectKey, data.id);
            // The stored owner is compared with the owner exactly as sent in the body. For
            // example, stored owner u1 and body owner u2 requires ADMIN.
            if (!StringUtils.equals(existing.owner, data.owner))
                projectsService.checkPerm(authCtx, project.projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            // Applies only to LEGACY projects. For example, an owner flipping listed from false to
            // true still needs MODERATE_DASHBOARDS, and so does a non-owner making any edit.
            if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY && (existing.listed != data.listed || !StringUtils.equals(existing.owner, authCtx.getIdentifier()))) {
                projectsService.checkPerm(authCtx, project.projectKey, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
            }
            // A blank owner in the body keeps the stored owner. A different owner is only kept
            // once the admin check above has passed.
            if (StringUtils.isBlank(data.owner))
                data.owner = existing.owner;
        }

        // The save happens after the read transaction has closed. It uses the body's values, with
        // only the owner possibly replaced above.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            Dashboard dashboard = dashboardsService.save(data, false);
            // Commits with a message built from the dashboard id.
            t.commitV("Dashboard '%s' updated", dashboardId);
            return dashboard;
        }
    }


    @AuditedCall({ "msgType", "dashboard-delete", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping(value="/{dashboardId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteDashboard(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String dashboardId) throws IOException, DKUSecurityException, CodedException {
        final AuthCtx authCtx;
        // A single write transaction covers authentication, the permission checks and the
        // deletion.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            final SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            // On non-LEGACY projects, WRITE_DASHBOARDS alone is enough to delete any dashboard. On
            // LEGACY projects, a caller who is not the owner also needs MODERATE_DASHBOARDS.
            if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                Dashboard existing = dashboardsService.getMandatoryUnsafe(projectKey, dashboardId);
                if (!StringUtils.equals(existing.owner, authCtx.getIdentifier()))
                    projectsService.checkPerm(authCtx, project.projectKey, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
            }
            // The delete is committed with a message naming the dashboard, and the client gets 204
            // No Content with no body.
            dashboardsService.delete(projectKey, dashboardId);
            t.commitV("Dashboard '%s' deleted", dashboardId);
        }
    }
}
