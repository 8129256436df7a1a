/*
 * Describes a file-based connection reached over SSH: a host, a port defaulting to 22, an optional
 * chroot, a user with a password or a public key and passphrase, and a dataset naming rule. It
 * reports itself as both FS and FS-like and offers the provider types SFTP and SCP. Host, user,
 * password, passphrase and chroot are expanded from variables in place, the password and
 * passphrase are encrypted and decrypted around storage, and credential resolution copies the user
 * settings into a SerializableSSHCredentials object. checkConfiguration rejects a connection whose
 * host is blank.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SSHConnection extends DSSConnection implements ConnectionWithEncryptedFields, FSProviderizableConnection {

    public SSHConnection() {
    }

    /**
     * Credential carrier returned by getFullyResolvedCredentials_internal; its four fields mirror
     * the same-named fields of Params.
     */
    public static class SerializableSSHCredentials {
        public String user;
        public boolean usePublicKey;
        public String password;;
        public String passphrase;
    }

    public static class Params extends DkuConnectionParams {
        public String host;

        // user / password
        public String user;
        public boolean usePublicKey;
        public String password;
        public String passphrase;

        /**
         * Default of 22 applies when the stored settings give no port; as an int it is never
         * variable-expanded.
         */
        public int port = 22;
        public String chroot;

        public FilesBasedDatasetNamingRule namingRule = new FilesBasedDatasetNamingRule();

        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }

    public Params params = new Params();
    public static final String connectionType = "SSH";

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only these five string fields are expanded; port, usePublicKey, namingRule and
        // dkuProperties are left as stored.
        params.host = vc.expand(params.host);
        params.user = vc.expand(params.user);
        params.password = vc.expand(params.password);
        params.passphrase = vc.expand(params.passphrase);
        params.chroot = vc.expand(params.chroot);
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public void checkConfiguration() throws CodedException, DKUSecurityException {
        // Host is the only field validated here: null, empty or whitespace-only host fails with
        // ERR_CONNECTION_SSH_INVALID_CONFIG, while a missing user or password passes.
        if (StringUtils.isBlank(params.host)) {
            throw new CodedException(ConnectionCodes.ERR_CONNECTION_SSH_INVALID_CONFIG, "Host not specified");
        }
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Both secrets are encrypted on every call, without looking at securitySettings; each uses
        // its own field label, "Password" or "Passphrase".
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(), params.password);
        params.passphrase = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Passphrase").build(), params.passphrase);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Decryption uses the same field labels as encryption, under the caller's secret
        // visibility and auth context.
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
        params.passphrase = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Passphrase").build(), params.passphrase);
    }

    @Override
    public List<String> getProviderTypes() {
        // Builds a new two-element list on each call, so callers may modify it freely.
        return Lists.newArrayList("SFTP", "SCP");
    }

    @Override
    public boolean allowManagedFolders() {
        // Returns the flag inherited from DSSConnection as is.
        return allowManagedFolders;
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return this.params.dkuProperties;
    }

    @Override
    public boolean isFSLike() {
        return true;
    }

    @Override
    public boolean isFS() {
        return true;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert(clazz.isAssignableFrom(SerializableSSHCredentials.class));
        // A new object is built on each call and filled with the values params holds at that
        // moment, whether or not they are decrypted at that point.
        final SerializableSSHCredentials creds = new SerializableSSHCredentials();
        creds.user = params.user;
        creds.usePublicKey = params.usePublicKey;
        creds.passphrase = params.passphrase;
        creds.password =  params.password;
        return clazz.cast(creds);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        throw new NotImplementedException();
    }

}
