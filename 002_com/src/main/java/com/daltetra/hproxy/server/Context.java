/*
 * Builds the shared state that the proxy server's handlers read: a Hadoop FileSystem created from
 * the cluster settings file named by DKU_CLUSTER_SETTINGS_FILE, and a ClassLoaderPool holding
 * named jar collections taken from classpath environment variables. Instances come only from
 * create(), which fills every field once; afterwards the getters just return them. The sandbox
 * collection is mandatory and its absence aborts creation, while Hive and Pig are optional and are
 * recorded through the two availability flags. The shared secret is read lazily from
 * DIP_HOME/run/shared-secret.txt by getSecretKey while no value is cached.
 */
package com.daltetra.hproxy.server;

import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.hproxy.server.utils.ClassLoaderPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Logger;

public class Context {

    private static Logger logger = Logger.getLogger(Context.class);
    /**
     * Pool of named jar collections: "sandbox" in every created Context, plus "hive",
     * "hive-additional" and "pig" when their environment variables allow it.
     */
    private ClassLoaderPool classLoaderPool;

    
    private FileSystem fileSystem;
    
    /**
     * True only if DKU_HIVE_CP parsed to at least one jar and adding the "hive" collection did not
     * throw; "hive-additional" may still be registered when this stays false.
     */
    private boolean hiveAvailable;
    
    private boolean pigAvailable;

    /**
     * Cached secret; stays null or blank until a read of the secret file yields text.
     */
    private String secretKey;

    public ClassLoaderPool getClassLoaderPool() {
        return classLoaderPool;
    }

    public FileSystem getHadoopFS() {
        return fileSystem;
    }

    public boolean isPigAvailable() {
        return pigAvailable;
    }

    public boolean isHiveAvailable() {
        return hiveAvailable;
    }

    /**
     * Synchronized so concurrent calls do not read the file at the same time. While the cached
     * value is blank, every call retries the file, so a secret file written after startup is
     * picked up on a later call. Each call that still finds no secret logs an error and returns
     * the null or blank value.
     */
    public synchronized String getSecretKey() {
        if (StringUtils.isBlank(secretKey)) {
            File ssFile = new File(System.getenv("DIP_HOME") + "/run/shared-secret.txt");
            if (ssFile.isFile()) {
                try {
                    secretKey = DKUFileUtils.readFileToStringUTF8(ssFile);
                } catch (IOException e) {
                    logger.error("Cannot read shared secret", e);
                }
            }
        }
        if (StringUtils.isBlank(secretKey)) {
            logger.error("Shared secret file not found - HProxy server will refuses every request.");
        }
        return secretKey;
    }

    /**
     * Hadoop security is initialized before the FileSystem is requested, and any failure in that
     * block becomes a RuntimeException; only then are the jar collections added. An unset
     * HPROXY_SANDBOX_CLASSPATH, or one that parses to no jars, throws, while problems with Hive or
     * Pig only leave the matching flag false.
     */
    public static Context create() throws IOException {
        Context ctx = new Context();
        ctx.classLoaderPool = new ClassLoaderPool();
        
        try {
            ClusterSettings clusterSettings = null;
            {
                String clusterSettingsFile = System.getenv("DKU_CLUSTER_SETTINGS_FILE");
                clusterSettings = JSON.parseFile(clusterSettingsFile, ClusterSettings.class);
            }
            logger.info("Create FS requestedClusterSettings=" + JSON.prettyLog(clusterSettings));
            HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
            HadoopLoader.initializeSecurity(hadoopSettings, true, false);
            ctx.fileSystem = HadoopLoader.getFS("/", hadoopSettings.extraConf.getAsSimpleKeyValueList());
        } catch (Exception e) {
            logger.warn("Unable to load Hadoop", e);
            throw new RuntimeException("Unable to load Hadoop", e);
        }

        // Populate the URL class loaders with data
        String sbcp = System.getenv("HPROXY_SANDBOX_CLASSPATH");
        if (sbcp != null) { 
            String[] jars = DKUtils.parseClassPath(sbcp);
            if (jars.length > 0) {
                try {
                    ctx.classLoaderPool.addJarCollection("sandbox", jars);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException("Unable to find the HProxy sandbox jar (invalid path)");
                }

                String hiveJars = System.getenv("DKU_HIVE_CP");
                ctx.hiveAvailable = false;
                if (hiveJars != null) {
                    String[] jars1 = DKUtils.parseClassPath(hiveJars);
                    if (jars1.length > 0) {
                        try {
                            ctx.classLoaderPool.addJarCollection("hive", jars1);
                            ctx.hiveAvailable = true;
                        } catch (FileNotFoundException e) {
                            logger.error("Hive classpath seems invalid", e);
                        }
                    }
                    
                    String hiveAdditionalJars = System.getenv("DKU_HIVE_ADDITIONAL_JARS");
                    // Whether or not the main Hive jars loaded, "hive-additional" is registered
                    // either from DKU_HIVE_ADDITIONAL_JARS or, when that is unset or only
                    // whitespace, with an empty jar array; an exception from the empty
                    // registration is not caught and leaves create through its IOException.
                    if (hiveAdditionalJars != null && hiveAdditionalJars.trim().length() > 0) {
                        String[] additionalJars = DKUtils.parseClassPath(hiveAdditionalJars);
                        try {
                            ctx.classLoaderPool.addJarCollection("hive-additional", additionalJars);
                        } catch (FileNotFoundException e) {
                            logger.error("Hive additional jars path seems invalid", e);
                        }
                    } else {
                        // No additional jars
                        ctx.classLoaderPool.addJarCollection("hive-additional", new String[0]);
                    }
                } else {
                    logger.warn("Unable to load Hive");
                }

                String pigJars = System.getenv("DKU_PIG_CP");
                ctx.pigAvailable = false;
                if (pigJars != null) {
                    String[] jars1 = DKUtils.parseClassPath(pigJars);
                    if (jars1.length > 0) {
                        try {
                            ctx.classLoaderPool.addJarCollection("pig", jars1);
                            ctx.pigAvailable = true;
                        } catch (FileNotFoundException e) {
                            logger.error("Pig classpath is invalid", e);
                        }
                    }
                } else {
                    logger.warn("Unable to load Pig");
                }
                return ctx;
            } else {
                throw new RuntimeException("Unable to find the HProxy sandbox jar (no jars)");
            }
        } else {
            throw new RuntimeException("Unable to find the HProxy sandbox jar !");
        }
    }

    /**
     * Private so the only way to obtain a Context is create().
     */
    private Context() {
    }
}
