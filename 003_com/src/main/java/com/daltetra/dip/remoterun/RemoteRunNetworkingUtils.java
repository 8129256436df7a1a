/*
 * Resolves how remote runs reach the backend. Host, ports and protocols come from environment
 * variables, the ini file, the encrypted-RPC status and the general settings, while the server
 * kind and port are static state set by setServer. External URLs are built from these values,
 * falling back to the studio external URL setting, and finally to an empty string.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class RemoteRunNetworkingUtils {

    /**
     * Static state, shared process-wide; it is null or 0 until setServer is called.
     */
    private static MainLoggingConfigurator.ProcessType serverKind;
    private static int serverPort;
    /**
     * Read from DKU_BACKEND_EXT_HOST at class load; if it is empty, getBackendHost replaces it
     * with the local host name.
     */
    private static String hostname = System.getenv("DKU_BACKEND_EXT_HOST");

    public static void setServer(MainLoggingConfigurator.ProcessType pt, int port) {
        serverKind = pt;
        serverPort = port;
    }

    public static MainLoggingConfigurator.ProcessType getServerKind() {
        return serverKind;
    }

    public static String getServerHost() {
        return RemoteRunNetworkingUtils.getBackendHost();
    }

    public static int getServerPort() {
        return serverPort;
    }

    public static String getServerProtocol() {
        return EncryptedRPC.enabled() ? "https" : "http";
    }

    private RemoteRunNetworkingUtils() {
    }

    public static String getBackendHost() {
        // The looked-up name is cached in the static field, so later calls skip the lookup. A
        // failed lookup throws IllegalStateException.
        if (StringUtils.isEmpty(hostname)) {
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                throw new IllegalStateException("Cannot get backend hostname", e);
            }
        }
        return hostname;
    }

    public static String getBackendPortForLocalAccess() {
        return System.getenv("DKU_BACKEND_PORT");
    }

    public static String getBackendExtPort() {
        return System.getenv("DKU_BACKEND_EXT_PORT");
    }

    /**
     * Port priority: DKU_BACKEND_EXT_PORT if it is not blank; otherwise DKU_BACKEND_RPC_PORT when
     * encrypted RPC is on, else DKU_BACKEND_PORT. The result is null if the chosen variable is
     * unset.
     */
    public static String getBackendRPCPort() {
        String forcedPort = getBackendExtPort();
        if (StringUtils.isNotBlank(forcedPort)) {
            return forcedPort;
        }
        if (EncryptedRPC.enabled())
            return System.getenv("DKU_BACKEND_RPC_PORT");
        else
            return System.getenv("DKU_BACKEND_PORT");
    }

    public static String getBasePort() {
        return System.getenv("DKU_BASE_PORT");
    }

    public static String getBackendRPCProtocol() {
        return EncryptedRPC.enabled() ? "https" : "http";
    }

    public static String getBaseProtocol() {
        // Only the exact string "true" selects https; any other value, such as "TRUE", gives http.
        boolean ssl = "true".equals(DKUApp.getIniValue("server", "ssl", "false"));
        return ssl ? "https" : "http";
    }

    public static String getBaseSslCertificateAsB64() throws IOException {
        String certFilePath = DKUApp.getIniValue("server", "ssl_certificate", "");
        File f = new File(certFilePath);
        // A missing certificate file yields an empty string. Otherwise the file's UTF-8 text is
        // Base64-encoded behind a "b64:" prefix.
        if (f.exists()) {
            String cert = DKUFileUtils.readFileToStringUTF8(f);
            return "b64:" + Base64.encodeBase64String(cert.getBytes(StandardCharsets.UTF_8));
        } else {
            return "";
        }
    }

    /**
     * Get studio external url provided in settings or compute it from env variables
     * @return studio URL
     */
    public static String getStudioExternalURL() {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        String studioUrl = generalSettings.studioExternalUrl;
        if (StringUtils.isBlank(studioUrl)) {
            studioUrl = String.format("http://%s:%s",
                    RemoteRunNetworkingUtils.getBackendHost(), System.getenv("DKU_NGINX_PORT"));
        }
        return studioUrl;
    }

    /**
     * Guess the DSS backend external url (for k8s), falling back to the studio external url setting
     */
    public static String guessDkuBackendExternalUrl(boolean forK8s) {
        String externalUrl = "";
        if (forK8s) {
            String externalHost = RemoteRunNetworkingUtils.getBackendHost();
            String port;
            String forcedPort = RemoteRunNetworkingUtils.getBackendExtPort();

            if (StringUtils.isNotBlank(forcedPort)) {
                // Use the forced external port when it is set
                port = forcedPort;
            } else {
                // Otherwise use DKU_BASE_PORT
                port = RemoteRunNetworkingUtils.getBasePort();
            }
            String protocol = RemoteRunNetworkingUtils.getBackendRPCProtocol();

            // The protocol is always set, but an unset port leaves the URL empty, so the settings
            // fallback applies.
            if (StringUtils.isNotEmpty(protocol) && StringUtils.isNotEmpty(externalHost) && StringUtils.isNotEmpty(port)) {
                externalUrl = String.format("%s://%s:%s", protocol, externalHost, port);
            }
        }
        if (StringUtils.isBlank(externalUrl)) {
            // Fall back to the DSS external URL setting
            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            externalUrl = generalSettings.studioExternalUrl;
        }
        // A null or blank setting becomes "", so callers never receive null.
        if (StringUtils.isBlank(externalUrl)) {
            return "";
        }
        return externalUrl;
    }

    public static String guessLocalEventServerExtUrl(boolean forK8s) {
        NodesDirectoryService nodesDirectoryService = SpringUtils.getBean(NodesDirectoryService.class);
        NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        String externalUrl;
        // When the nodes directory is enabled and this node is the event server node, its own
        // external URL is used; otherwise the backend URL guess is used.
        if (nd.enabled && nd.hasEventServerNode() && Objects.equals(nd.getCurrentNode().nodeId, nd.eventServerNodeId)) {
            externalUrl = nd.getCurrentNode().externalUrl;
        } else {
            externalUrl = RemoteRunNetworkingUtils.guessDkuBackendExternalUrl(forK8s);
        }
        return externalUrl;
    }

}
