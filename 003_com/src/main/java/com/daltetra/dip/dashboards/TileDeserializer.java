/*
 * Builds a Tile from a JSON object field by field, then picks the concrete TileParams class for
 * the nested "tileParams" from the tile's type. Loading the enum registers its single instance
 * with JSON as the Tile adapter and creates the lookup map. registerType fills that map with
 * insight-type names, and each insight type must be registered before such tiles are read. Members
 * missing from the JSON keep the new Tile's own defaults.
 */
package com.daltetra.dip.dashboards;

import com.daltetra.dip.dashboards.insights.tiles.IFrameTileParams;
import com.daltetra.dip.dashboards.insights.tiles.TextTileParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public enum TileDeserializer implements JsonDeserializer<Tile>{
    INSTANCE;

    /**
     * Maps an insight-type string to the params class used when tileType is INSIGHT; a later
     * registration for the same string replaces the earlier one.
     */
    private static Map<String, Class<? extends TileParams>> paramsMap;
    static {
        // INSTANCE already exists here because enum constants are initialised before the static
        // block runs.
        JSON.registerAdapter(Tile.class, INSTANCE);
        paramsMap = new HashMap<>();
    }

    /**
     * Calling this triggers class loading first, so the map exists before the first put.
     */
    public static void registerType(String type, Class<? extends TileParams> paramsClass){
        paramsMap.put(type, paramsClass);
    }

    @Override
    public Tile deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        Tile ret = new Tile();
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        if (jsonObj.has("tileType")){
            ret.tileType = JSON.parse(jsonObj.get("tileType"), Tile.TileType.class);
        }
        if (jsonObj.has("box")){
            ret.box = JSON.parse(jsonObj.get("box"), Tile.Box.class);
        }
        if (jsonObj.has("clickAction")){
            ret.clickAction = JSON.parse(jsonObj.get("clickAction"), Tile.TileClickAction.class);
        }
        if (jsonObj.has("targetInsightId")){
            ret.targetInsightId = jsonObj.get("targetInsightId").getAsString();
        }
        if (jsonObj.has("autoLoad")){
            ret.autoLoad = jsonObj.get("autoLoad").getAsBoolean();
        }
        if (jsonObj.has("insightId")){
            ret.insightId = jsonObj.get("insightId").getAsString();
        }
        if (jsonObj.has("insightType")){
            ret.insightType = jsonObj.get("insightType").getAsString();
        }
        if (jsonObj.has("showTitle")){
            ret.showTitle = JSON.parse(jsonObj.get("showTitle"), Tile.DisplayTitleMode.class);
        }
        if (jsonObj.has("title")){
            ret.title = jsonObj.get("title").getAsString();
        }
        if (jsonObj.has("displayMode")){
            ret.displayMode = JSON.parse(jsonObj.get("displayMode"), Tile.TileDisplayMode.class);
        }
        if (jsonObj.has("imageId")){
            ret.imageId = jsonObj.get("imageId").getAsString();
        }
        if (jsonObj.has("resizeImageMode")){
            ret.resizeImageMode = JSON.parse(jsonObj.get("resizeImageMode"), Tile.TileResizeImageMode.class);
        }
        if (jsonObj.has("borderColor")){
            ret.borderColor = jsonObj.get("borderColor").getAsString();
        }
        // Params are read last because the class chosen depends on the tileType and insightType
        // set above.
        JsonElement paramJson = jsonObj.get("tileParams");
        if (paramJson != null){
            switch (ret.tileType){
                case INSIGHT:
                    // For example, tileType INSIGHT with insightType "map" and nothing registered
                    // under "map" gives null here, and the parse fails below.
                    Class<? extends TileParams> paramsClass = paramsMap.get(ret.insightType);
                    if (paramsClass != null){
                        ret.tileParams = jsonDeserializationContext.deserialize(paramJson, paramsClass);
                    } else{
                        throw new JsonParseException("Insight type "+ret.insightType+" is unknown");
                    }
                    break;

                // TEXT and IFRAME use fixed classes; any other tile type leaves tileParams unset
                // even when the JSON carries it.
                case TEXT:
                    ret.tileParams = jsonDeserializationContext.deserialize(paramJson, TextTileParams.class);
                    break;

                case IFRAME:
                    ret.tileParams = jsonDeserializationContext.deserialize(paramJson, IFrameTileParams.class);

            }
        }


        return ret;
    }
}
