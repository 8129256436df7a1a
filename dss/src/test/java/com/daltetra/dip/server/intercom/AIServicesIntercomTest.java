/*
 * Starts a throwaway HTTP server on a free local port to stand in for the AI server. It then
 * points the shared backend at that server through dip.properties and the general settings, and
 * waits until the backend reports the new endpoint. Next it posts a multipart speech file to the
 * backend's intercom and checks the JSON the backend relays. The stub answers the content of the
 * part named file as the text, so the final assertion shows the file's bytes went through. The
 * finally block puts back the original properties file and settings and stops the stub, because
 * other tests share the backend.
 */
package com.daltetra.dip.server.intercom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The stories' speech to text: the recorded file is sent to the AI server (the setting dku.dada.defaultEndpoint points
 * it at a server of the test, which answers the text of the file it receives) and its text comes back.
 */
class AIServicesIntercomTest {
    @Test
    void speechIsSentToTheAIServerAndItsTextAnswered() throws Exception {
        BackendProcess dss = SharedBackend.get();
        // Port 0 lets the operating system pick a free port, which is read back later through
        // getAddress.
        HttpServer ai = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ai.createContext("/speech2text", exchange -> {
            // ISO-8859-1 maps each byte to exactly one char, so splitting and taking substrings
            // keep the file's bytes unchanged.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Drops everything up to and including boundary= in the Content-Type header, which
            // leaves just the boundary token.
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            String text = "";
            for (String part : body.split("--" + boundary)) {
                // The part's content starts after the blank line that ends its headers (CRLF CRLF,
                // hence +4) and stops before the CRLF that precedes the next delimiter (hence
                // length minus 2). For the request below this yields turn the chart blue.
                if (part.contains("name=\"file\"")) text = part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("ok", true);
            answer.addProperty("text", text);
            answer.addProperty("request_id", "req-1");
            byte[] out = answer.toString().getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        ai.start();
        Path properties = dss.dipHome.resolve("config/dip.properties");
        // Both the properties file and the settings are captured before any change, so finally can
        // restore them even if an assertion fails.
        String initialProperties = Files.readString(properties);
        String initialSettings = dss.post("api/admin/get-general-settings", "").body();
        try {
            Files.writeString(properties, initialProperties + "\ndku.dada.defaultEndpoint=http://127.0.0.1:" + ai.getAddress().getPort() + "\n");
            JsonObject settings = JsonParser.parseString(initialSettings).getAsJsonObject();
            settings.getAsJsonObject("aiDrivenAnalyticsSettings").addProperty("enabled", true);
            settings.getAsJsonObject("aiDrivenAnalyticsSettings").addProperty("daltetraAIServicesTermsOfUseAccepted", true);
            settings.getAsJsonObject("daltetraStoriesSettings").addProperty("enabled", true);
            assertEquals(200, dss.post("api/admin/save-general-settings", "data=" + URLEncoder.encode(settings.toString(), StandardCharsets.UTF_8)).statusCode());
            // the backend reads dip.properties again once it sees it changed
            String local = "127.0.0.1:" + ai.getAddress().getPort();
            // Polls the text2story route every half second for up to 60 seconds, until its body
            // contains the stub's host and port.
            long deadline = System.currentTimeMillis() + 60_000;
            String endpoint;
            while (!(endpoint = intercom("text2story", null).body()).contains(local) && System.currentTimeMillis() < deadline) Thread.sleep(500);
            assertTrue(endpoint.contains(local), "the local AI server's endpoint was never seen: " + endpoint);

            String boundary = "b0undary";
            String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"speech.webm\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\nturn the chart blue\r\n--" + boundary + "--\r\n";
            HttpResponse<String> answer = intercom("speech2text", HttpRequest.newBuilder().header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofString(multipart)));
            assertEquals(200, answer.statusCode(), answer.body());
            // The stub sent request_id, but the backend's answer carries requestId. The backend
            // therefore rebuilds the JSON instead of passing it through unchanged.
            assertEquals("{\"ok\":true,\"text\":\"turn the chart blue\",\"requestId\":\"req-1\"}", answer.body());
        } finally {
            Files.writeString(properties, initialProperties);
            dss.post("api/admin/save-general-settings", "data=" + URLEncoder.encode(initialSettings, StandardCharsets.UTF_8));
            ai.stop(0);
        }
    }

    /** A call of the ticket intercom with the shared global key; a GET when request is null */
    private static HttpResponse<String> intercom(String route, HttpRequest.Builder request) throws Exception {
        BackendProcess dss = SharedBackend.get();
        HttpRequest.Builder builder = request == null ? HttpRequest.newBuilder() : request;
        // Basic authentication uses the API key as the user name and an empty password, which is
        // why a colon is appended before encoding.
        return dss.send(builder.uri(dss.uri("api/tintercom/aiservices/" + route))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((SharedBackend.apiKey() + ":").getBytes(StandardCharsets.UTF_8))));
    }
}
