/*
 * Gives SCP datasets an SSH-backed file-system provider. getAccessInfo reports where the files
 * live and, when allowed, the login credentials. createRemote opens the SSH session the base class
 * uses for file operations. convertPathToURI turns a dataset path into a "file:" URI under the
 * root.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.remote.SSHRemote;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class SCPFSProvider extends SSHFSProvider implements PathToURIConverter {
	@Autowired private PasswordEncryptionService symetricCryptoService;
	
	public SCPFSProvider(AuthCtx authCtx, DSSConnection connection, String root, int timeout) {
		super(authCtx, connection, root, timeout);
	}

	@Override
	public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException {
		// Root, host and port are always present; the credential keys are added only in the
		// guarded branch below.
		Map<String, String> ret = Maps.newHashMap();
        ret.put("root", root);
        ret.put("host", connection.params.host);
        // The numeric port is stored as text, so port 22 becomes "22".
        ret.put("port", Integer.toString(connection.params.port));
		// Credentials are exposed only when the caller asks for them and the connection lets this
		// auth context read its details; if either check fails, the map holds just three entries.
		if (withSensitiveInfo && connection.detailsReadableBy(authCtx)) {
	        // Credentials are resolved fresh on each call, for the current auth context.
	        SSHConnection.SerializableSSHCredentials creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SSHConnection.SerializableSSHCredentials.class);
	        ret.put("user", creds.user);
	        ret.put("password", creds.password);
	        ret.put("passphrase", creds.passphrase);
	        ret.put("usePublicKey", Boolean.toString(creds.usePublicKey));
		}
        return ret;
	}

    @Override
    protected SSHRemote createRemote() throws IOException, DKUSecurityException {
    	// Credentials are resolved again each time a remote is created rather than cached on the
    	// provider.
    	SSHConnection.SerializableSSHCredentials creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SSHConnection.SerializableSSHCredentials.class);
        try {
            return new SSHRemote(connection.params.host, creds.user, creds.usePublicKey, creds.passphrase, creds.password, connection.params.port, timeout);
        } catch (IOException e) {
            // Connection failures are rethrown as a coded error, so callers get a specific
            // SSH-connection-failed code with the original exception as cause.
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_SSH_CONNECTION_FAILED, "Could not connect", e);
        }
    }

	@Override
	public String convertPathToURI(String path) {
		// The path is first mapped inside the provider root, then prefixed with "file:".
		return "file:" + getPathInsideRoot(path);
	}
}
