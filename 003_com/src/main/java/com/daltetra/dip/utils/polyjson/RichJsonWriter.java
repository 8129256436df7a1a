/*
 * Wraps a Gson JsonWriter and sends its structure and value calls to currentWriter, which is
 * either the wrapped writer or a JsonTreeWriter collecting a captured property. stackLevel counts
 * the arrays and objects opened through this wrapper. Flatten and capture contexts record the
 * level at which they began and react only to calls made at that level. A flatten swallows the
 * next beginObject and its matching endObject, so the inner object's properties land in the
 * enclosing object. A capture diverts one named property's value into a tree that endCapture hands
 * back. Begin and end calls of each kind must be paired at the same level.
 */
package com.daltetra.dip.utils.polyjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
    * Enables to capture chunks of the JSON while streaming it.
    * Use beginCapture to start a new capture anywhere in the JSON
    * Use endCapture to get the captured JsonElement
 */
public class RichJsonWriter extends JsonWriter {
    /**
     * The wrapped output. flush and close always go here, even in the middle of a capture.
     */
    private JsonWriter backingWriter;
    /**
     * Number of arrays and objects opened through this wrapper and not yet closed. A flattened
     * object does not count.
     */
    private int stackLevel;
    /**
     * Top of a stack of flatten contexts, linked through parent.
     */
    private FlattenContext flattenContext;
    /**
     * Innermost capture that has begun and has not yet been ended. A capture stays on this stack
     * after its property has been written, until endCapture pops it.
     */
    private CaptureContext captureContext;
    /**
     * The capture now receiving writes, linked through activeParent to the capture it interrupted,
     * or null when output goes to backingWriter.
     */
    private CaptureContext activeContext;
    private JsonWriter currentWriter;

    private static final UnsafeAllocator UNSAFE_ALLOCATOR = UnsafeAllocator.INSTANCE;

    /**
     * Created by each beginFlatten. objectStarted is true between the swallowed beginObject and
     * its swallowed endObject.
     */
    private static class FlattenContext {
        FlattenContext parent;
        boolean objectStarted;
        int stackLevel;
    }

    private static class CaptureContext {
        CaptureContext parent;
        CaptureContext activeParent;
        JsonTreeWriter writer; // Only set once the captured property is found
        int stackLevel;
        String property;
    }

    /**
     * Not supposed to be used, just here for API AND compilation compliance
     */
    private RichJsonWriter() {
        super(null);
    }

    /**
     * Wraps the given writer, or returns it as is if it already is a RichJsonWriter
     *
     * @param backingWriter the writer to wrap
     * @return a rich writer
     */
    public static RichJsonWriter fromWriter(JsonWriter backingWriter) {
        // Reusing an existing wrapper keeps one shared flatten and capture state across nested
        // adapters, instead of stacking wrappers.
        if (backingWriter instanceof RichJsonWriter) return (RichJsonWriter)backingWriter;
        // Created without running a constructor, so the JsonWriter base state is never set up.
        // Output works through the overridden methods here, which delegate to currentWriter.
        RichJsonWriter richWriter = newInstance();
        richWriter.backingWriter = backingWriter;
        richWriter.currentWriter = backingWriter;
        return richWriter;
    }

    /**
     * Creates a RichJsonWriter without calling the JsonWriter constructor
     * @return an uninitialized RichJsonWriter whose fields must be set by the caller
     */
    private static RichJsonWriter newInstance() {
        try {
            return UNSAFE_ALLOCATOR.newInstance(RichJsonWriter.class);
        } catch (Exception e) {
            throw new RuntimeException("Can't allocate " + RichJsonWriter.class, e);
        }
    }

    /**
     * Only one flatten may be pending or open at each nesting level. A second beginFlatten at the
     * same stackLevel throws, whether it comes before the flattened object or inside it.
     */
    public void beginFlatten() {
        if (flattenContext != null && flattenContext.stackLevel == stackLevel) {
            throw new IllegalStateException("beginFlatten() must be immediately followed by beginObject()");
        }
        FlattenContext elt = new FlattenContext();
        elt.parent = flattenContext;
        elt.stackLevel = stackLevel;
        flattenContext = elt;
    }

    /**
     * Must run at the same level as beginFlatten, after the flattened object's endObject.
     */
    public void endFlatten() {
        if (flattenContext != null && flattenContext.stackLevel == stackLevel) {
            flattenContext = flattenContext.parent;
        } else {
            throw new IllegalStateException("Was not flattening an object");
        }
    }

    @Override
    public JsonWriter beginArray() throws IOException {
        stackLevel++;
        currentWriter.beginArray();
        return this;
    }

    @Override
    public JsonWriter endArray() throws IOException {
        stackLevel--;
        currentWriter.endArray();
        return this;
    }

    /**
     * Only a name() call at exactly this level can start the capture, so call it inside the
     * enclosing object before the property is written. Example at level 1: beginCapture("type"),
     * name("type"), value("circle"), name("r"), value(2), endCapture() returns the primitive
     * "circle", and only "r":2 reaches the output.
     */
    public void beginCapture(String propertyName) {
        CaptureContext newCaptureContext = new CaptureContext();
        newCaptureContext.parent = captureContext;
        newCaptureContext.stackLevel = stackLevel;
        newCaptureContext.property = propertyName;
        captureContext = newCaptureContext;
    }


    @Override
    public JsonWriter beginObject() throws IOException {
        // Example: inside {"a":1, the calls beginFlatten(), beginObject(), name("b"), value(2),
        // endObject(), endFlatten() produce {"a":1,"b":2}. Objects nested deeper inside take the
        // else branch, because objectStarted is already true.
        if (flattenContext != null && flattenContext.stackLevel == stackLevel && !flattenContext.objectStarted) {
            flattenContext.objectStarted = true;
        } else {
            stackLevel++;
            currentWriter.beginObject();
        }
        return this;
    }

    public JsonElement endCapture() {
        // The innermost capture must have begun at the current level, so a capture begun inside a
        // nested object must end before that object closes.
        if (captureContext == null || captureContext.stackLevel != stackLevel) {
            throw new IllegalStateException("Not capturing at this level");
        }
        // Closes the capture here when its property was the last one written, because no later
        // name() or endObject at this level has cut it off.
        endCapturedProperty();
        JsonElement capturedElement = null;
        if (captureContext.writer != null) {
            // Left null when the property never appeared, so the caller receives null.
            capturedElement = captureContext.writer.get();
        }
        captureContext = captureContext.parent;
        return capturedElement;
    }

    @Override
    public JsonWriter endObject() throws IOException {
        if (flattenContext != null && flattenContext.stackLevel == stackLevel && flattenContext.objectStarted) {
            flattenContext.objectStarted = false;
        } else {
            // Ends any capture at this level before the level drops, so that when a captured
            // property is last in its object, the closing brace goes to the restored writer and
            // not into the tree.
            endCapturedProperty();
            stackLevel--;
            currentWriter.endObject();
        }
        return this;
    }

    private void endCapturedProperty() {
        // Fires when the innermost capture began at a deeper level than the current one, meaning
        // endCapture was never called for it.
        if (captureContext != null && captureContext.stackLevel > stackLevel) {
            throw new IllegalStateException("A capture was not closed");
        }
        // Only the active capture begun at this level is ended. Writes inside a nested object of
        // the captured value run at a higher level and stay in the tree.
        if (activeContext != null && activeContext.stackLevel == stackLevel) {
            activeContext = activeContext.activeParent;
            // Restore writer
            if (activeContext == null) {
                currentWriter = backingWriter;
            } else {
                currentWriter = activeContext.writer;
            }
        }
    }

    @Override
    public JsonWriter name(String name) throws IOException {
        // A new name ends any capture active at this level first, so the previous captured value
        // stops here.
        endCapturedProperty();
        CaptureContext newCaptureToStart;
        // Searches the capture stack from the innermost capture outward, stopping at the first
        // capture begun at another level.
        for (newCaptureToStart = captureContext; newCaptureToStart != null; newCaptureToStart = newCaptureToStart.parent) {
            // If capture is too old, do not consider it
            if (newCaptureToStart.stackLevel != stackLevel) {
                newCaptureToStart = null;
                break;
            }
            // A capture whose writer is already set has been used and is skipped, so each capture
            // takes only the first matching property.
            if (newCaptureToStart.writer == null && newCaptureToStart.property.equals(name)) {
                break;
            }
        }
        if (newCaptureToStart == null) {
            currentWriter.name(name);
        } else {
            newCaptureToStart.activeParent = activeContext;
            newCaptureToStart.writer = new JsonTreeWriter();
            currentWriter = newCaptureToStart.writer;
            activeContext = newCaptureToStart;
        }
        return this;
    }

    @Override
    public JsonWriter value(String value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter jsonValue(String value) throws IOException {
        currentWriter.jsonValue(value);
        return this;
    }

    @Override
    public JsonWriter nullValue() throws IOException {
        currentWriter.nullValue();
        return this;
    }

    @Override
    public JsonWriter value(boolean value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter value(Boolean value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter value(double value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter value(long value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter value(Number value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    public <V, U extends V> void writeJsonElement(TypeAdapter<V> adapter, U value) throws IOException {
        JsonWriter writer;
        // With no context present, the adapter writes straight to backingWriter and bypasses the
        // overrides, including stackLevel. Once any flatten or capture context exists, the
        // adapter's beginObject and name calls must pass through this wrapper to be seen.
        if (captureContext == null && flattenContext == null && activeContext == null) {
            writer = backingWriter;
        } else {
            writer = this;
        }
        adapter.write(writer, value);
    }

    public void writeJsonElement(JsonElement jsonElement) throws IOException {
        // TypeAdapters.JSON_ELEMENT is Gson's adapter that writes a JsonElement tree.
        writeJsonElement(TypeAdapters.JSON_ELEMENT, jsonElement);
    }

    @Override
    public void flush() throws IOException {
        backingWriter.flush();
    }

    @Override
    public void close() throws IOException {
        backingWriter.close();
    }

    public <V, U extends V> void writeProperty(TypeAdapter<V> adapter, String name, U value) throws IOException {
        // A null value omits the property entirely; no name or null is written.
        if (value != null) {
            name(name);
            writeJsonElement(adapter, value);
        }
    }

    public void writeProperty(String name, JsonElement value) throws IOException {
        // JsonNull is skipped in the same way as a Java null.
        if (value != null && !value.isJsonNull()) {
            name(name);
            writeJsonElement(value);
        }
    }

    public void writeProperty(String name, String value) throws IOException {
        if (value != null) {
            name(name);
            value(value);
        }
    }

    public <U> void writeProperty(Gson gson, String name, U value) throws IOException {
        if (value != null) {
            // The adapter is chosen from the value's runtime class, not from a declared type.
            TypeAdapter<U> adapter = (TypeAdapter<U>) gson.getAdapter(value.getClass());
            writeProperty(adapter, name, value);
        }
    }

    /**
     * The primitive overloads always write both the name and the value.
     */
    public void writeProperty(String name, boolean value) throws IOException {
        name(name);
        value(value);
    }

    public void writeProperty(String name, double value) throws IOException {
        name(name);
        value(value);
    }

    public void writeProperty(String name, float value) throws IOException {
        name(name);
        // The cast selects the value(Number) overload, which prints Float.toString. For example,
        // 0.1f prints as 0.1, whereas widening to value(double) would print 0.10000000149011612.
        value((Number) Float.valueOf(value));
    }

    public void writeProperty(String name, int value) throws IOException {
        name(name);
        // The int widens to value(long).
        value(value);
    }

    public void writeProperty(String name, long value) throws IOException {
        name(name);
        value(value);
    }

}
