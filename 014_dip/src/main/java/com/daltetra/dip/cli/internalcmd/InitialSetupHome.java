/*
 * Populates a fresh data directory: it creates a fixed list of subdirectories and copies the
 * install's version file. Then, inside one write transaction, it writes default general settings,
 * an empty public API key list, three filesystem connections and, in agent management, agent
 * settings. In the same transaction it generates the default encryption key, creates the built-in
 * groups and users, adjusts the general settings and commits. After the commit it fetches the
 * shared secret and creates each H2 database file by opening it once.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.datamodel.MiraMetadataDefaults;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.collect.Sets;

import java.io.File;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;

/**
 * Internal command, not meant for end users, that builds the default contents of a new data
 * directory; execute returns 0 when every step completes, and any exception propagates to the
 * caller.
 */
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
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // These three setup calls must come first: later calls resolve paths through
        // ApplicationConfigurator and look up beans through SpringUtils, which depend on this
        // setup.
        parseAndMiniSetup(args, "__initial-setup-home", false);
        ApplicationConfigurator.autoconfigure();
        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        String[] subdirs = new String[] {
                "analysis-data", "caches", "config/projects", "config/ipython_notebooks", "databases",  "data-catalog",
                "exports/data", "exports/jupyter-notebooks", "exports/rmarkdown-reports", "html-apps", "jobs", "jupyter-run/jupyter/runtime",
                "jupyter-run/dku-workdirs",  "lib", "local", "managed_datasets", "managed_folders", "notebook_results", "plugins", "privtmp",
                "run", "saved_models", "model_evaluation_stores", "timelines", "tmp", "uploads", "workload-folders", "R.lib"};

        // Each relative path is resolved through ApplicationConfigurator.getFile and created along
        // with any missing parents, so nested entries such as "jupyter-run/jupyter/runtime" need
        // no separate parent entries.
        for(String s : subdirs) {
            File f = ApplicationConfigurator.getFile(s);
            DKUFileUtils.mkdirs(f);
        }
        // The data dir records the version of the install that made it (what project exports,
        // imports and API service packages compare): the install dir's version file.
        FileUtils.copyFile(ApplicationConfigurator.getInstallFile("dss-version.json"), ApplicationConfigurator.getFile("dss-version.json"));
        File f = new File(ApplicationConfigurator.getBaseFolderF(), "config/license.json");
        // Checked before the transaction starts, so only a license file present when setup begins
        // counts; it decides below whether the sample "viewer" user is created.
        boolean alreadyHasALicense = f.isFile();

        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        // Every configuration write below goes through this one transaction, and the commit near
        // the end is its only commit.
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            GeneralSettingsDAO.GeneralSettings gs = new GeneralSettingsDAO.GeneralSettings();
            Log4JTargetSettings l4t = new Log4JTargetSettings();
            l4t.appendTopicToLogger = true;
            gs.auditTrailSettings.targets.add(l4t);
            // Writes a first general-settings object whose only change is a Log4J audit target
            // that appends the topic to the logger name; later steps read the settings back and
            // extend them.
            t.writeObject("general-settings.json", gs);

            t.writeObject("public-apikeys.json", new AbstractGlobalScopePublicAPIKey.KeyList());

            // Each map key must equal the connection's name field; the agent-management block
            // below refers to "filesystem_managed" by that same string.
            Map<String,DSSConnection> connections = new HashMap<>();
            {
                // Read-only view of the whole filesystem: writes and managed datasets are both
                // turned off.
                FsConnection root = new FsConnection();
                root.name = "filesystem_root";
                root.params.root = "/";
                root.allowManagedDatasets = false;
                root.allowWrite = false;
                connections.put("filesystem_root", root);
            }
            {
                FsConnection managed = new FsConnection();
                managed.name = "filesystem_managed";
                // The root is stored with a "${dip.home}" placeholder rather than an absolute
                // path; this connection keeps managed datasets but not managed folders.
                managed.params.root = "${dip.home}/managed_datasets";
                managed.allowManagedFolders = false;
                connections.put("filesystem_managed", managed);
            }
            {
                FsConnection folders = new FsConnection();
                folders.name = "filesystem_folders";
                folders.params.root = "${dip.home}/managed_folders";
                // Mirrors the previous connection: it keeps managed folders under
                // "${dip.home}/managed_folders" and turns off managed datasets.
                folders.allowManagedDatasets = false;
                connections.put("filesystem_folders", folders);
            }
            ConnectionsDAO connectionsDAO = ConnectionsDAO.get();
            connectionsDAO.writeList(connections);

            if(ApplicationConfigurator.isAgentManagement()) {
                // if agent management, we write an initial mira settings
                MiraSettings miraSettings = new MiraSettings();
                miraSettings.agentDynamicFields = MiraMetadataDefaults.createAgentFields();
                miraSettings.toolDynamicFields = MiraMetadataDefaults.createToolFields();
                // Must name a connection written above; renaming "filesystem_managed" there
                // requires changing it here too.
                miraSettings.logFetchManagedDatasetConnectionName = "filesystem_managed";
                t.writeObject(MiraFilesAndDirectories.SETTINGS_CONFIGURATION_FILE, miraSettings);
            }

            // The default key is generated before the encryption service is reinitialised, and
            // both happen before any group or user is written.
            com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.generateDefaultKey();
            RegularPasswordEncryptionService symetricCryptoService = SpringUtils.getBean(RegularPasswordEncryptionService.class);
            symetricCryptoService.reinit();

            UsersDAO ud = new FilesBasedUsersDAO();

            // create built in groups
            UsersDAO.Group administrators = ud.getDefaultAdminGroup(true);
            // Built-in groups: "data_team" may write both safe and unsafe code, while "readers"
            // gets no code rights, only a description.
            UsersDAO.Group dataScientists = ud.addGroup("data_team", UserSourceType.LOCAL);
            dataScientists.setMayWriteUnsafeCode(true);
            dataScientists.setMayWriteSafeCode(true);
            dataScientists.description = "Default group for read/write access to projects";
            ud.saveGroup(dataScientists);
            UsersDAO.Group viewers = ud.addGroup("readers", UserSourceType.LOCAL);
            viewers.description = "Default group for dashboard-only access";
            ud.saveGroup(viewers);

            // The profile comes from the DKU_INITIAL_SETUP_USER_PROFILE environment variable when
            // it is set. For example, with it unset and no agent management, admin and viewer both
            // get "DATA_SCIENTIST".
            String defaultProfile = System.getenv("DKU_INITIAL_SETUP_USER_PROFILE");
            if(defaultProfile == null) {
                defaultProfile = "DATA_SCIENTIST";
            }

            UsersDAO.User u = ud.addUser("admin", "admin");
            u.displayName = "Administrator";
            // Under agent management the admin always gets "POWER_USER", whatever the environment
            // variable says; the viewer still uses defaultProfile.
            u.userProfile = ApplicationConfigurator.isAgentManagement() ? "POWER_USER" : defaultProfile;
            u.groups.add(administrators.name);
            ud.saveUser(u);
            if(alreadyHasALicense) {
                UsersDAO.User viewer = ud.addUser("viewer", "viewer");
                viewer.displayName = "Sample business user";
                viewer.userProfile = defaultProfile;
                // "readers" must match the group name created above.
                viewer.groups.add("readers");
                ud.saveUser(viewer);
            }

            GeneralSettingsDAO gsd = SpringUtils.getBean(GeneralSettingsDAO.class);
            // gs is replaced by what the DAO reads, so the edits below apply to that object, not
            // the one built at the start of the transaction.
            gs = gsd.read();

            GeneralSettingsDAO.GitEnforcedConfigurationRule rule = new GeneralSettingsDAO.GitEnforcedConfigurationRule();
            // Adds one enforced rule whose remote whitelist holds a single pattern matching git,
            // ssh, http(s) and git@host remote URLs.
            rule.withRemoteWhitelist(Sets.newHashSet("^(?:git|ssh|https?|git@[-\\w.]+):(\\/\\/)?(.*?)(\\.git)?(\\/?|\\#[-\\d\\w._]+?)$"));
            gs.git.enforcedConfigurationRules.add(rule);

            gs.projectStatusList = new ArrayList<>();
            gs.projectStatusList.add(GeneralSettingsDAO.DEFAULT_PROJECT_STATUS.SANDBOX.projectStatus);
            gs.projectStatusList.add(GeneralSettingsDAO.DEFAULT_PROJECT_STATUS.DRAFT.projectStatus);
            gs.projectStatusList.add(GeneralSettingsDAO.DEFAULT_PROJECT_STATUS.INUSE.projectStatus);
            gs.projectStatusList.add(GeneralSettingsDAO.DEFAULT_PROJECT_STATUS.INNPROD.projectStatus);
            gs.projectStatusList.add(GeneralSettingsDAO.DEFAULT_PROJECT_STATUS.ARCHIVED.projectStatus);

            // default memory thresholds
            gs.limits.memSampleBytes.soft = 100 * 1024 * 1024;
            gs.limits.memSampleBytes.hard = 500 * 1024 * 1024;
            gs.limits.shakerMemTableBytes.hard = 500 * 1024 * 1024;
            gs.limits.sqlNotebookResultSetBytes.hard = 500 * 1024 * 1024;
            gs.limits.sqlScenarioResultSetBytes.hard = 500 * 1024 * 1024;
            if(ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
                // in automation node mode, default to a dark overall theme
                gs.themeId = "dark";
                gs.nodeName = "Automation Node";
            }
            // Runs after the automation check, so a node that is both automation and projectless
            // gets the name "Deployer" but keeps the dark theme.
            if("false".equals(ApplicationConfigurator.getIniValue("modules", "projects"))) {
                // in projectless mode, name the node as a deployer
                gs.nodeName = "Deployer";
            }

            gsd.save(gs);

            t.commit("Welcome to DSS!");

            // Called only after the commit.
            SharedSecretUtils.getSharedSecret(true);

            // The backend serves these databases through H2 TCP servers, which open existing
            // databases only: a DKU process opens their files directly, which creates them.
            for (String db : new String[] {"jobs", "dss_usage", "flow_state", "hive-catalog", "experiments", "labelings", "agent-review"}) {
                String url = DSSDBConnectionsManagementService.buildH2JdbcUrl(db, true, ApplicationConfigurator.getDatabaseFile(db), 0, db);
                // Each connection is opened with empty properties and closed at once; opening it
                // is only what creates the database file.
                DriverManager.getDriver(url).connect(url, new Properties()).close();
            }
            // Exit status 0; failures never reach this line because they leave through an
            // exception.
            return 0;
        }
    }
}
