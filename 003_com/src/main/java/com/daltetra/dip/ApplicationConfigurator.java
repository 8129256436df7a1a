/*
 * Locates the install and data folders from environment variables and answers process-wide
 * configuration questions: node type, single-user or automation mode, database file paths, general
 * settings, proxy settings, port ranges and git modes. One of the autoconfigure or configure
 * methods must run first, since getDatabaseFile and other folder lookups depend on the base folder
 * set through the inherited setBaseFolder or configureNoConfig. General settings come from
 * general-settings.json through a Spring TransactionService or a GeneralSettingsDAO bean, so those
 * methods need the Spring context. The product name, git mode and plugin git mode are computed
 * once and kept in static fields.
 */
package com.daltetra.dip;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.remoterun.RemoteRunEnvHelper;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ProxyUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;

public class ApplicationConfigurator  extends DKUApp  {

    /**
     * Set through setInSparkDriver; while true, getProxySettings returns empty settings without
     * reading general settings or Spring beans.
     */
    private static boolean isInSparkDriver = false;

    public static void autoconfigure() {
        // Reads System.getenv directly, unlike autoconfigureEnv and configureFromEnvNoConfig,
        // which go through RemoteRunEnvHelper.getEnv.
        ensureCorrectJavaVersionForDev();

        String dipHome = System.getenv("DIP_HOME");
        String installDir = System.getenv("DKUINSTALLDIR");

        // Both variables must be present; if either is missing nothing is configured, and later
        // calls such as getDatabaseFile throw an Error.
        if (dipHome != null && installDir != null) {
            setBaseFolder(dipHome, installDir);
            // A method reference is registered rather than a settings value, so proxy settings are
            // looked up through getProxySettings when the authenticator uses it.
            ProxyUtils.registerProxyAuthenticator(ApplicationConfigurator::getProxySettings);
        }
    }

    public static File getPreInstalledPluginsFolder() {
        // A blank or unset DSS_DEV selects the resource folder; any non-blank value selects the
        // plugins folder of the install directory.
        if (StringUtils.isBlank(System.getenv("DSS_DEV"))) {
            return getResourceFile("plugins");
        } else {
            return getInstallFile("plugins");
        }
    }

    public static void autoconfigureEnv() {
        String dipHome = RemoteRunEnvHelper.getEnv("DIP_HOME");
        String installDir = RemoteRunEnvHelper.getEnv("DKUINSTALLDIR");

        if (dipHome != null && installDir != null) {
            setBaseFolder(dipHome, installDir);
        }
    }

    public static void configureFromEnvNoConfig() {
        String dipHome = RemoteRunEnvHelper.getEnv("DIP_HOME");
        String installDir = RemoteRunEnvHelper.getEnv("DKUINSTALLDIR");

        if (dipHome != null && installDir != null) {
            configureNoConfig(dipHome, installDir);
        }
    }

    public static File getDatabaseFile(String dbName) {
        // An Error rather than an exception is thrown because this only happens when startup
        // configuration failed earlier.
        if (baseFolderF == null) {
            throw new Error("DIP configuration not initialized, look for previous error");
        }

        if (StringUtils.isBlank(dbName)) {
            throw new IllegalArgumentException("Empty database name");
        }

        // For example dbName "jobs" resolves to the base folder's "databases/jobs".
        return new File(baseFolderF, "databases/" + dbName);
    }

    private static String productShortName_ = null;

    /**
     * The first call reads general settings and caches the result for the process lifetime, so
     * later white-labeling changes are not reflected; with no whiteLabeling section the name is
     * "DSS".
     */
    public static String productShortName() {
        if (productShortName_ != null) {
            return productShortName_;
        } else {
            GeneralSettingsDAO.GeneralSettings gs = getGeneralSettings();
            productShortName_ = gs.whiteLabeling == null ? "DSS" : gs.whiteLabeling.productShortName;
            return productShortName_;
        }
    }

    public static boolean isSingleUser() {
        return getParams().getBoolParam("singleUser", false);
    }

    public static boolean isAutomation() {
        // Case-sensitive comparison, so only the exact value "automation" counts here, while
        // getNodeType accepts any letter case.
        return "automation".equals(RemoteRunEnvHelper.getEnv("DKU_NODE_TYPE"));
    }

    public static GeneralSettingsDAO.GeneralSettings getGeneralSettings() {
        try {
            RelFile f = RelFile.global("general-settings.json");
            TransactionService transactionService = (TransactionService)SpringUtils.getBean(TransactionService.class);
            assert (transactionService != null);
            // Opened at YOLO isolation and closed by try-with-resources after the read; any
            // failure, including a missing TransactionService bean, is rethrown wrapped in an
            // Error.
            try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                return t.readObjectDefault(f, GeneralSettingsDAO.GeneralSettings.class);
            }
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public static GeneralSettingsDAO.GeneralSettings getGeneralSettingsUnsafeAutoTXN() {
        try {
            GeneralSettingsDAO bean = SpringUtils.getBean(GeneralSettingsDAO.class);
            // The bean is autowired before use; an IOException from reading settings becomes an
            // Error.
            SpringUtils.getInstance().autowire(bean);
            return bean.getUnsafeAutoTXN();
        } catch (IOException e) {
            throw new Error("failed to get general settings", e);
        }
    }

    public enum DSSNodeType {DESIGN, AUTOMATION, API};
    public static DSSNodeType getNodeType() {
        // A dev lambda server is always an API node, whatever DKU_NODE_TYPE says; an unset
        // DKU_NODE_TYPE means DESIGN.
        if (isDevLambdaServer()) return DSSNodeType.API;

        final String nodeType = RemoteRunEnvHelper.getEnv("DKU_NODE_TYPE");
        if (nodeType == null) return DSSNodeType.DESIGN;
        // Lower-cased first, so "Api" gives API, while an unknown value such as "edge" throws an
        // Error.
        switch (nodeType.toLowerCase()) {
        case "design" : return DSSNodeType.DESIGN;
        case "automation" : return DSSNodeType.AUTOMATION;
        case "api" : return DSSNodeType.API;
        default: throw new Error("Unknown node type "+nodeType);
        }
    }

    public static boolean isDevLambdaServer() {
        return !StringUtils.isBlank(RemoteRunEnvHelper.getEnv("DKU_LAMBDA_DEVSERVER"));
    }

    public static String devLambdaServerLogin() {
        return RemoteRunEnvHelper.getEnv("DKU_LAMBDA_DEVSERVER_LOGIN");
    }

    public static @NonNull ProxySettings getProxySettings() {
        if (!isInSparkDriver() && getNodeType() != ApplicationConfigurator.DSSNodeType.API) {
            // The crypto service is optional: when no such bean exists, proxy settings are
            // returned with their fields left as stored.
            PasswordEncryptionService cryptoService = SpringUtils.getInstance().hasBean(PasswordEncryptionService.class)
                ? SpringUtils.getBean(PasswordEncryptionService.class)
                : null;
            return getProxySettings(cryptoService);
        } else {
            // In the Spark driver and on API nodes, default (empty) proxy settings are returned
            return new ProxySettings();
        }
    }

    public static @NonNull ProxySettings getProxySettings(PasswordEncryptionService cryptoService) {
        try {
            // Any failure, including a missing proxySettings section, is wrapped in an Error.
            ProxySettings proxySettings = getGeneralSettingsUnsafeAutoTXN().proxySettings.deepCopy();
            if (cryptoService != null) {
                proxySettings.decryptFields(cryptoService);
            }
            return proxySettings;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public static PortRangeParams getPortRangeParams() {
        // Three paths fall back to default PortRangeParams: the feature flag is off, no
        // GeneralSettingsDAO bean exists, or reading settings fails with an IOException.
        if (!FeatureFlags.isEnabled("portRangeLimitation")) {
            return new PortRangeParams();
        }
        if(SpringUtils.getInstance().hasBean(GeneralSettingsDAO.class)) {
            try {
                return SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().dssPortRange;
            } catch (IOException e) {
                logger.warn("Error getting dssPortRange: using default instead.", e);
                return new PortRangeParams();
            }
        }
        return new PortRangeParams();
    }

    /**
     * Synchronized lazy load from install.ini; the value is upper-cased so a lowercase ini entry
     * matches the enum name, and an unknown value makes valueOf throw IllegalArgumentException.
     */
    public static synchronized DSSGitModel.GitMode getGitMode(){
        if(gitMode == null){
            String gitModeStr = getIniValue("git", "mode");
            if(gitModeStr == null){
                throw new Error("'mode' not found in 'git' section of install.ini");
            }
            gitMode = DSSGitModel.GitMode.valueOf(gitModeStr.toUpperCase());
        }
        return gitMode;
    }

    public static synchronized DSSGitModel.PluginGitMode getPluginGitMode(){
        if(pluginGitMode == null){
            // When "plugindev-mode" is absent from the git section, the mode defaults to PLUGIN.
            String pluginGitModeStr = getIniValue("git", "plugindev-mode", DSSGitModel.PluginGitMode.PLUGIN.toString());
            pluginGitMode = DSSGitModel.PluginGitMode.valueOf(pluginGitModeStr.toUpperCase());
        }
        return pluginGitMode;
    }

    public static boolean isInSparkDriver() {
        return isInSparkDriver;
    }

    public static void setInSparkDriver(boolean isInSparkDriver) {
        ApplicationConfigurator.isInSparkDriver = isInSparkDriver;
    }

    private static DSSGitModel.GitMode gitMode;
    private static DSSGitModel.PluginGitMode pluginGitMode;
    protected static Logger logger = Logger.getLogger(ApplicationConfigurator.class);
    public static final String INSTALL_DIR_PLUGINS_VAR = "${dku.install.dir.plugins}";
}
