/*
 * Contract between the Python execution side and the row output, with one implementation per mode
 * that turns a Python result or error into emitted rows. Jython calls pass Python objects and
 * exceptions, while kernel calls pass plain Java objects and PythonError. The vector variants
 * handle a batch of rows at once. initModeSpecific is called once before the others, and the
 * implementations shown resolve their output columns there.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;

import java.util.List;

import org.python.core.PyException;
import org.python.core.PyObject;

public interface PythonUDFModeHandler {
	// called by Jython
	public void emitFromJython(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, PyObject result) throws Exception;
	public void errorFromJython(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, PyException e) throws Exception;
	// called by Kernel
	public void emitFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, Object result) throws Exception;
	/**
	 * indices has one entry per element of the vectorized result, and each mode decides how those
	 * entries relate to rows.
	 */
	public void emitVectorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, List<Row> rows, List<Integer> indices, Object result) throws Exception;
	public void errorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, Row row, AbstractImpersonableSecretProtectedPythonKernel.PythonError e) throws Exception;
	public void errorVectorFromKernel(ProcessorOutput processorOutput, ColumnFactory cf, RowFactory rowFactory, List<Row> rows, AbstractImpersonableSecretProtectedPythonKernel.PythonError e) throws Exception;

	// called once at start
	public void initModeSpecific(ColumnFactory cf) throws Exception;	
}
