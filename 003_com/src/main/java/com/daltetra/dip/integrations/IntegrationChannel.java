/*
 * Holds one integration channel's type, id, configuration parameters and permission list, and
 * registers a Gson adapter with JSON that reads and writes it. The adapter finds the concrete
 * configuration class by looking up the channel's type in IntegrationChannelsRegistry. So type
 * must be read before configuration is deserialized, and must be set before a channel with a
 * configuration is serialized.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.security.IntegrationChannelPermissionsService.IntegrationChannelPermissionItem;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class IntegrationChannel {
	public String type;
	public String id;
	public IntegrationChannelParams configuration;
	/**
	 * Who may use the channel; see IntegrationChannelPermissionsService.
	 */
	public List<IntegrationChannelPermissionItem> permissions = new ArrayList<>();

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public IntegrationChannelParams getConfiguration() {
		return configuration;
	}

	/**
	 * A configuration of another class makes cast throw ClassCastException; a null configuration
	 * returns null.
	 */
	public <T extends IntegrationChannelParams> T getConfigurationAs(Class<T> clazz) {
		return clazz.cast(configuration);
	}

	public IntegrationChannel withType(String type) {
		this.type = type;
		return this;
	}

	public IntegrationChannel withId(String id) {
		this.id = id;
		return this;
	}

	public IntegrationChannel withConfiguration(IntegrationChannelParams configuration) {
		this.configuration = configuration;
		return this;
	}

	public static void registerAdapter() {
		JSON.registerAdapter(IntegrationChannel.class, new JSON.Adapter<IntegrationChannel>() {

			@Override
			public IntegrationChannel deserialize(JsonElement json, Type type, JsonDeserializationContext ctx)
				throws JsonParseException {
				JsonObject jsonObj = json.getAsJsonObject();

				IntegrationChannel integrationChannel = new IntegrationChannel();
				// "type" is required: if the key is absent, get returns null and getAsString
				// throws NullPointerException. It must also be set here before the configuration
				// lookup below.
				integrationChannel = integrationChannel.withType(jsonObj.get("type").getAsString());

				JsonElement jsonId = jsonObj.get("id");
				if(jsonId != null) {
					integrationChannel = integrationChannel.withId(jsonId.getAsString());
				}

				JsonElement jsonPermissions = jsonObj.get("permissions");
				if (jsonPermissions != null) {
					// When "permissions" is absent, the field keeps its empty list rather than
					// becoming null.
					integrationChannel.permissions = ctx.deserialize(jsonPermissions, new TypeToken<List<IntegrationChannelPermissionItem>>() {}.getType());
				}

				JsonElement jsonParams = jsonObj.get("configuration");
				if (jsonParams != null) {
					// Deserializing into the registered params class yields the concrete subclass,
					// so getConfigurationAs can later cast it.
					integrationChannel = integrationChannel.withConfiguration(ctx.deserialize(jsonParams, IntegrationChannelsRegistry.getMeta(integrationChannel.type).paramsClass()));
				}
				return integrationChannel;
			}

			@Override
			public JsonElement serialize(IntegrationChannel integrationChannel, Type type, JsonSerializationContext ctx) {
				JsonObject jsonObj = new JsonObject();
				// A null id is written as a JSON null instead of being omitted.
				jsonObj.addProperty("id", integrationChannel.id);
				jsonObj.addProperty("type", integrationChannel.getType());
				jsonObj.add("permissions", ctx.serialize(integrationChannel.permissions));
				if (integrationChannel.getConfiguration() != null) {
					// Passing the registered class as the type makes Gson write that class's
					// fields, not only those of IntegrationChannelParams.
					jsonObj.add("configuration", ctx.serialize(integrationChannel.getConfiguration(), IntegrationChannelsRegistry.getMeta(integrationChannel.type).paramsClass()));
				}
				return jsonObj;
			}
		});
	}
}
