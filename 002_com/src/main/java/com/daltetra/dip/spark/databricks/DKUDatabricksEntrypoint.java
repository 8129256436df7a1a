/*
 * Bootstraps a job on a Databricks driver. It resets process-wide state held by Spring, the Spark
 * context and the remote-run environment. It points local file resolution at the DBFS-mounted
 * files and at a fresh temp folder, then downloads the initial files that the server lists.
 * onPysparkInit does this for a Python entrypoint and returns the temp folder path. main does the
 * same, runs the target class's main by reflection, then uploads new or changed driver logs. The
 * order matters: reset, then storage locations, then fetch.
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
    private static void logPysparkBanner(String executionId) {
        logger.info("*********************************************************");
        logger.info("*********************************************************");
        logger.info("* Executing Daltetra Python Entrypoint");
        logger.info("* executionId=" + executionId);
        logger.info("*********************************************************");
        logger.info("*********************************************************");
    }

    private static void logRegularBanner(String executionId, String clazzName, String[] args) {
        logger.info("*********************************************************");
        logger.info("*********************************************************");
        logger.info("* Executing Daltetra Entrypoint");
        logger.info("* executionId=" + executionId);
        logger.info("* clazzName=" + clazzName);
        logger.info("* args=" + StringUtils.join(args, " "));
        logger.info("*********************************************************");
        logger.info("*********************************************************");
    }

    private static void reinitializeGlobals() throws Exception {
        logger.info("Reinitialize Spring Utils");
        // Spring is torn down first so the remote-run helpers that follow start from fresh state.
        SpringUtils.kill();

        logger.info("Reinitialize StdDaltetraSparkContext");
        // The class is looked up by name, and its uninitialize method is invoked with a null
        // receiver, which requires it to be static.
        Class<?> stdDaltetraSparkContextClazz = Class.forName("com.daltetra.dip.spark.StdDaltetraSparkContext");
        Method uninitContextMeth = stdDaltetraSparkContextClazz.getMethod("uninitialize");
        uninitContextMeth.invoke(null);

        logger.info("Reinitialize RemoteRunEnvHelper");

        RemoteRunEnvHelper.killEnv();
    }

    private static void setStorageLocations(String dbfsFilesPath, File tmpDir) throws Exception {
        // Clearing first keeps folders registered by an earlier call from accumulating.
        RemoteRunLocalFilesHelper.clearForcedInputBaseFolders();
        // Files are in DBFS (mounted in posix), but also in sparks root, so we map spark root and dbfs files both to posix
        RemoteRunLocalFilesHelper.addForcedInputBaseFolder("/dbfs/" + dbfsFilesPath);
        RemoteRunLocalFilesHelper.setSparkFilesEquivalentLocation("/dbfs/" + dbfsFilesPath);

        // And of course the temporary local folder
        RemoteRunLocalFilesHelper.addForcedInputBaseFolder(tmpDir.getAbsolutePath());
        RemoteRunLocalFilesHelper.setForcedTempBaseFolder(tmpDir.getAbsolutePath());
    }

    private static void performInitialFetch(
        File tmpDir,
        String serverHost,
        String serverPort,
        String serverKind,
        String apiTicket,
        String executionId
    ) throws IOException {
        logger.info("Performing initial fetch");
        // A null host falls back to this machine's host name, and a null port becomes 0; a
        // non-numeric port throws NumberFormatException.
        if(serverHost == null) {
            serverHost = InetAddress.getLocalHost().getHostName();
        }
        int port = serverPort == null ? 0 : Integer.parseInt(serverPort);
        String apiPath = null;
        // Only the exact value "JEK" selects the kernel path; any other value, including null,
        // selects the dip path.
        if("JEK".equals(serverKind)) {
            apiPath = "kernel/tintercom";
        } else {
            apiPath = "dip/api/tintercom";
        }
        // Try-with-resources closes the API client after the request file and every listed path
        // have been downloaded.
        try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient("http://" + serverHost + ":" + port ,null, apiTicket)) {
            RemoteRunFileExchangeClient exchangeClient = new RemoteRunFileExchangeClient(apiClient, apiPath, executionId);
            // The request file must land directly in tmpDir under its own name, because the parse
            // on the next line reads it from there.
            exchangeClient.downloadSingleFile(RemoteRunFileExchangeService.FileKind.FILTERED_PATHS, "initial-fetch/initial-fetch-request.json", tmpDir);
            SparkJobFilesInitialFetchRequest fr = JSON.parseFile(new File(tmpDir, "initial-fetch-request.json"), SparkJobFilesInitialFetchRequest.class);
            logger.info("PARSED initial fetch request " + JSON.json(fr));
            // Each listed path is fetched under the initial-fetch prefix into the same temp
            // folder.
            for (String s : fr.pathsToFetch) {
                exchangeClient.downloadSingleFile(RemoteRunFileExchangeService.FileKind.FILTERED_PATHS, "initial-fetch/" + s, tmpDir);
            }
        }
    }

    public static String onPysparkInit(String dbfsFilesPath, String serverHost, String serverPort, String serverKind, String apiTicket, String executionId) throws Exception {
        // The folder name comes from the current time in milliseconds, for example
        // /tmp/dku-recipe-<millis>.
        File tmpDir = new File("/tmp/dku-recipe-" + System.currentTimeMillis());
        tmpDir.mkdir();

        logPysparkBanner(executionId);
        reinitializeGlobals();
        setStorageLocations(dbfsFilesPath, tmpDir);
        performInitialFetch(tmpDir, serverHost, serverPort, serverKind, apiTicket, executionId);
        return tmpDir.getAbsolutePath();
    }

    public static void main(String args[]) throws Exception {
        // Arguments are six fixed settings, then the target class name, then arguments forwarded
        // to that class; with nine arguments, childArgs is args[7] and args[8].
        String dbfsFilesPath = args[0];
        String serverHost = args[1];
        String serverPort = args[2];
        String serverKind = args[3]; // JEK or DIP
        String apiTicket = args[4];
        String executionId = args[5];

        String clazzName = args[6];
        // Exactly seven arguments forward an empty array; fewer than seven fail earlier with
        // ArrayIndexOutOfBoundsException.
        String[] childArgs = args.length == 7 ? new String[0] : Arrays.copyOfRange(args, 7, args.length);

        File tmpDir = new File("/tmp/dku-recipe-" + System.currentTimeMillis());
        tmpDir.mkdir();

        logRegularBanner(executionId, clazzName, childArgs);
        reinitializeGlobals();
        setStorageLocations(dbfsFilesPath, tmpDir);
        performInitialFetch(tmpDir, serverHost, serverPort, serverKind, apiTicket, executionId);

        try {
            Class<?> clazz = Class.forName(clazzName);
            // The target must declare a public static main(String[]); childArgs is wrapped in an
            // Object array so it arrives as one argument rather than being spread.
            Method meth = clazz.getMethod("main", new Class[]{String[].class});
            meth.invoke(null, new Object[]{childArgs});
        } finally {
            // This runs in finally, so logs are collected whether or not the target main threw.
            logger.info("Job done, collect driver logs");
            try {
                File logsFolder = new File("/databricks/driver/logs");
                if (logsFolder.exists()) {
                    File retrievedFile = new File(logsFolder, "retrieved.json");
                    // retrieved.json maps each log file name to its last-modified time at upload,
                    // letting later runs skip unchanged files.
                    Map<String, Long> retrieved;
                    if (retrievedFile.exists()) {
                        retrieved = JSON.parseFile(retrievedFile, new TypeToken<Map<String, Long>>(){});
                    } else {
                        retrieved = Maps.newHashMap();
                    }
                    for (File f : logsFolder.listFiles()) {
                        if (f.getName().endsWith(".log") || f.getName().endsWith(".log.gz")) {
                            // A file recorded at time 1000 and now modified at 2000 is uploaded
                            // again and its record updated; a file never seen before is always
                            // uploaded.
                            if (!retrieved.containsKey(f.getName()) || f.lastModified() > retrieved.get(f.getName())) {
                                retrieved.put(f.getName(), f.lastModified());
                                RemoteRunFileExchangeHelper.storeFile(f, f.getName());
                            }
                        }
                    }
                    // The map is rewritten after the scan so the next run sees this run's uploads.
                    JSON.prettyToFile(retrieved, retrievedFile);
                }
            } catch (Exception e) {
                // Collection failures are logged, not rethrown, so they never hide the exception
                // from the target main.
                logger.error("Unable to retrieve logs", e);
            }
        }
    }

    private static final Logger logger = Logger.getLogger("dku.spark.databricks.entrypoint");
}
