/*
 * Base context for the API node: gives access to files under a root directory, cached JSON
 * configuration and license checks. Subclasses supply the root, the metric registry and the health
 * checks. Paths for the server and admin-key config files are resolved against that root. The
 * license status is fetched from the Spring context on first use and kept for the life of the
 * object.
 */
package com.daltetra.lambda;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaServerAdminAuthConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class LambdaContext {

	/**
	 * The root directory, that replaces DATADIR in some places
	 */
	public abstract File getRootDir();

	public abstract MetricRegistry getRegistry();

	public abstract void setHealthChecksForService(String serviceKey, Map<String, HealthCheck> checks);

	public abstract HealthCheckRegistry getHealthChecks();

	/**
	 * Wraps an IOException from reading server config in an Error, so callers have no checked
	 * exception to handle.
	 */
	public LambdaServerConfig.AuditLog getAuditConfig() {
		try {
			return getConfig().auditLog;
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * Each chunk is one nested child, for example ("a", "b") gives root/a/b. A chunk holding "/",
	 * as in "config/server.json", adds several levels at once.
	 */
	public File getFile(String... chunks) {
		File f = getRootDir();
		for (String c : chunks) {
			f = new File(f, c);
		}
		return f;
	}

	public <T> T parseFile(Class<T> ofClass, String...chunks) throws IOException {
		return JSON.parseFile(getFile(chunks), ofClass);
	}

	/**
	 * Field initializers run inside the base constructor, so getRootDir() is called before any
	 * subclass field is set. It has to return the root without depending on subclass state.
	 */
	CachedJSONFile<LambdaServerConfig> serverConfigFile = new CachedJSONFile<>(getFile("config/server.json"), LambdaServerConfig.class);
	public LambdaServerConfig getConfig() throws IOException {
		return serverConfigFile.getUnsafe();
	}

	CachedJSONFile<LambdaServerAdminAuthConfig> authConfigFile = new CachedJSONFile<>(getFile("config/adminkeys.json"), LambdaServerAdminAuthConfig.class);
	public LambdaServerAdminAuthConfig getAuthConfig() throws IOException {
		return authConfigFile.get();
	}

	private LicenseEnforcementService.LicenseFeaturesStatus featureStatus;
	/**
	 * The license is read once. Running is refused unless the license allows the API node or the
	 * DKU_LAMBDA_DEVSERVER variable is set, whatever its value.
	 */
	public synchronized void checkMayRun() {
		fillLicenseCache();
		if (!featureStatus.apiNodeAllowed && System.getenv("DKU_LAMBDA_DEVSERVER") == null) {
			throw new SecurityException("Your license does not cover usage of the API node. Please contact Daltetra");
		}
	}

	/**
	 * True only when the license lacks the API node but the dev-server variable lets it run
	 * anyway.
	 */
	public synchronized boolean isDemoMode() {
		fillLicenseCache();
		return !featureStatus.apiNodeAllowed && System.getenv("DKU_LAMBDA_DEVSERVER") != null;
	}

	/**
	 * Runs the lookup only while the cache is empty. A license change after the first call is not
	 * seen by this object.
	 */
	private synchronized void fillLicenseCache() {
		if(featureStatus == null ) {
			LicenseStatusService ls = SpringUtils.getBean(LicenseStatusService.class);
			featureStatus = LicenseEnforcementService.getFeaturesStatus(ls.getLicensingStatus());
		}
	}


}
