/*
 * Geocodes a batch of address strings through MapQuest's batch geocoding endpoint and returns one
 * coordinate per query. callAPI creates the HTTP client on first use, builds a GET URI that
 * carries the decoded key and one "location" parameter per query, and parses the JSON body with
 * Gson into the nested MapQuestBatchResponse classes. getList maps each result's first location to
 * a Coord and turns MapQuest quality labels into a Granularity, and the list is passed with the
 * queries to fillCache. A single instance comes from a lazily loaded holder class, so the client
 * and lastCall fields are shared by every call.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.StatusLine;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.ResponseHandler;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class GeocoderMapQuest extends Geocoder {
    /**
     * Created on the first callAPI call and reused for every later batch.
     */
    HttpClient client;

    @Override
    protected int getLimit() {
        // Fixed limit of 20 reported through the base class hook.
        return 20; 
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private GeocoderMapQuest() {
    }

    /*
     * static class to handle the static initialization of GeocoderMapQuest
     */
    private static class SingletonHolder {
        /**
         * The JVM initializes this holder only when getInstance first touches it, which gives
         * lazy, thread-safe creation without explicit locking.
         */
        private final static GeocoderMapQuest instance = new GeocoderMapQuest();
    }

    /*
     * return the singleton instance of the GeocoderMapQuest
     */
    public static GeocoderMapQuest getInstance() {
        return SingletonHolder.instance;
    }

    /*
     * The Gson mapping to extract relevant information in the
     * mapquest batch response
     */
    public static class MapQuestBatchResponse {
        static public class MapQuestResponse {
            static public class MapQuestLocation {
                /*
                 * latitude and longitude part of the response
                 */
                public static class LatitudeLongitude {
                    double lng;
                    double lat;
                }
                LatitudeLongitude latLng;

                /*
                 * Returns the granularity of the coordinates
                 */
                String geocodeQuality;
            }

            MapQuestLocation[] locations;
        }

        static public class Info {
            int statuscode;
        }

        /**
         * getList emits one Coord per entry, so the result order must match the order of the
         * location parameters for fillCache to pair results with queries.
         */
        MapQuestResponse[] results;
        Info info;

        @Override
        public String toString() {
            return JSON.json(this);
        }

        /**
         * An entry with null or empty locations becomes an empty Coord, so positions stay aligned.
         * For example, quality "COUNTY" maps to Granularity.CITY and "INTERSECTION" maps to POINT.
         * A null results array yields an empty list.
         */
        public List<Coord> getList() {
            List<Coord> res = new ArrayList<>();
            if (results != null) {
                for (MapQuestResponse r : results) {
                    if (r.locations == null || r.locations.length == 0) {
                        res.add(new Coord());
                    } else {
                        // Only the first location is read, and the request sets maxResults to 1.
                        double lat = r.locations[0].latLng.lat;
                        double lng = r.locations[0].latLng.lng;
                        Granularity g = null;
                        switch (r.locations[0].geocodeQuality) {
                        case "POINT":
                        case "ADDRESS":
                        case "INTERSECTION":
                            g = Granularity.POINT;
                            break;
                        case "STREET":
                            g = Granularity.STREET;
                            break;
                        case "CITY":
                        case "COUNTY":
                            g = Granularity.CITY;
                            break;
                        case "STATE":
                        case "COUNTRY":
                            g = Granularity.COUNTRY;
                            break;
                        default:
                            // unrecognized quality: granularity stays null
                            break;
                        }
                        res.add(new Coord(lat, lng, g));
                    }
                }
            }
            return res;
        }

    }

    /**
     * Time in milliseconds of the previous request. It starts at 0, so the first call never waits.
     */
    long lastCall = 0;

    /*
     * Calls the MapQuest Geocoding API
     */
    @Override
    protected List<Coord> callAPI(LinkedHashSet<String> queries) throws URISyntaxException, ClientProtocolException, IOException {
        if(client == null) {
            DefaultHttpClient defaultClient = new DefaultHttpClient();
            // The PerfUtils interceptor runs on every request this client sends.
            defaultClient.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
            this.client = defaultClient;
        }

        logger.info("MapQuest geocoding API call for a batch of " + queries.size() + " queries.");

        String decodedKey;
        try {
            // Decoded because URIBuilder percent-encodes parameter values itself, and an already
            // encoded key would have its '%' signs encoded a second time.
            decodedKey = URLDecoder.decode(apiKey, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            logger.error("failed to unescape MapQuest key");
            // A decoding failure makes the whole batch return null instead of a list.
            return null;
        }

        String maxResults = "1";

        URI uri = null;
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("open.mapquestapi.com")
                .setPath("/geocoding/v1/batch").addParameter("key", decodedKey)
                .addParameter("outFormat", "json")
                .addParameter("maxResults", maxResults);
        // Each query becomes a repeated location parameter. The LinkedHashSet has already removed
        // duplicates, and its iteration order fixes the order of the results.
        for(String q : queries) {
            builder.addParameter("location", q);
        }
        
        uri = builder.build();
        HttpGet httpget = new HttpGet(uri);

        // Turns the HTTP response into a parsed batch. It returns null for a status of 300 or
        // above, a missing entity, or an unreadable body.
        ResponseHandler<MapQuestBatchResponse> rh = new ResponseHandler<MapQuestBatchResponse>() {
        @Override
        public MapQuestBatchResponse handleResponse(
                final HttpResponse response) {
            StatusLine statusLine = response.getStatusLine();
            HttpEntity entity = response.getEntity();
            if (statusLine.getStatusCode() >= 300) {
                logger.error("MapQuest API error: " + statusLine.getStatusCode()
                        + ": " + statusLine.getReasonPhrase());
                return null;
            }
            if (entity == null) {
                logger.error("MapQuest API error : empty response");
                return null;
            }
            // Uses the charset from the Content-Type header, or UTF-8 when the header has none.
            ContentType contentType = ContentType.getOrDefault(entity);
            Charset charset = contentType.getCharset();
            if (charset == null) {
                charset = Charset.forName("UTF-8");
            }
            String read = null;
            try {
                InputStreamReader reader = new InputStreamReader(
                        entity.getContent(), charset);
                read = IOUtils.toString(reader);

            } catch (Exception e) {
                logger.error("MapQuest API error : could not read response");
                return null;
            }
            Gson gson = new Gson();
            return gson.fromJson(read, MapQuestBatchResponse.class);
        }
    };

    /*
     * HTTP Response from webserver
     */
    MapQuestBatchResponse response = null;


    // If the previous call was 500 ms or less ago, the thread sleeps a fixed 500 ms. For example,
    // with lastCall at 10,000 and now at 10,300, the request goes out at about 10,800. lastCall
    // records the time taken before sleeping.
    long now = System.currentTimeMillis();
    if (now - lastCall <= 500) {
        logger.info("waiting to avoid throttling ...");
        DKUtils.unsafeSleep(500);
    }
    lastCall = now;

    List<Coord> res;
    try {
        // execute passes the response to rh and returns whatever rh returns.
        response = client.execute(httpget, rh);
        if (response == null) {
            // The failure is not cached: each query gets an empty Coord, so the rows go out without
            // coordinates and stay aligned with the batch.
            return emptyCoords(queries.size());
        }
        res = response.getList();
        // Only successfully parsed batches reach the cache.
        fillCache(queries, res);
    } finally {
        // In finally, so the connection is released on success, on a null response and on
        // exceptions alike.
        httpget.releaseConnection();
    }

    return res;

    }



}
