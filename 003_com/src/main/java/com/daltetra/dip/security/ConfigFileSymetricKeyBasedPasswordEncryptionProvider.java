/*
 * Password encryption provider whose single symmetric key lives in a file read and written through
 * the transaction layer. The static generators create a fresh random key and write it,
 * Base64-encoded, to a key file inside an attached read-write transaction. initCrypto later opens
 * or joins a read transaction, loads that file and hands the decoded bytes to SymetricCrypto.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Most basic symetric key based encryption provider : uses configkey file with one symetric AES key
 *
 */
public class ConfigFileSymetricKeyBasedPasswordEncryptionProvider extends SymetricKeyBasedPasswordEncryptionProvider {

    /**
     * Key file used by the no-argument constructor and by generateDefaultKey; it is a non-final
     * static, so reassigning it changes both.
     */
    public static RelFile DEFAULT_CONFIG_KEY_FILE = new RelFile("configkey.json");


    /**
     * Filled by Spring injection when the no-argument constructor is used, as
     * RegularPasswordEncryptionService.reinit does through autowire; the two-argument constructor
     * sets it directly.
     */
    @Autowired
    private TransactionService transactionService;

    private final RelFile usedConfigKeyFile;

    public ConfigFileSymetricKeyBasedPasswordEncryptionProvider() {
        usedConfigKeyFile = DEFAULT_CONFIG_KEY_FILE;
    }

    public ConfigFileSymetricKeyBasedPasswordEncryptionProvider(TransactionService transactionService, RelFile configKeyFile) {
        this.usedConfigKeyFile = configKeyFile;
        this.transactionService = transactionService;
    }

    public static void generateKey(RelFile targetFile) throws Exception {
        // Fails unless a read-write transaction is attached, because the write below goes through
        // TransactionContext.retrieveWrite.
        TransactionContext.assertAttachedRWTransaction();
        int aesKeyLengthBits = DKUApp.getParams().getIntParam("dku.security.passwordsEncryption.aesKeyLength", 128);

        // Bits to bytes: the default of 128 gives 16 bytes, and 256 gives 32.
        byte[] key = SecretKeyGenerator.getRandomBytes(aesKeyLengthBits / 8);

        KeyFile kf = new KeyFile();
        kf.key = Base64.encodeBase64String(key);
        TransactionContext.retrieveWrite().writeObject(targetFile, kf);
    }

    public static void generateDefaultKey() throws Exception {
        generateKey(DEFAULT_CONFIG_KEY_FILE);
    }

    /**
     * Holder for the Base64 key; its field is only set in generateKey and read back through the
     * transaction's object write and read.
     */
    private static class KeyFile {
        private String key;
    }

    /**
     * The params argument is not used; the key comes only from usedConfigKeyFile.
     */
    @Override
    protected SymetricCrypto initCrypto(String params) throws IOException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            logger.debug("Init crypto service");
            if (t.isFile(usedConfigKeyFile)) {
                KeyFile kf = t.readObjectUnsafe(usedConfigKeyFile, KeyFile.class);
                return new SymetricCrypto(Base64.decodeBase64(kf.key));
            } else {
                // Without a key file, SymetricCrypto receives null in place of key bytes.
                return new SymetricCrypto(null);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.encryption");
}
