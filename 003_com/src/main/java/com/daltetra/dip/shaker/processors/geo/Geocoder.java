/*
 * Base for geocoders that turn query strings into coordinates: subclasses resolve a batch of
 * queries through callAPI and report a batch limit through getLimit. Results are kept in a bounded
 * in-memory Guava cache keyed by query string, which fillCache writes and getCached reads.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class Geocoder {
    
    public enum Granularity {
        COUNTRY,
        STATE,
        CITY,
        STREET,
        POINT
    }
    public static class Coord {
        public boolean found;
        public double lat;
        public double lon;
        public Granularity granularity;
        
        /**
         * Leaves found false, lat and lon at 0 and granularity null, which marks a query that did
         * not resolve.
         */
        public Coord() {
        }

        public Coord(double lat, double lon, Granularity granularity) {
            this.found = true;
            this.granularity = granularity;
            this.lat = lat;
            this.lon = lon;
        }
    }
    
    /**
     * Requires equal sizes and no null Coord, checked only when assertions are enabled; a query
     * already cached is overwritten.
     */
    protected void fillCache(LinkedHashSet<String> queries, List<Coord> coords) {
        // A LinkedHashSet preserves iteration order, so queries pair with coords by index.
        
        assert queries.size() == coords.size();
        int i = 0;
        for (String q : queries) {
            Coord c = coords.get(i);
            assert c != null;
            cache.put(q, c);
            i++;
        }        
    }
    
    /**
     * One empty Coord for each of size queries: the answer of a batch that resolved to nothing.
     */
    protected static List<Coord> emptyCoords(int size) {
        List<Coord> empty = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            empty.add(new Coord());
        }
        return empty;
    }

    /**
     * fillCache expects the returned list to match queries in size and iteration order.
     */
    protected abstract List<Coord> callAPI(LinkedHashSet<String> queries) throws Exception;
    
    public void setAPIKey(String apiKey) {
        this.apiKey = apiKey;
    }
    
    protected abstract int getLimit();

    /**
     * Holds at most 200000 entries, evicting older ones beyond that.
     */
    private Cache<String, Coord> cache = CacheBuilder.newBuilder().maximumSize(200000).build();
    
    public Coord getCached(String query) {
        // Returns null when the query was never cached or has been evicted.
        return cache.getIfPresent(query);
    }

    protected String apiKey;
    protected static Logger logger = Logger.getLogger("dku.shaker.geocoder");
}
