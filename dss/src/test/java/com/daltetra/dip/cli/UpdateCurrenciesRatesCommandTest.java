/*
 * Runs the update-currency-rates command twice on a temporary data dir built by DkuRunner.setUp.
 * Before each run the test rewrites config/dip.properties, pointing the ECB source at a local XML
 * file. In the first run the IMF URL points at a port with no listener, and the gzipped CSV the
 * command writes is decompressed and checked row by row. In the second run the IMF URL points at a
 * local HTTP server that answers an HTML page, and the only check is that no IMF cache file for
 * the month is left behind.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** update-currency-rates with its ECB source set to a local file and no IMF server reachable, then an IMF server that answers an error page. */
public class UpdateCurrenciesRatesCommandTest {
    @TempDir
    Path dipHome;

    @Test
    public void writesTheRatesOfEachDay() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);
        Path ecb = dipHome.resolve("ecb.xml");
        // Two published days: the 5th has USD only, the 3rd has USD and JPY. The 4th is absent, so
        // the command has to fill it in itself.
        Files.writeString(ecb, "<Envelope><Cube><Cube time=\"2024-03-05\"><Cube currency=\"USD\" rate=\"1.0857\"/></Cube>"
                + "<Cube time=\"2024-03-03\"><Cube currency=\"USD\" rate=\"1.0842\"/><Cube currency=\"JPY\" rate=\"162.46\"/></Cube></Cube></Envelope>");
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that was just free, so the
        // IMF request is refused while the run is still expected to succeed.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Files.writeString(dipHome.resolve("config/dip.properties"), "dku.currenciesRates.ecbURL=" + ecb.toUri()
                + "\ndku.currenciesRates.imfURL=http://127.0.0.1:" + closedPort + "/rms\n");

        dku.ok("update-currency-rates");

        String csv;
        // The output is read whole through a GZIPInputStream and decoded as UTF-8 before it is
        // split into lines.
        try (InputStream in = new GZIPInputStream(Files.newInputStream(dipHome.resolve("resources/eurorates/data.csv.gz")))) {
            csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String[] lines = csv.split("\n");
        // The header has a fixed currency order, with GBP between USD and JPY even though the
        // source has no GBP; a currency without a rate is written as NA.
        assertTrue(lines[0].startsWith("Date,USD,GBP,JPY,"), lines[0]);
        // The header plus one line for each calendar day, newest first: the 5th, the 4th and the
        // 3rd.
        assertEquals(4, lines.length, csv);
        // the day without rates takes those of the next published day
        assertTrue(lines[1].startsWith("2024-03-05,1.0857,NA,NA,") && lines[2].startsWith("2024-03-04,1.0857,NA,NA,"), csv);
        // JPY appears only on the 3rd, the single day that publishes it.
        assertTrue(lines[3].startsWith("2024-03-03,1.0842,NA,162.46,"), csv);

        // an IMF error page, HTML with a charset, is not kept as the month's data
        HttpServer imf = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The reply has status 200 and an HTML content type carrying a charset, so the command can
        // tell it from data only by its type or body.
        imf.createContext("/rms", ex -> {
            byte[] page = "<html>Server error</html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Passing the exact byte count sends a fixed-length body, and close() ends the
            // exchange.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        imf.start();
        try {
            // The same ECB file is used, and the IMF URL now takes the live server's own port.
            Files.writeString(dipHome.resolve("config/dip.properties"), "dku.currenciesRates.ecbURL=" + ecb.toUri()
                    + "\ndku.currenciesRates.imfURL=http://127.0.0.1:" + imf.getAddress().getPort() + "/rms\n");
            dku.ok("update-currency-rates");
        } finally {
            // stop(0) sits in finally, so the server does not outlive the test when the run
            // throws.
            imf.stop(0);
        }
        assertFalse(Files.exists(dipHome.resolve("caches/eurorates/IMF_2024-03-01.txt")));
    }
}
