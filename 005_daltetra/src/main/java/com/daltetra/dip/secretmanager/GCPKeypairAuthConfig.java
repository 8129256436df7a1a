/*
 * Configures Google authentication from a service account key given either inline as JSON or as a
 * path to a .json or .p12 key file. validate requires the key value and, for .p12 paths, a service
 * account email. When credentials are built, the stored value is first decrypted with the config
 * key. It is then tried as inline JSON, then as a .json path, then as a .p12 path. Only inline
 * JSON is passed to encryption; file paths are stored as entered.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.gcp.GoogleCredentialsTransformations;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dss.shadelibgcp.com.google.auth.http.HttpTransportFactory;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.commons.lang3.StringUtils;

public class GCPKeypairAuthConfig extends AbstractGCPSecretManagerAuthConfig {

    private String appSecretContent;
    private String serviceAccountEmail;

    @Override
    public GCPSecretManagerAuthMode getType() {
        return GCPSecretManagerAuthMode.KEYPAIR;
    }

    @Override
    public void validate() {
        if (StringUtils.isBlank(appSecretContent)) {
            throw new IllegalArgumentException("GCP KEYPAIR auth requires appSecretContent");
        }
        // Only .p12 paths need the separate email, which the P12 reader receives when credentials
        // are built.
        if (isP12File(appSecretContent) && StringUtils.isBlank(serviceAccountEmail)) {
            throw new IllegalArgumentException(
                    "GCP KEYPAIR auth requires serviceAccountEmail for .p12 files");
        }
        validateAdvancedGoogleSettings();
    }

    @Override
    protected GoogleCredentials buildBaseCredentials(HttpTransportFactory httpTransportFactory)
            throws IOException, GeneralSecurityException {
        PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Trimming to empty turns a null stored value into an empty string, which matches no
        // branch below and ends in the invalid path error.
        String secretPathOrContent = StringUtils.trimToEmpty(
                passwordEncryptionService.ensureDecryptedWithConfigKey(getAppSecretContent()));

        // Checked first, so an inline key is never opened as a path: '{...}' goes here, while
        // '/keys/sa.json' goes to the next branch.
        if (looksLikeJson(secretPathOrContent)) {
            return ServiceAccountCredentials.fromStream(
                    new ByteArrayInputStream(secretPathOrContent.getBytes(StandardCharsets.UTF_8)),
                    httpTransportFactory);
        }
        // Lower-casing makes the extension test case-insensitive, so 'KEY.JSON' also matches; the
        // path itself is opened unchanged.
        if (secretPathOrContent.toLowerCase().endsWith(".json")) {
            try (InputStream stream = new FileInputStream(secretPathOrContent)) {
                return ServiceAccountCredentials.fromStream(stream, httpTransportFactory);
            }
        }
        if (isP12File(secretPathOrContent)) {
            // try-with-resources closes the file stream once the credentials are read, even when
            // reading fails.
            try (InputStream stream = new FileInputStream(secretPathOrContent)) {
                return GoogleCredentialsTransformations.readServiceAccountCredentialsFromP12(
                        stream, getServiceAccountEmail(), httpTransportFactory);
            }
        }

        throw new IllegalArgumentException(
                "Invalid secret key file path. Only .json and .p12 files are accepted.");
    }

    @Override
    protected String getSensitiveValue() {
        return getAppSecretContent();
    }

    @Override
    protected void setSensitiveValue(String value) {
        setAppSecretContent(value);
    }

    @Override
    public void encryptSensitiveFields(
            PasswordEncryptionService passwordEncryptionService,
            DKUSecretAccessCtx secretAccessCtx) {
        // Paths fail the brace test and are kept as entered, so only inline JSON content is handed
        // to the encryption service.
        if (looksLikeJson(getAppSecretContent())) {
            setAppSecretContent(passwordEncryptionService.encryptIfNotEncryptedOrEmpty(secretAccessCtx, getAppSecretContent()));
        }
    }

    private static boolean looksLikeJson(String value) {
        String trimmed = StringUtils.trimToEmpty(value);
        // A brace is needed at both ends after trimming: '{"type":1}' counts, while '[1]' and
        // 'abc}' do not.
        return trimmed.startsWith("{") && trimmed.endsWith("}");
    }

    private static boolean isP12File(String value) {
        return StringUtils.trimToEmpty(value).toLowerCase().endsWith(".p12");
    }

    public String getAppSecretContent() {
        return appSecretContent;
    }

    public void setAppSecretContent(String appSecretContent) {
        this.appSecretContent = appSecretContent;
    }

    public String getServiceAccountEmail() {
        return serviceAccountEmail;
    }

    public void setServiceAccountEmail(String serviceAccountEmail) {
        this.serviceAccountEmail = serviceAccountEmail;
    }
}
