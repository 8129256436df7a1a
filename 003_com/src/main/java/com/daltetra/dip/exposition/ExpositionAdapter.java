/*
 * Gson adapter that reads and writes Exposition as an object with "type" and "params". It picks
 * the concrete params class from a static type map that ExpositionRegistry.register fills. A type
 * missing from that map makes deserialization fail, so a type must be registered before its JSON
 * is read.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum ExpositionAdapter implements JSON.Adapter<Exposition> {

	INSTANCE;

	/**
	 * Wrapped with Collections.synchronizedMap, so each put and get is synchronized. Registering a
	 * type again replaces its class.
	 */
	private static final Map<String, Class<? extends ExpositionParams>> expositionParamsMap = Collections.synchronizedMap(new HashMap<>());

	public static void registerType(String type, Class<? extends ExpositionParams> clazz) {
		expositionParamsMap.put(type, clazz);
	}

	static DKULogger logger = DKULogger.getLogger("dku.webapps.serialization");

	@Override
	public Exposition deserialize(JsonElement jsonEl, Type type, JsonDeserializationContext ctx) {
		Exposition exposition = new Exposition();
		JsonObject jsonObj = jsonEl.getAsJsonObject();

		if (has(jsonObj, "type")) {
			exposition.type = jsonObj.get("type").getAsString();
		} else {
			// A missing or JSON-null type defaults to the local process exposition type.
			exposition.type = LocalProcessExposition.META.getType();
		}
		Class<? extends ExpositionParams> clazz = expositionParamsMap.get(exposition.type);
		if (clazz == null) {
			throw new JsonParseException("Web app exposition type " + exposition.type + " is unknown");
		}
		if (has(jsonObj, "params")) {
			exposition.params = (ExpositionParams) ctx.deserialize(jsonObj.get("params"), clazz);
		} else {
			// Absent params get a default instance. If creating it fails, the error is only
			// logged, and the null check below then rejects the exposition.
			try {
				exposition.params = clazz.newInstance();
			} catch (Exception e) {
				logger.info("Failed to instanciate webapp params", e);
			}
		}
		if (exposition.params == null) {
			throw new JsonParseException("Web params are required");
		}
		return exposition;
	}

	@Override
	public JsonElement serialize(Exposition webApp, Type type, JsonSerializationContext ctx) {
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("type", webApp.type);
		// Null params are left out of the output, while type is always written, as JSON null when
		// unset.
		if (webApp.params != null) {
			jsonObj.add("params", ctx.serialize(webApp.params));
		}
		return jsonObj;
	}

	/**
	 * Treats an explicit JSON null the same as an absent field.
	 */
	public boolean has(JsonObject jsonObj, String field) {
		return jsonObj.has(field) && !jsonObj.get(field).isJsonNull();
	}
}
