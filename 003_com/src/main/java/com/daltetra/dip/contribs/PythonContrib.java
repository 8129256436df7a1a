package com.daltetra.dip.contribs;

import com.daltetra.dip.util.PythonInterpreterFactory;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyBaseCode;
import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * A preparation processor contributed as a Python file that defines a function named "map". The
 * processor is named after the file; its title is the docstring of the function. Each argument
 * of the function is a parameter: one without a default value takes a column of the row, one with
 * a default value takes a value set in the step, of the type of its default.
 *
 * The contrib is serialized with its source, so that it can run where it is sent: the function is
 * rebuilt from the source when it is not at hand.
 */
public class PythonContrib {
    public enum ParameterType {
        COLUMN,
        VALUE
    }

    public static class PythonParameter {
        public String name;
        public ParameterType type;
        /** The Python type of the default value ("str", "unicode", "int", "float"), for VALUE parameters */
        public String typeName;
        public String defaultValue;
    }

    public String name;
    public String title;
    public String source;
    /** In the order of the function's arguments */
    public Map<String, PythonParameter> parameters = new LinkedHashMap<>();

    private transient PyFunction func;

    public PythonContrib(PyFunction func, File file, String source) {
        this.func = func;
        this.source = source;
        this.name = file.getName().endsWith(".py") ? file.getName().substring(0, file.getName().length() - 3) : file.getName();
        this.title = func.__doc__ == null || func.__doc__ == Py.None ? name : func.__doc__.toString().trim();

        PyBaseCode code = (PyBaseCode) func.__code__;
        PyObject[] defaults = func.__defaults__ == null ? new PyObject[0] : func.__defaults__;
        int firstWithDefault = code.co_argcount - defaults.length;
        for (int i = 0; i < code.co_argcount; i++) {
            PythonParameter param = new PythonParameter();
            param.name = code.co_varnames[i];
            if (i < firstWithDefault) {
                param.type = ParameterType.COLUMN;
            } else {
                PyObject def = defaults[i - firstWithDefault];
                param.type = ParameterType.VALUE;
                param.typeName = def.getType().getName();
                param.defaultValue = def == Py.None ? null : def.toString();
            }
            parameters.put(param.name, param);
        }
    }

    /**
     * An instance holds the argument values of one run of the function.
     */
    public PythonContribInstance getInstance() throws Exception {
        synchronized (this) {
            if (func == null) {
                try (PythonInterpreter interpreter = PythonInterpreterFactory.newInstance(true)) {
                    interpreter.exec(source);
                    PyObject entryPoint = interpreter.get("map");
                    if (!(entryPoint instanceof PyFunction)) {
                        throw new Exception("No Map Function in Python contrib " + name);
                    }
                    func = (PyFunction) entryPoint;
                }
            }
        }
        return new PythonContribInstance();
    }

    public class PythonContribInstance {
        private final Map<String, String> values = new LinkedHashMap<>();

        public void set(String paramName, String value) {
            values.put(paramName, value);
        }

        /**
         * Calls the function with the values set (the default value for an unset VALUE
         * parameter), VALUE parameters converted to the type of their default. Returns the result
         * as a string, or null when the function returns None.
         */
        public String run() {
            PyObject[] args = new PyObject[parameters.size()];
            int i = 0;
            for (PythonParameter param : parameters.values()) {
                String value = values.containsKey(param.name) ? values.get(param.name) : param.defaultValue;
                args[i++] = toPython(param, value);
            }
            PyObject result = func.__call__(args);
            return result == null || result == Py.None ? null : result.toString();
        }

        private PyObject toPython(PythonParameter param, String value) {
            if (value == null) {
                return Py.None;
            }
            if (param.type == ParameterType.VALUE && "int".equals(param.typeName)) {
                return Py.newInteger(Long.parseLong(value.trim()));
            }
            if (param.type == ParameterType.VALUE && "float".equals(param.typeName)) {
                return Py.newFloat(Double.parseDouble(value.trim()));
            }
            return Py.newUnicode(value);
        }
    }
}
