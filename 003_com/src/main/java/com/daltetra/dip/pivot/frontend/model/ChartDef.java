/*
 * Holds one chart's full configuration as a tree of plain objects with public fields: lists of
 * dimension, measure and unaggregated column definitions, plus nested option objects for
 * formatting, colors, axes, zoom, reference lines and each chart family. Many fields are
 * initialized inline, so a freshly constructed ChartDef already carries default option objects,
 * while fields without an initializer stay null until assigned. Reading from JSON mostly relies on
 * field defaults, except ScatterZoomOptions, whose registerJsonAdapter hands JSON a hand-written
 * deserializer that keeps defaults for absent keys. Two methods derive information from the state:
 * isNewChartEmpty tests for an untouched new chart, and getChartDisplayName maps the type and
 * variant pair to a human-readable label.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnWithType;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * State lives in public fields read and written directly, with no accessors or validation. Fields
 * without an initializer, such as the generic dimension lists, filters, referenceLines,
 * colorGroups, pivotTableOptions and gridlinesOptions, are null on a new instance, so readers must
 * check them before use.
 */
@UIModel
public class ChartDef {
    public @Nullable String id;

    /**
     * Switched on by getChartDisplayName; a null type makes that switch throw
     * NullPointerException.
     */
    public ChartType type;
    /**
     * Only consulted by getChartDisplayName for the types that have several renderings; for the
     * other types any value, including null, is ignored.
     */
    public ChartVariant variant;

    public String webAppType;

    public String name;

    public boolean userEditedName;

    /**
     * Boxed so that null can mean "not set", distinct from an explicit false.
     */
    public @Nullable Boolean displayWithECharts;
    public @Nullable Boolean displayWithEChartsByDefault;

    // Dimensions

    public List<DimensionDef> genericDimension0;
    /**
     * These generic lists have no initializer and start null, unlike the axis-specific lists
     * further down which start empty.
     */
    public List<DimensionDef> genericDimension1;
    public List<DimensionDef> facetDimension;
    public List<DimensionDef> animationDimension;
    /**
     * Along with genericDimension0 this is what isNewChartEmpty inspects; a null list counts as
     * empty there.
     */
    public List<MeasureDef> genericMeasures;
    public List<HierarchyDef> genericHierarchyDimension;
    public List<HierarchyDef> yHierarchyDimension;
    public List<HierarchyDef> xHierarchyDimension;
    public List<HierarchyDef> groupHierarchyDimension;
    public List<HierarchyDef> boxplotBreakdownHierarchyDimension;

    /**
     * A typed column used without aggregation, carrying its own number display settings:
     * multiplier, decimal places, digit grouping, parentheses for negatives, percentage, prefix
     * and suffix.
     */
    @UIModel
    public static class Unaggregated extends ColumnWithType {
        public boolean treatAsAlphanum;
        public String dateMode; // DateMode, currently a string
        public String isA; // String from IsA enumeration
        public int adminLevel;
        public Multiplier multiplier;
        /**
         * Boxed so an absent setting (null) can be told apart from zero decimal places or an
         * explicit false.
         */
        public @Nullable Integer decimalPlaces;
        public @Nullable Boolean hideTrailingZeros;
        public DigitGrouping digitGrouping;
        public boolean useParenthesesForNegativeValues;
        public boolean shouldFormatInPercentage;
        public String prefix;
        public String suffix;
        public @Nullable String displayLabel;
    }

    /**
     * Adds an optional aggregation function on top of the raw column, for use inside a
     * GeometryLayer.
     */
    public static class Geometry extends Unaggregated {
        public Aggregation.@Nullable Function aggregationFunction;
    }

    /**
     * One layer of a geometry map; each new layer starts with an empty geometry list, an empty
     * color column list and default ColorOptions.
     */
    public static class GeometryLayer {
        public List<Geometry> geometry = new ArrayList<>();
        public ColorOptions colorOptions = new ColorOptions();
        public List<Unaggregated> uaColor = new ArrayList<>(); // Numerical or categorical
    }

    /**
     * Groups an X and a Y unaggregated dimension list under an optional id, so several pairs can
     * live side by side.
     */
    public static class NADimensionPair {
        public @Nullable String id;
        public List<NADimensionDef> uaXDimension = new ArrayList<>();
        public List<NADimensionDef> uaYDimension = new ArrayList<>();
    }
    
    public List<DimensionDef> xDimension = new ArrayList<>();
    public List<DimensionDef> yDimension = new ArrayList<>();

    public List<NADimensionDef> uaXDimension = new ArrayList<>();
    public List<NADimensionDef> uaYDimension = new ArrayList<>();
    
    /**
     * Arrays.asList returns a fixed-size list holding exactly one pair, so set works but add or
     * remove throws UnsupportedOperationException until the field is replaced.
     */
    public List<NADimensionPair> uaDimensionPair = Arrays.asList(new NADimensionPair());

    public List<Unaggregated> uaSize = new ArrayList<>(); // Numerical
    public List<Unaggregated> uaColor = new ArrayList<>(); // Numerical or Categorical
    /**
     * Unlike uaSize and uaColor, the shape and tooltip lists carry no restriction on column kind
     * here.
     */
    public List<Unaggregated> uaShape = new ArrayList<>();
    
    public List<Unaggregated> uaTooltip = new ArrayList<>();
    
    public List<DimensionDef> groupDimension = new ArrayList<>();
    
    public List<MeasureDef> xMeasure = new ArrayList<>();
    public List<MeasureDef> yMeasure = new ArrayList<>();
    public List<MeasureDef> colorMeasure = new ArrayList<>();

    public List<MeasureDef> sizeMeasure = new ArrayList<>();
  
    public List<Unaggregated> geometry = new ArrayList<>();  // Admin0..2, geopoint, geojson

    /**
     * Same fixed-size single-element list as uaDimensionPair: a new chart has one default geometry
     * layer, and growing the list requires assigning a new one.
     */
    public List<GeometryLayer> geoLayers = Arrays.asList(new GeometryLayer());
    
    public List<MeasureDef> tooltipMeasures = new ArrayList<>();
    
    public List<DimensionDef> boxplotBreakdownDim = new ArrayList<>();

    public List<Unaggregated> boxplotValue = new ArrayList<>();

    public List<ChartFilter> filters; // Chart local filters, lazy-created
    
    public AxisFormattingOptions xAxisFormatting;
    /**
     * Starts as an empty list, whereas xAxisFormatting and radialAxisFormatting start null.
     */
    public List<AxisFormattingOptions> yAxesFormatting = new ArrayList<>();
    public AxisFormattingOptions radialAxisFormatting;

    /**
     * Defaults applied to every new chart: a stroke width of 2 and fill opacity of 0.5.
     */
    public int strokeWidth = 2;
    public float fillOpacity = 0.5f;

    /**
     * Tooltips are shown by default; a new ChartDef always has a non-null tooltipOptions.
     */
    public static class TooltipOptions {
      public boolean display = true;
    }
    public TooltipOptions tooltipOptions = new TooltipOptions();

    public int hexbinRadius;
    public int hexbinNumber;
    public HexbinRadiusMode hexbinRadiusMode;
    /**
     * No initializer, so this is null on a new chart.
     */
    public ValuesInChartDisplayOptions valuesInChartDisplayOptions;

    /**
     * Tick layout for an axis; mode defaults to INTERVAL and number stays null until set.
     */
    public static class AxisTicksConfig {
      public  enum  AxisTicksConfigMode {
        NUMBER,
        INTERVAL,
      }

      public AxisTicksConfigMode mode = AxisTicksConfigMode.INTERVAL;
      public @Nullable Double number;
    }

    public static class AxisFormattingOptions {
        public @Nullable String id;
        public @Nullable Boolean displayAxis;
        public @Nullable Boolean displayLineAndTicks;
        public boolean showAxisTitle;
        public boolean showAxisLabels = true;
        public @Nullable boolean labelAutoRotation = true;
        public @Nullable double labelRotationAngle = 0;
        public @Nullable String axisTitle;
        public @Nullable TextFormattingOptions axisTitleFormatting;
        public AxisValuesFormattingOptions axisValuesFormatting;
        /**
         * Both sub-objects are created with the formatting options, so a new instance has a
         * default tick config and an extent whose editMode and manualExtent are still null.
         */
        public @Nullable AxisTicksConfig ticksConfig = new AxisTicksConfig();
        public @Nullable CustomAxisExtent customExtent = new CustomAxisExtent();
        public @Nullable boolean isLogScale;
        public @Nullable boolean includeZero = true;
    }
    
    public static class AxisValuesFormattingOptions {
        public @Nullable NumberFormattingOptions numberFormatting;
        public TextFormattingOptions axisTicksFormatting;
    }
    
    /**
     * Text styling shared by many options in this class; a new instance uses size 11, color "#333"
     * and no background.
     */
    public static class TextFormattingOptions {
        public int fontSize = 11;
        public @Nullable String fontColor = "#333";
        public @Nullable boolean hasBackground = false;
        public @Nullable String backgroundColor;
        @UINullable public String fontFamily;


        /**
         * These setters are plain assignments with no range or format checks.
         */
        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }
        /**
         * Accepts null, which replaces the "#333" default with no color.
         */
        public void setFontColor(@Nullable String fontColor) {
            this.fontColor = fontColor;
        }

        public void setHasBackground(boolean hasBackground) {
            this.hasBackground = hasBackground;
        }

        public void setBackgroundColor(@Nullable String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setFontFamily(String fontFamily) {
            this.fontFamily = fontFamily;
        }

        /**
         * Leaves every field at its inline default.
         */
        public TextFormattingOptions() {
        }
        /**
         * Overrides only fontSize; color, background and font family keep their defaults.
         */
        public TextFormattingOptions(int fontSize) {
            this.fontSize = fontSize;
        }
    }  
    
    public enum ValuesInChartOverlappingStrategy {
        AUTO,
        ALL,
        AUTO_WITH_VALUES,
        AUTO_WITH_TOTALS,
    }

    public enum ValuesDisplayMode {
        VALUES,
        LABELS,
        VALUES_AND_LABELS,
        VALUES_AND_TOTALS
    }

    public enum ValuesInChartPlacementMode {
        AUTO,
        ABOVE,
        BELOW
    }

    /**
     * textFormatting has no initializer and starts null, while the boolean flags default to false.
     */
    public static class ValuesInChartDisplayOptions {
        public @Nullable boolean displayValues;
        public @Nullable boolean displayPieLabelsOrValues;
        public @Nullable ValuesDisplayMode displayMode;
        public @Nullable ValuesInChartOverlappingStrategy overlappingStrategy;
        public @Nullable Integer spacing;
        public @Nullable ValuesInChartPlacementMode placementMode;
        public TextFormattingOptions textFormatting;
    }
  
    public static class StackedColumnsTotalsDisplayInChartOptions {
      public TextFormattingOptions textFormatting = new TextFormattingOptions();
      public boolean addDetails;
      /**
       * Placement defaults to AUTO; spacing stays null until set.
       */
      public @Nullable ValuesInChartPlacementMode placementMode = ValuesInChartPlacementMode.AUTO;
      public @Nullable Integer spacing;
      public @Nullable List<MeasureDef> additionalMeasures = new ArrayList<>(); // additional measures to display in tooltip or in total label
    }

    public static class StackedColumnsOptions {
      public StackedColumnsTotalsDisplayInChartOptions totalsInChartDisplayOptions = new StackedColumnsTotalsDisplayInChartOptions();
    }
    /**
     * Construction builds the whole chain, stackedColumnsOptions to totalsInChartDisplayOptions to
     * textFormatting, so all three are non-null on a new chart.
     */
    public  @Nullable StackedColumnsOptions stackedColumnsOptions = new StackedColumnsOptions();

    public int chartHeight;

    public boolean smoothing;
    
    public boolean singleXAxis;
    public boolean multiTooltips;
    /**
     * Primitive int, so it is 0 on a new chart until assigned.
     */
    public int animationFrameDuration;
    
    public enum ExtentEditMode {
      AUTO, MANUAL
    }

    /**
     * manualExtent uses boxed Float, so individual bounds may be null; editMode starts null.
     */
    public static class CustomAxisExtent {
      public ExtentEditMode editMode;
      public Float[] manualExtent;
    }

    public boolean animationRepeat = true;

    public enum ColorMode {
        UNIQUE_SCALE,
        COLOR_GROUPS
    }

    public enum HexbinRadiusMode {
        ABSOLUTE,
        NUM_HEXAGONS
    }

    /**
     * Defaults give a custom palette with empty color and value lists; fixedValues is
     * package-private, so only code in this package can reach it.
     */
    public static class Palette {
        public String id = "__dku_custom__";
        public String name = "Custom palette";
        public List<String> colors = new ArrayList<>();
        public List<Double> values = new ArrayList<>();
        boolean fixedValues = false;
    }

    /**
     * A new instance holds a single color with 0.75 transparency, the "default" palette name, an
     * empty custom palette and an empty mutable map of custom colors.
     */
    public static class SimpleColorOptions {
        public String singleColor = "#659a88";
        public double transparency = 0.75;

        public String colorPalette = "default";
        public Palette customPalette = new Palette();
        public Map<String, String> customColors = new HashMap<>();
    }

    /**
     * Extends the simple options with scale and palette settings; quantizationMode has no
     * initializer and starts null, unlike ccScaleMode and paletteType, while numQuantizeSteps
     * starts at 5.
     */
    public static class ColorOptions extends SimpleColorOptions {
        public enum ContinuousColorScaleMode {
            NORMAL, LOG, SQRT, SQUARE
        }
        public enum PaletteType {
            CONTINUOUS, DIVERGING
        }
        public enum QuantizationMode {
            NONE, LINEAR, QUANTILES
        }

        public ContinuousColorScaleMode ccScaleMode = ContinuousColorScaleMode.NORMAL;
        public PaletteType paletteType = PaletteType.CONTINUOUS;
        public QuantizationMode quantizationMode;
        public int numQuantizeSteps = 5;

        public double paletteMiddleValue = 0.0;
        
        public double heatDensityMapIntensity = 0.5;
        public double heatDensityMapRadius = 0.5;
    }

    public ColorMode colorMode;

    public ColorOptions colorOptions = new ColorOptions();
    
    /**
     * One conditional coloring rule; mode picks the comparison and colorOptions the style applied.
     */
    public static class ColorRule {
        public enum Mode {
            LOWER_THAN, 
            LOWER_OR_EQUAL_THAN, 
            GREATER_THAN, 
            GREATER_OR_EQUAL_THAN, 
            DEFINED, 
            NOT_DEFINED, 
            EQUAL, 
            NOT_EQUAL, 
            BETWEEN, 
            NOT_BETWEEN, 
            CONTAINS, 
            CONTAINS_INSENSITIVE, 
            NOT_CONTAINS, 
            NOT_CONTAINS_INSENSITIVE, 
            REGEX
        }
        
        public Mode mode;
        public String styleClass;
        public SimpleColorOptions colorOptions = new SimpleColorOptions();
        /**
         * Typed Object, so the class does not fix what kind of value a rule holds; consumers must
         * check the runtime type.
         */
        public Object conditionValue1;
        public Object conditionValue2;
    }

    /**
     * A new group starts in SCALE mode with default ColorOptions and an empty colorMeasure list,
     * while the rules and appliedColumns arrays stay null.
     */
    public static class ColorGroup {
        public enum ColorGroupModes {
            SCALE, RULES
        }
        public @Nullable ColorGroupModes colorGroupMode = ColorGroupModes.SCALE;
        
        public ColorRule @Nullable [] rules;
        
        public DynamicValue @Nullable [] appliedColumns;  
        
        public @Nullable ColorOptions colorOptions = new ColorOptions();
        
        public @Nullable List<MeasureDef> colorMeasure = new ArrayList<>();
    }

    /**
     * Null on a new chart; colorMode, also without an initializer, starts null too.
     */
    public ColorGroup @Nullable [] colorGroups;

    public enum BubbleShape {
      EMPTY_CIRCLE,
      FILLED_CIRCLE,
    }

    /**
     * Bubbles start with radius 5; singleShape has no default and starts null.
     */
    public static class BubblesOptions {
        public double defaultRadius = 5;
        public BubbleShape singleShape;
    }

    public BubblesOptions bubblesOptions = new BubblesOptions();

    public enum ComputeMode {
        NORMAL, INDICE_100, CUMULATIVE, DIFFERENCE, LOG_SCALE, PERCENTAGE, AVG_RATIO
    }

    /**
     * Compute, X axis and Y axis modes all start at NORMAL.
     */
    public ComputeMode computeMode = ComputeMode.NORMAL;

    public enum XAxisMode {
        NORMAL, LOG, PERCENTAGE_STACK
    }

    public XAxisMode xAxisMode = XAxisMode.NORMAL;

    public enum YAxisMode {
        NORMAL, CUMULATIVE, DIFFERENCE
    }

    public YAxisMode yAxisMode = YAxisMode.NORMAL;

    public static class PieOptions {
        public double donutHoleSize = 50;
    }

    /**
     * Donut hole size defaults to 50.
     */
    public PieOptions pieOptions = new PieOptions();

    public enum RegressionType {
       LINEAR, POLYNOMIAL, EXPONENTIAL, LOGARITHMIC
    }
    /**
     * Regression display is off by default; when enabled it starts as LINEAR with the label at
     * INSIDE_END and fresh line and text formatting.
     */
    public static class Regression {
        public boolean show = false;
        public boolean displayFormula = false;
        public RegressionType type = RegressionType.LINEAR;
        public RegressionLinePosition labelPosition = RegressionLinePosition.INSIDE_END;
        public LineFormatting lineFormatting = new LineFormatting();
        public TextFormattingOptions textFormatting = new TextFormattingOptions();
    }

    public enum ConnectPointsSplitOpt {
        COLOR, SHAPE
    }

    /**
     * Point connection is disabled by default but already holds a COLOR split and a
     * LineFormatting, so enabling it needs no further setup.
     */
    public static class ConnectPointsOptions {
        public boolean enabled = false;
        public @Nullable ConnectPointsSplitOpt splitBy = ConnectPointsSplitOpt.COLOR;
        public @Nullable LineFormatting lineFormatting = new LineFormatting();
    }

    public static class DrilldownOptions {
        public boolean displayBreadcrumb = true;
    }

    public DrilldownOptions drilldownOptions = new DrilldownOptions();

    /**
     * Zoom is enabled and persisted by default; both scatter and lines zoom options inherit these
     * flags.
     */
    public static class ZoomOptions {
        public boolean enabled = true;
        public boolean persisted = true;
    }

    /**
     * Zoom state for scatter charts; a new instance is the identity transform, scale [1, 1] and
     * translate [0, 0], with no stored ranges.
     */
    public static class ScatterZoomOptions extends ZoomOptions {

        /**
         * Instance field initializers run before the constructor body, so scale and translate are
         * already two-element arrays when these assignments run.
         */
        public ScatterZoomOptions() {
            translate[0] = 0;
            translate[1] = 0;
            scale[0] = 1;
            scale[1] = 1;
        }
        /**
         * scale factor X and Y
         */
        public double[] scale = new double[2];

        /**
         * translate X and Y
         */
        public double[] translate = new double[2];

        /**
         * x-axis extent before zoom
         */
        public double @Nullable [] xRange = null;
        /**
         * y-axis extent before zoom
         */
        public double @Nullable [] yRange = null;

        /**
         * Primitive double, so it is 0 unless assigned or read from JSON.
         */
        public @Nullable double chartWidth;

        /**
         * Hands JSON a deserializer for this class; the class does not call this itself, so it
         * must be invoked before the custom parsing can apply.
         */
        public static void registerJsonAdapter() {
            JSON.registerAdapter(ScatterZoomOptions.class, (JsonDeserializer<ScatterZoomOptions>) (elt, type, ctx) -> {
                // Gson's getAsJsonObject throws IllegalStateException if the element is not a JSON
                // object.
                JsonObject obj = elt.getAsJsonObject();
                // Starting from a new instance means every key that is absent or JSON null keeps
                // its constructor or field default.
                ScatterZoomOptions options = new ScatterZoomOptions();
                JsonElement enabled = obj.get("enabled");
                // Absent or null keeps the inherited default of true.
                if (enabled != null && !enabled.isJsonNull()) { options.enabled = enabled.getAsBoolean(); }
                JsonElement persisted = obj.get("persisted");
                if (persisted != null && !persisted.isJsonNull()) { options.persisted = persisted.getAsBoolean(); }

                // scale is either an [x, y] array or a single factor applied to both axes
                JsonElement scale = obj.get("scale");
                // For example {"scale": 2} sets scale to [2.0, 2.0], while {"scale": [2, 3]}
                // replaces the array with [2.0, 3.0]; the array form takes its length from the
                // JSON, so [2] yields a one-element array.
                if (scale != null && !scale.isJsonNull()) {
                    if (scale.isJsonArray()) {
                        options.scale = toDoubleArray((JsonArray) scale);
                    }
                    else {
                        double scaleValue = scale.getAsDouble();
                        options.scale[0] = scaleValue;
                        options.scale[1] = scaleValue;
                    }
                }
                
                JsonElement translate = obj.get("translate");
                if (translate != null && !translate.isJsonNull()) {
                    // Unlike scale there is no single-number form: a non-array value makes
                    // getAsJsonArray throw IllegalStateException.
                    options.translate = toDoubleArray(translate.getAsJsonArray());
                }
                JsonElement xRange = obj.get("xRange");
                if (xRange != null && !xRange.isJsonNull()) {
                    // When absent, xRange and yRange stay null rather than becoming empty arrays.
                    options.xRange = toDoubleArray(xRange.getAsJsonArray());
                }
                JsonElement yRange = obj.get("yRange");
                if (yRange != null && !yRange.isJsonNull()) {
                    options.yRange = toDoubleArray(yRange.getAsJsonArray());
                }
                JsonElement chartWidth = obj.get("chartWidth");
                if (chartWidth != null && !chartWidth.isJsonNull()) {
                    // When absent, chartWidth stays 0.
                    options.chartWidth = chartWidth.getAsDouble();
                }
                return options;
            });
        }
    }

    /**
     * Converts a JSON array to a double array of the same length; null or JSON-null elements keep
     * the zero that a new double array holds, so [1, null, 3] becomes [1.0, 0.0, 3.0]. A
     * non-numeric element makes getAsDouble throw. Being private to ChartDef, it is still
     * reachable from the nested deserializer.
     */
    private static double[] toDoubleArray(JsonArray jsonArray) {
        double[] result = new double[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonElement element = jsonArray.get(i);
            if (element != null && !element.isJsonNull()) {
                result[i] = element.getAsDouble();
            }
        }
        return result;
    }

    public ScatterZoomOptions scatterZoomOptions = new ScatterZoomOptions();

    public enum TotalBarDisplayModes {
        LEFT, RIGHT, NONE
    }
    /**
     * Waterfall totals default to the right side with semantic colors on; the label starts as an
     * empty string rather than null.
     */
    public static class WaterfallOptions {
      public TotalBarDisplayModes totalBarDisplayMode = TotalBarDisplayModes.RIGHT;
      public boolean useSemanticWatertfallColors = true;
      public @Nullable String totalBarLabel = ""; // label displayed for left or right totals
    }
    public WaterfallOptions waterfallOptions = new WaterfallOptions();

    /**
     * Adds a nullable display interval and a brush flag, defaulting to shown, to the common zoom
     * flags.
     */
    public static class LinesZoomOptions extends ZoomOptions {
        public double @Nullable [] displayInterval;
        public boolean displayBrush = true;
    }

    public LinesZoomOptions linesZoomOptions = new LinesZoomOptions();

    /**
     * Shared by the scatter and multi-pair scatter options: a fresh ConnectPointsOptions,
     * rendering optimization off, numberOfRecords 1e6, the overview off and its threshold at
     * 50000.
     */
    public static class BaseScatterOptions {
        public ConnectPointsOptions connectPoints = new ConnectPointsOptions();
        public boolean optimizeRendering;
        public double numberOfRecords = 1e6;

        public boolean overviewEnabled = false;
        public double overviewDetailRawPointThreshold = 50000;
    }

    /**
     * Single-pair scatter adds equal scales, an identity line and regression settings.
     */
    public static class ScatterOptions extends BaseScatterOptions {
        public boolean equalScales;
        public boolean identityLine;
        public Regression regression = new Regression();
    }

    /**
     * Multi-pair scatter adds a separate color setting for the pairs.
     */
    public static class ScatterMPOptions extends BaseScatterOptions {
        public SimpleColorOptions pairColorOptions = new SimpleColorOptions();
    }

    public ScatterOptions scatterOptions = new ScatterOptions();
    public ScatterMPOptions scatterMPOptions = new ScatterMPOptions();

    public static class MapOptions {
      /**
       * Tiles default to "cartodb-positron" and the square grid is unlocked.
       */
      public String tilesLayer = "cartodb-positron";
      public boolean lockSquareGrid;
    }

    public MapOptions mapOptions = new MapOptions();

    public static class MapGridOptions {
      /**
       * Grid cells default to 0.6 degrees along both longitude and latitude.
       */
      public double gridLonDeg = 0.6;
      public double gridLatDeg = 0.6;
    }

    public MapGridOptions mapGridOptions = new MapGridOptions();

    public enum PolygonSources {
      MEASURES, DIMENSIONS,
    }

    public enum LineStyleTypes {
      SOLID, DASHED, DOTTED,
    }

    /**
     * Radar polygons start unfilled, sourced from MEASURES, with a solid line of width 2.
     */
    public static class RadarOptions {

      public static class LineStyle {
        public float width = 2;
        public LineStyleTypes type = LineStyleTypes.SOLID;
      }

      public boolean filled = false;
      public PolygonSources polygonsSource = PolygonSources.MEASURES;
      public LineStyle lineStyle = new LineStyle();
    }

    public RadarOptions radarOptions = new RadarOptions();

    public enum LinkColorVariants {
      SOURCE, GRADIENT, TARGET,
    }

    public static class SankeyOptions {
      public float curveness = 0.5f;
      public LinkColorVariants linkColorVariant = LinkColorVariants.GRADIENT;
      /**
       * No initializer, so node label formatting is null while curveness and link color have
       * defaults.
       */
      public TextFormattingOptions nodeLabelFormatting;
    }

    public SankeyOptions sankeyOptions = new SankeyOptions();

    /**
     * A column reference with optional type, inferred type, aggregation function or custom
     * function text, and a percentile that defaults to 0.
     */
    public static class DynamicValue {
        public String column;
        public AxisDef.@Nullable Type type;
        public @Nullable TensorType inferredType;
        public Aggregation.@Nullable Function function;
        public @Nullable String customFunction;
        public double percentile;
    }

    /**
     * On a new chart min, max, targets, ranges and axis are all null and the pointer is hidden
     * with no color set.
     */
    public static class GaugeOptions {
        /**
         * A gauge target reuses DynamicMeasure for its value; lineFormatting is created up front
         * while valueFormatting starts null.
         */
        public static class Target extends DynamicMeasure {
            public String prefix;
            public String suffix;

            public Multiplier multiplier;

            /** 
             *  The display format is customizable via this option.
             */
            public @Nullable ReferenceLinesNumberFormattingOptions numberFormatting;

            public LineFormatting lineFormatting = new LineFormatting();

            public boolean displayValue = false;
            public TextFormattingOptions valueFormatting;
        }

        public static class Range extends DynamicMeasure {
            public String color;
        }

        /**
         * Axis thickness defaults to 30 and customRanges to false.
         */
        public static class Axis {
            public @Nullable AxisTicksConfig ticksConfig = new AxisTicksConfig();
            public AxisValuesFormattingOptions axisValuesFormatting;
            public Integer thickness = 30;
            public boolean customRanges;
        }
        /**
         * Min and max reuse DynamicMeasure, so each can be any of the value sources that a
         * reference line supports.
         */
        public @Nullable DynamicMeasure min;
        public @Nullable DynamicMeasure max;
        public Target[] targets;
        public Range @Nullable [] ranges;
        public @Nullable Axis axis;
        public boolean displayPointer = false;
        public String pointerColor;
    }

    public GaugeOptions gaugeOptions = new GaugeOptions();

    public String thumbnailData; // base64 image

    /**
     * Defaults to true on a new chart.
     */
    public boolean useLiveProcessingIfAvailable = true;

    public enum LegendPlacement {
        SIDEBAR, INNER_TOP_RIGHT, INNER_TOP_LEFT, INNER_BOTTOM_RIGHT, INNER_BOTTOM_LEFT, OUTER_TOP, OUTER_RIGHT, OUTER_BOTTOM, OUTER_LEFT
    }
    /**
     * Legend goes outside on the right by default; legendFormatting stays null until set.
     */
    public LegendPlacement legendPlacement = LegendPlacement.OUTER_RIGHT;

    public @Nullable TextFormattingOptions legendFormatting;


  /**
   * Kept as a raw Gson JsonObject, so its content is not typed by this class.
   */
  public JsonObject webAppConfig;

    public static enum PivotTableMeasureDisplayMode {
      ROWS, COLUMNS 
    }
    
    /**
     * Sub-total flags for rows and columns; both default to false.
     */
    public static class PivotTableDisplaySubTotals {
      public boolean rows;
      public boolean columns;
    }
    
    /**
     * Grand-total flags use singular names, row and column, unlike the plural names in
     * PivotTableDisplaySubTotals.
     */
    public static class PivotTableDisplayGrandTotals {
      public boolean row;
      public boolean column;
    }

    public static class PivotTableDisplayTotals {
      public PivotTableDisplaySubTotals subTotals;
      public PivotTableDisplayGrandTotals grandTotal;
    }

    /**
     * All header visibility flags default to true and freezeRowHeaders to false, while every
     * TextFormattingOptions field starts null.
     */
    public static class PivotTableFormatting {
      public boolean showRowHeaders = true;
      public boolean showRowMainHeaders = true;
      public TextFormattingOptions rowMainHeaders;
      public TextFormattingOptions rowSubheaders;
      public boolean freezeRowHeaders;
      public boolean showColumnHeaders = true;
      public boolean showColumnMainHeaders = true;
      public TextFormattingOptions columnMainHeaders;
      public TextFormattingOptions columnSubheaders;
      public TextFormattingOptions values;
      public TextFormattingOptions rowHeaders;
      public TextFormattingOptions columnHeaders;
    }

    /**
     * displayTotals, tableFormatting and measureDisplayMode start null; rows and columns are
     * expanded by default and the sidebar shown.
     */
    public static class PivotTableOptions {
        public boolean displayEmptyValues;
        public boolean showSidebar = true;
        public PivotTableMeasureDisplayMode measureDisplayMode;
        public PivotTableDisplayTotals displayTotals;
        public PivotTableFormatting tableFormatting;
        public boolean areRowsExpandedByDefault = true;
        public boolean areColumnExpandedByDefault = true;
    
        /**
         * The three maps start empty and mutable, keyed by string ids.
         */
        public Map<String, Boolean> rowIdByCustomExpandedStatus = new HashMap<>();
        public Map<String, Boolean> columnIdByCustomExpandedStatus = new HashMap<>();
        public Map<String, Integer> columnIdByCustomWidth = new HashMap<>();
    }

    /**
     * Null on a new chart, unlike most other per-type option objects.
     */
    public PivotTableOptions pivotTableOptions;

    // Reference lines

    public static enum ChartLineType {
        DASHED, FILLED
    }
    
    public static enum ReferenceLinePosition {
        INSIDE_START_TOP, INSIDE_END_TOP, INSIDE_START_BOTTOM, INSIDE_END_BOTTOM
    }

    public static enum RegressionLinePosition {
        INSIDE_START, INSIDE_END
    }

    public static enum ReferenceLineAxis {
        LEFT_Y_AXIS, RIGHT_Y_AXIS, X_AXIS, CUSTOM_Y_AXIS, 
    }
    
    /**
     * Serves as the multiplier type both for ReferenceLine and for its number formatting.
     */
    public static enum ReferenceLineMultiplier {
        Inherit, Auto, None, Thousands, Millions, Millions_alt, Billions, Billions_alt
    }
    

    public static enum ValueType {
        Constant, AggregatedColumn, DatasetColumn, CustomAggregation
    }

    public static class ReferenceLineAxisInfo {
        public ReferenceLineAxis type = ReferenceLineAxis.LEFT_Y_AXIS;
        public @Nullable String axisId;
    }

    /**
     * Binds the generic number formatting to ReferenceLineMultiplier and adds nothing else.
     */
    public static class ReferenceLinesNumberFormattingOptions
            extends GenericNumberFormattingOptions<ReferenceLineMultiplier> {
    }
    
    /**
     * A value that can come from several sources: the three DynamicValue fields line up with the
     * ValueType constants other than Constant, and the constant fields with Constant. This class
     * does not check that only the field matching sourceType is filled.
     */
    public static class DynamicMeasure {
        public ValueType sourceType;
        public DynamicValue aggregatedColumn;
        public DynamicValue datasetColumn;
        public DynamicValue customAggregation;
        // Optional:
        public Aggregation.@Nullable Function aggregation;
        public double percentile;
        public boolean isCustomPercentile;

        public double constantValue;
        public double constantDateValue;
        public double defaultConstantValue;
        
        /**
         * Defaults to false, so existing filters are not ignored unless set.
         */
        public boolean ignoreExistingFilters = false;
    }

    /**
     * A reference line reuses DynamicMeasure for its value and adds label, number formatting and
     * axis placement; lineFormatting and valueFormatting start null here, unlike a gauge Target's
     * lineFormatting.
     */
    public static class ReferenceLine extends DynamicMeasure {
        
        public String prefix;
        public String suffix;

        public ReferenceLineMultiplier multiplier;

        /**
         * The display format is customizable via this option.
         */
        public @Nullable ReferenceLinesNumberFormattingOptions numberFormatting;

        public ReferenceLinePosition labelPosition = ReferenceLinePosition.INSIDE_START_TOP;

        public LineFormatting lineFormatting;
        
        /**
         * Created on construction and pointing at LEFT_Y_AXIS, with axisId null.
         */
        public ReferenceLineAxisInfo axis = new ReferenceLineAxisInfo();

        public boolean displayValue = false;
        public TextFormattingOptions valueFormatting;
    }
    
    
    /**
     * Null on a new chart rather than an empty array.
     */
    public ReferenceLine[] referenceLines;
    
    /**
     * Defaults to black with size 1; type starts null.
     */
    public static class LineFormatting {
        public @Nullable ChartLineType type;
        public @Nullable String color = "#000";
        public int size = 1;
    }

    // Gridlines

    public static enum GridlinesAxisType {
        LEFT_Y_AXIS, 
        RIGHT_Y_AXIS, 
        LEFT_AND_RIGHT_Y_AXIS, 
        CUSTOM_Y_AXIS, 
    }

    /**
     * axisId is nullable and starts null alongside type.
     */
    public static class GridlinesAxis {
        public GridlinesAxisType type;
        public @Nullable String axisId;
    }
    
    /**
     * Gridlines start hidden; displayAxis and lineFormatting start null.
     */
    public static class GridlinesOption {
        public boolean show;
        public @Nullable GridlinesAxis displayAxis;
        public LineFormatting lineFormatting;
    }
    
    public static class GridlinesOptions {
        public GridlinesOption vertical;
        public GridlinesOption horizontal;
    }
    
    /**
     * Null on a new chart, so both vertical and horizontal options are absent until assigned.
     */
    public GridlinesOptions gridlinesOptions;

    /**
     * True only when name is exactly "New chart" (case-sensitive; a null name gives false since
     * equals is called on the literal) and both genericDimension0 and genericMeasures are null or
     * empty. For example a chart named "New chart" with one measure returns false.
     */
    public boolean isNewChartEmpty() {
        return "New chart".equals(name) && CollectionUtils.isEmpty(genericDimension0) && CollectionUtils.isEmpty(genericMeasures);
    }

    /**
     * Maps type, and for some types variant, to a label. Example: stacked_bars with stacked_100
     * gives "Horizontal stacked bars 100%". Types that use variant return "Unknown" for any
     * unlisted variant, including null, while a type with no case reaches the default and throws
     * IllegalStateException.
     */
    public String getChartDisplayName() {
        String chartName;
        switch (type) {
            case grouped_columns:
                chartName ="Vertical bars";
                break;
            case stacked_bars:
                // Enum constants are singletons, so == compares variants correctly and a null
                // variant simply falls through to "Unknown".
                if(variant == ChartVariant.normal) {
                    chartName ="Horizontal stacked bars";
                }
                else if(variant == ChartVariant.stacked_100) {
                    chartName ="Horizontal stacked bars 100%";
                }
                else {
                    chartName = "Unknown";
                }
                break;
            case stacked_columns:
                if(variant == ChartVariant.normal) {
                    chartName ="Vertical stacked bars";
                }
                else if(variant == ChartVariant.stacked_100) {
                    chartName ="Vertical stacked bars 100%";
                }
                else {
                    chartName = "Unknown";
                }
                break;
            case multi_columns_lines:
                chartName ="Mix";
                break;
            case lines:
                chartName ="Lines";
                break;
            case stacked_area:
                if(variant == ChartVariant.normal) {
                    chartName ="Stacked areas";
                }
                else if(variant == ChartVariant.stacked_100) {
                    chartName ="Stacked areas 100%";
                }
                else {
                    chartName = "Unknown";
                }
                break;
            case pivot_table:
                chartName ="Pivot table";
                break;
            case scatter:
                chartName ="Scatter plot";
                break;
            case scatter_multiple_pairs:
                chartName ="Scatter multi-pair";
                break;
            case grouped_xy:
                chartName ="Grouped bubbles";
                break;
            case binned_xy:
                // binned_xy has three labelled variants: normal gives bubbles, binned_xy_rect
                // rectangles and binned_xy_hex hexagons.
                if(variant == ChartVariant.normal) {
                    chartName ="Binned bubbles";
                } else if(variant == ChartVariant.binned_xy_rect) {
                    chartName ="Binned rectangles";
                }
                else if(variant == ChartVariant.binned_xy_hex) {
                    chartName ="Binned hexagons";
                }   
                else {
                    chartName = "Unknown";
                }
                break;
            case density_2d:
                chartName = "2D distribution";
                break;
            case treemap:
                chartName ="Treemap";
                break;
            case kpi:
                chartName ="KPIs";
                break;
            case radar:
                chartName ="Radar";
                break;
            case gauge:
                chartName ="Gauge";
                break;
            case sankey:
                chartName ="Sankey";
                break;
            case scatter_map:
                chartName ="Scatter map";
                break;
            case density_heat_map:
                chartName ="Density map";
                break;
            case geom_map:
                chartName ="Geometry map";
                break;
            case admin_map:
                // Here normal means the bubble rendering and filled_map the filled one.
                if(variant == ChartVariant.normal) {
                    chartName ="Administrative map (bubbles)";
                }
                else if(variant == ChartVariant.filled_map) {
                    chartName ="Administrative map (filled)";
                }
                else {
                    chartName = "Unknown";
                }
                break;
            case grid_map:
                chartName ="Grid map";
                break;
            case boxplots:
                chartName ="Boxplot";
                break;
            case pie:
                // normal gives "Pie" and donut gives "Donut"; any other variant is "Unknown".
                if(variant == ChartVariant.normal) {
                    chartName ="Pie";
                }
                else if(variant == ChartVariant.donut) {
                    chartName ="Donut";
                }
                else {
                    chartName = "Unknown";
                }
                break;
            case lift:
                chartName ="Lift chart";
                break;
            // Reached for any ChartType constant without a case above; the method never returns
            // null.
            default:
                throw new IllegalStateException("Unsupported graph type");
        }
        return chartName;
    }
}
