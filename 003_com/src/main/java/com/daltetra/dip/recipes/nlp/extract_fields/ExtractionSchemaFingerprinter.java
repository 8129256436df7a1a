/*
 * Computes a versioned SHA-256 fingerprint of an extraction schema so that the order of items
 * inside any JSON array does not change the result. The schema text is first parsed into a
 * JsonObject. Every array, at any depth, is then rebuilt in sorted order. The sorted tree is
 * serialized with JSON.stableJsonForHash, hashed as UTF-8 bytes, and the version prefix is added
 * in front of the hex digest.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

final class ExtractionSchemaFingerprinter {

  static final String WHOLE_SCHEMA_METADATA_KEY = "extract_fields.schema_hash.v1";
  /**
   * Prepended to the hex digest, so each result reads "v1:" followed by 64 lowercase hex
   * characters.
   */
  private static final String SCHEMA_HASH_VERSION = "v1:";

  private ExtractionSchemaFingerprinter() {
  }

  static String computeWholeSchemaFingerprint(String extractionSchema) {
    JsonObject parsedSchema = ExtractFieldsRecipeSchemaComputer.toJsonObject(extractionSchema, true, true);
    return fingerprint(SCHEMA_HASH_VERSION, parsedSchema);
  }

  private static String fingerprint(String version, JsonElement schema) {
    // Sorting arrays before serializing makes ["b","a"] and ["a","b"] hash the same.
    String canonicalSchema = JSON.stableJsonForHash(sortArraysRecursively(schema));
    return version + DigestUtils.sha256Hex(canonicalSchema.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Nulls and primitives are returned as they are. Objects are rebuilt key by key, and anything
   * else is handled as an array. New containers are built each time, so the input tree is not
   * modified.
   */
  private static JsonElement sortArraysRecursively(JsonElement element) {
    if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
      return element;
    }
    if (element.isJsonObject()) {
      JsonObject sortedArraysObject = new JsonObject();
      for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
        sortedArraysObject.add(entry.getKey(), sortArraysRecursively(entry.getValue()));
      }
      return sortedArraysObject;
    }
    JsonArray sortedArray = new JsonArray();
    List<JsonElement> sortedItems = new ArrayList<>(element.getAsJsonArray().size());
    for (JsonElement item : element.getAsJsonArray()) {
      sortedItems.add(sortArraysRecursively(item));
    }
    // Items are compared by their serialized text, so the order is lexicographic: the number 10
    // sorts before 9 because "1" < "9". Nested arrays have already been sorted before they are
    // compared.
    sortedItems.sort(Comparator.comparing(JSON::stableJsonForHash));
    sortedItems.forEach(sortedArray::add);
    return sortedArray;
  }
}
