/*
 * Publishes only the function and control names from the UdafControlFunctionRegistry singleton,
 * with no documentation and no translation.
 */
package com.daltetra.dip.server.staticdata;

import com.google.refine.udaf.UdafControlFunctionRegistry;

public class ChartsCustomFormulasFunctions implements AbstractStaticData {
    @Override
    public String getKey() {
        return "udafCustomFormulasFunctions";
    }

    @Override
    public Object getData() {
        return UdafControlFunctionRegistry.getInstance().listFunctionAndControlNames();
    }
}
