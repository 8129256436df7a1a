/*
 * Shared setup for the Spark driver: a resource helper, one-time log4j setup, one-time application
 * initialization and DataFrame temp view registration. initializeApplication treats a missing
 * SpringUtils instance as a sign that setup still has to run. On that path it calls
 * initializeLogging, then configures the home folders, plugins and limited logging. Remote runs on
 * a YARN cluster or Databricks get local home and install folders under the run directory instead
 * of the real configuration.
 */
package com.daltetra.dip

import org.apache.spark
import org.apache.spark.SparkConf
import org.apache.log4j.{Level, Logger, BasicConfigurator}
import java.io.File
import com.daltetra.dip.remoterun._
import com.daltetra.dip.server.SpringUtils
import com.daltetra.dip.logging.SparkLoggingConfigurator
import com.daltetra.dip.spark.submit.DKUSparkKubernetesEntrypoint

package object utils {
	/**
	 * Runs block on the resource and closes it afterwards even when block throws; a null resource
	 * is still passed to block but is not closed.
	 */
	def tryWith[A <: AutoCloseable, T](resource: A)(block: A => T): T = {
	  try {
	    block(resource)
	  } finally {
	    if (resource != null) resource.close()
	  }
	}
	
	/**
	 * Set after the first full initializeLogging run, so later calls only print a notice.
	 */
	var dkuLoggingInitialized = false
	def initializeLogging() {
		System.err.println("Initialize DKU app logging");
		if (dkuLoggingInitialized) {
			System.err.println(" --> Already initialized");
		} else {
            System.setProperty("log4j1.compatibility", "true")

			import org.apache.log4j.helpers.Loader

			if (Loader.getResource("log4j.properties") == null) {
				System.err.println("Logging resource not found ...");
				BasicConfigurator.configure();
	    	} else {
	    		org.apache.log4j.PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
	    	}
	    	
	    	// These checks run in order and each one overrides the last, so with both DKU_SILENT
	    	// and DKU_DEBUG set the root level ends at DEBUG.
	    	if (System.getenv("DKU_SILENT") != null) {
	    		Logger.getRootLogger().setLevel(Level.WARN)
	    	}
	    	if (System.getenv("DKU_NOTDEBUG") != null) {
	    		Logger.getRootLogger().setLevel(Level.INFO)
	    	}
	    	if (System.getenv("DKU_DEBUG") != null) {
	    		Logger.getRootLogger().setLevel(Level.DEBUG)
	    	}
	    	
	    	SparkLoggingConfigurator.configureFromRunDir;
	    	
	    	dkuLoggingInitialized = true;
		}
	}
	
	def initializeApplication(canReadConf: Boolean = false, multithread: Boolean = false) = {
		logger.info("Spark: initializeApplication")
		// Locks on the package object so that concurrent callers run the setup once; an existing
		// Spring instance is taken to mean the setup is done.
		synchronized {
			if (SpringUtils.getInstance() == null) {

				DKUSparkKubernetesEntrypoint.doFetch()


				logger.info("Spark: initializeApplication: need to do it")
				initializeLogging();

				val isYarnCluster = remoterun.isYarnCluster;		
				val isDatabricks = remoterun.isDatabricks;

				logger.info("Running in folder " + new File(".").getAbsolutePath());
				logger.info("Driver working directory " + getLocalRunFile(".").getAbsolutePath());
				logger.info("yarn-cluster=" + isYarnCluster + " databricks=" + isDatabricks)

				// Setup classpath magic
				com.daltetra.dip.ApplicationConfigurator.setInSparkDriver(true);
				com.daltetra.dip.BuiltinsLoader.load();				
				com.daltetra.dip.analysis.ml.DKUMLUtils.loadClasses();

				if (isYarnCluster || isDatabricks) {
					logger.info("Use local dip home")
					// Remote run: use a local dip home and install dir
					val localDipHome = getLocalRunFile("./local-dip-home/");
					localDipHome.mkdirs()

					val localInstallDir = getLocalRunFile("./local-install-dir/");
					localInstallDir.mkdirs()

					logger.info("Using DIP_HOME=" + localDipHome.getAbsolutePath());
					logger.info("Using DKUINSTALLDIR=" + localInstallDir.getAbsolutePath());

					// The local paths are put into the map from getEnvVarsAsJava as well as being
					// passed to configureNoConfig below.
					getEnvVarsAsJava().put("DIP_HOME", localDipHome.getAbsolutePath());
					getEnvVarsAsJava().put("DKUINSTALLDIR", localInstallDir.getAbsolutePath());

					com.daltetra.dip.DKUApp.configureNoConfig(localDipHome.getAbsolutePath(), localInstallDir.getAbsolutePath());
					RemoteRunLocalFilesHelper.unzipPlugins();
					RemoteRunLocalFilesHelper.writeInfoFiles();
				} else {
					if (canReadConf) {
						logger.info("Use real dip home and conf")

						// configure using the actual DIP_HOME
						com.daltetra.dip.ApplicationConfigurator.autoconfigureEnv()
					} else {
						logger.info("Use real dip home but no conf")
						com.daltetra.dip.ApplicationConfigurator.configureFromEnvNoConfig();
					}
				}

				com.daltetra.dip.cli.CLISetup.sparkDriverSetup(canReadConf, multithread);
				
	
	    		SpringUtils.getBean(classOf[com.daltetra.dip.plugins.PluginsLoadService]).autoLoad();


				val sparkConf = new SparkConf();
				if (sparkConf.contains("spark.dku.limitedLogs")) {
					com.daltetra.dip.logging.LimitedLogFactory.configure(sparkConf.get("spark.dku.limitedLogs"))
				}
				
			} else {
				logger.info("Spark: initializeApplication: ALREADY done")
			}
		}
		
		// Done outside of the sync block
		val execEnv = remoterun.getJobExecEnv;
		// This runs on every call, including calls that found setup already done, so the exec env
		// is loaded each time one is returned.
		if (execEnv != null) {
			logger.infoV("Loading exec env")
			execEnv.loadInDriver()
		} else {
			logger.warnV("Not loading exec env")			
		}
	}
	
	def registerTempTableProperly(df: org.apache.spark.sql.DataFrame, name: String) = {
		logger.info("Registering dataframe temp table: " + name + " ")
		// When the flag is set the name is wrapped in backticks, so a name such as my.table is
		// registered as `my.table`.
		if (registerTempTableNeedsEscape) {
			df.createOrReplaceTempView("`" + name + "`")
		} else {
			df.createOrReplaceTempView(name)
		}
	}
	
	/**
	 * Computed once by reflection: true only when the loaded Dataset class has a method member
	 * named registerTempTable; a missing class or any reflection error gives false.
	 */
	lazy val registerTempTableNeedsEscape : Boolean = {
	    try {
               import scala.reflect.runtime.{universe => ru}
               val datasetClass = Class.forName("org.apache.spark.sql.Dataset");
               val datasetSymbol = ru.runtimeMirror(datasetClass.getClassLoader).classSymbol(datasetClass);
               val registerSymbol = datasetSymbol.toType.member(ru.stringToTermName("registerTempTable"))
               if (registerSymbol != null && registerSymbol.isMethod) {
                   logger.info("New-style DF temp table registration (>=2.0 version)");
                   true
               } else {
                   logger.info("Old-style DF temp table registration (< 2.0 version)");
                   false
               }
	    } catch {
               case t:Throwable => logger.info("Old-style DF temp table registration (<<2.0 version)");                	
                   false
	    }
	}
	
	/**
	 * Splits a dotted name at its first dot, because \w+ matches no dot: a.b.c gives a and b.c.
	 */
	val OBJECT_FQN = "^(\\w+)\\.(.+)$".r
	
	val logger = DKULogger.getLogger("dku.spark.entrypoint")
}
