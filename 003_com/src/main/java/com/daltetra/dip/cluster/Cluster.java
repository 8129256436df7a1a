/*
 * Holds one cluster's definition: its id, name, type, architecture, type-specific params, run
 * state, free-form data, ownership with group permissions, origin, and per-component settings with
 * their override masks. Registering the Gson adapter makes parsing start from a default Cluster
 * and replace only fields whose keys are present and non-null, so absent keys keep the field
 * initialisers below. The type read from JSON picks, through ClusterRegistry, the class that
 * params are parsed into, so that type's meta must be registered before such JSON is read.
 * encryptFields hands the same encryption service to each of the five settings objects in turn.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Cluster {

	@JSON.FileTransient
	public String id;
	
	/**
	 * Kept when JSON has no architecture key, because the adapter starts from a fresh Cluster.
	 */
	public ClusterArchitecture architecture = ClusterArchitecture.HADOOP;

	public String type;

	public static enum ClusterState {
		NONE,
		STARTING,
		RUNNING,
		STOPPING;
	}
	
	public String name;
	
	public ClusterParams params;
	
	/**
	 * Starts at NONE; the adapter replaces it only when a state key is present.
	 */
	public ClusterState state = ClusterState.NONE;
	
	public JsonObject data;
	
    public String owner;
    public boolean usableByAll;
    /**
     * One group's rights on this cluster: use, manage users, update.
     */
    public static class PermissionItem {
        public String group;
        public boolean use;
        public boolean manageUsers;
        public boolean update;
        public PermissionItem() {
        }
    	/**
    	 * Copies all four fields; they are a String and booleans, so the copy shares no mutable
    	 * state with key.
    	 */
    	public PermissionItem(PermissionItem key) {
    	    group = key.group;
    	    update = key.update;
    	    use = key.use;
    	    manageUsers = key.manageUsers;
    	}
    	
    	public PermissionItem deepCopy() {
    		return new PermissionItem(this);
    	}
    	/**
    	 * Compares only the three flags and ignores group, so items for different groups can
    	 * match.
    	 */
    	public boolean hasSamePrivilegesAs(PermissionItem other) {
    	    return other.use == use && other.manageUsers == manageUsers && other.update == update;
    	}
    }
    public List<PermissionItem> permissions = new ArrayList<PermissionItem>();
	
    public enum ClusterOriginType {
        MANUAL, SCENARIO;
    }
    /**
     * Which fields are filled depends on type: MANUAL fills only identifier, SCENARIO fills the
     * four scenario fields.
     */
    public static class ClusterOrigin {
        public ClusterOriginType type;

        // manual
        public String identifier;
        
        // scenario
        public String scenarioProjectKey;
        public String scenarioId;
        public String scenarioRunId;
        public boolean ownedByScenario;
        
        /**
         * Records who created the cluster by hand, using the caller's identifier from ctx.
         */
        public static ClusterOrigin makeManual(AuthCtx ctx) {
            ClusterOrigin origin = new ClusterOrigin();
            origin.type = ClusterOriginType.MANUAL;
            origin.identifier = ctx.getIdentifier();
            return origin;
        }
        
        /**
         * Links the cluster to the scenario's project key, scenario id and run id; ownedByScenario
         * is stored as given.
         */
        public static ClusterOrigin makeScenarioRun(ScenarioRun scenarioRun, boolean ownedByScenario) {
            ClusterOrigin origin = new ClusterOrigin();
            origin.type = ClusterOriginType.SCENARIO;
            origin.scenarioProjectKey = scenarioRun.getScenario().getProjectKey();
            origin.scenarioId = scenarioRun.getScenario().getId();
            origin.scenarioRunId = scenarioRun.getRunId();
            origin.ownedByScenario = ownedByScenario;
            return origin;
        }
    }
    public ClusterOrigin origin;
    
    public HadoopOverrideMask overrideHadoopSettings = new HadoopOverrideMask();
    public HiveOverrideMask overrideHiveSettings = new HiveOverrideMask();
    public ImpalaOverrideMask overrideImpalaSettings = new ImpalaOverrideMask();
    public SparkOverrideMask overrideSparkSettings = new SparkOverrideMask();
    public ContainerOverrideMask overrideContainerSettings = new ContainerOverrideMask();

    public HadoopSettings hadoopSettings = new HadoopSettings();
    public HiveSettings hiveSettings = new HiveSettings();
    public ImpalaSettings impalaSettings = new ImpalaSettings();
    public SparkSettings sparkSettings = new SparkSettings();
	public ContainerSettings containerSettings = new ContainerSettings();
	
	public static enum ClusterArchitecture {
	    HADOOP, KUBERNETES;
	}
	
	public Cluster() {
	}
	
	/**
	 * Copies each field reference, so params, data, permissions, origin and every settings and
	 * mask object are shared with source, and changing them through either Cluster shows in both.
	 */
	public Cluster(Cluster source) {
		this.id = source.id;
		this.type = source.type;
		this.name = source.name;
		this.architecture = source.architecture;
		this.params = source.params;
		this.state = source.state;
		this.data = source.data;
		this.owner = source.owner;
		this.usableByAll = source.usableByAll;
		this.permissions = source.permissions;
		this.origin = source.origin;
		this.overrideHadoopSettings = source.overrideHadoopSettings;
		this.overrideHiveSettings = source.overrideHiveSettings;
		this.overrideImpalaSettings = source.overrideImpalaSettings;
		this.overrideSparkSettings = source.overrideSparkSettings;
		this.overrideContainerSettings = source.overrideContainerSettings;
		this.hadoopSettings = source.hadoopSettings;
		this.hiveSettings = source.hiveSettings;
		this.impalaSettings = source.impalaSettings;
		this.sparkSettings = source.sparkSettings;
		this.containerSettings = source.containerSettings;
	}
	
	/**
	 * Fails with ClassCastException when params is not of clazz; a null params returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ClusterParams> T getParamsAs(Class<T> clazz) {
		return clazz.cast(params);
	}
	
	
	/**
	 * Settings are encrypted in place; containerSettings gets no AuthCtx, unlike the other four.
	 */
	public void encryptFields(AuthCtx ctx, PasswordEncryptionService cryptoSvc) {
		hadoopSettings.encryptFields(ctx, cryptoSvc);
		hiveSettings.encryptFields(ctx, cryptoSvc);
		impalaSettings.encryptFields(ctx, cryptoSvc);
		sparkSettings.encryptFields(ctx, cryptoSvc);
		containerSettings.encryptFields(cryptoSvc);
	}
	
	
	
	
	/**
	 * Must run before Cluster JSON is parsed through JSON, or Gson's default field mapping is used
	 * instead of the logic below.
	 */
	public static void registerAdapter() {
		JSON.registerAdapter(Cluster.class, new JsonDeserializer<Cluster>() {
			@Override
			public Cluster deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				// Throws if the element is not a JSON object, such as an array or a bare value.
				JsonObject jsonObj = json.getAsJsonObject();
				Cluster cluster = new Cluster();
				
				JsonElement jsonId = jsonObj.get("id");
			    if (jsonId != null && !jsonId.isJsonNull()) {
			    	cluster.id = jsonId.getAsString();
			    }
			    
			    JsonElement jsonName = jsonObj.get("name");
			    if (jsonName != null && !jsonName.isJsonNull()) {
			    	cluster.name = jsonName.getAsString();
			    }
			    
			    JsonElement jsonArchitecture = jsonObj.get("architecture");
			    if (jsonArchitecture != null && !jsonArchitecture.isJsonNull()) {
			    	cluster.architecture = context.deserialize(jsonArchitecture, ClusterArchitecture.class);
			    }
			    
			    JsonElement jsonOwner = jsonObj.get("owner");
			    if (jsonOwner != null && !jsonOwner.isJsonNull()) {
			    	cluster.owner = jsonOwner.getAsString();
			    }
			    
			    JsonElement jsonUsableByAll = jsonObj.get("usableByAll");
			    if (jsonUsableByAll != null && !jsonUsableByAll.isJsonNull()) {
			    	cluster.usableByAll = jsonUsableByAll.getAsBoolean();
			    }
			    
			    JsonElement jsonPermissions = jsonObj.get("permissions");
			    if (jsonPermissions != null && !jsonPermissions.isJsonNull()) {
			    	// A TypeToken is needed here because the element type of a List is erased at
			    	// runtime.
			    	cluster.permissions = context.deserialize(jsonPermissions, new TypeToken<List<PermissionItem>>(){}.getType());
			    }
			    
			    JsonElement jsonOrigin = jsonObj.get("origin");
			    if (jsonOrigin != null && !jsonOrigin.isJsonNull()) {
			        cluster.origin = context.deserialize(jsonOrigin, new TypeToken<ClusterOrigin>(){}.getType());
			    }
			    
			    
			    JsonElement jsonOverrideHadoopSettings = jsonObj.get("overrideHadoopSettings");
			    if (jsonOverrideHadoopSettings != null && !jsonOverrideHadoopSettings.isJsonNull()) {
			    	cluster.overrideHadoopSettings = context.deserialize(jsonOverrideHadoopSettings, new TypeToken<HadoopOverrideMask>(){}.getType());
			    }
			    JsonElement jsonOverrideHiveSettings = jsonObj.get("overrideHiveSettings");
			    if (jsonOverrideHiveSettings != null && !jsonOverrideHiveSettings.isJsonNull()) {
			    	cluster.overrideHiveSettings = context.deserialize(jsonOverrideHiveSettings, new TypeToken<HiveOverrideMask>(){}.getType());
			    }
			    JsonElement jsonOverrideImpalaSettings = jsonObj.get("overrideImpalaSettings");
			    if (jsonOverrideImpalaSettings != null && !jsonOverrideImpalaSettings.isJsonNull()) {
			    	cluster.overrideImpalaSettings = context.deserialize(jsonOverrideImpalaSettings, new TypeToken<ImpalaOverrideMask>(){}.getType());
			    }
			    JsonElement jsonOverrideSparkSettings = jsonObj.get("overrideSparkSettings");
			    if (jsonOverrideSparkSettings != null && !jsonOverrideSparkSettings.isJsonNull()) {
			    	cluster.overrideSparkSettings = context.deserialize(jsonOverrideSparkSettings, new TypeToken<SparkOverrideMask>(){}.getType());
			    }
			    JsonElement jsonOverrideContainerSettings = jsonObj.get("overrideContainerSettings");
			    if (jsonOverrideContainerSettings != null && !jsonOverrideContainerSettings.isJsonNull()) {
			       cluster.overrideContainerSettings = context.deserialize(jsonOverrideContainerSettings, new TypeToken<ContainerOverrideMask>(){}.getType());
			    }
			    
			    JsonElement jsonHadoopSettings = jsonObj.get("hadoopSettings");
			    if (jsonHadoopSettings != null && !jsonHadoopSettings.isJsonNull()) {
			    	cluster.hadoopSettings = context.deserialize(jsonHadoopSettings, new TypeToken<HadoopSettings>(){}.getType());
			    }
			    JsonElement jsonHiveSettings = jsonObj.get("hiveSettings");
			    if (jsonHiveSettings != null && !jsonHiveSettings.isJsonNull()) {
			    	cluster.hiveSettings = context.deserialize(jsonHiveSettings, new TypeToken<HiveSettings>(){}.getType());
			    }
			    JsonElement jsonImpalaSettings = jsonObj.get("impalaSettings");
			    if (jsonImpalaSettings != null && !jsonImpalaSettings.isJsonNull()) {
			    	cluster.impalaSettings = context.deserialize(jsonImpalaSettings, new TypeToken<ImpalaSettings>(){}.getType());
			    }
			    JsonElement jsonSparkSettings = jsonObj.get("sparkSettings");
			    if (jsonSparkSettings != null && !jsonSparkSettings.isJsonNull()) {
			    	cluster.sparkSettings = context.deserialize(jsonSparkSettings, new TypeToken<SparkSettings>(){}.getType());
			    }
			    JsonElement jsonContainerSettings = jsonObj.get("containerSettings");
			    if (jsonContainerSettings != null && !jsonContainerSettings.isJsonNull()) {
			    	cluster.containerSettings = context.deserialize(jsonContainerSettings, new TypeToken<ContainerSettings>(){}.getType());
			    }
			    
			    
			    JsonElement jsonState = jsonObj.get("state");
			    if (jsonState != null && !jsonState.isJsonNull()) {
			    	// Uses the enum name directly, so an unknown string such as "PAUSED" throws
			    	// IllegalArgumentException out of parsing.
			    	cluster.state = ClusterState.valueOf(jsonState.getAsString());
			    }
			    
			    JsonElement jsonData = jsonObj.get("data");
			    if (jsonData != null && !jsonData.isJsonNull()) {
			    	// Kept as the parsed JsonObject tree, with no conversion; a non-object value
			    	// throws.
			    	cluster.data = jsonData.getAsJsonObject();
			    }

			    // type has to be set before params, because getMeta below looks the meta up from
			    // cluster.type; a missing type becomes "manual", which then must be registered.
			    JsonElement jsonType = jsonObj.get("type");
			    if (jsonType != null && !jsonType.isJsonNull()) {
			    	cluster.type = jsonType.getAsString();
			    } else {
			    	cluster.type = "manual";
			    }
			    // The concrete params class comes from the registered meta for cluster.type; an
			    // unregistered type makes getMeta throw and the whole parse fails.
			    JsonElement jsonParams = jsonObj.get("params");
			    if (jsonParams != null) {
			       cluster.params = context.deserialize(jsonParams, ClusterRegistry.getMeta(cluster).paramsClass());
			    }
			    
				return cluster;
			}
		});
	}
}
