package com.daltetra.dip.security.sso;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user signed in through OpenID for the first time is provisioned by the SSO user supplier */
class OpenIDProvisioningTest {
    static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    static String b64(BigInteger i) {
        byte[] b = i.toByteArray();
        return B64.encodeToString(b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void provisionsTheSignedInUser(@TempDir Path home) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        HttpServer idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String issuer = "http://127.0.0.1:" + idp.getAddress().getPort();
        idp.createContext("/jwks", ex -> {
            byte[] body = ("{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"k1\",\"use\":\"sig\",\"alg\":\"RS256\",\"n\":\"" + b64(pub.getModulus())
                    + "\",\"e\":\"" + b64(pub.getPublicExponent()) + "\"}]}").getBytes();
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // The code sent to the token endpoint is the login state, which the ID token must carry as its nonce.
        idp.createContext("/token", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes());
            String nonce = java.net.URLDecoder.decode(form.replaceAll(".*code=([^&]*).*", "$1"), StandardCharsets.UTF_8);
            long now = System.currentTimeMillis() / 1000;
            String signed = B64.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\"}".getBytes()) + "." + B64.encodeToString(("{\"iss\":\"" + issuer
                    + "\",\"sub\":\"u1\",\"aud\":\"dss\",\"email\":\"jdoe\",\"nonce\":\"" + nonce + "\",\"iat\":" + now + ",\"exp\":" + (now + 300) + "}").getBytes());
            byte[] body;
            try {
                Signature rs256 = Signature.getInstance("SHA256withRSA");
                rs256.initSign(keys.getPrivate());
                rs256.update(signed.getBytes());
                body = ("{\"access_token\":\"at\",\"token_type\":\"Bearer\",\"id_token\":\"" + signed + "." + B64.encodeToString(rs256.sign()) + "\"}").getBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        idp.start();
        try (BackendProcess backend = BackendProcess.start(home, Map.of())) {
            JsonObject gs = JsonParser.parseString(backend.post("api/admin/get-general-settings", "").body()).getAsJsonObject();
            gs.add("ssoSettings", JsonParser.parseString("{\"enabled\":true,\"protocol\":\"OPENID\",\"defaultUserProfile\":\"READER\","
                    + "\"openIDParams\":{\"clientId\":\"dss\",\"clientSecret\":\"x\",\"issuer\":\"" + issuer + "\",\"authorizationEndpoint\":\""
                    + issuer + "/auth\",\"tokenEndpoint\":\"" + issuer + "/token\",\"jwksUri\":\"" + issuer + "/jwks\"}}"));
            assertEquals(200, backend.post("api/admin/save-general-settings", "data=" + enc(gs.toString())).statusCode());

            String dssUrl = enc("http://127.0.0.1:" + backend.port);
            String state = JsonParser.parseString(backend.get("api/get-openid-redirect-url?dssUrl=" + dssUrl).body()).getAsJsonObject().get("state").getAsString();
            var callback = backend.post("api/openid-callback", "code=" + enc(state) + "&dssUrl=" + dssUrl + "&state=" + enc(state));
            assertEquals(201, callback.statusCode(), callback.body());
            backend.post("api/login", "login=admin&password=admin");
            String users = backend.post("api/admin/users/list", "").body();
            assertTrue(users.contains("\"login\":\"jdoe\"") && users.contains("LOCAL_NO_AUTH"), users);
        } finally {
            idp.stop(0);
        }
    }
}
