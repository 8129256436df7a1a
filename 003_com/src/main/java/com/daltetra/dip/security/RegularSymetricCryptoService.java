/*
 * Provides string encryption and decryption with a symmetric key read from a JSON config file in a
 * read transaction at construction. If the file is missing, the cipher is built with a null key.
 * generateKey writes a fresh random key within the attached read-write transaction and then
 * re-runs the same initialisation. checkCryptoEnabled is a separate guard: it fails when no key
 * file has been loaded. encrypt and the other cipher calls do not use that guard.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * a Symetric Crypto service which is initialized on startup and then use to encrypt/decrypt strings
 * use SymetricCryptoService
 *
 */
@Service
public class RegularSymetricCryptoService implements SymetricCryptoService{
    /**
     * Relative path of the key file, used by the Spring-injected constructor.
     */
    public static final RelFile DEFAULT_CONFIG_KEY = new RelFile("configkey.json");

    private KeyFile keyFile;
    private SymetricCrypto crypto;

    private TransactionService transactionService;
    private RelFile configKeyFile;

    @Autowired
    public RegularSymetricCryptoService(TransactionService transactionService) throws IOException {
        this(transactionService, DEFAULT_CONFIG_KEY);
    }

    public RegularSymetricCryptoService(TransactionService transactionService, RelFile configKeyFile) throws IOException {
        this.transactionService = transactionService;
        this.configKeyFile = configKeyFile;
        // try-with-resources closes the read transaction once initialisation is done.
        try (Transaction t = transactionService.beginRead();) {
            initCryptoService(t);
        }
    }

    // init check for the existence of an encryption key and initialize the crypto service with it if found
    private void  initCryptoService(Transaction t) throws IOException {
        logger.debug("Init crypto service");
        // When the file is absent, keyFile is not assigned, so on first init it stays null and
        // checkCryptoEnabled will throw.
        if (t.isFile(configKeyFile)) {
            keyFile = t.readObjectUnsafe(configKeyFile, KeyFile.class);
            // The key is stored base64-encoded in the file and decoded to raw bytes here.
            byte[] keyBytes = Base64.decodeBase64(keyFile.key);
            crypto = new SymetricCrypto(keyBytes);
        } else {
            crypto = new SymetricCrypto(null);
        }
        logger.debug("Done init crypto service");
    }

    public void checkCryptoEnabled() {
        // This tests keyFile rather than crypto, because crypto is always set, with a null key
        // when no file exists.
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
    public String decryptIfEncrypted(String key) {
        return crypto.decryptIfEncrypted(key);
    }

    public void generateKey() throws TransactionContextError, IOException {
        // Precondition: the caller must already hold an attached read-write transaction, since the
        // write below goes through it.
        TransactionContext.assertAttachedRWTransaction();
        int aesKeyLengthBits = ApplicationConfigurator.getParams().getIntParam("dku.security.passwordsEncryption.aesKeyLength", 128);
        // Bits are converted to bytes by integer division: the default 128 gives 16 bytes, and 256
        // would give 32.
        byte[] key = SecretKeyGenerator.getRandomBytes(aesKeyLengthBits / 8); // size is expected in bytes
        KeyFile kf = new KeyFile();
        kf.key = Base64.encodeBase64String(key);
        TransactionContext.retrieveWrite().writeObject(configKeyFile, kf);
        // then init service from t
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // The service is re-initialised by reading the file back, so it goes through the same
            // decoding path as at startup.
            initCryptoService(t);
        }
    }

    /**
     * Shape of the JSON key file: a single base64 key field.
     */
    private static class KeyFile {
        /* Base64 encoded */
        private String key;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.config.crypto");

}
