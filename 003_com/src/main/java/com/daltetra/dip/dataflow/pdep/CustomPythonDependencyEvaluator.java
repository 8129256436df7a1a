/*
 * Evaluates a dependency by running user Python code in an embedded interpreter. The code is
 * executed once, lazily, and must define a get_dependencies function, which is then called with
 * the target's identifier string. Before each call the project's variables are exposed to the
 * script as a dictionary global, and the returned list of strings is mapped to source-dimension
 * values. Python errors at either stage surface as IllegalArgumentException.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.util.PythonInterpreterFactory;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyFunction;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

public class CustomPythonDependencyEvaluator extends DimensionDependencyEvaluator {
	public static final String PYTHON_FUNCTION_NAME = "get_dependencies";
	
	private final String pythonCode;
	private PythonInterpreter interpreter;
	private PyObject entryPoint;
	private VariablesContext variablesContext;
	
	public CustomPythonDependencyEvaluator(String pythonCode, VariablesContext variablesContext) {
		this.pythonCode = Preconditions.checkNotNull(pythonCode);
		this.variablesContext = variablesContext;
	}
	
	/**
	 * Synchronized and guarded by entryPoint, so the interpreter is created and the code run at
	 * most once per instance even when callers arrive together. entryPoint is assigned only after
	 * the function check passes, so a failed init is retried on the next call.
	 */
	private synchronized void init() {
		if (entryPoint == null) {
			try {
				Logger.getLogger("dku").info("Create Python interpreter for pdep");
				interpreter = PythonInterpreterFactory.newInstance(true);
				interpreter.exec(pythonCode);
				PyObject fn = interpreter.get(PYTHON_FUNCTION_NAME);
				if(!(fn instanceof PyFunction)) {
					throw new IllegalArgumentException("Python source code should contain a process function named "+PYTHON_FUNCTION_NAME+"().");
				}
				entryPoint = fn;
			} catch (PyException e) {
				throw new IllegalArgumentException("Python error : "+e.type+" : "+e.value, e);
			}
		}
		
	}
	
	@Override
	public List<DimensionValue> getDependent(final DimensionValue target, final Dimension srcDim) throws Exception {
		init();
		try {
			List<DimensionValue> requiredPartitionIDs = new ArrayList<DimensionValue>();

			String targetId = target.id();

			Map<String, String> customVariables = variablesContext.getAllVariables();
			PyDictionary varsDict = new PyDictionary();
			for(Map.Entry<String, String> v : customVariables.entrySet()) {
				varsDict.put(v.getKey(), v.getValue());
			}
			// Set again on every call so the script sees the variables returned by this call's
			// getAllVariables rather than those present at init.
			interpreter.set("dku_custom_variables", varsDict);
			

			PyObject pyRequiredPartitionIDs = entryPoint.__call__(new PyString(targetId));
			
			if(!(pyRequiredPartitionIDs instanceof PyList)) {
				throw new IllegalArgumentException("The function "+PYTHON_FUNCTION_NAME+" must return a list of partition identifiers. (target identifier is \""+targetId+"\")");
			}
			// Each element must be a string; a single non-string aborts the whole evaluation
			// instead of being skipped, and the Python list's order is kept.
			for(PyObject pyDepId : ((PyList)pyRequiredPartitionIDs).getArray()) {
				if(pyDepId instanceof PyString) {
					String depId = ((PyString)pyDepId).asString();
					requiredPartitionIDs.add(srcDim.getValueFromId(depId));
				} else {
					throw new IllegalArgumentException("A partition identifier must be a string");
				}
			}
			return requiredPartitionIDs;
		} catch (PyException e) {
			throw new IllegalArgumentException("Python error : "+e.type+" : "+e.value, e);
		}
		
	}

}
