/*
 * Serves the public API of the secrets manager: listing, reading metadata and capabilities,
 * creating, updating, deleting, reading and testing secrets. Each handler resolves the caller's
 * AuthCtx in a short read transaction and then delegates to DKUSecretsManagerService, passing the
 * request and the PUBLIC_API caller context for writes. Reading, testing and value updates also
 * pass a DKUSecretAccessCtx built by buildPublicAPIUsageCtx from the caller, the ref and any
 * client-supplied context object. Most handlers are audited through @AuditedCall; creation,
 * reading and testing carry @AuditInline, and creation emits its own success and failure audit
 * events.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.secretmanager.DKUSecret;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.secretmanager.DKUSecretPrivilegeType;
import com.daltetra.dip.secretmanager.DKUSecretsManagerService;
import com.daltetra.dip.secretmanager.SecretTestResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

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
public class PublicAPISecretManagerController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private DKUSecretsManagerService secretsManager;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Optional body for read and test: context is a free-form JSON object whose non-null entries
     * become CLIENT_CONTEXT_ properties of the access context.
     */
    public static class ReadSecretRequest {
        public JsonObject context;
    }

    /**
     * Wraps the secret value as a single value field in the response.
     */
    public static class SecretValueResponse {
        public final String value;

        public SecretValueResponse(String value) {
            this.value = value;
        }
    }

    /**
     * Per-secret flags for the caller: type is the secret type's enum name, and the four booleans
     * are filled by getSecretCapabilities.
     */
    public static class SecretCapabilitiesResponse {
        public final String type;
        public final boolean canUse;
        public final boolean canRead;
        public final boolean canWrite;
        public final boolean canAdmin;

        public SecretCapabilitiesResponse(String type, boolean canUse, boolean canRead, boolean canWrite, boolean canAdmin) {
            this.type = type;
            this.canUse = canUse;
            this.canRead = canRead;
            this.canWrite = canWrite;
            this.canAdmin = canAdmin;
        }
    }

    /**
     * Body for value updates; value is the new secret value, and context is handled as in
     * ReadSecretRequest.
     */
    public static class UpdateSecretValueRequest {
        public String value;
        public JsonObject context;
    }

    /**
     * confirmLosingAdminAccess is a primitive, so it is false whenever the JSON body omits it.
     */
    public static class SecretMetadataWriteRequest {
        public DKUSecret secretMetadata;
        public boolean confirmLosingAdminAccess;
    }

    /**
     * No permission check is made here; which secrets come back is decided by getUsableSecrets for
     * this caller.
     */
    @AuditedCall({"msgType", "secrets-manager-list-secrets"})
    @RequestMapping(value = "/publicapi/secrets-manager/secrets", method = RequestMethod.GET)
    @ResponseBody
    public List<DKUSecret> getSecrets(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        return secretsManager.getUsableSecrets(authCtx);
    }

    /**
     * The pattern .+ lets ref take any non-empty value within its path segment, dots included.
     */
    @AuditedCall({"msgType", "secrets-manager-get-secret", "secretRef", "${ref}"})
    @RequestMapping(value = "/publicapi/secrets-manager/secrets/{ref:.+}", method = RequestMethod.GET)
    @ResponseBody
    public DKUSecret getSecret(HttpServletRequest req,
                                      @PathVariable String ref) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        return secretsManager.getSecret(authCtx, ref);
    }

    @AuditedCall({"msgType", "secrets-manager-get-secret-capabilities", "secretRef", "${ref}"})
    @RequestMapping(value = "/publicapi/secrets-manager/secrets/{ref:.+}/capabilities", method = RequestMethod.GET)
    @ResponseBody
    public SecretCapabilitiesResponse getSecretCapabilities(HttpServletRequest req,
                                                            @PathVariable String ref) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // canUse is set to true without a separate check once getRawUsableSecret has returned a
        // secret.
        DKUSecret secret = secretsManager.getRawUsableSecret(authCtx, ref);
        // Each remaining flag comes from its own hasSecretPrivilege call for READ, WRITE or ADMIN,
        // so one request makes three privilege checks.
        return new SecretCapabilitiesResponse(secret.getType().name(),
                true,
                secretsManager.hasSecretPrivilege(authCtx, secret, DKUSecretPrivilegeType.READ),
                secretsManager.hasSecretPrivilege(authCtx, secret, DKUSecretPrivilegeType.WRITE),
                secretsManager.hasSecretPrivilege(authCtx, secret, DKUSecretPrivilegeType.ADMIN));
    }

    /**
     * Audited inline: the ref is taken from the body before anything else, so the failure event
     * can name it even when authentication or the permission check fails; it is null if the body
     * is null.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/secrets-manager/secrets", method = RequestMethod.POST)
    @ResponseBody
    public void addSecret(HttpServletRequest req, @RequestBody DKUSecret secret) throws Exception {
        String attemptedSecretRef = secret == null ? null : secret.getRef();
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }
            // The create privilege is checked outside the read transaction, before addSecret runs.
            permissionsService.checkCreateSecretPrivilege(authCtx);
            DKUSecret createdSecret = secretsManager.addSecret(authCtx, secret, req, DKUSecretsManagerService.CallerContext.PUBLIC_API);
            // The success event uses the ref of the secret returned by addSecret rather than the
            // ref sent in the body.
            auditTrailService.generic("secrets-manager-create-secret")
                    .with("secretRef", createdSecret.getRef())
                    .emit();
        } catch (Exception e) {
            // Any failure, from authentication to storage, emits a failure event with the
            // attempted ref and is rethrown unchanged.
            auditTrailService.failure("secrets-manager-create-secret", e)
                    .with("secretRef", attemptedSecretRef)
                    .emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "secrets-manager-update-secret", "secretRef", "${ref}"})
    @RequestMapping(value = "/publicapi/secrets-manager/secrets/{ref:.+}/metadata", method = RequestMethod.PUT)
    @ResponseBody
    public void updateSecretMetadata(HttpServletRequest req,
                                     @PathVariable String ref,
                                     @RequestBody SecretMetadataWriteRequest requestBody) throws Exception {
        // The body is validated before authentication, so a missing body or missing secretMetadata
        // fails as a malformed request without resolving the caller.
        if (requestBody == null || requestBody.secretMetadata == null) {
            throw new DKUControllerBase.MalformedRequestException("Missing request body");
        }
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // ref comes from the path and the new metadata from the body; both go to the service
        // together with confirmLosingAdminAccess.
        secretsManager.updateSecretMetadata(ref, requestBody.secretMetadata, requestBody.confirmLosingAdminAccess, authCtx, req, DKUSecretsManagerService.CallerContext.PUBLIC_API);
    }

    @AuditedCall({"msgType", "secrets-manager-update-secret-value", "secretRef", "${ref}"})
    @RequestMapping(value = "/publicapi/secrets-manager/secrets/{ref:.+}/actions/update-value", method = RequestMethod.POST)
    @ResponseBody
    public void updateSecretValue(HttpServletRequest req,
                                  @PathVariable String ref,
                                  @RequestBody UpdateSecretValueRequest request) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // With no body, both context and value are passed on as null.
        JsonObject context = request == null ? null : request.context;
        // The usage context is built with VISIBLE visibility and handed to the update alongside
        // the caller context.
        DKUSecretAccessCtx usageContext = buildPublicAPIUsageCtx(authCtx, ref, context);
        secretsManager.updateSecretValue(ref, request == null ? null : request.value, authCtx, req, DKUSecretsManagerService.CallerContext.PUBLIC_API, usageContext);
    }

    @AuditedCall({"msgType", "secrets-manager-delete-secret", "secretRef", "${ref}"})
    @RequestMapping(value = "/publicapi/secrets-manager/secrets/{ref:.+}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void deleteSecret(HttpServletRequest req,
                             @PathVariable String ref) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        secretsManager.deleteSecret(ref, authCtx, req, DKUSecretsManagerService.CallerContext.PUBLIC_API);
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/secrets-manager/secrets/{ref:.+}/actions/read", method = RequestMethod.POST)
    @ResponseBody
    public SecretValueResponse readSecret(HttpServletRequest req,
                                          @PathVariable String ref,
                                          @RequestBody(required = false) ReadSecretRequest request) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        JsonObject context = request == null ? null : request.context;
        DKUSecretAccessCtx usageContext = buildPublicAPIUsageCtx(authCtx, ref, context);
        // The value read under this access context is returned as is inside SecretValueResponse.
        String value = secretsManager.readSecret(usageContext, ref);
        return new SecretValueResponse(value);
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/secrets-manager/secrets/{ref:.+}/actions/test", method = RequestMethod.POST)
    @ResponseBody
    public SecretTestResult testSecret(HttpServletRequest req,
                                       @PathVariable String ref,
                                       @RequestBody(required = false) ReadSecretRequest request) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        JsonObject context = request == null ? null : request.context;
        // Unlike readSecret, the access context is built with HIDDEN visibility, and only the
        // SecretTestResult is returned, never the value.
        DKUSecretAccessCtx usageContext = buildPublicAPIUsageCtx(authCtx, ref, context, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
        return secretsManager.testSecret(usageContext, ref);
    }

    /**
     * Defaults to VISIBLE visibility; readSecret and updateSecretValue use this form, while
     * testSecret picks HIDDEN through the four-argument form.
     */
    private DKUSecretAccessCtx buildPublicAPIUsageCtx(AuthCtx authCtx, String ref, JsonObject clientContext) throws Exception {
        return buildPublicAPIUsageCtx(authCtx, ref, clientContext, DKUSecretAccessCtx.SecretVisibility.VISIBLE);
    }

    private DKUSecretAccessCtx buildPublicAPIUsageCtx(AuthCtx authCtx, String ref, JsonObject clientContext, DKUSecretAccessCtx.SecretVisibility visibility) throws Exception {
        // Every access context starts from the caller, the PUBLIC_API category and SOURCE set to
        // publicApi, before any client entries are added.
        DKUSecretAccessCtx.FieldStep fieldStep = DKUSecretAccessCtx.forDecryption(visibility)
                .authCtx(authCtx)
                .category(DKUSecretAccessCtx.Category.PUBLIC_API)
                .property("SOURCE", "publicApi");

        // Each client entry with a non-null value becomes a property named CLIENT_CONTEXT_ plus
        // the sanitized key; for example the entries job-id: 42 and x: null add only
        // CLIENT_CONTEXT_JOB_ID with value 42.
        if (clientContext != null) {
            for (Map.Entry<String, JsonElement> entry : clientContext.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isJsonNull()) {
                    // fieldStep is reassigned because property returns the step to continue from.
                    // Keys that differ only in replaced characters, such as a-b and a.b, give the
                    // same property name.
                    fieldStep = fieldStep.property("CLIENT_CONTEXT_" + sanitizeContextKey(entry.getKey()), contextValueToString(entry.getValue()));
                }
            }
        }

        // The ref is set as the field last, and build produces the finished context.
        return fieldStep.field(ref).build();
    }

    /**
     * Every character outside ASCII letters, digits and underscore becomes an underscore, then the
     * result is uppercased: job.id becomes JOB_ID, and a null key gives UNKNOWN.
     */
    private String sanitizeContextKey(String key) {
        return key == null ? "UNKNOWN" : key.replaceAll("[^A-Za-z0-9_]", "_").toUpperCase();
    }

    /**
     * Primitives give their bare text, so a JSON string loses its quotes and the number 42 gives
     * 42; arrays and objects give their JSON text, such as [1,2] for an array.
     */
    private String contextValueToString(JsonElement value) {
        if (value.isJsonPrimitive()) {
            return value.getAsJsonPrimitive().getAsString();
        }
        return value.toString();
    }
}
