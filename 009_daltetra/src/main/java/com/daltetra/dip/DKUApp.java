/*
 * Holds process-wide static configuration: the data folder, the install folder, and the parameters
 * read from config/dip.properties under the data folder. setBaseFolder or configureNoConfig must
 * run first. The folder getters throw Error until then, and getParams does as well. Parameters
 * reload lazily on access whenever the file's modification time differs from the last load.
 * Instance ids combine an environment override or the license instance id with MD5 hashes of the
 * hostname and data folder. Values in install.ini, the licensing mode and the cookie and
 * error-stack security flags are also exposed from here.
 */
package com.daltetra.dip;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ini4j.Ini;

public abstract class DKUApp {
    protected static Logger logger = Logger.getLogger(DKUApp.class);

    /**
     * When true, loadProperties never reads a file and each call builds a fresh empty Params.
     */
    private static boolean runsWithoutConfig = false;
    private static Boolean hideErrorStacks_;
    private static Boolean secureCookies_;


    static File baseFolderF;
    static File installFolderF;

    static Params params;

    public static void setBaseFolder(String baseFolder, String installFolder) {
        baseFolderF = new File(baseFolder);
        installFolderF = new File(installFolder);
        // Loads the properties file right away, so a missing or unreadable file fails here rather
        // than on first access.
        runsWithoutConfig = false;
        loadProperties();
    }

    public static void configureNoConfig(String baseFolder, String installFolder) {
        baseFolderF = new File(baseFolder);
        installFolderF = new File(installFolder);
        // Unlike setBaseFolder, no properties are read here; the empty Params is only created on
        // the first getParams call.
        runsWithoutConfig = true;
    }

    public static boolean isConfigured() {
        return baseFolderF != null;
    }

    public static File getResourceFile(String path) {
        return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), path);
    }

    public static File getResourceFile(String... chunks) {
        return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), chunks);
    }

    public static File getUserResourceFile(String... chunks) {
        return DKUFileUtils.getWithin(new File(getBaseFolder(), "resources"), chunks);
    }

    public static void touchProperties() {
        // Setting -1 makes the next loadProperties call reload, since no file modification time
        // will equal it.
        paramsTS = -1;
    }

    private static void loadProperties() {
        if (runsWithoutConfig) {
            params = new Params();
            return;
        }
        try {
            File f = new File(baseFolderF, "config/dip.properties");
            if (!f.exists()) {
                throw new RuntimeException("DIP properties config file does not exist");
            }
            // Only reload when the file changed since the last load
            if (f.lastModified() != paramsTS) {
                Properties config = new Properties();
                try (FileInputStream fis = new FileInputStream(f)) {
                    config.load(fis);
                }
                params = new Params(Maps.fromProperties(config));
                // dip.home is added after loading, so it overrides any dip.home value written in
                // the file.
                params.add("dip.home", baseFolderF.getAbsolutePath());
                paramsTS = f.lastModified();
            }

        } catch (IOException e) {
            throw new RuntimeException("Failed to load DIP properties", e);
        }
    }

    public static boolean debugEnabled() {
        String val = System.getenv("DKU_DEBUG_MODE");
        if (val != null && val.toLowerCase().equals("debug"))
            return true;
        return false;
    }

    public static String getBaseFolder() {
        // Throws Error rather than an Exception, so a catch (Exception) around a caller will not
        // swallow it.
        if (baseFolderF == null) throw new Error("DIP configuration not initialized, look for previous error");
        return baseFolderF.getAbsolutePath();
    }

    public static File getBaseFolderF() {
        if (baseFolderF == null) throw new Error("DIP configuration not initialized, look for previous error");
        assert baseFolderF != null;
        return baseFolderF;
    }

    public static String getInstallFolder() {
        if (installFolderF == null)
            throw new Error("DIP installation not initialized, look for previous error");
        return installFolderF.getAbsolutePath();
    }

    public static File getInstallFolderF() {
        if (installFolderF == null)
            throw new Error("DIP installation not initialized, look for previous error");
        assert installFolderF != null;
        return installFolderF;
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
     * Joins the chunks with '/' and builds the file directly, without passing through
     * DKUFileUtils.getWithin as getFile does.
     */
    public static File getFileUnsafe(String... pathChunks) {
        return new File(getBaseFolderF(), StringUtils.join(pathChunks, '/'));
    }

    public static File getFileUnsafe(File base, String... pathChunks) {
        return new File(base, StringUtils.join(pathChunks, '/'));
    }

    public static File getInstallFile(String... pathChunks) {
        return DKUFileUtils.getWithin(new File(getInstallFolder()), pathChunks);
    }

    public static File getInstallFileUnsafe(String... pathChunks) {
        return new File(getInstallFolder(), StringUtils.join(pathChunks, '/'));
    }

    public static String getRelativePath(File f) throws IOException {
        // Replaces the first occurrence of the canonical data folder path. Example: a base of
        // /data/dip and a file of /data/dip/config/x give "/config/x", keeping the leading slash.
        // A file outside the base comes back as its full canonical path.
        return StringUtils.replaceOnce(f.getCanonicalPath(), getBaseFolderF().getCanonicalPath(), "");
    }

    /**
     * Synchronized with the other property getters, so reloading params and paramsTS never
     * interleaves with another reader.
     */
    public synchronized static Params getParams() {
        if (baseFolderF == null) throw new Error("DIP configuration not initialized, look for previous error");
        loadProperties();
        return params;
    }

    public synchronized static String getMandatoryProperty(String key) {
        loadProperties();
        // Unlike getParams, this does not check that the data folder is set before loading.
        return params.getNonEmptyMandParam(key);
    }

    public synchronized static String getProperty(String key, String defaultValue) {
        loadProperties();
        return params.getParam(key, defaultValue);
    }

    public static class DSSVersion {
        public String conf_version;
        public String product_version;
        String product_commitid;
    }

    public static DSSVersion getDSSVersion() {
        try {
            // Any IOException, including a missing file, gives a placeholder whose product_version
            // is "Unknown" and whose other fields are null.
            return JSON.parseFile(new File(getBaseFolder() + "/dss-version.json"), DSSVersion.class);
        } catch (IOException e) {
            DSSVersion ret = new DSSVersion();
            ret.product_version = "Unknown";
            return ret;
        }
    }

    public static boolean hideErrorStacks() {
        return hideErrorStacks_;
    }

    public static boolean secureCookies() {
        return secureCookies_;
    }

    /**
     * Must run before hideErrorStacks or secureCookies is called, because those getters unbox
     * fields that start as null.
     */
    public static void setSecurityFlags(boolean hideErrorStacks, boolean secureCookies) {
        hideErrorStacks_ = hideErrorStacks;
        secureCookies_ = secureCookies;
    }


    static long paramsTS = -1;

    private static volatile String localHostnameCache;

    private static String licenseInstanceId() {
        // The bean lookup and status call sit outside the try, so failures there propagate. Only
        // failures while reading the status fields become "ERR".
        LicenseStatusService lss = SpringUtils.getBean(LicenseStatusService.class);
        LicenseStatusService.LicensingStatus status = lss.getLicensingStatus();
        try {
            if (!status.hasLicense)
                return "NOLIC";

            if (status.licenseContent.instanceId == null)
                return "OLDLIC";
            else
                return status.licenseContent.instanceId;
        } catch (Throwable e) {
            return "ERR";
        }
    }
    /**
     * Caches the first result, including the "unknown" fallback, so a failed lookup is not
     * retried. Concurrent first calls may each compute and log it.
     */
    private static String getLocalHostnameCached() {
        if (localHostnameCache != null) {
            return localHostnameCache;
        } else {
            try {
                String osName = System.getProperty("os.name");
                if ("Mac OS X".equals(osName)) {
                    byte[] raw = DKUtils.execAndGetOutput(new String[]{"hostname"}, null);
                    // The command output ends with a newline, which trim removes before caching.
                    String s = new String(raw, StandardCharsets.UTF_8);
                    localHostnameCache = s.trim();
                } else {
                    localHostnameCache = InetAddress.getLocalHost().getHostName();
                }
            } catch (Throwable e) {
                logger.info("Failed to resolve local hostname", e);
                localHostnameCache = "unknown";
            }
        }
        logger.info("Computed local hostname: " + localHostnameCache);
        return localHostnameCache;
    }

    private static volatile String cachedLicenseInstanceId;
    /**
     * Forces the next dipInstanceId call to recompute the license instance id, for example after
     * the license changes.
     */
    public static void invalidateCachedLicenseInstanceId() {
        cachedLicenseInstanceId = null;
    }

    public static String dipInstanceId() {
        // When the variable is set, its value is returned as is, without the hostname and folder
        // hashes.
        if (System.getenv("DKU_INSTANCE_ID") != null) {
            return System.getenv("DKU_INSTANCE_ID");
        } else {
            if (cachedLicenseInstanceId == null) {
                logger.info("Computing license instance id");
                cachedLicenseInstanceId = licenseInstanceId();
                logger.info("Computed license instance id: " + cachedLicenseInstanceId);
            }
            // Instance id combines the license instance id with hashes of the local hostname and the data directory
            String hostHash = DigestUtils.md5Hex(getLocalHostnameCached());
            String homeHash = DigestUtils.md5Hex(getBaseFolder());
            // md5Hex yields 32 lowercase hex characters, so the result has the form
            // "<licenseId>-<32 hex>-<32 hex>".
            return cachedLicenseInstanceId + "-" + hostHash + "-" + homeHash;
        }
    }

    public static String getInstallId() {
        try {
            // A missing file, a parse error or an uninitialized data folder all yield "error", and
            // a missing general/installid key yields "notattributed".
            Ini ini = new Ini(DKUApp.getFile("install.ini"));
            String modeOpt = ini.get("general", "installid");
            if (modeOpt == null)
                return "notattributed";
            else
                return modeOpt;
        } catch (Exception e) {
            return "error";
        }
    }

    public static String getIniValue(String section, String key) {
        try {
            Ini ini = new Ini(DKUApp.getFile("install.ini"));
            // Returns null when the section or key is absent; read failures are rethrown wrapped
            // in a RuntimeException.
            return ini.get(section, key);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read install.ini file", e);
        }
    }

    public static String getIniValue(String section, String key, String defaultValue) {
        try {
            Ini ini = new Ini(DKUApp.getFile("install.ini"));
            String ret = ini.get(section, key);
            // Null, empty and whitespace-only values all fall back to defaultValue.
            if (!StringUtils.isBlank(ret)) return ret;
            return defaultValue;
        } catch (Exception e) {
            throw new RuntimeException("Failed to read install.ini file", e);
        }
    }


    public static String findJar(String jarName) {
        for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
            String file = url.getFile();
            // Matches on the suffix of each classpath URL's file path. The first match in
            // classloader order is returned, and null if none match.
            if (file.endsWith(jarName)) {
                return file;
            }
        }
        return null;
    }

    public static enum LicensingMode {
        NONE,
        SAAS,
        ON_PREMISE_CONNECTED,
        ON_PREMISE_DISCONNECTED
    }
    public static LicensingMode getLicensingMode() {
        String mode = DKUApp.getProperty("licensingMode", "ON_PREMISE_DISCONNECTED");
        // valueOf needs the exact upper-case constant name; any other value throws
        // IllegalArgumentException.
        LicensingMode licensingMode = LicensingMode.valueOf(mode);
        return licensingMode;
    }

    public static boolean isSAASLicensing() {
        return DKUApp.getLicensingMode() == LicensingMode.SAAS;
    }

    public static boolean isSAASAuth() {
        // The saasAuth property must be exactly "true", compared case-sensitively, and the mode
        // must also be SAAS.
        return DKUApp.getLicensingMode() == LicensingMode.SAAS && DKUApp.getProperty("saasAuth", "false").equals("true");
    }

    public static MainLoggingConfigurator.ProcessType getProcessType() {
        return processType;
    }

    public static void setProcessType(MainLoggingConfigurator.ProcessType processType) {
        DKUApp.processType = processType;
    }

    /**
     * Reads as UNKNOWN until setProcessType is called.
     */
    private static MainLoggingConfigurator.ProcessType processType = MainLoggingConfigurator.ProcessType.UNKNOWN;

    public static final String DALTETRA_PREFIX = "DKU";
    public static final String LICENSE = "LICENSE";
}
