/*
 * Models a configurable probe: a type name, an enabled flag, a compute-on-build mode, optional
 * metadata and a configuration whose class depends on the type. registerJsonAdapters fills the
 * static ProbeType registry and installs a Gson adapter for Probe. The adapter's deserializer
 * looks up the configuration class from the "type" field in that registry, so registration must
 * run before any Probe is parsed. Fields absent from the JSON keep their defaults, except
 * configuration, which gets a fresh empty instance.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class Probe {
	
	/**
	 * BOTH counts as both a partition and a whole-dataset computation, and NO counts as neither.
	 */
	public static enum ComputeMode {
		NO, PARTITION, WHOLE_DATASET, BOTH;

        public boolean includesALL() {
            return this == WHOLE_DATASET || this == BOTH;
        }

        public boolean includesPartition() {
            return this == PARTITION || this == BOTH;
        }
	}

	public final String type;

	/**
	 * Defaults are NO and disabled; the deserializer keeps them when the JSON omits these fields.
	 */
	public ComputeMode computeOnBuildMode = ComputeMode.NO;
	public boolean enabled = false;
	public ProbeMetadata meta;
	public ProbeConfiguration configuration;

	public Probe(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public ProbeMetadata getMeta() {
		return meta;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public ProbeConfiguration getConfiguration() {
		return configuration;
	}
	
	/**
	 * clazz.cast throws ClassCastException when the stored configuration is not a clazz instance;
	 * a null configuration comes back as null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ProbeConfiguration> T getConfigurationAs(Class<T> clazz) {
		return (T)clazz.cast(configuration);
	}

	public Probe withConfiguration(ProbeConfiguration configuration) {
		this.configuration = configuration;
		return this;
	}
	
	public Probe withMeta(ProbeMetadata meta) {
		this.meta = meta;
		return this;
	}
	
	public Probe withEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	
	/**
	 * The registry is keyed by each type's type string, so registering a second type with the same
	 * key replaces the first.
	 */
	public static void registerJsonAdapters() {
		ProbeType.register(new BasicProbeType());
		ProbeType.register(new RecordsProbeType());
		ProbeType.register(new PartitioningProbeType());
		ProbeType.register(new ReportingProbeType());
        ProbeType.register(new ModelPerformanceProbeType());
		ProbeType.register(new BasicStatsDatasetProbeType());
		ProbeType.register(new AdvancedStatsDatasetProbeType());
		ProbeType.register(new PercentileStatsDatasetProbeType());
		ProbeType.register(new VerifyDatasetColumnProbeType());
		ProbeType.register(new PythonProbeType());
		ProbeType.register(new SQLProbeType());
		ProbeType.register(new CheckProbeType());
		ProbeType.register(new ExternalProbeType());
		ProbeType.register(new CellProbeType());

		
		JSON.registerAdapter(Probe.class, new JSON.Adapter<Probe>() {
			@Override
            public Probe deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
				JsonObject jsonObj = json.getAsJsonObject();

				// "type" is required: if it is missing, get returns null and getAsString fails
				// with a NullPointerException.
				String probeTypeType = jsonObj.get("type").getAsString();
				
				Class<? extends ProbeConfiguration> paramsClass = ProbeType.getProbeParamsClazz(probeTypeType);
				// A null class means the type is unknown. Names with a plugin prefix raise the
				// coded plugin-not-installed error, and any other name raises
				// IllegalArgumentException.
				if (paramsClass == null) {
                    if (probeTypeType.startsWith("sql_plugin") || probeTypeType.startsWith("py_plugin")) {
                        throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Unknown probe type : " + probeTypeType);
                    }
					throw new IllegalArgumentException("Unknown probe type : " + probeTypeType);
				}
				
				Probe probe = new Probe(probeTypeType);

                JsonElement jsonEnabled = jsonObj.get("enabled");
                if(jsonEnabled != null) {
                    probe.enabled = jsonEnabled.getAsBoolean();
                }

                JsonElement jsonComputeOnBuildmode = jsonObj.get("computeOnBuildMode");
                if(jsonComputeOnBuildmode != null) {
                    // Gson maps enum constants by name, which matches the name() string that
                    // serialize writes, so the mode survives a round trip.
                    probe.computeOnBuildMode = ctx.deserialize(jsonComputeOnBuildmode, ComputeMode.class);
                }
				JsonElement jsonMetadata = jsonObj.get("meta");
				if(jsonMetadata != null) {
					probe = probe.withMeta(ctx.deserialize(jsonMetadata, ProbeMetadata.class));
				}
				
				JsonElement jsonConfiguration = jsonObj.get("configuration");
				// Without a configuration member, the probe gets a new instance from the class's
				// no-arg constructor, so parsed probes never carry a null configuration; any
				// construction failure is wrapped in JsonParseException.
				if (jsonConfiguration != null) {
					probe = probe.withConfiguration(ctx.deserialize(jsonObj.get("configuration"), paramsClass));
				} else {
					try {
						probe = probe.withConfiguration(paramsClass.newInstance());
					} catch (Exception e) {
						throw new JsonParseException("Failed to create empty configuration for type " + probeTypeType, e);
					}
				}
	
				return probe;
            }
			
			@Override
            public JsonElement serialize(Probe probe, Type type, JsonSerializationContext ctx) {
				JsonObject jsonObj = new JsonObject();
				jsonObj.addProperty("type", probe.getType());
				// "enabled" is always written, while "computeOnBuildMode", "meta" and
				// "configuration" are written only when non-null.
				jsonObj.add("enabled", ctx.serialize(probe.isEnabled()));
                if (probe.computeOnBuildMode != null) {
                    jsonObj.addProperty("computeOnBuildMode", probe.computeOnBuildMode.name());
                }

				if (probe.getMeta() != null) {
					jsonObj.add("meta", ctx.serialize(probe.getMeta(), ProbeMetadata.class));
				}
				if (probe.getConfiguration() != null) {
					// Serializing without an explicit type uses the configuration's runtime class,
					// so subclass fields are written; on read, "type" selects that class again.
					jsonObj.add("configuration", ctx.serialize(probe.getConfiguration()));
				}
	
				return jsonObj;
            }
		});
	}
	
}
