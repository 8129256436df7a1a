/*
 * Reads framed messages from a binary input stream in the AWS event-stream layout. Each frame has
 * a prelude (total length, headers length, prelude CRC), then typed headers, a payload and a
 * trailing message CRC. Each decodeNextMessage call consumes exactly one frame, so calls must stay
 * in step with frame boundaries. Headers are collected into a map, and the payload is read as
 * UTF-8 text. Both CRCs are read and discarded without being checked.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.dip.io.BinaryStreamDecoder;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AmazonEventStreamParser {
    private InputStream is;
    private BinaryStreamDecoder decoder;

    public AmazonEventStreamParser(InputStream is) {
        this.is = is;
        this.decoder = new BinaryStreamDecoder(is);
    }

    /**
     * Header value type codes as they appear on the wire: true is 0 and false is 1. Only the
     * boolean, byte and string types are decoded.
     */
    final int BOOL_FALSE = 1;
    final int BOOL_TRUE = 0;
    final int BYTE = 2;
    final int BYTES = 6;
    final int INTEGER = 4;
    final int LONG = 5;
    final int SHORT = 3;
    final int STRING = 7;
    final int TIMESTAMP = 8;
    final int UUID = 9;

    public static class Message {
        Map<String, Object> headers = new HashMap<>();
        String payload;
    }

    public Message decodeNextMessage() throws IOException {
        Message m = new Message();

        logger.debug("Decoding next message from Amazon stream...");

        int totalLength = decoder.readBE32();
        int headersLength = decoder.readBE32();
        decoder.readBE32(); // prelude CRC

        logger.debug("totalLength = " + totalLength + " headersLength= " + headersLength);

        // Counts the header bytes consumed so far, so the loop stops once headersLength bytes have
        // been read.
        int decodedHeaderLength = 0;

        // Each header is a 1-byte key length, the key, a 1-byte type, then a value whose size
        // depends on the type.
        while (decodedHeaderLength < headersLength) {
            int keyLength = decoder.readUInt8();
            decodedHeaderLength++;

            logger.trace("headerKeyLength= " + keyLength);

            String key = decoder.readUTF8(keyLength);
            decodedHeaderLength += keyLength;

            logger.trace("headerKey= " + key);

            int valueType = decoder.readUInt8();
            decodedHeaderLength++;

            logger.trace("headerValueType= " + valueType);

            Object value;
            switch (valueType) {
                // Booleans have no value bytes; the type code alone is the value.
                case BOOL_TRUE:
                    value = true;
                    break;
                case BOOL_FALSE:
                    value = false;
                    break;
                case BYTE:
                    value = decoder.readUInt8();
                    decodedHeaderLength++;
                    break;
                case SHORT:
                case LONG:
                case INTEGER:
                case BYTES:
                case TIMESTAMP:
                case UUID:
                    // These types throw, which leaves the stream in the middle of a frame, so
                    // later calls would misread it.
                    throw new IOException("unsupported");
                case STRING:
                    // A string value starts with a 2-byte big-endian length, which counts toward
                    // the header bytes.
                    int valueLength = decoder.readBE16();
                    decodedHeaderLength += 2;
                    value = decoder.readUTF8(valueLength);
                    decodedHeaderLength += valueLength;
                    break;
                default:
                    // An unknown type code throws an Error, not an IOException.
                    throw new Error("Unknown header type " + valueType);
            }
            logger.debugV("Decoded header: key=%s type=%s value=%s", key, valueType, value);
            // If a key repeats, the later value replaces the earlier one.
            m.headers.put(key, value);
        }

        // Example: totalLength 100 and headersLength 30 give 100 - 12 - 30 - 4 = 54 payload bytes.
        int payloadLength = totalLength - /*total_length(4) + headers_length(4) + prelude_crc(4) */12 - headersLength - /*crc(4)*/4;

        logger.debug("Still have to decode " + payloadLength + " bytes for payload");

        m.payload = decoder.readUTF8(payloadLength);

        if (logger.isTraceEnabled()) {
            logger.trace("Decoded payload: " + m.payload);
        }

        // The CRC must be consumed so that the next call starts at the next frame's prelude.
        decoder.readBE32(); // message CRC

        return m;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.aws.eventstream");
}
