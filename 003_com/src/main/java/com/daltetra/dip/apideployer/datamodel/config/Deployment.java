/*
 * Deployment is the abstract base for what is installed on one deployment infra. When the class is
 * initialized, its static block registers a JSON adapter that reads the "type" field and builds a
 * StaticDeployment or K8SDeployment from the same JSON. The public fields cover the link to a
 * published service and an infra, generation mapping, tags, API authentication, per-endpoint
 * config overrides and the tags it was created and last changed with.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/*
 * A deployment represents the objects that are currently installed on a given deployinfra
 */
public abstract class Deployment {
	
	static {
		JSON.registerAdapter(Deployment.class, new JSON.Adapter<Deployment>() {

			@Override
			public Deployment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
				JsonObject jsonObj = json.getAsJsonObject();
				// If "type" is absent, get returns null and getAsString fails before either branch
				// is tried; any value other than STATIC or K8S is rejected.
				if ("STATIC".equals(jsonObj.get("type").getAsString())) {
					return context.deserialize(json, StaticDeployment.class);
				} else if ("K8S".equals(jsonObj.get("type").getAsString())) {
					return context.deserialize(json, K8SDeployment.class);
				} else {
					throw new IllegalArgumentException("Invalid deployment type " + jsonObj.get("type"));
				}
					
			}

			@Override
			public JsonElement serialize(Deployment src, Type typeOfSrc, JsonSerializationContext context) {
				// Serialization goes through the context, which Gson drives by the object's
				// runtime class, so subclass fields are written too.
				return context.serialize(src);
			}
			
		});
	}
	
	@JSON.FileTransient
	public String id;
	
	public boolean enabled;
	public DeploymentType type;
	
	public String publishedServiceId;
	public String infraId;
	
	public String deployedServiceId;
	
	public GenerationsMapping generationsMapping;

	public Set<String> tags = new HashSet<>();
	
	public static class APIAuthSettings {
		public static enum DeployedAuthenticationMode {
			INHERIT_DEV, PUBLIC, API_KEYS
		}
		
		/**
		 * A new deployment inherits dev authentication until a mode is set.
		 */
		public DeployedAuthenticationMode authMode = DeployedAuthenticationMode.INHERIT_DEV;
		public List<QueryAPIKey> apiKeys = new ArrayList<>();
		
		public String getHash() {
			// The MD5 of the JSON form changes whenever the mode or any key changes, so equal
			// hashes mean equal serialized settings.
			return DigestUtils.md5Hex(JSON.json(this));
		}
	}
	
	public APIAuthSettings auth = new APIAuthSettings();
	
	public static class OverrideEndpointServerSideConfig {
		public String endpointId;
		public EndpointServerSideConfig config;
	}
	public List<OverrideEndpointServerSideConfig> endpointsServerSideConfigs = new ArrayList<>();
	
	
	
	/* Created with which tag ? */
	public VersionTag creationTag;
	/* Last modified with which tag ? */
	public VersionTag versionTag;
	
	
	public static enum DeploymentType {
		STATIC, K8S
	}
}
