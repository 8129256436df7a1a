/*
 * Reads an initial fetch request from a JSON file in the mounted directory
 * /etc/initial-fetch-request and, when that file exists, downloads each listed path into the
 * current working directory through a ticket-based intercom client. The Java entrypoint gets the
 * parsed request object back, while the PySpark entrypoint gets it serialized as JSON and has its
 * progress messages printed to stdout instead of logged. The request is parsed first and then used
 * for the download, which fills in a missing server host on that same object, so callers see the
 * resolved host.
 */
package com.daltetra.dip.spark.submit;

import com.daltetra.dip.remoterun.RemoteRunFileExchangeClient;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.spark.SparkJobFilesInitialFetchRequest;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class DKUSparkKubernetesEntrypoint {
    /**
     * PySpark callers pass true so messages reach stdout; every other path logs through the log4j
     * logger declared at the end of the class.
     */
    private static void infoLogOrStdOut(String msg, boolean toStdout) {
        if (toStdout) {
            System.out.println(msg);
        } else {
            logger.info(msg);
        }
    }

    private static void performInitialFetchInternal(File tmpDir, SparkJobFilesInitialFetchRequest fetchRequest) throws IOException {
        performInitialFetchInternal(tmpDir, fetchRequest, false);
    }

    private static void performInitialFetchInternal(File tmpDir, SparkJobFilesInitialFetchRequest fetchRequest, boolean toStdout) throws IOException {
        infoLogOrStdOut("Performing initial fetch", toStdout);
        // A null host is replaced by the local hostname and written back into the request, so the
        // object later returned to callers carries the resolved value.
        if (fetchRequest.serverHost == null) {
            fetchRequest.serverHost = InetAddress.getLocalHost().getHostName();
        }
        int port = fetchRequest.serverPort == null ? 0 : Integer.parseInt(fetchRequest.serverPort);

        String apiPath = null;
        // Only the exact value "JEK" selects the kernel path; any other kind, including null, gets
        // the other path.
        if ("JEK".equals(fetchRequest.serverKind)) {
            apiPath = "kernel/tintercom";
        } else {
            apiPath = "dip/api/tintercom";
        }

        String url = fetchRequest.serverProtocol + "://" + fetchRequest.serverHost + ":" + port;
        // The client is closed once all downloads finish or one throws; an IOException on one path
        // stops the remaining ones.
        try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient(url, fetchRequest.serverCert, fetchRequest.apiTicket)) {
            RemoteRunFileExchangeClient exchangeClient = new RemoteRunFileExchangeClient(apiClient, apiPath, fetchRequest.executionId);

            for (String path : fetchRequest.pathsToFetch) {
                infoLogOrStdOut("Fetch " + path, toStdout);
                // Each path is requested under the "initial-fetch/" prefix with the filtered-paths
                // kind and written into tmpDir.
                exchangeClient.downloadSingleFile(RemoteRunFileExchangeService.FileKind.FILTERED_PATHS, "initial-fetch/" + path, tmpDir);
            }
        }
    }

    // when run from entrypoint java
    public static SparkJobFilesInitialFetchRequest doFetch() throws Exception {
        return doFetchInternal(false);
    }

    // when run from entrypoint pyspark
    public static String doFetchFromPySpark() throws Exception {
        return JSON.json(doFetchInternal(true));
    }

    /**
     * The destination is the process's working directory; when no request file exists, it returns
     * null without any network call.
     */
    private static SparkJobFilesInitialFetchRequest doFetchInternal(boolean toStdout) throws Exception {
        File tmpDir = new File(".");
        SparkJobFilesInitialFetchRequest fetchRequest = getFetchRequestInternal(toStdout);
        if (fetchRequest != null) {
            performInitialFetchInternal(tmpDir, fetchRequest, toStdout);
            return fetchRequest;
        } else {
            return null;
        }
    }

    public static SparkJobFilesInitialFetchRequest getFetchRequest() throws Exception {
        return getFetchRequestInternal(false);
    }

    /**
     * Returns null when the JSON file is absent, after logging diagnostics: either that the mount
     * is missing, or the mount's entries with a trailing "/" for directories.
     */
    public static SparkJobFilesInitialFetchRequest getFetchRequestInternal(boolean toStdout) throws Exception {
        File secretMount = new File("/etc/initial-fetch-request");
        File initialFetchRequestJson = new File(secretMount, "initial-fetch-request.json");
        if (initialFetchRequestJson.exists()) {
            infoLogOrStdOut("Running in a k8s pod in cluster mode", toStdout);
            SparkJobFilesInitialFetchRequest fetchRequest = (SparkJobFilesInitialFetchRequest)JSON.parseFile(initialFetchRequestJson, SparkJobFilesInitialFetchRequest.class);
            infoLogOrStdOut("PARSED initial fetch request " + JSON.log(fetchRequest), toStdout);

            return fetchRequest;
        } else {
            if (secretMount.exists()) {
                infoLogOrStdOut("secretMount=" + secretMount.isDirectory(), toStdout);
                if (secretMount.isDirectory()) {
                    for (File f : secretMount.listFiles()) {
                        infoLogOrStdOut("  " + f.getName() + " " + (f.isDirectory() ? "/" : ""), toStdout);
                    }
                }
            } else {
                infoLogOrStdOut("no secret mount for initial fetch", toStdout);
            }
            return null;
        }
    }

    private static final Logger logger = Logger.getLogger("dku.spark.k8s.entrypoint");
}
