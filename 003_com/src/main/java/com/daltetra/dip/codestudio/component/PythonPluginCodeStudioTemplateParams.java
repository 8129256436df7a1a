/*
 * Adds a free-form JSON config object, empty by default, to the generic template parameters.
 */
package com.daltetra.dip.codestudio.component;

import com.daltetra.dip.codestudio.template.CodeStudioTemplateParams;
import com.google.gson.JsonObject;

public class PythonPluginCodeStudioTemplateParams extends CodeStudioTemplateParams {
	
	public JsonObject config = new JsonObject();
}
