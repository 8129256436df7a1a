/*
 * Describes an export choice offered to users, either by format type or by exporter type, with a
 * shared id, label, option kind, streaming flag, predefined configuration and optional owning
 * plugin id. All fields are final and set once in the private base constructor, so only the two
 * nested subclasses can create options.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class SerializedExportOption {
  public static enum ExportOptionType {
    BUILTIN_FORMAT, CUSTOM_FORMAT, CUSTOM_TO_FILE, CUSTOM_MANAGED;
  }

  public final String id, label;
  public final boolean canStream;
  public final JsonObject predefinedConfig;
  public final ExportOptionType optionType;
  public final String ownerPluginId;

  /**
   * Private, so FromFormat and FromExporter are the only possible subclasses.
   */
  private SerializedExportOption(@NonNull String id, String label, ExportOptionType optionType, boolean canStream, JsonObject predefinedConfig, @Nullable String ownerPluginId) {
    this.id = id;
    this.optionType = optionType;
    this.label = label;
    this.canStream = canStream;
    this.predefinedConfig = (JsonObject) JSON.deepCopy(predefinedConfig);
    this.ownerPluginId = ownerPluginId;
  }

  public static class FromFormat extends SerializedExportOption {
    public final String formatType;

    public FromFormat(@NonNull String id, String label, ExportOptionType optionType, String formatType, boolean canStream, JsonObject predefinedConfig, @Nullable String ownerPluginId) {
      super(id, label, optionType, canStream, predefinedConfig, ownerPluginId);
      this.formatType = formatType;
    }

    /**
     * FormatParams are turned into a JsonObject by serializing them to JSON and parsing back, and
     * the owning plugin id is left null.
     */
    public FromFormat(@NonNull String id, String label, ExportOptionType optionType, String formatType, boolean canStream, FormatParams predefinedConfig) {
      super(id, label, optionType, canStream,
              (JsonObject) JSON.parse(JSON.json(predefinedConfig), JsonObject.class), null);
      this.formatType = formatType;
    }
  }

  public static class FromExporter extends SerializedExportOption {
    public final String exporterType;

    public FromExporter(@NonNull String id, String label, ExportOptionType optionType, String exporterType, boolean canStream, JsonObject predefinedConfig, @Nullable String ownerPluginId) {
      super(id, label, optionType, canStream, predefinedConfig, ownerPluginId);
      this.exporterType = exporterType;
    }
  }
}
