package com.daltetra.dip.coremodel;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

/**
 * Interface for parameters models that contain fields with passwords.
 * The password fields must be encrypted when they travel over the internet, and must be stored in
 * an encrypted way in the DB.
 */
public interface ParamsWithEncryptedFields {
    /**
     * Implementations handle every password field they hold. Encrypt before storing or sending,
     * and decrypt before use.
     */
    void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService);
    void decryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService);
}
