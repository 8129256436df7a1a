/*
 * Serves the public HTTP API for managing users and groups, for reading and editing the caller's
 * own user, and for reading the authorization matrix. Each admin route resolves the caller's
 * AuthCtx from the request and passes it to permissionsService.checkAdmin before it reads or
 * changes anything through UsersService. Read-only routes run inside a read transaction. Mutating
 * routes open a write transaction as the caller and commit it with a message, except addUser,
 * which checks admin in a read transaction and then adds the user outside any transaction. Live
 * session counts come from WebSocketController's logged-in contexts, matched to users by login,
 * and responses are serialized with the base class's writeJSON.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.SecurityAuditService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.WebSocketController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIUsersController extends PublicAPIControllerBase  {
    /**
     * Resolves the caller from the request. The plain getTicketOrKey is called inside a read
     * transaction, while getTicketOrKey_NT is the variant called before a write transaction or
     * outside any transaction.
     */
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;


    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Used only to produce the authorization matrix in getAuthorizationMatrix.
     */
    @Autowired
    private SecurityAuditService auditService;

    /**
     * Returns users visible to the admin, each carrying a count of open WebSocket sessions; with
     * connected=true, users with no open session are dropped from the result.
     */
    @AuditedCall({"msgType", "security-admin-users-list"})
    @RequestMapping(value="/publicapi/admin/users", method= RequestMethod.GET)
    @ResponseBody
    public List<UsersService.APIUser> listUsers(HttpServletRequest req,
                                                @RequestParam(defaultValue="false") boolean connected) throws Exception {
        // Only admins can access this service
        List<UsersService.UIUser> allUsers;
        // Authentication and the admin check come before the listing in the same read transaction,
        // so if checkAdmin throws, no user is read.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            allUsers = usersService.listUsersWithDisabled_RestrictionCheck_NoLeak(authCtx);
        }

        // Session counting happens after the transaction has closed; it needs only the in-memory
        // logged-in contexts, not stored data.
        Collection<AuthCtx> lius = WebSocketController.getInstance().getCurrentlyLoggedInUsers(false);
        List<UsersService.APIUser> users = new ArrayList<>();
        for (UsersService.UIUser user : allUsers) {
            UsersService.APIUser eud = new UsersService.APIUser(user);
            for (AuthCtx liu : lius) {
                // Each logged-in context whose identifier equals the login adds one, so a user
                // with two open contexts gets activeWebSocketSesssions = 2.
                if (liu.getIdentifier().equals(user.login)) {
                    eud.activeWebSocketSesssions++;
                }
            }
            // Only when connected is true does a zero count exclude the user; otherwise every
            // listed user is returned, including those with zero sessions.
            if (connected && eud.activeWebSocketSesssions <= 0) continue;
            users.add(eud);
        }

        return users;
    }

    /**
     * Returns last-activity records for every user visible to the admin, optionally only enabled
     * users, written straight to the response as JSON.
     */
    @AuditedCall({"msgType", "security-admin-users-list-activity"})
    @RequestMapping(value="/publicapi/admin/users-activity", method= RequestMethod.GET)
    public void listUsersActivity(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam(defaultValue="false") boolean enabledUsersOnly) throws Exception {
        List<UsersService.UIUser> uiUsers;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            if (enabledUsersOnly)
                uiUsers = usersService.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx);
            else
                uiUsers = usersService.listUsersWithDisabled_RestrictionCheck_NoLeak(authCtx);
        }
        // The logins the caller may see; they define both which users get a default entry and
        // which activity entries survive the filter below.
        Set<String> logins = uiUsers.stream().map(uiUser -> uiUser.login).collect(Collectors.toSet());
        Map<String, UserLastActivity> usersActivity = usersService.getAllUsersActivity(false);
        // A visible user with no recorded activity still appears in the output, with a fresh
        // UserLastActivity built from just the login.
        logins.forEach(login -> {
            if (!usersActivity.containsKey(login)) usersActivity.put(login, new UserLastActivity(login));
        });
        // Drops activity for logins outside the visible set. For example, with
        // enabledUsersOnly=true, a disabled user's recorded activity is excluded even though
        // getAllUsersActivity returned it.
        List<Object> filteredActivity = usersActivity.entrySet().stream().filter(entry -> logins.contains(entry.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
        writeJSON(resp, filteredActivity);
    }

    /**
     * Creates a user from the JSON body and answers 201 with a message; the audit event is emitted
     * by hand.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users", method = RequestMethod.POST)
    public void addUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        UsersService.UIUser user = getRequestBodyAs(req, UsersService.UIUser.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            // Only the admin check runs inside this read transaction; the add below runs after it
            // has closed.
            permissionsService.checkAdmin(authCtx);
        }
        usersService.addUserAdmin_NT(user, authCtx);
        // Reached only if addUserAdmin_NT returned without throwing, so a failed creation emits no
        // creation event.
        auditTrailService.generic("security-admin-user-create")
                .with("login", user.login)
                .emit();
        // The status is set before writeJSON writes the body, because it cannot change once the
        // body has been sent.
        resp.setStatus(201);
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Created user " + user.login);
        writeJSON(resp, ret);
    }

    /**
     * The {login:.+} pattern keeps a login containing dots whole as the path variable, rather than
     * letting Spring treat the last segment as a file extension.
     */
    @AuditedCall({"msgType", "security-admin-user-get", "login", "${login}"})
    @RequestMapping(value="/publicapi/admin/users/{login:.+}", method= RequestMethod.GET)
    public void getUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        // Only admins can access this service
        UsersService.APIUser user;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Returns the user with sensitive fields; this is reached only after checkAdmin
            // succeeds in the same transaction.
            user = usersService.getUserForAPI_NoCheck_WithSensitive(login);
        }

        // Same session counting as listUsers, applied to the single requested login.
        Collection<AuthCtx> lius = WebSocketController.getInstance().getCurrentlyLoggedInUsers(false);
        for (AuthCtx liu : lius) {
            String log = liu.getIdentifier();
            if (log.equals(login)) {
                user.activeWebSocketSesssions++;
            }
        }

        writeJSON(resp, user);
    }

    /**
     * Replaces a user's editable data from the JSON body; the login cannot be changed through this
     * route.
     */
    @AuditedCall({"msgType", "security-admin-user-edit", "login", "${login}"})
    @RequestMapping(value="/publicapi/admin/users/{login:.+}", method= RequestMethod.PUT)
    public void adminEditUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        // Only admins can access this service
        UsersService.APIUser user = getRequestBodyAs(req, UsersService.APIUser.class);
        // A body whose login differs from the path, for example PUT /users/alice with login "bob",
        // is rejected before any authentication or transaction work.
        if (!StringUtils.equals(login, user.login)) {
            throw new DKUControllerBase.MalformedRequestException("User login does not match requested URL");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The admin check runs inside the write transaction, so a non-admin caller fails before
        // anything is edited or committed.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // check that login exists, throw otherwise
            permissionsService.checkAdmin(authCtx);
            usersService.getUser_NoLeak(login);
            // Runs only after the existence lookup above has returned, so an unknown login never
            // reaches the edit.
            usersService.editUserFromAPI_NoCheck(user, authCtx);
            // The commit is the last step in the block; any exception from the steps above leaves
            // the block before the commit is reached.
            t.commit("Edited user " + user.login);
        }
        // The response reuses the path login, which the earlier check made equal to the body's
        // login.
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Edited user " + login);
        writeJSON(resp, ret);
    }

    /**
     * Deletes a user after the admin check and an existence lookup, all inside one write
     * transaction that is committed only when every step has returned.
     */
    @AuditedCall({"msgType", "security-admin-user-delete", "login", "${login}"})
    @RequestMapping(value="/publicapi/admin/users/{login:.+}", method= RequestMethod.DELETE)
    public void adminDeleteUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        // Only admins can access this service
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // check that login exists, throw otherwise
            permissionsService.checkAdmin(authCtx);
            usersService.getUser_NoLeak(login);
            usersService.deleteUserAdmin(login);
            t.commit("Deleted user " + login);
        }
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Deleted user " + login);
        writeJSON(resp, ret);
    }

    /**
     * The admin check uses a read transaction that closes before the activity lookup, so
     * getUserLastActivity runs outside it.
     */
    @AuditedCall({"msgType", "security-admin-user-activity", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login}/activity", method = RequestMethod.GET)
    public void getUserActivity(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        // Only admins can access this service
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        writeJSON(resp, usersService.getUserLastActivity(login));
    }

    /**
     * Lists all groups with full details; the JSON is written while the read transaction is still
     * open.
     */
    @AuditedCall({"msgType", "security-admin-groups-list"})
    @RequestMapping(value="/publicapi/admin/groups", method= RequestMethod.GET)
    public void listGroups(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Only admins can access this service
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            List<UsersDAO.Group> ret = usersService.listGroupsFull();
            writeJSON(resp, ret);
        }
    }

    /**
     * Fetches one group by name; getGroupMandatory is relied on to fail for an unknown name before
     * anything is written.
     */
    @AuditedCall({"msgType", "security-admin-group-get", "groupName", "${groupName}"})
    @RequestMapping(value="/publicapi/admin/groups/{groupName:.+}", method= RequestMethod.GET)
    public void getGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        // Only admins can access this service
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            UsersDAO.Group ret = usersService.getGroupMandatory(groupName);
            writeJSON(resp, ret);
        }
    }

    /**
     * Creates a group from the JSON body and answers 201. An existing name is rejected, not
     * overwritten, so updates must go through PUT.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/groups", method = RequestMethod.POST)
    public void addGroup(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        UsersDAO.Group group = getRequestBodyAs(req, UsersDAO.Group.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            // A duplicate name surfaces as a malformed request, and the check runs after
            // checkAdmin, so non-admins never learn whether a group exists.
            if (usersService.getGroup(group.name) != null) {
                throw new DKUControllerBase.MalformedRequestException("Group " + group.name + " already exists. To edit a group, use PUT /groups/{groupName}");
            }
            usersService.addGroup(group);
            t.commit("Created group " + group.name);

            // Emitted after the commit but still inside the transaction block, with the admin flag
            // converted to a string such as "true".
            auditTrailService.generic("group-created")
                    .with("groupName", group.name)
                    .with("isAdmin", ""+group.isAdmin())
                    .emit();
        }
        resp.setStatus(201);
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Created group " + group.name);
        writeJSON(resp, ret);
    }

    /**
     * Updates an existing group. The body's name must match the path, and the group must already
     * exist.
     */
    @AuditedCall({"msgType", "security-admin-group-edit", "groupName", "${groupName}"})
    @RequestMapping(value="/publicapi/admin/groups/{groupName:.+}", method= RequestMethod.PUT)
    public void editGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        UsersDAO.Group group = getRequestBodyAs(req, UsersDAO.Group.class);
        if (!StringUtils.equals(groupName, group.name)) {
            throw new DKUControllerBase.MalformedRequestException("Group name does not match requested URL");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            // The return value is ignored; the call only makes an unknown group fail before
            // updateGroup runs.
            usersService.getGroupMandatory(group.name);
            usersService.updateGroup(group);
            t.commit("Modified group " + group.name);
        }
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Modified group " + group.name);
        writeJSON(resp, ret);
    }

    /**
     * Deletes a group after the admin check and an existence check, committing only when both the
     * check and the delete have returned.
     */
    @AuditedCall({"msgType", "security-admin-group-delete", "groupName", "${groupName}"})
    @RequestMapping(value="/publicapi/admin/groups/{groupName:.+}", method= RequestMethod.DELETE)
    public void deleteGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            usersService.getGroupMandatory(groupName);
            // Deletion is keyed by groupName alone; the first argument is passed as null here.
            usersService.deleteGroup(null, groupName);
            t.commit("Deleted group " + groupName);
        }
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Deleted group " + groupName);
        writeJSON(resp, ret);
    }

    // "my-user"
    // version of the calls that are allowed for every user even non admins that operate on themselves

    @AuditedCall({"msgType", "security-own-user-get"})
    @RequestMapping(value="/publicapi/current-user", method= RequestMethod.GET)
    public void getOwnUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Returns the caller's own user with user-level sensitive fields; no admin check applies.
        UsersService.APIUser user;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // An authentication without an associated user, which getAssociatedDSSUser reports as
            // null, gets UnauthorizedException with code "no-associated-user" rather than a lookup
            // on a null login.
            if (authCtx.getAssociatedDSSUser() == null) {
                throw new UnauthorizedException("This authentication does not have an associated user", "no-associated-user");
            }
            user = usersService.getUserForAPI_NoCheck_WithUserSensitive(authCtx.getAssociatedDSSUserMand());
        }
        writeJSON(resp, user);
    }

    @AuditedCall({"msgType", "security-own-user-edit"})
    @RequestMapping(value="/publicapi/current-user", method= RequestMethod.PUT)
    public void saveOwnUser(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Updates the caller's own user, applying only the fields
        // editUserFromAPI_AllowedFieldsOnly accepts; on success nothing is written to the response
        // body.
        UsersService.APIUser user = getRequestBodyAs(req, UsersService.APIUser.class);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            if (authCtx.getAssociatedDSSUser() == null) {
                throw new UnauthorizedException("This authentication does not have an associated user", "no-associated-user");
            }
        }
        // Rejects a body naming any login other than the caller's, which stops one user from
        // editing another through this route.
        if (!authCtx.getAssociatedDSSUserMand().equals(user.login)) {
            throw new UnauthorizedException("Illegal user modification, cannot modify own login", "access-denied");
        }
        // A separate write transaction opened as the caller; the identity checks above ran in the
        // earlier read transaction, which has closed by now.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            usersService.getUser_NoLeak(user.login);
            usersService.editUserFromAPI_AllowedFieldsOnly(user, authCtx);
            t.commit("Edited user " + user.login + " (self-edit)");
        }
    }

    /**
     * Returns the authorization matrix from SecurityAuditService as JSON, written inside the read
     * transaction after the admin check.
     */
    @AuditedCall({"msgType", "security-get-authorization-matrix"})
    @RequestMapping(value="/publicapi/admin/authorization-matrix", method= RequestMethod.GET)
    public void getAuthorizationMatrix(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Only admins can access this service
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            writeJSON(resp, auditService.getAuthorizationMatrix());
        }
    }
}
