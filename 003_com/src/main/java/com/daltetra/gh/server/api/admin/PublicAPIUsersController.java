/*
 * Serves HTTP endpoints that let admins list, read, create, edit and delete users and groups, and
 * let any authenticated user read or edit their own user record. Read handlers open a read
 * transaction, resolve the caller's auth context inside it, call checkAdmin and write the result
 * as JSON. Write handlers parse the request body first, resolve auth with getTicketOrKey_NT before
 * any transaction, then open a write transaction as that caller and commit with a message. The two
 * create handlers use @AuditInline and emit their audit event themselves after commit; the others
 * declare it through @AuditedCall.
 */
package com.daltetra.gh.server.api.admin;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.server.services.UsersService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Public API routes to manage users and groups, and the current user.
 */
@Controller
public class PublicAPIUsersController extends PublicAPIControllerBase {
    /**
     * Injected services shared by every handler; the controller holds no other state, so requests
     * do not affect each other through it.
     */
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;
    @Autowired private AuditTrailService auditTrailService;

    /**
     * The connected flag filters on per-user session counts; it defaults to false, which returns
     * every listed user.
     */
    @AuditedCall({"msgType", "security-admin-users-list"})
    @RequestMapping(value = "/publicapi/admin/users", method=RequestMethod.GET)
    public void listUsers(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue="false") boolean connected) throws Exception {
        // The auth context is resolved inside the read transaction, so the permission check and
        // the user listing run in the same transaction.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            List<UsersService.UIUser> allUsers = usersService.listUsersWithDisabled_RestrictionCheck_NoLeak(authCtx);
            List<UsersService.APIUser> users = new ArrayList<>();
            // Each logged-in context counts as one session. A user logged in from 3 sessions gets
            // activeWebSocketSesssions = 3.
            // Govern serves no websocket, so no user has a live session.
            Collection<AuthCtx> lius = Collections.emptyList();
            for(UsersService.UIUser user : allUsers) {
                // Each listed user is wrapped into an APIUser, whose session count is then raised
                // once per matching auth context.
                UsersService.APIUser eud = new UsersService.APIUser(user);
                for (AuthCtx liu : lius) {
                    // A match is an exact equals between a context identifier and the user's
                    // login. Since lius is empty, this body never runs and each count keeps the
                    // value the APIUser constructor gave it.
                    if (liu.getIdentifier().equals(user.login))
                        eud.activeWebSocketSesssions++;
                }
                // With connected=true, a user whose count is 0 is skipped. For example, with three
                // users and no sessions, connected=true yields an empty list and connected=false
                // yields all three.
                if (connected && eud.activeWebSocketSesssions <= 0)
                    continue;
                users.add(eud);
            }

            // An empty users list is written as an empty JSON array, not as an error.
            writeJSON(resp, users);
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users", method=RequestMethod.POST)
    public void addUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is parsed before auth is resolved, so a malformed body fails before any
        // transaction is opened.
        UsersService.UIUser user = getRequestBodyAs(req, UsersService.UIUser.class);
        // The _NT variant resolves auth outside a transaction, because the write transaction below
        // is opened as this caller and needs the context first.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Admin users only
            permissionsService.checkAdmin(authCtx);
            // No API overwrites
            if(usersService.getUserOrNull_NoLeak(user.login) != null) {
                // The existence check and the insert share one write transaction, so a duplicate
                // login is rejected instead of overwriting the stored user.
                throw new DKUControllerBase.MalformedRequestException("User " + user.login + " already exists. To edit a user, use PUT on /users/{login}");
            }
	        usersService.addUserAdmin(user, authCtx);
            // The audit event follows commit, so it is emitted only when commit returns without
            // throwing.
            t.commit("Created user "+user.login);
            auditTrailService.generic("security-admin-user-create")
                             .with("login", user.login)
                             .emit();
        }
        // Status 201 is set after the transaction block closes, so it is only reached when
        // creation and commit succeeded.
        resp.setStatus(HttpServletResponse.SC_CREATED);
        ResponseMessage ret = new ResponseMessage("Created user "+user.login);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-user-get", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method=RequestMethod.GET)
    public void getUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Sensitive fields are fetched only after checkAdmin has passed for this caller.
            UsersService.APIUser user = usersService.getUserForAPI_NoCheck_WithSensitive(login);
            writeJSON(resp, user);
        }
    }

    @AuditedCall({"msgType", "security-admin-user-edit", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method=RequestMethod.PUT)
    public void adminEditUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        UsersService.APIUser user = getRequestBodyAs(req, UsersService.APIUser.class);
        // StringUtils.equals is null-safe; a body whose login is null, or for example PUT
        // /users/alice with body login "bob", is rejected here, before auth or any transaction.
        if (!StringUtils.equals(login, user.login)) {
            throw new DKUControllerBase.MalformedRequestException("User login does not match requested URL");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Admin users only
            permissionsService.checkAdmin(authCtx);
            // The result is discarded, so this lookup matters only for an exception it raises
            // before the edit runs.
            usersService.getUser_NoLeak(login);
            usersService.editUserFromAPI_NoCheck(user, authCtx);
            t.commit("Edited user "+user.login);
        }
        // Using the path login here is equivalent to user.login, because the check above made them
        // equal.
        ResponseMessage ret = new ResponseMessage("Edited user "+login);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-user-delete", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method=RequestMethod.DELETE)
    public void adminDeleteUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            // As in the edit handler, this lookup's result is unused; it runs before
            // deleteUserAdmin in the same transaction.
            usersService.getUser_NoLeak(login);
            usersService.deleteUserAdmin(login);
            t.commit("Deleted user "+login);
        }
        ResponseMessage ret = new ResponseMessage("Deleted user "+login);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-groups-list"})
    @RequestMapping(value = "/publicapi/admin/groups", method=RequestMethod.GET)
    public void listGroups(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Returns the full group list to an admin caller, written as one JSON array.
            List<UsersDAO.Group> ret = usersService.listGroupsFull();
            writeJSON(resp, ret);
        }
    }

    @AuditedCall({"msgType", "security-admin-group-get", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method=RequestMethod.GET)
    public void getGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception{
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The Mandatory lookup supplies the response directly; no separate null check is made
            // here.
            UsersDAO.Group ret = usersService.getGroupMandatory(groupName);
            writeJSON(resp, ret);
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/groups", method=RequestMethod.POST)
    public void addGroup(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Parsed before auth, like addUser, so a bad body never opens a write transaction.
        UsersDAO.Group group = getRequestBodyAs(req, UsersDAO.Group.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Admin users only
            permissionsService.checkAdmin(authCtx);
            // No API overwrites
            if(usersService.getGroup(group.name) != null) {
                // getGroup returns null for an absent name, and a non-null result is taken to mean
                // the group exists; any existing group blocks the POST.
                throw new DKUControllerBase.MalformedRequestException("Group " + group.name + " already exists. To edit a group, use PUT /groups/{groupName}");
            }
            usersService.addGroup(group);
            // Commit precedes the audit event, matching the user-creation order.
            t.commit("Created group "+group.name);
            auditTrailService.generic("group-created")
                         .with("groupName", group.name)
                         .with("isAdmin", group.isAdmin()+"")
                         .emit();
        }
        resp.setStatus(HttpServletResponse.SC_CREATED);
        ResponseMessage ret = new ResponseMessage("Created group "+group.name);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-group-edit", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method=RequestMethod.PUT)
    public void editGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        UsersDAO.Group group = getRequestBodyAs(req, UsersDAO.Group.class);
        // The URL name and body name must be equal, null-safely; a PUT cannot rename a group.
        if (!StringUtils.equals(groupName, group.name)) {
            throw new DKUControllerBase.MalformedRequestException("Group name does not match requested URL");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Admin users only
            permissionsService.checkAdmin(authCtx);
            // The result is unused; the call runs for its effect before updateGroup, inside the
            // same transaction.
            usersService.getGroupMandatory(group.name);
            usersService.updateGroup(group);
            t.commit("Modified group "+group.name);
        }
        ResponseMessage ret = new ResponseMessage("Modified group "+group.name);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-group-delete", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method=RequestMethod.DELETE)
    public void deleteGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            // Same pattern as group edit: a Mandatory lookup runs before the delete in the same
            // transaction.
            usersService.getGroupMandatory(groupName);
            usersService.deleteGroup(null, groupName);
            t.commit("Deleted group "+groupName);
        }
        ResponseMessage ret = new ResponseMessage("Deleted group "+groupName);
        writeJSON(resp, ret);
    }


    /**
     * No admin check: any caller whose auth carries an associated user can read their own record.
     */
    @AuditedCall({"msgType", "security-own-user-get"})
    @RequestMapping(value = "/publicapi/current-user", method=RequestMethod.GET)
    public void getOwnUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        UsersService.APIUser user;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // An auth context with no associated user is rejected with an unauthorized error
            // instead of returning an empty record.
            if (authCtx.getAssociatedDSSUser() == null) {
                throw new UnauthorizedException("This authentication does not have an associated user", "no-associated-user");
            }
            user = usersService.getUserForAPI_NoCheck_WithUserSensitive(authCtx.getAssociatedDSSUserMand());
        }
        // The JSON is written after the read transaction has closed; the record was already loaded
        // into user.
        writeJSON(resp, user);
    }

    @AuditedCall({"msgType", "security-own-user-edit"})
    @RequestMapping(value = "/publicapi/current-user", method=RequestMethod.PUT)
    public void saveOwnUser(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The body is parsed before any transaction; its login field decides which record is
        // edited.
        UsersService.APIUser user = getRequestBodyAs(req, UsersService.APIUser.class);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // Auth is resolved in its own short read transaction, which closes before the write
            // transaction opens.
            authCtx = authService.getTicketOrKey(req);
            if (authCtx.getAssociatedDSSUser() == null) {
                throw new UnauthorizedException("This authentication does not have an associated user", "no-associated-user");
            }
        }
        // Prevent the explicit modification of the "login" into something different than what's in AuthCtx
        if(!authCtx.getAssociatedDSSUserMand().equals(user.login)) {
            throw new UnauthorizedException("Illegal user modification, cannot modify own login", "access-denied");
        }
        // The write transaction opens only after the body login has been shown equal to the
        // caller's own user, so a body naming another login, or a null login, never reaches the
        // edit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            usersService.getUser_NoLeak(user.login);
            // Unlike the admin edit, this call is named to apply only permitted fields, and the
            // handler makes no checkAdmin call.
            usersService.editUserFromAPI_AllowedFieldsOnly(user, authCtx);
            t.commit("Edited user "+user.login+" (self-edit)");
        }
    }
}
