/*
 * Command-line entry that encrypts a clear-text value given as an argument and prints the result
 * to standard output. execute builds the same three-bean Spring context as the decrypt command and
 * fetches the service by its PasswordEncryptionService interface. It then calls encrypt with an
 * access context tagged with this command's name and the field "Input".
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

public class EncryptPasswordCommand extends CLICommand {

    @Override
    public String usageString() {
        return "encrypt-password";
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
        parseAndMiniSetup(args, usageString(), true);
        ApplicationConfigurator.autoconfigure();
        // Try-with-resources closes the Spring context once the result is printed and before
        // execute returns 0.
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(DKUTransactionService.class);
            appContext.register(RegularPasswordEncryptionService.class);
            appContext.refresh();
            PasswordEncryptionService encryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            // Takes the second element of args as the clear text; with fewer than two elements
            // this throws ArrayIndexOutOfBoundsException.
            String clearText = args[1];
            System.out.println(encryptionService.encrypt(DKUSecretAccessCtx.forEncryption()
                .internalAdminAuthCtx()
                .cliName(usageString())
                .field("Input").build(), clearText)
            );
        }

        return 0;
    }
}
