/*
 * Exposes each tenant's cloud credentials and cloud tags over the public API as GET and PUT pairs
 * under /api/public/tenants/{tenantId}. Every handler first resolves the caller with the public
 * API auth service, where authentication is mandatory, and then requires tenant admin rights on
 * the tenant named in the path. Only after both checks does it call the tenant credentials
 * service. Reads are written back as JSON, and updates write no body.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.server.core.TenantCredentialsService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPITenantController extends PublicAPIControllerBase {

    @Autowired
    private FMPublicAPIAuthService authService;

    @Autowired
    private FMPermissionsService permissionsService;

    @Autowired
    private TenantCredentialsService tenantCredentialsService;


    @RequestMapping(value = {"/api/public/tenants/{tenantId}/cloud-credentials"}, method = RequestMethod.GET)
    public void getCloudCredentials(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        // This check runs before any service call, so a caller without admin rights on this tenant
        // never reaches the credentials service.
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        writeJSON(resp, tenantCredentialsService.getCloudCredentialsDTO(authCtx, tenantId));
    }

    @RequestMapping(value = {"/api/public/tenants/{tenantId}/cloud-credentials"}, method = RequestMethod.PUT)
    public void updateCloudCredentials(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // The base class binds the request body into a CloudCredentialsDTO, which is passed on
        // together with the authenticated context.
        CloudCredentialsDTO credentials = getRequestBodyAs(req, CloudCredentialsDTO.class);
        tenantCredentialsService.updateCloudCredentials(authCtx, tenantId, credentials);
    }



    @RequestMapping(value = {"/api/public/tenants/{tenantId}/cloud-tags"}, method = RequestMethod.GET)
    public void getCloudTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // The tag list is serialized by CloudTagList.toJSON before writeJSON is called, whereas
        // the credentials GET hands its DTO straight to writeJSON.
        writeJSON(resp, CloudTagList.toJSON(tenantCredentialsService.getCloudTags(tenantId)));
    }


    @RequestMapping(value = {"/api/public/tenants/{tenantId}/cloud-tags"}, method = RequestMethod.PUT)
    public void updateCloudTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        AuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // The body is read raw as UTF-8 text and parsed by CloudTagList.fromJSON, the counterpart
        // of the toJSON used by the GET, rather than through the generic body binding used for
        // credentials.
        final String tagsString = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
        CloudTagList tags = CloudTagList.fromJSON(tagsString);
        tenantCredentialsService.updateCloudTags(authCtx, tenantId, tags);
    }

}
