/*
 * Talks to the Hugging Face Hub HTTP API to list models, read model details and commits, read an
 * adapter config and check credentials, and exposes one model revision as a read-only file system.
 * Every request goes through rawCall, which checks the URL against the IP blacklist, adds a bearer
 * token when a key is set, and turns any non-200 status into HuggingFaceResponseException.
 * paginatedCall repeats rawCall along Link rel="next" headers. HuggingFaceModelRepo builds on
 * both, caching per-directory tree listings and streaming file bodies, while
 * HuggingFaceWeightsFilter decides which repo files to keep. The pooled HTTP client is shared by
 * all of these and is released by close.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.function.FailableConsumer;
import org.apache.http.client.HttpResponseException;

public class HuggingFaceClient implements AutoCloseable {

    /**
     * Computed once in the static block at class load, so changing HF_ENDPOINT in the environment
     * later has no effect on this class.
     */
    private static final String HF_ENDPOINT;
    private static final String HF_API_ENDPOINT;
    private static final String HF_MODELS_API_ENDPOINT;
    private static final String HF_WHOAMI_API_ENDPOINT;
    static {
        // The endpoint can be overridden through the HF_ENDPOINT environment variable
        final Map<String, String> dssProcessEnvironment = DKUtils.getEnvironment();
        HF_ENDPOINT = dssProcessEnvironment.getOrDefault("HF_ENDPOINT", "https://huggingface.co");
        HF_API_ENDPOINT = HF_ENDPOINT + "/api";
        HF_MODELS_API_ENDPOINT = HF_API_ENDPOINT + "/models";
        HF_WHOAMI_API_ENDPOINT = HF_API_ENDPOINT + "/whoami-v2";
    }

    /**
     * Pooled client shared by every call of this instance and by its model repos; owned here and
     * released in close.
     */
    private final CloseableHttpClient httpClient;
    @Nullable
    private final String apiKey;

    /**
     * Field initializers run before the constructor body, so these settings are already set when
     * the constructor applies them to the builder; rawCall reuses them for its blacklist check.
     */
    private final ProxySettings proxySettings = ApplicationConfigurator.getProxySettings();

    public HuggingFaceClient(@Nullable String apiKey) {
        this.apiKey = apiKey;

        // Caps pooled connections per host (default 8) and recycles connections after a time to
        // live (default 30 seconds), both read from application parameters.
        int concurrentConnections = DKUApp.getParams().getIntParam("dku.ml.hf.httpClientConcurrency", 8);
        int connectionsTTL = DKUApp.getParams().getIntParam("dku.ml.hf.connectionsTimeToLiveInSeconds", 30);
        final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setMaxConnPerRoute(concurrentConnections)
                .setConnectionTimeToLive(connectionsTTL, TimeUnit.SECONDS)
                .setRedirectStrategy(LaxRedirectStrategy.INSTANCE)
                .addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);

        this.httpClient = ProxyUtils.applyProxySettings(proxySettings, httpClientBuilder).build();
    }

    public HuggingFaceClient() {
        this(null);
    }

    public ReadOnlyFS getModelRepo(String modelId, String revision) {
        return new HuggingFaceModelRepo(modelId, revision);
    }
    /**
     * Collects every page into one list; a null filter sends no filter parameter, so all models
     * are listed.
     */
    public List<HFResponseModelItem> listModels(@Nullable String filter) throws IOException {
        URIBuilder url = new URIBuilder(URI.create("https://huggingface.co/api/models"));
        if (filter != null) {
            url.setParameter("filter", filter);
        }

        List<HFResponseModelItem> out = new ArrayList<>();
        // The consumer runs once per page while that page's response is still open, so the body
        // must be fully read inside it.
        paginatedCall(url.toString(), response -> {
            try (InputStream is = response.getEntity().getContent()) {
                out.addAll(JSON.parse(is, new TypeToken<List<HFResponseModelItem>>() {}));
            }
        });

        return out;
    }

    public boolean modelExists(ModelCacheService.ModelStorageDefinition modelDefinition) throws IOException {
        String url;
        if (modelDefinition.hasRevision()) {
            // The revision is appended as one more path segment after the model name, e.g.
            // "org/model" and "main" give ".../models/org/model/main".
            url = HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelDefinition.getModelName()) + "/" + escapeUrlPathSegments(modelDefinition.getRevision());
        } else {
            url = HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelDefinition.getModelName());
        }

        // Any non-200 status is turned into HuggingFaceResponseException inside rawCall, which
        // closes that response before throwing.
        try(CloseableHttpResponse resp = rawCall(url)) {
            return resp.getStatusLine().getStatusCode() == 200;
        }
    }

    public String getModelUrl(String modelId, String commitHash) {
        return "https://huggingface.co/" + escapeUrlPathSegments(modelId)  + "/tree/" + escapeUrlPathSegments(commitHash);
    }

    public HFCommitInfo getCommitInfos(String modelId, String commitHash) throws IOException {
        try (CloseableHttpResponse resp = rawCall(HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelId) + "/commits/" + escapeUrlPathSegments(commitHash));
             InputStream inputStream = resp.getEntity().getContent()) {
            // The endpoint answers with a list of commits; only the first entry is returned, and
            // an empty list is an IOException naming the model and commit.
            List<HFCommitInfo> commits = JSON.parse(inputStream, new TypeToken<List<HFCommitInfo>>() {
            });
            if (commits.isEmpty()) {
                throw new IOException("No commit found: " + modelId + " ("+ commitHash + ")");
            }
            return commits.get(0);
        }
    }

    public HFResponseModelDetails getModelDetails(ModelCacheService.ModelStorageDefinition modelDefinition) throws IOException {
        String url;
        if (modelDefinition.hasRevision()) {
            url = HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelDefinition.getModelName()) + "/" + escapeUrlPathSegments(modelDefinition.getRevision());
        } else {
            url = HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelDefinition.getModelName());
        }

        // Same URL rule as modelExists; the response and its stream are closed once parsing is
        // done.
        try(CloseableHttpResponse resp = rawCall(url);
            InputStream inputStream = resp.getEntity().getContent()) {
            return JSON.parse(inputStream, HFResponseModelDetails.class);
        }
    }

    /**
     * Reads adapter_config.json at the given revision and returns its base model field; any
     * failure, including a missing file, a non-200 status or bad JSON, is swallowed and gives
     * null.
     */
    public String getBaseModelKey(String modelId, String revision) {
            try(CloseableHttpResponse resp = rawCall(HF_ENDPOINT + "/" + escapeUrlPathSegments(modelId) + "/resolve/" + escapeUrlPathSegments(revision) + "/" + escapeUrlPathSegments("adapter_config.json"));
                InputStream inputStream = resp.getEntity().getContent()) {
                HFAdapterConfig adapterConfig = JSON.parse(inputStream, HFAdapterConfig.class);
                return adapterConfig.base_model_name_or_path;
            } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns normally when the server accepts the request; a rejected key surfaces from rawCall
     * as HuggingFaceResponseException carrying the status code.
     */
    public void testAuthentification() throws IOException {
        try (CloseableHttpResponse resp = rawCall(HF_WHOAMI_API_ENDPOINT)) {
            // The response is only needed for its status, which rawCall already checked.
        }
    }

    @Override
    public void close() {
        // Errors while closing are logged and not rethrown, so close never throws.
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.error("Error while closing Hugging Face client", e);
        }
    }

    private CloseableHttpResponse rawCall(String url) throws IOException {
        return rawCall(url, false);
    }

    /**
     * Returns an open response that the caller must close; on a non-200 status the response is
     * closed here and an exception is thrown instead.
     */
    private CloseableHttpResponse rawCall(String url, boolean closeConnection) throws IOException {
        // Checked before any connection is opened, using the same proxy settings the client was
        // built with.
        IPBlacklistVerifier.validateUriNotBlacklisted(url, proxySettings);
        logger.info("Fetching: " + url);
        HttpGet req = new HttpGet(url);
        // Sent when the caller wants this connection dropped after use rather than returned to the
        // pool.
        if (closeConnection) {
            req.setHeader("Connection", "close");
        }
        if (apiKey != null) {
            req.setHeader("Authorization", "Bearer " + apiKey);
        }
        CloseableHttpResponse resp = httpClient.execute(req);

        HttpEntity respEntity = resp.getEntity();

        // Length may be -1 when the server sends no Content-Length; it is only used in the log
        // line.
        long length = respEntity.getContentLength();
        boolean hasContentType = respEntity.getContentType() != null && respEntity.getContentType().getValue() != null;
        boolean isJson = hasContentType && respEntity.getContentType().getValue().startsWith("application/json");

        int code = resp.getStatusLine().getStatusCode();
        logger.info("HTTP " + code + " (" + length + " bytes)");

        if (code != 200) {
            try {
                // Reads at most 1 MiB of the error body so a large error page cannot fill memory.
                InputStream is = ByteStreams.limit(respEntity.getContent(), 1024 * 1024);

                String data = IOUtils.toString(is, StandardCharsets.UTF_8);
                // For JSON bodies only the error field goes into the message, e.g. a 401 with
                // {"error":"Invalid credentials"} becomes "HTTP 401: Invalid credentials"; other
                // bodies are quoted whole.
                if (isJson) {
                    HFResponseError parsedError = JSON.parse(data, HFResponseError.class);
                    throw new HuggingFaceResponseException(code, "HTTP " + code + ": " + parsedError.error);
                } else {
                    throw new HuggingFaceResponseException(code, "HTTP " + code + ": " + data);
                }
            } finally {
                resp.close();
            }
        }

        return resp;
    }

    /**
     * Each page's response is closed by try-with-resources before the next URL is requested, so
     * only one connection is held at a time.
     */
    private void paginatedCall(String url, FailableConsumer<CloseableHttpResponse, IOException> responseConsumer) throws IOException {
        while (true) {
            try (CloseableHttpResponse resp = rawCall(url)) {
                responseConsumer.accept(resp);
                Header linkHeader = resp.getFirstHeader("Link");
                if (linkHeader == null) {
                    return;
                }
                // Stops when there is no Link header or it has no rel="next" entry; otherwise the
                // loop continues with the next URL.
                url = parseLinkHeader(linkHeader.getValue()).get("next");
                if (url == null) {
                    return;
                }
            }
        }
    }

    private static Map<String, String> parseLinkHeader(String linkHeader) {
        String linkPattern = "<(.+)>;\\s*rel=\"(.+)\"";
        Pattern pattern = Pattern.compile(linkPattern);
        return Stream.of(linkHeader.split(","))
                .map(pattern::matcher)
                .filter(Matcher::find)
                .collect(HashMap::new, (map, matcher) -> map.put(matcher.group(2), matcher.group(1)), HashMap::putAll);
    }

    /**
     * Escapes each segment but keeps the slashes between them, e.g. "org/my model" becomes
     * "org/my%20model".
     */
    private static String escapeUrlPathSegments(String url) {
        Escaper escaper = UrlEscapers.urlPathSegmentEscaper();
        return Arrays.stream(url.split("/")).map(escaper::escape).collect(Collectors.joining("/"));
    }

    /**
     * Inner, non-static class, so its requests use the enclosing client's connection pool and API
     * key.
     */
    public class HuggingFaceModelRepo extends ReadOnlyFSBase {
        /**
         * Cache keyed by directory; there is no lock between get and put, so two first lookups of
         * one directory may both fetch, and the later put replaces the earlier map.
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
         * Looks up the attributes first so a missing file fails before any download and the
         * declared length comes from the listing.
         */
        public FileContent readContentUnsafe(RelFile file) throws IOException {
            RelFileAttribute attrs = getAttributes(file);
            if (attrs == null) {
                throw new IOException("No such file: " + file);
            }

            String url = HF_ENDPOINT + "/" + escapeUrlPathSegments(modelId) + "/resolve/" + escapeUrlPathSegments(revision) + "/" + escapeUrlPathSegments(file.getFullPath());

            // Any reopening of the stream asks for a connection without keep-alive
            return FileContentFactory.DEFAULT.fromUncompressedStreamSupplier(new StreamSupplier() {
                // Counts calls to openStream: the first open uses a pooled keep-alive connection,
                // later ones send Connection: close.
                int retryCount = 0;

                public InputStream openStream() throws IOException {
                    CloseableHttpResponse resp = rawCall(url, retryCount > 0);
                    retryCount++;
                    // Closing the returned stream also closes the HTTP response so the connection
                    // is released.
                    return new ProxyInputStream(resp.getEntity().getContent()) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            resp.close();
                        }
                    };
                }
            }, attrs.getLength());
        }

        @Override
        public RelFileAttribute getAttributes(RelFile file) throws IOException {
            // The root is reported as a directory with -1 for both numeric fields without any
            // request.
            if (file.isRoot()) {
                return new ConcreteRelFileAttribute(RelFile.root(), RelFileAttribute.FileType.DIRECTORY, -1, -1);
            }

            // A file exists only if its parent is a directory whose listing contains it; otherwise
            // null is returned.
            if (!isDirectory(file.getParent())) {
                return null;
            }

            HFResponseFileItem item = fetchListing(file.getParent()).get(file);
            if (item == null) {
                return null;
            }

            // Only "file" and "directory" entries are kept by fetchListing, so anything not "file"
            // here is a directory; the size comes from the listing.
            return new ConcreteRelFileAttribute(file, "file".equals(item.type) ? RelFileAttribute.FileType.FILE : RelFileAttribute.FileType.DIRECTORY, -1, item.size);
        }

        private Map<RelFile, HFResponseFileItem> fetchListing(RelFile directory) throws IOException {
            Map<RelFile, HFResponseFileItem> listing = listings.get(directory);
            if (listing != null) {
                return listing;
            }

            Map<RelFile, HFResponseFileItem> finalListing = new HashMap<>();

            // Keys are built from each item's path as given in the response, and getAttributes
            // relies on these matching the RelFile it looks up under the parent directory.
            paginatedCall(HF_MODELS_API_ENDPOINT + "/" + escapeUrlPathSegments(modelId) + "/tree/" + escapeUrlPathSegments(revision) + "/" + escapeUrlPathSegments(directory.getFullPath()), response -> {
                try (InputStream is = response.getEntity().getContent()) {
                    for (HFResponseFileItem item : JSON.parse(is, new TypeToken<List<HFResponseFileItem>>() {})) {
                        // Entries of any other type are dropped, so they never appear in listings
                        // or attributes.
                        if ("file".equals(item.type) || "directory".equals(item.type)) {
                            finalListing.put(RelFile.fromPath(item.path), item);
                        }
                    }
                }
            });

            listings.put(directory, finalListing);

            return finalListing;
        }
    }

    private static class HFResponseFileItem {
        String type;
        String path;
        long size;
    }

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

    public static class HFResponseError {
        public String error;
    }

    public static class HFCommitInfo {
        public String id;
        public String title;
        public String date;
    }

    public static class HFAdapterConfig {
        public String base_model_name_or_path;
    }

    /**
     * Keeps directories and non-weight files; framework-specific weights are dropped, and PyTorch
     * .bin and .pth weights are dropped only when the repo also holds model.safetensors or
     * model.safetensors.index.json at its root.
     */
    public static class HuggingFaceWeightsFilter implements RelFileFilter {
        /**
         * Repo the cached flag belongs to; compared by identity, so passing a different ReadOnlyFS
         * triggers a new scan.
         */
        private ReadOnlyFS modelRepo;

        private boolean hasSafetensorsWeightsCache;

        private boolean hasSafetensorsWeights(ReadOnlyFS fs) throws IOException {
            if (modelRepo != fs) {
                logger.info("Scanning model repo for .safetensors weight files");
                // Only the root listing is scanned, so safetensors files in subdirectories do not
                // count.
                List<RelFile> repoFiles = fs.listFilesUnordered(RelFile.root());
                hasSafetensorsWeightsCache = false;
                for (RelFile rf : repoFiles) {
                    if (rf.getLeafName().equals("model.safetensors.index.json") || rf.getLeafName().equals("model.safetensors")) {
                        logger.info("This model has pytorch weights in .safetensors format, .bin weight files will be ignored");
                        hasSafetensorsWeightsCache = true;
                        break;
                    }
                }
                modelRepo = fs;
                if (!hasSafetensorsWeightsCache) {
                    logger.info("This model doesn't have pytorch weights in .safetensors format, .bin weight files will not be ignored");
                }
            }

            return hasSafetensorsWeightsCache;
        }

        /**
         * Example: with model.safetensors at the root, pytorch_model.bin and weights.h5 are
         * rejected and config.json is accepted; without it pytorch_model.bin is accepted. A file
         * ending in .msgpack, .ot, .h5 or .pt is rejected before the scan runs, because the ||
         * chain stops at the first match.
         */
        @Override
        public boolean accept(ReadOnlyFS fs, RelFile rf) throws IOException {
            // Discard mlpackage files for any model
            if (rf.getLeafName().endsWith(".mlpackage")) {
                return false;
            }

            if (fs.isDirectory(rf)
                    || !(rf.getLeafName().endsWith(".msgpack")
                    || rf.getLeafName().endsWith(".ot")
                    || rf.getLeafName().endsWith(".h5")
                    || rf.getLeafName().endsWith(".pt")
                    || (hasSafetensorsWeights(fs) && rf.getLeafName().endsWith(".bin"))
                    || (hasSafetensorsWeights(fs) && rf.getLeafName().endsWith(".bin.index.json"))
                    || (hasSafetensorsWeights(fs) && rf.getLeafName().endsWith(".pth"))
                    || (hasSafetensorsWeights(fs) && rf.getLeafName().startsWith("consolidated") && rf.getLeafName().endsWith(".safetensors"))
                    || (hasSafetensorsWeights(fs) && rf.getLeafName().equals("consolidated.safetensors.index.json")))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Keeps the HTTP status code so callers can tell, for example, a 401 from a 404.
     */
    public static class HuggingFaceResponseException extends HttpResponseException {
        public HuggingFaceResponseException(int statusCode, String reasonPhrase) {
            super(statusCode, reasonPhrase);
        }
    }

    /**
     * Declared last, but as a static field it is initialized at class load, before any instance or
     * nested class can log.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.huggingface");
}
