/*
 * Gson adapter for epoch-millisecond timestamps that reads either a JSON number or an ISO-8601
 * string, and writes non-zero values as ISO-8601 strings.
 */
package com.daltetra.dip.mira;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

public final class MiraTimestampAdapter extends TypeAdapter<Long> {

    @Override
    public Long read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NUMBER) {
                return in.nextLong();
            }
            return Instant.parse(in.nextString()).toEpochMilli();
    }

    @Override
    public void write(JsonWriter out, Long value) throws IOException {
            // Zero stays numeric; for example, 1000 is written as "1970-01-01T00:00:01Z".
            if (value == 0L) {
                out.value(0L);
            } else {
                out.value(Instant.ofEpochMilli(value).toString());
            }
    }
}
