/*
 * Holds process-wide static state: the base (data) and install folders, properties read from
 * config/dip.properties, security flags and the process type, plus derived identifiers.
 * setBaseFolder or configureNoConfig must run first, since most getters throw an Error while a
 * folder is unset. getParams, getProperty and getMandatoryProperty each call loadProperties, which
 * reparses the file only when its modification time differs from paramsTS. The identifier methods
 * read install.ini or the license service and cache their results in volatile fields.
 */
package com.daltetra.dip;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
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

/**
 *  Utility methods about the DSS application process
 */
public abstract class DKUApp {
	protected static Logger logger = Logger.getLogger(DKUApp.class);
	/**
	 * When true, loadProperties skips the file and supplies an empty Params.
	 */
	private static boolean runsWithoutConfig = false;
	
	static File baseFolderF;
	static File installFolderF;
	static Params params;
	
	/**
	 * Loads properties at once, so a missing config/dip.properties under base throws here rather
	 * than on first read.
	 */
	public static void setBaseFolder(String base, String install) {
		baseFolderF = new File(base);
		installFolderF = new File(install);
		runsWithoutConfig = false;
		loadProperties();
	}

	/**
	 * Sets both folders without reading any file; later property reads see an empty Params.
	 */
	public static void configureNoConfig(String base, String install) {
		baseFolderF = new File(base);
		installFolderF = new File(install);
		runsWithoutConfig = true;
	}
	
	public static boolean isConfigured() {
		return baseFolderF != null;
	}

	/**
	 * Resolves under the install folder's "resources", whereas getUserResourceFile resolves under
	 * the base folder's.
	 */
	public static File getResourceFile(String path) {
		return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), path);
	}
	public static File getResourceFile(String... chunks) {
		return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), chunks);
	}

	public static File getUserResourceFile(String... chunks) {
		return DKUFileUtils.getWithin(new File(getBaseFolder(), "resources"), chunks);
	}

	
	/**
	 * Resetting the stored timestamp to -1 makes the next loadProperties reparse, because a real
	 * modification time will differ from it.
	 */
	public static void touchProperties() {
		paramsTS = -1;
	}

	/**
	 * Callers reach this through synchronized getters, which serialises the check-and-reload of
	 * params and paramsTS.
	 */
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

			// Reloads only on a changed modification time, so repeated reads of an unchanged file
			// reuse the same Params object.
			if (f.lastModified() != paramsTS) {
				Properties config = new Properties();
				try (FileInputStream fis = new FileInputStream(f)) {
					config.load(fis);
				}
				// Builds a fresh Params and then adds dip.home, so that key always holds the
				// absolute base path even if the file omits it.
				params = new Params(Maps.fromProperties(config));
				// make sure we inject the current path
				params.add("dip.home", baseFolderF.getAbsolutePath());

				// Records the timestamp only after a successful parse, so a failed load is retried
				// on the next call.
				paramsTS = f.lastModified();
			}

		} catch (IOException e) {
			throw new RuntimeException("Failed to load DIP properties", e);
		}
	}

	public static boolean debugEnabled() {
		String val = System.getenv("DKU_DEBUG_MODE");
		// The match is case-insensitive: "DEBUG" or "Debug" also enables it.
		if (val != null && val.toLowerCase().equals("debug")) {
			return true;
		}
		return false;
	}

	public static String getBaseFolder() {
		if (baseFolderF == null)
			throw new Error("DIP configuration not initialized, look for previous error");
		return baseFolderF.getAbsolutePath();
	}

	public static File getBaseFolderF() {
		if (baseFolderF == null)
			throw new Error("DIP configuration not initialized, look for previous error");
		assert (baseFolderF != null);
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
		assert (installFolderF != null);
		return installFolderF;
	}
	
	public static boolean exists(String path) {
		return DKUFileUtils.exists(getBaseFolderF(), path);
	}
	
	/**
	 * Returns a file relative to DSS Base (For data storage) directory. 
	 * NB: If one path chunks points outside the base, an exception is thrown
	 */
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
	 * Joins chunks with '/' and does not go through getWithin, e.g. ("a", "b/c") gives base/a/b/c.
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


	/**
	 * Removes the first occurrence of the canonical base path, e.g. base /data/dss and file
	 * /data/dss/config/x give "/config/x" with its leading slash kept.
	 */
	public static String getRelativePath(File f) throws IOException {
		return StringUtils.replaceOnce(f.getCanonicalPath(), getBaseFolderF().getCanonicalPath(), "");
	}
	
	public synchronized static Params getParams() {
		if (baseFolderF == null)
			throw new Error("DIP configuration not initialized, look for previous error");
		loadProperties();
		return params;
	}

	public synchronized static String getMandatoryProperty(String key) {
		loadProperties();
		return params.getNonEmptyMandParam(key);
	}

	public synchronized static String getProperty(String key, String defaultValue) {
		loadProperties();
		return params.getParam(key, defaultValue);
	}

	@UIModel
	public static class DSSVersion {
		public String conf_version;
		public String product_version;
		String product_commitid;
	}

	
	/**
	 * If parsing throws IOException, returns a version with product_version "Unknown" and its
	 * other fields null.
	 */
	public static DSSVersion getDSSVersion() {
		try {
			return JSON.parseFile(new File(getBaseFolder() + "/dss-version.json"), DSSVersion.class);
		} catch (IOException e) {
			DSSVersion ret = new DSSVersion();
			ret.product_version = "Unknown";
			return ret;
		}
	}
	
	
	private static Boolean hideErrorStacks_;
	private static Boolean secureCookies_;

	/**
	 * setSecurityFlags must run before this or secureCookies; the Boolean fields stay null until
	 * then, and unboxing null throws NullPointerException.
	 */
	public static boolean hideErrorStacks() {
		return hideErrorStacks_;
	}

	public static boolean secureCookies() {
		return secureCookies_;
	}

	public static void setSecurityFlags(boolean hideErrorStacks, boolean secureCookies) {
		hideErrorStacks_ = hideErrorStacks;
		secureCookies_ = secureCookies;
	}

	
	/**
	 * Modification time of the last parsed properties file; -1 means nothing is loaded yet or a
	 * reload is forced.
	 */
	static long paramsTS = -1;
	
	
	/*  *************************************************************************************************
	 *  Identifiers
	 *  ******************************************************************************************************** 
	 */
	private static String licenseInstanceId() {
		// The bean lookup sits outside the try, so a failure there propagates, while errors
		// reading the status fields map to "ERR".
		LicenseStatusService lss = SpringUtils.getBean(LicenseStatusService.class);
		LicenseStatusService.LicensingStatus status = lss.getLicensingStatus();
		
		try {
			if (!status.hasLicense) {
				return "NOLIC";
			} else if (status.licenseContent.instanceId == null) {
				return "OLDLIC";
			} else {
				return status.licenseContent.instanceId;
			}
		} catch (Throwable e) {
			return "ERR";
		}
	}

	private static volatile String localHostnameCache;
	/**
	 * A failure is also cached as "unknown", so resolution is not retried, and the "Computed" log
	 * line appears only when a value is computed.
	 */
	private static String getLocalHostnameCached() {
		if (localHostnameCache != null) {
			return localHostnameCache;
		} else {
			try {
				String osName = System.getProperty("os.name");
				// On macOS the value is the trimmed output of the hostname command, not
				// InetAddress.
				if ("Mac OS X".equals(osName)) {
					byte[] raw = DKUtils.execAndGetOutput(new String[] {"hostname"}, null);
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
	
	public static void invalidateCachedLicenseInstanceId() {
		cachedLicenseInstanceId = null;
	}
	/**
	 * Without the DKU_INSTANCE_ID override, the result is license id, host hash and base-folder
	 * hash joined by '-', e.g. "NOLIC-" followed by two 32-character hex MD5 digests.
	 */
	public static String dipInstanceId() {
		
		if (System.getenv("DKU_INSTANCE_ID") != null) {
			return System.getenv("DKU_INSTANCE_ID");
		}
		
		// The license part is cached until invalidateCachedLicenseInstanceId clears it, while the
		// base-folder hash is recomputed on every call.
		if (cachedLicenseInstanceId == null) {
			logger.info("Computing license instance id");
			cachedLicenseInstanceId = licenseInstanceId();
			logger.info("Computed license instance id: " + cachedLicenseInstanceId);
		}
		String hostHash = DigestUtils.md5Hex(getLocalHostnameCached());
		String homeHash = DigestUtils.md5Hex(getBaseFolder());
		
		return cachedLicenseInstanceId + "-" + hostHash + "-" + homeHash;
	}
	
	private static volatile String cachedInstallId;
	/**
	 * Caches every outcome, including "notattributed" and "error", so install.ini is read at most
	 * once per process unless calls race.
	 */
	public static String getInstallId() {
		if (cachedInstallId != null) {
			return cachedInstallId;
		}
		
		String ret;
		Ini ini;
		try {
			ini = new Ini(DKUApp.getFile("install.ini"));

			String modeOpt = ini.get("general", "installid");
			if (modeOpt != null) {
				ret = modeOpt;
			} else {
				ret = "notattributed";
			}
		} catch (Exception e) {
			ret = "error";
		}
		
		cachedInstallId = ret;
		return cachedInstallId;
	}
	
	private static volatile String cachedNodeId;
	/**
	 * A null result cannot be told apart from "not yet cached", so a missing or unreadable nodeid
	 * rereads install.ini on every call.
	 */
	public static String getNodeId() {
		if (cachedNodeId != null) {
			return cachedNodeId;
		}
		
		String ret;
		Ini ini;
		try {
			ini = new Ini(DKUApp.getFile("install.ini"));

			String modeOpt = ini.get("general", "nodeid");
			if (modeOpt != null) {
				ret = modeOpt;
			} else {
				ret = null;
			}
		} catch (Exception e) {
			logger.warn("Failed to get node id", e);
			ret = null;
		}
		
		cachedNodeId = ret;
		return cachedNodeId;
	}
	
	/**
	 * Reads install.ini fresh on each call with no caching and returns the raw value.
	 */
	public static String getIniValue(String section, String key) {
		try {
			Ini ini = new Ini(DKUApp.getFile("install.ini"));

			return ini.get(section, key);
		} catch (Exception e) {
			throw new RuntimeException("Failed to read install.ini file", e);
		}
	}
	
	/**
	 * Treats a blank value the same as a missing one, returning defaultValue for either.
	 */
	public static String getIniValue(String section, String key, String defaultValue) {
		try {
			Ini ini = new Ini(DKUApp.getFile("install.ini"));
			String ret = ini.get(section, key);
			if (!StringUtils.isBlank(ret)) 
				return ret;
			else 
				return defaultValue;
		} catch (Exception e) {
			throw new RuntimeException("Failed to read install.ini file", e);
		}
	}
	
	/**
	 * Requires the context class loader to be a URLClassLoader; returns the first URL path ending
	 * with jarName, or null.
	 */
	public static String findJar(String jarName) {
		URLClassLoader sysLoader = (URLClassLoader)Thread.currentThread().getContextClassLoader();
		for (URL url : sysLoader.getURLs()) {
			String file = url.getFile();
			if (file.endsWith(jarName)) 
				return file;
		}
		
		return null;
	}
			
	public static final String DALTETRA_PREFIX = "DKU";
	public static final String LICENSE = "LICENSE";
	
	@UIModel
	public enum LicensingMode {
		NONE,
		SAAS,
		ON_PREMISE_CONNECTED,
		ON_PREMISE_DISCONNECTED
	}
	
	/**
	 * Defaults to ON_PREMISE_DISCONNECTED, and valueOf is case-sensitive, so any other spelling
	 * throws IllegalArgumentException.
	 */
	public static LicensingMode getLicensingMode() {
		String mode = DKUApp.getProperty("licensingMode", LicensingMode.ON_PREMISE_DISCONNECTED.toString());
		LicensingMode licensingMode = LicensingMode.valueOf(mode);
		return licensingMode;
	}
	public static boolean isSAASLicensing() {
		return getLicensingMode() == LicensingMode.SAAS;
	}
	public static boolean isSAASAuth() {
		// Only the exact lowercase string "true" for saasAuth counts, and only under SAAS
		// licensing.
		return getLicensingMode() == LicensingMode.SAAS && DKUApp.getProperty("saasAuth", "false").equals("true");
	}
	
	/**
	 * Stays UNKNOWN until setProcessType is called.
	 */
	private static MainLoggingConfigurator.ProcessType processType = MainLoggingConfigurator.ProcessType.UNKNOWN;
	public static MainLoggingConfigurator.ProcessType getProcessType() {
		return processType;
	}
	
	public static void setProcessType(MainLoggingConfigurator.ProcessType processType) {
		DKUApp.processType = processType;
	}

}
