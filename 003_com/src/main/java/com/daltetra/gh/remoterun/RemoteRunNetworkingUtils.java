/*
 * Answers where this server can be reached. It covers the kind and port registered by setServer,
 * the hostname, ports from environment variables, and the protocol and certificate from
 * install.ini settings. It also gives best-guess external URLs for code running elsewhere. All
 * state is static, and the hostname is looked up once and cached. The URL guesses fall back from
 * computed values to the studioExternalUrl general setting, and then to an empty string.
 */
package com.daltetra.gh.remoterun;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.dip.directory.NodesDirectoryService;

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
	 * Both stay at null and 0 until setServer is called.
	 */
	private static MainLoggingConfigurator.ProcessType serverKind;
	private static int serverPort;
	private static String hostname = null;

	public static void setServer(MainLoggingConfigurator.ProcessType processType, int port) {
		serverKind = processType;
		serverPort = port;
	}

	public static MainLoggingConfigurator.ProcessType getServerKind() {
		return serverKind;
	}

	public static String getServerHost() {
		return getBackendHost();
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static String getServerProtocol() {
		return "http";
	}

	private RemoteRunNetworkingUtils() { }

	public static String getBackendHost() {
		// The lookup runs on first use and its result is cached. If it fails,
		// IllegalStateException is thrown and the cache stays empty, so the next call tries again.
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
		return System.getenv("DKU_GOVERNSERVER_PORT");
	}

	public static String getBackendExtPort() {
		return null;
	}

	public static String getBackendRPCPort() {
		// getBackendExtPort returns null, so this returns the DKU_GOVERNSERVER_PORT environment
		// variable.
		String forcedPort = getBackendExtPort();
		if (StringUtils.isNotBlank(forcedPort)) {
			return forcedPort;
		} else {
			return System.getenv("DKU_GOVERNSERVER_PORT");
		}
	}

	public static String getBasePort() {
		return System.getenv("DKU_BASE_PORT");
	}

	public static String getBackendRPCProtocol() {
		return "http";
	}

	public static String getBaseProtocol() {
		// Only the exact value "true" turns SSL on, and "false" is passed as the default for a
		// missing key.
		boolean ssl = "true".equals(DKUApp.getIniValue("server", "ssl", "false"));
		return ssl ? "https" : "http";
	}

	public static String getBaseSslCertificateAsB64() throws IOException {
		String certFilePath = DKUApp.getIniValue("server", "ssl_certificate", "");
		File f = new File(certFilePath);
		if (f.exists()) {
			String cert = DKUFileUtils.readFileToStringUTF8(f);
			return "b64:" + Base64.encodeBase64String(cert.getBytes(StandardCharsets.UTF_8));
		} else {
			return "";
		}
	}

	public static String getStudioExternalURL() {
		GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		String studioUrl = generalSettings.studioExternalUrl;
		if (StringUtils.isBlank(studioUrl)) {
			studioUrl = String.format("http://%s:%s", getBackendHost(), System.getenv("DKU_NGINX_PORT") );
		}
		return studioUrl;
	}

	/** Returns the URL through which we can get from the host where code runs to DIP
	 * 
	 * @param forK8s Is this for kubernetes
	 */
	public static String guessDkuBackendExternalUrl(boolean forK8s) {
		String externalUrl = "";
		if (forK8s) {
			String externalHost = getBackendHost();
			String forcedPort = getBackendExtPort();

			String port;
			if (StringUtils.isNotBlank(forcedPort)) {
				port = forcedPort;
			} else {
				port = getBasePort();
			}
			String protocol = getBackendRPCProtocol();

			if (StringUtils.isNotEmpty(protocol) && StringUtils.isNotEmpty(externalHost) && StringUtils.isNotEmpty(port)) {
				externalUrl = String.format("%s://%s:%s", protocol, externalHost, port);
			}
		}
		if (StringUtils.isBlank(externalUrl)) {
			GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
			externalUrl = generalSettings.studioExternalUrl;
		}
		// A null or blank setting becomes an empty string, so this method never returns null.
		if (StringUtils.isBlank(externalUrl)) {
			return "";
		} else {
			return externalUrl;
		}
	}

	public static String guessLocalEventServerExtUrl(boolean forK8s) {
		NodesDirectoryService nodesDirectoryService = SpringUtils.getBean(NodesDirectoryService.class);
        NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();

        String externalUrl;
        // The current node's own externalUrl is used only when three conditions hold: the nodes
        // directory is enabled, it has an event server node, and this node is that node. Otherwise
        // the backend URL guess applies.
        if (nd.enabled && nd.hasEventServerNode() && Objects.equals(nd.getCurrentNode().nodeId, nd.eventServerNodeId)) {
        	externalUrl = nd.getCurrentNode().externalUrl;
        } else {
        	externalUrl = guessDkuBackendExternalUrl(forK8s);
        }
        return externalUrl;
	}
}
