/*
 * DeploymentInfra is the abstract base for a deployment target. It registers a JSON adapter, when
 * the class is initialized, that chooses StaticDeploymentInfra or K8SDeploymentInfra from the
 * "type" field. Its fields hold access rights by group, the stage, the Carbon API settings and the
 * tags it was created and last changed with.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class DeploymentInfra {
	
	static {
		JSON.registerAdapter(DeploymentInfra.class, new JSON.Adapter<DeploymentInfra>() {

			@Override
			public DeploymentInfra deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
				
				JsonObject jsonObj = json.getAsJsonObject();
				// A missing "type" yields null here and fails before any branch; an unknown value
				// raises IllegalArgumentException.
				if ("STATIC".equals(jsonObj.get("type").getAsString())) {
					return context.deserialize(json, StaticDeploymentInfra.class);
				} else if ("K8S".equals(jsonObj.get("type").getAsString())) {
					return context.deserialize(json, K8SDeploymentInfra.class);
				} else {
					throw new IllegalArgumentException("Invalid deployment infra type " + jsonObj.get("type"));
				}
					
			}

			@Override
			public JsonElement serialize(DeploymentInfra src, Type typeOfSrc, JsonSerializationContext context) {
				return context.serialize(src);
			}

		});
	}
	
	@JSON.FileTransient
	public String id;
	
	/**
	 * Grants one group its read, deploy and admin flags; all three default to false.
	 */
	public static class PermissionItem {
		public String group;
		
		public boolean read;
		public boolean deploy;
		public boolean admin;
	}
	public List<PermissionItem> permissions = new ArrayList<>();	
	
	public DeploymentInfraType type;
	
	public String stage;
	
	public static class CarbonAPISettings {
		public String carbonAPIURL;
	}
	/**
	 * Initialized so the settings are non-null on a new object, though carbonAPIURL starts null.
	 */
	public CarbonAPISettings carbonAPISettings = new CarbonAPISettings();
	
	public VersionTag creationTag; 
	public VersionTag versionTag;
	
	public static enum DeploymentInfraType { STATIC, K8S }

}
