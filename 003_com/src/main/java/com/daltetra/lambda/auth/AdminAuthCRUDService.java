/*
 * Keeps the node's admin API keys in a JSON config file and lets callers list, add and remove
 * them. init binds cached wrappers to the server and admin-key config files once the context has
 * been injected. listKeys reads the key list from the cached admin config. createAdminKey and
 * deleteAdminKey each read that config, change its key list and write the whole config back.
 */
package com.daltetra.lambda.auth;

import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.model.serverconfig.LambdaServerAdminAuthConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service to manage authentication / authorization
 */
public class AdminAuthCRUDService {
    
    @Autowired
    private LambdaContext lmContext;
    
    CachedJSONFile<LambdaServerConfig> serverConfigFile;
    CachedJSONFile<LambdaServerAdminAuthConfig> authConfigFile;
    
    /**
     * lmContext is only set after injection, so the file wrappers are built here rather than in a
     * constructor.
     */
    @PostConstruct
    public void init() {
        this.serverConfigFile = new CachedJSONFile<LambdaServerConfig>(lmContext.getFile("config/server.json"), LambdaServerConfig.class);
        this.authConfigFile = new CachedJSONFile<LambdaServerAdminAuthConfig>(lmContext.getFile("config/adminkeys.json"), LambdaServerAdminAuthConfig.class);
    }
    
    public List<AdminAPIKey> listKeys() throws IOException {
        return authConfigFile.get().keys;
    }
    
    /**
     * Synchronized with deleteAdminKey so two concurrent edits cannot both read the same config
     * and then overwrite each other's change on write.
     */
    public synchronized AdminAPIKey createAdminKey(AdminAPIKey newKey) throws IOException {
        LambdaServerAdminAuthConfig authConfig = authConfigFile.get();
        
        // A caller-supplied key is kept if it is non-blank; null, empty or whitespace-only keys
        // are replaced by SecretKeyGenerator.generate(32).
        if(StringUtils.isBlank(newKey.key)) {
            newKey.key = SecretKeyGenerator.generate(32);
        }
        // Any createdOn the caller sent is overwritten with the current epoch milliseconds.
        newKey.createdOn = System.currentTimeMillis();
        
        authConfig.keys.add(newKey);
        authConfigFile.write(authConfig);
        
        return newKey;
    }
    
    public synchronized void deleteAdminKey(String key) throws IOException {
        logger.info("Removing admin key");
        LambdaServerAdminAuthConfig authConfig = authConfigFile.get();
        
        // The search stops at the first entry whose key equals the argument, so if the same key is
        // stored twice only one copy is removed.
        int foundIdx = -1;
        for(int i=0; i<authConfig.keys.size(); i++) {
            AdminAPIKey apiKey = authConfig.keys.get(i);
            if(apiKey.key.equals(key)) { 
                foundIdx = i;
                break;
            }
        }
        // When there is no match, the error from ErrorContext.iae is thrown and the file is left
        // unwritten.
        if(foundIdx == -1) {
            throw ErrorContext.iae("Key to delete not found");
        }
        
        // Removes by int index, not by object, so the exact entry found above is the one dropped.
        authConfig.keys.remove(foundIdx);
        authConfigFile.write(authConfig);
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");
}
