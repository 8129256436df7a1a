/*
 * Gives the API server a file layout under its root directory, cached JSON config files, temp
 * folders and a license gate; subclasses supply the root directory, metrics and health checks.
 * Paths resolve through getFile relative to getRootDir. server.json and adminkeys.json are read
 * through CachedJSONFile fields, and each save method rewrites server.json and then clears that
 * cache so the next read reloads from disk. License status is fetched once and reused by
 * checkMayRun and isDemoMode.
 */
package com.daltetra.lambda;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaServerAdminAuthConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public abstract class LambdaContext {

	public abstract File getRootDir();

	public abstract MetricRegistry getRegistry();

	public abstract void setHealthChecksForService(String serviceId, Map<String, HealthCheck> healthChecks);

	public abstract HealthCheckRegistry getHealthChecks();

	public LambdaServerConfig.AuditLog getAuditConfig() {
		try {
			return getMandatoryConfig().auditLog;
		} catch (IOException e) {
			// The checked IOException becomes an unchecked Error, so callers need no throws clause
			// but cannot recover from an unreadable config.
			throw new Error(e);
		}
	}

	public void saveAuditConfig(LambdaServerConfig.AuditLog al) throws IOException {
		LambdaServerConfig config = getMandatoryConfig();
		config.auditLog = al;
		JSON.prettyToFile(config, getFile("config/server.json"));
		// Clearing after the write makes the next getUnsafe re-read server.json instead of
		// returning the previously cached object.
		serverConfigFile.clear();
	}

	/**
	 * Saves the activity config
	 * 
	 * @return True if {@link ActivityMonitoringSettings} type has changed
	 */
	public boolean saveActivityMonitoringConfig(ActivityMonitoringSettings settings) throws IOException {
		LambdaServerConfig config = getMandatoryConfig();
		// Only the runtime classes are compared, so new settings of the same subclass return false
		// even when their values differ.
		boolean activitySchedulingChanges = settings.getClass() != config.activityMonitoringSettings.getClass();

		// Fields are encrypted on the object returned by JSON.deepCopy, and that object, not the
		// argument, is stored in the config.
		ActivityMonitoringSettings copiedSettings = JSON.deepCopy(settings);
		PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
		copiedSettings.encryptFields(passwordEncryptionService);

		config.activityMonitoringSettings = copiedSettings;
		JSON.prettyToFile(config, getFile("config/server.json"));
		serverConfigFile.clear();

		return activitySchedulingChanges;
	}

	/**
	 * Appends each chunk as a child path, so getFile("tmp", "x") gives root/tmp/x and no chunks
	 * gives the root itself; a chunk with a slash, like "config/server.json", resolves as nested
	 * directories.
	 */
	public File getFile(String... chunks) {
		File f = getRootDir();
		for (String c : chunks)
			f = new File(f, c);
		return f;
	}

	public AutoDelete getTempFolder(String path) throws IOException {
		if (ApplicationConfigurator.isDevLambdaServer()) {
			// On the dev API server the folder goes under root/tmp with a millisecond suffix, e.g.
			// path "build" becomes tmp/build-<millis>, so repeated calls get distinct folders.
			File tempDirectory = getFile("tmp", path + "-" + System.currentTimeMillis());
			try {
				DKUFileUtils.mkdirs(tempDirectory);
			} catch (IOException e) {
				throw new RuntimeException("Failed to create temporary directory", e);
			}
			return new AutoDelete(tempDirectory);
		} else {
			return DSSTempUtils.getTempFolder(path);
		}
	}

	public AutoDelete getTempFolder(String path, String prefix) throws IOException {
		if (ApplicationConfigurator.isDevLambdaServer()) {
			// Unlike the one-argument overload, no timestamp is added, so repeated calls with the
			// same path and prefix return the same directory.
			File tempDirectory = getFile("tmp", path, prefix);
			try {
				DKUFileUtils.mkdirs(tempDirectory);
			} catch (IOException e) {
				throw new RuntimeException("Failed to create temporary directory", e);
			}
			return new AutoDelete(tempDirectory);
		} else {
			return DSSTempUtils.getTempFolder(path, prefix);
		}
	}

	public File getGlobalPythonCodeEnvFile() {
		return this.getGlobalCodeEnvFile("python");
	}

	public File getGlobalRCodeEnvFile() {
		return this.getGlobalCodeEnvFile("R");
	}

	public File getGlobalCodeEnvFile(String language) {
		return this.getFile("global-code-envs-cache", language);
	}

	public <T> T parseFile(Class<T> ofClass, String... chunks) throws IOException {
		return JSON.parseFile(getFile(chunks), ofClass);
	}

	/**
	 * Retrieves the Lambda config object. RTE when missing.
	 */
	public LambdaServerConfig getMandatoryConfig() throws IOException {
		LambdaServerConfig lsc = serverConfigFile.getUnsafe();
		if (lsc == null) {
			throw new IllegalArgumentException(
					"Failed to get server config. Most likely cause is that server.json is not valid JSON, "
							+ "does not exist or has bad permissions.");
		}
		return lsc;
	}

	/**
	 * Retrieves the Lambda config object.
	 */
	public @Nullable LambdaServerConfig getConfigOrNull() throws IOException {
		return serverConfigFile.getUnsafe();
	}

	public LambdaServerAdminAuthConfig getAuthConfig() throws IOException {
		return authConfigFile.get();
	}

	public synchronized void checkMayRun() {
		fillLicenseCache();
		// Throws SecurityException unless the license allows the API node; the dev API server is
		// exempt, and isDemoMode reports true in that case.
		if (!featureStatus.apiNodeAllowed && !ApplicationConfigurator.isDevLambdaServer()) {
			throw new SecurityException("Your license does not cover usage of the API node. Please contact Daltetra");
		}
	}

	public synchronized boolean isDemoMode() {
		fillLicenseCache();
		return !featureStatus.apiNodeAllowed && ApplicationConfigurator.isDevLambdaServer();
	}

	private synchronized void fillLicenseCache() {
		// featureStatus is filled once per instance and never refreshed, so later license changes
		// are not seen by this object.
		if (featureStatus == null) {
			LicenseStatusService ls = SpringUtils.getBean(LicenseStatusService.class);
			featureStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls.getLicensingStatus());
		}
	}

	/**
	 * These initializers call getFile, and thus the abstract getRootDir, while the object is still
	 * being constructed, so a subclass's getRootDir must not rely on the subclass's own fields.
	 */
	CachedJSONFile<LambdaServerConfig> serverConfigFile = new CachedJSONFile<>(getFile("config/server.json"),
			LambdaServerConfig.class);
	CachedJSONFile<LambdaServerAdminAuthConfig> authConfigFile = new CachedJSONFile<>(getFile("config/adminkeys.json"),
			LambdaServerAdminAuthConfig.class);
	private AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featureStatus;

	public LambdaServerConfig getConfig() throws IOException {
		// Like getConfigOrNull, this may return null; getMandatoryConfig throws instead.
		return serverConfigFile.getUnsafe();
	}
}
