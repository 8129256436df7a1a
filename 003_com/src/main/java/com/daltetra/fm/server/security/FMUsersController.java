/*
 * UI endpoints that let tenant admins list, create, read, update and delete users of their own
 * tenant. Each handler resolves the caller as an FMAuthCtx and requires admin rights on the
 * caller's own tenant. The tenant therefore always comes from the authenticated context and never
 * from request parameters. User data arrives as a JSON string parameter parsed into FMUserDTO, and
 * responses use the no-leak DTO. Save and delete open and commit their own read-write transaction,
 * while list, get and create call the users service without one here.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.published.FMUserDTO;
import com.daltetra.fm.model.published.FMUserNoLeakDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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
    private FMUsersService fmUsersService;

    @RequestMapping("/api/ui/users/list")
    public void listUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        List<FMUserNoLeakDTO> fmUserNoLeakDTOs = fmUsersService.list(authCtx.getTenantId());
        writeJSON(resp, fmUserNoLeakDTOs);
    }

    @RequestMapping("/api/ui/users/create")
    public void createUser(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        // Parsing and the blank-email check run before the caller is authenticated, so a malformed
        // or email-less payload is rejected at this point whoever sent it.
        final FMUserDTO fmUserDTO = JSON.parse(user, FMUserDTO.class);
        if (StringUtils.isBlank(fmUserDTO.emailAddress)) {
            throw new IllegalArgumentException("Email address is required to create a new user");
        }

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        FMUserNoLeakDTO createdFMUserNoLeakDTO = fmUsersService.create(authCtx.getTenantId(), fmUserDTO);
        writeJSON(resp, createdFMUserNoLeakDTO);
    }

    @RequestMapping("/api/ui/users/get")
    public void getUser(HttpServletRequest req, HttpServletResponse resp, @RequestParam String emailAddress) throws Exception {
        final FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, fmUsersService.getUserNoLeakDTO(authCtx.getTenantId(), emailAddress));
    }

    @RequestMapping("/api/ui/users/save")
    public void saveUser(HttpServletRequest req, HttpServletResponse resp, @RequestParam String emailAddress, @RequestParam String user) throws Exception {
        // updating user from emailAddress with user data
        if (StringUtils.isBlank(emailAddress)) {
            throw new IllegalArgumentException("Invalid user");
        }

        final FMUserDTO fmUserDTO = JSON.parse(user, FMUserDTO.class);
        if (StringUtils.isBlank(fmUserDTO.emailAddress)) {
            throw new IllegalArgumentException("Email address if a required user field");
        }

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            fmUsersService.update(authCtx.getTenantId(), emailAddress, fmUserDTO);
            rwt.commit();
        }

        // After the commit the user is read back under the DTO's email address, so the response
        // reflects the address the caller sent rather than the selector parameter.
        writeJSON(resp, fmUsersService.getUserNoLeakDTO(authCtx.getTenantId(), fmUserDTO.emailAddress));
    }

    @RequestMapping("/api/ui/users/delete")
    public void deleteUser(HttpServletRequest req, HttpServletResponse resp, @RequestParam String emailAddress) throws Exception {
        // deleting  user from emailAddress
        if (StringUtils.isBlank(emailAddress)) {
            throw new IllegalArgumentException("Invalid user");
        }

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // This is exact string equality against the caller's identifier, so the block applies only
        // when the parameter matches that identifier character for character.
        if (emailAddress.equals(authCtx.getIdentifier())) {
            // admins can delete anyone except themselves
            throw new IllegalArgumentException("Cannot delete yourself");
        }

        // Deletion runs only after the self-check, in its own committed transaction, and no body
        // is written to the response.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            fmUsersService.delete(authCtx.getTenantId(), emailAddress);
            rwt.commit();
        }
    }

}
