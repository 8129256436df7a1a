/*
 * Wraps one pooled Apache HTTP client that sends authenticated GET requests to a Dataverse Web API
 * and returns the parsed JSON. The constructors all chain into the six-argument one. It checks the
 * base URL, applies proxy, pool, timeouts, a token interceptor and OData default headers, then
 * stores the URL without a trailing slash. ping and listBots read eagerly, and listBots follows
 * @odata.nextLink until none is returned. listConversationTranscripts instead returns a lazy
 * iterator that fetches one page per exhaustion through the same getJson, so it must be drained
 * before close shuts the shared client and pool.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.util.BearerTokenProvider;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DataverseClient implements AutoCloseable {
    /**
     * Appended to the normalized base URL to form every endpoint path.
     */
    private static final String API_DATA_PATH = "/api/data/v9.2";
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 10000;

    private final CloseableHttpClient httpClient;
    /**
     * Kept beside the client so close can also shut the pool it was built with.
     */
    private final PoolingHttpClientConnectionManager cm;
    private final String dataverseUrl;

    /**
     * Wraps the token in a fixed provider, so every request sends that same token.
     */
    public DataverseClient(String dataverseUrl, @Nullable ProxySettings proxySettings, String accessToken, int connectTimeout, int socketTimeout) {
        this(dataverseUrl, proxySettings, BearerTokenProvider.fixed(accessToken), connectTimeout, socketTimeout);
    }

    /**
     * Reuses connectTimeout as the wait for a free pooled connection.
     */
    public DataverseClient(String dataverseUrl, @Nullable ProxySettings proxySettings, BearerTokenProvider tokenProvider, int connectTimeout, int socketTimeout) {
        this(dataverseUrl, proxySettings, tokenProvider, connectTimeout, socketTimeout, connectTimeout);
    }

    public DataverseClient(String dataverseUrl, @Nullable ProxySettings proxySettings, BearerTokenProvider tokenProvider, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        // Checked on the raw value, so a whitespace-only URL is rejected before any client is
        // built.
        if (StringUtils.isBlank(dataverseUrl)) {
            throw new IllegalArgumentException("Missing Dataverse URL");
        }
        HttpClientBuilder builder = HttpClientBuilder.create();
        ProxyUtils.applyProxySettings(proxySettings, builder);
        // Ten connections in total and ten per route, so a single Dataverse host can use the whole
        // pool; an eleventh concurrent request waits up to the connection request timeout.
        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        builder.setConnectionManager(cm);
        // Caller timeouts act only as a raise above a 10 s floor. For example, 5000 ms becomes
        // 10000 ms and 30000 ms stays as is. The wait for a pooled connection is the given one, by
        // default the connect value.
        builder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(Math.max(connectTimeout, DEFAULT_CONNECT_TIMEOUT_MILLIS))
                .setConnectionRequestTimeout(Math.max(connectionRequestTimeout, DEFAULT_CONNECT_TIMEOUT_MILLIS))
                .setSocketTimeout(Math.max(socketTimeout, DEFAULT_READ_TIMEOUT_MILLIS))
                .build());
        // Added ahead of other interceptors, so the provider's interceptor runs on each request
        // this client sends, every page fetch included.
        builder.addInterceptorFirst(tokenProvider.asRequestInterceptor());
        // Sent on every request: JSON responses, OData 4.0 on both bounds, and a Prefer header
        // asking for formatted-value annotations beside raw values.
        builder.setDefaultHeaders(Lists.newArrayList(
                new BasicHeader("Accept", "application/json"),
                new BasicHeader("OData-Version", "4.0"),
                new BasicHeader("OData-MaxVersion", "4.0"),
                new BasicHeader("Prefer", "odata.include-annotations=\"OData.Community.Display.V1.FormattedValue\"")));
        httpClient = builder.build();
        // Normalized so appending API_DATA_PATH never yields a double slash.
        this.dataverseUrl = normalizeDataverseUrl(dataverseUrl);
    }

    public static String normalizeDataverseUrl(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return StringUtils.removeEnd(value.trim(), "/");
    }

    @Override
    public void close() {
        // The pool is closed after the client. If the client close throws, the pool close is
        // skipped and the failure is only logged.
        try {
            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.warn("Failed to close Dataverse client", e);
        }
    }

    public JsonObject ping() throws IOException, URISyntaxException {
        // WhoAmI answers with a single object, so no pagination is involved.
        return getJson(new URI(dataverseUrl + API_DATA_PATH + "/WhoAmI"));
    }

    public List<JsonObject> listBots() throws IOException, URISyntaxException {
        URI uri = new URIBuilder(dataverseUrl + API_DATA_PATH + "/bots").build();
        // Loads every page into memory before returning.
        return listAll(uri);
    }

    public Iterator<JsonObject> listConversationTranscripts(String botId, @Nullable OffsetDateTime firstFetchLowerBound) throws URISyntaxException {
        // The bot id is placed as-is into the OData filter. A lower bound adds a second condition:
        // start time on or after it, or no start time and creation on or after it.
        String filter = "_bot_conversationtranscriptid_value eq " + botId;
        if (firstFetchLowerBound != null) {
            String lowerBound = firstFetchLowerBound.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            filter += " and (conversationstarttime ge " + lowerBound
                    + " or (conversationstarttime eq null and createdon ge " + lowerBound + "))";
        }

        // URIBuilder encodes the query parameters. Ordering by versionnumber descending gives
        // newest records first, which lets a caller stop at the first version it has already seen.
        URI uri = new URIBuilder(dataverseUrl + API_DATA_PATH + "/conversationtranscripts")
                .addParameter("$select", "conversationtranscriptid,name,content,conversationstarttime,createdon,modifiedon,versionnumber")
                .addParameter("$filter", filter)
                .addParameter("$orderby", "versionnumber desc")
                .build();
        return new PaginatedJsonObjectIterator(uri.toString());
    }

    /**
     * Each nextLink value is used verbatim as the next request URL. A page without a "value" array
     * adds nothing, but the loop still follows its nextLink.
     */
    private List<JsonObject> listAll(URI firstUri) throws IOException, URISyntaxException {
        List<JsonObject> ret = new ArrayList<>();
        String next = firstUri.toString();
        JsonObject response;
        while (StringUtils.isNotBlank(next)) {
            response = getJson(new URI(next));
            JsonArray value = response.getAsJsonArray("value");
            if (value != null) {
                value.forEach(item -> ret.add(item.getAsJsonObject()));
            }
            next = getString(response, "@odata.nextLink");
        }
        return ret;
    }

    private JsonObject getJson(URI uri) throws IOException {
        // try-with-resources releases the connection to the pool on success and on the thrown
        // error alike.
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            // The body is read before the status check so a failure message can include it; a
            // missing entity is read as an empty string.
            String body = resp.getEntity() == null ? "" : IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            int status = resp.getStatusLine().getStatusCode();
            // Any status outside 200–299 becomes an IOException. The URL is sanitized before it
            // goes into the message, but the body is appended unchanged.
            if (status < 200 || status >= 300) {
                throw new IOException("Dataverse request failed with HTTP " + status + " for "
                        + UrlRedactionUtils.sanitizeUrlCredentialsAndParams(uri.toString(), Map.of())
                        + ": " + body);
            }
            return JSON.parse(body, JsonObject.class);
        }
    }

    private static String getString(@Nullable JsonObject obj, String key) {
        // Returns null for a null object, an absent key or a JSON null, which ends the pagination
        // loops.
        return obj == null || !obj.has(key) || obj.get(key).isJsonNull() ? null : obj.get(key).getAsString();
    }

    /**
     * Iterator methods cannot throw checked exceptions, so page-fetch failures surface from
     * hasNext and next as IllegalStateException.
     */
    private final class PaginatedJsonObjectIterator implements Iterator<JsonObject> {
        private String nextUrl;
        private JsonArray currentPage;
        private int currentIndex;

        private PaginatedJsonObjectIterator(String firstUrl) {
            this.nextUrl = firstUrl;
        }

        @Override
        public boolean hasNext() {
            try {
                ensurePageLoaded();
                // currentPage stays null when the last fetched response had no "value" array,
                // which ends iteration.
                return currentPage != null && currentIndex < currentPage.size();
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Failed to iterate over Dataverse results", e);
            }
        }

        @Override
        public JsonObject next() {
            // May trigger a page fetch through hasNext before an element is returned.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return currentPage.get(currentIndex++).getAsJsonObject();
        }

        private void ensurePageLoaded() throws IOException, URISyntaxException {
            // Keeps fetching while the current page is missing or used up and a next URL exists.
            // Example: an empty first page with a nextLink leads straight to fetching the second
            // page within the same hasNext call.
            while ((currentPage == null || currentIndex >= currentPage.size()) && StringUtils.isNotBlank(nextUrl)) {
                JsonObject response = getJson(new URI(nextUrl));
                currentPage = response.getAsJsonArray("value");
                currentIndex = 0;
                // Becomes null on the last page, which stops further requests.
                nextUrl = getString(response, "@odata.nextLink");
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.microsoftcopilotstudio");
}
