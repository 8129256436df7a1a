/*
 * Expands variable references in strings, string lists and serialized objects, using a
 * VariablesContext fetched from the Spring-managed VariablesService on every call. The context
 * comes from the project alone, or from the project plus an auth context. The object variants
 * round-trip through Gson. The object is serialized to JSON, and then either chosen top-level
 * string fields or, in the recursive variant, every string leaf is replaced by its expanded text.
 * The edited JSON is parsed back as the object's runtime class.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class VariablesUtils {
   
    public static String expand(String projectKey, String data) {
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProject(projectKey);
        return vc.expand(data);
    }

    /**
     * Same as the two-argument form, but the context comes from getForProjectAndUserLogin with the
     * given auth context.
     */
    public static String expand(String projectKey, String data, AuthCtx ctx) {
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProjectAndUserLogin(projectKey, ctx);
        return vc.expand(data);
    }

    public static void expandList(String projectKey, List<String> data) {
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProject(projectKey);

        // Replaces each element in place through the ListIterator, keeping size and order, so the
        // caller's list is changed and must support set.
        ListIterator<String> it = data.listIterator();
        while (it.hasNext()) {
            String str = it.next();
            it.set(vc.expand(str));
        }
    }

    public static void expandListAllowUnresolved(String projectKey, List<String> data) {
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProject(projectKey);

        ListIterator<String> it = data.listIterator();
        while (it.hasNext()) {
            String str = it.next();
            it.set(vc.expandAllowUnresolved(str));
        }
    }

    /**
     * Fields absent from the serialized JSON are skipped. Each listed field that is present is
     * read with getAsString, so it is expected to be a primitive value.
     */
    public static <T> T expandObjectFields(String projectKey, Object obj, String[] fields) {

        JsonObject jobj = JSON.toJsonObject(obj);

        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProject(projectKey);

        for (String field: fields) {
            if (jobj.get(field) != null) {
                jobj.addProperty(field, vc.expand(jobj.get(field).getAsString()));
            }
        }
        // T is taken from obj's runtime class, so a caller that binds T to an unrelated type gets
        // a ClassCastException at the call site.
        return JSON.parse( jobj.toString(), (Class<T>)obj.getClass() );
    }

    public static <T> T expandObjectFieldsAllowUnresolved(String projectKey, Object obj, String... fields) {

        JsonElement element = JSON.toJsonElement(obj);
        // Anything that does not serialize to a JSON object, such as null, a string or an array,
        // is rejected up front with IllegalArgumentException.
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("Serialized object must be a JsonObject");
        }
        JsonObject jobj = element.getAsJsonObject();

        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProject(projectKey);

        for (String field: fields) {
            if (jobj.get(field) != null) {
                jobj.addProperty(field, vc.expandAllowUnresolved(jobj.get(field).getAsString()));
            }
        }
        return JSON.parse( jobj.toString(), (Class<T>)obj.getClass() );
    }

    public static <T> T expandAllObjectFieldsAllowUnresolved(String projectKey, T obj) {
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        return expandAllObjectFieldsAllowUnresolved(vs.getForProject(projectKey), obj);
    }

    public static <T> T expandAllObjectFieldsAllowUnresolved(VariablesContext vc, T obj) {
        // When obj serializes to null or JSON null, the walk returns null, and so does this
        // method.
        JsonElement expanded = expandJsonStringsAllowUnresolved(vc, JSON.toJsonElement(obj));
        if (expanded != null) {
            return JSON.parse(expanded.toString(), (Class<T>)obj.getClass());
        } else {
            return null;
        }
    }

    /**
     * Builds a new tree rather than editing the input. String primitives go through
     * expandAllowUnresolved, arrays and objects are rebuilt child by child, and numbers and
     * booleans are returned as they are. Example: {"a":"s","n":[1,"t"]} gives "a" and the second
     * array item expanded, while 1 stays 1.
     */
    private static JsonElement expandJsonStringsAllowUnresolved(VariablesContext vc, JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(vc.expandAllowUnresolved(element.getAsString()));
        }

        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                // A JSON null child comes back as Java null, and Gson's add stores that as
                // JsonNull, so array lengths and object keys are preserved.
                array.add(expandJsonStringsAllowUnresolved(vc, item));
            }
            return array;
        }

        if (element.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.add(entry.getKey(), expandJsonStringsAllowUnresolved(vc, entry.getValue()));
            }
            return object;
        }

        return element;
    }
}
