/*
 * Prints the cleartext of one password given on the command line, using a password encryption
 * service obtained from a short-lived Spring context built from three registered classes.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUTransactionService;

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

        parseAndMiniSetup(args, "get-cleartext-password", true);

        // This checks the raw array: args[0] is the command name and args[1] the password, so two
        // entries are needed and any further ones are ignored.
        if (args.length < 2) {
            System.err.println("Usage: " + usageString() + " <password>");
            return 1;
        }
        
    	ApplicationConfigurator.autoconfigure();
        
        // refresh must come before the bean lookup; try-with-resources closes the context after
        // the value is printed.
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(DKUTransactionService.class);
            appContext.register(RegularPasswordEncryptionService.class);
            
            appContext.refresh();
            
            PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);

            // The access context marks the secret visible, uses the internal admin auth context
            // and tags the access with this command's name and the field 'Input'.
            System.out.println(passwordEncryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).internalAdminAuthCtx().cliName(usageString()).field("Input").build(), args[1]));
            return 0;
        }
    }
}
