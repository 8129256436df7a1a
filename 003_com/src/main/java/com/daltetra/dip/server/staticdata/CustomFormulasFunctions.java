/*
 * Publishes only the function and control names from the GrelControlFunctionRegistry singleton,
 * with no documentation and no translation.
 */
package com.daltetra.dip.server.staticdata;

import com.google.refine.grel.GrelControlFunctionRegistry;

public class CustomFormulasFunctions implements AbstractStaticData {
    @Override
    public String getKey() {
        return "customFormulasFunctions";
    }

    @Override
    public Object getData() {
        return GrelControlFunctionRegistry.getInstance().listFunctionAndControlNames();
    }
}
