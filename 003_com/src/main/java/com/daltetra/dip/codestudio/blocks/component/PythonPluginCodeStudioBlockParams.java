/*
 * Holds a block's free-form JSON config, starting as an empty object, which the meta hands to the
 * plugin code; checkValid accepts any config.
 */
package com.daltetra.dip.codestudio.blocks.component;

import com.daltetra.dip.codestudio.blocks.CodeStudioBlockParams;
import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.JsonObject;

public class PythonPluginCodeStudioBlockParams implements CodeStudioBlockParams {

    public JsonObject config = new JsonObject();

    @Override
    public void checkValid(VariablesContext templateVariablesContext) throws Exception {
    }

}
