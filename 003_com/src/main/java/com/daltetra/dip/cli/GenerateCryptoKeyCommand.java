/*
 * Creates the default config encryption key file in a write transaction. It refuses to run if the
 * file already exists, then generates the key, reinitializes the password encryption service so it
 * uses the new key, and commits.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import org.apache.commons.cli.Options;

public class GenerateCryptoKeyCommand extends CLICommandWithInvalidateCommonFilesCache {
    @Override
    public String usageString() {
        return "generate-crypto-key";
    }

    @Override
    public String description() {
        return "";
    }

    @Override
    protected boolean warnIfCacheInvalidationFails() {
        return false;
    }

    @Override
    public Options opts() {
        Options options = new Options();
        return options;
    }

    @Override
    public int execute(String args[]) throws Exception {
        parseAndMiniSetup(args, "generate-crypto-key", true);
        // Spring setup must run before `getBean` fetches the encryption service below.
        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        try (DKUTransactionService ts = new DKUTransactionService(); RWTransaction rwt = ts.beginWriteAsDSS()) {
            RelFile rf = ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.DEFAULT_CONFIG_KEY_FILE;
            // An existing key is never overwritten; the user must delete it first.
            if (rwt.exists(rf)) {
                throw new Exception("Please remove configkey.json first");
            }

            ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.generateDefaultKey();
            RegularPasswordEncryptionService symetricCryptoService = SpringUtils.getBean(RegularPasswordEncryptionService.class);
            // `reinit` runs after generation so the service picks up the new key rather than any
            // earlier state.
            symetricCryptoService.reinit();

            // Without this commit the transaction is closed by try-with-resources, and no commit
            // is recorded.
            rwt.commit("CLI: generated crypto key");
        }

        return 0;
    }
}
