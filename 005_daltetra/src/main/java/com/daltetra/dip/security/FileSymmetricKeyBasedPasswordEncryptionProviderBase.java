/*
 * Builds the symmetric password crypto from a key kept as base64 text in a small JSON file, and
 * creates such files from fresh random bytes. The static generateKey methods write a key either
 * through the attached write transaction or straight to a File. initCrypto later reads whichever
 * RelFile the instance was built with, so a key file must be written first or the crypto gets a
 * null key.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class FileSymmetricKeyBasedPasswordEncryptionProviderBase extends SymetricKeyBasedPasswordEncryptionProvider {
    private static DKULogger logger = DKULogger.getLogger("dku.security.encryption");


    /**
     * Spring injects this when the no-arg constructor is used, while the two-argument constructor
     * sets it directly; initCrypto depends on it either way.
     */
    @Autowired
    private TransactionService transactionService;

    // Default location of the key file
    public static RelFile DEFAULT_CONFIG_KEY_FILE = new RelFile("configkey.json");

    private final RelFile usedConfigKeyFile;

    public FileSymmetricKeyBasedPasswordEncryptionProviderBase() {
        usedConfigKeyFile = DEFAULT_CONFIG_KEY_FILE;
    }

    public FileSymmetricKeyBasedPasswordEncryptionProviderBase(TransactionService transactionService, RelFile configKeyFile) {
        usedConfigKeyFile = configKeyFile;
        this.transactionService = transactionService;
    }


    static KeyFile generateKey() {
        /*
         * The key length must not exceed the maximum key length supported by the JCE
         * framework.
         */
        int aesKeyLengthbits = DKUApp.getParams().getIntParam("dku.security.passwordsEncryption.aesKeyLength", 256);
        // The key length is read in bits, default 256, and divided by 8 to get the byte count. For
        // example, 256 gives 32 random bytes, which base64 encodes as 44 characters. A length that
        // is not a multiple of 8 is cut down by the integer division.
        byte[] key = SecretKeyGenerator.getRandomBytes(aesKeyLengthbits / 8);

        KeyFile kf = new KeyFile();
        kf.key = Base64.encodeBase64String(key);
        return kf;
    }


    public static void generateKey(RelFile targetFile) throws Exception {
        TransactionContext.assertAttachedRWTransaction();
        TransactionContext.retrieveWrite().writeObject(targetFile, generateKey());
    }
    public static void generateKey(File targetFile) throws Exception {
        // This still requires an attached read-write transaction, although the JSON is written
        // directly to the File rather than through the transaction's writeObject.
        TransactionContext.assertAttachedRWTransaction();
        JSON.prettyToFile(generateKey(), targetFile);
    }

    public static void generateDefaultKey() throws Exception {
        generateKey(DEFAULT_CONFIG_KEY_FILE);
    }

    /**
     * Reads the key file through the current transaction, or a read transaction. Without the
     * file, the crypto is built with a null key.
     */
    @Override
    protected SymetricCrypto initCrypto(String params) throws IOException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            if (t.isFile(usedConfigKeyFile)) {
                KeyFile kf = t.readObjectUnsafe(usedConfigKeyFile, KeyFile.class);
                return new SymetricCrypto(Base64.decodeBase64(kf.key));
            } else {
                return new SymetricCrypto(null);
            }
        }
    }
    
    static class KeyFile {
        String key;
    }
}
