/*
 * Serves photos for a word query at a requested size, keeping a per-query cache directory of
 * downloaded images plus one cached JSON page of Pexels search results. getRandomPhoto scans the
 * cache, expires old files and returns a random cached image once enough exist. Otherwise it
 * fetches the photo at the next position through getPexelsPhoto, which resolves a URL via
 * getPexelsPhotoUrl (from a cached index file or from searchPexelsPhotos) and stores the bytes via
 * writeFile. File names encode type, size, timestamp and position, and these names are the only
 * state carried between calls.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class RandomPhotosService {

    /**
     * Page size used both in the search request and to split a position into page and index.
     */
    private final static int PHOTOS_PER_PAGE = 50;

    /**
     * Age limit for cached images: a file whose name timestamp is older than this many hours is
     * deleted on the next scan. With the default of 24 this is 86,400,000 ms.
     */
    private final int CACHE_REFRESH_PERIOD_IN_HOURS = ApplicationConfigurator.getProperty("dku.randomphotos.refreshPeriodInHours", 24);
    /**
     * Number of matching cached images needed before getRandomPhoto stops downloading and picks
     * only from the cache.
     */
    private final int CACHE_SIZE = ApplicationConfigurator.getProperty("dku.randomphotos.size", 5);
    private final String PEXELS_API_KEY = ApplicationConfigurator.getProperty("dku.randomphotos.pexelsApiKey", "YOUR_PEXELS_API_KEY");
    /**
     * Root of the cache; each query gets its own subdirectory beneath it.
     */
    private final File cacheDirectory = ApplicationConfigurator.getFile("caches", "random-photos");
    private final Random random = new Random();

    private static final long ONE_HOUR = 3600 * 1000;
    /**
     * Prefix for cached search-result pages, which are named index-<page>.json.
     */
    private static final String PREFIX_INDEX = "index-";
    /**
     * tmp marks a file still being written, a file whose rename failed, or an empty placeholder;
     * img marks a completed download, and only img files count as cached results.
     */
    private static final String TYPE_TMP = "tmp";
    private static final String TYPE_IMG = "img";
    private static final String EXT_JSON = ".json";
    private static final String EXT_JPEG = ".jpeg";
    private static final String EXT_PNG = ".png";


    /**
     * Returns a photo file for query at width x height, or null when no download succeeds and no
     * matching cached image exists. Each call that does not hit a full cache advances the stored
     * position by one, so successive downloads walk through the search results in order.
     */
    public File getRandomPhoto(String query, int width, int height) throws IOException {
        // \w+ admits only letters, digits and underscore and rejects the empty string, so the
        // query can be used as a single directory name.
        if (!query.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid query. It must only include alphanumeric characters.");
        }
        if (width < 8 || width > 8192) {
            throw new IllegalArgumentException("Width must be between 8 and 8192 pixels");
        }
        if (height < 8 || height > 8192) {
            throw new IllegalArgumentException("Height must be between 8 and 8192 pixels");
        }
        long now = System.currentTimeMillis();
        // Tracks the position of the newest cached file by name timestamp; -1 means none was seen,
        // which gives a next position of 0.
        long maxTimestamp = -1;
        int lastPosition = -1;
        List<File> validFiles = new ArrayList<>();

        File[] imageFiles = getDirectory(query).listFiles((dir, name) -> name.endsWith(EXT_PNG) || name.endsWith(EXT_JPEG));
        if (imageFiles != null) {
            for (File imageFile : imageFiles) {
                String name = imageFile.getName();
                // For example, img-800-600-1000-3.jpeg splits into img, 800, 600, 1000, 3 and
                // jpeg; names with any other part count are skipped.
                String[] parts = name.split("[-.]");
                if (parts.length == 6) {
                    // pattern is (tmp|img)-width-height-timestamp-position.ext
                    String type = parts[0];
                    int imgWidth = Integer.parseInt(parts[1]);
                    int imgHeight = Integer.parseInt(parts[2]);
                    long timestamp = Long.parseLong(parts[3]);
                    int position = Integer.parseInt(parts[4]);
                    // The position is taken from every listed file of any type and size, including
                    // empty placeholders and files about to expire, so the sequence keeps
                    // advancing. When timestamps tie, the first file seen is kept.
                    if (lastPosition == -1 || timestamp > maxTimestamp) {
                        lastPosition = position;
                        maxTimestamp = timestamp;
                    }
                    // This check runs after the position was recorded, so an expired file still
                    // moves the sequence forward before it is deleted.
                    if (now - timestamp > CACHE_REFRESH_PERIOD_IN_HOURS * ONE_HOUR) {
                        // Delete images older than CACHE_REFRESH_PERIOD_IN_HOURS
                        softDelete(imageFile);
                    } else if (TYPE_IMG.equals(type) && imageFile.length() > 0 && imgWidth == width && imgHeight == height) {
                        // Only completed, non-empty downloads at exactly the requested size are
                        // candidates; images of other sizes stay cached for their own requests.
                        validFiles.add(imageFile);
                    }
                }
            }
        }

        if (validFiles.size() >= CACHE_SIZE) {
            // We have sufficiently many valid cached images, return a random one
            return validFiles.get(random.nextInt(validFiles.size()));
        }

        // Try to get a new photo
        File randomPhoto = null;
        // If the newest file holds position 4, this fetches position 5.
        int nextPosition = lastPosition + 1;
        try {
            randomPhoto = getPexelsPhoto(query, width, height, nextPosition);
        } catch (IOException ex) {
            // An empty tmp placeholder records nextPosition with the current timestamp, so the
            // next call moves past this position instead of retrying it. The placeholder never
            // counts as valid, because it is empty and not of type img.
            createDummyFile(query, width, height, nextPosition);
        }
        if (randomPhoto == null && !validFiles.isEmpty()) {
            // Unable to get further photos, return a random cached photo
            randomPhoto = validFiles.get(random.nextInt(validFiles.size()));
        }
        return randomPhoto;
    }

    /**
     * Downloads the photo at a zero-based position in the query's result sequence. Returns null,
     * with the cause logged, when no URL can be resolved; download and write failures are thrown
     * as IOException.
     */
    private File getPexelsPhoto(String query, int width, int height, int position) throws IOException {
        // With 50 photos per page, position 123 maps to page 2, index 23.
        int page = position / PHOTOS_PER_PAGE;
        int index = position % PHOTOS_PER_PAGE;
        String nextPhotoUrl;
        ProxySettings proxySettings = ApplicationConfigurator.getProxySettings();
        // The client runs every request through the performance interceptor and a redirect
        // strategy built from the proxy settings, and it is closed when the method returns.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR)
            .setRedirectStrategy(new DefaultRedirectStrategyWithIPBlacklist(proxySettings)).build()) {
            try {
                nextPhotoUrl = getPexelsPhotoUrl(httpClient, query, width, height, page, index);
                if (nextPhotoUrl == null) {
                    if (position == 0) {
                        throw new IllegalArgumentException("No photo found for query " + query);
                    } else {
                        // Maybe we have used all photos so start from beginning
                        position = 0;
                        // Because position was reset, the written file is named with position 0,
                        // and later calls continue from 1.
                        nextPhotoUrl = getPexelsPhotoUrl(httpClient, query, width, height, 0, 0);
                        if (nextPhotoUrl == null) {
                            throw new IllegalArgumentException("No photo found for query " + query);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while resolving the URL, including the no-photo
                // IllegalArgumentException and search IOExceptions, becomes null here.
                // getRandomPhoto then falls back to the cache without writing a placeholder.
                logger.error("Unable to get next photo URL from Pexels", ex);
                return null;
            }

            try (CloseableHttpResponse imageResponse = httpClient.execute(new HttpGet(nextPhotoUrl))) {
                int statusCode = imageResponse.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    throw new IOException("Unable to fetch image from Pexels. Error: " + statusCode + ", Reason: " + imageResponse.getStatusLine().getReasonPhrase());
                }
                // The content type only decides the file extension in writeFile.
                String contentType = imageResponse.getEntity().getContentType().getValue();
                return writeFile(imageResponse.getEntity().getContent(), query, width, height, position, contentType);
            }
        }
    }

    /**
     * Resolves the image URL for index within page, or returns null when the page has fewer photos
     * than index. A page already stored in the cache directory is read from disk. Otherwise it is
     * searched and stored, and the other index files of the query are soft-deleted, so normally
     * one page per query stays cached.
     */
    private String getPexelsPhotoUrl(CloseableHttpClient httpClient, String query, int width, int height, int page, int index) throws IOException {
        PexelsSearchResults searchResults;
        File indexFile = getFile(query, PREFIX_INDEX + page + EXT_JSON);
        if (indexFile.exists()) {
            searchResults = JSON.parseFile(indexFile, PexelsSearchResults.class);
        } else {
            searchResults = searchPexelsPhotos(httpClient, query, "landscape", page, PHOTOS_PER_PAGE);
            DKUFileUtils.mkdirsParent(indexFile);
            JSON.prettyToFile(searchResults, indexFile);
            // Delete other index files. This ensures that we do not pile up too many of them.
            File[] files = getDirectory(query).listFiles((dir, name) -> name.startsWith(PREFIX_INDEX) && name.endsWith(EXT_JSON) && !name.equals(indexFile.getName()));
            if (files != null) {
                Arrays.stream(files).forEach(RandomPhotosService::softDelete);
            }
        }
        if (index >= searchResults.photos.size()) {
            return null;
        }
        // Appends fit=crop with the requested width and height to the original image URL.
        return searchResults.photos.get(index).src.original + "?fit=crop&w=" + width + "&h=" + height;
    }

    /**
     * Streams the image into a tmp file first and then renames it to img, so an interrupted
     * download is never counted as a valid cached file. If the rename fails, the tmp file is
     * returned for this call only, because the cache scan ignores tmp files.
     */
    private File writeFile(InputStream inputStream, String query, int width, int height, int position, String contentType) throws IOException {
        // Any content type other than image/png is stored with the .jpeg extension.
        String ext = contentType.startsWith("image/png") ? EXT_PNG : EXT_JPEG;
        String suffix = "-" + width + "-" + height + "-" + System.currentTimeMillis() + "-" + position + ext;
        File tmpFile = getFile(query, TYPE_TMP + suffix);
        DKUFileUtils.mkdirsParent(tmpFile);
        try (FileOutputStream outputStream = new FileOutputStream(tmpFile)) {
            IOUtils.copy(inputStream, outputStream);
        }
        // We rename image files if successful to indicate the successful download.
        File file = getFile(query, TYPE_IMG + suffix);
        if (!tmpFile.renameTo(file)) {
            logger.warn("Unable to rename file " + tmpFile.getAbsolutePath() + " to " + file.getName());
            return tmpFile;
        } else {
            return file;
        }
    }

    /**
     * Failures are only logged, because this runs inside the error path of getRandomPhoto.
     */
    private void createDummyFile(String query, int width, int height, int position) {
        try {
            File dummyFile = getFile(query, TYPE_TMP + "-" + width + "-" + height + "-" + System.currentTimeMillis() + "-" + position + EXT_JPEG);
            if (!dummyFile.createNewFile()) {
                logger.error("Unable to create dummy file: " + dummyFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            logger.error("Unable to create dummy file", ex);
        }
    }

    /**
     * Per-query subdirectory, listed by both the cache scan and the index cleanup.
     */
    private File getDirectory(String query) {
        return DKUFileUtils.getWithin(cacheDirectory, query);
    }

    private File getFile(String query, String filename) {
        return DKUFileUtils.getWithin(cacheDirectory, query, filename);
    }


    /**
     * Fetches one page of search results for query, sending the API key in the Authorization
     * header and the parameters URL-encoded as UTF-8. A non-200 status raises an IOException,
     * which getPexelsPhoto turns into a null result.
     */
    private PexelsSearchResults searchPexelsPhotos(CloseableHttpClient httpClient, String query, String orientation, int page, int per_page) throws IOException {
        List<NameValuePair> parameters = Arrays.asList(
                new BasicNameValuePair("query", query),
                new BasicNameValuePair("orientation", orientation),
                new BasicNameValuePair("locale", "en-US"),
                new BasicNameValuePair("per_page", String.valueOf(per_page)),
                new BasicNameValuePair("page", String.valueOf(page)));
        HttpGet request = new HttpGet("https://api.pexels.com/v1/search?" + URLEncodedUtils.format(parameters, StandardCharsets.UTF_8));
        request.addHeader("Authorization", PEXELS_API_KEY);
        try (CloseableHttpResponse restResponse = httpClient.execute(request)) {
            int code = restResponse.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException("Unable to search image via Pexels. Error: " + code + ", Reason: " + restResponse.getStatusLine().getReasonPhrase());
            }
            return JSON.parse(restResponse.getEntity().getContent(), PexelsSearchResults.class);
        }
    }

    // Response of the Pexels photo search
    private static class PexelsSearchResults {
        /**
         * These fields are filled by JSON parsing and written back to the index files; this class
         * reads only photos and src.original.
         */
        List<PexelsPhoto> photos;
        int page;
        int per_page;
        int total_results;

        private static class PexelsPhoto {
            long id;
            int width;
            int height;
            String url;
            String photographer;
            String photographer_url;
            String photographer_id;
            PexelsPhotoSrc src;

            private static class PexelsPhotoSrc {
                String original;
                String large;
                String medium;
                String small;
                String landscape;
            }
        }
    }


    /**
     * A failed deletion is logged at info level and otherwise ignored, so the file is found again
     * and retried on a later scan.
     */
    private static void softDelete(File file) {
        if (!file.delete()) {
            logger.info("Unable to delete " + file.getAbsolutePath());
        }
    }

    private static final Logger logger = Logger.getLogger("dip.randomphotos");
}
