/*
 * Holds the credential model that connection and plugin code share, and the lookup contract a
 * credentials service must provide. Each concrete Credential keeps its secret fields in public
 * members, and its decrypt methods replace each secret with the result of
 * PasswordEncryptionService.decryptIfEncrypted. That call gets a DKUSecretAccessCtx built from the
 * caller's AuthCtx, the connection type and name or the plugin request identifiers, and labels
 * naming the credential kind and field. Decryption changes the object it is called on, so a caller
 * that needs the stored form must keep its own copy first. StoredCredential is a flat record with
 * fields for every credential type, and both it and SSHCredential derive SSH fingerprints through
 * one private helper.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.SecretString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Interface for a credential service used throughout the application, regardless
 * of the focus/entity on which the credential is linked
 *
 */
public interface ICredentialsService {

    /**
     * Base type for every credential: subclasses decide which fields are secret and overwrite them
     * with their decrypted values, so these methods change the object instead of returning a new
     * one.
     */
    abstract class Credential {
        /**
         * Connection decryption with the visibility left to the subclass; every subclass shown
         * here forwards to the four-argument form with HIDDEN.
         */
        public abstract void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService);
        public abstract void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService, DKUSecretAccessCtx.SecretVisibility secretVisibility);

        /**
         * Unpacks the resolution context into its auth context and secret visibility, so callers
         * holding a context reach the four-argument form without picking a visibility themselves.
         */
        public void decryptInPlaceForConnection(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn, PasswordEncryptionService cryptoService) {
            decryptInPlaceForConnection(ctx.authCtx, conn, cryptoService, ctx.secretVisibility);
        }

        /**
         * Plugin decryption has no visibility parameter; every subclass shown here asks for
         * VISIBLE on this path.
         */
        public abstract void decryptInPlaceForPlugin(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo, PasswordEncryptionService cryptoService);
    }

    public static enum CredentialType {
        SINGLE_FIELD,
        BASIC,
        AZURE_OAUTH_DEVICECODE,
        OAUTH_REFRESH_TOKEN,
        SSH
    }

    /**
     * Single secret stored in value; the access context still labels it as the field "Password".
     */
    public static class SingleFieldCredential extends Credential {
        public String value;
        public SingleFieldCredential(String value) {
            this.value = value;
        }
        /**
         * Defaults connection access to HIDDEN before delegating.
         */
        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService) {
            decryptInPlaceForConnection(authCtx, conn, cryptoService, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
        }
        /**
         * Overwrites value with whatever decryptIfEncrypted returns for a context tagged with the
         * connection's type and name.
         */
        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService, DKUSecretAccessCtx.SecretVisibility secretVisibility) {
            value = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(secretVisibility).authCtx(authCtx)
                    .connection(conn.type, conn.name)
                    .property("type", "Single field credential")
                    .field("Password")
                    .build(), value);
        }
        /**
         * Same as the connection path, but the context carries the plugin id, parameter name,
         * preset id and parameter set id, with VISIBLE visibility.
         */
        @Override public void decryptInPlaceForPlugin(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo, PasswordEncryptionService cryptoService) {
            value = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx)
                    .plugin(credentialRequestInfo.pluginId, credentialRequestInfo.paramName, credentialRequestInfo.presetId, credentialRequestInfo.paramSetId)
                    .property("type", "Single field credential")
                    .field("Password")
                    .build(), value);
        }
    }

    /**
     * Lets other credential shapes be turned into user/password form for code that accepts only
     * basic credentials.
     */
    public interface BasicCredentialConvertible {
        BasicCredential toBasicCredential();
    }

    /**
     * User and password pair; only password is treated as secret and decrypted, user is left as
     * stored.
     */
    public static class BasicCredential extends Credential implements BasicCredentialConvertible {
        public String user;
        public String password;
        public BasicCredential() {}
        /**
         * An empty string is treated like null: for example new BasicCredential("", "pw") leaves
         * user null and sets password to "pw".
         */
        public BasicCredential(String user, String password) {
            if (StringUtils.isNotEmpty(user)) this.user = user;
            if (StringUtils.isNotEmpty(password)) this.password = password;
        }

        /**
         * A basic credential already has the target shape, so it returns itself and not a copy;
         * changes to the result change this object.
         */
        @Override public BasicCredential toBasicCredential() {
            return this;
        }

        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService) {
            decryptInPlaceForConnection(authCtx, conn, cryptoService, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
        }
        /**
         * Only password is passed through decryption; the context labels it "Basic credential" /
         * "Password".
         */
        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService, DKUSecretAccessCtx.SecretVisibility secretVisibility) {
            password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(secretVisibility).authCtx(authCtx)
                    .connection(conn.type, conn.name)
                    .property("type", "Basic credential")
                    .field("Password")
                    .build(), password);
        }
        /**
         * Plugin variant of the password decryption, always with VISIBLE visibility.
         */
        @Override public void decryptInPlaceForPlugin(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo, PasswordEncryptionService cryptoService) {
            password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx)
                    .plugin(credentialRequestInfo.pluginId, credentialRequestInfo.paramName, credentialRequestInfo.presetId, credentialRequestInfo.paramSetId)
                    .property("type", "Basic credential")
                    .field("Password")
                    .build(), password);
        }
    }

    /**
     * Refresh token with the client id it was issued for; only refreshToken is decrypted, and
     * clientId goes into the access context as a property.
     */
    public static class OAuthRefreshTokenCredential extends Credential {
        public String refreshToken;
        /**
         * Boxed Long, so it may be null; this class never reads it.
         */
        public Long acquisitionTime;
        public String clientId;
        public OAuthRefreshTokenCredential(String refreshToken, Long acquisitionTime, String clientId) {
            this.refreshToken = refreshToken;
            this.acquisitionTime = acquisitionTime;
            this.clientId = clientId;
        }

        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService) {
            decryptInPlaceForConnection(authCtx, conn, cryptoService, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
        }
        /**
         * The clientId property is added before the field, so the access context records which
         * client the refresh token belongs to.
         */
        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService, DKUSecretAccessCtx.SecretVisibility secretVisibility) {
            refreshToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(secretVisibility).authCtx(authCtx)
                    .connection(conn.type, conn.name)
                    .property("type", "OAuth2 Refresh token credentials")
                    .property("clientId", clientId)
                    .field("Refresh token")
                    .build(), refreshToken);
        }
        /**
         * Plugin variant; same labels as the connection path, with VISIBLE visibility.
         */
        @Override public void decryptInPlaceForPlugin(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo, PasswordEncryptionService cryptoService) {
            refreshToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx)
                    .plugin(credentialRequestInfo.pluginId, credentialRequestInfo.paramName, credentialRequestInfo.presetId, credentialRequestInfo.paramSetId)
                    .property("type", "OAuth2 Refresh token credentials")
                    .property("clientId", clientId)
                    .field("Refresh token")
                    .build(), refreshToken);
        }
    }

    /**
     * Holds only an access token; the token is the single field that gets decrypted.
     */
    public static class OAuth2Credential extends Credential {
        public String accessToken;

        public OAuth2Credential(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService) {
            decryptInPlaceForConnection(authCtx, conn, cryptoService, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
        }
        /**
         * Replaces accessToken with the decrypted value under the label "OAuth2 credentials" /
         * "Access token".
         */
        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService, DKUSecretAccessCtx.SecretVisibility secretVisibility) {
            accessToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(secretVisibility).authCtx(authCtx)
                    .connection(conn.type, conn.name)
                    .property("type", "OAuth2 credentials")
                    .field("Access token").build(), accessToken);
        }
        @Override public void decryptInPlaceForPlugin(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo, PasswordEncryptionService cryptoService) {
            accessToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx)
                    .plugin(credentialRequestInfo.pluginId, credentialRequestInfo.paramName, credentialRequestInfo.presetId, credentialRequestInfo.paramSetId)
                    .property("type", "OAuth2 credentials")
                    .field("Access token").build(), accessToken);
        }
    }

    /**
     * SSH key pair with an optional passphrase and a regex limiting which git repositories it
     * applies to; the private key and passphrase are the secret fields.
     */
    public static class SSHCredential extends Credential {
        /**
         * Kept as given by the constructor; this class does not sort or compare on it.
         */
        public int order;
        public String sshPublicKey;
        public SecretString sshPrivateKey; // may be encrypted
        public SecretString sshPassphrase; // may be encrypted
        public String gitReposWhitelistRegex;
        /**
         * Not set by the constructor; it stays null until setKeyname is called, and both decrypt
         * methods pass it into the access context as is.
         */
        private String keyname;

        public SSHCredential(int order, String sshPublicKey, SecretString sshPrivateKey, SecretString sshPassphrase, String gitReposWhitelistRegex) {
            this.order = order;
            this.sshPublicKey = sshPublicKey;
            this.sshPrivateKey = sshPrivateKey;
            this.sshPassphrase = sshPassphrase;
            // A null or empty regex becomes "^.*$", which matches any repository string, so an
            // omitted whitelist allows everything rather than nothing.
            if (gitReposWhitelistRegex==null || gitReposWhitelistRegex.isEmpty()) this.gitReposWhitelistRegex = "^.*$";
            else            this.gitReposWhitelistRegex = gitReposWhitelistRegex;
        }

        // Temporary folder used for SSH key creation
        public static Path getSSHCreationTmpFolder() throws IOException {
            // Uses the TMPDIR environment variable when it is present, otherwise "/tmp".
            return Paths.get(System.getenv().getOrDefault("TMPDIR", "/tmp"));
        }

        /**
         * Turns a key name into a fixed-length file name: SHA-256 of the UTF-8 bytes gives 32
         * bytes, which encode to 43 unpadded Base64 characters.
         */
        public static String getSSHKeyNameFile(String keyname) throws NoSuchAlgorithmException {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(keyname.getBytes(StandardCharsets.UTF_8));
            // The URL-safe alphabet uses '-' and '_' instead of '+' and '/', so the result can
            // contain no path separator.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        }

        /**
         * Must be called before decryption if the access contexts are to carry a key name.
         */
        public void setKeyname(String keyname) { this.keyname = keyname; }

        public int getOrder() {
            return order;
        }

        public String getSshPublicKey() {
            return sshPublicKey;
        }

        public SecretString getSshPrivateKey() {
            return sshPrivateKey;
        }

        public String getGitReposWhitelistRegex() {
            return gitReposWhitelistRegex;
        }

        public String getKeyname() {
            return keyname;
        }

        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService) {
            decryptInPlaceForConnection(authCtx, conn, cryptoService, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
        }
        @Override public void decryptInPlaceForConnection(AuthCtx authCtx, DSSConnection conn, PasswordEncryptionService cryptoService, DKUSecretAccessCtx.SecretVisibility secretVisibility) {
            // The fingerprint is computed before either field is touched, so a malformed public
            // key throws here and leaves both the private key and the passphrase unchanged.
            String fingerprint =  generateFingerprint(this.sshPublicKey);
            sshPrivateKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(secretVisibility).authCtx(authCtx)
                    .connection(conn.type, conn.name)
                    .property("type", "SSH credentials")
                    .property("fingerprint", fingerprint)
                    .property("keyname", keyname)
                    .field("Private key").build(), sshPrivateKey);
            // The passphrase context gets the key name but no fingerprint, unlike the private key
            // context above.
            sshPassphrase = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(secretVisibility).authCtx(authCtx)
                    .connection(conn.type, conn.name)
                    .property("type", "SSH credentials")
                    .property("keyname", keyname)
                    .field("SSH passphrase").build(), sshPassphrase);
        }
        @Override public void decryptInPlaceForPlugin(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo, PasswordEncryptionService cryptoService) {
            // Plugin variant, with the same order of steps: fingerprint first, then the private
            // key, then the passphrase, all with VISIBLE visibility.
            String fingerprint =  generateFingerprint(this.sshPublicKey);
            sshPrivateKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx)
                    .plugin(credentialRequestInfo.pluginId, credentialRequestInfo.paramName, credentialRequestInfo.presetId, credentialRequestInfo.paramSetId)
                    .property("type", "SSH credentials")
                    .property("fingerprint", fingerprint)
                    .property("keyname", keyname)
                    .field("Private key").build(), sshPrivateKey);
            sshPassphrase = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx)
                    .plugin(credentialRequestInfo.pluginId, credentialRequestInfo.paramName, credentialRequestInfo.presetId, credentialRequestInfo.paramSetId)
                    .property("type", "SSH credentials")
                    .property("keyname", keyname)
                    .field("SSH passphrase").build(), sshPassphrase);
        }
    }

    /**
     * Access token with an expiry value set once at construction; decryption is inherited and
     * touches only accessToken.
     */
    public static class OAuth2CredentialWithExpiry extends OAuth2Credential {
        public final long expiry;

        public OAuth2CredentialWithExpiry(String accessToken, long expiry) {
            super(accessToken);
            this.expiry = expiry;
        }
    }

    /**
     * Flat record with fields for every credential type; type starts as BASIC, and which other
     * fields matter depends on it.
     */
    public static class StoredCredential {
        public CredentialType type = CredentialType.BASIC;
        public String user;
        public String password;
        public String refreshToken;
        public int order;
        public String sshPublicKey;
        public SecretString sshPrivateKey; // may be encrypted
        public SecretString sshPassphrase; // may be encrypted
        /**
         * Same default as SSHCredential gives an empty regex: "^.*$" matches any repository.
         */
        public String gitReposWhitelistRegex = "^.*$";
        public Long lastUpdate;
        public String clientId;

        /**
         * Delegates to the interface helper, so it throws IllegalArgumentException when
         * sshPublicKey is null or has fewer than two whitespace-separated parts.
         */
        public String generateFingerprint() {
            return ICredentialsService.generateFingerprint(this.sshPublicKey);
        }
    }

    /**
     * Interface fields are implicitly public static final, so this compiled pattern is shared by
     * every user of the interface.
     */
    Pattern WHITESPACES = Pattern.compile("\\s+");

    /**
     * Builds an SSH fingerprint from a public key line such as "ssh-ed25519 AAAAC3... user@host".
     * It trims the line and splits it on runs of whitespace, decodes the second part as standard
     * Base64, hashes those bytes with SHA-256 and returns "SHA256:" followed by the unpadded
     * Base64 of the hash.
     */
    private static String generateFingerprint(String sshPublicKey) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a standard algorithm on the Java platform, so the checked exception is
            // wrapped and not declared.
            throw new RuntimeException(e);
        }
        // A null key becomes "", and splitting "" gives one empty part, so null and blank keys
        // fail the length check below.
        String[] parts = WHITESPACES.split(StringUtils.defaultString(sshPublicKey).trim());
        if (parts.length < 2)
            throw new IllegalArgumentException("Invalid SSH public key");
        // Only the key blob is hashed, so the comment after it does not change the fingerprint; a
        // second part that is not valid Base64 makes the decoder throw IllegalArgumentException.
        byte[] hash = digest.digest(Base64.getDecoder().decode(parts[1]));
        // Standard Base64, not URL-safe, with padding removed: a 32-byte hash gives 43 characters
        // after the prefix.
        return "SHA256:" +  Base64.getEncoder().withoutPadding().encodeToString(hash);
    }

    /**
     * Returns the credential linked to the connection, with no decryption step named in the
     * contract, unlike the methods below.
     */
    public Credential getCredential_AutoTXN(AuthCtx authCtx, DSSConnection conn) throws IOException;

    public Credential getDecryptedCredential_AutoTXN(AuthCtx authCtx, DSSConnection conn) throws IOException;
    public Credential getDecryptedCredential_AutoTXN(AuthCtx authCtx, DSSConnection conn, DKUSecretAccessCtx.SecretVisibility secretVisibility) throws IOException;
    /**
     * Forwards the context's auth context and secret visibility to the three-argument form,
     * mirroring the Credential overload that takes the same context.
     */
    default Credential getDecryptedCredential_AutoTXN(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) throws IOException {
        return getDecryptedCredential_AutoTXN(ctx.authCtx, conn, ctx.secretVisibility);
    }
    /**
     * Plugin lookup takes the request info instead of a connection and has no visibility
     * parameter.
     */
    public Credential getDecryptedCredential_AutoTXN(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) throws IOException;
}
