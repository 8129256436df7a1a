/*
 * Populates a fresh DIP_HOME for the internal __initial-setup-home command. It configures the
 * application, sets up Spring and creates the working subdirectories. Then, in one write
 * transaction, it writes default general settings and an empty public API key list, generates the
 * default password encryption key, creates the admin account in the default admin group and sets
 * the node name before committing. It requests a shared secret after the commit.
 */
package com.daltetra.gh.cli.internalcmd;

import com.daltetra.dip.security.ConfigFileSymetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.GHSpring;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.DKU;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKey;
import com.daltetra.dip.server.SharedSecretUtils;

import java.io.File;

import org.apache.commons.cli.Options;

public class InitialSetupHome extends CLICommand {

    @Override
    public String usageString() {
        return "__initial-setup-home";
    }

    @Override
    public String description() {
        return "populate a default DIP_HOME repository";
    }

    @Override
    public Options opts() {
        final Options o = new Options();
        DKU.addGlobalOptions(o);
        return o;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // The returned CommandLine is discarded, and only the call itself is needed.
        parseAndMiniSetup(args, "__initial-setup-home", false);
        // Application configuration runs first, ahead of the Spring setup and of the getFile calls
        // that resolve each subdirectory name.
        ApplicationConfigurator.autoconfigure();
        GHSpring.doCLISetup();

        final String[] subdirs = new String[] {
                "caches",
                "config",
                "lib",
                "run",
                "tmp",
        };

        // Each directory is created before the transaction writes any configuration.
        for (final String s : subdirs) {
            final File f = ApplicationConfigurator.getFile(s);
            DKUFileUtils.mkdirs(f);
        }

        final TransactionService ts = SpringUtils.getBean(TransactionService.class);
        try (final RWTransaction t = ts.beginWriteAsDSS()) {
            GeneralSettingsDAO.GeneralSettings gs = new GeneralSettingsDAO.GeneralSettings();
            final Log4JTargetSettings l4t = new Log4JTargetSettings();
            // The audit trail starts with a single Log4J target that has appendTopicToLogger
            // enabled.
            l4t.appendTopicToLogger = true;
            gs.auditTrailSettings.targets.add(l4t);
            t.writeObject("general-settings.json", gs);

            t.writeObject("public-apikeys.json", new GlobalScopePublicAPIKey.KeyList());

            ConfigFileSymetricKeyBasedPasswordEncryptionProvider.generateDefaultKey();

            final UsersDAO ud = new FilesBasedUsersDAO();
            final UsersDAO.Group administrators = ud.getDefaultAdminGroup(true);

            // The admin profile comes from the DKU_INITIAL_SETUP_USER_PROFILE environment
            // variable, and DATA_SCIENTIST is used when it is unset.
            String defaultProfile = System.getenv("DKU_INITIAL_SETUP_USER_PROFILE");
            if (defaultProfile == null) {
                defaultProfile = "DATA_SCIENTIST";
            }

            // The admin user gets both login and password set to admin, the chosen profile and
            // membership in the default admin group by name, and is then saved.
            final UsersDAO.User adminUser = ud.addUser("admin", "admin");
            adminUser.displayName = "Administrator";
            adminUser.userProfile = defaultProfile;
            adminUser.groups.add(administrators.name);
            ud.saveUser(adminUser);

            // Instead of reusing the local gs, the settings are read back through the DAO bean,
            // given the node name and saved, all before the commit.
            GeneralSettingsDAO gsd = SpringUtils.getBean(GeneralSettingsDAO.class);
            gs = gsd.read();
            gs.nodeName = "Daltetra Govern";
            gsd.save(gs);

            t.commit("Welcome to Daltetra Govern!");

            // This call comes after the commit but still inside the try, so it runs before the
            // transaction is closed.
            SharedSecretUtils.getSharedSecret(true);
        }

        return 0;
    }
}
