/*
 * Holds one export bundle: a version number, the exported entity lists and optional import
 * settings. buildEmpty stamps a new container with the running version, matches checks that a
 * parsed JSON object has the right shape before it is read as a container, and
 * getSettingsOrDefault falls back to shared defaults when no settings were given.
 */
package com.daltetra.gh.core.models.import_export;

import com.daltetra.dip.DKUApp;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

@UIModel
public class MultiExportContainer {
  public static final String DSS_VERSION = "dssVersion";
  public static final String ENTITIES = "entities";
  public Long dssVersion;
  public MultiExportedEntities entities = new MultiExportedEntities();
  public @Nullable MultiImportSettings settings;

  public static MultiExportContainer buildEmpty() {
    MultiExportContainer container = new MultiExportContainer();
    // conf_version is parsed as a long, so a non-numeric value throws NumberFormatException here.
    container.dssVersion = Long.parseLong(DKUApp.getDSSVersion().conf_version);
    return container;
  }

  /**
   * Only the shape is checked, a numeric dssVersion and an object under entities; what the
   * entities object contains is not inspected.
   */
  public static boolean matches(JsonObject jsonObject) {
    return jsonObject.has(DSS_VERSION) && jsonObject.get(DSS_VERSION).isJsonPrimitive() &&
        jsonObject.get(DSS_VERSION).getAsJsonPrimitive().isNumber() &&
        jsonObject.has(ENTITIES) && jsonObject.get(ENTITIES).isJsonObject();
  }

  public MultiImportSettings getSettingsOrDefault() {
    // When settings is null, the shared static DEFAULT instance itself is returned, not a new one.
    return Optional.ofNullable(settings).orElse(MultiImportSettings.DEFAULT);
  }
}
