/*
 * Keeps one process-wide registry of processor metadata keyed by processor name. A static
 * initializer fills it with the built-in processors, and plugins can add more at runtime. Each
 * registration also tells the script step deserializer which parameter class belongs to that name,
 * so a stored step's type string resolves to both its parameters and its metadata. Callers turn a
 * script step into a running processor through build, which looks up the metadata by the step's
 * type and hands it the step's parameters and a PipelineContext carrying a meanings service. The
 * same registry also feeds the listing of available processors and the per-step reports.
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
import com.daltetra.dip.shaker.processors.expr.TextSimplifierProcessor;
import com.daltetra.dip.shaker.processors.expr.Tokenizer;
import com.daltetra.dip.shaker.processors.filtering.ColumnsSelector;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnDate;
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
import com.daltetra.dip.shaker.processors.time.ical.DateDifference;
import com.daltetra.dip.shaker.processors.time.DateFormatter;
import com.daltetra.dip.shaker.processors.time.DateIncrement;
import com.daltetra.dip.shaker.processors.time.DateParser;
import com.daltetra.dip.shaker.processors.time.DateTruncate;
import com.daltetra.dip.shaker.processors.time.UNIXTimestampParser;
import com.daltetra.dip.shaker.processors.time.ical.HolidaysComputer;
import com.daltetra.dip.shaker.processors.transform.ArrayExtractProcessor;
import com.daltetra.dip.shaker.processors.transform.ArraySortProcessor;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import java.util.Iterator;
import java.util.function.Function;

public class BaseProcessorsFactory {
    
    public static final String DELKEEP = "Delete/Keep";
    public static final String NULL_VALUE = "";
    
    /**
     * Name-to-metadata registry shared by every caller. It is a concurrent map because plugin
     * registration can happen while other threads read it. Registering a name that is already
     * present replaces the earlier entry, so the last registration wins.
     */
    static Map<String, ProcessorMeta<?,?>> processorLibrary = new ConcurrentHashMap<>();
    
    /**
     * Any static call on this class forces class initialization, which runs the static block below
     * and registers every built-in processor. Calling this method is therefore a way to make sure
     * the library is populated before anything reads processorLibrary directly.
     */
    public static void loadClass() {
        // NOP, just to trigger class static initialization
    }
    
    /**
     * Registers the parameter class and the metadata under the same getName() key, so
     * deserializing a step and looking up its metadata agree on the type string. Built-in entries
     * get no plugin id.
     */
    public static void addBuiltinProcessor(ProcessorMeta<?,?> processorMeta) {
        ScriptStepDeserializer.registerStepParams(processorMeta.getName(), (Class<? extends StepParams>) processorMeta.stepParamClass());
        processorLibrary.put(processorMeta.getName(), processorMeta);
    }
    
    /**
     * Same two registrations as addBuiltinProcessor, and it also records the owning plugin id on
     * the metadata object. That object is the same instance now stored in the map, so lookups
     * through getMeta see the id.
     */
    public static void addProcessor(PluginEntryPoint entryPoint, ProcessorMeta<?,?> processorMeta) {
        ScriptStepDeserializer.registerStepParams(processorMeta.getName(), (Class<? extends StepParams>) processorMeta.stepParamClass());
        processorLibrary.put(processorMeta.getName(), processorMeta);
        processorMeta.plugin = entryPoint.getPluginId();
    }
    
    /**
     * Static initializers run in textual order, so this logger and processorLibrary are already
     * set when the static block below runs. Moving that block above these fields would leave them
     * null during registration.
     */
    private static Logger logger = Logger.getLogger("dku.shaker.processors");

    static {
        // Each call adds one entry. Some processors register two metas, one for filtering and one
        // for flagging, and each goes under its own name.
        addBuiltinProcessor(FindReplace.META);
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

        addBuiltinProcessor(FilterAndFlagOnValue.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnValue.META_FLAG);
        addBuiltinProcessor(ColumnsSelector.META);
        addBuiltinProcessor(FilterAndFlagOnDate.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnDate.META_FLAG);
        addBuiltinProcessor(FilterAndFlagOnNumericalRange.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnNumericalRange.META_FLAG);
        addBuiltinProcessor(FilterAndFlagOnCustomFormulaResult.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnCustomFormulaResult.META_FLAG);
        addBuiltinProcessor(FilterAndFlagOnBadType.META_FILTER);
        addBuiltinProcessor(FilterAndFlagOnBadType.META_FLAG);

        addBuiltinProcessor(RemoveRowsOnEmpty.META);
        addBuiltinProcessor(FillEmptyWithValue.META);
        addBuiltinProcessor(SplitInvalidCells.META);
        addBuiltinProcessor(UpDownFiller.META);
        addBuiltinProcessor(NumericalFormatConverter.META);
        addBuiltinProcessor(MergeLongTailValues.META);
        addBuiltinProcessor(FillEmptyWithComputedValue.META);

        addBuiltinProcessor(UserAgentClassifier.META);
        addBuiltinProcessor(QueryStringSplitter.META);
        addBuiltinProcessor(URLSplitter.META);
        addBuiltinProcessor(EmailSplitter.META);
        addBuiltinProcessor(VisitorIdGenerator.META);

        addBuiltinProcessor(JSONFlattener.META);
        addBuiltinProcessor(JSONPathExtractor.META);

        addBuiltinProcessor(DateParser.META);
        addBuiltinProcessor(UNIXTimestampParser.META);
        addBuiltinProcessor(DateComponentsExtractor.META);
        addBuiltinProcessor(DateFormatter.META);
        addBuiltinProcessor(DateDifference.META);
        addBuiltinProcessor(HolidaysComputer.META);
        addBuiltinProcessor(DateIncrement.META);
        addBuiltinProcessor(DateTruncate.META);

        addBuiltinProcessor(BinnerProcessor.META);
        addBuiltinProcessor(NumericalCombinator.META);
        addBuiltinProcessor(RoundProcessor.META);
        addBuiltinProcessor(MeanProcessor.META);
        addBuiltinProcessor(MinMaxProcessor.META);
        addBuiltinProcessor(CurrencyConverterProcessor.META);

        addBuiltinProcessor(GeoIPResolver.META);
        addBuiltinProcessor(GeoPointExtractor.META);
        addBuiltinProcessor(GeoPointCreator.META);
        addBuiltinProcessor(NearestNeighbourGeoJoiner.META);

        addBuiltinProcessor(GeocoderProcessor.META);
        // The coordinate-system change processor is registered only when the GeoTools check
        // passes; otherwise it is left out with a warning. Steps of that type then fail in getMeta
        // as an unknown type.
        if (BuiltinsLoader.geoToolsAvailable()) {
            addBuiltinProcessor(ChangeCRSProcessor.META);
        } else {
            logger.warn("Java 7, not loading 'change coordinates' processor");
        }

        addBuiltinProcessor(GeometryInfoExtractor.META);
        addBuiltinProcessor(GeoDistanceProcessor.META);
        addBuiltinProcessor(GeoPointBufferProcessor.META);

        addBuiltinProcessor(EnrichFrenchDepartement.META);
        addBuiltinProcessor(EnrichFrenchPostcode.META);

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

        addBuiltinProcessor(MemoryEquiJoiner.META);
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

        // Python contributions are looked up only once the application configuration is in place.
        // They are registered as built-ins, so their metadata carries no plugin id.
        if (ApplicationConfigurator.isConfigured()) {
            for (PythonContrib contrib : new PythonContribService().getContribs()) {
                // Builds a processor wrapper for each contribution only to take its metadata; the
                // wrapper itself is not kept.
                BaseProcessorsFactory.addBuiltinProcessor(new PythonContribProcessor(contrib, null).getMeta());
            }
        }
    }

    /**
     * The library as served when no language is requested.
     */
    public static ProcessorLibraryDesc getStandardLibrary(Params p){
        // Passes a null language to the two-argument overload.
        return getStandardLibrary(p, null);
    }

    /**
     * Always returns an object with processorType set to the step's type. When the type is
     * registered and the metadata produces a non-null self-report, that report replaces the object
     * instead.
     */
    public static JsonObject getReport(ProcessorScriptStep step) {
        JsonObject ret = new JsonObject();
        ret.addProperty("processorType", step.type);

        if (processorLibrary.containsKey(step.type)) {
            try {
                ProcessorMeta<?,?> processorMeta = processorLibrary.get(step.type);
                // Hands the raw step params to the metadata, which casts them to its own parameter
                // type and builds the report; a failed cast lands in the catch below.
                Object oret = processorMeta.selfReportCast(step.params);
                if (oret != null) {
                    // Round-trips the report through JSON text to get a JsonObject. This drops the
                    // processorType set above, which is why it is added again on the next line.
                    ret = (JsonObject)JSON.parse(JSON.json(oret), JsonObject.class);
                    ret.addProperty("processorType", step.type);
                }
            } catch (Exception e) {
                // Ignore, failing to get a report is a-ok
                logger.warn("Failed to get report for processor:" + e.getMessage());
            }
        }
        // For unknown types, or when reporting threw, this is the minimal object holding only
        // processorType; the failure is logged but never propagated.
        return ret;
    }

    /**
     * Carries the meanings service that processors get at build time. The protected constructor
     * takes any service; the public factories below pick which one.
     */
    public static class PipelineContext implements Serializable {
        private static final long serialVersionUID = 1L;
        public final AbstractBasicMeaningsService basicMeaningsService;

        protected PipelineContext(AbstractBasicMeaningsService basicMeaningsService) {
            this.basicMeaningsService = basicMeaningsService;
        }

        /**
         * Wraps the given user-defined meanings in a scoped pseudo-service, so the context sees
         * only those meanings rather than the shared service.
         */
        public PipelineContext(List<UserDefinedMeaning> userDefinedMeanings) {
            this(new ScopedBasicMeaningsPseudoService(userDefinedMeanings));
        }

        /**
         * Context backed by an empty list of user-defined meanings, for building processors when
         * no project meanings apply.
         */
        public static PipelineContext fakePipelineContext() {
            return new PipelineContext(Lists.<UserDefinedMeaning>newArrayList());
        }

        /**
         * Context backed by the shared meanings service from the Spring context. It therefore
         * needs the Spring application context to be running.
         */
        public static PipelineContext sharedPipelineContext() {
            return new PipelineContext(SpringUtils.getBean(SharedBasicMeaningsService.class));
        }


    }

    /**
     * Throws the unknown-type error from getMeta before any parameter validation happens.
     * Otherwise, validating the params and constructing the processor are left entirely to the
     * metadata.
     */
    public static Processor build(ProcessorScriptStep step, final PipelineContext context) throws Exception {
        return BaseProcessorsFactory.getMeta(step).validateAndBuild(step.params, context);
    }

    public static ProcessorMeta<?,?> getMeta(ProcessorScriptStep step) throws Exception {
        return BaseProcessorsFactory.getMeta(step.type);
    }

    /**
     * Missing types raise a coded error with the plugin-not-installed code, so callers can tell a
     * step from a removed plugin apart from other failures.
     */
    public static ProcessorMeta<?,?> getMeta(String type) throws Exception {
        if (BaseProcessorsFactory.processorLibrary.containsKey(type)) {
            return BaseProcessorsFactory.processorLibrary.get(type);
        } else {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Unknown processor type: " + type
                    + ". May have been provided by a deleted plugin.");
        }
    }

    public static ProcessorLibraryDesc getStandardLibrary(Params p, String language) {

        // Copies the values so the reordering below never touches the shared registry. The
        // starting order is whatever the concurrent map iterates in, not registration order.
        List<ProcessorMeta<?,?>> processors = Lists.newArrayList(processorLibrary.values());

        // Removes the first entry with the given name and appends it at the end; a name that is
        // not in the list leaves the list unchanged. The lambda returns null only to fit Function.
        Function<String,Void> moveToEnd = (proc) -> {
            ProcessorMeta<?, ?> found = null;
            for (Iterator<ProcessorMeta<?, ?>> iter = processors.iterator(); iter.hasNext(); ) {
                ProcessorMeta<?, ?> pm = iter.next();
                if (proc.equals(pm.getName())) {
                    found = pm;
                    iter.remove();
                    break;
                }
            }

            if (found != null) {
                processors.add(found);
            }

            return null;
        };
        // Applied in this order, the three join processors end up last and in this sequence. For
        // example, [A, equi, B, fuzzy, nearest] becomes [A, B, equi, fuzzy, nearest]. The rest
        // keep their relative order.
        moveToEnd.apply(MemoryEquiJoiner.META.getName());
        moveToEnd.apply(MemoryEquiJoiner.META_FUZZY.getName());
        moveToEnd.apply(NearestNeighbourGeoJoiner.META.getName());

        // The description receives the caller's params, the requested language (possibly null) and
        // the reordered list.
        return new ProcessorLibraryDesc(p, language, processors);
    }
}
