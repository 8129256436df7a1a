/*
 * Supplies key names and prefixes for Python library resources and builds keys from package or
 * processor names. It also resolves the instance-wide Python library directory as lib/python
 * through the application's file lookup.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.DKUApp;

import java.io.File;

public class PythonResourceUtils {

	public static final String INSTANCE_PYTHON_LIB = "instance-python-lib";
	public static final String PROJECT_PYTHON_LIB = "project-python-lib";
	public static final String PLUGIN_PYTHON_LIB = "plugin-python-lib";
	public static final String PYTHON_LIB_PLUGIN_PREFIX = "python-lib-plugin-";

	/**
	 * Private constructor, since only static members are used.
	 */
	private PythonResourceUtils() {
	}

	public static File getInstanceLibPythonFile() {
		return DKUApp.getFile("lib", "python");
	}

	public static String getPackageKey(String packageName) {
		return "python-package-" + packageName;
	}

	public static String getLibPluginKey(String processorName) {
		// Example: processor "foo" yields "python-lib-plugin-foo".
		return PythonResourceUtils.PYTHON_LIB_PLUGIN_PREFIX + processorName;
	}
}
