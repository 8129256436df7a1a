/*
 * Command-line entry that turns a value given as an argument back into clear text and prints it to
 * standard output. execute builds a small Spring context holding SpringUtils,
 * DKUTransactionService and RegularPasswordEncryptionService. It looks the encryption service up
 * by its PasswordEncryptionService interface and passes it an access context tagged with this
 * command's name and the field "Input".
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.server.services.DKUTransactionService;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DecryptPasswordCommand extends CLICommand {

    @Override
    public String usageString() {
        return "get-cleartext-password";
    }

    @Override
    public String description() {
        return "";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // The parsed command line is discarded; the value to decrypt is read straight from args
        // below.
        parseAndMiniSetup(args, usageString(), true);
        ApplicationConfigurator.autoconfigure();
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(DKUTransactionService.class);
            appContext.register(RegularPasswordEncryptionService.class);
            // Spring instantiates the registered beans only on refresh, so refresh comes after
            // every register call and before the lookup.
            appContext.refresh();
            PasswordEncryptionService encryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            // Takes the second element of args as the input; with fewer than two elements this
            // throws ArrayIndexOutOfBoundsException.
            String encrypted = args[1];
            System.out.println(encryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE)
                .internalAdminAuthCtx()
                .cliName(usageString())
                .field("Input").build(),
                encrypted
            ));
        }

        return 0;
    }
}
