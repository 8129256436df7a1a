/*
 * Serves UI endpoints to list, create, read, update and delete users of the caller's tenant. Each
 * handler authenticates through FMUIAuthService and requires the caller to be admin of its own
 * tenant. It then gets a per-tenant FMUsersService from the factory using the caller's tenant id,
 * so the request can never choose the tenant. Responses carry FMUserNoLeakDTO values. Save and
 * delete run their writes inside a read-write transaction that is committed explicitly. Save then
 * revokes sessions when the password has changed.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.security.auth.UIAuthServiceBase;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.published.FMUserDTO;
import com.daltetra.fm.model.published.FMUserNoLeakDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class FMUsersController extends DIPInternalControllerBase {

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private FMUIAuthService uiAuthService;

    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private FMUsersServiceFactory fmUsersServiceFactory;

    @RequestMapping("/api/ui/users/list")
    public void listUsers(HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The tenant comes from the auth context, so only users of the caller's own tenant are
        // listed.
        List<FMUserNoLeakDTO> fmUserNoLeakDTOs = fmUsersServiceFactory.get(authCtx.getTenantId()).list();
        writeJSON(resp, fmUserNoLeakDTOs);
    }

    @RequestMapping("/api/ui/users/create")
    public void createUser(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String user) throws Exception {
        // Parsing and the blank-email check run before authentication, so such a request fails
        // with IllegalArgumentException before any permission check.
        FMUserDTO fmUserDTO = JSON.parse(user, FMUserDTO.class);
        if (StringUtils.isBlank(fmUserDTO.emailAddress)) {
            throw new IllegalArgumentException("Email address is required to create a new user");
        }

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        FMUserNoLeakDTO createdFMUserNoLeakDTO = fmUsersServiceFactory.get(authCtx.getTenantId()).create(fmUserDTO);
        writeJSON(resp, createdFMUserNoLeakDTO);
    }

    @RequestMapping("/api/ui/users/get")
    public void getUser(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String emailAddress) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The lookup is scoped to the caller's tenant through the factory, so an email from
        // another tenant is not searched there.
        writeJSON(resp, fmUsersServiceFactory.get(authCtx.getTenantId()).getUserNoLeakDTO(emailAddress));
    }

    @RequestMapping("/api/ui/users/save")
    public void saveUser(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String emailAddress,
            @RequestParam String user) throws Exception {
        // emailAddress selects the existing user to edit. The parsed DTO carries the new values,
        // and its own email must also be non-blank.
        if (StringUtils.isBlank(emailAddress)) {
            throw new IllegalArgumentException("Invalid user");
        }

        FMUserDTO fmUserDTO = JSON.parse(user, FMUserDTO.class);
        if (StringUtils.isBlank(fmUserDTO.emailAddress)) {
            throw new IllegalArgumentException("Email address if a required user field");
        }

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // True only when the admin edits its own account. Then the request's current access cookie
        // is handed on so that session is kept. For example, admin a@x saving a@x passes its
        // cookie, while saving b@x passes null.
        final boolean keepCurrentSession = StringUtils.equals(authCtx.getIdentifier(), emailAddress);
        final FMUsersService usersService = fmUsersServiceFactory.get(authCtx.getTenantId());
        final FMUsersService.UserEditResult editResult;

        // commit is reached only if updateUser returns normally. If it throws, the transaction is
        // closed without commit.
        try (final DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            editResult = usersService.updateUser(emailAddress, fmUserDTO);
            rwt.commit();
        }

        // Runs after the transaction block has ended, so sessions are handled only once the update
        // has been committed.
        usersService.revokeAndRemoveSessionsForUserIfPasswordChanged(
                editResult,
                keepCurrentSession ? ServletUtils.parseCookies(req).get(UIAuthServiceBase.getAccessCookieName()) : null
        );
        // The response is built from the user returned by the edit, not from the submitted DTO.
        writeJSON(resp, new FMUserNoLeakDTO(editResult.user()));
    }

    @RequestMapping("/api/ui/users/delete")
    public void deleteUser(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String emailAddress) throws Exception {
        if (StringUtils.isBlank(emailAddress)) {
            throw new IllegalArgumentException("Invalid user");
        }

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Exact, case-sensitive comparison with the caller's identifier. "A@x" and "a@x" count as
        // different users here.
        if (emailAddress.equals(authCtx.getIdentifier())) {
            throw new IllegalArgumentException("Cannot delete yourself");
        }

        // The delete runs in its own read-write transaction and takes effect only if commit is
        // reached.
        try (final DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            fmUsersServiceFactory.get(authCtx.getTenantId()).delete(emailAddress);
            rwt.commit();
        }
    }
}
