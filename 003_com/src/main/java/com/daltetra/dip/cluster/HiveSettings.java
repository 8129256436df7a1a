/*
 * Holds the Hive connection and execution settings of a cluster as public mutable fields, with
 * defaults for a HiveServer2 endpoint on the loopback address. The copy constructor behind
 * deepCopy duplicates the nested lists and property objects, so a copy can be changed without
 * touching the source. encryptFields and decryptFields rewrite secret values in place: every
 * connection property and execution-config property flagged secret, plus the URL when a global
 * parameter says the URL holds a secret.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.hive.HiveExecutionConfig;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.ArrayList;
import java.util.List;

public class HiveSettings {
    /**
     * Reads the global parameter on every call, defaulting to false. Both encryptFields and
     * decryptFields consult it, so changing the parameter between saving and loading makes the two
     * sides treat the URL differently.
     */
    public static boolean urlContainsSecret() {
        return ApplicationConfigurator.getParams().getBoolParam("dku.hadoop.hive.hiveServer2URLContainsSecret", false);
    }
	public boolean enabled = true;
	public String hiveAdditionalJars;
	public String hiveSparkHome;
	/**
	 * Nested engine settings with their own copy constructor. Both fields are an enum and a
	 * String, so copying the references is enough to give an independent copy.
	 */
	public static class GlobalHiveEngineCreationSettings {
	    GlobalHiveEngineCreationSettings() {}
	    GlobalHiveEngineCreationSettings(GlobalHiveEngineCreationSettings setting) {
	        this.executionEngine = setting.executionEngine;
            this.executionConfig = setting.executionConfig;
	    }
	    GlobalHiveEngineCreationSettings deepCopy() {
	        return new GlobalHiveEngineCreationSettings(this);
	    }
        public HiveRecipeMeta.HiveExecutionEngine executionEngine = HiveRecipeMeta.HiveExecutionEngine.HIVESERVER2;
        public String executionConfig;
	}
    public GlobalHiveEngineCreationSettings engineCreationSettings = new GlobalHiveEngineCreationSettings();
	public boolean overrideDatabaseInLocalMetastore = false;
	public String hiveServer2Host = "127.0.0.1";
	public int hiveServer2Port = 10000;
	public String hiveServer2Principal;
	public String extraUrl;
	public ClusterPropertyList connectionProperties = new ClusterPropertyList();
	public String additionalUserToGrantAccessToWhenImpersonating = "hive";
	public boolean addWriteACLOnDataUsabilityACL = false;
    public boolean preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes = true;
    public boolean preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes = false;
	public String auxJarsAndUdfs;
	public String initQueryPreStatements;
	public String initQueryPostStatements;
	public boolean addCompressionCommands = false;
	public ClusterPropertyList executionConfigsGenericOverrides = new ClusterPropertyList();
	public List<HiveExecutionConfig> executionConfigs = new ArrayList<>();
	public boolean useURL;
	public String driver;
	public String url;
	public String displayedUrl;
	public boolean canChart;

    public String configForHiveRuntime = "default";

    public HiveSettings() {
    }

    /**
     * Builds a copy field by field. The property lists and nested settings are deep-copied because
     * encryptFields and decryptFields overwrite prop.value in place, and sharing them would let
     * decrypting a copy also change the original. A new field must be added here, or copies
     * silently fall back to its default.
     */
    public HiveSettings(HiveSettings hiveSettings) {
	    this.enabled = hiveSettings.enabled;
        this.hiveAdditionalJars = hiveSettings.hiveAdditionalJars;
        this.hiveSparkHome = hiveSettings.hiveSparkHome;
        this.engineCreationSettings = hiveSettings.engineCreationSettings.deepCopy();
        this.overrideDatabaseInLocalMetastore = hiveSettings.overrideDatabaseInLocalMetastore;
        this.hiveServer2Host = hiveSettings.hiveServer2Host;
        this.hiveServer2Port = hiveSettings.hiveServer2Port;
        this.hiveServer2Principal = hiveSettings.hiveServer2Principal;
        this.extraUrl = hiveSettings.extraUrl;
        this.connectionProperties = hiveSettings.connectionProperties.deepCopy();
        this.additionalUserToGrantAccessToWhenImpersonating = hiveSettings.additionalUserToGrantAccessToWhenImpersonating;
        this.addWriteACLOnDataUsabilityACL = hiveSettings.addWriteACLOnDataUsabilityACL;
        this.preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes = hiveSettings.preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes;
        this.preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes = hiveSettings.preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes;
        this.auxJarsAndUdfs = hiveSettings.auxJarsAndUdfs;
        this.initQueryPreStatements = hiveSettings.initQueryPreStatements;
        this.initQueryPostStatements = hiveSettings.initQueryPostStatements;
        this.addCompressionCommands = hiveSettings.addCompressionCommands;
        this.executionConfigsGenericOverrides = hiveSettings.executionConfigsGenericOverrides.deepCopy();
        // executionConfigs on this object starts as a new empty list, so each source config is
        // deep-copied and appended in source order; a null list in the source would throw here.
        hiveSettings.executionConfigs.forEach(cfg -> this.executionConfigs.add(cfg.deepCopy()));
        this.useURL = hiveSettings.useURL;
        this.driver = hiveSettings.driver;
        this.url = hiveSettings.url;
        this.displayedUrl = hiveSettings.displayedUrl;
        this.canChart = hiveSettings.canChart;
        this.configForHiveRuntime = hiveSettings.configForHiveRuntime;
    }


    public HiveSettings deepCopy() {
        return new HiveSettings(this);
    }



    /**
     * Encrypts in place connection properties, then the properties of each execution config, then
     * the URL if urlContainsSecret is true; properties not flagged secret are left untouched. Each
     * call passes a context naming cluster "hive" and a field (the property key, or "URL").
     * decryptFields builds the same names, so change both together.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        for (ClusterProperty prop : connectionProperties) {
            if (prop.secret)
                prop.value = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).cluster("hive").field(prop.key).build(), prop.value);
        }
        for (HiveExecutionConfig config : executionConfigs) {
            for (ClusterProperty prop : config.conf) {
                if (prop.secret)
                    prop.value = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).cluster("hive").field(prop.key).build(), prop.value);
            }
        }
        if (urlContainsSecret()) {
            url = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).cluster("hive").field("URL").build(), url);
        }
    }

    /**
     * Reverses encryptFields over the same fields in the same order, with decryption contexts of
     * hidden visibility. Values are replaced in place, so call it on a deepCopy when the stored
     * settings must stay encrypted.
     */
    public void decryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        for (ClusterProperty prop : connectionProperties) {
            if (prop.secret)
                prop.value = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).cluster("hive").field(prop.key).build(), prop.value);
        }
        for (HiveExecutionConfig config : executionConfigs) {
            for (ClusterProperty prop : config.conf) {
                if (prop.secret)
                    prop.value = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).cluster("hive").field(prop.key).build(), prop.value);
            }
        }
        if (urlContainsSecret()) {
            url = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).cluster("hive").field("URL").build(), url);
        }
    }
}
