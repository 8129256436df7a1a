/*
 * Manages vault definitions, which are external secret stores, and resolves vault-backed secrets
 * through a provider chosen by each vault's type. The create, update, test and delete paths
 * validate the request, normalize permission items and ask the provider to validate the
 * definition. Create and update then have the provider encrypt sensitive fields before persisting
 * in a write transaction, whose UI or API form follows CallerContext. Resolution checks the
 * caller's vault USE privilege and the allowed-ref regex, then fetches from the provider,
 * optionally through a per-vault cache with a TTL. Two concurrent maps hold the per-vault caches
 * and generation counters; updates and deletes bump the generation and drop the cache after
 * commit.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.common.server.DKUControllerBase.MalformedRequestException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DKUVaultsService {

    /**
     * Chooses the write-transaction entry point in beginWriteTransaction: UI maps to
     * beginWriteForUI and any other value maps to beginWriteForAPI.
     */
    public enum CallerContext {
        PUBLIC_API,
        UI
    }

    /**
     * Maps vault id to its cache, created lazily by getOrCreateVaultCache on the first cached
     * resolution. Invalidation removes the whole cache, so the next resolution builds a new one
     * with the vault's current TTL.
     */
    private final Map<String, Cache<ResolvedSecretCacheKey, CachedResolvedSecret>> resolvedVaultSecretsCachesByVaultId = new ConcurrentHashMap<>();

    /**
     * Maps vault id to a counter bumped on each invalidation; an absent entry reads as 0. A
     * resolution reads it before fetching and compares it after storing, which detects an
     * invalidation that happened while the fetch was in flight.
     */
    private final Map<String, Long> vaultCacheGenerationsByVaultId = new ConcurrentHashMap<>();

    /**
     * Keys on the remote reference and requested version, not on the local secret, so two local
     * secrets bound to the same remote ref and version in one vault hit the same entry.
     */
    private record ResolvedSecretCacheKey(
            String remoteSecretRef,
            String requestedRemoteSecretVersion) {
    }

    private static final int MAX_VAULT_ID_LENGTH = 255;

    /**
     * Applies to each vault's cache separately, not to all vaults combined.
     */
    private static final int MAX_CACHED_RESOLVED_SECRETS = 10_000;

    /**
     * Stands in for a blank requested version in cache keys, so null, empty and whitespace-only
     * versions collapse to a single key.
     */
    private static final String LATEST_REMOTE_SECRET_VERSION = "<latest>";

    /**
     * Used with matches(), so the whole id must conform: "prod-vault_1" passes, while "Prod" or
     * "a.b" fail.
     */
    private static final Pattern VAULT_ID_PATTERN = Pattern.compile("[a-z0-9_-]+");

    @Autowired
    private DKUVaultsDAO vaultsDAO;

    @Autowired
    private DKUSecretsDAO secretsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    @Autowired
    private DKUVaultsPermissionService permissionService;

    /**
     * Every provider bean is injected here; DKUVaultProviderLookup picks the one matching a
     * vault's type.
     */
    @Autowired
    private List<DKUVaultProvider<? extends DKUVaultDefinition>> providers;

    /**
     * Returns every stored vault, with no permission filtering, each passed through
     * sanitizedForRead.
     */
    public List<DKUVaultDefinition> listVaults() throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            return vaultsDAO.getVaults().stream()
                    .map(DKUVaultDefinition::sanitizedForRead)
                    .toList();
        }
    }

    /**
     * Keeps only the vaults on which permissionService grants the caller USE privilege, sanitized
     * the same way as listVaults.
     */
    public List<DKUVaultDefinition> listUsableVaults(AuthCtx authCtx) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            List<DKUVaultDefinition> usableVaults = new ArrayList<>();
            for (DKUVaultDefinition vault : vaultsDAO.getVaults()) {
                if (permissionService.hasVaultUsePrivilege(authCtx, vault)) {
                    usableVaults.add(vault.sanitizedForRead());
                }
            }
            return usableVaults;
        }
    }

    public DKUVaultDefinition getVault(String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            return getExistingVaultOrThrow(id).sanitizedForRead();
        }
    }

    /**
     * Unlike getVault, this returns the definition as loaded, without sanitizedForRead, and
     * returns null instead of throwing NotFoundException. testVault relies on it to reuse stored
     * sensitive fields.
     */
    public DKUVaultDefinition getVaultOrNull(String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            return vaultsDAO.getOrNull(id);
        }
    }

    /**
     * Validation that needs no stored data runs before the write transaction opens. The duplicate
     * check, audit stamping, creator USE grant, encryption and save then run inside one
     * transaction. The returned object is the same instance that was saved.
     */
    public DKUVaultDefinition addVault(AuthCtx authCtx, DKUVaultDefinition vault, HttpServletRequest req, CallerContext callerContext) throws Exception {
        if (vault == null) {
            throw new MalformedRequestException("Missing request body");
        }
        if (StringUtils.isBlank(vault.getId())) {
            throw new MalformedRequestException("Vault id is mandatory");
        }
        if (vault.getType() == null) {
            throw new MalformedRequestException("Vault type is mandatory");
        }

        validateVaultIdFormat(vault.getId());
        validateAllowedRemoteSecretRefRegex(vault);
        validateCacheSettings(vault);

        // Normalization must come before ensureExplicitCreatorUse, which looks for the creator's
        // user item among already merged entries.
        vault.setPermissionItems(normalizePermissionItems(vault.getPermissionItems()));
        DKUVaultProvider<DKUVaultDefinition> provider = DKUVaultProviderLookup.getProvider(providers, vault.getType());
        provider.validateVaultDefinition(vault);

        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            // Checked inside the write transaction, so the existence test and the save are made
            // under the same transaction.
            if (vaultsDAO.getOrNull(vault.getId()) != null) {
                throw new IllegalArgumentException("Vault '" + vault.getId() + "' already exists");
            }

            long now = System.currentTimeMillis();
            vault.setCreatedBy(authCtx.getIdentifier());
            vault.setCreatedOn(now);
            vault.setLastUpdatedBy(authCtx.getIdentifier());
            vault.setLastUpdatedOn(now);
            // Guarantees that the creator can use the new vault even when the request grants them
            // nothing.
            ensureExplicitCreatorUse(vault, authCtx.getIdentifier());

            // Encryption runs after provider validation, so validateVaultDefinition sees the
            // request's plaintext values.
            encryptSensitiveFields(vault, authCtx);
            vaultsDAO.save(vault);

            t.commit("Adding vault '" + vault.getId() + "'");
            return vault;
        }
    }

    /**
     * Loads the stored vault in a read transaction, rejects id or type changes and copies the
     * stored audit fields over the request's values. It then reuses stored sensitive fields and
     * validates with the provider outside any transaction. The write transaction re-checks
     * existence, stamps the last update, encrypts and saves. Because the id must equal the stored
     * one, its format was already enforced at creation.
     */
    public void updateVault(String id, DKUVaultDefinition vaultMetadata, AuthCtx authCtx, HttpServletRequest req, CallerContext callerContext) throws Exception {
        if (vaultMetadata == null) {
            throw new MalformedRequestException("Missing request body");
        }
        if (StringUtils.isBlank(vaultMetadata.getId())) {
            throw new MalformedRequestException("Vault id is mandatory");
        }
        if (vaultMetadata.getType() == null) {
            throw new MalformedRequestException("Vault type is mandatory");
        }
        validateAllowedRemoteSecretRefRegex(vaultMetadata);
        validateCacheSettings(vaultMetadata);
        vaultMetadata.setPermissionItems(normalizePermissionItems(vaultMetadata.getPermissionItems()));
        DKUVaultDefinition originalVault;
        try (Transaction t = transactionService.beginRead()) {
            originalVault = getExistingVaultOrThrow(id);
            assertImmutableFields(originalVault, vaultMetadata);
            vaultMetadata.setCreatedBy(originalVault.getCreatedBy());
            vaultMetadata.setCreatedOn(originalVault.getCreatedOn());
            vaultMetadata.setLastUpdatedBy(originalVault.getLastUpdatedBy());
            vaultMetadata.setLastUpdatedOn(originalVault.getLastUpdatedOn());
        }
        // Runs outside the read transaction on the already loaded definition; it must precede
        // provider validation and encryption so both see the stored values.
        vaultMetadata.reuseStoredSensitiveFieldsFrom(originalVault);
        DKUVaultProvider<DKUVaultDefinition> provider = DKUVaultProviderLookup.getProvider(providers, vaultMetadata.getType());
        provider.validateVaultDefinition(vaultMetadata);
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            // Re-checked because the vault may have been deleted after the read transaction
            // closed.
            getExistingVaultOrThrow(id);

            vaultMetadata.setLastUpdatedBy(authCtx.getIdentifier());
            vaultMetadata.setLastUpdatedOn(System.currentTimeMillis());

            encryptSensitiveFields(vaultMetadata, authCtx);
            vaultsDAO.save(vaultMetadata);
            t.commit("Update vault '" + id + "'");
        }
        // Runs after the transaction is closed; any cached values resolved under the old
        // definition are dropped and in-flight resolutions detect the generation change.
        invalidateVaultSecretCacheForVaultId(id);
    }

    /**
     * Checks a possibly unsaved draft definition and tries one remote reference against it without
     * persisting anything. When a vault with the given id already exists, the draft may not change
     * its id or type, and it inherits the stored sensitive fields. The probe secret is built in
     * memory with the trimmed reference, so it passes the same regex and binding checks as a real
     * binding before the provider tests it.
     */
    public SecretTestResult testVault(
            AuthCtx authCtx,
            String id,
            DKUVaultDefinition draftVault,
            String remoteSecretRef) throws Exception {
        if (draftVault == null) {
            throw new MalformedRequestException("Missing request body");
        }
        if (StringUtils.isBlank(draftVault.getId())) {
            throw new MalformedRequestException("Vault id is mandatory");
        }
        if (draftVault.getType() == null) {
            throw new MalformedRequestException("Vault type is mandatory");
        }
        validateVaultIdFormat(draftVault.getId());
        validateAllowedRemoteSecretRefRegex(draftVault);
        validateCacheSettings(draftVault);
        if (StringUtils.isBlank(remoteSecretRef)) {
            throw new MalformedRequestException("Remote secret identifier is mandatory");
        }

        draftVault.setPermissionItems(normalizePermissionItems(draftVault.getPermissionItems()));

        DKUVaultDefinition originalVault = getVaultOrNull(id);
        if (originalVault != null) {
            assertImmutableFields(originalVault, draftVault);
            draftVault.reuseStoredSensitiveFieldsFrom(originalVault);
        }

        DKUVaultProvider<DKUVaultDefinition> provider = DKUVaultProviderLookup.getProvider(providers, draftVault.getType());
        provider.validateVaultDefinition(draftVault);

        DKUSecret secret = new DKUSecret();
        secret.setType(DKUSecretType.VAULT);
        secret.setVaultId(id);
        // Trimmed before the regex check, so surrounding whitespace cannot make a full-match regex
        // reject an otherwise valid reference.
        secret.setRemoteSecretRef(remoteSecretRef.trim());

        validateRegex(draftVault, secret.getRemoteSecretRef());
        provider.validateSecretBinding(draftVault, secret);
        return provider.testSecret(draftVault, secret, provider.getProxySettings());
    }

    /**
     * Refuses deletion while any secret is still bound to the vault, then invalidates its cache
     * once the transaction is closed.
     */
    public void deleteVault(String id, HttpServletRequest req, CallerContext callerContext) throws Exception {
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            getExistingVaultOrThrow(id);
            throwIfVaultIsStillReferenced(id);
            vaultsDAO.delete(id);
            t.commit("Delete vault '" + id + "'");
        }
        invalidateVaultSecretCacheForVaultId(id);
    }

    public void deleteVaults(List<String> ids, HttpServletRequest req, CallerContext callerContext) throws Exception {
        // Null input becomes empty; blank ids are dropped, the rest are trimmed and deduplicated.
        // For example, [" a", "a", ""] becomes ["a"], and an input that ends up empty is rejected.
        List<String> normalizedIds = ids == null
                ? List.of()
                : ids.stream()
                        .filter(StringUtils::isNotBlank)
                        .map(String::trim)
                        .distinct()
                        .toList();
        if (normalizedIds.isEmpty()) {
            throw new MalformedRequestException("At least one vault id is required");
        }

        // Three separate passes make every existence check and every reference check run before
        // any delete. If any check throws, no vault is deleted and commit is never reached.
        try (RWTransaction t = beginWriteTransaction(req, callerContext)) {
            for (String id : normalizedIds) {
                getExistingVaultOrThrow(id);
            }
            for (String id : normalizedIds) {
                throwIfVaultIsStillReferenced(id);
            }
            for (String id : normalizedIds) {
                vaultsDAO.delete(id);
            }
            t.commit("Delete vaults " + normalizedIds);
        }
        for (String id : normalizedIds) {
            invalidateVaultSecretCacheForVaultId(id);
        }
    }

    /**
     * Returns the sorted refs of every secret bound to this vault; a missing vault raises
     * NotFoundException.
     */
    public List<String> listReferencingSecretRefs(String vaultId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            getExistingVaultOrThrow(vaultId);
            return collectReferencingSecretRefs(vaultId);
        }
    }

    /**
     * Secrets of other types pass without checks. For vault secrets, this requires an existing
     * vault, the caller's USE privilege and a regex match before the provider validates the
     * binding. retrieveOrBeginRead joins a transaction the caller already holds.
     */
    public void validateVaultSecretBinding(AuthCtx authCtx, DKUSecret secret) throws Exception {
        if (secret.getType() != DKUSecretType.VAULT) {
            return;
        }

        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            DKUVaultDefinition vault = getVaultForSecretBinding(authCtx, secret.getVaultId());
            validateRegex(vault, secret.getRemoteSecretRef());
            DKUVaultProvider<DKUVaultDefinition> provider = DKUVaultProviderLookup.getProvider(providers, vault.getType());
            provider.validateSecretBinding(vault, secret);
        }
    }

    /**
     * Returns only the value from resolveVaultSecretWithMetadata, including its access checks and
     * caching.
     */
    public String resolveVaultSecret(DKUSecret secret, DKUSecretAccessCtx accessCtx) throws Exception {
        return resolveVaultSecretWithMetadata(secret, accessCtx).secretValue();
    }

    /**
     * The generation is read before the vault loads, so an invalidation committed during the fetch
     * is detected afterwards. Access and regex checks run on every call, including cache hits. If
     * caching is off, the value is fetched directly. After storing a new value, a changed
     * generation removes this cache only if it is still the mapped one. Example: generation 3 is
     * read, an update commits and makes it 4, then this call stores its value; the cache it used
     * is dropped and the value is not served again.
     */
    public ResolvedSecretResult resolveVaultSecretWithMetadata(DKUSecret secret, DKUSecretAccessCtx accessCtx) throws Exception {
        if (secret == null || secret.getType() != DKUSecretType.VAULT) {
            throw new IllegalArgumentException("Expected a vault secret");
        }

        long cacheGeneration = getVaultCacheGeneration(secret.getVaultId());
        DKUVaultDefinition vault = loadVaultForResolution(secret, accessCtx);
        DKUVaultProvider<DKUVaultDefinition> provider = DKUVaultProviderLookup.getProvider(providers, vault.getType());
        ProxySettings proxySettings = provider.getProxySettings();

        Integer maxCachingMinutes = vault.getCacheSettings().getMaxCachingMinutes();
        // A null or zero maxCachingMinutes disables caching for this vault; negative values are
        // rejected when the vault is saved.
        if (maxCachingMinutes == null || maxCachingMinutes <= 0) {
            return provider.resolveSecret(vault, secret, proxySettings);
        }

        ResolvedSecretCacheKey cacheKey = buildResolvedSecretCacheKey(secret);
        Cache<ResolvedSecretCacheKey, CachedResolvedSecret> vaultCache = getOrCreateVaultCache(vault);
        CachedResolvedSecret cachedResolvedSecret = vaultCache.getIfPresent(cacheKey);
        if (cachedResolvedSecret != null) {
            return cachedResolvedSecret.resolvedSecret();
        }

        ResolvedSecretResult resolvedSecret = provider.resolveSecret(vault, secret, proxySettings);
        // Stores the local secret's ref next to the value so
        // invalidateVaultSecretCacheForSecretRef can find entries by local secret.
        vaultCache.put(cacheKey, new CachedResolvedSecret(resolvedSecret, secret.getRef()));
        if (getVaultCacheGeneration(vault.getId()) != cacheGeneration) {
            // The two-argument remove detaches this cache only while it is still the mapped one.
            // If invalidation already removed it, the call does nothing and a newer cache stays in
            // place.
            resolvedVaultSecretsCachesByVaultId.remove(vault.getId(), vaultCache);
        }
        return resolvedSecret;
    }

    /**
     * Runs the same access and regex checks as resolution, but always calls the provider and never
     * touches the cache.
     */
    public SecretTestResult testVaultSecret(DKUSecret secret, DKUSecretAccessCtx accessCtx) throws Exception {
        if (secret == null || secret.getType() != DKUSecretType.VAULT) {
            throw new IllegalArgumentException("Expected a VAULT secret");
        }

        DKUVaultDefinition vault = loadVaultForResolution(secret, accessCtx);
        DKUVaultProvider<DKUVaultDefinition> provider = DKUVaultProviderLookup.getProvider(providers, vault.getType());
        return provider.testSecret(vault, secret, provider.getProxySettings());
    }

    /**
     * Drops every permission item whose user equals the login. A null permission list counts as
     * empty, and a vault is saved only when at least one item was removed.
     */
    public void removeUserAccess(String login) throws IOException {
        if (StringUtils.isBlank(login)) {
            return;
        }
        for (DKUVaultDefinition vault : vaultsDAO.getVaults()) {
            List<DKUVaultPermissionItem> permissionItems = vault.getPermissionItems() == null ? new ArrayList<>() : vault.getPermissionItems();
            List<DKUVaultPermissionItem> remainingPermissions = permissionItems.stream()
                    .filter(permissionItem -> !login.equals(permissionItem.user))
                    .toList();
            // A size difference shows that the filter removed something, so unchanged vaults are
            // not written.
            if (remainingPermissions.size() != permissionItems.size()) {
                vault.setPermissionItems(new ArrayList<>(remainingPermissions));
                vaultsDAO.save(vault);
            }
        }
    }

    /**
     * Same as removeUserAccess but matches the group field, so user items with the same name are
     * kept.
     */
    public void removeGroupAccess(String groupName) throws IOException {
        if (StringUtils.isBlank(groupName)) {
            return;
        }
        for (DKUVaultDefinition vault : vaultsDAO.getVaults()) {
            List<DKUVaultPermissionItem> permissionItems = vault.getPermissionItems() == null ? new ArrayList<>() : vault.getPermissionItems();
            List<DKUVaultPermissionItem> remainingPermissions = permissionItems.stream()
                    .filter(permissionItem -> !groupName.equals(permissionItem.group))
                    .toList();
            if (remainingPermissions.size() != permissionItems.size()) {
                vault.setPermissionItems(new ArrayList<>(remainingPermissions));
                vaultsDAO.save(vault);
            }
        }
    }

    /**
     * Scans every vault cache and drops entries whose stored local secret ref matches. Unlike
     * invalidation by vault id, this keeps the caches and leaves generations unchanged.
     */
    public void invalidateVaultSecretCacheForSecretRef(String secretRef) {
        if (StringUtils.isBlank(secretRef)) {
            return;
        }
        for (Cache<ResolvedSecretCacheKey, CachedResolvedSecret> vaultCache : resolvedVaultSecretsCachesByVaultId.values()) {
            List<ResolvedSecretCacheKey> keysToInvalidate = vaultCache.asMap().entrySet().stream()
                    .filter(entry -> secretRef.equals(entry.getValue().secretRef()))
                    .map(Map.Entry::getKey)
                    .toList();
            if (!keysToInvalidate.isEmpty()) {
                vaultCache.invalidateAll(keysToInvalidate);
            }
        }
    }

    /**
     * Merge starts an absent counter at 1 and otherwise adds 1, so 0 becomes 1 and 1 becomes 2.
     * The bump comes before removal so an in-flight resolution sees the change. The detached cache
     * is cleared because a caller may still hold a reference to it.
     */
    public void invalidateVaultSecretCacheForVaultId(String vaultId) {
        if (StringUtils.isBlank(vaultId)) {
            return;
        }
        vaultCacheGenerationsByVaultId.merge(vaultId, 1L, Long::sum);
        Cache<ResolvedSecretCacheKey, CachedResolvedSecret> removedCache = resolvedVaultSecretsCachesByVaultId.remove(vaultId);
        if (removedCache != null) {
            removedCache.invalidateAll();
        }
    }

    /**
     * A null vault id reads as generation 0.
     */
    private long getVaultCacheGeneration(String vaultId) {
        return vaultId == null ? 0L : vaultCacheGenerationsByVaultId.getOrDefault(vaultId, 0L);
    }

    private RWTransaction beginWriteTransaction(HttpServletRequest req, CallerContext callerContext) throws Exception {
        return callerContext == CallerContext.UI
                ? transactionService.beginWriteForUI(req)
                : transactionService.beginWriteForAPI(req);
    }

    /**
     * Callers reject blank ids first, so the id is non-null here. The length limit is checked
     * before the pattern.
     */
    private void validateVaultIdFormat(String vaultId) throws MalformedRequestException {
        if (vaultId.length() > MAX_VAULT_ID_LENGTH) {
            throw new MalformedRequestException("Vault id must be at most " + MAX_VAULT_ID_LENGTH + " characters long");
        }
        if (!VAULT_ID_PATTERN.matcher(vaultId).matches()) {
            throw new MalformedRequestException("Vault id must match [a-z0-9_-]+");
        }
    }

    /**
     * Every item must name exactly one principal: both or neither set is rejected. Items for the
     * same principal merge, with use ORed, in first-appearance order. The "user:" and "group:"
     * prefixes keep a user and a group with the same name apart. Example: {user a, false}, {user
     * a, true}, {group a, false} gives {user a, true} and {group a, false}. Names are not trimmed,
     * so "a" and " a" stay separate.
     */
    private List<DKUVaultPermissionItem> normalizePermissionItems(List<DKUVaultPermissionItem> permissionItems) throws MalformedRequestException {
        LinkedHashMap<String, DKUVaultPermissionItem> normalizedItems = new LinkedHashMap<>();
        if (permissionItems == null) {
            return new ArrayList<>();
        }

        for (DKUVaultPermissionItem permissionItem : permissionItems) {
            boolean hasUser = !StringUtils.isBlank(permissionItem.user);
            boolean hasGroup = !StringUtils.isBlank(permissionItem.group);
            if (hasUser == hasGroup) {
                throw new MalformedRequestException("Each vault permission item must target exactly one principal");
            }

            String principalKey = hasUser ? "user:" + permissionItem.user : "group:" + permissionItem.group;
            // Each merged entry is a newly built item, so later changes to use do not alter the
            // request's own objects.
            DKUVaultPermissionItem normalized = normalizedItems.computeIfAbsent(principalKey, ignored -> {
                DKUVaultPermissionItem item = new DKUVaultPermissionItem();
                item.user = hasUser ? permissionItem.user : null;
                item.group = hasGroup ? permissionItem.group : null;
                return item;
            });
            normalized.use |= permissionItem.use;
        }

        return new ArrayList<>(normalizedItems.values());
    }

    private DKUVaultDefinition getExistingVaultOrThrow(String id) throws IOException {
        DKUVaultDefinition vault = vaultsDAO.getOrNull(id);
        if (vault == null) {
            throw new NotFoundException("Vault '" + id + "' doesn't exist");
        }
        return vault;
    }

    /**
     * Ids are compared with equals and types by identity.
     */
    private void assertImmutableFields(DKUVaultDefinition originalVault, DKUVaultDefinition updatedVault) {
        if (!originalVault.getId().equals(updatedVault.getId())) {
            throw new IllegalArgumentException("Vault id is immutable");
        }
        if (originalVault.getType() != updatedVault.getType()) {
            throw new IllegalArgumentException("Vault type is immutable");
        }
    }

    private List<String> collectReferencingSecretRefs(String vaultId) throws IOException {
        List<String> referencingSecretRefs = new ArrayList<>();
        // Scans every stored secret; the result is sorted so listings and error messages have a
        // stable order.
        for (DKUSecret secret : secretsDAO.getSecretsUnsafe()) {
            if (secret.getType() == DKUSecretType.VAULT && vaultId.equals(secret.getVaultId())) {
                referencingSecretRefs.add(secret.getRef());
            }
        }
        Collections.sort(referencingSecretRefs);
        return referencingSecretRefs;
    }

    private void throwIfVaultIsStillReferenced(String vaultId) throws Exception {
        List<String> referencingSecretRefs = collectReferencingSecretRefs(vaultId);
        if (referencingSecretRefs.isEmpty()) {
            return;
        }

        // The message shows at most five refs and adds ", ..." if more exist; the payload always
        // carries the full list. With 7 refs the message reads "(7): r1, r2, r3, r4, r5, ...".
        List<String> displayedReferencingSecretRefs = referencingSecretRefs.subList(0, Math.min(5, referencingSecretRefs.size()));
        CodedException exception = new CodedException(
                SecretManagerCodes.ERR_SECRET_MANAGER_VAULT_STILL_REFERENCED,
                "Vault '" + vaultId + "' is still referenced by secrets (" + referencingSecretRefs.size() + "): "
                        + String.join(", ", displayedReferencingSecretRefs)
                        + (referencingSecretRefs.size() > displayedReferencingSecretRefs.size() ? ", ..." : ""));

        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("vaultId", vaultId);
        payload.put("referencingSecretRefs", referencingSecretRefs);
        exception.payload = payload;
        throw exception;
    }

    /**
     * Only a user item naming the creator counts; group membership does not. The first matching
     * item gets use set to true, otherwise a USE item for the creator is appended. The list is
     * copied before it is changed.
     */
    private void ensureExplicitCreatorUse(DKUVaultDefinition vault, String creatorIdentifier) {
        List<DKUVaultPermissionItem> normalizedPermissionItems = new ArrayList<>(vault.getPermissionItems() == null ? List.of() : vault.getPermissionItems());
        boolean updated = false;
        for (DKUVaultPermissionItem permissionItem : normalizedPermissionItems) {
            if (creatorIdentifier.equals(permissionItem.user)) {
                permissionItem.use = true;
                updated = true;
                break;
            }
        }
        if (!updated) {
            normalizedPermissionItems.add(DKUVaultPermissionItem.ofUseForUser(creatorIdentifier));
        }
        vault.setPermissionItems(normalizedPermissionItems);
    }

    private void encryptSensitiveFields(DKUVaultDefinition vault, AuthCtx authCtx) {
        // The access context names the field "VAULT_" plus the vault id, so each vault's sensitive
        // fields are encrypted under their own field name.
        DKUSecretAccessCtx secretAccessCtx = DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .category(DKUSecretAccessCtx.Category.SECRET_MANAGER)
                .field("VAULT_" + vault.getId())
                .build();
        DKUVaultProvider<DKUVaultDefinition> provider = DKUVaultProviderLookup.getProvider(providers, vault.getType());
        provider.encryptSensitiveFields(vault, secretAccessCtx);
    }

    /**
     * A blank allowed regex permits any reference. Otherwise the reference must be non-blank and
     * match in full. Example: with regex "prod/.*", "prod/db" passes while "dev/db" and a blank
     * reference fail. The pattern is compiled again on each call.
     */
    private void validateRegex(DKUVaultDefinition vault, String remoteSecretRef) {
        if (StringUtils.isBlank(vault.getAllowedRemoteSecretRefRegex())) {
            return;
        }
        if (!StringUtils.isBlank(remoteSecretRef) && Pattern.compile(vault.getAllowedRemoteSecretRefRegex()).matcher(remoteSecretRef).matches()) {
            return;
        }
        throw new IllegalArgumentException(String.format(
                "The remote secret identifier '%s' does not match the allowed regex '%s' configured on this vault.",
                StringUtils.defaultString(remoteSecretRef), vault.getAllowedRemoteSecretRefRegex()));
    }

    /**
     * Only the syntax is checked here, which keeps a badly formed regex from reaching
     * validateRegex, where it would fail when compiled during resolution or binding.
     */
    private void validateAllowedRemoteSecretRefRegex(DKUVaultDefinition vault) throws MalformedRequestException {
        if (vault == null || StringUtils.isBlank(vault.getAllowedRemoteSecretRefRegex())) {
            return;
        }
        try {
            Pattern.compile(vault.getAllowedRemoteSecretRefRegex());
        } catch (PatternSyntaxException e) {
            throw new MalformedRequestException("allowedRemoteSecretRefRegex is not a valid regex", e);
        }
    }

    /**
     * Zero and null are allowed and both turn caching off during resolution; only negative values
     * are rejected.
     */
    private void validateCacheSettings(DKUVaultDefinition vault) throws MalformedRequestException {
        if (vault == null) {
            return;
        }
        Integer maxCachingMinutes = vault.getCacheSettings().getMaxCachingMinutes();
        if (maxCachingMinutes != null && maxCachingMinutes < 0) {
            throw new MalformedRequestException("cacheSettings.maxCachingMinutes must be greater than or equal to 0");
        }
    }

    /**
     * A null access context passes a null AuthCtx to the permission check, and permissionService
     * decides the outcome.
     */
    private DKUVaultDefinition loadVaultForResolution(DKUSecret secret, DKUSecretAccessCtx accessCtx) throws Exception {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            DKUVaultDefinition vault = getVaultForSecretBinding(accessCtx == null ? null : accessCtx.authCtx(), secret.getVaultId());
            validateRegex(vault, secret.getRemoteSecretRef());
            return vault;
        }
    }

    /**
     * A missing vault raises NotFoundException, while a missing USE privilege raises
     * UnauthorizedException with the "not-vault-use-access" code.
     */
    private DKUVaultDefinition getVaultForSecretBinding(AuthCtx authCtx, String vaultId) throws Exception {
        DKUVaultDefinition vault = vaultsDAO.getOrNull(vaultId);
        if (vault == null) {
            throw new NotFoundException("Vault '" + vaultId + "' doesn't exist");
        }
        if (!permissionService.hasVaultUsePrivilege(authCtx, vault)) {
            throw new UnauthorizedException(
                    "You are not authorized to use vault '" + vaultId + "'. Using a vault-backed secret requires both secret access and vault USE permission.",
                    "not-vault-use-access");
        }
        return vault;
    }

    // Cache is bounded by entry count plus a per-vault TTL defined by cacheSettings.maxCachingMinutes.
    private Cache<ResolvedSecretCacheKey, CachedResolvedSecret> getOrCreateVaultCache(DKUVaultDefinition vault) {
        // The TTL is taken from the definition that creates the cache; later changes to
        // maxCachingMinutes apply only after invalidation removes it.
        // ConcurrentHashMap.computeIfAbsent gives concurrent callers the same cache.
        return resolvedVaultSecretsCachesByVaultId.computeIfAbsent(vault.getId(), ignored -> CacheBuilder.newBuilder()
                .maximumSize(MAX_CACHED_RESOLVED_SECRETS)
                .expireAfterWrite(vault.getCacheSettings().getMaxCachingMinutes(), TimeUnit.MINUTES)
                .build());
    }

    private ResolvedSecretCacheKey buildResolvedSecretCacheKey(DKUSecret secret) {
        // For example, null, "" or "  " all map to "<latest>", while "v2" is kept as is.
        String requestedRemoteSecretVersion = StringUtils.isBlank(secret.getRemoteSecretVersion())
                ? LATEST_REMOTE_SECRET_VERSION
                : secret.getRemoteSecretVersion();
        return new ResolvedSecretCacheKey(
                secret.getRemoteSecretRef(),
                requestedRemoteSecretVersion);
    }

    /**
     * secretRef is the local secret's ref, kept beside the value so that entries can be
     * invalidated by local secret even though the key is built from the remote reference.
     */
    private record CachedResolvedSecret(
            ResolvedSecretResult resolvedSecret,
            String secretRef) {
    }
}
