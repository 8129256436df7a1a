/*
 * Opens an SSH session using an SSH connection's resolved credentials and requests remote
 * forwarding of portNumber on the given bind address, so that cluster-side code can reach DSS
 * through it. If the SSH library fails with an ArrayIndexOutOfBoundsException cause, the session
 * is reopened and forwarding is retried once, with the bind address resolved to an IP on the
 * remote host. If forwarding never succeeds, the session is closed before the exception
 * propagates. The remote host name is fetched on first request and cached.
 */
package com.daltetra.dip.spark.yarnaware;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.remote.SSHRemote;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkCodes;
import com.jcraft.jsch.JSchException;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class YarnClusterSSHTunnel implements AutoCloseable {
	private final String connectionName;
	private final int portNumber;
	private SSHRemote remote;
	private String remoteHostName;
	int refCount = 0;
		
	/**
	 * Rejects any connection type other than SSH with a coded error, since only SSH connections
	 * can carry the tunnel.
	 */
	public static SSHConnection getConnection(AuthCtx authCtx, String connectionName) throws IOException, DKUSecurityException {
		DSSConnection connection = ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
		if(connection instanceof SSHConnection) {
			return (SSHConnection) connection;
		} else {
			throw new CodedIOException(SparkCodes.ERR_SPARK_YARN_CLUSTER_SETTING_INCOMPLETE, "Connection " + connectionName + " is not a SSH connection, cannot be used to tunnel");
		}
	}
	public YarnClusterSSHTunnel(AuthCtx authCtx, String connectionName, String bindAddress, int portNumber) throws IOException, JSchException, DKUSecurityException {
		this(authCtx, getConnection(authCtx, connectionName), bindAddress, portNumber);
	}
	
	public YarnClusterSSHTunnel(AuthCtx authCtx, SSHConnection connection, String bindAddress, int portNumber) throws IOException, JSchException, DKUSecurityException {
		this.connectionName = connection.name;
		this.portNumber = portNumber;
		
		SSHConnection.SerializableSSHCredentials creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SSHConnection.SerializableSSHCredentials.class);
		String host = connection.params.host;
		String user = creds.user;
		int port = connection.params.port;
		String password = creds.password;
		String passphrase = creds.passphrase;
		boolean usePublicKey = creds.usePublicKey;
		int timeout = 60000;
		this.remote = new SSHRemote(host, user, usePublicKey, passphrase, password, port, timeout);
		// In SSH forwarding, "*" binds on all remote interfaces; this is used when no address is
		// given.
		if(StringUtils.isBlank(bindAddress)) {
			bindAddress = "*";
		}
		
		// The forwarded flag drives the finally block, so every failure path, including exceptions
		// thrown during the retry, closes the session.
		boolean forwarded = false;
		try {
			this.remote.forwardRemotePort(bindAddress, portNumber);
			forwarded = true;
		} catch(JSchException e) {
			if(e.getCause()!=null && e.getCause() instanceof ArrayIndexOutOfBoundsException) {
				logger.info("Convert " + bindAddress + " to IP to workaround buffer size problems");
				// Reconnect and resolve the bind address to an IP on the remote host, then retry the forwarding
				try {
					remote.close();
				} catch(Exception e2) {
					logger.warn("Error while closing now broken ssh remote");
				}
				this.remote = new SSHRemote(host, user, usePublicKey, passphrase, password, port, timeout);
				try {
					String hostOutput = remote.execAndGet("host "+SSHRemote.shellQuote(bindAddress));
					if(StringUtils.isNotBlank(hostOutput)) {
					    String[] elems = hostOutput.split("\\s+");
					    bindAddress = elems[elems.length-1];
					}					
				} catch(IOException e2) {
					throw new JSchException("Failed to resolve " + bindAddress + " to ip", e2);
				}
				logger.info("Converted to " + bindAddress);
				this.remote.forwardRemotePort(bindAddress, portNumber);
				forwarded = true;
			} else {
				throw e;
			}
		} finally {
			if(!forwarded) {
				close();
			}
		}
	}
	
	public String getConnectionName() {
		return connectionName;
	}

	@Override
	public void close() {
		try {
			if(this.remote != null) {
				this.remote.close();	
			}	
		} finally {
			this.remote = null;
		}
	}

	public int getRemotePort() {
		return portNumber;
	}

	/**
	 * Runs hostname once and caches the trimmed output; it needs the open session, so it must be
	 * called before close.
	 */
	public String getHostName() throws IOException {
		if(StringUtils.isBlank(this.remoteHostName)) {
			this.remoteHostName = this.remote.execAndGet("hostname").trim();
		}
		return this.remoteHostName;
	}

	private static Logger logger = Logger.getLogger("dku.spark.tunnel");
}
