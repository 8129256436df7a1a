/*
 * Turns persisted tile JSON into the concrete Tile subclass named by its tileType, using that
 * type's builder, and writes tiles back out through the serialization context. Deserializing reads
 * tileType and, for insight tiles, resolves insightType in InsightsRegistry, then applies common
 * property overrides read from the same object before filling type-specific parts such as
 * tileParams, image properties, grid or click action. Absent keys and explicit JSON nulls are
 * treated alike, leaving builder defaults in place. The static block registers the single enum
 * instance with JSON when the class is first initialized.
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

/**
 * Json adapter for Tile
 *
 */
public enum TileJsonAdapter implements JSON.Adapter<Tile> {
    /**
     * Enum singleton, so the registered adapter and every caller share one stateless instance.
     */
    INSTANCE
    ;

    private static boolean hasNonNullValue(JsonObject jsonObj, String property) {
        // Treats "key": null the same as a missing key, letting callers test presence and non-null
        // in one step.
        return jsonObj.has(property) && !jsonObj.get(property).isJsonNull();
    }

    private static ImageTile.ImageProperties parseImageProperties(JsonObject jsonObj) {
        // Without an imageId there are no image properties at all, and callers then leave the
        // builder's image settings untouched.
        if (!hasNonNullValue(jsonObj, "imageId")) {
            return null;
        }
        ImageTile.ImageProperties.TileResizeImageMode resizeImageMode;
        if (hasNonNullValue(jsonObj, "resizeImageMode")) {
            final JsonElement resizeImageModeElt = jsonObj.get("resizeImageMode");
            resizeImageMode = JSON.parse(resizeImageModeElt, ImageTile.ImageProperties.TileResizeImageMode.class);
        } else {
            // Default when no resize mode is stored: {"imageId": "x"} gives ImageProperties("x",
            // FIT_SIZE).
            resizeImageMode = ImageTile.ImageProperties.TileResizeImageMode.FIT_SIZE;
        }
        return new ImageTile.ImageProperties(jsonObj.get("imageId").getAsString(), resizeImageMode);
    }

    private static InsightTile.InsightTileBuilder parseInsightProperties(JsonObject jsonObj, InsightMeta meta) {
        // Starts from the builder the insight type supplies, so each insight kind keeps its own
        // defaults before the stored display, image and click settings are layered on.
        final InsightTile.InsightTileBuilder builder = meta.createTileBuilder();
        if (hasNonNullValue(jsonObj, "displayMode")) {
            final JsonElement displayModeElt = jsonObj.get("displayMode");
            builder.displayMode(JSON.parse(displayModeElt, InsightTile.TileDisplayMode.class));
        }
        final ImageTile.ImageProperties imageProperties = parseImageProperties(jsonObj);
        if (imageProperties != null) {
            builder.imageProperties(imageProperties);
        }
        if (hasNonNullValue(jsonObj, "clickAction")) {
            final JsonElement clickActionElt = jsonObj.get("clickAction");
            InsightTile.TileClickAction clickAction = JSON.parse(clickActionElt, InsightTile.TileClickAction.class);
            // The target insight is optional and is passed as null when absent, alongside the
            // parsed click action.
            final String targetInsightId = hasNonNullValue(jsonObj, "targetInsightId") ? jsonObj.get("targetInsightId").getAsString() : null;
            builder.clickAction(clickAction, targetInsightId);
        }
        return builder;
    }

    private static <P extends TileParams> P parseTileParams(JsonDeserializationContext jsonDeserializationContext, JsonObject jsonObj, Class<P> paramsClass) {
        // Goes through the Gson context so adapters registered with it also apply inside the
        // params.
        return jsonDeserializationContext.deserialize(jsonObj.get("tileParams"), paramsClass);
    }

    @Override
    public Tile deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        final JsonObject jsonObj = jsonElement.getAsJsonObject();
        // tileType is the one mandatory key, since without it no builder can be chosen.
        if (!hasNonNullValue(jsonObj, "tileType")) {
            throw new JsonParseException("A tile must define a non-null tileType");
        }
        final Tile.TileType tileType = JSON.parse(jsonObj.get("tileType"), Tile.TileType.class);
        final String insightType = hasNonNullValue(jsonObj, "insightType") ? jsonObj.get("insightType").getAsString() : null;

        // Determine the insight metadata if needed
        final InsightMeta insightMeta;
        if (tileType == Tile.TileType.INSIGHT) {
            if (insightType == null) {
                throw new JsonParseException("An insight tile must define an insightType");
            }
            // Resolving the metadata before any builder is made means an unknown insight type
            // fails the whole tile with JsonParseException instead of producing a half-built tile.
            insightMeta = InsightsRegistry.getMetaOrNull(insightType);
            if (insightMeta == null) {
                throw new JsonParseException("Unknown insight type: " + insightType);
            }
        } else {
            insightMeta = null;
        }

        // Read once and applied to whichever builder the switch picks, so every tile type honours
        // the same shared overrides.
        final CommonTilePropertiesOverrides commonOverrides = CommonTilePropertiesOverrides.fromPersistedJson(jsonObj);

        final Tile ret;
        switch (tileType) {
            case TEXT:
                final TextTile.Builder textBuilder = new TextTile.Builder()
                    .overrideCommonProperties(commonOverrides);
                if (hasNonNullValue(jsonObj, "tileParams")) {
                    textBuilder.params(parseTileParams(jsonDeserializationContext, jsonObj, TextTileParams.class));
                }
                ret = textBuilder.build();
                break;
            case TITLE:
                final TitleTile.Builder titleBuilder = new TitleTile.Builder()
                    .overrideCommonProperties(commonOverrides);
                if (hasNonNullValue(jsonObj, "tileParams")) {
                    // Title tiles deserialize their params with the same TextTileParams class as
                    // text tiles.
                    titleBuilder.params(parseTileParams(jsonDeserializationContext, jsonObj, TextTileParams.class));
                }
                ret = titleBuilder.build();
                break;
            case IFRAME:
                final IFrameTile.Builder iframeBuilder = new IFrameTile.Builder()
                    .overrideCommonProperties(commonOverrides);
                if (hasNonNullValue(jsonObj, "tileParams")) {
                    iframeBuilder.params(parseTileParams(jsonDeserializationContext, jsonObj, IFrameTileParams.class));
                }
                ret = iframeBuilder.build();
                break;
            case IMAGE:
                final ImageTile.ImageProperties imgProps = parseImageProperties(jsonObj);
                final ImageTile.Builder imageTileBuilder = new ImageTile.Builder()
                    .overrideCommonProperties(commonOverrides);
                if (imgProps != null) {
                    imageTileBuilder.imageProperties(imgProps);
                }

                ret = imageTileBuilder.build();
                break;
            case GROUP:
                final GroupTile.Builder groupBuilder = new GroupTile.Builder()
                    .overrideCommonProperties(commonOverrides);
                if (hasNonNullValue(jsonObj, "grid")) {
                    // The nested grid is parsed with JSON.parse rather than the deserialization
                    // context.
                    groupBuilder.grid(JSON.parse(jsonObj.get("grid"), TilesGrid.class));
                }
                ret = groupBuilder.build();
                break;
            case INSIGHT:
                final InsightTile.InsightTileBuilder insightBuilder = parseInsightProperties(jsonObj, insightMeta)
                    .overrideCommonProperties(commonOverrides)
                    .insightId(hasNonNullValue(jsonObj, "insightId") ? jsonObj.get("insightId").getAsString() : null);
                if (hasNonNullValue(jsonObj, "tileParams")) {
                    // insightMeta is non-null here because the INSIGHT check above throws when it
                    // cannot be resolved; its tileParamsClass picks the params type for this
                    // insight kind.
                    insightBuilder.params(parseTileParams(jsonDeserializationContext, jsonObj, insightMeta.tileParamsClass()));
                }
                ret = insightBuilder.build();
                break;
            default:
                // Reached only for a TileType constant that none of the cases above handle.
                throw new IncompatibleClassChangeError();
        }
        return ret;
    }

    @Override
    public JsonElement serialize(Tile tile, Type type, JsonSerializationContext jsonSerializationContext) {
        // Passes the tile's runtime class rather than the declared Tile type, so the concrete
        // subclass's fields are written.
        return jsonSerializationContext.serialize(tile, tile.getClass());
    }

    static {
        // INSTANCE is declared before this block and so already exists when it runs, making the
        // registration take effect as soon as the enum is first initialized.
        JSON.registerAdapter(Tile.class, INSTANCE);
    }
}
