/*
 * Geocodes a batch of queries with a single HTTP GET to a MapBox v3 geocode URL, joining all
 * queries with ";" into one path segment. setAPIKey must run before callAPI because it builds
 * fullUrl, which callAPI prefixes to every request. callAPI encodes the joined queries and sends
 * the request. Its ResponseHandler turns the body into a JSONArray, wrapping a single JSON object
 * as a one-element array. callAPI then reads the first result's lat and lon from each element. One
 * shared instance is reached through getInstance.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.StatusLine;
import com.daltetra.dss.shadelib.org.apache.http.client.ResponseHandler;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderMapBox extends Geocoder {
    
    private String mapID;
    
    /**
     * The base URL ends in "/geocode/", so callAPI only appends the encoded queries and ".json".
     */
    private String fullUrl;
    
    @Override
    protected int getLimit() {
        return 50;
    }
    
    private GeocoderMapBox() {        
    }
    
    private static class SingletonHolder {
        private final static GeocoderMapBox instance = new GeocoderMapBox();
    }
    
    public static GeocoderMapBox getInstance() {
        return SingletonHolder.instance;
    }
    
    
    /**
     * Stores the key first, then builds fullUrl from mapID. A URI is parsed only to validate it,
     * and a syntax error becomes an IllegalArgumentException, with apiKey already replaced.
     */
    @Override
    public void setAPIKey(String apiKey) throws IllegalArgumentException {
        this.apiKey = apiKey;
        fullUrl = "https://api.tiles.mapbox.com/v3/" + mapID + "/geocode/";
        try {
            new URI(fullUrl);
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException("MapBox map ID '" + mapID + "' contains invalid character");
        }
    }

    @Override
    protected List<Coord> callAPI(LinkedHashSet<String> queries) {
        // A null or empty set gives null rather than an empty list.
        if (queries == null || queries.size() == 0) return null;
        URI uri = null;
        try {
            // URLEncoder also encodes the separator. For example, {"Paris", "Lyon"} becomes
            // fullUrl + "Paris%3BLyon.json", and a space would become "+".
            uri = new URI(fullUrl + URLEncoder.encode(StringUtils.join(queries, ";"), "UTF-8") + ".json");
        }
        catch (URISyntaxException | UnsupportedEncodingException e) {
            logger.error("Couldn't build URI for MapBox API call");
            return null;
        }

        HttpGet httpget = new HttpGet(uri);
        
        // Returns null on status ≥ 300, a missing body, a read failure or invalid JSON. callAPI
        // then returns one empty Coord per query.
        ResponseHandler<JSONArray> rh = new ResponseHandler<JSONArray>() {

            @Override
            public JSONArray handleResponse(final HttpResponse response) {
                StatusLine statusLine = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                if (statusLine.getStatusCode() >= 300) {
                    logger.error("MapBox API error: " + statusLine.getStatusCode() + ": " + statusLine.getReasonPhrase());
                    return null;
                }

                if (entity == null) {
                    logger.error("MapBox API error : empty response");
                    return null;
                }

                ContentType contentType = ContentType.getOrDefault(entity);
                Charset charset = contentType.getCharset();
                if (charset == null) {
                    charset = StandardCharsets.UTF_8;
                }
                String read = null;
                try {
                    InputStreamReader reader = new InputStreamReader(entity.getContent(), charset);
                    read = IOUtils.toString(reader);
                } catch (Exception e) {
                    logger.error("MapBox API error : could not read response");
                    return null;
                }

                // A body that is a single object is placed at index 0, so the loop below treats it
                // as an answer for one query.
                try {
                    return new JSONArray(read);
                } catch (JSONException e) {
                    JSONArray a = new JSONArray();
                    try {
                        a.put(0, new JSONObject(read));
                        return a;
                    } catch (JSONException e1) {
                        logger.error("MapBox API error : not a valid JSON array : " + read);
                        return null; 
                    }
                }
            }
        };
        // Each call gets its own client, and the finally block shuts its connection manager down
        // whether or not execute threw.
        DefaultHttpClient client = new DefaultHttpClient();
        client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        JSONArray myjson = null;
        try {
            // Any transport or handler exception is logged and handled like a null response,
            // instead of propagating.
            myjson = client.execute(httpget, rh);
        }
        catch (Exception e) {
            logger.error("MapBox API http execute error");
        }
        finally {
            client.getConnectionManager().shutdown();
        }
        
        List<Coord> results = new ArrayList<Coord>();
        if (myjson != null) {
            // Reads results[0][0] of each element. An element without "results" adds nothing,
            // while a JSONException, such as from an empty results array, adds an empty Coord. For
            // example, [{"results":[[{"lat":1.5,"lon":2.0}]]},{"results":[]}] gives [Coord(1.5,
            // 2.0), Coord()].
            for (int i = 0; i < myjson.length(); i++) {
                try {
                    JSONObject qo = myjson.getJSONObject(i); // response for one query
                    if (qo.has("results")) {
                        double lat = qo.getJSONArray("results").getJSONArray(0).getJSONObject(0).getDouble("lat");
                        double lon = qo.getJSONArray("results").getJSONArray(0).getJSONObject(0).getDouble("lon");
                        results.add(new Coord(lat, lon, null));
                    }
                }
                catch (JSONException e) {
                    results.add(new Coord());
                }
            }
        } else {
            results = emptyCoords(queries.size());
        }
        
        return results;
    }

}
