package com.daltetra.dip.security.audit.model;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class EventServerTargetSettings extends AuditTrailTargetSettings {
    /**
     * Must match the "EVENT_SERVER" type in the PolyJSON mapping of AuditTrailTargetSettings.
     */
    public static final String TYPE = "EVENT_SERVER";

    public static enum RoutingKeyMode { FROM_MESSAGE, STATIC, STATIC_IF_MISSING };
    
    public boolean autoconfigureFromNodesDirectory;
    public String url;
    public String authKey;
    public boolean trustAllSSLCertificates = false;
    public RoutingKeyMode routingKeyMode = RoutingKeyMode.FROM_MESSAGE;
    public String routingKey;

    /**
     * Encrypts the auth key in place, unless it is already encrypted or empty.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
        authKey = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.auditTrailSettings.targets.authKey").build(), authKey);
    }

    /**
     * Decrypts the auth key in place; call it on a copy, the stored settings keep it encrypted.
     */
    public void decryptFields(PasswordEncryptionService passwordEncryptionService) {
        authKey = passwordEncryptionService.decryptIfEncrypted(authKey);
    }
}
