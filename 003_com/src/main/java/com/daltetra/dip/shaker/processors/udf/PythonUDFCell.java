/*
 * Writes a Python function's result for each input row into a single output column and emits that
 * same row. The value can come from Jython, from a kernel call for one row, or from a kernel call
 * for a batch of rows. Failures write a message into the error column instead. initModeSpecific
 * must run before any emit or error method, because it resolves both Column fields, which are null
 * until then.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.python.core.PyException;
import org.python.core.PyObject;

public class PythonUDFCell implements PythonUDFModeHandler {

	/**
	 * Both constructors copy only column names; the Column objects are resolved later, in
	 * initModeSpecific.
	 */
	public PythonUDFCell(PythonParameter parameter) {
		this.columnName = parameter.column;
		this.errorColumnName = parameter.errorColumn;
	}

	public PythonUDFCell(LoadedJythonProcessor loaded, final CustomJythonStepParams params) {
		this.columnName = params.outputColumn;
		this.errorColumnName = params.errorColumn;
	}
	
	public final String columnName;
	public final String errorColumnName;
	
	/**
	 * Set by initModeSpecific; errorColumn is the same column as column when no error column name
	 * is given.
	 */
	public Column column;
	public Column errorColumn;
	
	@Override
	public void emitFromJython(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, PyObject result) throws Exception {
		row.put(column, JythonUDFUtils.formatObjet(result));
		processorOutput.emitRow(row);
	}

	@Override
	public void errorFromJython(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, PyException e) throws Exception {
		String error = JythonUDFUtils.formatPyException(e);
		row.put(errorColumn, error);
		processorOutput.emitRow(row);
	}
	
	@Override
	public void emitFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, Object result) throws Exception {
		String objStr = JythonUDFUtils.objToStr(result);
		row.put(column, objStr);
		processorOutput.emitRow(row);
	}

	@Override
	public void emitVectorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, List<Row> rows, List<Integer> indices, Object result) throws Exception {
		// Cell mode needs exactly one index per input row, and this is checked before the result
		// is looked at.
		if (indices.size() != rows.size()) {
			throw new Exception("Vectorized udf did not return vector of same length ("+indices.size()+" , expected "+rows.size()+")");
		}
		// A null batch result is widened to one null per row, so every row is still emitted, each
		// holding objToStr applied to null.
		if (result == null) {
			result = new ArrayList<Object>(Collections.nCopies(rows.size(), null));
		}
		List<Object> results = JythonUDFUtils.unvectorizeToList(result);
		if (results.size() != rows.size()) {
			throw new Exception("Vectorized function changed the vector size");
		}
		// Rows and results are paired by position: a result of [7, 8] over rows r0 and r1 puts 7
		// in r0 and 8 in r1.
		for (int i=0; i<rows.size(); i++) {
			emitFromKernel(processorOutput, cf, rowFactory, rows.get(i), results.get(i));
		}
	}
	
	@Override
	public void errorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, AbstractImpersonableSecretProtectedPythonKernel.PythonError e) throws Exception {
		String error = e.getSerializedThrowable().getMessage();
		row.put(errorColumn, error);
		processorOutput.emitRow(row);
	}

	@Override
	public void errorVectorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, List<Row> rows, AbstractImpersonableSecretProtectedPythonKernel.PythonError e) throws Exception {
		// The same error message goes on every row of the failed batch.
		for (Row row : rows) {
			errorFromKernel(processorOutput, cf, rowFactory, row, e);
		}
	}

	@Override
	public void initModeSpecific(ColumnFactory cf) throws Exception {
		column = cf.column(columnName, Processor.ProcessorRole.OUTPUT_COLUMN);
		// With a blank error column name the error goes into the output column itself, so a
		// failing row carries the message where its result would be.
		errorColumn = cf.column(StringUtils.isBlank(errorColumnName) ? columnName : errorColumnName, Processor.ProcessorRole.OUTPUT_COLUMN);
	}
}
