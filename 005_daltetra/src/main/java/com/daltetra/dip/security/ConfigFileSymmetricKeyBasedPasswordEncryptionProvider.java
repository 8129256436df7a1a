package com.daltetra.dip.security;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;

/**
 * The default password encryption provider: one symmetric AES key, in the configkey.json file of
 * the data directory (or another file of it).
 */
public class ConfigFileSymmetricKeyBasedPasswordEncryptionProvider extends FileSymmetricKeyBasedPasswordEncryptionProviderBase {
    /**
     * The transaction service is autowired, as the provider is built by class name.
     */
    public ConfigFileSymmetricKeyBasedPasswordEncryptionProvider() {
        super();
    }

    public ConfigFileSymmetricKeyBasedPasswordEncryptionProvider(TransactionService transactionService, RelFile configKeyFile) {
        super(transactionService, configKeyFile);
    }
}
