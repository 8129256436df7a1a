/*
 * Populates a new data directory with its default layout and configuration. execute first parses
 * options, autoconfigures the application and sets up core Spring services. It then creates the
 * working subdirectories and, inside a single write transaction, writes general settings, an empty
 * API key list, three filesystem connections, default groups and users, and further general
 * settings before committing. Whether a license file exists is checked before any writing, and
 * that result alone decides whether a sample viewer user is created. The shared secret is
 * requested only after the commit.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.DEFAULT_PROJECT_STATUS;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.GitEnforcedConfigurationRule;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.Group;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey.KeyList;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
        // Only the global options are accepted; the command takes no arguments of its own.
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, usageString(), false);

        // Configuration is autoconfigured before core services are set up, because both the paths
        // below and the beans fetched from SpringUtils depend on it.
        ApplicationConfigurator.autoconfigure();

        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        // Each entry is resolved through ApplicationConfigurator.getFile and created in turn. The
        // list covers the managed_datasets and managed_folders roots used by the connections
        // written later.
        String[] subdirs = new String[]{"analysis-data", "caches", "config/projects", "config/ipython_notebooks", "databases", "data-catalog", "exports/data", "exports/jupyter-notebooks", 
                    "exports/rmarkdown-reports", "html-apps", "jobs", "jupyter-run/jupyter/runtime", "jupyter-run/dku-workdirs", "lib", "local",  "managed_datasets", "managed_folders", 
                    "notebook_results", "plugins", "privtmp", "run", "saved_models", "model_evaluation_stores", "timelines", "tmp", "uploads", "workload-folders", "R.lib" };
        for(String s : subdirs) {
            File f = ApplicationConfigurator.getFile(s);
            DKUFileUtils.mkdirs(f);
        }

        File f = new File(ApplicationConfigurator.getBaseFolderF(), "config/license.json");

        // Read before the transaction writes anything, so it reflects only a license file that was
        // present beforehand.
        final boolean alreadyHasALicense = f.isFile();

        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        // All configuration writes share this one transaction and are committed together with the
        // welcome message. If a step throws before the commit, try-with-resources still closes the
        // transaction.
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            {
                GeneralSettings gs = new GeneralSettings();
                // The audit trail gets a single Log4J target with appendTopicToLogger set. This
                // first settings object is amended later through GeneralSettingsDAO.
                Log4JTargetSettings l4t = new Log4JTargetSettings();
                l4t.appendTopicToLogger = true;
                gs.auditTrailSettings.targets.add(l4t);
                t.writeObject("general-settings.json", gs);
            }
            {
                // Starts the instance with an empty public API key list.
                t.writeObject("public-apikeys.json", new KeyList());
            }
            {
                // filesystem_root exposes "/" read-only and without managed datasets.
                // filesystem_managed points at managed_datasets and refuses managed folders.
                // filesystem_folders points at managed_folders and refuses managed datasets. Each
                // map key matches the connection's name field.
                Map<String, DSSConnection> connections = new HashMap<>();
                FsConnection root = new FsConnection();
                root.name = "filesystem_root";
                root.params.root = "/";
                root.allowManagedDatasets = false;
                root.allowWrite = false;
                connections.put("filesystem_root", root);

                FsConnection managed = new FsConnection();
                managed.name = "filesystem_managed";
                managed.params.root = "${dip.home}/managed_datasets";
                managed.allowManagedFolders = false;
                connections.put("filesystem_managed", managed);

                FsConnection folders = new FsConnection();
                folders.name = "filesystem_folders";
                folders.params.root = "${dip.home}/managed_folders";
                folders.allowManagedDatasets = false;
                connections.put("filesystem_folders", folders);

                ConnectionsDAO connectionsDAO = ConnectionsDAO.get();

                connectionsDAO.writeList(connections);
            }
            {
                // The key is generated and reinit() is called before any group or user is saved
                // below.
                ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.generateDefaultKey();

                RegularPasswordEncryptionService symetricCryptoService = SpringUtils.getBean(RegularPasswordEncryptionService.class);
                symetricCryptoService.reinit();

                UsersDAO ud = new FilesBasedUsersDAO();

                // The admin user joins this group by its name. data_team may write both unsafe and
                // safe code, while readers gets no code permission here.
                Group administrators = ud.getDefaultAdminGroup(true);
                Group dataScientists = ud.addGroup("data_team", UserSourceType.LOCAL);
                dataScientists.setMayWriteUnsafeCode(true);
                dataScientists.setMayWriteSafeCode(true);
                dataScientists.description = "Default group for read/write access to projects";
                ud.saveGroup(dataScientists);


                Group viewers = ud.addGroup("readers", UserSourceType.LOCAL);
                viewers.description = "Default group for dashboard-only access";
                ud.saveGroup(viewers);

                // The profile for every created user comes from this environment variable and
                // falls back to DATA_SCIENTIST only when the variable is unset.
                String defaultProfile = System.getenv("DKU_INITIAL_SETUP_USER_PROFILE");
                if (defaultProfile == null) {
                    defaultProfile = "DATA_SCIENTIST";
                }
                User adminUser = ud.addUser("admin", "admin");
                adminUser.displayName = "Administrator";
                adminUser.userProfile = defaultProfile;
                adminUser.groups.add(administrators.name);
                ud.saveUser(adminUser);

                // The viewer is created only when a license file already existed. It joins
                // "readers" by literal name, which must match the group added above.
                if (alreadyHasALicense) {
                    User viewerUser = ud.addUser("viewer", "viewer");
                    viewerUser.displayName = "Sample business user";
                    viewerUser.userProfile = defaultProfile;
                    viewerUser.groups.add("readers");
                    ud.saveUser(viewerUser);
                }
            }
            {
                // Reads the settings back through the DAO instead of reusing the object written at
                // the start, then layers on git rules, statuses and limits.
                GeneralSettingsDAO gsd = SpringUtils.getBean(GeneralSettingsDAO.class);
                GeneralSettings gs = gsd.read();

                GitEnforcedConfigurationRule rule = new GitEnforcedConfigurationRule();
                // The pattern admits remotes of the form git:, ssh:, http:, https: or git@host:.
                // It allows optional // after the colon, an optional .git suffix, and an optional
                // trailing slash or #ref.
                rule.withRemoteWhitelist(Sets.newHashSet(new String[]{"^(?:git|ssh|https?|git@[-\\w.]+):(\\/\\/)?(.*?)(\\.git)?(\\/?|\\#[-\\d\\w._]+?)$"}));
                gs.git.enforcedConfigurationRules.add(rule);

                // The status list is replaced, not appended to, with the five defaults in this
                // order.
                gs.projectStatusList = new ArrayList<>();
                gs.projectStatusList.add(DEFAULT_PROJECT_STATUS.SANDBOX.projectStatus);
                gs.projectStatusList.add(DEFAULT_PROJECT_STATUS.DRAFT.projectStatus);
                gs.projectStatusList.add(DEFAULT_PROJECT_STATUS.INUSE.projectStatus);
                gs.projectStatusList.add(DEFAULT_PROJECT_STATUS.INNPROD.projectStatus);
                gs.projectStatusList.add(DEFAULT_PROJECT_STATUS.ARCHIVED.projectStatus);

                // 100 MB
                gs.limits.memSampleBytes.soft = 100 * 1024 * 1024;
                // 500 MB
                gs.limits.memSampleBytes.hard = 500 * 1024 * 1024;
                // 500 MB
                gs.limits.shakerMemTableBytes.hard = 500 * 1024 * 1024;
                // 500 MB
                gs.limits.sqlNotebookResultSetBytes.hard = 500 * 1024 * 1024;
                // 500 MB
                gs.limits.sqlScenarioResultSetBytes.hard = 500 * 1024 * 1024;

                // The projects check below runs after this one. So when the ini sets
                // modules/projects to "false", the node name becomes Deployer even on an
                // automation node, while the dark theme stays.
                if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
                    gs.themeId = "dark";
                    gs.nodeName = "Automation Node";
                }

                if ("false".equals(ApplicationConfigurator.getIniValue("modules", "projects"))) {
                    gs.nodeName = "Deployer";
                }
                // Saved before the commit so these settings are part of the welcome commit.
                gsd.save(gs);

                t.commit("Welcome to DSS!");

                // Reached only after the commit succeeds; an exception from the commit skips it.
                SharedSecretUtils.getSharedSecret(true);
            }
        }
        // Exit status 0 on success; failures propagate as exceptions from execute.
        return 0;
    }
}
