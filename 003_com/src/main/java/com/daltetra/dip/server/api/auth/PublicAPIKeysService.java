/*
 * Manages public API keys of three persisted kinds (global, per-project and personal) plus
 * short-lived in-memory keys, and answers lookups by secret or by id. Persisted keys live in JSON
 * lists read and written through the transaction bound to the current thread, and every create,
 * update or delete rewrites the whole list. After the write, the shared lookup cache is dropped
 * and rebuilt and, unless standalone, a change event is published after the transaction. The cache
 * is a map of LookupKey triples to keys, rebuilt lazily by fillCacheIfNeeded, which also compares
 * the global and personal files' modification times to catch writes it did not make. In-memory
 * keys sit in a separate map that is never written to disk, and an unexpired one is handed out
 * again when owner and permissions match. The cache and the in-memory map are read and changed
 * from synchronized methods of this service.
 */
package com.daltetra.dip.server.api.auth;

import static com.daltetra.dip.server.notifications.backend.PublicAPIKeyChangedEvent.ActionType.CREATED;
import static com.daltetra.dip.server.notifications.backend.PublicAPIKeyChangedEvent.ActionType.DELETED;
import static com.daltetra.dip.server.notifications.backend.PublicAPIKeyChangedEvent.ActionType.EDITED;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.codahale.metrics.Gauge;
import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey.LocalDatasetPrivilege;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.PublicAPIKeyChangedEvent;
import com.daltetra.dip.server.services.IProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.google.common.base.Preconditions;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublicAPIKeysService {
    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000, which fits in int arithmetic before
     * widening to long. Multiplying it by a day count gives an offset to add to epoch-millisecond
     * times.
     */
    private static final long DAY_IN_MILLIS = 24 * 3600 * 1000;

    /**
     * Used by init to subscribe to project events, and by every write path to publish
     * PublicAPIKeyChangedEvent after the transaction.
     */
    @Autowired
    private PubSubService pubSub;

    /**
     * Provides project keys for cache filling and lifetime updates, and the project permission
     * checks for the dataset permission methods.
     */
    @Autowired
    private IProjectsService projectsService;

    /**
     * Used by the event listener to open its own read transaction, so fillCacheIfNeeded can
     * retrieve one from TransactionContext.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Lists a project's datasets to build the per-dataset permission rows.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * checkGroups resolves group names through it before a global key with groups is written.
     */
    @Autowired
    private UsersDAO usersDAO;

    /**
     * Lookups build fresh instances and expect them to match stored ones, so equality must be by
     * field values. Entries use three shapes: (null, null, id) for any key by id, (projectKey,
     * null, id) for project keys by project and id, and (null, secret, null) for lookup by secret.
     */
    private static class LookupKey extends ImmutableValueObject {
        final String projectKey;
        final String key;
        final String id;

        LookupKey(String projectKey, String key, String id) {
            this.projectKey = projectKey;
            this.key = key;
            this.id = id;
        }
    }

    /**
     * Transient keys from getInMemoryAPIKey, each stored twice, under (null, null, id) and (null,
     * secret, null). This is why values() is passed through distinct() and the metrics gauge
     * halves the size. They are never persisted and never enter cachedKeys.
     */
    private final Map<LookupKey, LegacyGlobalScopePublicAPIKey> inMemoryKeys = new HashMap<>();

    /**
     * Lookup cache for persisted keys. A null value means it is not built, or a global or personal
     * file failed to load, and fillCacheIfNeeded rebuilds it. Filling indexes keys by id. Secret
     * entries are added on create, or after the first successful scan in getKeyFromCache.
     */
    private Map<LookupKey, PublicAPIKey> cachedKeys; 
    public static final String GLOBAL_FILENAME = "public-apikeys.json"; 
    public static final String PERSONAL_FILENAME = "personal-apikeys.json"; 
    /**
     * Last-modified times of the global and personal files as of the last cache reset, compared in
     * haveFilesBeenModified. Both start at 0. Project files have no timestamp here.
     */
    private long globalFileTs;
    private long personalFileTs;

    /** Brutal cache invalidate by setting the cache map to null */
    private synchronized void dropCache() {
        cachedKeys = null;
    }

    /** Add a key to the cache */
    private synchronized void putInCache(PublicAPIKey key) {
        // Every key is indexed by id alone. Project keys are also indexed together with their
        // project key, so getKeyById finds them with or without a project. The map must already
        // exist when this is called.
        cachedKeys.put(new LookupKey(null, null, key.id), key);
        if (key instanceof ProjectScopePublicAPIKey) {
            cachedKeys.put(new LookupKey(((ProjectScopePublicAPIKey)key).projectKey, null, key.id), key);
        }
        
    }

    /** Make sure the cache is fully initialized */
    private synchronized void fillCacheIfNeeded() throws IOException {
        // Standalone mode skips loading entirely. With cachedKeys still null, getKey and
        // getKeyById log a warning and return null for persisted keys.
        if (standalone) return;

        // A changed timestamp on the global or personal file forces a rebuild. The new timestamps
        // are recorded at once, so the next call does not rebuild again. Project file changes
        // reach the cache through the listener registered in init, or through this service's own
        // writes.
        if (haveFilesBeenModified()) {
            logger.warn("Invalidating API keys cache");
            cachedKeys = null;
            resetRefTs();
        }

        if (cachedKeys != null) return;
        // Requires a read transaction bound to the current thread. The listener in init opens one
        // for this purpose.
        TransactionRef tr = TransactionContext.retrieveRead();
        cachedKeys = new HashMap<>();
        // Each project's apikeys.json is loaded, and every key's projectKey is set from the
        // project being read before caching. A project that fails to load is logged and skipped,
        // and the rest of the cache stays usable.
        for(String spProjectKey : projectsService.listKeys()) {
            try {
                RelFile rf = apiKeysFile(spProjectKey);
                if (tr.isFile(rf)) {
                    ProjectScopePublicAPIKey.KeyList list = tr.readObject(rf, ProjectScopePublicAPIKey.KeyList.class);
                    for (ProjectScopePublicAPIKey key : list) {
                        key.projectKey = spProjectKey;
                        putInCache(key);
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to read project keys for " + spProjectKey, e);
            }
        }
        // Unlike project files, a failure on the global or personal file drops the whole cache.
        // Lookups then return null until a later call rebuilds it successfully.
        try {
            RelFile rf = RelFile.global(GLOBAL_FILENAME);
            if (tr.exists(rf)) {
                AbstractGlobalScopePublicAPIKey.KeyList list = tr.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
                for (AbstractGlobalScopePublicAPIKey key : list) {
                    putInCache(key);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to read global keys", e);
            dropCache();
        }
        try {
            RelFile rf = RelFile.global(PERSONAL_FILENAME);
            if (tr.exists(rf)) {
                PersonalPublicAPIKey.ListFile list = tr.readObject(rf, PersonalPublicAPIKey.ListFile.class);
                for (PersonalPublicAPIKey key : list.keys) {
                    putInCache(key);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to read global keys", e);
            dropCache();
        }
        // The map can be null here after a failed global or personal read.
        if (cachedKeys != null) {
            logger.info("Put in cache " + cachedKeys.size() + " entries");
        }
    }

    /** Checks if the key files on the filesystem have changed (to invalidate the cache within the node) */
    private boolean haveFilesBeenModified() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile globalrf = RelFile.global(GLOBAL_FILENAME);
        // A missing file never counts as modified, and its stored timestamp is left unchanged.
        // Since timestamps start at 0, the first check on an existing file with a nonzero time
        // returns true and triggers the initial reset.
        if (tr.isFile(globalrf) && tr.getLastModified(globalrf) != globalFileTs) return true;
        RelFile personalrf = RelFile.global(PERSONAL_FILENAME);
        return (tr.isFile(personalrf) && tr.getLastModified(personalrf) != personalFileTs);
    }

    /** pick new ref timestamps */
    private void resetRefTs() throws IOException {
        // A timestamp is updated only for a file that exists, matching the existence checks in
        // haveFilesBeenModified.
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile globalrf = RelFile.global(GLOBAL_FILENAME);
        if (tr.isFile(globalrf)) globalFileTs = tr.getLastModified(globalrf);
        RelFile personalrf = RelFile.global(PERSONAL_FILENAME);
        if (tr.isFile(personalrf)) personalFileTs = tr.getLastModified(personalrf);
    }

    // invalidate on project changes
    @PostConstruct
    public void init() {
        logger.debug("Init API keys service");
        // One listener serves all four project events. It opens its own read transaction, drops
        // the cache and rebuilds it at once, so key files of created, deleted, activated or
        // refreshed projects are reflected. A rebuild failure is only logged.
        DSSEventListener<?> listener = new DSSEventListener<DSSEvent>() {
            @Override
            public void on(DSSEvent evt) {
                try (Transaction t = transactionService.beginRead()) {
                    dropCache();
                    try {
                        fillCacheIfNeeded();
                    } catch (IOException e) {
                        logger.warn("Failed to fill cache ...", e);
                    }
                }
            }
        };
        pubSub.subscribe("project-created", listener);
        pubSub.subscribe("project-deleted", listener);
        pubSub.subscribe("project-bundle-activated", listener);
        pubSub.subscribe("project-refreshed", listener);
        // Reports the number of in-memory keys. Each key occupies two map entries (by id and by
        // secret), so 6 entries means 3 keys. The gauge locks the service because the map is a
        // plain HashMap that synchronized methods modify.
        DSSMetrics.registry().register("dku.apikeys.inMemoryKeys.total", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                synchronized (PublicAPIKeysService.this) {
                    return inMemoryKeys.size() / 2;
                }
            }
        });
        logger.debug("Done init API keys service");
    }

    /**
     * Reads the global file directly, bypassing the cache. When hashed keys are in use, secrets
     * are redacted before returning, because the stored values are hashes. Managed keys are left
     * out of the result.
     */
    public synchronized List<AbstractGlobalScopePublicAPIKey> listGlobalAPIKeys() throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();
        AbstractGlobalScopePublicAPIKey.KeyList keys = tr.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        if (ApiKeyUtils.useHashedApiKeys()) {
            keys.forEach(APIKeyBase::redactKeySecret);
        }
        return keys.stream().filter(key -> !key.isManagedKey()).collect(Collectors.toList());
    }

    /**
     * Only keys with groups are checked. Each group name goes through getGroupMandatory before
     * anything is written, so a failure there stops the create or update.
     */
    private void checkGroups(AbstractGlobalScopePublicAPIKey key) throws IOException {
        if (key instanceof GlobalScopePublicAPIKeyWithGroups newGlobalKey) {
            for(String group : newGlobalKey.getGroups()) {
                usersDAO.getGroupMandatory(group);
            }
        }
    }

    public synchronized AbstractGlobalScopePublicAPIKey createGlobalAPIKey(AbstractGlobalScopePublicAPIKey newKey) throws IOException {
        checkGroups(newKey);

        // The id is always regenerated, and createdOn and managedKey are overwritten whatever the
        // caller sent. A caller-supplied secret is kept, and a blank one is replaced with a
        // generated secret.
        newKey.id = SecretKeyGenerator.generate(16);
        if (isBlank(newKey.key)) {
            newKey.key = ApiKeyUtils.generateApiKeySecret();
        }
        newKey.createdOn = new Date().getTime();
        newKey.managedKey = false;
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // The persisted copy gets the hashed secret when hashing is enabled. newKey, which is
        // returned to the caller, keeps the clear secret.
        AbstractGlobalScopePublicAPIKey keyCopy = newKey.deepCopy();
        keyCopy.key = ApiKeyUtils.hashIfNecessary(keyCopy.key);
        // expiresOn is derived from expiry in days, and 0 means no expiry. Example: createdOn
        // 1,000,000 and expiry 2 give 1,000,000 + 2 × 86,400,000 = 173,800,000. Only the persisted
        // copy gets this value.
        keyCopy.expiresOn = (keyCopy.expiry > 0) ? (keyCopy.createdOn + keyCopy.expiry * DAY_IN_MILLIS) : 0;
        AbstractGlobalScopePublicAPIKey.KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        list.add(keyCopy);
        t.writeObject(rf, list);
        // Rebuilding after the write puts the new key into the id index.
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            // The stored copy is also indexed under the clear secret. The first getKey with that
            // secret is then a direct hit, without a scan comparing against hashes.
            cachedKeys.put(new LookupKey(null, newKey.key, null), keyCopy);
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(newKey.label, null, CREATED, t.getUser().getAssociatedDSSUserOrIdentifier()));
        }
        return newKey;
    }

    /**
     * Redacts the secret when hashing is on, since the stored value is then a hash. With hashing
     * off, the stored plain secret is returned.
     */
    public AbstractGlobalScopePublicAPIKey getGlobalAPIKeyById(String keyId) throws IOException {
        return getGlobalAPIKeyByIdInternal(keyId, !ApiKeyUtils.useHashedApiKeys());
    }

    /**
     * Always returns the stored secret value, which is a hash when hashing is enabled.
     */
    public AbstractGlobalScopePublicAPIKey getGlobalAPIKeyByIdWithSecret(String keyId) throws IOException {
        return getGlobalAPIKeyByIdInternal(keyId, true);
    }

    /**
     * Scans the global file rather than the cache, and the first id match wins. Redaction changes
     * only the object just read, which is not written back. If no id matches, the method fails
     * with the ErrorContext.iae error.
     */
    private synchronized AbstractGlobalScopePublicAPIKey getGlobalAPIKeyByIdInternal(String keyId, boolean withSecret) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        TransactionRef t = TransactionContext.retrieveRead();
        AbstractGlobalScopePublicAPIKey.KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        for (AbstractGlobalScopePublicAPIKey key : list) {
            if (key.id.equals(keyId)) {
                if (!withSecret) key.redactKeySecret();
                return key;
            }
        }
        throw ErrorContext.iae("Key not found");
    }

    /**
     * Compares the supplied secret with each stored value through ApiKeyUtils.compareKeySecret,
     * and returns the first match from the file. The secret is redacted when hashing is on.
     */
    public synchronized AbstractGlobalScopePublicAPIKey getGlobalAPIKeyFromKey(String keyKey) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        TransactionRef t = TransactionContext.retrieveRead();
        AbstractGlobalScopePublicAPIKey.KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        for (AbstractGlobalScopePublicAPIKey key : list) {
            if (ApiKeyUtils.compareKeySecret(keyKey, key.getKey())) {
                if (ApiKeyUtils.useHashedApiKeys()) key.redactKeySecret();
                return  key;
            }
        }
        throw ErrorContext.iae("Key not found");
    }

    public void updateGlobalAPIKeyByKey(String keyToFind, AbstractGlobalScopePublicAPIKey updatedKey) throws IOException {
        // Matches with plain equals on the stored value, unlike deletion by key, which uses
        // compareKeySecret. keyToFind must therefore be the value exactly as stored.
        updateGlobalAPIKey(updatedKey, key -> key.getKey().equals(keyToFind));
    }

    public void updateGlobalAPIKeyById(AbstractGlobalScopePublicAPIKey updatedKey) throws IOException {
        // Matches on updatedKey's own id, so that id must be set.
        updateGlobalAPIKey(updatedKey, key -> key.id.equals(updatedKey.id));
    }

    private synchronized void updateGlobalAPIKey(AbstractGlobalScopePublicAPIKey updatedKey, Predicate<AbstractGlobalScopePublicAPIKey> keyFilter) throws IOException {
        checkGroups(updatedKey);

        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AbstractGlobalScopePublicAPIKey.KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        int foundIdx = -1;
        for (int i = 0; i < list.size(); i++) {
            AbstractGlobalScopePublicAPIKey candidate = list.get(i);
            // Only the first match is updated. Turning a key with groups into a legacy key without
            // groups is refused before anything is written.
            if (!keyFilter.test(candidate)) continue;
            if (updatedKey instanceof LegacyGlobalScopePublicAPIKey && candidate instanceof GlobalScopePublicAPIKeyWithGroups) {
                throw ErrorContext.iae("Converting a global API key with groups into a global API key without groups is not allowed");
            }
            foundIdx = i;
            // The secret and the managed flag always come from the stored entry, so an update
            // cannot change them whatever the caller sends.
            updatedKey.key = candidate.key;
            updatedKey.managedKey = candidate.managedKey;
            break;
        }
        if (foundIdx == -1) throw ErrorContext.iae("Key to update not found");
        // expiresOn is recomputed from the caller's createdOn and expiry as sent. With expiry 0 it
        // becomes 0, meaning no expiry.
        updatedKey.expiresOn = (updatedKey.expiry > 0) ? (updatedKey.createdOn + updatedKey.expiry * DAY_IN_MILLIS) : 0;
        // updatedKey replaces the whole entry, so fields not set on it are not carried over from
        // the old entry, apart from key and managedKey.
        list.set(foundIdx, updatedKey);
        t.writeObject(rf, list);
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(updatedKey.label, null, EDITED, t.getUser().getAssociatedDSSUserOrIdentifier()));
        }
    }

    public AbstractGlobalScopePublicAPIKey deleteGlobalAPIKeyByKey(String keyKey) throws IOException {
        return deleteGlobalAPIKey(key -> ApiKeyUtils.compareKeySecret(keyKey, key.getKey()));
    }

    public AbstractGlobalScopePublicAPIKey deleteGlobalAPIKeyById(String keyId) throws IOException {
        return deleteGlobalAPIKey(key -> key.id.equals(keyId));
    }

    private synchronized AbstractGlobalScopePublicAPIKey deleteGlobalAPIKey(Predicate<AbstractGlobalScopePublicAPIKey> keyFilter) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AbstractGlobalScopePublicAPIKey.KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        int foundIdx = -1;
        AbstractGlobalScopePublicAPIKey foundKey = null;
        for (int i = 0; i < list.size(); i++) {
            foundKey = list.get(i);
            // Managed keys are skipped, so they cannot be deleted here, and a filter matching only
            // a managed key ends in "not found".
            if (foundKey.isManagedKey()) continue;
            if (keyFilter.test(foundKey)) {
                foundIdx = i;
                break;
            }
        }
        if (foundIdx == -1) throw ErrorContext.iae("Key to delete not found");
        list.remove(foundIdx);
        t.writeObject(rf, list);
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(foundKey.label, null, DELETED, t.getUser().getAssociatedDSSUserOrIdentifier()));
        }
        // Returns the removed entry as stored, so its key field holds the stored secret, which may
        // be a hash.
        return foundKey;
    }

    /** Note the in-memory keys are not part of the cache */
    public synchronized List<LegacyGlobalScopePublicAPIKey> listInMemoryAPIKeys() {
        // distinct() collapses the two map entries of each key. Expired keys are hidden but not
        // removed here. Each result is a deep copy with its secret redacted, so the live keys in
        // the map keep their secrets.
        return inMemoryKeys.values()
                .stream()
                .distinct()
                .filter(key -> !ApiKeyUtils.isInMemoryKeyExpired(key))
                .map(LegacyGlobalScopePublicAPIKey::deepCopy)
                .peek(APIKeyBase::redactKeySecret)
                .collect(toList());
    }

    /** Note the in-memory keys are not part of the cache */
    public synchronized void invalidateInMemoryAPIKeys() {
        // Removes both index entries of every key. Later getKey calls with those secrets fall
        // through to the persisted cache.
        inMemoryKeys.clear();
    }

    /** Note the in-memory keys are not part of the cache */
    public synchronized LegacyGlobalScopePublicAPIKey getInMemoryAPIKey(String requestedBy, String label, String dssUserForImpersonation, UsersDAO.GroupPermissions permissions, Map<String, Cluster.PermissionItem> clusterPermissionItems, Set<String> containerConfNames, Set<String> connectionNames) {
        // Remove expired keys first
        List<LegacyGlobalScopePublicAPIKey> expiredKeys = inMemoryKeys.values()
                .stream()
                .distinct()
                .parallel()
                .filter(ApiKeyUtils::isInMemoryKeyExpired)
                .toList();
        // Both entries of each expired key are removed, by secret and by id, which keeps the
        // two-entries-per-key shape. The expired keys are collected into a list first, so the map
        // is not modified while its values are streamed.
        expiredKeys.forEach(key -> {
            inMemoryKeys.remove(new LookupKey(null, key.key, null));
            inMemoryKeys.remove(new LookupKey(null, null, key.id));
        });
        // A valid key is reused when creator, impersonated user, resolved global permissions,
        // container configurations and usable connections all match. Cluster privileges are
        // compared only if the key cannot already manage clusters. An empty requestedBy is
        // replaced by the same fixed default name used when creating below, so reuse and creation
        // agree. The live map entry is returned, secret included.
        Optional<LegacyGlobalScopePublicAPIKey> optionalPublicAPIKey = inMemoryKeys.values()
                .stream()
                .distinct()
                .parallel()
                .filter(ApiKeyUtils::isInMemoryKeyValid)
                .filter(k -> k.createdBy.equals(requestedBy.isEmpty() ? "pintercom" : requestedBy) &&
                        StringUtils.equals(k.dssUserForImpersonation, dssUserForImpersonation) &&
                        k.getGlobalPermissions().hasSameResolvedPermissionsAs(permissions) &&
                        (k.getGlobalPermissions().mayManageClusters() || k.hasSameClusterPrivilegesAs(clusterPermissionItems)) &&
                        k.hasSameContainerConfPrivilegesAs(containerConfNames) &&
                        k.hasSameFreelyUsableConnectionsAs(connectionNames))
                .findFirst();
        if (optionalPublicAPIKey.isPresent()) {
            return optionalPublicAPIKey.get();
        }
        // When no reusable key exists, a new one is built from exactly the requested permissions.
        LegacyGlobalScopePublicAPIKey newKey = new LegacyGlobalScopePublicAPIKey();
        newKey.label = label;
        newKey.createdBy = requestedBy.isEmpty() ? "pintercom" : requestedBy;
        newKey.createdOn = new Date().getTime();
        newKey.setGlobalPermissions(permissions);
        newKey.dssUserForImpersonation = dssUserForImpersonation;
        clusterPermissionItems.forEach(newKey::addClusterPrivileges);
        containerConfNames.forEach(newKey::addContainerConfPrivilege);
        connectionNames.forEach(newKey::addUsableConnection);
        // getKeyById searches this map only for ids starting with "dkuimk-". An in-memory key can
        // therefore be found by id only if its generated id has that prefix.
        newKey.id = ApiKeyUtils.generateInMemoryApiKeyId();
        newKey.key = ApiKeyUtils.generateInMemoryApiKeySecret();

        // The key is stored under both shapes that getKeyById and getKey look up: by id and by
        // secret.
        inMemoryKeys.put(new LookupKey(null, null, newKey.id), newKey);
        inMemoryKeys.put(new LookupKey(null, newKey.key, null), newKey);

        logger.info("Created new in-memory public API key: " + newKey.id + " (for " + newKey.createdBy + ")");
        // The meter counts new keys only; returning a reused key does not mark it.
        DSSMetrics.registry().meter("dku.apikeys.inMemoryKeys.created").mark();
        return newKey;
    }

    /** Note the in-memory keys are not part of the cache.
     * Global admin, no cluster, no container exec conf, no connection. */
    public synchronized LegacyGlobalScopePublicAPIKey getInMemoryAPIKey(String requestedBy, String label, String dssUserForImpersonation) {
        // Delegates with admin permissions and empty cluster, container and connection sets. All
        // such calls for the same requester and impersonated user therefore share one key while it
        // stays valid.
        return getInMemoryAPIKey(requestedBy, label, dssUserForImpersonation, new UsersDAO.GroupPermissions().withAdmin(true), Collections.emptyMap(), Collections.emptySet(), Collections.emptySet());
    }

    /** Note the in-memory keys are not part of the cache */
    public synchronized void putInMemoryAPIKeyInThePast(String keyId) {
        // Moves createdOn back one day, so the ApiKeyUtils expiry and validity checks see an older
        // key, without touching the id or secret. The key is looked up by its id entry.
        LegacyGlobalScopePublicAPIKey imk = inMemoryKeys.get(new LookupKey(null, null, keyId));
        imk.createdOn -= DAY_IN_MILLIS;
    }

    /**
     * Reads the project file directly rather than the cache, and a missing file yields an empty
     * modifiable list. projectKey is set on each entry, and secrets are returned as stored, with
     * no redaction. apiKeysFile rejects a blank projectKey.
     */
    public synchronized List<ProjectScopePublicAPIKey> listProjectAPIKeys(String projectKey) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = apiKeysFile(projectKey);
        if (!tr.isFile(rf)) return new ArrayList<>();
        ProjectScopePublicAPIKey.KeyList list = tr.readObject(rf, ProjectScopePublicAPIKey.KeyList.class);
        for(ProjectScopePublicAPIKey key : list) {
            key.projectKey = projectKey;
        }
        return list;
    }

    public synchronized ProjectScopePublicAPIKey createProjectAPIKey(ProjectScopePublicAPIKey newKey) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Only admins may set an impersonated user on a new project key.
        if(!t.getUser().isAdmin() && newKey.dssUserForImpersonation != null) {
            throw new SecurityException("You may not modify impersonation user");
        }

        // Unlike global keys, any caller-supplied secret is replaced by a generated one.
        newKey.id = SecretKeyGenerator.generate(16);
        newKey.key = ApiKeyUtils.generateApiKeySecret();
        newKey.createdOn = new Date().getTime();
        // Expiry comes from the global lifetime setting, not from the key. A 30-day lifetime gives
        // createdOn + 2,592,000,000 ms. With a lifetime of 0 or less, expiresOn is left as
        // received.
        long apiKeyExpiryInMillis = getApiKeysExpiryInMillis();
        if (apiKeyExpiryInMillis > 0) {
            newKey.expiresOn = newKey.createdOn + apiKeyExpiryInMillis;
        }
        List<ProjectScopePublicAPIKey> list = listProjectAPIKeys(newKey.projectKey);
        ProjectScopePublicAPIKey keyCopy = newKey.deepCopy();
        // The hash is taken from newKey's clear secret. newKey, which is returned to the caller,
        // keeps the secret in clear.
        keyCopy.key = ApiKeyUtils.hashIfNecessary(newKey.key);
        list.add(keyCopy);
        t.writeObject(apiKeysFile(newKey.projectKey), list);
        
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            // As for global keys, the stored copy is indexed under the clear secret for a direct
            // first lookup.
            cachedKeys.put(new LookupKey(null, newKey.key, null), keyCopy);
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(newKey.label, newKey.projectKey, CREATED, t.getUser().getAssociatedDSSUserOrIdentifier()));
        }
        return newKey;
    }

    public synchronized void updateProjectAPIKey(ProjectScopePublicAPIKey updatedKey) throws IOException {
        // The caller must send the stored secret value, because id and stored value together
        // identify the entry. A key object obtained from getKeyById carries that stored value.
        Preconditions.checkArgument(isNotBlank(updatedKey.key), "Empty  API key");
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile rf = apiKeysFile(updatedKey.projectKey);
        List<ProjectScopePublicAPIKey> list = listProjectAPIKeys(updatedKey.projectKey);
        int foundIdx = -1;
        ProjectScopePublicAPIKey oldKey = null;
        for (int i = 0; i < list.size(); i++) {
            ProjectScopePublicAPIKey foundKey = list.get(i);
            // Both the id and the stored key value must match
            if (foundKey.id.equals(updatedKey.id) && foundKey.getKey().equals(updatedKey.getKey())) {
                foundIdx = i;
                oldKey = foundKey;
                break;
            }
        }
        if (foundIdx == -1) throw ErrorContext.iae("Key to update not found");
        assert oldKey != null;
        // Non-admins may change other fields but not the impersonated user. StringUtils.equals
        // treats null and null as equal, so leaving it unset on both sides passes.
        if(!t.getUser().isAdmin() && !StringUtils.equals(oldKey.dssUserForImpersonation, updatedKey.dssUserForImpersonation)) {
            throw new SecurityException("You may not modify impersonation user");
        }
        // updatedKey replaces the whole entry, so fields it lacks are not carried over from the
        // stored key.
        list.set(foundIdx, updatedKey);
        t.writeObject(rf, list);
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(updatedKey.label, updatedKey.projectKey, EDITED, t.getUser().getAssociatedDSSUserOrIdentifier()));
        }
    }

    private synchronized void updateProjectAPIKeysExpiry(String projectKey) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile rf = apiKeysFile(projectKey);
        List<ProjectScopePublicAPIKey> list = listProjectAPIKeys(projectKey);
        int foundIdx = -1;
        ProjectScopePublicAPIKey oldKey = null;
        // Holds the lifetime in milliseconds, as returned by getApiKeysExpiryInMillis.
        long expiryInDays = getApiKeysExpiryInMillis();
        for (int i = 0; i < list.size(); i++) {
            ProjectScopePublicAPIKey foundKey = list.get(i);
            // Every key's expiry is recomputed from its own createdOn, and a lifetime of 0 clears
            // it. Example: a 90-day lifetime and createdOn T give T + 7,776,000,000.
            foundKey.expiresOn = expiryInDays > 0 ? foundKey.createdOn + expiryInDays : 0;
            list.set(i, foundKey);
        }
        // The cache is not refreshed here. updateApiKeysLifetime rebuilds it once, after all files
        // are rewritten.
        t.writeObject(rf, list);
        if (!standalone) {
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent("Update project API keys expiration date", projectKey, EDITED,t.getUser().getAssociatedDSSUserOrIdentifier()));
        }
    }

    public ProjectScopePublicAPIKey deleteProjectAPIKeyByKey(String projectKey, String keyKey) throws IOException {
        // Compares the supplied secret with each stored value using compareKeySecret.
        return deleteProjectAPIKey(projectKey, key -> ApiKeyUtils.compareKeySecret(keyKey, key.getKey()));
    }

    public ProjectScopePublicAPIKey deleteProjectAPIKeyById(String projectKey, String keyId) throws IOException {
        return deleteProjectAPIKey(projectKey, key -> key.id.equals(keyId));
    }

    private synchronized ProjectScopePublicAPIKey deleteProjectAPIKey(String projectKey, Predicate<ProjectScopePublicAPIKey> keyFilter) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        List<ProjectScopePublicAPIKey> list = listProjectAPIKeys(projectKey);
        int foundIdx = -1;
        ProjectScopePublicAPIKey foundKey = null;
        // Unlike global deletion, no entries are skipped, and the first match is removed.
        for (int i = 0; i < list.size(); i++) {
            foundKey = list.get(i);
            if (keyFilter.test(foundKey)) {
                foundIdx = i;
                break;
            }
        }
        if (foundIdx == -1) throw ErrorContext.iae("Key to update not found");
        list.remove(foundIdx);
        t.writeObject(apiKeysFile(projectKey), list);
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            // The event carries the projectKey that listProjectAPIKeys set on the entry.
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(foundKey.label, foundKey.projectKey, DELETED, t.getUser().getAssociatedDSSUserOrIdentifier()));
        }
        return foundKey;
    }

    public synchronized List<PersonalPublicAPIKey> listMyPersonalAPIKeys(AuthCtx ctx) throws IOException {
        // Only UI-authenticated users may list, and they see only keys whose user equals their
        // own. readObjectDefault lets a missing personal file be read without error.
        if (ctx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) throw new SecurityException("Only users may do this");
        RelFile rf = RelFile.global(PublicAPIKeysService.PERSONAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<PersonalPublicAPIKey> list = new ArrayList<>();
        for (PersonalPublicAPIKey pu : tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class).keys) {
            if (pu.user.equals(ctx.getAssociatedDSSUser())) {
                if (ApiKeyUtils.useHashedApiKeys()) pu.redactKeySecret();
                list.add(pu);
            }
        }
        return list;
    }

    public synchronized PersonalPublicAPIKey createPersonalAPIKey(AuthCtx ctx, String label, String description) throws IOException {
        // Any auth source other than a UI user is refused. The key is created for the calling
        // user, who is both creator and owner.
        switch(ctx.getAuthSource()) {
            case USER_FROM_UI:
                return createPersonalAPIKeyInternal(ctx, ctx.getAssociatedDSSUser(), label, description);
            default:
                throw new SecurityException("Only users may do this");
        }
    }

    public synchronized void updatePersonalAPIKey(String keyId, String label, String description) throws IOException {
        RelFile rf = RelFile.global(PublicAPIKeysService.PERSONAL_FILENAME);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        int foundIdx = -1;
        PersonalPublicAPIKey foundKey = null;
        for (int i = 0; i < list.keys.size(); i++) {
            PersonalPublicAPIKey apiKey = list.keys.get(i);
            if (apiKey.id.equals(keyId)) {
                foundIdx = i;
                foundKey = apiKey;
                break;
            }
        }
        if (foundIdx == -1 || foundKey == null) throw ErrorContext.iae("Key to update not found");
        // Only label and description change. The secret, owner, creation and expiry fields stay as
        // read from the file.
        foundKey.label = label;
        foundKey.description = description;
        list.keys.set(foundIdx, foundKey);
        tr.writeObject(rf, list);
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            // The event's label slot carries the key id rather than its label.
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(foundKey.id, null, EDITED, tr.getUser().getAssociatedDSSUser()));
        }
    }

    private synchronized void updatePersonalAPIKeysExpiry() throws IOException {
        RelFile rf = RelFile.global(PublicAPIKeysService.PERSONAL_FILENAME);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        int foundIdx = -1;
        PersonalPublicAPIKey foundKey = null;
        long expiryInDays = getApiKeysExpiryInMillis();
        for (int i = 0; i < list.keys.size(); i++) {
            PersonalPublicAPIKey apiKey = list.keys.get(i);
            // Recomputes each key's expiry from its createdOn using the lifetime in milliseconds,
            // and a lifetime of 0 clears it. The cache is left for updateApiKeysLifetime to
            // rebuild.
            apiKey.expiresOn = expiryInDays > 0 ? apiKey.createdOn + expiryInDays : 0;
            list.keys.set(i, apiKey);
        }
        tr.writeObject(rf, list);
        if (!standalone) {
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent("Update personal API keys expiration date", null, EDITED, tr.getUser().getAssociatedDSSUser()));
        }
    }

    public synchronized PersonalPublicAPIKey createPersonalAPIKeyInternal(AuthCtx ctx, String user, String label, String description) throws IOException {
        // Delegates with no preset secret, so a secret is generated.
        return createPersonalAPIKeyInternal(ctx, user, label, description, null);
    }

    /**
     * ctx supplies createdBy, while user becomes the owner, so the creator and the owner can
     * differ.
     */
    public synchronized PersonalPublicAPIKey createPersonalAPIKeyInternal(AuthCtx ctx, String user, String label, String description, @Nullable String secret) throws IOException {
        PersonalPublicAPIKey pu = new PersonalPublicAPIKey();
        pu.label = label;
        pu.id = SecretKeyGenerator.generate(16);
        // A non-blank secret is used as given; otherwise a new one is generated.
        if (StringUtils.isNotBlank(secret)) {
            pu.key = secret;
        } else {
            pu.key = ApiKeyUtils.generateApiKeySecret();
        }
        pu.description = description;
        pu.createdOn = new Date().getTime();
        pu.createdBy = ctx.getAssociatedDSSUser();
        pu.user = user;
        // With a positive lifetime, expiresOn = createdOn + lifetime; a 7-day lifetime gives
        // createdOn + 604,800,000. Otherwise expiresOn keeps the value of a freshly built object.
        long apiKeyExpiryInMillis = getApiKeysExpiryInMillis();
        if (apiKeyExpiryInMillis > 0) {
            pu.expiresOn = pu.createdOn + apiKeyExpiryInMillis;
        }
        // The persisted copy holds the hashed secret when hashing is enabled. pu is returned with
        // the clear secret.
        PersonalPublicAPIKey keyCopy = pu.deepCopy();
        keyCopy.key = ApiKeyUtils.hashIfNecessary(keyCopy.key);
        RelFile rf = RelFile.global(PublicAPIKeysService.PERSONAL_FILENAME);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        list.keys.add(keyCopy);
        tr.writeObject(rf, list);
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            // The stored copy is indexed under the clear secret, so the first lookup by secret is
            // direct.
            cachedKeys.put(new LookupKey(null, pu.key, null), keyCopy);
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(pu.label, null, CREATED, tr.getUser().getAssociatedDSSUser()));
        }
        return pu;
    }

    /**
     * Removes the first entry whose id matches and returns it with its secret as stored.
     */
    public synchronized PersonalPublicAPIKey deletePersonalAPIKeyById(String id) throws IOException {
        RelFile rf = RelFile.global(PublicAPIKeysService.PERSONAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = t.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        int foundIdx = -1;
        PersonalPublicAPIKey foundKey = null;
        for (int i = 0; i < list.keys.size(); i++) {
            foundKey = list.keys.get(i);
            if (foundKey.id.equals(id)) {
                foundIdx = i;
                break;
            }
        }
        if (foundIdx == -1) throw ErrorContext.iae("Key to delete not found");
        list.keys.remove(foundIdx);
        t.writeObject(rf, list);
        dropCache();
        fillCacheIfNeeded();
        if (!standalone) {
            pubSub.publishAfterTransaction(new PublicAPIKeyChangedEvent(foundKey.label, null, DELETED, t.getUser().getAssociatedDSSUser()));
        }
        return foundKey;
    }

    /** Note the in-memory keys are not part of the cache */
    public synchronized PublicAPIKey getKey(String key) throws IOException {
        // In-memory keys are checked by secret first. An expired one is ignored here, not removed,
        // and the search moves to the persisted cache. The method returns null when nothing valid
        // matches or the cache could not be built.
        LegacyGlobalScopePublicAPIKey globalScopePublicAPIKey = inMemoryKeys.get(new LookupKey(null, key, null));
        if (globalScopePublicAPIKey != null && !ApiKeyUtils.isInMemoryKeyExpired(globalScopePublicAPIKey)) {
            return globalScopePublicAPIKey;
        }

        fillCacheIfNeeded();
        if (cachedKeys == null) {
            logger.warn("No cached keys !");
            return null;
        }
        return getKeyFromCache(key);
    }

    /**
     * Works in two steps: a direct lookup under the secret entry, then a full scan comparing the
     * supplied secret with each valid key's stored value. A scan hit is stored under the supplied
     * secret, so repeated calls are direct until the cache is dropped. It needs the service lock
     * and a built cache, both of which getKey provides.
     */
    private PublicAPIKey getKeyFromCache(String key) {
        PublicAPIKey foundKey = cachedKeys.get(new LookupKey(null, key, null));
        // A direct hit on an expired key is not returned, and the scan then looks for a valid
        // match.
        if (foundKey != null && isApiKeyValid(foundKey)) {
            return foundKey;
        }
        // Else proceed with scanning the whole collection
        for (PublicAPIKey cachedKey : cachedKeys.values()) {
            // Keys with a blank stored value and expired keys are skipped during the scan.
            if (isNotBlank(cachedKey.key) && isApiKeyValid(cachedKey)
                    && ApiKeyUtils.compareKeySecret(key, cachedKey.key)) {
                // Store the key found so that the next lookup hits directly
                cachedKeys.put(new LookupKey(null, key, null), cachedKey);
                return cachedKey;
            }
        }
        return null;
    }

    /** Note the in-memory keys are not part of the cache */
    public synchronized PublicAPIKey getKeyById(String id) throws IOException {
        // Delegates with no project, so it uses the id-only entry that every persisted key has.
        return getKeyById(id, null);
    }

    /**
     * Note the in-memory keys are not part of the cache
     * with optional project-name optimization
     */
    public synchronized PublicAPIKey getKeyById(String id, String projectKey) throws IOException {
        // Ids with this prefix are searched only among in-memory keys and never fall through to
        // the cache. In-memory keys are stored with a null project, so a non-null projectKey finds
        // nothing here.
        if (id.startsWith("dkuimk-")) {
            LegacyGlobalScopePublicAPIKey globalScopePublicAPIKey = inMemoryKeys.get(new LookupKey(projectKey, null, id));
            if (globalScopePublicAPIKey != null && !ApiKeyUtils.isInMemoryKeyExpired(globalScopePublicAPIKey)) {
                return globalScopePublicAPIKey;
            } else {
                return null;
            }
        }
        fillCacheIfNeeded();
        if (cachedKeys == null) {
            logger.warn("No cached keys !");
            return null;
        }
        // With a projectKey, only that project's keys match; with null, any persisted key matches
        // by id. Expired keys count as not found.
        PublicAPIKey foundKey = cachedKeys.get(new LookupKey(projectKey, null, id));
        if (foundKey == null || !isApiKeyValid(foundKey)) {
            logger.info("API Key (id: " + id + ") not found or invalid");
            return null;
        }
        return foundKey;
    }

    /**
     * Returns every user's personal keys, read from the file and redacted when hashing is on.
     */
    public synchronized List<PersonalPublicAPIKey> getPersonalKeys() throws IOException {
        RelFile rf = RelFile.global(PublicAPIKeysService.PERSONAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<PersonalPublicAPIKey> keys = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class).keys;
        if (ApiKeyUtils.useHashedApiKeys()) {
            keys.forEach(APIKeyBase::redactKeySecret);
        }
        return keys;
    }

    public Optional<PersonalPublicAPIKey> getPersonalKeyById(String id) throws IOException {
        // Goes through getPersonalKeys, so the result is redacted in the same way.
        return getPersonalKeys().stream().filter(key -> key.id.equals(id)).findAny();
    }

    /**
     * Flattened per-dataset view of a project key's dataset privileges, with one boolean per
     * privilege type.
     */
    public static class WebAppDatasetLevelPermission {
        public String datasetName;
        public boolean readData;
        public boolean readSchema;
        public boolean readMetadata;
        public boolean writeMetadata;
        public boolean writeSchema;
    }

    public static class WebAppDatasetLevelPermissions {
        public List<WebAppDatasetLevelPermission> datasets = new ArrayList<>();
    }

    /**
     * Requires READ_CONF on the project before the key is looked up. Passing projectKey to
     * getKeyById means only a key of this project is found. Unknown, expired or non-project keys
     * end in "Bad API key".
     */
    public WebAppDatasetLevelPermissions getDatasetLevelPermissions (AuthCtx  authCtx, String projectKey,
                                                                     String apiKeyId) throws Exception {
        projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        PublicAPIKey keyObj = getKeyById(apiKeyId, projectKey);
        if (keyObj != null && keyObj instanceof ProjectScopePublicAPIKey) {
            ProjectScopePublicAPIKey pkeyObj = (ProjectScopePublicAPIKey)keyObj;

            // Inverts the key's privilege groups into a map from dataset to privileges. If a
            // dataset appears in several groups, the last one seen wins: {A}:[READ_DATA] followed
            // by {A}:[READ_SCHEMA] leaves A with only READ_SCHEMA.
            Map<String, List<DatasetLevelPrivilegeType>> map = new HashMap<>();
            for(LocalDatasetPrivilege ldp : pkeyObj.getLocalDatasetPrivileges()) {
                for(String dataset : ldp.datasets) {
                    map.put(dataset, ldp.privileges);
                }
            }
            WebAppDatasetLevelPermissions perms = new WebAppDatasetLevelPermissions();
            // There is one row per dataset that listUnsafe returns. Datasets without privileges
            // get all flags false, and privileges naming datasets not in that list produce no row.
            for(SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                WebAppDatasetLevelPermission wperm = new WebAppDatasetLevelPermission();
                wperm.datasetName = sd.name;
               List<DatasetLevelPrivilegeType> list = map.get(sd.name);
               if (list != null) {
                   wperm.readData = list.contains(DatasetLevelPrivilegeType.READ_DATA);
                   wperm.readMetadata = list.contains(DatasetLevelPrivilegeType.READ_METADATA);
                   wperm.readSchema = list.contains(DatasetLevelPrivilegeType.READ_SCHEMA);
                   wperm.writeSchema = list.contains(DatasetLevelPrivilegeType.WRITE_SCHEMA);
                   wperm.writeMetadata = list.contains(DatasetLevelPrivilegeType.WRITE_METADATA);
               }
               perms.datasets.add(wperm);
            }
            return perms;
        } else {
            throw new IllegalArgumentException("Bad API key");
        }
    }

    public void setDatasetLevelPermissions(AuthCtx authCtx, String projectKey, String apiKeyId, WebAppDatasetLevelPermissions perms) throws Exception {
        // Requires WRITE_CONF on the project. As in the read path, the key must belong to this
        // project.
        projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        PublicAPIKey keyObj = getKeyById(apiKeyId, projectKey);
        if (!(keyObj instanceof ProjectScopePublicAPIKey)) {
            throw new IllegalArgumentException("Bad project key");

        }
        ProjectScopePublicAPIKey pkeyObj = (ProjectScopePublicAPIKey)keyObj;
        // The key's privilege list is cleared and refilled with one single-dataset group per row,
        // including rows with no flags set.
        List<LocalDatasetPrivilege> allPrivs = pkeyObj.getLocalDatasetPrivileges();
        allPrivs.clear();
        for(WebAppDatasetLevelPermission wperm : perms.datasets) {
            LocalDatasetPrivilege newPriv = new LocalDatasetPrivilege();
            newPriv.datasets.add(wperm.datasetName);
            if (wperm.readData) newPriv.privileges.add(DatasetLevelPrivilegeType.READ_DATA);
            if (wperm.readMetadata) newPriv.privileges.add(DatasetLevelPrivilegeType.READ_METADATA);
            if (wperm.readSchema) newPriv.privileges.add(DatasetLevelPrivilegeType.READ_SCHEMA);
            if (wperm.writeMetadata) newPriv.privileges.add(DatasetLevelPrivilegeType.WRITE_METADATA);
            if (wperm.writeSchema) newPriv.privileges.add(DatasetLevelPrivilegeType.WRITE_SCHEMA);
            allPrivs.add(newPriv);
        }
        // The object came from the cache, so its key field holds the stored value that
        // updateProjectAPIKey matches on together with the id.
        updateProjectAPIKey(pkeyObj);

    }

    private RelFile apiKeysFile(String projectKey) {
        // A blank project key fails Guava's checkArgument with IllegalArgumentException. Otherwise
        // the path is projects/<projectKey>/apikeys.json.
        Preconditions.checkArgument(isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "apikeys.json");
    }

    private boolean isApiKeyValid(@NonNull PublicAPIKey key) {
        // An expiresOn of 0 means the key never expires. Otherwise the key is valid strictly
        // before that epoch-millisecond instant.
        return key.expiresOn == 0 || key.expiresOn > System.currentTimeMillis();
    }

    private long getApiKeysExpiryInMillis() {
        // Converts the lifetime setting from days to milliseconds. Callers apply expiry only when
        // the result is greater than 0.
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.apiKeysLifetimeDays * DAY_IN_MILLIS;
    }

    /**
     * When true, no cache is loaded and no change events are published, but key files are still
     * written.
     */
    public boolean standalone;

    /**
     * Applies the current lifetime setting to all personal keys, then to each project's keys, with
     * each step using the write transaction bound to the current thread. The cache is rebuilt once
     * at the end. Global keys are not touched; their expiry comes from their own expiry field.
     */
    public synchronized void updateApiKeysLifetime() throws Exception {
        updatePersonalAPIKeysExpiry();
        List<String> projectKeys = projectsService.listProjectKeys();
        for (String projectKey : projectKeys) {
            updateProjectAPIKeysExpiry(projectKey);
        }
        dropCache();
        fillCacheIfNeeded();
    }

    static Logger logger = Logger.getLogger("dip.services.apikeys");
}
