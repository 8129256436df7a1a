package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.dip.pivot.backend.model.ColumnWithType;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Chart dimension: a typed column plus binning, ordering, "others" handling and number formatting
 * options.
 */
@UIModel
public class DimensionDef extends ColumnWithType {

    /** An optional name to display instead of the column */
    public @Nullable String name;

    /** Rstin bins on numerical dimension ?*/
    public @Nullable Boolean isRBND;

    public @Nullable Boolean ignoreEmptyBins;

    public enum OneTickPerBin { YES, NO, AUTO }

    // For numerical dimensions
    public NumericalAxisParams numParams;

    // For date dimensions
    public DateAxisParams dateParams;

    // For all columns
    public int maxValues;

    /** Generate the others category ? */
    public boolean generateOthersCategory;

    public boolean forceLastPositionOthers;

    public OneTickPerBin oneTickPerBin;

    // Additional filters, e.g. top N constraints
    public List<JsonObject> filters;

    // Type of the dimension object
    public String isA;

    // Use a custom ordering for categorical dimensions
    public JsonObject sort;

    // Custom sorting values for categorical dimensions
    public @Nullable List<String> customSortingValues;

    // Does the dimension show its values on the axis and in cross-bar?
    public Boolean showDimensionValuesInChart;

    public String prefix;
    public String suffix;
    public Multiplier multiplier;
    public @Nullable Integer decimalPlaces;
    public @Nullable Boolean hideTrailingZeros;
    public DigitGrouping digitGrouping;
    public boolean useParenthesesForNegativeValues;
    public boolean shouldFormatInPercentage;
    public ChartDef.@Nullable TextFormattingOptions textFormatting;

    /**
     * Off unless set.
     */
    public boolean useLastValueAsTotal = false;

    public @Nullable String displayLabel;

    public @Nullable String hierarchyId;

    /**
     * Must be registered before deserializing charts that store oneTickPerBin as a boolean. true
     * maps to YES, false to NO, and strings such as "AUTO" map by name.
     */
    public static void registerJsonAdapter() {
        // Boolean values are also accepted and mapped to YES / NO
        JSON.registerAdapter(OneTickPerBin.class, (JsonDeserializer<OneTickPerBin>) (elt, type, ctx) -> {
            // A JSON object or array here throws instead of returning a value.
            JsonPrimitive oneTickPerBin = elt.getAsJsonPrimitive();
            if (oneTickPerBin.isBoolean()) {
                return oneTickPerBin.getAsBoolean() ? OneTickPerBin.YES : OneTickPerBin.NO;
            } else {
                // valueOf is case-sensitive; any string that is not a constant name throws
                // IllegalArgumentException.
                return OneTickPerBin.valueOf(oneTickPerBin.getAsString());
            }
        });
    }
}
