/*
 * Builds an OTLP ExportTraceServiceRequest by hand in protobuf wire format and feeds it to
 * OpenTelemetryToDSSTraceConversionService. Parsing reports one observation per service, with its
 * model ids; drainReadyTraces then hands over the assembled trace once, and toReconstructedTrace
 * turns it into the DSS span tree. The helpers at the bottom write length-delimited fields,
 * fixed64 fields and varints, so each message is a concatenation of numbered fields.
 */
package com.daltetra.dip.mira.opentelemetry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** An OTLP protobuf export is parsed into service observations, then assembled into one DSS trace with its span tree. */
class OpenTelemetryToDSSTraceConversionServiceTest {
    @Test
    void parsesExportIntoObservationsAndSpanTree() throws Exception {
        // A 16-byte trace id whose last byte is 7, rendered further down as 32 hex digits ending
        // in 07.
        byte[] traceId = new byte[16];
        traceId[15] = 7;
        // Span fields: 1 trace id, 2 span id, 5 name, and 7 and 8 for start and end as fixed64
        // nanoseconds, here 1 s and 5 s. The root has no field 4, the parent span id, which the
        // child below sets to span 1; the child's field 9 entries are attributes.
        byte[] root = concat(field(1, traceId), field(2, new byte[]{0, 0, 0, 0, 0, 0, 0, 1}), field(5, str("agent-run")),
                fixed64(7, 1_000_000_000L), fixed64(8, 5_000_000_000L));
        // the child comes first in the payload: the tree is rebuilt from parent ids, not from the order
        byte[] child = concat(field(1, traceId), field(2, new byte[]{0, 0, 0, 0, 0, 0, 0, 2}), field(4, new byte[]{0, 0, 0, 0, 0, 0, 0, 1}),
                field(5, str("chat")), fixed64(7, 2_000_000_000L), fixed64(8, 3_000_000_000L),
                field(9, keyValue("gen_ai.provider.name", "openai")), field(9, keyValue("gen_ai.request.model", "gpt-stub")));
        // A Resource whose field 1 holds the service.name attribute, which becomes the
        // observation's service name.
        byte[] resource = field(1, keyValue("service.name", "weather-agent"));
        // Nesting: the request's field 1 is a ResourceSpans holding the resource (field 1) and one
        // ScopeSpans (field 2), whose field 2 repeats once for each span.
        byte[] payload = field(1, concat(field(1, resource), field(2, concat(field(2, child), field(2, root)))));

        OpenTelemetryToDSSTraceConversionService service = new OpenTelemetryToDSSTraceConversionService();
        List<OpenTelemetryServiceObservation> observations = service.parseExportTraceServiceRequestWithObservations("otel", payload);
        assertEquals(1, observations.size());
        assertEquals("weather-agent", observations.get(0).serviceName());
        // The model id comes from the child's gen_ai.request.model attribute.
        assertEquals(Set.of("gpt-stub"), observations.get(0).modelIds());

        // The second call below, with the same arguments, returns nothing, so a drained trace is
        // handed out only once.
        List<OpenTelemetryToDSSTraceConversionService.ReadyTrace> ready = service.drainReadyTraces(0, 100, 1000, true);
        assertEquals(1, ready.size());
        OpenTelemetryToDSSTraceConversionService.ReconstructedTrace trace =
                OpenTelemetryToDSSTraceConversionService.toReconstructedTrace(ready.get(0).trace());
        assertEquals("00000000000000000000000000000007", trace.traceId);
        assertEquals("weather-agent", trace.serviceName);
        assertEquals(2, trace.spanCount);
        JsonObject dss = trace.dssTrace;
        assertEquals("agent-run", dss.get("name").getAsString());
        JsonArray children = dss.getAsJsonArray("children");
        // One child: chat hangs under agent-run through its parent id.
        assertEquals(1, children.size());
        assertEquals("chat", children.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(0, service.drainReadyTraces(0, 100, 1000, true).size());
    }

    private static byte[] str(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] keyValue(String key, String value) {
        // A KeyValue: the key in field 1, then an AnyValue in field 2 whose field 1 is the string
        // value.
        return concat(field(1, str(key)), field(2, field(1, str(value))));
    }

    private static byte[] field(int number, byte[] data) {
        // The tag is the field number shifted left by 3 with wire type 2, length-delimited; then
        // the data length as a varint, then the data. Field 5 gives tag 42.
        return concat(varint(number << 3 | 2), varint(data.length), data);
    }

    private static byte[] fixed64(int number, long value) {
        // Wire type 1 is a fixed 8-byte little-endian value; field 7 gives tag 57.
        return concat(varint(number << 3 | 1), ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
    }

    /**
     * Base-128 varint: seven bits per byte, lowest first, with the high bit set on every byte
     * except the last; 300 gives 0xAC 0x02.
     */
    private static byte[] varint(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((value & ~0x7f) != 0) {
            out.write(value & 0x7f | 0x80);
            // The unsigned shift brings a negative input down to zero, ending after five bytes.
            value >>>= 7;
        }
        out.write(value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
