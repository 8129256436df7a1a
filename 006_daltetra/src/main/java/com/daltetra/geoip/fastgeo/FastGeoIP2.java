/*
 * Looks up an IP address in packed range tables to get an index into a list of location results,
 * and saves or loads the whole database as a gzipped data stream. find picks the table by address
 * family, turns the address bytes into int keys with ipv4Keys or ipv6Keys, and maps a negative
 * lookup answer to null. saveToFile and loadFromFile must stay in step: both walk the header, the
 * results with their subdivisions, the IPv4 table and, for V3 only, the IPv6 table, in the same
 * order.
 */
package com.daltetra.geoip.fastgeo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * In-memory GeoIP database: range tables from IP address to an index in a list of location
 * results. IPv4 addresses are looked up on their 32 bits; IPv6 addresses on their first 64 bits
 * (the network part). A V2 database holds IPv4 ranges only, a V3 one IPv4 and IPv6 ranges.
 * Saved as a gzipped stream: magic, version, results, then the range tables.
 */
public class FastGeoIP2 {
    private static final int MAGIC = 0x46474442; // "FGDB"

    /**
     * Stored by ordinal, so reordering or inserting constants changes how existing files load; new
     * versions belong at the end.
     */
    public enum DBVersion {
        V2, V3
    }

    /** The location found for an address. Any field may be null. */
    public static class Result {
        public static class Subdivision {
            public final String name;
            public final String code;

            public Subdivision(String name, String code) {
                this.name = name;
                this.code = code;
            }
        }

        private final String continent;
        private final String country;
        private final String countryCode;
        private final String city;
        private final String postalCode;
        private final String timezone;
        private final String latitude;
        private final String longitude;
        private final List<Subdivision> subdivisions;

        public Result(String continent, String country, String countryCode, String city, String postalCode,
                      String timezone, String latitude, String longitude, List<Subdivision> subdivisions) {
            this.continent = continent;
            this.country = country;
            this.countryCode = countryCode;
            this.city = city;
            this.postalCode = postalCode;
            this.timezone = timezone;
            this.latitude = latitude;
            this.longitude = longitude;
            // A null list becomes an empty one, so saveToFile can always write the subdivision
            // count and iterate it.
            this.subdivisions = subdivisions == null ? Collections.emptyList() : subdivisions;
        }

        public String getContinent() {
            return continent;
        }

        public String getCountry() {
            return country;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCity() {
            return city;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getTimezone() {
            return timezone;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public List<Subdivision> getSubdivisions() {
            return subdivisions;
        }
    }

    private final DBVersion version;
    private final List<Result> results;
    private final PackedRangeTable ipv4Table;
    /**
     * Null for databases loaded as V2; find checks for null before using it, and saveToFile writes
     * it only for V3.
     */
    private final PackedRangeTable ipv6Table;

    public FastGeoIP2(DBVersion version, List<Result> results, PackedRangeTable ipv4Table, PackedRangeTable ipv6Table) {
        this.version = version;
        this.results = results;
        this.ipv4Table = ipv4Table;
        this.ipv6Table = ipv6Table;
    }

    public DBVersion getVersion() {
        return version;
    }

    /** The location of the address, or null when no range of the database holds it. */
    public Result find(InetAddress address) {
        int index;
        // Any address that is not an Inet4Address is treated as IPv6, and its getAddress then
        // gives 16 bytes.
        if (address instanceof Inet4Address) {
            index = ipv4Table.lookup(ipv4Keys(address.getAddress()));
        } else if (ipv6Table != null) {
            index = ipv6Table.lookup(ipv6Keys(address.getAddress()));
        } else {
            return null;
        }
        // A negative index from the table means no range holds the key.
        return index < 0 ? null : results.get(index);
    }

    /** Range-table key of an IPv4 address: its 32 bits, stored so that signed order is address order. */
    public static int[] ipv4Keys(byte[] address) {
        return new int[] {toInt(address, 0) ^ Integer.MIN_VALUE};
    }

    /** Range-table keys of an IPv6 address: its first 64 bits, as two ints. */
    public static int[] ipv6Keys(byte[] address) {
        // Only bytes 0 to 7 are read; the last eight bytes are ignored, so every address sharing
        // its first 64 bits gets the same keys and the same result.
        return new int[] {toInt(address, 0) ^ Integer.MIN_VALUE, toInt(address, 4) ^ Integer.MIN_VALUE};
    }

    private static int toInt(byte[] b, int offset) {
        // Big-endian; masking each byte with 0xff stops sign extension, so bytes 192, 168, 1, 1
        // give 0xC0A80101.
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    public void saveToFile(File file) throws IOException {
        // Closing the DataOutputStream closes the whole chain, which also finishes the gzip
        // stream; without that close the written file would be incomplete.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            out.writeInt(MAGIC);
            // Written as the ordinal; loadFromFile checks it against the enum's range before
            // indexing values().
            out.writeInt(version.ordinal());
            out.writeInt(results.size());
            for (Result r : results) {
                writeString(out, r.continent);
                writeString(out, r.country);
                writeString(out, r.countryCode);
                writeString(out, r.city);
                writeString(out, r.postalCode);
                writeString(out, r.timezone);
                writeString(out, r.latitude);
                writeString(out, r.longitude);
                out.writeInt(r.subdivisions.size());
                for (Result.Subdivision s : r.subdivisions) {
                    writeString(out, s.name);
                    writeString(out, s.code);
                }
            }
            ipv4Table.writeToStream(out);
            // The IPv6 table is written only for V3, mirroring loadFromFile, which reads a second
            // table only for V3.
            if (version == DBVersion.V3) {
                ipv6Table.writeToStream(out);
            }
        }
    }

    public static FastGeoIP2 loadFromFile(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            // The first int must equal MAGIC; a gzip file of some other kind fails here with an
            // IOException before any result is read.
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a FastGeoIP2 database: " + file);
            }
            int versionIndex = in.readInt();
            if (versionIndex < 0 || versionIndex >= DBVersion.values().length) {
                throw new IOException("Unknown FastGeoIP2 database version " + versionIndex + ": " + file);
            }
            DBVersion version = DBVersion.values()[versionIndex];
            int count = in.readInt();
            // count comes straight from the file; a negative value makes the ArrayList constructor
            // throw IllegalArgumentException rather than IOException.
            List<Result> results = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String continent = readString(in);
                String country = readString(in);
                String countryCode = readString(in);
                String city = readString(in);
                String postalCode = readString(in);
                String timezone = readString(in);
                String latitude = readString(in);
                String longitude = readString(in);
                int subCount = in.readInt();
                List<Result.Subdivision> subs = new ArrayList<>(subCount);
                for (int j = 0; j < subCount; j++) {
                    // Java evaluates arguments left to right, so the name is read before the code,
                    // matching the write order in saveToFile.
                    subs.add(new Result.Subdivision(readString(in), readString(in)));
                }
                results.add(new Result(continent, country, countryCode, city, postalCode, timezone, latitude, longitude, subs));
            }
            PackedRangeTable ipv4 = PackedRangeTable.loadFromStream(in);
            // A V2 file has no IPv6 table, so the database gets null and find then returns null
            // for IPv6 addresses.
            PackedRangeTable ipv6 = version == DBVersion.V3 ? PackedRangeTable.loadFromStream(in) : null;
            return new FastGeoIP2(version, results, ipv4, ipv6);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // A presence flag precedes each string so that null survives the round trip; writeUTF
        // alone cannot take null, and it throws UTFDataFormatException for strings whose encoded
        // form exceeds 65535 bytes.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        // Reads the flag written by writeString; false stands for a null field, so no UTF data
        // follows it.
        return in.readBoolean() ? in.readUTF() : null;
    }
}
