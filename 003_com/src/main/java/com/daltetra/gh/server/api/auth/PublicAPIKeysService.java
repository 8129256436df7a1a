/*
 * Stores public API keys in two global JSON files, one for global-scope keys and one for personal
 * keys, using the transaction currently held in TransactionContext. Callers must therefore have a
 * read or write transaction open. Lookups by key or id go through an in-memory map that merges
 * both files. That map is reloaded when the global file's last-modified time changes, and every
 * write here drops and refills it. Each write reads the whole list, changes it, writes it back and
 * refreshes the cache. Global-key changes then notify the users-mapping service when that bean
 * exists. File and cache work runs inside synchronized methods of this instance, so these
 * read-modify-write sequences run one at a time.
 */
package com.daltetra.gh.server.api.auth;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtx.AuthSource;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/*
 * Storage of public API keys
 */
@Service
public class PublicAPIKeysService {
    public static final String GLOBAL_FILENAME = "public-apikeys.json";
    public static final String PERSONAL_FILENAME = "personal-apikeys.json";
    static Logger logger = Logger.getLogger("dip.services.apikeys");

    /**
     * Last-modified time of the global file when the cache was last checked. Only the global file
     * is compared, so a personal-file change made outside this service is picked up only when a
     * write here drops the cache.
     */
    public  long mainFileTs;

    /**
     * When true, fillCacheIfNeeded reads nothing, so cache-based lookups return whatever the map
     * held before, or null.
     */
    public boolean standalone;
    
    /**
     * Maps the key string to the key, mixing both kinds. Null means not loaded yet or the last
     * load failed. Personal keys are put after global ones, so a personal key with the same string
     * replaces the global entry.
     */
    private Map<String, PublicAPIKey> cachedKeys;

    private synchronized void dropCache() {
        this.cachedKeys = null;
    }

    private synchronized void fillCacheIfNeeded() throws IOException {
        if (this.standalone) return; // no storage in standalone

        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        // A missing global file skips the timestamp check, leaving any existing cache in place.
        if (tr.isFile(rf)) {
            if (tr.getLastModified(rf) != this.mainFileTs) {
                logger.warn("Invalidating API keys cache");
                this.cachedKeys = null;
                this.mainFileTs = tr.getLastModified(rf);
            }
        }

        if (this.cachedKeys != null) {
            return;
        }

        this.cachedKeys = new HashMap<>();

        // Any read failure leaves cachedKeys null. After a global failure, the personal block
        // either does nothing or fails on put and is caught, so the next call retries the whole
        // load because the map is still null.
        try {
            RelFile rf1 = RelFile.global(GLOBAL_FILENAME);
            if (tr.exists(rf1)) {
                AbstractGlobalScopePublicAPIKey.KeyList list = tr.readObject(rf1, AbstractGlobalScopePublicAPIKey.KeyList.class);
                for (AbstractGlobalScopePublicAPIKey key : list) {
                    cachedKeys.put(key.getKey(), key);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to read global keys", e);
            dropCache();
        }

        try {
            RelFile rf1 = RelFile.global(PERSONAL_FILENAME);
            if (tr.exists(rf1)) {
                PersonalPublicAPIKey.ListFile list = tr.readObject(rf1, PersonalPublicAPIKey.ListFile.class);
                for (PersonalPublicAPIKey key : list.keys) {
                    cachedKeys.put(key.getKey(), key);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to read global keys", e);
            dropCache();
        }

        if (this.cachedKeys != null) {
            logger.info("Put in cache " + this.cachedKeys.size() + " keys");
        }
    }

    @PostConstruct
    public void init() {
        // Initialisation only logs; the cache is loaded lazily on the first lookup.
        logger.debug("Init API keys service");
        logger.debug("Done init API keys service");
    }

    /**
     * Reads straight from the file, bypassing the cache, so results reflect the current
     * transaction's view.
     */
    public synchronized List<AbstractGlobalScopePublicAPIKey> listGlobalAPIKeys() throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();
        return tr.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
    }

    public synchronized AbstractGlobalScopePublicAPIKey createGlobalAPIKey(AbstractGlobalScopePublicAPIKey newKey) throws IOException {
        // A new 16-character id is always generated, but a non-blank key supplied by the caller is
        // kept; otherwise a 32-character key is generated. createdOn is epoch milliseconds.
        newKey.id = SecretKeyGenerator.generate(16);
        if (StringUtils.isBlank(newKey.key)) {
            newKey.key = SecretKeyGenerator.generate(32);
        }
        newKey.createdOn = new Date().getTime();

        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AbstractGlobalScopePublicAPIKey.KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        list.add(newKey);
        t.writeObject(rf, list);

        // The cache must be dropped explicitly, because fillCacheIfNeeded reloads only when the
        // map is null or the global file's timestamp differs from mainFileTs.
        dropCache();
        fillCacheIfNeeded();

        syncGlobalAPIKeyMappings();

        return newKey;
    }

    /**
     * Keys are stored as they are given (never hashed here), so the secret always comes with the key.
     */
    public AbstractGlobalScopePublicAPIKey getGlobalAPIKeyById(String keyId) throws IOException {
        return getGlobalAPIKeyByIdWithSecret(keyId);
    }

    /**
     * Linear scan over the file contents; an unknown id raises IllegalArgumentException, unlike
     * getKeyById, which returns null.
     */
    public synchronized AbstractGlobalScopePublicAPIKey getGlobalAPIKeyByIdWithSecret(String keyId) throws IOException {
        for (AbstractGlobalScopePublicAPIKey key: listGlobalAPIKeys()) {
            if (key.id.equals(keyId)) return key;
        }
        throw ErrorContext.iae("Key not found");
    }

    public synchronized AbstractGlobalScopePublicAPIKey getGlobalAPIKeyFromKey(String keyKey) throws IOException {
        // Matches on the key string itself rather than the id, with the same not-found rule.
        for (AbstractGlobalScopePublicAPIKey key: listGlobalAPIKeys()) {
            if (key.key.equals(keyKey)) return key;
        }
        throw ErrorContext.iae("Key not found");
    }

    public void updateGlobalAPIKeyByKey(String keyToFind, AbstractGlobalScopePublicAPIKey updatedKey) throws IOException {
        // keyToFind is compared with the stored key string, so updatedKey may carry a different
        // key and replace it.
        updateGlobalAPIKey(updatedKey, key -> key.getKey().equals(keyToFind));
    }

    public void updateGlobalAPIKeyById(AbstractGlobalScopePublicAPIKey updatedKey) throws IOException {
        updateGlobalAPIKey(updatedKey, key -> key.id.equals(updatedKey.id));
    }

    /**
     * The whole stored object of the first matching entry is replaced.
     */
    private synchronized void updateGlobalAPIKey(AbstractGlobalScopePublicAPIKey updatedKey, Predicate<AbstractGlobalScopePublicAPIKey> keyFilter) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AbstractGlobalScopePublicAPIKey.KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        // Only the first match is replaced. updatedKey is stored as given: id, key and createdOn
        // are not filled in here, so the caller must pass a complete object.
        int foundIdx = -1;

        for (int i = 0; i < list.size(); i++) {
            if (keyFilter.test(list.get(i))) {
                foundIdx = i;
                break;
            }
        }
        if (foundIdx == -1) throw ErrorContext.iae("Key to update not found");
        list.set(foundIdx, updatedKey);
        t.writeObject(rf, list);

        dropCache();
        fillCacheIfNeeded();

        syncGlobalAPIKeyMappings();
    }

    public AbstractGlobalScopePublicAPIKey deleteGlobalAPIKeyByKey(String keyKey) throws IOException {
        return deleteGlobalAPIKey(key -> key.getKey().equals(keyKey));
    }

    public AbstractGlobalScopePublicAPIKey deleteGlobalAPIKeyById(String keyId) throws IOException {
        return deleteGlobalAPIKey(key -> key.id.equals(keyId));
    }

    private synchronized AbstractGlobalScopePublicAPIKey deleteGlobalAPIKey(Predicate<AbstractGlobalScopePublicAPIKey> keyFilter) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AbstractGlobalScopePublicAPIKey.KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        int foundIdx = -1;
        // foundKey ends up as the last entry inspected; it is used only after the not-found check
        // guarantees it is the match.
        AbstractGlobalScopePublicAPIKey foundKey = null;
        for (int i = 0; i < list.size(); i++) {
            foundKey = list.get(i);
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

        // The file is written and the cache refreshed before the users-mapping service is told of
        // the deletion by id, and only then are the mappings resynced.
        onGlobalAPIKeyDeletion(foundKey.id);

        syncGlobalAPIKeyMappings();

        return foundKey;
    }

    public synchronized List<PersonalPublicAPIKey> listMyPersonalAPIKeys(AuthCtx ctx) throws IOException {
        // Only browser users may list keys, and only their own, by comparing each key's user with
        // the context's associated user.
        if (ctx.getAuthSource() != AuthSource.USER_FROM_UI) {
            throw new SecurityException("Only users may do this");
        }
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<PersonalPublicAPIKey> list = new ArrayList<>();
        for (PersonalPublicAPIKey pu : tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class).keys) {
            if (pu.user.equals(ctx.getAssociatedDSSUser())) {
                list.add(pu);
            }
        }
        return list;
    }

    public synchronized PersonalPublicAPIKey createPersonalAPIKey(AuthCtx ctx) throws IOException {
        if (ctx.getAuthSource() != AuthSource.USER_FROM_UI) {
            throw new SecurityException("Only users may do this");
        }
        // The label is built from the associated user's name.
        return createPersonalAPIKeyInternal(ctx, "Personal for " + ctx.getAssociatedDSSUser());
    }

    public synchronized PersonalPublicAPIKey createPersonalAPIKeyInternal(AuthCtx ctx, String label) throws IOException {

        // Performs no auth-source check, so any AuthCtx is accepted. The key is always generated,
        // unlike global creation, and both createdBy and user are the context's associated user.
        // Personal keys trigger no mapping sync.
        PersonalPublicAPIKey pu = new PersonalPublicAPIKey();
        pu.label = label;
        pu.id = SecretKeyGenerator.generate(16);
        pu.key = SecretKeyGenerator.generate(32);
        pu.createdOn = new Date().getTime();
        pu.createdBy = ctx.getAssociatedDSSUser();
        pu.user = ctx.getAssociatedDSSUser();

        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        list.keys.add(pu);
        tr.writeObject(rf, list);

        dropCache();
        fillCacheIfNeeded();

        return pu;
    }

    public synchronized PersonalPublicAPIKey deletePersonalAPIKey(String key) throws IOException {
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // The caller is checked against the write transaction's user, not an AuthCtx parameter.
        if (t.getUser().getAuthSource() != AuthSource.USER_FROM_UI) {
            throw new SecurityException("Only users may do this");
        }
        PersonalPublicAPIKey.ListFile list = t.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        int foundIdx = -1;
        PersonalPublicAPIKey foundKey = null;
        for (int i = 0; i < list.keys.size(); i++) {
            foundKey = list.keys.get(i);
            if (foundKey.getKey().equals(key)) {
                foundIdx = i;
                break;
            }
        }
        // A key that does not exist yields "not found" before ownership is checked; an existing
        // key owned by someone else yields SecurityException.
        if (foundIdx == -1) throw ErrorContext.iae("Key to delete not found");

        if (!foundKey.user.equals(t.getUser().getAssociatedDSSUser())) {
            throw new SecurityException("You may not delete this API key");
        }

        list.keys.remove(foundIdx);
        t.writeObject(rf, list);

        dropCache();
        fillCacheIfNeeded();

        return foundKey;
    }

    /**
     * Admin variants perform no auth check of their own.
     */
    public synchronized List<PersonalPublicAPIKey> adminListPersonalAPIKeys() throws IOException {
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();
        return tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class).keys;
    }

    public synchronized void adminDeletePersonalAPIKey(String key) throws IOException {
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Deletes any user's key without an ownership check and, unlike deletePersonalAPIKey,
        // returns nothing.
        PersonalPublicAPIKey.ListFile list = t.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        int foundIdx = -1;
        PersonalPublicAPIKey foundKey = null;
        for (int i = 0; i < list.keys.size(); i++) {
            foundKey = list.keys.get(i);
            if (foundKey.getKey().equals(key)) {
                foundIdx = i;
                break;
            }
        }
        if (foundIdx == -1) throw ErrorContext.iae("Key to delete not found");

        list.keys.remove(foundIdx);
        t.writeObject(rf, list);

        dropCache();
        fillCacheIfNeeded();
    }

    /**
     * @return the public key object, or null if the key is unknown
     */
    public synchronized PublicAPIKey getKey(String key) throws IOException {
        // Also returns null when the cache cannot be loaded, for instance after a read failure or
        // in standalone mode with nothing cached. Otherwise it is a direct map lookup by exact key
        // string.
        fillCacheIfNeeded();

        if (this.cachedKeys == null) {
            logger.warn("No cached keys !");
            return null;
        }

        return this.cachedKeys.get(key);
    }

    public synchronized PublicAPIKey getKeyById(String id) throws IOException {
        fillCacheIfNeeded();

        if (this.cachedKeys == null) {
            logger.warn("No cached keys !");
            return null;
        }

        // Ids are not indexed, so this scans every cached key of both kinds.
        for (PublicAPIKey key : this.cachedKeys.values()) {
            if (key.id.equals(id)) {
                return key;
            }
        }
        return null;
    }

    private void syncGlobalAPIKeyMappings() throws IOException {
        // The bean is looked up at call time. If it is absent, the sync is skipped, with an error
        // logged only in the Govern process type.
        if (SpringUtils.getInstance().hasBean(IUsersMappingsService.class)) {
            IUsersMappingsService usersMappingService= SpringUtils.getBean(IUsersMappingsService.class);
            usersMappingService.syncGlobalAPIKeyMappings();
        } else if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
            logger.error("Users mapping service has not been instantiated, cannot sync global api keys to artifacts");
        }
    }

    private void onGlobalAPIKeyDeletion(String globalAPIKeyId) throws IOException {
        // Same bean rule as syncGlobalAPIKeyMappings; the deleted key's id is passed so the
        // mapping service can remove references to it.
        if (SpringUtils.getInstance().hasBean(IUsersMappingsService.class)) {
            IUsersMappingsService usersMappingService= SpringUtils.getBean(IUsersMappingsService.class);
            usersMappingService.onGlobalAPIKeyDelete(globalAPIKeyId);
        } else if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
            logger.error("Users mapping service has not been instantiated, cannot delete global api key references in " +
                    "Daltetra Govern specific settings");
        }
    }
}
