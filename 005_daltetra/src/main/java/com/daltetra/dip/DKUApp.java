/*
 * Static, process-wide holder for the data folder, install folder, dip.properties parameters,
 * install.ini values, deployment detection, security flags and instance identifiers. setBaseFolder
 * or configureNoConfig must run first, because the folder getters and getParams throw an Error
 * while the base folder is null. Property reads go through loadProperties, which rereads
 * config/dip.properties when its modification time changes. Once a load has happened, that check
 * runs at most once per second. install.ini is likewise reread on a timestamp change by loadIni.
 * Install id, node id, node type, license instance id and hostname are computed once and cached in
 * volatile fields, and later calls reuse the cached value.
 */
package com.daltetra.dip;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.module.ModuleUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.CloudStacksCloud;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.INIConfiguration;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.builder.fluent.INIBuilderParameters;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.builder.fluent.Parameters;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.ex.ConfigurationException;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public abstract class DKUApp {
    protected static Logger logger = Logger.getLogger(DKUApp.class);

    /**
     * Set by configureNoConfig and cleared by setBaseFolder. When true, loadProperties supplies
     * empty Params and loadIni tolerates a missing install.ini.
     */
    private static boolean runsWithoutConfig = false;

    public final static String JAVA_COMPILER_TARGET_VERSION = "17";

    /**
     * Rejects only runtimes whose java.version starts with "11.": "11.0.2" throws, "17.0.1"
     * passes. Every module is opened only after the version check passes.
     */
    protected static void ensureCorrectJavaVersionForDev() {
        // Only run this check in dev
        String javaVersion = System.getProperty("java.version");
        if (javaVersion.startsWith("11.")) {
            throw new IllegalArgumentException(String.format("Detected runtime java version '%s', requires java %s+", javaVersion, JAVA_COMPILER_TARGET_VERSION));
        }

        // Make sure all modules are opened.
        ModuleUtils.openAllModules();
    }

    /**
     * Loads properties at once, so a missing config/dip.properties fails here with a
     * RuntimeException rather than on first use.
     */
    public static void setBaseFolder(String dataDir, String installDir) {
        baseFolderF=new File(dataDir);
        installFolderF=new File(installDir);

        runsWithoutConfig=false;
        loadProperties();
    }

    /**
     * Reads no file. The first property access then creates empty Params, and isConfigured becomes
     * true all the same.
     */
    public static void configureNoConfig(String dataDir, String installDir) {
        baseFolderF=new File(dataDir);
        installFolderF=new File(installDir);
        runsWithoutConfig=true;
    }

    public static boolean isConfigured() {
        return baseFolderF!=null;
    }

    /**
     * Resolved under the install folder's resources directory, whereas getUserResourceFile
     * resolves under the data folder's resources directory.
     */
    public static File getResourceFile(String name) {
        return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), name);
    }

    public static File getResourceFile(String... name) {
        return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), name);
    }

    public static File getUserResourceFile(String... name) {
        return DKUFileUtils.getWithin(new File(getBaseFolder(), "resources"), name);
    }

    /**
     * Setting -1 makes the next loadProperties skip the rate limiter and compare the file time
     * against a value it will not match, so the file is reread.
     */
    public static void touchProperties() {
        paramsTS = -1;
    }

    /**
     * paramsTS is left as it is. If no file load has happened yet (paramsTS -1), the next
     * getParams reads dip.properties and replaces the forced values. In no-config mode they are
     * kept, because loadProperties only fills params when it is null.
     */
    public static synchronized void setForcedParams(Params p) {
        params = p;
    }

    /**
     * We put a ratelimiter to avoid reloading the properties too many times
     */
    private final static RateLimiter dipPropertiesRateLimiter = RateLimiter.create(1.0); // Don't check the file more than once every second

    /**
     * Reached from setBaseFolder and from the synchronized getters, which hold the class lock. In
     * no-config mode it never touches the disk.
     */
    private static void loadProperties() {
        if (runsWithoutConfig) {
            if (params == null) {
                params = new Params();
            }
            return;
        }
        try {
            // The limiter is consulted only after a successful load. A first load, or one after
            // touchProperties, always checks the file. With one permit per second, a second call
            // within the same second returns the cached params.
            if (params != null && paramsTS != -1) {
                if (!dipPropertiesRateLimiter.tryAcquire()) {
                    return;
                }
            }
            
            File f = new File(baseFolderF, "config/dip.properties");
            // A missing file fails even when params are already cached from an earlier read.
            if(!f.exists()) {
                throw new RuntimeException("DIP properties config file does not exist");
            }
            if (f.lastModified() != paramsTS) {
                logger.info("Loading DIP properties from "+f.getAbsolutePath());
                Properties config = new Properties();
                try (FileInputStream fis = new FileInputStream(f)) {
                    config.load(fis);
                }
                // The whole file replaces the previous Params, so keys removed from the file
                // disappear. dip.home is then set to the absolute data folder path.
                params=new Params(Maps.fromProperties(config));
                params.add("dip.home", baseFolderF.getAbsolutePath());
                // Recorded only after a successful parse, so a failed read leaves the old
                // timestamp and the next call retries.
                paramsTS = f.lastModified();
            }
        } catch(IOException e) {
            throw new RuntimeException("Failed to load DIP properties", e);
        }
    }

    /**
     * Case-insensitive match on the whole value: "DEBUG" gives true, "1" or an unset variable
     * gives false.
     */
    public static boolean debugEnabled() {
        String val = System.getenv("DKU_DEBUG_MODE");
        if (val != null && val.toLowerCase().equals("debug")) {
            return true;
        }
        return false;
    }

    /**
     * Throws Error, not an exception, so ordinary catch(Exception) blocks do not swallow a missing
     * initialisation.
     */
    public static String getBaseFolder() {
        if (baseFolderF == null) {
            throw new Error("DIP configuration not initialized, look for previous error");
        }
        return baseFolderF.getAbsolutePath();
    }

    public static File getBaseFolderF() {
        if (baseFolderF == null) {
            throw new Error("DIP configuration not initialized, look for previous error");
        }
        assert baseFolderF != null;
        return baseFolderF;
    }

    public static String getInstallFolder() {
        if (installFolderF == null) {
            throw new Error("DIP installation not initialized, look for previous error");
        }
        return installFolderF.getAbsolutePath();
    }

    public static File getInstallFolderF() {
        if (installFolderF == null) {
            throw new Error("DIP installation not initialized, look for previous error");
        }
        assert installFolderF != null;
        return installFolderF;
    }

    public static boolean exists(String path) {
        return DKUFileUtils.exists(getBaseFolderF(), path);
    }

    public static File getFile(String path) {
        return DKUFileUtils.getWithin(getBaseFolderF(), path);
    }
    
    public static File getFile(String... pathChunks) {
    	return DKUFileUtils.getWithin(getBaseFolderF(), pathChunks);
    }

    public static File getFile(File base, String... pathChunks) {
        return DKUFileUtils.getWithin(base, pathChunks);
    }

    /**
     * Joins chunks with '/' and builds a plain File without DKUFileUtils.getWithin: ("a","b")
     * gives <base>/a/b.
     */
    public static File getFileUnsafe(String... pathChunks) {
        return new File(getBaseFolderF(), StringUtils.join(pathChunks, '/'));
    }

    public static File getInstallFile(String... pathChunks) {
        return DKUFileUtils.getWithin(new File(getInstallFolder()), pathChunks);
    }

    /**
     * Removes the first occurrence of the canonical base path. With base /data and file /data/x/y
     * the result is "/x/y", leading slash kept. A file outside the base comes back as its full
     * canonical path.
     */
    public static String getRelativePath(File f) throws IOException {
        return StringUtils.replaceOnce(f.getCanonicalPath(), getBaseFolderF().getCanonicalPath(), "");
    }

    public static synchronized Params getParams() {
        if (baseFolderF == null) {
            throw new Error("DIP configuration not initialized, look for previous error");
        }
        loadProperties();
        return params;
    }

    public static synchronized String getMandatoryProperty(String key) {
        loadProperties();
        return params.getNonEmptyMandParam(key);
    }

    public static synchronized String getProperty(String key, String defaultValue) {
        loadProperties();
        return params.getParam(key, defaultValue);
    }

    /**
     * The default goes through its string form. A stored non-numeric value throws
     * NumberFormatException.
     */
    public static synchronized int getProperty(String key, int defaultValue) {
        return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
    }

    public static synchronized long getProperty(String key, long defaultValue) {
        return Long.parseLong(getProperty(key, String.valueOf(defaultValue)));
    }

    /**
     * Any value other than "true" (ignoring case) gives false: "yes" gives false.
     */
    public static synchronized boolean getProperty(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
    }


    /**
     * Bound from dss-version.json in the data folder. product_commitid is package-private.
     */
    @UIModel
    public static class DSSVersion {
        public String conf_version;
        public String product_version;
        String product_commitid;
    }

    /**
     * On read or parse IOException the fallback has product_version "Unknown" and its other fields
     * null.
     */
    public static DSSVersion getDSSVersion() {
        try {
            return JSON.parseFile(getDSSVersionF(), DSSVersion.class);
        } catch(IOException e) {
            DSSVersion ret = new DSSVersion();
            ret.product_version = "Unknown";
            return ret;
        }
    }

    /**
     * Slashes become underscores and the text is lower-cased: "Foo/Bar" gives "foo_bar", and the
     * fallback gives "unknown".
     */
    public static String getDSSVersionTag(){
        return getDSSVersion().product_version.replace('/','_').toLowerCase();
    }

    public static File getDSSVersionF(){
        return getFile("dss-version.json");
    }

    /**
     * Volatile so the double-checked lazy init below publishes the File safely to other threads.
     */
    private static volatile File daltetraApplicationStringF;

    /**
     * Marker path is tmp/application-version/<md5 of the application string>/daltetra-app-str.txt.
     * Content is written to a random-UUID file and then renamed, so the marker never appears
     * half-written. If the rename fails but the marker exists, another writer finished first and
     * the temp file is deleted.
     */
    public static File getDaltetraApplicationStringF() throws IOException {
        if (daltetraApplicationStringF == null) {
            synchronized (DKUApp.class) {
                if (daltetraApplicationStringF == null) {
                    String applicationString = getDaltetraApplicationString();
                    File versionFolder = getFile("tmp", "application-version", DigestUtils.md5Hex(applicationString));
                    daltetraApplicationStringF = getFile(versionFolder, "daltetra-app-str.txt");
                    if (!daltetraApplicationStringF.exists()) {
                        File tmpFile = getFile(versionFolder, UUID.randomUUID().toString());
                        DKUFileUtils.writeFileUTF8(tmpFile, applicationString, true);
                        if (!tmpFile.renameTo(daltetraApplicationStringF)) {
                            // Somebody just created the marker file, or we couldn't move to it.
                            // Try to remove the tmp file and error if the marker is not there.
                            if (daltetraApplicationStringF.exists()) {
                                if (!tmpFile.delete()) {
                                    logger.warn("Unable to delete temporary file " + tmpFile.getAbsolutePath());
                                }
                            } else {
                                throw new IOException("Unable to rename temporary file into " + daltetraApplicationStringF.getName());
                            }
                        }
                    }

                }
            }
        }
        return daltetraApplicationStringF;
    }

    public static String getDaltetraApplicationString() {
        return "daltetra_dss";
    }


    public static boolean isDaltetraCloud() {
        return new File("/etc/daltetra-cloud").isFile();
    }

    /**
     * Evaluated only when configured. It reads dku.runOnCloudWithoutLaunchpad from dip.properties,
     * default false.
     */
    public static boolean isDaltetraCloudWithoutLaunchpad() {
        return isConfigured() && getParams().getBoolParam("dku.runOnCloudWithoutLaunchpad", false);
    }

    /**
     * @return whether some cloud-specific behaviors should de enabled.
     */
    public static boolean isCloudBehaviorEnabled() {
        return isDaltetraCloud() || isDaltetraCloudWithoutLaunchpad();
    }

    private static File getCloudStacksF() {
        return new File("/etc/daltetra-cloudstacks");
    }

    private static boolean isCloudStacks() {
        return getCloudStacksF().isFile();
    }

    /**
     * The CloudStacks marker is checked first, so a host with both marker files reports
     * CLOUDSTACKS.
     */
    public static DeploymentMode getDeploymentMode() {
        if (isCloudStacks()) {
            return DeploymentMode.CLOUDSTACKS;
        } else if (isCloudBehaviorEnabled()) {
            return DeploymentMode.CLOUD;
        } else {
            return DeploymentMode.CUSTOM;
        }
    }

    /**
     * Content is trimmed, then matched exactly and case-sensitively: " AWS\n" gives AWS, "aws"
     * gives UNKNOWN. A read failure is logged and also gives UNKNOWN.
     */
    public static CloudStacksCloud getCloudStacksCloud() {
        if (!isCloudStacks()) {
            return CloudStacksCloud.NONE;

        } else {
            try {
                String content = DKUFileUtils.readFileToStringUTF8(getCloudStacksF()).trim();
                CloudStacksCloud cloud;
                switch(content) {
                    case "AWS":
                        cloud = CloudStacksCloud.AWS;
                        break;
                    case "AZURE":
                        cloud = CloudStacksCloud.AZURE;
                        break;
                    case "GCP":
                        cloud = CloudStacksCloud.GCP;
                        break;
                    default:
                        cloud = CloudStacksCloud.UNKNOWN;
                        break;
                }
                return cloud;
            } catch(IOException e) {
                logger.error("Failed to read /etc/daltetra-cloudstacks", e);
                return CloudStacksCloud.UNKNOWN;
            }
        }
    }


    /**
     * The boxed fields stay null until a setSecurityFlags overload assigns them. Their getters
     * unbox, so calling them first throws NullPointerException. The primitive flags default to
     * false.
     */
    private static Boolean hideLogs_;
    private static boolean hideErrorStacks_;
    private static boolean hideLogTails_;
    private static Boolean secureCookies_;
    private static Boolean sameSiteNoneCookies_;

    public static boolean hideLogs() {
        return hideLogs_;
    }

    public static boolean hideErrorStacks() {
        return hideErrorStacks_;
    }

    public static boolean hideLogTails() {
        return hideLogTails_;
    }

    public static boolean secureCookies() { return secureCookies_; }

    public static boolean sameSiteNoneCookies() { return sameSiteNoneCookies_; }

    public static void setSecurityFlags(boolean hideLogs, boolean hideErrorStacks, boolean hideLogTails, boolean secureCookies, boolean sameSiteNoneCookies) {
        hideLogs_ = hideLogs;
        hideErrorStacks_ = hideErrorStacks;
        hideLogTails_ = hideLogTails;
        secureCookies_ = secureCookies;
        sameSiteNoneCookies_ = sameSiteNoneCookies;
    }

    /**
     * Overloads with fewer arguments pass false for the flags they omit.
     */
    public static void setSecurityFlags(boolean hideLogs, boolean hideErrorStacks, boolean secureCookies, boolean sameSiteNoneCookies) {
        setSecurityFlags(hideLogs, hideErrorStacks, false, secureCookies, sameSiteNoneCookies);
    }

    public static void setSecurityFlags(boolean hideErrorStacks, boolean secureCookies, boolean sameSiteNoneCookies) {
        setSecurityFlags(false, hideErrorStacks, false, secureCookies, sameSiteNoneCookies);
    }

    static File baseFolderF, installFolderF;
    static Params params;

    /**
     * -1 means nothing has been loaded or a reload was forced.
     */
    static long paramsTS = -1l;
    
    private static volatile String localHostnameCache;
    /**
     * Returns null when no LicenseStatusService bean is available, so the caller does not cache
     * it. Otherwise it returns NOLIC without a license, OLDLIC when the license has no instance
     * id, the id itself, or ERR if reading the status fields throws.
     */
    private static @Nullable String computeLicenseInstanceId() {
        LicenseStatusService lss = SpringUtils.getBeanOrNull(LicenseStatusService.class);
        if (lss == null) return null;
        LicenseStatusService.LicensingStatus status = lss.getLicensingStatus();
        try {
            if (!status.hasLicense) {
                return "NOLIC";
            } else if (status.licenseContent.instanceId == null) {
                // old licence
                return "OLDLIC";
            } else {
                return status.licenseContent.instanceId;
            }
        } catch (Throwable e) {
            return "ERR";
        }
    }

    /**
     * On macOS the trimmed output of the hostname command is used, elsewhere InetAddress. Any
     * failure caches "unknown", so resolution is not retried.
     */
    private static String getLocalHostnameCached() {
        if (localHostnameCache != null) return localHostnameCache;
        try {
            String osName = System.getProperty("os.name");
            if ("Mac OS X".equals(osName)) {
                byte[] raw = DKUtils.execAndGetOutput(new String[]{"hostname"}, null);
                String s = new String(raw, StandardCharsets.UTF_8);
                localHostnameCache = s.trim();
            } else {
                localHostnameCache = InetAddress.getLocalHost().getHostName();
            }
        } catch (Throwable e) {
            logger.info("Failed to resolve local hostname", e);
            // Do not crash when we fail to resolve the local host (for example, when hostname is not configured)
            localHostnameCache = "unknown";
        }
        logger.info("Computed local hostname: " + localHostnameCache);
        return localHostnameCache;
    }

    private static volatile String cachedLicenseInstanceId;

    public static void invalidateCachedLicenseInstanceId() {
        cachedLicenseInstanceId = null;
    }

    /**
     * A null result returns "ERR" uncached and is retried on the next call. An "ERR" produced
     * inside computeLicenseInstanceId is cached until invalidateCachedLicenseInstanceId.
     */
    public static String licenseInstanceId() {
        if (cachedLicenseInstanceId == null) {
            logger.info("Computing license instance id");
            String instanceId = computeLicenseInstanceId();
            // Don't set the cached license id to null
            if (instanceId == null) return "ERR";
            cachedLicenseInstanceId = instanceId;
            logger.info("Computed license instance id: " + cachedLicenseInstanceId);
        }
        return cachedLicenseInstanceId;
    }

    /**
     * DKU_INSTANCE_ID overrides everything. Otherwise the result is "<license id>-<md5 of
     * hostname>-<md5 of data folder>", which requires the base folder to be set.
     */
    public static String dipInstanceId() {

        if (System.getenv("DKU_INSTANCE_ID") != null ) {
            return System.getenv("DKU_INSTANCE_ID");
        }
        String hostHash = DigestUtils.md5Hex(getLocalHostnameCached());

        // get the home
        String homeHash = DigestUtils.md5Hex(getBaseFolder());

        return licenseInstanceId() + "-" + hostHash + "-" + homeHash;
    }

    private static INIConfiguration cachedIni;
    private static long cachedIniTS;

    /**
     * In no-config mode an empty INI is installed once, stamped with the current time. A missing
     * install.ini then just returns it, while an existing one is read because its modification
     * time differs.
     */
    private static void loadIni() throws IOException, ConfigurationException {

        if (runsWithoutConfig && cachedIni == null) {
            // fake empty ini in no config mode
            cachedIni = new INIConfiguration();
            cachedIniTS = System.currentTimeMillis();
        }

        File f = getFile("install.ini");
        if(!f.exists()) {
            if (runsWithoutConfig) {
                return;
            }
            // Outside no-config mode a missing install.ini throws. getIniValue wraps this in a
            // RuntimeException.
            throw new FileNotFoundException("install.ini file does not exist");
        }
        if (f.lastModified() != cachedIniTS) {
            logger.info("Reading " + f.getAbsolutePath());
            INIBuilderParameters params = new Parameters().ini()
                    .setFileName(f.getAbsolutePath());
            FileBasedConfigurationBuilder<INIConfiguration> builder =
                    new FileBasedConfigurationBuilder<INIConfiguration>(INIConfiguration.class)
                            .configure(params);
            cachedIni = builder.getConfiguration();
            cachedIniTS = f.lastModified();
        }
    }

    private static volatile boolean hasCachedInstallId;
    private static volatile String cachedInstallId;

    /**
     * Missing key gives "notattributed", read failure gives "error", and either is cached for the
     * process lifetime. The value is written before the flag, so a thread that sees the flag true
     * also sees the value.
     */
    public static String getInstallId() {
        if (!hasCachedInstallId) {
            cachedInstallId = getIniValue("general", "installid", "notattributed", "error");
            hasCachedInstallId = true;
        }
        return cachedInstallId;
    }

    private static volatile boolean hasCachedNodeId;
    private static volatile String cachedNodeId;

    /**
     * Absent key and read failure both cache null.
     */
    public static String getNodeId() {
        if (!hasCachedNodeId) {
            cachedNodeId = getIniValue("general", "nodeid", null, null);
            hasCachedNodeId = true;
        }
        return cachedNodeId;
    }

    private static volatile boolean hasCachedInstallNodeType;
    private static volatile String cachedInstallNodeType;

    /**
     * Default is "design". "automation" becomes "deployer" when modules.projects is exactly
     * "false". If install.ini cannot be read, the RuntimeException escapes before the flag is set,
     * so the next call retries.
     */
    public static String getInstallNodeType() {
        if (!hasCachedInstallNodeType) {
            cachedInstallNodeType = getIniValue("general", "nodetype", "design");
            if ("automation".equals(cachedInstallNodeType)) {
                if ("false".equals(getIniValue("modules", "projects"))) {
                    cachedInstallNodeType = "deployer";
                }
            }
            hasCachedInstallNodeType = true;
        }
        return cachedInstallNodeType;
    }

    public static String getIniValue(String section, String key) {
        return getIniValue(section, key, null);
    }

    public static String getIniValue(String section, String key, String defaultValue) {
        try {
            // Replace . with .. to support . in keys or section names
            loadIni();
            // Section "a.b" with key "c" becomes "a..b.c" for the configuration lookup.
            String configurationKey = String.format("%s.%s", section.replace(".", ".."), key.replace(".", ".."));
            return cachedIni.getString(configurationKey, defaultValue);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read install.ini file", e);
        }
    }

    /**
     * Any exception from reading or parsing yields errorValue instead of propagating.
     */
    public static String getIniValue(String section, String key, String defaultValue, String errorValue) {
        try {
            return getIniValue(section, key, defaultValue);
        } catch (Exception e) {
            return errorValue;
        }
    }

    /**
     * Returns the path of the first class-loader URL whose file part ends with jarname, so "x.jar"
     * also matches "libx.jar". Returns null when none match.
     */
    public static String findJar(String jarname) {
        for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
            String file = url.getFile();
            if (file.endsWith(jarname)) {
                return file;
            }
        }
        return null;
    }

    @UIModel
    public enum LicensingMode {
        NONE, SAAS, ON_PREMISE_CONNECTED, ON_PREMISE_DISCONNECTED
    }

    /**
     * valueOf is case-sensitive, so an unknown or lower-case licensingMode throws
     * IllegalArgumentException.
     */
    public static LicensingMode getLicensingMode() {
        String mode = getProperty("licensingMode", "ON_PREMISE_DISCONNECTED");
        LicensingMode licensingMode = LicensingMode.valueOf(mode);
        return licensingMode;
    }

    public static boolean isSAASLicensing() {
        return getLicensingMode() == LicensingMode.SAAS;
    }

    /**
     * Needs SAAS mode and saasAuth exactly "true".
     */
    public static boolean isSAASAuth() {
        return getLicensingMode() == LicensingMode.SAAS && getProperty("saasAuth", "false").equals("true");
    }

    /**
     * Returns the process type associated to the Daltetra process
     */
    public static MainLoggingConfigurator.ProcessType getProcessType() {
        return processType;
    }

    public static void setProcessType(MainLoggingConfigurator.ProcessType processType) {
        DKUApp.processType = processType;
    }

    /**
     * UNKNOWN until setProcessType is called.
     */
    private static MainLoggingConfigurator.ProcessType processType = MainLoggingConfigurator.ProcessType.UNKNOWN;

    public static final String DALTETRA_PREFIX = "DKU";

    public static final String LICENSE = "LICENSE";

    public static boolean getRunsWithoutConfig() {
        return runsWithoutConfig;
    }

    /**
     * uid defaults to "500". With gid "1000" the result is "500:1000"; without a gid it is just
     * "500".
     */
    public static String getContainerUIDGID() {
        String uid = getParams().getParam("dku.container.daltetra.uid", "500");
        String gid = getParams().getParam("dku.container.daltetra.gid", null);
        return gid != null ? String.format("%s:%s", uid, gid) : uid;
    }

    /**
     * Sets only two flags. hideLogs_, hideLogTails_ and sameSiteNoneCookies_ keep their earlier
     * values, which are null for the boxed ones if never set.
     */
    public static void setSecurityFlags(boolean hideErrorStacks, boolean secureCookies) {
        hideErrorStacks_ = hideErrorStacks;
        secureCookies_ = secureCookies;
    }
}
