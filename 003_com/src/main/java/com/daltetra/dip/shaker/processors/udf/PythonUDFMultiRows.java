/*
 * Turns each Python result into any number of output rows, whose columns are named by the keys the
 * script returns. Jython results are iterated as dictionaries and built into fresh rows. Kernel
 * results are round-tripped through JSON into row deltas applied to the input row; batch results
 * are split from per-column vectors into one row per index. Errors instead mark the input row:
 * every column gets 'ERROR' and the message goes to the error column, or to the first column when
 * none is configured.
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
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyTuple;

public class PythonUDFMultiRows implements PythonUDFModeHandler {
	
	private final String errorColumnName;
	/**
	 * Null when no error column name is set; that null selects the first-column branch in the
	 * error handlers.
	 */
	private Column errorColumn;

	public PythonUDFMultiRows(PythonParameter parameter) {
		errorColumnName = parameter.errorColumn;
	}
	
	public PythonUDFMultiRows(LoadedJythonProcessor loaded, final CustomJythonStepParams params) {
		errorColumnName = params.errorColumn;
	}
	
	@Override
	public void emitFromJython(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, PyObject result) throws Exception {
		// If a later item is not a dictionary and the exception is thrown, rows emitted before it
		// stay emitted.
		Iterator<PyObject> it = PythonIterator.of(result);
		while (it.hasNext()) {
			PyObject rowObj = it.next();
			if (!(rowObj instanceof PyDictionary)) {
				throw new IllegalArgumentException("In multirows mode, script should return a list or a generator of dictionary.");
			}
			// Each output row starts empty, so the input row's values are not carried over in
			// Jython mode.
			Row newRow = rowFactory.row();
			PyDictionary rowDic = (PyDictionary) rowObj;
			for (Object rowItemObj : rowDic.items()) {
				PyTuple rowKV = (PyTuple) rowItemObj;
				String key = rowKV.pyget(0).toString();
				PyObject value = rowKV.pyget(1);
				// Columns are created on demand for each key, so different dictionaries can
				// produce different column sets.
				Column column = cf.column(key, Processor.ProcessorRole.OUTPUT_COLUMN);
				newRow.put(column, JythonUDFUtils.formatObjet(value));
			}
			processorOutput.emitRow(newRow);
		}
	}
	

	@Override
	public void emitFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, Object t) throws Exception {
		// The result is serialized to JSON and parsed back as a list of RowDelta; when deltaToRow
		// returns null, no row is emitted for that delta.
		for (AbstractPythonUDF.RowDelta r : JSON.parse(JSON.json(t), new TypeToken<List<AbstractPythonUDF.RowDelta>>(){})) {
			Row newRow = JythonUDFUtils.deltaToRow(cf, rowFactory, row, r);
			if (newRow != null) {
				processorOutput.emitRow(newRow);
			}
		}
	}
	
	@Override
	public void emitVectorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, List<Row> rows, List<Integer> indices, Object result) throws Exception {
		// With no result, one empty row is emitted per index.
		if (result == null) {
			for (int i=0;i<indices.size();i++) {
				processorOutput.emitRow(rowFactory.row());
			}
		} else {
			// either a row delta with vectorized added columns, or a plain dict of vectors
			AbstractPythonUDF.RowDelta delta = JSON.parse(JSON.json(result), AbstractPythonUDF.RowDelta.class);			
			// A missing added or deleted columns field means the result is read as a plain dict of
			// vectors: {'a':[1,2],'b':[3,4]} with two indices becomes {'a':1,'b':3} and
			// {'a':2,'b':4}.
			if (delta.__dku_added_columns == null || delta.__dku_deleted_columns == null) {
				JsonObject dict = JSON.parse(JSON.json(result), JsonObject.class);
				List<JsonObject> dicts = new ArrayList<>();
				for (int i=0; i<indices.size(); i++) {
					dicts.add(new JsonObject());
				}
				for (Map.Entry<String, JsonElement> e : dict.entrySet()) {
					List<Object> v = JythonUDFUtils.unvectorizeToList(e.getValue());
					// Every vector must have exactly one element per index.
					if (v.size() != indices.size()) {
						throw new Exception("Vector / index sizes mismatch for "+e.getKey());
					}
					for (int i=0; i<indices.size(); i++) {
						dicts.get(i).add(e.getKey(), JSON.toJsonElement(v.get(i)));
					}					
				}
				for (int i=0; i<indices.size(); i++) {
					Row newRow = JythonUDFUtils.jsonToRow(cf, rowFactory, dicts.get(i));
					if (newRow != null) {
						processorOutput.emitRow(newRow);
					}		
				}
			} else {
				// apply deletes to all rows, adds to all and then fill in adds with vector
				List<AbstractPythonUDF.RowDelta> deltas = new ArrayList<>();
				for (int i=0; i<indices.size(); i++) {
					// All per-index deltas share the same deleted columns object, while each gets
					// its own added columns object to fill.
					AbstractPythonUDF.RowDelta d = new AbstractPythonUDF.RowDelta();
					d.__dku_deleted_columns = delta.__dku_deleted_columns;
					d.__dku_added_columns = new JsonObject();
					deltas.add(d);
				}
				for (Map.Entry<String, JsonElement> e : delta.__dku_added_columns.entrySet()) {
					List<Object> v = JythonUDFUtils.unvectorizeToList(e.getValue());
					if (v.size() != indices.size()) {
						throw new Exception("Vector / index sizes mismatch for "+e.getKey());
					}
					for (int i=0; i<indices.size(); i++) {
						deltas.get(i).__dku_added_columns.add(e.getKey(), JSON.toJsonElement(v.get(i)));
					}					
				}
				for (int i=0; i<indices.size(); i++) {
					Integer rowIndex = indices.get(i);
					Row newRow;
					// A null or negative index builds a new row from the added columns only; any
					// other index must point inside rows. Duplicate indices are not rejected.
					if (rowIndex == null || rowIndex < 0) {
						Row emptyRow = rowFactory.row();
						newRow = JythonUDFUtils.deltaToRow(cf, rowFactory, emptyRow, deltas.get(i).__dku_added_columns);
					} else {
						if (rowIndex >= rows.size()) {
							throw new Exception("Vectorized udf returned a row index out of bounds");
						}
						newRow = JythonUDFUtils.deltaToRow(cf, rowFactory, rows.get(rowIndex), deltas.get(i));
					}
					if (newRow != null) {
						processorOutput.emitRow(newRow);
					}		
				}
			}				
		}
	}
	
	@Override
	public void errorFromJython(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, PyException e) throws Exception {
		if (errorColumn != null) {
			// Marks every column known to the column factory, not just those this row had.
			for (Column col : cf.columns()) {
				row.put(col, "ERROR");						
			}
			// Written after the loop so that the message, not 'ERROR', ends up in the error
			// column.
			row.put(errorColumn, JythonUDFUtils.formatPyException(e));
			processorOutput.emitRow(row);
		} else {
			boolean first = true;
			for (Column col : cf.columns()) {
				// Without an error column, the first column in cf.columns() iteration order holds
				// the message.
				if (first) {
					first = false;
					row.put(col, JythonUDFUtils.formatPyException(e));
				} else {
					row.put(col, "ERROR");						
				}
			}			
			processorOutput.emitRow(row);
		}
	}

	@Override
	public void errorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, AbstractImpersonableSecretProtectedPythonKernel.PythonError e) throws Exception {
		// Same layout as errorFromJython, with the message taken from the serialized throwable.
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
	public void errorVectorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, List<Row> rows, AbstractImpersonableSecretProtectedPythonKernel.PythonError e) throws Exception {
		// Each row of the failed batch is marked with the same error.
		for (Row row : rows) {
			errorFromKernel(processorOutput, cf, rowFactory, row, e);
		}
	}

	@Override
	public void initModeSpecific(ColumnFactory cf) throws Exception {
		// A blank name, including null or whitespace only, leaves errorColumn null.
		errorColumn = StringUtils.isBlank(errorColumnName) ? null : cf.column(errorColumnName, Processor.ProcessorRole.OUTPUT_COLUMN);
	}
}
