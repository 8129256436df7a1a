/*
 * Encrypts the second command-line argument with the password encryption service and prints the
 * result to standard output. It builds a minimal Spring context holding only SpringUtils, the
 * transaction service and the regular password encryption service. After refreshing the context,
 * it looks the service up and closes the context on return.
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
        // No options are declared; the value to encrypt is read from args[1], so a call without a
        // second argument throws ArrayIndexOutOfBoundsException.
        parseAndMiniSetup(args, "encrypt-password", true);

        ApplicationConfigurator.autoconfigure();
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(DKUTransactionService.class);
            appContext.register(RegularPasswordEncryptionService.class);
            // refresh must come after all register calls and before getBean, because the beans are
            // only created on refresh.
            appContext.refresh();

            // The access context marks this as an encryption done with internal admin auth, from
            // the encrypt-password CLI, for the field "Input".
            System.out.println(SpringUtils.getBean(PasswordEncryptionService.class)
                    .encrypt(DKUSecretAccessCtx.forEncryption().internalAdminAuthCtx().cliName("encrypt-password").field("Input").build(), args[1]));

            return 0;
        }
    }
}
