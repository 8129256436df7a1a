/*
 * Maps the UI routes for listing, reading and changing users and groups, and for reading and
 * editing a profile, onto UsersService. Each route opens its transaction first, read-only for
 * reads and beginWriteForUI for changes, and resolves the caller and any admin check inside it, so
 * a refusal throws and the try-with-resources closes the transaction without a commit. Write
 * routes commit with a message naming what changed. Routes marked AuditInline emit a success event
 * after the commit and a failure event for any exception, which they rethrow; the other routes
 * declare their audit message type and parameters in AuditedCall.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.dao.UsersDAO.Group;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.gh.server.services.UsersService.UIUser;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The UI routes of user and group management, and of the signed-in user's own profile. Every
 * route but the lists and the own profile is for administrators only.
 */
@Controller
public class UsersController extends DIPInternalControllerBase {
    /**
     * Spring injects these fields. authService resolves the caller and applies the admin check,
     * service performs the reads and writes, and auditTrailService records events for the
     * AuditInline routes.
     */
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersService service;
    @Autowired private AuditTrailService auditTrailService;

    @AuditedCall({"msgType", "security-users-list"})
    @RequestMapping("/api/security/list-users")
    public void listUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // No admin check here: any signed-in caller gets the enabled users, and the service
            // receives that caller's AuthCtx for its restriction check.
            writeJSON(resp, service.listUsersEnabledOnly_RestrictionCheck_NoLeak(authService.getMandatoryUser(req)));
        }
    }

    @AuditedCall({"msgType", "security-groups-list"})
    @RequestMapping("/api/security/list-groups")
    public void listGroups(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean localOnly) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            writeJSON(resp, service.listGroupNames(authService.getMandatoryUser(req), localOnly));
        }
    }

    @AuditedCall({"msgType", "security-admin-groups-list"})
    @RequestMapping("/api/security/list-groups-full")
    public void listGroupsFull(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // Unlike listGroups, no caller context reaches the service; the admin check is the
            // only gate.
            writeJSON(resp, service.listGroupsFull());
        }
    }

    @AuditedCall({"msgType", "security-admin-group-get", "group", "${groupName}"})
    @RequestMapping("/api/security/get-group")
    public void getGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            writeJSON(resp, service.getGroupMandatory(groupName));
        }
    }

    @AuditInline
    @RequestMapping("/api/security/create-group")
    public void createGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // groupData is JSON text of a Group, parsed only after the admin check, so non-admins
            // never reach the parser; malformed JSON throws and lands in the failure audit.
            Group group = JSON.parse(groupData, Group.class);
            service.addGroup(group);
            // The commit precedes the success event, so that event is emitted only if the commit
            // returned normally.
            t.commit("Created group " + group.name);
            auditTrailService.generic("security-admin-group-create").with("group", group.name).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-group-create", e).emit();
            // Rethrowing after the failure event keeps the error visible to the caller; the event
            // covers refusals, parse errors, service errors and failed commits alike.
            throw e;
        }
    }

    @AuditInline
    @RequestMapping("/api/security/update-group")
    public void updateGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            Group group = JSON.parse(groupData, Group.class);
            // Same flow as createGroup, with updateGroup in place of addGroup and with its own
            // audit message type.
            service.updateGroup(group);
            t.commit("Updated user group " + group.name);
            auditTrailService.generic("security-admin-group-edit").with("group", group.name).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-group-edit", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "security-admin-group-delete", "group", "${groupName}"})
    @RequestMapping("/api/security/delete-group")
    public void deleteGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The caller context is resolved once and passed both to the admin check and to
            // deleteGroup.
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            // The service's return value becomes the JSON response, written before commit is
            // called.
            writeJSON(resp, service.deleteGroup(u, groupName));
            t.commit("Deleted user group " + groupName);
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/users/create")
    public void adminCreate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(authCtx);
            // The user parameter is JSON text of a UIUser; its login names both the commit message
            // and the audit event.
            UIUser usr = JSON.parse(user, UIUser.class);
            service.addUserAdmin(usr, authCtx);
            t.commit("Added user " + usr.login);
            auditTrailService.generic("security-admin-user-create").with("user", usr.login).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-user-create", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "security-admin-users-list"})
    @RequestMapping("/api/admin/users/list")
    public void adminList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(authCtx);
            // Unlike listUsers, this path requires an administrator and calls
            // listUsers_RestrictionCheck_NoLeak, passing null and true as fixed arguments, rather
            // than the EnabledOnly method.
            writeJSON(resp, service.listUsers_RestrictionCheck_NoLeak(authCtx, null, true));
        }
    }

    @AuditedCall({"msgType", "security-admin-user-get", "user", "${login}"})
    @RequestMapping("/api/admin/users/get")
    public void adminGet(HttpServletRequest req, HttpServletResponse resp, @RequestParam String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // This admin-only route uses the service's WithSensitive lookup for any login, while
            // getProfile goes through a restriction check against the caller.
            writeJSON(resp, service.getUserForUI_WithSensitive(login));
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/users/edit")
    public void adminEdit(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(authCtx);
            UIUser usr = JSON.parse(user, UIUser.class);
            // The caller is not compared with usr.login here, so an administrator may edit any
            // user, while userEdit refuses anyone but the profile's owner.
            service.editUserFromUI_NoCheck(usr, authCtx);
            t.commit("Edited user " + usr.login);
            auditTrailService.generic("security-admin-user-edit").with("user", usr.login).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-user-edit", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "security-admin-user-enable-disable", "users", "${logins}", "enable", "${enable}"})
    @RequestMapping("/api/admin/users/enable-or-disable")
    public void enableOrDisable(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins, @RequestParam boolean enable) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            // All logins are handled in one transaction; for example, logins [a, b] with
            // enable=false commit as "Disabled users [a, b]", the list formatted by List.toString.
            service.enableDisableUsersAdmin(logins, u, enable);
            t.commit((enable ? "Enabled users " : "Disabled users ") + logins);
        }
    }

    @AuditedCall({"msgType", "security-admin-user-delete", "users", "${logins}"})
    @RequestMapping("/api/admin/users/delete")
    public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // Users are deleted one at a time in the same transaction; if any deletion throws, the
            // loop stops and commit is never called. An empty list deletes nothing but still
            // commits "Deleted users []".
            for (String login : logins) {
                service.deleteUserAdmin(login);
            }
            t.commit("Deleted users " + logins);
        }
    }

    @AuditedCall({"msgType", "user-profile-get", "user", "${login}"})
    @RequestMapping("/api/profile/get")
    public void getProfile(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Any signed-in caller may ask for another login; the service receives the caller's
            // AuthCtx along with the requested login for its restriction check.
            AuthCtx usr = authService.getMandatoryUser(req);
            // A blank login means the caller's own profile
            writeJSON(resp, service.getUserForUI_RestrictionCheck_UserSensitive(usr, StringUtils.isBlank(login) ? usr.getAssociatedDSSUserMand() : login));
        }
    }

    @AuditInline
    @RequestMapping("/api/myprofile/edit")
    public void userEdit(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx ls = authService.getMandatoryUser(req);
            // The payload is parsed before the ownership test, so malformed JSON is reported as a
            // failure before any identity comparison.
            UIUser usr = JSON.parse(user, UIUser.class);
            // Users edit only their own profile here; administrators edit others through /api/admin/users/edit
            if (!ls.getAssociatedDSSUserMand().equals(usr.login)) {
                // Thrown inside the try, so the refusal is also recorded as a failure audit event
                // before it propagates.
                throw new DKUSecurityException("You can only edit your own profile");
            }
            // Unlike adminEdit, this goes through the service's password-checking,
            // allowed-fields-only edit.
            service.editUserFromUI_PasswordCheck_AllowedFieldsOnly(usr, ls);
            t.commit("Edited user profile");
            // This event keys the subject as login, where the admin user routes use user.
            auditTrailService.generic("user-profile-edit").with("login", usr.login).emit();
        } catch (Exception e) {
            auditTrailService.failure("user-profile-edit", e).emit();
            throw e;
        }
    }
}
