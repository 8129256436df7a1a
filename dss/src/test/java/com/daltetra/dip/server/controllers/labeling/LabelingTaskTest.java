/*
 * Runs one labeling task end to end against a backend started inside the test: a second
 * administrator is added through the command-line tool, a two-record dataset is labeled, and the
 * task's stats are checked after each step. Two HTTP clients keep separate sessions, the backend's
 * own for admin and a new one logged in as bob, so each answer is saved under its own user. The
 * order matters: the record must reach READY_FOR_REVIEW from two answers before it is resolved and
 * the per-annotator accuracy is read.
 */
package com.daltetra.dip.server.controllers.labeling;

import com.daltetra.dip.shaker.server.controllers.ShakerSampleTest;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A labeling task on a dataset, answered by two users, reviewed, with its status (backend as the README starts it) */
class LabelingTaskTest {
    /**
     * Builds a URL-encoded form body from key, value pairs; an odd count throws when the last
     * value is read.
     */
    static String form(String... kv) {
        StringBuilder f = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            f.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return f.toString();
    }

    /**
     * Returns only the record counts per status, such as READY_FOR_REVIEW or REVIEWED, keyed by
     * status name; the project is always P1.
     */
    static JsonObject stats(BackendProcess backend, String taskId) throws Exception {
        HttpResponse<String> r = backend.get("api/labelingtasks/get-stats?projectKey=P1&labelingTaskId=" + taskId);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("globalRecordsStat").getAsJsonObject("perRecordStatusCount");
    }

    /**
     * Posts with the client given instead of the backend's, so the request carries that client's
     * session cookie and the answer is made as its user.
     */
    static JsonObject post(HttpClient client, BackendProcess backend, String path, String... kv) throws Exception {
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(backend.uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form(kv))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    @Test
    void twoAnswersAreReviewed(@TempDir Path tmp) throws Exception {
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        String install = root.resolve("003_com/src/main").toString();
        // Try-with-resources closes the backend when the test ends, even on failure.
        try (BackendProcess backend = BackendProcess.start(tmp.resolve("home"), Map.of("DKUFEKBIN", install + "/bin/fek",
                "CLASSPATH", System.getProperty("java.class.path")))) {
            // The CLI runs in a child JVM pointed at the backend's home, install and port, and
            // adds bob to the administrators group; its output becomes the failure message if it
            // exits with a nonzero code.
            ChildJvm add = ChildJvm.run(null, Map.of("DIP_HOME", backend.dipHome.toString(), "DKUINSTALLDIR", install,
                    "DKU_BACKEND_PORT", Integer.toString(backend.port)), 120,
                    "com.daltetra.dip.cli.DKU", "add-user", "-password", "bobpw2", "-group", "administrators", "bob");
            assertEquals(0, add.process.exitValue(), add.output());
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            ShakerSampleTest.csvDataset(backend, tmp, "reviews", "id,text\n1,great\n2,awful\n");
            HttpClient admin = backend.client;
            // With minNbAnnotatorsPerRecord at 2, one answer alone does not make a record ready
            // for review; the text column is what gets labeled.
            String taskId = post(admin, backend, "api/labelingtasks/save", "labelingTask", "{\"projectKey\":\"P1\",\"name\":\"t\","
                    + "\"type\":\"TEXT_CLASSIFICATION\",\"dataColumn\":\"text\",\"minNbAnnotatorsPerRecord\":2,"
                    + "\"classes\":[{\"key\":\"pos\"},{\"key\":\"neg\"}],\"inputs\":{\"metadata\":{\"items\":[{\"ref\":\"reviews\"}]}}}")
                    .get("id").getAsString();
            // The record handed out to admin here is the one both users answer.
            String recordId = post(admin, backend, "api/labelingtasks/get-next-record-to-annotate", "projectKey", "P1", "labelingTaskId", taskId)
                    .getAsJsonObject("record").get("id").getAsString();
            // The %s stands for the category and is filled in by formatted for each answer.
            String answer = "{\"projectKey\":\"P1\",\"labelingTaskId\":\"" + taskId + "\",\"recordId\":\"" + recordId
                    + "\",\"label\":{\"type\":\"CLASSIFICATION\",\"annotations\":[{\"category\":\"%s\"}]}}";

            // A cookie manager of its own keeps bob's login apart from admin's session.
            HttpClient bob = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            assertEquals(200, bob.send(HttpRequest.newBuilder(backend.uri("api/login")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("login=bob&password=bobpw2")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            assertEquals("admin", post(admin, backend, "api/labelinganswers/save", "projectKey", "P1", "labelingAnswer", answer.formatted("pos")).get("annotatorId").getAsString());
            assertEquals("bob", post(bob, backend, "api/labelinganswers/save", "projectKey", "P1", "labelingAnswer", answer.formatted("neg")).get("annotatorId").getAsString());

            // Two answers that disagree, pos and neg, leave the record ready for review.
            assertEquals(1, stats(backend, taskId).get("READY_FOR_REVIEW").getAsInt());

            // Resolving with neg sets the reviewed label, which matches bob's answer and not
            // admin's.
            post(admin, backend, "api/labelingtasks/resolve-record", "projectKey", "P1", "labelingTaskId", taskId, "labelingAnswer", answer.formatted("neg"));
            assertEquals(1, stats(backend, taskId).get("REVIEWED").getAsInt());
            HttpResponse<String> all = backend.get("api/labelingtasks/get-stats?projectKey=P1&labelingTaskId=" + taskId);
            JsonObject perAnnotator = JsonParser.parseString(all.body()).getAsJsonObject().getAsJsonObject("perAnnotatorRecordsStats");
            // Accuracy is measured against the reviewed label: bob answered neg, right 1 time out
            // of 1, and admin answered pos, right 0 times out of 1.
            assertEquals(1.0, perAnnotator.getAsJsonObject("bob").getAsJsonObject("metrics").get("accuracy").getAsDouble());
            assertEquals(0.0, perAnnotator.getAsJsonObject("admin").getAsJsonObject("metrics").get("accuracy").getAsDouble());
        }
    }
}
