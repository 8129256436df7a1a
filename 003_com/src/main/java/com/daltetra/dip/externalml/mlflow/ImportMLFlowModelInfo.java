/*
 * Carries MLflow model metadata for the UI, namely flavors, Python version, creation date and
 * uuid, any of which may be null.
 */
package com.daltetra.dip.externalml.mlflow;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;

@UIModel
public class ImportMLFlowModelInfo {
	@UINullable
	public List<String > flavors;
	@UINullable
	public String pythonVersion;
	@UINullable
	public String creationDate;
	@UINullable
	public String uuid;

}
