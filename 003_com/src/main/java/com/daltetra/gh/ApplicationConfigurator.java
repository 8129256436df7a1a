/*
 * Supplies process-wide configuration for the governance server on top of DKUApp. autoconfigure
 * sets the base folder from environment variables and hooks proxy authentication to
 * getProxySettings. getProxySettings reads the general settings through the GeneralSettingsDAO
 * bean and decrypts them when a PasswordEncryptionService bean exists. These lookups need the
 * Spring context to be running.
 */
package com.daltetra.gh;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.gh.dao.GeneralSettingsDAO;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;

public class ApplicationConfigurator extends DKUApp {
	protected static Logger logger = Logger.getLogger(ApplicationConfigurator.class);

	public static boolean isSingleUser() {
		return getParams().getBoolParam("singleUser", false);
	}

	public static void autoconfigure() {
		ensureCorrectJavaVersionForDev();
		final String dipHome = System.getenv("DIP_HOME");
		final String installDir = System.getenv("DKUINSTALLDIR");
		// Both variables must be set; if either is missing the method returns without setting the
		// base folder or registering the proxy authenticator, and raises no error.
		if (dipHome != null && installDir != null) {
			setBaseFolder(dipHome, installDir);
			// A method reference is registered rather than a settings value, so proxy settings are
			// read when the authenticator calls it, not at registration.
			ProxyUtils.registerProxyAuthenticator(ApplicationConfigurator::getProxySettings);
		}
	}

	public static GeneralSettingsDAO.GeneralSettings getGeneralSettings() {
		try {
			RelFile f = RelFile.global("general-settings.json");
			TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
			assert transactionService != null;
			try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
				final GeneralSettingsDAO.GeneralSettings res = t.readObjectDefault(f, GeneralSettingsDAO.GeneralSettings.class);
				return res;
			}
		} catch (Exception e) {
			// Any exception from the bean lookup or the read is rethrown wrapped in an Error, so
			// callers handle no checked exception.
			throw new Error(e);
		}
	}

	public static GeneralSettingsDAO.GeneralSettings getGeneralSettingsUnsafeAutoTXN() {
		try {
			GeneralSettingsDAO bean = SpringUtils.getBean(GeneralSettingsDAO.class);
			SpringUtils.getInstance().autowire(bean);
			return bean.getUnsafeAutoTXN();
		} catch (IOException e) {
			throw new Error("failed to get general settings", e);
		}
	}

	public static @NonNull ProxySettings getProxySettings() {
		// When no PasswordEncryptionService bean is registered, null is passed on and the proxy
		// fields come back as stored, without decryption.
		PasswordEncryptionService cryptoService = SpringUtils.getInstance().hasBean(PasswordEncryptionService.class)
				? SpringUtils.getBean(PasswordEncryptionService.class)
				: null;
		return getProxySettings(cryptoService);
	}

	public static @NonNull ProxySettings getProxySettings(PasswordEncryptionService cryptoService) {
		try {
			// Decryption is applied to the result of deepCopy, not to the proxySettings field of
			// the settings object itself.
			ProxySettings proxySettings = getGeneralSettingsUnsafeAutoTXN().proxySettings.deepCopy();
			if (cryptoService != null) {
				proxySettings.decryptFields(cryptoService);
			}
			return proxySettings;
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	public enum DSSNodeType {
		GOVERN,
	}
	public static DSSNodeType getNodeType() {
		return DSSNodeType.GOVERN;
	}
}
