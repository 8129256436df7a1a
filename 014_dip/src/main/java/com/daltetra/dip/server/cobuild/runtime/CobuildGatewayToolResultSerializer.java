/*
 * Turns a frontend tool result payload into the text handed back as a tool message. A successful
 * result that names a plain-text field becomes a front-matter block: a YAML header holding ok,
 * error and the remaining result fields, followed by that field's text. Every other payload
 * becomes a compact JSON object. The shared Gson instance keeps null values, so error appears in
 * both shapes even when it is null.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class CobuildGatewayToolResultSerializer {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tool-result-serializer");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private CobuildGatewayToolResultSerializer() {
    }

    public static String serialize(CobuildFrontendToBackendPayload.ToolResultPayload payload) {
        if (payload.ok && payload.plainTextContentField != null) {
            // Requires result to be a JSON object whose named field holds a string value.
            JsonObject result = payload.result.getAsJsonObject();
            String text = result.get(payload.plainTextContentField).getAsString();

            // Removing the text field from a deep copy leaves payload.result unchanged. The
            // results key is omitted when no other fields remain.
            JsonObject metadata = result.deepCopy();
            metadata.remove(payload.plainTextContentField);
            JsonObject header = new JsonObject();
            header.addProperty("ok", payload.ok);
            header.addProperty("error", payload.error);
            if (!metadata.entrySet().isEmpty()) {
                header.add("results", metadata);
            }

            String serializedHeader = GSON.toJson(header) + "\n";
            try {
                DumperOptions dumperOptions = new DumperOptions();
                dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

                Yaml yaml = new Yaml(dumperOptions);
                // Reading the JSON back as YAML and dumping it in block style turns
                // {"ok":true,"error":null} into the lines ok: true and error: null. The dump ends
                // with a newline, so the closing --- starts its own line.
                serializedHeader = yaml.dump(yaml.load(serializedHeader));
            } catch (YAMLException e) {
                logger.warn("Could not format tool result header as YAML tool=%s requestId=%s errorType=%s; using JSON for the header"
                        .formatted(payload.tool, payload.requestId, e.getClass().getSimpleName()));
            }

            return "---\n" + serializedHeader + "---\n\n" + text;
        }

        // A null result is written as JSON null rather than dropped, e.g.
        // {"ok":false,"result":null,"error":"timeout"}.
        JsonObject result = new JsonObject();
        result.addProperty("ok", payload.ok);
        result.add("result", payload.result != null ? payload.result : JsonNull.INSTANCE);
        result.addProperty("error", payload.error);
        return GSON.toJson(result);
    }
}
