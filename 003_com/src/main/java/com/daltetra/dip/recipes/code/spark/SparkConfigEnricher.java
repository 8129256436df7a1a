/*
 * Computes Hive-metastore-related Spark settings and merges them into one of three targets without
 * overriding keys that are already present. The computed list holds a client factory class under
 * every known property-name variant, chosen from the configured metastore catalog flavor. On Java
 * 9 or later, or when forced by a parameter, it also holds an explicit classpath for the metastore
 * client jars. The list is rebuilt from general settings on each call, so settings changes take
 * effect on the next call.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.hproxy.utils.HiveEMRUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkConfigEnricher {
    
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Autowiring in the constructor fills `generalSettingsDAO`, which `getMetastoreConfKeys`
     * needs.
     */
    public SparkConfigEnricher() {
    	SpringUtils.getInstance().autowire(this);
	}
    
    /**
     * Checks for existing keys against `sec` but writes into `def.additionalSparkConf`, so values
     * already in the runtime config win.
     */
    public void setMetastoreConfKeysInAdditionalSparkConf(SparkExecRuntimeConfig sec, SparkJobExecEnv def) throws IOException, DKUSecurityException {
    	for (SimpleKeyValue kv : getMetastoreConfKeys()) {
    		if (sec.hasConfKey(kv.key)) {
    			logger.info("Key " + kv.key + " already set by the conf, not overriding");
    		} else {
    			def.additionalSparkConf.add(new AbstractSQLConnection.CustomDatabaseProperty(kv.key, kv.value, false));
    		}
    	}
    }

    /**
     * Uses a linear scan with exact key equality, so each computed key costs one pass over
     * `sparkConfKeys`. Keys that are present keep the caller's value.
     */
    public void setMetastoreConfKeysInKeys(List<SimpleKeyValue> sparkConfKeys) throws IOException, DKUSecurityException {
    	for (SimpleKeyValue kv : getMetastoreConfKeys()) {
    		boolean hasItAlready = false;
    		for (SimpleKeyValue skv : sparkConfKeys) {
    			if (skv.key.equals(kv.key)) {
    				hasItAlready = true;
    				break;
    			}
    		}
    		if (hasItAlready) {
    			logger.info("Key " + kv.key + " already set by the conf, not overriding");
    		} else {
    			sparkConfKeys.add(new SimpleKeyValue(kv.key, kv.value));
    		}
    	}
    }
    
    /**
     * Writes missing keys directly into the runtime config's `conf` list.
     */
    public void setMetastoreConfKeysInKeys(SparkExecRuntimeConfig sec) throws IOException, DKUSecurityException {
    	for (SimpleKeyValue kv : getMetastoreConfKeys()) {
    		if (sec.hasConfKey(kv.key)) {
    			logger.info("Key " + kv.key + " already set by the conf, not overriding");
    		} else {
    			sec.conf.add(new ClusterProperty(kv.key, kv.value));
    		}
    	}
    }

    public static String[] metastoreClientFactoryClassVariants() {
    	return HiveEMRUtils.metastoreClientFactoryClassVariants();
    }

    /**
     * `AWS_GLUE` and `DSS_INTERNAL` each map every factory property variant, prefixed with
     * `spark.hadoop.`, to their own factory class. Any other flavor adds no factory keys.
     */
    private List<SimpleKeyValue> getMetastoreConfKeys() throws IOException, DKUSecurityException {
        GeneralSettingsDAO.MetastoreCatalogsSettings metastoreCatalogsSettings = generalSettingsDAO.getUnsafeAutoTXN().metastoreCatalogsSettings;
        List<SimpleKeyValue> toAdd = Lists.newArrayList(); 
        if (metastoreCatalogsSettings.synchronizeTo.flavor == GeneralSettingsDAO.MetastoreCatalogsSettings.MetastoreCatalogFlavor.AWS_GLUE) {
        	for (String c : metastoreClientFactoryClassVariants()) {
        		toAdd.add(new SimpleKeyValue("spark.hadoop." + c, "com.amazonaws.glue.catalog.metastore.AWSGlueDataCatalogHiveClientFactory"));
        	}
        } else if (metastoreCatalogsSettings.synchronizeTo.flavor == GeneralSettingsDAO.MetastoreCatalogsSettings.MetastoreCatalogFlavor.DSS_INTERNAL) {
        	for (String c : metastoreClientFactoryClassVariants()) {
        		toAdd.add(new SimpleKeyValue("spark.hadoop." + c, "com.daltetra.hive.metastore.DSSCatalogHiveMetaStoreClientFactory"));
        	}
        }
        
        
        // The default comes from the running JVM's version, and the `usesJava9OrMore` parameter
        // can override it either way.
        boolean couldNeedMetastoreJars = SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9);
        couldNeedMetastoreJars = ApplicationConfigurator.getParams().getBoolParam("dku.spark.usesJava9OrMore", couldNeedMetastoreJars);
        if (couldNeedMetastoreJars) {
        	// Build an explicit classpath for the Hive metastore client
            String sparkHomeFolder = System.getenv("DKU_SPARK_HOME");
            if (StringUtils.isNotBlank(sparkHomeFolder)) {
                File jarsFolder = new File(sparkHomeFolder, "jars");
                if (jarsFolder.exists() && jarsFolder.isDirectory()) {
                	List<String> jars = Lists.newArrayList();
                	jars.add(String.format("%s/*", jarsFolder.getAbsoluteFile()));
                	File distFolder = ApplicationConfigurator.getInstallFile("dist");
                	for (String n : SparkJobHelper.JARS_TO_SEND_TO_SPARK) {
                		jars.add(new File(distFolder, n).getAbsolutePath());
                	}
                    String scalaVersion = SparkJobHelper.getScalaVersion(null);
                    for (String n : ImmutableList.of("dss-spark-public", "dss-spark-main")) {
                    	jars.add(SparkJobHelper.getSparkJar(scalaVersion, n).getAbsolutePath());
                    }
                    File shadelibFolder = ApplicationConfigurator.getInstallFile("lib", "shadelib");
                	jars.add(String.format("%s/*", shadelibFolder.getAbsoluteFile()));
                    toAdd.add(new SimpleKeyValue("spark.sql.hive.metastore.jars", jars.stream().collect(Collectors.joining(File.pathSeparator))));
                } else {
                	// No jars key is added in this case, so only the factory keys, if any, are
                	// returned.
                	logger.info("Could not find spark jars");
                }
            } else {
                // Without `DKU_SPARK_HOME`, the jars key is also omitted.
                logger.info("No DKU_SPARK_HOME variables, spark integration probably incomplete");
            }
        }
        
		return toAdd;
	}

	private static DKULogger logger = DKULogger.getLogger("dku.spark");
}
