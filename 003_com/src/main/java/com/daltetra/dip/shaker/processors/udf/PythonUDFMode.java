/*
 * Chooses how a Python UDF's output is mapped onto rows: each constant builds its own handler from
 * the parameters, and all three share the entry point name 'process'.
 */
package com.daltetra.dip.shaker.processors.udf;

public enum PythonUDFMode {
	CELL {
		@Override
		public PythonUDFModeHandler build(PythonParameter parameter) {
			// Only cell mode checks its parameter, since it needs a target column; null and empty
			// names both fail.
			if (parameter.column == null || parameter.column.length() == 0) {
				throw new IllegalArgumentException("column argument must be set");
			}
			return new PythonUDFCell(parameter);
		}
	},
	ROW {
		@Override
		public PythonUDFModeHandler build(PythonParameter parameter) {
			return new PythonUDFRow(parameter);
		}
	},
	MULTI_ROWS {
		@Override
		public PythonUDFModeHandler build(PythonParameter parameter) {
			return new PythonUDFMultiRows(parameter);
		}		
	};

	/** By convention the entry method in the Python code will be called 'process' */
	public String entryPointName() {
		return "process";
	}
	
	public abstract PythonUDFModeHandler build(PythonParameter parameter);
}
