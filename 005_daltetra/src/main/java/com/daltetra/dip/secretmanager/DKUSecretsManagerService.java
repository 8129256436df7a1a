/*
 * Stores and serves named secrets. Each secret holds either an encrypted local value or a binding
 * to a remote vault entry, plus per-user and per-group permission items. Listing and single-get
 * calls run in read transactions and return sanitized copies filtered by the caller's privileges.
 * Create, update and delete calls validate their input first, then open a write transaction chosen
 * by the caller context, look up the stored secret, check the privilege, apply the change, save
 * and commit, and only after that invalidate the vault secret cache. Value reads check access,
 * then decrypt locally or resolve through the vault service. Every outcome of a read, and every
 * rejected change, is written to the audit trail.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DKUSecretsManagerService {

    private static final DKULogger logger = DKULogger.getLogger("dku.secret-manager");
    /**
     * Marks a string as a reference to a managed secret rather than a literal value. Stored refs
     * must not carry it (validateSecretForCreate rejects them), while the read paths strip it
     * before lookup, so "dku-secret:db-pass" and "db-pass" reach the same stored secret.
     */
    public static final String DKU_SECRET_PREFIX = "dku-secret:";
    /**
     * Upper bound on a stored ref. validateSecretRefFormat enforces it, and
     * buildInlineSecretRefCandidate truncates the base ref so a numbered suffix still fits within
     * it.
     */
    private static final int MAX_SECRET_REF_LENGTH = 255;
    /**
     * Used with matches(), so the whole ref must consist of these characters: "db-pass_1" passes,
     * while "db.pass" or "db pass" fails.
     */
    private static final Pattern SECRET_REF_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

    @Autowired
    private DKUSecretsDAO secretsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DKUSecretsPermissionService permissionService;
    @Autowired
    private DKUVaultsService vaultsService;
    @Autowired
    private DKUVaultsDAO vaultsDAO;
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Every vault provider bean is injected here. getProvider picks one by vault type through
     * DKUVaultProviderLookup when enriching audit payloads.
     */
    @Autowired
    private List<DKUVaultProvider<? extends DKUVaultDefinition>> providers;
    /**
     * Thrown by updateSecretMetadata when the new permission list would no longer give the caller
     * ADMIN and the caller has not confirmed that. It extends IllegalArgumentException, so
     * handlers for bad arguments also catch it.
     */
    public static class WouldLoseSecretAdminAccessException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        public WouldLoseSecretAdminAccessException() {
            super("Saving this secret would remove your ability to administer it.");
        }
    }

    /**
     * Chooses between the UI and API flavours of write transaction in beginWriteTransaction, and
     * appears in the log lines of every mutating call.
     */
    public enum CallerContext {
        PUBLIC_API,
        UI
    }

    /**
     * Lets readSecretInternal take the local decryption step as a parameter. It may throw any
     * exception, and such a failure is caught and audited as a decryption failure.
     */
    @FunctionalInterface
    private interface SecretDecryptor {
        String decrypt(String encryptedValue) throws Exception;
    }

    /**
     * Null-safe prefix test: "dku-secret:abc" gives true, while "abc" and null give false.
     */
    public boolean isDkuSecret(String password) {
        return password != null && password.startsWith(DKU_SECRET_PREFIX);
    }

    /**
     * "Readable" means the caller holds READ on the secret. Each result is a sanitized copy with a
     * blank value.
     */
    public List<DKUSecret> getReadableSecrets(AuthCtx authCtx) throws Exception {
        return getSecretsByPrivilege(authCtx, DKUSecretPrivilegeType.READ, "readable");
    }

    /**
     * "Usable" means the caller holds ACCESS, which covers secrets the caller may use without
     * revealing their value.
     */
    public List<DKUSecret> getUsableSecrets(AuthCtx authCtx) throws Exception {
        return getSecretsByPrivilege(authCtx, DKUSecretPrivilegeType.ACCESS, "usable");
    }

    /**
     * Loads every stored secret through getSecretsUnsafe inside a read transaction and keeps those
     * for which the permission service grants privilegeType. Each kept secret is replaced by a
     * sanitized copy, so no stored value or stored instance leaves this method. An empty store
     * yields an empty list. The try-with-resources closes the transaction even when a permission
     * check throws.
     */
    private List<DKUSecret> getSecretsByPrivilege(AuthCtx authCtx, DKUSecretPrivilegeType privilegeType, String logLabel) throws Exception {
        String userIdentifier = authCtx.getIdentifier();
        logger.infoV("Listing %s secrets for user %s", logLabel, userIdentifier);
        try (Transaction t = transactionService.beginRead()) {
            List<DKUSecret> matchingSecrets = new ArrayList<>();
            for (DKUSecret secret : secretsDAO.getSecretsUnsafe()) {
                if (!permissionService.hasSecretPrivilege(authCtx, secret, privilegeType)) {
                    continue;
                }
                matchingSecrets.add(sanitizeReadableSecret(authCtx, secret));
            }
            return matchingSecrets;
        }
    }

    /**
     * Returns a sanitized copy if the secret exists and the caller has ACCESS. A missing secret
     * and a forbidden one both produce the same NotFoundException, because
     * getExistingSecretOrThrow handles both.
     */
    public DKUSecret getSecret(AuthCtx authCtx, String ref) throws Exception {
        String userIdentifier = authCtx.getIdentifier();
        logger.infoV("Getting readable secret %s for user %s", ref, userIdentifier);
        try (Transaction t = transactionService.beginRead()) {
            DKUSecret secret = getExistingSecretOrThrow(ref, authCtx);
            return sanitizeReadableSecret(authCtx, secret);
        }
    }

    /**
     * Unlike getSecret, a missing ref here raises a "doesn't exist" NotFoundException rather than
     * a visibility message. An existing secret is then passed to the permission service unchanged.
     */
    public boolean hasSecretPrivilege(AuthCtx authCtx, String ref, DKUSecretPrivilegeType privilegeType) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            DKUSecret secret = secretsDAO.getOrNull(ref);
            if (secret == null) {
                throw new NotFoundException("Secret '" + ref + "' doesn't exist");
            }
            return hasSecretPrivilege(authCtx, secret, privilegeType);
        }
    }

    public boolean hasSecretPrivilege(AuthCtx authCtx,
                                      DKUSecret secret,
                                      DKUSecretPrivilegeType privilegeType) throws DKUSecurityException {
        return permissionService.hasSecretPrivilege(authCtx, secret, privilegeType);
    }

    /**
     * Calls the full overload with findAvailableRefIfNeeded false, so a ref that is already taken
     * is rejected instead of renamed.
     */
    public DKUSecret addSecret(AuthCtx authCtx, DKUSecret secret, HttpServletRequest req, CallerContext callerContext) throws Exception {
        return addSecret(authCtx, secret, false, req, callerContext);
    }

    /**
     * Validation runs outside any transaction. Ref uniqueness is checked, or a free ref chosen,
     * inside the write transaction, just before the secret is persisted and committed. The
     * returned object is the caller's own DKUSecret, mutated in place: normalized permissions, the
     * creator as admin, timestamps, the encrypted value and possibly a new ref.
     */
    public DKUSecret addSecret(AuthCtx authCtx,
                               DKUSecret secret,
                               boolean findAvailableRefIfNeeded,
                               HttpServletRequest req,
                               CallerContext callerContext) throws Exception {
        // The ref is captured before validation so that failures, including a null body, can be
        // audited with whatever ref was supplied.
        String secretRef = secret != null ? secret.getRef() : null;
        String userIdentifier = authCtx.getIdentifier();
        logger.infoV("Adding secret %s as user %s through %s", secretRef, userIdentifier, callerContext);
        // Every validation failure is audited as a CREATE failure and then rethrown unchanged.
        // Nothing is written, because the transaction has not yet begun.
        try {
            validateSecretForCreate(secret);
            // validateSecretForCreate has already rejected a null body, so secret.getType() here
            // cannot fail on null. This step requires a value for LOCAL or untyped secrets and
            // forbids one for every other type.
            validateCreateSecretInitialValue(secret.getType(), secret.getSecret());
            validateSecretTypeForCreate(secret);
            // Only vault-backed secrets are checked for a valid binding to a vault the caller may
            // use. Other types skip the vault service entirely.
            if (secret.getType() == DKUSecretType.VAULT) {
                vaultsService.validateVaultSecretBinding(authCtx, secret);
            }
        } catch (Exception e) {
            recordCrudFailure(DSSSecretActivity.EventType.CREATE, secretRef, userIdentifier, e.getMessage());
            throw e;
        }
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            // With findAvailableRefIfNeeded true, a taken ref such as "token" becomes the first
            // free "token-2", "token-3" and so on. Otherwise an existing ref is audited and
            // rejected, and the try-with-resources closes the transaction without committing.
            if (findAvailableRefIfNeeded) {
                secret.setRef(findAvailableInlineSecretRef(secret.getRef()));
            } else if (secretsDAO.getOrNull(secret.getRef()) != null) {
                IllegalArgumentException e = new IllegalArgumentException("Secret '" + secret.getRef() + "' already exists");
                recordCrudFailure(DSSSecretActivity.EventType.CREATE, secret.getRef(), userIdentifier, e.getMessage());
                throw e;
            }
            // The plaintext from the request is passed in separately, because persistCreatedSecret
            // overwrites the value field on the same object with its encrypted form before saving.
            persistCreatedSecret(secret, secret.getSecret(), authCtx, userIdentifier);
            t.commit("Adding secret '" + secret.getRef() + "'");
        }
        // The cache is invalidated only after the commit, and only for VAULT secrets, so the next
        // resolution of the new ref goes to the vault.
        if (secret.getType() == DKUSecretType.VAULT) {
            vaultsService.invalidateVaultSecretCacheForSecretRef(secret.getRef());
        }
        return secret;
    }

    public void updateSecretMetadata(String ref,
                                     DKUSecret secretMetadata,
                                     AuthCtx authCtx,
                                     HttpServletRequest req,
                                     CallerContext callerContext) throws Exception {
        // Calls the full overload with confirmLosingAdminAccess false, so an edit that removes the
        // caller's own ADMIN is refused.
        updateSecretMetadata(ref, secretMetadata, false, authCtx, req, callerContext);
    }

    /**
     * Replaces the description, permission items and vault binding of an existing secret. It never
     * touches the stored value or the creation stamp. All checks run on a prospective copy, and
     * the stored instance is changed only after every check passes, so a rejected edit leaves
     * nothing modified in the transaction.
     */
    public void updateSecretMetadata(String ref,
                                     DKUSecret secretMetadata,
                                     boolean confirmLosingAdminAccess,
                                     AuthCtx authCtx,
                                     HttpServletRequest req,
                                     CallerContext callerContext) throws Exception {
        String userIdentifier = authCtx.getIdentifier();
        logger.infoV("Updating metadata for secret %s as user %s through %s", ref, userIdentifier, callerContext);
        // Rejects a request that carries a value, and normalizes and merges the requested
        // permission items in place before they are copied into the prospective secret.
        try {
            validateSecretMetadataUpdate(secretMetadata);
        } catch (Exception e) {
            recordCrudFailure(DSSSecretActivity.EventType.UPDATE_METADATA, ref, userIdentifier, e.getMessage());
            throw e;
        }
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            // Lookup and ADMIN check happen inside the transaction, and each failure is audited
            // under UPDATE_METADATA before being thrown.
            DKUSecret originalSecret = getExistingSecretOrRecordFailure(ref, userIdentifier, DSSSecretActivity.EventType.UPDATE_METADATA);
            assertSecretAdminOrRecordFailure(authCtx, originalSecret, ref, userIdentifier, DSSSecretActivity.EventType.UPDATE_METADATA);
            DKUSecret updatedSecret = buildProspectiveMetadataSecret(originalSecret, secretMetadata);
            // The raw types are compared, not the effective types. A stored null type and a
            // requested LOCAL therefore count as a change and are rejected, while null against
            // null passes.
            if (originalSecret.getType() != updatedSecret.getType()) {
                IllegalArgumentException e = new IllegalArgumentException("Secret type is immutable");
                recordCrudFailure(DSSSecretActivity.EventType.UPDATE_METADATA, ref, userIdentifier, e.getMessage());
                throw e;
            }
            if (updatedSecret.getType() == DKUSecretType.VAULT) {
                vaultsService.validateVaultSecretBinding(authCtx, updatedSecret);
            }
            // The prospective permissions are evaluated as if already saved. For example, a caller
            // holding ADMIN only through one item who drops that item fails here, unless
            // confirmLosingAdminAccess is true.
            if (!confirmLosingAdminAccess
                    && !permissionService.hasSecretPrivilege(authCtx, updatedSecret, DKUSecretPrivilegeType.ADMIN)) {
                WouldLoseSecretAdminAccessException e = new WouldLoseSecretAdminAccessException();
                recordCrudFailure(DSSSecretActivity.EventType.UPDATE_METADATA, ref, userIdentifier, e.getMessage());
                throw e;
            }
            // The fields are copied onto the stored instance, so the value, creator and creation
            // time survive. The last-updated stamp is set to the caller and the current time.
            originalSecret.setDescription(updatedSecret.getDescription());
            originalSecret.setType(updatedSecret.getType());
            originalSecret.setPermissionItems(updatedSecret.getPermissionItems());
            originalSecret.setVaultId(updatedSecret.getVaultId());
            originalSecret.setRemoteSecretRef(updatedSecret.getRemoteSecretRef());
            originalSecret.setRemoteSecretVersion(updatedSecret.getRemoteSecretVersion());
            originalSecret.setLastUpdatedBy(userIdentifier);
            originalSecret.setLastUpdatedOn(System.currentTimeMillis());
            secretsDAO.save(originalSecret);
            t.commit("Update secret metadata '" + ref + "'");
        }
        // Runs after the commit for every type, because the vault binding of the ref may have just
        // changed.
        vaultsService.invalidateVaultSecretCacheForSecretRef(ref);
    }

    public void updateSecretValue(String ref,
                                  String secretValue,
                                  AuthCtx authCtx,
                                  HttpServletRequest req,
                                  CallerContext callerContext) throws Exception {
        // Delegates with a null usage context.
        updateSecretValue(ref, secretValue, authCtx, req, callerContext, null);
    }

    /**
     * Changes only the remote entry name of a VAULT secret. This needs WRITE rather than ADMIN. A
     * blank new ref is audited and rejected before any transaction opens. The new binding is
     * validated on a prospective copy before the stored secret is modified and saved.
     */
    public void updateSecretVaultRemoteRef(String ref,
                                           String remoteSecretRef,
                                           AuthCtx authCtx,
                                           HttpServletRequest req,
                                           CallerContext callerContext) throws Exception {
        String userIdentifier = authCtx.getIdentifier();
        logger.infoV("Updating vault remote ref for secret %s as user %s through %s", ref, userIdentifier, callerContext);
        if (StringUtils.isBlank(remoteSecretRef)) {
            IllegalArgumentException e = new IllegalArgumentException("remoteSecretRef is mandatory");
            recordCrudFailure(DSSSecretActivity.EventType.UPDATE_VAULT_REFERENCE, ref, userIdentifier, e.getMessage());
            throw e;
        }
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            DKUSecret originalSecret = getExistingSecretOrRecordFailure(ref, userIdentifier, DSSSecretActivity.EventType.UPDATE_VAULT_REFERENCE);
            assertSecretWriterOrRecordFailure(authCtx, originalSecret, ref, userIdentifier, DSSSecretActivity.EventType.UPDATE_VAULT_REFERENCE);
            // The effective type is used, so a secret with a null type counts as LOCAL and is
            // rejected here.
            if (getEffectiveSecretType(originalSecret) != DKUSecretType.VAULT) {
                IllegalArgumentException e = new IllegalArgumentException("Only VAULT secrets support remote reference updates");
                recordCrudFailure(DSSSecretActivity.EventType.UPDATE_VAULT_REFERENCE, ref, userIdentifier, e.getMessage());
                throw e;
            }
            DKUSecret updatedSecret = buildProspectiveVaultRemoteRefSecret(originalSecret, remoteSecretRef);
            vaultsService.validateVaultSecretBinding(authCtx, updatedSecret);
            originalSecret.setRemoteSecretRef(updatedSecret.getRemoteSecretRef());
            originalSecret.setLastUpdatedBy(userIdentifier);
            originalSecret.setLastUpdatedOn(System.currentTimeMillis());
            secretsDAO.save(originalSecret);
            t.commit("Update vault secret remote ref '" + ref + "'");
        }
        vaultsService.invalidateVaultSecretCacheForSecretRef(ref);
    }

    /**
     * Replaces the stored encrypted value of a LOCAL secret, which needs WRITE. The value is
     * validated and any failure audited before the transaction opens. The plaintext is encrypted
     * before save, and the cache is invalidated after the commit.
     */
    public void updateSecretValue(String ref,
                                  String secretValue,
                                  AuthCtx authCtx,
                                  HttpServletRequest req,
                                  CallerContext callerContext,
                                  DKUSecretAccessCtx usageContext) throws Exception {
        String userIdentifier = authCtx.getIdentifier();
        logger.infoV("Updating value for secret %s as user %s through %s", ref, userIdentifier, callerContext);
        validateSecretValueUpdateOrRecordFailure(secretValue, ref, userIdentifier, DSSSecretActivity.EventType.UPDATE_VALUE);
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            DKUSecret originalSecret = getExistingSecretOrRecordFailure(ref, userIdentifier, DSSSecretActivity.EventType.UPDATE_VALUE);
            assertSecretWriterOrRecordFailure(authCtx, originalSecret, ref, userIdentifier, DSSSecretActivity.EventType.UPDATE_VALUE);
            // A null type is accepted as well as LOCAL. Any other type is audited and rejected,
            // because its value lives in a vault.
            if (originalSecret.getType() != null && originalSecret.getType() != DKUSecretType.LOCAL) {
                IllegalArgumentException e = new IllegalArgumentException("Only LOCAL secrets support direct value updates");
                recordCrudFailure(DSSSecretActivity.EventType.UPDATE_VALUE, ref, userIdentifier, e.getMessage());
                throw e;
            }
            // validateSecretValueUpdateOrRecordFailure has already rejected blank input, so the
            // encryption helper never takes its empty-to-null path here.
            originalSecret.setSecret(alwaysEncryptSecretValue(authCtx, secretValue, "SECRETS_MANAGER_UPDATE_VALUE"));
            originalSecret.setLastUpdatedBy(userIdentifier);
            originalSecret.setLastUpdatedOn(System.currentTimeMillis());
            secretsDAO.save(originalSecret);
            t.commit("Update secret value '" + ref + "'");
        }
        vaultsService.invalidateVaultSecretCacheForSecretRef(ref);
    }

    /**
     * Deleting needs ADMIN. A missing or forbidden ref throws inside the transaction, which then
     * closes uncommitted, and neither failure is sent to the audit trail on this path.
     */
    public void deleteSecret(String ref,
                             AuthCtx authCtx,
                             HttpServletRequest req,
                             CallerContext callerContext) throws Exception {
        String userIdentifier = authCtx.getIdentifier();
        logger.infoV("Deleting secret %s as user %s through %s", ref, userIdentifier, callerContext);
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            DKUSecret secret = getExistingSecret(ref);
            assertSecretAdmin(authCtx, secret);
            secretsDAO.delete(ref);
            t.commit("Deleting secret '" + ref + "'");
        }
        vaultsService.invalidateVaultSecretCacheForSecretRef(ref);
    }

    /**
     * Refs are trimmed, blanks and nulls dropped, and duplicates removed in first-seen order. For
     * example, [" a ", "a", "", "b"] becomes ["a", "b"]. A null or all-blank list is a malformed
     * request.
     */
    public void deleteSecrets(List<String> refs,
                              AuthCtx authCtx,
                              HttpServletRequest req,
                              CallerContext callerContext) throws Exception {
        String userIdentifier = authCtx.getIdentifier();
        List<String> normalizedRefs = refs == null
                ? List.of()
                : refs.stream()
                        .filter(StringUtils::isNotBlank)
                        .map(String::trim)
                        .distinct()
                        .toList();
        if (normalizedRefs.isEmpty()) {
            throw new DKUControllerBase.MalformedRequestException("At least one secret identifier is required");
        }
        logger.infoV("Deleting %s secrets as user %s through %s", normalizedRefs.size(), userIdentifier, callerContext);
        // Every ref is looked up and ADMIN-checked before the first delete. One missing or
        // forbidden ref therefore aborts the whole batch with nothing deleted or committed.
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            List<DKUSecret> secretsToDelete = new ArrayList<>();
            for (String ref : normalizedRefs) {
                DKUSecret secret = getExistingSecret(ref);
                assertSecretAdmin(authCtx, secret);
                secretsToDelete.add(secret);
            }
            for (DKUSecret secret : secretsToDelete) {
                secretsDAO.delete(secret.getRef());
            }
            t.commit("Deleting secrets " + normalizedRefs);
        }
        // Invalidation runs only after a successful commit, once per normalized ref.
        normalizedRefs.forEach(vaultsService::invalidateVaultSecretCacheForSecretRef);
    }

    /**
     * Fills in the server-side fields of a new secret. Created and last-updated stamps share one
     * timestamp. The creator is forced to full rights. The plaintext is replaced by its encrypted
     * form immediately before save, so the stored copy never holds plaintext.
     */
    private void persistCreatedSecret(DKUSecret secret,
                                      String secretValue,
                                      AuthCtx authCtx,
                                      String userIdentifier) throws Exception {
        secret.setType(secret.getType());
        secret.setCreatedBy(userIdentifier);
        secret.setCreatedOn(System.currentTimeMillis());
        secret.setLastUpdatedBy(userIdentifier);
        secret.setLastUpdatedOn(secret.getCreatedOn());
        ensureExplicitCreatorAdminPermission(secret, userIdentifier);
        secret.setSecret(alwaysEncryptSecretValue(authCtx, secretValue, "SECRETS_MANAGER_CREATE"));
        secretsDAO.save(secret);
    }

    /**
     * An empty or null value yields null, so a vault secret is stored without a value. Otherwise
     * encryption runs under a write access context tagged with the SECRET_MANAGER category and the
     * given field label, which tells create and update apart.
     */
    private String alwaysEncryptSecretValue(AuthCtx authCtx, String secretValue, String auditField) {
        if (StringUtils.isEmpty(secretValue)) {
            return null;
        }
        return passwordEncryptionService.encrypt(
                DKUSecretAccessCtx.forSecretWrite()
                        .authCtx(authCtx)
                        .category(DKUSecretAccessCtx.Category.SECRET_MANAGER)
                        .field(auditField)
                        .build(),
                secretValue
        );
    }

    /**
     * Returns baseRef itself if free. Otherwise it probes baseRef-2, baseRef-3 and so on, one DAO
     * lookup per probe, until a ref is free. With "token" and "token-2" taken, the result is
     * "token-3".
     */
    private String findAvailableInlineSecretRef(String baseRef) throws IOException {
        if (secretsDAO.getOrNull(baseRef) == null) {
            return baseRef;
        }
        int suffix = 2;
        while (true) {
            String candidateRef = buildInlineSecretRefCandidate(baseRef, suffix);
            if (secretsDAO.getOrNull(candidateRef) == null) {
                return candidateRef;
            }
            suffix++;
        }
    }

    /**
     * Strips every permission item whose user equals login exactly; the comparison is
     * case-sensitive. Secrets are saved only when their list actually shrank, so untouched secrets
     * are not rewritten. A blank login is a no-op, and a null permission list is treated as empty.
     */
    public void removeUserAccess(String login) throws IOException {
        if (StringUtils.isBlank(login)) {
            return;
        }
        logger.infoV("Removing secret access for deleted or revoked user %s", login);
        for (DKUSecret secret : secretsDAO.getSecrets()) {
            boolean changed = false;
            List<DKUSecretPermissionItem> permissionItems = secret.getPermissionItems() == null
                    ? new ArrayList<>()
                    : secret.getPermissionItems();
            // For example, items for user "u1", group "g1" and user "u1" with login "u1" leave
            // only the group item, so the size drops from 3 to 1 and the secret is saved.
            List<DKUSecretPermissionItem> remainingPermissions = permissionItems.stream()
                    .filter(permissionItem -> !Strings.CS.equals(permissionItem.user, login))
                    .collect(Collectors.toCollection(ArrayList::new));
            if (remainingPermissions.size() != permissionItems.size()) {
                secret.setPermissionItems(remainingPermissions);
                changed = true;
            }
            if (changed) {
                secretsDAO.save(secret);
            }
        }
    }

    /**
     * Same pass as removeUserAccess, but matching the group field. It saves inside the loop as
     * soon as a secret's list shrinks.
     */
    public void removeGroupAccess(String groupName) throws IOException {
        if (StringUtils.isBlank(groupName)) {
            return;
        }
        logger.infoV("Removing secret access for deleted group %s", groupName);
        for (DKUSecret secret : secretsDAO.getSecrets()) {
            List<DKUSecretPermissionItem> permissionItems = secret.getPermissionItems() == null
                    ? new ArrayList<>()
                    : secret.getPermissionItems();
            List<DKUSecretPermissionItem> remainingPermissions = permissionItems.stream()
                    .filter(permissionItem -> !Strings.CS.equals(permissionItem.group, groupName))
                    .collect(Collectors.toCollection(ArrayList::new));
            if (remainingPermissions.size() != permissionItems.size()) {
                secret.setPermissionItems(remainingPermissions);
                secretsDAO.save(secret);
            }
        }
    }

    /**
     * Checks that a prefixed reference points to an existing secret the usage context may access,
     * without reading its value. The lookup runs inside the transaction, while denial handling and
     * audit happen after it closes. A denied check is audited as USE_SECRET_DENIED and raises
     * DKUSecurityException. An allowed one is audited as USE_SECRET.
     */
    public void validateSecretReference(String secretRef, DKUSecretAccessCtx usageContext) throws IOException, DKUSecurityException {
        // References without the prefix are rejected outright, so a literal value passed by
        // mistake is never looked up as a ref.
        if (!isDkuSecret(secretRef)) {
            throw new IllegalArgumentException("Secret reference must start with '" + DKU_SECRET_PREFIX + "'");
        }
        String sanitizedRef = Strings.CS.removeStart(secretRef, DKU_SECRET_PREFIX);
        logger.infoV("Validating secret reference %s for %s", sanitizedRef, describeUsageContext(usageContext));
        SecretReadPreparation readPreparation;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            readPreparation = prepareReadWithinTransaction(usageContext, sanitizedRef);
        }
        DKUSecret secret = readPreparation.secret();
        DKUSecretsPermissionService.SecretAccessDecision accessDecision = readPreparation.accessDecision();
        if (!accessDecision.allowed()) {
            logger.infoV("Secret reference %s denied for user=%s requestedPermission=%s grantedPermission=%s matchedPrincipal=%s",
                    sanitizedRef,
                    accessDecision.user(),
                    accessDecision.requestedPermission(),
                    accessDecision.grantedPermission(),
                    accessDecision.matchedPrincipal());
            recordSecretAccessDenied(secret, usageContext, accessDecision);
            throw new DKUSecurityException("Access denied for secret '" + sanitizedRef + "'");
        }
        logger.infoV("Secret reference %s accepted for %s", sanitizedRef, describeUsageContext(usageContext));
        recordSecretActivity(secret, DSSSecretActivity.builder()
                .type(DSSSecretActivity.EventType.USE_SECRET)
                .usageContext(usageContext)
                .build());
    }

    /**
     * Local secrets are decrypted with passwordEncryptionService.ensureDecryptedWithConfigKey, and
     * vault secrets are resolved remotely. The empty suffix leaves the log line without a
     * qualifier.
     */
    public String readSecret(DKUSecretAccessCtx dkuSecretAccessCtx, String ref) throws Exception {
        return readSecretInternal(dkuSecretAccessCtx, ref, passwordEncryptionService::ensureDecryptedWithConfigKey, "");
    }

    /**
     * Probes the vault entry behind a stored secret. The type is checked before the access
     * decision, so a non-vault ref is refused with IllegalArgumentException whether or not access
     * would be allowed. A denial is audited and raised as UnauthorizedException with a message
     * naming the secret admins. A success is audited with the remote version reported by the test.
     * Any test exception is audited as a vault access failure and rethrown.
     */
    public SecretTestResult testSecret(DKUSecretAccessCtx dkuSecretAccessCtx, String ref) throws Exception {
        String secretRef = Strings.CS.removeStart(ref, DKU_SECRET_PREFIX);
        logger.infoV("Testing secret %s for %s", secretRef, describeUsageContext(dkuSecretAccessCtx));
        SecretReadPreparation readPreparation;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            readPreparation = prepareReadWithinTransaction(dkuSecretAccessCtx, secretRef);
        }
        DKUSecret secret = readPreparation.secret();
        if (secret.getType() != DKUSecretType.VAULT) {
            throw new IllegalArgumentException("Only vault secrets support explicit testing");
        }
        DKUSecretsPermissionService.SecretAccessDecision accessDecision = readPreparation.accessDecision();
        if (!accessDecision.allowed()) {
            logger.infoV("Test denied on secret %s for user=%s requestedPermission=%s grantedPermission=%s matchedPrincipal=%s",
                    secretRef,
                    accessDecision.user(),
                    accessDecision.requestedPermission(),
                    accessDecision.grantedPermission(),
                    accessDecision.matchedPrincipal());
            recordSecretAccessDenied(secret, dkuSecretAccessCtx, accessDecision);
            throw new UnauthorizedException(buildSecretAccessDeniedMessage(secret, accessDecision), "secret-read");
        }
        try {
            SecretTestResult testResult = vaultsService.testVaultSecret(secret, dkuSecretAccessCtx);
            logger.infoV("Test succeeded on secret %s for %s", secretRef, describeUsageContext(dkuSecretAccessCtx));
            recordSecretActivity(secret, DSSSecretActivity.builder()
                    .type(DSSSecretActivity.EventType.USE_SECRET)
                    .usageContext(dkuSecretAccessCtx)
                    .remoteSecretVersion(testResult.remoteSecretVersion())
                    .additionalInfo("Explicit secret test")
                    .build());
            return testResult;
        } catch (Exception e) {
            logger.warnV(e, "Test failed on secret %s for %s", secretRef, describeUsageContext(dkuSecretAccessCtx));
            recordVaultAccessFailure(secret, dkuSecretAccessCtx, "Vault access test exception: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Tests an unsaved vault secret definition, such as one still being filled in a form, without
     * looking anything up in the store. It runs the same ref and permission validation as create,
     * which normalizes the permission items in place. It requires VAULT with no local value, then
     * validates the binding against the caller. A binding failure is caught by the same handler as
     * a test failure and is audited as a vault access failure.
     */
    public SecretTestResult testSecret(AuthCtx authCtx,
                                       DKUSecretAccessCtx dkuSecretAccessCtx,
                                       DKUSecret secret) throws Exception {
        validateSecretForCreate(secret);
        if (secret.getType() != DKUSecretType.VAULT) {
            throw new IllegalArgumentException("Only VAULT secrets support explicit testing");
        }
        if (!StringUtils.isBlank(secret.getSecret())) {
            throw new IllegalArgumentException("Only local secrets support direct value updates");
        }
        validateSecretTypeForCreate(secret);
        logger.infoV("Testing secret %s for %s", secret.getRef(), describeUsageContext(dkuSecretAccessCtx));
        try {
            vaultsService.validateVaultSecretBinding(authCtx, secret);
            SecretTestResult testResult = vaultsService.testVaultSecret(secret, dkuSecretAccessCtx);
            recordSecretActivity(secret, DSSSecretActivity.builder()
                    .type(DSSSecretActivity.EventType.USE_SECRET)
                    .usageContext(dkuSecretAccessCtx)
                    .remoteSecretVersion(testResult.remoteSecretVersion())
                    .additionalInfo("Explicit secret test")
                    .build());
            return testResult;
        } catch (Exception e) {
            recordVaultAccessFailure(secret, dkuSecretAccessCtx, "Vault access test exception: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the stored instance itself, not a sanitized copy, to callers holding ACCESS. A
     * missing secret and a forbidden one throw the same NotFoundException.
     */
    public DKUSecret getRawUsableSecret(AuthCtx authCtx, String ref) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            DKUSecret secret = secretsDAO.getOrNull(ref);
            if (secret == null) {
                throw new NotFoundException("Secret '" + ref + "' is not visible to current user");
            }
            if (!permissionService.hasSecretPrivilege(authCtx, secret, DKUSecretPrivilegeType.ACCESS)) {
                throw new NotFoundException("Secret '" + ref + "' is not visible to current user");
            }
            return secret;
        }
    }

    /**
     * Shared read path. It strips the prefix, prepares the read inside a transaction, enforces the
     * access decision after the transaction closes, then obtains the value outside it. The log
     * qualifier is a blank suffix turned into "", or any other suffix prefixed with a space, so
     * "(test)" logs as " (test)".
     */
    private String readSecretInternal(DKUSecretAccessCtx dkuSecretAccessCtx,
                                      String ref,
                                      SecretDecryptor decryptor,
                                      String logSuffix) throws Exception {
        String secretRef = Strings.CS.removeStart(ref, DKU_SECRET_PREFIX);
        String logQualifier = StringUtils.isBlank(logSuffix) ? "" : " " + logSuffix;
        logger.infoV("Reading secret %s%s for %s", secretRef, logQualifier, describeUsageContext(dkuSecretAccessCtx));
        SecretReadPreparation readPreparation;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            readPreparation = prepareReadWithinTransaction(dkuSecretAccessCtx, secretRef);
        }
        DKUSecret secret = readPreparation.secret();
        DKUSecretsPermissionService.SecretAccessDecision accessDecision = readPreparation.accessDecision();
        if (!accessDecision.allowed()) {
            logger.infoV("Read denied on secret %s for user=%s requestedPermission=%s grantedPermission=%s matchedPrincipal=%s",
                    secretRef,
                    accessDecision.user(),
                    accessDecision.requestedPermission(),
                    accessDecision.grantedPermission(),
                    accessDecision.matchedPrincipal());
            recordSecretAccessDenied(secret, dkuSecretAccessCtx, accessDecision);
            throw new UnauthorizedException(buildSecretAccessDeniedMessage(secret, accessDecision), "secret-read");
        }
        // VAULT secrets go through the vault service, which also reports the remote version used.
        // Every other type, including null, passes the stored ciphertext to the supplied
        // decryptor.
        try {
            String resolvedRemoteSecretVersion = null;
            String secretDecrypted;
            if (secret.getType() == DKUSecretType.VAULT) {
                ResolvedSecretResult resolvedSecret = vaultsService.resolveVaultSecretWithMetadata(secret, dkuSecretAccessCtx);
                secretDecrypted = resolvedSecret.secretValue();
                resolvedRemoteSecretVersion = resolvedSecret.remoteSecretVersion();
            } else {
                secretDecrypted = decryptor.decrypt(secret.getSecret());
            }
            logger.infoV("Read succeeded on secret %s for %s", secretRef, describeUsageContext(dkuSecretAccessCtx));
            // The success audit records the resolved remote version. For local secrets that is
            // null, and recordSecretActivity then falls back to the stored version.
            recordSecretActivity(secret, DSSSecretActivity.builder()
                    .type(DSSSecretActivity.EventType.USE_SECRET)
                    .usageContext(dkuSecretAccessCtx)
                    .remoteSecretVersion(resolvedRemoteSecretVersion)
                    .build());
            return secretDecrypted;
        } catch (Exception e) {
            if (secret.getType() == DKUSecretType.VAULT) {
                logger.warnV(e, "Vault access failed for secret %s for %s", secretRef, describeUsageContext(dkuSecretAccessCtx));
                recordVaultAccessFailure(secret, dkuSecretAccessCtx, "Vault access exception: " + e.getMessage());
            } else {
                logger.warnV(e, "Decryption failed for local secret %s for %s", secretRef, describeUsageContext(dkuSecretAccessCtx));
                recordSecretDecryptionFailure(secret, dkuSecretAccessCtx, "Decryption exception: " + e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Loads the secret with getOrNullUnsafe and computes the access decision without enforcing it.
     * Callers enforce it after their transaction closes, so that they can log and audit the denial
     * with the full decision details. A missing secret throws NotFoundException here.
     */
    private SecretReadPreparation prepareReadWithinTransaction(DKUSecretAccessCtx dkuSecretAccessCtx, String secretRef)
            throws IOException, DKUSecurityException {
        DKUSecret secret = secretsDAO.getOrNullUnsafe(secretRef);
        if (secret == null) {
            logger.infoV("Secret %s was not found during read", secretRef);
            throw new NotFoundException("Referenced secret '" + secretRef + "' does not exist");
        }
        DKUSecretsPermissionService.SecretAccessDecision accessDecision = permissionService.getSecretAccessDecision(dkuSecretAccessCtx, secret);
        return new SecretReadPreparation(secret, accessDecision);
    }

    /**
     * Carries the loaded secret and its access decision out of the read transaction.
     */
    private record SecretReadPreparation(DKUSecret secret, DKUSecretsPermissionService.SecretAccessDecision accessDecision) {
    }

    /**
     * Audits a local decryption failure with the exception text as additional info.
     */
    private void recordSecretDecryptionFailure(DKUSecret secret, DKUSecretAccessCtx dkuSecretAccessCtx, String reason) {
        recordSecretActivity(secret, DSSSecretActivity.builder()
                .type(DSSSecretActivity.EventType.DECRYPTION_FAILED)
                .usageContext(dkuSecretAccessCtx)
                .additionalInfo(reason)
                .build());
    }

    /**
     * Audits a failed vault resolution or vault test with the exception text as additional info.
     */
    private void recordVaultAccessFailure(DKUSecret secret, DKUSecretAccessCtx dkuSecretAccessCtx, String reason) {
        recordSecretActivity(secret, DSSSecretActivity.builder()
                .type(DSSSecretActivity.EventType.VAULT_ACCESS_FAILED)
                .usageContext(dkuSecretAccessCtx)
                .additionalInfo(reason)
                .build());
    }

    /**
     * The audit entry for a denial carries the full decision plus the secret's admin principals,
     * so the record shows whom to ask for access.
     */
    private void recordSecretAccessDenied(DKUSecret secret,
                                          DKUSecretAccessCtx dkuSecretAccessCtx,
                                          DKUSecretsPermissionService.SecretAccessDecision accessDecision) {
        recordSecretActivity(secret, DSSSecretActivity.builder()
                .type(DSSSecretActivity.EventType.USE_SECRET_DENIED)
                .usageContext(dkuSecretAccessCtx)
                .accessDecision(accessDecision, getSecretAdminPrincipals(secret))
                .build());
    }

    /**
     * Emits a generic audit event named after the event type's message type plus "-failed"; if
     * getMsgType returns "x", the event is "x-failed". The secretRef, user and additionalInfo
     * fields are added only when non-null, so an audit for a missing body carries no secretRef.
     */
    private void recordCrudFailure(DSSSecretActivity.EventType eventType, String secretRef, String user, String reason) {
        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic(eventType.getMsgType() + "-failed");
        if (secretRef != null) {
            auditObj.with("secretRef", secretRef);
        }
        if (user != null) {
            auditObj.with("user", user);
        }
        if (reason != null) {
            auditObj.with("additionalInfo", reason);
        }
        auditObj.emit();
    }

    /**
     * Only UI gets the UI transaction. Any other context, including null, gets the API
     * transaction.
     */
    private RWTransaction beginWriteTransaction(HttpServletRequest req, CallerContext callerContext) throws Exception {
        logger.infoV("Beginning %s write transaction for secrets manager", callerContext);
        return callerContext == CallerContext.UI ? transactionService.beginWriteForUI(req) : transactionService.beginWriteForAPI(req);
    }

    /**
     * Builds a fresh copy that never carries the value, which is set to "". The vault binding
     * fields are filled only for holders of WRITE and are "" otherwise. The permission list is
     * filled only for holders of ADMIN. Ref, description, type and timestamps are always copied.
     * The permission list is copied into a new ArrayList, so edits to the returned list do not
     * reach the stored secret's list.
     */
    private DKUSecret sanitizeReadableSecret(AuthCtx authCtx, DKUSecret secret) throws DKUSecurityException {
        DKUSecret sanitizedSecret = new DKUSecret();
        sanitizedSecret.setRef(secret.getRef());
        sanitizedSecret.setDescription(secret.getDescription());
        sanitizedSecret.setCreatedBy(secret.getCreatedBy());
        sanitizedSecret.setCreatedOn(secret.getCreatedOn());
        sanitizedSecret.setLastUpdatedBy(secret.getLastUpdatedBy());
        sanitizedSecret.setLastUpdatedOn(secret.getLastUpdatedOn());
        sanitizedSecret.setType(secret.getType());
        sanitizedSecret.setSecret("");
        boolean canSeeVaultBinding = permissionService.hasSecretPrivilege(authCtx, secret, DKUSecretPrivilegeType.WRITE);
        if (canSeeVaultBinding) {
            sanitizedSecret.setVaultId(secret.getVaultId());
            sanitizedSecret.setRemoteSecretRef(secret.getRemoteSecretRef());
            sanitizedSecret.setRemoteSecretVersion(secret.getRemoteSecretVersion());
        } else {
            sanitizedSecret.setVaultId("");
            sanitizedSecret.setRemoteSecretRef("");
            sanitizedSecret.setRemoteSecretVersion("");
        }
        boolean canSeePermissions = permissionService.hasSecretPrivilege(authCtx, secret, DKUSecretPrivilegeType.ADMIN);
        sanitizedSecret.setPermissionItems(canSeePermissions ? new ArrayList<>(secret.getPermissionItems()) : new ArrayList<>());
        return sanitizedSecret;
    }

    /**
     * A missing secret and one without ACCESS raise the same message, so a caller cannot tell
     * whether a ref it may not see exists.
     */
    private DKUSecret getExistingSecretOrThrow(String ref, AuthCtx authCtx) throws IOException, DKUSecurityException {
        DKUSecret secret = secretsDAO.getOrNull(ref);
        if (secret == null || !permissionService.hasSecretPrivilege(authCtx, secret, DKUSecretPrivilegeType.ACCESS)) {
            throw new NotFoundException("Secret '" + ref + "' is not visible to current user");
        }
        return secret;
    }

    /**
     * Existence check only, with no privilege test and no audit. Callers follow it with
     * assertSecretAdmin.
     */
    private DKUSecret getExistingSecret(String ref) throws IOException {
        DKUSecret originalSecret = secretsDAO.getOrNull(ref);
        if (originalSecret == null) {
            throw new NotFoundException("Secret '" + ref + "' doesn't exist");
        }
        return originalSecret;
    }

    /**
     * Same as getExistingSecret, but the miss is first audited as a failure of the given event
     * type.
     */
    private DKUSecret getExistingSecretOrRecordFailure(String ref, String user, DSSSecretActivity.EventType eventType) throws IOException {
        DKUSecret originalSecret = secretsDAO.getOrNull(ref);
        if (originalSecret == null) {
            NotFoundException e = new NotFoundException("Secret '" + ref + "' doesn't exist");
            recordCrudFailure(eventType, ref, user, e.getMessage());
            throw e;
        }
        return originalSecret;
    }

    /**
     * Write-path guard: a missing WRITE privilege is audited under the given event type and raised
     * as UnauthorizedException.
     */
    private void assertSecretWriterOrRecordFailure(AuthCtx authCtx, DKUSecret originalSecret, String ref, String user,
                                                   DSSSecretActivity.EventType eventType) throws IOException, DKUSecurityException {
        if (!permissionService.hasSecretPrivilege(authCtx, originalSecret, DKUSecretPrivilegeType.WRITE)) {
            UnauthorizedException e = new UnauthorizedException("You are not authorized to write to this secret", "not-secret-write-access");
            recordCrudFailure(eventType, ref, user, e.getMessage());
            throw e;
        }
    }

    /**
     * ADMIN guard without audit, used by the delete paths.
     */
    private void assertSecretAdmin(AuthCtx authCtx, DKUSecret originalSecret) throws IOException, DKUSecurityException {
        if (!permissionService.hasSecretPrivilege(authCtx, originalSecret, DKUSecretPrivilegeType.ADMIN)) {
            throw new UnauthorizedException("You are not secret admin", "not-secret-admin");
        }
    }

    /**
     * ADMIN guard that audits the failure first, used by metadata updates.
     */
    private void assertSecretAdminOrRecordFailure(AuthCtx authCtx, DKUSecret originalSecret, String ref, String user,
                                                  DSSSecretActivity.EventType eventType) throws IOException, DKUSecurityException {
        if (!permissionService.hasSecretPrivilege(authCtx, originalSecret, DKUSecretPrivilegeType.ADMIN)) {
            UnauthorizedException e = new UnauthorizedException("You are not secret admin", "not-secret-admin");
            recordCrudFailure(eventType, ref, user, e.getMessage());
            throw e;
        }
    }

    /**
     * Assembles one audit event: ref, user if present, and the effective type, so a null type is
     * reported as LOCAL. For VAULT it adds a vault object with the id, the remote ref if non-blank
     * and the remote version. The version prefers the one on the activity over the stored one, so
     * activity "7" and stored "5" give "7", while a blank activity version gives "5". It then adds
     * timestamp, any non-null decision fields, the admin list and the usage details.
     */
    private void recordSecretActivity(DKUSecret secret, DSSSecretActivity activity) {
        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic(activity.getType().getMsgType())
                .with("secretRef", secret.getRef());
        if (activity.getUser() != null) {
            auditObj.with("user", activity.getUser());
        }
        DKUSecretType secretType = getEffectiveSecretType(secret);
        auditObj.with("secretType", secretType.name());
        if (secretType == DKUSecretType.VAULT) {
            JsonObject vaultDetails = new JsonObject();
            vaultDetails.addProperty("id", secret.getVaultId());
            if (StringUtils.isNotBlank(secret.getRemoteSecretRef())) {
                vaultDetails.addProperty("remoteSecretRef", secret.getRemoteSecretRef());
            }
            String remoteSecretVersion = StringUtils.isNotBlank(activity.getRemoteSecretVersion())
                    ? activity.getRemoteSecretVersion()
                    : secret.getRemoteSecretVersion();
            if (StringUtils.isNotBlank(remoteSecretVersion)) {
                vaultDetails.addProperty("remoteSecretVersion", remoteSecretVersion);
            }
            // Adds the vault type and provider-specific details. A failure there is logged and
            // swallowed, so the audit event is still emitted.
            enrichVaultAuditDetails(vaultDetails, secret.getVaultId());
            auditObj.with("vault", vaultDetails);
        }
        auditObj.with("timestamp", activity.getTimestamp());
        if (activity.getAdditionalInfo() != null) {
            auditObj.with("additionalInfo", activity.getAdditionalInfo());
        }
        if (activity.getRequestedPermission() != null) {
            auditObj.with("requestedPermission", activity.getRequestedPermission());
        }
        if (activity.getGrantedPermission() != null) {
            auditObj.with("grantedPermission", activity.getGrantedPermission());
        }
        if (activity.getMatchedPrincipal() != null) {
            auditObj.with("matchedPrincipal", activity.getMatchedPrincipal());
        }
        if (activity.getSecretAdmins() != null) {
            JsonArray secretAdmins = new JsonArray();
            activity.getSecretAdmins().forEach(secretAdmins::add);
            auditObj.with("secretAdmins", secretAdmins);
        }
        // The usage object is attached only when it has at least one property, so activities
        // without category or usage carry no empty "usage" field.
        JsonObject auditUsage = buildAuditUsage(activity);
        if (auditUsage.size() > 0) {
            auditObj.with("usage", auditUsage);
        }
        auditObj.emit();
    }

    /**
     * Puts the category name first, then copies every entry of the activity's usage JSON. A usage
     * key named "category" would replace the category name.
     */
    private JsonObject buildAuditUsage(DSSSecretActivity activity) {
        JsonObject auditUsage = new JsonObject();
        if (activity.getCategory() != null) {
            auditUsage.addProperty("category", activity.getCategory().name());
        }
        JsonObject usage = activity.getUsage();
        if (usage != null) {
            usage.entrySet().forEach(entry -> auditUsage.add(entry.getKey(), entry.getValue()));
        }
        return auditUsage;
    }

    /**
     * Does nothing for a blank id or an unknown vault. Any exception, including one from the
     * provider, is logged as a warning and not rethrown, because this is only audit enrichment.
     */
    private void enrichVaultAuditDetails(JsonObject vaultDetails, String vaultId) {
        if (StringUtils.isBlank(vaultId)) {
            return;
        }
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            DKUVaultDefinition vault = vaultsDAO.getOrNull(vaultId);
            if (vault == null) {
                return;
            }
            DKUVaultType vaultType = vault.getType();
            if (vaultType != null) {
                vaultDetails.addProperty("type", vaultType.name());
                getProvider(vaultType).enrichAuditDetails(vault, vaultDetails);
            }
        } catch (Exception e) {
            logger.warnV(e, "Could not enrich audit payload with vault details for vault %s", vaultId);
        }
    }

    private <T extends DKUVaultDefinition> DKUVaultProvider<T> getProvider(DKUVaultType type) {
        return DKUVaultProviderLookup.getProvider(providers, type);
    }

    /**
     * Picks the message from the decision. Requested READ with only USE granted explains that the
     * secret can be used indirectly but not revealed. Every other denial gets the generic
     * missing-permission text. A blank user is shown as "unknown user".
     */
    private String buildSecretAccessDeniedMessage(DKUSecret secret, DKUSecretsPermissionService.SecretAccessDecision accessDecision) {
        String secretAdmins = formatSecretAdminsForHumans(secret);
        String user = StringUtils.defaultIfBlank(accessDecision.user(), "unknown user");
            if (accessDecision.requestedPermission() == DKUSecretsPermissionService.RequestedPermission.READ
                && accessDecision.grantedPermission() == DKUSecretsPermissionService.GrantedPermission.USE) {
                return String.format("User '%s' does not have permission to reveal the value of secret '%s'. Their current access level allows using this secret indirectly in DSS, but not reading its value directly. If they need to read it, ask one of the secret admins: %s.",
                    user,
                    secret.getRef(),
                    secretAdmins);
        }

            return String.format("User '%s' does not have the required permission to use secret '%s'. Please ask one of the secret admins to grant the required access: %s.",
                user,
                secret.getRef(),
                secretAdmins);
    }

    private String formatSecretAdminsForHumans(DKUSecret secret) {
        LinkedHashSet<String> admins = new LinkedHashSet<>();
        admins.addAll(secret.getPermissionItems().stream()
                .filter(permissionItem -> permissionItem.admin)
                .flatMap(permissionItem -> Stream.of(permissionItem.user, permissionItem.group != null ? "group " + permissionItem.group : null))
                .filter(Objects::nonNull)
                .toList());
        return admins.isEmpty() ? "<none>" : String.join(", ", admins);
    }

    /**
     * Machine form of the same list for audit payloads: "user:u1" and "group:g1". The prefixes
     * keep a user and a group that share a name distinct, and distinct() drops repeats.
     */
    private List<String> getSecretAdminPrincipals(DKUSecret secret) {
        return secret.getPermissionItems().stream()
                .filter(permissionItem -> permissionItem.admin)
                .flatMap(permissionItem -> Stream.of(
                        permissionItem.user != null ? "user:" + permissionItem.user : null,
                        permissionItem.group != null ? "group:" + permissionItem.group : null))
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * Formats a usage context for log lines. A null context gives "usage-context=<null>". A null
     * auth context prints the user as "null". The subject is the "field" entry of the usage map.
     */
    private static String describeUsageContext(DKUSecretAccessCtx usageContext) {
        if (usageContext == null) {
            return "usage-context=<null>";
        }
        String user = usageContext.authCtx() == null ? null : usageContext.authCtx().getIdentifier();
        return String.format("user=%s accessType=%s category=%s subject=%s",
                user,
                usageContext.accessType(),
                usageContext.category(),
                usageContext.usage().get("field"));
    }

    /**
     * Checks run in order: a body exists, the ref is non-blank, the ref is unprefixed, then the
     * format. As a side effect it replaces the body's permission items with their normalized,
     * merged form, which later steps rely on.
     */
    private static void validateSecretForCreate(DKUSecret secret) {
        if (secret == null) {
            throw new IllegalArgumentException("Missing request body");
        }
        if (StringUtils.isBlank(secret.getRef())) {
            throw new IllegalArgumentException("Secret identifier is mandatory");
        }
        // A stored ref must be bare. A prefixed one such as "dku-secret:x" is refused rather than
        // stripped.
        if (secret.getRef().startsWith(DKU_SECRET_PREFIX)) {
            throw new IllegalArgumentException("Secret identifier must not include '" + DKU_SECRET_PREFIX + "' prefix");
        }
        validateSecretRefFormat(secret.getRef());
        secret.setPermissionItems(normalizePermissionItems(secret.getPermissionItems()));
    }

    /**
     * Only VAULT is checked, and it needs both a vault id and a remote ref. LOCAL and null types
     * pass unchanged.
     */
    private static void validateSecretTypeForCreate(DKUSecret secret) {
        DKUSecretType effectiveType = secret.getType();
        if (effectiveType == DKUSecretType.VAULT) {
            if (StringUtils.isBlank(secret.getVaultId())) {
                throw new IllegalArgumentException("A vault must be selected for a vault-backed secret.");
            }
            if (StringUtils.isBlank(secret.getRemoteSecretRef())) {
                throw new IllegalArgumentException("The remote secret identifier is required for a vault-backed secret.");
            }
        }
    }

    /**
     * Length is checked before the pattern: 255 characters of "a" pass, and 256 fail on length
     * alone.
     */
    private static void validateSecretRefFormat(String secretRef) {
        if (secretRef.length() > MAX_SECRET_REF_LENGTH) {
            throw new IllegalArgumentException("Secret identifier must be at most " + MAX_SECRET_REF_LENGTH + " characters long");
        }
        if (!SECRET_REF_PATTERN.matcher(secretRef).matches()) {
            throw new IllegalArgumentException("Secret identifier must match [a-zA-Z0-9_-]+");
        }
    }

    /**
     * Any non-blank value in a metadata request is refused, so values change only through
     * updateSecretValue. The permission items are normalized in place.
     */
    private void validateSecretMetadataUpdate(DKUSecret secretMetadata) {
        if (!StringUtils.isBlank(secretMetadata.getSecret())) {
            throw new IllegalArgumentException("Secret value must be updated through updateSecretValue");
        }
        secretMetadata.setPermissionItems(normalizePermissionItems(secretMetadata.getPermissionItems()));
    }

    /**
     * Blank values are refused, and so are values carrying the reference prefix, so a secret can
     * never store another secret's reference as its value.
     */
    private void validateSecretValueUpdate(String secretValue) {
        if (StringUtils.isBlank(secretValue)) {
            throw new IllegalArgumentException("Secret value is mandatory");
        }
        if (isDkuSecret(secretValue)) {
            throw new IllegalArgumentException("Secret value must not be an existing secret reference");
        }
    }

    /**
     * Same two checks as validateSecretValueUpdate, but each failure is audited under the given
     * event type before it is thrown.
     */
    private void validateSecretValueUpdateOrRecordFailure(String secretValue, String ref, String user, DSSSecretActivity.EventType eventType) {
        if (StringUtils.isBlank(secretValue)) {
            String errorMsg = "Secret value is mandatory";
            recordCrudFailure(eventType, ref, user, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        if (isDkuSecret(secretValue)) {
            String errorMsg = "Secret value must not be an existing secret reference";
            recordCrudFailure(eventType, ref, user, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * A null type is treated as LOCAL and must carry a non-blank value that is not a reference.
     * Every other type must arrive with a blank value. For example, a VAULT secret with value "x"
     * is refused, while a VAULT secret with "" passes.
     */
    private void validateCreateSecretInitialValue(DKUSecretType secretType, String secretValue) {
        DKUSecretType effectiveType = secretType == null ? DKUSecretType.LOCAL : secretType;
        boolean hasSecretValue = !StringUtils.isBlank(secretValue);
        if (effectiveType == DKUSecretType.LOCAL) {
            validateSecretValueUpdate(secretValue);
            return;
        }
        if (hasSecretValue) {
            throw new IllegalArgumentException("Only local secrets support direct value updates");
        }
    }

    /**
     * Turns the requested items into one item per principal. A null list becomes empty. An item
     * naming both a user and a group, or neither, is refused. Items for the same principal are
     * merged by OR-ing their flags, in first-seen order. For example, {user u1, read} and {user
     * u1, write} become a single {user u1, read, write}. Names are used as given, without
     * trimming.
     */
    private static List<DKUSecretPermissionItem> normalizePermissionItems(List<DKUSecretPermissionItem> permissionItems) {
        if (permissionItems == null) {
            return new ArrayList<>();
        }
        LinkedHashMap<String, DKUSecretPermissionItem> normalizedItems = new LinkedHashMap<>();
        for (DKUSecretPermissionItem permissionItem : permissionItems) {
            boolean hasUser = !StringUtils.isBlank(permissionItem.user);
            boolean hasGroup = !StringUtils.isBlank(permissionItem.group);
            if (hasUser == hasGroup) {
                throw new IllegalArgumentException("Each permission item must target exactly one principal");
            }
            String principalKey = hasUser ? "user:" + permissionItem.user : "group:" + permissionItem.group;
            // The merged item is a new object holding only the principal, so the request's own
            // items are never modified; flags accumulate onto it below.
            DKUSecretPermissionItem normalized = normalizedItems.computeIfAbsent(principalKey, ignored -> {
                DKUSecretPermissionItem item = new DKUSecretPermissionItem();
                item.user = hasUser ? permissionItem.user : null;
                item.group = hasGroup ? permissionItem.group : null;
                return item;
            });
            normalized.use |= permissionItem.use;
            normalized.read |= permissionItem.read;
            normalized.write |= permissionItem.write;
            normalized.admin |= permissionItem.admin;
        }
        return new ArrayList<>(normalizedItems.values());
    }

    /**
     * Appends "-" plus the suffix and truncates the base so the total never exceeds 255. For
     * "token" and 2 the result is "token-2". For a 255-character base and 2, the token "-2" leaves
     * room for 253 base characters, giving exactly 255.
     */
    private static String buildInlineSecretRefCandidate(String baseRef, int suffix) {
        String suffixToken = "-" + suffix;
        int maxBaseLength = MAX_SECRET_REF_LENGTH - suffixToken.length();
        String normalizedBaseRef = baseRef.length() > maxBaseLength
                ? baseRef.substring(0, maxBaseLength)
                : baseRef;
        return normalizedBaseRef + suffixToken;
    }

    /**
     * Guarantees the creator appears as a user with all four flags. The first item whose user
     * equals the creator exactly is upgraded in place. If none matches, an ofAdmin item is
     * appended. A group item naming the creator does not count. A blank creator leaves the list as
     * it is.
     */
    private void ensureExplicitCreatorAdminPermission(DKUSecret secret, String creatorIdentifier) {
        if (secret == null || StringUtils.isBlank(creatorIdentifier)) {
            return;
        }
        // The list is copied so an item can be appended, but the items themselves are shared, so
        // the upgrade below also changes the object the caller passed in.
        List<DKUSecretPermissionItem> normalizedPermissionItems = new ArrayList<>(secret.getPermissionItems() == null
                ? List.of()
                : secret.getPermissionItems());
        boolean updated = false;
        for (DKUSecretPermissionItem permissionItem : normalizedPermissionItems) {
            if (!creatorIdentifier.equals(permissionItem.user)) {
                continue;
            }
            permissionItem.use = true;
            permissionItem.read = true;
            permissionItem.write = true;
            permissionItem.admin = true;
            updated = true;
            break;
        }
        if (!updated) {
            normalizedPermissionItems.add(DKUSecretPermissionItem.ofAdmin(creatorIdentifier));
        }
        secret.setPermissionItems(normalizedPermissionItems);
    }

    /**
     * Merges the request over the stored secret. For VAULT, a blank vault id or remote ref keeps
     * the stored one, and a null version keeps the stored version. For any other type the vault id
     * and remote ref are cleared, while the version is taken as sent. Permissions come from the
     * already normalized request, copied into a new list.
     */
    private DKUSecret buildProspectiveMetadataSecret(DKUSecret originalSecret, DKUSecret secretMetadata) {
        DKUSecret updatedSecret = new DKUSecret();
        DKUSecretType effectiveType = secretMetadata.getType();
        updatedSecret.setRef(originalSecret.getRef());
        updatedSecret.setDescription(secretMetadata.getDescription());
        updatedSecret.setCreatedBy(originalSecret.getCreatedBy());
        updatedSecret.setCreatedOn(originalSecret.getCreatedOn());
        updatedSecret.setLastUpdatedBy(originalSecret.getLastUpdatedBy());
        updatedSecret.setLastUpdatedOn(originalSecret.getLastUpdatedOn());
        updatedSecret.setType(effectiveType);
        updatedSecret.setVaultId(effectiveType == DKUSecretType.VAULT
                ? StringUtils.defaultIfBlank(secretMetadata.getVaultId(), originalSecret.getVaultId())
                : null);
        updatedSecret.setRemoteSecretRef(effectiveType == DKUSecretType.VAULT
                ? StringUtils.defaultIfBlank(secretMetadata.getRemoteSecretRef(), originalSecret.getRemoteSecretRef())
                : null);
        updatedSecret.setRemoteSecretVersion(effectiveType == DKUSecretType.VAULT
                ? (secretMetadata.getRemoteSecretVersion() == null ? originalSecret.getRemoteSecretVersion() : secretMetadata.getRemoteSecretVersion())
                : secretMetadata.getRemoteSecretVersion());
        updatedSecret.setPermissionItems(new ArrayList<>(secretMetadata.getPermissionItems()));
        return updatedSecret;
    }

    /**
     * Copy of the stored secret that differs only in the remote ref. The effective type is set
     * explicitly so that binding validation sees VAULT.
     */
    private DKUSecret buildProspectiveVaultRemoteRefSecret(DKUSecret originalSecret, String remoteSecretRef) {
        DKUSecret updatedSecret = new DKUSecret();
        updatedSecret.setRef(originalSecret.getRef());
        updatedSecret.setDescription(originalSecret.getDescription());
        updatedSecret.setCreatedBy(originalSecret.getCreatedBy());
        updatedSecret.setCreatedOn(originalSecret.getCreatedOn());
        updatedSecret.setLastUpdatedBy(originalSecret.getLastUpdatedBy());
        updatedSecret.setLastUpdatedOn(originalSecret.getLastUpdatedOn());
        updatedSecret.setType(getEffectiveSecretType(originalSecret));
        updatedSecret.setVaultId(originalSecret.getVaultId());
        updatedSecret.setRemoteSecretRef(remoteSecretRef);
        updatedSecret.setRemoteSecretVersion(originalSecret.getRemoteSecretVersion());
        updatedSecret.setPermissionItems(new ArrayList<>(originalSecret.getPermissionItems()));
        return updatedSecret;
    }

    /**
     * Untyped secrets are handled as LOCAL wherever this helper is used.
     */
    private DKUSecretType getEffectiveSecretType(DKUSecret secret) {
        return secret.getType() == null ? DKUSecretType.LOCAL : secret.getType();
    }
}
