/*
 * Serves the HTTP endpoints that manage vaults and secrets. They list, read, create, update,
 * delete and test both. They also build a secret inline from a password field, and check whether a
 * secret's permissions cover the access a parent object requires. Each handler first resolves the
 * caller through getAuthCtx or getAdminAuthCtx, which read the user inside a read transaction, and
 * then hands the work to the vault, secret or permission services. Every vault endpoint except
 * list-usable requires admin rights, while secret endpoints pass the caller's AuthCtx on to the
 * services. Handlers marked AuditInline emit their own success and failure audit events and
 * rethrow the original exception.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.secretmanager.DKUSecret;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.secretmanager.DKUSecretPermissionItem;
import com.daltetra.dip.secretmanager.DKUSecretPrivilegeType;
import com.daltetra.dip.secretmanager.DKUSecretsManagerService;
import com.daltetra.dip.secretmanager.DKUSecretsPermissionService;
import com.daltetra.dip.secretmanager.DKUVaultDefinition;
import com.daltetra.dip.secretmanager.DKUVaultsService;
import com.daltetra.dip.secretmanager.SecretTestResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.UserBasicService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * MalformedRequestException, checkNotBlank and the two audit annotations are used without imports,
 * so they come from this package or from DIPInternalControllerBase.
 */
@Controller
public class SecretsManagerController extends DIPInternalControllerBase {

    /**
     * Provides getMandatoryUser, the single source of the caller's AuthCtx for both auth helpers.
     */
    @Autowired
    private UIAuthService authService;

    /**
     * Opens the read transactions that wrap user lookups in the auth helpers and in
     * resolveRequiredUsers.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Used for the admin gate in getAdminAuthCtx, the secret creation privilege check and the
     * admin test before converting an encrypted password.
     */
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DKUSecretsManagerService secretsManagerService;

    @Autowired
    private DKUVaultsService vaultsService;

    /**
     * Called directly only by the AuditInline handlers, which build events with with() and emit().
     */
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Used only on the CONVERT_TO_SECRET path, to decrypt the submitted value with the config key.
     */
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Evaluates a privilege for an arbitrary user and group set, not for the caller, which lets
     * compatibility checks test other principals.
     */
    @Autowired
    private DKUSecretsPermissionService secretsPermissionService;

    /**
     * Together with userBasicService, turns the user logins named in a compatibility request into
     * group sets and an admin flag.
     */
    @Autowired
    private UsersService usersService;

    @Autowired
    private UserBasicService userBasicService;

    /**
     * In wrapSecret, canView is always true; canWrite and canAdmin come from separate per-secret
     * privilege lookups for the caller.
     */
    @UIModel
    public record SecretManagerCapabilities(boolean canView, boolean canWrite, boolean canAdmin) {
    }

    /**
     * Pairs a secret as returned by the service with the caller's capabilities on it, so the UI
     * can enable or disable actions per row.
     */
    @UIModel
    public record SecretManagerSecretWithCapabilities(
        DKUSecret secret,
        SecretManagerCapabilities capabilities
    ) {
    }

    /**
     * Admin listing view of a vault; type carries the enum constant name, or null when the vault
     * has no type.
     */
    @UIModel
    public record SecretManagerVaultOption(
        String id,
        String description,
        String type,
        String createdBy,
        Long createdOn,
        String lastUpdatedBy,
        Long lastUpdatedOn
    ) {
    }

    /**
     * Reduced vault view for the list-usable endpoint, which any authenticated user may call, so
     * it leaves out the creator and update fields.
     */
    @UIModel
    public record SecretManagerUsableVaultOption(
        String id,
        String description,
        String type
    ) {
    }

    /**
     * Filled by buildPermissionsSummary with the groups that have at least one privilege flag on
     * the created secret.
     */
    public static class SecretPermissionsSummary {
        public List<String> grantedGroups = new ArrayList<>();
    }

    public static class SecretMetadataWriteRequest {
        /**
         * Passed to updateSecretMetadata unchanged; this controller does not interpret it.
         */
        public DKUSecret secretMetadata;
        public boolean confirmLosingAdminAccess;
    }

    public static class SecretsDeleteRequest {
        /**
         * The handler still guards against both a null request and a null list before passing the
         * list on.
         */
        public List<String> secretRefs = new ArrayList<>();
    }

    public static class VaultRemoteRefWriteRequest {
        public String remoteSecretRef;
    }

    public static class VaultsDeleteRequest {
        /**
         * As with SecretsDeleteRequest, a null request or null list reaches the service as null
         * and is audited with a count of 0.
         */
        public List<String> vaultIds = new ArrayList<>();
    }

    public static class TestSecretRequest {
        public DKUSecret secret;
        /**
         * Each non-null entry becomes a CLIENT_CONTEXT_ property on the test access context; see
         * buildUISecretTestCtx.
         */
        public JsonObject context;
    }

    public static class TestVaultRequest {
        /**
         * Required by testVault, which rejects the request when this is null; remoteSecretRef and
         * context may be absent.
         */
        public DKUVaultDefinition vault;
        public String remoteSecretRef;
        public JsonObject context;
    }

    /**
     * Used only to word the secret's description and to fill the source fields of audit events.
     */
    public static class SourceContext {
        public String type;
        public String objectName;
        public String fieldName;
    }

    public static class PermissionsSpec {
        /**
         * Items are read both as grants to store on an inline secret and as requirements in a
         * compatibility check.
         */
        public List<DKUSecretPermissionItem> permissionItems = new ArrayList<>();
    }

    /**
     * Instances are checked and normalised by validateInlineSecretCreationRequest before use,
     * which guarantees a non-null permissionsSpec with a non-null item list.
     */
    public static class InlineSecretCreationRequest {
        public String refSuggestion;
        public String value;
        public InlineSecretCreationAction action;
        public SourceContext sourceContext;
        public PermissionsSpec permissionsSpec;
    }

    /**
     * SAVE_AS_SECRET stores the submitted value as given. CONVERT_TO_SECRET decrypts it with the
     * config key, and only admins may use it.
     */
    public enum InlineSecretCreationAction {
        SAVE_AS_SECRET,
        CONVERT_TO_SECRET
    }

    /**
     * grantedGroups and permissionsSummary.grantedGroups refer to the same list object, set in
     * toInlineSecretCreationResponse.
     */
    public static class InlineSecretCreationResponse {
        public String ref;
        public String storedValue;
        public String type;
        public List<String> grantedGroups = new ArrayList<>();
        public SecretPermissionsSummary permissionsSummary;
    }

    public static class SecretCompatibilityRequest {
        public String ref;
        public PermissionsSpec permissionsSpec;
    }

    /**
     * status is "OK" or "WARNING", and compatible is false whenever status is "WARNING". The three
     * name lists record which principals failed and why.
     */
    public static class SecretCompatibilityResponse {
        public boolean compatible;
        public String status;
        public List<String> reasons = new ArrayList<>();
        public boolean permissionsMetadataVisible;
        public List<String> missingGroups = new ArrayList<>();
        public List<String> missingUsers = new ArrayList<>();
        public List<String> unverifiedUsers = new ArrayList<>();
    }

    /**
     * Group set and admin flag of a user named in a compatibility request, as resolved from the
     * user listing.
     */
    record UserPermissionContext(Set<String> groups, boolean dssAdmin) {
    }

    /**
     * The AuthCtx is discarded; the call is made only for its admin check, which throws before any
     * vault is read.
     */
    @AuditedCall({"msgType", "secrets-manager-list-vaults"})
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/list", method = RequestMethod.GET)
    @ResponseBody
    public List<SecretManagerVaultOption> listVaults(HttpServletRequest req) throws Exception {
        getAdminAuthCtx(req);
        return vaultsService.listVaults().stream().map(this::toVaultOption).toList();
    }

    /**
     * Any authenticated user may call this; vaultsService.listUsableVaults decides which vaults
     * this caller sees.
     */
    @AuditedCall({"msgType", "secrets-manager-list-vaults"})
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/list-usable", method = RequestMethod.GET)
    @ResponseBody
    public List<SecretManagerUsableVaultOption> listUsableVaults(HttpServletRequest req) throws Exception {
        AuthCtx authCtx = getAuthCtx(req);
        return vaultsService.listUsableVaults(authCtx).stream().map(this::toUsableVaultOption).toList();
    }

    /**
     * requireVaultId rejects a blank id before the lookup, after the admin check has passed.
     */
    @AuditedCall({"msgType", "secrets-manager-list-vault-secret-references", "vaultId", "${id}"})
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/referencing-secret-refs", method = RequestMethod.GET)
    @ResponseBody
    public List<String> listVaultReferencingSecretRefs(HttpServletRequest req,
                                                       @RequestParam String id) throws Exception {
        getAdminAuthCtx(req);
        return vaultsService.listReferencingSecretRefs(requireVaultId(id));
    }

    @AuditedCall({"msgType", "secrets-manager-get-vault", "vaultId", "${id}"})
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/get", method = RequestMethod.GET)
    @ResponseBody
    public DKUVaultDefinition getVault(HttpServletRequest req,
                                       @RequestParam String id) throws Exception {
        getAdminAuthCtx(req);
        return vaultsService.getVault(requireVaultId(id));
    }

    /**
     * Parsing happens before the try, so a malformed body throws without a failure audit event.
     * attemptedVaultId is captured early so that an auth or creation failure can still name the
     * vault in the audit event.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/create", method = RequestMethod.POST)
    @ResponseBody
    public DKUVaultDefinition createVault(HttpServletRequest req,
                                          @RequestParam String data) throws Exception {
        DKUVaultDefinition vault = JSON.parse(data, DKUVaultDefinition.class);
        String attemptedVaultId = vault == null ? null : vault.getId();
        try {
            AuthCtx authCtx = getAdminAuthCtx(req);
            DKUVaultDefinition createdVault = vaultsService.addVault(authCtx, vault, req, DKUVaultsService.CallerContext.UI);
            // The success event uses the id of the vault the service returned, not the id from the
            // request.
            auditTrailService.generic("secrets-manager-create-vault")
                .with("vaultId", createdVault.getId())
                .emit();
            return createdVault;
        } catch (Exception e) {
            auditTrailService.failure("secrets-manager-create-vault", e)
                .with("vaultId", attemptedVaultId)
                .emit();
            throw e;
        }
    }

    /**
     * The admin check runs before the body is parsed. The id parameter, not the parsed vault,
     * names the vault to update.
     */
    @AuditedCall({"msgType", "secrets-manager-update-vault", "vaultId", "${id}"})
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/update", method = RequestMethod.POST)
    @ResponseBody
    public void updateVault(HttpServletRequest req,
                            @RequestParam String id,
                            @RequestParam String data) throws Exception {
        AuthCtx authCtx = getAdminAuthCtx(req);
        DKUVaultDefinition vault = JSON.parse(data, DKUVaultDefinition.class);
        vaultsService.updateVault(requireVaultId(id), vault, authCtx, req, DKUVaultsService.CallerContext.UI);
    }

    /**
     * Admin check first, then a blank-id check, then deletion.
     */
    @AuditedCall({"msgType", "secrets-manager-delete-vault", "vaultId", "${id}"})
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteVault(HttpServletRequest req,
                            @RequestParam String id) throws Exception {
        getAdminAuthCtx(req);
        vaultsService.deleteVault(requireVaultId(id), req, DKUVaultsService.CallerContext.UI);
    }

    /**
     * A null request or null list reaches the service as null and is audited with vaultCount 0.
     * For example, vaultIds ["a","b"] is audited as its JSON form with vaultCount 2.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/delete-batch", method = RequestMethod.POST)
    @ResponseBody
    public void deleteVaults(HttpServletRequest req,
                             @RequestParam String data) throws Exception {
        VaultsDeleteRequest deleteRequest = JSON.parse(data, VaultsDeleteRequest.class);
        try {
            getAdminAuthCtx(req);
            vaultsService.deleteVaults(deleteRequest == null ? null : deleteRequest.vaultIds, req, DKUVaultsService.CallerContext.UI);
            auditTrailService.generic("secrets-manager-delete-vaults")
                .with("vaultIds", JSON.json(deleteRequest == null ? null : deleteRequest.vaultIds))
                .with("vaultCount", deleteRequest == null || deleteRequest.vaultIds == null ? 0 : deleteRequest.vaultIds.size())
                .emit();
        } catch (Exception e) {
            auditTrailService.failure("secrets-manager-delete-vaults", e)
                .with("vaultIds", JSON.json(deleteRequest == null ? null : deleteRequest.vaultIds))
                .emit();
            throw e;
        }
    }

    /**
     * A blank or absent data parameter leaves requestData null and fails with "Missing request
     * body". The admin check still runs first, so a non-admin gets an authorization error even
     * with a bad body.
     */
    @AuditedCall({"msgType", "secrets-manager-test-vault", "vaultId", "${id}"})
    @RequestMapping(value = "/api/admin/secrets-manager/vaults/test", method = RequestMethod.POST)
    @ResponseBody
    public SecretTestResult testVault(HttpServletRequest req,
                                      @RequestParam String id,
                                      @RequestParam(required = false) String data) throws Exception {
        AuthCtx authCtx = getAdminAuthCtx(req);
        TestVaultRequest requestData = StringUtils.isBlank(data) ? null : JSON.parse(data, TestVaultRequest.class);
        DKUVaultDefinition draftVault = requestData == null ? null : requestData.vault;
        if (draftVault == null) {
            throw new MalformedRequestException("Missing request body");
        }
        return vaultsService.testVault(authCtx, requireVaultId(id), draftVault, requestData == null ? null : requestData.remoteSecretRef);
    }

    /**
     * Each returned secret costs two privilege lookups in wrapSecret, one for WRITE and one for
     * ADMIN.
     */
    @AuditedCall({"msgType", "secrets-manager-list-secrets"})
    @RequestMapping(value = "/api/admin/secrets-manager/list", method = RequestMethod.GET)
    @ResponseBody
    public List<SecretManagerSecretWithCapabilities> listSecrets(HttpServletRequest req) throws Exception {
        AuthCtx authCtx = getAuthCtx(req);
        List<SecretManagerSecretWithCapabilities> wrappedSecrets = new ArrayList<>();
        for (DKUSecret secret : secretsManagerService.getUsableSecrets(authCtx)) {
            wrappedSecrets.add(wrapSecret(authCtx, secret));
        }
        return wrappedSecrets;
    }

    /**
     * The ref parameter goes to the service as given, without requireSecretRef.
     */
    @AuditedCall({"msgType", "secrets-manager-get-secret", "secretRef", "${ref}"})
    @RequestMapping(value = "/api/admin/secrets-manager/get", method = RequestMethod.GET)
    @ResponseBody
    public SecretManagerSecretWithCapabilities getSecret(HttpServletRequest req,
                                                         @RequestParam String ref) throws Exception {
        AuthCtx authCtx = getAuthCtx(req);
        return wrapSecret(authCtx, secretsManagerService.getSecret(authCtx, ref));
    }

    /**
     * The creation privilege check runs before addSecret, so a caller without it fails before
     * anything is stored, and the failure event names the requested ref.
     */
    @RequestMapping(value = "/api/admin/secrets-manager/create-secret", method = RequestMethod.POST)
    @AuditInline
    @ResponseBody
    public void createSecret(HttpServletRequest req,
                             @RequestParam String data) throws Exception {
        DKUSecret secret = JSON.parse(data, DKUSecret.class);
        String attemptedSecretRef = secret == null ? null : secret.getRef();
        try {
            AuthCtx authCtx = getAuthCtx(req);
            permissionsService.checkCreateSecretPrivilege(authCtx);
            DKUSecret createdSecret = secretsManagerService.addSecret(
                authCtx,
                secret,
                req,
                DKUSecretsManagerService.CallerContext.UI
            );
            auditTrailService.generic("secrets-manager-create-secret")
                .with("secretRef", createdSecret.getRef())
                .emit();
        } catch (Exception e) {
            auditTrailService.failure("secrets-manager-create-secret", e)
                .with("secretRef", attemptedSecretRef)
                .emit();
            throw e;
        }
    }

    /**
     * Validation runs before authentication, so a malformed request is rejected before any user
     * lookup. Validation also fills in an empty permissionsSpec, which the item assignment below
     * relies on.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/secrets-manager/create-inline-secret", method = RequestMethod.POST)
    @ResponseBody
    public InlineSecretCreationResponse createInlineSecret(HttpServletRequest req, @RequestParam String data) throws Exception {
        InlineSecretCreationRequest creationRequest = JSON.parse(data, InlineSecretCreationRequest.class);
        try {
            validateInlineSecretCreationRequest(creationRequest);
            AuthCtx authCtx = getAuthCtx(req);
            permissionsService.checkCreateSecretPrivilege(authCtx);

            // The secret is built entirely from the request. resolveInlineSecretValue runs after
            // the privilege check, so decryption is attempted only for callers allowed to create
            // secrets.
            DKUSecret secret = new DKUSecret();
            secret.setRef(creationRequest.refSuggestion);
            secret.setDescription(buildInlineSecretDescription(creationRequest.sourceContext));
            secret.setPermissionItems(creationRequest.permissionsSpec.permissionItems);
            secret.setSecret(resolveInlineSecretValue(authCtx, creationRequest.value, creationRequest.action));

            // Unlike createSecret, this passes true in the extra boolean argument of addSecret.
            DKUSecret createdSecret = secretsManagerService.addSecret(authCtx, secret, true, req, DKUSecretsManagerService.CallerContext.UI);
            InlineSecretCreationResponse response = toInlineSecretCreationResponse(createdSecret);
            auditTrailService.generic("secrets-manager-create-secret")
                .with("secretRef", createdSecret.getRef())
                .with("sourceType", creationRequest.sourceContext == null ? null : creationRequest.sourceContext.type)
                .with("sourceObjectName", creationRequest.sourceContext == null ? null : creationRequest.sourceContext.objectName)
                .with("sourceFieldName", creationRequest.sourceContext == null ? null : creationRequest.sourceContext.fieldName)
                .emit();
            return response;
        } catch (Exception e) {
            // The failure event tolerates a null request and a null sourceContext, because
            // validation failures land here too.
            auditTrailService.failure("secrets-manager-create-secret", e)
                .with("secretRef", creationRequest == null ? null : creationRequest.refSuggestion)
                .with("sourceType", creationRequest == null || creationRequest.sourceContext == null ? null : creationRequest.sourceContext.type)
                .with("sourceObjectName", creationRequest == null || creationRequest.sourceContext == null ? null : creationRequest.sourceContext.objectName)
                .with("sourceFieldName", creationRequest == null || creationRequest.sourceContext == null ? null : creationRequest.sourceContext.fieldName)
                .emit();
            throw e;
        }
    }

    /**
     * Any action other than SAVE_AS_SECRET takes the decryption path, which the enum limits to
     * CONVERT_TO_SECRET. A null action would also fall through, but validation rejects it first.
     */
    String resolveInlineSecretValue(AuthCtx authCtx,
                                    String value,
                                    InlineSecretCreationAction action) throws UnauthorizedException {
        if (action == InlineSecretCreationAction.SAVE_AS_SECRET) {
            return value;
        }
        if (!permissionsService.isAdmin(authCtx)) {
            throw new UnauthorizedException(
                "Only a DSS admin may convert an existing encrypted password to a readable secret",
                "not-admin"
            );
        }
        return passwordEncryptionService.ensureDecryptedWithConfigKey(value);
    }

    /**
     * The ref parameter, not any ref inside the body, names the secret to update. A body without
     * secretMetadata is rejected as malformed.
     */
    @AuditedCall({"msgType", "secrets-manager-update-secret", "secretRef", "${ref}"})
    @RequestMapping(value = "/api/admin/secrets-manager/update-metadata", method = RequestMethod.POST)
    @ResponseBody
    public void updateSecretMetadata(HttpServletRequest req,
                                     @RequestParam String ref,
                                     @RequestParam String data) throws Exception {
        AuthCtx authCtx = getAuthCtx(req);
        SecretMetadataWriteRequest requestData = JSON.parse(data, SecretMetadataWriteRequest.class);
        if (requestData == null || requestData.secretMetadata == null) {
            throw new MalformedRequestException("Missing request body");
        }
        secretsManagerService.updateSecretMetadata(
            requireSecretRef(ref),
            requestData.secretMetadata,
            requestData.confirmLosingAdminAccess,
            authCtx,
            req,
            DKUSecretsManagerService.CallerContext.UI
        );
    }

    /**
     * The new value arrives as a plain request parameter and is forwarded without checks here;
     * only the ref is validated.
     */
    @AuditedCall({"msgType", "secrets-manager-update-secret-value", "secretRef", "${ref}"})
    @RequestMapping(value = "/api/admin/secrets-manager/update-value", method = RequestMethod.POST)
    @ResponseBody
    public void updateSecretValue(HttpServletRequest req,
                                  @RequestParam String ref,
                                  @RequestParam String secretValue) throws Exception {
        AuthCtx authCtx = getAuthCtx(req);
        secretsManagerService.updateSecretValue(requireSecretRef(ref), secretValue, authCtx, req, DKUSecretsManagerService.CallerContext.UI);
    }

    /**
     * A missing body or missing field reaches the service as a null remote reference; its handling
     * is left to the service.
     */
    @AuditedCall({"msgType", "secrets-manager-update-secret-vault-reference", "secretRef", "${ref}"})
    @RequestMapping(value = "/api/admin/secrets-manager/update-secret-vault-remote-ref", method = RequestMethod.PUT)
    @ResponseBody
    public void updateSecretVaultRemoteRef(HttpServletRequest req,
                                           @RequestParam String ref,
                                           @RequestParam String data) throws Exception {
        AuthCtx authCtx = getAuthCtx(req);
        VaultRemoteRefWriteRequest requestData = JSON.parse(data, VaultRemoteRefWriteRequest.class);
        secretsManagerService.updateSecretVaultRemoteRef(
            requireSecretRef(ref),
            requestData == null ? null : requestData.remoteSecretRef,
            authCtx,
            req,
            DKUSecretsManagerService.CallerContext.UI
        );
    }

    @AuditedCall({"msgType", "secrets-manager-delete-secret", "secretRef", "${ref}"})
    @RequestMapping(value = "/api/admin/secrets-manager/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteSecret(HttpServletRequest req, @RequestParam String ref) throws Exception {
        AuthCtx authCtx = getAuthCtx(req);
        secretsManagerService.deleteSecret(requireSecretRef(ref), authCtx, req, DKUSecretsManagerService.CallerContext.UI);
    }

    /**
     * Same pattern as deleteVaults. A null request or list is passed on as null and counted as 0
     * in the success event.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/secrets-manager/delete-batch", method = RequestMethod.POST)
    @ResponseBody
    public void deleteSecrets(HttpServletRequest req,
                              @RequestParam String data) throws Exception {
        SecretsDeleteRequest deleteRequest = JSON.parse(data, SecretsDeleteRequest.class);
        try {
            AuthCtx authCtx = getAuthCtx(req);
            secretsManagerService.deleteSecrets(deleteRequest == null ? null : deleteRequest.secretRefs, authCtx, req, DKUSecretsManagerService.CallerContext.UI);
            auditTrailService.generic("secrets-manager-delete-secrets")
                .with("secretRefs", JSON.json(deleteRequest == null ? null : deleteRequest.secretRefs))
                .with("secretCount", deleteRequest == null || deleteRequest.secretRefs == null ? 0 : deleteRequest.secretRefs.size())
                .emit();
        } catch (Exception e) {
            auditTrailService.failure("secrets-manager-delete-secrets", e)
                .with("secretRefs", JSON.json(deleteRequest == null ? null : deleteRequest.secretRefs))
                .emit();
            throw e;
        }
    }

    /**
     * Tests either a draft or a stored secret. When the body carries a secret, its own ref must be
     * non-blank and the draft is tested as sent. Otherwise the ref parameter names a stored
     * secret.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/secrets-manager/test-secret", method = RequestMethod.POST)
    @ResponseBody
    public SecretTestResult testSecret(HttpServletRequest req,
                                       @RequestParam(required = false) String ref,
                                       @RequestParam(required = false) String data) throws Exception {
        AuthCtx authCtx = getAuthCtx(req);
        TestSecretRequest requestData = StringUtils.isBlank(data) ? null : JSON.parse(data, TestSecretRequest.class);
        DKUSecret draftSecret = requestData == null ? null : requestData.secret;
        if (draftSecret != null) {
            String draftRef = requireSecretRef(draftSecret.getRef());
            DKUSecretAccessCtx usageContext = buildUISecretTestCtx(authCtx, draftRef, requestData.context);
            return secretsManagerService.testSecret(authCtx, usageContext, draftSecret);
        }
        // The access context is built from ref before requireSecretRef runs, so a blank ref builds
        // a context and then fails as malformed.
        DKUSecretAccessCtx usageContext = buildUISecretTestCtx(authCtx, ref, requestData == null ? null : requestData.context);
        return secretsManagerService.testSecret(usageContext, requireSecretRef(ref));
    }

    /**
     * checkNotBlank guarantees compatibilityRequest is non-null for the dereferences that follow.
     * User groups are resolved only when the caller holds ADMIN on the secret, so non-admins learn
     * nothing about other users' memberships.
     */
    @AuditedCall({"msgType", "secrets-manager-check-secret-compatibility"})
    @RequestMapping(value = "/api/admin/secrets-manager/check-secret-compatibility", method = RequestMethod.POST)
    @ResponseBody
    public SecretCompatibilityResponse checkSecretCompatibility(HttpServletRequest req, @RequestParam String data) throws Exception {
        SecretCompatibilityRequest compatibilityRequest = JSON.parse(data, SecretCompatibilityRequest.class);
        checkNotBlank(compatibilityRequest == null ? null : compatibilityRequest.ref, "Secret identifier not specified");

        AuthCtx authCtx = getAuthCtx(req);
        DKUSecret secret = secretsManagerService.getRawUsableSecret(authCtx, compatibilityRequest.ref);
        boolean permissionsMetadataVisible = secretsManagerService.hasSecretPrivilege(authCtx, secret.getRef(), DKUSecretPrivilegeType.ADMIN);
        Map<String, UserPermissionContext> requiredUsers = permissionsMetadataVisible
            ? resolveRequiredUsers(authCtx, compatibilityRequest.permissionsSpec)
            : Map.of();
        return buildCompatibilityResponse(secret, compatibilityRequest.permissionsSpec, permissionsMetadataVisible, requiredUsers);
    }

    /**
     * Gathers distinct non-blank user logins from the spec, then scans the user listing visible to
     * the caller inside one read transaction. Users absent from that listing get no entry, which
     * later marks them unverified. For example, items for "ann" and "bob" with only ann listed
     * yield a map holding ann alone. With no named users, it returns early without opening a
     * transaction.
     */
    private Map<String, UserPermissionContext> resolveRequiredUsers(AuthCtx authCtx, PermissionsSpec permissionsSpec) throws IOException {
        if (permissionsSpec == null || permissionsSpec.permissionItems == null) {
            return Map.of();
        }
        Set<String> requiredUsers = new LinkedHashSet<>();
        for (DKUSecretPermissionItem permissionItem : permissionsSpec.permissionItems) {
            if (StringUtils.isNotBlank(permissionItem.user)) {
                requiredUsers.add(permissionItem.user);
            }
        }
        if (requiredUsers.isEmpty()) {
            return Map.of();
        }

        Map<String, UserPermissionContext> resolvedUsers = new LinkedHashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            for (UsersService.UIUser user : usersService.listUsersWithDisabled_RestrictionCheck_NoLeak(authCtx)) {
                if (!requiredUsers.contains(user.login)) {
                    continue;
                }
                // A user with null groups is treated as having none, so the admin flag is computed
                // from an empty group list.
                List<String> groups = user.groups == null ? List.of() : user.groups;
                resolvedUsers.put(user.login, new UserPermissionContext(
                    new LinkedHashSet<>(groups),
                    userBasicService.getEffectiveGroupPermissions(groups).isAdmin()
                ));
            }
        }
        return resolvedUsers;
    }

    /**
     * The read transaction closes when the method returns, so the AuthCtx is used outside it.
     */
    private AuthCtx getAuthCtx(HttpServletRequest req) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            return authService.getMandatoryUser(req);
        }
    }

    /**
     * checkAdmin throws for non-admins, so a returned context always belongs to an admin.
     */
    private AuthCtx getAdminAuthCtx(HttpServletRequest req) throws IOException, UnauthorizedException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            return authCtx;
        }
    }

    /**
     * Builds a decryption context with HIDDEN visibility, the SECRET_MANAGER category, SOURCE=ui
     * and TRIGGER=test, plus one property per non-null client context entry. For example,
     * {"project key":"P1","n":3,"o":{"a":1}} adds CLIENT_CONTEXT_PROJECT_KEY=P1,
     * CLIENT_CONTEXT_N=3 and CLIENT_CONTEXT_O={"a":1}. The step is reassigned after each property
     * call, because the builder returns the step to continue from.
     */
    private DKUSecretAccessCtx buildUISecretTestCtx(AuthCtx authCtx,
                                                    String ref,
                                                    JsonObject clientContext) throws Exception {
        DKUSecretAccessCtx.FieldStep fieldStep = DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
            .authCtx(authCtx)
            .category(DKUSecretAccessCtx.Category.SECRET_MANAGER)
            .property("SOURCE", "ui")
            .property("TRIGGER", "test");

        if (clientContext != null) {
            for (Map.Entry<String, JsonElement> entry : clientContext.entrySet()) {
                // JSON null entries are skipped instead of being turned into the text "null".
                if (entry.getValue() == null || entry.getValue().isJsonNull()) {
                    continue;
                }
                fieldStep = fieldStep.property("CLIENT_CONTEXT_" + sanitizeContextKey(entry.getKey()), contextValueToString(entry.getValue()));
            }
        }

        // The field ref is set last, after every property, and may be null when testSecret's ref
        // parameter is absent.
        return fieldStep
            .field(ref)
            .build();
    }

    /**
     * Replaces every character outside letters, digits and underscore, then upper-cases the
     * result. For example, "my-key.x" becomes "MY_KEY_X", and a null key becomes "UNKNOWN".
     * Different keys can collide: "a-b" and "a.b" both give "A_B".
     */
    private String sanitizeContextKey(String key) {
        return key == null ? "UNKNOWN" : key.replaceAll("[^A-Za-z0-9_]", "_").toUpperCase();
    }

    /**
     * Primitives use getAsString, so the string "P1" stays P1 instead of the quoted JSON form.
     * Arrays and objects keep their JSON text.
     */
    private String contextValueToString(JsonElement value) {
        if (value.isJsonPrimitive()) {
            return value.getAsJsonPrimitive().getAsString();
        }
        return value.toString();
    }

    /**
     * canView is fixed to true; only WRITE and ADMIN are asked of the service, once each.
     */
    private SecretManagerSecretWithCapabilities wrapSecret(AuthCtx authCtx, DKUSecret secret) throws Exception {
        return new SecretManagerSecretWithCapabilities(
            secret,
            new SecretManagerCapabilities(
                true,
                secretsManagerService.hasSecretPrivilege(authCtx, secret.getRef(), DKUSecretPrivilegeType.WRITE),
                secretsManagerService.hasSecretPrivilege(authCtx, secret.getRef(), DKUSecretPrivilegeType.ADMIN)
            )
        );
    }

    /**
     * Copies vault fields one to one, turning the type enum into its name so the UI model holds a
     * plain string.
     */
    private SecretManagerVaultOption toVaultOption(DKUVaultDefinition vault) {
        return new SecretManagerVaultOption(
            vault.getId(),
            vault.getDescription(),
            vault.getType() == null ? null : vault.getType().name(),
            vault.getCreatedBy(),
            vault.getCreatedOn(),
            vault.getLastUpdatedBy(),
            vault.getLastUpdatedOn()
        );
    }

    /**
     * Same mapping as toVaultOption, without the audit fields.
     */
    private SecretManagerUsableVaultOption toUsableVaultOption(DKUVaultDefinition vault) {
        return new SecretManagerUsableVaultOption(
            vault.getId(),
            vault.getDescription(),
            vault.getType() == null ? null : vault.getType().name()
        );
    }
    /**
     * Checks run in a fixed order, so the first missing item is the one reported. A value starting
     * with "dku-secret:" is rejected because it is already a reference to a stored secret. The
     * method also mutates the request, filling a missing permissionsSpec or item list with empty
     * ones.
     */
    void validateInlineSecretCreationRequest(InlineSecretCreationRequest creationRequest) throws MalformedRequestException {
        if (creationRequest == null) {
            throw new MalformedRequestException("Missing request");
        }
        if (StringUtils.isBlank(creationRequest.refSuggestion)) {
            throw new MalformedRequestException("Secret identifier suggestion is mandatory");
        }
        if (StringUtils.isBlank(creationRequest.value)) {
            throw new MalformedRequestException("Secret value is mandatory");
        }
        if (creationRequest.action == null) {
            throw new MalformedRequestException("Secret creation action is mandatory");
        }
        if (creationRequest.value.startsWith("dku-secret:")) {
            throw new MalformedRequestException("Secret value must not be an existing secret reference");
        }
        if (creationRequest.permissionsSpec == null) {
            creationRequest.permissionsSpec = new PermissionsSpec();
        }
        if (creationRequest.permissionsSpec.permissionItems == null) {
            creationRequest.permissionsSpec.permissionItems = new ArrayList<>();
        }
    }

    /**
     * Passes an empty user map, so each user item counts as satisfied only when the secret grants
     * that user directly. Otherwise the user is reported as unverified.
     */
    SecretCompatibilityResponse buildCompatibilityResponse(
        DKUSecret secret,
        PermissionsSpec permissionsSpec,
        boolean permissionsMetadataVisible
    ) {
        return buildCompatibilityResponse(secret, permissionsSpec, permissionsMetadataVisible, Map.of());
    }

    /**
     * Three outcomes. A null spec is compatible outright. A caller who cannot see permissions gets
     * one warning when the spec has items. Otherwise each item is checked, and the result is
     * compatible only when no reason was added.
     */
    SecretCompatibilityResponse buildCompatibilityResponse(
        DKUSecret secret,
        PermissionsSpec permissionsSpec,
        boolean permissionsMetadataVisible,
        Map<String, UserPermissionContext> requiredUsers
    ) {
        SecretCompatibilityResponse response = initializeCompatibilityResponse(secret, permissionsMetadataVisible);
        if (permissionsSpec == null) {
            response.compatible = true;
            return response;
        }
        // Mutates the caller's spec so the loop below never sees a null list.
        if (permissionsSpec.permissionItems == null) {
            permissionsSpec.permissionItems = new ArrayList<>();
        }
        // With an empty item list, even a caller without visibility falls through and gets
        // compatible true, since there is nothing to verify.
        if (!permissionsMetadataVisible && !permissionsSpec.permissionItems.isEmpty()) {
            markCompatibilityWarning(response);
            response.reasons.add("You do not have permission to inspect this secret's permissions, so compatibility with the parent object's access could not be verified.");
            return response;
        }
        applyPermissionCompatibilityChecks(secret, permissionsSpec, requiredUsers, response);
        if (response.reasons.isEmpty()) {
            response.compatible = true;
        }
        return response;
    }

    /**
     * compatible keeps its default false here; callers set it to true only when no reason is
     * found.
     */
    private static SecretCompatibilityResponse initializeCompatibilityResponse(DKUSecret secret, boolean permissionsMetadataVisible) {
        SecretCompatibilityResponse response = new SecretCompatibilityResponse();
        response.status = "OK";
        response.permissionsMetadataVisible = permissionsMetadataVisible;
        return response;
    }

    /**
     * Items without any privilege flag are skipped. When an item names both a user and a group,
     * only the user check runs. Each failing item adds its own reason, so one response can list
     * several.
     */
    private void applyPermissionCompatibilityChecks(
        DKUSecret secret,
        PermissionsSpec permissionsSpec,
        Map<String, UserPermissionContext> requiredUsers,
        SecretCompatibilityResponse response
    ) {
        for (DKUSecretPermissionItem requiredPermission : permissionsSpec.permissionItems) {
            DKUSecretPrivilegeType requiredPrivilege = getRequiredPrivilege(requiredPermission);
            if (requiredPrivilege == null) {
                continue;
            }

            if (StringUtils.isNotBlank(requiredPermission.user)) {
                applyUserCompatibilityCheck(secret, requiredPermission, requiredPrivilege, requiredUsers.get(requiredPermission.user), response);
                continue;
            }

            if (StringUtils.isNotBlank(requiredPermission.group)) {
                applyGroupCompatibilityCheck(secret, requiredPermission, requiredPrivilege, response);
            }
        }
    }

    /**
     * Returns the highest flag set, in the order admin, write, read, then use (ACCESS). For
     * example, an item with read and use set requires READ. An item with no flags returns null.
     */
    private static DKUSecretPrivilegeType getRequiredPrivilege(DKUSecretPermissionItem requiredPermission) {
        if (requiredPermission.admin) {
            return DKUSecretPrivilegeType.ADMIN;
        }
        if (requiredPermission.write) {
            return DKUSecretPrivilegeType.WRITE;
        }
        if (requiredPermission.read) {
            return DKUSecretPrivilegeType.READ;
        }
        return requiredPermission.use
            ? DKUSecretPrivilegeType.ACCESS
            : null;
    }

    /**
     * A resolved user is checked with their groups and admin flag. An unresolved user is checked
     * alone, with no groups and no admin flag, so a direct grant on the secret still passes. A
     * failure lands in unverifiedUsers when the user could not be resolved, and in missingUsers
     * otherwise.
     */
    private void applyUserCompatibilityCheck(
        DKUSecret secret,
        DKUSecretPermissionItem requiredPermission,
        DKUSecretPrivilegeType requiredPrivilege,
        UserPermissionContext userContext,
        SecretCompatibilityResponse response
    ) {
        if (userContext != null
            && hasRequiredPrivilege(secret, requiredPermission.user, userContext.groups(), userContext.dssAdmin(), requiredPrivilege)) {
            return;
        }
        if (userContext == null
            && hasRequiredPrivilege(secret, requiredPermission.user, Set.of(), false, requiredPrivilege)) {
            return;
        }

        markCompatibilityWarning(response);
        if (userContext == null) {
            response.unverifiedUsers.add(requiredPermission.user);
            response.reasons.add(String.format(
                "Group membership for user '%s' cannot be inspected, so compatibility could not be verified.",
                requiredPermission.user
            ));
            return;
        }
        response.missingUsers.add(requiredPermission.user);
        response.reasons.add(String.format(
            "User '%s' can use the parent object but cannot use this secret.",
            requiredPermission.user
        ));
    }

    /**
     * The group is tested as the sole principal, with no user and no admin flag. On failure the
     * raw group name goes into missingGroups, and the display name goes into the reason.
     */
    private void applyGroupCompatibilityCheck(
        DKUSecret secret,
        DKUSecretPermissionItem requiredPermission,
        DKUSecretPrivilegeType requiredPrivilege,
        SecretCompatibilityResponse response
    ) {
        if (hasRequiredPrivilege(secret, null, Set.of(requiredPermission.group), false, requiredPrivilege)) {
            return;
        }
        markCompatibilityWarning(response);
        response.missingGroups.add(requiredPermission.group);
        response.reasons.add(String.format(
            "Group '%s' requires access to the parent object but cannot use this secret.",
            displayGroupName(requiredPermission.group)
        ));
    }

    /**
     * Delegates to the permission service so user and group checks share one evaluation path.
     */
    private boolean hasRequiredPrivilege(
        DKUSecret secret,
        String user,
        Set<String> groups,
        boolean dssAdmin,
        DKUSecretPrivilegeType requiredPrivilege
    ) {
        return secretsPermissionService.hasSecretPrivilegeForPrincipal(secret, user, groups, dssAdmin, requiredPrivilege);
    }

    /**
     * Sets both fields together so that compatible false and status "WARNING" always agree.
     */
    private static void markCompatibilityWarning(SecretCompatibilityResponse response) {
        response.compatible = false;
        response.status = "WARNING";
    }

    /**
     * storedValue is the reference form the password field will hold, for example
     * "dku-secret:db-pass" for ref "db-pass". The type enum is dereferenced without a null check.
     */
    private InlineSecretCreationResponse toInlineSecretCreationResponse(DKUSecret secret) {
        InlineSecretCreationResponse response = new InlineSecretCreationResponse();
        response.ref = secret.getRef();
        response.storedValue = "dku-secret:" + secret.getRef();
        response.type = secret.getType().name();
        response.permissionsSummary = buildPermissionsSummary(secret);
        response.grantedGroups = response.permissionsSummary.grantedGroups;
        return response;
    }

    /**
     * Keeps only items that name a group and set at least one of use, read, write or admin. User
     * items never appear in the summary.
     */
    private SecretPermissionsSummary buildPermissionsSummary(DKUSecret secret) {
        SecretPermissionsSummary summary = new SecretPermissionsSummary();
        for (DKUSecretPermissionItem permissionItem : secret.getPermissionItems()) {
            if (StringUtils.isBlank(permissionItem.group)) {
                continue;
            }
            if (!permissionItem.use
                && !permissionItem.read
                && !permissionItem.write
                && !permissionItem.admin) {
                continue;
            }
            summary.grantedGroups.add(permissionItem.group);
        }
        return summary;
    }

    /**
     * Returns the ref unchanged; whitespace is not trimmed.
     */
    private String requireSecretRef(String ref) throws MalformedRequestException {
        if (StringUtils.isBlank(ref)) {
            throw new MalformedRequestException("Secret identifier is mandatory");
        }
        return ref;
    }

    /**
     * Returns the id unchanged once it is known to be non-blank.
     */
    private String requireVaultId(String id) throws MalformedRequestException {
        if (StringUtils.isBlank(id)) {
            throw new MalformedRequestException("Vault id is mandatory");
        }
        return id;
    }

    /**
     * A blank type becomes "object", and blank names are treated as absent. For example, type
     * "connection", object "orders" and field "password" give "Secret created inline from the
     * password field of connection 'orders'.", while a field alone gives "...from the password
     * field of this connection."
     */
    private String buildInlineSecretDescription(SourceContext sourceContext) {
        if (sourceContext == null) {
            return "Secret created inline from a password field.";
        }
        String sourceType = StringUtils.defaultIfBlank(sourceContext.type, "object");
        String objectName = StringUtils.trimToNull(sourceContext.objectName);
        String fieldName = StringUtils.trimToNull(sourceContext.fieldName);
        if (objectName != null && fieldName != null) {
            return String.format("Secret created inline from the %s field of %s '%s'.", fieldName, sourceType, objectName);
        }
        if (objectName != null) {
            return String.format("Secret created inline for %s '%s'.", sourceType, objectName);
        }
        if (fieldName != null) {
            return String.format("Secret created inline from the %s field of this %s.", fieldName, sourceType);
        }
        return String.format("Secret created inline for this %s.", sourceType);
    }

    /**
     * The special group "$$ALL_USERS$$" is shown as "All users" in reasons; any other name is
     * shown as is.
     */
    private static String displayGroupName(String group) {
        return "$$ALL_USERS$$".equals(group) ? "All users" : group;
    }
}
