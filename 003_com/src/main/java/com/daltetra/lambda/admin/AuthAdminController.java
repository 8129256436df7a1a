/*
 * Serves admin HTTP endpoints that list, create and delete admin API keys, handing storage to the
 * CRUD service. Each handler first calls checkAdmin on the request, then performs the operation
 * and writes the response, and only then emits an audit event. An exception at any earlier step
 * therefore skips the audit event for that call.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.lambda.auth.AdminAuthCRUDService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AuthAdminController extends LambdaAPIControllerBase {

    @Autowired private ApiNodeAuthVerificationService authService;
    @Autowired private AdminAuthCRUDService crudService;

    @Autowired private AuditTrailService auditTrailService;

    @RequestMapping(value="/admin/api/keys", method=RequestMethod.GET)
    public void listKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        writeJSON(resp, crudService.listKeys());
        auditTrailService.generic("admin-keys-list").emit();
    }

    @RequestMapping(value="/admin/api/keys", method=RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        // The request body is deserialized as a key proposal; what is written back and audited is
        // the key returned by the service, not this input object.
        AdminAPIKey primoKey = getRequestBodyAs(req, AdminAPIKey.class);
        AdminAPIKey createdKey = crudService.createAdminKey(primoKey);
        writeJSON(resp, createdKey);

        // The audit event records the id of the created key, which is only known once
        // createAdminKey has returned.
        auditTrailService.generic("admin-key-create").with("newKeyId", createdKey.id).emit();
    }

    /**
     * The .+ regex lets the captured key contain dots.
     */
    @RequestMapping(value="/admin/api/keys/{key:.+}", method=RequestMethod.DELETE)
    public void deleteRealmKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String key) throws Exception {
        authService.checkAdmin(req);

        crudService.deleteAdminKey(key);
        writeSimpleOK(resp);
        // Unlike creation, the delete audit event carries no key identifier.
        auditTrailService.generic("admin-key-delete").emit();
    }



}
