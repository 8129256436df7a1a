/*
 * HTTP requests go to handle, which answers the model list first, then refuses anything but POST,
 * parses the JSON body and only then asks allowRequest for a slot, so a malformed body gives 400
 * without spending one. allowRequest keeps a synchronized sliding window of request times over the
 * last 60 seconds, shared by all connections. Each endpoint builds its reply and writes it through
 * send, or, for a streamed chat, through event.
 */
package stubs.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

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
 * Its answers are computed from the request: a completion restates the last user text (or the
 * tool outputs that follow it; a user text naming a given tool calls that tool, as does a system
 * text naming it with its JSON arguments after it), token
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
            // Any HTTP method gets the model list, and it names only the fixed "stub-model",
            // whereas OpenAI lists its real models and answers a GET.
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
        StringBuilder system = new StringBuilder();
        StringBuilder toolOutputs = new StringBuilder();
        int promptTokens = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String text = contentText(m.opt("content"));
            promptTokens += countWords(text);
            if ("user".equals(m.optString("role"))) lastUser = text;
            if ("system".equals(m.optString("role"))) system.append(text).append('\n');
            if (!"tool".equals(m.optString("role"))) toolOutputs.setLength(0);
            else toolOutputs.append(toolOutputs.length() > 0 ? " " : "").append(text);
        }
        // after tool outputs, the answer restates them; a user text naming tools calls them
        String answer = toolOutputs.length() > 0 ? "The tools answered: " + toolOutputs : answerTo(lastUser);
        JSONArray toolCalls = toolOutputs.length() > 0 ? new JSONArray() : toolCalls(req.optJSONArray("tools"), lastUser, false);
        if (toolOutputs.length() == 0 && toolCalls.isEmpty()) toolCalls = toolCalls(req.optJSONArray("tools"), system.toString(), true);
        String finish = toolCalls.isEmpty() ? "stop" : "tool_calls";
        // The model name is never checked, only echoed back, whereas OpenAI answers 404 for a
        // model it does not have.
        String model = req.optString("model", "stub-model");
        JSONObject usage = usage(promptTokens, countWords(answer));
        // The whole answer or every tool call goes in one delta, followed by a finish chunk that
        // always carries usage; OpenAI streams many small deltas and sends usage only in an extra
        // chunk when stream_options.include_usage is set.
        if (req.optBoolean("stream")) {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                JSONObject delta = new JSONObject().put("role", "assistant");
                for (int i = 0; i < toolCalls.length(); i++) toolCalls.getJSONObject(i).put("index", i);
                if (toolCalls.isEmpty()) delta.put("content", answer);
                else delta.put("tool_calls", toolCalls);
                event(os, chunk(model, new JSONObject().put("index", 0).put("delta", delta)));
                JSONObject last = chunk(model, new JSONObject().put("index", 0).put("delta", new JSONObject()).put("finish_reason", finish));
                event(os, last.put("usage", usage));
                os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        JSONObject message = new JSONObject().put("role", "assistant").put("content", toolCalls.isEmpty() ? answer : JSONObject.NULL);
        if (!toolCalls.isEmpty()) message.put("tool_calls", toolCalls);
        JSONArray choices = new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", finish));
        send(ex, 200, new JSONObject().put("id", "chatcmpl-" + Math.abs(lastUser.hashCode())).put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000).put("model", model).put("choices", choices).put("usage", usage));
    }

    private void completion(HttpExchange ex, JSONObject req) throws IOException {
        Object p = req.opt("prompt");
        // From an array of prompts only the first is answered, with one choice; OpenAI returns a
        // choice for each prompt.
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
        // Without a dimensions field vectors have 64 values for any model, unlike OpenAI, whose
        // size depends on the model.
        int size = req.optInt("dimensions", EMBEDDING_SIZE);
        JSONArray data = new JSONArray();
        int tokens = 0;
        for (int i = 0; i < inputs.length(); i++) {
            // Only string inputs work here: token arrays, which OpenAI accepts, make getString
            // throw and the request gets 400.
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

    /**
     * One call for each tool whose name the text holds: its arguments are the JSON object that follows the name, else the
     * text for each required string parameter (with argumentsOnly, only a name followed by its JSON object counts).
     */
    static JSONArray toolCalls(JSONArray tools, String text, boolean argumentsOnly) {
        JSONArray calls = new JSONArray();
        for (int i = 0; tools != null && i < tools.length(); i++) {
            JSONObject f = tools.getJSONObject(i).optJSONObject("function");
            int at = f == null ? -1 : text.indexOf(f.getString("name") + (argumentsOnly ? " {" : ""));
            if (at < 0) continue;
            String rest = text.substring(at + f.getString("name").length()).trim();
            JSONObject args = new JSONObject();
            if (rest.startsWith("{")) {
                args = (JSONObject) new JSONTokener(rest).nextValue();
            } else {
                JSONObject params = f.optJSONObject("parameters", new JSONObject());
                JSONArray required = params.optJSONArray("required", new JSONArray());
                for (int r = 0; r < required.length(); r++) {
                    JSONObject prop = params.optJSONObject("properties", new JSONObject()).optJSONObject(required.getString(r));
                    if (prop != null && "string".equals(prop.optString("type"))) args.put(required.getString(r), text);
                }
            }
            calls.put(new JSONObject().put("id", "call_" + calls.length()).put("type", "function")
                    .put("function", new JSONObject().put("name", f.getString("name")).put("arguments", args.toString())));
        }
        return calls;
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
