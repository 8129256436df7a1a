package stubs.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * A plain stand-in for an LLM provider, not a model: a small HTTP server speaking the
 * OpenAI-compatible API (chat completions, legacy completions, embeddings, model list) on this
 * machine, so that an LLM connection whose URL setting points here can run through the mesh.
 * Its answers are computed from the request: a completion restates the last user text, token
 * counts are word counts, and an embedding is a normalised bag of hashed words (texts sharing
 * words get close vectors). With a request limit per minute, calls over it answer HTTP 429.
 *
 * Start: java stubs.llm.OpenAICompatibleServer PORT [MAX_REQUESTS_PER_MINUTE]
 * Base URL to give the connection: http://127.0.0.1:PORT/v1
 */
public class OpenAICompatibleServer {
    private static final int EMBEDDING_SIZE = 64;

    private final int maxRequestsPerMinute;
    private final Deque<Long> recentRequests = new ArrayDeque<>();

    public OpenAICompatibleServer(int maxRequestsPerMinute) {
        this.maxRequestsPerMinute = maxRequestsPerMinute;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int maxPerMinute = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        OpenAICompatibleServer stub = new OpenAICompatibleServer(maxPerMinute);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("OpenAI-compatible stand-in listening on http://127.0.0.1:" + port + "/v1");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + path);
            if (path.endsWith("/models")) {
                JSONArray data = new JSONArray().put(new JSONObject().put("id", "stub-model").put("object", "model"));
                send(ex, 200, new JSONObject().put("object", "list").put("data", data));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, error("Method not allowed", "invalid_request_error"));
                return;
            }
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!allowRequest()) {
                send(ex, 429, error("Rate limit reached: " + maxRequestsPerMinute + " requests per minute", "rate_limit_exceeded"));
                return;
            }
            if (path.endsWith("/chat/completions")) {
                chat(ex, req);
            } else if (path.endsWith("/completions")) {
                completion(ex, req);
            } else if (path.endsWith("/embeddings")) {
                embeddings(ex, req);
            } else {
                send(ex, 404, error("Unknown endpoint " + path, "invalid_request_error"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error("Invalid request: " + e.getMessage(), "invalid_request_error"));
        }
    }

    private synchronized boolean allowRequest() {
        if (maxRequestsPerMinute <= 0) return true;
        long now = System.currentTimeMillis();
        while (!recentRequests.isEmpty() && recentRequests.peekFirst() < now - 60_000) recentRequests.pollFirst();
        if (recentRequests.size() >= maxRequestsPerMinute) return false;
        recentRequests.addLast(now);
        return true;
    }

    private void chat(HttpExchange ex, JSONObject req) throws IOException {
        JSONArray messages = req.getJSONArray("messages");
        String lastUser = "";
        int promptTokens = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String text = contentText(m.opt("content"));
            promptTokens += countWords(text);
            if ("user".equals(m.optString("role"))) lastUser = text;
        }
        String answer = answerTo(lastUser);
        String model = req.optString("model", "stub-model");
        JSONObject usage = usage(promptTokens, countWords(answer));
        if (req.optBoolean("stream")) {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                JSONObject delta = new JSONObject().put("role", "assistant").put("content", answer);
                event(os, chunk(model, new JSONObject().put("index", 0).put("delta", delta)));
                JSONObject last = chunk(model, new JSONObject().put("index", 0).put("delta", new JSONObject()).put("finish_reason", "stop"));
                event(os, last.put("usage", usage));
                os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        JSONObject message = new JSONObject().put("role", "assistant").put("content", answer);
        JSONArray choices = new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop"));
        send(ex, 200, new JSONObject().put("id", "chatcmpl-" + Math.abs(lastUser.hashCode())).put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000).put("model", model).put("choices", choices).put("usage", usage));
    }

    private void completion(HttpExchange ex, JSONObject req) throws IOException {
        Object p = req.opt("prompt");
        String prompt = p instanceof JSONArray ? ((JSONArray) p).optString(0, "") : String.valueOf(p == null ? "" : p);
        String answer = answerTo(prompt);
        JSONArray choices = new JSONArray().put(new JSONObject().put("index", 0).put("text", answer).put("finish_reason", "stop"));
        send(ex, 200, new JSONObject().put("id", "cmpl-" + Math.abs(prompt.hashCode())).put("object", "text_completion")
                .put("model", req.optString("model", "stub-model")).put("choices", choices)
                .put("usage", usage(countWords(prompt), countWords(answer))));
    }

    private void embeddings(HttpExchange ex, JSONObject req) throws IOException {
        Object in = req.get("input");
        JSONArray inputs = in instanceof JSONArray ? (JSONArray) in : new JSONArray().put(in);
        int size = req.optInt("dimensions", EMBEDDING_SIZE);
        JSONArray data = new JSONArray();
        int tokens = 0;
        for (int i = 0; i < inputs.length(); i++) {
            String text = inputs.getString(i);
            tokens += countWords(text);
            data.put(new JSONObject().put("object", "embedding").put("index", i).put("embedding", new JSONArray(embed(text, size))));
        }
        send(ex, 200, new JSONObject().put("object", "list").put("data", data).put("model", req.optString("model", "stub-model"))
                .put("usage", new JSONObject().put("prompt_tokens", tokens).put("total_tokens", tokens)));
    }

    /** The answer restates the prompt, so that a caller can check that its text went through. */
    static String answerTo(String prompt) {
        return "You said: " + prompt.trim();
    }

    /** Bag of hashed lower-case words, L2-normalised. */
    static double[] embed(String text, int size) {
        double[] v = new double[size];
        for (String w : words(text)) {
            int h = w.hashCode();
            v[Math.floorMod(h, size)] += (h & 0x100) == 0 ? 1 : -1;
        }
        double norm = 0;
        for (double d : v) norm += d * d;
        norm = Math.sqrt(norm);
        if (norm > 0) for (int i = 0; i < size; i++) v[i] /= norm;
        return v;
    }

    private static String[] words(String text) {
        String t = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return t.isEmpty() ? new String[0] : t.split(" ");
    }

    private static int countWords(String text) {
        return words(text).length;
    }

    private static String contentText(Object content) {
        if (content instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            JSONArray parts = (JSONArray) content;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i);
                if (part != null && part.has("text")) sb.append(sb.length() > 0 ? " " : "").append(part.getString("text"));
            }
            return sb.toString();
        }
        return content == null || content == JSONObject.NULL ? "" : content.toString();
    }

    private static JSONObject usage(int prompt, int completion) {
        return new JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion).put("total_tokens", prompt + completion);
    }

    private static JSONObject chunk(String model, JSONObject choice) {
        return new JSONObject().put("id", "chatcmpl-stream").put("object", "chat.completion.chunk").put("model", model)
                .put("choices", new JSONArray().put(choice));
    }

    private static JSONObject error(String message, String type) {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", type));
    }

    private static void event(OutputStream os, JSONObject o) throws IOException {
        os.write(("data: " + o + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
