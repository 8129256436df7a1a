/*
 * Every public method gets a Gson by variant name through get. get builds it from a new
 * GsonBuilder that replays the registered adapters and factories, and keeps it in a cache until
 * the next registration. Keywords in the variant name choose its options: pretty printing, leaving
 * out file-transient fields, writing nulls, turning off HTML escaping, writing NaN as null, or the
 * hash mode that drops ignored fields and default values. Writers use compact unless they name
 * another variant, and all reading goes through compact. File writes go through a temporary file
 * that is renamed into place. Pretty runs set a thread flag that adapters can read, and the tree
 * helpers copy, trim, compare and convert JsonElements.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.utils.polyjson.PolyClassMetadata;
import com.daltetra.dip.utils.polyjson.PolyJSONAdapterFactory;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.EntityTemplate;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Central JSON (de)serialization. All variants share the adapters and factories registered with
 * {@link #registerAdapter} and {@link #registerFactory}, and the PolyJSON factory.
 *
 * "As file" variants leave out the fields marked {@link FileTransient}; "for hash" variants leave
 * out the fields marked {@link IgnoreForHash}, and those marked {@link IgnoreDefaultValueForHash}
 * when they hold their default value, and sort object keys.
 */
public class JSON {
    private static final DKULogger logger = DKULogger.getLogger("dku.utils.json");

    /** A field that is not written to (nor read from) the stored files */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface FileTransient {
    }

    /** A field left out of the JSON used to compute hashes, for the given formats (all if empty) */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface IgnoreForHash {
        // Compared with the text after "hash-" in the variant name; an empty array matches every
        // format, including the empty one.
        String[] appliesTo() default {};
    }

    /** A field left out of the JSON used to compute hashes when its value is the given one */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface IgnoreDefaultValueForHash {
        // Compared as text with the value as written, so a double field at zero is written 0.0 and
        // needs "0.0" here, while a boolean needs "false" or "true".
        String value();
    }

    /** Serializer and deserializer in one, with helpers to read JSON objects */
    public interface Adapter<T> extends JsonSerializer<T>, JsonDeserializer<T> {
        /** True if the object holds the key with a non-null value */
        default boolean has(JsonObject obj, String key) {
            // Treats a key present with a JSON null the same as a missing key.
            JsonElement elt = obj.get(key);
            return elt != null && !elt.isJsonNull();
        }

        default String getStringOrNull(JsonObject obj, String key) {
            // getAsString expects a primitive; an object or array value under the key does not
            // give a string.
            return has(obj, key) ? obj.get(key).getAsString() : null;
        }
    }

    /**
     * A concrete subclass carries its element type, so parse(json, StringList.class) reads strings
     * without a TypeToken.
     */
    public static class StringList extends ArrayList<String> {
        private static final long serialVersionUID = 1L;
    }

    /** Excludes the {@link FileTransient} fields */
    public static class FileExclusionPolicy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Only the field annotation counts; classes are never skipped by this policy.
            return f.getAnnotation(FileTransient.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    /** Probe: its "test" field is written only by a Gson that keeps the file-transient fields */
    public static class FileExclusionPolicyTest {
        /**
         * Its one field is file-transient, so whether it appears in the output shows which policy
         * the serializing Gson uses; see excludesFileTransient.
         */
        @FileTransient
        public boolean test = true;
    }

    /** Reads an integer given as a number or as a string */
    public static class StringToIntegerAdapter extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // nextString also accepts a number token and returns its text, so 42 and "42" both
            // arrive here as "42".
            String s = in.nextString().trim();
            // An empty or whitespace-only string reads as null rather than failing.
            if (s.isEmpty()) {
                return null;
            }
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // Covers forms that parseInt rejects: "42.0" and "1e3" give 42 and 1000, while
                // "42.5" or a value beyond the int range throws ArithmeticException out of read.
                return new BigDecimal(s).intValueExact();
            }
        }
    }

    /** Writes an enum as its name and reads it whatever the case */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class UppercaseEnumAdapter implements JsonSerializer<Enum>, JsonDeserializer<Enum> {
        @Override
        public JsonElement serialize(Enum src, Type typeOfSrc, JsonSerializationContext ctx) {
            return src == null ? JsonNull.INSTANCE : new JsonPrimitive(src.name());
        }

        @Override
        public Enum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            // The raw class of the declared type is the enum to search.
            Class enumClass = TypeToken.get(typeOfT).getRawType();
            try {
                // The text is upper-cased before the exact lookup of Enum.valueOf, so "csv" finds
                // the constant CSV.
                return Enum.valueOf(enumClass, json.getAsString().toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Invalid value for " + enumClass.getSimpleName() + ": " + json.getAsString(), e);
            }
        }
    }

    /** Escapes the characters outside of ASCII as \\uXXXX */
    public static class UnicodeEscapingWriter extends FilterWriter {
        public UnicodeEscapingWriter(Writer out) {
            super(out);
        }

        @Override
        public void write(int c) throws IOException {
            if (c < 128) {
                out.write(c);
            } else {
                out.write(String.format("\\u%04x", c));
            }
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // Both bulk writes go one char at a time through write(int), so no character skips the
            // escaping.
            for (int i = off; i < off + len; i++) {
                write(cbuf[i]);
            }
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++) {
                write(str.charAt(i));
            }
        }
    }

    /** Builds a JsonObject, values being converted with {@link JSON#toJsonElement} */
    public static class JsonBuilder {
        private final JsonObject obj = new JsonObject();

        public JsonBuilder kv(String key, Object value) {
            // A JsonElement value is added as the same instance, so later changes to it show in
            // the built object.
            obj.add(key, toJsonElement(value));
            return this;
        }

        public JsonObject get() {
            return obj;
        }
    }

    public static JsonBuilder kv(String key, Object value) {
        return new JsonBuilder().kv(key, value);
    }

    /* ************************* Registration and Gson variants ************************* */

    private static final PolyJSONAdapterFactory polyFactory = new PolyJSONAdapterFactory();
    /**
     * Replayed in order onto every new builder, so each Gson variant gets every adapter however
     * late it was registered.
     */
    private static final List<Consumer<GsonBuilder>> registrations = new ArrayList<>();
    /**
     * Cache keyed by variant name; it is emptied on every registration so that the next get
     * rebuilds with the new adapter.
     */
    private static final Map<String, Gson> gsons = new ConcurrentHashMap<>();
    /**
     * Null outside any pretty run; prettyWith sets it and restores it.
     */
    private static final ThreadLocal<Boolean> inPrettyPrinting = new ThreadLocal<>();

    public static void registerAdapter(Type type, Object adapter) {
        synchronized (registrations) {
            registrations.add(b -> b.registerTypeAdapter(type, adapter));
            // Clearing inside the lock means no cached Gson is left that lacks the adapter just
            // added.
            gsons.clear();
        }
    }

    public static void registerFactory(TypeAdapterFactory factory) {
        synchronized (registrations) {
            registrations.add(b -> b.registerTypeAdapterFactory(factory));
            gsons.clear();
        }
    }

    private static GsonBuilder builder(boolean allowNaN) {
        GsonBuilder b = new GsonBuilder();
        // With NaN allowed, Gson writes NaN and Infinity literally, which is not strict JSON;
        // otherwise the factory writes them as null.
        if (allowNaN) {
            b.serializeSpecialFloatingPointValues();
        } else {
            b.registerTypeAdapterFactory(new GsonNanToNullTypeAdaptorFactory());
        }
        // The PolyJSON factory goes in before the user registrations, and every variant gets it.
        b.registerTypeAdapterFactory(polyFactory);
        // Read under the same lock as registration, so a builder sees a consistent list.
        synchronized (registrations) {
            for (Consumer<GsonBuilder> r : registrations) {
                r.accept(b);
            }
        }
        return b;
    }

    /** A builder holding all the registered adapters, for callers that need their own Gson */
    public static GsonBuilder createGsonBuilder() {
        // NaN allowed and none of the variant options, so the caller adds its own settings.
        return builder(true);
    }

    /**
     * The options come from keywords found in the variant name; for example "pretty-file-nulls"
     * gives pretty printing, file-transient exclusion and written nulls, and allows NaN because
     * "noNaN" is absent.
     */
    private static Gson get(String variant) {
        Gson gson = gsons.get(variant);
        if (gson == null) {
            int registered;
            synchronized (registrations) {
                // Records how many registrations the build is based on, so a registration made
                // meanwhile can be detected.
                registered = registrations.size();
            }
            GsonBuilder b = builder(!variant.contains("noNaN"));
            if (variant.contains("pretty")) b.setPrettyPrinting();
            // setExclusionStrategies replaces the strategies set before, and no variant name used
            // here combines "file" with "hash-".
            if (variant.contains("file")) b.setExclusionStrategies(new FileExclusionPolicy());
            if (variant.contains("nulls")) b.serializeNulls();
            if (variant.contains("unescaped")) b.disableHtmlEscaping();
            // "hash-csv" gives the format "csv", and "hash-" alone gives the empty format.
            if (variant.startsWith("hash-")) {
                String format = variant.substring("hash-".length());
                b.setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        IgnoreForHash ignore = f.getAnnotation(IgnoreForHash.class);
                        return ignore != null && (ignore.appliesTo().length == 0 || Arrays.asList(ignore.appliesTo()).contains(format));
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                });
                // Drops the fields that hold their IgnoreDefaultValueForHash value; it runs only
                // in hash variants.
                b.registerTypeAdapterFactory(new IgnoreDefaultValueForHashFactory());
            }
            gson = b.create();
            synchronized (registrations) {
                // A Gson built while a registration happened is still returned but not cached,
                // because it may lack that adapter; the next call builds again. Two threads may
                // both build the same variant, and the last one stored wins.
                if (registrations.size() == registered) gsons.put(variant, gson);
            }
        }
        return gson;
    }

    public static SafeGsonWrapper gson() {
        // Wraps the compact variant: NaN allowed, nulls left out, HTML characters escaped.
        return new SafeGsonWrapper(get("compact"));
    }

    public static PolyClassMetadata getPolyJsonMeta(Class<?> clazz) {
        return polyFactory.getPolyJsonMeta(clazz);
    }

    /** The PolyJSON type name of the object */
    public static String getType(Object object) {
        return polyFactory.getType(object);
    }

    /** The PolyJSON enum value mapped to the class of the object */
    public static Enum<?> getEnumType(Object object) {
        return polyFactory.getEnumType(object);
    }

    /** True while a pretty-printed serialization runs on this thread */
    public static boolean isInPrettyPrinting() {
        // Boolean.TRUE.equals treats the unset null as false.
        return Boolean.TRUE.equals(inPrettyPrinting.get());
    }

    /** Whether the serialization behind this context leaves out the file-transient fields */
    public static boolean excludesFileTransient(JsonSerializationContext ctx) {
        // Serializes the probe through the caller's context: the "test" key is missing only when
        // that Gson uses FileExclusionPolicy, as the file variants do.
        return !ctx.serialize(new FileExclusionPolicyTest()).getAsJsonObject().has("test");
    }

    private static String prettyWith(Gson gson, Object o) {
        // The previous value is saved and restored so that a nested call does not clear the flag
        // of an outer pretty run.
        Boolean before = inPrettyPrinting.get();
        inPrettyPrinting.set(true);
        try {
            return gson.toJson(o);
        } finally {
            inPrettyPrinting.set(before);
        }
    }

    /* ************************* Writing ************************* */

    public static String json(Object o) {
        return get("compact").toJson(o);
    }

    /**
     * The writer is neither flushed nor closed here; the caller owns it.
     */
    public static void json(Object o, Writer writer) {
        get("compact").toJson(o, writer);
    }

    /** Writes the compact JSON as UTF-8 and flushes; the stream is left open. */
    public static void json(Object o, OutputStream os) throws IOException {
        // Not closed, so the caller's stream stays open; the flush matters because
        // OutputStreamWriter buffers and would otherwise keep the last bytes.
        Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        json(o, writer);
        writer.flush();
    }

    public static String jsonNoNaN(Object o) {
        // NaN and infinite numbers come out as null, so strict JSON parsers accept the result.
        return get("compact-noNaN").toJson(o);
    }

    public static void jsonNoNaN(Object o, Writer writer) {
        get("compact-noNaN").toJson(o, writer);
    }

    /**
     * As jsonNoNaN, but fields holding null are written as "key": null instead of being left out.
     */
    public static void jsonWithNoNaNAndNull(Object o, Writer writer) {
        get("compact-noNaN-nulls").toJson(o, writer);
    }

    public static String jsonUnescapeHtml(Object o) {
        return get("compact-unescaped").toJson(o);
    }

    public static String jsonUnescapeHtmlWithNulls(Object o) {
        return get("compact-unescaped-nulls").toJson(o);
    }

    public static String jsonWithUnicodeEscaped(Object o) {
        StringWriter sw = new StringWriter();
        get("compact").toJson(o, new UnicodeEscapingWriter(sw));
        return sw.toString();
    }

    public static String pretty(Object o) {
        // Pretty runs go through prettyWith so that adapters can see isInPrettyPrinting.
        return prettyWith(get("pretty"), o);
    }

    public static String prettyNoNaN(Object o) {
        return prettyWith(get("pretty-noNaN"), o);
    }

    public static String prettyUnescapeHtml(Object o) {
        return prettyWith(get("pretty-unescaped"), o);
    }

    public static void prettySyso(Object o) {
        System.out.println(pretty(o));
    }

    /** JSON for a log line: never fails */
    public static String log(Object o) {
        // Only runtime failures are caught; an Error such as StackOverflowError from a cyclic
        // object still propagates.
        try {
            return json(o);
        } catch (RuntimeException e) {
            return "<unserializable " + (o == null ? "null" : o.getClass().getName()) + ": " + e.getMessage() + ">";
        }
    }

    /** Pretty JSON for a log line: never fails */
    public static String prettyLog(Object o) {
        try {
            return pretty(o);
        } catch (RuntimeException e) {
            return "<unserializable " + (o == null ? "null" : o.getClass().getName()) + ": " + e.getMessage() + ">";
        }
    }

    public static String logExceptRecursive(Object o, Collection<String> excludedKeys) {
        try {
            // A value that does not serialize to an object throws IllegalStateException from
            // getAsJsonObject, which also ends in the placeholder text.
            return json(toJsonObjectExceptRecursive(o, excludedKeys));
        } catch (RuntimeException e) {
            return "<unserializable " + (o == null ? "null" : o.getClass().getName()) + ": " + e.getMessage() + ">";
        }
    }

    /** JSON cut to at most maxLength characters */
    public static String sampleJson(Object o, int maxLength) {
        // The whole JSON is built before it is cut, so the cost does not depend on maxLength.
        String json = json(o);
        if (json.length() <= maxLength) {
            return json;
        }
        // For example, 500 characters with maxLength 100 give the first 100 and then "... (500
        // chars)", so the result is longer than maxLength. A negative maxLength makes substring
        // throw.
        return json.substring(0, maxLength) + "... (" + json.length() + " chars)";
    }

    /** {@link #sampleJson} that never fails */
    public static String safeSampleJson(Object o, int maxLength) {
        try {
            return sampleJson(o, maxLength);
        } catch (RuntimeException e) {
            return "<unserializable " + (o == null ? "null" : o.getClass().getName()) + ": " + e.getMessage() + ">";
        }
    }

    public static byte[] toBytes(Object o) {
        return json(o).getBytes(StandardCharsets.UTF_8);
    }

    public static String sha256(Object o) {
        // Hashes the compact JSON as UTF-8 hex. Key order follows the field order and ignored
        // fields stay in, unlike jsonForHash.
        return DigestUtils.sha256Hex(json(o));
    }

    public static void updateDigest(MessageDigest digest, Object o) {
        // Feeds the same bytes as toBytes, so a digest across several objects matches their
        // concatenated compact JSON.
        digest.update(json(o).getBytes(StandardCharsets.UTF_8));
    }

    public static HttpEntity toHttpEntity(Object o) {
        // Serialization waits until the entity is written and runs again on each write; the writer
        // is flushed but not closed, because the HTTP client owns the stream.
        EntityTemplate entity = new EntityTemplate(out -> {
            Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            json(o, w);
            w.flush();
        });
        entity.setContentType(ContentType.APPLICATION_JSON.toString());
        return entity;
    }

    public static HttpEntity toStringEntity(Object o) {
        // Serialized at once into memory, so the entity can be sent again and its length is known.
        return new StringEntity(json(o), ContentType.APPLICATION_JSON);
    }

    /* ************************* Files ************************* */

    public static String prettyAsFile(Object o) {
        // Pretty and without file-transient fields; NaN is written literally.
        return prettyWith(get("pretty-file"), o);
    }

    /**
     * Compact and without file-transient fields.
     */
    public static String forFileNonPretty(Object o) {
        return get("compact-file").toJson(o);
    }

    public static String forFilePrettyWithNulls(Object o) {
        return prettyWith(get("pretty-file-nulls"), o);
    }

    public static byte[] prettyToBytesAsFile(Object o) {
        return prettyAsFile(o).getBytes(StandardCharsets.UTF_8);
    }

    public static void prettyToStreamAsFile(Object o, OutputStream os) throws IOException {
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        // The whole text is built before any byte reaches the stream, so a serialization failure
        // writes nothing.
        w.write(prettyAsFile(o));
        w.flush();
    }

    /** Writes the object without its file-transient fields, through a temporary file renamed into place */
    public static void prettyToFile(Object o, File file) throws IOException {
        // Never gzipped, even when the name ends with .gz.
        writeAtomically(prettyToBytesAsFile(o), file, false);
    }

    /** {@link #prettyToFile}, gzipped when the file name ends with .gz */
    public static void prettyToFileAutoCompress(Object o, File file) throws IOException {
        writeAtomically(prettyToBytesAsFile(o), file, file.getName().endsWith(".gz"));
    }

    private static void writeAtomically(byte[] data, File file, boolean gzip) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // mkdirs can return false because another thread created the folder at that moment, so
        // isDirectory is checked again before failing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create folder " + parent);
        }
        // A hidden name in the same folder, so the move is a rename on one file system; the thread
        // id keeps concurrent writers in this process on separate temporary files.
        File tmp = new File(parent, "." + file.getName() + ".tmp" + Thread.currentThread().getId());
        // Closing the gzip stream writes its trailer, so the data is complete before the move.
        try (OutputStream os = gzip ? new GZIPOutputStream(new FileOutputStream(tmp)) : new FileOutputStream(tmp)) {
            os.write(data);
        }
        // Readers see the old file or the new one, never a partial one. If the file system cannot
        // move atomically, Files.move throws instead of copying.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String readFile(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        // 0x1f 0x8b are the GZIP magic bytes, so a compressed file is read whatever its name; the
        // file is then read a second time through the decompressor.
        if (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try (InputStream is = new java.util.zip.GZIPInputStream(new FileInputStream(file))) {
                data = is.readAllBytes();
            }
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    public static <T> T parseFile(File file, Class<T> clazz) throws IOException {
        return parseFile(file, (Type) clazz);
    }

    public static <T> T parseFile(String path, Class<T> clazz) throws IOException {
        return parseFile(new File(path), (Type) clazz);
    }

    public static <T> T parseFile(File file, TypeToken<T> typeToken) throws IOException {
        return parseFile(file, typeToken.getType());
    }

    public static <T> T parseFile(File file, Type type) throws IOException {
        // The short forms log a parse error before throwing.
        return parseFile(file, type, true);
    }

    /** With logErrors false, a file that can't be parsed only gives the exception, without an error log */
    public static <T> T parseFile(File file, Class<T> clazz, boolean logErrors) throws IOException {
        return parseFile(file, (Type) clazz, logErrors);
    }

    private static <T> T parseFile(File file, Type type, boolean logErrors) throws IOException {
        String content = readFile(file);
        try {
            // Gson gives null for empty content, so the caller can receive null without an
            // exception.
            return get("compact").fromJson(content, type);
        } catch (RuntimeException e) {
            if (logErrors) {
                logger.error("Failed to parse JSON file " + file + ": " + e.getMessage());
            }
            // The log line has the full path; the exception has only the file name.
            throw new IOException("Failed to parse JSON file " + file.getName() + ": " + e.getMessage(), e);
        }
    }

    public static <T> T parseFileWithDetailsInExceptionRatherThanLogs(File file, Class<T> clazz) throws IOException {
        String content = readFile(file);
        try {
            return get("compact").fromJson(content, clazz);
        } catch (RuntimeException e) {
            // Puts the full path and the whole cause chain in the exception, and logs nothing.
            throw new IOException("Failed to parse JSON file " + file + ": " + ExceptionUtils.getMessageWithCauses(e), e);
        }
    }

    /* ************************* Reading ************************* */

    public static <T> T parse(String json, Class<T> clazz) {
        // All parse overloads go through the compact Gson, and fields missing from the JSON keep
        // what object construction gave them.
        return get("compact").fromJson(json, clazz);
    }

    public static <T> T parse(String json, TypeToken<T> typeToken) {
        return get("compact").fromJson(json, typeToken.getType());
    }

    public static <T> T parse(String json, Type type) {
        return get("compact").fromJson(json, type);
    }

    public static <T> T parse(JsonElement json, Class<T> clazz) {
        return get("compact").fromJson(json, clazz);
    }

    public static <T> T parse(JsonElement json, TypeToken<T> typeToken) {
        return get("compact").fromJson(json, typeToken.getType());
    }

    public static <T> T parse(JsonElement json, Type type) {
        return get("compact").fromJson(json, type);
    }

    public static <T> T parse(Reader reader, Class<T> clazz) {
        return get("compact").fromJson(reader, clazz);
    }

    public static <T> T parse(Reader reader, TypeToken<T> typeToken) {
        return get("compact").fromJson(reader, typeToken.getType());
    }

    public static <T> T parse(InputStream is, Class<T> clazz) {
        // The reader wraps the stream without closing it; the caller closes the stream.
        return parse(new InputStreamReader(is, StandardCharsets.UTF_8), clazz);
    }

    public static <T> T parse(InputStream is, TypeToken<T> typeToken) {
        return parse(new InputStreamReader(is, StandardCharsets.UTF_8), typeToken);
    }

    public static <T> T parse(byte[] data, Class<T> clazz) {
        // Decoded as UTF-8 as a whole before parsing.
        return parse(new String(data, StandardCharsets.UTF_8), clazz);
    }

    /** Parses, or gives null (and logs) if the JSON can't be read */
    public static <T> T parseSilent(String json, Class<T> clazz) {
        try {
            return parse(json, clazz);
        } catch (RuntimeException e) {
            // Logged only at debug level, so a wrong value that is often expected does not flood
            // the logs.
            logger.debug("Could not parse JSON as " + clazz.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /** Parses, or gives a new default instance if the JSON can't be read */
    public static <T> T parseDefault(String json, Class<T> clazz) {
        try {
            T ret = parse(json, clazz);
            // Input that parses to null, such as "" or "null", also falls through to the default
            // instance.
            if (ret != null) {
                return ret;
            }
        } catch (RuntimeException e) {
            logger.warn("Could not parse JSON as " + clazz.getSimpleName() + ", using defaults: " + e.getMessage());
        }
        try {
            // The class needs a no-argument constructor, even a private one, because
            // getDeclaredConstructor is used.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + clazz, e);
        }
    }

    public static Map<String, String> parseToMap(String json) {
        // The anonymous TypeToken subclass keeps the generic type, so values are read as strings.
        return parse(json, new TypeToken<Map<String, String>>() {});
    }

    /* ************************* Trees ************************* */

    public static JsonElement toJsonElement(Object o) {
        // A JsonElement is returned as the same instance, not a copy, so callers that change the
        // result must copy it first.
        return o instanceof JsonElement ? (JsonElement) o : get("compact").toJsonTree(o);
    }

    public static JsonObject toJsonObject(Object o) {
        return toJsonElement(o).getAsJsonObject();
    }

    /** Only the given keys of the object's tree (those it has) */
    public static JsonObject toJsonObject(Object o, String... keptKeys) {
        // Throws IllegalStateException when the object does not serialize to a JSON object; keys
        // it lacks are skipped.
        JsonObject all = toJsonObject(o);
        JsonObject obj = new JsonObject();
        for (String key : keptKeys) {
            if (all.has(key)) {
                // Each kept value is copied, so the result shares nothing with the source tree.
                obj.add(key, all.get(key).deepCopy());
            }
        }
        return obj;
    }

    public static JsonArray toJsonArray(Object o) {
        return toJsonElement(o).getAsJsonArray();
    }

    public static JsonObject toJsonObjectExcept(Object o, String... excludedKeys) {
        // The copy matters when o is itself a JsonObject, because toJsonObject returns that same
        // instance and remove would change the caller's object.
        JsonObject obj = toJsonObject(o).deepCopy();
        for (String key : excludedKeys) {
            obj.remove(key);
        }
        return obj;
    }

    /** The JSON object without the excluded keys, at any depth */
    public static JsonObject toJsonObjectExceptRecursive(Object o, Collection<String> excludedKeys) {
        // Copied for the same reason as in toJsonObjectExcept: a JsonObject argument must not be
        // changed.
        JsonObject obj = toJsonObject(o).deepCopy();
        removeKeysRecursively(obj, excludedKeys);
        return obj;
    }

    private static void removeKeysRecursively(JsonElement elt, Collection<String> excludedKeys) {
        if (elt.isJsonObject()) {
            JsonObject obj = elt.getAsJsonObject();
            // Keys are removed at this level before recursing into what remains; for example,
            // excluding "password" removes it from {"a":{"password":"x"}} as well.
            for (String key : excludedKeys) {
                obj.remove(key);
            }
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                removeKeysRecursively(e.getValue(), excludedKeys);
            }
        } else if (elt.isJsonArray()) {
            for (JsonElement child : elt.getAsJsonArray()) {
                removeKeysRecursively(child, excludedKeys);
            }
        }
    }

    /** Converts to plain Java values, integral numbers becoming Long rather than Double */
    public static Object toJavaLongPreserving(JsonElement elt) {
        if (elt == null || elt.isJsonNull()) {
            return null;
        } else if (elt.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : elt.getAsJsonObject().entrySet()) {
                map.put(e.getKey(), toJavaLongPreserving(e.getValue()));
            }
            return map;
        } else if (elt.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement child : elt.getAsJsonArray()) {
                list.add(toJavaLongPreserving(child));
            }
            return list;
        }
        // Anything that is not null, an object or an array is a primitive: a boolean, a number or
        // a string.
        JsonPrimitive p = elt.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        } else if (p.isNumber()) {
            BigDecimal bd = p.getAsBigDecimal();
            try {
                // 3 and 3.0 both give the Long 3, because longValueExact accepts a zero fraction;
                // 3.5, or a value beyond the long range such as 1e30, fails and becomes a Double.
                return bd.longValueExact();
            } catch (ArithmeticException e) {
                return bd.doubleValue();
            }
        }
        return p.getAsString();
    }

    /** Unescapes the HTML entities of every string of the tree, in place */
    public static void unescapeHtmlEntitiesRecursively(JsonElement elt) {
        // A null tree is allowed and does nothing.
        if (elt == null) {
            return;
        }
        if (elt.isJsonObject()) {
            JsonObject obj = elt.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                JsonElement v = e.getValue();
                // Only string values change, for example "&amp;" becomes "&"; keys are left as
                // they are.
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                    // Replaces the value through the entry while iterating; no key is added or
                    // removed, so the iteration is not disturbed.
                    e.setValue(new JsonPrimitive(StringEscapeUtils.unescapeHtml4(v.getAsString())));
                } else {
                    unescapeHtmlEntitiesRecursively(v);
                }
            }
        } else if (elt.isJsonArray()) {
            JsonArray arr = elt.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonElement v = arr.get(i);
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                    // Array strings are replaced by index for the same in-place effect.
                    arr.set(i, new JsonPrimitive(StringEscapeUtils.unescapeHtml4(v.getAsString())));
                } else {
                    unescapeHtmlEntitiesRecursively(v);
                }
            }
        }
    }

    /* ************************* Copies and comparisons ************************* */

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        if (o == null) {
            return null;
        }
        Gson gson = get("compact");
        // Copies through a JSON tree of the object's runtime class, so only what Gson writes
        // survives: transient fields come back with their construction value.
        return (T) gson.fromJson(gson.toJsonTree(o), o.getClass());
    }

    public static <T> T deepCopy(T o, TypeToken<T> typeToken) {
        if (o == null) {
            return null;
        }
        Gson gson = get("compact");
        // The token keeps generic types, such as the element type of a List, which getClass would
        // lose.
        return gson.fromJson(gson.toJsonTree(o, typeToken.getType()), typeToken.getType());
    }

    /** A copy of the object in which the given top-level fields keep their default value */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopyExcept(T o, String... excludedFields) {
        if (o == null) {
            return null;
        }
        // Removes the given top-level keys from the tree before reading it back, so those fields
        // come from object construction.
        return (T) get("compact").fromJson(toJsonObjectExcept(o, excludedFields), o.getClass());
    }

    public static boolean jsonEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Compares the trees; JsonObject equality ignores key order, so objects that serialize to
        // the same keys and values are equal whatever their field order.
        return toJsonElement(a).equals(toJsonElement(b));
    }

    public static boolean jsonObjectEquals(JsonObject a, JsonObject b) {
        // Null-safe: two nulls are equal, and null is never equal to an object.
        return Objects.equals(a, b);
    }

    /* ************************* Hashes ************************* */

    /** JSON with sorted keys, without the fields ignored for hash in any format */
    public static String stableJsonForHash(Object o) {
        // The empty format leaves out the fields whose appliesTo is empty, and keeps those that
        // list formats, unless a list holds "".
        return jsonForHash(o, "");
    }

    /** JSON with sorted keys, without the fields ignored for hash in the given format */
    public static String jsonForHash(Object o, String format) {
        // Keys are sorted after the hash Gson has dropped fields, so the text depends only on
        // content, not on field declaration order.
        Gson gson = get("hash-" + format);
        return gson.toJson(sortKeys(gson.toJsonTree(o)));
    }

    private static JsonElement sortKeys(JsonElement elt) {
        if (elt.isJsonObject()) {
            // TreeMap uses natural String order at every depth, so {"b":1,"a":2} becomes
            // {"a":2,"b":1}; arrays keep their order.
            TreeMap<String, JsonElement> sorted = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : elt.getAsJsonObject().entrySet()) {
                sorted.put(e.getKey(), sortKeys(e.getValue()));
            }
            JsonObject obj = new JsonObject();
            sorted.forEach(obj::add);
            return obj;
        } else if (elt.isJsonArray()) {
            JsonArray arr = new JsonArray();
            for (JsonElement child : elt.getAsJsonArray()) {
                arr.add(sortKeys(child));
            }
            return arr;
        }
        // Primitives and JSON null are returned as they are.
        return elt;
    }

    /** Drops the fields marked {@link IgnoreDefaultValueForHash} that hold their default value */
    private static class IgnoreDefaultValueForHashFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Collects the annotated fields of the class and its superclasses, keyed by their JSON
            // name, so @SerializedName decides the key that is removed.
            Map<String, String> defaults = new HashMap<>();
            for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    IgnoreDefaultValueForHash ann = f.getAnnotation(IgnoreDefaultValueForHash.class);
                    // Static fields are skipped, because Gson does not write them.
                    if (ann != null && !Modifier.isStatic(f.getModifiers())) {
                        SerializedName sn = f.getAnnotation(SerializedName.class);
                        defaults.put(sn != null ? sn.value() : f.getName(), ann.value());
                    }
                }
            }
            if (defaults.isEmpty()) {
                // Returning null for types without such fields leaves them to the other factories,
                // with no extra round trip.
                return null;
            }
            // The adapter the type would get without this factory, which writes every field.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // Through a lenient writer and reader, so that NaN and infinite values pass
                    StringWriter sw = new StringWriter();
                    JsonWriter lenientWriter = new JsonWriter(sw);
                    lenientWriter.setLenient(true);
                    delegate.write(lenientWriter, value);
                    JsonReader lenientReader = new JsonReader(new java.io.StringReader(sw.toString()));
                    lenientReader.setLenient(true);
                    // The written text is read back into a tree that can be edited before the real
                    // write.
                    JsonElement tree = elementAdapter.read(lenientReader);
                    if (tree.isJsonObject()) {
                        JsonObject obj = tree.getAsJsonObject();
                        for (Map.Entry<String, String> d : defaults.entrySet()) {
                            JsonElement v = obj.get(d.getKey());
                            // Only primitive values are compared, as text; a nested object or
                            // array is never removed.
                            if (v != null && v.isJsonPrimitive() && d.getValue().equals(v.getAsString())) {
                                obj.remove(d.getKey());
                            }
                        }
                    }
                    // The trimmed tree goes to the real writer, so that writer's NaN and null
                    // settings still apply to it.
                    elementAdapter.write(out, tree);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // Reading is not affected; only the hash output drops fields.
                    return delegate.read(in);
                }
            };
        }
    }

    /* ************************* Errors ************************* */

    /**
     * Finds which field of the object can't be serialized, and gives an exception that names it.
     */
    public static RuntimeException withBetterSerializationError(SafeGsonWrapper gson, Object o, RuntimeException e) {
        // The search serializes each part of the object again, so it is only worth its cost after
        // a failure has occurred.
        String path = findUnserializablePath(gson, o, "");
        if (path == null) {
            // When no part can be named, the caller gets back the original exception unchanged.
            return e;
        }
        return new IllegalArgumentException("Failed to serialize " + path + ": " + e.getMessage(), e);
    }

    private static String findUnserializablePath(SafeGsonWrapper gson, Object o, String path) {
        // Strings, numbers, booleans and null are leaves that are not searched; the isPrimitive
        // test never holds for an object, since a primitive arrives boxed.
        if (o == null || o.getClass().isPrimitive() || o instanceof String || o instanceof Number || o instanceof Boolean) {
            return null;
        }
        Iterable<?> children = null;
        if (o instanceof Map) {
            // For a map, each entry's value is tested under its key.
            children = ((Map<?, ?>) o).entrySet();
        } else if (o instanceof Collection) {
            children = (Collection<?>) o;
        }
        if (children != null) {
            int i = 0;
            for (Object child : children) {
                Object value = child instanceof Map.Entry ? ((Map.Entry<?, ?>) child).getValue() : child;
                // A map child is named by its key and a collection child by its index, so paths
                // read like "steps.2.params".
                String name = child instanceof Map.Entry ? String.valueOf(((Map.Entry<?, ?>) child).getKey()) : String.valueOf(i);
                String found = checkChild(gson, value, path.isEmpty() ? name : path + "." + name);
                if (found != null) {
                    return found;
                }
                i++;
            }
            // When no child fails on its own, the collection itself is blamed, or nothing is named
            // at the root.
            return path.isEmpty() ? null : path;
        }
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static and transient fields are skipped because Gson does not write them; a
                // field that cannot be made accessible cannot be read, so it is passed over.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || !f.trySetAccessible()) {
                    continue;
                }
                try {
                    String found = checkChild(gson, f.get(o), path.isEmpty() ? f.getName() : path + "." + f.getName());
                    if (found != null) {
                        return found;
                    }
                } catch (IllegalAccessException ignored) {
                    // not readable: can't be the culprit we can name
                }
            }
        }
        // When no field fails on its own, the object is blamed with its class name, such as
        // "params (java.lang.Thread)".
        return path.isEmpty() ? o.getClass().getName() : path + " (" + o.getClass().getName() + ")";
    }

    private static String checkChild(SafeGsonWrapper gson, Object value, String path) {
        try {
            // Each value is serialized alone; only a value that fails is searched further, so the
            // search goes down the first failing branch.
            gson.toJson(value);
            return null;
        } catch (RuntimeException e) {
            return findUnserializablePath(gson, value, path);
        }
    }
}
