package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONPatchUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.utils.jsonPatchUtils");
    /**
     * Applies a JSON Patch array (RFC 6902) to an object and parses the result into the given type.
     *
     * <p>The input object is converted to JSON, every operation in {@code patch} is applied in order
     * using {@link #applyJsonPatch}, the result is checked for unknown fields, and the resulting
     * document is then deserialized via {@link JSON#parse}.</p>
     *
     * <p>Supported operations: {@code add}, {@code remove}, {@code replace}, {@code move},
     * {@code copy}, {@code test}.</p>
     *
     * @param objectToPatch the object to patch (converted to JSON before patching)
     * @param patch         a JSON array of patch operations in RFC 6902 format
     * @param outputClass   the class to deserialize the patched JSON into
     * @return an instance of {@code outputClass} built from the patched JSON
     * @throws RuntimeException if any patch operation fails (e.g. path not found, test failure)
     */
    public static <T> T applyJsonPatch(T objectToPatch, JsonArray patch, Class<T> outputClass) {
        try {
            // The object is written to JSON text and parsed back, so patching works on a separate
            // tree and never changes objectToPatch; the result is a new instance.
            JsonElement doc = getAsJsonElement(objectToPatch);
            if (logger.isTraceEnabled()) {
                logger.debug("Before patching: " + JSON.prettyLog(doc));
            }
            doc = applyJsonPatch(doc, patch);
            if (logger.isTraceEnabled()) {
                logger.debug("After patching: " + JSON.prettyLog(doc));
            }
            // This runs before JSON.parse because Gson drops keys it cannot map and leaves
            // defaults in their place; the empty path marks the root.
            validateNoUnknownFields(doc, outputClass, "");
            return JSON.parse(doc, outputClass);
        } catch (Exception e) {
            // Every failure, including an unknown-field rejection, reaches the caller as a
            // RuntimeException carrying the original message.
            throw new RuntimeException("JSON Patch failed: " + e.getMessage());
        }
    }

    /**
     * Operations run in order and change doc in place, so a failing op leaves the earlier ones
     * applied. The returned element differs from doc only when an add targets the root.
     */
    public static JsonElement applyJsonPatch(JsonElement doc, JsonArray patch) throws IOException {
        for (JsonElement opElem : patch) {
            JsonObject op = opElem.getAsJsonObject();
            String operation = op.get("op").getAsString();
            String path = op.has("path") ? op.get("path").getAsString() : null;

            switch (operation) {
                case "add": {
                    JsonElement value = op.get("value");
                    doc = jsonPatchAdd(doc, path, value);
                }
                break;
                case "remove": {
                    doc = jsonPatchRemove(doc, path);
                }
                break;
                case "replace": {
                    JsonElement value = op.get("value");
                    // replace = remove then add
                    try {
                        // A missing target is ignored, so replace on an absent member acts as add.
                        // On arrays, remove then add puts the new value back at the same index.
                        doc = jsonPatchRemove(doc, path);
                    } catch (IOException e) {
                        // target might not exist; the add below still applies
                    }
                    doc = jsonPatchAdd(doc, path, value);
                }
                break;
                case "move": {
                    String from = op.get("from").getAsString();
                    // The value is read before the removal. The path is resolved after it, so
                    // array indices refer to the shortened array: moving /a/0 to /a/1 on [x,y,z]
                    // gives [y,x,z].
                    JsonElement value = jsonPatchGet(doc, from);
                    doc = jsonPatchRemove(doc, from);
                    doc = jsonPatchAdd(doc, path, value);
                }
                break;
                case "copy": {
                    String from = op.get("from").getAsString();
                    // The deep copy keeps the two locations independent, so later ops on one do
                    // not show up at the other.
                    JsonElement value = jsonPatchGet(doc, from).deepCopy();
                    doc = jsonPatchAdd(doc, path, value);
                }
                break;
                case "test": {
                    JsonElement expected = op.get("value");
                    JsonElement actual = jsonPatchGet(doc, path);
                    // Gson compares element trees structurally, so member order in objects does
                    // not matter.
                    if (!expected.equals(actual)) {
                        throw new IOException("test failed at \"" + path + "\": expected " + expected + " but got " + actual);
                    }
                }
                break;
                default:
                    throw new IOException("Unknown JSON Patch operation: " + operation);
            }
        }
        return doc;
    }

    /**
     * Returns {@code true} if any non-test operation in the RFC 6902 patch modifies the given
     * field. The field is given as an exact JSON Pointer (RFC 6901), e.g.
     * {@code "/streamingEndpoint/defaultImageId"}.
     *
     * <p>A patch op is considered to touch a field when any of these holds:</p>
     * <ul>
     *   <li><b>Same path</b> — {@code op.path} equals the pointer (covers {@code add},
     *       {@code remove}, {@code replace}, {@code move}, {@code copy}).</li>
     *   <li><b>Pointer is a prefix of op.path</b> — the op modifies a child of the field
     *       (e.g. field {@code "/foo"}, op {@code remove "/foo/bar"}).</li>
     *   <li><b>op.path is a prefix of the pointer</b> — the op replaces a parent of the field
     *       (e.g. field {@code "/a/b/c"}, op {@code add "/a"} with a value containing {@code b.c}).</li>
     *   <li><b>Move source</b> — for {@code move}, the {@code "from"} field is
     *       evaluated with the same rules as the {@code path}.</li>
     * </ul>
     *
     * <p>{@code test} ops are excluded: they don't change state.</p>
     *
     * @param patch     a JSON patch array
     * @param pointer   exact RFC 6901 path of the field
     * @return {@code true} if any non-test operation could change the field's value or type
     */
    public static boolean touches(JsonArray patch, String pointer) {
        for (JsonElement opElem : patch) {
            JsonObject op = opElem.getAsJsonObject();
            String operation = op.get("op").getAsString();
            // test ops never change the document, so they cannot touch a field.
            if ("test".equals(operation)) continue;
            if (pathTouches(op.get("path").getAsString(), pointer)) return true;
            if ("move".equals(operation)
                    && op.has("from")
                    && pathTouches(op.get("from").getAsString(), pointer)) return true;
        }
        return false;
    }

    /**
     * Returns {@code true} if any of the given pointers is {@linkplain #touches touched} by the patch.
     */
    public static boolean touchesAny(JsonArray patch, String... pointers) {
        for (String pointer : pointers) {
            if (touches(patch, pointer)) return true;
        }
        return false;
    }

    private static boolean pathTouches(String opPath, String pointer) {
        // The added "/" keeps sibling prefixes apart: "/foo" touches "/foo/bar" but not "/foobar",
        // and op path "/a" touches pointer "/a/b/c".
        return opPath.equals(pointer)
                || opPath.startsWith(pointer + "/")
                || pointer.startsWith(opPath + "/");
    }

    // --- JSON Patch helpers ---

    /**
     * Adds a value at the given JSON Pointer path. Supports {@code -} for array append.
     */
    public static JsonElement jsonPatchAdd(JsonElement doc, String path, JsonElement value) throws IOException {
        // The whole document is replaced by value, so callers must use the returned element.
        if (path.isEmpty() || path.equals("/")) {
            return value;
        }
        String[] tokens = splitPointer(path);
        // Navigation stops at the parent, and the last token names the member or index to write.
        JsonElement parent = jsonPatchNavigate(doc, tokens, tokens.length - 1);
        String key = unescapePointerToken(tokens[tokens.length - 1]);

        if (parent.isJsonObject()) {
            // JsonObject.add overwrites an existing key, so add on an existing member replaces it.
            parent.getAsJsonObject().add(key, value);
        } else if (parent.isJsonArray()) {
            com.google.gson.JsonArray arr = parent.getAsJsonArray();
            if ("-".equals(key)) {
                arr.add(value);
            } else {
                // Here the index may equal the size: on size 3, index 3 appends.
                int idx = parseArrayIndexForAdd(key, arr.size());
                // The array grows by one and elements shift right from the end, so nothing is
                // overwritten. Inserting x at 1 in [a,b,c] goes [a,b,c,null] → [a,b,b,c] →
                // [a,x,b,c].
                arr.add(com.google.gson.JsonNull.INSTANCE); // grow
                for (int i = arr.size() - 1; i > idx; i--) {
                    arr.set(i, arr.get(i - 1));
                }
                arr.set(idx, value);
            }
        } else {
            throw new IOException("Cannot add to a non-container at path: " + path);
        }
        return doc;
    }

    /**
     * Removes the value at the given JSON Pointer path, returns the modified doc.
     */
    public static JsonElement jsonPatchRemove(JsonElement doc, String path) throws IOException {
        // Both "" and "/" are treated as the root here.
        if (path.isEmpty() || path.equals("/")) {
            throw new IOException("Cannot remove the root document");
        }
        String[] tokens = splitPointer(path);
        JsonElement parent = jsonPatchNavigate(doc, tokens, tokens.length - 1);
        String key = unescapePointerToken(tokens[tokens.length - 1]);

        if (parent.isJsonObject()) {
            if (parent.getAsJsonObject().has(key)) {
                parent.getAsJsonObject().remove(key);
            } else {
                throw new IOException("Path not found for remove: " + path);
            }
        } else if (parent.isJsonArray()) {
            com.google.gson.JsonArray arr = parent.getAsJsonArray();
            int idx = parseArrayIndex(key, arr.size());
            // Later elements shift left, so indices that later ops compute against the old array
            // move down by one.
            arr.remove(idx);
        } else {
            throw new IOException("Cannot remove from a non-container at path: " + path);
        }
        return doc;
    }

    /**
     * Gets the value at the given JSON Pointer path.
     */
    public static JsonElement jsonPatchGet(JsonElement doc, String path) throws IOException {
        // An empty pointer refers to the whole document.
        if (path.isEmpty()) {
            return doc;
        }
        String[] tokens = splitPointer(path);
        JsonElement current = doc;
        for (String raw : tokens) {
            String key = unescapePointerToken(raw);
            if (current.isJsonObject()) {
                com.google.gson.JsonObject obj = current.getAsJsonObject();
                if (obj.has(key)) {
                    current = obj.get(key);
                } else {
                    throw new IOException("Path not found: " + path + " (missing key \"" + key + "\")");
                }
            } else if (current.isJsonArray()) {
                com.google.gson.JsonArray arr = current.getAsJsonArray();
                int idx = parseArrayIndex(key, arr.size());
                current = arr.get(idx);
            } else {
                throw new IOException("Cannot traverse into a non-container at path: " + path);
            }
        }
        return current;
    }

    /**
     * Navigates the document through the first {@code depth} tokens, returning the element reached.
     */
    public static JsonElement jsonPatchNavigate(JsonElement doc, String[] tokens, int depth) throws IOException {
        JsonElement current = doc;
        for (int i = 0; i < depth; i++) {
            String key = unescapePointerToken(tokens[i]);
            if (current.isJsonObject()) {
                com.google.gson.JsonObject obj = current.getAsJsonObject();
                if (obj.has(key)) {
                    current = obj.get(key);
                } else {
                    throw new IOException("Path not found (missing key \"" + key + "\")");
                }
            } else if (current.isJsonArray()) {
                int idx = parseArrayIndex(key, current.getAsJsonArray().size());
                current = current.getAsJsonArray().get(idx);
            } else {
                throw new IOException("Cannot traverse into a non-container at token \"" + key + "\"");
            }
        }
        return current;
    }

    /**
     * Splits a JSON Pointer ("/foo/bar/0") into its reference tokens.
     */
    public static String[] splitPointer(String pointer) throws IOException {
        // Callers handle the empty root pointer before calling this.
        if (!pointer.startsWith("/")) {
            throw new IOException("Invalid JSON Pointer (must start with '/'): " + pointer);
        }
        // Use split with -1 to keep trailing empty strings (e.g. "/a/" -> ["a", ""])
        String body = pointer.substring(1);
        // The limit of -1 also keeps empty middle tokens: "/a//b" gives ["a","","b"].
        String[] parts = body.split("/", -1);
        return parts;
    }

    /**
     * Unescapes a JSON Pointer token: ~1 -> /, ~0 -> ~
     */
    public static String unescapePointerToken(String token) {
        // ~1 is replaced first so that "~01" becomes "~1" and not "/".
        return token.replace("~1", "/").replace("~0", "~");
    }

    /**
     * Parses an array index token; {@code -} maps to the array size.
     */
    public static int parseArrayIndex(String token, int arraySize) throws IOException {
        // The size returned for "-" is out of range for reads and removals.
        if ("-".equals(token)) {
            return arraySize; // append position
        }
        try {
            int idx = Integer.parseInt(token);
            // The valid range is 0 to size-1. Leading zeros are accepted, so "01" reads as 1.
            if (idx < 0 || idx >= arraySize) {
                throw new IOException("Array index out of bounds: " + idx + " (size " + arraySize + ")");
            }
            return idx;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid array index: " + token);
        }
    }

    /**
     * Parses an array index for add operations (allows arraySize for append).
     */
    public static int parseArrayIndexForAdd(String token, int arraySize) throws IOException {
        if ("-".equals(token)) {
            return arraySize; // append position
        }
        try {
            int idx = Integer.parseInt(token);
            // Unlike parseArrayIndex, this accepts the size itself as an append position.
            if (idx < 0 || idx > arraySize) {
                throw new IOException("Array index out of bounds: " + idx + " (size " + arraySize + ")");
            }
            return idx;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid array index: " + token);
        }
    }

    private static JsonElement getAsJsonElement(Object objectToPatch) {
        return JsonParser.parseString(JSON.prettyUnescapeHtml(objectToPatch));
    }


    /**
     * Walks the patched JSON document against the tree of (optionally {@code @SerializedName}-annotated)
     * fields reachable from {@code rootType} and throws if it contains any field that
     * Gson would silently drop during {@link JSON#parse}.
     *
     * <p>Catches typos like {@code "configIds"} when the model expects {@code "configIDs"},
     * which Gson would otherwise deserialize as an absent field and substitute a default,
     * silently changing semantics.</p>
     */
    public static void validateNoUnknownFields(JsonElement root, Type rootType, String fieldPath) {
        validateNoUnknownFields(root, rootType, fieldPath, Map.of());
    }

    private static void validateNoUnknownFields(JsonElement value,
                                                Type type,
                                                String fieldPath,
                                                Map<TypeVariable<?>, Type> typeVars) {
        // A JSON null is always accepted, whatever the declared type.
        if (value == null || value.isJsonNull()) return;
        if (type instanceof TypeVariable<?> tv) {
            Type bound = typeVars.get(tv);
            // A type variable that cannot be resolved disables the check below this point.
            if (bound == null) return;
            type = bound;
        }
        if (value.isJsonArray()) {
            Type elemType = collectionElementType(type, typeVars);
            // An array whose declared type is neither a one-argument Collection nor a Java array
            // is not checked.
            if (elemType == null) return;
            Class<?> elemClass = rawClass(elemType);
            // Type variables are rebuilt from the element class, because the caller's bindings
            // belong to the enclosing class.
            Map<TypeVariable<?>, Type> elemVars = buildTypeVars(elemClass);
            int i = 0;
            for (JsonElement child : value.getAsJsonArray()) {
                validateNoUnknownFields(child, elemType, fieldPath + "[" + (i++) + "]", elemVars);
            }
            return;
        }
        Class<?> clazz = rawClass(type);
        if (clazz == null || shouldSkip(clazz)) return;
        // A non-object value in a class-typed position is left for JSON.parse to handle.
        if (!value.isJsonObject()) return;

        Map<TypeVariable<?>, Type> vars = buildTypeVars(clazz);
        Map<String, Field> fields = declaredFields(clazz);
        for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
            // Keys are matched exactly, including case, against declared or @SerializedName names;
            // @SerializedName alternate names are not in the map and are rejected.
            Field field = fields.get(e.getKey());
            if (field == null) {
                String loc = fieldPath.isEmpty() ? "" : " at '" + fieldPath + "'";
                throw new CobuildToolValidationException(
                        "Unknown field \"" + e.getKey() + "\"" + loc + " in " + clazz.getSimpleName()
                                + ". Known fields: " + String.join(", ", fields.keySet()));
            }
            // Nested locations are reported as "a.b[2].c".
            validateNoUnknownFields(e.getValue(), field.getGenericType(),
                    fieldPath.isEmpty() ? e.getKey() : fieldPath + "." + e.getKey(), vars);
        }
    }

    /**
     * Walks the superclass chain and binds each generic superclass's parameters to its actual
     * arguments. putIfAbsent keeps the binding closest to clazz, and arguments that are themselves
     * type variables are not resolved further.
     */
    private static Map<TypeVariable<?>, Type> buildTypeVars(Class<?> clazz) {
        if (clazz == null) return Map.of();
        Map<TypeVariable<?>, Type> m = new LinkedHashMap<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            if (!(c.getGenericSuperclass() instanceof ParameterizedType pt)) continue;
            TypeVariable<?>[] params = ((Class<?>) pt.getRawType()).getTypeParameters();
            Type[] args = pt.getActualTypeArguments();
            for (int i = 0; i < params.length; i++) {
                m.putIfAbsent(params[i], args[i]);
            }
        }
        return m;
    }

    /**
     * These types have no fixed field set that can be read from the declared class: adapters,
     * maps, raw JSON, scalars, and interfaces or abstract classes whose runtime type is unknown.
     */
    private static boolean shouldSkip(Class<?> clazz) {
        return clazz.isAnnotationPresent(JsonAdapter.class)
                || Map.class.isAssignableFrom(clazz)
                || JsonElement.class.isAssignableFrom(clazz)
                || clazz == Object.class
                || clazz.isPrimitive()
                || clazz.isEnum()
                || Number.class.isAssignableFrom(clazz)
                || clazz == String.class
                || clazz == Boolean.class
                || clazz.isInterface()
                || Modifier.isAbstract(clazz.getModifiers());
    }

    private static Map<String, Field> declaredFields(Class<?> clazz) {
        Map<String, Field> out = new LinkedHashMap<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static and transient fields are left out to match what Gson serializes by
                // default.
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (Modifier.isTransient(f.getModifiers())) continue;
                SerializedName sn = f.getAnnotation(SerializedName.class);
                String name = sn != null ? sn.value() : f.getName();
                // When a subclass field and a superclass field share a name, the subclass field
                // wins.
                out.putIfAbsent(name, f);
            }
        }
        return out;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> c) return c;
        // Wildcards and generic array types give null, which skips the check.
        if (type instanceof ParameterizedType pt) return rawClass(pt.getRawType());
        return null;
    }

    private static Type collectionElementType(Type type, Map<TypeVariable<?>, Type> typeVars) {
        if (type instanceof ParameterizedType pt) {
            Class<?> raw = rawClass(pt.getRawType());
            if (raw != null && Collection.class.isAssignableFrom(raw)) {
                Type[] args = pt.getActualTypeArguments();
                if (args.length != 1) return null;
                Type a = args[0];
                // An unbound element variable becomes null, which skips checking the elements.
                if (a instanceof TypeVariable<?>) {
                    a = typeVars.get((TypeVariable<?>) a);
                }
                return a;
            }
        }
        if (type instanceof Class<?> c && c.isArray()) {
            return c.getComponentType();
        }
        return null;
    }
}
