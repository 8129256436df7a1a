/*
 * Provides the admin API for blueprint version migration paths: get, list, create, save, status
 * update, delete and export. Each handler resolves the caller's AuthCtx in a read transaction that
 * is closed before IAdminBlueprintVersionMigrationPathsService is called. Get, list, update-status
 * and delete are audited through @AuditedCall, while create, save and export are marked
 * @AuditInline and emit their own success or failure entries through AuditTrailService. Those
 * three handlers wrap all their work, the user lookup included, in a try block, so any exception
 * yields a failure entry and is then rethrown unchanged.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.services.migration_paths.IAdminBlueprintVersionMigrationPathsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminBlueprintVersionMigrationPathController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminBlueprintVersionMigrationPathsService adminBlueprintVersionMigrationPathsService;

    /**
     * The audit key is migrationPathId, but its placeholder uses the request parameter's own name,
     * blueprintVersionMigrationPathId.
     */
    @AuditedCall({ "msgType", "admin-blueprint-version-migration-path-get", "migrationPathId", "${blueprintVersionMigrationPathId}" })
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/get", method = RequestMethod.GET)
    @ResponseBody
    public BlueprintVersionMigrationPath get(HttpServletRequest req, @RequestParam String blueprintVersionMigrationPathId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminBlueprintVersionMigrationPathsService.getBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPathId);
    }

    @AuditedCall({ "msgType", "admin-blueprint-version-migration-paths-list" })
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/list", method = RequestMethod.GET)
    @ResponseBody
    public List<BlueprintVersionMigrationPath> list(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Returns the service's list for this caller as it is; this handler applies no filtering
        // or paging.
        return adminBlueprintVersionMigrationPathsService.listBlueprintVersionMigrationPaths(authCtx);
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_CREATE)
    @ResponseBody
    public BlueprintVersionMigrationPath create(HttpServletRequest req, @RequestParam BlueprintVersionMigrationPath blueprintVersionMigrationPath, @RequestParam String newIdentifier) throws Exception {
        // The try begins before the user lookup, so an authentication failure is also audited as a
        // failed create before it propagates.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            BlueprintVersionMigrationPath createdBlueprintVersionMigrationPath = adminBlueprintVersionMigrationPathsService.createBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPath, newIdentifier);
            // The success entry is emitted only after the service returns, and it takes the id
            // from the created path rather than from the submitted one.
            auditTrailService.generic("admin-blueprint-version-migration-path-create")
                    .with("migrationPathId", createdBlueprintVersionMigrationPath.id)
                    .emit();
            return createdBlueprintVersionMigrationPath;
        } catch (Exception e) {
            // The failure entry carries only the exception and no path id, and rethrowing the same
            // exception leaves the caller's error handling unchanged.
            auditTrailService.failure("admin-blueprint-version-migration-path-create", e)
                    .emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_SAVE)
    @ResponseBody
    public BlueprintVersionMigrationPath save(HttpServletRequest req, @RequestParam BlueprintVersionMigrationPath blueprintVersionMigrationPath, @RequestParam(required = false) Boolean dangerZoneAccepted) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Boolean.TRUE.equals turns a missing flag into false, so acceptance is passed only
            // when the client sends dangerZoneAccepted=true; this is the opposite of the
            // time-series upsert flag, where null means true.
            BlueprintVersionMigrationPath updatedBlueprintVersionMigrationPath = adminBlueprintVersionMigrationPathsService.saveBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPath, Boolean.TRUE.equals(dangerZoneAccepted));
            // Unlike create, the audited id here comes from the submitted path, not from the saved
            // result.
            auditTrailService.generic("admin-blueprint-version-migration-path-save")
                    .with("migrationPathId", blueprintVersionMigrationPath.id)
                    .emit();
            return updatedBlueprintVersionMigrationPath;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-migration-path-save", e)
                    .emit();
            throw e;
        }
    }

    @AuditedCall({ "msgType", "admin-blueprint-version-migration-path-update-status", "migrationPathId", "${blueprintVersionMigrationPathId}" })
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/update-status", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_UPDATE_STATUS)
    @ResponseBody
    public BlueprintVersionMigrationPath updateStatus(HttpServletRequest req, @RequestParam String blueprintVersionMigrationPathId, @RequestParam BlueprintVersionMigrationPathStatus migrationPathStatus) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminBlueprintVersionMigrationPathsService.updateBlueprintVersionMigrationPathStatus(authCtx, blueprintVersionMigrationPathId, migrationPathStatus);
    }

    @AuditedCall({ "msgType", "admin-blueprint-version-migration-path-delete", "migrationPathId", "${blueprintVersionMigrationPathId}" })
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req, @RequestParam String blueprintVersionMigrationPathId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        adminBlueprintVersionMigrationPathsService.deleteBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPathId);
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/export", method = RequestMethod.POST)
    @ResponseBody
    public MultiExportContainer exportMigrationPath(HttpServletRequest req, @RequestParam String blueprintVersionMigrationPathId) throws Exception {
        // As in create and save, the try covers the user lookup, so every failure, authentication
        // included, emits an export failure entry.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The service takes a list of ids, so this endpoint wraps its single id in an
            // immutable one-element List.of, and each request asks for one path.
            MultiExportContainer multiExportContainer = adminBlueprintVersionMigrationPathsService.exportBlueprintVersionMigrationPaths(authCtx, List.of(blueprintVersionMigrationPathId));
            // The success entry records the requested id and is emitted only after the export
            // container has been built.
            auditTrailService.generic("admin-blueprint-version-migration-path-export")
                    .with("migrationPathId", blueprintVersionMigrationPathId)
                    .emit();
            return multiExportContainer;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-migration-path-export", e)
                    .emit();
            throw e;
        }
    }
}
