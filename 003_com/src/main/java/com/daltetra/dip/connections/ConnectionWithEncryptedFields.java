package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

/**
 * An interface to be implemented by Connection parameters holders that have to handle encrypted credentials securely.
 */
public interface ConnectionWithEncryptedFields {

    void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings);

    /**
     * This convenience overload wraps the auth context in a resolution context with a null second
     * argument and delegates to the context-based variant.
     */
    public default void decryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        decryptFields(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), cryptoService);
    }

    void decryptFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService);

}
