package com.daltetra.dip.datasets.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * An HTTP source whose server refuses HEAD is looked at through the GET fallback (a server of the test's
 * own). Each look must give its connection back to the provider's pool of 100, so that later ones still
 * answer.
 */
class HTTPFSProviderTest {
    @BeforeAll
    static void configure(@TempDir Path home) {
        DKUApp.configureNoConfig(home.toString(), home.toString());
    }

    @Test
    @Timeout(60)
    void statThroughGetFallbackKeepsWorkingPastThePoolSize() throws Exception {
        byte[] body = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        try (HTTPFSProvider provider = new HTTPFSProvider(null, "http://127.0.0.1:" + server.getAddress().getPort(),
                false, true, false, new ProxySettings())) {
            for (int i = 0; i < 120; i++) {
                assertEquals(body.length, provider.stat("/data.csv").getSize(), "stat #" + i);
            }
        } finally {
            server.stop(0);
        }
    }
}
