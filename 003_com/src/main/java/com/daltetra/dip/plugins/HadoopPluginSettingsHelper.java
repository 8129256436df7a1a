/*
 * Captures the server connection details needed for plugin settings resolution and later replays
 * them. buildState collects an API ticket secret, the server protocol, host and port, the PEM
 * certificate when encrypted RPC is enabled, and the project key into a Serializable holder.
 * loadAndGetProjectKey turns that holder into a base URL, sets up remote settings resolution with
 * it, and returns the stored project key.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class HadoopPluginSettingsHelper {

	/**
	 * Plain Serializable holder; cert stays null when encrypted RPC is disabled.
	 */
	public static class PluginsSettingsState implements Serializable {
		private static final long serialVersionUID = 1L;

		public String projectKey;
		public String protocol;
		public String host;
		public int port;
		public String cert;
		public String ticket;
	}

	public static PluginsSettingsState buildState(String projectKey) {
		APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
		PluginsSettingsState pss = new PluginsSettingsState();
		pss.ticket = ticketService.getSingleTicket().getSecret();
		pss.protocol = RemoteRunNetworkingUtils.getServerProtocol();
		pss.host = RemoteRunNetworkingUtils.getServerHost();
		pss.port = RemoteRunNetworkingUtils.getServerPort();
		if (EncryptedRPC.enabled()) {
			pss.cert = EncryptedRPC.getPEMCertificateText();
		}
		pss.projectKey  = projectKey;
		return pss;
	}

	/**
	 * @param pss the state that you previously got from buildState
	 * @return the project key passed to {@link #buildState(String)}
	 */
	public static String loadAndGetProjectKey(PluginsSettingsState pss) {
		PluginSettingsResolver.setupRemoteResolution(true, pss.protocol + "://" + pss.host + ":" + pss.port, pss.cert, pss.ticket);
		return pss.projectKey;
	}

	private static Logger logger = Logger.getLogger("dku.plugins");
}
