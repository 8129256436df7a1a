/*
 * Runs a backend through BackendProcess and checks notifications per user over HTTP. Each user
 * gets a separate HttpClient whose CookieManager keeps that user's login session, while calls
 * through dss.post act as admin, the author both tests assert. The first test follows a mention, a
 * reply and an acknowledge; the second waits for a mention in a commit message; the third checks
 * escaping in a formatter without any backend.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.server.notifications.NoLinkMarkupFormatter;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Persistent notifications made by a discussion: a mention and a reply are stored for the other user, listed, then marked read;
 * and by a commit whose message mentions a user.
 */
class PersistentNotificationsControllerTest {
    @TempDir
    Path tmp;

    @Test
    void mentionAndReplyNotifyTheOtherUserUntilAcknowledged() throws Exception {
        // Each test starts its own backend on a home inside the temporary dir, and the
        // try-with-resources block closes it at the end.
        try (BackendProcess dss = BackendProcess.start(tmp.resolve("home"), Map.of())) {
            assertEquals(200, dss.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            // A global admin key supplies the Basic auth for the public users endpoint, which
            // answers 201 on creating carol.
            String key = JsonParser.parseString(dss.post("api/admin/publicapi/create-global-key",
                    "key=" + enc("{\"label\":\"ops\",\"globalPermissions\":{\"admin\":true}}")).body()).getAsJsonObject().get("key").getAsString();
            HttpResponse<String> created = dss.send(HttpRequest.newBuilder(dss.uri("publicapi/admin/users"))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"login\":\"carol\",\"password\":\"carol-pw1\","
                            + "\"displayName\":\"Carol\",\"sourceType\":\"LOCAL\",\"userProfile\":\"DATA_SCIENTIST\",\"groups\":[\"administrators\"]}")));
            assertEquals(201, created.statusCode(), created.body());
            // Carol's own client and cookie store keep her session apart from the admin one used
            // through dss.
            HttpClient carol = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            assertEquals(200, post(dss, carol, "api/login", "login=carol&password=carol-pw1").statusCode());

            // Admin opens a discussion on project P1 whose first reply mentions @carol; its id is
            // needed for carol's reply below.
            String discussion = JsonParser.parseString(dss.post("api/discussions/create", "projectKey=P1&objectType=PROJECT&objectId=P1&topic=Data"
                    + "&reply=" + enc("Hello @carol, please check")).body()).getAsJsonObject().get("id").getAsString();
            // Carol has exactly one unread notification, the mention, with admin as author.
            JsonObject mentions = json(post(dss, carol, "api/notifications/get", ""));
            assertEquals(1, mentions.get("totalUnread").getAsInt());
            JsonObject mention = mentions.getAsJsonArray("notifications").get(0).getAsJsonObject();
            assertEquals("discussion-mention", mention.get("evtType").getAsString());
            assertEquals("admin", mention.getAsJsonObject("evt").get("author").getAsString());

            // Carol replies in the same discussion with an empty replyId. Admin's newest
            // notification is then a discussion-reply naming carol as user.
            assertEquals(200, post(dss, carol, "api/discussions/reply", "projectKey=P1&objectType=PROJECT&objectId=P1&discussionId=" + discussion
                    + "&replyId=&content=" + enc("Checked")).statusCode());
            JsonObject reply = json(dss.post("api/notifications/get", "")).getAsJsonArray("notifications").get(0).getAsJsonObject();
            assertEquals("discussion-reply", reply.get("evtType").getAsString());
            assertEquals("carol", reply.getAsJsonObject("evt").get("user").getAsString());

            // Before the acknowledge, carol's count is still the single mention.
            assertEquals(1, json(post(dss, carol, "api/notifications/count", "")).get("totalUnread").getAsInt());
            // Acknowledging marks carol's notifications read: her mention stays listed with unread
            // false and her count drops to 0. Admin's unread count stays above 0, so the
            // acknowledge applies per user.
            assertEquals(200, post(dss, carol, "api/notifications/acknowledge", "").statusCode());
            assertFalse(json(post(dss, carol, "api/notifications/get", "")).getAsJsonArray("notifications").get(0).getAsJsonObject().get("unread").getAsBoolean());
            assertEquals(0, json(post(dss, carol, "api/notifications/count", "")).get("totalUnread").getAsInt());
            assertTrue(json(dss.post("api/notifications/count", "")).get("totalUnread").getAsInt() > 0);
        }
    }

    @Test
    void commitMentioningAUserNotifiesThem() throws Exception {
        try (BackendProcess dss = BackendProcess.start(tmp.resolve("home"), Map.of())) {
            // Here the user is created through the internal admin endpoint, with the JSON in a
            // form field, which answers 200 rather than 201.
            HttpResponse<String> created = dss.post("api/admin/users/create", "user=" + enc("{\"login\":\"dave\",\"password\":\"dave-pw1\","
                    + "\"displayName\":\"Dave\",\"sourceType\":\"LOCAL\",\"userProfile\":\"DATA_SCIENTIST\",\"groups\":[\"administrators\"]}"));
            assertEquals(200, created.statusCode(), created.body());
            HttpClient dave = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            assertEquals(200, post(dss, dave, "api/login", "login=dave&password=dave-pw1").statusCode());
            // the project's creation is committed with its name in the message
            assertEquals(200, dss.post("api/projects/create", "projectKey=P1&name=" + enc("Sales for @dave")).statusCode());

            // The commit mention may not be present at once, so the list is polled every 500 ms
            // for up to 120 s until it is non-empty.
            long deadline = System.currentTimeMillis() + 120_000;
            JsonObject notifications = json(post(dss, dave, "api/notifications/get", ""));
            while (notifications.getAsJsonArray("notifications").isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                notifications = json(post(dss, dave, "api/notifications/get", ""));
            }
            assertFalse(notifications.getAsJsonArray("notifications").isEmpty(), "no notification for dave: " + notifications);
            // The first notification must be a commit-mention by admin whose message carries the
            // project name with @dave.
            JsonObject mention = notifications.getAsJsonArray("notifications").get(0).getAsJsonObject();
            assertEquals("commit-mention", mention.get("evtType").getAsString(), notifications.toString());
            assertEquals("admin", mention.getAsJsonObject("evt").get("author").getAsString());
            assertTrue(mention.getAsJsonObject("evt").get("message").getAsString().contains("Sales for @dave"), notifications.toString());
        }
    }

    @Test
    void flowZoneNameIsEscapedInAnHtmlNotification() {
        // a flow zone has no page: its name is written as text, escaped like every other label
        assertEquals("Sales &amp; Marketing", new NoLinkMarkupFormatter(Markup.HTML, List.of())
                .dssObject(ITaggingService.TaggableType.FLOW_ZONE, "P1", "z1", "Sales & Marketing"));
    }

    /**
     * Form POST through the given client with no Authorization header, so the client's session
     * cookie decides which user acts.
     */
    private static HttpResponse<String> post(BackendProcess dss, HttpClient client, String path, String form) throws Exception {
        return client.send(HttpRequest.newBuilder(dss.uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Asserts status 200, using the body as the failure message, and parses the body as a JSON
     * object.
     */
    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * URL-encodes a value in UTF-8 for use in a form body.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
