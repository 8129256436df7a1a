/*
 * A realm grouping query API keys, which can switch every key value in place between encrypted and
 * plain form through the password encryption service.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.ArrayList;
import java.util.List;

public class AuthRealm {
    public String id;

    public List<QueryAPIKey> queryKeys = new ArrayList<>();

    public void encryptKeysIfNotEncrypted(PasswordEncryptionService passwordEncryptionService) {
        queryKeys.forEach(key -> key.key = passwordEncryptionService.ensureEncryptedWithConfigKey(key.key));
    }

    public void decryptKeysIfEncrypted(PasswordEncryptionService passwordEncryptionService) {
        queryKeys.forEach(key -> key.key = passwordEncryptionService.ensureDecryptedWithConfigKey(key.key));
    }
}
