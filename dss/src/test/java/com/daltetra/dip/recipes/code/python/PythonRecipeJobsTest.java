/*
 * Drives one shared backend through its public API. The @BeforeAll step writes a CSV into a
 * class-wide temporary directory, gets a project with a sales dataset on it, and adds two Python
 * recipes that write to new managed datasets. The tests then build those datasets and check the
 * job's state, its failure or the written rows. The plugin and notebook tests first install a
 * plugin, or create a notebook and a scenario, in the same project. State passes between tests
 * through the static key and the backend, so the recipes made in flow must exist before any build.
 */
package com.daltetra.dip.recipes.code.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Python recipes (a project's and a plugin's) run by the job kernel through the exec wrapper, their recipe API (the plain
 * stand-in of the product's Python runtime) reading and writing datasets through the kernel's tintercom routes; and a
 * notebook exported to HTML by a scenario's step through Debian's nbconvert. The jobs are started with an API key: a
 * signed-in user's job stops at the licence check when the recipe saves its output's schema.
 */
class PythonRecipeJobsTest {
    @TempDir
    static Path data;
    /**
     * The project key returned for the test project, which goes into every API path.
     */
    static String key;

    @BeforeAll
    static void flow() throws Exception {
        // Totals are qty * price: 3 * 1.5 = 4.5 for north and 5 * 2.0 = 10.0 for south.
        Files.writeString(data.resolve("sales.csv"), "region,qty,price\nnorth,3,1.5\nsouth,5,2.0\n");
        key = SharedBackend.projectWithCsvDataset("PY", "sales", data,
                "[{\"name\":\"region\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"bigint\"},{\"name\":\"price\",\"type\":\"double\"}]");
        // The recipe reads sales row by row and writes each row back with an added total column.
        recipe("python", "totals", "main", "main", "{}", "import daltetra\nrows = daltetra.Dataset(\"sales\").iter_rows()\n"
                + "daltetra.Dataset(\"totals\").write_with_schema([dict(r, total=r[\"qty\"] * r[\"price\"]) for r in rows])\n");
        // Raises at once, so the build of broken must fail with this error.
        recipe("python", "broken", "main", "main", "{}", "raise ValueError(\"no such region\")\n");
    }

    /**
     * Fails with the body as the message on any status other than 200; otherwise it returns the
     * response for chaining.
     */
    static HttpResponse<String> ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return r;
    }

    /** A recipe from sales to a new managed dataset */
    static void recipe(String type, String output, String inputRole, String outputRole, String params, String script) throws Exception {
        // The output dataset is created first (managed, tab-separated, under the path key/output)
        // so that the recipe can name it as its output.
        ok(SharedBackend.publicApi("POST", "projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"" + output + "\",\"type\":\"Filesystem\","
                + "\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"" + key + "/" + output + "\"},\"formatType\":\"csv\","
                + "\"formatParams\":{\"style\":\"unix\",\"separator\":\"\\t\",\"charset\":\"utf8\"}}"));
        // The recipe is named compute_ plus the output name, with sales as its only input under
        // the given role.
        JsonObject prototype = JsonParser.parseString("{\"type\":\"" + type + "\",\"projectKey\":\"" + key + "\",\"name\":\"compute_" + output + "\",\"params\":" + params
                + ",\"inputs\":{\"" + inputRole + "\":{\"items\":[{\"ref\":\"sales\"}]}},\"outputs\":{\"" + outputRole + "\":{\"items\":[{\"ref\":\"" + output + "\"}]}}}")
                .getAsJsonObject();
        JsonObject creation = new JsonObject();
        creation.add("recipePrototype", prototype);
        JsonObject settings = new JsonObject();
        // A plugin recipe passes a null script and keeps the code from its plugin.
        if (script != null) settings.addProperty("script", script);
        creation.add("creationSettings", settings);
        ok(SharedBackend.publicApi("POST", "projects/" + key + "/recipes/", creation.toString()));
    }

    /** Builds the dataset in a job started with the API key and gives the job's status once it has ended */
    static JsonObject build(String dataset) throws Exception {
        String id = JsonParser.parseString(ok(SharedBackend.publicApi("POST", "projects/" + key + "/jobs/",
                "{\"outputs\":[{\"id\":\"" + dataset + "\",\"type\":\"DATASET\"}],\"type\":\"NON_RECURSIVE_FORCED_BUILD\"}")).body())
                .getAsJsonObject().get("id").getAsString();
        // Polls once a second for up to 300 seconds.
        long deadline = System.currentTimeMillis() + 300_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            // Spaces in the id are replaced with %20 so it fits in the URL path; no other
            // character is escaped.
            JsonObject job = JsonParser.parseString(ok(SharedBackend.publicApi("GET", "projects/" + key + "/jobs/" + id.replace(" ", "%20") + "/", null)).body())
                    .getAsJsonObject().getAsJsonObject("baseStatus");
            String state = job.get("state").getAsString();
            // Only these three states end the wait; any other state keeps polling.
            if (state.equals("DONE") || state.equals("FAILED") || state.equals("ABORTED")) return job;
        }
        // Reached only once the deadline has passed with the job in none of the three end states.
        throw new AssertionError("job " + id + " did not end");
    }

    static String rows(String dataset) throws Exception {
        // The data comes back as TSV with a header line, the same form the expected strings use.
        return ok(SharedBackend.publicApi("GET", "projects/" + key + "/datasets/" + dataset + "/data/?format=tsv-excel-header", null)).body();
    }

    @Test
    void aPythonRecipeReadsItsInputAndWritesAComputedColumn() throws Exception {
        JsonObject job = build("totals");
        // The message supplier turns the job into text only when the assertion fails.
        assertEquals("DONE", job.get("state").getAsString(), job::toString);
        // The total column holds 4.5 and 10.0, as worked out for the CSV above.
        assertEquals("region\tqty\tprice\ttotal\nnorth\t3\t1.5\t4.5\nsouth\t5\t2.0\t10.0\n", rows("totals"));
    }

    @Test
    void aScriptThatRaisesFailsTheJobWithItsError() throws Exception {
        JsonObject job = build("broken");
        assertEquals("FAILED", job.get("state").getAsString(), job::toString);
        JsonObject failure = job.getAsJsonObject("activities").getAsJsonObject("compute_broken_NP").getAsJsonObject("firstFailure");
        // The job's first failure carries the Python error's message after a prefix, with its type
        // in a separate field.
        assertEquals("Error in Python process: no such region", failure.get("message").getAsString(), job::toString);
        assertEquals("ValueError", failure.get("errorType").getAsString());
    }

    @Test
    void aPluginsPythonRecipeGetsItsRolesAndSettings() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The plugin archive is built in memory: its descriptor, one recipe descriptor with an
        // input role, an output role and a column parameter, and the recipe's code.
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (Map.Entry<String, String> e : Map.of(
                    "plugin.json", "{\"id\":\"python-recipe-test\",\"version\":\"0.0.1\",\"meta\":{\"label\":\"Columns\"}}",
                    "custom-recipes/multiply/recipe.json", "{\"kind\":\"PYTHON\",\"meta\":{\"label\":\"Multiply\"},\"params\":[{\"name\":\"column\",\"type\":\"STRING\"}],"
                            + "\"inputRoles\":[{\"name\":\"input\",\"arity\":\"UNARY\",\"acceptsDataset\":true}],"
                            + "\"outputRoles\":[{\"name\":\"output\",\"arity\":\"UNARY\",\"acceptsDataset\":true}]}",
                    "custom-recipes/multiply/recipe.py", "import daltetra\nfrom daltetra.customrecipe import get_input_names_for_role, get_output_names_for_role, get_recipe_config\n"
                            + "column = get_recipe_config()[\"column\"]\nrows = daltetra.Dataset(get_input_names_for_role(\"input\")[0]).iter_rows()\n"
                            + "daltetra.Dataset(get_output_names_for_role(\"output\")[0]).write_with_schema([dict(r, **{column: r[\"qty\"] * r[\"price\"]}) for r in rows])\n")
                    .entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        // A boundary taken from the clock, used to delimit the multipart body.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A single form part named file holds the zip, and the closing delimiter follows it.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plugin.zip\"\r\nContent-Type: application/zip\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // The zip stream was closed when its try block ended, so the archive's bytes are complete
        // here.
        body.write(zip.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Basic authentication with the API key as the user name and an empty password.
        ok(SharedBackend.get().send(HttpRequest.newBuilder(SharedBackend.get().uri("publicapi/plugins/actions/installFromZip"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((SharedBackend.apiKey() + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))));
        // The recipe type is the plugin recipe's folder name after CustomCode_, and the role names
        // come from its descriptor.
        recipe("CustomCode_multiply", "amounts", "input", "output", "{}", null);
        // the recipe's settings: the column it adds
        String path = "projects/" + key + "/recipes/compute_amounts";
        // The recipe's settings are read, given a customConfig that names the new column, and
        // written back before the build.
        JsonObject settings = JsonParser.parseString(ok(SharedBackend.publicApi("GET", path, null)).body()).getAsJsonObject();
        settings.getAsJsonObject("recipe").getAsJsonObject("params").add("customConfig", JsonParser.parseString("{\"column\":\"amount\"}"));
        ok(SharedBackend.publicApi("PUT", path, settings.toString()));

        JsonObject job = build("amounts");
        assertEquals("DONE", job.get("state").getAsString(), job::toString);
        // The plugin's code adds qty * price under the configured name, amount.
        assertEquals("region\tqty\tprice\tamount\nnorth\t3\t1.5\t4.5\nsouth\t5\t2.0\t10.0\n", rows("amounts"));
    }

    @Test
    void aScenarioStepExportsANotebookToHtml() throws Exception {
        // A notebook with a markdown heading and a code cell whose output, 42, is stored in the
        // notebook.
        ok(SharedBackend.publicApi("POST", "projects/" + key + "/jupyter-notebooks/sales", "{\"metadata\":{\"kernelspec\":{\"name\":\"python3\","
                + "\"display_name\":\"Python 3\",\"language\":\"python\"}},\"nbformat\":4,\"nbformat_minor\":2,\"cells\":["
                + "{\"cell_type\":\"markdown\",\"metadata\":{},\"source\":[\"# Sales by region\"]},"
                + "{\"cell_type\":\"code\",\"metadata\":{},\"execution_count\":1,\"source\":[\"print(6 * 7)\"],"
                + "\"outputs\":[{\"output_type\":\"stream\",\"name\":\"stdout\",\"text\":[\"42\\n\"]}]}]}"));
        // A step-based scenario whose single step exports that notebook; it has no triggers, so it
        // runs only when started below.
        ok(SharedBackend.publicApi("POST", "projects/" + key + "/scenarios/", "{\"id\":\"export\",\"name\":\"export\",\"type\":\"step_based\",\"params\":{\"steps\":["
                + "{\"id\":\"s1\",\"type\":\"create_jupyter_export\",\"params\":{\"notebookId\":\"sales\"}}]},\"triggers\":[]}"));
        ok(SharedBackend.publicApi("POST", "projects/" + key + "/scenarios/export/run", "{}"));
        long deadline = System.currentTimeMillis() + 300_000;
        String runs = "";
        // Polls once a second until a finished run appears or 300 seconds pass; the outcome check
        // then requires SUCCESS in the runs text.
        while (!runs.contains("SCENARIO_DONE") && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            runs = ok(SharedBackend.publicApi("GET", "projects/" + key + "/scenarios/export/get-last-runs", null)).body();
        }
        assertTrue(runs.contains("\"outcome\":\"SUCCESS\""), runs);
        // The last export is read through the backend's api route rather than the public API, by
        // project key and notebook name.
        String html = JsonParser.parseString(ok(SharedBackend.get().get("api/jupyter/export/get-last?projectKey=" + key + "&notebookSmartName=sales")).body())
                .getAsJsonObject().get("html").getAsString();
        assertTrue(html.startsWith("<!DOCTYPE html>"), html);
        // Both the heading and the printed 42 must appear in the HTML.
        assertTrue(html.contains(">Sales by region<a") && html.contains("<pre>42"), html);
    }
}
