/*
 * Builds the per-assertion mask files for a split file. listMLAssertionsMasksToBuild picks the
 * assertions whose mask file is still missing. buildMasksFileProcessorOutput turns each of those
 * into a MaskProcessorOutput, which evaluates the assertion filter on each row, flags the result
 * into a dedicated TINYINT column and passes the row to a single-column tab-separated file writer.
 * ForwardToListOfProcessorOutputs fans every row and lifecycle call out to the optional downstream
 * output and the mask outputs, in list order. LocalFSSplit presents one local file as an input
 * split with a single stream.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.model.prediction.assertions.AssertionFilterHash;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.SingleFileOutputWriter;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MLAssertionsMasksUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.ml.mlAssertions.masks");

    /**
     * Pairs an assertion with the absolute location its mask file will be written to.
     */
    public static class MLAssertionMaskInfo{
        final MLAssertionsParams.MLAssertion assertion;
        final  File maskFile;

        public MLAssertionMaskInfo(File maskFile, MLAssertionsParams.MLAssertion assertion) {
            this.maskFile = maskFile;
            this.assertion = assertion;
        }
    }

    /**
     * Returns null rather than an empty list when there are no params or no assertions. Otherwise
     * it keeps only assertions whose mask path, derived from splitFile by getMaskPath, does not
     * exist yet, so existing masks are not rebuilt. If every mask exists, the list is empty.
     */
    static List<MLAssertionMaskInfo> listMLAssertionsMasksToBuild(File splitFile  , MLAssertionsParams assertionsParams) {
        if (assertionsParams == null || !assertionsParams.hasAssertions()) {
            return null;
        }
        List<MLAssertionsMasksUtils.MLAssertionMaskInfo> ret = new ArrayList<>();
        for (MLAssertionsParams.MLAssertion a : assertionsParams.assertions) {
            File assertMaskFile = a.getMaskPath(splitFile );
            if (!assertMaskFile.exists()) {
                ret.add(new MLAssertionsMasksUtils.MLAssertionMaskInfo(assertMaskFile, a));
            }
        }

        return ret;
    }

    static ProcessorOutput buildMasksFileProcessorOutput(List<MLAssertionMaskInfo>  assertionsToBuildMaskFor,
                                                                       Schema inputSchema,
                                                                       ColumnFactory cf,
                                                                       ProcessorOutput downstream, String contextProjectKey) throws Exception {
        // A null or empty list returns downstream unchanged, which may itself be null. Callers
        // must therefore handle a null result from the overload that passes no downstream.
        if (assertionsToBuildMaskFor == null || assertionsToBuildMaskFor.isEmpty()) {
            return downstream;
        }

        List<ProcessorOutput> outputs = new ArrayList<>();
        // Downstream is placed first in the fan-out list, so it receives each row before any mask
        // output does.
        if (downstream != null) {
            outputs.add(downstream);
        }

        // One tab-separated format config is shared by every mask writer.
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();

        // The project's variables context is used to expand variables in each filter formula and
        // is also attached to the compiled expression.
        final VariablesContext vc = SpringUtils.getBean(VariablesService.class).getContext(contextProjectKey);

        // Records writers already initialised, so a failure partway through the loop can cancel
        // them. Exceptions thrown by cancel are attached as suppressed to the original exception,
        // which is then rethrown.
        List<ProcessorOutput> initialisedWriters = new ArrayList<>();
        try {
            for (MLAssertionMaskInfo assertionMaskInfo : assertionsToBuildMaskFor) {
                logger.info("Building mask for assertion '"+assertionMaskInfo.assertion.name + "'");
                // For an assertion named "foo", this gives the column
                // "__dku__assertion_mask__foo", which is the only column in the mask file schema.
                String assertionMaskName = "__dku__" +  "assertion_mask__" + assertionMaskInfo.assertion.name;

                Schema assertionMaskSchema = new Schema().withColumn(assertionMaskName, Type.TINYINT);
                CSVOutputFormatter maskFileFormatter = new CSVOutputFormatter(config);
                maskFileFormatter.setOutputSchema(assertionMaskSchema);

                // The provider is rooted at "/" and given the absolute mask path, so the writer
                // targets exactly the path chosen by getMaskPath.
                SingleFileOutputWriter assertionMaskFileWriter = new SingleFileOutputWriter(LocalFSProvider.makeFSProviderOnRoot("/"),
                    assertionMaskInfo.maskFile.getAbsolutePath(), maskFileFormatter);
                assertionMaskFileWriter.init(cf);
                initialisedWriters.add(assertionMaskFileWriter);

                // The filter hash file sits in the same directory as the mask file. It is written
                // only when absent and never overwritten here.
                File fileHashFile = DKUFileUtils.getWithin(assertionMaskInfo.maskFile.getParentFile(),
                    new String[]{assertionMaskInfo.assertion.getFilterHashFileName()});
                if (!fileHashFile.exists()) {
                    JSON.prettyToFile(new AssertionFilterHash(assertionMaskInfo.assertion.filter, assertionMaskInfo.assertion.getFilterId()), fileHashFile);
                }

                // The writer is wrapped so it receives rows only after the assertion's flag has
                // been computed for them.
                outputs.add(new MaskProcessorOutput(assertionMaskName, assertionMaskFileWriter,  cf, assertionMaskInfo.assertion.filter, inputSchema, vc));
            }
        } catch (Exception e) {
            for (ProcessorOutput w : initialisedWriters) {
                try {
                    w.cancel();
                } catch (Exception ce) {
                    e.addSuppressed(ce);
                }
            }
            throw e;
        }

        // Calls on the returned object reach downstream first, then each mask output in assertion
        // order.
        return new ForwardToListOfProcessorOutputs(outputs);
    }

    /**
     * Convenience overload with no downstream, so the result only writes mask files, or is null
     * when nothing needs building.
     */
    static ProcessorOutput buildMasksFileProcessorOutput(List<MLAssertionMaskInfo>  assertionsToBuildMaskFor,
                                                                                Schema inputSchema,
                                                                                ColumnFactory cf, String contextProjectKey) throws Exception {
        return buildMasksFileProcessorOutput(assertionsToBuildMaskFor, inputSchema, cf,null, contextProjectKey);
    }


    /**
     * Adapts an assertion filter into a row flag. It then forwards every call to the wrapped mask
     * writer when one is present.
     */
    public static class MaskProcessorOutput implements ProcessorOutput {
        final private Expression expression;
        final private Column outputColumn;
        final private ProcessorOutput maskFileOutput;

        public MaskProcessorOutput(String columnName, ProcessorOutput maskFileProcessorOutput,
                                   ColumnFactory cf, FilterDesc filter, Schema schema, VariablesContext vc) throws Exception {
            outputColumn = cf.column(columnName);
            maskFileOutput = maskFileProcessorOutput;
            // The filter is converted to GREL text, its variables are expanded, and the result is
            // compiled against the input schema. A formula that fails to compile throws here,
            // which triggers the writer cleanup in the builder.
            expression = new Expression(vc.expand(FilterDescUtils.getGrelExpression(filter)), schema);
            expression.setColumnFactory(cf);
            expression.setVariablesContext(vc);
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // The match result is recorded through the FLAG action into outputColumn before the
            // row goes to the mask file.
            boolean rowMatches = FilterAndFlagOnCustomFormulaResult.rowMatches(expression, row);
            FilterAndFlagProcessor.applyActionSingle(FilterAndFlagProcessor.Action.FLAG, rowMatches, row, null, outputColumn);
            if(null != maskFileOutput)
                maskFileOutput.emitRow(row);
        }

        @Override
        public void lastRowEmitted() throws Exception {
            if(null != maskFileOutput)
                maskFileOutput.lastRowEmitted();
        }

        @Override
        public void cancel() throws Exception {
            if(null != maskFileOutput)
                maskFileOutput.cancel();
        }

        @Override
        public void setMaxMemoryUsed(long bytes) {
            if(null != maskFileOutput)
                maskFileOutput.setMaxMemoryUsed(bytes);
        }
    }

    /**
     * Forwards each call to every output in list order. An exception from one output stops the
     * loop, so later outputs do not receive that call.
     */
    public static class ForwardToListOfProcessorOutputs implements ProcessorOutput {
        final private List<ProcessorOutput> outputs;

        public ForwardToListOfProcessorOutputs(List<ProcessorOutput> outputs) {
            // This check only runs when assertions are enabled in the JVM. Otherwise a null list
            // fails later, on the first forwarded call.
            assert outputs != null;
            this.outputs = outputs;
        }

        @Override
        public void emitRow(Row row) throws Exception {
            for(ProcessorOutput o : outputs)
                o.emitRow(row);
        }

        @Override
        public void lastRowEmitted() throws Exception {
            for(ProcessorOutput o : outputs)
                o.lastRowEmitted();
        }

        @Override
        public void cancel() throws Exception {
            for(ProcessorOutput o : outputs)
                o.cancel();
        }

        @Override
        public void setMaxMemoryUsed(long bytes) {
            for(ProcessorOutput o : outputs)
                o.setMaxMemoryUsed(bytes);
        }
    }

    /**
     * Input split over one local file. It yields that file's stream once per reset cycle.
     */
    static class LocalFSSplit extends StreamsInputSplit {
        /**
         * Becomes true once the stream has been handed out. reset clears it so the file can be
         * read again.
         */
        private boolean read;
        File file;

        LocalFSSplit(File file) {
            this.file = file;
        }
        @Override
        public void reset() {
            read = false;
        }

        @Override
        public EnrichedInputStream nextStream() throws IOException, InterruptedException, DKUSecurityException, CodedException {
            // A null return signals that the split has no more streams. Every call after the first
            // returns null until reset is called.
            if (read)
                return null;
            read = true;
            return new LocalFSProvider.FileEnrichedInputStream(file, file.getAbsolutePath(), file.getName(), file.getAbsolutePath());
        }

        @Override
        public String getDesc() {
            // The description uses only the file name, e.g. "file-data.csv", so two splits on
            // same-named files in different directories share a description.
            return "file-" + file.getName();
        }
    }
}
