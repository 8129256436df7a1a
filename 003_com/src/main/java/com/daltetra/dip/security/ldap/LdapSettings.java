package com.daltetra.dip.security.ldap;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.util.LdapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The LDAP settings of the instance: where the directory is, how users and groups are found in it,
 * and which profile imported users get.
 */
public class LdapSettings {
    public boolean enabled;
    public boolean authenticationEnabled;
    public String url;
    public boolean useTls;
    public String bindDN;
    public String bindPassword;
    public String userFilter = "(&(objectClass=posixAccount)(uid={USERNAME}))";
    public String displayNameAttribute = "cn";
    public String emailAttribute = "mail";
    public boolean enableGroups = true;
    public String groupFilter = "(&(objectClass=posixGroup)(memberUid={USERNAME}))";
    public String groupNameAttribute = "cn";
    public String authorizedGroups;
    public boolean autoImportUsers = true;
    public String defaultUserProfile = "READER";
    public List<LdapUtils.GroupProfile> groupProfiles = new ArrayList<>();

    /**
     * Covers only bindPassword. Any secret field added to this class must be handled in the
     * encryptFields methods and in decryptFields.
     */
    public void encryptFields(PasswordEncryptionService cryptoService) {
        bindPassword = cryptoService.ensureEncryptedWithConfigKey(bindPassword);
    }

    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        bindPassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.ldapSettings.bindPassword").build(), bindPassword);
    }

    public void decryptFields(PasswordEncryptionService cryptoService) {
        bindPassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx()
                .category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.ldapSettings.bindPassword").build(), bindPassword);
    }
}
