package com.daltetra.geoip.fastgeo.builder;

import com.daltetra.geoip.fastgeo.FastGeoIP2;
import com.daltetra.geoip.fastgeo.PackedRangeTable;
import com.maxmind.db.DatabaseRecord;
import com.maxmind.db.InvalidNetworkException;
import com.maxmind.db.Networks;
import com.maxmind.db.Reader;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a FastGeoIP2 database from a city MaxMind DB file (GeoLite2 City or DB-IP City Lite
 * layout), read with the MaxMind DB reader. An optional second file of the same layout fills the
 * postal code, timezone and subdivision codes that the first one lacks. Networks become address
 * ranges of the range tables, and identical locations share one result.
 */
@SuppressWarnings("unchecked")
public class FastGeoIP2Builder {

    /** Told of the number of networks processed so far, after each one. */
    @FunctionalInterface
    public interface Listener {
        void progress(int processed);
    }

    private final File mmdb;
    private final File enrichmentMmdb;
    private final FastGeoIP2.DBVersion version;

    public FastGeoIP2Builder(File mmdb) {
        this(mmdb, null, FastGeoIP2.DBVersion.V3);
    }

    public FastGeoIP2Builder(File mmdb, File enrichmentMmdb, FastGeoIP2.DBVersion version) {
        this.mmdb = mmdb;
        this.enrichmentMmdb = enrichmentMmdb;
        this.version = version;
    }

    /** Ranges of one table, in address order, with gaps marked as "no result". */
    private static class RangeCollector {
        private final PackedRangeTableBuilder builder;
        private final int bits;
        private final BigInteger max;
        private BigInteger lastEnd;

        RangeCollector(int keySize) {
            this.builder = new PackedRangeTableBuilder(keySize);
            this.bits = keySize * 32;
            this.max = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
        }

        void add(BigInteger start, BigInteger end, int result) {
            if (lastEnd != null && start.compareTo(lastEnd) <= 0) {
                return; // finer than what the keys can tell apart
            }
            if (lastEnd != null && start.compareTo(lastEnd.add(BigInteger.ONE)) > 0) {
                builder.add(keys(lastEnd.add(BigInteger.ONE)), -1);
            }
            builder.add(keys(start), result);
            lastEnd = end;
        }

        private int[] keys(BigInteger key) {
            if (bits == 32) {
                return new int[] {(int) (key.longValue() - (1L << 31))};
            }
            long k = key.longValue();
            return new int[] {(int) ((k >>> 32) - (1L << 31)), (int) ((k & 0xffffffffL) - (1L << 31))};
        }

        PackedRangeTable build() {
            if (lastEnd != null && lastEnd.compareTo(max) < 0) {
                builder.add(keys(lastEnd.add(BigInteger.ONE)), -1);
            }
            return builder.build();
        }
    }

    public FastGeoIP2 build(Listener listener) throws IOException {
        List<FastGeoIP2.Result> results = new ArrayList<>();
        Map<List<Object>, Integer> resultIndexes = new HashMap<>();
        RangeCollector ipv4 = new RangeCollector(1);
        RangeCollector ipv6 = new RangeCollector(2);
        int processed = 0;
        try (Reader reader = new Reader(mmdb); Reader enrichment = enrichmentMmdb == null ? null : new Reader(enrichmentMmdb)) {
            Networks<Map> networks;
            try {
                networks = reader.networks(false, Map.class);
            } catch (InvalidNetworkException e) {
                throw new IOException("Cannot list the networks of " + mmdb, e);
            }
            while (networks.hasNext()) {
                DatabaseRecord<Map> record = networks.next();
                InetAddress address = record.getNetwork().getNetworkAddress();
                boolean isV4 = address instanceof Inet4Address;
                if (!isV4 && version == FastGeoIP2.DBVersion.V2) {
                    continue;
                }
                Map<String, Object> data = record.getData();
                Map<String, Object> extra = enrichment == null ? null : enrichment.get(address, Map.class);
                FastGeoIP2.Result result = toResult(data, extra);
                List<Object> key = List.of(String.valueOf(result.getContinent()), String.valueOf(result.getCountry()),
                        String.valueOf(result.getCountryCode()), String.valueOf(result.getCity()), String.valueOf(result.getPostalCode()),
                        String.valueOf(result.getTimezone()), String.valueOf(result.getLatitude()), String.valueOf(result.getLongitude()),
                        subdivisionsKey(result));
                Integer index = resultIndexes.get(key);
                if (index == null) {
                    index = results.size();
                    results.add(result);
                    resultIndexes.put(key, index);
                }
                int addressBits = isV4 ? 32 : 128;
                int keyBits = isV4 ? 32 : 64;
                BigInteger start = new BigInteger(1, address.getAddress());
                BigInteger end = start.add(BigInteger.ONE.shiftLeft(addressBits - record.getNetwork().getPrefixLength())).subtract(BigInteger.ONE);
                (isV4 ? ipv4 : ipv6).add(start.shiftRight(addressBits - keyBits), end.shiftRight(addressBits - keyBits), index);
                listener.progress(++processed);
            }
        }
        return new FastGeoIP2(version, results, ipv4.build(), version == FastGeoIP2.DBVersion.V3 ? ipv6.build() : null);
    }

    private static String subdivisionsKey(FastGeoIP2.Result r) {
        StringBuilder sb = new StringBuilder();
        for (FastGeoIP2.Result.Subdivision s : r.getSubdivisions()) {
            sb.append(s.name).append('\u0000').append(s.code).append('\u0001');
        }
        return sb.toString();
    }

    private static FastGeoIP2.Result toResult(Map<String, Object> data, Map<String, Object> extra) {
        String postalCode = str(get(data, "postal", "code"));
        String timezone = str(get(data, "location", "time_zone"));
        List<Object> subs = (List<Object>) get(data, "subdivisions");
        List<Object> extraSubs = extra == null ? null : (List<Object>) get(extra, "subdivisions");
        if (extra != null) {
            if (postalCode == null) {
                postalCode = str(get(extra, "postal", "code"));
            }
            if (timezone == null) {
                timezone = str(get(extra, "location", "time_zone"));
            }
        }
        List<FastGeoIP2.Result.Subdivision> subdivisions = new ArrayList<>();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                Map<String, Object> sub = (Map<String, Object>) subs.get(i);
                String code = str(sub.get("iso_code"));
                if (code == null && extraSubs != null && i < extraSubs.size()) {
                    code = str(((Map<String, Object>) extraSubs.get(i)).get("iso_code"));
                }
                subdivisions.add(new FastGeoIP2.Result.Subdivision(str(get(sub, "names", "en")), code));
            }
        }
        return new FastGeoIP2.Result(str(get(data, "continent", "code")), str(get(data, "country", "names", "en")),
                str(get(data, "country", "iso_code")), str(get(data, "city", "names", "en")), postalCode, timezone,
                str(get(data, "location", "latitude")), str(get(data, "location", "longitude")), subdivisions);
    }

    private static Object get(Map<String, Object> data, String... path) {
        Object o = data;
        for (String p : path) {
            if (!(o instanceof Map)) {
                return null;
            }
            o = ((Map<String, Object>) o).get(p);
        }
        return o;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
