/*
 * Gson deserializer that builds a Tile from a JSON object one field at a time and then chooses the
 * concrete TileParams class for the tileParams value from the parsed tile type. Loading the enum
 * registers its single instance with the shared JSON adapter registry. Insight tiles look up their
 * params class by insightType in a registry filled through registerType, so each insight type must
 * be registered before tiles of that type are parsed; text and iframe tiles use fixed params
 * classes.
 */
package com.daltetra.dip.dashboards;

import com.daltetra.dip.dashboards.insights.tiles.IFrameTileParams;
import com.daltetra.dip.dashboards.insights.tiles.TextTileParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.TilesGrid;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum TileDeserializer implements JsonDeserializer<Tile> {
  INSTANCE;
  /**
   * Registry from insight type string to params class, consulted only for INSIGHT tiles; the
   * synchronized wrapper makes each put and get individually synchronized.
   */
  private static final Map<String, Class<? extends TileParams>> paramsMap;

  static {
    JSON.registerAdapter(Tile.class, TileDeserializer.INSTANCE);
    paramsMap = Collections.synchronizedMap(new HashMap<>());
  }

  /**
   * A later call with the same type replaces the class stored by an earlier one.
   */
  public static void registerType(String type, Class<? extends TileParams> paramsClass) {
    paramsMap.put(type, paramsClass);
  }

  @Override
  public Tile deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
    Tile ret = new Tile();

    // getAsJsonObject throws if the element is not a JSON object, for example an array or a
    // primitive.
    JsonObject jsonObj = element.getAsJsonObject();
    // Each field is assigned only when its key is present, so absent keys keep the Tile's own
    // defaults; the getAs conversions throw on a JSON null or a value of the wrong kind.
    if (jsonObj.has("tileType")) {
      ret.tileType = JSON.parse(jsonObj.get("tileType"), Tile.TileType.class);
    }
    if (jsonObj.has("box")) {
      ret.box = JSON.parse(jsonObj.get("box"), Tile.Box.class);
    }
    if (jsonObj.has("clickAction")) {
      ret.clickAction = JSON.parse(jsonObj.get("clickAction"), Tile.TileClickAction.class);
    }
    if (jsonObj.has("targetInsightId")) {
      ret.targetInsightId = jsonObj.get("targetInsightId").getAsString();
    }
    if (jsonObj.has("autoLoad")) {
      ret.autoLoad = jsonObj.get("autoLoad").getAsBoolean();
    }
    if (jsonObj.has("locked")) {
      ret.locked = jsonObj.get("locked").getAsBoolean();
    }
    if (jsonObj.has("insightId")) {
      ret.insightId = jsonObj.get("insightId").getAsString();
    }
    if (jsonObj.has("insightType")) {
      ret.insightType = jsonObj.get("insightType").getAsString();
    }
    if (jsonObj.has("backgroundOpacity")) {
      ret.backgroundOpacity = jsonObj.get("backgroundOpacity").getAsFloat();
    }
    if (jsonObj.has("backgroundColor")) {
      ret.backgroundColor = jsonObj.get("backgroundColor").getAsString();
    }
    if (jsonObj.has("displayMode")) {
      ret.displayMode = JSON.parse(jsonObj.get("displayMode"), Tile.TileDisplayMode.class);
    }
    if (jsonObj.has("imageId")) {
      ret.imageId = jsonObj.get("imageId").getAsString();
    }
    if (jsonObj.has("resizeImageMode")) {
      ret.resizeImageMode = JSON.parse(jsonObj.get("resizeImageMode"), Tile.TileResizeImageMode.class);
    }
    if (jsonObj.has("borderOptions")) {
      ret.borderOptions = JSON.parse(jsonObj.get("borderOptions"), Tile.BorderOptions.class);
    }
    if (jsonObj.has("titleOptions")) {
      ret.titleOptions = JSON.parse(jsonObj.get("titleOptions"), Tile.TitleOptions.class);
    }
    if (jsonObj.has("grid")) {
      ret.grid = JSON.parse(jsonObj.get("grid"), TilesGrid.class);
    }
    if (jsonObj.has("tileSpacing")) {
      ret.tileSpacing = jsonObj.get("tileSpacing").getAsInt();
    }
    if (jsonObj.has("padding")) {
      ret.padding = jsonObj.get("padding").getAsInt();
    }
    if (jsonObj.has("useDashboardSpacing")) {
      ret.useDashboardSpacing = jsonObj.get("useDashboardSpacing").getAsBoolean();
    }

    // tileParams is handled last because its target class depends on tileType and insightType,
    // which must already be parsed above.
    JsonElement paramJson = jsonObj.get("tileParams");
    if (paramJson != null) {
      switch (ret.tileType) {
      case INSIGHT:
        // The params class comes from the registry, so insightType "x" yields whatever class was
        // registered under "x"; an unregistered type fails the whole parse with
        // JsonParseException.
        Class<? extends TileParams> paramsClass = paramsMap.get(ret.insightType);
        if (paramsClass == null) {
          throw new JsonParseException("Insight type " + ret.insightType + " is unknown");
        }
        // Deserializing through the context applies any adapters registered for the params class
        // and its nested fields.
        ret.tileParams = ctx.deserialize(paramJson, paramsClass);
        break;
      case TEXT:
        ret.tileParams = ctx.deserialize(paramJson, TextTileParams.class);
        break;
      case IFRAME:
        ret.tileParams = ctx.deserialize(paramJson, IFrameTileParams.class);
        break;
      // Tile types other than these ignore any tileParams value and leave tileParams unset.
      default:
        break;
      }
    }

    return ret;
  }
}
