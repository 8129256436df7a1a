/*
 * Builds the Hive configuration that later sessions copy, in one of two modes. In checking mode it
 * uses a throwaway warehouse directory under the filesystem home and, unless the global metastore
 * is requested, an embedded Derby metastore. In notebook mode it uses the default metastore. Both
 * factories end in injectSessionLocals, which reflectively replaces static fields in Hive classes
 * with session-local containers, so job-kill tracking, interrupt callbacks and the function
 * registry are scoped per session; HiveSession reads those containers through the getters. close
 * undoes the temporary resources and clears static Hive and Hadoop caches, running each step in
 * its own try so one failure does not stop the rest.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.hproxy.model.hive.HiveConfEntry;
import com.daltetra.hproxy.server.hive.executor.IHiveLoader;
import com.daltetra.hproxy.server.utils.IdGenerator;
import com.daltetra.hproxy.server.utils.SessionLocalList;
import com.daltetra.hproxy.server.utils.SessionLocalMap;
import com.daltetra.hproxy.utils.HiveEMRUtils;
import com.daltetra.hproxy.utils.Reflector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.PersistenceManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.MethodUtils;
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
	 * Used to create the warehouse directory and, in close, to delete it again.
	 */
	private FileSystem fs;
	/**
	 * Template configuration; each HiveSession copies it, so changes made here after sessions
	 * exist only reach sessions created later.
	 */
	private HiveConf conf;
	/**
	 * URI string of the throwaway warehouse; stays null in notebook mode, which makes close skip
	 * the directory delete.
	 */
	private String fakeWarehouseDirectory;
	private String instanceID;
	private Reflector reflect;
	/**
	 * Set only for a local metastore on Hive 3; close deletes it recursively when non-null.
	 */
	private File dbDirectory = null;

	void setDBDirectory(File dbDirectory) {
		this.dbDirectory = dbDirectory;
	}

	/**
	 * Both are created in injectSessionLocals; which one Hive actually fills depends on which
	 * static field the running Hive version has.
	 */
	private SessionLocalMap<String, String> killJobMap;
	private SessionLocalList<Object> killJobList013;
	
	public SessionLocalMap<String, String> getInjectedKillJobMap() {
		return killJobMap;
	}
	
	public SessionLocalList<Object> getInjectedKillJobList() {
		return killJobList013;
	}

	private SessionLocalList<HiveInterruptCallback> interruptList;

	public SessionLocalList<HiveInterruptCallback> getInterruptionList() {
		return interruptList;
	}

	/**
	 * Instances come only from the two factory methods, which fill every field before returning.
	 */
	private HiveLoaderImpl() {
	}
	
	/**
	 * Deletes and recreates home/tmp/hivechk_<sessionID>, e.g. sessionID "abc" gives
	 * home/tmp/hivechk_abc. A failed delete is ignored and a failed mkdirs is only logged, so the
	 * returned URI may name a directory that does not exist.
	 */
	private static String initCleanWarehouse(FileSystem fs, String sessionID) throws IOException {
		Path dir = new Path(fs.getHomeDirectory(), "tmp/hivechk_" + sessionID);
		try {
			fs.delete(dir, true);
		} catch (Exception e) {
		}
		try {
			fs.mkdirs(dir);
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
		return dir.toUri().toString();
	}

	/**
	 * Creates an HiveConf for query checking, with a local MetaStore unless the global one is requested.
	 */
	@SuppressWarnings("deprecation")
	public static HiveLoaderImpl initTunedHiveForChecking(FileSystem fs, List<HiveConfEntry> extraConf, boolean useGlobalMetastore) throws Exception {
		
		if (useGlobalMetastore) {
			logger.info("Setup Hive with global metastore...");
		} else {
			logger.info("Setup Hive with fake H2 MS...");
		}

		HiveLoaderImpl hl = new HiveLoaderImpl();
		
		// The same id becomes hive.session.id and the warehouse suffix, so each loader gets its
		// own directory.
		hl.instanceID = IdGenerator.generate();
		hl.fs = fs;
		hl.reflect = new Reflector(HiveLoaderImpl.class.getClassLoader());
		hl.fakeWarehouseDirectory = initCleanWarehouse(fs, hl.instanceID);
		logger.info("Using warehouse dir: " + hl.fakeWarehouseDirectory);

		hl.conf = new HiveConf();
		hl.conf.set("hive.session.id", hl.instanceID);
		
		hl.conf.set("hive.security.authorization.enabled", "false");

		// Tables created while checking land in the throwaway directory that close deletes.
		hl.conf.set("hive.metastore.warehouse.dir", hl.fakeWarehouseDirectory);

		if (!useGlobalMetastore) {
			// Do not connect to global MS, but use a local one
			hl.conf.set("hive.metastore.uris", "");

			// Sets every key name that HiveEMRUtils returns to the same session client factory
			// class.
			for (String c: HiveEMRUtils.metastoreClientFactoryClassVariants()) {
				hl.conf.set(c,
						"org.apache.hadoop.hive.ql.metadata.SessionHiveMetaStoreClientFactory"
				);
			}
		
			String jdbcUrl = "jdbc:h2:mem:hivechk";
			jdbcUrl = "jdbc:derby:memory:hive_check_metastore;create=true";

			// Hive 3 gets an on-disk Derby database in a fresh temp directory under
			// DIP_HOME/tmp/hive-validation-metastore, recorded for deletion in close. Other
			// versions use the in-memory database hive_check_metastore, whose fixed name is shared
			// by all loaders in the JVM. If DIP_HOME is unset, File treats the child path as
			// relative to the working directory.
			if (HVKHadoopFlavorUtils.isHive3()) {
				File subpath = new File(System.getenv("DIP_HOME"), "tmp/hive-validation-metastore");
				subpath.mkdirs();

				File dbDirectory = Files.createTempDirectory(subpath.toPath(),"derby").toFile();
				hl.setDBDirectory(dbDirectory);
				jdbcUrl = "jdbc:derby:" + dbDirectory.getAbsolutePath() + "/metastore;create=true";
			}

			hl.conf.set("javax.jdo.option.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");

			hl.conf.set("javax.jdo.option.ConnectionURL", jdbcUrl);
		}

		// Applied on Hive 3 whether or not the global metastore is used.
		if(HVKHadoopFlavorUtils.isHive3()) {
			hl.conf.set("datanucleus.connectionPoolingType", "none");
			hl.conf.set("hive.metastore.transactional.event.listeners", "");
			hl.conf.unset("hadoop.security.credential.provider.path");
		}

		hl.conf.set("javax.jdo.option.ConnectionUserName", "");
		hl.conf.set("javax.jdo.option.ConnectionPassword", "");

		hl.conf.set("hive.support.quoted.identifiers", "column");
		// No locking, a dummy transaction manager, and schema auto-creation without verification
		// let an empty Derby database serve as a metastore.
		hl.conf.setBoolean("hive.support.concurrency", false);
		hl.conf.set("hive.txn.manager", "org.apache.hadoop.hive.ql.lockmgr.DummyTxnManager");
		hl.conf.setBoolean("datanucleus.autoCreateSchema", true);
		hl.conf.setBoolean("datanucleus.fixedDataStore", false);
		hl.conf.setBoolean("datanucleus.schema.autoCreateAll", true);
		hl.conf.setBoolean("hive.metastore.schema.verification", false);

		// Clear metastore listeners and hooks
		hl.conf.set("hive.metastore.pre.event.listeners", "");
		hl.conf.set("hive.metastore.init.hooks", "");
		hl.conf.unset("hive.metastore.filter.hooks");
		hl.conf.set("hive.metastore.event.listeners", "");

		hl.conf.setBoolean("hive.optimize.insert.dest.volume", false);

		hl.conf.set("hive.execution.engine", "mr");

		hl.conf.set("hive.hook.proto.base-directory", "");
		hl.conf.set("metastore.metadata.transformer.class", "");

		hl.conf.set("hive.metastore.scheduled.queries.enabled", "false");

		// Applied after every fixed setting, so an entry overrides it; e.g. key
		// hive.execution.engine with value tez replaces mr. A null value is stored as an empty
		// string.
		for (HiveConfEntry conf: extraConf) {
			hl.conf.set(conf.key, conf.value == null ? "" : conf.value);
		}
		
		ClassLoader loader = hl.conf.getClassLoader();
		String auxJars = HiveConf.getVar(hl.conf, HiveConf.ConfVars.HIVEAUXJARS);
		if (StringUtils.isNotBlank(auxJars)) {
			// Commas separate jars: "a.jar,b.jar" becomes two paths, and StringUtils.split drops
			// empty tokens.
			String[] auxJarsPath = StringUtils.split(auxJars, ",");
			// Uses Utilities.addToClassPath(ClassLoader, String[]) when that exact signature exists, otherwise
			// builds an AddToClassPathAction by reflection and runs it privileged.
			if (MethodUtils.getMatchingAccessibleMethod(Utilities.class, "addToClassPath", new Class[] {ClassLoader.class, String[].class}) != null) {
				
				try {
					// On failure, loader keeps the configuration's original class loader.
					loader = (ClassLoader) MethodUtils.invokeStaticMethod(Utilities.class, "addToClassPath", new Object[] {loader, auxJarsPath});
				} catch (Exception e) {
					logger.error("Failed to add jars to class loader: " + auxJars, e);
				}
			} else {
				try {
					@SuppressWarnings("unchecked")
					PrivilegedAction<ClassLoader> addAction = (PrivilegedAction<ClassLoader>)(hl.reflect.newInstance("org.apache.hadoop.hive.ql.exec.AddToClassPathAction", new Object[]{loader, Arrays.asList(auxJarsPath), true}));
					loader = (ClassLoader)AccessController.doPrivileged(addAction);
				} catch (Exception e) {
					logger.error("Failed to add jars to class loader: " + auxJars, e);
				}
			}
		}
		// Set even when no jars were added, so getClassLoader always reflects the configuration's
		// loader.
		hl.conf.setClassLoader(loader);
		
		// Runs last, after the configuration is complete.
		hl.injectSessionLocals();

		logger.info("Hive setup complete!");

		return hl;
	}

	@SuppressWarnings("deprecation")
	public HiveConf getConf() {
		return conf;
	}
	
	@SuppressWarnings("deprecation")
	public String getWarehouse() {
		// In checking mode this is the throwaway directory set by the factory.
		return conf.getVar(HiveConf.ConfVars.METASTOREWAREHOUSE);
	}

	private final static String FETCH_WORK_SERDE_CLASS = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
	
	/**
	 * Creates an HiveConf with the default MetaStore
	 */
	@SuppressWarnings("deprecation")
	public static HiveLoaderImpl initTunedHiveForNotebook(FileSystem fs, boolean forceMR, List<HiveConfEntry> extraConf) throws Exception {

		// No warehouse directory or Derby directory is created here, so close only clears caches
		// and closes Hive.
		HiveLoaderImpl hl = new HiveLoaderImpl();
		hl.reflect = new Reflector(HiveLoaderImpl.class.getClassLoader());
		hl.instanceID = IdGenerator.generate();

		logger.info("Setup Hive with default MS...");

		hl.fs = fs;
		hl.conf = new HiveConf(SessionState.class);
		hl.conf.setVar(HiveConf.ConfVars.HIVEFETCHOUTPUTSERDE, FETCH_WORK_SERDE_CLASS);
		logger.info("HiveConf is " + HiveConf.class);
		logger.info("HiveConf jar:" + hl.conf.getJar());

		ClassLoader loader = hl.conf.getClassLoader();
		String auxJars = HiveConf.getVar(hl.conf, HiveConf.ConfVars.HIVEAUXJARS);
		if (StringUtils.isNotBlank(auxJars)) {
			try {
				// Unlike the checking factory, there is no AddToClassPathAction fallback; a failed
				// call is logged and the original loader kept.
				loader = (ClassLoader) MethodUtils.invokeStaticMethod(Utilities.class, "addToClassPath", new Object[] {loader, StringUtils.split(auxJars, ",")});
			} catch (Exception e) {
				logger.error("Failed to add jars to class loader: " + auxJars, e);
			}
		}
		hl.conf.setClassLoader(loader);


		if (forceMR) {
			hl.conf.set("hive.execution.engine", "mr");
		}
		
		// Applied after forceMR, so an entry for hive.execution.engine can override it.
		for (HiveConfEntry conf: extraConf) {
			hl.conf.set(conf.key, conf.value == null ? "" : conf.value);
		}

		hl.injectSessionLocals();
		
		logger.info("Hive setup complete!");

		return hl;
	}
	
	/**
	 * The three kill-tracking injections are attempted independently because each targets a field
	 * found in different Hive versions; one success is enough, and the errors are logged only when
	 * all three fail.
	 */
	private void injectSessionLocals() {
		killJobMap = new SessionLocalMap<String, String>("HIVE_KILL_JOB_MAP");
		killJobList013 = new SessionLocalList<Object>("HIVE_KILL_JOB_LIST_013");

		boolean ok = false;
		Exception e1 = null, e2 = null, e3 = null;
		
		try {
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.HadoopJobExecHelper", "runningJobKillURIs", killJobMap);
			logger.info("Injected session local job kill map (method 1)");
			ok = true;
		} catch (Exception e) {
			e1 = e;
		}
		try {
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "runningJobKillURIs", killJobMap);
			logger.info("Injected session local job kill map (method 2)");
			ok = true;
		} catch (Exception e) {
			e2 = e;
		}
		
		try {
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "runningJobs", killJobList013);
			logger.info("Injected session local job kill list (method 3, Hive 0.13+)");
			ok = true;
		} catch (Exception e) {
			e3 = e;
		}

		if (!ok) {
			logger.error("Failed to inject session local job kill map/list");
			if (e1 != null) {
				logger.error(e1);
			}
			if (e2 != null) {
				logger.error(e2);
			}
			if (e3 != null) {
				logger.error(e3);;
			}
		}

		// Interrupt callbacks registered by Hive go into this list, which HiveSession runs and
		// clears per session.
		interruptList = new SessionLocalList<HiveInterruptCallback>("HIVE_INTERRUPTION_LIST");
		try {
			reflect.setStaticAttribute("org.apache.hadoop.hive.common.HiveInterruptUtils", "interruptCallbacks", interruptList);
		} catch (Exception e) {
			logger.error("Failed to inject session local interruption list", e);
		}
		
		try {
			// Replace the static function registries with session-local maps seeded from the originals
			Map<String, FunctionInfo> original_mFunctions = (Map<String, FunctionInfo>) reflect.getStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "mFunctions");
			Map<String, WindowFunctionInfo> original_windowFunctions = (Map<String, WindowFunctionInfo>) reflect.getStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "windowFunctions");
			
			SessionLocalMap<String, FunctionInfo> map = new SessionLocalMap<String, FunctionInfo>("FUNCTIONREGISTRY_mFunctions", original_mFunctions);
			SessionLocalMap<String, WindowFunctionInfo> map1 = new SessionLocalMap<String, WindowFunctionInfo>("FUNCTIONREGISTRY_windowFunctions", original_windowFunctions);
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "mFunctions", map);
			reflect.setStaticAttribute("org.apache.hadoop.hive.ql.exec.FunctionRegistry", "windowFunctions", map1);
		} catch (Exception e) {
			logger.error("Failed to install session local function registry", e);
		}
	}

	@SuppressWarnings("unchecked")
	public void close(boolean doNotCleanHDFS) {
		if (!doNotCleanHDFS) {
			try{
				Hive.closeCurrent();
			} catch(Exception e) {
				logger.error("Error when trying to close Hive", e);
			}
			if(fakeWarehouseDirectory != null) {
				try {
					logger.info("Remove temporary HDFS directory");
					Path dir = new Path(fakeWarehouseDirectory);
					fs.delete(dir, true);
				} catch(Exception e) {
					logger.error("Error when trying to cleanup HDFS", e);
				}
			}
		}
		try {
			logger.info("Fix Hadoop memory leaks");
			// clearCache is not public, hence the reflective call with setAccessible.
			Method clearCache = ReflectionUtils.class.getDeclaredMethod("clearCache");
			clearCache.setAccessible(true);
			clearCache.invoke(null);
		} catch (Exception e) {
			logger.error("Error when trying to clear the ReflectionUtils", e);
		}
		try {
			logger.info("Fix Hive memory leaks");
			// Reads whatever map the static field holds, which after a successful
			// injectSessionLocals is the session-local map.
			Field mFunctionsField = FunctionRegistry.class.getDeclaredField("mFunctions");
			mFunctionsField.setAccessible(true);
			Map<String, FunctionInfo> mFunctions = (Map<String, FunctionInfo>) mFunctionsField.get(null);
			Iterator<Map.Entry<String, FunctionInfo>> it = mFunctions.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, FunctionInfo> fun = it.next();
				// Removes non-native functions whose class is outside the two built-in package
				// prefixes; e.g. a registered com.example.MyUdf is removed, while
				// org.apache.hadoop.hive.ql.udf.UDFLength stays. Removal goes through the iterator
				// so the loop does not fail with a ConcurrentModificationException.
				if (!fun.getValue().isNative() &&
						fun.getValue().getFunctionClass().getName().startsWith("org.apache.hadoop.hive.ql.udf.") == false &&
						fun.getValue().getFunctionClass().getName().startsWith("org.apache.hive.builtins.") == false
						) {
					logger.info("Unloaded UDF :" + fun.getValue().getDisplayName() + " [" + fun.getValue().getFunctionClass().getName() + "]" );
					it.remove();
				}
			}
		} catch (Exception e) {
			logger.error("Error when trying to unregister UDFs", e);
		}


		try {
			logger.info("Reinitialize the LazyObjectInspectorFactory");
			// Fresh empty maps drop every cached lazy object inspector.
			reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory", "cachedLazySimpleStructObjectInspector", new ConcurrentHashMap<>());
			reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory", "cachedLazySimpleListObjectInspector", new ConcurrentHashMap<>());
			reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory", "cachedLazySimpleMapObjectInspector", new ConcurrentHashMap<>());
			reflect.setStaticAttribute("org.apache.hadoop.hive.serde2.lazy.objectinspector.LazyObjectInspectorFactory", "cachedLazyUnionObjectInspector", new ConcurrentHashMap<>());
		} catch (Exception e) {
			logger.error("Error when trying to clear the LazyObjectInspectorFactory", e);
		}


		logger.info("Deleting DB directory "+dbDirectory);
		if (dbDirectory!=null) {
			try {
				FileUtils.forceDelete(dbDirectory);
			} catch(Exception e) {
				logger.error("Error while deleting metastore directory", e);
			}

		}

		try {
			logger.info("Close the PersistenceManagerFactory in ObjectStore");
			PersistenceManagerFactory pmf = (PersistenceManagerFactory)reflect.getStaticAttribute("org.apache.hadoop.hive.metastore.ObjectStore", "pmf");
			// Clearing the static field after closing makes a later ObjectStore build a new
			// factory instead of using the closed one.
			if(pmf != null) {
				pmf.close();
				reflect.setStaticAttribute("org.apache.hadoop.hive.metastore.ObjectStore", "pmf", null);
			}
		} catch (Exception e) {
			logger.error("Error when trying to close the PersistenceManagerFactory", e);
		}
		logger.info("Hive closed!");
	}

	private static Logger logger = Logger.getLogger(HiveLoaderImpl.class);

	@Override
	public ClassLoader getClassLoader() {
		return conf.getClassLoader();
	}

}
