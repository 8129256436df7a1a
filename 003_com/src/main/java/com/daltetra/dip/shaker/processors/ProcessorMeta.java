/*
 * Base description of a processor type: name, category, tags, help, doc page, reported
 * capabilities, and how a processor is built from step params. Most methods are defaults. The
 * overloads of getCapabilities, build, describe, getHelp and getSQLTranslator each fall through to
 * a simpler overload, so a subclass overrides just the one it needs. The Spark class,
 * static-columns-creator and SQL-translator getters throw Error unless overridden.
 * validateAndBuild validates params before casting and building.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public abstract class ProcessorMeta<TProcessor extends Processor, TProcParam extends StepParams> {

    public String plugin;

    public abstract String getName();

    public abstract Category getCategory();

    public abstract Set<ProcessorTag> getTags();

    /**
     * ProcessorsReferenceDumper strips exactly this span markup from descriptions, so a change
     * here needs the same change there.
     */
    public static String actionVerb(String vb) {
        return "<span class='action-verb'>" + vb + "</span>";
    }

    /**
     * can holds the capabilities the processor has; could maps a capability it lacks to the reason
     * shown for it.
     */
    public static class ProcessorCapabilitiesSummary {
        private Set<ProcessorCapabilities> can = Sets.newHashSet();
        private Map<ProcessorCapabilities, String> could = Maps.newHashMap();

        

        /**
         * Returns this so calls chain; adding a capability already present has no effect.
         */
        public ProcessorCapabilitiesSummary withCan(ProcessorCapabilities... c) {
            can.addAll(Arrays.asList(c));
            return this;
        }
        /**
         * A later call for the same capability replaces the earlier reason.
         */
        public ProcessorCapabilitiesSummary withCould(ProcessorCapabilities c, String reason) {
            could.put(c, reason);
            return this;
        }
        public boolean can(ProcessorCapabilities c) {
            return can.contains(c);
        }

        /**
         * Does not consult can: a stored reason wins, else there is a default text for
         * NATIVE_SPARK_IMPL and SQL_TRANSLATABLE, else "not possible".
         */
        public String reasonForInability(ProcessorCapabilities c) {
            if(could.containsKey(c)) {
                return could.get(c);
            }
            if(c == ProcessorCapabilities.NATIVE_SPARK_IMPL) {
                return "No optimized Spark implementation available";
            } else if(c == ProcessorCapabilities.SQL_TRANSLATABLE) {
                return "Not translatable to SQL";
            } else {
                return "not possible";
            }
        }
    }

    public ProcessorDesc describe() {
        return null;
    }

    public ProcessorDesc describe(String language) {
        final ProcessorDesc procDesc = describe();
        return procDesc;
    }

    public String getHelp() {
        return null;
    }

    public String getHelp(String language) {
        return getHelp();
    }

    public String getDocPage() {
        return null; // auto-generate
    }

    // Capabilities / can change given:
    // explicit usage / type checking
    // known inputs and known outputs
    // SQL DB capabilities / engine
    public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
        // The connection is ignored by default; overrides can use it to report engine-specific
        // capabilities.
        return getCapabilities(params, report, dialect);
    }

    public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn, Dataset dataset) {
        return getCapabilities(params, report, dialect, conn);
    }

    /**
     * The base summary is empty, so a meta that overrides no overload reports no capability.
     */
    public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
        return new ProcessorCapabilitiesSummary();
    }

    public abstract Class<TProcParam> stepParamClass();

    /*
     * For execution, prefer validateAndBuild, which validates the params first.
     */
    public abstract TProcessor build(TProcParam params) throws Exception;

    /**
     * Returns null unless a subclass reports something.
     */
    protected Object selfReport(TProcParam params) throws Exception {
        return null;
    }

    @SuppressWarnings("unchecked")
    /**
     * Cast passed stepParam to proper class
     * 
     * @param param proper param of step
     * @return json report of the step
     * @throws Exception root cause
     */
    public Object selfReportCast(StepParams param) throws Exception {
        // The cast is unchecked, so a param of another class shows up as a ClassCastException only
        // once an override receives it.
        return selfReport((TProcParam) param);
    }

    /**
     * Returns the params unchanged, with no variable substitution.
     */
    public StepParams expandParams(StepParams params, VariablesContext vc) {
        return params;
    }

    public TProcessor build(TProcParam params, BaseProcessorsFactory.PipelineContext context) throws Exception {
        return build(params);
    }

    @SuppressWarnings("unchecked")
    public TProcessor validateAndBuild(StepParams param, BaseProcessorsFactory.PipelineContext context) throws Exception {
        // Validation runs before the cast and build, so invalid params fail with their own
        // validation error.
        param.validate();
        return build((TProcParam) param, context);
    }

    /**
     * Throws unless a subclass overrides it.
     */
    public String getNativeSparkClassname() {
        throw new Error("unreachable");
    }

    public StaticColumnsCreatorProcessor buildStaticColumnsCreator(StepParams params) {
        throw new Error("unreachable");
    }

    public ProcessorSQLTranslator getSQLTranslator(StepParams param, ProcessorWithRecordedReport.ProcessorRecordedReport report) throws Exception {
        throw new Error("unreachable");
    }

    public ProcessorSQLTranslator getSQLTranslator(StepParams param, ProcessorWithRecordedReport.ProcessorRecordedReport report, AbstractSQLConnection conn) throws Exception {
        return getSQLTranslator(param, report);
    }

    protected String translate(String language, String translationID, String defaultValue) {
        // The TranslationService bean is looked up from Spring on every call, so a Spring context
        // must already exist.
        TranslationService sts = SpringUtils.getBean(TranslationService.class);
        return sts.translateNoContext(language, translationID, defaultValue);
    }
    
    public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep processorScriptStep, RecipeLineage previousRecipeLineage) {
        // Metas that support lineage override this; others throw NotImplementedException naming
        // the processor.
        throw new NotImplementedException("Data lineage not implemented yet for processor: " + getName());
    }
}
