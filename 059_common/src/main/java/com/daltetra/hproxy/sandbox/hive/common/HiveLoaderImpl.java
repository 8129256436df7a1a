/*
 * Builds and tears down a tuned Hive environment inside this process. Instances come from one of
 * two static factories: initTunedHiveForChecking points Hive at a per-instance scratch warehouse
 * and, unless the global metastore is requested, at an embedded Derby metastore;
 * initTunedHiveForNotebook keeps the default metastore and only sets the output serde, engine and
 * extra settings. Both finish with injectSessionLocals, which uses reflection to replace static
 * job-kill, interrupt and function-registry structures inside Hive with session-local ones that
 * HiveSession later reads and clears. close undoes the per-instance state and clears static caches
 * in Hadoop and Hive.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.hproxy.model.hive.HiveConfEntry;
import com.daltetra.hproxy.server.hive.executor.IHiveLoader;
import com.daltetra.hproxy.server.utils.IdGenerator;
import com.daltetra.hproxy.server.utils.SessionLocalList;
import com.daltetra.hproxy.server.utils.SessionLocalMap;
import com.daltetra.hproxy.utils.Reflector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.PersistenceManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.HiveInterruptCallback;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.exec.FunctionInfo;
import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.exec.WindowFunctionInfo;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.Logger;

public class HiveLoaderImpl implements IHiveLoader {
    /**
     * Reflector bound to this class's own class loader, not the aux-jar loader installed on conf;
     * every reflective static field access here goes through it, and getClassLoader returns its
     * loader.
     */
    private Reflector reflect;
    /**
     * URI string of the scratch warehouse, set only by the checking factory; in notebook mode it
     * stays null and close skips the HDFS delete.
     */
    private String fakeWarehouseDirectory;
    /**
     * Set only on Hive 3 with a local metastore; close deletes it when non-null.
     */
    private File dbDirectory = null;
    private HiveConf conf;
    private String instanceID;
    private FileSystem fs;
    /**
     * Written into Hive's job executor by injectSessionLocals; HiveSession.destroy calls
     * removeFromSession on it.
     */
    private SessionLocalMap<String,String> killJobMap;
    /**
     * Written into HiveInterruptUtils by injectSessionLocals; HiveSession calls removeFromSession
     * on it after interrupting and in destroy.
     */
    private SessionLocalList<HiveInterruptCallback> interruptList;
    // Hive 013 MR only
    private SessionLocalList<Object> killJobList013;

    private static Logger logger = Logger.getLogger(HiveLoaderImpl.class);

    /**
     * Installed as the fetch output serde only by the notebook factory.
     */
    private static final String FETCH_WORK_SERDE_CLASS = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";

    /**
     * Private so instances come only from the two factories, which set reflect, fs and conf before
     * injectSessionLocals runs.
     */
    private HiveLoaderImpl() {
    }

    void setDBDirectory(File dbDirectory) {
        this.dbDirectory = dbDirectory;
    }

    public SessionLocalMap<String,String> getInjectedKillJobMap() {
        return this.killJobMap;
    }

    public SessionLocalList<Object> getInjectedKillJobList() {
        return this.killJobList013;
    }

    public SessionLocalList<HiveInterruptCallback> getInterruptionList() {
        return interruptList;
    }

    /**
     * Returns a freshly emptied directory under the file system's home; for example session id abc
     * gives home/tmp/hivechk_abc. Delete errors are swallowed and mkdirs errors only logged, so
     * the URI is returned even if the directory could not be created.
     */
    private static String initCleanWarehouse(FileSystem fs, String sessionID) throws IOException {
        // Create in home/tmp
        Path dir = new Path(fs.getHomeDirectory(), "tmp/hivechk_" + sessionID);
        try {
            fs.delete(dir, true);
        } catch(Exception e) {}
        try {
            fs.mkdirs(dir);
        } catch(Exception e) {
            logger.info(e.getMessage());
        }
        return dir.toUri().toString();
    }

    /**
     * Settings are applied in order: fixed defaults, then extraConf, so any extraConf key
     * overrides a default, then the aux jar path is read, so a hive.aux.jars.path given in
     * extraConf is honored.
     */
    public static HiveLoaderImpl initTunedHiveForChecking(FileSystem fs, List<HiveConfEntry> extraConf, boolean useGlobalMetastore) throws Exception {
        if (useGlobalMetastore) {
            // Use the global metastore, driver, ...
            logger.info("Setup Hive with global metastore...");
        } else {
            logger.info("Setup Hive with fake H2 MS...");
        }
        HiveLoaderImpl hl = new HiveLoaderImpl();
        hl.instanceID = IdGenerator.generate();
        hl.fs = fs;
        hl.reflect = new Reflector(HiveLoaderImpl.class.getClassLoader());

        // Keyed by the generated instance id, so each loader with a distinct id gets its own
        // warehouse directory.
        hl.fakeWarehouseDirectory = initCleanWarehouse(fs, hl.instanceID);
        logger.info("Using warehouse dir: " + hl.fakeWarehouseDirectory);


        // Load HiveConf
        hl.conf = new HiveConf();

        // Some tricks to make it more robust
        hl.conf.set("hive.session.id", hl.instanceID);
        hl.conf.set("hive.security.authorization.enabled", "false");

        // Custom conf overrides
        hl.conf.set("hive.metastore.warehouse.dir", hl.fakeWarehouseDirectory);

        // With a local metastore the remote URI is blanked and the session client factory set, so
        // Hive uses an embedded Derby database that create=true builds on first connect.
        if (!useGlobalMetastore) {
            hl.conf.set("hive.metastore.uris", "");
            hl.conf.set("hive.metastore.client.factory.class", "org.apache.hadoop.hive.ql.metadata.SessionHiveMetaStoreClientFactory");
    
            String jdbcUrl = "jdbc:h2:mem:hivechk";
            // Only this Derby in-memory URL takes effect unless Hive 3 replaces it below with an
            // on-disk database in a new temp directory under
            // DIP_HOME/tmp/hive-validation-metastore.
            jdbcUrl = "jdbc:derby:memory:hive_check_metastore;create=true";
            if (HVKHadoopFlavorUtils.isHive3()) {
                File subpath = new File(System.getenv("DIP_HOME"), "tmp/hive-validation-metastore");
                subpath.mkdirs();
                // createTempDirectory yields a new derby-prefixed directory for each loader; it is
                // recorded so close can delete it.
                File dbDirectory = Files.createTempDirectory(subpath.toPath(), "derby").toFile();
                hl.setDBDirectory(dbDirectory);
                jdbcUrl = "jdbc:derby:" + dbDirectory.getAbsolutePath() + "/metastore;create=true";
            }
            hl.conf.set("javax.jdo.option.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");
            hl.conf.set("javax.jdo.option.ConnectionURL", jdbcUrl);
        }
        // Applied on Hive 3 whether or not the global metastore is used: no connection pooling, no
        // transactional event listeners and no credential provider path.
        if (HVKHadoopFlavorUtils.isHive3()) {
            hl.conf.set("datanucleus.connectionPoolingType", "none");
            hl.conf.set("hive.metastore.transactional.event.listeners", "");
            hl.conf.unset("hadoop.security.credential.provider.path");
        }
        // These hold in both metastore modes: empty JDO credentials, schema auto-creation without
        // version checks, and no concurrency with the dummy transaction manager, so queries take
        // no locks.
        hl.conf.set("javax.jdo.option.ConnectionUserName", "");
        hl.conf.set("javax.jdo.option.ConnectionPassword", "");
        hl.conf.set("hive.support.quoted.identifiers", "column");
        hl.conf.setBoolean("hive.support.concurrency", false);
        hl.conf.set("hive.txn.manager", "org.apache.hadoop.hive.ql.lockmgr.DummyTxnManager");
        hl.conf.setBoolean("datanucleus.autoCreateSchema", true);
        hl.conf.setBoolean("datanucleus.fixedDataStore", false);
        hl.conf.setBoolean("datanucleus.schema.autoCreateAll", true);
        hl.conf.setBoolean("hive.metastore.schema.verification", false);
        hl.conf.set("hive.metastore.pre.event.listeners", "");

        // Disable the insert destination volume optimization
        hl.conf.setBoolean("hive.optimize.insert.dest.volume", false);

        // Forces MapReduce; an extraConf entry below can still change the engine.
        hl.conf.set("hive.execution.engine", "mr");

        // Custom conf overrides
        for (HiveConfEntry conf : extraConf) {
            // A null value in extraConf still overrides the default, as an empty string.
            hl.conf.set(conf.key, conf.value == null ? "" : conf.value);
        }

        // Loading aux jars into the class loader
        // jars that need to be added are in hive.aux.jars.path

        ClassLoader loader = hl.conf.getClassLoader();
        // Comma-separated jar list; if adding fails the error is logged and the unchanged loader
        // is kept, so setup continues without those jars.
        String auxJars = HiveConf.getVar(hl.conf, HiveConf.ConfVars.HIVEAUXJARS);
        if (StringUtils.isNotBlank(auxJars)) {
            try {
                loader = Utilities.addToClassPath(loader, StringUtils.split(auxJars, ","));
            } catch (Exception e) {
                logger.error("Failed to add jars to class loader: " + auxJars, e);
            }
        }
        // Only conf gets the extended loader; reflect and getClassLoader keep this class's loader.
        hl.conf.setClassLoader(loader);


        // Inject Singletons
        hl.injectSessionLocals();
        logger.info("Hive setup complete!");
        return hl;
    }

    public HiveConf getConf() {
        return this.conf;
    }

    /**
     * Read back from conf, so it reflects a warehouse override from extraConf, and in notebook
     * mode whatever the default configuration holds.
     */
    public String getWarehouse() {
        return conf.getVar(HiveConf.ConfVars.METASTOREWAREHOUSE);
    }

    /**
     * Aux jars are read before extraConf is applied, so an aux jar path passed in extraConf is not
     * added to the class loader; forceMR is applied before extraConf, so an explicit
     * hive.execution.engine entry wins.
     */
    public static HiveLoaderImpl initTunedHiveForNotebook(FileSystem fs, boolean forceMR, List<HiveConfEntry> extraConf) throws Exception {
        HiveLoaderImpl hl = new HiveLoaderImpl();
        hl.reflect = new Reflector(HiveLoaderImpl.class.getClassLoader());

        hl.instanceID = IdGenerator.generate();

        logger.info("Setup Hive with default MS...");

        hl.fs = fs;

        // Load HiveConf
        hl.conf = new HiveConf(SessionState.class);

        hl.conf.setVar(HiveConf.ConfVars.HIVEFETCHOUTPUTSERDE, FETCH_WORK_SERDE_CLASS);

        logger.info("HiveConf is " + HiveConf.class);
        logger.info("HiveConf jar:" + hl.conf.getJar());

        // Loading aux jars into the class loader
        // jars that need to be added are in hive.aux.jars.path
        
        ClassLoader loader = hl.conf.getClassLoader();
        String auxJars = HiveConf.getVar(hl.conf, HiveConf.ConfVars.HIVEAUXJARS);
        if (StringUtils.isNotBlank(auxJars)) {
            try {
                loader = Utilities.addToClassPath(loader, StringUtils.split(auxJars, ","));
            } catch (Exception e) {
                logger.error("Failed to add jars to class loader: " + auxJars, e);
            }
        }
        hl.conf.setClassLoader(loader);

        // Custom configuration
        if (forceMR) {
            hl.conf.set("hive.execution.engine", "mr");
        }
        for (HiveConfEntry conf : extraConf) {
            hl.conf.set(conf.key, conf.value == null ? "" : conf.value);
        }

        // Inject Singletons
        hl.injectSessionLocals();
        logger.info("Hive setup complete!");
        return hl;
    }

    /**
     * The job-kill map is tried on both HadoopJobExecHelper package locations and the kill list on
     * the newer one; ok becomes true if any of the three writes succeeds, and their errors are
     * logged only when all fail, since a given Hive may lack some of these classes or fields. The
     * interrupt list and function registry steps each have their own try, so a failure there is
     * logged and setup continues.
     */
    private void injectSessionLocals() {
        killJobMap = new SessionLocalMap<String,String>("HIVE_KILL_JOB_MAP");
        killJobList013 = new SessionLocalList<Object>("HIVE_KILL_JOB_LIST_013");

        boolean ok = false;
        Exception e1 = null, e2 = null, e3 = null;

        try {
            reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.HadoopJobExecHelper", "runningJobKillURIs", killJobMap);
            logger.info("Injected session local job kill map (method 1)");
            ok = true;
        } catch (Exception e) { e1 = e; }

        try {
            reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "runningJobKillURIs", killJobMap);
            logger.info("Injected session local job kill map (method 2)");
            ok = true;
        } catch (Exception e) { e2 = e; }

        try {
            // Hive 0.13 has a new class
            reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "runningJobs", killJobList013);
            logger.info("Injected session local job kill list (method 3, Hive 0.13+)");
            ok = true;
        } catch (Exception e) { e3 = e; }

        if (!ok) {
            logger.error("Failed to inject session local job kill map/list");
            if (e1 != null) logger.error(e1);
            if (e2 != null) logger.error(e2);
            if (e3 != null) logger.error(e3);
        }

        interruptList = new SessionLocalList<HiveInterruptCallback>("HIVE_INTERRUPTION_LIST");
        try {
            reflect.setStaticAttribute("org.apache.hadoop.hive.common.HiveInterruptUtils", "interruptCallbacks", interruptList);
        } catch (Exception e) {
            logger.error("Failed to inject session local interruption list", e);
        }


        // Replace the global function registries with session local maps,
        // seeded with the original functions
        try {
            Map<String,FunctionInfo> original_mFunctions = (Map<String,FunctionInfo>) reflect.getStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "mFunctions");
            Map<String,WindowFunctionInfo> original_windowFunctions = (Map<String,WindowFunctionInfo>) reflect.getStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "windowFunctions");

            SessionLocalMap functionsMap = new SessionLocalMap("FUNCTIONREGISTRY_mFunctions", original_mFunctions);
            SessionLocalMap windowFunctionsMap = new SessionLocalMap("FUNCTIONREGISTRY_windowFunctions", original_windowFunctions);
            // If either write throws, the rest is skipped, so mFunctions may already be replaced
            // when the windowFunctions write fails.
            reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "mFunctions", functionsMap);
            reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "windowFunctions", windowFunctionsMap);
        } catch (Exception e) {
            logger.error("Failed to install session local function registry", e);
        }
    }

    /**
     * doNotCleanHDFS true skips only closing Hive and deleting the warehouse; the cache clearing,
     * Derby directory delete and metastore factory close below always run, each in its own try so
     * one failure does not stop the rest.
     */
    public void close(boolean doNotCleanHDFS) {
        if (doNotCleanHDFS == false) {
            try {
                Hive.closeCurrent();
            } catch (Exception e) {
                logger.error("Error when trying to close Hive", e);
            }

            if (fakeWarehouseDirectory != null) {
                try {
                    logger.info("Remove temporary HDFS directory");
                    Path dir = new Path(fakeWarehouseDirectory);
                    fs.delete(dir, true);
                } catch (Exception e) {
                    logger.error("Error when trying to cleanup HDFS", e);
                }
            }
        }

        try {
            // Memory leak in Hadoop
            logger.info("Fix Hadoop memory leaks");
            // clearCache is non-public, so it is looked up with getDeclaredMethod and made
            // accessible; null is the receiver because the method is static.
            Method clearCache = ReflectionUtils.class.getDeclaredMethod("clearCache");
            clearCache.setAccessible(true);
            clearCache.invoke(null);
        } catch (Exception e) {
            logger.error("Error when trying to clear the ReflectionUtils", e);
        }

        try {
            // Memory leak in Hive
            logger.info("Fix Hive memory leaks");
            Field mFunctionsField = FunctionRegistry.class.getDeclaredField("mFunctions");
            mFunctionsField.setAccessible(true);
            // Reads whatever map the field holds now, which is the session-local map if
            // injectSessionLocals replaced it.
            Map<String, FunctionInfo> mFunctions = (Map<String, FunctionInfo>) mFunctionsField.get(null);
            // Removes through the iterator to avoid ConcurrentModificationException. A function is
            // kept if it is native or its class name starts with org.apache.hadoop.hive.ql.udf. or
            // org.apache.hive.builtins.; a non-native UDF with class com.example.MyUdf, for
            // example, is removed.
            for (Iterator<Map.Entry<String, FunctionInfo>> it = mFunctions.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, FunctionInfo> fun = it.next();
                if (!fun.getValue().isNative() &&
                    !fun.getValue().getFunctionClass().getName().startsWith("org.apache.hadoop.hive.ql.udf.") &&
                    !fun.getValue().getFunctionClass().getName().startsWith("org.apache.hive.builtins.")) {
                    logger.info("Unloaded UDF :" + fun.getValue().getDisplayName() + " [" + fun.getValue().getFunctionClass().getName() + "]");
                    it.remove();
                }
            }
        } catch (Exception e) {
            logger.error("Error when trying to unregister UDFs", e);
        }

        try {
            logger.info("Reinitialize the LazyObjectInspectorFactory");
            // Fresh empty maps replace the four lazy inspector caches, dropping every inspector
            // cached so far.
            reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory", "cachedLazySimpleStructObjectInspector", new ConcurrentHashMap<>());
            reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory", "cachedLazySimpleListObjectInspector", new ConcurrentHashMap<>());
            reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory", "cachedLazySimpleMapObjectInspector", new ConcurrentHashMap<>());
            reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory", "cachedLazyUnionObjectInspector", new ConcurrentHashMap<>());
        } catch (Exception e) {
            logger.error("Error when trying to clear the LazyObjectInspectorFactory", e);
        }

        // Logged even when dbDirectory is null, which is the case outside the Hive 3
        // local-metastore path.
        logger.info("Deleting DB directory " + dbDirectory);
        if (dbDirectory != null) {
            try {
                FileUtils.forceDelete(dbDirectory);
            } catch (Exception e) {
                logger.error("Error while deleting metastore directory", e);
            }
        }

        try {
            logger.info("Close the PersistenceManagerFactory in ObjectStore");
            // The factory is held in a static field; after closing it the field is nulled so it no
            // longer refers to the closed factory.
            PersistenceManagerFactory pmf = (PersistenceManagerFactory) reflect.getStaticAttribute("org.apache.hadoop.hive.metastore.ObjectStore", "pmf");
            if (pmf != null) {
                pmf.close();
                reflect.setStaticAttribute("org.apache.hadoop.hive.metastore.ObjectStore", "pmf", null);
            }
        } catch (Exception e) {
            logger.error("Error when trying to close the PersistenceManagerFactory", e);
        }

        logger.info("Hive closed!");
    }

    /**
     * Returns this class's loader, not the aux-jar loader set on conf; HiveSession uses it as the
     * thread context loader and for its own Reflectors.
     */
    public ClassLoader getClassLoader() {
        return this.reflect.getClassLoader();
    }
}
