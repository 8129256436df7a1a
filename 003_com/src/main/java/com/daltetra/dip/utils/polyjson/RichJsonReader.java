package com.daltetra.dip.utils.polyjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.JsonReaderInternalAccess;
import com.google.gson.internal.Streams;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Counterpart of RichJsonWriter: a JsonReader that can read ahead in the stream and then replay
 * what it read.
 * Use beginLookahead / endLookahead to read the next value twice, and skipValueAndLookaheadProperty
 * to read a later property of the current object before the current value.
 */
public class RichJsonReader extends JsonReader {
    static {
        // Gson reads a map's keys by promoting the name to a value inside the reader itself, which this
        // reader cannot do on its own: the promotion goes to the reader that holds the next token.
        JsonReaderInternalAccess gsonAccess = JsonReaderInternalAccess.INSTANCE;
        JsonReaderInternalAccess.INSTANCE = new JsonReaderInternalAccess() {
            @Override
            public void promoteNameToValue(JsonReader reader) throws IOException {
                gsonAccess.promoteNameToValue(reader instanceof RichJsonReader rich ? rich.current() : reader);
            }
        };
    }

    /** A buffered part of the stream, read before going on with the reader below it */
    private static class Replay {
        final JsonTreeReader reader;
        final boolean restOfObject; // replays the remaining members of an object, not a whole value
        final boolean lookahead;
        final JsonElement element;
        int depth;

        Replay(JsonElement element, boolean restOfObject, boolean lookahead) {
            this.reader = new JsonTreeReader(element);
            this.restOfObject = restOfObject;
            this.lookahead = lookahead;
            this.element = element;
        }
    }

    private JsonReader backingReader;
    private final Deque<Replay> replays = new ArrayDeque<>();

    private RichJsonReader() {
        super(new StringReader(""));
    }

    /**
     * Wraps the given reader, or returns it as is if it already is a RichJsonReader
     */
    public static RichJsonReader fromReader(JsonReader backingReader) {
        if (backingReader instanceof RichJsonReader) return (RichJsonReader) backingReader;
        RichJsonReader richReader = new RichJsonReader();
        richReader.backingReader = backingReader;
        return richReader;
    }

    /** The reader that holds the next token, dropping the replays that are used up */
    private JsonReader current() throws IOException {
        while (!replays.isEmpty()) {
            Replay top = replays.peek();
            if (top.lookahead) break;
            JsonToken next = top.reader.peek();
            if (next == JsonToken.END_DOCUMENT) {
                replays.pop();
            } else if (top.restOfObject && top.depth == 0 && next == JsonToken.END_OBJECT) {
                replays.pop();
            } else {
                break;
            }
        }
        return replays.isEmpty() ? backingReader : replays.peek().reader;
    }

    private void changeDepth(int delta) {
        if (!replays.isEmpty()) replays.peek().depth += delta;
    }

    /**
     * Reads the next value, keeping it so that it can be read again after endLookahead()
     */
    public void beginLookahead() throws IOException {
        JsonElement element = Streams.parse(current());
        replays.push(new Replay(element, false, true));
    }

    /**
     * Drops what was read since beginLookahead(); the looked-ahead value is then read again from
     * its start.
     */
    public void endLookahead() throws IOException {
        while (!replays.isEmpty()) {
            Replay r = replays.pop();
            if (r.lookahead) {
                replays.push(new Replay(r.element, false, false));
                return;
            }
        }
        throw new IllegalStateException("Not in a lookahead");
    }

    /**
     * Keeps the current value and the remaining members of the current object aside, calls
     * readProperty positioned on the value of the named property (if the object has it), then
     * replays the kept value and members, so that they are read as if nothing happened.
     */
    public void skipValueAndLookaheadProperty(String propertyName, PropertyReader readProperty) throws IOException {
        JsonReader in = current();
        JsonElement value = Streams.parse(in);
        JsonObject rest = new JsonObject();
        while (in.hasNext()) {
            String name = in.nextName();
            rest.add(name, Streams.parse(in));
        }
        Replay restReplay = new Replay(rest, true, false);
        restReplay.reader.beginObject();
        replays.push(restReplay);
        JsonElement property = rest.get(propertyName);
        if (property != null) {
            replays.push(new Replay(property, false, false));
            readProperty.read();
            replays.pop();
        }
        replays.push(new Replay(value, false, false));
    }

    @FunctionalInterface
    public interface PropertyReader {
        void read() throws IOException;
    }

    /** @return whether the next value is a JSON null; the null is then consumed */
    public boolean isNullValue() throws IOException {
        if (current().peek() == JsonToken.NULL) {
            current().nextNull();
            return true;
        }
        return false;
    }

    public String nextStringOrNull() throws IOException {
        return isNullValue() ? null : current().nextString();
    }

    public JsonElement nextJsonElement() throws IOException {
        return Streams.parse(current());
    }

    public <V> V nextJsonElement(TypeAdapter<V> adapter) throws IOException {
        return adapter.read(current());
    }

    public <V> V nextJsonElement(Gson gson, Class<V> clazz) throws IOException {
        return gson.getAdapter(clazz).read(current());
    }

    @Override
    public void beginArray() throws IOException {
        current().beginArray();
        changeDepth(1);
    }

    @Override
    public void endArray() throws IOException {
        current().endArray();
        changeDepth(-1);
    }

    @Override
    public void beginObject() throws IOException {
        current().beginObject();
        changeDepth(1);
    }

    @Override
    public void endObject() throws IOException {
        current().endObject();
        changeDepth(-1);
    }

    @Override
    public boolean hasNext() throws IOException {
        return current().hasNext();
    }

    @Override
    public JsonToken peek() throws IOException {
        return current().peek();
    }

    @Override
    public String nextName() throws IOException {
        return current().nextName();
    }

    @Override
    public String nextString() throws IOException {
        return current().nextString();
    }

    @Override
    public boolean nextBoolean() throws IOException {
        return current().nextBoolean();
    }

    @Override
    public void nextNull() throws IOException {
        current().nextNull();
    }

    @Override
    public double nextDouble() throws IOException {
        return current().nextDouble();
    }

    @Override
    public long nextLong() throws IOException {
        return current().nextLong();
    }

    @Override
    public int nextInt() throws IOException {
        return current().nextInt();
    }

    @Override
    public void skipValue() throws IOException {
        current().skipValue();
    }

    @Override
    public void close() throws IOException {
        replays.clear();
        backingReader.close();
    }

    @Override
    public String getPath() {
        return replays.isEmpty() ? backingReader.getPath() : replays.peek().reader.getPath();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " on " + backingReader;
    }
}
