package com.daltetra.dip.security;

import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * A password encryption provider whose symmetric key is in a given file outside of the data
 * directory (for example, the key of an API node image being built).
 */
public class FileSymmetricKeyBasedPasswordEncryptionProvider extends FileSymmetricKeyBasedPasswordEncryptionProviderBase {
    private final File keyFile;

    public FileSymmetricKeyBasedPasswordEncryptionProvider(File keyFile) {
        this.keyFile = keyFile;
    }

    /**
     * Without the file, the crypto is built with a null key.
     */
    @Override
    protected SymetricCrypto initCrypto(String params) throws IOException {
        if (!keyFile.isFile()) {
            return new SymetricCrypto(null);
        }
        KeyFile kf = JSON.parseFile(keyFile, KeyFile.class);
        return new SymetricCrypto(Base64.decodeBase64(kf.key));
    }
}
