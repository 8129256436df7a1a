/*
 * Builds a fresh FeatureConfig on each call from application configuration, environment variables
 * and the global general-settings.json, which is read through the current read transaction.
 * Enabled features become keys in a map whose values are bare Objects, so only the presence of a
 * key carries meaning. Some features are always added, and others depend on the license, on
 * environment flags, on Hadoop, Hive, Impala or Spark availability, or on the settings.
 * Distribution and version fields are cleared when the settings hide version strings, and the
 * proxy settings are decrypted before returning.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Returns information about features enabled
 */
@Service
public class KernelGeneralSettingsService {
	@Autowired
	GeneralSettingsDAO generalSettingsDAO;

	@Autowired
    PasswordEncryptionService symetricCryptoService;

    @Autowired
    private LicenseStatusService licenseService;

	public static class FeatureConfig {

		public enum Feature {
			HADOOP, IMPALA, HIVE, PIG, SPARK, R, H2O,
			TWITTER,
			OPENAI, AZURE_OPENAI, COHERE, ANTHROPIC, VERTEX, HUGGING_FACE
		}

		ProxySettings globalProxy;
		String distrib;
		String distribVersion;
		String dipInstanceId;
		DKUApp.DSSVersion version;
		boolean debug;
		boolean devInstance;

		/**
		 * A feature is enabled exactly when its key is present in this map.
		 */
		Map<Feature, Object> features = Maps.newHashMap();
	}

	public FeatureConfig getFeatureConfig() throws IOException {
		FeatureConfig c = new FeatureConfig();
		c.dipInstanceId = ApplicationConfigurator.dipInstanceId();
		c.version = ApplicationConfigurator.getDSSVersion();
		c.debug = ApplicationConfigurator.debugEnabled();
		c.devInstance = (System.getenv("DSS_DEV") != null);
		// DKUDISTRIB holds the distribution name, a space, then the version, and the version keeps
		// any further spaces. For example, "ubuntu 22.04 LTS" gives distrib "ubuntu" and version
		// "22.04 LTS".
		if (System.getenv("DKUDISTRIB") != null) {
			String str = System.getenv("DKUDISTRIB");
			c.distrib = StringUtils.split(str, ' ')[0];
			c.distribVersion = str.substring(c.distrib.length() + 1);
		} else {
			c.distrib = "unknown";
			c.distribVersion = "unknown";
		}
		
    	TransactionRef t = TransactionContext.retrieveRead();
    	RelFile f = RelFile.global("general-settings.json");
    	GeneralSettingsDAO.GeneralSettings generalSettings = (GeneralSettingsDAO.GeneralSettings) t.readObjectDefault(f, GeneralSettingsDAO.GeneralSettings.class);
    	// This runs after the version fields are filled, so hiding overrides values taken from
    	// both the environment and the configuration.
    	if (generalSettings.security.hideVersionStringsWhenNotLogged) {
    	    c.distrib = null;
            c.distribVersion = null;
            c.version = null;
    	}

        LicenseStatusService.LicensingStatus licensing = licenseService.getLicensingStatus();

		// The six features declared on the enum's last line are always enabled. The same holds for
		// R, while TWITTER is added only under a non-community license.
		c.features.put(FeatureConfig.Feature.OPENAI, new Object());
		c.features.put(FeatureConfig.Feature.AZURE_OPENAI, new Object());
		c.features.put(FeatureConfig.Feature.COHERE, new Object());
		c.features.put(FeatureConfig.Feature.ANTHROPIC, new Object());
		c.features.put(FeatureConfig.Feature.VERTEX, new Object());
		c.features.put(FeatureConfig.Feature.HUGGING_FACE, new Object());
		if (!licensing.community) c.features.put(FeatureConfig.Feature.TWITTER, new Object());
		c.features.put(FeatureConfig.Feature.R, new Object());

		if (HadoopLoader.hadoopEnabled()) c.features.put(FeatureConfig.Feature.HADOOP, new Object());
		if ("true".equals(System.getenv("DKU_PIG_ENABLED"))) c.features.put(FeatureConfig.Feature.PIG, new Object());

		if (HiveConfigurator.hiveAvailableBase()) c.features.put(FeatureConfig.Feature.HIVE, new Object());
		if (ImpalaConfigurator.impalaAvailableBase()) c.features.put(FeatureConfig.Feature.IMPALA, new Object());

		// H2O counts as enabled whenever the settings hold a non-blank h2o_url.
		if (!StringUtils.isBlank(generalSettings.h2o_url)) { // H2O
			c.features.put(FeatureConfig.Feature.H2O, new Object());
		}
		if (SparkConfigurator.sparkAvailableBase()) c.features.put(FeatureConfig.Feature.SPARK, new Object());

		c.globalProxy = generalSettings.proxySettings;
		// globalProxy is the proxy object read from the settings, not a copy, and decryptFields is
		// called on it with the injected encryption service.
		c.globalProxy.decryptFields(symetricCryptoService);

		return c;
	}

}
