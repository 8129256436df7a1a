/*
 * Keeps a name-keyed registry of processor metadata and turns script steps into processors or JSON
 * reports. A static initializer fills the registry once. For each processor it records the
 * step-parameter class with the script deserializer, then stores the meta under its name. Lookups
 * by step type back `build`, `getMeta` and `getReport`. `getStandardLibrary` copies the registry
 * into a list and moves the join processors to the end. `PipelineContext` carries the meanings
 * service that each built processor receives. Everything runs after class initialization, so the
 * registry is filled before any static method here returns.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.PluginEntryPoint;
import com.daltetra.dip.contribs.PythonContrib;
import com.daltetra.dip.contribs.PythonContribService;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.meanings.AbstractBasicMeaningsService;
import com.daltetra.dip.meanings.ScopedBasicMeaningsPseudoService;
import com.daltetra.dip.meanings.SharedBasicMeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStepDeserializer;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.bigdata.GenerateBigData;
import com.daltetra.dip.shaker.processors.cleansing.FillEmptyWithComputedValue;
import com.daltetra.dip.shaker.processors.cleansing.FillEmptyWithValue;
import com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnBadType;
import com.daltetra.dip.shaker.processors.cleansing.MergeLongTailValues;
import com.daltetra.dip.shaker.processors.cleansing.RemoveRowsOnEmpty;
import com.daltetra.dip.shaker.processors.cleansing.SplitInvalidCells;
import com.daltetra.dip.shaker.processors.cleansing.UpDownFiller;
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.expr.ExtractNumbers;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.shaker.processors.expr.GrokProcessor;
import com.daltetra.dip.shaker.processors.expr.MatchCounter;
import com.daltetra.dip.shaker.processors.expr.NGramExtract;
import com.daltetra.dip.shaker.processors.expr.SplitIntoChunks;
import com.daltetra.dip.shaker.processors.expr.TextSimplifierProcessor;
import com.daltetra.dip.shaker.processors.expr.Tokenizer;
import com.daltetra.dip.shaker.processors.filtering.ColumnsSelector;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnDate;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnExplicitConditions;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnNumericalRange;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnValue;
import com.daltetra.dip.shaker.processors.geo.ChangeCRSProcessor;
import com.daltetra.dip.shaker.processors.geo.GeoDistanceProcessor;
import com.daltetra.dip.shaker.processors.geo.GeoIPResolver;
import com.daltetra.dip.shaker.processors.geo.GeoPointBufferProcessor;
import com.daltetra.dip.shaker.processors.geo.GeoPointCreator;
import com.daltetra.dip.shaker.processors.geo.GeoPointExtractor;
import com.daltetra.dip.shaker.processors.geo.GeocoderProcessor;
import com.daltetra.dip.shaker.processors.geo.GeometryInfoExtractor;
import com.daltetra.dip.shaker.processors.geo.NearestNeighbourGeoJoiner;
import com.daltetra.dip.shaker.processors.join.MemoryEquiJoiner;
import com.daltetra.dip.shaker.processors.numbers.BinnerProcessor;
import com.daltetra.dip.shaker.processors.numbers.CurrencyConverterProcessor;
import com.daltetra.dip.shaker.processors.numbers.MeanProcessor;
import com.daltetra.dip.shaker.processors.numbers.MinMaxProcessor;
import com.daltetra.dip.shaker.processors.numbers.NumericalCombinator;
import com.daltetra.dip.shaker.processors.numbers.NumericalFormatConverter;
import com.daltetra.dip.shaker.processors.numbers.RoundProcessor;
import com.daltetra.dip.shaker.processors.publicdata.EnrichFrenchDepartement;
import com.daltetra.dip.shaker.processors.publicdata.EnrichFrenchPostcode;
import com.daltetra.dip.shaker.processors.reshaping.ArrayFold;
import com.daltetra.dip.shaker.processors.reshaping.ArrayUnfold;
import com.daltetra.dip.shaker.processors.reshaping.ConcatArraysProcessor;
import com.daltetra.dip.shaker.processors.reshaping.MultiColumnByPrefixFold;
import com.daltetra.dip.shaker.processors.reshaping.MultiColumnFold;
import com.daltetra.dip.shaker.processors.reshaping.NestProcessor;
import com.daltetra.dip.shaker.processors.reshaping.ObjectFoldProcessor;
import com.daltetra.dip.shaker.processors.reshaping.Pivot;
import com.daltetra.dip.shaker.processors.reshaping.RepeatableUnfold;
import com.daltetra.dip.shaker.processors.reshaping.SplitFold;
import com.daltetra.dip.shaker.processors.reshaping.SplitUnfold;
import com.daltetra.dip.shaker.processors.reshaping.Transpose;
import com.daltetra.dip.shaker.processors.reshaping.Unfold;
import com.daltetra.dip.shaker.processors.reshaping.ZipArraysProcessor;
import com.daltetra.dip.shaker.processors.time.DateComponentsExtractor;
import com.daltetra.dip.shaker.processors.time.DateFormatter;
import com.daltetra.dip.shaker.processors.time.DateIncrement;
import com.daltetra.dip.shaker.processors.time.DateParser;
import com.daltetra.dip.shaker.processors.time.DateTruncate;
import com.daltetra.dip.shaker.processors.time.UNIXTimestampParser;
import com.daltetra.dip.shaker.processors.time.ical.DateDifference;
import com.daltetra.dip.shaker.processors.time.ical.HolidaysComputer;
import com.daltetra.dip.shaker.processors.transform.ArrayExtractProcessor;
import com.daltetra.dip.shaker.processors.transform.ArraySortProcessor;
import com.daltetra.dip.shaker.processors.transform.Coalesce;
import com.daltetra.dip.shaker.processors.transform.ColumnCopier;
import com.daltetra.dip.shaker.processors.transform.ColumnPseudonymization;
import com.daltetra.dip.shaker.processors.transform.ColumnRenamer;
import com.daltetra.dip.shaker.processors.transform.ColumnReorder;
import com.daltetra.dip.shaker.processors.transform.ColumnSplitter;
import com.daltetra.dip.shaker.processors.transform.ColumnsConcat;
import com.daltetra.dip.shaker.processors.transform.ComputeNTile;
import com.daltetra.dip.shaker.processors.transform.CurrencySplitter;
import com.daltetra.dip.shaker.processors.transform.FillColumn;
import com.daltetra.dip.shaker.processors.transform.FindReplace;
import com.daltetra.dip.shaker.processors.transform.LongTailGrouper;
import com.daltetra.dip.shaker.processors.transform.MeaningTranslate;
import com.daltetra.dip.shaker.processors.transform.RegexpExtractor;
import com.daltetra.dip.shaker.processors.transform.StringTransformer;
import com.daltetra.dip.shaker.processors.transform.SwitchCase;
import com.daltetra.dip.shaker.processors.transform.UseRowAsHeader;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.shaker.processors.typespecific.BooleanNot;
import com.daltetra.dip.shaker.processors.typespecific.DatabricksMLFlowExperimentDeltaSyncExtractor;
import com.daltetra.dip.shaker.processors.typespecific.EmailSplitter;
import com.daltetra.dip.shaker.processors.typespecific.JSONFlattener;
import com.daltetra.dip.shaker.processors.typespecific.JSONPathExtractor;
import com.daltetra.dip.shaker.processors.typespecific.MeasureNormalize;
import com.daltetra.dip.shaker.processors.typespecific.QueryStringSplitter;
import com.daltetra.dip.shaker.processors.typespecific.TypeSetter;
import com.daltetra.dip.shaker.processors.typespecific.URLSplitter;
import com.daltetra.dip.shaker.processors.typespecific.UserAgentClassifier;
import com.daltetra.dip.shaker.processors.typespecific.VisitorIdGenerator;
import com.daltetra.dip.shaker.processors.udf.PythonContribProcessor;
import com.daltetra.dip.shaker.processors.udf.PythonUDF;
import com.daltetra.dip.shaker.server.ProcessorLibraryDesc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.log4j.Logger;

public class BaseProcessorsFactory {
    /**
     * The body is empty on purpose: calling it makes the JVM initialize the class and run the
     * static block, so callers can force built-in registration at a point they choose.
     */
    public static void loadClass() { }

    /**
     * Keys are `ProcessorMeta.getName()`, so registering a second meta with the same name replaces
     * the first. Being concurrent, the map lets unsynchronized readers such as `getMeta` run while
     * synchronized registrations are writing.
     */
    static Map<String, ProcessorMeta<?,?>> processorLibrary = new ConcurrentHashMap<>();


    public static final String NULL_VALUE = "";

    /**
     * Registers the parameter class before the map entry, so a step whose type is visible in the
     * map can also be deserialized. Synchronizing on the class keeps the two writes of one
     * registration from interleaving with another registration's writes.
     */
    public static synchronized void addBuiltinProcessor(ProcessorMeta<?,?> processorMeta) {
        ScriptStepDeserializer.registerStepParams(processorMeta.getName(), (Class<? extends StepParams>)processorMeta.stepParamClass());
        processorLibrary.put(processorMeta.getName(), processorMeta);
    }

    /**
     * Goes through the built-in path, then stamps the plugin id on the same meta object the map
     * now holds, so later lookups by name return it with `plugin` set.
     */
    public static void addProcessor(PluginEntryPoint entryPoint, ProcessorMeta<?,?> processorMeta) {
        addBuiltinProcessor(processorMeta);
        processorMeta.plugin = entryPoint.getPluginId();
    }

    /**
     * The static block below uses this for warnings, and so does `getReport`.
     */
    private final static Logger logger = Logger.getLogger("dku.shaker.processors");

    static {
        // String / time / numeric parsing
        addBuiltinProcessor(FindReplace.META);
        // Registration order in this block does not decide listing order, because the registry is
        // a hash map. The only ordering applied is the joiner move in `getStandardLibrary`.
        addBuiltinProcessor(SwitchCase.META);
        addBuiltinProcessor(VisualIfRule.META);
        addBuiltinProcessor(ColumnSplitter.META);
        addBuiltinProcessor(StringTransformer.META);
        addBuiltinProcessor(CreateColumnWithGREL.META);
        addBuiltinProcessor(GrokProcessor.META);
        addBuiltinProcessor(RegexpExtractor.META);
        addBuiltinProcessor(ColumnsConcat.META);
        addBuiltinProcessor(TextSimplifierProcessor.META);
        addBuiltinProcessor(Tokenizer.META);
        addBuiltinProcessor(SplitIntoChunks.META);
        addBuiltinProcessor(NGramExtract.META);
        addBuiltinProcessor(ExtractNumbers.META);
        addBuiltinProcessor(BooleanNot.META);
        addBuiltinProcessor(MeasureNormalize.META);
        addBuiltinProcessor(ArrayExtractProcessor.META);
        addBuiltinProcessor(ArraySortProcessor.META);
        addBuiltinProcessor(MeaningTranslate.META);
        addBuiltinProcessor(CurrencySplitter.META);
        addBuiltinProcessor(ColumnReorder.META);
        addBuiltinProcessor(ComputeNTile.META);
        addBuiltinProcessor(FillColumn.META);
        addBuiltinProcessor(ColumnPseudonymization.META);
        addBuiltinProcessor(Coalesce.META);

        // Filtering / selection
        addBuiltinProcessor(FilterAndFlagOnValue.META_FILTER);
        // The filter and flag variants come from one class as two metas with distinct names, so
        // each is a separate step type.
        addBuiltinProcessor(FilterAndFlagOnValue.META_FLAG);
        addBuiltinProcessor(ColumnsSelector.META);
        addBuiltinProcessor(FilterAndFlagOnDate.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnDate.META_FLAG);
        addBuiltinProcessor(FilterAndFlagOnNumericalRange.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnNumericalRange.META_FLAG);
        addBuiltinProcessor(FilterAndFlagOnCustomFormulaResult.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnCustomFormulaResult.META_FLAG);
        addBuiltinProcessor(FilterAndFlagOnExplicitConditions.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnBadType.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnBadType.META_FLAG);        
        addBuiltinProcessor(RemoveRowsOnEmpty.META);        

        // Data quality
        addBuiltinProcessor(FillEmptyWithValue.META);
        addBuiltinProcessor(SplitInvalidCells.META);
        addBuiltinProcessor(UpDownFiller.META);
        addBuiltinProcessor(NumericalFormatConverter.META);
        addBuiltinProcessor(MergeLongTailValues.META);
        addBuiltinProcessor(FillEmptyWithComputedValue.META);

        // Analytics formats
        addBuiltinProcessor(UserAgentClassifier.META);
        addBuiltinProcessor(QueryStringSplitter.META);
        addBuiltinProcessor(URLSplitter.META);
        addBuiltinProcessor(EmailSplitter.META);
        addBuiltinProcessor(DatabricksMLFlowExperimentDeltaSyncExtractor.META);
        addBuiltinProcessor(VisitorIdGenerator.META);
        addBuiltinProcessor(JSONFlattener.META);
        addBuiltinProcessor(JSONPathExtractor.META);

        // Dates
        addBuiltinProcessor(DateParser.META);
        addBuiltinProcessor(UNIXTimestampParser.META);
        addBuiltinProcessor(DateComponentsExtractor.META);
        addBuiltinProcessor(DateFormatter.META);
        addBuiltinProcessor(DateDifference.META);
        addBuiltinProcessor(HolidaysComputer.META);
        addBuiltinProcessor(DateIncrement.META);
        addBuiltinProcessor(DateTruncate.META);

        // Numeric
        addBuiltinProcessor(BinnerProcessor.META);
        addBuiltinProcessor(NumericalCombinator.META);
        addBuiltinProcessor(RoundProcessor.META);
        addBuiltinProcessor(MeanProcessor.META);
        addBuiltinProcessor(MinMaxProcessor.META);
        addBuiltinProcessor(CurrencyConverterProcessor.META);

        // Geoplaces
        addBuiltinProcessor(GeoIPResolver.META);
        addBuiltinProcessor(GeoPointExtractor.META);
        addBuiltinProcessor(GeoPointCreator.META);
        addBuiltinProcessor(NearestNeighbourGeoJoiner.META);
        addBuiltinProcessor(GeocoderProcessor.META);
        // When this check is false, the coordinate-change type never enters the map. A step of
        // that type then fails in `getMeta` with the not-installed error rather than at build
        // time.
        if (BuiltinsLoader.geoToolsAvailable()) {
            addBuiltinProcessor(ChangeCRSProcessor.META);
        } else {
            logger.warn("Java 7, not loading 'change coordinates' processor");
        }
        addBuiltinProcessor(GeometryInfoExtractor.META);
        addBuiltinProcessor(GeoDistanceProcessor.META);
        addBuiltinProcessor(GeoPointBufferProcessor.META);

        // Public data
        addBuiltinProcessor(EnrichFrenchDepartement.META);
        addBuiltinProcessor(EnrichFrenchPostcode.META);

        // Shaping / reshaping
        addBuiltinProcessor(Unfold.META);
        addBuiltinProcessor(ArrayUnfold.META);
        addBuiltinProcessor(SplitUnfold.META);
        addBuiltinProcessor(RepeatableUnfold.META);
        addBuiltinProcessor(SplitFold.META);
        addBuiltinProcessor(ArrayFold.META);
        addBuiltinProcessor(ObjectFoldProcessor.META);
        addBuiltinProcessor(MultiColumnFold.META);
        addBuiltinProcessor(Pivot.META);
        addBuiltinProcessor(ZipArraysProcessor.META);
        addBuiltinProcessor(ConcatArraysProcessor.META);
        addBuiltinProcessor(MultiColumnByPrefixFold.META);
        addBuiltinProcessor(NestProcessor.META);

        //Join
        addBuiltinProcessor(MemoryEquiJoiner.META);
        // The fuzzy join is registered from the same class under its own name.
        // `getStandardLibrary` moves it to the end together with the plain join.
        addBuiltinProcessor(MemoryEquiJoiner.META_FUZZY);

        addBuiltinProcessor(UseRowAsHeader.META);

        addBuiltinProcessor(PythonUDF.META);
        addBuiltinProcessor(GenerateBigData.META);

        addBuiltinProcessor(Transpose.META);
        
        addBuiltinProcessor(ColumnCopier.META);
        addBuiltinProcessor(MatchCounter.META);
        addBuiltinProcessor(EnrichWithRecordContextProcessor.META);
        addBuiltinProcessor(EnrichWithBuildContextProcessor.META);
        addBuiltinProcessor(ColumnRenamer.META);
        addBuiltinProcessor(TypeSetter.META);
        addBuiltinProcessor(LongTailGrouper.META);
        // Python contrib processors are added only when the application is configured, and only
        // once, during class initialization. Each contrib is wrapped in a `PythonContribProcessor`
        // built with a null second argument, just to obtain its meta.
        if (ApplicationConfigurator.isConfigured()) {
            PythonContribService pcs = new PythonContribService();
            for (PythonContrib pc : pcs.getContribs()) {
                addBuiltinProcessor(new PythonContribProcessor(pc, null).getMeta());
            }
        }
    }

    /**
     * Builds the list from a fresh copy of the map values, so removing and re-adding entries never
     * touches the registry. The map gives no set order, so only the three joiners get a fixed
     * position. They end up last, in the order the calls run: plain join, fuzzy join,
     * nearest-neighbour geo join. For example, [A, Join, B, NN, C] becomes [A, B, C, Join, NN],
     * and the fuzzy join is appended between them if present.
     */
    public static ProcessorLibraryDesc getStandardLibrary(Params p, String language) {

        List<ProcessorMeta<?,?>> processors = Lists.newArrayList(processorLibrary.values());

        // Declared as `Function<String,Void>` and always returns null, so it is used only for its
        // side effect on `processors`. Because names are map keys, at most one entry can match. A
        // name that was never registered leaves the list unchanged.
        Function<String,Void> moveToEnd = (proc) -> {
            ProcessorMeta<?, ?> found = null;
            for (Iterator<ProcessorMeta<?, ?>> iter = processors.iterator(); iter.hasNext(); ) {
                ProcessorMeta<?, ?> pm = iter.next();
                if (proc.equals(pm.getName())) {
                    found = pm;
                    // Removing through the iterator avoids a `ConcurrentModificationException`.
                    // The entry is re-appended only after the loop ends, so appending never
                    // disturbs the iteration.
                    iter.remove();
                    break;
                }
            }

            if (found != null) {
                processors.add(found);
            }

            return null;
        };
        moveToEnd.apply(MemoryEquiJoiner.META.getName());
        moveToEnd.apply(MemoryEquiJoiner.META_FUZZY.getName());
        moveToEnd.apply(NearestNeighbourGeoJoiner.META.getName());

        return new ProcessorLibraryDesc(p, language, processors);
    }

    /**
     * Every return carries `processorType`. An unknown type yields only that property. A known
     * type whose meta returns a non-null self-report yields that report's fields plus the type.
     * Any exception while building the report is logged, and the minimal object is returned
     * instead of the error being thrown.
     */
    public static JsonObject getReport(ProcessorScriptStep step) {
        JsonObject ret = new JsonObject();
        ret.addProperty("processorType", step.type);
        if (processorLibrary.containsKey(step.type)) {
            try {
                ProcessorMeta<?,?> processorMeta = processorLibrary.get(step.type);
                @SuppressWarnings("unchecked")
                Object oret = ((ProcessorMeta<?, StepParams>) processorMeta).selfReportCast(step.params);
                // A null self-report means the processor has nothing to add, so the minimal object
                // built above is kept.
                if (oret != null) {
                    // Serializing to a JSON string and parsing it back turns an arbitrary report
                    // object into a Gson tree. The parsed tree replaces `ret`, so `processorType`
                    // has to be set again on the next line.
                    ret = JSON.parse(JSON.json(oret), JsonObject.class);
                    ret.addProperty("processorType", step.type);
                }
            } catch (Exception e) {
                logger.warn("Failed to get report for processor:" + e.getMessage());
            }

        }
        return ret;
    }

    /**
     * Serializable so a context can travel along with the pipeline it configures. Its only state
     * is the meanings service, which is final.
     */
    public static class PipelineContext implements Serializable {
        private static final long serialVersionUID = 1L;
        public final AbstractBasicMeaningsService basicMeaningsService;
        /**
         * Protected, so other code in the package and subclasses can supply any meanings service
         * directly. Outside callers go through the list constructor or one of the two factories.
         */
        protected PipelineContext(AbstractBasicMeaningsService basicMeaningsService) {
            this.basicMeaningsService = basicMeaningsService;
        }
        /**
         * User-defined meanings get wrapped in a scoped pseudo-service, so they apply only to
         * pipelines built with this context.
         */
        public PipelineContext(List<UserDefinedMeaning> userDefinedMeanings) {
            this(new ScopedBasicMeaningsPseudoService(userDefinedMeanings));
        }
        /**
         * A context with no user-defined meanings, built from an empty list through the scoped
         * constructor.
         */
        public static PipelineContext fakePipelineContext() {
            return new PipelineContext(Lists.newArrayList());
        }
        /**
         * Fetches the shared meanings service from the Spring context, so it only works where that
         * context has a `SharedBasicMeaningsService` bean.
         */
        public static PipelineContext sharedPipelineContext() {
            return new PipelineContext(SpringUtils.getBean(SharedBasicMeaningsService.class));
        }
    }

    /**
     * An unknown step type fails in `getMeta` before the step's parameters are validated.
     */
    public static Processor build(ProcessorScriptStep step, PipelineContext context) throws Exception {
        return getMeta(step).validateAndBuild(step.params, context);
    }

    public static ProcessorMeta<?, ?> getMeta(ProcessorScriptStep step) throws Exception {
        return getMeta(step.type);
    }
    /**
     * Checks `containsKey` first, then calls `get`, and throws for missing keys instead of
     * returning null. For instance, a step saved with a type supplied by a plugin that has since
     * been removed gets `ERR_PLUGIN_NOT_INSTALLED` together with the type name.
     */
    public static ProcessorMeta<?, ?> getMeta(String type) throws Exception {
        if (processorLibrary.containsKey(type)) {
            return processorLibrary.get(type);
        } else {
        	throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Unknown processor type: " + type + ". May have been provided by a deleted plugin.");
        }
    }  
}
