/*
 * Gives SFTP datasets an SSH-backed file-system provider. getAccessInfo reports where the files
 * live and, when allowed, the login credentials. createRemote opens the SFTP session used for file
 * operations. convertPathToURI turns a dataset path into a "file:" URI under the root.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.remote.SFTPRemote;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class SFTPFSProvider extends SSHFSProvider implements PathToURIConverter {
	@Autowired private PasswordEncryptionService symetricCryptoService;
	
	public SFTPFSProvider(AuthCtx authCtx, DSSConnection connection, String root, int timeout) {
		super(authCtx, connection, root, timeout);
	}

	@Override
	public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException {
		// Root, host and port are always present; the credential keys are added only in the
		// guarded branch below.
		Map<String, String> ret = Maps.newHashMap();
        ret.put("root", root);
        ret.put("host", connection.params.host);
        ret.put("port", Integer.toString(connection.params.port));
		// Credentials are exposed only when requested and when the connection lets this auth
		// context read its details; otherwise the map holds just three entries.
		if (withSensitiveInfo && connection.detailsReadableBy(authCtx)) {
	        SSHConnection.SerializableSSHCredentials creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SSHConnection.SerializableSSHCredentials.class);
	        ret.put("user", creds.user);
	        ret.put("password", creds.password);
	        ret.put("passphrase", creds.passphrase);
	        ret.put("usePublicKey", Boolean.toString(creds.usePublicKey));
		}
        return ret;
	}
	
    @Override
    protected SFTPRemote createRemote() throws IOException, DKUSecurityException {
    	// Credentials are resolved on every call, for the current auth context.
    	SSHConnection.SerializableSSHCredentials creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SSHConnection.SerializableSSHCredentials.class);
        // Unlike the SCP provider, an IOException from the constructor propagates as is, without
        // being wrapped in a coded error.
        return new SFTPRemote(connection.params.host, creds.user, creds.usePublicKey, creds.passphrase, creds.password, connection.params.port, timeout);
    }

	@Override
	public String convertPathToURI(String path) {
		// The path is first mapped inside the provider root, then prefixed with "file:".
		return "file:" + getPathInsideRoot(path);
	}
}
