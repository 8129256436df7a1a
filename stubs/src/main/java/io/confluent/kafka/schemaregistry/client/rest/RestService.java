package io.confluent.kafka.schemaregistry.client.rest;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the schema registry REST client (not served by the registries of this build),
 * with only the members the product calls. It asks the registry's REST API over HTTP for the
 * latest version of a subject; a "basic.auth.user.info" setting ("user:password") is sent as
 * basic authentication.
 */
public class RestService {
    private final String baseUrl;
    private final Map<String, Object> configs = new HashMap<>();
    private final HttpClient http = HttpClient.newHttpClient();

    public RestService(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public void configure(Map<String, ?> configs) {
        this.configs.putAll(configs);
    }

    /** Returns the registry's answer for the latest version of the subject, as JSON. */
    public JSONObject getLatestVersion(String subject) throws IOException {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(baseUrl + "/subjects/"
                + URLEncoder.encode(subject, StandardCharsets.UTF_8) + "/versions/latest"))
                .header("Accept", "application/vnd.schemaregistry.v1+json, application/json");
        Object userInfo = configs.get("basic.auth.user.info");
        if (userInfo != null && !userInfo.toString().isEmpty()) {
            req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(userInfo.toString().getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> resp;
        try {
            resp = http.send(req.GET().build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while querying the schema registry", e);
        }
        if (resp.statusCode() != 200) {
            throw new IOException("Schema registry answered " + resp.statusCode() + " for subject " + subject + ": " + resp.body());
        }
        return new JSONObject(resp.body());
    }
}
