package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltetra.geoip.fastgeo.FastGeoIP2;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** geoip-update turns a city database in the MaxMind DB format into the install's FastGeoIP2 database. */
public class GeoIPUpdateCommandTest {
    @TempDir
    Path dipHome;
    @TempDir
    Path installDir;

    @Test
    public void convertsACityDatabase() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);
        // Set after setUp, so the setup still runs with the repository install dir. Only
        // geoip-update writes under the temp dir.
        dku.env.put("DKUINSTALLDIR", installDir.toString());
        Files.createDirectories(installDir.resolve("resources"));
        Path mmdb = dipHome.resolve("city.mmdb");
        Files.write(mmdb, cityDatabase());

        dku.ok("geoip-update", mmdb.toString());

        FastGeoIP2 db = FastGeoIP2.loadFromFile(installDir.resolve("resources/GeoLite2City.fgdb.gz").toFile());
        FastGeoIP2.Result paris = db.find(InetAddress.getByName("1.2.3.200"));
        assertEquals("Paris", paris.getCity());
        assertEquals("FR", paris.getCountryCode());
        assertEquals("48.5", paris.getLatitude());
        assertNull(db.find(InetAddress.getByName("1.2.4.1")));
    }

    /** An IPv4 database of one network, 1.2.3.0/24: a search tree of 24 nodes, then the data, then the metadata. */
    private static byte[] cityDatabase() throws Exception {
        int nodes = 24;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int network = (1 << 24) | (2 << 16) | (3 << 8);
        for (int i = 0; i < nodes; i++) {
            int next = i == nodes - 1 ? nodes + 16 : i + 1; // the last node points at the first data, right after the separator
            // Node i tests bit i, counted from the most significant bit. For example, i = 7 reads
            // bit 24, which is 1 because of 1 << 24.
            boolean one = ((network >>> (31 - i)) & 1) == 1;
            // Each node writes its left record, then its right. The side that follows the network
            // bit leads to the next node, and the other side holds the value nodes.
            record(out, one ? nodes : next);
            record(out, one ? next : nodes);
        }
        // The tree takes 24 nodes of two 3-byte records, 144 bytes, before these 16 zero bytes.
        out.write(new byte[16]);
        // Four keys follow: city, country, continent, location.
        map(out, 4);
        string(out, "city");
        map(out, 1);
        string(out, "names");
        map(out, 1);
        string(out, "en");
        string(out, "Paris");
        string(out, "country");
        map(out, 1);
        string(out, "iso_code");
        string(out, "FR");
        string(out, "continent");
        map(out, 1);
        string(out, "code");
        string(out, "EU");
        string(out, "location");
        map(out, 2);
        string(out, "latitude");
        out.write(0x68);
        out.write(ByteBuffer.allocate(8).putDouble(48.5).array());
        string(out, "longitude");
        out.write(0x68);
        out.write(ByteBuffer.allocate(8).putDouble(2.25).array());
        out.write(new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF});
        out.write("MaxMind.com".getBytes(StandardCharsets.US_ASCII));
        // Seven key/value pairs follow, from binary_format_major_version to record_size.
        map(out, 7);
        string(out, "binary_format_major_version");
        out.write(new byte[] {(byte) 0xA1, 2});
        string(out, "binary_format_minor_version");
        out.write(0xA0);
        string(out, "build_epoch");
        out.write(new byte[] {0x01, 0x02, 1});
        string(out, "database_type");
        string(out, "DBIP-City-Lite");
        string(out, "ip_version");
        out.write(new byte[] {(byte) 0xA1, 4});
        string(out, "node_count");
        // The node count of 24 fits in the single byte written after the control byte.
        out.write(new byte[] {(byte) 0xC1, (byte) nodes});
        string(out, "record_size");
        out.write(new byte[] {(byte) 0xA1, 24});
        return out.toByteArray();
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so the three writes give a big-endian
     * 24-bit value. Each value must be below 2^24.
     */
    private static void record(ByteArrayOutputStream out, int value) {
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static void map(ByteArrayOutputStream out, int size) {
        // The size shares one byte with the type bits, so it must stay below 32. Every map here
        // has at most 7 entries.
        out.write(0xE0 | size);
    }

    private static void string(ByteArrayOutputStream out, String s) {
        // The length counts UTF-8 bytes, not chars. It also shares one byte, so each string must
        // stay under 32 bytes; the longest here is 27.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(0x40 | b.length);
        out.write(b, 0, b.length);
    }
}
