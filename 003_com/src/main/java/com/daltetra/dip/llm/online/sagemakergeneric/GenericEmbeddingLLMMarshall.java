/*
 * Builds embedding request bodies for four model families and reads the returned vectors into
 * SimpleEmbeddingResponse. prepareInputsEmbedding turns an EmbeddingQuery's text or inline image
 * into the family's JSON and throws IllegalArgumentException for input the family cannot take.
 * parseEmbeddingResponse reads the vector and, where the family provides one, a prompt token
 * count. The Titan text-and-image marshaller extends the text-only one and inherits its parsing,
 * and the static get factory maps a GenericLLMHandling family to a new marshaller instance.
 */
package com.daltetra.dip.llm.online.sagemakergeneric;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.InlineImageFormatUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.shaker.processors.expr.TokenizedText;
import com.daltetra.dip.utils.JF;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;

public interface GenericEmbeddingLLMMarshall {
    /**
     * Throws IllegalArgumentException when the query holds input the family cannot embed.
     */
    JsonObject prepareInputsEmbedding(LLMClient.EmbeddingQuery query) throws IllegalArgumentException;
    /**
     * Returns the vector as doubles, in the order the response lists them.
     */
    LLMClient.SimpleEmbeddingResponse parseEmbeddingResponse(JsonElement response) throws IOException;

    /**
     * Text-only Titan marshaller; the image-capable subclass reuses its response parsing.
     */
    public static class AmazonTitanTextEmbeddingMarshall implements GenericEmbeddingLLMMarshall {

        @Override
        public JsonObject prepareInputsEmbedding(LLMClient.EmbeddingQuery query) throws IllegalArgumentException {
            JF.ObjectBuilder ob = JF.obj();
            // The image check comes after the text is added, so a query holding both is still
            // rejected, while a query holding neither produces an object with no fields.
            if (query.hasText()) {
                ob = ob.with("inputText", query.text);
            }
            if (query.hasImage()) {
                throw new IllegalArgumentException("Query with image are not supported for text-only Embedding models");
            }
            return ob.get();
        }

        @Override
        public LLMClient.SimpleEmbeddingResponse parseEmbeddingResponse(JsonElement response) throws IOException {
            JsonObject jo;
            // Accepts either a bare object or an array whose first element is that object; any
            // further elements are ignored.
            if (response instanceof JsonArray) {
                jo = (JsonObject) ((JsonArray)response).get(0);
            } else {
                jo = (JsonObject) response;
            }
            JsonArray embeddingJson = jo.get("embedding").getAsJsonArray();
            LLMClient.SimpleEmbeddingResponse ret = new LLMClient.SimpleEmbeddingResponse();
            // The vector length follows the response: for example, an embedding array of 3 numbers
            // gives a double[3].
            ret.embedding = new double[embeddingJson.size()];
            for (int i=0; i<embeddingJson.size(); i++) {
                ret.embedding[i] = embeddingJson.get(i).getAsDouble();
            }
            // The count is read unconditionally, so a response without inputTextTokenCount throws
            // a NullPointerException.
            ret.promptTokens = jo.get("inputTextTokenCount").getAsInt();
            return ret;
        }
    }

    /**
     * Puts inputImage next to inputText, so one query may carry both; response parsing is
     * inherited.
     */
    public static class AmazonTitanTextImageEmbeddingMarshall extends AmazonTitanTextEmbeddingMarshall {

        @Override
        public JsonObject prepareInputsEmbedding(LLMClient.EmbeddingQuery query) {
            JF.ObjectBuilder ob = JF.obj();
            if (query.hasText()) {
                ob = ob.with("inputText", query.text);
            }
            if (query.hasImage()) {
                // The inline image value is passed through as given.
                ob = ob.with("inputImage", query.inlineImage);
            }
            return ob.get();
        }
    }

    /**
     * Wraps one text or one image in a SINGLE_EMBEDDING task and requests a fixed vector size.
     */
    public static class AmazonNovaTextImageEmbeddingMarshall implements GenericEmbeddingLLMMarshall {

        private static final String EMBEDDING_PURPOSE_GENERIC_INDEX = "GENERIC_INDEX";
        /**
         * Requested vector size; the length of the parsed vector is still taken from the response.
         */
        private static final int DEFAULT_EMBEDDING_DIMENSION = 3072;

        @Override
        public JsonObject prepareInputsEmbedding(LLMClient.EmbeddingQuery query) {
            JF.ObjectBuilder params = JF.obj()
                    .with("embeddingPurpose", EMBEDDING_PURPOSE_GENERIC_INDEX)
                    .with("embeddingDimension", DEFAULT_EMBEDDING_DIMENSION);

            // Exactly one kind of input is allowed: a query with both or with neither throws.
            if (query.hasText() && query.hasImage()) {
                throw new IllegalArgumentException("Nova embedding query must contain exactly one of text or image");
            } else if (query.hasText()) {
                // Each text input is sent with truncationMode END.
                params.with(
                        "text",
                        JF.obj()
                                .with("truncationMode", "END")
                                .with("value", query.text)
                                .get());
            } else if (query.hasImage()) {
                // The format is inferred from the inline image, with png given as the default
                // argument, and the image value is placed under source.bytes.
                params.with(
                        "image",
                        JF.obj()
                                .with("format", InlineImageFormatUtils.inferBedrockImageFormat(query.inlineImage, "png"))
                                .with("source", JF.obj()
                                        .with("bytes", query.inlineImage)
                                        .get())
                                .get());
            } else {
                throw new IllegalArgumentException("Embedding query must contain text or an image");
            }

            // The parameters built above are nested under singleEmbeddingParams in the outer
            // request.
            return JF.obj()
                    .with("taskType", "SINGLE_EMBEDDING")
                    .with("singleEmbeddingParams", params.get())
                    .get();
        }

        @Override
        public LLMClient.SimpleEmbeddingResponse parseEmbeddingResponse(JsonElement response) throws IOException {
            // Unlike the Titan parser, this one does not accept a top-level array, and it sets no
            // token count.
            JsonObject jo = response.getAsJsonObject();
            JsonArray embeddingJson = extractEmbeddingArray(jo);
            LLMClient.SimpleEmbeddingResponse ret = new LLMClient.SimpleEmbeddingResponse();
            ret.embedding = new double[embeddingJson.size()];
            for (int i=0; i<embeddingJson.size(); i++) {
                ret.embedding[i] = embeddingJson.get(i).getAsDouble();
            }
            return ret;
        }

        /**
         * Walks embeddings[0].embedding and checks the type at each level. Any missing or mistyped
         * level, such as an empty embeddings array, ends in an IOException rather than a cast
         * error.
         */
        private static JsonArray extractEmbeddingArray(JsonObject jo) throws IOException {
            JsonElement embeddings = jo.get("embeddings");
            if (embeddings instanceof JsonArray embeddingsArray && !embeddingsArray.isEmpty()) {
                JsonElement firstEmbedding = embeddingsArray.get(0);
                if (firstEmbedding instanceof JsonObject) {
                    JsonElement nestedEmbedding = firstEmbedding.getAsJsonObject().get("embedding");
                    if (nestedEmbedding instanceof JsonArray) {
                        return nestedEmbedding.getAsJsonArray();
                    }
                }
            }
            throw new IOException("Unable to parse Nova embedding response: missing embedding array");
        }
    }

    /**
     * Sends a single text as a one-element texts list with input_type search_document; prompt
     * token counts are estimated rather than read from the response.
     */
    public static class CohereEmbeddingLLMMarshall implements GenericEmbeddingLLMMarshall {

        @Override
        public JsonObject prepareInputsEmbedding(LLMClient.EmbeddingQuery query) throws IllegalArgumentException {
            JF.ObjectBuilder ob = JF.obj();
            if (query.hasText()) {
                // Arrays.asList wraps the single text, so texts becomes a JSON array holding one
                // string.
                ob.with("texts", Arrays.asList(query.text));
                ob.with("input_type", "search_document");
            }
            if (query.hasImage()) {
                throw new IllegalArgumentException("Image query is not supported for Cohere Embedding models");
            }
            return ob.get();
        }

        @Override
        public LLMClient.SimpleEmbeddingResponse parseEmbeddingResponse(JsonElement response) throws IOException {
            JsonObject jo;
            // Same object-or-array handling as the Titan parser.
            if (response instanceof JsonArray) {
                jo = (JsonObject) ((JsonArray)response).get(0);
            } else {
                jo = (JsonObject) response;
            }

            // embeddings is either a plain list of vectors or an object keyed by type; in the
            // second case the float list is used.
            JsonElement embeddingJsonEl = jo.get("embeddings");
            if (!(embeddingJsonEl instanceof JsonArray)) {
                embeddingJsonEl = embeddingJsonEl.getAsJsonObject().get("float");
            }

            // Only the first vector is kept, matching the single text that was sent.
            JsonArray embeddingArray = embeddingJsonEl.getAsJsonArray().get(0).getAsJsonArray();

            LLMClient.SimpleEmbeddingResponse ret = new LLMClient.SimpleEmbeddingResponse();

            ret.embedding = new double[embeddingArray.size()];
            for (int i=0; i<embeddingArray.size(); i++) {
                ret.embedding[i] = embeddingArray.get(i).getAsDouble();
            }
            // The text is read back from the response's texts field, not from the query. For
            // example, a TokenizedText size of 4 gives (int)(2.5*4) = 10, and a size of 3 gives
            // 7.5, truncated to 7.
            String inputText = jo.get("texts").getAsJsonArray().get(0).getAsString();
            // Token count estimated from the word count
            ret.promptTokens = (int) (2.5F * (new TokenizedText(inputText)).size());
            // Marks the count as an estimate for whoever reads the response.
            ret.tokenCountsAreEstimated = true;
            return ret;
        }
    }

    /**
     * Returns a new instance on each call; a family without an embedding marshaller throws Error.
     */
    static GenericEmbeddingLLMMarshall get(GenericLLMHandling family, AbstractLLMConnection.AbstractLLMConnectionParams params) {
        switch(family) {
            case AMAZON_TITAN_TEXT_EMBEDDING:
                return new AmazonTitanTextEmbeddingMarshall();
            case AMAZON_TITAN_TEXT_IMAGE_EMBEDDING:
                return new AmazonTitanTextImageEmbeddingMarshall();
            case AMAZON_NOVA_TEXT_IMAGE_EMBEDDING:
                return new AmazonNovaTextImageEmbeddingMarshall();
            case COHERE_EMBED:
                return new CohereEmbeddingLLMMarshall();
            default:
                throw new Error("Unknown GenericLLMHandling family for text embedding: " + family);
        }
    }
}
