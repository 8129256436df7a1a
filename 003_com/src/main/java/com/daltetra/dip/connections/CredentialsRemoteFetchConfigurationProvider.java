/*
 * Works out where a credential lookup should run and then sends it as a form request over an
 * intercom HTTP API. getCredentialsRemoteProvider picks a target process type, or null to stay in
 * this process, from the fetcher's flags and the current process type. CredentialsRemoteFetchInfo
 * turns that target into a URL, port, certificate, ticket, extra headers and a privileged flag,
 * using environment variables and two inheritable thread-locals. getFromRemote then sends the
 * request with those settings. The thread-locals are set by fetchAs and restored when its handle
 * closes, so they must be set before the fetch info is built.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.logging.MainLoggingConfigurator.ProcessType;
import com.daltetra.dip.remoterun.RemoteRunEnvHelper;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CredentialsRemoteFetchConfigurationProvider {
	
	public static final String EVENTSERVER_AUTHCTX_CLAIM_HEADER = "X-DKU-EventServerProxyUser";
	public static final String BACKEND_AUTHCTX_CLAIM_HEADER = "X-DKU-BackendProxyUser";
	
	/**
	 * Child threads started while a value is set inherit it. The constructor reads it only when no
	 * API ticket is found and the process is the event server or the backend.
	 */
	private static InheritableThreadLocal<AuthCtx> currentAuthCtx = new InheritableThreadLocal<AuthCtx>();
	private static InheritableThreadLocal<String> currentApiTicket = new InheritableThreadLocal<String>();
	
	public static interface FetchAsAuthCtx extends AutoCloseable {
		@Override
		void close();
	}
	
	/**
	 * The returned handle restores the previous value, or removes the entry if there was none, so
	 * nested try-with-resources blocks unwind in order. Closing it acts on the calling thread's
	 * copy.
	 */
	public static FetchAsAuthCtx fetchAs(AuthCtx authCtx) {
		AuthCtx previous = currentAuthCtx.get();
		
		currentAuthCtx.set(authCtx);
		return new FetchAsAuthCtx() {
			@Override
			public void close() {
				if (previous == null) {
					currentAuthCtx.remove();
				} else {
					currentAuthCtx.set(previous);
				}
			}
		};
	}
	
	public static interface FetchAsApiTicket extends AutoCloseable {
		@Override
		void close();
	}
	
	/**
	 * A ticket set here takes precedence over the DKU_API_TICKET environment variable and over
	 * auth-context headers when the fetch info is built.
	 */
	public static FetchAsApiTicket fetchAs(String apiTicket) {
		String previous = currentApiTicket.get();
		
		currentApiTicket.set(apiTicket);
		return new FetchAsApiTicket() {
			@Override
			public void close() {
				if (previous == null) {
					currentApiTicket.remove();
				} else {
					currentApiTicket.set(previous);
				}
			}
		};
	}
	
	public static interface CredentialsRemoteFetcher {
		boolean forceLocalResolution();
		
		boolean mustResolveOnDSSHost();
		
		boolean mustResolveOnBackend();
	}
	
	/**
	 * A null result means the credentials resolve in the current process. For example, a FEK whose
	 * fetcher needs the backend gets BACKEND, and otherwise gets null.
	 */
	public static MainLoggingConfigurator.ProcessType getCredentialsRemoteProvider(CredentialsRemoteFetcher configurationProvider) {
		if (configurationProvider.forceLocalResolution()) {
			return null;
		}
		
		switch (DKUApp.getProcessType()) {
		case UNKNOWN:
			if (configurationProvider.mustResolveOnBackend()) {
				return ProcessType.BACKEND;
			}
			
			// If we're executing within a cluster workload, we should behave like a local JEK/CAK
			String serverKind = RemoteRunEnvHelper.getEnv("DKU_SERVER_KIND");
			// Only JEK or CAK are kept from the environment. Any other value, including a missing
			// one, becomes BACKEND, so valueOf below always gets a valid name.
			if (!(ProcessType.JEK.name().equals(serverKind) || ProcessType.CAK.name().equals(serverKind))) {
				// Fallback: assume an unknown context is able to reach the backend
				serverKind = ProcessType.BACKEND.name();
			}
			return ProcessType.valueOf(serverKind);
			
		case JEK:
		case FEK:
		case CAK:
		case EVENTSERVER:
			// We might be a JEK or CAK within a cluster workload.
			return configurationProvider.mustResolveOnBackend() ? ProcessType.BACKEND: null;
		// A CDE sends both backend-bound and DSS-host-bound lookups to a JEK. Only when neither
		// flag is set does it resolve locally.
		case CDE:
			// access to local filesystems is required for resolution of some credential types
			return configurationProvider.mustResolveOnBackend() || configurationProvider.mustResolveOnDSSHost() ? ProcessType.JEK : null;
		// Any other process type resolves locally, whatever the fetcher's flags are.
		default:
			return null;
		}
	}
	
	public static class CredentialsRemoteFetchInfo {
		public String apiURL;
		public String apiPath;
		public String apiPort;
		public String apiServerCert;
		public String apiTicket;
		public String executionId;
		public String apiExecutionSecret;
		public String sharedSecret;
		public boolean privileged;
		public Map<String, String> extraHeaders = new HashMap<>();
		
		/**
		 * A null target means the local process at 127.0.0.1. A FEK uses the backend RPC port and
		 * other processes use the server port.
		 */
		public CredentialsRemoteFetchInfo(ProcessType rmiTo) {
			String apiHost;
			String apiProtocol;
			
			if (rmiTo == null) {
				apiHost = "127.0.0.1";
				
				if (DKUApp.getProcessType() == ProcessType.FEK) {
					apiPort = RemoteRunNetworkingUtils.getBackendRPCPort();
				} else {
					apiPort = Integer.toString(RemoteRunNetworkingUtils.getServerPort());
				}
				apiProtocol = RemoteRunNetworkingUtils.getBackendRPCProtocol();
				
				if (EncryptedRPC.enabled()) {
					this.apiServerCert = EncryptedRPC.getPEMCertificateText();
				}
			} else {
				String prefix = rmiTo == ProcessType.BACKEND ? "DKU_BACKEND" : "DKU_SERVER";
				apiHost = StringUtils.defaultIfBlank(RemoteRunEnvHelper.getEnv(prefix + "_HOST"), "127.0.0.1");
				apiPort = StringUtils.defaultIfBlank(RemoteRunEnvHelper.getEnv(prefix + "_PORT"), "0");
				apiProtocol = StringUtils.defaultIfBlank(RemoteRunEnvHelper.getEnv(prefix + "_PROTOCOL"), "http");
				apiServerCert = StringUtils.defaultIfBlank(RemoteRunEnvHelper.getEnv("DKU_SERVER_CERT"), "NA");
				if ("NA".equals(apiServerCert)) {
					apiServerCert = null;
				} else {
					// the certificate may be passed base64-encoded
					if (EncryptedRPC.isEncodedTextB64(apiServerCert)) {
						apiServerCert = EncryptedRPC.decodePEMCertificateTextB64(apiServerCert);
					}
				}
			}
			
			if (DKUApp.isConfigured()) {
				this.sharedSecret = SharedSecretUtils.getSharedSecretOrNull();
			}
			
			// A ticket is taken from the thread-local first and then from the environment. If both
			// are blank, the event server and the backend send the auth context's identifier as a
			// header and leave apiTicket blank. Other processes use the single ticket's secret, or
			// "n/a" when there is none.
			apiTicket = currentApiTicket.get();
			
			if (StringUtils.isBlank(apiTicket)) {
				apiTicket = RemoteRunEnvHelper.getEnv("DKU_API_TICKET");
			}
			
			if (StringUtils.isBlank(apiTicket)) {
				if (DKUApp.getProcessType() == ProcessType.EVENTSERVER) {
					AuthCtx authCtx = currentAuthCtx.get();
					if (authCtx != null) {
						extraHeaders.put(EVENTSERVER_AUTHCTX_CLAIM_HEADER, authCtx.getIdentifier());
					}
				} else if (DKUApp.getProcessType() == ProcessType.BACKEND) {
					AuthCtx authCtx = currentAuthCtx.get();
					if (authCtx != null) {
						extraHeaders.put(BACKEND_AUTHCTX_CLAIM_HEADER, authCtx.getIdentifier());
					}
				} else {
					APITicketService.Ticket ticket = SpringUtils.getBean(APITicketService.class).getSingleTicket();
					apiTicket = ticket == null ? "n/a" : ticket.getSecret();
				}
			}
			
			executionId = RemoteRunEnvHelper.getEnv("DKU_EXECUTION_ID");
			apiExecutionSecret = RemoteRunEnvHelper.getEnv("DKU_EXECUTION_SECRET_ID");
			
			// && binds tighter than ||, so this reads as (local and this process is the backend)
			// or (the target is the backend).
			if (rmiTo == null && DKUApp.getProcessType() == ProcessType.BACKEND || rmiTo == ProcessType.BACKEND) {
				// Talking to backend: intercom API 
				if (StringUtils.isEmpty(sharedSecret)) {
					this.apiPath = "dip/api/tintercom";
					this.privileged = false;
				} else {
					this.apiPath = "dip/api/pintercom";
					this.privileged = true;
				}
				
			} else {
				// Talking to a kernel or DSS: use the flow-specific URL if any, else a fallback
				AbstractCodeBasedActivityRunner.FlowSpec flowSpec = RemoteRunEnvHelper.getEnvDef().flowSpec;
				// A flow spec's path wins over the per-target fallbacks below, whatever the
				// target.
				if (flowSpec != null) { 
					apiPath = flowSpec.tintercomAPIBase; 
				} else if (rmiTo == ProcessType.CAK || (rmiTo == null && DKUApp.getProcessType() == ProcessType.CAK)) { 
					apiPath = "cak/tintercom";
				} else if (rmiTo == ProcessType.JEK || (rmiTo == null && DKUApp.getProcessType() == ProcessType.JEK)) {
					apiPath = "kernel/tintercom";
				} else {
					apiPath = "dip/api/tintercom";
				}
				
				privileged = false;
			}
			
			this.apiURL = String.format("%s://%s:%s/%s", apiProtocol, apiHost, apiPort, apiPath);
		}
		
		/**
		 * Checks a narrower set of sources than the constructor: the environment ticket, the event
		 * server, then the single ticket. It does not look at either thread-local or the backend
		 * branch. Any exception from the ticket lookup counts as false.
		 */
		public static boolean canFindAuthCtx() {
			String apiTicket = RemoteRunEnvHelper.getEnv("DKU_API_TICKET");
			if (StringUtils.isNotBlank(apiTicket)) {
				return true;
			}
			if (DKUApp.getProcessType() == ProcessType.EVENTSERVER) {
				return true;
			}
			try {
				APITicketService.Ticket ticket = SpringUtils.getBean(APITicketService.class).getSingleTicket();
				return ticket != null;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * The privileged branch needs apiPort to parse as an integer, otherwise parseInt throws
	 * NumberFormatException. The other branch sends the full URL together with the certificate,
	 * ticket and execution secret.
	 */
	public static <X> X getFromRemote(CredentialsRemoteFetchInfo fetchInfo, String callPath, Class<X> clazz, Object... formData) throws IOException {
		if (fetchInfo.privileged) {
			// The privileged client receives the port, a cert-enabled flag and the ticket. apiURL is not
			// used on this branch, so apiPath is prepended to callPath below.
			try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(Integer.parseInt(fetchInfo.apiPort), StringUtils.isNotBlank(fetchInfo.apiServerCert) && !"NA".equals(fetchInfo.apiServerCert), fetchInfo.apiTicket)) {
				// When an execution id is set, "executionId" and its value go first, followed by
				// the caller's form data in the order given.
				List<Object> fullFormData = new ArrayList<Object>();
				if (StringUtils.isNotBlank(fetchInfo.executionId)) {
					fullFormData.add("executionId");
					fullFormData.add(fetchInfo.executionId);
				}
				for (Object o: formData) {
					fullFormData.add(o);
				}
				apiClient.addHeaders(fetchInfo.extraHeaders);
                return apiClient.getForm(fetchInfo.apiPath + callPath, clazz, fullFormData.toArray(new Object[0]));
            }
		} else {
			try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient(fetchInfo.apiURL, fetchInfo.apiServerCert, fetchInfo.apiTicket, fetchInfo.apiExecutionSecret)) {
				List<Object> fullFormData = new ArrayList<Object>();
				if (StringUtils.isNotBlank(fetchInfo.executionId)) {
					fullFormData.add("executionId");
					fullFormData.add(fetchInfo.executionId);
				}
				for (Object o: formData) {
					fullFormData.add(o);
				}
				apiClient.addHeaders(fetchInfo.extraHeaders);
				return apiClient.getForm(callPath, clazz, fullFormData.toArray(new Object[0]));
			}
		}
	}
	
	
}
