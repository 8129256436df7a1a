/*
 * Holds the process-wide connection settings for talking back to the server from a container and
 * builds intercom clients from them. setupFromEnvironmentVariables must run first; until then
 * newIntercomAPIClient receives null values.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.rpc.EncryptedRPC;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CDEProcessUtils {


    private static String serverUrl;
    private static String apiTicket;
    private static String serverCert;
    private static String executionSecretId;


    public static void setupFromEnvironmentVariables() {
        apiTicket = System.getenv("DKU_API_TICKET");
        executionSecretId = System.getenv("DKU_EXECUTION_SECRET_ID");

        String serverProtocol = System.getenv("DKU_SERVER_PROTOCOL");
        String serverHost = System.getenv("DKU_SERVER_HOST");
        String serverPort = System.getenv("DKU_SERVER_PORT");
        // A missing or blank certificate is turned into the "NA" marker, which is then mapped to
        // null.
        serverCert = StringUtils.defaultIfBlank(System.getenv("DKU_SERVER_CERT"), "NA");
        // The certificate may be passed b64 encoded; otherwise it is used as is
        if ("NA".equals(serverCert)) {
            // no cert specified
            serverCert = null;
        } else if (EncryptedRPC.isEncodedTextB64(serverCert)){
            // A base64-encoded certificate is decoded to PEM text; any other value is kept as
            // given.
            serverCert = EncryptedRPC.decodePEMCertificateTextB64(serverCert);
        }

        serverUrl = String.format("%s://%s:%s/kernel", serverProtocol, serverHost, serverPort);
        logger.info("Connect to DSS at " + serverUrl);
    }

    public static String getAPITicket() {
        return apiTicket;
    }

    public static TicketBasedIntercomAPIClient newIntercomAPIClient() {
        return new TicketBasedIntercomAPIClient(serverUrl, serverCert, apiTicket, executionSecretId);
    }

    private static final Logger logger = Logger.getLogger("dku.cde.utils");
}
