/*
 * Builds knowledge banks on the shared backend, one fresh project per test, and checks them
 * through searches, completions, deletes and the server log. datasetKnowledgeBank and the folder
 * test each create an embedding recipe and pass its name to build. build runs a job for the
 * recipe's output, polls it until a final state and returns the bank id. That id then feeds search
 * or a retrieval-augmented LLM. Public API calls go through send, which demands a 200. search uses
 * the signed-in admin's route, and deletes expected to be refused call publicApi directly.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Knowledge banks built by their recipes from a dataset and from a folder of documents, searched, cleared, and a
 * retrieval-augmented LLM answering from one: the embedding, the vector store and the retrieval run in the product's
 * Python processes (the plain stand-in), which ask the LLM mesh for embeddings and completions. The LLM stand-in's
 * embedding is a normalised bag of hashed words: the nearest chunk is the one sharing the query's words. An agent and a
 * retrieval-augmented LLM are each refused by the other's delete.
 */
class KnowledgeBanksTest {
    /**
     * Three rows with a topic and a one-sentence text each, so a bank built from them holds three
     * chunks; searches expect three documents and the clearing log three removed chunks.
     */
    private static final String DOCS = "id,topic,text\n1,cats,Cats sleep most of the day and purr when happy.\n"
            + "2,rockets,Rockets burn liquid fuel to reach orbit around the earth.\n3,bread,Bread dough rises when yeast ferments the flour.\n";

    @Test
    void knowledgeBankBuiltFromADatasetFindsTheChunkSharingTheQueryWords() throws Exception {
        String key = project();
        String kb = datasetKnowledgeBank(key);
        // The query shares words only with the rockets sentence.
        JsonObject found = search(key, kb, "how do rockets reach orbit");
        JsonArray documents = found.getAsJsonObject("output").getAsJsonArray("documents");
        // Every chunk comes back ranked, so the count equals the three rows.
        assertEquals(3, documents.size(), found::toString);
        // The topic metadata is there only because datasetKnowledgeBank set topic as a metadata
        // column.
        assertEquals("rockets", documents.get(0).getAsJsonObject().getAsJsonObject("metadata").get("topic").getAsString(), found::toString);
        assertTrue(documents.get(0).getAsJsonObject().get("text").getAsString().startsWith("Rockets burn liquid fuel"), found::toString);
        JsonArray items = found.getAsJsonArray("sources").get(0).getAsJsonObject().getAsJsonArray("items");
        // The first score must be strictly highest; the two other chunks share no word with the
        // query and may tie, hence greater-or-equal between them.
        assertTrue(score(items, 0) > score(items, 1) && score(items, 1) >= score(items, 2), items::toString);
    }

    @Test
    void retrievalAugmentedLlmAnswersWithTheNearestChunksAsSources() throws Exception {
        String key = project();
        String kb = datasetKnowledgeBank(key);
        // Pairs the built bank with a chat model; the returned id is used below after the
        // retrieval-augmented-llm: prefix.
        String rag = JsonParser.parseString(send("POST", "projects/" + key + "/retrieval-augmented-llms", "{\"name\":\"docs-rag\",\"knowledgeBankRef\":\""
                + kb + "\",\"llmId\":\"openai:stub:chat\"}")).getAsJsonObject().get("id").getAsString();
        String messages = "[{\"role\":\"user\",\"content\":\"Why does bread dough rise?\"}]";
        JsonObject answer = JsonParser.parseString(send("POST", "projects/" + key + "/llms/completions", "{\"llmId\":\"retrieval-augmented-llm:"
                + rag + "\",\"queries\":[{\"messages\":" + messages + "}]}")).getAsJsonObject().getAsJsonArray("responses").get(0).getAsJsonObject();
        // the LLM stand-in restates the user's text; the chunks went to it as the context
        assertEquals("You said: Why does bread dough rise?", answer.get("text").getAsString(), answer::toString);
        // A count above 20 is taken as the sign that the retrieved chunks were sent along with the
        // short question.
        assertTrue(answer.get("promptTokens").getAsInt() > 20, answer::toString);
        JsonArray sources = answer.getAsJsonArray("sources");
        // All three chunks come back as sources, the bread sentence first because it shares the
        // question's words.
        assertEquals(3, sources.size(), answer::toString);
        assertEquals("Bread dough rises when yeast ferments the flour.", sources.get(0).getAsJsonObject().getAsJsonObject("excerpt").get("text").getAsString());

        // The streamed reply arrives as one body of server-sent events, read here as text.
        String streamed = send("POST", "projects/" + key + "/llms/streamed-completion", "{\"llmId\":\"retrieval-augmented-llm:" + rag
                + "\",\"query\":{\"messages\":" + messages + "}}");
        assertTrue(streamed.contains("\"text\":\"You said: Why does bread dough rise?\"") && streamed.contains("event: completion-end"), streamed);
        // The nearest chunk, bread, must appear in the stream before cats.
        assertTrue(streamed.indexOf("Bread dough rises") < streamed.indexOf("Cats sleep"), streamed);
    }

    @Test
    void retrievalAugmentedLlmAndAgentAreEachRefusedByTheOthersDelete() throws Exception {
        String key = project();
        // This bank is never built; only the types of the three objects matter for the deletes.
        String kb = JsonParser.parseString(send("POST", "projects/" + key + "/knowledge-banks/", "{\"name\":\"docs\",\"vectorStoreType\":\"FAISS\","
                + "\"embeddingLLMId\":\"openai:stub:emb\"}")).getAsJsonObject().get("id").getAsString();
        String rag = JsonParser.parseString(send("POST", "projects/" + key + "/retrieval-augmented-llms", "{\"name\":\"docs-rag\",\"knowledgeBankRef\":\""
                + kb + "\",\"llmId\":\"openai:stub:chat\"}")).getAsJsonObject().get("id").getAsString();
        String agent = JsonParser.parseString(send("POST", "projects/" + key + "/agents", "{\"type\":\"TOOLS_USING_AGENT\",\"name\":\"Helper\"}"))
                .getAsJsonObject().get("id").getAsString();
        // Only the refusal message in the body is checked, not the status.
        HttpResponse<String> asAgent = SharedBackend.publicApi("DELETE", "projects/" + key + "/agents/" + rag, null);
        assertTrue(asAgent.body().contains("Not an agent"), () -> asAgent.statusCode() + " " + asAgent.body());
        HttpResponse<String> asRag = SharedBackend.publicApi("DELETE", "projects/" + key + "/retrieval-augmented-llms/" + agent, null);
        assertTrue(asRag.body().contains("Not a retrieval-augmented LLM"), () -> asRag.statusCode() + " " + asRag.body());
        // send demands 200 here, which proves both objects survived the refused deletes.
        send("GET", "projects/" + key + "/retrieval-augmented-llms/" + rag, null);
        send("GET", "projects/" + key + "/agents/" + agent, null);
    }

    @Test
    void knowledgeBankBuiltFromAFolderOfDocumentsFindsTheDocumentSharingTheQueryWords() throws Exception {
        String key = project();
        // The managed folder sits on the folders connection under a path containing the project
        // key.
        String folder = JsonParser.parseString(send("POST", "projects/" + key + "/managedfolders/", "{\"name\":\"notes\",\"type\":\"Filesystem\","
                + "\"params\":{\"connection\":\"filesystem_folders\",\"path\":\"" + key + "/notes\"}}")).getAsJsonObject().get("id").getAsString();
        upload("projects/" + key + "/managedfolders/" + folder + "/contents/tomatoes.txt", "tomatoes.txt",
                "Tomatoes need full sun and regular watering to ripen in summer.\n");
        upload("projects/" + key + "/managedfolders/" + folder + "/contents/volcanoes.md", "volcanoes.md",
                "# Volcanoes\n\nVolcanoes erupt when magma pressure breaks the crust.\n");
        // The embed_documents recipe takes the folder as input and declares notes_kb as its output
        // bank.
        send("POST", "projects/" + key + "/recipes/", "{\"recipePrototype\":{\"projectKey\":\"" + key + "\",\"type\":\"embed_documents\",\"name\":"
                + "\"embed_notes\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"" + folder + "\"}]}}},\"creationSettings\":{\"outputRetrievableKnowledgeName\":"
                + "\"notes_kb\",\"embeddingLLMId\":\"openai:stub:emb\",\"vectorStoreType\":\"CHROMA\"}}");
        String kb = build(key, "embed_notes");

        JsonObject found = search(key, kb, "when do volcanoes erupt");
        JsonArray documents = found.getAsJsonObject("output").getAsJsonArray("documents");
        // Two files give two documents; the query words appear only in the volcano file, which
        // must rank first.
        assertEquals(2, documents.size(), found::toString);
        // The file path metadata is relative to the folder's root and starts with a slash.
        assertEquals("/volcanoes.md", documents.get(0).getAsJsonObject().getAsJsonObject("metadata").get("dku_file_path").getAsString(), found::toString);
    }

    @Test
    void knowledgeBankDataIsClearedWhenItsProjectIsDeletedWithItsData() throws Exception {
        String key = project();
        datasetKnowledgeBank(key);
        BackendProcess backend = SharedBackend.get();
        // Length of the backend's output before the delete; only what is logged after it is
        // searched, so lines from other tests on the shared backend cannot match.
        int logged = backend.jvm.output().length();
        // the clear of a signed-in user needs a licensed profile: a global key deletes the project and its data
        HttpResponse<String> deleted = SharedBackend.publicApi("DELETE", "projects/" + key + "?dropData=true&clearJobAndScenarioLogs=true", null);
        // dropData=true makes the delete remove the project's data too, which clears the bank's
        // chunks.
        assertEquals(200, deleted.statusCode(), deleted.body());
        String log = backend.jvm.output().substring(logged);
        // removedChunks is 3, one per row of DOCS.
        assertTrue(log.contains("Clearing result: {\"type\":\"SUCCESS\",\"removedChunks\":3}"), log);
    }

    /** A new project with the dataset DOCS and a knowledge bank built from its text column by the embedding recipe; gives the bank's id. */
    private static String datasetKnowledgeBank(String key) throws Exception {
        // Declares three string columns matching the CSV header; the file is uploaded next.
        send("POST", "projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"docs\",\"type\":\"UploadedFiles\",\"params\":"
                + "{\"uploadConnection\":\"filesystem_managed\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\","
                + "\"charset\":\"utf8\",\"parseHeaderRow\":true},\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"string\"},"
                + "{\"name\":\"topic\",\"type\":\"string\"},{\"name\":\"text\",\"type\":\"string\"}]}}");
        upload("projects/" + key + "/datasets/docs/uploaded/files", "docs.csv", DOCS);
        send("POST", "projects/" + key + "/recipes/", "{\"recipePrototype\":{\"projectKey\":\"" + key + "\",\"type\":\"nlp_llm_rag_embedding\",\"name\":"
                + "\"compute_kb\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"docs\"}]}}},\"creationSettings\":{\"outputRetrievableKnowledgeName\":\"kb\","
                + "\"embeddingLLMId\":\"openai:stub:emb\",\"vectorStoreType\":\"FAISS\"}}");
        // The recipe is read back because its settings come as a payload string holding JSON,
        // which must be parsed, changed and serialized again.
        JsonObject recipe = JsonParser.parseString(send("GET", "projects/" + key + "/recipes/compute_kb", null)).getAsJsonObject();
        JsonObject payload = JsonParser.parseString(recipe.get("payload").getAsString()).getAsJsonObject();
        // Embeds the text column and carries topic along as chunk metadata; without this, results
        // lack the topic that the tests check.
        payload.addProperty("knowledgeColumn", "text");
        payload.add("metadataColumns", JsonParser.parseString("[{\"column\":\"topic\"}]"));
        recipe.addProperty("payload", payload.toString());
        // Puts the whole recipe back with the new payload string; this must precede build, which
        // runs on the saved settings.
        send("PUT", "projects/" + key + "/recipes/compute_kb", recipe.toString());
        return build(key, "compute_kb");
    }

    /** Builds the knowledge bank that the recipe outputs, through a job of the public API, and gives its id. */
    private static String build(String key, String recipeName) throws Exception {
        // The bank id is the ref of the first item in the recipe's knowledge_bank output.
        String kb = JsonParser.parseString(send("GET", "projects/" + key + "/recipes/" + recipeName, null)).getAsJsonObject().getAsJsonObject("recipe")
                .getAsJsonObject("outputs").getAsJsonObject("knowledge_bank").getAsJsonArray("items").get(0).getAsJsonObject().get("ref").getAsString();
        String job = JsonParser.parseString(send("POST", "projects/" + key + "/jobs/", "{\"outputs\":[{\"id\":\"" + kb + "\",\"type\":\"RETRIEVABLE_KNOWLEDGE\"}]}"))
                .getAsJsonObject().get("id").getAsString();
        // URLEncoder turns spaces into plus signs, which a path would keep as literal pluses, so
        // they become %20.
        String path = "projects/" + key + "/jobs/" + URLEncoder.encode(job, StandardCharsets.UTF_8).replace("+", "%20") + "/";
        String state = "";
        // Polls every 2 seconds for at most 600 seconds and stops at DONE, FAILED or ABORTED.
        for (long deadline = System.currentTimeMillis() + 600_000; System.currentTimeMillis() < deadline; Thread.sleep(2000)) {
            state = JsonParser.parseString(send("GET", path, null)).getAsJsonObject().getAsJsonObject("baseStatus").get("state").getAsString();
            if (state.equals("DONE") || state.equals("FAILED") || state.equals("ABORTED")) break;
        }
        // Any other outcome, including a timeout while the job still runs, fails with the job's
        // log as the message.
        if (!state.equals("DONE")) throw new AssertionError("job " + state + ":\n" + SharedBackend.publicApi("GET", path + "log", null).body());
        return kb;
    }

    /** The knowledge bank search of the signed-in admin: the tool's response (documents and sources). */
    private static JsonObject search(String key, String kb, String query) throws Exception {
        // Form fields give the project, the bank and the URL-encoded query; params is an encoded
        // empty JSON object.
        HttpResponse<String> r = SharedBackend.get().post("api/knowledge-bank/search", "projectKey=" + key + "&knowledgeBankRef=" + kb
                + "&input=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&params=%7B%7D");
        assertEquals(200, r.statusCode(), r.body());
        // Returns only the reply's response member, which holds output.documents and sources.
        return JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("response");
    }

    private static double score(JsonArray items, int i) {
        // Reads the score that the search puts in the metadata of each source item.
        return items.get(i).getAsJsonObject().getAsJsonObject("metadata").get("score").getAsDouble();
    }

    private static String project() throws Exception {
        // KB followed by the nanosecond clock in base 36, upper-cased; the project is created
        // through the public API with admin as owner.
        String key = "KB" + Long.toString(System.nanoTime(), 36).toUpperCase();
        send("POST", "projects/", "{\"projectKey\":\"" + key + "\",\"name\":\"" + key + "\",\"owner\":\"admin\"}");
        return key;
    }

    private static void upload(String path, String fileName, String content) throws Exception {
        BackendProcess backend = SharedBackend.get();
        // Uploads content under the given file name, authenticated with SharedBackend's API key as
        // the Basic user name and an empty password.
        HttpResponse<String> r = backend.send(PublicAPIProjectsDatasetsSQLTest.upload(HttpRequest.newBuilder(backend.uri("publicapi/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((SharedBackend.apiKey() + ":").getBytes(StandardCharsets.UTF_8))),
                fileName, content.getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, r.statusCode(), r.body());
    }

    private static String send(String method, String path, String json) throws Exception {
        HttpResponse<String> r = SharedBackend.publicApi(method, path, json);
        // Fails on any status other than 200, showing the method, the path and at most 500
        // characters of the body.
        assertEquals(200, r.statusCode(), () -> method + " " + path + ": " + r.body().substring(0, Math.min(500, r.body().length())));
        return r.body();
    }
}
