/*
 * Builds and checks HMAC-SHA256 signatures for trial-token requests keyed by an instance id. A
 * signing key is derived by HMACing the service name with a fixed prefix plus the instance id. The
 * string to sign joins the version tag, the millisecond date, the payload JSON and a fixed method
 * and path, one per line, and is HMACed with that key and hex-encoded. buildRequest stamps the
 * current time and signature on a TrialTokenRequest, and verifyRequest rebuilds the same signature
 * from the request's own date and payload, throwing "denied" on any mismatch.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class TrialTokenRequestUtils {
    private static Logger logger = Logger.getLogger("dku.saas.trial");

    /**
     * Wire form of a signed request; the signature covers date and payload, so changing either
     * after buildRequest makes verification fail.
     */
    public static class TrialTokenRequest {
        String version;
        long date;
        public JsonObject payload;
        String signature;
    }
    private static final String DKU1_HMAC_SHA256 = "DKU1-HMAC-SHA256" ;
    private static final String URL_PATH = "/api/comm/managed/instance/flex-user-token";
    private static final String SERVICE = "licenseserver";
    /**
     * Compared against a difference in milliseconds, so the allowed skew is 30,000,000 ms, about 8
     * hours 20 minutes, in either direction.
     */
    private static final long MAX_TIME_DRIFT = (long)(30.0 * 1000.0 * 1000.0);


    /**
     * Any JCA failure, such as a missing algorithm or an unusable key, is rethrown unchecked as
     * "internal error".
     */
    private static byte[] hmacSHA256(String data, byte[] key) {
        try  {
            String algorithm = "HmacSHA256";

            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes("UTF-8"));
        }catch (Exception e) {
            throw new RuntimeException("internal error", e);
        }
    }

    private static String computeStringToSign(JsonObject payload, long date) {

        // Both sides must serialize the payload identically through JSON.json; any change in field
        // order or spacing changes the signature.
        return DKU1_HMAC_SHA256 + "\n"
            + date + "\n"
            + JSON.json(payload) + "\n"
            + "GET" + " " + URL_PATH;
    }

    private static byte[] computeSigningKey(String token) {
        // The key bytes are the UTF-8 of the fixed prefix followed by the id, and they HMAC the
        // constant service name, so a given id always yields the same signing key.
        byte[] kSecret = ("DKU1" + token).getBytes(StandardCharsets.UTF_8);
        byte[] signingKey = hmacSHA256(SERVICE, kSecret);
        return signingKey;
    }

    private static String sign(String stringToSign, byte[] signingKey) {
        return Hex.encodeHexString(hmacSHA256(stringToSign, signingKey));
    }

    public static TrialTokenRequest buildRequest(JsonObject payload, String instanceId) {
        // The one timestamp goes into both the signed string and req.date, which verifyRequest
        // needs to rebuild that string.
        long now = System.currentTimeMillis();

        String stringToSign = computeStringToSign(payload, now);
        byte[] signingKey = computeSigningKey(instanceId);
        String signature = sign(stringToSign, signingKey);

        TrialTokenRequest req = new TrialTokenRequest();
        req.version = DKU1_HMAC_SHA256;
        req.date = now;
        req.payload = payload;
        req.signature = signature;
        return req;
    }

    public static void verifyRequest(TrialTokenRequest request, String expectedInstanceId) {
        long serverNow = System.currentTimeMillis();
        // Date and version are checked before the signature; all three failures throw the same
        // "denied" message.
        if (Math.abs(serverNow - request.date) > MAX_TIME_DRIFT) {
            throw new RuntimeException("denied");
        }

        if (! DKU1_HMAC_SHA256.equals(request.version)) {
            throw new RuntimeException("denied");
        }

        String stringToSign = computeStringToSign(request.payload, request.date);
        logger.info("String to sign:" + stringToSign);
        byte[] signingKey = computeSigningKey(expectedInstanceId);
        String signature = sign(stringToSign, signingKey);
        // Hex.encodeHexString yields lowercase, so a signature only matches if it was sent as
        // lowercase hex.
        if (! signature.equals(request.signature)) {
            throw new RuntimeException("denied");
        }
    }



}
