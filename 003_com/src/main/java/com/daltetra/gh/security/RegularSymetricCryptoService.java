/*
 * Holds the symmetric key used to encrypt and decrypt passwords, stored Base64-encoded in the JSON
 * file configkey.json. generateKey writes a fresh random key and needs an attached read-write
 * transaction. start runs once after injection, reads that file in a read transaction and builds
 * the SymetricCrypto from it, or from a null key when no file exists. The encrypt and decrypt
 * methods delegate to that crypto object, so they depend on start having run.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.security.SymetricCrypto;
import com.daltetra.dip.security.SymetricCryptoService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegularSymetricCryptoService implements SymetricCryptoService {

    private static RelFile rf = new RelFile("configkey.json");
    private static DKULogger logger = DKULogger.getLogger("dku.config.crypto");

    @Autowired
    private TransactionService transactionService;

    /**
     * Shape of the JSON key file: key holds the Base64 text of the raw key bytes.
     */
    private static class KeyFile {
        private String key;
    }

    /**
     * Set only when start finds the key file, so it doubles as the flag that checkCryptoEnabled
     * tests.
     */
    private KeyFile keyFile;

    public static void generateKey() throws TransactionContextError, IOException {
        TransactionContext.assertAttachedRWTransaction();
        // The bit length is divided by 8 to get bytes: the default 128 gives 16 random bytes, and
        // 256 gives 32.
        int aesKeyLengthBits = ApplicationConfigurator.getParams().getIntParam("dku.security.passwordsEncryption.aesKeyLength", 128);
        byte[] key = SecretKeyGenerator.getRandomBytes(aesKeyLengthBits / 8);
        KeyFile kf = new KeyFile();
        kf.key = Base64.encodeBase64String(key);
        // Writes only the file. An instance that has already started keeps its current crypto
        // until start runs again.
        TransactionContext.retrieveWrite().writeObject(rf, kf);
    }


    private SymetricCrypto crypto;

    @PostConstruct
    public void start() throws IOException {
        logger.debug("Init crypto service");
        try (Transaction t = transactionService.beginRead()) {
            if (t.isFile(rf)) {
                keyFile = t.readObjectUnsafe(rf, KeyFile.class);
                crypto = new SymetricCrypto(Base64.decodeBase64(keyFile.key));
            } else {
                // Without a key file, crypto is still built, with a null key, and keyFile stays
                // null.
                crypto = new SymetricCrypto(null);
            }
        }
        logger.debug("Done init crypto service");
    }

    /**
     * Throws whenever no key file was read during start.
     */
    public void checkCryptoEnabled() {
        if (keyFile == null) {
            throw new RuntimeException("Action denied, crypto not enabled");
        }
    }

    @Override
    public String encrypt(String password) {
        return crypto.encrypt(password);
    }

    @Override
    public String encryptIfNotEncrypted(String password) {
        return crypto.encryptIfNotEncrypted(password);
    }

    @Override
    public String decryptIfEncrypted(String password) {
        return crypto.decryptIfEncrypted(password);
    }

}
