/*
 * Converts dashboard tiles between JSON and the Tile model for the project's JSON utility. The
 * single enum constant registers itself with that utility when the class is initialized. Reading
 * goes through deserialize, which requires a tileType and looks up insight metadata in
 * InsightsRegistry when the tile is an insight. It then reads the common property overrides and
 * fills the matching tile builder only from properties that are present and non-null, using shared
 * helpers for that presence test and for image settings, insight options and typed tileParams.
 * Writing hands the tile back to the serialization context under its runtime class.
 */
package com.daltetra.dip.dashboards;

import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.insights.tiles.IFrameTileParams;
import com.daltetra.dip.dashboards.insights.tiles.TextTileParams;
import com.daltetra.dip.dashboards.model.CommonTilePropertiesOverrides;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.TilesGrid;
import com.daltetra.dip.dashboards.model.tiles.GroupTile;
import com.daltetra.dip.dashboards.model.tiles.IFrameTile;
import com.daltetra.dip.dashboards.model.tiles.ImageTile;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;
import com.daltetra.dip.dashboards.model.tiles.TextTile;
import com.daltetra.dip.dashboards.model.tiles.TitleTile;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Objects;

public enum TileJsonAdapter implements JSON.Adapter<Tile> {
    INSTANCE;

    static {
        JSON.registerAdapter(Tile.class, INSTANCE);
    }

    /**
     * Treats a missing key and an explicit JSON null the same, so both {"x": null} and {} give
     * false for "x"; every optional property in this adapter is read through this test.
     */
    private static boolean hasNonNullValue(JsonObject jsonObj, String property) {
        return jsonObj.has(property) && !jsonObj.get(property).isJsonNull();
    }

    /**
     * Returns null when imageId is absent or null, and callers take that to mean the builder's
     * image settings are left alone. resizeImageMode falls back to FIT_SIZE when it is missing,
     * null, or parses to null; for example {"imageId":"a"} gives ImageProperties("a", FIT_SIZE).
     */
    private static ImageTile.ImageProperties parseImageProperties(JsonObject jsonObj) {
        if (!hasNonNullValue(jsonObj, "imageId")) {
            return null;
        }

        ImageTile.ImageProperties.TileResizeImageMode resizeImageMode = Objects.requireNonNullElse(
            hasNonNullValue(jsonObj, "resizeImageMode") ?
                JSON.parse(jsonObj.get("resizeImageMode"), ImageTile.ImageProperties.TileResizeImageMode.class) :
                null,
            ImageTile.ImageProperties.TileResizeImageMode.FIT_SIZE);

        return new ImageTile.ImageProperties(jsonObj.get("imageId").getAsString(), resizeImageMode);
    }

    /**
     * Starts from the builder that the insight type's metadata provides and overwrites only the
     * settings present in the JSON, so absent keys keep that builder's defaults. The click action
     * and its target are set together, and targetInsightId is passed as null when only clickAction
     * is given.
     */
    private static InsightTile.InsightTileBuilder parseInsightProperties(JsonObject jsonObj, InsightMeta insightMeta) {
        InsightTile.InsightTileBuilder builder = insightMeta.createTileBuilder();

        if (hasNonNullValue(jsonObj, "displayMode")) {
            builder.displayMode(JSON.parse(jsonObj.get("displayMode"), InsightTile.TileDisplayMode.class));
        }
        ImageTile.ImageProperties imageProperties = parseImageProperties(jsonObj);
        if (imageProperties != null) {
            builder.imageProperties(imageProperties);
        }
        if (hasNonNullValue(jsonObj, "clickAction")) {
            InsightTile.TileClickAction clickAction = JSON.parse(jsonObj.get("clickAction"), InsightTile.TileClickAction.class);
            String targetInsightId = hasNonNullValue(jsonObj, "targetInsightId") ?
                jsonObj.get("targetInsightId").getAsString() :
                null;
            builder.clickAction(clickAction, targetInsightId);
        }

        return builder;
    }

    /**
     * Delegates to the Gson context so that any adapter registered for paramsClass is applied;
     * every caller checks that tileParams is present before calling.
     */
    private static <P extends TileParams> P parseTileParams(
        JsonDeserializationContext context,
        JsonObject jsonObj,
        Class<P> paramsClass) {
        return context.deserialize(jsonObj.get("tileParams"), paramsClass);
    }

    @Override
    public Tile deserialize(
        JsonElement jsonElement,
        Type scriptType,
        JsonDeserializationContext jsonDeserializationContext)
        throws JsonParseException {
        // getAsJsonObject throws if the element is not a JSON object, so arrays and primitives are
        // rejected before any field is read.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        if (!hasNonNullValue(jsonObj, "tileType")) {
            throw new JsonParseException("A tile must define a non-null tileType");
        }

        Tile.TileType tileType = JSON.parse(jsonObj.get("tileType"), Tile.TileType.class);
        String insightType = hasNonNullValue(jsonObj, "insightType") ?
            jsonObj.get("insightType").getAsString() :
            null;
        // Resolved before the switch so the INSIGHT case can rely on a non-null insightMeta for
        // both its builder and its params class; for other tile types insightType is read but not
        // used.
        final InsightMeta insightMeta;
        if (tileType == Tile.TileType.INSIGHT) {
            if (insightType == null) {
                throw new JsonParseException("An insight tile must define an insightType");
            }
            insightMeta = InsightsRegistry.getMetaOrNull(insightType);
            if (insightMeta == null) {
                throw new JsonParseException("Unknown insight type: " + insightType);
            }
        } else {
            insightMeta = null;
        }

        Tile tile = null;
        // Read once and applied to every builder kind, so the shared tile properties are handled
        // the same way whatever the tile type.
        CommonTilePropertiesOverrides commonOverrides = CommonTilePropertiesOverrides.fromPersistedJson(jsonObj);
        switch (tileType) {
            case TEXT -> {
                TextTile.Builder builder = new TextTile.Builder().overrideCommonProperties(commonOverrides);
                if (hasNonNullValue(jsonObj, "tileParams")) {
                    builder.params(parseTileParams(jsonDeserializationContext, jsonObj, TextTileParams.class));
                }
                tile = builder.build();
            }
            // Title tiles deserialize their tileParams as TextTileParams, the same class that text
            // tiles use.
            case TITLE -> {
                TitleTile.Builder builder = new TitleTile.Builder().overrideCommonProperties(commonOverrides);
                if (hasNonNullValue(jsonObj, "tileParams")) {
                    builder.params(parseTileParams(jsonDeserializationContext, jsonObj, TextTileParams.class));
                }
                tile = builder.build();
            }
            case IFRAME -> {
                IFrameTile.Builder builder = new IFrameTile.Builder().overrideCommonProperties(commonOverrides);
                if (hasNonNullValue(jsonObj, "tileParams")) {
                    builder.params(parseTileParams(jsonDeserializationContext, jsonObj, IFrameTileParams.class));
                }
                tile = builder.build();
            }
            case IMAGE -> {
                ImageTile.ImageProperties props = parseImageProperties(jsonObj);

                ImageTile.Builder builder = new ImageTile.Builder().overrideCommonProperties(commonOverrides);

                if (props != null) {
                    builder.imageProperties(props);
                }

                tile = builder.build();
            }
            case GROUP -> {
                GroupTile.Builder builder = new GroupTile.Builder().overrideCommonProperties(commonOverrides);
                if (hasNonNullValue(jsonObj, "grid")) {
                    builder.grid(JSON.parse(jsonObj.get("grid"), TilesGrid.class));
                }
                tile = builder.build();
            }
            case INSIGHT -> {
                // The common overrides are applied after parseInsightProperties, so they are set
                // on top of the insight-specific settings; insightId may end up null.
                InsightTile.InsightTileBuilder builder = parseInsightProperties(jsonObj, insightMeta)
                    .overrideCommonProperties(commonOverrides)
                    .insightId(hasNonNullValue(jsonObj, "insightId") ?
                            jsonObj.get("insightId").getAsString() :
                            null);
                // The params class comes from the insight metadata, so each insight type
                // deserializes its own tileParams shape.
                if (hasNonNullValue(jsonObj, "tileParams")) {
                    builder.params(parseTileParams(
                        jsonDeserializationContext,
                        jsonObj,
                        insightMeta.tileParamsClass()));
                }
                tile = builder.build();
            }
        }

        return tile;
    }

    @Override
    public JsonElement serialize(Tile obj, Type type, JsonSerializationContext context) {
        // Serializing under the runtime class writes the concrete tile's fields instead of
        // dispatching on the declared Tile type that this adapter is registered for.
        return context.serialize(obj, obj.getClass());
    }
}
