/*
 * Wraps a StaticColumnsCreatorProcessor so it can run as a row processor. init resolves the
 * declared input columns and creates the output columns. processRow then hands each row's input
 * values to the wrapped processor and writes its non-null results back into the row. init must run
 * before processRow, because both column lists start empty and are filled only in init.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.shaker.types.MeaningDetector;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StaticColumnsCreatorAdapter<T extends StaticColumnsCreatorProcessor> extends SingleRowProcessor implements Processor {

    /**
     * Protected so subclasses can reach the wrapped processor.
     */
    protected final T processor;

    /**
     * Filled in the order of getRequiredInputs, so position i in Input.values always comes from
     * input i.
     */
    private List<Column> inputColumns = new ArrayList<Column>();
    /**
     * Index i must match index i of Output.values returned by produceRow.
     */
    private List<Column> outputColumns = new ArrayList<Column>();

    public StaticColumnsCreatorAdapter(T processor) {
        this.processor = processor;
    }

    @Override
    public void init() {
        List<String> requiredInputs = processor.getRequiredInputs();
        List<SchemaColumn> producedOutputs = processor.getProducedOutputs();

        String lastInput = null;
        for(String requiredInput : requiredInputs) {
            inputColumns.add(getColumnFactory().column(requiredInput, ProcessorRole.INPUT_COLUMN));
            lastInput = requiredInput;
        }

        // No required inputs: outputs are created without a position or role, and they get no type
        // hint.
        if(lastInput == null) {
            for(SchemaColumn producedOutput : producedOutputs) {
                outputColumns.add(getColumnFactory().column(producedOutput.getName()));
            }
        } else {
            // Walks the outputs backwards and prepends each one, so outputColumns stays in
            // declared order. If columnAfter puts each column right after lastInput, then for
            // outputs A,B it places B first and A before it, giving input,A,B.
            for(int i = producedOutputs.size() - 1; i >= 0; i--) {
                SchemaColumn col = producedOutputs.get(i);
                Column cd = getColumnFactory().columnAfter(lastInput, col.getName(), ProcessorRole.OUTPUT_COLUMN);
                outputColumns.add(0, cd);

                // Only in-memory columns get a type hint, from a class in
                // com.daltetra.dip.shaker.types named after the meaning; failure only logs.
                if(cd instanceof MemColumn && StringUtils.isNotBlank(col.getMeaning())) {
                    // Hint the column about its type
                    try {
                        String dataTypeName = "com.daltetra.dip.shaker.types." + col.getMeaning();
                        ((MemColumn)cd).forceType((MeaningDetector) Class.forName(dataTypeName).newInstance());
                    } catch(Exception e) {
                        logger.info("Unable to instantiate non-user-defined meaning '" + col.getMeaning() + "'");
                    }
                }
            }
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        StaticColumnsCreatorProcessor.Input input = new StaticColumnsCreatorProcessor.Input();
        for(Column inCD : inputColumns) {
            String v = row.get(inCD);
            // Null and empty cells both reach the processor as null.
            if(v == null || v.isEmpty()) {
                input.values.add(null);
            } else {
                input.values.add(v);                
            }
        }
        
        StaticColumnsCreatorProcessor.Output output = processor.produceRow(input);
        // Output.values must hold at least outputColumns.size() entries, or get throws.
        for(int i = 0; i < outputColumns.size(); i++) {
            Object v = output.values.get(i);
            // A null result leaves the row's existing cell untouched.
            if(v != null) {
                row.put(outputColumns.get(i), v.toString());                
            }
        }
    }

    @Override
    public void postProcess() {
    }

    private static Logger logger = Logger.getLogger("dip.shaker.scca");
}
