/*
 * Turns the result of a Python script into output rows, one call per input row or one call per
 * batch of rows. Results come from either Jython, as a Python object, or a kernel, as a parsed
 * value or a delta of added and deleted columns. Failures are written into the row: to an optional
 * error column, or else into the first output column. initModeSpecific must run before any error
 * handler, since it resolves the error column that those handlers check.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;

/** Execute the code on a row */
public class PythonUDFRow implements PythonUDFModeHandler{
	/**
	 * The column name from the parameters; it is resolved to errorColumn once the column factory
	 * is available.
	 */
	private final String errorColumnName;
    /**
     * Stays null until initModeSpecific runs, and stays null after it when the name is blank; the
     * error handlers then fall back to the first column.
     */
    private Column errorColumn;

	public PythonUDFRow(PythonParameter parameter){
		this.errorColumnName = parameter.errorColumn;
	}

	/**
	 * Only the error column name is taken from the parameters; the loaded processor is not used.
	 */
	public PythonUDFRow(LoadedJythonProcessor loaded, CustomJythonStepParams params) {
		this.errorColumnName = params.errorColumn;
	}

    @Override
    public void emitFromJython(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rf, Row row, PyObject result) throws Exception {
        // A Python None result drops the input row, so nothing is emitted.
        if (result == Py.None) {
            return; // kill row
        }
        if (!(result instanceof PyDictionary)) {
            throw new IllegalArgumentException("In Row mode, script should return a dictionary.");
        }
        PyDictionary newRowDic = (PyDictionary) result;
        // The dictionary becomes a whole new row; values of the input row are not carried over.
        Row newRow = JythonUDFUtils.formatRow(cf, rf, newRowDic);
        processorOutput.emitRow(newRow);
    }

	@Override
	public void errorFromJython(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rf, Row row, PyException e) throws Exception {
		if (errorColumn != null) {
			for (Column col : cf.columns()) {
				row.put(col, "ERROR");
			}
			// Written after the loop, so the message replaces any "ERROR" the loop put in this
			// column.
			row.put(errorColumn, JythonUDFUtils.formatPyException(e));
			processorOutput.emitRow(row);
		} else {
			// Without an error column, the message goes into the first column in factory order,
			// and every other column gets "ERROR".
			boolean first = true;
			for (Column col : cf.columns()) {
				if (first) {
					first = false;
					row.put(col,  JythonUDFUtils.formatPyException(e));
				} else {
					row.put(col, "ERROR");
				}
			}
			processorOutput.emitRow(row);
		}		
	}

    @Override
    public void emitFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rf, Row row, Object result) throws Exception {
        Row newRow = JythonUDFUtils.deltaToRow(cf, rf, row, result);
        // A null from deltaToRow means the row is dropped.
        if (newRow == null) return;

        processorOutput.emitRow(newRow);
    }

    @Override
    public void emitVectorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rf, List<Row> rows, List<Integer> indices, Object result) throws Exception {
        // This checks the indices against the rows; the result itself is checked per column below.
        if (indices.size() != rows.size()) {
            throw new Exception("Vectorized udf did not return vector of same length (" + indices.size() + " , expected " + rows.size() + ")");
        }

        // A null result emits one new empty row per input row; input values are not kept.
        if (result == null) {
            for (int i = 0; i<rows.size(); i++) {
                processorOutput.emitRow(rf.row());
            }
        } else {
            AbstractPythonUDF.RowDelta delta = JSON.parse(JSON.json(result), AbstractPythonUDF.RowDelta.class);
            // If either delta field is missing, the result is read as a plain map from column to
            // vector. For example, {"a":[1,2]} with two rows gives {"a":1} and {"a":2}.
            if (delta.__dku_added_columns == null || delta.__dku_deleted_columns == null) {
                JsonObject dict = JSON.parse(JSON.json(result), JsonObject.class);
                List<JsonObject> dicts = new ArrayList<>();
                for (int i = 0; i < rows.size(); ++i) {
                    dicts.add(new JsonObject());
                }

                for (Map.Entry<String, JsonElement> e : dict.entrySet()) {
                    List<Object> v = JythonUDFUtils.unvectorizeToList(e.getValue());
                    // Each vector must hold exactly one value per input row.
                    if (v.size() != rows.size()) {
                        throw new Exception("Vectorized function changed the vector size for " + e.getKey());
                    }
                    for (int i = 0; i < rows.size(); ++i) {
                        dicts.get(i).add(e.getKey(), JSON.toJsonElement(v.get(i)));
                    }
                }

                for (int i = 0; i < rows.size(); ++i) {
                    emitFromKernel(processorOutput, cf, rf, rows.get(i), dicts.get(i));
                }
            } else {
                // Delta form: every row shares the same list of deleted columns, and each vector
                // of added values is split with one value per row.
                List<AbstractPythonUDF.RowDelta> deltas = new ArrayList<AbstractPythonUDF.RowDelta>();
                for (int i = 0; i < rows.size(); ++i) {
                    AbstractPythonUDF.RowDelta d = new AbstractPythonUDF.RowDelta();
                    d.__dku_deleted_columns = delta.__dku_deleted_columns;
                    d.__dku_added_columns = new JsonObject();
                    deltas.add(d);
                }
                for (Map.Entry<String, JsonElement> e : delta.__dku_added_columns.entrySet()) {
                    List<Object> v = JythonUDFUtils.unvectorizeToList(e.getValue());
                    if (v.size() != rows.size()) {
                        throw new Exception("Vectorized function changed the vector size for " + e.getKey());
                    }
                    for (int i = 0; i < rows.size(); ++i) {
                        deltas.get(i).__dku_added_columns.add(e.getKey(), JSON.toJsonElement(v.get(i)));
                    }
                }
                for (int i=0; i<rows.size(); i++) {
                    emitFromKernel(processorOutput, cf, rf, rows.get(i), deltas.get(i));
                }
            }
        }
    }

	@Override
	public void errorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rf, Row row, AbstractImpersonableSecretProtectedPythonKernel.PythonError e) throws Exception {
		if (errorColumn != null) {
			for (Column col : cf.columns()) {
				row.put(col, "ERROR");
			}
			row.put(errorColumn, e.getSerializedThrowable().getMessage());
			processorOutput.emitRow(row);
		} else {
			boolean first = true;
			for (Column col : cf.columns()) {
				if (first) {
					first = false;
					row.put(col, e.getSerializedThrowable().getMessage());
				} else {
					row.put(col, "ERROR");
				}
			}
			processorOutput.emitRow(row);
		}		
	}

    @Override
    public void errorVectorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rf, List<Row> rows, AbstractImpersonableSecretProtectedPythonKernel.PythonError e) throws Exception {
        // One kernel error covers the whole batch, so each row gets the same error message.
        for (Row row: rows) {
            errorFromKernel(processorOutput, cf, rf, row, e);
        }
    }

	@Override
	public void initModeSpecific(ColumnFactory cf) throws Exception {
        // A blank or null name gives no error column, so the handlers write errors to the first
        // column.
        this.errorColumn = StringUtils.isBlank(errorColumnName) ? null : cf.column(errorColumnName, Processor.ProcessorRole.OUTPUT_COLUMN);
	}
}
