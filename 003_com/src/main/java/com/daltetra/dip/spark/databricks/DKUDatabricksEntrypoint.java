/*
 * Prepares a JVM on a Databricks driver to run one job, and may be called again in the same JVM.
 * Both entry points clear leftover static state, point the local file helpers at a DBFS folder and
 * at a fresh temp folder, and then download the job's initial files from the server over a
 * ticket-based intercom client. The order matters: globals are reset before the storage locations
 * are set, and the fetch writes into the temp folder that was just registered. onPysparkInit then
 * returns that folder to its caller. main instead runs a named class's main by reflection and,
 * whatever the outcome, uploads the driver log files that are new or have changed.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.dip.remoterun.RemoteRunEnvHelper;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeClient;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeHelper;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJobFilesInitialFetchRequest;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DKUDatabricksEntrypoint {
	/**
	 * Unlike the regular banner, this one has no class name or arguments, because the Python path
	 * runs no child class.
	 */
	private static void logPysparkBanner(String executionId) {
		logger.info("*********************************************************");
		logger.info("*********************************************************");
		logger.info("* Executing Daltetra Python Entrypoint");
		logger.info("* executionId=" + executionId);
		logger.info("*********************************************************");
		logger.info("*********************************************************");
	}
	
	private static void logRegularBanner(String executionId, String clazzName, String [] args) {
		logger.info("*********************************************************");
		logger.info("*********************************************************");
		logger.info("* Executing Daltetra Entrypoint");
		logger.info("* executionId=" + executionId);
		logger.info("* clazzName=" + clazzName);
		logger.info("* args=" + StringUtils.join(args, " "));
		logger.info("*********************************************************");
		logger.info("*********************************************************");
	}
	
	/**
	 * Clears static state that may remain from an earlier run in the same JVM.
	 * StdDaltetraSparkContext is resolved by name at runtime, so a missing class fails here with
	 * ClassNotFoundException.
	 */
	private static void reinitializeGlobals() throws Exception {
		logger.info("Reinitialize Spring Utils");
		SpringUtils.kill();
		
		logger.info("Reinitialize StdDaltetraSparkContext");
		Class<?> stdDaltetraSparkContextClazz = Class.forName("com.daltetra.dip.spark.StdDaltetraSparkContext");
		Method uninitContextMeth = stdDaltetraSparkContextClazz.getMethod("uninitialize");
		// Passing null as the target works only because uninitialize is static; an instance method
		// would throw NullPointerException here.
		uninitContextMeth.invoke(null);
		
		logger.info("Reinitialize RemoteRunEnvHelper");
		RemoteRunEnvHelper.killEnv();
	}
	
	private static void setStorageLocations(String dbfsFilesPath, File tmpDir) throws Exception {
		// The forced folders are cleared first, so a second run in the same JVM does not keep the
		// previous run's folders alongside the new ones.
		RemoteRunLocalFilesHelper.clearForcedInputBaseFolders();
		// The DBFS path is read through the /dbfs/ local mount, so the same folder acts as an
		// input base and as the Spark files location.
		RemoteRunLocalFilesHelper.addForcedInputBaseFolder("/dbfs/" + dbfsFilesPath);
		RemoteRunLocalFilesHelper.setSparkFilesEquivalentLocation("/dbfs/" + dbfsFilesPath);
		RemoteRunLocalFilesHelper.addForcedInputBaseFolder(tmpDir.getAbsolutePath());
		RemoteRunLocalFilesHelper.setForcedTempBaseFolder(tmpDir.getAbsolutePath());		
	}
	
	/**
	 * Downloads the request file first, parses it, and then downloads each path it lists into the
	 * same tmpDir. A null host falls back to the local host name, and a null port becomes 0. A
	 * non-numeric port throws NumberFormatException before any connection is made.
	 */
	private static void performInitialFetch(File tmpDir, String serverHost, String serverPort, String serverKind, String apiTicket, String executionId) throws IOException {	
		logger.info("Performing initial fetch");
		if (serverHost == null) {
			serverHost = InetAddress.getLocalHost().getHostName();
		}
		int port = serverPort == null ? 0 : Integer.parseInt(serverPort);
		
		String apiPath = null;
		// Only the exact value "JEK" selects the kernel path; any other value, including null,
		// selects the other path.
		if ("JEK".equals(serverKind)) {
			apiPath = "kernel/tintercom";
		} else {
			apiPath = "dip/api/tintercom";
		}
		
		// try-with-resources closes the API client after the last download, or when any download
		// or the parse throws.
		try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient(serverHost, port, apiTicket)) {
			RemoteRunFileExchangeClient exchangeClient = new RemoteRunFileExchangeClient(apiClient, apiPath, executionId);
			 
			exchangeClient.downloadSingleFile(RemoteRunFileExchangeService.FileKind.FILTERED_PATHS,  "initial-fetch/initial-fetch-request.json", tmpDir);
			 
			// The file is read back as tmpDir/initial-fetch-request.json, so this relies on the
			// download above placing the file under its base name.
			SparkJobFilesInitialFetchRequest fr = JSON.parseFile(new File(tmpDir, "initial-fetch-request.json"), SparkJobFilesInitialFetchRequest.class);
			logger.info("PARSED initial fetch request "+ JSON.json(fr));
			for (String path : fr.pathsToFetch) {
				// Each listed path is relative to the initial-fetch/ remote folder, so "a/b.json"
				// is fetched as "initial-fetch/a/b.json".
				exchangeClient.downloadSingleFile(RemoteRunFileExchangeService.FileKind.FILTERED_PATHS,  "initial-fetch/"+ path, tmpDir);
			}
		}
	}
	
	
	/**
	 * Returns the absolute temp folder path to the caller. Unlike main, it runs no child class and
	 * collects no logs.
	 */
	public static String onPysparkInit(String dbfsFilesPath, String serverHost, String serverPort, String serverKind, String apiTicket, String executionId) throws Exception {
		File tmpDir = new File("/tmp/dku-recipe-" + System.currentTimeMillis()); // create a transient directory, not persisting from one run to the next
	 	tmpDir.mkdir();

	 	logPysparkBanner(executionId);
        
        reinitializeGlobals();
        setStorageLocations(dbfsFilesPath, tmpDir);        
		performInitialFetch(tmpDir, serverHost, serverPort, serverKind, apiTicket, executionId);
		
        return tmpDir.getAbsolutePath();
    }

	/**
	 * Expected args: six connection values in the order read below, the class name at index 6, and
	 * then the child arguments. Fewer than 7 args throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		String dbfsFilesPath = args[0];
		String serverHost = args[1];
		String serverPort = args[2];
		String serverKind = args[3];
		String apiTicket = args[4];
		String executionId = args[5];
	
		String clazzName = args[6];
		// For example, with 9 args the child receives args[7] and args[8]. With exactly 7 args it
		// receives an empty array.
		String[] childArgs = args.length == 7 ? new String[] {} : Arrays.copyOfRange(args, 7, args.length);
		
		File tmpDir = new File("/tmp/dku-recipe-" + System.currentTimeMillis()); // create a transient directory, not persisting from one run to the next
	 	tmpDir.mkdir();
	 
		logRegularBanner(executionId, clazzName, childArgs);
        
        reinitializeGlobals();
        setStorageLocations(dbfsFilesPath, tmpDir);
       
		performInitialFetch(tmpDir, serverHost, serverPort, serverKind, apiTicket, executionId);
		
		try {
			Class<?> clazz = Class.forName(clazzName);
			Method meth = clazz.getMethod("main", String[].class);
			// The String[] is wrapped in an Object[] so that invoke passes it as the single main
			// argument instead of spreading it as varargs. Exceptions from the child arrive
			// wrapped in InvocationTargetException and propagate after the finally block.
			meth.invoke(null, new Object[] { childArgs });
		} finally {
			// The log upload runs whether the job succeeds or fails. Its own errors are logged and
			// swallowed, so they never replace the job's exception.
			logger.info("Job done, collect driver logs");
			try {
				File logsFolder = new File("/databricks/driver/logs");
				if (logsFolder.exists()) {
					File retrievedFile = new File(logsFolder, "retrieved.json");
					Map<String, Long> retrieved;
					// retrieved.json maps each log file name to the lastModified value it had when
					// last uploaded. When the file is absent, the map starts empty and every log
					// is uploaded.
					if (retrievedFile.exists()) {
						retrieved = JSON.parseFile(retrievedFile, new TypeToken<Map<String, Long>>(){});
					} else {
						retrieved = Maps.newHashMap();
					}
					for (File f : logsFolder.listFiles()) {
						if (f.getName().endsWith(".log") || f.getName().endsWith(".log.gz")) {
							// A log is uploaded only if it is new or changed: one recorded at 1000
							// and now modified at 1500 is uploaded and recorded as 1500, while one
							// still at 1000 is skipped.
							if (!retrieved.containsKey(f.getName()) || f.lastModified() > retrieved.get(f.getName())) {
								retrieved.put(f.getName(), f.lastModified());
								RemoteRunFileExchangeHelper.storeFile(f, f.getName());
							}
						}
					}
					// The map is written back so that a later run on the same driver skips logs
					// that have not changed.
					JSON.prettyToFile(retrieved, retrievedFile);
				}
			} catch (Exception e) {
				logger.error("Unable to retrieve logs", e);
			}
		}
    }
	
	private static final Logger logger = Logger.getLogger("dku.spark.databricks.entrypoint");
 }
