/*
 * Gives access to the Hugging Face Hub over HTTP, covering model listing, model and commit
 * metadata, authentication checks and file downloads. One pooled HTTP client, built in the
 * constructor with the application proxy settings, serves every request. rawCall sends a GET with
 * an optional bearer token and turns any non-200 status into HuggingFaceResponseException, and
 * paginatedCall follows "next" Link headers across pages. HuggingFaceModelRepo shows one model
 * revision as a read-only file system: it lists directories through the tree API, caching each
 * listing, and streams files through openFileDownloadStream, whose wrapper reports progress to the
 * logger and to the progress appender. Callers must close every returned stream and, at the end,
 * the client itself.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.transactions.fs.ConcreteRelFileAttribute;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.ReadOnlyFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.StreamSupplier;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.ProxyInputStream;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.LaxRedirectStrategy;
import com.google.common.escape.Escaper;
import com.google.common.io.ByteStreams;
import com.google.common.net.UrlEscapers;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.client.HttpResponseException;
import org.jspecify.annotations.Nullable;

public class HuggingFaceClient implements AutoCloseable {
    /**
     * Set once when the class loads, from the process environment, so changing HF_ENDPOINT later
     * has no effect on these constants.
     */
    private static final String HF_ENDPOINT;
    private static final String HF_API_ENDPOINT;
    private static final String HF_MODELS_API_ENDPOINT;
    private static final String HF_WHOAMI_API_ENDPOINT;

    static {
        Map<String, String> dssProcessEnvironment =  DKUtils.getEnvironment();
        // When HF_ENDPOINT is set, every derived endpoint is built from its value, so the models
        // API becomes that value followed by /api/models.
        HF_ENDPOINT = dssProcessEnvironment.getOrDefault("HF_ENDPOINT", "https://huggingface.co");
        HF_API_ENDPOINT = HF_ENDPOINT + "/api";
        HF_MODELS_API_ENDPOINT = HF_API_ENDPOINT + "/models";
        HF_WHOAMI_API_ENDPOINT = HF_API_ENDPOINT + "/whoami-v2";
    }

    private final CloseableHttpClient httpClient;
    /**
     * When null, requests carry no Authorization header and are sent anonymously.
     */
    private final @Nullable String apiKey;
    private final ProxySettings proxySettings;
    private static final DKULogger logger = DKULogger.getLogger("dku.huggingface");

    /**
     * Receives each file download log line in addition to the logger; logFileDownload catches any
     * runtime exception it throws.
     */
    private final Consumer<String> fileDownloadProgressAppender;

    public HuggingFaceClient(@Nullable String apiKey) {
        // A no-op appender, so download messages go only to the logger.
        this(apiKey, line -> {});
    }

    public HuggingFaceClient(@Nullable String apiKey, Consumer<String> fileDownloadProgressAppender) {
        this.proxySettings = ApplicationConfigurator.getProxySettings();

        this.apiKey = apiKey;
        // Rejecting null here with a NullPointerException lets logFileDownload call the appender
        // without a null check.
        this.fileDownloadProgressAppender = Objects.requireNonNull(fileDownloadProgressAppender);

        // Defaults are 8 connections per route and a 30 second connection lifetime, and both can
        // be overridden through application parameters.
        int concurrentConnections = DKUApp.getParams().getIntParam("dku.ml.hf.httpClientConcurrency", 8);
        int connectionsTTL = DKUApp.getParams().getIntParam("dku.ml.hf.connectionsTimeToLiveInSeconds", 30);

        // Redirects are followed inside the client, so callers only ever see the status code of
        // the final response.
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setMaxConnPerRoute(concurrentConnections)
                .setConnectionTimeToLive(connectionsTTL, TimeUnit.SECONDS)
                .setRedirectStrategy(LaxRedirectStrategy.INSTANCE)
                .addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        // The proxy is applied to the builder before build(), so every request from this client
        // goes through it.
        this.httpClient = ProxyUtils.applyProxySettings(proxySettings, httpClientBuilder).build();
    }

    public HuggingFaceClient() {
        this(null);
    }

    /**
     * Each call returns a new repo with its own empty listing cache, bound to this client's HTTP
     * connection pool.
     */
    public ReadOnlyFS getModelRepo(String modelId, String revision) {
        return new HuggingFaceModelRepo(modelId, revision);
    }

    /**
     * A null or negative top fetches every page. Otherwise collection stops once top items are
     * gathered: with top=250 and pages of 100, the third page is cut to 50 items and false ends
     * the paging. top=0 still makes one request and returns an empty list.
     */
    public List<HFResponseModelItem> listModels(@Nullable Long top) throws IOException {
        URIBuilder url =  new URIBuilder(URI.create("https://huggingface.co/api/models"));

        List<HFResponseModelItem> out = new ArrayList<>();
        paginatedCall(url.toString() , resp -> {
            try (InputStream is = resp.getEntity().getContent()) {
                List<HFResponseModelItem> fetchedPage = JSON.parse(is, new TypeToken<List<HFResponseModelItem>>() {});
                if (top != null && top >= 0) {
                    long limit = top - out.size();
                    out.addAll(fetchedPage.stream().limit(limit).toList());
                    // Returning false makes paginatedCall stop before it follows the next Link
                    // header.
                    return out.size() < top;
                } else {
                    out.addAll(fetchedPage);
                    return true;
                }
            }
        });

        return out;
    }

    /**
     * Checks whether a specific model, or a specific revision on the model is available.
     *
     * @param modelDefinition definition of a model
     * @return true if the model/revision is available
     * @throws IOException if the API call failed or did not answer with HTTP 200
     */
    public boolean modelExists(ModelCacheService.ModelStorageDefinition modelDefinition) throws IOException {
        // Each path part is escaped segment by segment, so a model name such as "org/name" keeps
        // its slash.
        String url = modelDefinition.hasRevision() ?
                HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelDefinition.getModelName()) + "/revision/" + escapeUrlPathSegments(modelDefinition.getRevision())
                : HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelDefinition.getModelName());

        // Because rawCall throws for any status other than 200, an unknown model or revision
        // surfaces as a HuggingFaceResponseException, which is an IOException, and not as false.
        try (CloseableHttpResponse resp = rawCall(url)) {
            return resp.getStatusLine().getStatusCode() == 200;
        }
    }


    /**
     * Builds a browsable tree URL on a fixed host from escaped path segments; no request is made.
     */
    public String getModelUrl(String modelId, String commitHash) {
        return "https://huggingface.co/" + escapeUrlPathSegments(modelId) + "/tree/" + escapeUrlPathSegments(commitHash);
    }

    /**
     * The commits endpoint answers with a JSON list, and the first entry is returned as the
     * information for the requested hash.
     */
    public HFCommitInfo getCommitInfos(String modelId, String commitHash) throws IOException {
        try (
                 CloseableHttpResponse resp = rawCall(HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelId) + "/commits/" + escapeUrlPathSegments(commitHash));
                 InputStream inputStream = resp.getEntity().getContent()
        ) {
            List<HFCommitInfo> commits = JSON.parse(inputStream, new TypeToken<List<HFCommitInfo>>() {
            });
            // An empty list is turned into an IOException, so callers never receive null.
            if (commits.isEmpty()) {
                throw new IOException("No commit found: " + modelId + " (" + commitHash + ")");
            }
            return commits.get(0);
        }
    }

    /**
     * Uses the same URL as modelExists, but parses the body into the detailed model type.
     */
    public HFResponseModelDetails getModelDetails(ModelCacheService.ModelStorageDefinition modelDefinition) throws IOException {
        String url = modelDefinition.hasRevision() ?
                HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelDefinition.getModelName()) + "/revision/" + escapeUrlPathSegments(modelDefinition.getRevision())
                : HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelDefinition.getModelName());

        try (   CloseableHttpResponse resp = rawCall(url);
                InputStream inputStream = resp.getEntity().getContent()) {
            return JSON.parse(inputStream, HFResponseModelDetails.class);
        }
    }

    /**
     * Reads the repo's adapter_config.json and returns the base model it refers to.
     * WARNING: This can fail silently, if there is a network error or something else, and return null.
     * @param modelId HF model id
     * @param revision HF revision for the model id
     * @return base model key
     */
    public String getBaseModelKey(String modelId, String revision) {
        try {
            try (
                    CloseableHttpResponse resp = rawCall(HF_ENDPOINT + "/" + escapeUrlPathSegments(modelId) + "/resolve/" + escapeUrlPathSegments(revision) + "/" + escapeUrlPathSegments("adapter_config.json"));
                    InputStream inputStream = resp.getEntity().getContent()) {
                HFAdapterConfig adapterConfig = JSON.parse(inputStream, HFAdapterConfig.class);
                return adapterConfig.base_model_name_or_path;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Succeeds only when whoami answers 200. A rejected or missing token throws from rawCall, and
     * the body is never read.
     */
    public void testAuthentification() throws IOException {
        try (CloseableHttpResponse resp = rawCall(HF_WHOAMI_API_ENDPOINT)) {
            // The response is only needed for its status, which rawCall already checked.
        }
    }

    @Override
    public void close() {
        try {
            // Closing the client shuts down its connection pool; an IOException here is only
            // logged, so close() never throws.
            httpClient.close();
        } catch (IOException e) {
            logger.error("Error while closing Hugging Face client", e);
        }
    }

    /**
     * Ownership of a returned response passes to the caller, who must close it. On a non-200
     * status the error body is read while the response is still open, and then the response is
     * closed here.
     */
    private CloseableHttpResponse rawCall(String url) throws IOException {
        HttpGet req = createGetRequest(url, false);
        logger.info("Fetching: " + url);
        CloseableHttpResponse resp = httpClient.execute(req);
        HttpEntity respEntity = resp.getEntity();
        int code = resp.getStatusLine().getStatusCode();
        // getContentLength gives -1 when the length is unknown, for example with chunked
        // responses.
        logger.info("HTTP " + code + " (" + respEntity.getContentLength() + " bytes)");

        if (code != 200) {
            // The exception is built inside the try-with-resources block so that its body is read
            // before the response is closed, and it is thrown from there.
            try (CloseableHttpResponse ignored = resp) {
                throw buildResponseException(respEntity, code);
            }
        } else {
            return resp;
        }
    }

    /**
     * Returns a stream that owns the HTTP response. On every failure path the outcome is logged
     * with zero downloaded bytes and the response is closed before the exception goes up to the
     * caller.
     */
    private InputStream openFileDownloadStream(String url, FileDownloadInfo fileDownloadInfo) throws IOException {
        // From the second attempt on, the request asks for Connection: close, so a retry does not
        // reuse a pooled connection that may have failed.
        HttpGet req = createGetRequest(url, fileDownloadInfo.attempt > 1);
        logFileDownload(String.format(Locale.ROOT, "Fetching file '%s' (attempt %d, expected %.2f MiB): %s",
            fileDownloadInfo.fileIdentifier,
            fileDownloadInfo.attempt,
            1.0 * fileDownloadInfo.expectedBytes / (1024 * 1024),
            url
            ));

        CloseableHttpResponse resp;
        try {
            resp = httpClient.execute(req);
        } catch (IOException e) {
            // httpStatusCode is still 0 at this point, so the status line reads "no HTTP
            // response".
            logFileDownloadStatus(fileDownloadInfo, 0, "failed before receiving a response");
            throw e;
        }

        HttpEntity respEntity = resp.getEntity();
        int code = resp.getStatusLine().getStatusCode();
        // Status and length are recorded before the status check so that failure logs can report
        // them as well.
        fileDownloadInfo.httpStatusCode = code;
        fileDownloadInfo.responseLengthBytes = respEntity.getContentLength();

        if (code != 200) {
            try {
                // The finally block runs after buildResponseException has read the body: it logs
                // the failure and closes the response, and then the built exception is thrown.
                throw buildResponseException(respEntity, code);
            } finally {
                logFileDownloadStatus(fileDownloadInfo, 0, "failed with HTTP " + code);
                resp.close();
            }
        }

        InputStream responseStream;
        try {
            responseStream = respEntity.getContent();
        } catch (IOException e) {
            // The response is closed and the original exception is thrown again; the finally block
            // still logs the failure.
            try (CloseableHttpResponse ignored = resp) {
                throw e;
            } finally {
                logFileDownloadStatus(fileDownloadInfo, 0, "failed while opening the response stream");
            }
        }

        // From here on, closing the wrapper closes the response.
        return new FileDownloadLoggingInputStream(responseStream, resp, fileDownloadInfo);
    }

    private HttpGet createGetRequest(String url, boolean closeConnection) throws IOException {
        // Every request, including the next-page URLs taken from Link headers, is checked against
        // the IP blacklist with the proxy settings taken into account, and an IOException is
        // thrown before anything is sent.
        IPBlacklistVerifier.validateUriNotBlacklisted(url, proxySettings);
        HttpGet req = new HttpGet(url);

        if (closeConnection) {
            req.setHeader("Connection", "close");
        }

        if (apiKey != null) {
            req.setHeader("Authorization", "Bearer " + apiKey);
        }

        return req;
    }

    /**
     * Returns the exception instead of throwing it, so callers can throw it inside their own
     * cleanup blocks. For JSON bodies the message holds the "error" field, and for other bodies it
     * holds the raw text.
     */
    private HuggingFaceResponseException buildResponseException(HttpEntity respEntity, int code) throws IOException {
        boolean hasContentType = respEntity.getContentType() != null && respEntity.getContentType().getValue() != null;
        // A prefix match, so "application/json; charset=utf-8" also counts as JSON.
        boolean isJson = hasContentType && respEntity.getContentType().getValue().startsWith("application/json");

        // Limit response size just in case. Better results on error than an OOM crash.
        InputStream is = ByteStreams.limit(respEntity.getContent(), 1024 * 1024);

        // At most 1 MiB is read and decoded as UTF-8, and anything after that is dropped from the
        // message.
        String data = IOUtils.toString(is, StandardCharsets.UTF_8);

        if (isJson) {
            // When the JSON has no "error" field, the message becomes, for example, "HTTP 404:
            // null".
            HFResponseError parsedError = JSON.parse(data, HFResponseError.class);
            return new HuggingFaceResponseException(code, "HTTP " + code + ": " + parsedError.error);
        } else {
            return new HuggingFaceResponseException(code, "HTTP " + code + ": " + data);
        }
    }

    private void logFileDownloadStatus(FileDownloadInfo fileDownloadInfo, long downloadedBytes, String status) {
        // Elapsed time runs from when the FileDownloadInfo was created, just before the request,
        // so it includes connection and response wait time.
        double elapsedSeconds = (System.nanoTime() - fileDownloadInfo.startNanos) / 1_000_000_000.0;
        double downloadedMiB = downloadedBytes / (1024.0 * 1024.0);
        double expectedMiB = fileDownloadInfo.expectedBytes / (1024.0 * 1024.0);
        // Guards the division: 10 MiB downloaded in 4 s reports 2.50 MiB/s, and zero elapsed time
        // reports 0.
        double speedMiBPerSecond = elapsedSeconds > 0 ? downloadedMiB / elapsedSeconds : 0.0;
        // One of three forms: "HTTP 200, 1048576 bytes", "HTTP 200" when the length is unknown
        // (-1), or "no HTTP response" while the status is still 0.
        String responseInfo = fileDownloadInfo.httpStatusCode > 0
                ? (fileDownloadInfo.responseLengthBytes >= 0
                ? String.format(Locale.ROOT, "HTTP %d, %d bytes",
                        fileDownloadInfo.httpStatusCode,
                        fileDownloadInfo.responseLengthBytes)
                : String.format(Locale.ROOT, "HTTP %d", fileDownloadInfo.httpStatusCode))
                : "no HTTP response";

        logFileDownload(String.format(Locale.ROOT,
            "File download %s: '%s' (%s, attempt %d, %.2f / %.2f MiB in %.2f s, %.2f MiB/s)",
            status,
            fileDownloadInfo.fileIdentifier,
            responseInfo,
            fileDownloadInfo.attempt,
            downloadedMiB,
            expectedMiB,
            elapsedSeconds,
            speedMiBPerSecond
        ));
    }

    /**
     * Sends each message to the logger first and then to the appender. A RuntimeException from the
     * appender is only logged as a warning, so a failing appender cannot interrupt a download.
     */
    void logFileDownload(String message) {
        logger.info(message);
        try {
            fileDownloadProgressAppender.accept(message);
        } catch (RuntimeException e) {
            logger.warn("Unable to append Hugging Face file download progress to the kernel log", e);
        }
    }

    /**
     * Fetches url, gives the response to the consumer, then moves to the "next" Link target. It
     * stops when the consumer returns false, the Link header is missing, or there is no "next"
     * relation. Each response is closed before the next request, and a non-200 page throws from
     * rawCall.
     */
    private void paginatedCall(String url , ExceptionUtils.ThrowingFunction<CloseableHttpResponse, Boolean, IOException> responseConsumer) throws IOException {
        while (true) {
            try (CloseableHttpResponse resp = rawCall(url)) {
                boolean continueFetching = responseConsumer.apply(resp);

                if (!continueFetching) {
                    break;
                }

                // Headers stay readable after the consumer has consumed and closed the body
                // stream.
                Header linkHeader = resp.getFirstHeader("Link");
                if (linkHeader == null) {
                    return;
                }

                // url is reassigned here, so the next loop pass requests the following page.
                if (null == (url = parseLinkHeader(linkHeader.getValue()).get("next"))) {
                    return;
                }
            }
        }
    }

    /**
     * Splits on commas and maps each rel value to its URL: the value <A>; rel="next", <B>;
     * rel="prev" gives {next=A, prev=B}. Parts that do not match are skipped, and for a repeated
     * rel the last one wins.
     */
    private static Map<String, String> parseLinkHeader(String linkHeader) {
        String linkPattern = "<(.+)>;\\s*rel=\"(.+)\"";

        Pattern pattern = Pattern.compile(linkPattern);
        return Stream.of(linkHeader.split(",")).map(pattern::matcher).filter(Matcher::find)
                .collect(HashMap::new, (map, matcher) -> map.put(matcher.group(2), matcher.group(1)), HashMap::putAll);
    }

    /**
     * Escapes each '/'-separated segment of the given path, keeping the separators.
     */
    private static String escapeUrlPathSegments(String url) {
        // A path such as "org/my model" becomes "org/my%20model". String.split drops trailing
        // empty strings, so "a/b/" comes out as "a/b".
        Escaper escaper = UrlEscapers.urlPathSegmentEscaper();
        return Arrays.stream(url.split("/"))
                .map(escaper::escape)
                .collect(Collectors.joining("/"));
    }

    /**
     * Keeps the HTTP status code, so callers can tell cases apart with getStatusCode, for example
     * 401 from 404.
     */
    public static class HuggingFaceResponseException extends HttpResponseException {
        public HuggingFaceResponseException(int statusCode, String reasonPhrase) {
            super(statusCode, reasonPhrase);
        }
    }

    /**
     * A non-static inner class, so it uses the outer client's HTTP pool, API key and download
     * logging. Directory listings are cached per directory for the life of the repo object.
     */
    public class HuggingFaceModelRepo extends ReadOnlyFSBase {

        /**
         * Maps each directory to its children, keyed by the RelFile built from each item's path.
         * Entries are never removed, and two threads fetching the same new directory at once may
         * both fetch it, with the last put kept.
         */
        private final Map<RelFile, Map<RelFile, HFResponseFileItem>> listings = new ConcurrentHashMap<>();
        private final String modelId;
        private final String revision;

        public HuggingFaceModelRepo(String modelId, String revision) {
            this.modelId = modelId;
            this.revision = revision;
        }

        @Override
        public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
            return new ArrayList<>(fetchListing(directory).keySet());
        }

        /**
         * Existence is checked against the cached parent listing first, so a file that is not
         * listed fails before any download starts.
         */
        public FileContent readContentUnsafe(RelFile file) throws IOException {
            RelFileAttribute attrs = getAttributes(file);
            if (attrs == null) {
                throw new IOException("No such file: " + file);
            }
            // modelId, revision and file path are escaped segment by segment, keeping their
            // slashes.
            String url = HF_ENDPOINT + "/" + escapeUrlPathSegments(modelId) + "/resolve/" + escapeUrlPathSegments(revision) + "/" + escapeUrlPathSegments(file.getFullPath());

            return FileContentFactory.DEFAULT.fromUncompressedStreamSupplier(new StreamSupplier() {

                // Shared by all openStream calls of one FileContent, so the first open is attempt
                // 1 and each later reopen counts up from there.
                int retryCount = 0;
                public InputStream openStream() throws IOException {
                    int attempt = ++retryCount;
                    // The identifier has the form modelId@revision/path, and the expected size is
                    // the length from the listing.
                    FileDownloadInfo fileDownloadInfo = new FileDownloadInfo(modelId + "@" + revision + "/" + file.getFullPath(), attempt, attrs.getLength());
                    // Retries (attempt > 1) ask for a fresh connection
                    return HuggingFaceClient.this.openFileDownloadStream(url, fileDownloadInfo);
                }

            }, attrs.getLength());
        }

        @Override
        public RelFileAttribute getAttributes(RelFile file) throws IOException {
            // The root is built locally, with -1 values and no request.
            if (file.isRoot()) {
                return new ConcreteRelFileAttribute(RelFile.root(), RelFileAttribute.FileType.DIRECTORY, -1 ,-1);
            } else if (!isDirectory(file.getParent())) {
                return null;
            }
            // The lookup works because listing keys are built from each item's path and matched
            // against the requested RelFile.
            HFResponseFileItem item = fetchListing(file.getParent()).get(file);
            if (item == null) {
                return null;
            }
            // Any type other than "file" is treated as a directory; only "file" and "directory"
            // entries are ever stored in the listing.
            return new ConcreteRelFileAttribute(file, "file".equals(item.type) ? RelFileAttribute.FileType.FILE : RelFileAttribute.FileType.DIRECTORY, -1, item.size);
        }

        /**
         * Returns the cached listing when one exists; otherwise it fetches every page of the tree
         * API for that directory.
         */
        private Map<RelFile, HFResponseFileItem> fetchListing(RelFile directory) throws IOException {
            Map<RelFile, HFResponseFileItem> listing = listings.get(directory);
            if (listing != null) {
                return listing;
            }

            Map<RelFile, HFResponseFileItem> finalListing = new HashMap<>();
            paginatedCall(HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelId) + "/tree/" + escapeUrlPathSegments(revision) + "/" + escapeUrlPathSegments(directory.getFullPath()), resp -> {
                try (InputStream is = resp.getEntity().getContent()) {
                    for (HFResponseFileItem item : JSON.parse(is, new TypeToken<List<HFResponseFileItem>>() {
                    })) {
                        // Items of any other type are left out, so they are neither listed nor
                        // found by getAttributes.
                        if ("file".equals(item.type) || "directory".equals(item.type)) {
                            finalListing.put(RelFile.fromPath(item.path), item);
                        }
                    }
                }

                // Always true, so every page of the directory is fetched.
                return true;
            });

            // The listing is cached only after all pages succeed; if a page fails, nothing is
            // stored and the next call fetches again.
            listings.put(directory, finalListing);

            return finalListing;
        }
    }

    /**
     * The JSON parser fills these fields by matching their names against the API response keys.
     */
    private static class HFResponseFileItem {
        String type; // file|directory
        String path;
        long size;
    }

    /**
     * Field names match the JSON keys of the models API, which is why they use underscores and not
     * Java naming.
     */
    public static class HFResponseModelItem {
        public String pipeline_tag;
        public String id;
        public String modelId;
    }

    public static class HFResponseModelDetails extends HFResponseModelItem {
        public String library_name;
        public List<String> tags;
        public String author;
    }

    /**
     * Only the "error" key of a JSON error body is read.
     */
    public static class HFResponseError {
        public String error;
    }

    /**
     * One entry of the commits API list; getCommitInfos returns the first one.
     */
    public static class HFCommitInfo {
        public String id;
        public String title;
        public String date;
    }
    /**
     * Only base_model_name_or_path is read from adapter_config.json; all other keys are ignored.
     */
    public static class HFAdapterConfig {
        public String base_model_name_or_path;
    }

    /**
     * Holds per-instance caches: hasSafetensorsWeights is tied to the last filesystem it checked,
     * while isMistralModel is computed once from whichever filesystem is passed to it first.
     */
    public static class HuggingFaceWeightsFilter implements RelFileFilter {

        private ReadOnlyFS modelRepo;
        private boolean hasSafetensorsWeightsCache;
        private Boolean isMistralModelCache;

        private boolean hasSafetensorsWeights(ReadOnlyFS fs) throws IOException {
            // Compares identity, so passing a different repo object triggers a rescan, even for
            // the same model.
            if (this.modelRepo != fs) {
                logger.info("Scanning model repo for .safetensors weight files");
                // Only the top-level listing is scanned; weight files in subdirectories do not
                // count.
                List<RelFile> repoFiles = fs.listFilesUnordered(RelFile.root());
                hasSafetensorsWeightsCache = false;
                for (RelFile rf : repoFiles) {
                    // Either a single-file checkpoint or a sharded index is enough to mark the
                    // repo as having .safetensors weights.
                    if (rf.getLeafName().equals("model.safetensors.index.json") || rf.getLeafName().equals("model.safetensors")) {
                        logger.info("This model has pytorch weights in .safetensors format, .bin weight files will be ignored");
                        hasSafetensorsWeightsCache = true;
                        break;
                    }
                }
                this.modelRepo = fs;
                if (!hasSafetensorsWeightsCache) {
                    logger.info("This model doesn't have pytorch weights in .safetensors format, .bin weight files will not be ignored");
                }
            }
            return hasSafetensorsWeightsCache;
        }

        /**
         * Detects repos that ship Mistral's own format: params.json, a Mistral tokenizer and consolidated*.safetensors weights.
         */
        private boolean isMistralModel(ReadOnlyFS fs) throws IOException {
            // A null Boolean means not yet computed; after the first scan the stored answer is
            // reused.
            if (isMistralModelCache == null) {
                boolean hasMistralTokenizer = false;
                boolean hasMistralConfiguration = false;
                boolean hasMistralWeights = false;
                logger.info("Scanning model repo for Mistral specific files");
                List<RelFile> repoFiles = fs.listFilesUnordered(RelFile.root());
                for (RelFile rf : repoFiles) {
                    String leafName = rf.getLeafName();
                    hasMistralConfiguration |= leafName.equals("params.json");
                    hasMistralTokenizer |= leafName.equals("tekken.json") || leafName.startsWith("tokenizer.model.v");
                    hasMistralWeights |= leafName.startsWith("consolidated") && leafName.endsWith(".safetensors");
                }
                // All three kinds of file must be present at the top level.
                isMistralModelCache = hasMistralTokenizer && hasMistralConfiguration && hasMistralWeights;
            }
            return isMistralModelCache;
        }

        @Override
        public boolean accept(ReadOnlyFS fs, RelFile rf) throws IOException {
            return  // Skip the top-level "original" and "metal" directories
                    (rf.isRoot() || ! Set.of("original", "metal").contains(rf.getElements()[0]))
                            && !rf.getLeafName().endsWith(".mlpackage")
                            && (
                            // KEEP
                            fs.isDirectory(rf)
                                    || (
                                    // BLACKLIST
                                    !rf.getLeafName().endsWith(".msgpack")
                                            && !rf.getLeafName().endsWith(".ot")
                                            && !rf.getLeafName().endsWith(".h5")
                                            && !rf.getLeafName().endsWith(".pt")
                                            && (!hasSafetensorsWeights(fs) || !rf.getLeafName().endsWith(".bin"))
                                            && (!hasSafetensorsWeights(fs) || !rf.getLeafName().endsWith(".bin.index.json"))
                                            && (!hasSafetensorsWeights(fs) || !rf.getLeafName().endsWith(".pth"))
                                            && (!hasSafetensorsWeights(fs) || !rf.getLeafName().startsWith("consolidated") || !rf.getLeafName().endsWith(".safetensors") || isMistralModel(fs))
                                            && (!hasSafetensorsWeights(fs) || !rf.getLeafName().equals("consolidated.safetensors.index.json") || isMistralModel(fs))
                                            && (!hasSafetensorsWeights(fs) || !rf.getLeafName().matches("model.*safetensors") || !isMistralModel(fs))
                                            && (!hasSafetensorsWeights(fs) || !rf.getLeafName().equals("model.safetensors.index.json") || !isMistralModel(fs))
                            )
                    );
        }
    }

    /**
     * Created once per download attempt. Status code and response length are filled in after the
     * response arrives, and logFileDownloadStatus reads them.
     */
    private static class FileDownloadInfo {
        final String fileIdentifier;
        final int attempt;
        final long expectedBytes;
        /**
         * Set when the object is created, which is just before the request is sent.
         */
        final long startNanos = System.nanoTime();
        int httpStatusCode = 0;
        /**
         * -1 stands for an unknown length, the same value getContentLength uses.
         */
        long responseLengthBytes = -1;

        FileDownloadInfo(String fileIdentifier, int attempt, long expectedBytes) {
            this.fileIdentifier = fileIdentifier;
            this.attempt = attempt;
            this.expectedBytes = expectedBytes;
        }
    }

    /**
     * Counts the bytes read and owns the HTTP response, so closing this stream also releases the
     * response's connection.
     */
    private class FileDownloadLoggingInputStream extends ProxyInputStream {
        private final CloseableHttpResponse resp;
        private final FileDownloadInfo fileDownloadInfo;
        private long downloadedBytes = 0;
        private long lastProgressLogNanos = System.nanoTime();
        private boolean reachedEndOfStream = false;
        private boolean downloadLogged = false;

        FileDownloadLoggingInputStream(InputStream responseStream, CloseableHttpResponse resp, FileDownloadInfo fileDownloadInfo) {
            super(responseStream);
            this.resp = resp;
            this.fileDownloadInfo = fileDownloadInfo;
        }

        @Override
        protected void afterRead(int n) {
            if (n > 0) {
                downloadedBytes += n;
                long now = System.nanoTime();
                if (now - lastProgressLogNanos >= TimeUnit.SECONDS.toNanos(30)) {
                    lastProgressLogNanos = now;
                    logFileDownloadStatus(fileDownloadInfo, downloadedBytes, "in progress");
                }
            } else if (n == -1) {
                reachedEndOfStream = true;
            }
        }

        @Override
        public void close() throws IOException {
            try (CloseableHttpResponse ignored = resp) {
                try {
                    super.close();
                } finally {
                    if (!downloadLogged) {
                        downloadLogged = true;
                        logFileDownloadStatus(fileDownloadInfo, downloadedBytes,
                            reachedEndOfStream ? "completed" : "closed before EOF");
                    }
                }
            }
        }
    }
}
