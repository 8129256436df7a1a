/*
 * Command-line command that replaces a user's password. Inside a write transaction, it looks up
 * the user by login, sets the new password, saves the user and commits with a message naming the
 * login.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class SetUserPasswordCommand extends CLICommandWithInvalidateCommonFilesCache {

    @Override
    public String usageString() {
        return "user-set-password LOGIN PASSWORD";
    }

    @Override
    public String description() {
        return "Sets the password of a user";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "user-set-password", true);

        // Positional arguments are command name, login and password, so fewer than three means at
        // least one is missing.
        if (cmdLine.getArgs().length < 3) {
            return usage(1, "Missing argument");
        }

        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
            UsersDAO ud = new FilesBasedUsersDAO();

            String login = cmdLine.getArgs()[1];
            String password = cmdLine.getArgs()[2];
            UsersDAO.User user = ud.getOrNull(login);
            // An unknown login returns 1 from inside the transaction block, before commit, so
            // nothing is saved.
            if (user == null) {
                System.err.println("User not found: " + login);
                return 1;
            }
            user.setSecurePassword(password);
            // Prints true or false depending on whether the password just set matches when checked
            // against the user.
            System.out.println(user.checkPassword(password));
            ud.saveUser(user);

            t.commit("CLI: Changed password of " + user.login);
        }

        return 0;
    }

}
