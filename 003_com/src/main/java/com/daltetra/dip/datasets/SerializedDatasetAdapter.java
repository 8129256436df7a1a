/*
 * Converts SerializedDataset objects to and from JSON for Gson, one property at a time. The
 * concrete classes of the type-specific "params" and "formatParams" blocks come from two static
 * registries, keyed by dataset type and by format type. For each Gson instance, create fetches the
 * delegate adapters once and returns a null-safe adapter. Its write method emits a fixed property
 * sequence, while read loops over incoming properties and hands each to readProperty. A type must
 * be registered before datasets of that type are read, or their params are skipped.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.ObjectCustomMetadata;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.datalineage.ManualDataLineage;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.labeling.ImageViewSettings;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.RichJsonReader;
import com.daltetra.dip.utils.polyjson.RichJsonWriter;
import com.daltetra.dip.variables.OverrideTable;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public enum SerializedDatasetAdapter implements TypeAdapterFactory {
	/**
	 * Sole enum constant, so the factory exists once and is shared by every Gson instance it is
	 * registered with.
	 */
	INSTANCE;
	
	/**
	 * Maps a dataset type string to the params class used when reading "params". The synchronized
	 * wrapper makes each put, get and remove mutually exclusive. A type with no entry has its
	 * params skipped on read.
	 */
	private static final Map<String, Class<? extends DatasetHandler.DatasetParams>> datasetParamsMap = Collections.synchronizedMap(new HashMap<String, Class<? extends DatasetHandler.DatasetParams>>());
	/**
	 * Same registry role for format types: maps "formatType" values to the class used when reading
	 * "formatParams".
	 */
	private static final Map<String, Class<? extends FormatParams>> formatParamsMap = Collections.synchronizedMap(new HashMap<String, Class<? extends FormatParams>>());
	
	/** Register the DatasetHandler.DatasetParams class to use for a dataset type */
	public static void registerType(String type, Class<? extends DatasetHandler.DatasetParams> stepParamClass) {
		// A second registration for the same type replaces the earlier class.
		datasetParamsMap.put(type, stepParamClass);
	}
	
	public static void deregisterType(String type) {
		// After removal, datasets of this type still load, but their "params" value is skipped and
		// left unset.
		datasetParamsMap.remove(type);
	}

	/** Register the FormatParams class to use for a format type */
	public static void registerFormatType(String type, Class<? extends FormatParams> stepParamClass) {
		formatParamsMap.put(type, stepParamClass);
	}
	
	public static void deregisterFormatType(String type) {
		formatParamsMap.remove(type);
	}
	
	@Override
	public <U> TypeAdapter<U> create(Gson gson, TypeToken<U> type) {
		// Returning null lets Gson fall back to other factories. Only the exact raw type matches,
		// because equals is used rather than isAssignableFrom.
		if (!SerializedDataset.class.equals(type.getRawType())) return null;
		
		// Serializes a probe object and checks whether its "test" key survives. This tells whether
		// this Gson's exclusion settings keep file-transient fields, and the answer decides below
		// whether name, smartName and projectKey are written.
		final boolean includesFileTransient = gson.toJsonTree(new JSON.FileExclusionPolicyTest()).getAsJsonObject().has("test");
		
		// All delegate adapters are resolved once here and captured by the anonymous adapter, so
		// write and read reuse them on every call.
		final TypeAdapter<Schema> schemaAdapter = gson.getAdapter(Schema.class);
		
		final TypeAdapter<SerializedDataset.TypeSystemVersion> typeSystemVersionAdapter = gson.getAdapter(SerializedDataset.TypeSystemVersion.class);
		final TypeAdapter<PartitioningScheme> partitioningAdapter = gson.getAdapter(PartitioningScheme.class);
		final TypeAdapter<List<String>> listOfStringAdapter = gson.getAdapter(new TypeToken<List<String>>() { });
		final TypeAdapter<Checklists> checklistsAdapter = gson.getAdapter(Checklists.class);
		final TypeAdapter<List<SerializedDataset.SerializedCheck>> listOfSerializedCheckAdapter = gson.getAdapter(new TypeToken<List<SerializedDataset.SerializedCheck>>() { });
		final TypeAdapter<SerializedDataset.RemoteFiles> remoteFilesAdapter = gson.getAdapter(SerializedDataset.RemoteFiles.class);
		final TypeAdapter<List<AbstractSQLConnection.CustomDatabaseProperty>> listOfCustomDatabaseProperty = gson.getAdapter(new TypeToken<List<AbstractSQLConnection.CustomDatabaseProperty>>() { });
		
		final TypeAdapter<SerializedDataset.FlowOptions> flowOptionsAdapter = gson.getAdapter(SerializedDataset.FlowOptions.class);
		final TypeAdapter<SerializedDataset.ReadWriteOptions> readWriteOptionsAdapter = gson.getAdapter(SerializedDataset.ReadWriteOptions.class);
		final TypeAdapter<OverrideTable> overrideTableAdapter = gson.getAdapter(OverrideTable.class);
		final TypeAdapter<VersionTag> versionTagAdapter = gson.getAdapter(VersionTag.class);
		final TypeAdapter<TaggableObjectsService.CobuildTags> cobuildTagsAdapter = gson.getAdapter(TaggableObjectsService.CobuildTags.class);
		final TypeAdapter<ObjectCustomMetadata> objectCustomMetadataAdapter = gson.getAdapter(ObjectCustomMetadata.class);
		final TypeAdapter<ProbesSet> probesSetAdapter = gson.getAdapter(ProbesSet.class);
		
		final TypeAdapter<DataQualityRuleSet> dataQualityRuleSetAdapter = gson.getAdapter(DataQualityRuleSet.class);
		final TypeAdapter<JsonObject> jsonObjectAdapter = gson.getAdapter(JsonObject.class);
		final TypeAdapter<ImageViewSettings> imageViewSettingsTypeAdapter = gson.getAdapter(ImageViewSettings.class);
		final TypeAdapter<ManualDataLineage> manualDataLineageAdapter = gson.getAdapter(ManualDataLineage.class);
		
		// The nullSafe wrapper writes JSON null for a null dataset and returns null when it reads
		// JSON null, so write and read never receive null.
		return (TypeAdapter<U>) new TypeAdapter<SerializedDataset>() {

			@Override
			public void write(JsonWriter out, SerializedDataset sds) throws IOException {
				RichJsonWriter o = RichJsonWriter.fromWriter(out);
				o.beginObject();
				
				// Write core properties (caution: should not depend on the type !)
				o.writeProperty("type", sds.type);
				o.writeProperty("managed", sds.managed);
				o.writeProperty("featureGroup", sds.featureGroup);
				// The identity fields are omitted when the probe shows file-transient fields are
				// excluded. The reader still accepts them if they are present.
				if (includesFileTransient) {
					o.writeProperty("name", sds.name);
					o.writeProperty("smartName", sds.smartName);
					o.writeProperty("projectKey", sds.projectKey);
				}
				o.writeProperty("autodetectedFormatId", sds.autodetectedFormatId);
				o.writeProperty("description", sds.description);
				o.writeProperty("shortDesc", sds.shortDesc);
				o.writeProperty("formatType", sds.formatType);
				o.writeProperty(checklistsAdapter, "checklists", sds.checklists);
				o.writeProperty(listOfSerializedCheckAdapter, "checks", sds.checks);
				o.writeProperty(objectCustomMetadataAdapter, "customMeta", sds.customMeta);
				o.writeProperty(flowOptionsAdapter, "flowOptions", sds.flowOptions);
				o.writeProperty(readWriteOptionsAdapter, "readWriteOptions", sds.readWriteOptions);
				// The concrete FormatParams class depends on formatType, so no single adapter is
				// prepared for it and the Gson instance is passed instead.
				o.writeProperty(gson, "formatParams", sds.getFormatParams());				
				o.writeProperty(partitioningAdapter, "partitioning", sds.partitioning);
				o.writeProperty(overrideTableAdapter, "overrideTable", sds.overrideTable);
				o.writeProperty(versionTagAdapter, "versionTag", sds.versionTag);
				o.writeProperty(versionTagAdapter, "creationTag", sds.creationTag);
				o.writeProperty(cobuildTagsAdapter, "cobuildTags", sds.cobuildTags);
				o.writeProperty(listOfStringAdapter, "tags", sds.tags);
				o.writeProperty(remoteFilesAdapter, "remoteFiles", sds.remoteFiles);
				// As with formatParams, the params class varies with the dataset type, so Gson is
				// handed over rather than a fixed adapter.
				o.writeProperty(gson, "params", sds.getParams());
				o.writeProperty(schemaAdapter, "schema", sds.getSchema());
				o.writeProperty(typeSystemVersionAdapter, "typeSystemVersion", sds.typeSystemVersion);
				o.writeProperty(listOfCustomDatabaseProperty, "dkuProperties", sds.dkuProperties);
				o.writeProperty(probesSetAdapter, "metrics", sds.getMetrics());
				o.writeProperty(dataQualityRuleSetAdapter, "metricsChecks", sds.getDataQualityRuleSet());
				o.writeProperty(jsonObjectAdapter, "customFields", sds.customFields);
				o.writeProperty(imageViewSettingsTypeAdapter, "imageViewSettings", sds.imageViewSettings);
				o.writeProperty("dataSteward", sds.dataSteward);
				o.writeProperty(manualDataLineageAdapter, "manualDataLineage", sds.manualDataLineage);

				o.endObject();
			}

			// Consumes exactly one property value whose name the caller has already read and
			// assigns it to the dataset. Every branch reads or skips the value, which keeps the
			// reader positioned at the next name or at the end of the object.
			private void readProperty(RichJsonReader in, String name, SerializedDataset sds) throws IOException {
				switch (name) {
				case "projectKey":
					sds.projectKey = in.nextStringOrNull();
					break;
				case "name":
					sds.name = in.nextStringOrNull();
					break;
				case "smartName":
					sds.smartName = in.nextStringOrNull();
					break;
				case "managed":
					// A JSON null here leaves the flag false instead of failing on nextBoolean.
					// The same applies to featureGroup below.
					sds.managed = !in.isNullValue() && in.nextBoolean();
					break;
				case "featureGroup":
					sds.featureGroup = !in.isNullValue() && in.nextBoolean();
					break;
				case "schema":
					// The cast narrows the generic result to Schema before the setter is called.
					sds.setSchema((Schema)in.nextJsonElement(schemaAdapter));
					break;
				case "typeSystemVersion":
					sds.typeSystemVersion = in.nextJsonElement(typeSystemVersionAdapter);
					break;
				case "partitioning":
					sds.partitioning = in.nextJsonElement(partitioningAdapter);
					break;
				case "tags":
					sds.tags = in.nextJsonElement(listOfStringAdapter);
					break;
				case "checklists":
					sds.checklists  = in.nextJsonElement(checklistsAdapter);
					break;
				case "description":
					sds.description = in.nextStringOrNull();
					break;
				case "autodetectedFormatId":
					sds.autodetectedFormatId = in.nextStringOrNull();
					break;
				case "shortDesc":
					sds.shortDesc = in.nextStringOrNull();
					break;
				case "remoteFiles":
					sds.remoteFiles = in.nextJsonElement(remoteFilesAdapter);
					break;
				case "dkuProperties":
					sds.dkuProperties = in.nextJsonElement(listOfCustomDatabaseProperty);
					break;
				case "flowOptions":
					sds.flowOptions = in.nextJsonElement(flowOptionsAdapter);
					break;
				case "readWriteOptions":
					sds.readWriteOptions = in.nextJsonElement(readWriteOptionsAdapter);
					break;
				case "overrideTable":
					sds.overrideTable = in.nextJsonElement(overrideTableAdapter);
					break;
				case "versionTag":
					sds.versionTag = in.nextJsonElement(versionTagAdapter);
					break;
				case "creationTag":
					sds.creationTag = in.nextJsonElement(versionTagAdapter);
					break;
				case "cobuildTags":
					sds.cobuildTags = in.nextJsonElement(cobuildTagsAdapter);
					break;
				case "customMeta":
					sds.customMeta = in.nextJsonElement(objectCustomMetadataAdapter);
					break;
				case "metrics":
					// The raw element and a conversion function are passed together, so the
					// dataset setter decides how and when to turn the JSON into metrics.
					// metricsChecks is handled the same way.
					sds.setMetricsRaw(in.nextJsonElement(), gson::fromJson);
					break;
				case "metricsChecks":
					sds.setDataQualityRuleSetRaw(in.nextJsonElement(), gson::fromJson);
					break;
				case "customFields":
					sds.customFields = in.nextJsonElement(jsonObjectAdapter);
					break;
				case "imageViewSettings":
					sds.imageViewSettings = in.nextJsonElement(imageViewSettingsTypeAdapter);
					break;
				case "checks":
					sds.checks = in.nextJsonElement(listOfSerializedCheckAdapter);
					break;
				case "type":
					sds.type = in.nextStringOrNull();
					break;
				case "params":
					// The params class depends on "type", which may appear later in the object.
					// For example, with {"params":{...},"type":"X"}, the lookahead finds "type"
					// and sets sds.type to "X" through this same method before the map lookup
					// below.
					if (sds.type == null) {
						// Special form ! We need to read some data off the current object before reading "params"
						in.skipValueAndLookaheadProperty("type", () -> readProperty(in, "type", sds));
					}
					// If type is still null after the lookahead, the lookup is done with a null
					// key and normally finds nothing, so the value is skipped.
					Class<? extends DatasetHandler.DatasetParams> dpc = datasetParamsMap.get(sds.type);
					if (dpc != null) {
						DatasetHandler.DatasetParams params = in.nextJsonElement(gson, dpc);
						sds.setParams(params);
					} else {
						// Skipping keeps the stream aligned when the type is unregistered. The
						// dataset then keeps whatever params its constructor gave it.
						in.skipValue();
					}
					break;
					
				case "formatType":
					sds.formatType = in.nextStringOrNull();
					break;
				case "formatParams":
					// Same ordering problem as "params": formatType is looked ahead when
					// formatParams comes first in the object.
					if (sds.formatType == null) {
						// Special form ! We need to read some data off the current object before reading "formatParams"
						in.skipValueAndLookaheadProperty("formatType", () -> readProperty(in, "formatType", sds));
					}
					Class<? extends FormatParams> fpc = formatParamsMap.get(sds.formatType);
					if (fpc != null) {
						// Deserializes with the registered class. An unknown or absent formatType
						// falls through to the skip below.
						sds.setFormatParams(in.nextJsonElement(gson, fpc));
					} else {
						in.skipValue();
					}
					break;
				case "dataSteward":
					sds.dataSteward = in.nextStringOrNull();
					break;
				case "manualDataLineage":
					sds.manualDataLineage = in.nextJsonElement(manualDataLineageAdapter);
					break;
					
				default:
					// Unknown property names are skipped, so JSON carrying extra fields still
					// reads without error.
					in.skipValue();
				}
			}

			
			@Override
			public SerializedDataset read(JsonReader rawReader) throws IOException {
				RichJsonReader in = RichJsonReader.fromReader(rawReader);
				// Properties missing from the JSON keep whatever values the no-argument
				// constructor sets.
				SerializedDataset sds = new SerializedDataset();
				
				in.beginObject();
				// Properties may arrive in any order. Only params and formatParams depend on
				// another property, and readProperty handles that with its lookahead.
				while (in.hasNext()) {
					String name = in.nextName();
					readProperty(in, name, sds);
				}
				in.endObject();		
				
				// The returned dataset holds whatever was found. No required property is checked,
				// so an empty object yields a dataset with only default values.
				return sds;
			}
		}.nullSafe();
	}

}
