/*
 * REST client for a Milvus server's v2 vector database API, used to list collections, describe a
 * collection's fields and fetch sample entities. The constructor builds an optional Authorization
 * header from the connection's auth type, and every call posts a JSON body to a path under the
 * configured URL. Responses are read as UTF-8 text and parsed into small holder classes. Absent or
 * empty data usually becomes an empty list rather than null. Listing collections also serves as
 * the authentication test, and a listing response that carries only a message is raised as an
 * IOException.
 */
package com.daltetra.dip.analysis.ml.vectorstore;

import com.daltetra.dip.connections.MilvusConnection;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelib.org.eclipse.jetty.http.HttpHeader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MilvusRestClient extends VectorStoreConnectionRestClient {

    /**
     * Taken verbatim from the connection; request paths such as "/v2/vectordb/..." are appended
     * directly.
     */
    private final String milvusUrl;

    public MilvusRestClient(MilvusConnection milvusConnection) throws IOException {
        super("MilvusRemote", buildAuthHeader(milvusConnection), milvusConnection.getProxySettings());
        milvusUrl = milvusConnection.params.url;
    }

    /**
     * APIKEY sends "Bearer " plus the key; USER_PASS joins user and password with a colon and
     * sends it as is, so user "u" and password "p" give "Bearer u:p". A missing value for the
     * chosen mode throws before the client exists, and any other auth type yields a null header.
     */
    private static BasicHeader buildAuthHeader(MilvusConnection milvusConnection) throws IOException {
        MilvusConnection.AuthType authType = milvusConnection.params.authType;
        BasicHeader authHeader;
        if (authType == MilvusConnection.AuthType.APIKEY) {
            if (StringUtils.isEmpty(milvusConnection.params.apiKey))
                throw new IOException("Missing apiKey.");
            authHeader = new BasicHeader(HttpHeader.AUTHORIZATION.asString(), "Bearer " + milvusConnection.params.apiKey);
        } else if (authType == MilvusConnection.AuthType.USER_PASS) {
            if (StringUtils.isEmpty(milvusConnection.params.user) || StringUtils.isEmpty(milvusConnection.params.password))
                throw new IOException("Missing user or password.");
            String userPass = milvusConnection.params.user + ":" + milvusConnection.params.password;
            authHeader = new BasicHeader(HttpHeader.AUTHORIZATION.asString(), "Bearer " + userPass);
        } else {
            authHeader = null;
        }
        return authHeader;
    }

    static public class MilvusResponseError {
        public String message;
    }

    @Override
    protected String getClientEndpointUrl() {
        // Same list path that listIndexes posts to.
        return milvusUrl + "/v2/vectordb/collections/list";
    }

    @Override
    protected String parseErrorResponse(String responseEntityData) {
        // Error bodies carry a top-level "message"; when the body does not parse, the raw text is
        // returned instead.
        MilvusResponseError parsedError = JSON.parse(responseEntityData, MilvusResponseError.class);
        if (parsedError == null) return responseEntityData;
        return parsedError.message;
    }

    /**
     * Never throws; any exception from listing, including a server message raised by listIndexes,
     * becomes an error result.
     */
    @Override
    public ConnectionsTestService.VectorStoreConnectionTestResult testAuth() {
        try {
            // Listing collections is the auth check.
            listIndexes();
            return ConnectionsTestService.VectorStoreConnectionTestResult.ok();
        } catch (Exception e) {
            return ConnectionsTestService.VectorStoreConnectionTestResult.error(e);
        }
    }

    public List<String> listIndexes() throws IOException {
        // The list endpoint is posted an empty JSON object as its body.
        try (CloseableHttpResponse resp = rawPostWithBody(milvusUrl + "/v2/vectordb/collections/list", "{}")) {
            String data = readResponseData(resp);
            CollectionList cl = JSON.parse(data, CollectionList.class);
            if (cl == null) return new ArrayList<>();
            // No data but a message is treated as a server error and raised with that message; no
            // data and no message gives an empty list.
            if (cl.data == null) {
                if (cl.message != null) throw new IOException(cl.message);
                return new ArrayList<>();
            }
            return cl.data;
        }
    }

    /**
     * A blank name returns a mutable empty list without a request, while an unparsable or
     * collection-less response returns an immutable List.of().
     */
    public List<Field> describeCollectionFields(String collectionName) throws IOException {
        if (StringUtils.isBlank(collectionName)) {
            return new ArrayList<>();
        }

        JsonObject body = new JsonObject();
        // The request body is a single "collectionName" property.
        body.addProperty("collectionName", collectionName);
        String bodyStr = body.toString();

        try (CloseableHttpResponse resp = rawPostWithBody(milvusUrl + "/v2/vectordb/collections/describe", bodyStr)) {
            String data = readResponseData(resp);
            CollectionResponse collectionResponse = JSON.parse(data, CollectionResponse.class);
            if (collectionResponse == null || collectionResponse.collection == null) return List.of();
            return collectionResponse.collection.fields;
        }
    }

    public List<Map<String, JsonElement>> querySampleFields(String collectionName, List<String> outputFields, int limit) throws IOException {
        // Any invalid argument, meaning a blank name, null or empty fields, or a limit of zero or
        // less, returns an immutable empty list without sending a request.
        if (StringUtils.isBlank(collectionName) || outputFields == null || outputFields.isEmpty() || limit <= 0) {
            return List.of();
        }

        JsonArray outputFieldsJson = new JsonArray();
        outputFields.forEach(outputFieldsJson::add);

        // For collection "c", fields ["a","b"] and limit 5, the body holds collectionName "c", the
        // filter property, outputFields ["a","b"] and limit 5.
        JsonObject body = new JsonObject();
        body.addProperty("collectionName", collectionName);
        body.addProperty("filter", "");
        body.add("outputFields", outputFieldsJson);
        body.addProperty("limit", limit);
        String bodyStr = body.toString();

        try (CloseableHttpResponse resp = rawPostWithBody(milvusUrl + "/v2/vectordb/entities/query", bodyStr)) {
            String data = readResponseData(resp);
            QueryResponse queryResponse = JSON.parse(data, QueryResponse.class);
            if (queryResponse == null || queryResponse.data == null) return List.of();
            return queryResponse.data;
        }
    }

    private static String readResponseData(CloseableHttpResponse resp) throws IOException {
        HttpEntity respEntity = resp.getEntity();
        // A missing body becomes an empty string, so callers always receive a string to parse.
        if (respEntity == null) return "";
        return IOUtils.toString(respEntity.getContent(), StandardCharsets.UTF_8);
    }

    /**
     * On success "data" holds collection names; otherwise "message" may hold the server's error.
     */
    static private class CollectionList {
        List<String> data;
        String message;
    }

    public static class Field {
        public String name;
        public String type;
        public String elementType;
    }

    public static class CollectionResponse {
        /**
         * Maps the JSON "data" object onto this field.
         */
        @SerializedName("data")
        Collection collection;
    }

    public static class Collection {
        List<Field> fields;
        String collectionName;
    }

    /**
     * Each row maps field names to raw JSON values, so values of any type pass through
     * unconverted.
     */
    private static class QueryResponse {
        List<Map<String, JsonElement>> data;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.milvusRestClient");
}
