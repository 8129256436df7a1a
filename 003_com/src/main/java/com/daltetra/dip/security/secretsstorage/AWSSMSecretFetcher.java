/*
 * Reads key material from AWS Secrets Manager through the SecretsFetcher contract. init parses the
 * JSON parameters into Settings and builds one SecretsManagerClient through the Spring-managed
 * AWSClientBrokerService. fetchSecretBytes then reuses that client and those settings for every
 * lookup, so init must run first. The secret's bytes are extracted according to the configured
 * SecretFormat.
 */
package com.daltetra.dip.security.secretsstorage;

import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import com.google.gson.JsonObject;

import org.apache.commons.net.util.Base64;

/**
 * Fetches secret keys from AWS Secrets Manager.
 */
public class AWSSMSecretFetcher implements SecretsFetcher {

    enum SecretFormat {
        B64_STRING, // The secret is stored as a string but needs base64 decoding
        RAW_BYTES, // The secret is stored as a byte array, no need to decode
        B64_JSON_KEY // The secret is part of a json object based on a given jsonKey and needs base64
                     // decoding
    }

    /**
     * Field initializers give the defaults B64_JSON_KEY and key "dss-key"; the parsed fetcher
     * parameters supply the actual values.
     */
    static class Settings {
        SecretFormat secretFormat = SecretFormat.B64_JSON_KEY;
        String jsonKey = "dss-key";
    }

    private SecretsManagerClient client; // Reuse client to make repeated calls
    private Settings settings;

    @Override
    public void init(String fetcherParams) throws Exception {
        settings = JSON.parse(fetcherParams, Settings.class);

        // The broker bean is registered and autowired only if the Spring context lacks it, so a
        // repeated init reuses the existing bean instead of registering it twice.
        if (!SpringUtils.getInstance().hasBean(AWSClientBrokerService.class)) {
            logger.info("Registering AWSClientBrokerService");
            SpringUtils.getInstance().registerAndAutowire(AWSClientBrokerService.class);
        }
        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
        long before = System.currentTimeMillis();
        client = awsClientBrokerService.createSecretsManagerClient();
        long clientInitialized = System.currentTimeMillis();
        logger.infoV("clientInitTime=%s", clientInitialized - before);
    }

    @Override
    public byte[] fetchSecretBytes(String secretName) {

        final GetSecretValueRequest gsvr = GetSecretValueRequest.builder().secretId(secretName).build();

        logger.info("Fetching secret value from ASM for secretId:" + gsvr.secretId() + " with format: "
                + settings.secretFormat);
        long before = System.currentTimeMillis();
        final GetSecretValueResponse result = client.getSecretValue(gsvr);
        long after = System.currentTimeMillis();
        logger.infoV("Acquired secret value secretAcquireTime=%s", after - before);

        // B64_JSON_KEY and B64_STRING read the text form of the secret, while RAW_BYTES reads its
        // binary form.
        switch (settings.secretFormat) {
        case B64_JSON_KEY:
            String secretString = result.secretString();
            JsonObject secretObj = JSON.parse(secretString, JsonObject.class);

            // For a secret string such as {"dss-key": "<base64>"}, the value under jsonKey is
            // base64-decoded; an absent key fails with IllegalArgumentException rather than
            // returning empty bytes.
            if (!secretObj.has(settings.jsonKey)) {
                throw new IllegalArgumentException("Missing " + settings.jsonKey + " key in secret");
            }
            return Base64.decodeBase64(secretObj.get(settings.jsonKey).getAsString());

        case B64_STRING:
            return Base64.decodeBase64(result.secretString());

        case RAW_BYTES:
            return result.secretBinary().asByteArray();
        default:
            throw new Error("unreachable");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.encryption.awssecretsmanager");

}
