package com.daltetra.dip.recipes.nlp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.llm.online.utils.StreamableQueryProcessor;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LLM recipes (prompt, summarization, user- and model-provided classification) as a user runs them through the public
 * API: created on a dataset of three texts, their output schema applied, then built in a job started with an API key; the
 * job kernel asks the mesh's LLM (the OpenAI-compatible stand-in, which restates the prompt) for each row.
 */
class LLMRecipesTest {
    @TempDir
    static Path data;
    static String key;

    @BeforeAll
    static void project() throws Exception {
        Files.writeString(data.resolve("docs.csv"), "text\nalpha\nbeta\ngamma\n");
        key = SharedBackend.projectWithCsvDataset("LLMR", "docs", data, "[{\"name\":\"text\",\"type\":\"string\"}]");
    }

    static HttpResponse<String> ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return r;
    }

    /** Creates the recipe from docs to a new dataset, applies the output schema that the recipe computes, builds it and gives its rows, sorted */
    static String build(String type, String output, String payload) throws Exception {
        String recipe = "projects/" + key + "/recipes/" + output;
        ok(SharedBackend.publicApi("POST", "projects/" + key + "/recipes/", "{\"recipePrototype\":{\"projectKey\":\"" + key + "\",\"type\":\"" + type + "\",\"name\":\""
                + output + "\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"docs\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + output + "\"}]}}},"
                + "\"creationSettings\":{\"createOutputDataset\":true,\"outputDatasetSettings\":{\"connectionId\":\"filesystem_managed\",\"formatOptionId\":\"csv\"},"
                + "\"initialPayload\":" + payload + "}}"));
        JsonObject update = JsonParser.parseString(ok(SharedBackend.publicApi("GET", recipe + "/schema-update", null)).body()).getAsJsonObject()
                .getAsJsonArray("computables").get(0).getAsJsonObject();
        ok(SharedBackend.publicApi("POST", recipe + "/actions/updateOutputSchema", "{\"computableType\":\"DATASET\",\"computableId\":\"" + output + "\",\"newSchema\":"
                + update.get("newSchema") + "}"));
        String id = JsonParser.parseString(ok(SharedBackend.publicApi("POST", "projects/" + key + "/jobs/", "{\"outputs\":[{\"id\":\"" + output + "\",\"type\":\"DATASET\"}]}"))
                .body()).getAsJsonObject().get("id").getAsString();
        String state = "";
        long deadline = System.currentTimeMillis() + 300_000;
        while (!state.equals("DONE") && !state.equals("FAILED") && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            state = JsonParser.parseString(ok(SharedBackend.publicApi("GET", "projects/" + key + "/jobs/" + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20") + "/", null))
                    .body()).getAsJsonObject().getAsJsonObject("baseStatus").get("state").getAsString();
        }
        assertEquals("DONE", state, id);
        // the rows come back in the order in which the LLM answered
        String[] rows = ok(SharedBackend.publicApi("GET", "projects/" + key + "/datasets/" + output + "/data/?format=tsv-excel-header", null)).body().split("\n");
        Arrays.sort(rows, 1, rows.length);
        return String.join("\n", rows);
    }

    static String prompt(String llmId) {
        return "{\"llmId\":\"" + llmId + "\",\"prompt\":{\"promptMode\":\"PROMPT_TEMPLATE_TEXT\",\"promptTemplateQueriesSource\":\"DATASET\","
                + "\"textPromptTemplate\":\"Give a title for: {{text}}\",\"textPromptTemplateInputs\":[{\"name\":\"text\",\"datasetColumnName\":\"text\"}]}}";
    }

    @Test
    void thePromptRecipeExpandsEachRowIntoItsTemplate() throws Exception {
        assertEquals("text\tllm_output\tllm_validation_status\tllm_raw_response\tllm_error_message\nalpha\tYou said: Give a title for: alpha\t\t\t\n"
                + "beta\tYou said: Give a title for: beta\t\t\t\ngamma\tYou said: Give a title for: gamma\t\t\t", build("prompt", "titles", prompt("openai:stub:chat")));
    }

    @Test
    void thePromptRecipeWritesEachRowsLLMErrorInItsErrorColumn() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String connection = "{\"name\":\"down\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"k\",\"customURL\":\"http://127.0.0.1:" + closed
                + "/v1\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\"}]}}";
        ok(SharedBackend.get().post("api/admin/connections/save", "data=" + URLEncoder.encode(connection, StandardCharsets.UTF_8)));
        String error = "Connect to 127.0.0.1:" + closed + " [/127.0.0.1] failed: Connection refused";
        assertEquals("text\tllm_output\tllm_validation_status\tllm_raw_response\tllm_error_message\nalpha\t\t\t\t" + error + "\nbeta\t\t\t\t" + error
                + "\ngamma\t\t\t\t" + error, build("prompt", "untitled", prompt("openai:down:chat")));
    }

    @Test
    void theSummarizationRecipeSummarizesEachRow() throws Exception {
        assertEquals("text\tsummary\tllm_error_message\nalpha\tYou said: text to summarize: alpha\t\nbeta\tYou said: text to summarize: beta\t\n"
                + "gamma\tYou said: text to summarize: gamma\t", build("nlp_llm_summarization", "summaries", "{\"llmId\":\"openai:stub:chat\",\"inputColumn\":\"text\"}"));
    }

    @Test
    void theUserProvidedClassificationTakesTheClassThatTheAnswerNames() throws Exception {
        // the stand-in's answer restates the row's text: a class is named by that answer (in any case), else the answer is kept raw
        assertEquals("text\tprediction\tllm_raw_response\tllm_error_message\nalpha\t\tYou said: text to classify: alpha\t\n"
                + "beta\tYOU SAID: TEXT TO CLASSIFY: BETA\t\t\ngamma\t\tYou said: text to classify: gamma\t", build("nlp_llm_user_provided_classification", "classes",
                "{\"llmId\":\"openai:stub:chat\",\"inputColumn\":\"text\",\"possibleClasses\":[{\"name\":\"YOU SAID: TEXT TO CLASSIFY: BETA\"},{\"name\":\"other\"}]}"));
    }

    @Test
    void theModelProvidedClassificationWritesTheAnswerAsThePrediction() throws Exception {
        assertEquals("text\tprediction\tprediction_score\tllm_raw_response\tllm_error_message\nalpha\tYou said: text to classify: alpha\t\t\t\n"
                + "beta\tYou said: text to classify: beta\t\t\t\ngamma\tYou said: text to classify: gamma\t\t\t", build("nlp_llm_model_provided_classification",
                "sentiments", "{\"llmId\":\"openai:stub:chat\",\"inputColumn\":\"text\"}"));
    }

    @Test
    void theStreamOfResponsesEndsAfterTheLastResponse() throws Exception {
        // the recipes read the LLM's answers from this stream until its end; the feed of rows may end while the last answer is
        // being queued, and that answer still comes before the end
        CompletableFuture<String> answer = new CompletableFuture<>();
        StreamableQueryProcessor<String, String, String> stream = new StreamableQueryProcessor<>(query -> answer, 4, 4);
        stream.submit("q", r -> {
            stream.done();
            return "response " + r;
        });
        answer.complete("a");
        assertEquals(Optional.of("response a"), stream.fetchNextResponse());
        assertEquals(Optional.empty(), stream.fetchNextResponse());
    }
}
