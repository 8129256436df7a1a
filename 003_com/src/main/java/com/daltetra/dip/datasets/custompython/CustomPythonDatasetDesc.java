/*
 * Python custom dataset descriptor adding an append-support flag, false by default.
 */
package com.daltetra.dip.datasets.custompython;

public class CustomPythonDatasetDesc extends CustomDatasetDesc {
	public boolean supportAppend = false;
}
