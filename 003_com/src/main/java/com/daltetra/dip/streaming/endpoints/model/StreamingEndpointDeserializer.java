/*
 * Turns endpoint JSON into a StreamingEndpoint through Gson, using one enum instance that
 * registers itself with the JSON utility when the enum class is first initialized. Each endpoint
 * type must register its params class through registerType before an endpoint of that type is
 * read. deserialize copies the common fields that are present, then looks up the params class by
 * the "type" value and deserializes "params" into it. An unregistered type makes the whole
 * endpoint fail, even when no params are present.
 */
package com.daltetra.dip.streaming.endpoints.model;

import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum StreamingEndpointDeserializer implements JsonDeserializer<StreamingEndpoint> {
	INSTANCE;
	/**
	 * Maps each type string to its params class, with every put and get synchronized by the
	 * wrapper; registering a type again replaces the earlier class.
	 */
	private static final Map<String,Class<? extends StreamingEndpoint.StreamingEndpointParams>> paramsMap;

	static {
		// Enum constants are built before this static block runs, so INSTANCE is already set when
		// it is handed to the JSON registry.
		JSON.registerAdapter(StreamingEndpoint.class, INSTANCE);
		paramsMap = Collections.synchronizedMap(new HashMap<String,Class<? extends StreamingEndpoint.StreamingEndpointParams>>());
	}
	
	public static void registerType(String type, Class<? extends StreamingEndpoint.StreamingEndpointParams> paramsClass) {
		paramsMap.put(type, paramsClass);
	}
	
	@Override
	public StreamingEndpoint deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
		
		StreamingEndpoint ret = new StreamingEndpoint();
		JsonObject jsonObj = jsonElement.getAsJsonObject();
		
		if (jsonObj.has("projectKey")) {
			ret.projectKey = jsonObj.get("projectKey").getAsString();
		}
		// Unlike the other strings, id may be present as JSON null, and is then left unset.
		if (jsonObj.has("id") && ! jsonObj.get("id").isJsonNull()) {
			ret.id = jsonObj.get("id").getAsString();
		}
        // There is no presence check here, and the params lookup below depends on this value.
        ret.type = jsonObj.get("type").getAsString();
		
		if (jsonObj.has("schema")) {
			ret.schema = jsonDeserializationContext.deserialize(jsonObj.get("schema"), Schema.class);
		}

		if (jsonObj.has("tags")) {
			// A raw List is requested, so the elements get whatever types the context picks for
			// untyped JSON.
			ret.tags = jsonDeserializationContext.deserialize(jsonObj.get("tags"), List.class);
		}
		
		if (jsonObj.has("checklists")) {
			ret.checklists = jsonDeserializationContext.deserialize(jsonObj.get("checklists"), Checklists.class);
		}
		
		if (jsonObj.has("description")) {
			ret.description = jsonObj.get("description").getAsString();
		}

		if (jsonObj.has("shortDesc")) {
			ret.shortDesc = jsonObj.get("shortDesc").getAsString();
		}

		if (jsonObj.has("versionTag")) {
			ret.versionTag = jsonDeserializationContext.deserialize(jsonObj.get("versionTag"), VersionTag.class);
		}

		if (jsonObj.has("creationTag")) {
			ret.creationTag = jsonDeserializationContext.deserialize(jsonObj.get("creationTag"), VersionTag.class);
		}

		if (jsonObj.has("customFields")) {
			// Custom fields stay as the raw JsonObject, with no mapping to a typed class.
			ret.customFields = jsonObj.getAsJsonObject("customFields");
		}
		
		// The lookup runs only after the common fields are read; for example, type "sqs" with
		// nothing registered fails with "SE type sqs is unknown".
		Class<? extends StreamingEndpoint.StreamingEndpointParams> paramsClass = paramsMap.get(ret.type);
		if (paramsClass == null) {
			throw new JsonParseException("SE type "+ret.type+" is unknown");
		}
        JsonElement paramJson = jsonObj.get("params");
        // If "params" is absent, ret.params keeps whatever value the new StreamingEndpoint already
        // had.
        if (paramJson != null) {
        	ret.params = jsonDeserializationContext.deserialize(paramJson, paramsClass);
        }
        
		return ret;
	}
}
