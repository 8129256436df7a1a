package com.daltetra.dip.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

public abstract class CLICommandWithInvalidateCommonFilesCache extends CLICommand {

	/**
	 * If DSS backend is not accessible, the attempt to invalidate the cache will fail.
	 *
	 * Override this method and return false from a sub-class to avoid the warning.
	 */
	protected boolean warnIfCacheInvalidationFails() {
		return true;
	}

	// Need to invalidate cache on the running DSS backend!
	@Override
	void onPostExecute() {
		// Invalidation is skipped only when dku.core.fs.cache is explicitly "v1". If the property
		// is absent, it defaults to "v2" and invalidation runs.
		boolean cacheV2OrLater = !"v1".equals(ApplicationConfigurator.getProperty("dku.core.fs.cache", "v2"));
		if (cacheV2OrLater) {
			try (LocalBackendPrivilegedIntercomAPIClient client = new LocalBackendPrivilegedIntercomAPIClient()) {
				client.postObject("dip/publicapi/admin/invalidate-config-common-files-cache", Void.class, new JsonObject());
			} catch (Exception e) {
				if (warnIfCacheInvalidationFails()) {
					logger.warn("Cache invalidation failed, DSS backend not running? If it is running, you should restart DSS", e);
				}
			}
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.cli");
}
