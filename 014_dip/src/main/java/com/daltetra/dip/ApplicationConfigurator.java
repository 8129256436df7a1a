/*
 * Answers process-wide configuration questions by reading the process environment, either directly
 * or through RemoteRunEnvHelper, and install ini values through getIniValue. These include the
 * base folder, product and node type, git modes, and proxy and port-range settings. autoconfigure
 * or autoconfigureEnv sets the base folder from DIP_HOME and DKUINSTALLDIR, and getDatabaseFile
 * throws an Error while baseFolderF is still null. Methods that read general settings go through
 * Spring beans (TransactionService or GeneralSettingsDAO), so they need the Spring context. The
 * proxy and port-range getters return default objects when that context or a feature is absent.
 * The product short name and both git modes are cached in static fields on first successful read,
 * and nothing shown clears those caches.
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

/**
 * Allows configuration of the DSS application from external sources
 * like classpath, environment variables , system properties..
 */
public class ApplicationConfigurator extends DKUApp {

    /** if true, we are in a spark job, must no longer use any singleton, etc, ... as the single-"server" design of DSS goes out of the window */
    private static boolean isInSparkDriver = false;
    
    /** Special values in config which are filled from DSS install packaging
     */
    public static final String INSTALL_DIR_PLUGINS_VAR = "${dku.install.dir.plugins}";
    
    protected static Logger logger = Logger.getLogger(ApplicationConfigurator.class);
    
    /**
     * Reads the real process environment. Only when both DIP_HOME and DKUINSTALLDIR are set does
     * it set the base folder and register the proxy authenticator. getProxySettings is passed as a
     * method reference, so settings are read when ProxyUtils invokes it rather than at
     * registration time.
     */
    public static void autoconfigure() {
        ensureCorrectJavaVersionForDev();
        
        String dipHome = System.getenv("DIP_HOME");
        String dkuInstallDir = System.getenv("DKUINSTALLDIR");
        
        // Else noop
        if (dipHome != null && dkuInstallDir != null) {
            setBaseFolder(dipHome, dkuInstallDir);
            ProxyUtils.registerProxyAuthenticator(ApplicationConfigurator::getProxySettings);
        }
    }
    
    /**
     * A blank or unset DSS_DEV picks the bundled resource folder; any non-blank value picks the
     * install directory's plugins folder.
     */
    public static File getPreInstalledPluginsFolder() {
        if (StringUtils.isBlank(System.getenv("DSS_DEV"))) {
            return getResourceFile("plugins");
        } else {
            return getInstallFile("plugins");
        }
    }
    
    /**
     * Same condition as autoconfigure but reads through RemoteRunEnvHelper, and skips the Java
     * version check and proxy registration.
     */
    public static void autoconfigureEnv() {
        String dipHome = RemoteRunEnvHelper.getEnv("DIP_HOME");
        String dkuInstallDir = RemoteRunEnvHelper.getEnv("DKUINSTALLDIR");
        if (dipHome != null && dkuInstallDir != null) {
            setBaseFolder(dipHome, dkuInstallDir);
        }
    }

    public static void configureFromEnvNoConfig() {
        String dipHome = RemoteRunEnvHelper.getEnv("DIP_HOME");
        String dkuInstallDir = RemoteRunEnvHelper.getEnv("DKUINSTALLDIR");
        if (dipHome != null && dkuInstallDir != null) {
            configureNoConfig(dipHome, dkuInstallDir);
        }
    }

    /**
     * Once set by forceAgentManagementForTestsOnly it stays true for the life of the JVM; nothing
     * shown resets it.
     */
    private static boolean testsOnlyForceAgentManagement;

    public static void forceAgentManagementForTestsOnly() {
        testsOnlyForceAgentManagement = true;
    }

    /**
     * The comparison ignores case, so "Agent_Management" also matches. A missing general/product
     * key falls back to "DSS", which yields false.
     */
    public static boolean isAgentManagement() {
        if (testsOnlyForceAgentManagement) {
            return true;
        }
        return "agent_management".equalsIgnoreCase(getIniValue("general", "product", "DSS"));
    }
    
    /**
     * For example, dbName "jobs" resolves to <baseFolderF>/databases/jobs. Configuration not being
     * initialized is raised as an Error, while a null or blank name is an
     * IllegalArgumentException.
     */
    public static File getDatabaseFile(String dbName) {
        if (baseFolderF == null) {
            // look for prior exceptions about config not found
            throw new Error("DIP configuration not initialized, look for previous error");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new IllegalArgumentException("Empty database name");
        }
        return new File(baseFolderF, "databases/" + dbName);
    }

    private static String productShortName_;

    /**
     * Lazily cached without synchronization, so concurrent first calls may each read the settings.
     * When whiteLabeling is present but its productShortName is null, null is returned and not
     * cached, so the next call reads the settings again.
     */
    public static String productShortName() {
        if (productShortName_ != null) {
            return productShortName_;
        }
        GeneralSettingsDAO.GeneralSettings gs = getGeneralSettings();
        productShortName_ = gs.whiteLabeling == null ? "DSS" : gs.whiteLabeling.productShortName;
        return productShortName_;
    }

    public static boolean isSingleUser() {
        return getParams().getBoolParam("singleUser", false);
    }

    public static boolean isAutomation() {
        // Exact, case-sensitive match on DKU_NODE_TYPE; only the literal "automation" returns
        // true.
        return "automation".equals(RemoteRunEnvHelper.getEnv("DKU_NODE_TYPE"));
    }

    // TODO: Move this somewhere sensible.
    public static GeneralSettingsDAO.GeneralSettings getGeneralSettings() {
        // Reads general-settings.json inside a read transaction at YOLO isolation obtained from
        // retrieveOrBeginRead. Try-with-resources closes it on return. Any failure, including a
        // missing Spring bean, is rethrown as an Error, and the assert only checks anything when
        // assertions are enabled.
        try {
            RelFile f = RelFile.global("general-settings.json");
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            assert transactionService != null;
            try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                return t.readObjectDefault(f, GeneralSettingsDAO.GeneralSettings.class);
            }
        } catch (Exception e) {
            throw new Error(e);
        }

    }

    public static GeneralSettingsDAO.GeneralSettings getGeneralSettingsUnsafeAutoTXN() {
        // Fetches the DAO bean and autowires it before calling getUnsafeAutoTXN; an IOException
        // becomes an Error.
        try {
            GeneralSettingsDAO bean = SpringUtils.getBean(GeneralSettingsDAO.class);
            SpringUtils.getInstance().autowire(bean);
            return bean.getUnsafeAutoTXN();
        } catch (IOException e) {
            throw new Error("failed to get general settings", e);
        }
    }
    
    @NonNull
    public static ProxySettings getProxySettings() {
        // Inside a Spark driver or on an API node the settings store is not consulted and an empty
        // ProxySettings is returned. The encryption service is optional; without the bean, fields
        // are returned as stored.
        if (isInSparkDriver() || getNodeType() == DSSNodeType.API) {
            return new ProxySettings();
        }
        PasswordEncryptionService cryptoService = SpringUtils.getInstance().hasBean(PasswordEncryptionService.class) ?
                SpringUtils.getBean(PasswordEncryptionService.class) : null;
            return getProxySettings(cryptoService);
    }

    @NonNull
    public static ProxySettings getProxySettings(PasswordEncryptionService cryptoService) {
        // deepCopy lets decryptFields alter a copy instead of the proxySettings object held by the
        // returned settings. A null proxySettings or a decryption failure surfaces as an Error.
        try {
            GeneralSettingsDAO.GeneralSettings gs = getGeneralSettingsUnsafeAutoTXN();
            ProxySettings proxySettings = gs.proxySettings.deepCopy();
            if (cryptoService != null) {
                proxySettings.decryptFields(cryptoService);
            }
            return proxySettings;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public static PortRangeParams getPortRangeParams() {
        // Three paths return a default PortRangeParams: the portRangeLimitation flag off, no
        // GeneralSettingsDAO bean, or an IOException, which is logged.
        if (!FeatureFlags.isEnabled("portRangeLimitation")) {
            return new PortRangeParams();
        }

        if (SpringUtils.getInstance().hasBean(GeneralSettingsDAO.class)) {
            try {
                return SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().dssPortRange;
            } catch (IOException e) {
                logger.warn("Error getting dssPortRange: using default instead.", e);
                return new PortRangeParams();
            }
        }
        else {
            return new PortRangeParams();
        }
    }

    public static enum DSSNodeType {
        DESIGN, AUTOMATION, API
    }

    public static DSSNodeType getNodeType() {
        // A dev lambda server is always API, whatever DKU_NODE_TYPE says. Otherwise an unset
        // variable means DESIGN, matching ignores case ("Automation" gives AUTOMATION), and any
        // other value such as "worker" throws an Error.
        if (isDevLambdaServer()) {
            return DSSNodeType.API;
        }
        String s = RemoteRunEnvHelper.getEnv("DKU_NODE_TYPE");
        if (s == null) {
            return DSSNodeType.DESIGN;
        }

        switch(s.toLowerCase()) {
            case "design": return DSSNodeType.DESIGN;
            case "automation": return DSSNodeType.AUTOMATION;
            case "api": return DSSNodeType.API;
            default:
                throw new Error("Unknown node type " + s);
        }
    }

    public static boolean isDevLambdaServer() {
        // Any non-blank DKU_LAMBDA_DEVSERVER value turns this on; the value itself is not
        // inspected.
        return !StringUtils.isBlank(RemoteRunEnvHelper.getEnv("DKU_LAMBDA_DEVSERVER"));
    }

    public static String devLambdaServerLogin() {
        return RemoteRunEnvHelper.getEnv("DKU_LAMBDA_DEVSERVER_LOGIN");
    }
    
    private static DSSGitModel.GitMode gitMode;
    private static DSSGitModel.PluginGitMode pluginGitMode;
    
    /**
     * Synchronized so the ini value is parsed at most once per successful call sequence. A missing
     * key throws an Error. An unknown value makes valueOf throw, leaving gitMode null so the next
     * call tries again.
     */
    public static synchronized DSSGitModel.GitMode getGitMode() {
        if (gitMode == null) {
            String modeStr = DKUApp.getIniValue("git", "mode");
            if (modeStr == null) {
                throw new Error("'mode' not found in 'git' section of install.ini");
            }
            gitMode = DSSGitModel.GitMode.valueOf(modeStr.toUpperCase());
        }
        return gitMode;
    }
    
    public static synchronized DSSGitModel.PluginGitMode getPluginGitMode() {
        if (pluginGitMode == null) {
            // Defaults to PLUGIN when git/plugindev-mode is absent; the value is upper-cased
            // before valueOf, so "plugin" is accepted.
            String modeStr = DKUApp.getIniValue("git", "plugindev-mode", DSSGitModel.PluginGitMode.PLUGIN.toString());
            pluginGitMode = DSSGitModel.PluginGitMode.valueOf(modeStr.toUpperCase());
        }
        return pluginGitMode;
    }

    public static boolean isInSparkDriver() {
        return isInSparkDriver;
    }

    /**
     * Setting this to true makes getProxySettings return an empty ProxySettings without touching
     * Spring beans.
     */
    public static void setInSparkDriver(boolean isInSparkDriver) {
        ApplicationConfigurator.isInSparkDriver = isInSparkDriver;
    }
}
