/*
 * Turns a Google service-account secret into either a GoogleCredential or a list of Hadoop gs
 * connector properties. Both paths classify the secret the same way: text wrapped in braces is
 * inline JSON, otherwise a name ending in .json or .p12 in any case is a key file path, and
 * anything else is rejected. Each failure surfaces as a CodedRuntimeException with the
 * invalid-config code, wrapping the underlying IO or security exception where there is one. Only
 * build can instead fall back to application default credentials.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.util.Utils;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GoogleCredentialBuilder {

    /**
     * matches() requires the whole string to fit, so "key.json" and "KEY.JSON" match but
     * "key.json.bak" does not.
     */
    private static final Pattern JSON_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.json", Pattern.CASE_INSENSITIVE);
    private static final Pattern P12_PRIVATE_KEY_FILE_PATTERN = Pattern.compile(".*\\.p12", Pattern.CASE_INSENSITIVE);

    /**
     * Only the outer characters are checked, not the syntax, so "{x}" counts as JSON and fails
     * later when parsed. A null argument throws NullPointerException, which is why callers check
     * for blank first.
     */
    public static boolean isJson(String str) {
        final String trimmed = str.trim();
        return trimmed.startsWith("{") && trimmed.endsWith("}");
    }

    public GoogleCredential build(String secretKey, String serviceAccountId, boolean useADC) {
        // A blank secret is accepted only together with useADC, because the ADC branch never reads
        // the secret.
        if (StringUtils.isBlank(secretKey) && !useADC) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Secret key should not be left blank");
        }
        // useADC is tested before the secret's form, so it wins even when a key is also supplied.
        if (useADC) {
            try {
                return buildFromEnvironment();
            } catch (IOException ex) {
                throw new CodedRuntimeException(
                    ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG,
                    "Unable to extract private key from supplied JSON string.", ex);
            }
        } else if (isJson(secretKey)) {
            try {
                return buildFromJson(new ByteArrayInputStream(secretKey.getBytes(Charsets.UTF_8)));
            } catch (IOException e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Unable to extract private key from supplied JSON string.", e);
            }
        } else if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretKey).matches()) {
            // try-with-resources closes the file whether parsing succeeds or throws.
            try (FileInputStream jsonFile = new FileInputStream(secretKey)) {
                return buildFromJson(jsonFile);
            } catch (IOException e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Unable to extract private key from supplied JSON file.", e);
            }
        } else if (P12_PRIVATE_KEY_FILE_PATTERN.matcher(secretKey).matches()) {
            try {
                return buildFromP12(secretKey, serviceAccountId);
            } catch (GeneralSecurityException | IOException e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Unable to extract private key from supplied P12 file.", e);
            }

        } else {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Invalid secret key file path. Only .json and .p12 files are accepted.");
        }
    }

    public List<CustomDatabaseProperty> buildHadoopExtraConf(String secretKey, String serviceAccountId) {
        List<CustomDatabaseProperty> ret = Lists.newArrayList();
        // There is no environment fallback here, so a blank secret always fails.
        if (StringUtils.isBlank(secretKey)) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Secret key should not be left blank");
        }
        ret.add(new CustomDatabaseProperty("fs.gs.auth.service.account.enable", "true", false));
        // For a JSON key that has client_email, a second entry with this same name follows, so the
        // list can hold two values for one property.
        if (StringUtils.isNotBlank(serviceAccountId)) {
            ret.add(new CustomDatabaseProperty("fs.gs.auth.service.account.email", serviceAccountId, false));
        }
        if (isJson(secretKey)) {
            try {
                JsonObject json = JSON.parse(secretKey, JsonObject.class);
                if (json.has("client_email")) {
                    ret.add(new CustomDatabaseProperty("fs.gs.auth.service.account.email", json.get("client_email").getAsString(), false));
                }
                // A missing private_key or private_key_id makes json.get return null and
                // getAsString throw. The broad catch turns that, and any parse error, into the
                // invalid-config exception.
                ret.add(new CustomDatabaseProperty("fs.gs.auth.service.account.private.key", json.get("private_key").getAsString(), false));
                ret.add(new CustomDatabaseProperty("fs.gs.auth.service.account.private.key.id", json.get("private_key_id").getAsString(), false));
            } catch (Exception e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Unable to extract private key from supplied JSON string.", e);
            }
        } else if (JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretKey).matches()) {
            // The path is not opened here, so a missing or unreadable file is not detected when
            // the list is built.
            ret.add(new CustomDatabaseProperty("fs.gs.auth.service.account.json.keyfile", secretKey, false));
        } else if (P12_PRIVATE_KEY_FILE_PATTERN.matcher(secretKey).matches()) {
            ret.add(new CustomDatabaseProperty("fs.gs.auth.service.account.keyfile", secretKey, false));

        } else {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Invalid secret key file path. Only .json and .p12 files are accepted.");
        }
        return ret;
    }

    private GoogleCredential buildFromP12(String p12FilePath, String serviceAccountEmail) throws GeneralSecurityException, IOException {
        // A .p12 file supplies only the private key, so the account id must come from the caller.
        if (StringUtils.isBlank(serviceAccountEmail)) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Service account email should be filled when using a .p12 file as secret key.");
        }

        return new GoogleCredential.Builder().setTransport(Utils.getDefaultTransport())
            .setJsonFactory(Utils.getDefaultJsonFactory())
            .setServiceAccountId(serviceAccountEmail)
            .setServiceAccountPrivateKeyFromP12File(new File(p12FilePath))
            .setServiceAccountScopes(new ArrayList<String>())
            .build();
    }

    private GoogleCredential buildFromJson(InputStream is) throws IOException {
        GoogleCredential credential = GoogleCredential.fromStream(is);

        // fromStream also accepts credential types that are not service accounts and have no
        // service account id, and those are rejected here.
        if (credential.getServiceAccountId() == null) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Invalid private key. This is not a service account key or the 'client_email' field is missing.");
        }

        return credential;
    }

    private GoogleCredential buildFromEnvironment() throws IOException {
        // Resolves credentials through the Google client library's standard environment lookup,
        // using its default HTTP transport and JSON factory.
        return GoogleCredential.getApplicationDefault(
            Utils.getDefaultTransport(), Utils.getDefaultJsonFactory());
    }

}
