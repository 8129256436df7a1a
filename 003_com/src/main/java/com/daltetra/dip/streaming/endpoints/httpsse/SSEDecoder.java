/*
 * Parses a server-sent-events byte stream, read as UTF-8, into events. Each next call reads lines
 * until a blank line closes an event that has data. Data lines are joined with newlines, the type
 * defaults to "message", and the last id line wins. Comment lines are logged. Unknown fields are
 * logged and, when capture is on, collected and returned as a separate event holding only
 * unparsedData. interrupt is checked only between lines.
 */
package com.daltetra.dip.streaming.endpoints.httpsse;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.http.ConnectionClosedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SSEDecoder {

    public static class HTTPSSEEvent {
        public String type;
        public String eventId;
        public String data;
        /**
         * Set only on events built from collected unknown field lines; type, eventId and data are
         * then null.
         */
        public String unparsedData;

        public HTTPSSEEvent(String type, String eventId, String data) {
            this(type, eventId, data, null);
        }
        
        public HTTPSSEEvent(String type, String eventId, String data, String unparsedData) {
            this.type = type;
            this.eventId = eventId;
            this.data = data;
            this.unparsedData = unparsedData;
        }
    }

    private boolean interrupted;
    private final BufferedReader br;
    private final boolean captureUnparsedData; // by default unknown lines only go to logs

    public SSEDecoder(InputStream stream) {
        this(stream, false);
    }
    public SSEDecoder(InputStream stream, boolean captureUnparsedData) {
        this.br = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8), 10);
        this.captureUnparsedData = captureUnparsedData;
    }

    public void interrupt() {
        interrupted = true;
    }

    public void close() throws IOException {
        if (br != null) {
            try {
                br.close();
            } catch (ConnectionClosedException e) {
                logger.info("Connection is closed");
            } catch (IOException e) {
                throw new IOException("Failed to close httpsse decoder", e);
            }
        }
    }

    public HTTPSSEEvent next() throws IOException {
        StringBuilder data = new StringBuilder();
        StringBuilder unparsedData = new StringBuilder();
        String eventName = null;
        String eventId = null;

        // Interruption is seen only between lines. A readLine blocked on the network keeps waiting
        // until data arrives or the stream closes.
        while (!interrupted) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            int indexOfColon = line.indexOf(':');
            if (line.length() == 0) {
                // A blank line with no data dispatches nothing. The event name and id read so far
                // carry over into the next event in the same call.
                if (data.length() > 0) {
                    if (eventName == null) {
                        eventName = "message";
                    }
                    String body = data.toString();
                    // Each data line adds a trailing newline and only the final one is dropped.
                    // For example, "data: a" then "data: b" gives "a\nb".
                    if (body.endsWith("\n")) {
                        body = body.substring(0, body.length() - 1);
                    }
                    return new HTTPSSEEvent(eventName, eventId, body);
                } else if (captureUnparsedData && !unparsedData.isEmpty()) {
                    return new HTTPSSEEvent(null, null, null, unparsedData.toString());
                }
            } else if (indexOfColon == 0) {
                // Comment line
                logger.info("Stream comment: " + line);
            } else {
                String fieldName;
                String fieldValue;
                // A line without a colon is a field name with an empty value. For example, a bare
                // "data" line adds an empty line to the data.
                if (indexOfColon < 0) {
                    fieldName = line;
                    fieldValue = "";
                } else {
                    fieldName = line.substring(0, indexOfColon);
                    fieldValue = line.substring(indexOfColon + 1);
                }
                // Only one leading space is removed, so "data:  x" gives " x".
                if (fieldValue.startsWith(" ")) {
                    fieldValue = fieldValue.substring(1);
                }
                if ("data".equals(fieldName)) {
                    data.append(fieldValue);
                    data.append("\n");
                } else if ("event".equals(fieldName)) {
                    eventName = fieldValue;
                } else if ("id".equals(fieldName)) {
                    eventId = fieldValue;
                } else {
                    logger.warn("+ Unknown field : " + line);  // keep at WARN level for visual debug
                    if (captureUnparsedData) {
                        unparsedData.append(line).append("\n");
                    }
                }
            }
        }
        // At end of stream or on interrupt, data not yet closed by a blank line is dropped. Only
        // collected unknown fields are returned.
        if (captureUnparsedData && !unparsedData.isEmpty()) {
            return new HTTPSSEEvent(null, null, null, unparsedData.toString());
        } else {
            return null;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.sseclient");
}
