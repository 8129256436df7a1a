/*
 * Looks up internal API keys from two sources. One is short-lived keys held in memory, added by
 * createTmpKey and removed by deleteTmpKey. The other is keys stored in a global JSON file, read
 * again through the current read transaction on every call. list merges both with the in-memory
 * keys first, and get scans that merged list, so edits to the file show up on the next lookup.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class InternalAPIKeysService {

    static public class APIKey{
        public String key;
        public String associatedUser;
        public long createdOn;

        /**
         * Equality covers all three fields, so deleteTmpKey removes only an entry whose key, user
         * and creation time all match; hashCode uses the same fields so the HashSet stays
         * consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof APIKey)) return false;
            APIKey apiKey = (APIKey) o;
            return createdOn == apiKey.createdOn &&
                    Objects.equals(key, apiKey.key) &&
                    Objects.equals(associatedUser, apiKey.associatedUser);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, associatedUser, createdOn);
        }
    }

    static public class APIKeysFile {
        List<APIKey> keys = new ArrayList<>();
    }

    private transient Collection<APIKey> tempInternalApiKeys = new HashSet<>();

    private RelFile dataFile = RelFile.global("internal-apikeys.json");

    /**
     * When the read returns null, an empty holder is returned instead, so callers see no stored
     * keys rather than null.
     */
    private APIKeysFile read() throws IOException {
        APIKeysFile ret = TransactionContext.retrieveRead().readObjectUnsafe(dataFile, APIKeysFile.class);
        if(ret == null){
            return new APIKeysFile();
        }
        return ret;
    }

    /**
     * Returns the first exact match, or null if none matches; in-memory keys come first in list(),
     * so they win over a stored key with the same value.
     */
    private APIKey getKey(String key){
        for(APIKey apiKey: list()){
            if(apiKey.key.equals(key)){
                return apiKey;
            }
        }
        return null;
    }

    public APIKey get(String key){
        return getKey(key);
    }

    public synchronized APIKey createTmpKey(AuthCtx ctx) {
        InternalAPIKeysService.APIKey internalKey = new APIKey();
        internalKey.createdOn = System.currentTimeMillis();
        internalKey.key = SecretKeyGenerator.generate(32);
        // Prefers the associated user and falls back to the impersonation user only when that is
        // null.
        internalKey.associatedUser = ctx.getAssociatedDSSUser() != null ? ctx.getAssociatedDSSUser() : ctx.getDSSUserForImpersonation();

        tempInternalApiKeys.add(internalKey);
        return internalKey;
    }

    public synchronized void deleteTmpKey(InternalAPIKeysService.APIKey key){
        tempInternalApiKeys.remove(key);
    }

    public synchronized List<InternalAPIKeysService.APIKey> list(){
        List<APIKey> internalAPIKeyList = new ArrayList<>();
        internalAPIKeyList.addAll(tempInternalApiKeys);
        try {
            internalAPIKeyList.addAll(read().keys);
        } catch (IOException e){
            logger.error("Error while reading internal-apikeys.json file: " + ExceptionUtils.getMessageWithCauses(e));
        }

        return internalAPIKeyList;
    }

    static Logger logger = Logger.getLogger("dip.services.apikeys");
 }
