/*
 * Holds the Impala connection settings of a cluster: authentication mode, credentials, SSL trust
 * store, high-availability hosts, port and an optional driver URL. Defaults are port 21050, global
 * credentials and Kerberos with a fallback to no authentication. The copy constructor behind
 * deepCopy duplicates the host list, the property list and the nested engine settings.
 * encryptFields and decryptFields replace the password, the trust store password and every secret
 * connection property in place, using contexts under the cluster name "impala".
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.impala.HighAvailabilityHost;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.google.common.collect.Lists;

import java.util.List;

public class ImpalaSettings {
	public boolean enabled;
	public boolean useSimbaDriver;
	public enum AuthBehavior {
	    KERBEROS_FALLBACK_NOAUTH,
	    LDAP,
	    KERBEROS,
	    NOAUTH}
	/**
	 * Default tries Kerberos and falls back to no authentication; the other constants force one
	 * mode.
	 */
	public AuthBehavior authBehavior = AuthBehavior.KERBEROS_FALLBACK_NOAUTH;
	public String principal;
	public String user;
	public String password;
	public DSSConnection.CredentialsMode credentialsMode = DSSConnection.CredentialsMode.GLOBAL;
	public boolean useSsl = false;
	public boolean isSelfSigned = false;
	public String trustStorePath;
	public String trustStorePassword;
	public List<HighAvailabilityHost> datanodes = Lists.newArrayList();
	public int port = 21050;
    public boolean preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes = true;
    public String additionalUserToGrantAccessToWhenImpersonating = "impala";
    public boolean useURL;
    public String driver;
    public String url;
    public String displayedUrl;
    public ClusterPropertyList connectionProperties = new ClusterPropertyList();
    /**
     * Nested engine defaults: streamMode is on unless set otherwise, and the copy constructor
     * carries it across.
     */
    public static class GlobalImpalaEngineCreationSettings {
        GlobalImpalaEngineCreationSettings() {}
        GlobalImpalaEngineCreationSettings(GlobalImpalaEngineCreationSettings setting) {
            this.streamMode = setting.streamMode;
        }
        public boolean streamMode = true;
    }
    public GlobalImpalaEngineCreationSettings engineCreationSettings = new GlobalImpalaEngineCreationSettings();

    public ImpalaSettings() {}

    /**
     * Copies field by field. datanodes, connectionProperties and engineCreationSettings are
     * duplicated rather than shared, since encryptFields and decryptFields mutate values in place.
     * A new field must be added here, or copies fall back to its default.
     */
    public ImpalaSettings(ImpalaSettings impalaSettings) {
        this.enabled = impalaSettings.enabled;
        this.useSimbaDriver = impalaSettings.useSimbaDriver;
        this.authBehavior = impalaSettings.authBehavior;
        this.principal = impalaSettings.principal;
        this.user = impalaSettings.user;
        this.password = impalaSettings.password;
        this.credentialsMode = impalaSettings.credentialsMode;
        this.useSsl = impalaSettings.useSsl;
        this.isSelfSigned = impalaSettings.isSelfSigned;
        this.trustStorePath = impalaSettings.trustStorePath;
        this.trustStorePassword = impalaSettings.trustStorePassword;
        // datanodes on this object starts as an empty list, so each host is deep-copied and
        // appended, keeping the source order.
        impalaSettings.datanodes.forEach(n -> this.datanodes.add(n.deepCopy()));
        this.port = impalaSettings.port;
        this.preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes = impalaSettings.preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes;
        this.additionalUserToGrantAccessToWhenImpersonating = impalaSettings.additionalUserToGrantAccessToWhenImpersonating;
        this.useURL = impalaSettings.useURL;
        this.driver = impalaSettings.driver;
        this.url = impalaSettings.url;
        this.displayedUrl = impalaSettings.displayedUrl;
        this.connectionProperties = impalaSettings.connectionProperties.deepCopy();
        this.engineCreationSettings = new GlobalImpalaEngineCreationSettings(impalaSettings.engineCreationSettings);
    }

    public ImpalaSettings deepCopy() {
        return new ImpalaSettings(this);
    }



    /**
     * Encrypts the password under field "Password", the trust store password under "Truststore",
     * then each connection property flagged secret under its own key. Non-secret properties and
     * url are left as they are, unlike the Hive settings, which can encrypt the URL.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).cluster("impala").field("Password").build(), password);
        trustStorePassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).cluster("impala").field("Truststore").build(), trustStorePassword);
        for (ClusterProperty prop : connectionProperties) {
            if (prop.secret)
                prop.value = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).cluster("impala").field(prop.key).build(), prop.value);
        }
    }

    /**
     * Decrypts the same three groups with hidden visibility and writes the results back into the
     * fields; call it on a deepCopy to keep the stored object encrypted.
     */
    public void decryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).cluster("impala").field("Password").build(), password);
        trustStorePassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).cluster("impala", "").field("Truststore").build(), trustStorePassword);
        for (ClusterProperty prop : connectionProperties) {
            if (prop.secret)
                prop.value = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).cluster("impala").field(prop.key).build(), prop.value);
        }
    }
}
